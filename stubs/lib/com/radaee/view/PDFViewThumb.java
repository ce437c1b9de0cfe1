// Stands in for com.radaee.view.PDFViewThumb of the Radaee PDF SDK (not served by Maven Central).
// FragmentPdf implements only its listener: a tap on a thumbnail gives its page number.
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
