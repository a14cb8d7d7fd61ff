package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  public static CatMID app;
  private Assets game;
  public static boolean ready;
  public static GameCanvas canvas;

  /**
   * Builds the game and its canvas and shows it at construction; ready is set only after the
   * static app and canvas fields are assigned.
   */
  public CatMID() {
	game=new Assets();
    if (game == null) {
      game = new Assets();
    }
    app = this;
    
    this.game.running = true;
    canvas = new GameCanvas(app, this.game);
    Display.getDisplay(this).setCurrent(canvas);
    ready = true;
  }

  public void startApp() {
    if ((this.game != null) && (Assets.state == 102)) {
      this.game.showNotify();
    }
  }

  public void pauseApp() {
    if ((this.game != null) && (Assets.state != 102)) {
      this.game.hideNotify();
    }
  }

  public void destroyApp(boolean flag) {}

  /**
   * app is cleared after notifyDestroyed, so a second call throws NullPointerException.
   */
  public static void exit() {
    app.destroyApp(true);
    app.notifyDestroyed();
    app = null;
  }
}
