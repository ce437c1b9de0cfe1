// Stands in for com.radaee.pdf.Page of the Radaee PDF SDK (not served by Maven Central). FragmentPdf
// names only the type Page.Annotation, in the OnAnnotClicked callback, which this stand-in never
// calls: it has no annotations.
package com.radaee.pdf;

public class Page {
    public class Annotation {
    }
}
