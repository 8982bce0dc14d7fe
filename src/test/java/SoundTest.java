/*
 * Switches the sound with the star key, checks that the stored setting survives a relaunch, and
 * reads the Sound stub's printed lines to see play stay silent and then make sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class SoundTest extends Launched {
  /**
   * Kept so that restoreOutput can undo the capture below even when the test fails.
   */
  private final PrintStream out = System.out;

  @After
  public void restoreOutput() {
    System.setOut(out);
  }

  @Test
  public void starSwitchesTheSoundSavesItAndTheNextLaunchKeepsIt() throws Exception {
    game = Host.launch(true);
    game.canvas.keyPressed(Canvas.KEY_STAR);
    assertEquals(1, game.vars[40]);
    assertEquals(1, Host.record()[2]);
    Host.exit(game);
    game = Host.launch(false);
    assertEquals(1, game.vars[40]);
    ByteArrayOutputStream sounds = new ByteArrayOutputStream();
    // With autoflush, each printed Sound line reaches the buffer at once.
    System.setOut(new PrintStream(sounds, true));
    Host.play(game);
    assertFalse(sounds.toString().contains("Sound"));
    game.canvas.keyPressed(Canvas.KEY_STAR);
    assertEquals(2, Host.record()[2]);
    Host.waitFor("a sound", () -> sounds.toString().contains("Sound"));
  }
}
