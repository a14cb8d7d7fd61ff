package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Starts CatMID in the emulator and checks that the title menu is shown and answers the keys. */
public class StartTest {
  @Test
  public void titleMenuAnswersUpAndDown() {
    Emulator.start();
    Assets assets = CatMID.canvas.assets;
    Emulator.waitFor("the title menu (screenId 4)", () -> assets.screenId == 4);
    assertEquals("New game is selected first", 0, assets.menuIndex);
    Emulator.press(-2);
    Emulator.waitFor("down to move the selection", () -> assets.menuIndex != 0);
    Emulator.press(-1);
    Emulator.waitFor("up to move it back to New game", () -> assets.menuIndex == 0);
    assertEquals(4, assets.screenId);
  }
}
