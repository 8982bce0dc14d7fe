import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a paused game, where the loop advances nothing. */
public class RulesTest {
  private static Pacman game;

  private static Pacman.GameCanvas canvas;

  @BeforeClass
  public static void pausedGame() {
    game = Host.launch(true);
    canvas = game.canvas;
    Host.play(game);
    Host.press(game, "中断");
  }

  @AfterClass
  public static void exit() throws Exception {
    Host.exit(game);
  }

  @Before
  public void freshStage() {
    canvas.buildMaze();
    canvas.levelRow = game.levelParams[0];
    game.vars[1] = 24;
    game.vars[13] = 0;
    game.vars[43] = 0;
  }

  private static int centre(int tile) {
    return tile * 8 + 4;
  }

  private static int chooseDir(int col, int row, int targetCol, int targetRow, int cur) {
    int x = centre(col);
    int y = centre(row);
    return canvas.chooseDir(x, y, targetCol * 8, targetRow * 8, cur, canvas.tileAt(x, y));
  }

  @Test
  public void chooseDirNeverReversesAvoidsWallsHonoursFlag32AndBreaksTiesLate() {
    // From (6, 5) heading +x toward (0, 7): reversing would be nearest, so down wins.
    assertEquals(1, chooseDir(6, 5, 0, 7, 0));
    // From (3, 5) toward (3, 0): the wall above leaves +x.
    assertEquals(0, chooseDir(3, 5, 3, 0, 0));
    // (12, 11) carries flag 32, so the open tile above is barred.
    assertEquals(0, chooseDir(12, 11, 12, 0, 0));
    // From (6, 5) toward itself, +x, +y and -y all score 1: the later direction wins.
    assertEquals(3, chooseDir(6, 5, 6, 5, 0));
  }

  @Test
  public void tileAtWrapsColumnsBothWays() {
    game.maze[14 * 30] = 7;
    game.maze[14 * 30 + 29] = 9;
    assertEquals(7, canvas.tileAt(240, centre(14)));
    assertEquals(9, canvas.tileAt(-1, centre(14)));
    assertEquals(7, canvas.tileAt(centre(29), centre(14), 0));
    assertEquals(9, canvas.tileAt(centre(0), centre(14), 2));
  }

  @Test
  public void startAreaGhostsNeverCollideAndAFlaggedGhostIsEdible() {
    Host.ghostOnPlayer(game, 0, 1, 0, 1);
    canvas.checkCollisions();
    assertEquals(24, game.vars[1]);
    assertEquals(0, game.vars[43]);
    int score = game.vars[11];
    game.vars[30] = 1;
    int[] gh = Host.ghostOnPlayer(game, 0, 1, 1, 0);
    canvas.checkCollisions();
    assertEquals(24, game.vars[1]);
    assertEquals(score + 40, game.vars[11]);
    assertEquals(11, gh[8]);
  }

  private void frames(int n) {
    int end = game.vars[6] + n;
    Host.waitFor(n + " frames", () -> game.vars[6] >= end);
  }

  @Test
  public void extraLifeComesAtAStored1000OnceAGame() {
    game.vars[28] = 2;
    game.vars[37] = 0;
    game.vars[11] = 999;
    frames(3);
    assertEquals(2, game.vars[28]);
    game.vars[11] = 1000;
    frames(3);
    assertEquals(3, game.vars[28]);
    game.vars[11] = 2000;
    frames(3);
    assertEquals(3, game.vars[28]);
  }

  /**
   * Runs the loop's update once in play, with the loop held on the canvas lock so the paused game
   * stays paused around it, and with the eat freeze held, so nothing moves and no tile is eaten.
   */
  private void update() throws InterruptedException {
    game.vars[13] = 1;
    game.vars[85] = 1000;
    synchronized (canvas) {
      Thread.sleep(50);
      game.vars[3] = 2;
      canvas.update();
      game.vars[3] = 4;
    }
    game.vars[13] = 0;
  }

  private void releaseFrom(int lossFlag, int released, int eaten, int idleMs) throws Exception {
    game.vars[38] = lossFlag;
    game.vars[12] = released;
    game.vars[5] = eaten;
    game.vars[29] = idleMs;
    update();
  }

  @Test
  public void ghostsLeaveByTilesEatenOrIdleTime() throws Exception {
    // Stage 0 uses tables[0] = {0, 30, 60, 0}: the second ghost waits for 30 tiles.
    releaseFrom(0, 1, 29, 0);
    assertEquals(1, game.vars[12]);
    releaseFrom(0, 1, 30, 0);
    assertEquals(2, game.vars[12]);
    assertEquals(1, game.ghosts[2][11]);
    // After a loss tables[14] = {7, 17, 32, 0} applies.
    releaseFrom(2, 0, 6, 0);
    assertEquals(0, game.vars[12]);
    releaseFrom(2, 0, 7, 0);
    assertEquals(1, game.vars[12]);
    // Idle time: 4000 ms on stages 0 and 1, 3000 ms from stage 2.
    game.vars[25] = 0;
    releaseFrom(0, 1, 0, 3999);
    assertEquals(1, game.vars[12]);
    releaseFrom(0, 1, 0, 4000);
    assertEquals(2, game.vars[12]);
    game.vars[25] = 2;
    releaseFrom(0, 1, 0, 3000);
    assertEquals(2, game.vars[12]);
    game.vars[25] = 0;
  }

  @Test
  public void phaseAdvancesAtTheSpeedTableMarks() throws Exception {
    int[] gh = game.ghosts[0];
    gh[7] = 1;
    gh[8] = 1;
    gh[10] = 0;
    game.vars[31] = 0;
    game.vars[32] = 6999;
    update();
    assertEquals(0, game.vars[31]);
    game.vars[32] = 7000;
    update();
    assertEquals(1, game.vars[31]);
    assertEquals(2, gh[8]);
    assertEquals(1, gh[10]);
    // Row 5 ends in zeros, which pass at once.
    canvas.levelRow = game.levelParams[1];
    game.vars[31] = 5;
    game.vars[32] = 59000;
    update();
    update();
    assertEquals(7, game.vars[31]);
  }

  @Test
  public void buildMazeLays244EdibleTilesWithKind2AtTheFourCorners() {
    assertEquals(244, Host.edibleTiles(game));
    int[] corners = {game.maze[3 * 30 + 1], game.maze[3 * 30 + 26], game.maze[23 * 30 + 1],
      game.maze[23 * 30 + 26]};
    assertArrayEquals(new int[] {2, 2, 2, 2}, corners);
  }

  @Test
  public void intermissionsFollowStages1_4_8_12And16() {
    for (int stage = 0; stage <= 20; stage++) {
      game.vars[25] = stage;
      game.vars[1] = 12;
      canvas.stepState();
      boolean scene = stage == 1 || stage == 4 || stage == 8 || stage == 12 || stage == 16;
      assertEquals("stage " + stage, scene ? 27 : 1, game.vars[1]);
    }
    game.vars[25] = 0;
  }

  @Test
  public void gameOverKeepsAHigherStoredScore() throws Exception {
    byte[] before = Host.record();
    game.vars[47] = 500;
    game.vars[11] = 400;
    game.vars[1] = 20;
    canvas.stepState();
    assertArrayEquals(before, Host.record());
  }
}
