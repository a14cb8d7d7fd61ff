/*
 * Drives the pause menu by handing keys straight to the first page in game.screens, as the game
 * thread would, and paints into an off-screen 240x320 image. Dialog boxes block the thread that
 * opens them. So answer starts a second thread that presses one key for each box while the test
 * thread waits, and assertAnswered then checks that this thread has finished. TabbedScreen.ready
 * is static and shared across tests, so a test that sets it puts it back to false.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pause menu: its tabs by keys, the shop's gold and SMS purchases, and closing after a quest. */
public class PauseMenuTest {
  /** One key to the open menu, as the game thread passes it. */
  private static void key(GameCanvas game, int code) {
    ((BasePage) game.screens.elementAt(0)).handleKey(code, 0);
  }

  /** Answers the next dialog boxes from a second thread, one key per box. */
  private static Thread answer(final GameCanvas game, final int... keys) {
    // Setting running to true lets the boxes wait for keys. Unlike Game.answer, this helper leaves
    // it true when it ends.
    game.assets.running = true;
    Thread thread = new Thread() {
      public void run() {
        Dialogs box = Dialogs.getInstance(game);
        for (int k : keys) {
          // Each key waits for a box to be open, then pauses 120 ms before the press. The key
          // counts as taken once readKey returns 0.
          Emulator.waitFor("a dialog box", () -> box.open);
          Assets.sleep(120);
          game.assets.pressKey(k);
          Emulator.waitFor("the key taken", () -> game.assets.readKey() == 0);
        }
      }
    };
    thread.start();
    return thread;
  }

  private static void assertAnswered(Thread thread) throws InterruptedException {
    // The join waits at most 2 s. A thread still alive then means some expected box never opened.
    thread.join(2000);
    assertFalse("every expected box was shown and answered", thread.isAlive());
  }

  @Test
  public void walkThroughTheTabs() throws InterruptedException {
    GameCanvas game = Game.newGame();
    game.player.itemStacks[6][2] = 2;
    game.player.hasMap = true;
    Graphics g = Image.createImage(240, 320).getGraphics();
    game.playKey(-6);
    TabbedScreen menu = (TabbedScreen) game.screens.elementAt(0);
    // For each of the seven tabs, fire enters the panel, down moves inside it, a paint runs, the
    // right soft key leaves, and down moves to the next tab.
    for (int tab = 0; tab < 7; tab++) {
      assertEquals(tab, menu.activeTab);
      key(game, -5);
      assertTrue("fire enters the panel", TabbedScreen.ready);
      key(game, -2);
      game.dirtyFlags = 1;
      game.paint(g);
      key(game, -7);
      assertFalse("the right soft key leaves the panel", TabbedScreen.ready);
      key(game, -2);
    }
    assertEquals("down from the last tab wraps to the first", 0, menu.activeTab);
    // the panels of this helper paint without failing (TabbedScreen would hide a failure)
    TabbedScreen.ready = true;
    BasePage[] panels = {new ItemsPanel(game), new StatusPanel(game), new MapPanel(game), new EquipPanel(game)};
    for (int i = 0; i < panels.length; i++) {
      // dirtyFlags is set to 1 before each paint. A panel clears it to 0 at its end when ready is
      // true, as StatusPanel does, which shows the paint ran through.
      game.dirtyFlags = 1;
      panels[i].paint(g);
      assertEquals(0, game.dirtyFlags);
    }
    TabbedScreen.ready = false;
    // With ready false, the right soft key closes the whole menu and unpauses the game.
    key(game, -7);
    assertEquals(0, game.screens.size());
    assertFalse(game.paused);
  }

