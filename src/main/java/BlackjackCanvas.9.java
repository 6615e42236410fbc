/*
 * A full-screen canvas for a card game that draws menu screens, message boxes, soft keys and
 * stretchable button frames, and saves progress and best scores through writeRecord. Nearly all
 * state is static and shared across the methods, so a draw call often depends on flags set
 * earlier, such as highlightItem, menuVisible or the message slots. runScreenState builds the menu
 * over several calls, with fontSize as the step counter, and resetToStart and resetGame2 leave or
 * re-enter that flow. Button frames are built from FrameData parts of group 18, and menu grid
 * cells come from group 19.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
  private static Object[] objectTable;
  private static byte[] dataBuffer;
  private Player player = null;
  private int songLoaded = -1;
  private static int prevKeys;
  private static int keyState;
  private static int elapsedTicks;
  private static int baseTime;
  private static int holdFrames;
  /**
   * Four image slots; of these, only slot 2 is filled here, once, in step 4 of runScreenState.
   */
  private static Image[] images = {null, null, null, null};
  private static short[][] shortTables = {null, null};
  private static byte fontMetric;
  private static byte lineHeight;
  private static int frameCounter = 0;
  private static int pendingIndex = -1;
  /**
   * Step counter for runScreenState; it starts at -1, and step 6 sets it back to 0 before
   * switching state.
   */
  private static byte fontSize = -1;
  private static byte displayState;
  private static byte nextScreenState;
  private static byte subState;
  private static int dirtyFlags;
  private static int drawnMenu;
  private static int position;
  private static byte majorState;
  private static int verticalOffset;
  private static int[] offsetsA = new int[11];
  private static int[] playerFlags = new int[11];
  private static int score;
  private static int[] handValues = new int[11];
  private static int[] dealerCards = new int[11];
  /**
   * The message last drawn, compared by reference in drawMessages so an unchanged message is not
   * redrawn.
   */
  private static String drawPtr = "";
  /**
   * Three message slots; a null entry is skipped when drawing.
   */
  private static String[] labelBuffer = new String[3];
  /**
   * Vertical position for each message slot; a negative value draws that message as a bubble.
   */
  private static int[] messageTimes = new int[3];
  private static boolean closeDialog;
  private static int fillColor = -1;
  private static int[][] levelData;
  private static int gameMode;
  private static int level;
  private static boolean drawnFlag;
  private static boolean canAdvance;
  private static boolean firstStage;
  private static boolean midStage;
  private static byte cardCount2;
  /**
   * Entries 0 to 7 count plays per level and stop at 2; entry 8 holds column 13 of the next
   * level's data. All 9 bytes are saved as record 3.
   */
  private static byte[] counts = new byte[9];
  /**
   * Indexed by level (0 to 7) and gameMode (0 to 2), and saved with bestTimes as 192 bytes of
   * record 2.
   */
  private static int[][] bestScores = new int[8][3];
  private static int[][] bestTimes = new int[8][3];
  private static int dialogX;
  private static int dialogY;
  private static boolean dialogHidden;
  private static boolean drawKeyHighlight;
  private static String highlightText;
  /**
   * A value of -1 means no item is highlighted, which stops drawHighlight from drawing.
   */
  private static int highlightItem = -1;
  private static int highlightIndex = -1;
  private static byte charSelCurrent = 1;
  private static byte blinkState;
  private static boolean closed;
  private static int timerValue;
  private int cursorIndex = -1;
  private int viewX = 0;
  private int viewY = 0;
  private int viewWidth = 128;
  private static byte playerCount;
  private static byte dealerCount;
  private int animStep = 0;
  private int animDelay = 0;
  private int animPhase = 0;
  private static String[] menuItems;
  private static boolean minesReachedMax;
  private static int menuIndex;
  private static int menuTop;
  private static int betIndex;
  private static int menuOffset;
  private static byte bobOffset;
  private static byte playerDirection;
  private static int bobTimer;
  private static int delayTime;
  private static int playerFrame;
  private static int waitFrames;
  private static boolean needsRedraw;
  private static int layoutY;
  private static boolean gameOver;
  private static boolean active;
  private static boolean menuVisible;
  private static boolean backgroundReady;
  private boolean busyDrawing = true;
  private Image logoImage = null;
  private int animation = 0;
  private int loadingY = 0;
  private Graphics graphics;
  private static long frameStart;
  private static boolean showHud;
  private static byte roundState;
  private static byte currentScreenState;
  private static byte displayMode;

  /**
   * Part ids accepted by drawButton2 and getButtonWidth.
   */
  private static final int PSLIDER_BUTTON = 21;
  private static final int PMENU_BUTTON = 10;

  /**
   * Draws one cell of a three-column menu grid. Column is item % 3 and row is item / 3. Frame 2
   * marks a selected-style cell, and a negative index switches to frame 3 or 1.
   */
  private void drawMenuItem(int index, int item, String txt, boolean draw) {
    int extra = 0;
    if (gameMode == 0) {
      extra = -4;
    }
    int hug = 0;
    if (gameMode == 2 && index == 8 && item == 4) {
      hug = 1;
    }
    int sel;
    if ((gameMode == 0 && index <= 2)
        || (gameMode == 1 && index <= 2) || hug != 0) {
      sel = 2;
    } else {
      sel = 0;
    }
    int defH = FrameData.getPartHeight(19, 0);
    int defW = FrameData.getPartWidth(19, 0);
    int selW = FrameData.getPartWidth(19, 2);
    int selH = FrameData.getPartHeight(19, 2);
    // Two rows sit above the 156 baseline. For example, with defH 20 and item 4 in mode 1, y = 156
    // - 40 + 20 - 16 = 120, and it becomes 122 after the row offset below.
    int y = 156 - (defH << 1) + (item / 3) * defH - 16 + extra;
    // Shift binds looser than subtraction, so the three cells plus two 1-px gaps are centred in
    // 128 px. With defW 40, item 0 is at x 3 and item 1 at 44.
    int x = (128 - (defW * 3) - 2 >> 1) + ((item % 3) * (defW + 1));
    // Selected-style cells use their own part size, and in mode 0 the -4 offset becomes +1.
    if (sel == 2) {
      if (gameMode == 0) {
        extra = 1;
      }
      x = (128 - (selW * 3) - 2 >> 1) + ((item % 3) * (selW + 1));
      y = 156 - (selH << 1) + (item / 3) * selH - 16 + extra;
    }
    if (item >= 3) {
      y += 2;
    }
    if (item == 7 && gameMode == 0) {
      y++;
    }
    // Cells with a negative index are drawn in the alternate frame and never become the highlight.
    if (index < 0) {
      if (sel == 2) {
        sel = 3;
      } else if (sel == 0) {
        sel = 1;
      }
    } else if (draw) {
      highlightItem = item;
      highlightIndex = index;
      highlightText = txt;
      if (sel >= 2) {
        setDialogPosition(x + 5 + 3, y + 5, false);
      } else {
        setDialogPosition(x + 5 + 3, y + 3, false);
      }
    }
    FrameData.drawPart(19, sel, x, y, 0, graphics);
    if (sel >= 2) {
      // Text is centred vertically on the assumption that it is 10 px tall.
      drawCentered(txt, x + (selW >> 1), y + ((selH - 10) >> 1), 0);
    } else {
      drawCentered(txt, x + (defW >> 1), y + ((defH - 10) >> 1), 0);
    }
  }

  /**
   * Stores the dialog anchor and marks the dialog as shown.
   */
  private static void setDialogPosition(int x, int y, boolean hideDialog) {
    dialogX = x;
    dialogY = y;
    dialogHidden = false;
  }

  private static void enableHighlight() {
    drawKeyHighlight = true;
  }

  private static void disableHighlight() {
    drawKeyHighlight = false;
    // Clearing the item, not only the flag, is what stops drawHighlight from repainting.
    highlightItem = -1;
  }

  /** Redraws the selected menu item. */
  private void drawHighlight() {
    // Repaints only while majorState is 1, passing draw=true, so the highlight fields are
    // rewritten with their own values.
    if (highlightItem >= 0 && majorState == 1) {
      long phase = frameStart % 1000L;
      int offsetV = (phase < 500L) ? -1 : (phase == 500L) ? 0 : 1;
      drawMenuItem(highlightIndex, highlightItem, highlightText, true);
    }
  }

  /** Draws in-game and other messages. */
  private void drawMessages() {
    // Messages are drawn in round state 3 outside display state 2, or at any time while active is
    // set.
    if ((displayState != 2 && roundState == 3) || active) {
      for (int i = 0; i < labelBuffer.length; i++) {
        if (labelBuffer[i] == null) {
          continue;
        }
        String text = labelBuffer[i];
        int timeLeft = messageTimes[i];
        // While active, the remembered message is cleared so every slot is redrawn on each call.
        if (active) {
          drawPtr = "";
        }
        // skip a message that is already on screen
        if ((displayState != 1 || active) && text != drawPtr) {
          drawPtr = text;
          graphics.setClip(0, 0, 128, 160);
          boolean error = false;
          if (timeLeft < 0) {
            // a negative position shows the message as a bubble
            setPalette(2);
            error = true;
            // A bubble takes its y from column 11 of the level data plus 25, in place of the
            // negative slot value.
            timeLeft = levelData[level][11] + 25;
          }

          // Each '|' starts a new line, so "A|B" gives sz 1 and, with lineHeight 11, a box height
          // of 10 * 2 + 6 = 26.
          int sz = 0;
          byte[] a = text.getBytes();
          for (int ii = 0; ii < a.length; ii++) {
            if (a[ii] == '|') {
              ++sz;
            }
          }

          int h = (lineHeight - 1) * (sz + 1) + 6;
          int w = stringWidth(text) + 9;
          // The box starts 2 px above the stored position.
          int offsetV = timeLeft - 2;
          int offsetH = 0;
          // Bubbles anchor on x from column 10, and column 12 sets the alignment. Case 0 centres
          // on mx, case 1 ends 5 px right of mx, and case 2 starts 5 px left of it. Each case is
          // kept within 128 px, so with mx 100 and w 60, case 0 gives offsetH 67.
          int mx = levelData[level][10];
          if (error) {
            switch (levelData[level][12]) {
              case 0:
                if (mx - (w >> 1) + w < 128) {
                  offsetH = mx - (w >> 1);
                } else {
                  offsetH = 128 - w - 1;
                }
                break;
              case 1:
                if (mx - w + 5 > 0) {
                  offsetH = mx - w + 5;
                } else {
                  offsetH = 1;
                }
                break;
              case 2:
                if (mx - 5 + w < 128) {
                  offsetH = mx - 5;
                } else {
                  offsetH = 128 - w - 1;
                }
                break;
              default:
                break;
            }
          } else {
            // Plain messages are centred horizontally.
            offsetH = (128 - w) >> 1;
          }
          // A larger rounded rectangle in this colour under the white one leaves a 1-px outline.
          graphics.setColor(6553704);
          if (error) {
            graphics.fillRoundRect(offsetH - 1, offsetV - 1, w + 2, h + 2, 7, 7);
            graphics.setColor(16777215);
            graphics.fillRoundRect(offsetH, offsetV, w, h, 7, 7);
            drawLines(text, offsetH + (w >> 1), offsetV + 1, 0);
          } else {
            // Spacing applies only to plain messages and is reset right after. Mode 0 left-aligns
            // them at x 3, and other modes centre them at 64.
            setSpacing(0, 2, 11);
            if (gameMode == 0) {
              drawSpaced(text, 3, offsetV + 3, 0);
            } else {
              drawLines(text, 64, offsetV + 3, 0);
            }
            resetSpacing();
          }
          if (error) {
            switch (levelData[level][12]) {
              case 0:
              case 1:
              case 2:
                // The pointer part sits at mx, directly above the bubble's top edge.
                FrameData.drawPart(18, 16, mx,
                    offsetV - FrameData.getPartHeight(18, 16), 0, graphics);
                break;
              default:
                break;
            }
          }
        }
      }
    }
  }

  /** Sets all messages to null. */
  private static void clearMessages() {
    for (int i = 0; i < labelBuffer.length; i++) {
      labelBuffer[i] = null;
    }
  }

  /**
   * Sets a message to the buffer.
   * @param idx int buffer index to set
   * @param s String text contents
   * @param y int vertical position
   */
  private static void setMessage(int idx, String s, int y) {
    labelBuffer[idx] = s;
    messageTimes[idx] = y;
  }

  /**
   * Bit 2 clears player slots and bit 1 clears dealer slots, only for indices 0 to 4 of the
   * 11-entry arrays.
   */
  private static void resetSlots(int flags, boolean players_only) {
    if ((flags & 2) != 0) {
      for (int i = 0; i < 5; i++) {
        playerFlags[i] = 0;
        offsetsA[i] = 0;
      }
    }
    if ((flags & 1) != 0) {
      for (int i = 0; i < 5; i++) {
        dealerCards[i] = 0;
        handValues[i] = 0;
      }
    }
  }

  /**
   * Same bits as resetSlots, but it sets player flags and dealer cards to 1; offsetsA and
   * handValues are not touched.
   */
  private static void setSlots(int flags) {
    if ((flags & 2) != 0) {
      for (int i = 0; i < 5; i++) {
        playerFlags[i] = 1;
      }
    }
    if ((flags & 1) != 0) {
      for (int i = 0; i < 5; i++) {
        dealerCards[i] = 1;
      }
    }
  }

  /** Writes a single -1 byte to record 1. */
  private void sendCancelPacket() {
    // Once backgroundReady is set, nothing is written.
    if (backgroundReady) {
      return;
    }
    byte[] packet = new byte[1];
    packet[0] = -1;
    writeRecord(1, packet, 1);
  }

  /** Counts a play of the current level and saves the progress record. */
  private void updateStageProgress() {
    // Flags change only on the first two plays of a level. canAdvance is true only on the first
    // play of a level that is not the last.
    if (counts[level] < 2) {
      canAdvance = (counts[level] == 0)
          && ((level + 1) < cardCount2);
      firstStage = (counts[0] == 0);
      if ((level + 1) < cardCount2) {
        midStage = (level == (cardCount2 >> 1))
            && (counts[level] == 0);
        // Only when a next level exists, its column 13 is copied into slot 8.
        counts[8] = (byte) (levelData[level + 1][13]);
      }
      ++counts[level];
    }

    // The record is written on every call, even once the count has stopped at 2.
    writeRecord(3, counts, 9);
  }

  /**
   * Packs 8 levels × 3 modes × (4-byte score + 4-byte time), high byte first, into 12 << 4 = 192
   * bytes.
   */
  private void saveBestScores(boolean wait, boolean back) {
    byte[] data = new byte[12 << 4];
    int idx = 0;
    // Player score > best score for this level and mode?
    if (score > bestScores[level][gameMode]) {
      // Update it
      bestScores[level][gameMode] = score;
      // Set only when the current score beats the stored best for this level and mode.
      drawnFlag = true;
    }
    // Store all scores and times
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 3; j++) {
        // A score of 300 is stored as bytes 0, 0, 1, 44; the byte cast keeps the low 8 bits after
        // either shift.
        data[idx] = (byte) (bestScores[i][j] >> 24);
        data[idx + 1] = (byte) (bestScores[i][j] >>> 16);
        data[idx + 2] = (byte) (bestScores[i][j] >>> 8);
        data[idx + 3] = (byte) (bestScores[i][j]);
        idx += 4;
        data[idx] = (byte) (bestTimes[i][j] >> 24);
        data[idx + 1] = (byte) (bestTimes[i][j] >>> 16);
        data[idx + 2] = (byte) (bestTimes[i][j] >>> 8);
        data[idx + 3] = (byte) (bestTimes[i][j]);
        idx += 4;
      }
    }
    // Save
    writeRecord(2, data, 192);
  }

  /** Draws a message or status bar. */
  private void drawTextBox(String s, int y, int w, int h) {
    // The marker part's height sets the text's top inset and takes two marker heights plus 4 px
    // off the text height.
    int pw = FrameData.getPartWidth(18, 5);
    int ph = FrameData.getPartHeight(18, 5);
    setFont(0);
    // The text starts 4 px inside the box's left edge. blinkState is passed through, and the
    // result decides whether the bottom marker is drawn.
    closed = drawWrapped(
        s,
        ((128 - w) >> 1) + 1 + 3,
        y + ph + 2,
        w - 2,
        h - (ph << 1) - 4, blinkState, 0);
    // top marker
    if (blinkState > 0) {
      FrameData.drawPart(18, 5, 64 - (pw >> 1), y + 1, 0, graphics);
    }
    if (!closed) {
      // bottom marker
      FrameData.drawPart(18, 4, 64 - (pw >> 1), 160 - ph - 1, 0, graphics);
    }
  }

  /**
   * Draws the soft keys icons.
   * @param leftIndex Frame part index corresponding to the left softkey
   * @param rightIndex Frame part index corresponding to the right softkey
   */
  private void drawSoftKeys(int leftIndex, int rightIndex) {
    if (leftIndex != -1) {
      FrameData.drawPart(18, leftIndex, 1,
          160 - FrameData.getPartHeight(18, leftIndex) - 1, 0, graphics);
    }
    if (rightIndex != -1) {
      FrameData.drawPart(18, rightIndex,
          128 - FrameData.getPartWidth(18, rightIndex) - 1,
          160 - FrameData.getPartHeight(18, rightIndex) - 1, 0, graphics);
    }
  }

  /** Draws the four menu buttons at the top corners of the screen. */
  private void drawFooterButtons(int topRightX, int bottomLeftY) {
    // Two rows at y 1 and 12, each centred in a 10-px band. The left column starts at x -4 and so
    // is clipped, and the right column is at 128 - 45 + 6 = 89.
    drawButton2(PMENU_BUTTON, -4,
        1 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
    drawButton2(PMENU_BUTTON, -4,
        12 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
    drawButton2(PMENU_BUTTON, 128 - getButtonWidth(10) + 6,
        1 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
    drawButton2(PMENU_BUTTON, 128 - getButtonWidth(10) + 6,
        12 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
  }

  /** Draws the two sliders for the player and dealer values. */
  private void drawSliders(int topRightX, int bottomLeftY) {
    // Drawn only with the HUD on, and when drawnMenu differs from dirtyFlags or closeDialog is
    // set.
    if ((drawnMenu != dirtyFlags || closeDialog) && showHud) {
      // With up to 5 cards, the 97-px slider ends at 14 * count + 12; 3 cards gives x -43, ending
      // at 54. With more than 5 it stays at x -15.
      drawButton2(PSLIDER_BUTTON,
          (playerCount > 5) ? (82 - getButtonWidth(PSLIDER_BUTTON))
              : (14 * playerCount + 12 - getButtonWidth(PSLIDER_BUTTON)),
          88 + (17 - FrameData.getPartHeight(18, PSLIDER_BUTTON)) / 2, -1);
      drawButton2(PSLIDER_BUTTON,
          (dealerCount > 5) ? (82 - getButtonWidth(PSLIDER_BUTTON))
              : (14 * dealerCount + 12 - getButtonWidth(PSLIDER_BUTTON)),
          108 + (17 - FrameData.getPartHeight(18, PSLIDER_BUTTON)) / 2, -1);
    }
  }

  /**
   * Unknown ids give width 0.
   */
  private static int getButtonWidth(int id) {
    int w = 0;
    switch (id) {
      case 0:
      case 2:
        w = 90;
        break;
      case PMENU_BUTTON:
        w = 45;
        break;
      case PSLIDER_BUTTON:
        w = 97;
        break;
      case 24:
        w = 115;
        break;
      default:
        break;
    }
    return w;
  }

  /**
   * Draws a button frame dynamically stretched to a given length.
   * @param id int part index in FrameData
   * @param x int left coordinate
   * @param y int top coordinate
   * @param w int frame width, -1 for the default width
   */
  private void drawButton2(int id, int x, int y, int w) {
    // Any other id draws nothing.
    if (id != 0 && id != 2 && id != 24 && id != PSLIDER_BUTTON
        && id != PMENU_BUTTON) {
      return;
    }
    if (w == -1) {
      w = getButtonWidth(id);
    }
    switch (id) {
      case 0: {
        int width = FrameData.getPartWidth(18, 0);
        int right = FrameData.getPartWidth(18, 1);
        // Case 0 has no left cap. It tiles from x, then places one more tile flush against the
        // right cap to cover the remainder. With w 90, tile 8 and cap 6, it draws 10 tiles, an
        // extra tile at x + 76 and the cap at x + 84.
        int count = (w - right) / width;
        for (int i = 0; i < count; i++) {
          FrameData.drawPart(18, 0, x + i * width, y, 0, graphics);
        }
        // last center tile, right before the right corner
        FrameData.drawPart(18, 0, x + w - right - width, y, 0, graphics);
        FrameData.drawPart(18, 1, x + w - right, y, 0, graphics);
        return;
      }
      case 2: {
        int width = FrameData.getPartWidth(18, 2);
        int right = FrameData.getPartWidth(18, 3);
        int count = (w - right) / width;
        for (int i = 0; i < count; i++) {
          FrameData.drawPart(18, 2, x + i * width, y, 0, graphics);
        }
        // last center tile, right before the right corner
        FrameData.drawPart(18, 2, x + w - right - width, y, 0, graphics);
        FrameData.drawPart(18, 3, x + w - right, y, 0, graphics);
        return;
      }
      case PMENU_BUTTON: {
        int width = FrameData.getPartWidth(18, 10);
        int corner = FrameData.getPartWidth(18, 11);
        // The left cap, part 9, is assumed to be as wide as the right cap, part 11.
        int count = (w - corner * 2) / width;
        // left corner
        FrameData.drawPart(18, 9, x, y, 0, graphics);
        for (int i = 0; i < count; i++) {
          FrameData.drawPart(18, 10, x + corner + i * width, y, 0, graphics);
        }
        // last center tile, right before the right corner
        FrameData.drawPart(18, 10, x + w - corner - width, y, 0, graphics);
        FrameData.drawPart(18, 11, x + w - corner, y, 0, graphics);
        return;
      }
      case PSLIDER_BUTTON: {
        int width = FrameData.getPartWidth(18, 21);
        int corner = FrameData.getPartWidth(18, 22);
        // The tile count is rounded up, and the right cap follows the last tile, so the frame can
        // run past w. With w 97, corner 5 and tile 10, it draws 9 tiles and a cap at x + 95.
        int count = (w - corner * 2) / width
            + (((w - corner) % width > 0) ? 1 : 0);
        // left corner
        FrameData.drawPart(18, 20, x, y, 0, graphics);
        for (int i = 0; i < count; i++) {
          FrameData.drawPart(18, 21, x + corner + i * width, y, 0, graphics);
        }
        // right corner
        FrameData.drawPart(18, 22, x + corner + count * width, y, 0, graphics);
        return;
      }
      case 24: {
        int width = FrameData.getPartWidth(18, 24);
        int corner = FrameData.getPartWidth(18, 25);
        int count = (w - corner * 2) / width
            + (((w - corner) % width > 0) ? 1 : 0);
        // left corner
        FrameData.drawPart(18, 23, x, y, 0, graphics);
        for (int i = 0; i < count; i++) {
          FrameData.drawPart(18, 24, x + corner + i * width, y, 0, graphics);
        }
        // right corner
        FrameData.drawPart(18, 25, x + corner + count * width, y, 0, graphics);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Calls playMusic for ids 5, 11, 12 and 13, then stopAllMusic. reloadDefaults stops 11 to 13
   * again unless gameOver is set.
   */
  private static void loadMenuSprites() {
    playMusic(5);
    playMusic(11);
    playMusic(12);
    playMusic(13);
    stopAllMusic();
  }

  /** Performs one step of building the menu screen. */
  private void runScreenState() {
    // Each call does one step and then draws a tile row for it. Steps 0 to 2 collapse, because
    // fontSize becomes 2 and is then incremented, so the next call runs step 3.
    switch (fontSize) {
      case 0:
        releaseResources();
        disableHighlight();
        dirtyFlags = 0;
        loadMenuSprites();
        // falls through
      case 1:
      case 2:
        fontSize = 2;
        break;
      case 3:
        needsRedraw = true;
        setPalette(3);
        playMusic(10);
        stopAllMusic();
        break;
      case 4:
        // The image is loaded only if the slot is empty, so it is kept across later menu builds.
        if (images[2] == null) {
          playMusic(31);
          stopAllMusic();
          images[2] = loadImage(31);
          stopTrack(31);
        }
        loadMenuImageIfNeeded();
        break;
      case 5:
        FrameData.load(readBytes(10), 33);
        stopTrack(10);
        buildMainMenu();
        active = false;
        // Restores the selection that resetToStart saved in betIndex, or else starts at item 1.
        if (betIndex != -1) {
          menuIndex = betIndex;
          betIndex = -1;
        } else {
          menuIndex = 1;
        }
        break;
      case 6:
        charSelCurrent = 1;
        // Resetting to 0 makes the next build start with cleanup. The return skips the tile row
        // and the increment.
        fontSize = 0;
        setScreenState(0, true);

        // Time, held keys and hold count restart so input from the previous screen does not carry
        // over.
        elapsedTicks = baseTime;

        keyState = 0;
        prevKeys = 0;
        holdFrames = 0;

        setState(nextScreenState, currentScreenState);
        return;
      default:
        break;
    }

    drawTileRow(fontSize);
    ++fontSize;
  }

  /**
   * Saves menuIndex in betIndex so step 5 of runScreenState can restore it later. bobTimer is kept
   * while gameOver is set.
   */
  private void resetToStart() {
    reloadDefaults();
    disableHighlight();
    setPalette(1);
    loadMenuSprites();
    needsRedraw = true;
    betIndex = menuIndex;
    menuIndex = 0;
    delayTime = -1;
    if (!gameOver) {
      bobTimer = 0;
    }
    playerFrame = -1;
  }

  private static void reloadDefaults() {
    if (!gameOver) {
      stopTrack(11);
      stopTrack(12);
      stopTrack(13);
    }
    stopAllMusic();
  }

  /** Draws a blinking prompt over a dimmed band. */
  private void drawTitle() {
    // menuVisible works as a one-shot flag, so the dimmed band and soft key are drawn only on the
    // first call after it is set.
    if (menuVisible) {
      menuVisible = false;
      disableHighlight();
      redrawHud();
      // Black in the low 24 bits, with alpha byte 0x7f in the top byte.
      int cOut = (0 & ((1 << 24) - 1)) | (0x7f << 24);
      fillColor = cOut;
      fillBand(0, 70, 128, 40);
      drawSoftKeys(26, -1);
    }
    // Style 0 for the first 330 of each 660 units of frameStart, and style 1 for the rest, which
    // makes the prompt blink.
    drawLines(getString(2228335), 64, 80,
        ((frameStart % 660L) < 330L) ? 0 : 1);
  }

  /** Draws the main menu selector. */
  private void drawStageSelect() {
    busyDrawing = true;
    // bobOffset runs 0 to 5 and back: it is clamped at 5 after reaching 6, then reversed at 0.
    if (playerDirection == 0) {
      if ((++bobOffset) > 5) {
        bobOffset = 5;
        playerDirection = 1;
      }
    } else {
      if ((--bobOffset) < 0) {
        bobOffset = 0;
        playerDirection = 0;
      }
    }
    drawScreen(2);
    int selectY = 65;
    int h = FrameData.getPartHeight(18, 14);
    fillColor = Integer.MAX_VALUE;
    if (displayMode == 3) {
      fillBand(0, 61, 128, h + 8);
    } else {
      fillBand(0, 52, 128, 56);
    }
    if (displayMode == 3) {
      drawCentered(getString(2228227), 64, 65, 0);
    } else {
      ++animation;
      if (animation > 100) {
        animation = 0;
      }
      // Menu strings are compared by reference with getString results.
      if ((menuItems[menuIndex] == getString(2228374))
          || (menuItems[menuIndex] == getString(2228376))
          || (menuItems[menuIndex] == getString(2228379))) {
        // Multi-line entries are shifted up by half of their extra height, so the block stays
        // centred on y 77.
        int dy = (measureLines(menuItems[menuIndex]) - lineHeight) / 2;
        drawLines("_2" + menuItems[menuIndex], 64, 77 - dy, 0);
        // The logo shows in 4 of every 10 animation frames (remainder 6 to 9), and only while
        // minesReachedMax is false.
        if (!minesReachedMax && (animation % 10) > 5) {
          graphics.setClip(0, 0, 128, 128);
          graphics.drawImage(logoImage, 107, 77, 0);
        }
      } else if (menuItems[menuIndex] == getString(2228378)) {
        int dy = (measureLines(menuItems[menuIndex]) - lineHeight) / 2;
        drawLines("_2" + menuItems[menuIndex], 64, 77 - dy, 0);
      } else {
        drawLines(menuItems[menuIndex], 64, 77, 0);
      }
      selectY = 77;
    }
    if (displayMode != 3) {
      // Up and down markers move apart and together with bobOffset around the selection.
      int y0 = selectY - 15 - bobOffset;
      int y1 = selectY + 18 + bobOffset;
      FrameData.drawPart(18, 5, 61, y0, 0, graphics);
      FrameData.drawPart(18, 4, 61, y1, 0, graphics);
    }
    if (displayMode != 3) {
      drawSoftKeys(27, -1);
    }

    busyDrawing = false;
  }

  /** Leaves the menu and either starts the game or switches to state 2. */
  private void resetGame2() {
    reloadDefaults();
    System.gc();
    // When gameOver is set, a game starts at once; otherwise it switches to state 2. gameOver is
    // cleared afterwards in both cases.
    if (gameOver) {
      setPalette(2);
      initGame();
      redrawHud();
    } else {
      setState(2, 0);
    }
    loadingY = 0;
    blinkState = 0;
    busyDrawing = true;
    needsRedraw = true;
    gameOver = false;
  }
}
