/*
 * Shows the bag: the constructor collects the itemDefs rows the player holds at least one of, in
 * row order, and sizes the visible window to the list area. paint draws the slot header, then a
 * scrolled window of names and counts kept so the cursor row stays visible, plus the cursor and
 * scroll arrows once TabbedScreen is ready. handleKey moves the cursor over the held rows.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Tab 0, the bag: the items the player holds with their counts, and used/total bag slots.
 * Up/down scroll the list; the right soft key leaves the panel.
 */
final class ItemsPanel extends BasePage {
  /**
   * itemDefs row ids of the held items, in row order.
   */
  private short[] ids;

  ItemsPanel(GameCanvas game) {
    super(game);
    short[][] stacks = game.player.itemStacks;
    // The first pass counts held rows so ids can be sized exactly; the second pass fills it in the
    // same order.
    int n = 0;
    for (int i = 0; stacks != null && i < stacks.length; i++) {
      if (stacks[i][2] > 0) {
        n++;
      }
    }
    this.ids = new short[n];
    n = 0;
    for (int i = 0; stacks != null && i < stacks.length; i++) {
      if (stacks[i][2] > 0) {
        this.ids[n++] = (short) i;
      }
    }
    this.lineCount = n;
    // The header line takes the top of the list area; rows are 26 px.
    int height = this.measure(0, 34, 0, 35, true) - 8 - Assets.lineHeight;
    this.metrics[2] = 26;
    // metrics[1] is the number of visible rows, for example a height of 140 px gives 5 rows of 26
    // px. The cap to lineCount keeps paint from reading past the end of ids.
    this.metrics[1] = (byte) (height / 26);
    if (this.metrics[1] > this.lineCount) {
      this.metrics[1] = (byte) this.lineCount;
    }
  }

  final void paint(Graphics g) {
    short[] top = this.anchor(0, 34);
    short[] bottom = this.anchor(0, 35);
    print(g, "T\u00fai: " + this.game.player.bagCount + "/" + this.game.player.bagCapacity, top[0] + 5, top[1] + 4);
    int listTop = top[1] + 4 + Assets.lineHeight;
    if (this.lineCount == 0) {
      print(g, "T\u00fai tr\u1ed1ng", top[0] + 5, listTop + 8);
    }
    // The window ends at the cursor row: with row 7 and 5 visible rows, rows 3 to 7 are shown.
    // Near the top it is clamped to start at 0.
    int first = this.row - this.metrics[1] + 1;
    if (first < 0) {
      first = 0;
    }
    int y = listTop + 4;
    int cursorY = -1;
    String[] name = {""};
    for (int i = 0; i < this.metrics[1]; i++) {
      int k = first + i;
      this.assets.drawSprite(g, this.assets.spriteSet, Assets.screenWidth / 2 + 25, y, 11, -1, null);
      Assets.getField(this.assets.itemDefs, this.ids[k], 0, 0, name, false);
      print(g, name[0], top[0] + 14, y + 5);
      String count = "x" + this.game.player.itemStacks[this.ids[k]][2];
      print(g, count, bottom[0] - 14 - Assets.font.stringWidth(count), y + 5);
      if (k == this.row) {
        cursorY = y + 12;
      }
      y += this.metrics[2];
    }
    if (TabbedScreen.ready) {
      if (cursorY != -1) {
        // bounce runs 1, 2, 3 and changes every two ticks, nudging the cursor sprite sideways.
        int bounce = this.game.ticks[0] / 2 % 3 + 1;
        this.assets.drawSprite(g, this.assets.panelImage, top[0] + bounce, cursorY, 5, 2, null);
      }
      if (first > 0) {
        this.assets.drawSprite(g, this.assets.arrowImage, Assets.screenWidth / 2 + 21, listTop - 4, 1, 6, null);
      }
      if (first + this.metrics[1] < this.lineCount) {
        this.assets.drawSprite(g, this.assets.arrowImage, Assets.screenWidth / 2 + 21, y, 1, 5, null);
      }
      this.drawSoftKeys(g, 0);
      this.game.dirtyFlags = 0;
    }
  }

  final void handleKey(int key, int unused) {
    this.row = (byte) Assets.cycle(this.row, this.lineCount, key, 6);
    super.handleKey(key, unused);
  }
}
