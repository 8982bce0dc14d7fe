import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host starts it, with the project's descriptor and the unit's
 * screen, and drives it the way a user does: through its soft keys, its keys and the host's calls.
 */
class Host {
  /**
   * MicroEmulator finds a MIDlet's images through the calling thread's MIDlet context, or else the
   * current MIDlet, which it sets only at startApp; the game loads them on the thread that its
   * constructor starts, which has neither. The context is made inheritable, so that thread has
   * the context of the MIDlet that started it, however fast it runs.
   */
  static {
    replace("threadMIDletContexts", new InheritableThreadLocal<Object>());
  }

  /**
   * MicroEmulator keeps its MIDlet contexts in a WeakHashMap. The host's destroyApp iterates it,
   * and a game loop that ends meanwhile calls notifyDestroyed, which removes the game's context and
   * registers the launcher's on the game's thread. The map is made synchronized, and is iterated
   * over a copy.
   */
  static {
    replace("midletContexts", new WeakHashMap<Object, Object>() {
      @Override
      public synchronized Object get(Object key) {
        return super.get(key);
      }

      @Override
      public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
      }

      @Override
      public synchronized Object remove(Object key) {
        return super.remove(key);
      }

      @Override
      public synchronized boolean containsValue(Object value) {
        return super.containsValue(value);
      }

      @Override
      public synchronized void clear() {
        super.clear();
      }

      @Override
      public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        return new HashSet<>(super.entrySet());
      }
    });
  }

  private static void replace(String field, Object value) {
    try {
      Field bridgeField = MIDletBridge.class.getDeclaredField(field);
      bridgeField.setAccessible(true);
      bridgeField.set(null, value);
    } catch (ReflectiveOperationException exc) {
      throw new ExceptionInInitializerError(exc);
    }
  }

  static Pacman launch(boolean freshStore) {
    if (freshStore) {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    Headless.main(new String[] {"--rms", "file", "--device", "carnavi/device.xml",
      "--propertiesjad", "Pacman.jad", "--appclassloader", "system", "Pacman"});
    Pacman game = (Pacman) MIDletBridge.getCurrentMIDlet();
    waitForTitle(game);
    return game;
  }

  /** Waits for the title with its soft keys, which the loop adds after it sets the mode. */
  static void waitForTitle(Pacman game) {
    waitFor("the title", () -> game.vars[3] == 1 && shows(game, "開始") && shows(game, "ヘルプ"));
  }

  /** Starts a game from the title and waits for play. */
  static void play(Pacman game) {
    press(game, "開始");
    waitFor("play", () -> game.vars[1] == 24);
  }

  /**
   * The host's destroyApp. Like the host, which interrupts a MIDlet thread that outlives its
   * context, this interrupts a loop left waiting on the host's repaint service.
   */
  static void exit(Pacman game) throws Exception {
    host(game).destroyApp(true);
    game.canvas.thread.join(1000);
    game.canvas.thread.interrupt();
    game.canvas.thread.join(5000);
    assertTrue("the game loop ends", !game.canvas.thread.isAlive());
  }

  static MIDletAccess host(Pacman game) {
    return MIDletBridge.getMIDletAccess(game);
  }

  static void waitFor(String what, BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException exc) {
        throw new RuntimeException(exc);
      }
    }
  }

  static boolean shows(Pacman game, String label) {
    return command(game, label) != null;
  }

  /** Presses the soft key that shows this label. */
  static void press(Pacman game, String label) {
    Command cmd = command(game, label);
    assertTrue(label + " is shown", cmd != null);
    host(game).getDisplayAccess().commandAction(cmd, game.canvas);
  }

  static Command command(Pacman game, String label) {
    try {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object cmd : (Vector<?>) commands.invoke(game.canvas)) {
        if (((Command) cmd).getLabel().equals(label)) {
          return (Command) cmd;
        }
      }
      return null;
    } catch (ReflectiveOperationException exc) {
      throw new RuntimeException(exc);
    }
  }

  /** Holds a joystick direction (a Canvas game action) until the condition holds. */
  static void hold(Pacman game, int action, String what, BooleanSupplier done) {
    int key = game.canvas.getKeyCode(action);
    game.canvas.keyPressed(key);
    waitFor(what, done);
    game.canvas.keyReleased(key);
  }

  static int edibleTiles(Pacman game) {
    int n = 0;
    for (int cell : game.maze) {
      if ((cell & 15) == 1 || (cell & 15) == 2) {
        n++;
      }
    }
    return n;
  }

  /** Sets ghost g on the player's position with the given mode, kind-2 flag and start-area flag. */
  static int[] ghostOnPlayer(Pacman game, int g, int mode, int kind2Flag, int inStartArea) {
    int[] gh = game.ghosts[g];
    gh[0] = game.vars[16];
    gh[1] = game.vars[17];
    gh[7] = mode;
    gh[9] = kind2Flag;
    gh[14] = inStartArea;
    return gh;
  }

  static byte[] record() throws Exception {
    RecordStore store = RecordStore.openRecordStore("Pacman", false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  private static void delete(File file) {
    File[] files = file.listFiles();
    if (files != null) {
      for (File child : files) {
        delete(child);
      }
    }
    file.delete();
  }
}
