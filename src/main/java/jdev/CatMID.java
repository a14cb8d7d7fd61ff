package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
  public static CatMID app;
  private Assets assets;
  public static boolean ready;
  public static GameCanvas canvas;

  /**
   * Builds the assets and the canvas and shows it at construction; ready is set only after the
   * static app and canvas fields are assigned.
   */
  public CatMID() {
	assets=new Assets();
    if (assets == null) {
      assets = new Assets();
    }
    app = this;
    
    this.assets.running = true;
    canvas = new GameCanvas(app, this.assets);
    Display.getDisplay(this).setCurrent(canvas);
    ready = true;
  }

  public void startApp() {
    if ((this.assets != null) && (Assets.state == 102)) {
      this.assets.showNotify();
    }
  }

  public void pauseApp() {
    if ((this.assets != null) && (Assets.state != 102)) {
      this.assets.hideNotify();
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
