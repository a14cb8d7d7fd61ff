package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * Modal dialogue boxes at the bottom of the screen: lines with speaker and portrait, yes/no
 * questions and menus. Each call runs its own key loop on the game thread and returns when the
 * player has answered; GameCanvas.paint draws the open box through paint.
 */
final class Dialogs {
  private static Dialogs instance;
  /**
   * Portrait number for the following lines (0 = none), and the speaker name; both stay set
   * between lines until close().
   */
  byte portrait;
  String speaker;
  /**
   * True while a box is on screen.
   */
  boolean open;
  private GameCanvas game;
  private String[] lines;
  private int first;
  private int textRows;
  private short[] frames;
  private String[] options;
  private boolean across;
  private int selected;
  private int ticks;

  private Dialogs(GameCanvas game) {
    this.game = game;
  }

  static Dialogs getInstance(GameCanvas game) {
    if (instance == null || instance.game != game) {
      instance = new Dialogs(game);
    }
    return instance;
  }

  /**
   * Shows text page by page (four lines a page); fire, 5 or the left soft key turn the page, the
   * right soft key ends the line at once and, for script dialogue (style 1), skips the rest of the
   * conversation.
   */
  void show(String text, short[] portraitFrames, int style) {
    this.open(text, portraitFrames, null, 4);
    while (true) {
      int key = this.nextKey();
      if (key == -7) {
        if (style == 1) {
          this.game.skipLines = true;
        }
        break;
      }
      if (key == -5 || key == 53 || key == -6) {
        this.first += 4;
        if (this.first >= this.lines.length) {
          break;
        }
      }
    }
    this.hide();
  }

  /**
   * Yes/no question; initial 1 starts on "no". The right soft key answers no.
   */
  boolean confirm(String question, int initial) {
    this.across = true;
    this.open(question, null, new String[] {"C\u00f3", "Kh\u00f4ng"}, 4);
    this.selected = initial == 1 ? 1 : 0;
    boolean yes;
    while (true) {
      int key = this.nextKey();
      if (key == -7) {
        yes = false;
        break;
      }
      if (key == -5 || key == 53 || key == -6) {
        yes = this.selected == 0;
        break;
      }
      this.selected = Assets.cycle(Assets.cycle(this.selected, 2, key, 5), 2, key, 6);
    }
    this.hide();
    return yes;
  }

  /**
   * Menu; returns the chosen index, or -1 when the right soft key cancels.
   */
  int choose(String prompt, String[] choices) {
    this.across = false;
    this.open(prompt, null, choices, 2);
    this.selected = 0;
    int picked;
    while (true) {
      int key = this.nextKey();
      if (key == -7) {
        picked = -1;
        break;
      }
      if (key == -5 || key == 53 || key == -6) {
        picked = this.selected;
        break;
      }
      this.selected = Assets.cycle(this.selected, choices.length, key, 6);
    }
    this.hide();
    return picked;
  }

  /**
   * Hides the box and forgets speaker and portrait. Safe to call when nothing is shown.
   */
  void close() {
    this.hide();
    this.speaker = null;
    this.portrait = 0;
  }

  void paint(Graphics g) {
    if (!this.open) {
      return;
    }
    int lh = Assets.lineHeight;
    boolean face = this.frames != null || this.portrait > 0;
    boolean named = this.speaker != null && this.speaker.length() > 0;
    int rows = this.textRows + this.optionRows() + (named ? 1 : 0);
    int h = rows * lh + 12;
    if (face && h < 52) {
      h = 52;
    }
    int w = Assets.screenWidth - 8;
    int x = 4;
    int y = Assets.screenHeight - h - 4;
    g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
    g.setColor(0x351F6B);
    g.fillRect(x, y, w, h);
    g.setColor(0x00FFFF);
    g.drawRect(x, y, w - 1, h - 1);
    int tx = x + 6;
    if (face) {
      if (this.frames != null) {
        this.game.assets.drawFrame(g, this.frames, x + 26, y + 46, this.ticks / 2 % this.frames.length, -1, new short[] {(short) x, (short) y, (short) (x + w), (short) (y + h)}, Assets.screenWidth, Assets.screenHeight);
      } else {
        g.setColor(0x400000 * (this.portrait % 4) + 0x3080c0);
        g.fillRect(x + 6, y + 6, 40, 40);
      }
      tx += 46;
    }
    int ty = y + 6;
    if (named) {
      BasePage.print(g, this.speaker + ":", tx, ty);
      ty += lh;
    }
    for (int i = 0; i < this.textRows && this.first + i < this.lines.length; i++) {
      BasePage.print(g, this.lines[this.first + i], tx, ty);
      ty += lh;
    }
    if (this.options == null) {
      if (this.first + this.textRows < this.lines.length) {
        // more to read: the down arrow in the corner
        this.game.assets.drawSprite(g, this.game.assets.arrowImage, x + w - 14, y + h - 10, 4, 3, null);
      }
      return;
    }
    int shown = this.across ? this.options.length : this.optionRows();
    int top = this.selected - shown + 1;
    if (top < 0 || this.across) {
      top = 0;
    }
    for (int i = 0; i < shown; i++) {
      int k = top + i;
      int ox = this.across ? tx + k * 70 : tx;
      int oy = this.across ? ty : ty + i * lh;
      if (k == this.selected) {
        g.setColor(0x6a5ab0);
        g.fillRect(ox - 2, oy, Assets.font.stringWidth(this.options[k]) + 4, lh);
      }
      BasePage.print(g, this.options[k], ox, oy);
    }
  }

  private int optionRows() {
    if (this.options == null) {
      return 0;
    }
    if (this.across) {
      return 1;
    }
    return this.options.length < 5 ? this.options.length : 5;
  }

  /**
   * Wraps text to the box (narrower beside a portrait) and puts the box on screen.
   */
  private void open(String text, short[] portraitFrames, String[] choices, int maxRows) {
    // The key that led here (often still latched by the caller) must not answer the box.
    this.game.assets.clearKey();
    this.frames = portraitFrames;
    this.options = choices;
    this.first = 0;
    int width = Assets.screenWidth - 20 - (portraitFrames != null || this.portrait > 0 ? 46 : 0);
    this.lines = Assets.wrapText(text, width, false, 0, true);
    this.textRows = this.lines.length < maxRows ? this.lines.length : maxRows;
    this.open = true;
  }

  private void hide() {
    this.open = false;
    this.frames = null;
    this.options = null;
    this.game.dirtyFlags |= 1;
  }

  /**
   * Repaints every 50 ms until a key is pressed and returns it; -7 once the application stops.
   */
  private int nextKey() {
    Assets assets = this.game.assets;
    while (assets.running) {
      this.game.dirtyFlags |= 1;
      assets.flush();
      Assets.sleep(50);
      this.ticks++;
      int key = assets.readKey();
      if (key != 0) {
        assets.clearKey();
        return key;
      }
    }
    return -7;
  }
}
