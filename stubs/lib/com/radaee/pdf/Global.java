// Stands in for com.radaee.pdf.Global of the Radaee PDF SDK (not served by Maven Central; the real
// one loads the native renderer and its fonts). Only what FragmentPdf uses: Init sets tmp_path, the
// folder for the document cache file.
package com.radaee.pdf;

import android.app.Activity;

public class Global {
    public static String tmp_path;

    public static void Init(Activity act) {
        tmp_path = act.getCacheDir().getAbsolutePath();
    }
}
