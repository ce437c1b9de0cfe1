package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Stands in for the receiver's discovery answer, UDP 20124. The app's CommTask.Discovery binds
 * UDP 20124, broadcasts "ipaddressssid" to port 20124 and takes any datagram holding "NovoConnect"
 * and "_%&*_" as a receiver: room = text from offset 12 to one character before "_%&*_", address
 * = the sender. The answer here is "NovoConnect:ROOM:_%&*_".
 * Mode "respond" binds 127.0.0.1:20124 and answers each probe to its sender; it suits an app whose
 * discovery socket is elsewhere. On this machine the app itself holds port 20124 (it binds the
 * wildcard address without SO_REUSEADDR, so the two cannot share the port), so the default mode
 * "announce" sends the same answer once a second from 127.0.0.1 to 127.0.0.1:20124, where the
 * app's discovery socket receives it while it scans.
 */
final class Discovery implements Closeable {
    static final int PORT = 20124;
    private final DatagramSocket socket;
    private final byte[] answer;
    private final boolean respond;
    private volatile boolean closed;

    Discovery(String room, boolean respond) throws IOException {
        this.respond = respond;
        answer = Net.utf8("NovoConnect:" + room + ":_%&*_");
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(Net.LOOPBACK, respond ? PORT : 0));
        socket.setSoTimeout(1000);
        Thread t = new Thread(this::run, "standin-discovery");
        t.setDaemon(true);
        t.start();
        Net.log("discovery", respond ? "answering probes on 127.0.0.1:" + PORT
                : "announcing \"" + new String(answer) + "\" to 127.0.0.1:" + PORT + " every second");
    }

    private void run() {
        byte[] buf = new byte[128];
        while (!closed) {
            try {
                if (respond) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (new String(p.getData(), 0, p.getLength()).startsWith("ipaddress"))
                        socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                } else {
                    Thread.sleep(1000);
                    socket.send(new DatagramPacket(answer, answer.length, new InetSocketAddress(Net.LOOPBACK, PORT)));
                }
            } catch (SocketTimeoutException e) {
                // no probe this second
            } catch (IOException e) {
                if (!closed) Net.log("discovery", String.valueOf(e));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        socket.close();
    }
}
