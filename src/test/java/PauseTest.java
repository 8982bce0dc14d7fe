/*
 * Checks that a pause, from the 中断 key or from the host's pauseApp, stops play, and that 再開
 * resumes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends Playing {
  /**
   * Snapshots the player's position, vars[32], vars[29] and ghost 0's position; equal snapshots
   * taken 300 ms apart mean nothing advanced.
   */
  private int[] motion() {
    return new int[] {game.vars[16], game.vars[17], game.vars[32], game.vars[29],
      game.ghosts[0][0], game.ghosts[0][1]};
  }

  @Test
  public void pauseFreezesPlayAndTimersUntilResume() throws Exception {
    Host.press(game, "中断");
    assertEquals(4, game.vars[3]);
    assertFalse(Host.shows(game, "中断"));
    int[] frozen = motion();
    Thread.sleep(300);
    assertArrayEquals(frozen, motion());
    Host.press(game, "再開");
    assertEquals(2, game.vars[3]);
    assertTrue(Host.shows(game, "中断"));
    // vars[32] rising past its frozen value shows that the clock runs again.
    Host.waitFor("the play clock", () -> game.vars[32] > frozen[2]);
  }

  @Test
  public void hostPauseDuringPlayLeavesTheGamePausedWithResumeOffered() throws Exception {
    Host.host(game).pauseApp();
    Host.host(game).startApp();
    // After the host's pause and restart the game stays in mode 4, the same mode the 中断 key sets.
    assertEquals(4, game.vars[3]);
    assertTrue(Host.shows(game, "再開"));
    assertFalse(Host.shows(game, "中断"));
    assertFalse(Host.shows(game, "開始"));
    Host.press(game, "再開");
    assertEquals(2, game.vars[3]);
  }
}
