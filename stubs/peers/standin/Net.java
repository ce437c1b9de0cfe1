package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Shared plumbing of the stand-in peers (not a peer itself): a loopback TCP service with one
 * thread per connection, the two framings the app uses (command channel and exchange), a PNG
 * writer and the log line.
 */
final class Net {
    static final InetAddress LOOPBACK = loopback();
    static final int MAX_CONNECTIONS = 64;
    static final int MAX_FRAME = 32 * 1024 * 1024;
    static volatile boolean quiet;

    private Net() {
    }

    private static InetAddress loopback() {
        try {
            return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String what, String text) {
        if (!quiet) System.out.println("[standin " + what + "] " + text);
    }

    /** A TCP listener on 127.0.0.1 that hands each connection to serve() on its own thread. */
    abstract static class TcpService implements Closeable {
        final String name;
        final ServerSocket server;
        final Set<Socket> open = ConcurrentHashMap.newKeySet();
        volatile boolean closed;

        TcpService(String name, int port) throws IOException {
            this.name = name;
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(LOOPBACK, port), 50);
        }

        /** Starts accepting, once the subclass is fully built. */
        void start() {
            Thread t = new Thread(this::acceptLoop, "standin-" + name);
            t.setDaemon(true);
            t.start();
            log(name, "listening on 127.0.0.1:" + server.getLocalPort());
        }

        int port() {
            return server.getLocalPort();
        }

        private void acceptLoop() {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    if (open.size() >= MAX_CONNECTIONS) {
                        s.close();
                        continue;
                    }
                    s.setTcpNoDelay(true);
                    open.add(s);
                    Thread t = new Thread(() -> {
                        try {
                            serve(s);
                        } catch (IOException e) {
                            // the peer went away
                        } catch (RuntimeException e) {
                            log(name, "connection dropped: " + e);
                        } finally {
                            open.remove(s);
                            closeQuietly(s);
                            ended(s);
                        }
                    }, "standin-" + name + "-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!closed) log(name, "accept failed: " + e);
                }
            }
        }

        abstract void serve(Socket s) throws IOException;

        /** Called after a connection has ended and its socket is closed. */
        void ended(Socket s) {
        }

        @Override
        public void close() {
            closed = true;
            closeQuietly(server);
            for (Socket s : open) closeQuietly(s);
        }
    }

    /** The latest open connection of each user on one channel. */
    static final class Routes {
        private final Map<Integer, OutputStream> outs = new ConcurrentHashMap<>();

        void put(int uid, OutputStream out) {
            outs.put(uid, out);
        }

        void remove(int uid, OutputStream out) {
            outs.remove(uid, out);
        }

        boolean has(int uid) {
            return outs.containsKey(uid);
        }

        /** False when the user has no open connection here. */
        boolean sendTo(int uid, byte[] frame) {
            OutputStream out = outs.get(uid);
            if (out == null) return false;
            try {
                send(out, frame);
                return true;
            } catch (IOException e) {
                outs.remove(uid, out);
                return false;
            }
        }

        /** To every connection but the sender's own. */
        void toOthers(OutputStream from, byte[] frame) {
            for (Map.Entry<Integer, OutputStream> e : outs.entrySet()) if (e.getValue() != from) sendTo(e.getKey(), frame);
        }
    }

    /** A TCP service in the exchange framing, keeping each user's latest connection in routes. */
    abstract static class ExchangeService extends TcpService {
        final Routes routes = new Routes();

        ExchangeService(String name, int port) throws IOException {
            super(name, port);
        }

        @Override
        void serve(Socket s) throws IOException {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Frame f = readExchange(in);
                routes.put(f.uid, out);
                frame(out, f);
            }
        }

        abstract void frame(OutputStream out, Frame f) throws IOException;
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    /** One frame of either framing: cmd, userId, arg1, arg2 (exchange only) and the payload. */
    static final class Frame {
        final int cmd, uid, arg1, arg2;
        final byte[] data;

        Frame(int cmd, int uid, int arg1, int arg2, byte[] data) {
            this.cmd = cmd;
            this.uid = uid;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Command channel (TCP 20121), both directions: [len][cmd][userId][arg1] + payload, where len
     * counts the 4 header bytes; len 0x7F means a BE payload length in bytes 4-7 and the payload
     * from byte 8.
     */
    static Frame readCmd(DataInputStream in) throws IOException {
        int len = in.readUnsignedByte();
        int cmd = in.readByte(), uid = in.readByte(), arg1 = in.readByte();
        int n = len == 0x7F ? in.readInt() : len - 4;
        if (n < 0 || n > MAX_FRAME) throw new IOException("bad command frame length " + n);
        byte[] data = new byte[n];
        in.readFully(data);
        return new Frame(cmd, uid, arg1, 0, data);
    }

    static byte[] cmd(int cmd, int uid, int arg1) {
        return new byte[] {4, (byte) cmd, (byte) uid, (byte) arg1};
    }

    /** Short frame when the payload fits in 122 bytes, otherwise the 0x7F long frame. */
    static byte[] cmd(int cmd, int uid, int arg1, byte[] data) {
        if (data.length + 4 < 0x7F) {
            ByteBuffer b = ByteBuffer.allocate(4 + data.length);
            b.put((byte) (4 + data.length)).put((byte) cmd).put((byte) uid).put((byte) arg1).put(data);
            return b.array();
        }
        ByteBuffer b = ByteBuffer.allocate(8 + data.length);
        b.put((byte) 0x7F).put((byte) cmd).put((byte) uid).put((byte) arg1).putInt(data.length).put(data);
        return b.array();
    }

    /** Header [4][cmd][uid][arg1], then [BE len][data] (QR image 112 and group XML 109). */
    static byte[] cmdWithBlock(int cmd, int uid, int arg1, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(8 + data.length);
        b.put((byte) 4).put((byte) cmd).put((byte) uid).put((byte) arg1).putInt(data.length).put(data);
        return b.array();
    }

    /**
     * Exchange framing (TCP 20131 and the AirNote channel 20161): [BE int total incl. the 8-byte
     * header][cmd][userId][arg1][arg2] + payload.
     */
    static Frame readExchange(DataInputStream in) throws IOException {
        int total = in.readInt();
        int cmd = in.readByte(), uid = in.readByte(), arg1 = in.readByte(), arg2 = in.readByte();
        if (total < 8 || total - 8 > MAX_FRAME) throw new IOException("bad exchange frame length " + total);
        byte[] data = new byte[total - 8];
        in.readFully(data);
        return new Frame(cmd, uid, arg1, arg2, data);
    }

    static byte[] exchange(int cmd, int uid, int arg1, int arg2, byte[] data) {
        byte[] d = data == null ? new byte[0] : data;
        ByteBuffer b = ByteBuffer.allocate(8 + d.length);
        b.putInt(8 + d.length).put((byte) cmd).put((byte) uid).put((byte) arg1).put((byte) arg2).put(d);
        return b.array();
    }

    /** Writes one frame in one write (the app's exchange reader takes its header in one read). */
    static void send(OutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > limit) throw new IOException("body too large");
        }
        return out.toByteArray();
    }

    /** JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A PNG (8-bit RGB) of the given pixels, 0xRRGGBB each, row by row. */
    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int p = rgb[y * w + x];
                        row[1 + 3 * x] = (byte) (p >> 16);
                        row[2 + 3 * x] = (byte) (p >> 8);
                        row[3 + 3 * x] = (byte) p;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
