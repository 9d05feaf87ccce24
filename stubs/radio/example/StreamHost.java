// Stand-in for the radio's stream host (http://stream.radio.example/<kbps>mp3), which no machine
// here reaches: an HTTP server on 127.0.0.1 that streams silent MP3 frames of the bitrate asked
// for, without end, with ICY titles when the client asks for them. The app reaches it unchanged
// through Java's proxy setting (useAsProxy), so it takes the path from absolute-form requests.
package radio.example;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamHost implements Closeable {

    /** Layer III bitrate indexes: 24 kbps is MPEG-2 at 22.05 kHz, the others MPEG-1 at 44.1 kHz. */
    private static final Map<Integer, Integer> BITRATE_INDEX = Map.of(24, 3, 64, 5, 128, 9, 256, 13);
    private static final Pattern PATH = Pattern.compile("^(?:http://[^/]*)?/(\\d+)mp3$");
    /** Each title is sent for this many metadata intervals; one interval is one second of audio. */
    public static final int TITLE_SECONDS = 5;

    private final ServerSocket server;
    private final List<String> titles;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public StreamHost(List<String> titles) throws IOException {
        this.titles = titles;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stream-host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Points Java's HTTP proxy setting at this host; close() clears it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }

    /** The request targets received so far, in order. */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
        for (Socket client : clients)
            client.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "stream-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the server socket was closed
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            boolean icy = false;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
                icy |= header.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            String target = requestLine.length > 1 ? requestLine[1] : "";
            requests.add(target);
            Matcher matcher = PATH.matcher(target);
            OutputStream out = socket.getOutputStream();
            int kbps = matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
            if (!BITRATE_INDEX.containsKey(kbps)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            int metaint = kbps * 125;
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\n" + (icy ? "icy-metaint: " + metaint + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            stream(out, kbps, icy ? metaint : Integer.MAX_VALUE);
        } catch (IOException gone) {
            // the client went away or the host was closed
        } finally {
            clients.remove(client);
        }
    }

    /** Writes frames until the client goes, a metadata block after every metaint audio bytes. */
    private void stream(OutputStream out, int kbps, int metaint) throws IOException {
        byte[] frame = frame(kbps);
        int untilMetadata = metaint;
        long interval = 0;
        String sent = null;
        while (true) {
            for (int offset = 0; offset < frame.length; ) {
                int count = Math.min(frame.length - offset, untilMetadata);
                out.write(frame, offset, count);
                offset += count;
                untilMetadata -= count;
                if (untilMetadata == 0) {
                    String title = titles.get((int) (interval++ / TITLE_SECONDS % titles.size()));
                    out.write(metadata(title.equals(sent) ? "" : "StreamTitle='" + title + "';"));
                    sent = title;
                    untilMetadata = metaint;
                }
            }
        }
    }

    /** A metadata block: its length in 16-byte units, then the text, zero-padded. */
    private static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int units = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    /** One silent mono Layer III frame: a header and zeroed side info and data. */
    private static byte[] frame(int kbps) {
        boolean mpeg2 = kbps == 24;
        byte[] frame = new byte[(mpeg2 ? 72 : 144) * kbps * 1000 / (mpeg2 ? 22050 : 44100)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) (mpeg2 ? 0xF3 : 0xFB);
        frame[2] = (byte) (BITRATE_INDEX.get(kbps) << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
