package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the pages and panels shown over the map: the canvas and engine they draw with, the
 * cursor and list fields the pages share, and closing the screen they are shown in.
 */
abstract class BasePage {
  static int activePage = -1;
  GameCanvas game;
  Assets assets;
  byte row;
  byte column;
  int lineCount;
  byte[] metrics;
  int subPage;
  short activeTab;
  short index;
  short visibleLines;
  short textWidth;
  int activeCount;
  byte pick;
  byte offeredQuest = -1;
  String[] lines;
  String[] details;

  BasePage(GameCanvas game) {
    this.game = game;
    this.assets = game.assets;
    this.metrics = new byte[3];
  }

  abstract void paint(Graphics g);

  /** A page that only shows something: the right soft key leaves it. */
  void handleKey(int key, int arg) {
    if (key == 0) {
      return;
    }
    if (key == -7) {
      TabbedScreen.ready = false;
    }
    this.assets.clearKey();
    this.game.dirtyFlags |= 1;
  }

  /**
   * Anchor point of frame of the menu sheet drawn at the screen centre.
   */
  short[] anchor(int frame, int point) {
    return this.assets.locate(null, this.assets.spriteSet, Assets.screenWidth / 2, Assets.screenHeight / 2, frame, point);
  }

  /**
   * Distance from anchor pointA of frameA to anchor pointB of frameB of the menu sheet drawn at the
   * screen centre: the y difference when vertical, else the x difference.
   */
  int measure(int frameA, int pointA, int frameB, int pointB, boolean vertical) {
    short[] a = anchor(frameA, pointA);
    short[] b = anchor(frameB, pointB);
    int v = vertical ? 1 : 0;
    return b[v] - a[v];
  }

  /**
   * Removes the top screen of the page stack (not this page: panels are not on the stack). When the
   * stack is then empty the game resumes and a wait on an accepted quest ends.
   */
  void close() {
    if (this.game.screens.size() > 0) {
      this.game.screens.removeElementAt(this.game.screens.size() - 1);
    }
    this.game.dirtyFlags |= 1;
    if (this.game.screens.size() == 0) {
      this.game.paused = false;
      this.game.pendingQuest = -1;
    }
  }

  /**
   * Draws key hint number kind (a part of frame 6 of the panel sheet) with its corner at (x, y).
   */
  void drawHint(Graphics g, int x, int y, int kind) {
    this.assets.drawSprite(g, this.assets.panelImage, x, y, 6, kind, null);
  }

  /**
   * Panels: the two soft-key icons at anchors 31 (left) and 35 (right) of the panel's frame.
   */
  void drawSoftKeys(Graphics g, int frame) {
    short[] p = anchor(frame, 31);
    this.assets.drawSprite(g, this.assets.panelImage, p[0] - 10, p[1], 5, 0, null);
    p = anchor(frame, 35);
    this.assets.drawSprite(g, this.assets.panelImage, p[0] - 5, p[1], 5, 1, null);
  }

  /**
   * Panels: one line of text in the pages' colours, top-left at (x, y).
   */
  static void print(Graphics g, String s, int x, int y) {
    Assets.drawOutlinedString(s, x, y, g, 65535, 3481451, 20);
  }
}
