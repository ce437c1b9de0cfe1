package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the lookup server (the receiver directory), TCP 20191. The app (CommTask
 * searchLookupServer) writes "GetList" with no terminator and reads until "</NovoLookup>"; the
 * answer is the device list that network.LookupServerXmlParser reads:
 * <NovoLookup><Device><Name/><IP/><Group/><Status>online|offline</Status></Device>...</NovoLookup>.
 * The list holds the stand-in receiver (online while it runs) and the devices set on the command
 * line (--lookup-device NAME@IP[@GROUP][@offline]).
 */
final class LookupServer extends Net.TcpService {
    static final int PORT = 20191;
    private final List<String[]> devices = new ArrayList<>(); // name, ip, group, online|offline
    private final ReceiverBox box;

    LookupServer(ReceiverBox box, String boxGroup, List<String> more) throws IOException {
        super("lookup", PORT);
        this.box = box;
        if (box != null) devices.add(new String[] {box.room, "127.0.0.1", boxGroup, null});
        for (String d : more) {
            String[] p = d.split("@");
            devices.add(new String[] {p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "",
                    p.length > 3 && p[3].equals("offline") ? "offline" : "online"});
        }
    }

    @Override
    void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder got = new StringBuilder();
        while (got.indexOf("GetList") < 0) {
            int c = in.read();
            if (c < 0 || got.length() > 256) return;
            got.append((char) c);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NovoLookup>\n");
        for (String[] d : devices) {
            String status = d[3] != null ? d[3] : (box != null && !box.closed ? "online" : "offline");
            xml.append("  <Device><Name>").append(esc(d[0])).append("</Name><IP>").append(esc(d[1]))
                    .append("</IP><Group>").append(esc(d[2])).append("</Group><Status>").append(status)
                    .append("</Status></Device>\n");
        }
        xml.append("</NovoLookup>\n");
        OutputStream out = s.getOutputStream();
        out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        Net.log("lookup", "GetList answered with " + devices.size() + " devices");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
