/*
 * Checks eating, power tiles, the item and lives, partly in live play and partly with the game
 * paused and movePacman, moveGhosts and checkCollisions called directly, so the loop moves nothing
 * between the setup and the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest extends Playing {
  /** Sets the player at (x, y) heading dir, with the next movePacman call due to step. */
  private void put(int x, int y, int dir) {
    game.vars[16] = x;
    game.vars[17] = y;
    game.vars[20] = dir;
    game.wantDir = dir;
    game.vars[35] = 32;
  }

  @Test
  public void joystickTurnsThePlayerWhoEatsTheTilesHePasses() {
    assertTrue(Host.shows(game, "中断"));
    assertFalse(Host.shows(game, "開始"));
    Host.hold(game, Canvas.RIGHT, "a turn to +x", () -> game.vars[20] == 0);
    // Column 15 spans x 120 to 127, so x 128 is past it.
    Host.waitFor("the player past column 15", () -> game.vars[16] >= 128);
    Host.press(game, "中断");
    // Column 15 of row 23 was kind 1 with flag 32; the flag stays.
    assertEquals(32, game.maze[23 * 30 + 15]);
    assertTrue(game.vars[4] > 0);
    // Each tile eaten in this run scores 1, so the score equals the eaten count in vars[4].
    assertEquals(game.vars[4], game.vars[11]);
  }

  @Test
  public void powerTileMakesGhostsEdibleAndEachCatchDoublesItsScore() {
    Host.press(game, "中断");
    int score = game.vars[11];
    // Tile (1, 3) is a kind-2 corner; the step onto it adds 5 and sets every ghost's kind-2 flag.
    put(1 * 8 + 4, 3 * 8 + 4, 1);
    game.canvas.movePacman();
    assertEquals(score + 5, game.vars[11]);
    for (int[] gh : game.ghosts) {
      assertEquals(1, gh[9]);
    }
    // Ghost 0, outside the start area, turns edible at its next step.
    game.ghosts[0][13] = 31;
    game.canvas.moveGhosts();
    assertEquals(2, game.ghosts[0][7]);
    for (int g = 0; g < 2; g++) {
      int[] gh = Host.ghostOnPlayer(game, g, 2, 0, 0);
      // vars[13] is cleared each round so that the second catch also scores; the two catches add
      // 20, then 40.
      game.vars[13] = 0;
      game.canvas.checkCollisions();
      assertEquals(0, gh[7]);
    }
    assertEquals(score + 5 + 20 + 40, game.vars[11]);
  }

  @Test
  public void itemAppearsAt70And170TilesAndIsTakenAtItsPlace() {
    Host.press(game, "中断");
    game.vars[4] = 69;
    put(6 * 8 + 4, 5 * 8 + 4, 0);
    game.canvas.movePacman();
    // The tile eaten on this step brings the count to 70, which sets vars[88] to 2 and vars[24] to
    // 10000.
    assertEquals(2, game.vars[88]);
    assertEquals(10000, game.vars[24]);
    game.vars[88] = 0;
    game.vars[4] = 169;
    put(9 * 8 + 4, 5 * 8 + 4, 0);
    game.canvas.movePacman();
    assertEquals(2, game.vars[88]);
    int score = game.vars[11];
    // One step in +x takes x from 107 to 108, where the item is taken for levelParams[0][5] times
    // 10.
    put(107, 140, 0);
    game.canvas.movePacman();
    assertEquals(108, game.vars[16]);
    assertEquals(1, game.vars[88]);
    assertEquals(score + game.levelParams[0][5] * 10, game.vars[11]);
  }

  @Test
  public void touchingANormalGhostCostsALifeAndTheThirdLossEndsTheGame() {
    for (int spare = 2; spare >= 0; spare--) {
      final int left = spare - 1;
      // vars[28] counts the spare lives down 2, 1, 0, and each contact sets vars[1] to 13.
      assertEquals(spare, game.vars[28]);
      Host.press(game, "中断");
      Host.ghostOnPlayer(game, 0, 1, 0, 0);
      game.canvas.checkCollisions();
      assertEquals(13, game.vars[1]);
      Host.press(game, "再開");
      if (left >= 0) {
        Host.waitFor("play after a loss", () -> game.vars[1] == 24 && game.vars[28] == left);
      }
    }
    // After the third contact no spare is left, so the game returns to the title.
    Host.waitForTitle(game);
    assertTrue(Host.shows(game, "開始"));
    assertFalse(Host.shows(game, "中断"));
  }
}
