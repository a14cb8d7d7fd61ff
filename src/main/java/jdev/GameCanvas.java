package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import billing.SmsBilling;

/**
 * The game world (map, units, quests, camera) and the Canvas that CatMID shows. Its thread runs
 * the title menu, the pages and the per-frame step of play.
 */
public class GameCanvas extends Canvas implements Runnable {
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
  int[] mapParams = {0, 0, 8, 0, 0, 0, 16, 0, 16, 0, 16, 16};
  int[] tileMasks = {255, 255};
  int[] tileAttrs;
  short[][] assetIds;
  short[] viewport = new short[8];
  short[] clipRect = new short[4];
  short[] viewSize = new short[2];
  int[] cameraLead = {24, 24};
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
  boolean panning;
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
  byte[][] upgrades = new byte[8][2];
  int upgradeCount = 7;
  String[] texts;
  int[][] scripts;
  String[][] strings;
  byte[][] scriptPhases = new byte[64][64];
  int[][] bonusTable = new int[5][2];
  byte[] durations = {20, 0, 20};
  int phase = -1;
  private int[] temps = new int[8];
  private Unit bumped;
  private int heldDir = -1;
  private Random rng = new Random();

  public GameCanvas(CatMID app, Assets assets) {
    this.assets = assets;
    assets.canvas = this;
    this.texts = assets.texts;
    this.setFullScreenMode(true);
    Assets.screenWidth = (short) this.getWidth();
    Assets.screenHeight = (short) this.getHeight();
    this.clipRect[2] = Assets.screenWidth;
    this.clipRect[3] = Assets.screenHeight;
    this.battle = new BattleController(this);
    this.battle.effectPool = new Vector();
    this.interpreter = new ScriptInterpreter(this);
    this.indicator = new GazeTrail(this);
    assets.loadLevel(0, -1);
    new Thread(this).start();
  }

  /** The game thread: title menu, open pages, or one step of play per frame. */
  public void run() {
    while (this.assets.running) {
      int key = this.assets.readKey();
      if (Assets.state == 102) {
        Assets.sleep(100);
      } else if (this.assets.screenId == 4) {
        if (key != 0) {
          this.assets.clearKey();
          this.menuKey(key);
        }
        this.assets.flush();
        Assets.sleep(50);
      } else if (this.screens.size() > 0) {
        this.paused = true;
        this.ticks[0]++;
        ((BasePage) this.screens.elementAt(0)).handleKey(key, 0);
        this.assets.flush();
        Assets.sleep(50);
      } else {
        if (key != 0) {
          this.assets.clearKey();
          this.playKey(key);
        }
        this.step();
        if (this.dirtyFlags != 0 || this.renderer.barHeight > 0 || this.renderer.shakeTimer > 0 || this.particlesOn || this.player.comboTimer > 0 || this.player.alertTimer > 0) {
          this.assets.flush();
        }
        Assets.sleep(50);
      }
    }
  }

  /** The title menu: up/down move, fire or 5 chooses New game, Continue or Exit. */
  void menuKey(int key) {
    if (key != -5 && key != 53) {
      this.assets.menuIndex = Assets.cycle(this.assets.menuIndex, this.assets.menuItems.length, key, 6);
    } else if (this.assets.menuIndex == 0) {
      this.player = null;
      BattleController.riding = false;
      this.quests = new byte[32][5];
      String[][] questDefs = Assets.readTable("quests");
      for (int i = 0; i < questDefs.length; i++) {
        for (int j = 0; j < 3; j++) {
          this.quests[i][j + 1] = (byte) Assets.getField(questDefs, i, j, 0, null, false);
        }
      }
      this.upgrades = new byte[8][2];
      this.upgrades[0][0] = this.upgrades[0][1] = 1;
      this.scriptPhases = new byte[64][64];
      this.temps = new int[8];
      this.assets.loadLevel(0, 0);
      this.interpreter.runTrigger(0, false);
    } else if (this.assets.menuIndex == 1) {
      if (Scene.load(this)) {
        this.assets.inGame = true;
        this.assets.screenId = 0;
      } else {
        Dialogs.getInstance(this).show("Ch\u01b0a c\u00f3 d\u1eef li\u1ec7u \u0111\u00e3 l\u01b0u!", null, 2);
      }
    } else {
      this.assets.running = false;
      CatMID.exit();
    }
    this.dirtyFlags |= 1;
  }

