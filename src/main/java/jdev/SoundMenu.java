/*
 * The constructor maps the assets' sound state onto the static volume and derives the row height
 * and visible row count. paint draws that many rows from a first row chosen so the selected row
 * stays in view, and places a bouncing cursor beside it. handleKey moves row, cycles volume when
 * the row lands on 2, and on confirm passes row to assets.runSetting, closing the page when that
 * returns true.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Settings page with five rows drawn from a scrollable list; row 2 is the volume picker and every
 * other row takes its label from the newline-separated assets.texts[1].
 */
public final class SoundMenu extends BasePage {
   /**
    * Public and static, holding 0 to 3; paint reads it to label row 2.
    */
   public static short volume = 0;
   /**
    * Pixels to the right of the screen centre where row labels and sprites are centred.
    */
   private int textShift = 25;

   public SoundMenu(GameCanvas owner) {
      super(owner);
      this.assets = owner.assets;
      // Maps the assets' sound state onto the four picker values: settings 0, 1 and 2 keep their
      // number, and sound off becomes 3, which paint shows as "Tắt". A setting outside 0..2 leaves
      // the static volume as it was.
      if (this.assets.soundOn) {
         if (this.assets.soundSetting == 0) {
            volume = 0;
         } else if (this.assets.soundSetting == 1) {
            volume = 1;
         } else if (this.assets.soundSetting == 2) {
            volume = 2;
         }
      } else {
         volume = 3;
      }

      // metrics[2] is the row height, at least 26 pixels, and metrics[1] is the visible row count,
      // at most 5. A height of 100 gives 100 / 5 = 20, raised to 26, so 100 / 26 = 3 rows show.
      int height = this.measure(6, 34, 6, 35, true) - 8;
      this.lineCount = 5;
      this.metrics[2] = (byte)(height / this.lineCount);
      if (this.metrics[2] < 26) {
         this.metrics[2] = 26;
      }

      this.metrics[1] = (byte)(height / this.metrics[2]);
      if (this.metrics[1] > this.lineCount) {
         this.metrics[1] = (byte)this.lineCount;
      }

   }

   final void paint(Graphics graphics) {
      short[] topAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 34);
      int visibleRows = this.metrics[1];
      int top = topAnchor[1];
      short[] bottomAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 35);
      int cursorX = -1;
      int cursorY = -1;
      int firstRow;
      // Keeps the selected row as the last visible one once it passes the window. With row 4 and 3
      // visible rows, rows 2 to 4 are shown.
      if ((firstRow = this.row - visibleRows + 1) < 0) {
         firstRow = 0;
      }

      int rowY = top + 8;
      int rowHeight = this.metrics[2];

      for(int i = 0; i < visibleRows; ++i) {
         int item = (i + firstRow) % this.lineCount;
         this.assets.drawSprite(graphics, this.assets.spriteSet, Assets.screenWidth / 2 + this.textShift, rowY, 11, -1, null);
         String[] labels;
         if (item == 2) {
            // Row 2 shows the current volume setting with left/right arrows
            String label;
            if (volume == 0) {
               label = "Âm thanh nhỏ";
               Assets.drawOutlinedString(label, Assets.screenWidth / 2 + this.textShift - Assets.font.stringWidth(label) / 2, rowY + 3, graphics, 65535, 3481451, 20);
            } else if (volume == 1) {
               label = "Âm thanh vừa";
               Assets.drawOutlinedString(label, Assets.screenWidth / 2 + this.textShift - Assets.font.stringWidth(label) / 2, rowY + 3, graphics, 65535, 3481451, 20);
            } else if (volume == 2) {
               label = "Âm thanh lớn";
               Assets.drawOutlinedString(label, Assets.screenWidth / 2 + this.textShift - Assets.font.stringWidth(label) / 2, rowY + 3, graphics, 65535, 3481451, 20);
            } else {
               label = "Tắt";
               Assets.drawOutlinedString(label, Assets.screenWidth / 2 + this.textShift - Assets.font.stringWidth(label) / 2, rowY + 3, graphics, 65535, 3481451, 20);
            }

            // Both arrow x positions come from the widths of fixed strings rather than the drawn
            // label, so they do not move as volume changes.
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.textShift + Assets.font.stringWidth("Âm nhạc") / 2 - 13, rowY + 11, 4, 0, null);
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.textShift + Assets.font.stringWidth("Tắt") / 2 + 11, rowY + 11, 4, 1, null);
         } else {
            // texts[1] is split again on every frame, and its entry at index 2 is never drawn
            // because row 2 takes the branch above.
            labels = Assets.split(this.assets.texts[1], '\n');
            Assets.drawOutlinedString(labels[item], Assets.screenWidth / 2 + this.textShift - Assets.font.stringWidth(labels[item]) / 2, rowY + 3, graphics, 65535, 3481451, 20);
         }

         // The cursor x is fixed. If the selected row is not drawn, the -1 values stay and the
         // cursor is skipped.
         if (item == this.row) {
            cursorX = Assets.screenWidth / 2 + 30 + 10;
            cursorY = rowY + 10 + 2;
         }

         rowY += rowHeight;
      }

      if (TabbedScreen.ready) {
         if (cursorX != -1 && cursorY != -1) {
            int bounce = this.game.ticks[0] / 2 % 3 + 1;
            this.assets.drawSprite(graphics, this.assets.panelImage, cursorX + bounce + 20, cursorY + bounce, 5, 2, null);
         }

         // The up arrow shows when rows are hidden above, and the down arrow when rows remain
         // below the window.
         if (firstRow > 0) {
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.textShift - 4, top, 1, 6, null);
         }

         if (firstRow + visibleRows < this.lineCount) {
            this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 + this.textShift - 4, bottomAnchor[1], 1, 5, null);
         }

         short[] anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 31);
         this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 10, anchor[1], 5, 0, null);
         anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 6, 35);
         this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 5, anchor[1], 5, 1, null);
         this.game.dirtyFlags = 0;
      }

   }

   final void handleKey(int key, int unused) {
      switch(key) {
      case -7:
         TabbedScreen.ready = false;
         this.assets.clearKey();
         break;
      case -6:
      case -5:
      case 53:
         this.assets.clearKey();
         // When runSetting returns true, the early return also skips setting dirtyFlags.
         if (this.assets.runSetting(this.row, 0)) {
            this.close();
            return;
         }

         this.assets.clearKey();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case 50:
      case 52:
      case 54:
      case 56:
         // Row moves over the five entries 0 to 4.
         this.row = (byte)Assets.cycle(this.row, 5, key, 6);
         // Volume is cycled by the same key only when the row after the move is 2, over the values
         // 0..3. The assets' sound settings are not updated here.
         if (this.row == 2) {
            volume = (byte)Assets.cycle(volume, 4, key, 5);
         }

         this.assets.clearKey();
      }

      this.game.dirtyFlags |= 1;
   }
}
