/*
 * Runs a tile-maze arcade game as a MIDlet. A canvas thread loads the saved record and the images,
 * then loops: update, repaint, and serviceRepaints. update advances a sequence state machine and
 * moves the player and four chasers on a 30 by 31 tile grid in fixed-point substeps. paint
 * composites the maze, pellets and actors into offscreen images, paces frames by busy-waiting, and
 * counts timers down by the measured frame time. All shared state lives in the vars int array and
 * the ghosts rows, addressed by index from the loop, the key callbacks and the command callbacks
 * alike.
 */
import com.mitsubishielectric.carnavi.Sound;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every table and mutable field. The nested canvas does all the work through its game
 * reference, so a field's meaning here is fixed only by how the canvas reads and writes it.
 */
public class Pacman extends MIDlet {
  /**
   * Seven help-menu entries, drawn as the menu list and as the heading of the open entry. An
   * entry's index equals menuCursor and selects its pair in menuRanges.
   */
  static final String[] menuTitles = {
    "\u30b2\u30fc\u30e0\u306e\u76ee\u7684", "\u64cd\u4f5c\u65b9\u6cd5", "\u30e2\u30f3\u30b9\u30bf\u30fc",
    "\u9762\u30af\u30ea\u30a2\u6761\u4ef6", "\u30d1\u30ef\u30fc\u30a8\u30b5", "\u30d5\u30eb\u30fc\u30c4",
    "\u30ef\u30fc\u30d7\u30c8\u30f3\u30cd\u30eb"};

  /**
   * Pairs of inclusive start and end indexes into menuTexts, one pair per title. Pair 1 is 4..26,
   * which is 23 lines; the scroll code works with end minus start, here 22, and compares it with 8
   * and 9.
   */
  static final int[] menuRanges = {0, 3, 4, 26, 27, 40, 41, 44, 45, 49, 50, 52, 53, 56};

  /**
   * Flat list of help lines, sliced per entry by menuRanges. Empty strings give blank lines inside
   * an entry.
   */
  static final String[] menuTexts = {
    "\u53e3\u3092\u30d1\u30af\u30d1\u30af\u3055\u305b\u306a\u304c\u3089\u9032\u3080\u30d1\u30c3\u30af\u30de\u30f3\u3092",
    "\u64cd\u3063\u3066\u3001\uff14\u5339\u306e\u30e2\u30f3\u30b9\u30bf\u30fc\u3092\u907f\u3051\u306a\u304c\u3089\u3001",
    "\u8ff7\u8def\u306e\u4e2d\u306b\u7f6e\u304b\u308c\u3066\u3044\u308b\u3059\u3079\u3066\u306e\u30a8\u30b5(\u5c0f",
    "\u3055\u306a\u70b9)\u3092\u98df\u3079\u3066\u304f\u3060\u3055\u3044\u3002",
    "1.\u30bf\u30a4\u30c8\u30eb\u753b\u9762", "\u25bc\u30bd\u30d5\u30c8\u30ad\u30fc",
    "[\u958b\u59cb]\uff65\uff65\uff65\u30b2\u30fc\u30e0\u304c\u30b9\u30bf\u30fc\u30c8\u3057\u307e\u3059\u3002",
    "[\u30d8\u30eb\u30d7]\uff65\uff65\uff65\u30d8\u30eb\u30d7\u30e1\u30cb\u30e5\u30fc\u3092\u8868\u793a\u3057\u307e\u3059\u3002", "",
    "2.\u30b2\u30fc\u30e0\u30d7\u30ec\u30a4\u753b\u9762", "\u25bc\u30b8\u30e7\u30a4\u30b9\u30c6\u30a3\u30c3\u30af",
    "\u4e0a\u4e0b\u5de6\u53f3\u3067\u30d1\u30c3\u30af\u30de\u30f3\u304c\u79fb\u52d5\u3057\u307e\u3059\u3002",
    "\u25bc\u30bd\u30d5\u30c8\u30ad\u30fc",
    "[\u4e2d\u65ad]\uff65\uff65\uff65\u30b2\u30fc\u30e0\u3092\u4e2d\u65ad\u3057\u307e\u3059\u3002",
    "[\u518d\u958b]\uff65\uff65\uff65\u30b2\u30fc\u30e0\u3092\u518d\u958b\u3057\u307e\u3059\u3002", "\u25bc\u623b\u308b\u30ad\u30fc",
    "\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002", "", "3.\u30d8\u30eb\u30d7\u753b\u9762",
    "\u25bc\u30b8\u30e7\u30a4\u30b9\u30c6\u30a3\u30c3\u30af", "\u4e0a\u4e0b\u3067\u9805\u76ee\u306e\u9078\u629e/\u30b9\u30af\u30ed\u30fc\u30eb\u3092\u3057\u307e\u3059\u3002",
    "\u25bc\u5b9f\u884c\u30dc\u30bf\u30f3", "\u9805\u76ee\u306e\u8aac\u660e\u3092\u8868\u793a\u3057\u307e\u3059\u3002", "", "4.\u5404\u753b\u9762\u5171\u901a",
    "\u25bc\u30b5\u30a6\u30f3\u30c9", "\uff0a\u30ad\u30fc\u3067\u30b5\u30a6\u30f3\u30c9\u3092ON/OFF\u3057\u307e\u3059\u3002",
    "\u30d1\u30c3\u30af\u30de\u30f3\u3092\u8ffd\u3044\u304b\u3051\u3066\u304f\u308b\u30e2\u30f3\u30b9\u30bf\u30fc\u306f", "\uff14\u5339\u3044\u307e\u3059\u3002\u305d\u308c\u305e\u308c\u306b\u9055\u3063\u305f\u5916\u898b\u3068\u6027\u683c",
    "\u3092\u6301\u3063\u3066\u3044\u307e\u3059\u3002",
    "\u25bc\u30aa\u30a4\u30ab\u30b1\u300c\u30a2\u30ab\u30d9\u30a4\u300d", "\u8db3\u304c\u901f\u304f\u3066\u3001\u8ffd\u3044\u304b\u3051\u308b\u306e\u304c\u5f97\u610f\u306a\u8d64\u3044\u8272",
    "\u306e\u30e2\u30f3\u30b9\u30bf\u30fc\u3067\u3059\u3002", "\u25bc\u30de\u30c1\u30d6\u30bb\u300c\u30d4\u30f3\u30ad\u30fc\u300d",
    "\u5f85\u3061\u4f0f\u305b\u304c\u5f97\u610f\u306a\u30d4\u30f3\u30af\u8272\u306e\u30e2\u30f3\u30b9\u30bf\u30fc\u3067", "\u3059\u3002", "\u25bc\u30ad\u30de\u30b0\u30ec\u300c\u30a2\u30aa\u30b9\u30b1\u300d",
    "\u6c17\u307e\u3050\u308c\u306a\u52d5\u304d\u306e\u9752\u8272\u306e\u30e2\u30f3\u30b9\u30bf\u30fc\u3067\u3059\u3002", "\u25bc\u30aa\u30c8\u30dc\u30b1\u300c\u30b0\u30ba\u30bf\u300d",
    "\u5c11\u3057\u3068\u307c\u3051\u305f\u30aa\u30ec\u30f3\u30b8\u8272\u306e\u30e2\u30f3\u30b9\u30bf\u30fc\u3067", "\u3059\u3002",
    "\uff11\u3064\u306e\u9762\u306b\u306f240\u500b\u306e\u30a8\u30b5\u3068\uff14\u500b\u306e\u30d1\u30ef\u30fc",
    "\u30a8\u30b5\u304c\u7f6e\u304b\u308c\u3066\u3044\u307e\u3059\u3002\u5168\u3066\u3092\u98df\u3079\u308b\u3068\u9762",
    "\u30af\u30ea\u30a2\u3068\u306a\u308a\u3001\u96e3\u6613\u5ea6\u306e\u9ad8\u3044\u6b21\u306e\u9762\u306b\u9032\u307f",
    "\u307e\u3059\u3002",
    "\uff11\u3064\u306e\u9762\u306b4\u500b\u7f6e\u304b\u308c\u3066\u3044\u308b\u5927\u304d\u306a\u30a8\u30b5\u3067",
    "\u3059\u3002\u30d1\u30c3\u30af\u30de\u30f3\u304c\u3053\u306e\u30a8\u30b5\u3092\u98df\u3079\u308b\u3068\u3001\u4e00",
    "\u5b9a\u6642\u9593\u653b\u5b88\u304c\u9006\u8ee2\u3057\u3001\u30e2\u30f3\u30b9\u30bf\u30fc\u3092\u98df\u3079\u308b",
    "\u3053\u3068\u304c\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002\u305f\u304f\u3055\u3093\u98df",
    "\u3079\u308b\u3068\u9ad8\u5f97\u70b9\u304c\u5f97\u3089\u308c\u307e\u3059\u3002",
    "\u30a8\u30b5\u3092\u3042\u308b\u6570\u307e\u3067\u98df\u3079\u308b\u3068\u30e2\u30f3\u30b9\u30bf\u30fc\u306e\u5de3",
    "\u306e\u4e0b\u306b\u30d5\u30eb\u30fc\u30c4\u304c\u51fa\u73fe\u3057\u307e\u3059\u3002\u30d5\u30eb\u30fc\u30c4\u3092",
    "\u98df\u3079\u308b\u3068\u30dc\u30fc\u30ca\u30b9\u5f97\u70b9\u304c\u5f97\u3089\u308c\u307e\u3059\u3002",
    "\u8ff7\u8def\u306e\u5de6\u53f3\u306b\u30ef\u30fc\u30d7\u30c8\u30f3\u30cd\u30eb\u304c\u3042\u308a\u307e\u3059\u3002",
    "\u3053\u308c\u306f\u53f3\u304b\u3089\u5de6\u3001\u5de6\u304b\u3089\u53f3\u306b\u3064\u306a\u304c\u3063\u3066\u3044",
    "\u308b\u901a\u8def\u3067\u3059\u3002\u30e2\u30f3\u30b9\u30bf\u30fc\u306f\u3053\u3053\u3092\u901a\u308b\u3068\u304d",
    "\u306b\u30b9\u30d4\u30fc\u30c9\u304c\u9045\u304f\u306a\u308a\u307e\u3059\u3002"};

  /**
   * Rectangles {x, y, width, height} in pattern2, drawn through a clip by drawSprite. The code
   * uses 24 plus a frame for the player, 38 plus ghost times 4 plus direction for normal ghosts,
   * 54 plus direction for returning ghosts, 58 and 59 for frightened ghosts, 60 plus a fruit index
   * for fruit icons, 68 plus it for fruit scores, 75 plus the chain count for ghost scores, and 80
   * and 81 for the help scroll arrows.
   */
  static final int[][] spriteRects = {
    {131, 1, 13, 13},
    {147, 1, 13, 13},
    {163, 1, 13, 13},
    {147, 1, 13, 13},
    {159, 20, 32, 32},
    {191, 20, 32, 32},
    {224, 20, 32, 32},
    {191, 20, 32, 32},
    {1, 53, 14, 14},
    {17, 53, 14, 14},
    {33, 53, 14, 14},
    {49, 53, 14, 14},
    {97, 53, 14, 14},
    {113, 53, 14, 14},
    {65, 53, 14, 14},
    {81, 53, 14, 14},
    {178, 9, 21, 11},
    {200, 9, 22, 11},
    {178, 0, 13, 9},
    {191, 0, 13, 9},
    {204, 0, 13, 9},
    {217, 0, 13, 9},
    {230, 0, 13, 9},
    {243, 0, 13, 9},
    {0, 0, 13, 13},
    {13, 0, 13, 13},
    {26, 0, 13, 13},
    {39, 0, 13, 13},
    {52, 0, 13, 13},
    {65, 0, 13, 13},
    {78, 0, 13, 13},
    {91, 0, 13, 13},
    {104, 0, 13, 13},
    {117, 0, 13, 13},
    {0, 13, 13, 13},
    {13, 13, 13, 13},
    {26, 13, 13, 13},
    {39, 13, 13, 13},
    {52, 13, 13, 13},
    {65, 13, 13, 13},
    {78, 13, 13, 13},
    {91, 13, 13, 13},
    {104, 13, 13, 13},
    {117, 13, 13, 13},
    {0, 26, 13, 13},
    {13, 26, 13, 13},
    {26, 26, 13, 13},
    {39, 26, 13, 13},
    {52, 26, 13, 13},
    {65, 26, 13, 13},
    {78, 26, 13, 13},
    {91, 26, 13, 13},
    {104, 26, 13, 13},
    {117, 26, 13, 13},
    {0, 39, 13, 13},
    {13, 39, 13, 13},
    {26, 39, 13, 13},
    {39, 39, 13, 13},
    {52, 39, 13, 13},
    {65, 39, 13, 13},
    {78, 39, 12, 12},
    {90, 39, 12, 12},
    {102, 39, 12, 12},
    {135, 20, 12, 12},
    {147, 20, 12, 12},
    {135, 32, 12, 12},
    {114, 39, 12, 12},
    {147, 32, 12, 12},
    {128, 59, 20, 7},
    {148, 59, 20, 7},
    {168, 59, 20, 7},
    {188, 59, 20, 7},
    {202, 52, 20, 7},
    {202, 59, 20, 7},
    {222, 52, 20, 7},
    {222, 59, 20, 7},
    {132, 52, 16, 7},
    {152, 52, 16, 7},
    {172, 52, 16, 7},
    {192, 52, 16, 7},
    {234, 9, 11, 8},
    {245, 9, 11, 8}};

