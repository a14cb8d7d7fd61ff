package jdev;

/** Test helper: a game of its own, with no game thread, started with New game. */
final class Game {
  static GameCanvas newGame() {
    Emulator.start();
    GameCanvas game = new GameCanvas(null, new Assets());
    game.menuKey(-5);
    return game;
  }

  /** Runs frames of play. */
  static void frames(GameCanvas game, int count) {
    for (int i = 0; i < count; i++) {
      game.step();
    }
  }
}
