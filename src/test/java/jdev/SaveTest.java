/*
 * Saves a game and loads it back through the record store. A level-1 game with gold, items and a
 * quest state is saved by Scene.execute. A second GameCanvas then picks Continue on its title menu
 * and must get the same values in a new Hero. The emulator's RMS is in memory and lives as long as
 * the JVM, so each test deletes the save first to start clean.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** The save (Scene) and the title menu's Continue (Scene.load). */
public class SaveTest {
  static void deleteSave() throws Exception {
    try {
      // deleteRecordStore throws RecordStoreNotFoundException when no store exists yet, which is
      // already the wanted state.
      RecordStore.deleteRecordStore(Scene.STORE);
    } catch (RecordStoreNotFoundException e) {
      // no save yet
    }
  }

  @Test
  public void continueLoadsWhatWasSaved() throws Exception {
    GameCanvas game = Game.newGame();
    deleteSave();
    game.loadLevel(1, 14, 1, 0, false);
    Hero player = game.player;
    player.gold = 1234;
    assertTrue(player.addItem(6, 5, 2, true));
    assertTrue(player.addItem(0, 0, 1, true));
    int bagCount = player.bagCount;
    game.quests[3][0] = 2;
    new Scene(game).execute();

    // a new game at the title screen: Continue (second entry) loads the save
    GameCanvas next = new GameCanvas(null, new Assets());
    next.menuKey(-2);
    next.menuKey(-5);
    assertTrue(next.assets.inGame);
    Hero loaded = next.player;
    // This must be a different Hero object, because load sets player to null and loadLevel creates
    // a new one.
    assertTrue(loaded != player);
    assertEquals(1, next.levelId);
    assertEquals(14, loaded.flags[0]);
    assertEquals(1, loaded.flags[1]);
    assertEquals(1234, loaded.gold);
    assertEquals(2, loaded.itemStacks[6][2]);
    assertEquals(1, loaded.itemStacks[0][2]);
    assertEquals(bagCount, loaded.bagCount);
    assertEquals(2, next.quests[3][0]);
    assertEquals(player.hitPoints[1], loaded.hitPoints[1]);
    Game.frames(next, 5);
    assertEquals(1, next.levelId);
  }

  @Test
  public void continueWithoutASaveLoadsNothing() throws Exception {
    GameCanvas game = Game.newGame();
    deleteSave();
    // With no store, openRecordStore with create false fails, and load returns false without
    // loading any level.
    assertFalse(Scene.load(game));
    assertEquals(0, game.levelId);
  }
}
