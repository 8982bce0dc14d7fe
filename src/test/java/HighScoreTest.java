/*
 * Sets a score of 300, stage 3 and no spare lives while paused, lets one ghost contact end the
 * game, then checks the stored record and that the next launch reloads it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends Launched {
  @Test
  public void gameOverStoresTheHighScoreWithItsStageAndTheNextLaunchShowsIt() throws Exception {
    game = Host.launch(true);
    Host.play(game);
    Host.press(game, "中断");
    game.vars[11] = 300;
    game.vars[52] = 1;
    game.vars[25] = 3;
    game.vars[28] = 0;
    Host.ghostOnPlayer(game, 0, 1, 0, 0);
    game.canvas.checkCollisions();
    Host.press(game, "再開");
    Host.waitForTitle(game);
    byte[] record = Host.record();
    // The score is stored big-endian in bytes 7 and 8, so 300 is stored as 1 and 44.
    assertEquals(300, (record[7] & 0xff) << 8 | record[8] & 0xff);
    assertEquals(3, record[10]);
    Host.exit(game);
    game = Host.launch(false);
    assertEquals(300, game.vars[47]);
    assertEquals(3, game.vars[95]);
  }
}
