package jdev;

/**
 * The player's unit.
 */
class Hero extends Unit {
  boolean busy;
  int gold;
  byte[][] equipSlots = new byte[6][10];
  byte[] itemSeen;
  byte pendingTarget = -1;
  byte chargeCount;
  short moveStep;
  int[] experience = new int[2];
  byte chapter;
  byte hitFlash;
  short staminaCooldown;
  int comboCount;
  byte comboTimer;
  byte alertTimer;
  int[] alertValues = new int[5];
  String alertText;
  int bagCapacity;
  int bagCount;
  short[][] itemStacks;
  int equipCount;
  int baseBonus;
  byte[] seedTable = {-1, -1, -1, -1};
  boolean primaryToggle;
  boolean secondaryToggle;
  boolean hidden;
  boolean hasKey;
  boolean hasMap;
  boolean hasCharm;
  boolean hasRelic;
  byte pendingAction;
  boolean useItem;
  int idleCount;
  int waitTime;

  Hero(GameCanvas game) {
    super(game);
  }

  void spendCharge() {
  }

  void addExperience(int amount, boolean exact) {
  }

  boolean addItem(int id, int type, int count, boolean flag) {
    return false;
  }

  boolean canMove(int type, int itemId, int required) {
    return false;
  }

  boolean canUseSkill() {
    return false;
  }
}
