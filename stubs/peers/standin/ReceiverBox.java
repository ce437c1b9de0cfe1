package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stands in for the wireless presentation receiver ("the box"): the session it keeps (users,
 * moderator, presenters, locks, PIN, shared files, polls, AirNote) and its command channel, TCP
 * 20121. The box's other channels are Exchange (20131), Mirroring (20123/20127),
 * AppSystemService (20194), DownloadServer (HTTP 9445), AirNote (20161) and Discovery (UDP 20124);
 * they share this state. Command numbers are those of network.Common.CMD; frames are those that
 * CommTask writes and reads.
 */
final class ReceiverBox extends Net.TcpService {
    static final int PORT = 20121;
    static final String MODEL = "NovoConnect-NV1000", VERSION = "v3.1.0", BSP = "1.0.0";
    static final int SCREEN_W = 1920, SCREEN_H = 1080;

    final String room, meetingId, ssid;
    String model = MODEL;              // set by StandIns
    boolean corp;                      // the corp edition (110) instead of education (111)
    final Integer pin;                 // null: no PIN asked
    final String teacherPassword;      // null: the password check is unavailable
    final Set<String> group;           // null: no class list locking the box
    boolean sessionLocked;
    final Set<String> sessionNames = new TreeSet<>();
    boolean screenLocked, airnoteOff, muted, shutdown;
    final List<String> remoteControlLog = new ArrayList<>(); // "sub", "22:dx,dy" or "sub:text", see act("remote")
    int annotator = -1;
    String foregroundApp = "", groupXml, youtube = ""; // youtube: the URL playing, see act("youtube")

    final List<User> users = new ArrayList<>();
    final Map<String, SharedFile> files = new LinkedHashMap<>();
    final Set<String> held = new TreeSet<>(); // file names whose download stops half-way, see act("hold")
    final Map<String, String> questions = new LinkedHashMap<>(), replies = new LinkedHashMap<>();
    String exchangeQuestion;           // the pre-3.0 poll passed on the exchange port
    int exchangeQuestionHost = -1;

    AppSystemService assc;             // set by StandIns
    Exchange exchange;
    AirNote airnote;
    Mirroring mirror;                  // 20123, where a presenter's stream arrives

    static final class User {
        int id, type, state;
        String name;
        Conn conn;                     // null for a user set on the command line
        boolean online = true;
        int pendingPos = -1;
    }

    static final class SharedFile {
        String id, password, name;
        int sender;
        byte[] data;
        final Set<Integer> waiting = new TreeSet<>();
    }

    final class Conn {
        final Socket socket;
        final OutputStream out;
        User user;

        Conn(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }

        void send(byte[] frame) {
            try {
                Net.send(out, frame);
            } catch (IOException e) {
                Net.closeQuietly(socket);
            }
        }
    }

    ReceiverBox(String room, String meetingId, String ssid, Integer pin, String teacherPassword,
                Set<String> group, boolean sessionLock, List<String> otherUsers, String host) throws IOException {
        super("receiver", PORT);
        this.room = room;
        this.meetingId = meetingId;
        this.ssid = ssid;
        this.pin = pin;
        this.teacherPassword = teacherPassword;
        this.group = group;
        for (String name : otherUsers) addVirtual(name, 0);
        if (host != null) addVirtual(host, 14);
        if (sessionLock) {
            sessionLocked = true;
            for (User u : users) sessionNames.add(u.name);
        }
    }

    /** The lowest free id from 2 (1 would read as a still-image frame on the mirroring port) to 125. */
    private int freeId() {
        for (int id = 2; id <= 125; id++) if (byId(id) == null) return id;
        return -1;
    }

    private User addVirtual(String name, int state) {
        User u = new User();
        u.id = freeId();
        u.name = name;
        u.type = 1; // a Windows PC
        u.state = state;
        users.add(u);
        return u;
    }

    // ---- states (network.Common.STATE) ----

    static boolean isModerator(int state) {
        return state == 14 || state == 20 || (state >= 31 && state <= 34);
    }

