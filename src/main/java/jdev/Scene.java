package jdev;

/**
 * Saves the game to the record store.
 */
class Scene {
  Scene(GameCanvas game) {
  }

  void execute() {
  }

  void run(boolean flag) {
  }
}
