package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the receiver's app-system service, TCP 20194, as network.AppSystemServiceClient
 * talks to it: 8-byte header [BE short total][MSG_TYPE][clientId][b4][b5][b6][b7] + data.
 * Registration (2) is answered with a response (12), keep-alives (7) are echoed, subscriptions (5)
 * and feature lists (21) are passed to the other registered users (as 14 and 21), and broadcast
 * (9), unicast (11, target in b5) and multicast (10, ids after the header) JSON messages are
 * relayed between users. The box itself sends the "download" notice of a shared file.
 */
final class AppSystemService extends Net.TcpService {
    static final int PORT = 20194;
    private final Net.Routes clients = new Net.Routes();
    private final Map<Integer, byte[]> subscriptions = new ConcurrentHashMap<>(), features = new ConcurrentHashMap<>();

    AppSystemService() throws IOException {
        super("app-system", PORT);
    }

    boolean isRegistered(int id) {
        return clients.has(id);
    }

    static byte[] message(int type, int id, int b4, int b5, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(8 + data.length);
        b.putShort((short) (8 + data.length)).put((byte) type).put((byte) id).put((byte) b4).put((byte) b5)
                .put((byte) 0).put((byte) 0).put(data);
        return b.array();
    }

    @Override
    void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        int me = -1;
        try {
            while (true) {
                byte[] h = new byte[8];
                in.readFully(h);
                int len = ((h[0] & 0xFF) << 8) | (h[1] & 0xFF);
                if (len < 8) throw new IOException("bad length " + len);
                byte[] m = new byte[len];
                System.arraycopy(h, 0, m, 0, 8);
                in.readFully(m, 8, len - 8);
                int type = m[2], id = m[3];
                switch (type) {
                    case 2: { // REGISTRATION: [verLen][version][nameLen][name]
                        me = id;
                        clients.put(id, out);
                        Net.send(out, message(12, id, 0, 0, new byte[0]));
                        for (Map.Entry<Integer, byte[]> e : subscriptions.entrySet())
                            if (e.getKey() != id) Net.send(out, e.getValue());
                        for (Map.Entry<Integer, byte[]> e : features.entrySet())
                            if (e.getKey() != id) Net.send(out, e.getValue());
                        int v = m[8];
                        String name = new String(m, 10 + v, m[9 + v], StandardCharsets.UTF_8);
                        Net.log(this.name, name + " registered as " + id);
                        break;
                    }
                    case 7: Net.send(out, message(7, id, 0, 0, new byte[0])); break;
                    case 5: { // SUBSCRIPTION: [count][events] -> SUBSCRIPTION_LIST for the others
                        byte[] list = new byte[len - 8];
                        System.arraycopy(m, 8, list, 0, list.length);
                        byte[] relay = message(14, id, 0, 0, list);
                        subscriptions.put(id, relay);
                        clients.toOthers(out, relay);
                        break;
                    }
                    case 21: features.put(id, m); clients.toOthers(out, m); break;
                    case 9: clients.toOthers(out, m); note("broadcast", m, 8); break;
                    case 11: {
                        int to = m[5];
                        boolean sent = sendTo(to, m);
                        note(sent ? "unicast to " + to : "to stand-in user " + to, m, 8); // e.g. answers to a stand-in moderator
                        break;
                    }
                    case 10: { // MULTICAST: [n][ids] + JSON
                        int n = m[8];
                        for (int i = 0; i < n; i++) sendTo(m[9 + i], m);
                        note("multicast to " + n, m, 9 + n);
                        break;
                    }
                    case 3: clients.remove(id, out); break;
                    default: break;
                }
            }
        } finally {
            if (me >= 0) {
                clients.remove(me, out);
                subscriptions.remove(me);
                features.remove(me);
            }
        }
    }

    private void note(String how, byte[] m, int from) {
        Net.log(name, how + " from " + m[3] + ": " + new String(m, from, m.length - from, StandardCharsets.UTF_8));
    }

    private boolean sendTo(int id, byte[] m) {
        return clients.sendTo(id, m);
    }

    void broadcastFrom(int from, int event, String json) {
        clients.toOthers(null, message(9, from, event, 0, Net.utf8(json))); // from: a user with no connection here
    }

    void unicastFrom(int from, int to, int event, String json) {
        sendTo(to, message(11, from, event, to, Net.utf8(json)));
    }

    /** The box's notice of a shared file: {"cmd":"download","password":..,"filelist":[{name,file_id}]}. */
    void sendDownloadNotice(int from, int to, ReceiverBox.SharedFile f) {
        unicastFrom(from, to, 1, "{\"cmd\":\"download\",\"password\":" + Net.q(f.password) + ",\"filelist\":[{\"name\":"
                + Net.q(f.name) + ",\"file_id\":" + Net.q(f.id) + "}]}");
    }
}
