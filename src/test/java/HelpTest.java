import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpTest extends Launched {
  @Test
  public void menuMovesWrapsOpensScrollsAndGoesBack() throws Exception {
    game = Host.launch(true);
    Host.press(game, "ヘルプ");
    assertEquals(7, game.vars[3]);
    assertTrue(Host.shows(game, "戻る"));
    assertFalse(Host.shows(game, "開始"));
    // A held key moves the cursor every frame, so these wait for the step that wraps.
    Host.hold(game, Canvas.UP, "the cursor wrapping to the last topic", () -> game.canvas.menuCursor == 6);
    Host.hold(game, Canvas.DOWN, "the cursor wrapping to the first topic", () -> game.canvas.menuCursor == 0);
    game.canvas.menuCursor = 1;
    Host.hold(game, Canvas.FIRE, "the topic", () -> game.canvas.submenu != 0);
    assertEquals(2, game.canvas.submenu);
    // The second topic has 23 lines and a page shows 9, so it scrolls to 14 and no further.
    Host.hold(game, Canvas.DOWN, "the end of the topic", () -> game.canvas.lineOffset == 14);
    int down = game.canvas.getKeyCode(Canvas.DOWN);
    game.canvas.keyPressed(down);
    Thread.sleep(300);
    game.canvas.keyReleased(down);
    assertEquals(14, game.canvas.lineOffset);
    Host.hold(game, Canvas.UP, "a line back", () -> game.canvas.lineOffset < 14);
    Host.press(game, "戻る");
    assertEquals(0, game.canvas.submenu);
    assertEquals(7, game.vars[3]);
    Host.press(game, "戻る");
    assertEquals(1, game.vars[3]);
    assertTrue(Host.shows(game, "開始"));
    assertTrue(Host.shows(game, "ヘルプ"));
    assertFalse(Host.shows(game, "戻る"));
  }
}
