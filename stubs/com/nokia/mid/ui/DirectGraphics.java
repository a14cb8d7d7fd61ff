package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator does not ship: only the
 * member the game calls, filling a polygon with an ARGB colour blended over what is drawn.
 */
public interface DirectGraphics {
  void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
