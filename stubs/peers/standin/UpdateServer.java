package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the update server that LoginActivity's version check asks
 * (GET {https://download.updates.example | http://updates-cn.example | the staging and
 * vendor.example variants}/api/application/newVersion/16). It is an HTTP proxy on 127.0.0.1 that
 * answers the request itself, so a run points the check at it with the JVM's proxy settings:
 * http.proxyHost/https.proxyHost = 127.0.0.1 and http.proxyPort/https.proxyPort = its port.
 * A plain request (absolute URL) is answered directly; a CONNECT is accepted and the TLS inside
 * is ended with a certificate made here for those host names, which the run trusts through
 * javax.net.ssl.trustStore = trustStore() (password "standin") or installTrust() in-process.
 * The answer is 200 with the version string set on the command line (--update-version), or 404
 * when none is set. The key store is made once with the JDK's keytool, under java.io.tmpdir/standin.
 */
final class UpdateServer extends Net.TcpService {
    static final int DEFAULT_PORT = 20190;
    static final String PASSWORD = "standin";
    static final String[] HOSTS = {"download.updates.example", "updates-cn.example", "download.staging.updates.example",
            "staging.updates-cn.example", "download.vendor.example", "cn.vendor.example",
            "download.staging.vendor.example", "staging.cn.vendor.example"};
    private final String version;
    private SSLContext tls;

    UpdateServer(int port, String version) throws IOException {
        super("update", port);
        this.version = version;
    }

    static File dir() {
        return new File(System.getProperty("java.io.tmpdir"), "standin");
    }

    static File keyStore() {
        return new File(dir(), "update-server.p12");
    }

    /** The certificate only, for javax.net.ssl.trustStore. */
    static synchronized File trustStore() throws IOException {
        File ts = new File(dir(), "update-trust.p12");
        if (ts.exists()) return ts;
        try {
            KeyStore ks = load(makeKeyStore());
            KeyStore t = KeyStore.getInstance("PKCS12");
            t.load(null, null);
            t.setCertificateEntry("standin", ks.getCertificate("standin"));
            try (OutputStream out = new FileOutputStream(ts)) {
                t.store(out, PASSWORD.toCharArray());
            }
            return ts;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Makes this JVM's default TLS (and HttpsURLConnection's) trust the stand-in's certificate. */
    static void installTrust() throws IOException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore()));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(File f) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    private static synchronized File makeKeyStore() throws IOException {
        File ks = keyStore();
        if (ks.exists()) return ks;
        dir().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=standin update server", "-ext", san.toString(),
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(Net.readAll(p.getInputStream(), 1 << 16), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return ks;
    }

    private synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(load(makeKeyStore()), PASSWORD.toCharArray());
                tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    @Override
    void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String[] request = head(in).split(" ");
        if (request.length >= 2 && request[0].equals("CONNECT")) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(s, request[1], s.getPort(), true);
            t.setUseClientMode(false);
            in = t.getInputStream();
            out = t.getOutputStream();
            String[] inner = head(in).split(" ");
            answer(out, "https://" + request[1] + (inner.length >= 2 ? inner[1] : ""));
        } else if (request.length >= 2) {
            answer(out, request[1]);
        }
    }

    /** Reads the request head and returns its first line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && b.size() < 16384) {
            b.write(c);
            byte[] a = b.toByteArray();
            int n = a.length;
            if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') break;
        }
        String h = b.toString(StandardCharsets.US_ASCII);
        int eol = h.indexOf("\r\n");
        return eol < 0 ? h : h.substring(0, eol);
    }

    private void answer(OutputStream out, String url) throws IOException {
        boolean ok = version != null && url.endsWith("/api/application/newVersion/16");
        byte[] body = Net.utf8(ok ? version : "not found");
        Net.log("update", "GET " + url + " -> " + (ok ? "200 " + version : "404"));
        out.write(((ok ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
