// Stand-in for the phone's Nokia UI API, written for this build: DirectGraphics on top of MIDP 2 Graphics.
package com.nokia.mid.ui;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            // Fills at pixel centres into an ARGB image of the polygon's bounds, which drawImage
            // blends onto g within its clip.
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                if (maxX <= minX || maxY <= minY) {
                    return;
                }
                int w = maxX - minX;
                int[] argb = new int[w * (maxY - minY)];
                double[] cross = new double[nPoints];
                for (int y = minY; y < maxY; y++) {
                    double cy = y + 0.5;
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        double x0 = xPoints[xOffset + j], y0 = yPoints[yOffset + j];
                        double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                        if ((y0 <= cy && cy < y1) || (y1 <= cy && cy < y0)) {
                            cross[n++] = x0 + (cy - y0) * (x1 - x0) / (y1 - y0);
                        }
                    }
                    Arrays.sort(cross, 0, n);
                    for (int k = 0; k + 1 < n; k += 2) {
                        int from = (int) Math.ceil(cross[k] - 0.5);
                        int to = (int) Math.ceil(cross[k + 1] - 0.5);
                        Arrays.fill(argb, (y - minY) * w + from - minX, (y - minY) * w + to - minX, argbColor);
                    }
                }
                g.drawImage(Image.createRGBImage(argb, w, maxY - minY, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }

            // Reads the image that g draws on and converts its pixels to ARGB 4444.
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                if (format != TYPE_USHORT_4444_ARGB) {
                    throw new IllegalArgumentException();
                }
                // MicroEmulator's Graphics is an org.microemu.device.DisplayGraphics, whose getImage() gives
                // that image. It is called by name: the window's MIDlet class loader keeps its own copy of
                // that interface, so a cast to it fails there.
                Image image;
                try {
                    image = (Image) g.getClass().getMethod("getImage").invoke(g);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                int[] argb = new int[width * height];
                image.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((c >>> 16) & 0xF000) | ((c >>> 12) & 0x0F00)
                                | ((c >>> 8) & 0x00F0) | ((c >>> 4) & 0x000F));
                    }
                }
            }
        };
    }
}
