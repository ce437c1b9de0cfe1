// Stands in for me.rosuh.filepicker.filetype.FileType of AndroidFilePicker (not served by Maven
// Central). The real interface matches file names; this stand-in hands the pick to the system's
// document picker, so a file type only names the MIME type that picker offers.
package me.rosuh.filepicker.filetype;

public interface FileType {

    /** MIME type given to the system picker (this stand-in's own member). */
    String mimeType();
}