  /**
   * Rectangles in pattern1, each copied once into its own Image in sprites while loading. Entries
   * 0 to 2 are the glyphs for maze cell values 0 to 2, 3 to 12 are the digits 0 to 9 used by
   * drawNumber, 18 is the sound icon, 19 is the life icon, and 23 and 24 are the two maze
   * backgrounds.
   */
  static final int[][] imageRects = {
    {160, 82, 7, 7},
    {167, 82, 7, 7},
    {174, 82, 7, 7},
    {203, 107, 7, 7},
    {210, 107, 7, 7},
    {217, 107, 7, 7},
    {224, 107, 7, 7},
    {231, 107, 7, 7},
    {238, 107, 7, 7},
    {245, 107, 7, 7},
    {252, 107, 7, 7},
    {259, 107, 7, 7},
    {266, 107, 7, 7},
    {160, 91, 22, 7},
    {203, 93, 79, 7},
    {203, 100, 33, 7},
    {236, 100, 50, 7},
    {286, 100, 50, 7},
    {160, 98, 12, 7},
    {181, 82, 8, 9},
    {0, 0, 330, 74},
    {0, 79, 160, 46},
    {203, 82, 89, 11},
    {0, 125, 196, 217},
    {196, 125, 196, 217}};

  /**
   * Length in milliseconds of each intermission, indexed by intermission number minus one.
   */
  static final int[] waitTimes = {10500, 10500, 10500};
  /**
   * Per-ghost start data. initGhosts and moveGhosts read only columns 9 and 10 (scatter target
   * tile), 11 and 12 (start tile) and 13 (start direction). Ghost 0 starts at column 13, row 11,
   * which becomes x 112, y 92.
   */
  int[][] ghostStart = {
    {0, 0, 0, 0, 0, 0, 0, 1, 0, 25, -4, 13, 11, 2, 7},
    {30, 0, 0, 1, 3, 5, 7, 0, 1, 2, -4, 13, 14, 1, 17},
    {60, 50, 0, 2, 4, 6, 8, -1, 0, 27, 32, 11, 14, 3, 32},
    {0, 0, 0, 1, 3, 5, 7, 0, -1, 0, 32, 15, 14, 3, 0}
  };

  /**
   * Aliased to tables row 7 by the canvas constructor, giving directions 0 right, 1 down, 2 left
   * and 3 up, with y growing downward. d ^ 2 is the opposite of d.
   */
  int[] dirDx;

  /**
   * Aliased to tables row 8; see dirDx.
   */
  int[] dirDy;

  /**
   * Tile grid of 31 rows by 30 columns, indexed row * 30 + col. In the low nibble, 0 is empty, 1
   * is a pellet, 2 is a power pellet, and any value of 3 or more blocks movement. Bit 16 slows
   * ghosts, and bit 32 keeps chooseDir and randomDir from choosing direction 3. The field is
   * static, so every instance shares it.
   */
  static int[] maze = new int[930];

  /**
   * Rows 0 to 2 are ghost release thresholds in pellets eaten since the life began, indexed by
   * ghost count and chosen by levelRow[7]. Rows 3 to 6 give the player's four-step mouth cycle for
   * directions 0 to 3. Rows 7 and 8 are the direction deltas. Row 14 holds the release thresholds
   * used after a lost life.
   */
  int[][] tables = {
    {0, 30, 60, 0},
    {0, 0, 50, 0},
    {0, 0, 0, 0},
    {0, 1, 2, 1},
    {0, 3, 4, 3},
    {0, 5, 6, 5},
    {0, 7, 8, 7},
    {1, 0, -1, 0},
    {0, 1, 0, -1},
    {25, 2, 27, 0},
    {-4, -4, 32, 32},
    {13, 13, 11, 15},
    {11, 14, 14, 14},
    {2, 1, 3, 3},
    {7, 17, 32, 0}
  };

  /**
   * Rows 0 to 3 are speeds added to a 32-unit accumulator on every substep, and the actor moves
   * once each time the sum reaches 32. Speed 16 moves on every second substep; speed 20 moves 5
   * times in 8 substeps, since 160 is 5 times 32. Rows 4 to 6 are cumulative seconds at which the
   * scatter and chase phase advances.
   */
  int[][] speedTable = {
    {16, 18, 16, 17, 15, 10, 8, 0},
    {18, 19, 18, 19, 17, 11, 9, 0},
    {20, 20, 20, 21, 19, 12, 10, 0},
    {18, 18, 20, 21, 19, 9, 10, 0},
    {7, 27, 34, 54, 59, 79, 84, 0},
    {7, 27, 34, 54, 59, 0, 0, 0},
    {5, 25, 30, 50, 55, 0, 0, 0}
  };

  /**
   * One row per stage, and stages past 20 reuse row 20. The columns are: fruit sprite offset; two
   * pellets-remaining thresholds for ghost 0's speed-up; phase row offset; frightened seconds;
   * fruit score divided by 10; speed row; release-threshold row.
   */
  int[][] levelParams = {
    {0, 20, 10, 0, 12, 1, 0, 0},
    {1, 30, 15, 1, 10, 3, 1, 1},
    {2, 40, 20, 1, 8, 5, 1, 2},
    {2, 40, 20, 1, 6, 5, 1, 2},
    {3, 40, 20, 2, 4, 7, 2, 2},
    {3, 50, 25, 2, 10, 7, 2, 2},
    {4, 50, 25, 2, 5, 10, 2, 2},
    {4, 50, 25, 2, 5, 10, 2, 2},
    {5, 60, 30, 2, 2, 20, 2, 2},
    {5, 60, 30, 2, 10, 20, 2, 2},
    {6, 60, 30, 2, 4, 30, 2, 2},
    {6, 80, 40, 2, 2, 30, 2, 2},
    {7, 80, 40, 2, 2, 50, 2, 2},
    {7, 80, 40, 2, 6, 50, 2, 2},
    {7, 100, 50, 2, 2, 50, 2, 2},
    {7, 100, 50, 2, 2, 50, 2, 2},
    {7, 100, 50, 2, 0, 50, 2, 2},
    {7, 100, 50, 2, 2, 50, 2, 2},
    {7, 120, 60, 2, 0, 50, 2, 2},
    {7, 120, 60, 2, 0, 50, 2, 2},
    {7, 120, 60, 2, 0, 50, 3, 2}};

  /**
   * Packed maze cells, four ints per row and 8 nibbles per int, high nibble first. buildMaze keeps
   * 30 of the 32 nibbles in each row and remaps three nibble values into flagged cells.
   */
  int[] mazeData = {
    1145324612, 1145324612, 1145324612, 1145307136, 1091637521, 286331969, 286331153, 286523392,
    1094992916, 1145312321, 1145323844, 1142161408, 1111491604, 267329, 1073758528,
    69468160, 1094992916, 1145312321, 1145323844, 1142161408, 1091637521, 286331153,
    286331153, 286523392, 1094992916, 1094992964, 1142178116, 1142161408, 1094992916,
    1094992964, 1142178116, 1142161408, 1091637524, 1091638337, 286540049, 286523392,
    1145324564, 1145308224, 1145323844, 1145307136, 1044, 1145308224, 1145323840, 0,
    1044, 1073766406, 278848, 0, 1044, 1078215476, 1141129536, 0, 1145324564, 1077936128,
    67387716, 1145324544, 1431655696, 4194304, 67109205, 1431655680, 1145324564, 1077936128,
    67387716, 1145324544, 1044, 1078215748, 1141129536, 0, 1044, 1073741824, 278848, 0,
    1044, 1078215748, 1141129536, 0, 1145324564, 1078215748, 1141129540, 1145307136, 1091637521,
    286331969, 286331153, 286523392, 1094992916, 1145312321, 1145323844, 1142161408,
    1094992916, 1145312321, 1145323844, 1142161408, 1108427793, 286355463, 286331204,
    287571968, 1145127956, 1094992964, 1142178116, 340000768, 1145127956, 1094992964,
    1142178116, 340000768, 1091637524, 1091638337, 286540049, 286523392, 1094992964,
    1145312321, 1145324612, 1142161408, 1094992964, 1145312321, 1145324612, 1142161408,
    1091637521, 286331153, 286331153, 286523392, 1145324612, 1145324612, 1145324612, 1145307136
  };

  /**
   * Opened and closed around each access; between accesses it only holds the last store handle.
   */
  private RecordStore store = null;

  /**
   * The 11-byte save record. Byte 0 holds the two-digit year, 1 the month, 2 the sound setting, 3
   * a fixed 89, 5 to 8 the high score big-endian, and 9 and 10 the stage reached with it.
   */
  byte[] saveBuf;

  /**
   * Held-direction mask from the key callbacks: 1 up, 2 down, 4 left, 8 right, 16 fire. readInput
   * and the help menu read it.
   */
  int input;

