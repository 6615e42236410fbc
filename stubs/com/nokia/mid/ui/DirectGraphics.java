// Stand-in for the phone's Nokia UI API, written for this build: the DirectGraphics members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int TYPE_USHORT_4444_ARGB = 4444;

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
