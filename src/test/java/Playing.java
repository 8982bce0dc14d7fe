import org.junit.Before;

/** A test of a game launched with a fresh record store and started from the title. */
public abstract class Playing extends Launched {
  @Before
  public void play() {
    game = Host.launch(true);
    Host.play(game);
  }
}
