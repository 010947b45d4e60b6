/*
 * Resizes BufferedImages in several ways. The shrink methods return the source unchanged when it
 * already fits and scale it down otherwise. The scaleByWidth and scaleByHeight methods keep the
 * aspect ratio from one target side, scale fits the image inside a width-by-height box, and fill
 * stretches it to an exact size. The Length overloads turn sizes into pixels at a given ppi, or
 * 300 by default. Every resize ends in scaleToExactSize, which draws a smoothly scaled copy into a
 * new image.
 */
package io.ixlatra.appfuse.image;

import io.ixlatra.appfuse.measure.Length;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageScaler {
    private static final int DEFAULT_PPI = 300;

    // shrink methods

    public static BufferedImage shrinkByWidth(BufferedImage bufferedImage, int width) {
        // Returns the same instance, not a copy, when the width already fits.
        if (bufferedImage.getWidth() <= width) {
            return bufferedImage;
        }

        return scaleByWidth(bufferedImage, width);
    }

    public static BufferedImage shrinkByHeight(BufferedImage bufferedImage, int height) {
        if (bufferedImage.getHeight() <= height) {
            return bufferedImage;
        }

        return scaleByHeight(bufferedImage, height);
    }

    public static BufferedImage shrink(BufferedImage bufferedImage, Integer width, Integer height) {
        // A null side becomes Integer.MAX_VALUE, so it never limits the fit. For example, width
        // 200 and a null height on a 400x300 image give a width ratio of 0.5 and a huge height
        // ratio, and min picks 0.5, which gives 200x150.
        int targetWidth = width == null ? Integer.MAX_VALUE : width;
        int targetHeight = height == null ? Integer.MAX_VALUE : height;

        return shrink(bufferedImage, targetWidth, targetHeight);
    }

    public static BufferedImage shrink(BufferedImage bufferedImage, int width, int height) {
        // Scaling is skipped only when both sides fit. If just one side is too big, scale shrinks
        // the other side by the same ratio.
        if (bufferedImage.getWidth() <= width && bufferedImage.getHeight() <= height) {
            return bufferedImage;
        }

        return scale(bufferedImage, width, height);
    }

    // scale methods

    public static BufferedImage scaleByWidth(BufferedImage bufferedImage, int width) {
        // The height follows the width ratio and is cut short by the int cast. For example,
        // 1000x750 scaled to width 333 gives a ratio of 0.333 and a height of 249. A very thin
        // result can cut down to 0, which scaleToExactSize rejects.
        double ratio = (double) width / bufferedImage.getWidth();
        int height = (int) (bufferedImage.getHeight() * ratio);

        return scaleToExactSize(bufferedImage, width, height);
    }

    public static BufferedImage scaleByHeight(BufferedImage bufferedImage, int height) {
        double ratio = (double) height / bufferedImage.getHeight();
        int width = (int) (bufferedImage.getWidth() * ratio);

        return scaleToExactSize(bufferedImage, width, height);
    }

    public static BufferedImage scale(BufferedImage bufferedImage, Integer width, Integer height) {
        // If both sides are null, the source comes back unchanged. If one side is null, the aspect
        // ratio is taken from the other side.
        if (width == null && height == null) {
            return bufferedImage;
        } else if (width == null) {
            return scaleByHeight(bufferedImage, height);
        } else if (height == null) {
            return scaleByWidth(bufferedImage, width);
        }

        return scale(bufferedImage, width.intValue(), height.intValue());
    }

    public static BufferedImage scale(BufferedImage bufferedImage, int width, int height) {
        // Calculate ratio to fit WITHIN the box (contain, not cover)
        double widthRatio = (double) width / bufferedImage.getWidth();
        double heightRatio = (double) height / bufferedImage.getHeight();

        // Use Math.min to ensure image fits completely inside width x height box
        double ratio = Math.min(widthRatio, heightRatio);

        // For example, 800x600 in a 400x400 box gives ratios of 0.5 and 0.667. The smaller one,
        // 0.5, gives 400x300, so the image never goes past the box but may not fill it.
        int targetWidth = (int)(bufferedImage.getWidth() * ratio);
        int targetHeight = (int)(bufferedImage.getHeight() * ratio);

        return scaleToExactSize(bufferedImage, targetWidth, targetHeight);
    }

    /**
     * Scales image to exactly the specified width x height, ignoring the aspect ratio.
     *
     * @param bufferedImage source image
     * @param width target width in pixels
     * @param height target height in pixels
     * @return image of exactly width x height pixels
     */
    public static BufferedImage fill(BufferedImage bufferedImage, int width, int height) {
        return scaleToExactSize(bufferedImage, width, height);
    }

    public static BufferedImage scaleByWidth(BufferedImage bufferedImage, Length width, int ppi) {
        return scaleByWidth(bufferedImage, width.toPixel(ppi));
    }

    public static BufferedImage scaleByWidth(BufferedImage bufferedImage, Length width) {
        return scaleByWidth(bufferedImage, width, DEFAULT_PPI);
    }

    public static BufferedImage scaleByHeight(BufferedImage bufferedImage, Length height, int ppi) {
        return scaleByHeight(bufferedImage, height.toPixel(ppi));
    }

    public static BufferedImage scaleByHeight(BufferedImage bufferedImage, Length height) {
        return scaleByHeight(bufferedImage, height, DEFAULT_PPI);
    }

    public static BufferedImage scale(BufferedImage bufferedImage, Length width, Length height, int ppi) {
        return scale(bufferedImage, width.toPixel(ppi), height.toPixel(ppi));
    }

    public static BufferedImage scale(BufferedImage bufferedImage, Length width, Length height) {
        return scale(bufferedImage, width, height, DEFAULT_PPI);
    }

    private static BufferedImage scaleToExactSize(BufferedImage bufferedImage, int width, int height) {
        // Rejects sizes of zero that come from the int cast in the callers, and negative sizes
        // passed in.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Width and height must be positive");
        }

        // Use getScaledInstance to get a properly scaled image
        Image scaledImage = bufferedImage.getScaledInstance(
            width, height, Image.SCALE_SMOOTH);

        int imageType = bufferedImage.getType();
        // A BufferedImage cannot be built with TYPE_CUSTOM, so such images are drawn into ARGB,
        // which also keeps any transparency.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            imageType = BufferedImage.TYPE_INT_ARGB;
        }

        BufferedImage outputImage = new BufferedImage(width, height, imageType);

        Graphics2D g = outputImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        // Draw the scaled image
        g.drawImage(scaledImage, 0, 0, null);
        // Frees the graphics context. The pixels already drawn stay in outputImage.
        g.dispose();

        return outputImage;
    }

}
