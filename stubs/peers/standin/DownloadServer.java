package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the receiver's HTTP download server, port 9445, with the paths that
 * AppSystemServiceClient, CommTask (AirNote 97/15, 97/17) and VotingDialog call:
 * GET  /download-server/v1/filesharing/file/getfile?file_id=&password=&client_id=  the shared file, or 400
 *      (one held by ReceiverBox.act("hold") stops after its first half until "unhold")
 * GET  /download-server/v1/airnote/getfile?file_type=0|2    the screen (0) or the annotated screen (2), PNG
 * POST /download-server/v1/voting/question  (form question=JSON array)  -> {"question_id":".."}
 * GET  /download-server/v1/voting/question?question_id=     the question JSON
 * POST /download-server/v1/voting/reply  (form question_id, client_name, answer)  -> {"reply_id":".."}
 * GET  /download-server/v1/voting/reply?reply_id=           the answer posted with that reply
 */
final class DownloadServer implements Closeable {
    static final int PORT = 9445;
    private static final String BASE = "/download-server/v1/";
    private final ReceiverBox box;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });

    DownloadServer(ReceiverBox box) throws IOException {
        this.box = box;
        // This stub binds only the loopback address, so only clients on the same machine can reach
        // it, unlike the receiver it imitates, whose download server is reached by devices over
        // the network.
        http = HttpServer.create(new InetSocketAddress(Net.LOOPBACK, PORT), 20);
        http.createContext(BASE, this::handle);
        http.setExecutor(pool);
        http.start();
        Net.log("download", "listening on 127.0.0.1:" + PORT);
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            boolean post = x.getRequestMethod().equals("POST");
            Map<String, String> body = post ? form(new String(Net.readAll(x.getRequestBody(), Net.MAX_FRAME),
                    StandardCharsets.UTF_8)) : new HashMap<>();
            Net.log("download", x.getRequestMethod() + " " + x.getRequestURI());
            switch (path) {
                case "filesharing/file/getfile": {
                    ReceiverBox.SharedFile f;
                    synchronized (box) {
                        f = box.files.get(q.getOrDefault("file_id", ""));
                    }
                    if (f == null || !f.password.equals(q.get("password"))) {
                        reply(x, 400, "text/plain", Net.utf8("invalid file_id or password"));
                    } else {
                        Net.log("download", f.name + " fetched by " + q.get("client_id"));
                        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        x.sendResponseHeaders(200, f.data.length == 0 ? -1 : f.data.length);
                        try (OutputStream out = x.getResponseBody()) {
                            int half = f.data.length / 2;
                            out.write(f.data, 0, half);
                            out.flush();
                            box.waitWhileHeld(f.name); // act("hold"): a slow link
                            out.write(f.data, half, f.data.length - half);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    return;
                }
                case "airnote/getfile": {
                    boolean annotated = "2".equals(q.get("file_type")) || "3".equals(q.get("file_type"));
                    reply(x, 200, "image/png", box.airnote == null ? new byte[0] : box.airnote.screen(annotated));
                    return;
                }
                case "voting/question":
                case "voting/reply": {
                    boolean question = path.endsWith("question");
                    String key = question ? "question_id" : "reply_id";
                    if (post) {
                        String id = question ? box.addQuestion(body.getOrDefault("question", ""))
                                : box.addReply(body.getOrDefault("question_id", ""), body.getOrDefault("client_name", ""),
                                body.getOrDefault("answer", ""));
                        reply(x, 200, "application/json", Net.utf8("{\"" + key + "\":" + Net.q(id) + "}"));
                        return;
                    }
                    String json;
                    synchronized (box) {
                        json = (question ? box.questions : box.replies).get(q.getOrDefault(key, ""));
                    }
                    if (json == null) reply(x, 404, "text/plain", Net.utf8("no such " + key));
                    else reply(x, 200, "application/json", Net.utf8(json));
                    return;
                }
                default:
                    reply(x, 404, "text/plain", Net.utf8("unknown path"));
            }
        } catch (RuntimeException e) {
            reply(x, 400, "text/plain", Net.utf8(String.valueOf(e)));
        }
    }

    private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }
}
