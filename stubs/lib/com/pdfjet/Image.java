// Stands in for com.pdfjet.Image of the PDFjet library (not served by Maven Central).
// Only what VotingDialog's PDF export calls: new Image(PDF, InputStream, 0) for a JPEG (0 is
// ImageType.JPG; other types are refused), getWidth(), setPosition(x, y) and drawOn(Page). The
// JPEG bytes go into the PDF unchanged as a DCTDecode image, one point per pixel; like PDFjet,
// positions are measured from the top left corner of the page.
package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Image {

    final int objNumber;
    private final float w;
    private final float h;
    private float x;
    private float y;

    public Image(PDF pdf, InputStream inputStream, int imageType) throws Exception {
        if (imageType != 0) {
            throw new IllegalArgumentException("only JPEG (0) is supported, not " + imageType);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = inputStream.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        byte[] jpeg = buf.toByteArray();

        // The frame header (SOFn) holds the height, the width and the number of components.
        int i = 2;
        int height = -1, width = -1, components = -1;
        boolean soi = jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8;
        while (soi && i + 9 < jpeg.length && (jpeg[i] & 0xff) == 0xff) {
            int marker = jpeg[i + 1] & 0xff;
            int length = ((jpeg[i + 2] & 0xff) << 8) | (jpeg[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                height = ((jpeg[i + 5] & 0xff) << 8) | (jpeg[i + 6] & 0xff);
                width = ((jpeg[i + 7] & 0xff) << 8) | (jpeg[i + 8] & 0xff);
                components = jpeg[i + 9] & 0xff;
                break;
            }
            i += 2 + length;
        }
        if (width <= 0 || height <= 0) {
            throw new IOException("not a JPEG image");
        }
        w = width;
        h = height;

        String colorSpace = components == 1 ? "/DeviceGray" : components == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        objNumber = pdf.startObject();
        pdf.append("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace " + colorSpace + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n");
        pdf.append(jpeg);
        pdf.append("\nendstream\nendobj\n");
    }

    public float getWidth() {
        return w;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the image at its position; returns the bottom right corner, as PDFjet does. */
    public float[] drawOn(Page page) {
        page.images.add(this);
        page.content.append("q\n").append(PDF.num(w)).append(" 0 0 ").append(PDF.num(h)).append(' ')
                .append(PDF.num(x)).append(' ').append(PDF.num(page.height - y - h))
                .append(" cm\n/Im").append(objNumber).append(" Do\nQ\n");
        return new float[] {x + w, y + h};
    }
}
