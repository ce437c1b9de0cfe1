// Stands in for me.rosuh.filepicker.filetype.RasterImageFileType of AndroidFilePicker (not served
// by Maven Central): raster images (jpg, png, gif, bmp, webp, ...).
package me.rosuh.filepicker.filetype;

public class RasterImageFileType implements FileType {

    @Override
    public String mimeType() {
        return "image/*";
    }
}
