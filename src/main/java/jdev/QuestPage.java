/*
 * The constructor counts quests in state 1 or 2, sizes the text area from anchors 31 and 32, and
 * wraps either the offered quest or the first active one into lines. paint shows visibleLines of
 * those lines starting at scroll, with up and down arrows when more lines exist. handleKey
 * scrolls, steps through active quests, or accepts or declines. offeredQuest, copied from
 * game.currentQuest in the constructor, chooses between the two modes in every method. Accepting
 * sets the quest's state to 1, closes this page and pushes a new TabbedScreen on tab 4; declining
 * resets the state to 0 and shows a dialog.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows one quest's wrapped description. When game.currentQuest is set, the page offers that
 * quest for accept or decline. Otherwise it browses the quests whose state is 1 or 2.
 */
public final class QuestPage extends BasePage {
   /**
    * Index of the first shown line; both quest changes and back set it to 0.
    */
   private int scroll;

   public QuestPage(GameCanvas owner, TabbedScreen screen) {
      super(owner);
      this.assets = owner.assets;
      // Whole lines that fit in the measured height less 8 pixels; a height of 100 with 12-pixel
      // lines gives 92 / 12 = 7.
      this.visibleLines = (short)((this.measure(3, 31, 3, 32, true) - 8) / Assets.lineHeight);
      short[] rightAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 32);
      short[] leftAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 31);
      this.textWidth = (short)(rightAnchor[0] - leftAnchor[0]);

      // activeCount is the range handleKey cycles pick over, so it must match the states checked
      // in the selection loop below.
      for(int i = 0; i < this.game.quests.length; ++i) {
         if (this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
            ++this.activeCount;
         }
      }

      this.scroll = 0;
      if ((offeredQuest = this.game.currentQuest) == -1) {
         // No offered quest: show the first active one
         for(int i = 0; i < this.game.quests.length; ++i) {
            if (this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
               this.index = (short)i;
               this.wrapDescription(this.index, this.textWidth);
               return;
            }
         }
      } else {
         this.visibleLines = (short)((this.measure(3, 31, 3, 32, true) - 8) / Assets.lineHeight);
         rightAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 32);
         leftAnchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 31);
         this.textWidth = (short)(rightAnchor[0] - leftAnchor[0]);
         this.wrapDescription(offeredQuest, this.textWidth);
      }

   }

   final void paint(Graphics graphics) {
      short[] topLeft = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 31);
      int left = topLeft[0];
      int top = topLeft[1];
      short[] bottomRight = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 32);
      int textY = top + 4;
      if (this.lines != null) {
         // i advances in the body and textY in the update. The break stops drawing once the window
         // reaches past the last line.
         for(int i = 0; i < this.visibleLines; textY += Assets.lineHeight) {
            int line = i + this.scroll;
            if (line >= this.lines.length) {
               break;
            }

            Assets.drawOutlinedString(this.lines[line], left + 5, textY, graphics, 65535, 3481451, 20);
            ++i;
         }
      } else {
         // Vertically centred in the box: half the box height below textY, less half the font
         // height.
         Assets.drawOutlinedString(this.game.texts[98], Assets.screenWidth / 2, textY + (bottomRight[1] - top) / 2 - Assets.font.getHeight() / 2, graphics, 65535, 3481451, 20);
      }

      if (this.scroll > 0) {
         this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 - 4, top - 7, 4, 2, null);
      }

      // The down arrow appears only while lines remain below the window.
      if (this.lines != null && this.scroll + this.visibleLines < this.lines.length) {
         this.assets.drawSprite(graphics, this.assets.arrowImage, Assets.screenWidth / 2 - 4, bottomRight[1], 4, 3, null);
      }

      if (TabbedScreen.ready) {
         // In browse mode, arrows on both sides of the box move outward by bounce to show that
         // left and right change quests. In offer mode, the two soft-key sprites are drawn
         // instead.
         if (offeredQuest == -1) {
            int bounce = this.game.ticks[0] / 2 % 3 + 1;
            this.assets.drawSprite(graphics, this.assets.arrowImage, left - bounce, (bottomRight[1] + top) / 2, 4, 0, null);
            this.assets.drawSprite(graphics, this.assets.arrowImage, bottomRight[0] + bounce, (bottomRight[1] + top) / 2, 4, 1, null);
            short[] anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 3, 32);
            this.drawHint(graphics, Assets.screenWidth - anchor[0] - 15, anchor[1] + 10, 2);
         } else {
            short[] anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 39);
            this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 10, anchor[1], 5, 0, null);
            anchor = this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, 0, 46);
            this.assets.drawSprite(graphics, this.assets.panelImage, anchor[0] - 5, anchor[1], 5, 1, null);
         }
      }

   }

   final void handleKey(int key, int unused) {
      switch(key) {
      case -7:
         if (offeredQuest == -1) {
            TabbedScreen.ready = false;
            this.scroll = 0;
            this.scroll = 0;
            this.game.currentQuest = -1;
            this.assets.clearKey();
         } else {
            // Declining puts the offered quest back to state 0 and closes the page before the
            // dialog is shown.
            this.game.quests[offeredQuest][0] = 0;
            this.game.currentQuest = -1;
            this.close();
            Dialogs.getInstance(this.game).show("Nhiệm vụ chưa tiếp nhận!", null, 2);
         }
         break;
      case -6:
      case -5:
      case 53:
         if (offeredQuest == -1) {
            this.assets.clearKey();
            return;
         }

         // Accept stores the quest as pendingQuest and points both activePage and
         // TabbedScreen.savedTab at 4 before pushing the new screen.
         this.game.quests[offeredQuest][0] = 1;
         this.game.currentQuest = -1;
         this.close();
         this.game.pendingQuest = offeredQuest;
         activePage = 4;
         TabbedScreen.savedTab = 4;
         this.game.screens.addElement(new TabbedScreen(this.game));
         break;
      case -4:
      case -3:
      case 52:
      case 54:
         if (offeredQuest == -1) {
            this.scroll = 0;
            // pick is a position among active quests only. The loop counts active entries until it
            // reaches pick: with states 0, 1, 3, 2 and pick 1, it selects quest 3.
            this.pick = (byte)Assets.cycle(this.pick, this.activeCount, key, 1);
            byte position = 0;

            for(int i = 0; i < this.game.quests.length; ++i) {
               if (this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
                  if (position == this.pick) {
                     this.index = (short)i;
                     this.wrapDescription(this.index, this.textWidth);
                     break;
                  }

                  ++position;
               }
            }
         }

         this.assets.clearKey();
         break;
      case -2:
      case -1:
      case 50:
      case 56:
         if (this.lines != null) {
            // With 10 lines and 7 visible, the range passed is 4, matching the start positions 0
            // to 3 that keep a full window.
            this.scroll = (byte)Assets.cycle(this.scroll, this.lines.length - this.visibleLines + 1, key, 2);
         }

         this.assets.clearKey();
      }

   }

   /**
    * Rebuilds lines from the quest's text in assets.texts at questId + 17. Each source line is
    * wrapped to width and the pieces are flattened in order.
    */
   private void wrapDescription(int questId, int width) {
      Vector wrapped = new Vector();
      this.details = Assets.split(this.assets.texts[questId + 17], '\n');

      for(int i = 0; i < this.details.length; ++i) {
         // The third line carries the quest progress
         if (i == 2 && this.game.quests[questId][1] != 0) {
            if (this.game.quests[questId][1] == 1) {
               // Type 1 shows the held count of item quests[2] plus baseBonus, clamped to the
               // target quests[3]. Type 3 shows an unclamped heldCount with both flags true. Any
               // other nonzero type shows the stored progress in quests[4], e.g. "   3/5".
               this.details[i] = this.details[i] + "   " + Assets.clampIndex(this.game.heldCount(this.game.quests[questId][2] + this.game.player.baseBonus, false, false), this.game.quests[questId][3]) + "/" + this.game.quests[questId][3];
            } else if (this.game.quests[questId][1] == 3) {
               this.details[i] = this.details[i] + "   " + this.game.heldCount(this.game.quests[questId][2], true, true) + "/" + this.game.quests[questId][3];
            } else {
               this.details[i] = this.details[i] + "   " + this.game.quests[questId][4] + "/" + this.game.quests[questId][3];
            }
         }

         String[] parts = Assets.wrapText(this.details[i], width, false, 0, true);

         for(int j = 0; j < parts.length; ++j) {
            wrapped.addElement(parts[j]);
         }
      }

      // The Vector is copied into a fresh array, so lines.length is exactly the number of wrapped
      // pieces.
      this.lines = new String[wrapped.size()];

      for(int i = 0; i < wrapped.size(); ++i) {
         this.lines[i] = (String)wrapped.elementAt(i);
      }

      wrapped.removeAllElements();
   }
}
