/*
 * Checks two Hero rules on the player of a fresh New game. addItem refuses a gift that would push
 * bagCount past bagCapacity, and leaves the stack and the count as they were. addExperience raises
 * one level when the threshold is reached, resets experience, and raises max HP and gold.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's bag and experience. */
public class HeroTest {
  @Test
  public void theBagRefusesPastItsCapacity() {
    Hero player = Game.newGame().player;
    // This leaves one free slot, so the first add fills it and bagCount ends equal to bagCapacity.
    player.bagCapacity = player.bagCount + 1;
    assertTrue(player.addItem(3, 6, 1, true));
    assertEquals(player.bagCapacity, player.bagCount);
    assertFalse(player.addItem(4, 6, 1, true));
    assertEquals(0, player.itemStacks[4][2]);
    assertEquals(player.bagCapacity, player.bagCount);
    // a gift of two with one slot free is refused whole
    player.bagCapacity++;
    assertFalse(player.addItem(5, 6, 2, true));
    assertEquals(0, player.itemStacks[5][2]);
    assertEquals(player.bagCapacity - 1, player.bagCount);
  }

  @Test
  public void reachingTheThresholdRaisesALevel() {
    Hero player = Game.newGame().player;
    int level = player.flags[5];
    int maxHp = player.hitPoints[1];
    int gold = player.gold;
    int threshold = player.experience[1];
    // The player is left one short of the threshold. For example, with a threshold of 100 and 0
    // gained this adds 99, and the level must stay the same.
    player.addExperience(threshold - 1 - player.experience[0], true);
    assertEquals(level, player.flags[5]);
    player.addExperience(1, true);
    assertEquals(level + 1, player.flags[5]);
    assertEquals(0, player.experience[0]);
    assertEquals((level + 1) * 100, player.experience[1]);
    assertEquals(maxHp + 10, player.hitPoints[1]);
    assertEquals(player.hitPoints[1], player.hitPoints[0]);
    assertEquals(gold + 10, player.gold);
  }
}
