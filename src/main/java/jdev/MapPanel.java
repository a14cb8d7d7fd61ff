package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Tab 2, a small map of the level once the player owns the map: blocked cells in one colour, free
 * cells in another, the player's cell marked. Without the map a short text. The right soft key
 * leaves the panel.
 */
final class MapPanel extends BasePage {
  MapPanel(GameCanvas game) {
    super(game);
  }

  final void paint(Graphics g) {
    short[] a = this.anchor(2, 34);
    short[] b = this.anchor(2, 35);
    int w = b[0] - a[0] - 16;
    int h = b[1] - a[1] - 16;
    int[][] map = this.game.tileMap;
    if (!this.game.player.hasMap || map == null || map.length == 0) {
      String s = "Ch\u01b0a c\u00f3 b\u1ea3n \u0111\u1ed3";
      print(g, s, (a[0] + b[0]) / 2 - Assets.font.stringWidth(s) / 2, (a[1] + b[1]) / 2 - Assets.lineHeight / 2);
    } else {
      int rows = map.length;
      int cols = map[0].length;
      int cell = Math.min(w / cols, h / rows);
      if (cell < 1) {
        cell = 1;
      }
      int left = (a[0] + b[0]) / 2 - cols * cell / 2;
      int top = (a[1] + b[1]) / 2 - rows * cell / 2;
      g.setColor(0x6a9a50);
      g.fillRect(left, top, cols * cell, rows * cell);
      g.setColor(0x303030);
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
          // The walkability test of PathFinder.markObstacles: terrain 0, or an attribute word with
          // any of its low four bits set, blocks the cell.
          int terrain = map[r][c] >> this.game.mapParams[1] & this.game.tileMasks[0];
          if (terrain == 0 || (this.game.tileAttrs[2 * terrain - 1] & 0xF) != 0) {
            g.fillRect(left + c * cell, top + r * cell, cell, cell);
          }
        }
      }
      int size = cell < 3 ? 3 : cell;
      g.setColor(0xff2020);
      g.fillRect(left + this.game.player.flags[0] * cell + cell / 2 - size / 2, top + this.game.player.flags[1] * cell + cell / 2 - size / 2, size, size);
    }
    if (TabbedScreen.ready) {
      this.drawSoftKeys(g, 2);
      this.game.dirtyFlags = 0;
    }
  }
}
