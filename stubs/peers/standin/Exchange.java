package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the receiver's exchange (data) port, TCP 20131, in the framing of RVA 1.6 and
 * later that CommTask's ExchangeWriteThread/ExchangeReadThread use: [BE total][cmd][userId][arg1]
 * [arg2] + data. It carries file sharing (107), the group list (104), polls (105) and previews
 * (106); what it receives goes into the ReceiverBox state and on to the other users.
 */
final class Exchange extends Net.ExchangeService {
    static final int PORT = 20131;
    private final ReceiverBox box;

    Exchange(ReceiverBox box) throws IOException {
        super("exchange", PORT);
        this.box = box;
    }

    /** Screenshots received: the answer to SCREENSHOT_REQUEST, [BE len] + a JPEG or PNG, unframed. */
    final java.util.concurrent.atomic.AtomicLong screenshots = new java.util.concurrent.atomic.AtomicLong();

    @Override
    void serve(java.net.Socket s) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
        OutputStream out = s.getOutputStream();
        while (true) {
            in.mark(8);
            int len = in.readInt();
            int magic = in.readInt();
            if ((magic >>> 8) == 0xFFD8FF || magic == 0x89504E47) {
                if (len < 4 || len > Net.MAX_FRAME) throw new IOException("bad screenshot length " + len);
                in.skipNBytes(len - 4);
                screenshots.incrementAndGet();
                Net.log("exchange", "screenshot of " + len + " bytes");
                continue;
            }
            in.reset();
            Net.Frame f = Net.readExchange(in);
            routes.put(f.uid, out);
            frame(out, f);
        }
    }

    boolean sendTo(int uid, byte[] frame) {
        return routes.sendTo(uid, frame);
    }

    @Override
    void frame(OutputStream out, Net.Frame f) throws IOException {
        ReceiverBox.User u = box.byId(f.uid);
        if (u == null) {
            Net.log("exchange", "frame " + f.cmd + " from unknown user " + f.uid + " ignored");
            return;
        }
        switch (f.cmd) {
            case 107: fileSharing(out, u, f); break;
            case 104: box.setGroup(u, f.arg1 == 0 ? f.text() : null); break;
            case 105: poll(out, u, f); break;
            case 106: preview(u, f); break;
            default: Net.log("exchange", "frame " + f.cmd + "/" + f.arg1 + " from " + u.name + " noted");
        }
    }

    /** FS_CMD: 0 upload, 1 download, 4 status, 5 progress, 6 cancel. */
    private void fileSharing(OutputStream out, ReceiverBox.User u, Net.Frame f) throws IOException {
        switch (f.arg1) {
            case 0: {
                // [nameLen][name][file]
                if (f.data.length < 1) return;
                int n = f.data[0] & 0xFF;
                if (1 + n > f.data.length) return;
                String name = new String(f.data, 1, n, StandardCharsets.UTF_8);
                ReceiverBox.SharedFile sf = box.share(u, name, Arrays.copyOfRange(f.data, 1 + n, f.data.length));
                synchronized (box) {
                    for (ReceiverBox.User o : box.users) {
                        if (o != u && o.online && o.conn == null)
                            Net.send(out, Net.exchange(107, o.id, 5, o.id, null)); // received by o
                    }
                }
                Net.log("exchange", "upload of " + sf.name + " done");
                break;
            }
            case 1: {
                synchronized (box) {
                    for (ReceiverBox.SharedFile sf : box.files.values()) {
                        if (!sf.waiting.remove(u.id)) continue;
                        byte[] name = Net.utf8(sf.name);
                        ByteBuffer b = ByteBuffer.allocate(1 + name.length + sf.data.length);
                        b.put((byte) name.length).put(name).put(sf.data);
                        Net.send(out, Net.exchange(107, sf.sender, 0, sf.sender, b.array()));
                        sendTo(sf.sender, Net.exchange(107, u.id, 5, u.id, null));
                        Net.log("exchange", sf.name + " sent to " + u.name);
                    }
                }
                break;
            }
            case 4: {
                boolean busy = false;
                synchronized (box) {
                    for (ReceiverBox.SharedFile sf : box.files.values()) busy |= !sf.waiting.isEmpty();
                }
                u.conn.send(Net.cmd(107, 0, busy ? 2 : 3)); // server busy / available
                break;
            }
            case 6: {
                synchronized (box) {
                    for (ReceiverBox.SharedFile sf : box.files.values()) {
                        if (sf.sender != u.id) continue;
                        for (int id : sf.waiting) {
                            ReceiverBox.User o = box.byId(id);
                            if (o != null && o.conn != null) o.conn.send(Net.cmd(107, u.id, 1)); // cancelled
                        }
                        sf.waiting.clear();
                    }
                }
                break;
            }
            default: break;
        }
    }

    /** POLLING_VOTING_V2 below voting 3.0: 0 question (moderator), 1 answer, 3 fetch the question. */
    private void poll(OutputStream out, ReceiverBox.User u, Net.Frame f) throws IOException {
        synchronized (box) {
            if (f.arg1 == 0) {
                box.exchangeQuestion = f.text();
                box.exchangeQuestionHost = u.id;
                box.toClients(Net.cmd(105, u.id, 0), u); // the others come and fetch it (105/3)
                Net.log("exchange", "poll from " + u.name);
            } else if (f.arg1 == 1) {
                boolean sent = sendTo(box.exchangeQuestionHost, Net.exchange(105, u.id, 1, u.id, f.data));
                Net.log("exchange", "answer from " + u.name + (sent ? " passed on" : " kept: the poll's owner has no exchange connection"));
            } else if (f.arg1 == 3 && box.exchangeQuestion != null) {
                Net.send(out, Net.exchange(105, box.exchangeQuestionHost, 0, box.exchangeQuestionHost,
                        Net.utf8(box.exchangeQuestion)));
            }
        }
    }

    /** PREVIEW_DATA: the moderator's request goes to the others (cmd 106); their answers go back. */
    private void preview(ReceiverBox.User u, Net.Frame f) {
        synchronized (box) {
            ReceiverBox.User mod = box.moderator();
            if (u == mod) {
                box.toClients(Net.cmd(106, u.id, f.arg1), u);
            } else if (mod != null) {
                sendTo(mod.id, Net.exchange(106, u.id, f.arg1, f.arg2, f.data));
            }
        }
    }
}
