// Stand-in for the NTRIP casters (rts1/rts2/rts3.ngii.go.kr, kr.icecors.com, a typed host), which
// can't be reached here: one mount, one user, one RTCM file, on 127.0.0.1.
// Run: java stubs/NtripCaster.java PORT USER PASSWORD MOUNT RTCM_FILE
// "GET /MOUNT" with matching Basic credentials gets "ICY 200 OK", then the file's bytes once a
// second; wrong credentials get a 401, another mount a 404. Each NMEA sentence that a client sends
// is printed as "NMEA <sentence>".

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Base64;

public class NtripCaster {
    public static void main(String[] args) throws IOException {
        String auth = Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        byte[] rtcm = Files.readAllBytes(Path.of(args[4]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, "GET /" + args[3] + " ", auth, rtcm)).start();
            }
        }
    }

    private static void serve(Socket client, String request, String auth, byte[] rtcm) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String requestLine = String.valueOf(readLine(in)), given = "";
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("authorization: basic ")) given = header.substring(21).trim();
            }
            String status = !requestLine.startsWith(request) ? "HTTP/1.0 404 Not Found"
                : !given.equals(auth) ? "HTTP/1.0 401 Unauthorized" : "ICY 200 OK";
            System.out.println(requestLine + " -> " + status);
            out.write((status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!status.startsWith("ICY")) return;
            Thread nmea = new Thread(() -> {
                try {
                    for (String line = readLine(in); line != null; line = readLine(in)) {
                        if (line.startsWith("$")) System.out.println("NMEA " + line);
                    }
                } catch (IOException closed) {
                    // the client has gone
                }
            });
            nmea.start();
            while (nmea.isAlive()) {
                // Sends the same file every second whatever GGA arrives. A VRS caster instead
                // computes its stream from the position the client reports.
                out.write(rtcm);
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("client closed: " + e.getMessage());
        }
    }

    /** One line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
    }
}
