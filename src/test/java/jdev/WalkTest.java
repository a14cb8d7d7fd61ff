package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game loads level 0; held arrows walk the player, walls and units stop it, the view follows. */
public class WalkTest {
  @Test
  public void newGameWalksUntilTheWalls() {
    GameCanvas game = Game.newGame();
    Hero player = game.player;
    assertEquals(0, game.levelId);
    assertEquals(26, player.flags[1]);
    game.keyPressed(-1);
    Game.frames(game, 120);
    game.keyReleased(-1);
    Game.frames(game, 2);
    // up the road to row 1, under the wall of row 0; the view scrolled up to the top
    assertEquals(1, player.flags[1]);
    assertEquals(0, game.viewport[7]);
    assertEquals(0, player.flags[10]);
    game.keyPressed(52);
    Game.frames(game, 120);
    // left along row 1 up to the wall of column 0
    assertEquals(1, player.flags[0]);
  }

  @Test
  public void aUnitBlocksTheWay() {
    GameCanvas game = Game.newGame();
    Unit elder = (Unit) game.npcs.elementAt(0);
    game.battle.handleCommand(1, 0, elder.flags[0], (byte) (elder.flags[1] + 3));
    game.keyPressed(-1);
    Game.frames(game, 40);
    assertEquals(elder.flags[1] + 1, game.player.flags[1]);
  }
}
