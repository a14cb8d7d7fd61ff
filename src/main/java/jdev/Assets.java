/*
 * Loads the game's content from text resources when constructed and serves it to the rest of the
 * game. The content is the frames of frames.txt and ui.txt, the texts, the global script with its
 * strings, and the definition tables. Each frame id owns a flat list of coloured rectangles, pairs
 * of anchor points, and packed bounds and hit-box words in frameValues. A sheet or animation row
 * is an array of frame ids, which drawFrame and locate turn into rectangles and points. The class
 * also holds the latched key that the game thread reads and clears, the screen state, and static
 * helpers for splitting, wrapping, cursor movement, table lookup and array streams.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The engine object: resources, sprite tables, drawing, text, input, screens and the frame pump,
 * with the static utilities. A frame is a list of plain coloured rectangles (parts), anchor
 * points and an optional hit box, read from frames.txt and ui.txt; a template is a table of
 * animation rows of frame ids.
 */
public class Assets {
  /**
   * Default size only; the GameCanvas constructor replaces both with the canvas's full-screen
   * size.
   */
  static short screenWidth = 240;
  static short screenHeight = 320;
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Computed once from the small font, so the temporary font swap in drawText does not change the
   * line spacing.
   */
  static int lineHeight = font.getHeight() + 2;
  static int loadProgress;
  /**
   * Takes screenId in showNotify and 102 in hideNotify; the game thread only sleeps while it is
   * 102.
   */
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
  boolean soundOn = true;
  int soundSetting;
  byte[] purchased = new byte[8];
  byte[] itemLocks = new byte[11];
  /**
   * Indexed by template id: each template is an array of animation rows, and each row is a list of
   * frame ids; props holds the packed T-line values for the same ids.
   */
  short[][][] frames = new short[64][][];
  int[] props = new int[64];
  Vector fontLarge = new Vector();
  Vector fontSmall = new Vector();
  String[][] unitDefs;
  String[][] monsterDefs;
  String[][] skillDefs;
  String[][] itemDefs;
  String[][] shortIconTable;
  short[] spriteSet;
  short[] arrowImage;
  short[] panelImage;
  short[] iconFrames;
  String[] menuItems = {"Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "Tho\u00e1t"};
  int screenId;
  int menuIndex;
  GameCanvas canvas;
  private int key;
  /**
   * parts holds, per frame id, groups of five ints (x, y, width, height, RGB colour). points holds
   * x, y pairs by anchor number. frameValues holds the packed bounds at 2*id+1 and the packed hit
   * box at 2*id+2, so 4096 entries cover ids 0..2047.
   */
  private int[][] parts = new int[2048][];
  private short[][] points = new short[2048][];
  private int[] frameValues = new int[4096];

  public Assets() {
    this.readFrames("/frames.txt");
    // ui.txt is read second into the same tables, so an F line there with an id used in frames.txt
    // replaces that frame's parts and points.
    this.readFrames("/ui.txt");
    this.texts = readLines("/texts.txt");
    for (int i = 0; i < this.texts.length; i++) {
      this.texts[i] = unescape(this.texts[i]);
    }
    // The global script: its words in hexadecimal on the first line, its strings on the others.
    String[] main = readLines("/main.txt");
    String[] words = split(main[0], ' ');
    this.mainScript = new int[words.length];
    for (int i = 0; i < words.length; i++) {
      // Parsed as a long and then narrowed, so an eight-digit word with the top bit set fits;
      // "FFFFFFFF" becomes -1.
      this.mainScript[i] = (int) Long.parseLong(words[i], 16);
    }
    this.mainStrings = new String[main.length - 1];
    for (int i = 1; i < main.length; i++) {
      this.mainStrings[i - 1] = unescape(main[i]);
    }
    this.unitDefs = readTable("unitDefs");
    this.monsterDefs = readTable("monsterDefs");
    this.skillDefs = readTable("skillDefs");
    this.itemDefs = readTable("itemDefs");
    this.shortIconTable = readTable("shortIconTable");
    // A number font is its colour and, per frame of its lifetime, how far the number has risen.
    this.fontLarge.addElement(new int[] {0xFFE000});
    this.fontLarge.addElement(new short[] {0, 6, 11, 15, 18, 20, 21, 22});
    this.fontSmall.addElement(new int[] {0xFFFFFF});
    this.fontSmall.addElement(new short[] {0, 3, 6, 9, 11, 13, 15, 16, 17, 18, 19, 20});
  }

  /** Reads a UTF-8 text resource into its lines. */
  static String[] readLines(String name) {
    // Lines end at '\n', and '\r' is dropped, so CRLF files read the same. A last line without a
    // newline is kept, and an empty one after the final newline is not: "a\n\nb\n" gives {"a", "",
    // "b"}. An IOException returns the lines read so far.
    Vector lines = new Vector();
    try {
      InputStream in = Assets.class.getResourceAsStream(name);
      InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      if (line.length() > 0) {
        lines.addElement(line.toString());
      }
      reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  /** The text with each two-character "\n" made a line break. */
  static String unescape(String line) {
    // A backslash not followed by 'n' is copied unchanged, so "a\\nb" becomes "a", a line break
    // and "b", while a trailing lone backslash stays.
    StringBuffer text = new StringBuffer();
    for (int j = 0; j < line.length(); j++) {
      if (line.charAt(j) == '\\' && j + 1 < line.length() && line.charAt(j + 1) == 'n') {
        text.append('\n');
        j++;
      } else {
        text.append(line.charAt(j));
      }
    }
    return text.toString();
  }

  static String[][] readTable(String name) {
    // Row i of the table is line i of /defs/<name>.txt, split at every ';', so empty fields keep
    // their column positions.
    String[] lines = readLines("/defs/" + name + ".txt");
    String[][] table = new String[lines.length][];
    for (int i = 0; i < lines.length; i++) {
      table[i] = split(lines[i], ';');
    }
    return table;
  }

  /**
   * Reads frames (F, R, P, H), sheets (S) and templates (T, A) from a frames file. Numbers are
   * separated by spaces; a line starting with '#' is a comment.
   */
  private void readFrames(String name) {
    String[] lines = readLines(name);
    // frame and template carry across lines: R, P and H apply to the last F line, and A applies to
    // the last T line.
    int frame = 0;
    int template = 0;
    for (int i = 0; i < lines.length; i++) {
      String[] w = split(lines[i].trim(), ' ');
      // An empty line splits to {""}, so the length test skips it the same way as a comment line.
      if (w[0].length() == 0 || w[0].charAt(0) == '#') {
        continue;
      }
      char c = w[0].charAt(0);
      // "S <name> <frame ids...>"; any name other than the three listed becomes iconFrames.
      if (c == 'S') {
        short[] sheet = new short[w.length - 2];
        for (int j = 0; j < sheet.length; j++) {
          sheet[j] = (short) Integer.parseInt(w[j + 2]);
        }
        if (w[1].equals("spriteSet")) {
          this.spriteSet = sheet;
        } else if (w[1].equals("arrowImage")) {
          this.arrowImage = sheet;
        } else if (w[1].equals("panelImage")) {
          this.panelImage = sheet;
        } else {
          this.iconFrames = sheet;
        }
        continue;
      }
      // Every other line is numbers after its letter; only the fifth number of an R line, the
      // colour, is hexadecimal.
      int[] n = new int[w.length - 1];
      for (int j = 0; j < n.length; j++) {
        n[j] = c == 'R' && j == 4 ? Integer.parseInt(w[j + 1], 16) : Integer.parseInt(w[j + 1]);
      }
      switch (c) {
        case 'F':
          frame = n[0];
          // Only parts and points start afresh; the bounds and hit box already in frameValues for
          // this id are kept.
          this.parts[frame] = new int[0];
          this.points[frame] = new short[0];
          break;
        case 'R': {
          // Only the first five numbers are appended; the array grows by one rectangle per R line.
          int[] old = this.parts[frame];
          int[] grown = new int[old.length + 5];
          System.arraycopy(old, 0, grown, 0, old.length);
          System.arraycopy(n, 0, grown, old.length, 5);
          this.parts[frame] = grown;
          // The bounds are the union of the parts, each byte stored + 128.
          int bounds = this.frameValues[2 * frame + 1];
          int l = n[0], t = n[1], r = n[0] + n[2], b = n[1] + n[3];
          if (bounds != 0) {
            l = Math.min(l, (bounds >>> 24) - 128);
            t = Math.min(t, (bounds >> 16 & 255) - 128);
            r = Math.max(r, (bounds >> 8 & 255) - 128);
            b = Math.max(b, (bounds & 255) - 128);
          }
          this.frameValues[2 * frame + 1] = pack(l, t, r, b);
          break;
        }
        case 'P': {
          short[] old = this.points[frame];
          // Grows the array to hold pair number n[0]; skipped lower pairs stay (0, 0).
          if (old.length < 2 * n[0] + 2) {
            short[] grown = new short[2 * n[0] + 2];
            System.arraycopy(old, 0, grown, 0, old.length);
            this.points[frame] = old = grown;
          }
          old[2 * n[0]] = (short) n[1];
          old[2 * n[0] + 1] = (short) n[2];
          break;
        }
        case 'H':
          // The hit box is given directly as l t r b and packed like the bounds.
          this.frameValues[2 * frame + 2] = pack(n[0], n[1], n[2], n[3]);
          break;
        case 'T':
          template = n[0];
          // The second number sits above four low bits for the third, so the third must stay
          // within 0..15. Example: 50 and 3 give 803, which GameCanvas reads back with >> 4 & 63.
          // A row count of 0 leaves the template null.
          this.props[template] = n[1] << 4 | n[2];
          this.frames[template] = n[3] > 0 ? new short[n[3]][] : null;
          break;
        default: {
          // A: rows first, first + step, ... up to last get the frame list.
          short[] row = new short[n.length - 3];
          for (int j = 0; j < row.length; j++) {
            row[j] = (short) n[j + 3];
          }
          for (int r = n[0]; r <= n[1]; r += n[2]) {
            this.frames[template][r] = row;
          }
        }
      }
    }
  }

  private static int pack(int l, int t, int r, int b) {
    // Each value is offset by 128 into one byte. The top byte is not masked, so readers take it
    // with >>> 24. Example: pack(-2, 0, 10, 4) is 126<<24 | 128<<16 | 138<<8 | 132.
    return (l + 128) << 24 | (t + 128 & 255) << 16 | (r + 128 & 255) << 8 | (b + 128 & 255);
  }

  static void drawOutlinedString(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
    // Uses the static font field, so a caller that swaps Assets.font, as drawText does, changes
    // the face drawn here.
    g.setFont(font);
    // The four one-pixel offsets in outlineColor form the outline, and the main colour is drawn
    // last so it sits on top.
    g.setColor(outlineColor);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  static String[] split(String text, char sep) {
    Vector pieces = new Vector();
    int start = 0;
    // Every separator ends a piece, and the loop runs one step past the end to close the last
    // piece. So "a;;b" gives {"a", "", "b"} and "" gives {""}.
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == sep) {
        pieces.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    String[] out = new String[pieces.size()];
    pieces.copyInto(out);
    return out;
  }

  /** Breaks text at '\n' and between words so that no line is wider than width pixels. */
  static String[] wrapText(String text, int width, boolean unused1, int unused2, boolean unused3) {
    Vector lines = new Vector();
    String[] paragraphs = split(text, '\n');
    for (int p = 0; p < paragraphs.length; p++) {
      String[] words = split(paragraphs[p], ' ');
      String line = words[0];
      for (int i = 1; i < words.length; i++) {
        if (font.stringWidth(line + " " + words[i]) > width) {
          lines.addElement(line);
          line = words[i];
        } else {
          line = line + " " + words[i];
        }
      }
      lines.addElement(line);
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }

  /**
   * Moves a selection: modes 1 and 5 take left/right, modes 2 and 6 up/down; modes 5 and 6 wrap
   * around, 1 and 2 stop at the ends.
   */
  static int cycle(int value, int count, int key, int mode) {
    // Bit 1 enables left/right (codes -3/-4 or digits 4/6), bit 2 enables up/down (-1/-2 or digits
    // 2/8), and bit 4 enables wrap-around.
    int step = 0;
    if ((mode & 1) != 0 && (key == -3 || key == 52)) {
      step = -1;
    } else if ((mode & 1) != 0 && (key == -4 || key == 54)) {
      step = 1;
    } else if ((mode & 2) != 0 && (key == -1 || key == 50)) {
      step = -1;
    } else if ((mode & 2) != 0 && (key == -2 || key == 56)) {
      step = 1;
    }
    // An unrelated key or an empty list returns value unchanged.
    if (step == 0 || count <= 0) {
      return value;
    }
    value += step;
    if ((mode & 4) != 0) {
      // Example: value 0, count 3, step -1 gives (-1 + 3) % 3 = 2. Without the wrap bit, value 2
      // stepping +1 in count 3 stays at 2.
      return (value + count) % count;
    }
    return value < 0 ? 0 : value >= count ? count - 1 : value;
  }

  /**
   * A row or column outside the table yields "" and 0. Non-numeric text yields 0, while out[0]
   * still receives the text. The zero and flag parameters are not used.
   */
  static int getField(Object table, int row, int column, int zero, String[] out, boolean flag) {
    String[][] rows = (String[][]) table;
    String text = "";
    if (row >= 0 && row < rows.length && column < rows[row].length) {
      text = rows[row][column];
    }
    if (out != null) {
      out[0] = text;
    }
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  static int clampIndex(int value, int max) {
    return value > max ? max : value < 0 ? 0 : value;
  }

  static boolean rectOverlap(short[] a, short[] b) {
    // Boxes are {l, t, r, b} with strict comparisons, so boxes that only share an edge do not
    // overlap.
    return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
  }

  static Object readArray(DataInputStream in, int zero, int type) throws IOException {
    // A length of -1 stands for null, as written by writeArray. Type 1 means ints and any other
    // type means shorts; the zero parameter is not used.
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    if (type == 1) {
      int[] array = new int[length];
      for (int i = 0; i < length; i++) {
        array[i] = in.readInt();
      }
      return array;
    }
    short[] array = new short[length];
    for (int i = 0; i < length; i++) {
      array[i] = in.readShort();
    }
    return array;
  }

  static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
    if (array == null) {
      out.writeInt(-1);
    } else if (type == 1) {
      int[] values = (int[]) array;
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++) {
        out.writeInt(values[i]);
      }
    } else {
      short[] values = (short[]) array;
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++) {
        out.writeShort(values[i]);
      }
    }
  }

  static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  void showNotify() {
    state = this.screenId;
    // Drops a key latched before the pause so that it is not acted on when the game returns.
    this.key = 0;
  }

  void hideNotify() {
    state = 102;
  }

  /**
   * The frame index is clamped into the sheet. The anchor is added to (x, y), and a frame without
   * that point leaves (x, y) as it is. out is reused when given.
   */
  short[] locate(short[] out, short[] sheet, int x, int y, int frame, int point) {
    if (out == null) {
      out = new short[2];
    }
    short[] anchors = this.points[sheet[clampIndex(frame, sheet.length - 1)]];
    out[0] = (short) x;
    out[1] = (short) y;
    if (anchors != null && 2 * point + 1 < anchors.length) {
      out[0] += anchors[2 * point];
      out[1] += anchors[2 * point + 1];
    }
    return out;
  }

  short[] trace(short[] sheet, short[] out, int x, int y, int frame, int point) {
    return this.locate(out, sheet, x, y, frame, point);
  }

  /** With point -1, fills out with the bounding box {l, t, r, b} of the frame drawn at (x, y). */
  void frameBounds(int x, int y, int frameId, short[] out, int point) {
    int bounds = this.frameValue(2 * frameId + 1);
    out[0] = (short) (x + (bounds >>> 24) - 128);
    out[1] = (short) (y + (bounds >> 16 & 255) - 128);
    out[2] = (short) (x + (bounds >> 8 & 255) - 128);
    out[3] = (short) (y + (bounds & 255) - 128);
  }

  void drawSprite(Graphics g, short[] sheet, int x, int y, int frame, int part, short[] clip) {
    // With no clip rectangle the drawing is limited to the whole screen.
    this.drawFrame(g, sheet, x, y, frame, part, clip, screenWidth, screenHeight);
  }

  void drawFrame(Graphics g, short[] row, int x, int y, int index, int part, short[] clip, int width, int height) {
    int[] rects = this.parts[row[clampIndex(index, row.length - 1)]];
    if (rects == null) {
      return;
    }
    if (clip != null) {
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    } else {
      g.setClip(0, 0, width, height);
    }
    // Part -1 draws every rectangle, and part n draws only rectangle i / 5 == n. For a 15-int
    // frame, part 1 draws the one at i = 5. The clip stays set on g afterwards.
    for (int i = 0; i < rects.length; i += 5) {
      if (part < 0 || part == i / 5) {
        g.setColor(rects[i + 4]);
        g.fillRect(x + rects[i], y + rects[i + 1], rects[i + 2], rects[i + 3]);
      }
    }
  }

  void drawTile(Graphics g, int tile, int x, int y, short[] clip, int zero, int width, int height) {
    // Wraps the frame id in a one-element row, so index 0 selects it directly.
    this.drawFrame(g, new short[] {(short) tile}, x, y, 0, -1, clip, width, height);
  }

  /** Draws a floating number; frame counts the frames of its lifetime, and the number rises. */
  void drawText(Graphics g, Vector numberFont, int x, int y, int frame, String digits, short[] clip, int style) {
    // The rise is clamped at its last entry, so the number stops at the top. With fontLarge, frame
    // 3 lifts it 15 pixels and frame 20 lifts it 22 pixels.
    short[] rise = (short[]) numberFont.elementAt(1);
    g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    // The static font is swapped for this one draw and restored, because drawOutlinedString reads
    // it.
    Font previous = Assets.font;
    Assets.font = Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, style == 1 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    drawOutlinedString(digits, x, y - rise[clampIndex(frame, rise.length - 1)], g, ((int[]) numberFont.elementAt(0))[0], 0, Graphics.BOTTOM | Graphics.HCENTER);
    Assets.font = previous;
  }

  void drawPanel(Graphics g, int x, int y, int w, int h, int color, int unused1, int unused2, int unused3, int unused4, int unused5) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x351F6B);
    g.fillRect(x, y, w, h);
    g.setColor(color);
    // The w-1 by h-1 outline keeps the border inside the filled w by h area.
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** Packed frame info: delay multiplier 1 (bits 26-29), hit box and bounds value indices. */
  int spriteOf(int frameId) {
    if (frameId < 0 || frameId >= this.parts.length || this.parts[frameId] == null) {
      return -1;
    }
    // Example for frame 5: 1 << 26 | 12 << 13 | 11, with the hit-box index at bits 13-25 and the
    // bounds index in the low 13 bits. A frame never started by F gives -1.
    return 1 << 26 | (2 * frameId + 2) << 13 | 2 * frameId + 1;
  }

  int frameValue(int index) {
    return this.frameValues[index];
  }

  /** Line `line` of text entry `entry`. */
  String getString(int entry, int line) {
    // Text entries hold several lines once unescape has turned "\n" into line breaks.
    return split(this.texts[entry], '\n')[line];
  }

  void clearKey() {
    this.key = 0;
  }

  int readKey() {
    return this.key;
  }

  void pressKey(int code) {
    this.key = code;
  }

  void flush() {
    this.canvas.repaint();
    // serviceRepaints waits for paint to finish, so the frame is on screen before the caller
    // sleeps.
    this.canvas.serviceRepaints();
  }

  /**
   * Runs row `row` of the settings menu: 0 back to the game, 1 the key help, 2 the sound setting
   * from SoundMenu.volume, 3 back to the title menu, 4 quit. True when the page must close.
   */
  boolean runSetting(int row, int menu) {
    // The menu parameter is not used. Volume value 3 switches sound off and keeps the last
    // soundSetting, while any other value is stored.
    switch (row) {
      case 1:
        Dialogs.getInstance(this.canvas).show(this.texts[3], null, 2);
        return false;
      case 2:
        this.soundOn = SoundMenu.volume != 3;
        if (this.soundOn) {
          this.soundSetting = SoundMenu.volume;
        }
        return false;
      case 3:
        this.canvas.screens.removeAllElements();
        this.canvas.paused = false;
        this.canvas.battle.executeAction(3, 6, (byte) 0, (byte) 0);
        return false;
      case 4:
        this.running = false;
        CatMID.exit();
        return true;
      default:
        return true;
    }
  }

  /** Drops what belongs to the running game: its map, units, drops, scripts and open pages. */
  void release(GameCanvas game) {
    game.tileMap = null;
    game.npcs.removeAllElements();
    game.sprites.removeAllElements();
    game.screens.removeAllElements();
    game.battle.pending.removeAllElements();
    game.scripts = null;
    game.strings = null;
    game.pathFinder = null;
  }

  void clearCache() {
    MapRenderer.releaseBuffers();
  }

  void setScreen(int id, Object screen, boolean flag) {
    // Resets the cursor and sets dirty bit 1 so the next frame repaints; the screen and flag
    // parameters are not used.
    this.screenId = id;
    this.menuIndex = 0;
    this.canvas.dirtyFlags |= 1;
  }

  void resetView(boolean unused) {
    for (int i = 0; i < this.canvas.viewport.length; i++) {
      this.canvas.viewport[i] = 0;
    }
    this.canvas.cameraX = 0;
    this.canvas.cameraY = 0;
    // Bits 1 and 2 are both set, as in GameCanvas.loadLevel.
    this.canvas.dirtyFlags |= 3;
  }

  /** Loads level id at its entry; entry -1 is the title sequence, which shows the title menu. */
  void loadLevel(int id, int entry) {
    if (entry < 0) {
      this.setScreen(4, this.menuItems, false);
      return;
    }
    this.inGame = true;
    // screenId 0 moves the run loop out of its title-menu branch. The canvas gets spawnX -1 so
    // that the entry line numbered entry gives the spawn point.
    this.screenId = 0;
    this.canvas.loadLevel(id, -1, entry, 0, false);
  }
}
