/*
 * Runs level scripts through game.interpreter.execute with hand-built words, and also through a
 * talk with the elder as play runs it. A word packs the trigger in bits 28-31, the phase in 24-27,
 * the command in 20-23 and the operands in 0-19. Each execute call gives a trigger and a phase,
 * and the tests check which words run. Dialog boxes block, so Game.answer presses their keys from
 * a second thread and records each box's portrait and speaker.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level scripts through ScriptInterpreter as the game runs them, and the rules of their words. */
public class ScriptTest {
  /** A script word: trigger, phase, command and operands. */
  static int word(int trigger, int phase, int command, int operands) {
    // For example, word(4, 2, 7, 0) is 0x42700000. The operands must fit in 20 bits or they spill
    // into the command.
    return trigger << 28 | phase << 24 | command << 20 | operands;
  }

  /** Command 7, mode 1: gold + delta. */
  static int gold(int trigger, int phase, int delta) {
    // The mode bit is 14 and the delta is offset by 8000. So gold(4, 0, 1) carries 16384 | 8001 in
    // its operands.
    return word(trigger, phase, 7, 1 << 14 | delta + 8000);
  }

  @Test
  public void theElderOffersTheQuestThatIsAccepted() throws Exception {
    GameCanvas game = Game.newGame();
    Unit elder = (Unit) game.npcs.elementAt(0);
    // The player is placed one cell below the elder. Holding up for three frames walks into the
    // elder and starts the talk.
    game.battle.handleCommand(1, 0, elder.flags[0], (byte) (elder.flags[1] + 1));
    StringBuffer seen = new StringBuffer();
    // three lines, the first choice, accept the quest, leave the page and the menu, two lines
    Thread answers = Game.answer(game, seen, -5, -5, -5, -5, -5, -7, -7, -5, -5);
    game.keyPressed(-1);
    Game.frames(game, 3);
    game.keyReleased(-1);
    answers.join();
    assertTrue(seen.toString(), seen.toString().startsWith("1Tr\u01b0\u1edfng l\u00e0ng|1Tr\u01b0\u1edfng l\u00e0ng|1M\u00e8o Hi\u1ec7p|"));
    assertEquals("accepted", 1, game.quests[0][0]);
    assertEquals(-1, game.pendingQuest);
    assertEquals("the coat was given", 1, game.player.itemStacks[1][2]);
    assertTrue("and the map", game.player.hasMap);
    assertEquals("the meadow's moment is armed", 1, game.modeValue(1, 0, 0, false));
  }

  @Test
  public void wordsRunForTheirTriggerAndPhase() {
    GameCanvas game = Game.newGame();
    int[] script = {gold(4, 0, 1), gold(4, 2, 10), gold(3, 0, 100)};
    // With trigger 4, phase 1 runs only the phase-0 word and adds 1. Phase 2 runs it again along
    // with the phase-2 word, adding 1 + 10 for 12. The trigger-3 word never runs.
    game.interpreter.execute(script, 4, 1, 0, null, null);
    assertEquals(1, game.player.gold);
    game.interpreter.execute(script, 4, 2, 0, null, null);
    assertEquals(12, game.player.gold);
    game.interpreter.execute(script, 4, 7, 0, null, null);
    assertEquals("phase 7 runs nothing", 12, game.player.gold);
  }

  @Test
  public void portraitSpeakerAndPanPrefixes() throws Exception {
    GameCanvas game = Game.newGame();
    game.loadLevel(1, 14, 1, 0, false);
    Unit tiger = (Unit) game.npcs.elementAt(5);
    StringBuffer seen = new StringBuffer();
    Thread answers = Game.answer(game, seen, -5);
    // Command 0 with operand bit 10 shows string 0. As the asserts show, its prefixes give
    // portrait 3, the speaker before the colon, and a camera pan to the tiger's position.
    game.interpreter.execute(new int[] {word(4, 0, 0, 1 << 10)}, 4, 1, 0, new String[] {"@031$05H\u1ed5:Grr"}, null);
    answers.join();
    assertEquals("3H\u1ed5|", seen.toString());
    assertEquals(tiger.stats[0], game.cameraX);
    assertEquals(tiger.stats[1], game.cameraY);
  }

  @Test
  public void yesAndNoBranches() throws Exception {
    GameCanvas game = Game.newGame();
    // Command 11 asks yes or no. Trigger-9 words run on yes and add 1, and trigger-10 words run on
    // no and add 2. So fire and then the right soft key give 1 and then 3.
    int[] script = {word(4, 0, 11, 0), gold(9, 0, 1), gold(10, 0, 2)};
    Thread answers = Game.answer(game, new StringBuffer(), -5, -7);
    game.interpreter.execute(script, 4, 1, 0, new String[] {"?"}, null);
    assertEquals("yes", 1, game.player.gold);
    game.interpreter.execute(script, 4, 1, 0, new String[] {"?"}, null);
    answers.join();
    assertEquals("no", 3, game.player.gold);
  }
}
