/*
 * Runs a single-column falling-block match game on a 9×15 grid, drawing everything into an
 * off-screen image that paint copies to the display. keyPressed moves, rotates and drops the
 * falling piece. A thread started by loadAssets applies gravity once per delay interval. Both
 * sides change the board and piece only while holding lock. After a piece lands, runs of three
 * equal colors in rows, columns or either diagonal are removed, columns are compacted downward,
 * and this repeats over later ticks until nothing matches. The high score is kept as a four-byte
 * big-endian int in a record store.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that the canvas itself is the body of the tick thread started at the end
 * of loadAssets.
 */
class HexaCanvas extends Canvas implements Runnable {
  // PRIVATE
  // CONSTANTS
  private static final int screenWidth = 128;
  /**
   * The off-screen buffer is this size; paint can also draw logo and bottom images over a 160-row
   * area.
   */
  private static final int screenHeight = 112;

  /**
   * Top-left corner of the window image shared by the start and game-over overlays.
   */
  private static final int menuX = 23;
  private static final int menuY = 13;

  /**
   * keyPressed dispatches on these three values, and drawScreen draws only the opening and game
   * states.
   */
  private static final int stateOpening = 0;
  private static final int stateGame = 1;
  private static final int stateHelp = 2;
  /**
   * Starts in opening state with gameOver set, so the first screen after loading is the opening
   * screen, its key shows the start overlay and the next key starts a round.
   */
  private int state = stateOpening;
  private boolean gameOver = true;
  /**
   * Holds the time a round ended. In the game-over state a key restarts only once 1500 ms have
   * passed since then, and the -1 start value lets the very first round begin at once.
   */
  private long idleStart = -1L;

  private boolean backlight = true;

  /**
   * Record store that keeps the high score in record 1.
   */
  private static final String storeName = "hexa";

  private static final int previewOffset = 70;
  private static final int stepSize = 1;

  /**
   * board and marks are indexed [row][column], with row 0 at the top.
   */
  private static final int columns = 9;
  private static final int rows = 15;

  /**
   * A full board is 9*7 = 63 px wide, matching panelWidth, and 15*7 = 105 px tall, inside
   * panelHeight.
   */
  private static final int cellSize = 7;
  private static final int cellWidth = cellSize;

  /**
   * Cell (r, c) is drawn with its top-left at (4 + 7c, 3 + 7r).
   */
  private static final int boardLeft = 4;
  private static final int boardTop = 3;

  private static final int panelWidth = 63;
  private static final int panelHeight = 106;

  private static final int nextPreviewX = 92;
  private static final int nextPreviewY = 14;

  /**
   * Normal colors are 0..4 from spawnPiece; 5 marks a power block, drawn with powerImage instead
   * of blockImages.
   */
  private static final int powerBlock = 5;

  /**
   * A board cell is -1 when empty or holds a color 0..5. A marks cell is 1 when queued for removal
   * and is put back to -1 as it is cleared.
   */
  private int[][] board = new int[rows][columns];
  private int[][] marks = new int[rows][columns];

  // clear
  boolean clearing = false;

  /**
   * Sub-steps of a clear, run on successive ticks of the thread; see run.
   */
  private static final int phaseRedraw = 0;
  private static final int phaseMatch = 1;

  int clearPhase = phaseRedraw;

  /**
   * Colors of a piece: index 0 is the bottom cell at row, index 1 is at row-1, and index 2 is at
   * row-2.
   */
  private int[] nextColors = new int[3];
  private int[] currentColors = new int[3];

  /**
   * Board row of the piece's bottom cell. It is negative while the piece is still entering from
   * above, and cells above row 0 are never drawn or stored.
   */
  private int row;
  private int column;

  private static final int linesPerLevel = 30;
  /**
   * Milliseconds slept per tick. increaseSpeed subtracts 30 per level, with 30 as the floor.
   */
  private static final int startDelay = 330;

  private int delay = startDelay;
  private int level = 0;
  private int score = 0;
  private int lines = 0;
  /**
   * Allows '#' once per round; resetGame clears it.
   */
  private boolean powerUsed = false;

  /**
   * Where the two-frame animation is drawn while a round is over.
   */
  private static final int loadingX = 73;
  private static final int loadingY = 71;
  private static final int animInterval = 400;

  /**
   * Only its parity is used, to pick one of the two loading frames.
   */
  private int animFrame = 0;

  private static final int spareGap = 24;

  // image
  private Image logoImage;

  private Image bottomImage;

  private Image helpImage;
  private Image quitImage;
  private Image okImage;

  // finish loading
  private boolean assetsLoaded = false;

  // opening
  private Image openImage;
  private Image javagameImage;

  private Image rightImage;

  private Image windowImage;
  private Image startImage;
  private Image gameOverImage;

  private Image powerImage;

