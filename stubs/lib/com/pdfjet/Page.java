// Stands in for com.pdfjet.Page of the PDFjet library (not served by Maven Central).
// Only what VotingDialog's PDF export calls: new Page(PDF, float[] {width, height}), which adds
// the page to the document. Images are drawn on it with Image.drawOn(Page).
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class Page {

    final float width;
    final float height;
    final StringBuilder content = new StringBuilder();
    final List<Image> images = new ArrayList<>();

    public Page(PDF pdf, float[] pageSize) {
        width = pageSize[0];
        height = pageSize[1];
        pdf.pages.add(this);
    }
}
