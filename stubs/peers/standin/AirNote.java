package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the receiver's AirNote channel, TCP 20161, in the framing network.SocketClient
 * writes (the exchange framing: [BE total][97][userId][OP_CMD][arg2] + data). Every frame is
 * relayed to the other AirNote connections. A SCREEN_IMG request (op 4, no data) is answered with
 * the receiver's screen as a PNG. PEN_INFO (1: five BE shorts width*150, r, g, b, a) and POSITION
 * (2: x, y BE shorts in screen pixels) are drawn on a quarter-size copy of the screen, with
 * DELETE_ALL (5), UNDO (6) and REDO (7); the HTTP server hands it out as the annotated screen.
 */
final class AirNote extends Net.ExchangeService {
    static final int PORT = 20161, SCALE = 4;
    static final int W = ReceiverBox.SCREEN_W / SCALE, H = ReceiverBox.SCREEN_H / SCALE;
    private final Map<Integer, int[]> pens = new ConcurrentHashMap<>();
    private final List<int[]> strokes = new ArrayList<>(), undone = new ArrayList<>(); // [rgb, width, x0, y0, ...]

    AirNote() throws IOException {
        super("airnote", PORT);
    }

    @Override
    void frame(OutputStream out, Net.Frame f) throws IOException {
        if (f.arg1 == 4 && f.data.length == 0) {
            Net.send(out, Net.exchange(97, 0, 4, 0, screen(false)));
            return;
        }
        draw(f);
        routes.toOthers(out, Net.exchange(f.cmd, f.uid, f.arg1, f.arg2, f.data));
    }

    private synchronized void draw(Net.Frame f) {
        ByteBuffer b = ByteBuffer.wrap(f.data);
        switch (f.arg1) {
            case 1:
                if (f.data.length >= 10) {
                    int width = b.getShort() / 150, r = b.getShort(), g = b.getShort(), bl = b.getShort(), a = b.getShort();
                    pens.put(f.uid, new int[] {a == 0 ? -1 : (r & 0xFF) << 16 | (g & 0xFF) << 8 | (bl & 0xFF), width});
                }
                break;
            case 2: {
                int[] pen = pens.getOrDefault(f.uid, new int[] {0xFF0000, 4});
                int[] st = new int[2 + f.data.length / 2];
                st[0] = pen[0];
                st[1] = pen[1];
                for (int i = 2; i < st.length; i++) st[i] = b.getShort();
                strokes.add(st);
                undone.clear();
                break;
            }
            case 5: strokes.clear(); break;
            case 6: if (!strokes.isEmpty()) undone.add(strokes.remove(strokes.size() - 1)); break;
            case 7: if (!undone.isEmpty()) strokes.add(undone.remove(undone.size() - 1)); break;
            default: break;
        }
    }

    synchronized void clear() {
        strokes.clear();
        undone.clear();
    }

    /** The receiver's screen, with the strokes drawn on it when annotated. */
    synchronized byte[] screen(boolean annotated) {
        int[] px = new int[W * H];
        Arrays.fill(px, 0x203040);
        if (annotated) {
            for (int[] st : strokes) {
                int rgb = st[0] < 0 ? 0x203040 : st[0], r = Math.max(0, st[1] / SCALE / 2);
                for (int i = 2; i + 1 < st.length; i += 2) {
                    int x0 = st[i] / SCALE, y0 = st[i + 1] / SCALE;
                    int x1 = i + 3 < st.length ? st[i + 2] / SCALE : x0, y1 = i + 3 < st.length ? st[i + 3] / SCALE : y0;
                    int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
                    for (int k = 0; k <= n; k++) {
                        int x = n == 0 ? x0 : x0 + (x1 - x0) * k / n, y = n == 0 ? y0 : y0 + (y1 - y0) * k / n;
                        for (int dy = -r; dy <= r; dy++)
                            for (int dx = -r; dx <= r; dx++)
                                if (x + dx >= 0 && x + dx < W && y + dy >= 0 && y + dy < H) px[(y + dy) * W + x + dx] = rgb;
                    }
                }
            }
        }
        return Net.png(W, H, px);
    }
}