  /**
   * Keys of play: fire or 5 strikes (pressed again during a strike, the combo goes on), 1, 3, 7
   * and 9 cast the skills of the four skill slots, 0 mounts or leaves the mount, and the soft keys
   * open the pause menu (left) or the shop (right).
   */
  void playKey(int key) {
    Hero p = this.player;
    byte dir = p.flags[9];
    byte action = p.flags[10];
    int slot = key == 49 ? 0 : key == 51 ? 1 : key == 55 ? 2 : key == 57 ? 3 : -1;
    if (key == -6 || key == -7) {
      TabbedScreen.savedTab = (short) (key == -7 ? 7 : 0);
      this.screens.addElement(new TabbedScreen(this));
    } else if (key == -5 || key == 53) {
      if (action == 0 || action == 1 || action == 12) {
        p.flags[12] = 0;
        p.setAction(dir, dir, BattleController.riding ? 37 : 3);
      } else if ((action == 3 || action == 37) && p.busy && p.flags[12] < 7) {
        p.flags[12]++;
        p.busy = false;
      }
    } else if (slot >= 0 && p.skillSlots[slot] >= 0) {
      p.flags[44] = p.skillSlots[slot];
      this.battle.applyEffect(p, p.skillTable[p.skillSlots[slot]], dir);
    } else if (key == 48) {
      this.battle.useAbility(dir);
    }
  }

  /** One frame of play, the counterpart of ScriptInterpreter.endTurn. */
  void step() {
    if (this.player.hitPoints[0] <= 0 && this.player.flags[7] < 0) {
      Dialogs.getInstance(this).show("B\u1ea1n \u0111\u00e3 t\u1eed tr\u1eadn!", null, 2);
      this.battle.executeAction(3, 6, (byte) 0, (byte) 0);
      return;
    }
    if (this.endRequested) {
      this.endRequested = false;
      this.battle.executeAction(3, 6, (byte) 0, (byte) 0);
      return;
    }
    if (this.loading) {
      this.loading = false;
      this.interpreter.runTrigger(0, true);
    }
    byte action = this.player.flags[10];
    if (this.heldDir >= 0 && (action == 0 || action == 12 || action == 1 && this.player.flags[9] != this.heldDir)) {
      this.player.setAction(this.heldDir, this.heldDir, 1);
    } else if (this.heldDir < 0 && action == 1 && this.player.waypoints.size() == 0) {
      this.player.setAction(this.player.flags[9], this.player.flags[9], BattleController.riding ? 12 : 0);
    }
    this.player.act(-1, 0);
    this.setPhase(-1, 0);
    this.refresh();
    if (this.player == null) {
      return;
    }
    if (!this.npcScriptActive) {
      this.renderer.followTarget(this.player);
    }
    // The player picks up the drops it stands on, as it does on leaving the mount.
    for (int i = this.battle.pending.size() - 1; i >= 0; i--) {
      short[] drop = (short[]) this.battle.pending.elementAt(i);
      if (this.player.isOverlapping(new short[] {(short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7), (short) (drop[2] + 7)}) && this.player.addItem(drop[0], drop[3], drop[4], true)) {
        this.battle.pending.removeElementAt(i);
      }
    }
    this.sprites.removeAllElements();
    this.refreshUnit(this.player);
    for (int i = 0; i < this.npcs.size(); i++) {
      this.refreshUnit((Unit) this.npcs.elementAt(i));
    }
    this.ticks[0]++;
  }

  protected void keyPressed(int keyCode) {
    int dir = direction(keyCode);
    if (dir >= 0 && this.assets.screenId != 4 && this.screens.size() == 0) {
      this.heldDir = dir;
    }
    this.assets.pressKey(keyCode);
  }

  protected void keyReleased(int keyCode) {
    if (direction(keyCode) == this.heldDir) {
      this.heldDir = -1;
    }
  }

  private static int direction(int keyCode) {
    switch (keyCode) {
      case -2:
      case 56:
        return 0;
      case -4:
      case 54:
        return 1;
      case -1:
      case 50:
        return 2;
      case -3:
      case 52:
        return 3;
      default:
        return -1;
    }
  }

