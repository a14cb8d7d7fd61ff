package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Tab 1, the character sheet: level, HP, experience, gold, the five attributes, attack and armour
 * of the player. Read-only; the right soft key leaves the panel.
 */
final class StatusPanel extends BasePage {
  private static final String[] ATTRIBUTES = {"Th\u1ec3 l\u1ef1c", "N\u1ed9i l\u1ef1c", "S\u1ee9c m\u1ea1nh", "Th\u00e2n ph\u00e1p", "Tr\u00ed tu\u1ec7"};

  StatusPanel(GameCanvas game) {
    super(game);
  }

  final void paint(Graphics g) {
    Hero p = this.game.player;
    short[] top = this.anchor(1, 34);
    int x = top[0] + 8;
    int y = top[1] + 6;
    int step = Assets.lineHeight + 2;
    print(g, "C\u1ea5p: " + p.flags[5], x, y);
    print(g, "Sinh m\u1ec7nh: " + p.hitPoints[0] + "/" + p.hitPoints[1], x, y += step);
    print(g, "Kinh nghi\u1ec7m: " + p.experience[0] + "/" + p.experience[1], x, y += step);
    print(g, "Ng\u00e2n l\u01b0\u1ee3ng: " + p.gold, x, y += step);
    for (int i = 0; i < 5; i++) {
      print(g, ATTRIBUTES[i] + ": " + p.stats[5 + i], x, y += step);
    }
    // the damage range a strike rolls in (stats[10]..stats[11]), from weapon attack and strength as Unit sets it
    int low = p.stats[21] / 2 + p.stats[21] * p.stats[7] / 1300 + p.stats[7] / 3;
    int high = p.stats[21] / 2 + p.stats[21] + p.stats[7] / 3;
    print(g, "T\u1ea5n c\u00f4ng: " + low + "-" + high, x, y += step);
    print(g, "Ph\u00f2ng th\u1ee7: " + p.stats[12], x, y += step);
    if (TabbedScreen.ready) {
      this.drawSoftKeys(g, 1);
      this.game.dirtyFlags = 0;
    }
  }
}
