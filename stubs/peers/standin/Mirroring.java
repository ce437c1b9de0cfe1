package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the receiver's mirroring ports: TCP 20123 (CommTask.DataThread) and 20127
 * (CommTask.FullScreenDataThread). It reads the frames they send, acks still images and ended
 * streams, and counts what arrived (a log line per image and one per connection).
 * On 20123: a still image is [1][seq][BE len] + bytes, acked with [0][seq]; a stream frame (the
 * "new model" path) is [userId][type 1-4][x][y][BE len][BE time] + len bytes (type 1 starts a
 * stream, 3 video, 4 audio). A stream the box pauses or moves is acked like an image
 * (streamEnded), with the app's next sequence number; the frames do not carry it.
 * On 20127: a still image is [1][seq][BE len] + bytes, acked the same way; a video/audio frame is
 * [LE len][LE time][flag] + len bytes.
 */
final class Mirroring extends Net.TcpService {
    final boolean fullScreenPort;
    final AtomicLong images = new AtomicLong(), videoFrames = new AtomicLong(), audioFrames = new AtomicLong(),
            bytes = new AtomicLong();
    /** The connection of each user's running stream, by user id. */
    private final Map<Integer, OutputStream> streams = new ConcurrentHashMap<>();
    /**
     * The number the DataThread's next ack carries (1 to 126): one past the last acked on 20123.
     * The app keeps its count while it runs (CommTask is a singleton), across connections and
     * sessions; so does this, for one app: in tests the stand-ins run in the app's JVM.
     */
    private static int nextSeq = 1;

    Mirroring(int port) throws IOException {
        super(port == 20127 ? "mirror-full" : "mirror", port);
        fullScreenPort = port == 20127;
    }

    @Override
    void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        long v = 0, a = 0, i = 0, b = 0;
        try {
            while (true) {
                in.mark(16);
                int first = in.readUnsignedByte();
                if (first == 1) {
                    int seq = in.readUnsignedByte();
                    int len = in.readInt();
                    if (len < 0 || len > Net.MAX_FRAME) throw new IOException("bad image length " + len);
                    in.skipNBytes(len);
                    ack(out, seq);
                    i++;
                    b += len;
                    images.incrementAndGet();
                    Net.log(name, "still image " + seq + " of " + len + " bytes shown and acked");
                } else if (!fullScreenPort) {
                    int type = in.readUnsignedByte();
                    in.readUnsignedShort();
                    int len = in.readInt();
                    in.readInt();
                    if (len < 0 || len > Net.MAX_FRAME) throw new IOException("bad frame length " + len);
                    in.skipNBytes(len);
                    if (type == 1) streams.put(first, out);
                    if (type == 3) v++;
                    if (type == 4) a++;
                    b += len;
                } else {
                    in.reset();
                    int len = Integer.reverseBytes(in.readInt());
                    in.readInt();
                    int flag = in.readUnsignedByte();
                    if (len < 0 || len > Net.MAX_FRAME) throw new IOException("bad frame length " + len);
                    in.skipNBytes(len);
                    if (flag == 2) a++;
                    else v++;
                    b += len;
                }
            }
        } finally {
            streams.values().remove(out);
            videoFrames.addAndGet(v);
            audioFrames.addAndGet(a);
            bytes.addAndGet(b);
            Net.log(name, "connection closed: " + v + " video frames, " + a + " audio frames, " + i
                    + " still images, " + b + " bytes");
        }
    }

    /**
     * The box ends this user's stream. Acked when the app keeps the connection (pause, a move
     * between split and full screen); on VIEWER_RELEASE the app closes it, and an ack would race
     * with that close, so the count could not follow whether it was read.
     */
    void streamEnded(int userId, boolean ack) {
        OutputStream out = streams.remove(userId);
        if (out == null || !ack) return;
        synchronized (Mirroring.class) {
            try {
                Net.log(name, "stream of user " + userId + " ended, acked " + nextSeq);
                ack(out, nextSeq);
            } catch (IOException e) {
                // the app closed the connection first
            }
        }
    }

    private void ack(OutputStream out, int seq) throws IOException {
        synchronized (Mirroring.class) {
            Net.send(out, new byte[] {0, (byte) seq});
            if (!fullScreenPort) nextSeq = seq % 126 + 1;
        }
    }
}
