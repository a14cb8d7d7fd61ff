package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game world (map, units, quests, camera) and the Canvas that CatMID shows.
 */
public class GameCanvas extends Canvas {
  static final byte[][] DIRECTIONS = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
  Assets assets;
  Hero player;
  BattleController battle;
  ScriptInterpreter interpreter;
  MapRenderer renderer;
  GazeTrail indicator;
  PathFinder pathFinder;
  Vector screens = new Vector();
  Vector npcs = new Vector();
  Vector sprites = new Vector();
  Vector messages = new Vector();
  int[][] tileMap;
  int[] mapParams;
  int[] tileMasks;
  int[] tileAttrs;
  short[][] assetIds;
  short[] viewport = new short[8];
  short[] clipRect = new short[4];
  short[] viewSize = new short[2];
  int[] cameraLead = new int[2];
  short cameraX;
  short cameraY;
  int[] ticks = new int[1];
  int dirtyFlags;
  int levelId = -1;
  int stage;
  int particleType;
  boolean particlesOn;
  boolean alerted;
  int defeatCount;
  int bossCount;
  int eliteCount;
  int totalKills;
  boolean scriptActive;
  boolean actionActive;
  boolean npcScriptActive;
  boolean globalToggle;
  boolean endRequested;
  boolean paused;
  boolean repeatable;
  boolean attacking;
  boolean busy;
  boolean loading;
  boolean textShown;
  boolean skipLines;
  byte sceneIndex;
  byte sceneGroup;
  byte selectedId = 127;
  byte[][] quests = new byte[32][5];
  byte currentQuest = -1;
  int pendingQuest = -1;
  byte[][] questState = new byte[8][2];
  int questCount;
  String[] texts;
  int[][] scripts;
  String[][] strings;
  byte[][] overlay = new byte[64][];
  int[][] bonusTable = new int[5][2];
  byte[] durations = new byte[3];
  private Random rng = new Random();

  public GameCanvas(CatMID app, Assets assets) {
    this.assets = assets;
  }

  protected void paint(Graphics g) {
  }

  int random(int n) {
    return n <= 0 ? 0 : (this.rng.nextInt() >>> 1) % n;
  }

  int randomRange(int lo, int hi) {
    return lo + this.random(hi - lo + 1);
  }

  short[] stepPosition(int x, int y, int step, int dir) {
    return new short[] {(short) (x + DIRECTIONS[dir][0] * step), (short) (y + DIRECTIONS[dir][1] * step)};
  }

  Unit findUnitAt(int x, int y, Unit self, boolean b, Effect effect, int mode) {
    return null;
  }

  void tileToScreen(int col, int row, short[] out) {
  }

  short[] toCell(int x, int y, short[] out, boolean cells) {
    return out;
  }

  void centerOn(int x, int y, boolean a, boolean b) {
  }

  int tempValue(int slot, int value, boolean write) {
    return 0;
  }

  int modeValue(int scope, int index, int value, boolean write) {
    return 0;
  }

  void updateStatus(int id, boolean b) {
  }

  int setCount(int itemId) {
    return 0;
  }

  void loadLevel(int id, int spawnX, int spawnY, int dir, boolean flag) {
  }

  void setPhase(int a, int b) {
  }

  void refresh() {
  }

  void refreshUnit(Unit u) {
  }

  boolean purchase(int product, String code, int qty, int lock) {
    return false;
  }

  byte rollCount(int param, boolean a, boolean b) {
    return 0;
  }

  void refreshSlot(int quest) {
  }

  String questName(int i) {
    return null;
  }

  String questText(int i) {
    return null;
  }

  String nextLevel(int i) {
    return null;
  }

  String requirement(int i) {
    return null;
  }

  String reward(int i) {
    return null;
  }

  void grant(int level, int sign) {
  }
}
