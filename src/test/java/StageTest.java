/*
 * Ends stages by setting the eaten count to 244, the full count of a fresh maze, and checks the
 * next stage's setup and the intermission that follows stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest extends Playing {
  private int property(String name) {
    return Integer.parseInt(game.getAppProperty(name));
  }

  @Test
  public void clearedStageRebuildsTheMazeAndTakesTheNextRow() {
    Host.press(game, "中断");
    for (int i = 0; i < game.maze.length; i++) {
      // Masking with 240 clears each cell's kind in the low four bits and keeps its flags.
      game.maze[i] &= 240;
    }
    game.vars[4] = 244;
    Host.press(game, "再開");
    Host.waitFor("the next stage", () -> game.vars[25] == 1 && game.vars[1] == 24);
    // The rebuilt maze again holds all 244 edible tiles.
    assertEquals(244, Host.edibleTiles(game));
    assertSame(game.levelParams[1], game.canvas.levelRow);
    assertEquals(0, game.vars[76]);
  }

  @Test
  public void intermissionTakesThePauseKeyAwayUntilPlayResumes() {
    Host.press(game, "中断");
    game.vars[25] = 1;
    game.vars[4] = 244;
    Host.press(game, "再開");
    Host.waitFor("the intermission", () -> game.vars[3] == 6);
    assertFalse(Host.shows(game, "中断"));
    // During the intermission vars[86] takes the NAMCO-CBWT descriptor value, and it takes
    // NAMCO-WAIT once play returns.
    assertEquals(property("NAMCO-CBWT"), game.vars[86]);
    Host.waitFor("play on the next stage", () -> game.vars[3] == 2 && game.vars[1] == 24);
    assertTrue(Host.shows(game, "中断"));
    assertEquals(property("NAMCO-WAIT"), game.vars[86]);
    assertEquals(2, game.vars[25]);
    assertSame(game.levelParams[2], game.canvas.levelRow);
  }
}
