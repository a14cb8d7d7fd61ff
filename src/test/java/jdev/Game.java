package jdev;

import java.util.Set;

/** Test helper: a game of its own, with no game thread, started with New game. */
final class Game {
  static GameCanvas newGame() {
    Emulator.start();
    // the emulator's own game stops, so that only this game uses the dialog box
    CatMID.canvas.assets.running = false;
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    GameCanvas game = new GameCanvas(null, new Assets());
    // the new canvas's game thread ends at once (running is false); it must be gone before a
    // test sets running for the dialog boxes, or it would take the keys
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && !thread.isDaemon()) {
        try {
          thread.join(2000);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    }
    game.menuKey(-5);
    return game;
  }

  /** Runs frames of play. */
  static void frames(GameCanvas game, int count) {
    for (int i = 0; i < count; i++) {
      game.step();
    }
  }

  /**
   * Answers the game's next boxes and pages with the given keys from a second thread, one key
   * each time a dialog box or a page waits for one; the speakers seen are kept in `seen`.
   */
  static Thread answer(final GameCanvas game, final StringBuffer seen, final int... keys) {
    game.assets.running = true;
    Thread thread = new Thread() {
      public void run() {
        for (int i = 0; i < keys.length; i++) {
          Emulator.waitFor("a box or page for key " + i, () -> Dialogs.getInstance(game).open || game.screens.size() > 0);
          Assets.sleep(120);
          Dialogs box = Dialogs.getInstance(game);
          seen.append(box.portrait).append(box.speaker).append('|');
          game.assets.pressKey(keys[i]);
          Emulator.waitFor("key " + i + " taken", () -> game.assets.readKey() == 0);
        }
        game.assets.running = false;
      }
    };
    thread.start();
    return thread;
  }
}