  protected void paint(Graphics g) {
    g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
    if (this.assets.screenId == 4 || this.player == null || this.tileMap == null || this.renderer == null || this.phase == 3) {
      g.setColor(0x10102A);
      g.fillRect(0, 0, Assets.screenWidth, Assets.screenHeight);
      if (this.assets.screenId == 4) {
        Assets.drawOutlinedString("M\u00e8o Ki\u1ebfm Hi\u1ec7p", Assets.screenWidth / 2, Assets.screenHeight / 4, g, 0xFFE000, 0x351F6B, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.assets.menuItems.length; i++) {
          Assets.drawOutlinedString(this.assets.menuItems[i], Assets.screenWidth / 2, Assets.screenHeight / 2 + i * 2 * Assets.lineHeight, g, i == this.assets.menuIndex ? 0xFFFF00 : 0x00FFFF, 0x351F6B, Graphics.TOP | Graphics.HCENTER);
        }
      }
    } else {
      this.renderer.shake(g);
      this.renderer.paint(g);
      this.renderer.paintSprites(g);
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
      this.renderer.flashTimer = this.player.hitFlash;
      if (!this.renderer.paintFlashWhite(g)) {
        this.renderer.paintBlack(g);
      }
      if (this.particlesOn) {
        this.renderer.paintParticles(g);
      }
      g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
      this.renderer.paintBars(g);
      this.paintHud(g);
    }
    for (int i = this.screens.size() - 1; i >= 0; i--) {
      g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
      ((BasePage) this.screens.elementAt(i)).paint(g);
    }
    Dialogs.getInstance(this).paint(g);
    this.dirtyFlags = 0;
  }

