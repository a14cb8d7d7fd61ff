package jdev;

/**
 * The player's unit: experience and levels, gold, the bag, equipment slots, skill slots and the
 * player-only timers of combat.
 */
class Hero extends Unit {
  /** itemDefs column that holds the item type: 0 equipment, 5 consumable, 6 or 7 other. */
  static final int TYPE_COLUMN = 17;
  /** Points of the second gauge (stats[4]) that starting a skill costs. */
  static final int SKILL_COST = 10;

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
  int bagCapacity = 14;
  int bagCount;
  short[][] itemStacks;
  int equipCount;
  int baseBonus;
  byte[] skillSlots = {-1, -1, -1, -1};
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

  /**
   * Needs game.battle, game.interpreter and game.assets.itemDefs. Equipment ids are the itemDefs
   * rows whose type column is 0; they must come first in the table (drops test id < equipCount).
   */
  Hero(GameCanvas game) {
    super(game);
    String[][] defs = game.assets.itemDefs;
    String[] text = {""};
    for (int i = 0; i < defs.length; ++i) {
      if (Assets.getField(defs, i, TYPE_COLUMN, 0, text, false) == 0 && text[0].length() > 0) {
        ++this.equipCount;
      }
    }

    this.itemSeen = new byte[this.equipCount];
    // row = item id (itemDefs row): [0] id, [1] type of the last change, [2] count held
    this.itemStacks = new short[defs.length][3];
    this.experience[1] = 100;
  }

  /**
   * One repetition of the scripted action 2 spends moveStep points of the second gauge.
   */
  void spendCharge() {
    this.stats[4] -= this.moveStep;
    if (this.stats[4] < 0) {
      this.stats[4] = 0;
    }
  }

  /**
   * exact adds the amount as is (shop); otherwise (kills, script rewards) the amount is doubled
   * once the experience multiplier is bought. Each threshold reached raises one level; the next
   * threshold is the new level times 100.
   */
  void addExperience(int amount, boolean exact) {
    if (!exact && this.game.assets.purchased[1] == 4) {
      amount <<= 1;
    }

    this.experience[0] += amount;
    if (this.experience[0] < 0) {
      this.experience[0] = 0;
    }

    while (this.experience[0] >= this.experience[1] && this.flags[5] < 99) {
      this.experience[0] -= this.experience[1];
      this.loadTemplate(this.flags[5] + 1, this.templateId, true);
      this.experience[1] = this.flags[5] * 100;
    }
  }

  /**
   * Gives (count > 0) or takes (count < 0) items. Type 4 is gold, the amount in id. Other types
   * keep the bag through battle.adjustBagCount: each item of type 7 or below takes one bag
   * slot, a type above 7 takes one slot per stack. A gift that does not fit is refused whole
   * (false, nothing added). Taking more than held takes what is held.
   */
  boolean addItem(int id, int type, int count, boolean flag) {
    if (type == 4) {
      this.gold += id;
      return true;
    }

    if (count < 0 && -count > this.itemStacks[id][2]) {
      count = -this.itemStacks[id][2];
    }

    int calls = type > 7 ? 1 : Math.abs(count);
    int delta = type > 7 ? count : (count < 0 ? -1 : 1);
    for (int i = 0; i < calls; ++i) {
      if (!this.game.battle.adjustBagCount(id, type, delta, false) && count > 0) {
        // the refused call left bagCount unchanged; undo the slots taken before it
        this.bagCount -= i;
        return false;
      }
    }

    this.itemStacks[id][0] = (short)id;
    this.itemStacks[id][1] = (short)type;
    this.itemStacks[id][2] += count;
    this.game.dirtyFlags |= 2;
    return true;
  }

  /**
   * The player holds at least required of the item (gold for type 4). Nothing is taken.
   */
  boolean hasItems(int type, int itemId, int required) {
    if (type == 4) {
      return this.gold >= required;
    }
    return this.itemStacks[itemId][2] >= required;
  }

  /**
   * A skill starts only when the player is free (the actions BattleController.applyEffect accepts:
   * 0, 1, 4, 7) and the second gauge holds SKILL_COST points, which it then spends.
   */
  boolean canUseSkill() {
    byte action = this.flags[10];
    if (action != 0 && action != 1 && action != 4 && action != 7 || this.stats[4] < SKILL_COST) {
      return false;
    }
    this.stats[4] -= SKILL_COST;
    return true;
  }

  /**
   * Counts down the combo, boss panel and critical flash timers once per turn. The combo ends
   * when its timer runs out; the boss panel frees GameCanvas.alerted for the next boss.
   */
  void onTurn(int arg, boolean changed) {
    if (this.comboTimer > 0 && --this.comboTimer == 0) {
      this.comboCount = 0;
    }

    if (this.alertTimer > 0 && --this.alertTimer == 0) {
      this.game.alerted = false;
    }

    if (this.hitFlash > 0) {
      --this.hitFlash;
    }
  }
}
