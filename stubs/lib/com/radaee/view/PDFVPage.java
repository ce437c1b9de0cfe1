// Stands in for com.radaee.view.PDFVPage of the Radaee PDF SDK (not served by Maven Central): the
// page type of the OnAnnotClicked and OnPageDisplayed callbacks, which the stand-in reader never
// calls.
package com.radaee.view;

public class PDFVPage {
}
