package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator does not ship: hands out a
 * DirectGraphics that blends its ARGB fill over the given Graphics through drawRGB, row by row
 * over the polygon's bounding box.
 */
public class DirectUtils {
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
          left = Math.min(left, xPoints[i] + xOffset);
          right = Math.max(right, xPoints[i] + xOffset);
          top = Math.min(top, yPoints[i] + yOffset);
          bottom = Math.max(bottom, yPoints[i] + yOffset);
        }
        int width = right - left;
        if (width <= 0) {
          return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
          row[i] = argbColor;
        }
        for (int y = top; y < bottom; y++) {
          g.drawRGB(row, 0, width, left, y, width, 1, true);
        }
      }
    };
  }
}