  /**
   * Filled by loadImageSeries: e1..e2, block0..block4 and d0..d9.
   */
  private Image[] loadingImages = new Image[2];
  private Image[] blockImages = new Image[5];
  private Image[] digitImages = new Image[10];

  /**
   * Every draw goes into buffer through bufferGraphics; paint only copies it to the screen.
   */
  private Image buffer;
  private Graphics bufferGraphics;

  /**
   * Equals Graphics.TOP | Graphics.LEFT (16 + 4), the anchor for most drawImage calls.
   */
  private static final int topLeft = 20;

  private static final int flagNone = 0x0;

  private static final int white = 0xFFFFFF;

  private static final int gray = 0xAAAAAA;
  private static final int darkGray = 0x444444;

    /**
     * Set when entering or returning to the game, so the next paint also draws the logo and bottom
     * images. paint clears it.
     */
    private boolean fullRepaint = false;

    private Hexa midlet;

    /**
     * Lets paint black out the 16-row strip under the buffer area only once.
     */
    private boolean firstPaint = true;

    private int dirtyCount = 0;
    private int dirtyX;
    private int dirtyY;
    private int dirtyRight;
    private int dirtyBottom;

    // progress bar
  private int loadingSteps = 5;
  private int loadingProgress = 0;

    // thread
    private Object lock = new Object();

    private long lastTick = 0L;

  // PRIVATE
  // FIELDS

  private Random random = new Random();

  private static final int moveRepeat = 4;
  private static final int spareValue = 5;
  private static final int cellSpacing = 7;
  private static final int cellGap = 7;
  /**
   * Position of the rightmost score digit; further digits go leftward by digitSpacing.
   */
  private static final int scoreX = 118;
  private static final int scoreY = 62;
  private static final int digitSpacing = 5;

  private static final int levelX = 118;
  private static final int levelY = 42;
  private static final int levelSpacing = digitSpacing;

  // menu
  private int helpStep = 0;
  private static final String[] menuTitles =
    {"HELP", "RESET", "RESET"};
  /**
   * drawMenu overwrites helpLines[1][0] with the current high score each time a menu page is
   * drawn.
   */
  private static final String[][] helpLines = new String[][] {
{"Game Key",
" 7,LEFT : move left",
" 9,RIGHT: move right",
" 0,DOWN : drop",
" 8,UP   : change",
" #      : power block",
" *      : back light",
},
{"",
"",
 "If you want to RESET",
   "high score,",
   "press '#' button NOW.",
},
{"High score was reset.",
"",
"Press any key.",
},
};
  private static final String[] emptyStrings = new String[] {};

    private int highScore = 0;

  // CONSTRUCTOR

  HexaCanvas(Hexa midlet) {
    // Only the buffer exists after construction. The images stay null until loadAssets runs, so
    // restart must come before any screen that draws them.
    this.midlet = midlet;
        buffer = Image.createImage(screenWidth, screenHeight);
    bufferGraphics = buffer.getGraphics();

    // Leaves gameOver true, with the current and next pieces already filled with random colors.
    resetGame(false);
  }

  void restart() {
    // loadAssets does its work only on the first call, so later calls just redraw the current
    // state.
    loadAssets();
    drawScreen();
  }

