package jdev;

/**
 * Modal dialogue boxes: lines with speaker and portrait, yes/no questions and menus.
 */
class Dialogs {
  byte portrait;
  String speaker;

  static Dialogs getInstance(GameCanvas game) {
    return null;
  }

  void show(String text, short[] portraitFrames, int style) {
  }

  boolean confirm(String question, int initial) {
    return false;
  }

  int choose(String prompt, String[] options) {
    return -1;
  }

  void close() {
  }
}
