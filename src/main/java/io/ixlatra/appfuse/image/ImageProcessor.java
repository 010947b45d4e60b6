/*
 * Wraps the static ImageScaler methods in an object that holds a pixels-per-inch value, 300 unless
 * one is given. The Length overloads turn physical sizes into pixels at that density, and the int
 * overloads pass pixel counts on unchanged.
 */
package io.ixlatra.appfuse.image;

import io.ixlatra.appfuse.measure.Length;

import java.awt.image.BufferedImage;

public class ImageProcessor {
    private static final int DEFAULT_PPI = 300;

    private final int ppi;

    public ImageProcessor() {
        this(DEFAULT_PPI);
    }

    public ImageProcessor(int ppi) {
        this.ppi = ppi;
    }

    public BufferedImage scale(BufferedImage image, int width, int height) {
        return ImageScaler.scale(image, width, height);
    }

    /**
     * Fits the image inside the box and keeps its aspect ratio, using ImageScaler.scale after both
     * Lengths are turned into pixels with this instance's ppi.
     */
    public BufferedImage scale(BufferedImage image, Length width, Length height) {
        return ImageScaler.scale(image, width, height, this.ppi);
    }

    public BufferedImage scaleByWidth(BufferedImage image, int width) {
        return ImageScaler.scaleByWidth(image, width);
    }

    public BufferedImage scaleByWidth(BufferedImage image, Length width) {
        return ImageScaler.scaleByWidth(image, width, this.ppi);
    }

    public BufferedImage scaleByHeight(BufferedImage image, int height) {
        return ImageScaler.scaleByHeight(image, height);
    }

    public BufferedImage scaleByHeight(BufferedImage image, Length height) {
        return ImageScaler.scaleByHeight(image, height, this.ppi);
    }

    public int getPpi() {
        return ppi;
    }
}
