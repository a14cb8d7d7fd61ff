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
  byte activeQuest = -1;
  String[] lines;
  String[] details;

  BasePage(GameCanvas game) {
    this.game = game;
    this.assets = game.assets;
    this.metrics = new byte[3];
  }

  abstract void paint(Graphics g);

  abstract void handleKey(int key, int arg);

  int measure(int frameA, int pointA, int frameB, int pointB, boolean vertical) {
    return 0;
  }

  void close() {
  }

  void drawHint(Graphics g, int x, int y, int kind) {
  }
}
