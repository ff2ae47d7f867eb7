/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves:
 * DirectGraphics carried out with MIDP 2.0 Graphics (drawRegion, RGB images).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils implements DirectGraphics {

    private final Graphics g;

    private DirectUtils(Graphics g) {
        this.g = g;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectUtils(g);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                : manipulation == ROTATE_180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Draws 16-bit ARGB 4444 pixels, mirrored when the manipulation is FLIP_HORIZONTAL. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
                if (!transparency) {
                    argb |= 0xFF000000;
                }
                int c = manipulation == FLIP_HORIZONTAL ? width - 1 - col : col;
                rgb[row * width + c] = argb;
            }
        }
        drawARGB(rgb, x, y, width, height);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    /** Fills the polygon with a translucent colour: every pixel whose centre lies inside. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Even-odd rule, sampled at the pixel centre (doubled coordinates stay integral).
                int px = 2 * (minX + col) + 1, py = 2 * (minY + row) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
                    int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                rgb[row * w + col] = inside ? argb : 0;
            }
        }
        drawARGB(rgb, minX, minY, w, h);
    }

    /** Draws the pixels as an image: the host's drawRGB neither blends alpha nor clips. */
    private void drawARGB(int[] rgb, int x, int y, int width, int height) {
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
