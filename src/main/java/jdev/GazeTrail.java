package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a red trail of up to six recent points, older segments fainter, and shrinks it by one
 * point per frame once tracking stops.
 */
public final class GazeTrail {
	private GameCanvas host;
	private Vector points = new Vector();
	private int cursorX = 0;
	private int cursorY = 0;
	private static int[] pixelBuffer = new int[100];

	GazeTrail(GameCanvas host) {
		this.host = host;
	}

	protected final void drawTrail(Graphics graphics, int tracking) {
		short[] pos = null;
		if (tracking > 0) {
			try {
				pos = this.host.assets.trace(this.host.player.frames[this.host.player.flags[7]],
						null, 0, 0, this.host.player.flags[6],tracking);

				// The traced position is shifted into player coordinates; viewport[6] and viewport[7]
				// are added only when drawing. A failed trace keeps the last cursor.
				this.cursorX = pos[0] + this.host.player.stats[0];
				this.cursorY = pos[1] -1+ this.host.player.stats[1];
			} catch (Exception e) {
				System.out.println("eye  np");
				e.printStackTrace();
			}
		}

		if (this.points.size() <= 1) {
			if (tracking > 0) {
				try {
					this.points.addElement(new int[]{this.cursorX,
							this.cursorY});
					// The trail holds at most six points, so the oldest is dropped.
					if (this.points.size() > 6) {
						this.points.removeElementAt(0);
					}
				} catch (Exception e) {
					System.out.println("eye addElement");
					e.printStackTrace();
				}
			}

		} else {
			if (tracking > 0) {
				try {
					int[] p = (int[]) this.points.lastElement();
					graphics.setColor(16711680);
					// The newest segment is drawn opaque and twice, one pixel apart, to make it
					// two pixels thick.
					graphics.drawLine(this.cursorX
							+ this.host.viewport[6], this.cursorY
							+ this.host.viewport[7],
						p[0] + this.host.viewport[6],p[1] + this.host.viewport[7]);
					graphics.drawLine(this.cursorX
							+ this.host.viewport[6], this.cursorY
							+ this.host.viewport[7] + 1, p[0]
							+ this.host.viewport[6], p[1]
							+ this.host.viewport[7] + 1);
				} catch (Exception e) {
					System.out.println("eye p");
					e.printStackTrace();
				}
			}

			for (int i = 0; i < this.points.size() - 1; ++i) {
				try {
					int[] p1 = (int[]) this.points.elementAt(i);
					int[] p2 = (int[]) this.points.elementAt(i + 1);
					// Alpha grows with index so older segments are fainter: with six points, i=0
					// gives alpha 0 and i=4 gives 170.
					int c = 16711680 | i * 255 / this.points.size() << 24;
					drawAlphaLine(graphics,
						p1[0] + this.host.viewport[6], p1[1]
								+ this.host.viewport[7] + 1, p2[0]
								+ this.host.viewport[6], p2[1]
								+ this.host.viewport[7] + 1, c);
					drawAlphaLine(graphics,
							p1[0] + this.host.viewport[6], p1[1]
									+ this.host.viewport[7], p2[0]
									+ this.host.viewport[6], p2[1]
									+ this.host.viewport[7], c);
				} catch (Exception e) {
					System.out.println("eye p1 p2");
					e.printStackTrace();
				}
			}

			// The new point is appended after drawing, so the opaque segment joins it to the
			// previous frame's point.
			if (tracking > 0) {
				try {
					this.points.addElement(new int[]{this.cursorX,this.cursorY});
					if (this.points.size() > 6) {
						this.points.removeElementAt(0);
					}
				} catch (Exception e) {
					System.out.println("eye addElement");
					e.printStackTrace();
				}
			}
		}
		
		// Without tracking, one point is removed per call, so the trail fades out over frames.
		if (tracking <= 0 && this.points.size() > 0) {
			this.points.removeElementAt(0);
		}

	}

	private static void drawAlphaLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
		int a2 = color >>> 24;
		try {
			int a1 = a2;

			int rect = color & 16777215;
			int reg = x2 - x1;
			int ysrc = y2 - y1;
			// Steps along the longer axis, one pixel per step, splitting each step across two
			// pixels by the 16.16 fractional part.
			if ((reg >= 0 ? reg : -reg) > (ysrc >= 0 ? ysrc : -ysrc)) {
				if (x2 < x1) {
					int temp;
					temp = x1;
					x1 = x2;
					x2 = temp;
					temp = y1;
					y1 = y2;
					y2 = temp;
					temp = a1;
					a1 = a2;
					a2 = temp;
				}

				int deltax = x2 - x1;
				int deltay = y2 - y1;
				// Slope in 16.16 fixed point; dx=4, dy=1 gives 16384, a quarter pixel per column.
				int ydest = deltax != 0 ? (deltay << 16) / deltax : 0;
				int xdest1 = (y1 << 16) + ydest;
				int alphaInc = deltax != 0 ? ((a2 - a1 << 16) / deltax) : 0;
				int alpha = a1 << 16;

				for (int j = x1; j < x2; ++j) {
					ysrc = xdest1 >> 16;
					int i = xdest1 & '\uffff';
					// Coverage times alpha, kept in the top byte: coverage 255 and alpha 255 give
					// (65025 >> 8) = 254.
					pixelBuffer[0] = (65535 - i >> 8) * alpha & -16777216 | rect;
					pixelBuffer[1] = (i >> 8) * alpha & -16777216
							| rect;

					// Two vertically stacked pixels at (j, y) and (j, y+1); the loop stops before
					// the last column.
					graphics.drawRGB(pixelBuffer, 0, 1, j, ysrc, 1, 2,
						true);

					xdest1 += ydest;
					alpha += alphaInc;
				}
			} else {
				if (y2 < y1) {
					int temp1;
					temp1 = x1;
					x1 = x2;
					x2 = temp1;
					temp1 = y1;
					y1 = y2;
					y2 = temp1;
					temp1 = a1;
					a1 = a2;
					a2 = temp1;
				}

				int deltax1 = x2 - x1;
				int deltay1 = y2 - y1;
				
				int ydest1 = deltay1 != 0 ? (deltax1 << 16) / deltay1 : 0;
				int xreg;
				int yreg = (x1 << 16) + ydest1;
				int alphaInc1 = deltay1 != 0 ? ((a2 - a1 << 16) / deltay1) : 0;
				int alpha1 = a1 << 16;
				pixelBuffer = new int[400];

				for (int j1 = y1; j1 < y2; ++j1) {
					xreg = yreg >> 16;
					int k1 = yreg & '\uffff';
					pixelBuffer[0] = (65535 - k1 >> 8) * alpha1 & -16777216 | rect;
					pixelBuffer[1] = (k1 >> 8) * alpha1 & -16777216
							| rect;
					// Two side-by-side pixels at (x, j1) and (x+1, j1).
					graphics.drawRGB(pixelBuffer, 0, 2, xreg, j1, 2,
						1, true);
					yreg += ydest1;
					alpha1 += alphaInc1;
				}
			}
		} catch (Exception e) {
			System.out.println("eye DrawAlphaLine");
			e.printStackTrace();
		}

	}
}
