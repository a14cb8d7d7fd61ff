package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The engine object: resources, sprite tables, drawing, text, input, screens and the frame pump,
 * with the static utilities.
 */
public class Assets {
  static short screenWidth = 240;
  static short screenHeight = 320;
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static int lineHeight = 14;
  static int loadProgress;
  static int state;
  boolean running;
  boolean inGame;
  int inputMode;
  int mode;
  boolean scriptSwitch;
  Scene scene;
  int[] mainScript;
  String[] mainStrings;
  String[] texts;
  boolean soundOn;
  int soundSetting;
  byte[] purchased = new byte[8];
  byte[] itemLocks = new byte[11];
  short[][][] frames;
  int[] props;
  Vector fontLarge;
  Vector fontSmall;
  String[][] unitDefs;
  String[][] monsterDefs;
  String[][] skillDefs;
  String[][] itemDefs;
  String[][] shortIconTable;
  short[] spriteSet;
  short[] arrowImage;
  short[] panelImage;
  short[] iconFrames;
  Object menuScreen;

  static void drawOutlinedString(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
  }

  static String[] split(String text, char sep) {
    return null;
  }

  static String[] wrapText(String text, int width, boolean b1, int n, boolean b2) {
    return null;
  }

  static int cycle(int value, int count, int key, int mode) {
    return value;
  }

  static int getField(Object table, int row, int column, int zero, String[] out, boolean flag) {
    return 0;
  }

  static int clampIndex(int value, int max) {
    return value > max ? max : value;
  }

  static boolean rectOverlap(short[] a, short[] b) {
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  static Object readArray(DataInputStream in, int zero, int type) throws IOException {
    return null;
  }

  static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  void showNotify() {
  }

  void hideNotify() {
    state = 102;
  }

  short[] locate(short[] out, short[] sheet, int x, int y, int frame, int point) {
    return out;
  }

  short[] trace(short[] sheet, short[] out, int x, int y, int frame, int point) {
    return this.locate(out, sheet, x, y, frame, point);
  }

  void projectPoint(int x, int y, int frameId, short[] out, int point) {
  }

  void drawSprite(Graphics g, short[] sheet, int x, int y, int frame, int part, short[] clip) {
  }

  void drawFrame(Graphics g, short[] row, int x, int y, int index, int part, short[] clip, int width, int height) {
  }

  void drawTile(Graphics g, int tile, int x, int y, short[] clip, int zero, int width, int height) {
  }

  void drawText(Graphics g, Vector font, int x, int y, int frame, String digits, short[] clip, int style) {
  }

  void drawPanel(Graphics g, int x, int y, int w, int h, int color, int a, int b, int c, int d, int e) {
  }

  int spriteOf(int frameId) {
    return -1;
  }

  int frameValue(int index) {
    return 0;
  }

  String getString(int a, int b) {
    return null;
  }

  void refresh() {
  }

  int readKey() {
    return 0;
  }

  void flush() {
  }

  boolean confirm(int row, int menu) {
    return false;
  }

  void release(GameCanvas game) {
  }

  void clearCache() {
  }

  void setScreen(int id, Object screen, boolean flag) {
  }

  void resetView(boolean b) {
  }

  void loadLevel(int a, int b) {
  }
}
