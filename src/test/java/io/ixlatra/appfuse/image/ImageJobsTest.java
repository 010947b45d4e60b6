/*
 * Checks ImageScaler's sizing rules, the conversion of physical lengths to pixels, and round trips
 * of images through ImageWriter and ImageReader as bytes, streams and PNG data URLs.
 */
package io.ixlatra.appfuse.image;

import static org.assertj.core.api.Assertions.assertThat;

import io.ixlatra.appfuse.measure.Length;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ImageJobsTest {

    /**
     * A black RGB image whose top-left pixel is red, so a lossless round trip can be checked by
     * that pixel's color.
     */
    private static BufferedImage image(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff0000);
        return image;
    }

    @Test
    void scalesShrinksAndFillsImages() {
        BufferedImage source = image(400, 200);
        assertThat(ImageScaler.scale(source, 100, 100).getWidth()).isEqualTo(100);
        // From 400 by 200, fitting into 100 by 100 keeps the 2:1 aspect and gives height 50.
        assertThat(ImageScaler.scale(source, Integer.valueOf(100), Integer.valueOf(100)).getHeight()).isEqualTo(50);
        assertThat(ImageScaler.scaleByWidth(source, 200).getHeight()).isEqualTo(100);
        // shrink does not enlarge: an 800 box leaves the 400 width, while fill yields exactly the
        // box size.
        assertThat(ImageScaler.shrink(source, 800, 800).getWidth()).isEqualTo(400);
        assertThat(ImageScaler.shrinkByHeight(source, 50).getWidth()).isEqualTo(100);
        BufferedImage filled = ImageScaler.fill(source, 300, 300);
        assertThat(filled.getWidth()).isEqualTo(300);
        assertThat(filled.getHeight()).isEqualTo(300);
        // The last argument acts as pixels per inch: one inch at 100 gives 100 pixels, and the
        // processor at 72 turns two inches into 144.
        assertThat(ImageScaler.scaleByWidth(source, Length.ofInch(1), 100).getWidth()).isEqualTo(100);
        assertThat(new ImageProcessor(72).scaleByWidth(source, Length.ofInch(2)).getWidth()).isEqualTo(144);
    }

    @Test
    void writesAndReadsBytesStreamsAndDataUrls() throws Exception {
        BufferedImage source = image(20, 10);
        byte[] png = ImageWriter.writeBufferedImage(source, MediaType.IMAGE_PNG);
        assertThat(ImageReader.getBufferedImage(png).getWidth()).isEqualTo(20);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageWriter writer = new ImageWriter(out)) {
            // JPEG is lossy, so this round trip checks only the height.
            assertThat(writer.write(source, "jpg")).isTrue();
        }
        try (ImageReader reader = new ImageReader(new ByteArrayInputStream(out.toByteArray()))) {
            assertThat(reader.read().getHeight()).isEqualTo(10);
        }

        String dataUrl = ImageWriter.encodeBufferedImageToDataUrl(source);
        assertThat(dataUrl).startsWith("data:image/png;base64,");
        byte[] decoded = Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1));
        // PNG is lossless, so the top-left pixel stays red; the mask drops the alpha byte that
        // getRGB returns.
        assertThat(ImageReader.getBufferedImage(decoded).getRGB(0, 0) & 0xffffff).isEqualTo(0xff0000);
    }
}
