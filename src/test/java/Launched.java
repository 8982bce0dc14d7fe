import org.junit.After;

/** A test of a game it launches, which the host ends after the test. */
public abstract class Launched {
  protected Pacman game;

  @After
  public void exit() throws Exception {
    Host.exit(game);
  }
}
