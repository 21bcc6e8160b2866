/*
 * Checks that Globe's CRC-8 and CRC-16 helpers give the standard check values, and that MakeHeader
 * builds a 16-byte header from a code byte and a body, with checksums in its last bytes.
 */
package net.velvatec.flexmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GlobeTest {

    @Test
    public void headerCarriesCodeLengthAndChecksums() {
        byte[] body = "123456789".getBytes();
        byte[] h = Globe.MakeHeader((byte) 0xc9, body);
        // CRC-16/MODBUS and CRC-8/SMBUS check values of "123456789".
        assertEquals(0x4B37, Globe.crc16(body, 0, body.length));
        assertEquals((byte) 0xF4, Globe.crc8(body, 0, body.length));
        assertArrayEquals(new byte[]{(byte) 0xdd, (byte) 0xbb, 1, (byte) 0xc9, 0, 0, 0, 0, 0, 0, 0, 9, 0x4B, 0x37, 0},
                Arrays.copyOf(h, 15));
        assertEquals(Globe.crc8(h, 0, 15), h[15]);
        byte[] empty = Globe.MakeHeader((byte) 0xc9, new byte[0]);
        // With an empty body, CRC-16/MODBUS keeps its start value 0xFFFF, which lands in bytes 12
        // and 13.
        assertEquals((byte) 0xff, empty[12]);
        assertEquals((byte) 0xff, empty[13]);
    }
}
