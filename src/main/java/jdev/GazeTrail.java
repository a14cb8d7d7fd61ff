/*
 * Draws a short fading red trail behind a tracked point on the player's sprite. Each drawTrail
 * call with a positive tracking value traces a point on the player's current frame through
 * host.assets and stores it in player coordinates. It then draws a solid segment from that point
 * to the newest stored point, fades the older segments by age, and appends the point, keeping at
 * most six. Calls with tracking at or below zero skip the trace and the solid segment but still
 * draw the faded segments, then drop the oldest point. Screen offsets from host.viewport[6] and
 * [7] are added only at draw time.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GazeTrail {
	private GameCanvas host;
	/**
	 * Trail points as int[]{x, y} in player coordinates, oldest first, capped at six entries.
	 */
	private Vector points = new Vector();
	/**
	 * Last traced position; a failed trace keeps it, so the next stored point repeats it.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Scratch pixels for drawRGB, shared by every instance; only the first two entries are
	 * written.
	 */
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

		// With zero or one stored point there is no segment to draw yet, so the point is only
		// stored.
		if (this.points.size() <= 1) {
			if (tracking > 0) {
				try {
					this.points.addElement(new int[]{this.cursorX,
							this.cursorY});
					// Removing index 0 drops the oldest point and keeps the newest six.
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
					// Opaque red, drawn as two one-pixel lines one row apart to give a two-pixel
					// thickness.
					graphics.setColor(16711680);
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
					// The shift runs after the arithmetic, so the alpha byte is i*255/size. With
					// six points, segment 0 (the oldest) gets alpha 0 and segment 4 gets 4*255/6 =
					// 170, which fades the tail out.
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
		
		// Without tracking the trail loses one point per call, so it is gone after at most six
		// calls.
		if (tracking <= 0 && this.points.size() > 0) {
			this.points.removeElementAt(0);
		}

	}

	/**
	 * Draws a one-pixel antialiased line in 16.16 fixed point. It steps along the longer axis and
	 * splits each step's coverage between two neighbouring pixels, interpolating alpha between the
	 * endpoint values. Exceptions are printed and swallowed.
	 */
	private static void drawAlphaLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
		int a2 = color >>> 24;
		try {
			int a1 = a2;

			int rgb = color & 16777215;
			int dx = x2 - x1;
			int dy = y2 - y1;
			// Comparing absolute deltas picks the major axis, so each step advances exactly one
			// pixel along it and leaves no gaps.
			if ((dx >= 0 ? dx : -dx) > (dy >= 0 ? dy : -dy)) {
				// Swapping the endpoints together with their alphas makes the loop always run with
				// increasing x.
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
				// slope is the change in y per x step in 16.16 form. A zero deltax gives a zero
				// slope instead of a division by zero, and pos starts one step past y1.
				int slope = deltax != 0 ? (deltay << 16) / deltax : 0;
				int pos = (y1 << 16) + slope;
				int alphaInc = deltax != 0 ? ((a2 - a1 << 16) / deltax) : 0;
				int alpha = a1 << 16;

				for (int x = x1; x < x2; ++x) {
					int y = pos >> 16;
					int frac = pos & '\uffff';
					// (65535 - frac) >> 8 is the 0..255 coverage of the upper pixel, and alpha
					// holds the 0..255 alpha shifted left by 16, so the product's top byte is
					// about coverage*alpha/255. For example, frac 0 and alpha 255 give 255*255 <<
					// 16 = 0xFE010000, an alpha byte of 254. The product can pass the signed int
					// range, but its bits stay exact and the mask keeps only the top byte.
					pixelBuffer[0] = (65535 - frac >> 8) * alpha & -16777216 | rgb;
					// The lower pixel gets the complementary coverage taken from frac.
					pixelBuffer[1] = (frac >> 8) * alpha & -16777216
							| rgb;

					// Two vertically stacked pixels at (x, y) and (x, y+1); the loop stops before
					// the last column.
					graphics.drawRGB(pixelBuffer, 0, 1, x, y, 1, 2,
						true);

					pos += slope;
					alpha += alphaInc;
				}
			} else {
				if (y2 < y1) {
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
				
				// Same scheme with the axes swapped: x moves per y step, and the pixel pair sits
				// side by side.
				int slope = deltay != 0 ? (deltax << 16) / deltay : 0;
				int pos = (x1 << 16) + slope;
				int alphaInc = deltay != 0 ? ((a2 - a1 << 16) / deltay) : 0;
				int alpha = a1 << 16;
				pixelBuffer = new int[400];

				for (int y = y1; y < y2; ++y) {
					int x = pos >> 16;
					int frac = pos & '\uffff';
					pixelBuffer[0] = (65535 - frac >> 8) * alpha & -16777216 | rgb;
					pixelBuffer[1] = (frac >> 8) * alpha & -16777216
							| rgb;
					// Two side-by-side pixels at (x, y) and (x+1, y).
					graphics.drawRGB(pixelBuffer, 0, 2, x, y, 2,
						1, true);
					pos += slope;
					alpha += alphaInc;
				}
			}
		} catch (Exception e) {
			System.out.println("eye DrawAlphaLine");
			e.printStackTrace();
		}

	}
}
