/*
 * Launches, starts play, then ends the game through the host's destroyApp during play.
 */
import org.junit.Test;

public class ExitTest {
  @Test
  public void hostDestroyEndsTheGameLoopDuringPlay() throws Exception {
    Pacman game = Host.launch(true);
    Host.play(game);
    Host.exit(game);
  }
}
