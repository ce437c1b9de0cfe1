package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Starts the stand-ins for the app's peers on 127.0.0.1: the receiver box (ReceiverBox 20121,
 * Exchange 20131, Mirroring 20123/20127, AppSystemService 20194, DownloadServer 9445, AirNote
 * 20161, Discovery UDP 20124), the lookup server (20191) and the update server (an HTTP proxy,
 * default port 20190). Tests call start(args...) and close(); main runs until killed and reads
 * commands for the other users from stdin (see ReceiverBox.act).
 *
 * Options:
 *   --room NAME               room (device) name, default "StandIn"
 *   --user NAME               another user in the session (repeatable)
 *   --host NAME               another user who is the moderator
 *   --pin N                   ask for this PIN
 *   --teacher-password PW     the moderator (teacher) password; without it the check is unavailable
 *   --group A,B,...           a class list: other names are refused (not in group)
 *   --session-lock            the session is locked to the users set here
 *   --meeting-id ID           default 123-455
 *   --ssid NAME               network name reported with NETWORK_MODE, default "StandInNet"
 *   --model NAME              the model reported (NVC_MODEL), default "NovoConnect-NV1000"
 *   --corp                    report the corp edition (110), default education (111)
 *   --discovery announce|respond|off   see Discovery, default announce
 *   --lookup-device NAME@IP[@GROUP][@offline]   another entry in the lookup list (repeatable)
 *   --lookup-group GROUP      the stand-in receiver's group in the lookup list
 *   --update-version V        the version the update server answers (none: 404)
 *   --update-port P           default 20190
 *   --only lookup,update      start only these (receiver, lookup, update)
 *   --quiet                   no log lines
 */
public final class StandIns implements Closeable {
    private ReceiverBox box;
    private Mirroring mirror, mirrorFullScreen;
    private final List<Closeable> parts = new ArrayList<>();

    private StandIns() {
    }

    public static StandIns start(String... args) throws IOException {
        String room = "StandIn", meetingId = "123-455", ssid = "StandInNet", model = ReceiverBox.MODEL, host = null,
                teacher = null, lookupGroup = "", updateVersion = null, discovery = "announce";
        Integer pin = null;
        LinkedHashSet<String> group = null;
        boolean sessionLock = false, corp = false, quiet = false;
        int updatePort = UpdateServer.DEFAULT_PORT;
        List<String> users = new ArrayList<>(), lookupDevices = new ArrayList<>(),
                only = Arrays.asList("receiver", "lookup", "update");
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (a) {
                case "--room": room = v; i++; break;
                case "--user": users.add(v); i++; break;
                case "--host": host = v; i++; break;
                case "--pin": pin = Integer.parseInt(v); i++; break;
                case "--teacher-password": teacher = v; i++; break;
                case "--group": group = new LinkedHashSet<>(Arrays.asList(v.split(","))); i++; break;
                case "--session-lock": sessionLock = true; break;
                case "--meeting-id": meetingId = v; i++; break;
                case "--ssid": ssid = v; i++; break;
                case "--model": model = v; i++; break;
                case "--corp": corp = true; break;
                case "--discovery": discovery = v; i++; break;
                case "--lookup-device": lookupDevices.add(v); i++; break;
                case "--lookup-group": lookupGroup = v; i++; break;
                case "--update-version": updateVersion = v; i++; break;
                case "--update-port": updatePort = Integer.parseInt(v); i++; break;
                case "--only": only = Arrays.asList(v.split(",")); i++; break;
                case "--quiet": quiet = true; break;
                default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        Net.quiet = quiet;
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            StandIns s = new StandIns();
            try {
                if (only.contains("receiver")) {
                    s.box = s.add(new ReceiverBox(room, meetingId, ssid, pin, teacher,
                            group == null ? null : Collections.unmodifiableSet(group), sessionLock, users, host));
                    s.box.model = model;
                    s.box.corp = corp;
                    s.box.exchange = s.add(new Exchange(s.box));
                    s.box.assc = s.add(new AppSystemService());
                    s.box.airnote = s.add(new AirNote());
                    s.add(new DownloadServer(s.box));
                    s.mirror = s.box.mirror = s.add(new Mirroring(20123));
                    s.mirrorFullScreen = s.add(new Mirroring(20127));
                    if (!discovery.equals("off")) s.add(new Discovery(room, discovery.equals("respond")));
                }
                if (only.contains("lookup")) s.add(new LookupServer(s.box, lookupGroup, lookupDevices));
                if (only.contains("update")) s.add(new UpdateServer(updatePort, updateVersion));
                for (Closeable part : s.parts) if (part instanceof Net.TcpService) ((Net.TcpService) part).start();
                return s;
            } catch (BindException e) {
                // the app's ports are fixed: another run on this machine may hold them for a while
                s.close();
                if (System.currentTimeMillis() > deadline) throw e;
                Net.log("standin", "ports in use, trying again: " + e.getMessage());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException x) {
                    throw e;
                }
            } catch (IOException | RuntimeException e) {
                s.close();
                throw e;
            }
        }
    }

    private <T extends Closeable> T add(T part) {
        parts.add(part);
        return part;
    }

    /** Makes a user set on the command line act (see ReceiverBox.act). */
    public String act(String command) {
        return box == null ? "no receiver" : box.act(command);
    }

    /** Users, files, polls, moderator, session, and what arrived on the mirroring ports. */
    public String summary() {
        return (box == null ? "no receiver" : box.summary()) + (mirror == null ? "" : ", mirrored: "
                + (mirror.videoFrames.get() + mirrorFullScreen.videoFrames.get()) + " video frames, "
                + (mirror.audioFrames.get() + mirrorFullScreen.audioFrames.get()) + " audio frames, "
                + (mirror.images.get() + mirrorFullScreen.images.get()) + " still images");
    }

    /** Still images shown on the mirroring ports so far. */
    public long mirroredImages() {
        return mirror == null ? 0 : mirror.images.get() + mirrorFullScreen.images.get();
    }

    /** Video frames received on the mirroring ports from connections that have ended. */
    public long mirroredVideoFrames() {
        return mirror == null ? 0 : mirror.videoFrames.get() + mirrorFullScreen.videoFrames.get();
    }

    /** The bytes of the file last shared under that name (by the app or a user set here), or null. */
    public byte[] sharedFile(String name) {
        return box == null ? null : box.sharedFile(name);
    }

    /** Screenshots the app sent on the exchange port when the box asked for one. */
    public long screenshots() {
        return box == null ? 0 : box.exchange.screenshots.get();
    }

    /** The update server's certificate, for -Djavax.net.ssl.trustStore= (password "standin"). */
    public static java.io.File updateTrustStore() throws IOException {
        return UpdateServer.trustStore();
    }

    /** Makes this JVM trust the update server's certificate (for https through the proxy). */
    public static void trustUpdateServer() throws IOException {
        UpdateServer.installTrust();
    }

    @Override
    public void close() {
        for (int i = parts.size() - 1; i >= 0; i--) Net.closeQuietly(parts.get(i));
        parts.clear();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println("[standin] ready; commands for the other users on stdin (users, url NAME URL, ...)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) System.out.println(s.act(line));
        }
        Thread.currentThread().join(); // stdin closed: keep serving until killed
    }
}
