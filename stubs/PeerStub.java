// A stand-in for a monitored peer device, not the device itself. It listens on PORT on this machine;
// per connection it reads the 16-byte status request that MainService sends (a 0xc9 header with an
// empty body) and answers it with one 0xc9 frame whose body is STATUSFILE as it is at that moment,
// then closes. Anything else is closed unanswered. The frames come from the app's own Globe.
// Run: java -cp target/classes stubs/PeerStub.java PORT STATUSFILE
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.velvatec.flexmonitor.Globe;

public class PeerStub {

    public static void main(String[] args) throws IOException {
        Path statusFile = Path.of(args[1]);
        byte[] request = Globe.MakeHeader((byte) 0xc9, new byte[0]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket sock = server.accept()) {
                    if (!Arrays.equals(sock.getInputStream().readNBytes(16), request)) continue;
                    byte[] body = Files.readAllBytes(statusFile);
                    OutputStream out = sock.getOutputStream();
                    out.write(Globe.MakeHeader((byte) 0xc9, body));
                    out.write(body);
                } catch (IOException e) {
                    System.err.println("PeerStub: " + e);
                }
            }
        }
    }
}