  /**
   * Its height plus one is kept in vars[92] as the line step under the title screen's centered
   * text.
   */
  Font fontSmall = Font.getFont(
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  Font fontMedium;

  /**
   * Set by the start command outside play, and consumed only by update while the screen mode is 1
   * or 3.
   */
  boolean startRequested = false;

  Image helloImage;

  /**
   * Cut into the sprites array once at load; it is not drawn directly afterwards.
   */
  Image pattern1;

  /**
   * Sprite sheet drawn whole through a small clip by drawSprite, at an offset that places the
   * wanted rectangle at the target point.
   */
  Image pattern2;

  Image[] sprites;

  /**
   * 196 by 217 pixels, which is 28 by 31 tiles of 7 pixels. It holds the background and pellets
   * and changes only when a pellet is erased, the maze is redrawn, or an intermission draws on it.
   */
  Image mazeImage;

  /**
   * Rebuilt every play frame from mazeImage plus the actors, then blitted in one call so the
   * actors never smear the maze.
   */
  Image screenImage;

  Graphics mazeGc;

  Graphics screenGc;

  String helpText;

  String loadingText;

  String loadingSubtext;

  String[] helpLines;

  /**
   * Shared state by index. 0 is the repaint request, 1 the sequence state, 3 the screen mode (0
   * loading, 1 title, 2 play, 4 paused, 6 intermission, 7 help). 4 counts pellets eaten this
   * stage, 5 counts them since the life began, 11 is the score, and 13 freezes play after a ghost
   * is eaten. 16 and 17 are the player position, 20 the player direction, 25 the stage and 28 the
   * lives. 40 is sound (2 on), 47 the high score and 85 a millisecond wait timer.
   */
  int[] vars;

  /**
   * Buffered turn. It survives key release, and movePacman adopts it as soon as the neighbouring
   * tile in that direction is open.
   */
  int wantDir;

  /**
   * Per ghost: 0 and 1 position; 2 drawn x after wrap; 5 direction; 6 sprite; 7 mode (0 hidden, 1
   * normal, 2 frightened, 3 returning); 8 behaviour; 9 pending power pellet; 10 pending reversal;
   * 11 release step; 12 frightened milliseconds left; 13 speed accumulator; 14 inside the start
   * area.
   */
  int[][] ghosts;

  /**
   * Time of the previous paint. It is used both to pace frames and to measure how much the timers
   * should drop.
   */
  long lastTick;

  /**
   * Time of the last sound played. playSound uses it to hold a 2000 ms window after sound 12.
   */
  long stamp;

  GameCanvas canvas;

  /**
   * Read from an application property. Each move adds a direction delta shifted left by this, so
   * with a value of 1 each step moves 2 units and four steps cross one 8-unit tile.
   */
  int shiftBits;

  /**
   * The same step size, used to pull the off-axis coordinate back toward a tile centre.
   */
  int stepUnit;

  boolean paused = false;

  /**
   * Loop condition of the canvas thread. destroyApp clears it, so the loop ends and calls
   * notifyDestroyed.
   */
  boolean running = true;

  /**
   * Tracks whether the pound key is held while the screen mode is 5.
   */
  private boolean holdKey = false;

  /**
   * commandAction treats help and back as one branch, and start, pause and resume as another,
   * deciding by screen mode rather than by which of them was chosen.
   */
  private Command helpCmd = new Command("\u30d8\u30eb\u30d7", Command.EXIT, 1);

  private Command backCmd = new Command("\u623b\u308b", Command.EXIT, 1);

  private Command startCmd = new Command("\u958b\u59cb", Command.HELP, 1);

  private Command pauseCmd = new Command("\u4e2d\u65ad", Command.EXIT, 1);

  private Command resumeCmd = new Command("\u518d\u958b", Command.EXIT, 1);

  /**
   * コンストラクタ
   */
  public Pacman() {
    // vars and ghosts have to exist before GameCanvas is built, because its constructor writes
    // vars and starts the thread that uses both.
    vars = new int[98];
    fontMedium = Font.getFont(
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    ghosts = new int[4][15];
    canvas = new GameCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
  }

  /**
   * アプリケーションの開始
   */
  @Override
  public void startApp() {
  }

  /**
   * Called when MIDlet is paused.
   */
  @Override
  public void pauseApp() {
    paused = true;
    // Acts only during play: it switches to paused mode 4 and offers resume, the same as the pause
    // command does.
    if (vars[3] == 2) {
      vars[3] = 4;
      canvas.removeCommand(pauseCmd);
      canvas.removeCommand(startCmd);
      canvas.addCommand(resumeCmd);
    }
  }

  /**
   * Called when MIDlet is destroyed.
   */
  @Override
  public void destroyApp(boolean unconditional) {
    running = false;
  }

  /**
   * canvas class
   */
  public static class GameCanvas extends Canvas implements CommandListener, Runnable {
    Thread thread;

    Random rng;

    /**
     * The levelParams row of the current stage, replaced at a new game and at each stage clear.
     */
    int[] levelRow;

    /**
     * 0 shows the help list; otherwise the open entry's index plus one.
     */
    int submenu;

    int menuCursor;

    /**
     * First visible line of the open help entry; update keeps it within range.
     */
    int lineOffset;

    /**
     * Offscreen 316 by 201 help panel, drawn each help frame and blitted at x 81.
     */
    Image menuImage;

    Graphics menuGraphics;

    Calendar calendar;
    private final Pacman game;

    public GameCanvas(Pacman game) {
      this.game = game;
      thread = null;
      // Zero-filled placeholder until run loads or creates the stored record.
      game.saveBuf = new byte[11];
      game.mazeImage = Image.createImage(196, 217);
      game.mazeGc = game.mazeImage.getGraphics();
      game.screenImage = Image.createImage(196, 217);
      game.screenGc = game.screenImage.getGraphics();
      menuImage = Image.createImage(316, 201);
      menuGraphics = menuImage.getGraphics();
      game.vars[92] = game.fontSmall.getHeight() + 1;
      // Integer.parseInt throws NumberFormatException on a missing or non-numeric property, so
      // construction fails without these application properties.
      game.shiftBits = Integer.parseInt(game.getAppProperty("NAMCO-DDSS"));
      game.stepUnit = 1 << game.shiftBits;
      // vars[87] is the number of move substeps per frame, vars[86] the frame period in
      // milliseconds, and vars[93] shows the debug label on the title screen when it equals 1.
      game.vars[87] = Integer.parseInt(game.getAppProperty("NAMCO-LOOP"));
      game.vars[86] = Integer.parseInt(game.getAppProperty("NAMCO-WAIT"));
      game.vars[93] = Integer.parseInt(game.getAppProperty("NAMCO-DBUG"));
      game.vars[59] = getWidth();
      game.vars[60] = getHeight();
      game.vars[68] = 0;
      game.vars[69] = 0;
      // Screen origin of the maze view, used for both the play blit and the intermission blit.
      game.vars[70] = 170;
      game.vars[71] = 9;
      // Aliasing, not copying: dirDx and dirDy are the same arrays as tables rows 7 and 8.
      game.dirDx = game.tables[7];
      game.dirDy = game.tables[8];
      game.vars[6] = 0;
      game.vars[10] = 1;
      game.vars[61] = 0;
      game.vars[64] = 0;
      game.vars[65] = 0;
      game.lastTick = System.currentTimeMillis();
      rng = new Random();
      // Mode 0 makes paint show the loading text until run switches to the title screen.
      game.vars[3] = 0;
      game.loadingText = "";
      game.loadingSubtext = "";
      setCommandListener(this);
      // Started last, so every field the thread reads is already set.
      if (thread == null) {
        thread = new Thread(this);
        thread.start();
      }
    }

    /**
     * Overwrites record 1 with the whole 11-byte buffer, creating the store if it is absent. Any
     * RecordStoreException is swallowed, so a failed save simply leaves the old record.
     */
    private void saveRecord() {
      try {
        game.store = RecordStore.openRecordStore("Pacman", true);
        game.store.setRecord(1, game.saveBuf, 0, 11);
        game.store.closeRecordStore();
      } catch (RecordStoreException exc) {
      }
    }

    /**
     * Decodes mazeData into maze, restoring every eaten pellet. It is called for a new game and
     * for each new stage. Nibble 5 becomes 16 (an open tunnel cell), 6 becomes 32, and 7 becomes
     * 33 (a pellet with the direction-3 block).
     */
    public void buildMaze() {
      int idx = 0;
      for (int row = 0; row < 31; row++) {
        for (int part = 0; part < 4; part++) {
          int word = game.mazeData[row * 4 + part];
          for (int shift = 28; shift >= 0; shift -= 4) {
            int cell = (word >> shift) & 0xf;
            if (cell == 5) {
              cell = 16;
            }
            if (cell == 6) {
              cell = 32;
            }
            if (cell == 7) {
              cell = 33;
            }
            game.maze[idx++] = cell;
            // The fourth int of a row stops after the nibble at shift 8, so each row yields 8 + 8
            // + 8 + 6 = 30 cells and idx ends at 930.
            if (part == 3 && shift == 8) {
              break;
            }
          }
        }
      }
    }

    /**
     * Loading sequence, then the main loop. Control reaches the title screen only after the record
     * and all images are ready.
     */
    public void run() {
      int recordCount = 0;
      try {
        game.store = RecordStore.openRecordStore("Pacman", true);
        recordCount = game.store.getNumRecords();
        game.store.closeRecordStore();
      } catch (RecordStoreException exc) {
      }
      calendar = Calendar.getInstance();
      // First run: sound on, high score 0, and the record is created immediately so later saves
      // can overwrite record 1.
      if (recordCount == 0) {
        game.saveBuf = new byte[11];
        game.saveBuf[0] = (byte) (calendar.get(Calendar.YEAR) % 100);
        game.saveBuf[1] = (byte) (calendar.get(Calendar.MONTH));
        game.saveBuf[2] = 2;
        game.vars[40] = 2;
        game.saveBuf[3] = 89;
        for (int k = 4; k < 11; k++) {
          game.saveBuf[k] = 0;
        }
        try {
          game.store = RecordStore.openRecordStore("Pacman", true);
          game.store.addRecord(game.saveBuf, 0, 11);
          game.store.closeRecordStore();
        } catch (RecordStoreException exc) {
        }
      } else {
        try {
          game.store = RecordStore.openRecordStore("Pacman", true);
          game.saveBuf = game.store.getRecord(1);
          game.store.closeRecordStore();
        } catch (RecordStoreException exc) {
        }
        // If opening or reading the store failed, saveBuf keeps the constructor's zeros, so the
        // sound setting becomes 0 and playSound stays silent until the star key sets it.
        game.vars[40] = game.saveBuf[2];
        // Big-endian decode. The & 0xff masks stop sign extension, so bytes 0, 0, 1, 44 give 300.
        game.vars[47] = (game.saveBuf[5] & 0xff) << 24 |
            (game.saveBuf[6] & 0xff) << 16 |
            (game.saveBuf[7] & 0xff) << 8 |
            (game.saveBuf[8] & 0xff);
        game.vars[95] = (game.saveBuf[9] & 0xff) << 8 |
            (game.saveBuf[10] & 0xff);
      }
      game.loadingText = "\u304a\u5f85\u3061\u304f\u3060\u3055\u3044";
      repaint();
      try {
        System.gc();
        game.helloImage = Image.createImage("/png/hello_pacman.png");
        game.pattern1 = Image.createImage("/png/pattern1.png");
        game.pattern2 = Image.createImage("/png/pattern2.png");
      } catch (Exception exc) {
        System.err.println("createImage:" + exc.toString());
        while (true) {
        }
      }
      System.gc();
      game.sprites = new Image[25];
      for (int k = 0; k < 25; k++) {
        // Each sprite image is exactly the rectangle's size, and pattern1 is drawn at minus the
        // rectangle's origin so that region lands at 0,0.
        game.sprites[k] = Image.createImage(game.imageRects[k][2], game.imageRects[k][3]);
        game.sprites[k].getGraphics().drawImage(
          game.pattern1, -game.imageRects[k][0], -game.imageRects[k][1], Graphics.TOP | Graphics.LEFT);
      }
      System.gc();
      // Title-screen state: mode 1 with repaint request 1, so the first paint draws the whole
      // title.
      game.vars[46] = 0;
      game.vars[1] = 0;
      game.vars[3] = 1;
      game.vars[27] = 0;
      game.vars[0] = 1;
      game.vars[72] = 0;
      game.vars[73] = 0;
      game.vars[75] = 0;
      game.vars[35] = 0;
      levelRow = game.levelParams[0];
      addCommand(game.startCmd);
      addCommand(game.helpCmd);
      game.vars[10] = 0;
      game.vars[64] = 1;
      // serviceRepaints blocks until paint has run, and paint busy-waits out the frame period, so
      // one pass takes about vars[86] milliseconds.
      while (game.running) {
        update();
        repaint();
        serviceRepaints();
      }
      game.notifyDestroyed();
    }

    public void stepState() {
      // While frozen after eating a ghost, vars[85] times the freeze, so skipping here stops a
      // waiting state from treating that timer as its own.
      if (game.vars[13] != 0) {
        return;
      }
      // Most states set vars[85] to a delay and vars[15] to the next state, then go to 23, which
      // jumps once the delay reaches zero. State 21 waits the same way but also for paint to clear
      // vars[0]. State 24 has no case, so stepState idles during play.
      switch (game.vars[1]) {
        case 0:
          // New game: labels shown, lives 3, score 0, stage 0, level row 0. After 1800 ms the game
          // moves to state 1.
          game.vars[73] = 1;
          game.vars[72] = 1;
          playSound(10);
          removeCommand(game.startCmd);
          addCommand(game.pauseCmd);
          resetPositions();
          game.vars[23] = 0;
          game.vars[28] = 3;
          game.vars[37] = 0;
          game.vars[21] = 0;
          game.vars[11] = 0;
          game.vars[52] = 1;
          game.vars[96] = 1;
          game.vars[25] = 0;
          game.vars[34] = 0;
          levelRow = game.levelParams[0];
          game.vars[76] = 0;
          game.vars[38] = 0;
          game.vars[15] = 1;
          game.vars[85] = 1800;
          game.vars[1] = 23;
          break;
        // Begins a life or a stage. vars[38] says why: 0 first start, 1 stage cleared, 2 life
        // lost.
        case 1:
          game.vars[73] = 0;
          initGhosts(1);
          resetPositions();
          game.vars[27] = 1;
          game.vars[72] = 1;
          // After a lost life the pellets stay as they were and the release count restarts at 0,
          // so update releases ghosts again using the tables row 14 thresholds.
          if (game.vars[38] == 2) {
            game.vars[12] = 0;
            game.vars[0] = 17;
          } else {
            game.vars[4] = 0;
            game.vars[14] = 0;
            game.vars[23] = 0;
            game.vars[0] = 16;
            releaseGhosts();
            // The first start uses one life here, so the counter goes from 3 to 2 before play.
            if (game.vars[38] == 0) {
              game.vars[28]--;
              game.vars[0] = 16;
            } else {
              // Stage cleared: pellets are rebuilt and the stage advances, with the level row
              // capped at 20. Repaint code 17 asks paint to redraw the maze.
              buildMaze();
              game.vars[0] = 17;
              game.vars[25]++;
              game.vars[34] = game.vars[25];
              if (game.vars[34] > 20) {
                game.vars[34] = 20;
              }
              levelRow = game.levelParams[game.vars[34]];
            }
          }
          // The player always begins facing left (direction 2).
          game.wantDir = 2;
          game.vars[5] = 0;
          game.vars[13] = 0;
          game.vars[85] = 2500;
          game.vars[15] = 2;
          game.vars[1] = 23;
          game.vars[3] = 2;
          break;
        case 2:
          // Play starts: actors move (vars[27] is 2) and the phase clock restarts at 0. stamp is
          // reset here too, which restarts playSound's 2000 ms window.
          game.stamp = System.currentTimeMillis();
          game.vars[72] = 0;
          game.vars[27] = 2;
          game.ghosts[0][8] = 1;
          // Ghost 0 starts outside the start area, ghost 1 takes behaviour 7, and ghosts
          // 2 and 3 take behaviour 5.
          game.ghosts[0][14] = 0;
          game.ghosts[1][8] = 7;
          game.ghosts[2][8] = 5;
          game.ghosts[3][8] = 5;
          game.vars[1] = 24;
          game.vars[31] = 0;
          game.vars[32] = 0;
          game.vars[62] = 0;
          game.vars[29] = 0;
          break;
        case 3:
          // Stage clear: all ghost behaviours go to 0 so nothing moves during the 2000 ms pause.
          game.vars[27] = 1;
          game.ghosts[0][8] = 0;
          game.ghosts[1][8] = 0;
          game.ghosts[2][8] = 0;
          game.ghosts[3][8] = 0;
          game.vars[85] = 2000;
          game.vars[15] = 4;
          game.vars[1] = 23;
          break;
        case 4:
          // Hides ghosts and resets the player frame, then falls through to the flash step shared
          // with states 5 to 11.
          game.vars[21] = 0;
          initGhosts(0);
        case 11:
        case 10:
        case 9:
        case 8:
        case 7:
        case 6:
        case 5:
          // Even states request code 4, which paints the alternate maze background; odd states
          // request code 5, which paints the normal one. Each is held for 500 ms and only after
          // paint has cleared the request, giving eight flashes before state 12.
          game.vars[0] = 4 + (game.vars[1] & 1);
          game.vars[85] = 500;
          game.vars[15] = game.vars[1] + 1;
          game.vars[1] = 21;
          break;
        case 12:
          // After clearing stage index 1, 4, 8, 12 or 16 an intermission runs; otherwise the next
          // stage starts directly.
          if (game.vars[25] == 1 || game.vars[25] == 4 || game.vars[25] == 8 || game.vars[25] == 12 || game.vars[25] == 16) {
            game.vars[38] = 1;
            game.vars[1] = 27;
            game.vars[97] = 0;
          } else {
            game.vars[38] = 1;
            game.vars[1] = 1;
          }
          break;
        case 13:
          game.vars[85] = 1000;
          game.vars[15] = 14;
          game.vars[1] = 23;
          break;
        case 14:
          // Death animation: frame 9 first, and states 15 to 18 each add one frame at 200 ms
          // intervals, ending at frame 13.
          game.vars[21] = 9;
          game.ghosts[0][7] = 0;
          game.ghosts[1][7] = 0;
          game.ghosts[2][7] = 0;
          game.ghosts[3][7] = 0;
          game.vars[24] = 0;
          game.vars[85] = 200;
          game.vars[15] = 15;
          game.vars[1] = 23;
          playSound(17);
          break;
        case 15:
        case 16:
        case 17:
        case 18:
          game.vars[21]++;
          game.vars[85] = 200;
          game.vars[15] = game.vars[1] + 1;
          game.vars[1] = 23;
          break;
        case 19:
          game.vars[27] = 0;
          // Lives below zero end the game; otherwise the next life starts with the pellets kept.
          game.vars[28]--;
          if (game.vars[28] < 0) {
            game.vars[27] = 0;
            initGhosts(0);
            game.vars[15] = 20;
            game.vars[1] = 21;
          } else {
            game.vars[38] = 2;
            game.vars[1] = 1;
          }
          break;
        case 20:
          game.vars[27] = 0;
          game.vars[0] = 9;
          game.vars[75] = 1;
          // paint has already raised vars[47] to the score whenever the score passed it, so
          // equality here means this game set the high score. It is saved with the stage reached.
          if (game.vars[47] <= game.vars[11]) {
            game.vars[95] = game.vars[25];
            game.saveBuf[5] = (byte) (game.vars[47] >> 24);
            game.saveBuf[6] = (byte) (game.vars[47] >> 16);
            game.saveBuf[7] = (byte) (game.vars[47] >> 8);
            game.saveBuf[8] = (byte) game.vars[47];
            game.saveBuf[9] = (byte) (game.vars[95] >> 8);
            game.saveBuf[10] = (byte) game.vars[95];
            saveRecord();
          }
          game.vars[85] = 2000;
          game.vars[15] = 26;
          game.vars[1] = 23;
          break;
        case 21:
          if (game.vars[85] == 0) {
            if (game.vars[0] == 0) {
              game.vars[1] = game.vars[15];
            }
          }
          break;
        case 22:
          // Frame countdown in vars[2]; the state jumps to vars[15] when it reaches zero.
          game.vars[2]--;
          if (game.vars[2] == 0) {
            game.vars[1] = game.vars[15];
          }
          break;
        case 23:
          if (game.vars[85] == 0) {
            game.vars[1] = game.vars[15];
          }
          break;
        case 26:
          game.vars[1] = 0;
          game.vars[3] = 1;
          game.vars[27] = 0;
          game.vars[0] = 1;
          game.vars[35] = 0;
          game.vars[75] = 0;
          removeCommand(game.pauseCmd);
          addCommand(game.helpCmd);
          addCommand(game.startCmd);
          break;
        case 27:
          // The intermission uses its own frame period from another application property; state 29
          // restores the normal one.
          game.vars[86] = Integer.parseInt(game.getAppProperty("NAMCO-CBWT"));
          removeCommand(game.pauseCmd);
          // Capped at 3, so the fourth and later intermissions replay the third; waitTimes is then
          // indexed by vars[76] minus 1.
          if (game.vars[76] < 3) {
            game.vars[76]++;
          }
          playSound(11);
          game.vars[85] = game.waitTimes[game.vars[76] - 1];
          game.vars[1]++;
          game.vars[77] = 0;
          game.vars[3] = 6;
          game.vars[0] = 1;
          break;
        case 28:
          // Waits until paint has handled repaint code 1, which clears the maze image for the
          // intermission.
          if (game.vars[0] == 0) {
            game.vars[1]++;
          }
          break;
        case 29:
          // Replays the intermission sound once when less than 5500 ms remain; vars[97] limits
          // this to one replay.
          if (game.vars[85] < 5500 && game.vars[97] < 1) {
            game.vars[97]++;
            playSound(11);
          }
          if (game.vars[85] == 0) {
            game.vars[1] = 1;
            game.vars[86] = Integer.parseInt(game.getAppProperty("NAMCO-WAIT"));
            addCommand(game.pauseCmd);
          }
          break;
      }
    }

    /**
     * Releases ghosts 1 to stage + 1, capped at 3: stage 0 releases ghost 1 only, and stage 2 or
     * later releases all three. Ghost 0 is not involved, because stepState takes it out of the
     * start area directly.
     */
    public void releaseGhosts() {
      game.vars[12] = game.vars[25] + 1;
      if (game.vars[12] > 3) {
        game.vars[12] = 3;
      }
      for (int i = 1; i <= game.vars[12]; i++) {
        game.ghosts[i][11] = 1;
      }
    }

    /**
     * The mode argument becomes gh[7]. With 0, paint skips the ghost, since it draws only modes 1
     * and up. The x formula puts each ghost 8 units past its tile's left edge: column 13 gives
     * 112, which lies between two tile centres.
     */
    public void initGhosts(int mode) {
      for (int g = 0; g < 4; g++) {
        int[] gh = game.ghosts[g];
        int[] gs = game.ghostStart[g];
        gh[0] = gs[11] * 8 + 4 + 4;
        gh[1] = gs[12] * 8 + 4;
        gh[2] = gh[0];
        gh[3] = gh[2];
        gh[4] = gh[1];
        gh[5] = gs[13];
        gh[6] = 38 + g * 4;
        gh[7] = mode;
        gh[8] = 0;
        gh[11] = 0;
        gh[10] = 0;
        gh[9] = 0;
        gh[12] = 0;
        gh[13] = 0;
        // Every ghost starts inside the start area; stepState takes ghost 0 out when play begins.
        gh[14] = 1;
      }
    }

    public void moveGhosts() {
      for (int i = 0; i < 4; i++) {
        int[] gh = game.ghosts[i];
        int[] gs = game.ghostStart[i];
        // During a freeze only returning ghosts (mode 3) keep moving.
        if (game.vars[13] != 0 && gh[7] != 3) {
          continue;
        }
        // A ghost eaten on the previous check turns into a returning ghost with behaviour 4 and
        // sits out this substep.
        if (gh[8] == 11) {
          gh[8] = 4;
          gh[7] = 3;
          continue;
        }
        int tile = tileAt(gh[0], gh[1]);
        // Returning ghosts add the full 32, so they move on every substep.
        if (gh[7] == 3) {
          gh[13] += 32;
        } else {
          int step;
          // Tunnel cells use speed column 6. Ghost 0 uses column 2 or 3 once vars[14] is set,
          // unless it is frightened. Otherwise the column is 3 + mode: 4 for normal and 5 for
          // frightened. Row 0 gives 15 normal, 10 frightened and 8 in the tunnel, against the
          // player's 16.
          if ((tile & 16) != 0) {
            step = 6;
          } else if (i == 0 && game.vars[14] != 0 && gh[7] != 2) {
            step = game.vars[14] + 1;
          } else {
            step = 3 + gh[7];
          }
          gh[13] += game.speedTable[levelRow[6]][step];
        }
        // Decisions are made only on substeps where the ghost actually moves, so every position
        // test below sees whole steps.
        if (gh[13] >= 32) {
          gh[13] -= 32;
          // Handles a pending power pellet: the frightened time becomes levelRow[4] seconds.
          // Behaviours 1 to 3 switch to random only when that time is nonzero, and ghosts outside
          // the start area reverse. On stages whose time is 0, ghosts only reverse and stay
          // normal.
          if (gh[9] == 1) {
            gh[9] = 0;
            gh[10] = 0;
            if (gh[7] != 3) {
              gh[12] = levelRow[4] * 1000;
              if (gh[8] >= 1 && gh[8] <= 3) {
                if (gh[12] != 0) {
                  gh[8] = 3;
                }
                if (gh[14] == 0 && gh[7] != 3) {
                  gh[5] = gh[5] ^ 2;
                }
              }
              if (gh[12] != 0) {
                gh[7] = 2;
              }
            }
          } else {
            // Reversal requested by a phase change applies only to scatter and chase ghosts
            // outside the start area.
            if (gh[10] == 1) {
              gh[10] = 0;
              if (gh[8] == 1 || gh[8] == 2) {
                if (gh[14] == 0 && gh[7] != 3) {
                  gh[5] = gh[5] ^ 2;
                }
              }
            }
          }
          // The start-area script compares exact coordinates, so the step size has to land exactly
          // on 92, 110, 116 and 126.
          if (gh[14] == 1) {
            switch (gh[8]) {
              case 5:
                // Bounces between y 110 and 122. Once released and passing y 116, ghost 2 heads
                // right and ghost 3 left, toward the centre column.
                if (gh[11] == 1 && 116 == gh[1]) {
                  gh[11] = 2;
                  gh[8] = 6;
                  if (i == 2) {
                    gh[5] = 0;
                  }
                  if (i == 3) {
                    gh[5] = 2;
                  }
                } else if (gh[1] < 110) {
                  gh[5] = 1;
                } else if (gh[1] > 122) {
                  gh[5] = 3;
                }
                break;
              case 6:
                // At the centre column x 110 the ghost turns upward to leave.
                if (110 == gh[0]) {
                  gh[8] = 7;
                  gh[5] = 3;
                }
                break;
              case 7:
                // A released ghost heads up. At y 92 it leaves the area, takes its scatter or
                // chase behaviour, and moves x from 110 to 108, whose value & 7 is 4 (a tile
                // centre), before turning left. Ghost 1 waits here bouncing until it is released.
                if (gh[11] != 0) {
                  if (gh[11] < 3) {
                    gh[5] = 3;
                  }
                  gh[11] = 3;
                  if (gh[1] <= 92) {
                    gh[1] = 92;
                    gh[11] = 0;
                    gh[14] = 0;
                    setGhostMode(i, false);
                    gh[0] -= 2;
                    gh[5] = 2;
                  }
                } else if (gh[1] < 110) {
                  gh[5] = 1;
                } else if (gh[1] > 122) {
                  gh[5] = 3;
                }
                break;
              case 8:
                // A returning ghost that has dropped to y 116: ghosts 0 and 1 leave again at once,
                // while ghosts 2 and 3 first move to their side slots.
                if (gh[1] == 116) {
                  switch (i) {
                    case 0:
                    case 1:
                      gh[8] = 7;
                      gh[7] = 1;
                      gh[11] = 1;
                      break;
                    case 2:
                      gh[5] = 2;
                      gh[8] = 9;
                      break;
                    case 3:
                      gh[5] = 0;
                      gh[8] = 10;
                      break;
                  }
                }
                break;
              case 9:
                // At the side slot the ghost becomes normal, bounces, and is already marked
                // released, so it heads back out.
                if (gh[0] == 94) {
                  gh[8] = 5;
                  gh[7] = 1;
                  gh[5] = 0;
                  gh[11] = 1;
                }
                break;
              case 10:
                if (gh[0] == 126) {
                  gh[8] = 5;
                  gh[7] = 1;
                  gh[5] = 2;
                  gh[11] = 1;
                }
                break;
            }
          } else {
            // Outside the start area a ghost turns only at a tile centre, where both coordinates &
            // 7 equal 4.
            if ((gh[0] & 7) == 4 && (gh[1] & 7) == 4) {
              switch (gh[8]) {
                case 1:
                  // Scatter: head for the fixed tile from ghostStart, scaled by 8 into position
                  // units.
                  gh[5] = chooseDir(gh[0], gh[1], gs[9] * 8, gs[10] * 8, gh[5], tile);
                  break;
                case 2:
                  switch (i) {
                    case 0:
                      gh[5] = chooseDir(gh[0], gh[1], game.vars[16], game.vars[17], gh[5], tile);
                      break;
                    case 1:
                      // Targets 3 tiles (24 units) ahead of the player in the player's current
                      // direction.
                      gh[5] = chooseDir(gh[0], gh[1], game.vars[16] + game.dirDx[game.vars[20]] * 3 * 8, game.vars[17] + game.dirDy[game.vars[20]] * 3 * 8, gh[5], tile);
                      break;
                    case 2:
                      // Targets the reflection of ghost 0 through the player. With the player at
                      // (112,188) and ghost 0 at (100,150), the target is (124,226).
                      gh[5] = chooseDir(gh[0], gh[1], game.vars[16] * 2 - game.ghosts[0][0], game.vars[17] * 2 - game.ghosts[0][1], gh[5], tile);
                      break;
                    case 3:
                      // Within 64 units (8 tiles) on both axes this ghost wanders at random, still
                      // honouring the direction-3 block; farther away it chases the player.
                      if (gh[0] - game.vars[16] > -64 && gh[0] - game.vars[16] < 64 && gh[1] - game.vars[17] > -64 && gh[1] - game.vars[17] < 64) {
                        gh[5] = randomDir(gh[0], gh[1], gh[5], tile & 32);
                      } else {
                        gh[5] = chooseDir(gh[0], gh[1], game.vars[16], game.vars[17], gh[5], tile);
                      }
                      break;
                  }
                  break;
                case 3:
                  // Frightened wandering passes 0 as blockMode, so direction 3 is allowed even on
                  // flagged cells.
                  gh[5] = randomDir(gh[0], gh[1], gh[5], 0);
                  break;
                case 4:
                  // Reaching the door point (108,92) sends the ghost down into the start area,
                  // shifted to x 110 for the script.
                  if (gh[0] == 108 && gh[1] == 92) {
                    gh[8] = 8;
                    gh[5] = 1;
                    gh[14] = 1;
                    gh[0] += 2;
                  } else {
                    gh[5] = chooseDir(gh[0], gh[1], 104, 56, gh[5], tile);
                  }
                  break;
              }
            }
          }
          // Sprite choice by mode. A frightened ghost blinks between 58 and 59 as bit 512 of the
          // clock toggles, only in its last 3000 ms and only during play state 24. When its time
          // runs out it becomes normal again and, if it was still wandering, setGhostMode picks
          // scatter or chase.
          switch (gh[7]) {
            case 1:
              gh[6] = 38 + i * 4 + gh[5];
              break;
            case 2:
              if (gh[12] < 3000 && (System.currentTimeMillis() & 512) == 0 && game.vars[1] == 24) {
                gh[6] = 59;
              } else {
                gh[6] = 58;
              }
              if (gh[12] == 0) {
                gh[7] = 1;
                if (gh[8] == 3) {
                  setGhostMode(i, false);
                }
              }
              break;
            case 3:
              gh[6] = 54 + gh[5];
              break;
          }
          // Behaviour 0 stands still.
          if (gh[8] != 0) {
            gh[0] += game.dirDx[gh[5]] << game.shiftBits;
            gh[1] += game.dirDy[gh[5]] << game.shiftBits;
          }
          // Wraps across 240 units (30 tiles). Near the right edge the drawn x becomes negative: x
          // 236 gives x − 8 = 228, over 224, so the draw x is −4 and the sprite overlaps the left
          // edge.
          if (gh[0] - 8 >= 240) {
            gh[0] -= 240;
          }
          if (gh[0] - 8 < 0) {
            gh[0] += 240;
          }
          if (gh[0] - 8 > 224) {
            gh[2] = gh[0] - 240;
          } else {
            gh[2] = gh[0];
          }
        }
      }
    }

    /**
     * The player restarts at (112,188): row 23's centre, 188 = 23 × 8 + 4, between columns 13 and
     * 14, facing left. The fruit and the speed column are cleared.
     */
    public void resetPositions() {
      System.gc();
      game.vars[24] = 0;
      game.vars[88] = 0;
      game.vars[33] = 0;
      game.vars[16] = 112;
      game.vars[17] = 188;
      game.vars[22] = game.vars[16];
      game.vars[18] = game.vars[22];
      game.vars[19] = game.vars[17];
      game.vars[20] = 2;
      game.vars[21] = 0;
      game.vars[43] = 0;
      game.vars[29] = 0;
      game.vars[36] = 0;
      game.vars[63] = 0;
    }

    public void movePacman() {
      // Column vars[33] is 1 while any ghost is frightened, so speed row 0 gives 16 normally and
      // 18 then.
      game.vars[35] += game.speedTable[levelRow[6]][game.vars[33]];
      if (game.vars[35] < 32) {
        return;
      }
      game.vars[35] -= 32;
      // Frozen: the player does not move and shows frame 0.
      if (game.vars[13] != 0) {
        game.vars[21] = 0;
        return;
      }
      if (game.vars[27] != 2) {
        return;
      }
      // Input is read only on substeps where the player moves, so the buffered turn is tested
      // against the current tile.
      readInput();
      // Any buffered direction whose neighbouring tile is open is taken, even off-centre. The
      // cross-axis snapping below then pulls the player back to the centre line, which lets turns
      // start early.
      if (game.wantDir >= 0 && (tileAt(game.vars[16], game.vars[17], game.wantDir) & 15) < 3) {
        game.vars[20] = game.wantDir;
      }
      int ahead = tileAt(game.vars[16], game.vars[17], game.vars[20]) & 15;
      // Odd directions are vertical.
      if ((game.vars[20] & 1) != 0) {
        // Stops only when a wall is ahead and the player is already at the tile centre; otherwise
        // it keeps moving up to that centre.
        if (!(ahead >= 3 && (game.vars[17] & 7) == 4)) {
          game.vars[17] += game.dirDy[game.vars[20]] << game.shiftBits;
        }
        // Nudges x by one step toward the column centre, where x & 7 equals 4.
        if ((game.vars[16] & 7) != 4) {
          if ((game.vars[16] & 7) < 4) {
            game.vars[16] += game.stepUnit;
          } else {
            game.vars[16] -= game.stepUnit;
          }
        }
      } else {
        if (!(ahead >= 3 && (game.vars[16] & 7) == 4)) {
          game.vars[16] += game.dirDx[game.vars[20]] << game.shiftBits;
        }
        if ((game.vars[17] & 7) != 4) {
          if ((game.vars[17] & 7) < 4) {
            game.vars[17] += game.stepUnit;
          } else {
            game.vars[17] -= game.stepUnit;
          }
        }
      }
      // Same 240-unit horizontal wrap as the ghosts; vars[22] is the drawn x.
      if (game.vars[16] - 8 >= 240) {
        game.vars[16] -= 240;
      }
      if (game.vars[16] - 8 < 0) {
        game.vars[16] += 240;
      }
      if (game.vars[16] - 8 > 224) {
        game.vars[22] = game.vars[16] - 240;
      } else {
        game.vars[22] = game.vars[16];
      }
      int tile = tileAt(game.vars[16], game.vars[17]);
      int cell = tile & 15;
      if (cell == 1 || cell == 2) {
        game.vars[4]++;
        game.vars[5]++;
        game.vars[29] = 0;
        game.vars[52] = 1;
        // The column is clamped the same way as in tileAt, so the cell cleared is the one just
        // read.
        int col = game.vars[16] >> 3;
        int row = game.vars[17] >> 3;
        if (col >= 30) {
          col = 0;
        }
        if (col < 0) {
          col = 29;
        }
        // Keeps the flag bits and clears the cell value to 0.
        game.maze[row * 30 + col] = tile & 240;
        // Erases the pellet in mazeImage by drawing the cell-0 glyph over it on the 7-pixel grid.
        game.mazeGc.drawImage(game.sprites[0], col * 7, row * 7, Graphics.TOP | Graphics.LEFT);
        if ((game.vars[4] & 1) == 0) {
          playSound(13);
        } else {
          playSound(14);
        }
        if (cell == 1) {
          // A pellet adds 1 and a power pellet adds 5; the HUD shows these times ten. A power
          // pellet also resets the ghost-eating chain and marks all four ghosts to be frightened
          // on their next move.
          game.vars[11]++;
          game.vars[36] = 2;
        } else {
          if (cell == 2) {
            game.vars[11] += 5;
            game.vars[43] = 0;
            game.vars[30] = 0;
            game.vars[33] = 1;
            game.vars[36] = 7;
            game.ghosts[0][9] = 1;
            game.ghosts[1][9] = 1;
            game.ghosts[2][9] = 1;
            game.ghosts[3][9] = 1;
          }
        }
      }
      // Fruit appears at the 70th and the 170th pellet of a stage and lasts 10000 ms.
      if (game.vars[23] == 0 && 70 == game.vars[4] ||
          game.vars[23] == 1 && 170 == game.vars[4]) {
        game.vars[24] = 10000;
        game.vars[88] = 2;
        game.vars[23]++;
      }
      // The fruit is eaten only when the player stands exactly at (108,140); the score sprite then
      // shows for 3000 ms.
      if (game.vars[88] == 2 && game.vars[16] == 108 && game.vars[17] == 140) {
        game.vars[24] = 3000;
        game.vars[88] = 1;
        game.vars[11] += levelRow[5] * 10;
        game.vars[52] = 1;
        playSound(15);
      }
      // paint uses the tile ahead to hold the mouth still while the player is blocked.
      game.vars[63] = ahead;
    }

    public void checkCollisions() {
      int[] gh;
      if (game.vars[13] != 0) {
        return;
      }
      for (int i = 0; i < 4; i++) {
        gh = game.ghosts[i];
        int dx = gh[0] - game.vars[16];
        int dy = gh[1] - game.vars[17];
        int hit = 0;
        // Two tests: the ghost up to 3 units right of and below the player, or both in the same
        // tile.
        if (dx >= 0 && dx < 4 && dy >= 0 && dy < 4) {
          hit = 1;
        }
        if (gh[0] >> 3 == game.vars[16] >> 3 &&
            gh[1] >> 3 == game.vars[17] >> 3) {
          hit = 1;
        }
        // Ghosts inside the start area never collide.
        if (hit != 1 || gh[14] != 0) {
          continue;
        }
        // A ghost counts as edible if it is frightened or if a power pellet is still pending on
        // it. Each ghost eaten scores 20 shifted left by the chain count (20, 40, 80, 160) and
        // freezes play for 1000 ms.
        if (gh[7] == 2 || (gh[7] == 1 && gh[9] == 1)) {
          game.vars[85] = 1000;
          game.vars[13] = 1;
          game.vars[11] += 20 << game.vars[30];
          game.vars[52] = 1;
          game.vars[30]++;
          gh[8] = 11;
          gh[12] = 0;
          gh[7] = 0;
          playSound(16);
        } else {
          // Contact with a normal ghost sets vars[43] to 1, and the increment below immediately
          // makes it 2, which triggers death.
          if (gh[7] == 1 && game.vars[43] == 0) {
            game.vars[43] = 1;
          }
        }
        // Only one ghost is eaten per check, since the freeze stops further checks.
        if (game.vars[13] != 0) {
          break;
        }
      }
      if (game.vars[43] > 0) {
        game.vars[43]++;
      }
      // Death is started only in play state 24, so contacts during the stage-clear states are
      // ignored.
      if (game.vars[43] > 1 && game.vars[1] == 24) {
        game.vars[1] = 13;
        game.vars[27] = 3;
        game.ghosts[0][8] = 0;
        game.ghosts[1][8] = 0;
        game.ghosts[2][8] = 0;
        game.ghosts[3][8] = 0;
      }
    }

    /**
     * Cell next to the tile containing (x,y) in direction dir. Only the column wraps, and only by
     * one step: 30 becomes 0 and −1 becomes 29.
     */
    public int tileAt(int x, int y, int dir) {
      int col = (x >> 3) + game.dirDx[dir];
      if (col >= 30) {
        col = 0;
      }
      if (col < 0) {
        col = 29;
      }
      return game.maze[((y >> 3) + game.dirDy[dir]) * 30 + col];
    }

    public int tileAt(int x, int y) {
      int col = x >> 3;
      if (col >= 30) {
        col = 0;
      }
      if (col < 0) {
        col = 29;
      }
      return game.maze[(y >> 3) * 30 + col];
    }

    public int randomDir(int x, int y, int exclude, int blockMode) {
      int dir;
      // Starts at a random direction and rotates through the others until it finds one that is not
      // the reverse of exclude, is open, and is not 3 when blockMode is nonzero.
      for (dir = Math.abs(rng.nextInt()) & 3;
           dir == (exclude ^ 2) || (tileAt(x, y, dir) & 15) >= 3 || blockMode != 0 && dir == 3;
           dir = (dir + 1) & 3) {
      }
      return dir;
    }

    /**
     * Picks the allowed direction whose neighbouring tile has the smallest squared tile distance
     * to the target. From tile (10,10) with target tile (10,0), up scores 81 and right scores 101,
     * so up wins. Because ties pass the >= test, the later direction wins a tie, and 0 is returned
     * if every direction is excluded.
     */
    public int chooseDir(int x, int y, int targetX, int targetY, int cur, int flags) {
      int best = 100000;
      int bestDir = 0;
      int noDown = flags & 32;
      for (int d = 0; d < 4; d++) {
        if ((cur ^ 2) == d || (tileAt(x, y, d) & 15) >= 3 ||
            noDown != 0 && d == 3) {
          continue;
        }
        int dx = (x >> 3) + game.dirDx[d] - (targetX >> 3);
        int dy = (y >> 3) + game.dirDy[d] - (targetY >> 3);
        int dist = dx * dx + dy * dy;
        if (best >= dist) {
          best = dist;
          bestDir = d;
        }
      }
      return bestDir;
    }

    /**
     * Ghost 0 targets the player whenever vars[14] is set. Otherwise odd phases target the player
     * (2) and even phases the fixed tile (1). With reverse set, a mode-1 ghost is also asked to
     * reverse.
     */
    public void setGhostMode(int i, boolean reverse) {
      int[] gh = game.ghosts[i];
      if (game.vars[14] != 0 && i == 0) {
        gh[8] = 2;
      } else {
        if ((game.vars[31] & 1) == 1) {
          gh[8] = 2;
        } else {
          gh[8] = 1;
        }
      }
      if (reverse && gh[7] == 1) {
        gh[10] = 1;
      }
    }

    public void playSound(int i) {
      int ok = 1;
      // Plays only with the sound setting at 2.
      if (game.vars[40] != 2) {
        return;
      }
      // For 2000 ms after sound 12, only sounds 11 and 12 may play.
      if (game.vars[65] == 12 && i != 11 && i != 12 &&
          System.currentTimeMillis() - game.stamp < 2000) {
        ok = 0;
      }
      if (ok == 1) {
        try {
          // Failures from the platform sound call are ignored; the sound id and time are recorded
          // whether or not playback succeeded.
          Sound.play(i);
        } catch (Exception exc) {
        }
        game.vars[65] = i;
        game.stamp = System.currentTimeMillis();
      }
    }

    public synchronized void keyPressed(int key) {
      if (game.vars[3] == 5 && key == KEY_POUND) {
        game.holdKey = true;
      }
      // The star key toggles sound between 2 (on) and 1 and saves the setting immediately.
      if (key == KEY_STAR) {
        if (game.vars[40] == 1) {
          game.vars[40] = 2;
        } else {
          game.vars[40] = 1;
        }
        // Repaint code 6 makes the next paint redraw the sound icon.
        game.vars[0] = 6;
        game.saveBuf[2] = (byte) game.vars[40];
        saveRecord();
      }
      if (key == 0) {
        return;
      }
      // Assignment replaces the whole mask, so the latest press wins, while keyReleased clears
      // only its own bit.
      int gameAction = getGameAction(key);
      if (gameAction == LEFT || key == KEY_NUM4) {
        game.input = 4;
      } else if (gameAction == RIGHT || key == KEY_NUM6) {
        game.input = 8;
      } else if (gameAction == UP || key == KEY_NUM2) {
        game.input = 1;
      } else if (gameAction == DOWN || key == KEY_NUM8) {
        game.input = 2;
      } else if (gameAction == FIRE || key == KEY_NUM5) {
        game.input = 16;
      }
    }

    public synchronized void keyReleased(int key) {
      if (game.vars[3] == 5 && key == KEY_POUND) {
        game.holdKey = false;
      }
      if (key == 0) {
        return;
      }
      int gameAction = getGameAction(key);
      if (gameAction == LEFT || key == KEY_NUM4) {
        game.input &= ~4;
      }
      if (gameAction == RIGHT || key == KEY_NUM6) {
        game.input &= ~8;
      }
      if (gameAction == UP || key == KEY_NUM2) {
        game.input &= ~1;
      }
      if (gameAction == DOWN || key == KEY_NUM8) {
        game.input &= ~2;
      }
      if (gameAction == FIRE || key == KEY_NUM5) {
        game.input &= ~16;
      }
    }

    public void readInput() {
      // Priority order is right, left, down, up. A key for the current direction changes nothing,
      // so an earlier buffered turn is kept.
      if ((game.input & 8) != 0 && game.vars[20] != 0) {
        game.wantDir = 0;
      } else if ((game.input & 4) != 0 && game.vars[20] != 2) {
        game.wantDir = 2;
      } else if ((game.input & 2) != 0 && game.vars[20] != 1) {
        game.wantDir = 1;
      } else if ((game.input & 1) != 0 && game.vars[20] != 3) {
        game.wantDir = 3;
      }
    }

    public void update() {
      if (game.vars[64] != 1) {
        return;
      }
      // vars[6] counts frames.
      game.vars[6]++;
      game.vars[8] = game.vars[7];
      game.vars[9] = (game.vars[7] ^ game.vars[8]) & game.vars[7];
      switch (game.vars[3]) {
        case 2: {
          stepState();
          // Each frame runs vars[87] substeps, with the player, ghosts and collisions in that
          // order, so collisions see both actors' newest positions.
          for (int i = 0; i < game.vars[87]; i++) {
            movePacman();
            moveGhosts();
            checkCollisions();
          }
          // Removes the fruit when its timer has run out, and ends the freeze once vars[85]
          // reaches zero.
          if (game.vars[13] == 0) {
            if (game.vars[88] != 0 && game.vars[24] == 0) {
              game.vars[88] = 0;
            }
          } else if (game.vars[85] == 0) {
            game.vars[13] = 0;
          }
          // Eating 244 pellets clears the stage, even if a death is pending in state 13.
          if ((game.vars[1] == 13 || game.vars[1] == 24) && game.vars[4] == 244) {
            game.vars[43] = 0;
            game.vars[1] = 3;
          }
          // Releases one more ghost when the pellets eaten since the life began reach the next
          // threshold, or after an idle stretch of 3000 ms (4000 ms on stages 0 and 1). With level
          // row 0 the thresholds {0,30,60} release ghost 2 at 30 pellets and ghost 3 at 60.
          if (game.vars[12] < 3) {
            int idleLimit = 3000;
            if (game.vars[25] < 2) {
              idleLimit = 4000;
            }
            if (game.vars[38] == 2) {
              if (game.vars[5] >= game.tables[14][game.vars[12]] || game.vars[29] >= idleLimit) {
                // The post-increment makes the released index 1 + the old count; a count of 1
                // releases ghost 2.
                game.ghosts[1 + game.vars[12]++][11] = 1;
                game.vars[29] = 0;
              }
            } else {
              if (game.vars[5] >= game.tables[levelRow[7]][game.vars[12]] || game.vars[29] >= idleLimit) {
                game.ghosts[1 + game.vars[12]++][11] = 1;
                game.vars[29] = 0;
              }
            }
          }
          // Advances the scatter and chase phase at cumulative seconds from speed rows 4 to 6.
          // With row 4, phase 1 (chase) starts at 7 s and phase 2 (scatter) at 27 s, and so on up
          // to phase 7.
          if (game.vars[31] < 7 && game.vars[32] >= game.speedTable[levelRow[3] + 4][game.vars[31]] * 1000) {
            game.vars[31]++;
            for (int i = 0; i < 4; i++) {
              if (game.ghosts[i][8] == 1 || game.ghosts[i][8] == 2) {
                setGhostMode(i, true);
              }
            }
          }
          int edible = 0;
          for (int g = 0; g < 4; g++) {
            if (game.ghosts[g][7] == 2) {
              edible = 1;
            }
          }
          game.vars[33] = edible;
          // Ghost 0 speeds up only when no ghost is inside the start area.
          int inStartArea = 0;
          for (int g = 0; g < 4; g++) {
            inStartArea += game.ghosts[g][14];
          }
          game.vars[14] = 0;
          if (inStartArea == 0) {
            for (int speedUp = 1; speedUp < 3; speedUp++) {
              // vars[14] ends at the highest k whose remaining-pellet threshold is met. Stage 0
              // thresholds 20 and 10 give 1 after 224 pellets and 2 after 234.
              if (game.vars[4] >= 244 - levelRow[speedUp]) {
                game.vars[14] = speedUp;
              }
            }
          }
          break;
        }
        case 1:
        case 3:
          // Starts a new game: maze rebuilt, ghosts hidden, and repaint code 2 requests a full
          // redraw of the play screen.
          if (game.startRequested) {
            removeCommand(game.startCmd);
            removeCommand(game.helpCmd);
            resetPositions();
            initGhosts(0);
            buildMaze();
            game.vars[1] = 0;
            game.vars[3] = 2;
            game.vars[0] = 2;
            game.startRequested = false;
          }
          break;
        case 6:
          stepState();
          break;
        case 7:
          if (submenu != 0) {
            if ((game.input & 2) != 0) {
              lineOffset++;
              if (game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2] < 9) {
                lineOffset = 0;
              } else {
                if (lineOffset > game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2] - 8) {
                  lineOffset = game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2] - 8;
                }
              }
            } else if ((game.input & 1) != 0) {
              lineOffset--;
              if (lineOffset < 0) {
                lineOffset = 0;
              }
            }
            break;
          }
          // The cursor wraps over the seven titles, and fire opens the selected entry at its top.
          // Held keys repeat once per 100 ms help frame.
          if ((game.input & 2) != 0) {
            menuCursor++;
            if (menuCursor >= 7) {
              menuCursor = 0;
            }
          } else if ((game.input & 1) != 0) {
            menuCursor--;
            if (menuCursor < 0) {
              menuCursor = 6;
            }
          } else if ((game.input & 16) != 0) {
            submenu = menuCursor + 1;
            lineOffset = 0;
          }
          break;
      }
    }