  public void paint(Graphics g) {
    // The buffer covers rows 0..111, so rows 112..127 are filled black once.
    if (firstPaint) {
      firstPaint = false;
      // fill the strip below the buffer area
      fillColorRect(g, 0, screenHeight, screenWidth, 16, 0);
    }
    if (fullRepaint) {
      // Widens the clip to 160 rows to place the logo and bottom images. The buffer is drawn after
      // them, so it sits on top of the logo in the shared rows.
      g.setClip(0, 0, screenWidth, 160);
      g.drawImage(logoImage, 0, 0, topLeft);
      g.drawImage(bottomImage, 0, 142, topLeft);
      fullRepaint = false;
    }
    else {
      // A normal frame redraws only the buffer area.
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    g.drawImage(buffer, 0, 0, topLeft);
  }

    private void repaintScreen() {
        // The opening screen and full repaints cover all 160 rows. A normal frame only touches the
        // buffer area.
        if (state == stateGame && fullRepaint || state == stateOpening) {
          repaint(0, 0, screenWidth, 160);
        }
        else {
          repaint(0, 0, screenWidth, screenHeight);
        }
    }

    private void repaintRegion(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }

    private void markDirty(int x, int y, int width, int height) {
        if (dirtyCount == 0) {
            dirtyX = x;
            dirtyY = y;
            dirtyRight = x + width - 1;
            dirtyBottom = y + height - 1;
        }
        else {
            if (x < dirtyX) {
                dirtyX = x;
            }
            if (y < dirtyY) {
                dirtyY = y;
            }

            int right = x + width - 1;
            int bottom = y + height - 1;

            if (right > dirtyRight) {
                dirtyRight = right;
            }
            if (bottom > dirtyBottom) {
                dirtyBottom = bottom;
            }
        }
        dirtyCount++;
    }

    private void markAllDirty() {
        markDirty(0, 0, screenWidth, screenHeight);
    }

    private void flushDirty() {
        dirtyCount = 0;
        repaintRegion(dirtyX, dirtyY, dirtyRight - dirtyX + 1,
                      dirtyBottom - dirtyY + 1);
    }

  /**
   * Returns null when the resource can't be read; callers store the result as is.
   */
  private Image loadImageFile(String path) {
    try {
      return Image.createImage(path);
    }
    catch (IOException ioe) {
    }
    return null;
  }

  private Image loadPng(String name) {
    return loadImageFile("/png/" + name + ".png");
  }

  /**
   * Builds names from prefix plus a number. For example, ("e", 1) on a two-slot array loads
   * /png/e1.png and /png/e2.png.
   */
  private void loadImageSeries(Image[] images, String prefix, int index) {
    for (int i = 0; i < images.length; i++) {
      images[i] = loadImageFile("/png/" + prefix + (index + i) +
                                ".png");
    }
  }

  /**
   * Advances the progress bar by one step: its width is 108 * progress / 5, so after two steps it
   * is 43 px. The label strip (rows 35..49) is cleared white before the label is drawn.
   */
  private void showLoadingStep(String label) {
    final int left = 10;
    final int top = 51;
    final int width = 108;
    final int height = 10;

    loadingProgress++;
    drawFrame(bufferGraphics, left - 1, top - 1, width + 2, height + 2, 0);
    fillColorRect(bufferGraphics, left, top,
             width * loadingProgress / loadingSteps, height,
             darkGray);
    fillColorRect(bufferGraphics, 0, top - 16, screenWidth, 15, white);
    bufferGraphics.setColor(0);
    bufferGraphics.drawString(label, 64, top - 16, Graphics.TOP | Graphics.HCENTER);
    bufferGraphics.drawString("Ever Hexa", 64, 10, Graphics.TOP | Graphics.HCENTER);
    repaintScreen();
    // Loading blocks the calling thread, so serviceRepaints forces each progress frame onto the
    // screen before the next images load.
    serviceRepaints();
  }

  private synchronized void loadAssets() {
    if (assetsLoaded) {
      return;
    }

    // Set before loading, so a second call returns at once and only one tick thread is ever
    // started.
    assetsLoaded = true;
    bufferGraphics.setColor(white);
    bufferGraphics.fillRect(0, 0, screenWidth, 160);

    showLoadingStep("Loading openning..");

    openImage = loadPng("open");
    javagameImage = loadPng("javagame");

    logoImage = loadPng("logo");
    bottomImage = loadPng("bottom");

    showLoadingStep("Loading decorations..");

    windowImage = loadPng("mwindow");
    startImage = loadPng("start");

    gameOverImage = loadPng("gameover");

    rightImage = loadPng("right");

    powerImage = loadPng("power");

    loadImageSeries(loadingImages, "e", 1);

    showLoadingStep("Loading numbers..");

    loadImageSeries(digitImages, "d", 0);

    showLoadingStep("Loading blocks..");

    loadImageSeries(blockImages, "block", 0);

    showLoadingStep("Loading softkeys..");

    helpImage = loadPng("help");
    quitImage = loadPng("quit");
    okImage = loadPng("ok");

    // Started only after every image slot has been assigned, so the thread's drawing code runs
    // with assets loaded.
    new Thread(this).start();
  }

  /**
   * Ticks forever: it sleeps delay ms, except during a clear, when the two clear phases follow
   * each other without a pause. Any exception, including an interrupt, ends the loop silently.
   */
  public void run() {
    try {
      while (true) {
        if (!clearing) {
          Thread.sleep(delay);
        }
        lastTick = System.currentTimeMillis();
        // While a finished round waits in the game state, animateLoading keeps this thread until a
        // key restarts the round or leaves the state.
        if (state == stateGame && gameOver) {
          animateLoading();
        }
          synchronized (lock) {
            if (state != stateGame || gameOver) {
              continue;
            }

            // Clearing alternates two passes. The redraw phase redraws the board after blocks
            // dropped; the match phase looks for matches formed by the drop. A new match sets the
            // redraw phase again, so chains repeat until nothing matches.
            if (clearing) {
              if (clearPhase == phaseRedraw) {
                drawColumns(bufferGraphics);
                drawBoard(bufferGraphics);
                repaintScreen();
                clearPhase = phaseMatch;
              }
              else if (clearPhase == phaseMatch) {
                clearMatches();
                if (!clearing) {
                  // The next piece appears only once a chain of clears has fully settled.
                  spawnPiece();
                  drawNextPreview();
                }
              }
            }
            else {
              // A landed piece is handled here, and the next piece is spawned in the same tick
              // unless a clear began. The landing check sees the cell below the bottom block, so a
              // hard-dropped piece is stored on the following tick.
              if (hasLanded()) {
                if (currentColors[0] == powerBlock) {
                  landPowerPiece();
                }
                else {
                  storePiece();
                  clearMatches();
                }
                if (!clearing) {
                  spawnPiece();
                  drawNextPreview();
                }
              }
              // Tested after every non-clearing tick. spawnPiece puts pieces in column 4, so a
              // filled top cell there ends the round.
              gameOver = checkTopBlocked();
              if (!gameOver) {
                if (!clearing) {
                  stepDown();
                }
              }
              else {
                                // Starts the 1500 ms wait before a key can restart.
                                idleStart = System.currentTimeMillis();
                updateHighScore();
              }
            }
          }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Holds the lock only while drawing a frame and sleeps outside it, so keyPressed can change
   * state and end the loop.
   */
  private void animateLoading() {
    try {
      while (true) {
        synchronized (lock) {
          if (state != stateGame || !gameOver) {
            break;
          }

          animFrame++;
          showLoadingFrame();
        }
        Thread.sleep(animInterval);
      }
    }
    catch (Exception ex) {
    }
  }

  public void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    // Handled before the lock and in every state; it flips the flag and applies it to the device.
    if (keyCode == '*') {

      backlight = !backlight;
      Display.getDisplay(midlet).flashBacklight(backlight ? Integer.MAX_VALUE : 0);
      return;
    }

    synchronized(lock) {
    // Any key leaves the opening screen and reads the stored high score.
    if (state == stateOpening) {
      resetHighScore();
      state = stateGame;
      fullRepaint = true;
      drawScreen();
    }
    else if (state == stateHelp) {
      handleMenuKey(keyCode, action);
    }
    else if (state == stateGame) {
      if (keyCode == 131) {
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        return;
      }
      // The left soft key opens the help menu, but not during a clear, which runs without sleeping.
      if (keyCode == -6 && !clearing) {
        state = stateHelp;
        drawMenu();
        return;
      }

      // During the 1500 ms after a round ends, keys other than quit and help are dropped.
      if (gameOver) {
        if (idleStart + 1500L < System.currentTimeMillis()) {
          resetGame(true);
          drawScreen();
        }
        return;
      }

       // Piece keys are ignored while a clear is running.
       if (!clearing) {
        boolean stateChanged = false;
        if (keyCode == '7' || action == LEFT) {
          stateChanged = moveLeft();
        }
        else if (keyCode == '9' || action == RIGHT) {
          stateChanged = moveRight();
        }
        else if (keyCode == '0' || action == DOWN) {
          hardDrop();
          stateChanged = true;
        }
        else if (keyCode == '8' || action == UP || action == FIRE) {
          stateChanged = rotateColumn();
        }
        else if (keyCode == '#') {
          if (!powerUsed) {
            powerUsed = true;
            resetNextColors();
            drawNextPreview();
          }
        }
        if (stateChanged) {
            lastTick = System.currentTimeMillis();
        }
       }
    }
    }
  }

  /**
   * Tests the three target cells one column to the left, ignoring rows above the board. On success
   * it erases the piece at the old column and draws it at the new one. Returns whether it moved.
   */
  private boolean moveLeft() {
    try {
      for (int offset = 0; offset < 3; offset++) {
        int r = row - offset;
        int c = column - 1;
        if (c < 0) {
          return false;
        }
        if (r >= 0 && board[r][c] != -1) {
          return false;
        }
      }
      drawPiece(bufferGraphics, false);
      column--;
      drawPiece(bufferGraphics, true);
      repaintScreen();
        return true;
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Mirror of moveLeft, bounded by the last column.
   */
  private boolean moveRight() {
    try {
      for (int offset = 0; offset < 3; offset++) {
        int r = row - offset;
        int c = column + 1;
        if (c >= columns) {
          return false;
        }
        if (r >= 0 && board[r][c] != -1) {
          return false;
        }

      }
      drawPiece(bufferGraphics, false);
      column++;
      drawPiece(bufferGraphics, true);
      repaintScreen();
        return true;
    }
    catch (Exception ex) {
    }
    return false;
  }

  /**
   * Cycles the colors downward with wrap-around: [0,1,2] becomes [1,2,0], so the middle color
   * drops to the bottom and the old bottom goes on top. The piece is redrawn in place.
   */
  private boolean rotateColumn() {
    try {
      int tmp = currentColors[0];
      currentColors[0] = currentColors[1];
      currentColors[1] = currentColors[2];
      currentColors[2] = tmp;
      drawPiece(bufferGraphics, true);
            repaintScreen();
            return true;
    }
    catch (Exception ex) {
        return false;
    }
  }

  /**
   * Moves down one row without a landing check. run calls it only after hasLanded reported false.
   */
  private void stepDown() {
    try {
      row++;
      // Draws the piece at its new row and greys the cell just above it, the one the top block
      // left.
      drawFallingColumn(bufferGraphics);
      repaintScreen();
    }
    catch (Exception ex) {
    }
  }

  /**
   * Erases the piece, then moves it down until hasLanded holds, and draws it at its resting row.
   */
  private void hardDrop() {
    try {
      drawPiece(bufferGraphics, false);
      while (true) {
        if (!hasLanded()) {
          row++;
        }
        else {
          break;
        }
        }
      drawPiece(bufferGraphics, true);
      repaintScreen();
    }
    catch (Exception ex) {
    }
  }

  private boolean checkTopBlocked() {
    if (board[0][4] != -1) {
      drawGameOverOverlay(bufferGraphics);
      repaintScreen();
      return true;
    }
    return false;
  }

  /**
   * Lands at the bottom row or when the cell under the bottom block is filled. A piece at row -2
   * tests row -1, which the >= 0 guard treats as free, so it keeps falling.
   */
  private boolean hasLanded() {
    if (row + 1 >= rows) {
      return true;
    }
      return row + 1 >= 0 && board[row + 1][column] != -1;
  }

  /**
   * Writes only the cells at row 0 or below; cells still above the board are discarded.
   */
  private void storePiece() {
    int r;
    for (int i = 0; i < 3; i++) {
      r = row - i;
      if (r >= 0) {
        board[r][column] = currentColors[i];
      }
    }
  }


  /**
   * A power piece is never stored. It clears every cell on the board whose color equals the cell
   * it landed on. On the bottom row there is no such cell, so it clears nothing.
   */
  private void landPowerPiece() {
    drawPiece(bufferGraphics, false);
    repaintScreen();

    if (row + 1 >= rows) {
      return;
    }
    int target = board[row + 1][column];
    boolean hasMatch = false;
    int cleared = 0;
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < columns; c++) {
        if (board[r][c] == target) {
          marks[r][c] = 1;
          hasMatch = true;
        }
      }
    }
    clearing = hasMatch;
    if (clearing) {
      clearPhase = phaseRedraw;
    }
    else {
      return;
    }

    // Removes the marked cells and greys each one in the buffer before the columns settle.
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < columns; c++) {
        if (marks[r][c] == 1) {
          board[r][c] = -1;
          marks[r][c] = -1;
          cleared++;
          fillColorRect(bufferGraphics, boardLeft + c * cellWidth, boardTop + r * cellSize,
                        cellWidth, cellSize, gray);
        }
      }
    }
    repaintScreen();

    // Compacts each column bottom-up, with writeRow as the next free slot. For example, if row 14
    // is empty and row 13 holds a block, writeRow is 15, and at r=13 the block moves to row 14,
    // after which writeRow becomes 14.
    for (int c = 0; c < columns; c++) {
      int writeRow = rows;
      for (int r = rows - 1; r >= 0; r--) {
        if (board[r][c] != -1) {
          if (writeRow - 1 == r) {
            writeRow = r;
          }
          else {
            board[writeRow - 1][c] = board[r][c];
            board[r][c] = -1;
            writeRow--;
          }
        }
      }
    }
    if (cleared == 0) {
      return;
    }
    // Clearing three cells scores 10 and five scores 30.
    score += (cleared - 2) * 10;
    lines += cleared;
    // Level rises by at most one per clear, when lines / linesPerLevel differs from the old level.
    // Lines going from 28 to 31 gives level 1.
    if (level != lines / linesPerLevel) {
      level++;
      increaseSpeed();
    }
        drawScore(bufferGraphics);
    drawLevel(bufferGraphics);
        repaintScreen();
  }

  /**
   * Scans rows, columns and both diagonal directions for runs of three or more equal non-empty
   * cells and marks them. A cell on two runs is marked twice but counted once. Removes the marks,
   * compacts the columns and updates the score and level. Returns the number of cells removed, or
   * 0.
   */
  private int clearMatches() {
    int run;
    int start;
    int cleared;
    boolean hasMatch;
    int previousValue;

    hasMatch = false;
    // horizontal runs
    for (int r = 0; r < rows; r++) {
      start = 0;
      run = 0;
      previousValue = board[r][0];
      for (int c = 1; ; c++) {
        // run counts how many neighbors equal the previous cell, and start is the run's first
        // index. For row [3,3,3,1], c=1 and c=2 raise run to 2, and the mismatch at c=3 marks
        // cells 0..2.
        if (c < columns && previousValue != -1 && board[r][c] == previousValue) {
          if (run == 0) {
            start = c - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < c; i++) {
              marks[r][i] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        // The loop runs once more with c == columns, so a run that reaches the right edge is still
        // marked.
        if (c == columns) {
          break;
        }
        previousValue = board[r][c];
      }
    }

    // vertical runs
    for (int c = 0; c < columns; c++) {
      start = 0;
      run = 0;
      previousValue = board[0][c];
      for (int r = 1; ; r++) {
        if (r < rows && previousValue != -1 && board[r][c] == previousValue) {
          if (run == 0) {
            start = r - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < r; i++) {
              marks[i][c] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        if (r == rows) {
          break;
        }
        previousValue = board[r][c];
      }
    }

    // down-right diagonals starting in the left column
    for (int r = 0; r < rows - 2; r++) {
      start = 0;
      run = 0;
      previousValue = board[r][0];
      for (int step = 1; ; step++) {
        if (r + step < rows && step < columns && previousValue != -1
            && board[r + step][step] == previousValue) {
          if (run == 0) {
            start = step - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < step; i++) {
              marks[r + i][i] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        if (r + step == rows || step == columns) {
          break;
        }
        previousValue = board[r + step][step];
      }
    }

    // down-right diagonals starting in the top row
    for (int c = 1; c < columns - 2; c++) {
      start = 0;
      run = 0;
      previousValue = board[0][c];
      for (int step = 1; ; step++) {
        if (step < rows && c + step < columns && previousValue != -1
            && board[step][c + step] == previousValue) {
          if (run == 0) {
            start = step - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < step; i++) {
              marks[i][c + i] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        if (step == rows || c + step == columns) {
          break;
        }
        previousValue = board[step][c + step];
      }
    }

    // up-right diagonals starting in the left column
    for (int r = 2; r < rows; r++) {
      start = 0;
      run = 0;
      previousValue = board[r][0];
      for (int step = 1; ; step++) {
        if (r - step >= 0 && step < columns && previousValue != -1
            && board[r - step][step] == previousValue) {
          if (run == 0) {
            start = step - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < step; i++) {
              marks[r - i][i] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        if (r - step < 0 || step == columns) {
          break;
        }
        previousValue = board[r - step][step];
      }
    }

    // up-right diagonals starting in the bottom row
    for (int c = 1; c < columns - 2; c++) {
      start = 0;
      run = 0;
      previousValue = board[rows - 1][c];
      for (int step = 1; ; step++) {
        if (rows - 1 - step >= 0 && c + step < columns && previousValue != -1
            && board[rows - 1 - step][c + step] == previousValue) {
          if (run == 0) {
            start = step - 1;
          }
          run++;
        }
        else {
          if (run >= 2) {
            for (int i = start; i < step; i++) {
              marks[rows - 1 - i][c + i] = 1;
            }
            hasMatch = true;
          }
          run = 0;
        }
        if (rows - 1 - step < 0 || c + step == columns) {
          break;
        }
        previousValue = board[rows - 1 - step][c + step];
      }
    }

    clearing = hasMatch;
    // A match hands control to run's clear phases. They redraw the compacted board and then call
    // this again to find chain matches.
    if (clearing) {
      clearPhase = phaseRedraw;
    }
    else {
      return 0;
    }

    cleared = 0;
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < columns; c++) {
        if (marks[r][c] == 1) {
          board[r][c] = -1;
          marks[r][c] = -1;
          cleared++;
          fillColorRect(bufferGraphics, boardLeft + c * cellWidth, boardTop + r * cellSize,
                        cellWidth, cellSize, gray);
        }
      }
    }
    repaintScreen();
    for (int c = 0; c < columns; c++) {
      int writeRow = rows;
      for (int r = rows - 1; r >= 0; r--) {
        if (board[r][c] != -1) {
          if (writeRow - 1 == r) {
            writeRow = r;
          }
          else {
            board[writeRow - 1][c] = board[r][c];
            board[r][c] = -1;
            writeRow--;
          }
        }
      }
    }
    if (cleared == 0) {
      return 0;
    }
    score += (cleared - 2) * 10;
    lines += cleared;
    if (level != lines / linesPerLevel) {
      level++;
      increaseSpeed();
    }
        drawScore(bufferGraphics);
    drawLevel(bufferGraphics);
        repaintScreen();
    return cleared;
  }

  /**
   * The current piece takes the next piece's colors, and the next piece gets new colors 0..4. The
   * piece starts in the middle column with its bottom cell two rows above the board.
   */
  private void spawnPiece() {
    for (int i = 0; i < 3; i++) {
      currentColors[i] = nextColors[i];
      nextColors[i] = Math.abs(random.nextInt()) % 5;
    }
    column = columns / 2;
    row = -2;
  }

  private void resetNextColors() {
    for (int i = 0; i < 3; i++) {
      nextColors[i] = powerBlock;
    }
  }

  /**
   * The two spawnPiece calls fill both the current and next pieces with random colors. start=false
   * leaves the round over, waiting for a key.
   */
  private void resetGame(boolean start) {
    for (int c = 0; c < columns; c++) {
      for (int r = 0; r < rows; r++) {
        board[r][c] = -1;
        marks[r][c] = -1;
      }
    }
    spawnPiece();
    spawnPiece();
    delay = startDelay;
    level = 0;
    score = 0;
    lines = 0;
    powerUsed = false;
    clearing = false;
    clearPhase = phaseRedraw;
    gameOver = !start;
  }

  /**
   * Level 1 changes 330 to 300, and the 30 ms floor is reached at level 10.
   */
  private void increaseSpeed() {
    delay -= linesPerLevel;
    if (delay < linesPerLevel) {
      delay = linesPerLevel;
    }
  }

  private void drawFallingColumn(Graphics g) {
    int left = boardLeft + column * cellSize;
    // Covers rows row..row-3: three piece cells and, at i == 3, the vacated cell above, which is
    // greyed.
    for (int i = 0; i < 4; i++) {
      int r = row - i;
      if (r >= 0) {
        int top = boardTop + r * cellSize;
        if (i < 3) {
          drawBlockImage(g, currentColors[i], left, top);
        }
        else {
          fillColorRect(g, left, top, cellWidth, cellSize, gray);
        }
      }
    }
  }

  /**
   * show=false greys the piece's three cells, which erases it before a move.
   */
  private void drawPiece(Graphics g, boolean show) {
    int left = boardLeft + column * cellSize;
    for (int i = 0; i < 3; i++) {
      int r = row - i;
      if (r >= 0) {
        int top = boardTop + r * cellSize;
        if (show) {
          drawBlockImage(g, currentColors[i], left, top);
        }
        else {
          fillColorRect(g, left, top, cellWidth, cellSize, gray);
        }
      }
    }
  }


  private void drawNextPreview() {
    drawNextBlocks(bufferGraphics);
    repaintScreen();
  }

  /**
   * Index 0 is drawn lowest (y 28) and index 2 highest (y 14), matching the board orientation.
   */
  private void drawNextBlocks(Graphics g) {
    for (int i = 0; i < 3; i++) {
      drawBlockImage(g, nextColors[i], nextPreviewX, nextPreviewY + (2 - i) * cellSize);
    }
  }

  private void drawDigit(Graphics g, int digit, int x, int y) {
    g.drawImage(digitImages[digit], x, y, topLeft);
  }

  private void drawBlockImage(Graphics g, int value, int x, int y) {
    if (value == powerBlock) {
      g.drawImage(powerImage, x, y, topLeft);
    }
    else {
      g.drawImage(blockImages[value], x, y, topLeft);
    }
  }

  /**
   * Draws digits right to left from x 118. A score of 125 puts 5 at 118, 2 at 113 and 1 at 108.
   * The do-while still draws a single 0 for a score of 0.
   */
  private void drawScore(Graphics g) {
    int value = score;
    int x = scoreX;

    do {
      int digit = value % 10;
      drawDigit(g, digit, x, scoreY);
      value = (value - digit) / 10;
      x -= digitSpacing;
    }
    while (value > 0);
  }

  private void drawLevel(Graphics g) {
    // The level is shown one-based.
    int value = level + 1;
    int x = levelX;

    do {
      int digit = value % 10;
      drawDigit(g, digit, x, levelY);
      value = (value - digit) / 10;
      x -= levelSpacing;
    }
    while (value > 0);
  }

  private void drawStartOverlay(Graphics g) {
    g.drawImage(windowImage, menuX, menuY, topLeft);
    g.drawImage(startImage, menuX + 9, menuY + 8, topLeft);
  }

    private void drawGameOverOverlay(Graphics g) {
      g.drawImage(windowImage, menuX, menuY, topLeft);
      g.drawImage(gameOverImage, menuX + 9 - 3, menuY + 8, topLeft);
    }

  private void fillPanel(Graphics g) {
    fillColorRect(g, boardLeft, boardTop, panelWidth, panelHeight, gray);
  }

  /**
   * Greys each column from the top down to its first block, which erases cells left behind after a
   * clear and compaction.
   */
  private void drawColumns(Graphics g) {
    for (int c = 0; c < columns; c++) {
      int height = 0;
      while (height < rows && board[height][c] == -1) {
        height++;
      }
      fillColorRect(g, boardLeft + c * cellWidth, boardTop, cellWidth, cellSize * height, gray);
    }
  }

  private void drawBoard(Graphics g) {
    for (int r = 0; r < rows; r++) {
      int y = boardTop + r * cellSize;
      for (int c = 0; c < columns; c++) {
        if (board[r][c] != -1) {
          drawBlockImage(g, board[r][c], boardLeft + c * cellWidth, y);
        }
      }
    }
  }

  /**
   * A frame is drawn only while the round is over, but a repaint is requested either way.
   */
  private void showLoadingFrame() {
    if (gameOver) {
      bufferGraphics.drawImage(loadingImages[animFrame % 2], loadingX, loadingY, topLeft);
    }
    repaintScreen();
  }

  private static void drawLeftImage(Graphics g, Image image) {
    g.drawImage(image, 0, 105, topLeft);
  }

  private static void drawRightImage(Graphics g, Image image) {
    g.drawImage(image, 104, 105, topLeft);
  }

  private void setClipRect(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  private void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
    g.setColor(color);
    g.drawRect(x, y, width - 1, height - 1);
  }

  private void fillColorRect(Graphics g, int left, int top, int width, int height, int color) {
    g.setColor(color);
    g.fillRect(left, top, width, height);
  }

  /**
   * Rebuilds the whole buffer for the opening or game state. Other states only get a repaint.
   */
  private void drawScreen() {

    if (state == stateOpening) {
      fillColorRect(bufferGraphics, 0, 0, screenWidth, screenHeight, white);
      bufferGraphics.drawImage(openImage, 64, 56, Graphics.VCENTER | Graphics.HCENTER);
      }
      else if (state == stateGame) {
      fillColorRect(bufferGraphics, 0, 0, screenWidth, screenHeight, 0);
        drawFrame(bufferGraphics, 1, 0, screenWidth - 2, screenHeight, white);
        drawFrame(bufferGraphics, 1, 0, 69, screenHeight, white);
        drawFrame(bufferGraphics, 3, 2, 65, 108, white);
      bufferGraphics.drawImage(rightImage, 70, 1, topLeft);
      fillPanel(bufferGraphics);
      drawBoard(bufferGraphics);
      drawNextBlocks(bufferGraphics);
      drawLevel(bufferGraphics);
      drawScore(bufferGraphics);
      // The start overlay marks a round that has not begun or has ended; the next key after the
      // idle wait starts a round.
      if (gameOver) {
        drawStartOverlay(bufferGraphics);
      }
      drawLeftImage(bufferGraphics, helpImage);
      bufferGraphics.drawImage(quitImage, 101, 103, topLeft);
    }
    repaintScreen();
  }

  /**
   * From the key help, any key shows the reset prompt. On the prompt, '#' sets highScore to -1 and
   * score to 0, so updateHighScore stores 0, and the confirmation page is shown. Any other key
   * returns to the game with a full repaint.
   */
  void handleMenuKey(int keyCode, int action) {

    if (helpStep == 0) {
      helpStep++;
      drawMenu();
      return;
    }
    else if (helpStep == 1 && keyCode == '#') {
      highScore = -1;
      score = 0;
      updateHighScore();

      helpStep = 2;
      drawMenu();
      return;
    }
    helpStep = 0;
    state = stateGame;
    fullRepaint = true;
    drawScreen();
  }

  void drawMenu() {
    fillColorRect(bufferGraphics, 0, 0, screenWidth, 105, white);
    drawFrame(bufferGraphics, 0, 0, screenWidth, 105, 0);
    fillColorRect(bufferGraphics, 0, 0, screenWidth, 14, 0);
    bufferGraphics.setColor(white);
    bufferGraphics.drawString(menuTitles[helpStep], 2, 1, topLeft);
    final int lineHeight = 11;
    int y = 15;
    final String[] lines = helpLines[helpStep];

        // Writes the live high score into the prompt's first line. lines refers to the same array,
        // so page 1 shows it at once.
        helpLines[1][0] = "High score is " + highScore + ".";

    bufferGraphics.setColor(0);
    for (int i = 0; i < lines.length; i++) {
      bufferGraphics.drawString(lines[i], 2, y + i * lineHeight, topLeft);
    }

    bufferGraphics.setColor(0);
    bufferGraphics.drawLine(0, 104, screenWidth, 104);
    fillColorRect(bufferGraphics, 0, 105, screenWidth, 7, white);
    bufferGraphics.drawImage(javagameImage, 64, 105, Graphics.HCENTER | Graphics.TOP);
    drawRightImage(bufferGraphics, okImage);

    repaintScreen();
  }

    /**
     * Big-endian: the bytes 0, 0, 1, 44 give 300.
     */
    private int bytesToInt(byte[] data) {
      return ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) +
        ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
    }

    private byte[] intToBytes(int value) {
      byte[] data = new byte[4];
      data[0] = (byte) ((value >> 24) & 0xFF);
      data[1] = (byte) ((value >> 16) & 0xFF);
      data[2] = (byte) ((value >> 8) & 0xFF);
      data[3] = (byte) (value & 0xFF);
      return data;
    }

    private void updateHighScore() {
      // Only ever raises the high score, and stores it in record 1 when it does.
      if (score <= highScore) {
        return;
      }
      highScore = score;
      try {
        // Creates the store if needed. The first save adds record 1 and later saves overwrite it.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        byte[] data = intToBytes(highScore);
        if (store.getNumRecords() == 0) {
          store.addRecord(data, 0, data.length);
        }
        else {
          store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
      }
      catch (Exception e) {
      }
    }

    /**
     * Sets 0, then reads the stored high score where there is one.
     */
    private void resetHighScore() {
      highScore = 0;
      try {
        // Opening without create fails when nothing has been saved, and the caught exception
        // leaves highScore at 0.
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        highScore = bytesToInt(store.getRecord(1));
        store.closeRecordStore();
      }
      catch (Exception e) {
      }
    }

}
