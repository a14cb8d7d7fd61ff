package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighting on level 1: strikes kill a monster, which drops loot that the player picks up. */
public class FightTest {
  /** Strikes toward the unit until it is dead; returns the frames it took. */
  static int fight(GameCanvas game, Unit monster) {
    Hero player = game.player;
    byte[] dirs = new byte[5];
    int frames = 0;
    while (monster.hitPoints[0] > 0 && frames < 1000) {
      if (player.flags[10] == 0) {
        player.chooseDirection(dirs, monster.stats[0], monster.stats[1]);
        player.setAction(dirs[0], dirs[0], 0);
        game.playKey(-5);
      }
      player.hitPoints[0] = player.hitPoints[1];
      game.step();
      frames++;
    }
    return frames;
  }

  @Test
  public void aKilledMonsterDropsLootThatIsPickedUp() {
    GameCanvas game = Game.newGame();
    game.loadLevel(1, 6, 6, 0, false);
    Hero player = game.player;
    Unit wolf = (Unit) game.npcs.elementAt(0);
    // every roll of the drop table gives something
    wolf.flags[16] = wolf.flags[18] = wolf.flags[19] = 7;
    assertTrue(fight(game, wolf) < 1000);
    Game.frames(game, 30);
    assertTrue("the wolf is gone", wolf.flags[7] < 0);
    assertEquals(40, player.experience[0]);
    assertEquals(1, game.totalKills);
    assertEquals(1, game.battle.pending.size());
    short[] drop = (short[]) game.battle.pending.elementAt(0);
    // stepping on the drop's cell picks it up
    game.battle.handleCommand(1, 0, wolf.flags[0], wolf.flags[1]);
    int gold = player.gold;
    game.step();
    assertEquals(0, game.battle.pending.size());
    assertTrue(drop[3] == 4 ? player.gold == gold + drop[0] : player.itemStacks[drop[0]][2] == 1);
  }

  @Test
  public void skillsHitThroughAttacksAndEffects() {
    GameCanvas game = Game.newGame();
    game.loadLevel(1, 14, 15, 0, false);
    Hero player = game.player;
    Unit tiger = (Unit) game.npcs.elementAt(5);
    // the fireball of the second skill slot flies down to the boss two cells away
    game.playKey(51);
    assertEquals(6, player.flags[10]);
    int hp = tiger.hitPoints[0];
    Game.frames(game, 20);
    assertTrue(tiger.hitPoints[0] < hp);
    assertTrue("the boss panel is up", player.alertTimer > 0 && player.alertText.length() > 0);
    assertEquals(50, player.stats[4]);
  }

  @Test
  public void theFireballEndsAtItsRange() {
    GameCanvas game = Game.newGame();
    // facing right along the top row, with thirteen open cells before the wall
    game.loadLevel(1, 15, 1, 1, false);
    game.playKey(51);
    Game.frames(game, 60);
    Effect fireball = null;
    for (int i = 0; i < game.battle.effectPool.size(); i++) {
      Effect effect = (Effect) game.battle.effectPool.elementAt(i);
      if (effect.params[4] == 22) {
        fireball = effect;
      }
    }
    assertEquals(-1, fireball.params[3]);
    // its range is 72 pixels, about four and a half cells
    assertTrue(fireball.stats[0] < 16 * 15 + 8 + 100);
  }

  /** One strike of the player on the unit below it; returns the damage entry {damage, life, scale}. */
  static short[] strike(GameCanvas game, Unit target) {
    target.floatingTexts.removeAllElements();
    // facing away from the player, the unit cannot turn the strike aside
    target.setAction(0, 0, 0);
    game.player.setAction(0, 0, 0);
    game.playKey(-5);
    for (int i = 0; i < 20 && target.floatingTexts.size() == 0; i++) {
      game.step();
    }
    return (short[]) target.floatingTexts.elementAt(0);
  }

  @Test
  public void armourCutsTheDamageAndCriticalsDoubleIt() {
    GameCanvas game = Game.newGame();
    game.loadLevel(1, 6, 6, 0, false);
    Hero player = game.player;
    Unit wolf = (Unit) game.npcs.elementAt(0);
    wolf.effectTimers[9] = 100;
    wolf.hitPoints[0] = 1000;
    wolf.stats[12] = 50;
    // weapon 20, attribute 0: rolls 10..30, half of it through the armour
    player.stats[21] = 20;
    player.stats[7] = 0;
    player.stats[8] = 0;
    short[] hit = strike(game, wolf);
    assertEquals(10, hit[2]);
    assertTrue(hit[0] >= 5 && hit[0] <= 15);
    player.effectTimers[0] = 100;
    hit = strike(game, wolf);
    assertEquals(20, hit[2]);
    assertTrue(hit[0] >= 10 && hit[0] <= 30);
    // stage 139: a roll of 200, halved by the armour, times 200 and doubled by the critical passes
    // 32767; it ends at the 9999 cap, not wrapped to 0
    game.levelId = 139;
    player.stats[7] = 600;
    player.stats[21] = 0;
    assertEquals(9999, strike(game, wolf)[0]);
  }

  @Test
  public void thePlayersDeathEndsOnTheTitleMenu() {
    GameCanvas game = Game.newGame();
    // a wolf stands below the player, which has one hit point left
    game.loadLevel(1, 6, 6, 0, false);
    game.player.hitPoints[0] = 1;
    for (int i = 0; i < 400 && game.player != null; i++) {
      game.step();
    }
    assertEquals(4, game.assets.screenId);
    assertTrue(game.player == null && game.renderer == null);
    // and a new game starts again from there
    game.menuKey(-5);
    assertEquals(0, game.levelId);
    Game.frames(game, 5);
    assertEquals(game.player.hitPoints[1], game.player.hitPoints[0]);
  }
}
