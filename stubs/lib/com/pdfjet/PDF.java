// Stands in for com.pdfjet.PDF of the PDFjet library (not served by Maven Central).
// Only what VotingDialog's PDF export calls: new PDF(OutputStream) and flush(). It writes a real
// PDF 1.4 file: the images as they are created, the pages and the document trailer on flush().
package com.pdfjet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PDF {

    private final OutputStream os;
    private long written = 0;
    private final List<Long> offsets = new ArrayList<>();  // offsets.get(n - 1) = offset of object n
    final List<Page> pages = new ArrayList<>();

    public PDF(OutputStream os) throws IOException {
        this.os = os;
        append("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
    }

    /** Writes the pages, the page tree, the catalog, the cross-reference table and the trailer. */
    public void flush() throws IOException {
        int pagesObj = newObject();
        List<Integer> pageObjs = new ArrayList<>();
        for (Page page : pages) {
            byte[] content = page.content.toString().getBytes(StandardCharsets.US_ASCII);
            int contentObj = startObject();
            append("<< /Length " + content.length + " >>\nstream\n");
            append(content);
            append("\nendstream\nendobj\n");

            StringBuilder xobjects = new StringBuilder();
            for (Image image : page.images) {
                xobjects.append(" /Im").append(image.objNumber).append(' ').append(image.objNumber).append(" 0 R");
            }
            int pageObj = startObject();
            append("<< /Type /Page /Parent " + pagesObj + " 0 R /MediaBox [0 0 " + num(page.width) + " " + num(page.height) + "]"
                    + " /Resources << /XObject <<" + xobjects + " >> >> /Contents " + contentObj + " 0 R >>\nendobj\n");
            pageObjs.add(pageObj);
        }

        StringBuilder kids = new StringBuilder();
        for (int obj : pageObjs) {
            kids.append(obj).append(" 0 R ");
        }
        startObject(pagesObj);
        append("<< /Type /Pages /Kids [ " + kids + "] /Count " + pageObjs.size() + " >>\nendobj\n");
        int catalogObj = startObject();
        append("<< /Type /Catalog /Pages " + pagesObj + " 0 R >>\nendobj\n");

        long xref = written;
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            table.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        append(table.toString());
        append("trailer\n<< /Size " + (offsets.size() + 1) + " /Root " + catalogObj + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        os.flush();
    }

    int newObject() {
        offsets.add(-1L);
        return offsets.size();
    }

    int startObject() throws IOException {
        return startObject(newObject());
    }

    int startObject(int number) throws IOException {
        offsets.set(number - 1, written);
        append(number + " 0 obj\n");
        return number;
    }

    void append(String s) throws IOException {
        append(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    void append(byte[] b) throws IOException {
        os.write(b);
        written += b.length;
    }

    static String num(float f) {
        return String.format(Locale.US, "%.2f", f);
    }
}
