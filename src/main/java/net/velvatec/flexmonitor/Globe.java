/*
 * Builds the 16-byte request header the service sends and provides the two checksums it uses.
 * MakeHeader writes two marker bytes, a 1, the command code, the big-endian body length and the
 * body's crc16. It writes the crc8 last, into byte 15, because that checksum covers bytes 0–14,
 * which include the crc16.
 */
package net.velvatec.flexmonitor;

public class Globe {

    public static byte[] MakeHeader(byte code, byte[] body) {
        byte[] b = new byte[16];
        b[0] = (byte) 0xdd;
        b[1] = (byte) 0xbb;
        b[2] = 1;
        b[3] = code;
        int len = body.length;
        b[8] = (byte) (len >> 24);
        b[9] = (byte) (len >> 16);
        b[10] = (byte) (len >> 8);
        b[11] = (byte) len;
        int crc16 = crc16(body, 0, body.length);
        b[12] = (byte) (crc16 >> 8);
        b[13] = (byte) crc16;
        b[15] = crc8(b, 0, 15);
        return b;
    }

    public static int crc16(byte[] buf, int off, int len) {
        final int polynomial = 0xA001;
        int crc = 0xFFFF;
        // Walks indexes from off up to, but not including, len, so len acts as an end index; with
        // off 0 it covers len bytes.
        for (int index = off; index < len; ++index) {
            crc = crc ^ (buf[index] & 0xFF);
            for (int i = 0; i < 8; ++i) {
                byte isOne = (byte)(crc&1);
                crc >>= 1;
                if (isOne != 0) {
                    crc ^= polynomial;
                }
            }
        }
        return crc;
    }

    static byte crc8(byte[] buf, int off, int len) {
        int poly = 7;
        byte result = 0;

        for (int cnt = off; cnt < len; ++cnt) {
            result ^= buf[cnt];
            for (int i = 0; i < 8; ++i)
                result = (byte) (((result & 0x80) != 0) ? ((result << 1) ^ poly) : (result << 1));
        }
        return result;
    }

}
