/*
 * Draws the player's six equipment slots down a panel, each labelled from SLOTS and showing the
 * equipped item's name from itemDefs and its +level from equipSlots. The row spacing comes from
 * the distance between two anchors of frame 4 of the menu sheet, so the list fits the layout.
 * Up/down move a wrapping cursor, which is drawn bouncing only while TabbedScreen.ready is set.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Tab 4, the six equipment slots of the player with the item in each and its upgrade level.
 * Up/down move the cursor; the right soft key leaves the panel.
 */
final class EquipPanel extends BasePage {
  private static final String[] SLOTS = {"V\u0169 kh\u00ed", "M\u0169", "\u00c1o", "G\u0103ng", "Gi\u00e0y", "Trang s\u1ee9c"};

  EquipPanel(GameCanvas game) {
    super(game);
    this.lineCount = 6;
    // Spacing is the distance from anchor 34 to anchor 35, minus the 8-pixel top margin, divided
    // over six rows, then kept in 26..34. Example: a distance of 200 gives 32.
    this.metrics[2] = (byte) ((this.measure(4, 34, 4, 35, true) - 8) / 6);
    if (this.metrics[2] < 26) {
      this.metrics[2] = 26;
    }
    if (this.metrics[2] > 34) {
      this.metrics[2] = 34;
    }
  }

  final void paint(Graphics g) {
    Hero p = this.game.player;
    short[] top = this.anchor(4, 34);
    int y = top[1] + 8;
    int cursorY = -1;
    String[] name = {""};
    for (int i = 0; i < 6; i++) {
      this.assets.drawSprite(g, this.assets.spriteSet, Assets.screenWidth / 2 + 25, y, 11, -1, null);
      // An id of 0 means an empty slot; item id n is itemDefs row n - 1.
      int id = p.flags[14 + i];
      String s = SLOTS[i] + ": ";
      if (id > 0) {
        Assets.getField(this.assets.itemDefs, id - 1, 0, 0, name, false);
        s += name[0];
        if (p.equipSlots[i][4] > 0) {
          s += " +" + p.equipSlots[i][4];
        }
      } else {
        s += "(tr\u1ed1ng)";
      }
      print(g, s, top[0] + 14, y + 5);
      if (i == this.row) {
        cursorY = y + 12;
      }
      y += this.metrics[2];
    }
    if (TabbedScreen.ready) {
      // Moves the cursor 1 to 3 pixels right, one step every two ticks: ticks 0-1 give 1, 2-3 give
      // 2 and 4-5 give 3.
      int bounce = this.game.ticks[0] / 2 % 3 + 1;
      this.assets.drawSprite(g, this.assets.panelImage, top[0] + bounce, cursorY, 5, 2, null);
      this.drawSoftKeys(g, 4);
      this.game.dirtyFlags = 0;
    }
  }

  final void handleKey(int key, int unused) {
    // Mode 6 wraps over the six rows. The base handler then clears the key and marks the panel for
    // repaint.
    this.row = (byte) Assets.cycle(this.row, 6, key, 6);
    super.handleKey(key, unused);
  }
}
