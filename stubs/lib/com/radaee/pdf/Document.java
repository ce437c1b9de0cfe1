// Stands in for com.radaee.pdf.Document of the Radaee PDF SDK (not served by Maven Central; the real
// one is a native renderer). Only the members FragmentPdf calls, with Radaee's result codes:
// Open(path, password) gives 0 when opened, -1 when the file is encrypted and the password is
// missing or wrong, -3 when it is not a PDF, -10 when it cannot be read. The page count comes from
// the platform's android.graphics.pdf.PdfRenderer where it can open the file, else from the page
// tree (the root /Pages /Count, also inside compressed object streams of unencrypted files). Pages
// are drawn by PdfRenderer (RenderPage, used by the stand-in PDFReader and PDFThumbView); an
// encrypted file opened with its password shows blank pages. Passwords are checked as the PDF
// standard security handler does (revisions 2 to 4 with MD5/RC4, 5 and 6 with SHA-256), for the
// user password.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Document {
    private static final byte[] PAD = {
            0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
            (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
            0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    private int mPageCount;
    private ParcelFileDescriptor mFd;
    private PdfRenderer mRenderer;
    private String mCachePath;

    public int Open(String path, String password) {
        Close();
        byte[] data;
        try {
            data = readFile(path);
        } catch (IOException e) {
            return -10;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        Matcher encrypt = Pattern.compile("/Encrypt\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(text);
        if (encrypt.find()) {
            if (password == null || !checkUserPassword(text, encrypt.group(1), encrypt.group(2), password)) {
                return -1;
            }
        } else {
            openRenderer(path);
        }
        mPageCount = mRenderer != null ? mRenderer.getPageCount() : 0;
        if (mPageCount <= 0) {
            mPageCount = countPages(text);
        }
        if (mPageCount <= 0 && !encrypt.find(0)) {
            // The page tree may sit in a compressed object stream.
            mPageCount = countPages(inflateStreams(text));
        }
        return 0;
    }

    public void Close() {
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mFd != null) {
                mFd.close();
            }
        } catch (Throwable ignored) {
        }
        mRenderer = null;
        mFd = null;
        mPageCount = 0;
    }

    public boolean SetCache(String path) {
        mCachePath = path;
        return path != null;
    }

    public int GetPageCount() {
        return mPageCount;
    }

    /**
     * Stand-in helper for PDFReader and PDFThumbView: draws page pageno, fitted and centred, into bmp (which
     * must be ARGB_8888) over white. False when the platform renderer has no such page.
     */
    public synchronized boolean RenderPage(int pageno, Bitmap bmp) {
        bmp.eraseColor(Color.WHITE);
        if (mRenderer == null || pageno < 0 || pageno >= mRenderer.getPageCount()) {
            return false;
        }
        try (PdfRenderer.Page page = mRenderer.openPage(pageno)) {
            float scale = Math.min(bmp.getWidth() / (float) page.getWidth(),
                    bmp.getHeight() / (float) page.getHeight());
            Matrix fit = new Matrix();
            fit.postScale(scale, scale);
            fit.postTranslate((bmp.getWidth() - page.getWidth() * scale) / 2,
                    (bmp.getHeight() - page.getHeight() * scale) / 2);
            page.render(bmp, null, fit, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private void openRenderer(String path) {
        try {
            mFd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mFd);
        } catch (Throwable e) {
            // Platforms without the native renderer (Robolectric) still get the parsed page count.
            Close();
        }
    }

    private static byte[] readFile(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String inflateStreams(String text) {
        StringBuilder out = new StringBuilder();
        Matcher stream = Pattern.compile("stream\\r?\\n").matcher(text);
        while (stream.find()) {
            int end = text.indexOf("endstream", stream.end());
            if (end < 0) {
                break;
            }
            Inflater inflater = new Inflater();
            inflater.setInput(text.substring(stream.end(), end).getBytes(StandardCharsets.ISO_8859_1));
            byte[] buf = new byte[64 * 1024];
            try {
                while (!inflater.finished() && !inflater.needsInput()) {
                    int n = inflater.inflate(buf);
                    out.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                    if (n == 0) {
                        break;
                    }
                }
            } catch (DataFormatException ignored) {
            }
            inflater.end();
            out.append("\nendobj\n");
        }
        return out.toString();
    }

    /** The largest /Count among the /Type /Pages objects, i.e. the page tree root's. */
    private static int countPages(String text) {
        int count = 0;
        Matcher pages = Pattern.compile("/Type\\s*/Pages\\b").matcher(text);
        Pattern countPattern = Pattern.compile("/Count\\s+(\\d+)");
        while (pages.find()) {
            int start = Math.max(0, text.lastIndexOf("obj", pages.start()));
            int end = text.indexOf("endobj", pages.end());
            Matcher m = countPattern.matcher(text.substring(start, end < 0 ? text.length() : end));
            while (m.find()) {
                count = Math.max(count, Integer.parseInt(m.group(1)));
            }
        }
        return count;
    }

    private static boolean checkUserPassword(String text, String num, String gen, String password) {
        Matcher obj = Pattern.compile("(?<!\\d)" + num + "\\s+" + gen + "\\s+obj").matcher(text);
        if (!obj.find()) {
            return false;
        }
        int end = text.indexOf("endobj", obj.end());
        String dict = text.substring(obj.end(), end < 0 ? text.length() : end);
        try {
            int r = intEntry(dict, "R", 2);
            byte[] o = stringEntry(dict, "/O");
            byte[] u = stringEntry(dict, "/U");
            if (r >= 5) {
                byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
                pwd = Arrays.copyOf(pwd, Math.min(pwd.length, 127));
                byte[] salt = Arrays.copyOfRange(u, 32, 40);
                byte[] hash = r == 5 ? sha("SHA-256", pwd, salt) : hash2B(pwd, salt);
                return Arrays.equals(Arrays.copyOf(hash, 32), Arrays.copyOf(u, 32));
            }
            int p = intEntry(dict, "P", 0);
            // Revision 4 keys are 128 bits (its /Length is also found inside the crypt filter).
            int n = r == 2 ? 5 : r == 4 ? 16 : intEntry(dict, "Length", 40) / 8;
            Matcher id = Pattern.compile("/ID\\s*\\[\\s*").matcher(text);
            byte[] id0 = id.find() ? parseString(text, id.end()) : new byte[0];
            // Algorithm 2: the file key from the padded password, /O, /P and the first file id.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] pwd = password.getBytes(StandardCharsets.ISO_8859_1);
            byte[] padded = new byte[32];
            for (int i = 0; i < 32; i++) {
                padded[i] = i < pwd.length ? pwd[i] : PAD[i - pwd.length];
            }
            md5.update(padded);
            md5.update(o, 0, 32);
            md5.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
            md5.update(id0);
            if (r >= 4 && dict.matches("(?s).*/EncryptMetadata\\s+false.*")) {
                md5.update(new byte[]{-1, -1, -1, -1});
            }
            byte[] key = Arrays.copyOf(md5.digest(), n);
            if (r >= 3) {
                for (int i = 0; i < 50; i++) {
                    key = Arrays.copyOf(md5.digest(key), n);
                }
            }
            // Algorithms 4 and 5: /U is the padding (revision 2) or the hashed padding and id
            // (revisions 3 and 4) encrypted with that key.
            if (r == 2) {
                return Arrays.equals(rc4(key, PAD), Arrays.copyOf(u, 32));
            }
            md5.update(PAD);
            byte[] x = rc4(key, md5.digest(id0));
            for (int i = 1; i <= 19; i++) {
                byte[] k = new byte[n];
                for (int j = 0; j < n; j++) {
                    k[j] = (byte) (key[j] ^ i);
                }
                x = rc4(k, x);
            }
            return Arrays.equals(x, Arrays.copyOf(u, 16));
        } catch (Exception e) {
            return false;
        }
    }

    /** Algorithm 2.B of ISO 32000-2, for the user password (no /U data appended). */
    private static byte[] hash2B(byte[] pwd, byte[] salt) throws Exception {
        byte[] k = sha("SHA-256", pwd, salt);
        for (int round = 0; ; round++) {
            byte[] k1 = new byte[(pwd.length + k.length) * 64];
            for (int i = 0; i < 64; i++) {
                System.arraycopy(pwd, 0, k1, i * (pwd.length + k.length), pwd.length);
                System.arraycopy(k, 0, k1, i * (pwd.length + k.length) + pwd.length, k.length);
            }
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"),
                    new IvParameterSpec(k, 16, 16));
            byte[] e = aes.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 0xFF;
            }
            k = sha(new String[]{"SHA-256", "SHA-384", "SHA-512"}[sum % 3], e);
            if (round >= 63 && (e[e.length - 1] & 0xFF) <= round + 1 - 32) {
                return k;
            }
        }
    }

    private static byte[] sha(String algorithm, byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    private static int intEntry(String dict, String name, int def) {
        Matcher m = Pattern.compile("/" + name + "\\s+(-?\\d+)").matcher(dict);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    private static byte[] stringEntry(String dict, String name) {
        Matcher m = Pattern.compile(name + "\\s*(?=[(<])").matcher(dict);
        return m.find() ? parseString(dict, m.end()) : new byte[0];
    }

    /** A PDF string at pos: hex <...> or literal (...) with its escapes and nested brackets. */
    private static byte[] parseString(String s, int pos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (s.charAt(pos) == '<') {
            String hex = s.substring(pos + 1, s.indexOf('>', pos)).replaceAll("\\s", "");
            if (hex.length() % 2 == 1) {
                hex += "0";
            }
            for (int i = 0; i < hex.length(); i += 2) {
                out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            return out.toByteArray();
        }
        int depth = 0;
        for (int i = pos + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                char e = s.charAt(++i);
                int octal = 0, digits = 0;
                while (digits < 3 && e >= '0' && e <= '7') {
                    octal = octal * 8 + (e - '0');
                    digits++;
                    e = s.charAt(++i);
                }
                if (digits > 0) {
                    out.write(octal);
                    i--;
                } else if (e == '\r' || e == '\n') {
                    if (e == '\r' && s.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else {
                    int idx = "nrtbf".indexOf(e);
                    out.write(idx >= 0 ? "\n\r\t\b\f".charAt(idx) : e);
                }
            } else if (c == '(') {
                depth++;
                out.write(c);
            } else if (c == ')') {
                if (depth-- == 0) {
                    break;
                }
                out.write(c);
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