  /** The player's HP, the boss panel while alertTimer runs and the combo while comboTimer runs. */
  private void paintHud(Graphics g) {
    Hero p = this.player;
    g.setColor(0x400000);
    g.fillRect(4, 4, 80, 6);
    g.setColor(0xE02020);
    g.fillRect(4, 4, 80 * Math.max(p.hitPoints[0], 0) / Math.max(p.hitPoints[1], 1), 6);
    Assets.drawOutlinedString("HP " + p.hitPoints[0] + "/" + p.hitPoints[1] + "  Lv " + p.flags[5], 4, 12, g, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
    if (p.alertTimer > 0 && p.alertText != null) {
      int right = Assets.screenWidth - 4;
      g.setColor(0x400000);
      g.fillRect(right - 100, 4, 100, 6);
      g.setColor(0xFF8000);
      g.fillRect(right - 100, 4, 100 * Math.max(p.alertValues[1], 0) / Math.max(p.alertValues[0], 1), 6);
      Assets.drawOutlinedString(p.alertText + " Lv " + p.alertValues[2], right, 12, g, 0xFFC000, 0, Graphics.TOP | Graphics.RIGHT);
    }
    if (p.comboTimer > 0 && p.comboCount > 1) {
      Assets.drawOutlinedString(p.comboCount + " Combo", Assets.screenWidth - 4, Assets.screenHeight / 3, g, 0xFFFF00, 0xA00000, Graphics.TOP | Graphics.RIGHT);
    }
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

  /**
   * The unit standing in the cell of pixel (x, y), self when the map blocks that cell, else null.
   * A frameless unit that the player walks into is remembered, and refresh runs its event 1.
   */
  Unit findUnitAt(int x, int y, Unit self, boolean unused, Effect effect, int mode) {
    short[] cell = this.toCell(x, y, null, true);
    if (x < 0 || y < 0 || cell[1] >= this.tileMap.length || cell[0] >= this.tileMap[0].length) {
      return self;
    }
    int terrain = this.tileMap[cell[1]][cell[0]] >> this.mapParams[1] & this.tileMasks[0];
    if (terrain == 0 || (this.tileAttrs[2 * terrain - 1] & 15) != 0) {
      return self;
    }
    for (int i = -1; i < this.npcs.size(); i++) {
      Unit unit = i < 0 ? this.player : (Unit) this.npcs.elementAt(i);
      if (unit != self && unit.flags[0] == cell[0] && unit.flags[1] == cell[1] && (unit.frames == null || !unit.isInactive(false))) {
        if (unit.frames == null && self == this.player) {
          this.bumped = unit;
        }
        return unit;
      }
    }
    return null;
  }

  /** The pixel point a unit stands on in a cell: the centre of the 16-pixel tile. */
  void cellToPixel(int col, int row, short[] out) {
    out[0] = (short) ((col << 4) + 8);
    out[1] = (short) ((row << 4) + 8);
  }

  short[] toCell(int x, int y, short[] out, boolean cells) {
    if (out == null) {
      out = new short[2];
    }
    out[0] = (short) (cells ? x >> 4 : x);
    out[1] = (short) (cells ? y >> 4 : y);
    return out;
  }

  /** Scrolls the view so that (x, y) is centred, kept inside the map. */
  void centerOn(int x, int y, boolean unused1, boolean unused2) {
    int width = this.clipRect[2] - this.clipRect[0];
    int height = this.clipRect[3] - this.clipRect[1];
    int cols = this.tileMap[0].length;
    int rows = this.tileMap.length;
    int left = Math.max(0, Math.min(x - width / 2, (cols << 4) - width));
    int top = Math.max(0, Math.min(y - height / 2, (rows << 4) - height));
    this.viewport[2] = (short) (left >> 4);
    this.viewport[3] = (short) (top >> 4);
    this.viewport[4] = (short) Math.min(cols - 1, (left + width - 1) >> 4);
    this.viewport[5] = (short) Math.min(rows - 1, (top + height - 1) >> 4);
    this.viewport[6] = (short) -left;
    this.viewport[7] = (short) -top;
  }

  int tempValue(int slot, int value, boolean write) {
    if (write) {
      this.temps[slot] = value;
    }
    return this.temps[slot];
  }

  /** The phase value of script index of a level (scope -1: the current level), 0..15. */
  int modeValue(int scope, int index, int value, boolean write) {
    byte[] values = this.scriptPhases[scope < 0 ? this.levelId : scope];
    if (write) {
      values[index] = (byte) value;
    }
    return values[index];
  }

  void updateStatus(int id, boolean unused) {
    this.dirtyFlags |= 1;
  }

  /** The equipment set of an item: itemDefs column 18, 0 for none. */
  int equipSet(int itemId) {
    return itemId <= 0 ? 0 : Assets.getField(this.assets.itemDefs, itemId - 1, 18, 0, null, false);
  }

  /**
   * Loads level id from /levels/id.txt and places the player at (spawnX, spawnY) facing dir; a
   * negative spawnX takes the level's entry number spawnY. The player is created when there is
   * none. The level script's trigger 0 runs on the next frame.
   */
  void loadLevel(int id, int spawnX, int spawnY, int dir, boolean flag) {
    String[] lines = Assets.readLines("/levels/" + id + ".txt");
    Vector entries = new Vector();
    Vector units = new Vector();
    char[] legend = new char[0];
    int[] legendValues = new int[0];
    int row = 0;
    this.npcs.removeAllElements();
    this.battle.pending.removeAllElements();
    for (int i = 0; i < this.battle.effectPool.size(); i++) {
      ((Effect) this.battle.effectPool.elementAt(i)).params[3] = -1;
    }
    this.particlesOn = false;
    this.scripts = new int[8][];
    this.strings = new String[8][];
    for (int i = 0; i < lines.length; i++) {
      String[] w = Assets.split(lines[i], ' ');
      String word = w[0];
      if (word.equals("size")) {
        this.tileMap = new int[Integer.parseInt(w[2])][Integer.parseInt(w[1])];
      } else if (word.equals("terrain") || word.equals("objects") || word.equals("units")) {
        int[] values = new int[w.length - 1];
        short[] ids = new short[w.length - 1];
        for (int j = 0; j < values.length; j++) {
          values[j] = Integer.parseInt(w[j + 1]);
          ids[j] = (short) values[j];
        }
        if (word.equals("terrain")) {
          this.tileAttrs = values;
        } else {
          if (this.assetIds == null) {
            this.assetIds = new short[2][];
          }
          this.assetIds[word.equals("objects") ? 0 : 1] = ids;
        }
      } else if (word.equals("legend")) {
        // legend <char> <terrain> <object>
        char[] grownLegend = new char[legend.length + 1];
        int[] grownValues = new int[legend.length + 1];
        System.arraycopy(legend, 0, grownLegend, 0, legend.length);
        System.arraycopy(legendValues, 0, grownValues, 0, legend.length);
        grownLegend[legend.length] = w[1].charAt(0);
        grownValues[legend.length] = Integer.parseInt(w[2]) << this.mapParams[1] | Integer.parseInt(w[3]) << this.mapParams[2];
        legend = grownLegend;
        legendValues = grownValues;
      } else if (word.equals("map")) {
        for (int col = 0; col < this.tileMap[row].length; col++) {
          for (int k = 0; k < legend.length; k++) {
            if (legend[k] == w[1].charAt(col)) {
              this.tileMap[row][col] = legendValues[k];
            }
          }
        }
        row++;
      } else if (word.equals("entry")) {
        entries.addElement(w);
      } else if (word.equals("unit")) {
        units.addElement(w);
      } else if (word.equals("particles")) {
        this.particleType = Integer.parseInt(w[1]);
        this.particlesOn = true;
      } else if (word.equals("script")) {
        int script = Integer.parseInt(w[1]);
        int[] words = new int[w.length - 2];
        for (int j = 0; j < words.length; j++) {
          words[j] = (int) Long.parseLong(w[j + 2], 16);
        }
        this.scripts[script] = words;
      } else if (word.equals("string")) {
        // string <script> <index> <text>, where "\n" in the text is a line break
        int script = Integer.parseInt(w[1]);
        int index = Integer.parseInt(w[2]);
        String text = Assets.unescape(lines[i].substring(word.length() + w[1].length() + w[2].length() + 3));
        if (this.strings[script] == null || this.strings[script].length <= index) {
          String[] grown = new String[index + 1];
          if (this.strings[script] != null) {
            System.arraycopy(this.strings[script], 0, grown, 0, this.strings[script].length);
          }
          this.strings[script] = grown;
        }
        this.strings[script][index] = text;
      }
    }
    if (spawnX < 0) {
      String[] entry = (String[]) entries.elementAt(spawnY);
      spawnX = Integer.parseInt(entry[1]);
      spawnY = Integer.parseInt(entry[2]);
      dir = Integer.parseInt(entry[3]);
    }
    this.levelId = id;
    this.tempValue(2, id, true);
    this.alerted = false;
    for (int i = 0; i < units.size(); i++) {
      // unit <template index> <unitDefs row> <level> <x> <y> <dir> <script> <id>
      String[] w = (String[]) units.elementAt(i);
      int[] n = new int[8];
      for (int j = 0; j < 8; j++) {
        n[j] = Integer.parseInt(w[j + 1]);
      }
      Unit unit = new Unit(this);
      short template = this.assetIds[1][n[0]];
      short[][] frames = this.assets.frames[template];
      int prop = this.assets.props[template];
      unit.initArrays(frames != null && (prop >> 4 & 63) != 50);
      unit.initOnMap(n[3], n[4], frames, prop, n[6], template);
      unit.flags[13] = (byte) n[7];
      unit.loadTemplate(n[2], n[1], false);
      unit.setAction(n[5], n[5], 0);
      this.npcs.addElement(unit);
    }
    if (this.player == null) {
      this.player = new Hero(this);
      this.player.initArrays(true);
      this.player.flags[13] = 1;
      this.player.initOnMap(spawnX, spawnY, this.assets.frames[0], this.assets.props[0], 0, 0);
      this.player.loadTemplate(1, 0, false);
      for (byte skill = 0, slot = 0; skill < 26 && slot < 4; skill++) {
        if (this.player.skillTable[skill][1] > 0) {
          this.player.skillSlots[slot++] = skill;
        }
      }
    } else {
      this.player.initOnMap(spawnX, spawnY, this.player.frames, this.player.typeCode, 0, this.player.targetId);
    }
    this.player.setAction(dir, dir, BattleController.riding ? 12 : 0);
    this.pathFinder = new PathFinder(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, null, this.tileMap[0].length, this.tileMap.length);
    this.pathFinder.markObstacles(this.tileMap);
    if (this.renderer == null) {
      this.renderer = new MapRenderer(this);
    }
    this.renderer.reset();
    this.cameraX = this.player.stats[0];
    this.cameraY = this.player.stats[1];
    this.centerOn(this.cameraX, this.cameraY, false, false);
    this.sprites.removeAllElements();
    this.refreshUnit(this.player);
    for (int i = 0; i < this.npcs.size(); i++) {
      this.refreshUnit((Unit) this.npcs.elementAt(i));
    }
    this.loading = true;
    this.phase = -1;
    this.dirtyFlags |= 3;
  }

  /** Sets the phase of play: 3 while a level changes, -1 in normal play. */
  void setPhase(int phase, int unused) {
    this.phase = phase;
  }

  /**
   * The per-frame world update: the acts of the units other than the player, the effect pool,
   * the script of a frameless unit the player walked into, and the player's death.
   */
  void refresh() {
    for (int i = 0; i < this.npcs.size(); i++) {
      ((Unit) this.npcs.elementAt(i)).act(-1, 0);
    }
    for (int i = 0; i < this.battle.effectPool.size(); i++) {
      Effect effect = (Effect) this.battle.effectPool.elementAt(i);
      if (effect.params[3] != -1) {
        effect.update();
      }
    }
    if (this.bumped != null) {
      Unit unit = this.bumped;
      this.bumped = null;
      unit.act(1, 0);
    }
  }

  /** Re-enters a unit in the draw list, in row order and, within a row, right to left. */
  void refreshUnit(Unit u) {
    u.updateInRange(this.clipRect);
    int key = u.getSortKey(2);
    int i = 0;
    while (i < this.sprites.size() && ((Unit) this.sprites.elementAt(i)).getSortKey(2) <= key) {
      i++;
    }
    this.sprites.insertElementAt(u, i);
  }

  /**
   * Buys a shop product by SMS: the code goes to the billing service once per unit of qty; a
   * refusal is told to the player and nothing is granted.
   */
  boolean purchase(int product, String code, int qty, int lock) {
    for (int i = 0; i < qty; i++) {
      if (!SmsBilling.charge(code)) {
        Dialogs.getInstance(this).show("Thanh to\u00e1n kh\u00f4ng th\u00e0nh c\u00f4ng, ch\u01b0a nh\u1eadn \u0111\u01b0\u1ee3c v\u1eadt ph\u1ea9m.", null, 2);
        return false;
      }
    }
    return true;
  }

  /** How many of item `itemId` the player holds, counting the equipped ones too when `equipped`. */
  byte heldCount(int itemId, boolean equipped, boolean unused) {
    int count = itemId >= 0 && itemId < this.player.itemStacks.length ? this.player.itemStacks[itemId][2] : 0;
    for (int i = 14; equipped && i < 20; i++) {
      if (this.player.flags[i] == itemId) {
        count++;
      }
    }
    return (byte) Math.min(count, 127);
  }

  /** An accepted quest whose count reached its target is done (state 2). */
  void checkQuestDone(int quest) {
    if (this.quests[quest][0] == 1 && this.quests[quest][4] >= this.quests[quest][3]) {
      this.quests[quest][0] = 2;
    }
    this.dirtyFlags |= 1;
  }

  /** The name of grid entry i of the pause menu's tab 5: line 0 of text 60 + i. */
  String upgradeName(int i) {
    return Assets.split(this.texts[60 + i], '\n')[0];
  }

  /** The description of grid entry i: line 1 of text 60 + i. */
  String upgradeText(int i) {
    return Assets.split(this.texts[60 + i], '\n')[1];
  }

  String nextLevel(int i) {
    return String.valueOf(this.upgrades[i][0] + 1);
  }

  String requirement(int i) {
    return (this.upgrades[i][0] + 1) * 500 + " ng\u00e2n l\u01b0\u1ee3ng";
  }

  String reward(int i) {
    return "+" + (this.upgrades[i][0] + 1) * 10 + " HP t\u1ed1i \u0111a";
  }

  /** Gives (sign 1) or takes back (sign -1) the maximum HP of an entry at that level. */
  void grant(int level, int sign) {
    this.player.hitPoints[1] += sign * level * 10;
  }
}
