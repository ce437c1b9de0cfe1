// Stands in for com.radaee.util.PDFFileStream of the Radaee PDF SDK (not served by Maven Central),
// a file stream the real SDK can read a document from. FragmentPdf opens it on the file but then
// opens the Document by path, so the stand-in only checks that the file can be read.
package com.radaee.util;

import java.io.File;

public class PDFFileStream {
    public boolean open(String path) {
        return path != null && new File(path).canRead();
    }
}