    @Override
    public synchronized void paint(Graphics gc) {
      // Resets the clip left by earlier drawSprite calls.
      gc.setClip(0, 0, game.vars[59], game.vars[60]);
      switch (game.vars[3]) {
        case 0:
          gc.setFont(game.fontSmall);
          gc.setColor(0x000000);
          gc.fillRect(0, 0, game.vars[59], game.vars[60]);
          gc.setColor(0xffffff);
          gc.drawString(game.loadingText, (game.vars[59] - game.fontSmall.stringWidth(game.loadingText)) / 2, 14, Graphics.TOP | Graphics.LEFT);
          gc.drawString(game.loadingSubtext, (game.vars[59] - game.fontSmall.stringWidth(game.loadingSubtext)) / 2, 26, Graphics.TOP | Graphics.LEFT);
          game.vars[0] = 0;
          break;
        case 1:
          // The title is drawn only when a repaint is requested. Code 6 then makes the tail of
          // paint draw the sound icon and clear the request.
          if (game.vars[0] != 0) {
            gc.setColor(0x000000);
            gc.fillRect(0, 0, game.vars[59], game.vars[60]);
            int y = 139;
            gc.setFont(game.fontSmall);
            if (game.vars[93] == 1) {
              gc.setColor(0xff0000);
              String s = "\u30c7\u30d0\u30c3\u30b0";
              gc.drawString(s, (game.vars[59] - game.fontSmall.stringWidth(s)) / 2, y + game.vars[92] * 2, Graphics.TOP | Graphics.LEFT);
            }
            gc.setColor(0xffffff);
            String s = "(C)1980,2001,2002 NAMCO LTD.";
            gc.drawString(s, (game.vars[59] - game.fontSmall.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
            String s1 = "ALL RIGHTS RESERVED";
            gc.drawString(s1, (game.vars[59] - game.fontSmall.stringWidth(s1)) / 2, y + game.vars[92], Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[20], 78, 10, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[22], 194, 183, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[14], 159, 104, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[3], 311, 104, Graphics.TOP | Graphics.LEFT);
            drawNumber(gc, game.vars[47], 303, 104);
            game.vars[0] = 6;
          }
          break;
        case 2:
          // fall through
        case 4:
          game.mazeGc.setClip(0, 0, 196, 217);
          // Repaint code 2 redraws everything: frame images, HUD, maze with pellets, fruit icons
          // and lives.
          if (game.vars[0] == 2) {
            gc.setColor(0x000000);
            gc.fillRect(0, 0, game.vars[59], game.vars[60]);
            gc.drawImage(game.helloImage, 22, 56, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[21], 2, 9, Graphics.TOP | Graphics.LEFT);
            gc.drawImage(game.sprites[22], 38, 184, Graphics.TOP | Graphics.LEFT);
            drawHud(gc);
            drawMaze(game.mazeGc, 2);
            drawLevelIcons(gc);
            drawLives(gc);
            game.vars[52] = 1;
            game.vars[96] = 1;
            game.vars[0] = 6;
          }
          // Codes 16 and 17 redraw the HUD parts. The low nibble decides whether the maze is
          // redrawn too, so 16 skips it and 17 includes it.
          if ((game.vars[0] & 16) != 0) {
            drawHud(gc);
            if ((game.vars[0] & 15) != 0) {
              drawMaze(game.mazeGc, 2);
            }
            drawLives(gc);
            drawLevelIcons(gc);
            game.vars[52] = 1;
            game.vars[96] = 1;
            game.vars[0] = 6;
          }
          if (game.vars[0] == 10) {
            drawHud(gc);
            drawLevelIcons(gc);
            drawMaze(game.mazeGc, 2);
            drawLives(gc);
            game.vars[52] = 1;
            game.vars[96] = 1;
            game.vars[0] = 6;
          }
          // Codes 4 and 5 are the stage-clear flashes: the alternate background or the normal one,
          // without pellets.
          if (game.vars[0] == 4) {
            drawMaze(game.mazeGc, 1);
            game.vars[0] = 6;
          }
          if (game.vars[0] == 5) {
            drawMaze(game.mazeGc, 0);
            game.vars[0] = 6;
          }
          game.screenGc.setClip(0, 0, 196, 217);
          game.screenGc.drawImage(game.mazeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          if (game.vars[73] == 1) {
            game.screenGc.drawImage(game.sprites[16], 73, 77, Graphics.TOP | Graphics.LEFT);
          }
          if (game.vars[72] == 1) {
            game.screenGc.drawImage(game.sprites[15], 81, 119, Graphics.TOP | Graphics.LEFT);
          }
          // Blinks the power pellets at the four corner cells (columns 1 and 26, rows 3 and 23).
          drawPellets(game.screenGc, 1, 3, 26, 23);
          if (game.vars[75] == 1) {
            game.screenGc.drawImage(game.sprites[17], 73, 119, Graphics.TOP | Graphics.LEFT);
          }
          // Awards one extra life when the score reaches 1000 (shown as 10000).
          if (game.vars[37] == 0 && game.vars[11] >= 1000) {
            game.vars[28]++;
            drawLives(gc);
            game.vars[37]++;
            playSound(12);
          }
          // Fruit state 2 draws the fruit and state 1 draws its score.
          if (game.vars[88] == 1) {
            drawSprite(game.screenGc, 68 + levelRow[0], 88, 119);
          } else if (game.vars[88] == 2) {
            drawSprite(game.screenGc, 60 + levelRow[0], 91, 117);
          }
          if (game.vars[27] != 0) {
            int[] px = new int[4];
            int[] py = new int[4];
            for (int i = 0; i < 4; i++) {
              int[] gh = game.ghosts[i];
              gh[3] = gh[2];
              gh[4] = gh[1];
              // Scales 8 position units to 7 pixels and subtracts 6 to centre the sprite: x 112
              // gives 98 − 6 = 92.
              px[i] = (gh[3] * 7 >> 3) - 6;
              py[i] = (gh[4] * 7 >> 3) - 6;
              // Frightened and returning ghosts are drawn before the player and normal ghosts
              // after, so normal ghosts cover the player.
              if (game.ghosts[i][7] > 1) {
                drawSprite(game.screenGc, gh[6], px[i], py[i]);
              }
            }
            if (game.vars[13] != 0) {
              // During a freeze the chain score sprite replaces the player, drawn 3 pixels lower.
              drawSprite(game.screenGc, game.vars[30] + 76 - 1, (game.vars[18] * 7 >> 3) - 6, (game.vars[19] * 7 >> 3) - 3);
            } else {
              if (game.vars[27] == 1) {
                game.vars[21] = game.tables[3][0];
              } else if (game.vars[1] == 24 && game.vars[3] == 2) {
                // Blocked by a wall, the mouth frame stays put, or moves from 0 to 2; otherwise it
                // steps through the four-frame cycle for the current direction.
                if (game.vars[63] >= 3) {
                  if (game.vars[61] == 0) {
                    game.vars[61] = 2;
                  }
                } else {
                  game.vars[61] = (game.vars[61] + 1) & 3;
                }
                game.vars[21] = game.tables[game.vars[20] + 3][game.vars[61]];
              }
              game.vars[18] = game.vars[22];
              game.vars[19] = game.vars[17];
              drawSprite(game.screenGc, game.vars[21] + 24, (game.vars[18] * 7 >> 3) - 6, (game.vars[19] * 7 >> 3) - 6);
            }
            for (int i = 0; i < 4; i++) {
              int[] gh = game.ghosts[i];
              if (gh[7] != 1) {
                continue;
              }
              drawSprite(game.screenGc, gh[6], px[i], py[i]);
            }
            px = null;
            py = null;
          }
          gc.drawImage(game.screenImage, game.vars[70], game.vars[71], Graphics.TOP | Graphics.LEFT);
          break;
        case 3:
          // Redraws the maze and the icon once per request, then clears the request.
          if (game.vars[0] != 0) {
            game.mazeGc.setClip(0, 0, 196, 217);
            removeCommand(game.pauseCmd);
            addCommand(game.startCmd);
            if (game.vars[0] == 10) {
              drawHud(gc);
              drawLives(gc);
              drawLevelIcons(gc);
              game.vars[52] = 1;
            }
            drawMaze(game.mazeGc, 2);
            drawIcon(gc);
            game.vars[0] = 0;
          }
          break;
        case 5:
          gc.setColor(0xffffff);
          // Progress bar whose filled width is vars[42] pixels.
          gc.drawRect((game.vars[59] - 93) / 2, 30, 93, 7);
          gc.setColor(0xffff00);
          gc.fillRect(2 + (game.vars[59] - 93) / 2, 32, game.vars[42], 4);
          break;
        case 6:
          // The first intermission frame blanks the maze image; after that each frame clears only
          // the band from y 92 to 123 before drawing the actors.
          if (game.vars[0] == 1) {
            drawHud(gc);
            game.mazeGc.setColor(0x000000);
            game.mazeGc.setClip(0, 0, 196, 217);
            game.mazeGc.fillRect(0, 0, 196, 217);
            drawLevelIcons(gc);
            game.vars[52] = 1;
            game.vars[96] = 1;
            game.vars[0] = 0;
          }
          game.mazeGc.setColor(0x000000);
          game.mazeGc.setClip(0, 92, 196, 32);
          game.mazeGc.fillRect(0, 92, 196, 32);
          // Intermission animation between stages
          cutscene:
          switch (game.vars[76]) {
            case 1:
              switch (game.vars[77]) {
                case 0:
                  // x values are kept in sixteenths of a pixel: 3136 / 16 = 196, the right edge of
                  // the maze image.
                  game.vars[78] = 3136;
                  game.vars[79] = 108;
                  game.vars[80] = 0;
                  game.vars[81] = 4112;
                  game.vars[82] = 108;
                  game.vars[83] = 8;
                  game.vars[77]++;
                  break;
                // Step 1 changes nothing, so the shared leftward run below keeps drawing.
                case 1:
                  break;
                case 2:
                  // The second pass starts off the left edge (−2272 / 16 = −142 and −1040 / 16 =
                  // −65) and runs rightward by 40 and 34 sixteenths per frame.
                  game.vars[78] = -2272;
                  game.vars[79] = 92;
                  game.vars[80] = 4;
                  game.vars[81] = -1040;
                  game.vars[82] = 108;
                  game.vars[83] = 10;
                  game.vars[77]++;
                  // fall through
                case 3:
                  drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  drawSprite(game.mazeGc, game.vars[80], (game.vars[78] >> 4) + game.vars[68], game.vars[79]);
                  game.vars[78] += 40;
                  game.vars[81] += 34;
                  game.vars[80]++;
                  if (game.vars[80] == 8) {
                    game.vars[80] = 4;
                  }
                  game.vars[83]++;
                  if (game.vars[83] == 12) {
                    game.vars[83] = 10;
                  }
                  // Leaves the labelled switch, which skips the shared leftward run.
                  break cutscene;
                default:
                  break cutscene;
              }
              // Shared leftward run: x drops by 32 sixteenths (2 pixels) per frame, and frames
              // cycle 0 to 3 and 8 to 9.
              drawSprite(game.mazeGc, game.vars[80], (game.vars[78] >> 4) + game.vars[68], game.vars[79]);
              drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
              game.vars[78] -= 32;
              game.vars[81] -= 39;
              game.vars[80]++;
              if (game.vars[80] == 4) {
                game.vars[80] = 0;
              }
              game.vars[83]++;
              if (game.vars[83] == 10) {
                game.vars[83] = 8;
              }
              // Below −256, x is under −16 pixels and the second actor is off screen, which
              // advances the step.
              if (game.vars[81] < -256) {
                game.vars[77]++;
              }
              break;
            case 2:
              switch (game.vars[77]) {
                case 0:
                  game.vars[78] = 3136;
                  game.vars[79] = 108;
                  game.vars[80] = 0;
                  game.vars[81] = 4704;
                  game.vars[82] = 108;
                  game.vars[83] = 8;
                  game.vars[77]++;
                  break;
                case 1:
                  break;
                case 2:
                  // vars[84] starts at 6 and counts to 22, so the still sprite steps through 19,
                  // 20 and 21 while the second actor slows to 12 sixteenths per frame.
                  drawSprite(game.mazeGc, game.vars[84] / 6 + 18, 106 + game.vars[68], 114);
                  drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  game.vars[81] -= 12;
                  if ((game.vars[84] & 1) == 0) {
                    game.vars[83]++;
                  }
                  if (game.vars[83] == 10) {
                    game.vars[83] = 8;
                  }
                  game.vars[84]++;
                  if (game.vars[84] == 23) {
                    game.vars[77]++;
                    game.vars[84] = 0;
                  }
                  break cutscene;
                case 3:
                  drawSprite(game.mazeGc, 22, 106 + game.vars[68], 114);
                  drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  game.vars[84]++;
                  if (game.vars[84] == 32) {
                    game.vars[77]++;
                    game.vars[84] = 0;
                  }
                  break cutscene;
                case 4:
                  drawSprite(game.mazeGc, 23, 106 + game.vars[68], 114);
                  drawSprite(game.mazeGc, 12, (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  game.vars[84]++;
                  if (game.vars[84] == 26) {
                    game.vars[77]++;
                    game.vars[84] = 0;
                  }
                  break cutscene;
                case 5:
                  drawSprite(game.mazeGc, 23, 106 + game.vars[68], 114);
                  drawSprite(game.mazeGc, 13, (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  break cutscene;
                default:
                  break cutscene;
              }
              drawSprite(game.mazeGc, 18, 106 + game.vars[68], 114);
              drawSprite(game.mazeGc, game.vars[80], (game.vars[78] >> 4) + game.vars[68], game.vars[79]);
              drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
              game.vars[78] -= 32;
              game.vars[81] -= 39;
              game.vars[80]++;
              if (game.vars[80] == 4) {
                game.vars[80] = 0;
              }
              game.vars[83]++;
              if (game.vars[83] == 10) {
                game.vars[83] = 8;
              }
              // The second pass begins when the second actor reaches x 106, the still sprite's
              // position.
              if (game.vars[81] >> 4 <= 106) {
                game.vars[77]++;
                game.vars[84] = 6;
              }
              break;
            case 3:
              switch (game.vars[77]) {
                case 0:
                  game.vars[78] = 3136;
                  game.vars[79] = 108;
                  game.vars[80] = 0;
                  game.vars[81] = 4112;
                  game.vars[82] = 108;
                  game.vars[83] = 8;
                  game.vars[77]++;
                  break;
                case 1:
                  break;
                case 2:
                  game.vars[81] = -1040;
                  game.vars[82] = 108;
                  game.vars[83] = 10;
                  game.vars[77]++;
                  game.vars[84] = 0;
                  // fall through
                case 3:
                  drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
                  if ((game.vars[84] & 1) == 0) {
                    // Alternating 55 and 23 sixteenths averages 39 per frame, the same pace as the
                    // leftward run.
                    game.vars[81] += 55;
                  } else {
                    game.vars[81] += 23;
                  }
                  game.vars[83]++;
                  if (game.vars[83] == 18) {
                    game.vars[83] = 16;
                  }
                  game.vars[84]++;
                  break cutscene;
                default:
                  break cutscene;
              }
              drawSprite(game.mazeGc, game.vars[80], (game.vars[78] >> 4) + game.vars[68], game.vars[79]);
              drawSprite(game.mazeGc, game.vars[83], (game.vars[81] >> 4) + game.vars[68], game.vars[82]);
              game.vars[78] -= 39;
              game.vars[81] -= 39;
              game.vars[80]++;
              if (game.vars[80] == 4) {
                game.vars[80] = 0;
              }
              game.vars[83]++;
              if (game.vars[83] == 16) {
                game.vars[83] = 14;
              }
              if (game.vars[81] < -256) {
                game.vars[77]++;
              }
              break;
          }
          // Clips to the maze view so only the intermission area is updated.
          gc.setClip(game.vars[70], game.vars[71], 196, 217);
          gc.drawImage(game.mazeImage, game.vars[70], game.vars[71], Graphics.TOP | Graphics.LEFT);
          break;
        case 7:
          // The first help frame blacks out the margins at the left and right of the 316-pixel
          // panel placed at x 81.
          if (game.vars[0] == 0) {
            gc.setColor(0x000000);
            gc.fillRect(0, 0, 81, game.vars[60]);
            gc.fillRect(397, 0, game.vars[59] - 397, game.vars[60]);
            game.vars[0] = 1;
          }
          menuGraphics.setClip(0, 0, 316, 201);
          menuGraphics.setColor(0x0201fe);
          menuGraphics.fillRect(0, 0, 316, 32);
          menuGraphics.fillRect(0, 32, 2, 169);
          menuGraphics.fillRect(314, 32, 2, 169);
          menuGraphics.fillRect(0, 199, 316, 2);
          menuGraphics.setColor(0xffffff);
          menuGraphics.fillRect(2, 32, 312, 167);
          menuGraphics.setFont(game.fontMedium);
          if (submenu == 0) {
            menuGraphics.setColor(0xffffff);
            menuGraphics.drawString("\u30d8\u30eb\u30d7\u30e1\u30cb\u30e5\u30fc", (316 - game.fontMedium.stringWidth("\u30d8\u30eb\u30d7\u30e1\u30cb\u30e5\u30fc")) / 2, 10, Graphics.TOP | Graphics.LEFT);
            menuGraphics.setColor(0xffaa00);
            menuGraphics.fillRect(10, 18 * menuCursor + 34, 296, 16);
            menuGraphics.setColor(0x000000);
            for (int i = 0; i < 7; i++) {
              menuGraphics.drawString(game.menuTitles[i], (316 - game.fontMedium.stringWidth(game.menuTitles[i])) / 2, 18 * i + 34, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            menuGraphics.setColor(0xffffff);
            menuGraphics.drawString(game.menuTitles[menuCursor], (316 - game.fontMedium.stringWidth(game.menuTitles[menuCursor])) / 2, 10, Graphics.TOP | Graphics.LEFT);
            menuGraphics.setColor(0x000000);
            for (int i = 0; i < 9; i++) {
              // Stops at the entry's inclusive end, so short entries draw fewer than nine lines.
              if (i + lineOffset > game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2]) {
                break;
              }
              menuGraphics.drawString(game.menuTexts[i + lineOffset + game.menuRanges[menuCursor * 2]], 6, 18 * i + 34, Graphics.TOP | Graphics.LEFT);
            }
            // The scroll arrows appear only for entries longer than the window. Each arrow is
            // covered with the frame colour when there is nothing more to scroll that way.
            if (game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2] > 9) {
              if (lineOffset == 0) {
                menuGraphics.setColor(0x0201fe);
                menuGraphics.setClip(297, 4, game.spriteRects[80][2], game.spriteRects[80][3]);
                menuGraphics.fillRect(297, 4, game.spriteRects[80][2], game.spriteRects[80][3]);
              } else {
                drawSprite(menuGraphics, 80, 297, 4);
              }
              if (lineOffset + 9 - 1 == game.menuRanges[menuCursor * 2 + 1] - game.menuRanges[menuCursor * 2]) {
                menuGraphics.setColor(0x0201fe);
                menuGraphics.setClip(297, 20, game.spriteRects[81][2], game.spriteRects[81][3]);
                menuGraphics.fillRect(297, 20, game.spriteRects[81][2], game.spriteRects[81][3]);
              } else {
                drawSprite(menuGraphics, 81, 297, 20);
              }
            }
          }
          gc.drawImage(menuImage, 81, 2, Graphics.TOP | Graphics.LEFT);
          break;
      }
      gc.setClip(0, 0, game.vars[59], game.vars[60]);
      if (game.vars[52] == 1) {
        // Numbers are drawn 8 pixels left of a fixed zero glyph that drawHud places, so the shown
        // score reads ten times vars[11].
        drawNumber(gc, game.vars[11], game.vars[59] - 8 - 3 - 8, 48);
        // Raises the high score as soon as the score passes it; state 20 relies on this when
        // saving.
        if (game.vars[11] > game.vars[47]) {
          game.vars[47] = game.vars[11];
          game.vars[96] = 1;
        }
        if (game.vars[96] == 1) {
          drawNumber(gc, game.vars[47], game.vars[59] - 8 - 3 - 8, 17);
          game.vars[96] = 0;
        }
        game.vars[52] = 0;
      }
      // Repaint code 6 draws or blanks the sound icon, at the title position in mode 1 and at the
      // game position otherwise.
      if (game.vars[0] == 6) {
        if (game.vars[3] == 1) {
          if (game.vars[40] == 2) {
            gc.drawImage(game.sprites[18], 162, 185, Graphics.TOP | Graphics.LEFT);
          } else {
            gc.setColor(0x000000);
            gc.setClip(162, 185, game.imageRects[18][2], game.imageRects[18][3]);
            gc.fillRect(162, 185, game.imageRects[18][2], game.imageRects[18][3]);
          }
        } else {
          if (game.vars[40] == 2) {
            gc.drawImage(game.sprites[18], 16, 186, Graphics.TOP | Graphics.LEFT);
          } else {
            gc.setColor(0x000000);
            gc.setClip(16, 186, game.imageRects[18][2], game.imageRects[18][3]);
            gc.fillRect(16, 186, game.imageRects[18][2], game.imageRects[18][3]);
          }
        }
        game.vars[0] = 0;
      }
      // Busy-waits out the frame period: 100 ms in help, otherwise vars[86].
      if (game.vars[3] == 7) {
        while (System.currentTimeMillis() - game.lastTick < 100) {
        }
      } else {
        while (System.currentTimeMillis() - game.lastTick < game.vars[86]) {
        }
      }
      // Gaps of 3000 ms or more, such as after a suspension, are not subtracted from the timers.
      if (System.currentTimeMillis() - game.lastTick < 3000) {
        int elapsed = (int) (System.currentTimeMillis() - game.lastTick);
        if (game.vars[3] == 2) {
          for (int g = 0; g < 4; g++) {
            int[] gh = game.ghosts[g];
            // A freeze pauses the frightened, fruit, idle and phase timers but not vars[85], which
            // is what times the freeze.
            if (gh[12] > 0 && game.vars[13] == 0) {
              gh[12] -= elapsed;
            }
            if (gh[12] < 0) {
              gh[12] = 0;
            }
          }
          if (game.vars[24] > 0 && game.vars[13] == 0) {
            game.vars[24] -= elapsed;
          }
          if (game.vars[24] < 0) {
            game.vars[24] = 0;
          }
          if (game.vars[12] < 3 && game.vars[13] == 0) {
            game.vars[29] += elapsed;
          }
          if (game.vars[31] < 7 && game.vars[13] == 0) {
            game.vars[32] += elapsed;
          }
          if (game.vars[85] > 0) {
            game.vars[85] -= elapsed;
          }
          if (game.vars[85] < 0) {
            game.vars[85] = 0;
          }
        }
        if (game.vars[3] == 6) {
          if (game.vars[85] > 0) {
            game.vars[85] -= elapsed;
          }
          if (game.vars[85] < 0) {
            game.vars[85] = 0;
          }
        }
      }
      game.lastTick = System.currentTimeMillis();
    }

    public void drawSprite(Graphics g, int i, int x, int y) {
      // The clip limits the whole sheet to one rectangle drawn at (x,y).
      g.setClip(x, y, game.spriteRects[i][2], game.spriteRects[i][3]);
      g.drawImage(game.pattern2, x - game.spriteRects[i][0], y - game.spriteRects[i][1], Graphics.TOP | Graphics.LEFT);
    }

    public void drawNumber(Graphics gc, int value, int x, int y) {
      // Draws right to left, 8 pixels per digit. A value of 0 draws nothing and leaves only the
      // fixed zero, so 1234 fills four places to the left of x.
      while (value != 0) {
        int digit = value % 10;
        value /= 10;
        gc.drawImage(game.sprites[3 + digit], x, y, Graphics.TOP | Graphics.LEFT);
        x -= 8;
      }
    }

    public void drawMaze(Graphics gc, int flags) {
      // Bit 0 selects the alternate background, and bit 1 adds the pellet glyphs.
      if ((flags & 1) == 0) {
        gc.drawImage(game.sprites[23], 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        gc.drawImage(game.sprites[24], 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      if ((flags & 2) != 2) {
        return;
      }
      int idx = 0;
      for (int row = 0; row < 31; row++) {
        // Only 28 of the 30 columns are drawn; the last two of each row are skipped.
        for (int col = 0; col < 28; col++) {
          if ((game.maze[idx] & 15) < 3) {
            gc.drawImage(game.sprites[game.maze[idx] & 15], col * 7, row * 7, Graphics.TOP | Graphics.LEFT);
          }
          idx++;
        }
        idx += 2;
      }
      gc.setColor(0xffffff);
      // Draws a white line from x 90 to 104 at y 88 after the pellets.
      gc.drawLine(90, 88, 104, 88);
    }

    public void drawHud(Graphics gc) {
      gc.setColor(0x000000);
      gc.setClip(366, 9, game.vars[59] - 366, 47);
      gc.fillRect(366, 9, game.vars[59] - 366, 47);
      gc.drawImage(game.sprites[13], 449, 40, Graphics.TOP | Graphics.LEFT);
      // The fixed zero digits to the right of the score and the high score.
      gc.drawImage(game.sprites[3], game.vars[59] - 8 - 3, 48, Graphics.TOP | Graphics.LEFT);
      gc.drawImage(game.sprites[14], 392, 9, Graphics.TOP | Graphics.LEFT);
      gc.drawImage(game.sprites[3], game.vars[59] - 8 - 3, 17, Graphics.TOP | Graphics.LEFT);
    }

    public void drawIcon(Graphics gc) {
      gc.setClip(73 + game.vars[70], 119 + game.vars[71], game.imageRects[17][2], game.imageRects[17][3]);
      gc.drawImage(game.sprites[17], 73 + game.vars[70], 119 + game.vars[71], Graphics.TOP | Graphics.LEFT);
    }

    public void drawLives(Graphics gc) {
      gc.setColor(0x000000);
      gc.setClip(game.vars[59] - 75, 218, 75, 9);
      gc.fillRect(game.vars[59] - 75, 218, 75, 9);
      int count = game.vars[28];
      // At most 5 life icons, placed right to left 15 pixels apart.
      if (count > 5) {
        count = 5;
      }
      for (int k = 0; k < count; k++) {
        gc.drawImage(game.sprites[19], game.vars[59] - (k + 1) * 15, 218, Graphics.TOP | Graphics.LEFT);
      }
    }

    public void drawLevelIcons(Graphics gc) {
      gc.setColor(0x000000);
      gc.setClip(game.vars[59] - 105, 202, 105, 12);
      gc.fillRect(game.vars[59] - 105, 202, 105, 12);
      // Shows the fruit icons of at most the 70 latest stages, seven per row from the right, each
      // new row 15 pixels higher. Stages past 20 use row 20's fruit.
      int first = game.vars[25] - 69;
      if (first < 0) {
        first = 0;
      }
      for (int stage = first; stage <= game.vars[25]; stage++) {
        int row = stage;
        if (row > 20) {
          row = 20;
        }
        drawSprite(gc, 60 + game.levelParams[row][0], game.vars[59] - ((stage - first) % 7 + 1) * 15, 202 - ((stage - first) / 7) * 15);
      }
    }

    public void drawPellets(Graphics gc, int c1, int r1, int c2, int r2) {
      // During play the power pellets alternate about every 256 ms between the cell-0 glyph and
      // the power glyph; outside play they stay solid.
      if ((System.currentTimeMillis() & 256) != 0 && game.vars[27] >= 2 &&
          game.vars[3] == 2) {
        if ((game.maze[r1 * 30 + c1] & 15) == 2) {
          gc.drawImage(game.sprites[0], c1 * 7, r1 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r1 * 30 + c2] & 15) == 2) {
          gc.drawImage(game.sprites[0], c2 * 7, r1 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r2 * 30 + c1] & 15) == 2) {
          gc.drawImage(game.sprites[0], c1 * 7, r2 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r2 * 30 + c2] & 15) == 2) {
          gc.drawImage(game.sprites[0], c2 * 7, r2 * 7, Graphics.TOP | Graphics.LEFT);
        }
      } else {
        if ((game.maze[r1 * 30 + c1] & 15) == 2) {
          gc.drawImage(game.sprites[2], c1 * 7, r1 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r1 * 30 + c2] & 15) == 2) {
          gc.drawImage(game.sprites[2], c2 * 7, r1 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r2 * 30 + c1] & 15) == 2) {
          gc.drawImage(game.sprites[2], c1 * 7, r2 * 7, Graphics.TOP | Graphics.LEFT);
        }
        if ((game.maze[r2 * 30 + c2] & 15) == 2) {
          gc.drawImage(game.sprites[2], c2 * 7, r2 * 7, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    @Override
    public synchronized void commandAction(Command cmd, Displayable disp) {
      // Help opens the help menu from the title. Back closes an open entry first, then returns to
      // the title with a full redraw.
      if (cmd == game.helpCmd || cmd == game.backCmd) {
        switch (game.vars[3]) {
          case 1:
            // fall through
          case 3:
            removeCommand(game.startCmd);
            removeCommand(game.helpCmd);
            addCommand(game.backCmd);
            game.vars[3] = 7;
            break;
          case 7:
            if (submenu != 0) {
              submenu = 0;
            } else {
              game.vars[0] = 1;
              game.vars[3] = 1;
              removeCommand(game.backCmd);
              addCommand(game.startCmd);
              addCommand(game.helpCmd);
            }
            break;
        }
      } else if (cmd == game.startCmd || cmd == game.pauseCmd || cmd == game.resumeCmd) {
        // One handler serves start, pause and resume. Play pauses, a paused game resumes, and any
        // other mode only sets startRequested, which update acts on in modes 1 and 3.
        switch (game.vars[3]) {
          case 2:
            game.vars[3] = 4;
            removeCommand(game.pauseCmd);
            addCommand(game.resumeCmd);
            game.startRequested = false;
            break;
          case 4:
            game.vars[3] = 2;
            removeCommand(game.resumeCmd);
            addCommand(game.pauseCmd);
            game.startRequested = false;
            break;
          default:
            game.startRequested = true;
            break;
        }
      }
    }
  }
}
