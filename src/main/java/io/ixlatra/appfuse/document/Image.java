package io.ixlatra.appfuse.document;

import org.apache.poi.xwpf.usermodel.XWPFPicture;

/**
 * Handle for a picture placed in a run.
 */
public class Image {
    private final XWPFPicture picture;

    Image(XWPFPicture picture) {
        this.picture = picture;
    }

    public byte[] data() {
        return picture.getPictureData().getData();
    }
}
