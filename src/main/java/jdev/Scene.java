package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Saves the game to the record store (one store, one record), and loads it back for the title
 * menu's Continue. The load reads exactly what the save writes, in the same order.
 */
class Scene {
  static final String STORE = "save";
  private GameCanvas game;

  Scene(GameCanvas game) {
    this.game = game;
  }

  void execute() {
    this.run(true);
  }

  /**
   * Writes the save; a failure is told to the player, never thrown.
   */
  void run(boolean flag) {
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      this.write(new DataOutputStream(bytes));
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
      Dialogs.getInstance(this.game).show("Kh\u00f4ng l\u01b0u \u0111\u01b0\u1ee3c tr\u00f2 ch\u01a1i!", null, 2);
    } finally {
      close(store);
    }
  }

  /**
   * Loads the saved game: the level at the player's saved cell (mounted or not), then the player
   * and the rest.
   * False when there is no save (or it cannot be read).
   */
  static boolean load(GameCanvas game) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(STORE, false);
      if (store.getNumRecords() == 0) {
        return false;
      }
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      int levelId = in.readInt();
      byte cellX = in.readByte();
      byte cellY = in.readByte();
      byte dir = in.readByte();
      BattleController.riding = in.readBoolean();
      // a fresh player is created by loadLevel
      game.player = null;
      game.loadLevel(levelId, cellX, cellY, dir, false);
      read(game, in);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      close(store);
    }
  }

  private void write(DataOutputStream out) throws IOException {
    Hero p = this.game.player;
    Assets assets = this.game.assets;
    out.writeInt(this.game.levelId);
    out.writeByte(p.flags[0]);
    out.writeByte(p.flags[1]);
    out.writeByte(p.flags[9]);
    out.writeBoolean(BattleController.riding);
    p.save(out);

    out.writeInt(p.gold);
    Assets.writeArray(out, p.experience, 1);
    out.writeInt(p.bagCount);
    out.writeInt(p.bagCapacity);
    out.writeInt(p.itemStacks.length);
    for (int i = 0; i < p.itemStacks.length; ++i) {
      Assets.writeArray(out, p.itemStacks[i], 2);
    }
    writeRows(out, p.equipSlots);
    writeBytes(out, p.itemSeen);
    writeBytes(out, p.skillSlots);
    out.writeByte(p.chapter);
    out.writeBoolean(p.hasKey);
    out.writeBoolean(p.hasMap);
    out.writeBoolean(p.hasCharm);
    out.writeBoolean(p.hasRelic);

    writeRows(out, this.game.quests);
    writeRows(out, this.game.upgrades);
    writeRows(out, this.game.scriptPhases);
    out.writeInt(this.game.defeatCount);
    out.writeInt(this.game.bossCount);
    out.writeInt(this.game.eliteCount);
    out.writeInt(this.game.totalKills);

    writeBytes(out, assets.purchased);
    writeBytes(out, assets.itemLocks);
    out.writeBoolean(assets.soundOn);
    out.writeInt(assets.soundSetting);
  }

  /**
   * Mirrors write after the level id and cell. The player comes from loadLevel, so its frames
   * and templates are already set when Unit.load runs.
   */
  private static void read(GameCanvas game, DataInputStream in) throws IOException {
    Hero p = game.player;
    Assets assets = game.assets;
    p.load(in);

    p.gold = in.readInt();
    p.experience = (int[])Assets.readArray(in, 0, 1);
    p.bagCount = in.readInt();
    p.bagCapacity = in.readInt();
    p.itemStacks = new short[in.readInt()][];
    for (int i = 0; i < p.itemStacks.length; ++i) {
      p.itemStacks[i] = (short[])Assets.readArray(in, 0, 2);
    }
    p.equipSlots = readRows(in);
    p.itemSeen = readBytes(in);
    p.skillSlots = readBytes(in);
    p.chapter = in.readByte();
    p.hasKey = in.readBoolean();
    p.hasMap = in.readBoolean();
    p.hasCharm = in.readBoolean();
    p.hasRelic = in.readBoolean();

    game.quests = readRows(in);
    game.upgrades = readRows(in);
    game.scriptPhases = readRows(in);
    game.defeatCount = in.readInt();
    game.bossCount = in.readInt();
    game.eliteCount = in.readInt();
    game.totalKills = in.readInt();

    assets.purchased = readBytes(in);
    assets.itemLocks = readBytes(in);
    assets.soundOn = in.readBoolean();
    assets.soundSetting = in.readInt();
    game.dirtyFlags |= 2;
  }

  // a byte array as its length (-1 for null) and its bytes
  private static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
    if (a == null) {
      out.writeInt(-1);
      return;
    }
    out.writeInt(a.length);
    out.write(a);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] a = new byte[length];
    in.readFully(a);
    return a;
  }

  private static void writeRows(DataOutputStream out, byte[][] rows) throws IOException {
    out.writeInt(rows.length);
    for (int i = 0; i < rows.length; ++i) {
      writeBytes(out, rows[i]);
    }
  }

  private static byte[][] readRows(DataInputStream in) throws IOException {
    byte[][] rows = new byte[in.readInt()][];
    for (int i = 0; i < rows.length; ++i) {
      rows[i] = readBytes(in);
    }
    return rows;
  }

  private static void close(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }
}