  @Test
  public void anUpgradeEntrysTextIsDrawnWhole() {
    GameCanvas game = Game.newGame();
    game.upgrades[6][0] = 1;
    LevelInfoPage page = new LevelInfoPage(game);
    // entry 6: row 1, column 2
    page.handleKey(-2, 0);
    page.handleKey(-4, 0);
    page.handleKey(-4, 0);
    Image image = Image.createImage(240, 320);
    TabbedScreen.ready = true;
    // the text scrolls up 2 pixels a paint, so 60 paints bring every line into the box
    for (int i = 0; i < 60; i++) {
      page.paint(image.getGraphics());
    }
    TabbedScreen.ready = false;
    // the box holds only text between y 145 and 263
    int[] rgb = new int[240 * 118];
    image.getRGB(rgb, 0, 240, 0, 145, 240, 118);
    int left = 240;
    int right = -1;
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
        left = Math.min(left, i % 240);
        right = Math.max(right, i % 240);
      }
    }
    int widest = 0;
    // The text is wrapped at 130 pixels, as the page wraps it. The drawn span must be at least as
    // wide as the widest line, or some line was cut off.
    String[] lines = Assets.wrapText(game.upgradeText(6), 130, false, 0, true);
    for (int i = 0; i < lines.length; i++) {
      widest = Math.max(widest, Assets.font.stringWidth(lines[i]));
    }
    assertTrue("drawn " + (right - left + 1) + " of " + widest, right - left + 1 >= widest);
  }

  @Test
  public void tabsWrapAtSeven() throws InterruptedException {
    GameCanvas game = Game.newGame();
    game.playKey(-6);
    TabbedScreen menu = (TabbedScreen) game.screens.elementAt(0);
    // Up from tab 0 wraps to tab 6, and down from 6 goes back to 0.
    key(game, -1);
    assertEquals(6, menu.activeTab);
    key(game, -2);
    assertEquals(0, menu.activeTab);
  }

  @Test
  public void bagSlotsCostGold() throws InterruptedException {
    GameCanvas game = Game.newGame();
    game.player.gold = 20000;
    int capacity = game.player.bagCapacity;
    // The -7 key opens the menu on the shop, and five downs reach the bag-slot entry. Two boxes
    // each take fire.
    game.playKey(-7);
    for (int i = 0; i < 5; i++) {
      key(game, -2);
    }
    Thread thread = answer(game, -5, -5);
    key(game, -5);
    assertAnswered(thread);
    // The numbers give the price and the gift: 20000 - 15000 = 5000 gold, and 14 more slots. A
    // second try with 5000 gold is refused.
    assertEquals(5000, game.player.gold);
    assertEquals(capacity + 14, game.player.bagCapacity);
    thread = answer(game, -5, -5);
    key(game, -5);
    assertAnswered(thread);
    assertEquals("not enough gold: nothing taken", 5000, game.player.gold);
    assertEquals("and nothing given", capacity + 14, game.player.bagCapacity);
  }

  @Test
  public void theChestStaysLockedWithoutGold() throws InterruptedException {
    GameCanvas game = Game.newGame();
    game.player.gold = 100;
    game.playKey(-7);
    // Eight downs reach the chest unlock, which needs far more than 100 gold, so purchased[4]
    // stays 0.
    for (int i = 0; i < 8; i++) {
      key(game, -2);
    }
    Thread thread = answer(game, -5, -5);
    key(game, -5);
    assertAnswered(thread);
    assertEquals(100, game.player.gold);
    assertEquals(0, game.assets.purchased[4]);
  }

  @Test
  public void theBoughtUnlockOpensTheChestOnce() throws InterruptedException {
    GameCanvas game = Game.newGame();
    // beside the chest in the house, walking into it
    game.battle.handleCommand(1, 0, (byte) 8, (byte) 5);
    game.keyPressed(-3);
    // this helper ends with running false, so that a box after the answered one closes at once
    Thread thread = Game.answer(game, new StringBuffer(), -5);
    Game.frames(game, 20);
    assertAnswered(thread);
    assertEquals("locked: the hint, and nothing given", 0, game.player.gold);
    game.keyReleased(-3);
    game.player.gold = 15000;
    game.playKey(-7);
    for (int i = 0; i < 8; i++) {
      key(game, -2);
    }
    // The unlock is paid with 15000 gold and takes three boxes, which sets purchased[4] to 1.
    thread = answer(game, -5, -5, -5);
    key(game, -5);
    assertAnswered(thread);
    assertEquals(1, game.assets.purchased[4]);
    // The first right soft key leaves the panel and the second closes the menu, before the player
    // walks into the chest again.
    key(game, -7);
    key(game, -7);
    game.keyPressed(-3);
    thread = Game.answer(game, new StringBuffer(), -5);
    Game.frames(game, 40);
    assertAnswered(thread);
    // The unlock took all 15000 gold and left 0, so the 500 comes from the chest alone.
    assertEquals("opened once: the chest's gold", 500, game.player.gold);
  }

  @Test
  public void anUnpaidSmsGrantsNothing() throws InterruptedException {
    GameCanvas game = Game.newGame();
    // With billing reporting unpaid, the first shop entry's single box ends with nothing granted.
    billing.SmsBilling.setPaid(false);
    game.playKey(-7);
    Thread thread = answer(game, -5);
    key(game, -5);
    assertAnswered(thread);
    assertEquals(0, game.assets.purchased[0]);
  }

  @Test
  public void closingAfterAnAcceptedQuestEndsTheWait() throws InterruptedException {
    GameCanvas game = Game.newGame();
    // quest 0 offered, as BattleController does before it waits for pendingQuest to be -1 again
    game.currentQuest = 0;
    TabbedScreen.savedTab = 3;
    game.screens.addElement(new TabbedScreen(game));
    // Fire on tab 3 accepts quest 0. It sets quests[0][0] to 1 and pendingQuest to 0, and moves
    // the menu to tab 4.
    key(game, -5);
    assertEquals(1, game.quests[0][0]);
    assertEquals(0, game.pendingQuest);
    assertEquals(4, ((TabbedScreen) game.screens.elementAt(0)).activeTab);
    // One right soft key leaves the panel. The second closes the menu and sets pendingQuest back
    // to -1.
    key(game, -7);
    key(game, -7);
    assertEquals(-1, game.pendingQuest);
    assertEquals(0, game.screens.size());
  }
}
