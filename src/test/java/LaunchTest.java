/*
 * Checks what a first launch on an emptied store leaves: the loading text, two preset values, the
 * title's soft keys, and an 11-byte record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class LaunchTest extends Launched {
  @Test
  public void firstLaunchLoadsShowsTheTitleAndCreatesTheRecord() throws Exception {
    game = Host.launch(true);
    assertEquals("お待ちください", game.loadingText);
    assertEquals(480, game.vars[59]);
    assertEquals(234, game.vars[60]);
    assertTrue(Host.shows(game, "開始"));
    assertTrue(Host.shows(game, "ヘルプ"));
    Calendar now = Calendar.getInstance();
    byte[] expected = new byte[11];
    expected[0] = (byte) (now.get(Calendar.YEAR) % 100);
    // Calendar months count from zero, so January is stored as 0.
    expected[1] = (byte) now.get(Calendar.MONTH);
    // Byte 2 is the sound setting, which vars[40] mirrors.
    expected[2] = 2;
    expected[3] = 89;
    assertArrayEquals(expected, Host.record());
    assertEquals(2, game.vars[40]);
  }
}
