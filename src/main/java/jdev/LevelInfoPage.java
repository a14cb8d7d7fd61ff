/*
 * Draws a 4-by-2 grid of entry icons from game.upgrades beside a text box about the selected
 * entry, and moves that selection with keys. paint stacks four wrapped blocks in the box, one
 * under the next: the name, upgradeText, a next-level line, and requirement plus reward. The
 * blocks scroll upward by the static scroll value. handleKey updates column, row and selected, and
 * on confirm moves the single flag in column 1 of game.upgrades. paint draws the cursor and
 * soft-key sprites only while TabbedScreen.ready is true, and the -7 key clears it.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class LevelInfoPage extends BasePage {
   private int selected;
   /**
    * Static, so every instance shares one scroll position. paint zeroes it while
    * TabbedScreen.ready is false, and handleKey zeroes it on the back and movement keys but not on
    * confirm.
    */
   private static short scroll = 0;
   /**
    * Added to the x of every text line; the shown code only ever sets it to 0.
    */
   private int columnOffset;

   public LevelInfoPage(GameCanvas owner) {
      super(owner);
      this.assets = owner.assets;
      this.selected = 0;
      this.columnOffset = 0;
   }

   final void paint(Graphics graphics) {
      if (!TabbedScreen.ready) {
         scroll = 0;
      }

      // Each locate call returns an x,y pair, used only through [0] and [1]. Anchors 39 and 38
      // become the icon grid's corners, and 30 and 41 the text box's corners.
      short[] anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 39);
      short gridLeft = anchor[0];
      short gridTop = anchor[1];
      anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 38);
      short gridRight = anchor[0];
      short gridBottom = anchor[1];
      anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 30);
      short boxLeft = anchor[0];
      short boxTop = anchor[1];
      short[] boxEnd = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 41);
      String text;
      // State 0 shows only the name. Any other state appends a colon and is followed by upgradeText.
      if (this.game.upgrades[this.selected][0] == 0) {
         text = this.game.upgradeName(this.selected);
      } else {
         text = new StringBuffer(String.valueOf(this.game.upgradeName(this.selected))).append(":").toString();
      }

      // The shift binds after the addition, so the width is screenWidth minus twice (boxLeft + 5).
      // For example, boxLeft 20 on a 240-wide screen wraps to 190.
      String[] nameLines = Assets.wrapText(text, Assets.screenWidth - (boxLeft + 5 << 1), false, 0, true);
      // Insets the clip by 5 pixels on every side of the box, so lines scrolled past either edge
      // are cut off.
      graphics.setClip(Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5, boxTop + 5, boxEnd[0] - boxLeft - 10, boxEnd[1] - boxTop - 10);
      int boxHeight = boxEnd[1] - boxTop;
      int textY = boxTop + 5;

      for(int i = 0; i < boxHeight && i < nameLines.length; ++i) {
         // The y is the inner box height plus textY minus scroll. At scroll 0 the first line
         // therefore sits at boxEnd[1] - 5, the clip's bottom edge, and rises into view as scroll
         // grows. Anchor 20 is TOP|LEFT.
         Assets.drawOutlinedString(nameLines[i], Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5 + 1 + this.columnOffset, boxEnd[1] - boxTop - 10 + textY - scroll, graphics, 65535, 3481451, 20);
         textY += Assets.lineHeight;
      }

      text = "";
      // An entry whose column 0 is 0 gets an empty description, which wraps to no drawn text.
      if (this.game.upgrades[this.selected][0] != 0) {
         text = this.game.upgradeText(this.selected);
      }

      String[] textLines = Assets.wrapText(text, Assets.screenWidth - (boxLeft + 5 << 1), false, 0, true);

      for(int i = 0; i < boxHeight && i < textLines.length; ++i) {
         Assets.drawOutlinedString(textLines[i], Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5 + 1 + this.columnOffset, boxEnd[1] - boxTop - 10 + textY - scroll, graphics, 65535, 3481451, 20);
         textY += Assets.lineHeight;
      }

      // Column 0 equal to 5 replaces the nextLevel line with a fixed message, and the next block
      // is then left empty.
      if (this.game.upgrades[this.selected][0] == 5) {
         text = "Level cao nhất";
      } else {
         text = new StringBuffer("Level tiếp theo:").append(this.game.nextLevel(this.selected)).toString();
      }

      String[] levelLines = Assets.wrapText(text, Assets.screenWidth - (boxLeft + 5 << 1), false, 0, true);
      graphics.setClip(Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5, boxTop + 5, boxEnd[0] - boxLeft - 10, boxEnd[1] - boxTop - 10);

      for(int i = 0; i < boxHeight && i < levelLines.length; ++i) {
         Assets.drawOutlinedString(levelLines[i], Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5 + 1 + this.columnOffset, boxEnd[1] - boxTop - 10 + textY - scroll, graphics, 65535, 3481451, 20);
         textY += Assets.lineHeight;
      }

      text = "";
      if (this.game.upgrades[this.selected][0] != 5) {
         // Requirement and reward are joined by a newline, so wrapText puts them on separate
         // lines.
         text = new StringBuffer("Cần ").append(this.game.requirement(this.selected)).append("\n").append(this.game.reward(this.selected)).toString();
      }

      String[] needLines = Assets.wrapText(text, Assets.screenWidth - (boxLeft + 5 << 1), false, 0, true);

      for(int i = 0; i < boxHeight && i < needLines.length; ++i) {
         Assets.drawOutlinedString(needLines[i], Assets.screenWidth / 2 - (boxEnd[0] - boxLeft) / 2 + 5 + 1 + this.columnOffset, boxEnd[1] - boxTop - 10 + textY - scroll, graphics, 65535, 3481451, 20);
         textY += Assets.lineHeight;
      }

      // Text scrolls upward and restarts once every line has passed
      scroll += 2;
      // The text starts below the box, so it must travel its own height plus the inner box height
      // before it has fully left the top. With 6 lines of 12 pixels and a 60-pixel inner box, the
      // limit is 132, reached after 66 frames.
      if (scroll > (nameLines.length + levelLines.length + textLines.length + needLines.length) * Assets.lineHeight + boxEnd[1] - boxTop - 10) {
         scroll = 0;
      }

      short cellLeft = (short)(gridLeft + 5);
      short cellRight = (short)(gridRight - 5);
      short cellTop = (short)(gridTop + 5);
      short cellBottom = (short)(gridBottom - 5);

      for(int i = 0; i < this.game.upgradeCount; ++i) {
         // Indices 0 to 3 fill the top row and 4 upward wrap to the second row at column i - 4. x
         // is the centre of a quarter-width column: with a 160-wide grid, column 0 lands at 20 and
         // column 3 at 140 past cellLeft.
         short cellX = (short)((cellRight - cellLeft) / 8 + cellLeft + (i > 3 ? i - 4 : i) * (cellRight - cellLeft) / 4);
         short cellY = (short)((cellBottom - cellTop) / 4 + cellTop + (i > 3 ? 1 : 0) * (cellBottom - cellTop) / 2);
         // Entries with a nonzero column 0 show their own frame i; the others share frame 8. A
         // flagged entry gets frame 3 drawn over it.
         if (this.game.upgrades[i][0] != 0) {
            this.assets.drawSprite(graphics, this.assets.panelImage, cellX, cellY, 10, i, null);
         } else {
            this.assets.drawSprite(graphics, this.assets.panelImage, cellX, cellY, 10, 8, null);
         }

         if (this.game.upgrades[i][1] != 0) {
            this.assets.drawSprite(graphics, this.assets.panelImage, cellX, cellY, 5, 3, null);
         }
      }

      // Uses the same cell-centre formula as the icons, so the cursor lines up with the icon at
      // column, row.
      short cursorX = (short)((cellRight - cellLeft) / 8 + cellLeft + this.column * (cellRight - cellLeft) / 4);
      short cursorY = (short)((cellBottom - cellTop) / 4 + cellTop + this.row * (cellBottom - cellTop) / 2);
      if (TabbedScreen.ready) {
         if (cursorX != -1 && cursorY != -1) {
            // Steps through 1, 2, 3, changing every two ticks; ticks 4 gives 4/2 % 3 + 1 = 3.
            int bounce = this.game.ticks[0] / 2 % 3 + 1;
            this.assets.drawSprite(graphics, this.assets.panelImage, cursorX + bounce, cursorY + bounce, 5, 2, null);
         }

         anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 34);
         this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 10, anchor[1], 5, 0, null);
         anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 5, 41);
         this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 5, anchor[1], 5, 1, null);
         // Reset only after a frame drawn with ready set; handleKey sets bit 1 again after each
         // key.
         this.game.dirtyFlags = 0;
      }

   }

   /**
    * 50, 52, 53, 54 and 56 are the char codes of '2', '4', '5', '6' and '8', handled alongside the
    * negative key codes.
    */
   final void handleKey(int key, int unused) {
      switch(key) {
      // Back returns the cursor, selection and scroll to their start and clears
      // TabbedScreen.ready.
      case -7:
         this.column = 0;
         this.row = 0;
         this.selected = 0;
         scroll = 0;
         TabbedScreen.ready = false;
         this.assets.clearKey();
         break;
      case -6:
      case -5:
      case 53:
         // Confirm does nothing to the flags when the selected entry's column 0 is 0.
         if (this.game.upgrades[this.selected][0] != 0) {
            // Marking an unlocked entry first checks the flag of the last entry. If it is set,
            // grant is called with -1 and hitPoints[0] is clamped to hitPoints[1]. Afterwards exactly
            // one entry carries the flag.
            if (this.game.upgrades[this.game.upgradeCount - 1][1] == 1) {
               this.game.grant(this.game.upgrades[this.game.upgradeCount - 1][0], -1);
               if (this.game.player.hitPoints[0] > this.game.player.hitPoints[1]) {
                  this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
               }
            }

            for(int i = 0; i < this.game.upgradeCount; ++i) {
               this.game.upgrades[i][1] = 0;
            }

            this.game.upgrades[this.selected][1] = 1;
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
         this.column = (byte)Assets.cycle(this.column, 4, key, 5);
         this.row = (byte)Assets.cycle(this.row, 2, key, 6);
         // Four columns and two rows give indices 0 to 7. Index 7 (row 1, column 3) snaps back to
         // 0, so the eighth cell can never stay selected.
         this.selected = (byte)(this.row * 4 + this.column);
         if (this.selected == 7) {
            this.row = this.column = 0;
            this.selected = 0;
         }

         scroll = 0;
         this.assets.clearKey();
      }

      // Runs for every key, including ones the switch ignores.
      this.game.dirtyFlags |= 1;
   }
}