    /** -1 not presenting, 0 full screen, 1..4 split-screen position. */
    static int position(int state) {
        if (state == 7 || state == 20) return 0;
        if (state >= 27 && state <= 30) return state - 26;
        if (state >= 31 && state <= 34) return state - 30;
        return -1;
    }

    static int state(boolean moderator, int pos) {
        if (pos < 0) return moderator ? 14 : 0;
        if (pos == 0) return moderator ? 20 : 7;
        return moderator ? 30 + pos : 26 + pos;
    }

    synchronized User byId(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    synchronized User byName(String name) {
        for (User u : users) if (u.name.equals(name)) return u;
        return null;
    }

    synchronized User moderator() {
        for (User u : users) if (u.online && isModerator(u.state)) return u;
        return null;
    }

    synchronized List<User> clients() {
        List<User> l = new ArrayList<>();
        for (User u : users) if (u.conn != null && u.online) l.add(u);
        return l;
    }

    synchronized void toClients(byte[] frame, User except) {
        for (User u : clients()) if (u != except) u.conn.send(frame);
    }

    static byte[] userFrame(int cmd, User u, int state) {
        byte[] name = u.name.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[1 + Math.min(name.length, 117)];
        p[0] = (byte) u.type;
        System.arraycopy(name, 0, p, 1, p.length - 1);
        return Net.cmd(cmd, u.id, state, p);
    }

    private void stateChanged(User u) {
        toClients(Net.cmd(19, u.id, u.state), null);
        Net.log("receiver", u.name + " (" + u.id + ") is now in state " + u.state);
    }

    // ---- the command channel ----

    @Override
    void serve(Socket s) throws IOException {
        Conn c = new Conn(s);
        DataInputStream in = new DataInputStream(s.getInputStream());
        try {
            while (true) handle(c, Net.readCmd(in));
        } finally {
            synchronized (this) {
                if (c.user != null && c.user.conn == c) leave(c.user);
            }
        }
    }

    private synchronized void handle(Conn c, Net.Frame f) {
        User me = c.user;
        if (f.cmd == 0) {
            c.send(Net.cmd(0, 0, 0));
            return;
        }
        if (f.cmd == 124) {
            connect(c, f);
            return;
        }
        if (me == null) {
            Net.log("receiver", "cmd " + f.cmd + " before the connection request, ignored");
            return;
        }
        switch (f.cmd) {
            case 13: sendUserList(c, f.arg1 == 40); break;
            case 31: for (User u : users) if (u.online) c.send(userFrame(31, u, u.state)); break;
            case 38: sendOffline(c); break;
            case 1: leave(me); c.user = null; break;
            case 2: viewerRequest(me, f.uid, f.arg1); break;
            case 59: viewerStart(me, f.arg1); break;
            case 6: release(f.uid == 0 ? me : byId(f.uid)); break;
            case 56: release(me); break;
            case 61: release(me); c.send(Net.cmd(62, me.id, 0)); break;
            case 8: moderatorRequest(me); break;
            case 11: moderatorRelease(me); break;
            case 33: sessionEnd(me); break;
            case 34: screenLock(me, f.arg1); break;
            case 35: sessionLock(me, f.arg1); break;
            case 36: if (isModerator(me.state) && byId(f.uid) != null) removeUser(byId(f.uid)); break;
            case 103: teacherPassword(me, f.text()); break;
            case 98: shareUrl(me, f.data); break;
            case 87: remoteControl(c, f); break;
            case 75: playYouTube(c, f); break;
            case 97: annotation(me, f.arg1); break;
            case 85: toClients(Net.cmd(85, f.uid, f.arg1), null); break;
            case 104: case 109: if (f.arg1 == 1) setGroup(me, null); break;
            case 105: case 108: if (f.arg1 == 2) stopExchangePoll(me); break;
            default: Net.log("receiver", "cmd " + f.cmd + "/" + f.arg1 + " from " + me.name + " noted");
        }
    }

    /** CM_CONNECTION_REQUEST: [22+n][124][mac0][mac1][PIN][version][os][pin flag][W][H][name]. */
    private void connect(Conn c, Net.Frame f) {
        ByteBuffer p = ByteBuffer.wrap(f.data);
        if (f.data.length < 18) return;
        int pinGiven = p.getInt(0), version = p.getInt(4), os = f.data[8], pinFlag = f.data[9];
        String name = new String(f.data, 18, f.data.length - 18, StandardCharsets.UTF_8);
        if (pin != null && pinGiven != pin) {
            if (pinGiven == 0 && pinFlag == 0) {
                Net.log("receiver", name + " asked for the PIN");
                c.send(Net.cmd(68, 0, 0));
            } else {
                Net.log("receiver", name + " gave a wrong PIN");
                c.send(Net.cmd(127, 0, 1)); // ERRORCODE.PIN_INVALID
            }
            return;
        }
        if (group != null && !group.contains(name)) {
            Net.log("receiver", name + " is not in the group");
            c.send(Net.cmd(127, 0, 10)); // ERRORCODE.NAME_NOT_IN_GROUP
            return;
        }
        if (sessionLocked && !sessionNames.contains(name)) {
            Net.log("receiver", name + " refused: session locked");
            c.send(Net.cmd(125, 0, 12)); // STATUSCODE.CONNECTION_FAIL_SESSION_LOCKED
            return;
        }
        User u = byName(name); // an offline user or one set on the command line with this name becomes this device
        if (u == null || (u.online && u.conn != null)) {
            u = new User();
            u.id = freeId();
            if (u.id < 0) {
                c.send(Net.cmd(127, 0, 13)); // ERRORCODE.REACH_MAX_NUMBER_USERS
                return;
            }
            u.name = name;
            users.add(u);
        }
        u.conn = c;
        u.online = true;
        u.type = os == 9 ? 9 : version == 100 ? 6 : 5;
        u.state = state(isModerator(u.state), -1);
        c.user = u;
        Net.log("receiver", name + " connects as user " + u.id);
        c.send(Net.cmd(118, 0, 0, Net.utf8(model)));
        c.send(Net.cmd(84, 0, 0, Net.utf8(featureList())));
        c.send(Net.cmd(116, 0, 0, Net.utf8(VERSION)));
        c.send(Net.cmd(117, 0, 0, Net.utf8(BSP)));
        c.send(Net.cmd(119, 0, 0, Net.utf8(room)));
        c.send(Net.cmd(42, 0, 0, Net.utf8(meetingId)));
        c.send(Net.cmd(71, 0, 0, networkMode()));
        c.send(Net.cmd(70, 0, 0, ByteBuffer.allocate(8).putInt(SCREEN_W).putInt(SCREEN_H).array()));
        c.send(Net.cmd(corp ? 110 : 111, 0, 0));
        if (pin != null) c.send(Net.cmd(72, 0, 1, ByteBuffer.allocate(4).putInt(pin).array()));
        else c.send(Net.cmd(69, 0, 0)); // PIN_NOT_REQUIRED
        c.send(Net.cmdWithBlock(112, 0, 0, qrImage()));
        c.send(Net.cmd(126, u.id, 0));
    }

    static String featureList() {
        return "{\"application_type\":\"NovoConnect\",\"max_video_clip_number\":\"4\","
                + "\"video_clip_window_zoom\":\"true\",\"mirroring_window_zoom\":\"true\","
                + "\"remote_controller\":\"true\",\"download_service\":\"true\",\"app_system_service\":\"true\","
                + "\"airnote\":\"true\",\"airnote_version\":\"3.0\",\"voting\":\"true\",\"voting_version\":\"3.0\","
                + "\"split_screen_numbers_frames\":[\"30\",\"15\",\"10\",\"10\"],\"chromebook_mirroring\":false}";
    }

    /** NETWORK_MODE payload: [ssidLen][ssid][wifiIpLen][wifiIp][lanLen][lanIp][usbLen][usbIp]. */
    private byte[] networkMode() {
        byte[] s = Net.utf8(ssid), ip = Net.utf8("127.0.0.1");
        ByteBuffer b = ByteBuffer.allocate(4 + s.length + ip.length);
        b.put((byte) s.length).put(s).put((byte) ip.length).put(ip).put((byte) 0).put((byte) 0);
        return b.array();
    }

    /** The answer to the client's MODERATOR_VIEWER_REQUEST (13) right after the approval. */
    private void sendUserList(Conn c, boolean remoteControl) {
        User me = c.user, mod = moderator();
        if (remoteControl && mod == null) {
            me.state = state(true, position(me.state));
            mod = me;
        }
        for (User u : users) {
            if (!u.online) continue;
            if (u == me) c.send(userFrame(13, u, remoteControl ? (mod == me ? 14 : 3) : u.state));
            else c.send(userFrame(remoteControl ? 31 : 13, u, u.state));
        }
        if (mod != null && mod != me) c.send(Net.cmd(125, mod.id, 5)); // CM_STATUS: with moderator
        if (sessionLocked) {
            c.send(Net.cmd(35, mod == null ? 0 : mod.id, 5));
            sendOffline(c);
        }
        if (screenLocked && mod != null) c.send(Net.cmd(34, mod.id, 0));
        if (groupXml != null && mod != me && groupXml.length() <= 4096)
            c.send(Net.cmdWithBlock(109, mod == null ? 0 : mod.id, 0, Net.utf8(groupXml)));
        if (airnoteOff) c.send(Net.cmd(97, mod == null ? 0 : mod.id, 22));
        else if (annotator >= 0) c.send(Net.cmd(97, annotator, 20));
        toClients(userFrame(31, me, me.state), me);
    }

    /**
     * The moderator's class list (group XML), or null to remove it: the others get it (109), the
     * moderator gets CM_STATUS UPLOAD_GROUP_FILE_SUCCESS (2) or REMOVE_GROUP_SUCCESS (6) and then
     * the users again, since the app drops all but the host from its list for either.
     */
    void setGroup(User u, String xml) {
        if (!isModerator(u.state)) {
            send(u, Net.cmd(127, u.id, 3)); // NO_PERMISSION, which the app does not treat as fatal
            return;
        }
        groupXml = xml;
        Net.log("receiver", "group list from " + u.name + (xml == null ? " removed" : ": " + xml.length() + " chars"));
        if (xml != null && xml.length() <= 4096) toClients(Net.cmdWithBlock(109, u.id, 0, Net.utf8(xml)), u);
        send(u, Net.cmd(125, u.id, xml == null ? 6 : 2));
        for (User o : users) if (o != u && o.online) send(u, userFrame(31, o, o.state));
    }

    private void sendOffline(Conn c) {
        for (User u : users) if (!u.online) c.send(userFrame(38, u, u.state));
    }

    /** A plain stand-in picture, not a decodable QR code (the app only shows the bitmap). */
    private byte[] qrImage() {
        int n = 33;
        int[] px = new int[n * n];
        int h = (room + meetingId).hashCode();
        for (int i = 0; i < px.length; i++) px[i] = ((h >>> (i % 31)) & 1) == 0 ? 0xFFFFFF : 0;
        return Net.png(n, n, px);
    }

    /** The user leaves: kept offline while the session is locked, otherwise removed. */
    void leave(User u) {
        if (!u.online) return;
        release(u);
        if (isModerator(u.state)) moderatorRelease(u);
        if (annotator == u.id) annotation(u, 1);
        u.online = false;
        u.conn = null;
        if (sessionLocked) {
            toClients(userFrame(38, u, u.state), null);
            Net.log("receiver", u.name + " left (kept offline in the locked session)");
        } else {
            users.remove(u);
            toClients(Net.cmd(36, u.id, 1), null);
            Net.log("receiver", u.name + " left");
        }
    }

    private void removeUser(User u) {
        Conn c = u.conn;
        if (c != null) c.send(Net.cmd(36, 0, 0)); // CLIENT_REMOVE: you are removed
        boolean locked = sessionLocked;
        sessionLocked = false;
        leave(u);
        sessionLocked = locked;
        if (c != null) Net.closeQuietly(c.socket);
    }

    // ---- presenting ----

    void viewerRequest(User from, int targetId, int pos) {
        User t = byId(targetId);
        if (t == null || !t.online || (t != from && !isModerator(from.state)) || pos < 0 || pos > 4) {
            if (from.conn != null) from.conn.send(Net.cmd(3, targetId, pos)); // VIEWER_DENIED
            return;
        }
        if (t.conn == null) {
            place(t, pos);
        } else {
            t.pendingPos = pos;
            t.conn.send(Net.cmd(4, from.id, pos)); // VIEWER_APPROVED; the client answers 59
        }
    }

    private void viewerStart(User u, int pos) {
        if (u.pendingPos < 0) return; // no VIEWER_APPROVED to answer
        pos = u.pendingPos;
        u.pendingPos = -1;
        streamEnded(u, true); // a presenter moving between split and full screen starts a new stream
        u.conn.send(Net.cmd(60, u.id, pos)); // CM_VIEWER_STARTED: the client opens the mirroring port
        place(u, pos);
    }

    private void place(User u, int pos) {
        for (User o : users) {
            int op = position(o.state);
            if (o != u && op >= 0 && (pos == 0 || op == 0 || op == pos)) release(o);
        }
        u.state = state(isModerator(u.state), pos);
        stateChanged(u);
    }

    void release(User u) {
        if (u == null || position(u.state) < 0) return;
        streamEnded(u, false);
        u.state = state(isModerator(u.state), -1);
        if (u.conn != null) u.conn.send(Net.cmd(6, u.id, 0)); // VIEWER_RELEASE
        stateChanged(u);
    }

    /** The app reads an ack when its stream ends, as after a still image (see Mirroring.streamEnded). */
    private void streamEnded(User u, boolean ack) {
        if (mirror != null) mirror.streamEnded(u.id, ack);
    }

    // ---- moderator and session ----

    void moderatorRequest(User u) {
        User m = moderator();
        if (m != null && m != u) {
            if (u.conn != null) u.conn.send(Net.cmd(9, m.id, 0)); // MODERATOR_DENIED
            return;
        }
        grantModerator(u);
    }

    private void grantModerator(User u) {
        u.state = state(true, position(u.state));
        if (u.conn != null) u.conn.send(Net.cmd(10, u.id, 0)); // MODERATOR_APPROVED
        stateChanged(u);
        toClients(Net.cmd(125, u.id, 5), null);                // CM_STATUS: with moderator
    }

    void moderatorRelease(User u) {
        if (!isModerator(u.state)) return;
        u.state = state(false, position(u.state));
        stateChanged(u);
        toClients(Net.cmd(12, u.id, 0), null);                 // MODERATOR_RELEASED
    }

    private void teacherPassword(User u, String password) {
        int result;
        User m = moderator();
        if (teacherPassword == null) result = 7;               // PASSWORD_CHECK_UNAVAILABLE
        else if (!teacherPassword.equals(password)) result = 1; // PASSWORD_INCORRECT
        else if (m != null && m != u) result = 6;              // NO_PERMISSION_TEACHER_ON
        else result = 0;                                       // PASSWORD_CORRECT
        u.conn.send(Net.cmd(103, u.id, result));
        if (result == 0 && m != u) grantModerator(u);
    }

    private void screenLock(User u, int arg) {
        if (!isModerator(u.state)) return;
        screenLocked = arg == 0;
        toClients(Net.cmd(34, u.id, arg), null);
    }

    /** SESSION_LOCK_UNLOCK from the moderator: 0 create (lock) the session, 2 remove it. */
    void sessionLock(User u, int arg) {
        if (!isModerator(u.state)) return;
        if (arg == 0) {
            sessionLocked = true;
            sessionNames.clear();
            for (User o : users) sessionNames.add(o.name);
            toClients(Net.cmd(35, u.id, 5), null);
        } else if (arg == 2) {
            sessionLocked = false;
            sessionNames.clear();
            toClients(Net.cmd(35, u.id, 3), null);
            for (User o : new ArrayList<>(users)) {
                if (!o.online) {
                    users.remove(o);
                    toClients(Net.cmd(36, o.id, 1), null);
                }
            }
        }
    }

    private void sessionEnd(User u) {
        if (!isModerator(u.state)) return;
        sessionLocked = false;
        sessionNames.clear();
        for (User o : new ArrayList<>(users)) if (o != u) removeUser(o);
        users.removeIf(o -> !o.online);
        Net.log("receiver", "session ended by " + u.name);
    }

    // ---- URL, remote control, AirNote, polls ----

    void shareUrl(User from, byte[] url) {
        List<String> to = new ArrayList<>();
        for (User u : users) {
            if (u == from || !u.online) continue;
            if (u.conn != null) u.conn.send(Net.cmd(98, from.id, 0, url));
            to.add(u.name);
        }
        Net.log("receiver", "URL from " + from.name + " passed on to " + to + ": " + new String(url, StandardCharsets.UTF_8));
    }

    /** REMOTE_CONTROLER: answered [4][87][sub-command][status]. */
    private void remoteControl(Conn c, Net.Frame f) {
        int sub = f.arg1, status = 0;
        remoteControlLog.add(sub == 22 && f.data.length == 8 ? "22:" + ByteBuffer.wrap(f.data).getInt(0) + "," + ByteBuffer.wrap(f.data).getInt(4)
                : f.data.length > 0 ? sub + ":" + f.text() : String.valueOf(sub));
        switch (sub) {
            case 4: muted = true; status = 1; break;
            case 5: muted = false; break;
            case 6: case 7: case 18: status = muted ? 1 : 0; break;
            case 15: shutdown = true; status = 1; break;
            case 28: shutdown = false; break;
            case 29: status = shutdown ? 1 : 0; break;
            case 23:
                String app = f.text();
                status = app.equals(foregroundApp) ? 2 : 0; // LAUNCH_APP_STATUS.ALREADY_ON_FOREGROUND
                foregroundApp = app;
                break;
            default: break;
        }
        c.send(Net.cmd(87, sub, status));
    }

    /**
     * PLAY_YOUTUBE [n][75][uid][PLAY_CMD][url]: START plays a YouTube watch URL (READY_TO_SHOW,
     * 10) and refuses any other (ERROR_NOT_STREAMING_URL, 16); EXIT (6) ends it.
     */
    private void playYouTube(Conn c, Net.Frame f) {
        if (f.arg1 == 6) {
            Net.log("receiver", "YouTube ended: " + youtube);
            youtube = "";
        } else if (f.arg1 == 0) {
            boolean video = f.text().matches("https?://(www\\.|m\\.)?youtube\\.com/watch\\?v=.+");
            if (video) youtube = f.text();
            Net.log("receiver", (video ? "YouTube plays " : "not a YouTube video, refused: ") + f.text());
            c.send(Net.cmd(75, c.user.id, video ? 10 : 16));
        }
    }

    /** ANNOTATION_CMD from a user: request, end, turn on/off, share, refresh, launch. */
    void annotation(User u, int sub) {
        switch (sub) {
            case 0: case 13:
                if (airnoteOff) {
                    send(u, Net.cmd(97, u.id, 10));                 // NO_PERMISSION
                } else if (annotator >= 0 && annotator != u.id) {
                    send(u, Net.cmd(97, annotator, 3));             // REQ_DENY
                } else {
                    annotator = u.id;
                    send(u, Net.cmd(97, u.id, sub == 0 ? 2 : 13));  // the client opens 20161
                    send(u, Net.cmd(97, u.id, 15));                 // screen image ready (HTTP)
                    toClients(Net.cmd(97, u.id, 20), u.conn == null ? null : u);
                    toClients(Net.cmd(97, u.id, 12), null);
                }
                break;
            case 1:
                if (annotator == u.id) {
                    annotator = -1;
                    if (airnote != null) airnote.clear();
                    toClients(Net.cmd(97, u.id, 21), null);
                }
                break;
            case 6: airnoteOff = false; toClients(Net.cmd(97, u.id, 21), null); break;
            case 7: airnoteOff = true; annotator = -1; toClients(Net.cmd(97, u.id, 22), null); break;
            case 8: toClients(Net.cmd(97, u.id, 17), u.conn == null ? null : u); break;
            case 11: send(u, Net.cmd(97, u.id, 15)); break;
            default: break;
        }
    }

    private static void send(User u, byte[] frame) {
        if (u.conn != null) u.conn.send(frame);
    }

    private void stopExchangePoll(User u) {
        exchangeQuestion = null;
        exchangeQuestionHost = -1;
        toClients(Net.cmd(105, u.id, 2), u);
    }

    // ---- files ----

    /** Stores a shared file and passes it on to every other user. */
    synchronized SharedFile share(User from, String name, byte[] data) {
        SharedFile f = new SharedFile();
        f.id = Integer.toString(files.size() + 1);
        f.password = Integer.toString(100 + (int) (Math.random() * 900));
        f.name = name;
        f.sender = from.id;
        f.data = data;
        files.put(f.id, f);
        List<String> to = new ArrayList<>();
        for (User u : users) {
            if (u == from || !u.online) continue;
            to.add(u.name);
            if (u.conn == null) continue;
            if (assc != null && assc.isRegistered(u.id)) {
                assc.sendDownloadNotice(from.id, u.id, f);
            } else {
                f.waiting.add(u.id);
                u.conn.send(Net.cmd(107, from.id, 0)); // FILE_SHARING_DATA: fetch it on the exchange port
            }
        }
        Net.log("receiver", "file " + name + " (" + data.length + " bytes) from " + from.name + " stored as "
                + f.id + ", passed on to " + to);
        return f;
    }

    /** Returns once no "hold" stops that file's download. */
    synchronized void waitWhileHeld(String name) throws InterruptedException {
        while (held.contains(name)) wait();
    }

    synchronized byte[] sharedFile(String name) {
        byte[] data = null;
        for (SharedFile f : files.values()) if (f.name.equals(name)) data = f.data;
        return data;
    }

    // ---- other users, driven from the console or from tests ----

    /**
     * Makes a user set on the command line act, e.g. "url Bob http://example.com/".
     * Commands: join NAME | leave NAME | moderator NAME | release NAME | present NAME [0-4] |
     * stop NAME | url NAME URL | file NAME FILENAME TEXT | vote NAME JSON-ARRAY | stopvote NAME |
     * reveal NAME CORRECT | answer NAME JSON | airnote NAME | endairnote NAME | share-airnote NAME | lock NAME |
     * unlock NAME | pause NAME | resume NAME (the box pauses or resumes that presenter) |
     * screenshot NAME (the box asks that user for a screenshot) | users | remote | youtube (the URL
     * playing) | hold FILENAME | unhold FILENAME (its download stops half-way until unhold). Returns a line saying what happened.
     */
    synchronized String act(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w[0].equals("remote")) return String.join(" ", remoteControlLog); // the REMOTE_CONTROLER commands received
        if (w[0].equals("youtube")) return youtube; // the YouTube URL playing, "" for none
        if (w[0].equals("users")) {
            StringBuilder b = new StringBuilder();
            for (User u : users) b.append(u.id).append(' ').append(u.name).append(" state=").append(u.state)
                    .append(u.conn != null ? " (app)" : "").append(u.online ? "" : " offline").append('\n');
            return b.toString();
        }
        if (w.length < 2) return "usage: COMMAND NAME [ARG]";
        User u = byName(w[1]);
        String arg = w.length > 2 ? w[2] : "";
        if (w[0].equals("hold") || w[0].equals("unhold")) { // a slow link for that file name
            if (w[0].equals("hold")) held.add(w[1]);
            else held.remove(w[1]);
            notifyAll();
            return "done: " + line.trim();
        }
        if (w[0].equals("join")) {
            if (u != null) return w[1] + " is already here";
            if (freeId() < 0) return "no free user id";
            u = addVirtual(w[1], 0);
            toClients(userFrame(31, u, 0), null);
            return w[1] + " joined as " + u.id;
        }
        if (u == null) return "no user " + w[1];
        switch (w[0]) {
            case "leave": leave(u); break;
            case "moderator": moderatorRequest(u); break;
            case "release": moderatorRelease(u); break;
            case "present": place(u, arg.isEmpty() ? 0 : Integer.parseInt(arg)); break;
            case "stop": release(u); break;
            case "url": shareUrl(u, Net.utf8(arg)); break;
            case "file": {
                String[] a = arg.split("\\s+", 2);
                share(u, a[0], Net.utf8(a.length > 1 ? a[1] : ""));
                break;
            }
            case "vote": {
                String id = addQuestion(arg);
                if (assc != null) assc.broadcastFrom(u.id, 2, "{\"cmd\":\"start\",\"question_id\":" + Net.q(id) + "}");
                return "question " + id + " started by " + u.name;
            }
            case "stopvote":
                if (assc != null) assc.broadcastFrom(u.id, 2, "{\"cmd\":\"stop\",\"question_id\":" + Net.q(lastQuestion()) + "}");
                break;
            case "reveal": { // the correct answer (wire value, e.g. 6 for B), as the app's moderator sends it
                java.util.regex.Matcher num = java.util.regex.Pattern.compile("\"num\"\\s*:\\s*(\\d+)")
                        .matcher(questions.getOrDefault(lastQuestion(), ""));
                if (assc != null) assc.broadcastFrom(u.id, 2, "{\"cmd\":\"answer\",\"question_id\":" + Net.q(lastQuestion())
                        + ",\"answer\":" + Net.q("{\"num\":" + (num.find() ? num.group(1) : "0") + ",\"correct\":" + Net.q(arg) + "}") + "}");
                break;
            }
            case "answer": {
                User host = moderator();
                if (host == null || assc == null) return "no moderator to answer to";
                assc.unicastFrom(u.id, host.id, 2, "{\"cmd\":\"reply\",\"question_id\":" + Net.q(lastQuestion())
                        + ",\"answer\":" + Net.q(arg) + "}");
                break;
            }
            case "airnote": annotation(u, 0); break;
            case "endairnote": annotation(u, 1); break;
            case "share-airnote": annotation(u, 8); break;
            case "pause": streamEnded(u, true); send(u, Net.cmd(57, u.id, 0)); break; // CM_VIEWER_PAUSE
            case "resume": send(u, Net.cmd(58, u.id, 0)); break;     // CM_VIEWER_RESUME
            case "screenshot": send(u, Net.cmd(27, u.id, 0)); break; // SCREENSHOT_REQUEST
            case "lock": screenLock(u, 0); break;
            case "unlock": screenLock(u, 1); break;
            default: return "unknown command " + w[0];
        }
        return "done: " + line.trim();
    }

    private String lastQuestion() {
        return questions.isEmpty() ? "" : new ArrayList<>(questions.keySet()).get(questions.size() - 1);
    }

    synchronized String addQuestion(String json) {
        String id = "q" + (questions.size() + 1);
        questions.put(id, json);
        return id;
    }

    synchronized String addReply(String questionId, String clientName, String answer) {
        String id = "r" + (replies.size() + 1);
        replies.put(id, answer);
        Net.log("receiver", "reply " + id + " to question " + questionId + " from " + clientName);
        return id;
    }

    synchronized String summary() {
        return users.size() + " users, files " + files.keySet() + ", questions " + questions.keySet()
                + ", replies " + replies.keySet() + ", moderator " + (moderator() == null ? "none" : moderator().name)
                + ", session " + (sessionLocked ? "locked" : "open");
    }
}
