/*
 * Runs a full-screen phone card game on a Nokia canvas. The constructor sets up the random
 * generator and payout table, enters state 1, shows the canvas and starts a thread. That thread's
 * run loop asks for a repaint about every 66 ms while running stays true. Per-frame handlers read
 * newly pressed keys as keyState & ~prevKeys, page through the intro text, move the menu cursor
 * and turn the chosen item's code into setState calls. Menus live in the parallel arrays menuItems
 * and menuCodes, filled through addMenuItem, and yes/no prompts pass through enterGameMenu,
 * drawConfirmDialog and exitMenu. Flags and progress are kept in numbered RecordStore records.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so every instance shares it; the instance fields hold cursor, drawing
 * and confirmation state plus the off-screen buffer and its Graphics.
 */
public final class BlackjackCanvas extends FullCanvas implements Runnable {
    /**
     * Fixed logical screen size used for the back buffer, every clip rectangle and text centring,
     * so centred text is drawn at x = SCREEN_WIDTH / 2 = 64.
     */
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 160;

    private static final int STATE_LEVEL_SELECT = 10;

    private static final int INTRO_LINES_PER_PAGE = 15;
    private static final int INTRO_LINE_HEIGHT = 9;
    /**
     * Milliseconds an intro page stays up; updateIntro counts timer down from this by frameDelta
     * each frame.
     */
    private static final int FADE_MAX = 5000;
    /**
     * Target frame length for run; 66 ms gives about 15 frames per second.
     */
    private static final int MILLIS_PER_FRAME = 66;

    private static int gameStage;
    private static Object[] assets;
    private static byte[] stringData;
    /**
     * Allocated with 30 entries by the constructor, which fills only indices 0 to 9.
     */
    private static int[] payoutTable;

    private boolean inMenu = false;

    /**
     * Key bitmasks of the previous and current frame; keyState & ~prevKeys keeps only keys pressed
     * this frame and not the last, which every input handler here tests.
     */
    private static int prevKeys;
    private static int keyState;
    /**
     * Reset to baseTime whenever the handlers clear key state, together with keyState, prevKeys
     * and holdFrames.
     */
    private static int elapsedTicks;
    private static int baseTime;
    private static int holdFrames;
    private static Image[] images = { null, null, null, null };
    private static short[][] palettes = { null, null };
    private static int fontMode = -1;
    private static byte handState;
    private static int tick = 0;
    private static Random random;

    private static boolean dealtFlag;
    private static byte nextState;
    private static byte gameMode2;
    private static int betStep;
    private static int timer;
    private static int savedTimeout;

    private static byte currentLevel;
    private static byte handMax;
    private static int score;
    private static boolean[] doneFlags = new boolean[5];
    private static AnimatedSprite soundPlayer;
    private static boolean needsRedraw2;

    private static int[][] levelData;
    private static int gameMode;
    private static int level;
    private static boolean drawnFlag;
    private static byte cardCount2;
    /**
     * Nine counters: exitMenu zeroes indices 0 to 7 and reloads index 8 from levelData[0][13],
     * buildMainMenu tests index 0, and menu code 0 scans them to bound the random level.
     */
    private static byte[] counts = new byte[9];
    /**
     * Best score per level (8 rows) and per gameMode (3 columns); drawConfirmDialog compares score
     * against bestScores[level][gameMode].
     */
    private static int[][] bestScores = new int[8][3];
    private static boolean menuDirty;
    private static int bidUnit;
    private static int deckSize;

    private static byte choice = (byte)1;
    private static byte dirCode;
    private static int lastAction = -1;
    private static int actionTimer;
    private int doubleState = -1;
    private int cursorRow = 0;
    private int cursorCol = 0;
    private int cheatStep3 = 0;
    private boolean confirmPending = false;

    /**
     * Parallel arrays: menuItems[k] is the label and menuCodes[k] the action code that
     * handleInput2 switches on; only the first menuCount entries are valid.
     */
    private static String[] menuItems;
    private static byte[] menuCodes;

    private static byte menuCount;
    private static boolean progressFlag;
    private static boolean bonusUnlocked;
    private static int menuIndex;
    private static int dealDelay;
    /**
     * A value other than -1 is a pending cursor row that handleInput2 copies into menuIndex once,
     * then resets to -1.
     */
    private static int betIndex;
    private static int introTicks;
    private static byte bobDirection;
    private static int fadeTicks;
    private static int introOffset;
    private static boolean needsRedraw;
    private static boolean betting;
    private static boolean canRaise;
    private static int cursorX;
    private static int cursorY2;
    private static boolean gameOver;
    private static boolean active;
    /**
     * Id of the string that heads the open yes/no prompt; exitMenu switches on it and sets it back
     * to 0.
     */
    private static int menuTarget;
    private static boolean backgroundReady;
    private boolean busyDrawing = true;
    private int cardY = 0;
    private boolean exitRequested = false;
    private boolean inputHeld = false;
    private static boolean hasBonus;

    private static boolean running;
    private static boolean bufferReady;
    private static boolean hasContinue;

    private Image backBuffer;
    private Graphics graphics;
    public static DirectGraphics directGfx;
    /**
     * Read by the run thread, which skips its repaint request while this is set.
     */
    private static volatile boolean painting;
    private static int frameDelta;
    private static Font font;
    private static byte currentState;
    private static byte menuStart;

    private static byte displayMode;
    /**
     * Fifteen bytes written as record 11; exitMenu zeroes them before saving.
     */
    private byte[] recordBuffer = new byte[15];
    
    /**
     * Colour drawFrame fills the whole screen with before drawing soft keys.
     */
    private static final int SHADOW_COLOR = 3684408;
    
    /**
     * On a newly pressed key from either mask, timer is set to 1 so the page ends this frame; the
     * key in bit 0x10000 leaves the intro at once, to state 14 when a confirmation is pending and
     * Dialog is enabled, otherwise through resetGame2.
     */
    private void updateIntro() {
        if ((keyState & ~prevKeys & 0x408040) != 0 || (keyState & ~prevKeys & 0x10000) != 0) {
            timer = 1;
            if ((keyState & ~prevKeys & 0x10000) != 0) {
                if (confirmPending && Dialog.isEnabled()) {
                    confirmPending = false;
                    setState(14, 0);
                } else {
                    resetGame2();
                }
                confirmPending = false;
                return;
            }
        }
        // When the countdown crosses zero the page advances by 15 strings and key state is
        // cleared, so the press that skipped the page is not read again on the next frame.
        if (timer > 0 && (timer -= frameDelta) <= 0) {
            timer = 0;
            introOffset += INTRO_LINES_PER_PAGE;
            elapsedTicks = baseTime;
            keyState = (prevKeys = holdFrames = 0);
        }
        // timer at or below zero means a page must be drawn. The first string id is 2293767 +
        // introOffset, and the text ends at 2293866, giving 99 strings. Offsets 0, 15, ... 90 make
        // seven pages, the last holding 9 lines; at offset 105 the intro exits like the skip key.
        if (timer <= 0) {
            timer = FADE_MAX;
            int textIndex;
            if ((textIndex = 2293767 + introOffset) >= 2293866) {
                if (confirmPending && Dialog.isEnabled()) {
                    confirmPending = false;
                    setState(14, 0);
                } else {
                    resetGame2();
                }
                confirmPending = false;
                return;
            }
            drawFrame();
            // Stops at 15 lines or at the last string id, whichever comes first.
            for (int line = 0; line < INTRO_LINES_PER_PAGE && textIndex + line < 2293866; line++) {
                drawCentered(stringAt(textIndex + line), SCREEN_WIDTH / 2, (line + 2) * INTRO_LINE_HEIGHT - 8, 0);
            }
        }
    }

    /**
     * Draws a row of five icons for kind: each listed kind id picks a fixed set of five icon
     * indices, and any other value keeps 0 to 4. Icons start at x = 28 and step 15 pixels, landing
     * at 28, 43, 58, 73 and 88 on row y.
     */
    private void layoutHand(int kind, int y) {
        int[] slots = new int[]{0, 1, 2, 3, 4};
        switch (kind) {
            case 2424859:
                slots[0] = 8;
                slots[1] = 9;
                slots[2] = 10;
                slots[3] = 11;
                slots[4] = 12;
                break;
            case 2424860:
                slots[0] = 29;
                slots[1] = 30;
                slots[2] = 31;
                slots[3] = 32;
                slots[4] = 33;
                break;
            case 2424861:
                slots[0] = 10;
                slots[1] = 23;
                slots[2] = 36;
                slots[3] = 49;
                slots[4] = 13;
                break;
            case 2424862:
                slots[0] = 11;
                slots[1] = 37;
                slots[2] = 24;
                slots[3] = 29;
                slots[4] = 3;
                break;
            case 2424863:
                slots[0] = 27;
                slots[1] = 29;
                slots[2] = 32;
                slots[3] = 37;
                slots[4] = 38;
                break;
            case 2424864:
                slots[0] = 4;
                slots[1] = 31;
                slots[2] = 19;
                slots[3] = 20;
                slots[4] = 47;
                break;
            case 2424865:
                slots[0] = 5;
                slots[1] = 31;
                slots[2] = 18;
                slots[3] = 19;
                slots[4] = 48;
                break;
            case 2424866:
                slots[0] = 10;
                slots[1] = 36;
                slots[2] = 16;
                slots[3] = 42;
                slots[4] = 40;
                break;
            case 2424867:
                slots[0] = 12;
                slots[1] = 38;
                slots[2] = 43;
                slots[3] = 2;
                slots[4] = 34;
                break;
        }
        int x = 28;
        for (int k = 0; k < slots.length; ++k) {
            drawIcon(slots[k], x, y, false);
            x += 15;
        }
    }

    /**
     * Handles one frame of menu input and returns true only when the cursor moved. A pending
     * betIndex is applied first, dealDelay mirrors the row, and canRaise is set only when
     * backgroundReady is false and the highlighted label is stringAt(2228242).
     */
    private boolean handleInput2() {
        boolean moved = false;
        if (betIndex != -1) {
            menuIndex = betIndex;
            betIndex = -1;
        }
        dealDelay = menuIndex;
        if (!backgroundReady && menuItems[menuIndex] == stringAt(2228242)) {
            canRaise = true;
        } else {
            canRaise = false;
        }
        if ((keyState & ~prevKeys) != 0) {
            // Movement wraps: stepping past the last row goes to 0 and stepping above row 0 goes
            // to menuCount - 1; bobDirection keeps the direction and cardY restarts at 0.
            if ((keyState & ~prevKeys & 0x200200) != 0) {
                moved = true;
                bobDirection = 1;
                cardY = 0;
                if (++menuIndex >= menuCount) {
                    menuIndex = 0;
                }
            } else if ((keyState & ~prevKeys & 0x40008) != 0) {
                moved = true;
                bobDirection = -1;
                cardY = 0;
                if (--menuIndex < 0) {
                    menuIndex = (byte) (menuCount - 1);
                }
            } else if ((keyState & ~prevKeys & 0x408040) != 0) {
                cardY = 0;
                // The highlighted row's code is used unless displayMode is 6 or the state is level
                // select and the 0x10000 key was pressed; in that case code 12 is forced.
                if (displayMode != 6 && currentState != STATE_LEVEL_SELECT || (keyState & ~prevKeys & 0x10000) == 0) {
                    if ((keyState & ~prevKeys & 0x408040) != 0) {
                        introTicks = menuCodes[menuIndex];
                    } else {
                        introTicks = -1;
                    }
                } else {
                    introTicks = 12;
                }
                // Only code 3 clears acted; every other code, including codes with no case, sets
                // needsRedraw after the switch.
                int acted = 1;
                switch (introTicks) {
                    // Code 0 starts a game. n counts leading positive entries of counts, capped at
                    // cardCount2 - 1. m counts which of counts[0] and counts[cardCount2 >> 1] are
                    // positive. With counts 3, 2, 0 ..., counts[4] = 0 and cardCount2 = 9, n = 2
                    // and m = 1, so level is 0 to 2 and gameMode 0 or 1.
                    case 0: {
                        backgroundReady = true;
                        reloadDefaults();
                        loadMenuImage();
                        System.gc();
                        int n;
                        for (n = 0; n + 1 < cardCount2 && counts[n] > 0; ++n) {
                        }
                        int m = 0;
                        if (counts[0] > 0) {
                            ++m;
                        }
                        if (counts[cardCount2 >> 1] > 0) {
                            ++m;
                        }
                        level = Math.abs(random.nextInt()) % (n + 1);
                        gameMode = 0 + Math.abs(random.nextInt()) % (m + 1);
                        setState(3, 0);
                        break;
                    }
                    // Codes 1 and 2 both go to state 3, substate 3. They differ in active and in
                    // betIndex (1 or 2), which sets the cursor row the next time this method runs.
                    case 1: {
                        backgroundReady = false;
                        reloadDefaults();
                        betIndex = 1;
                        dirCode = 0;
                        setState(3, 3);
                        active = false;
                        break;
                    }
                    case 2: {
                        reloadDefaults();
                        dirCode = 0;
                        setState(3, 3);
                        active = true;
                        betIndex = 2;
                        break;
                    }
                    // Code 3 flips hasContinue and stores it as a one-byte record 5 holding 1 or
                    // 0. It then relabels every code-3 row to match. Key state is cleared so the
                    // same press is not handled again.
                    case 3: {
                        busyDrawing = true;
                        hasContinue = !hasContinue;
                        writeRecord(5, new byte[] { (byte) (hasContinue ? 1 : 0) }, 1);
                        acted = 0;
                        if (hasContinue) {
                            inMenu = false;
                            if (displayMode == 2) {
                                showScreen(0, true);
                            } else {
                                showScreen(6, false);
                            }
                            setMenuLabel(stringAt(2228232), 3);
                        } else {
                            clearState();
                            clearState();
                            setMenuLabel(stringAt(2228233), 3);
                        }
                        elapsedTicks = baseTime;
                        keyState = (prevKeys = holdFrames = 0);
                        break;
                    }
                    case 4: {
                        setState(6, 0);
                        break;
                    }
                    case 5: {
                        setState(7, 0);
                        break;
                    }
                    // Codes 7 and 10 open a yes/no prompt whose target id exitMenu later switches
                    // on; the prompt's own rows carry codes 8 and 9.
                    case 7: {
                        exitRequested = true;
                        enterGameMenu(2228236);
                        break;
                    }
                    case 8: {
                        exitMenu(true);
                        break;
                    }
                    case 9: {
                        if (exitRequested) {
                            exitRequested = false;
                        }
                        exitMenu(false);
                        break;
                    }
                    case 10: {
                        exitRequested = true;
                        enterGameMenu(2228237);
                        break;
                    }
                    case 11: {
                        choice = (byte) 3;
                        betIndex = 3;
                        setState(10, 0);
                        break;
                    }
                    // From level select (state 10) code 12 moves to substate 2. Otherwise it
                    // redraws the HUD, restores timer from savedTimeout in gameMode 0, puts
                    // cursorRow back from cursorCol and enters state 3, substate 13.
                    case 12: {
                        if (currentState == 10) {
                            disableHighlight();
                            setState(10, 2);
                            break;
                        }
                        needsRedraw2 = true;
                        disableHighlight();
                        redrawHud();
                        if (gameMode == 0) {
                            timer = savedTimeout;
                        }
                        cursorRow = cursorCol;
                        setState(3, 13);
                        break;
                    }
                    // From level select code 13 moves to substate 5; elsewhere resources are
                    // released before returning to state 2.
                    case 13: {
                        if (currentState == 10) {
                            disableHighlight();
                            setState(10, 5);
                            break;
                        }
                        releaseResources();
                        setState(2, 0);
                        break;
                    }
                    case 16: {
                        setState(3, 1);
                        break;
                    }
                    // Codes 17 and 18 both return to state 3 at the substate stored in menuStart.
                    case 17: {
                        setState(3, menuStart);
                        break;
                    }
                    case 18: {
                        setState(3, menuStart);
                        break;
                    }
                    case 19: {
                        needsRedraw2 = true;
                        redrawHud();
                        dealtFlag = true;
                        disableHighlight();
                        setState(3, 13);
                        nextState = 1;
                        break;
                    }
                    // Codes 20 and 29 set currentState directly (11 or 12) without going through
                    // setState, and clear betting.
                    case 20: {
                        currentState = 11;
                        disableHighlight();
                        betting = false;
                        break;
                    }
                    // Codes 24 to 28 each store a different fadeTicks value (2, 3, 5, 6, 4) before
                    // entering state 7, substate 2; drawFrame then hides the soft keys while
                    // fadeTicks is positive.
                    case 24: {
                        fadeTicks = 2;
                        setState(7, 2);
                        break;
                    }
                    case 25: {
                        fadeTicks = 3;
                        setState(7, 2);
                        break;
                    }
                    case 26: {
                        fadeTicks = 5;
                        setState(7, 2);
                        break;
                    }
                    case 27: {
                        fadeTicks = 6;
                        setState(7, 2);
                        break;
                    }
                    case 28: {
                        fadeTicks = 4;
                        setState(7, 2);
                        break;
                    }
                    case 29: {
                        currentState = 12;
                        disableHighlight();
                        betting = false;
                        break;
                    }
                    // Code 30 calls Dialog.prepare after clearing state and before entering state
                    // 10, with choice and betIndex set to 4.
                    case 30: {
                        choice = (byte) 4;
                        betIndex = 4;
                        inputHeld = true;
                        clearState();
                        Dialog.prepare();
                        setState(10, 0);
                        break;
                    }
                }
                if (acted != 0) {
                    needsRedraw = true;
                }
            }
        }
        return moved;
    }

    /**
     * Replaces the label of every row whose code is 3; when no row has code 3 nothing changes.
     */
    private static void setMenuLabel(String string, int unused) {
        for (int k = 0; k < menuCount; ++k) {
            if (menuCodes[k] == 3) {
                menuItems[k] = string;
            }
        }
    }

    /**
     * Rebuilds the main menu from empty; call order is screen order. The Dialog row's label
     * depends on Dialog.getMode (1, 2 or other), and the code-30 row needs hasBonus as well. Code
     * 7 appears only when record 1 or 3 holds data or counts[0] is nonzero, so the menu has 6 to
     * 10 rows.
     */
    private void buildMainMenu() {
        menuCount = 0;
        addMenuItem(stringAt(2228229), 0);
        addMenuItem(stringAt(2228230), 1);
        addMenuItem(stringAt(2228231), 2);
        if (Dialog.isEnabled()) {
            if (Dialog.getMode() == 1) {
                addMenuItem(stringAt(2228376), 11);
            } else if (Dialog.getMode() == 2) {
                addMenuItem(stringAt(2228379), 11);
            } else {
                addMenuItem(stringAt(2228374), 11);
            }
            if (hasBonus) {
                addMenuItem(stringAt(2228378), 30);
            }
        }
        if (hasContinue) {
            addMenuItem(stringAt(2228232), 3);
        } else {
            addMenuItem(stringAt(2228233), 3);
        }
        if (hasRecord(1) || hasRecord(3) || counts[0] != 0) {
            addMenuItem(stringAt(2228383), 7);
        }
        addMenuItem(stringAt(2228235), 5);
        addMenuItem(stringAt(2228234), 4);
        addMenuItem(stringAt(2228384), 10);
    }

    /**
     * Appends at position menuCount; callers reset menuCount to 0 before building and must not add
     * more rows than the arrays hold.
     */
    private static void addMenuItem(String string, int code) {
        menuItems[menuCount] = string;
        menuCodes[menuCount] = (byte) code;
        ++menuCount;
    }

    /**
     * Clears the full screen, then places the soft keys at y = -1 when gameOver or a positive
     * fadeTicks applies outside state 6. They go at y = 27 in state 7 with fadeTicks 0, and at y =
     * 26 otherwise.
     */
    private void drawFrame() {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(SHADOW_COLOR /* 3684408 */);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int y = 26;
        if ((gameOver || fadeTicks > 0) && currentState != 6) {
            y = -1;
        } else if (fadeTicks == 0 && currentState == 7) {
            y = 27;
        }
        drawSoftKeys(y, 19);
    }

    /**
     * Swaps in a two-row yes/no menu (codes 8 and 9) for target. The old menuIndex is parked in
     * fadeTicks so exitMenu can restore it on decline. The cursor starts on row 1, the second row.
     */
    private void enterGameMenu(int target) {
        menuTarget = target;
        drawnFlag = false;
        fadeTicks = menuIndex;
        menuIndex = 1;
        dealDelay = 1;
        needsRedraw = true;
        setMode(7);
        menuCount = 0;
        addMenuItem(stringAt(2228285), 8);
        addMenuItem(stringAt(2228286), 9);
        drawSoftKeys(27, -1);
        setState(2, 6);
    }

    /**
     * Closes the prompt opened by enterGameMenu. Accepting 2228236 clears save records 1 to 3, the
     * counters and records 10 and 11, then puts the cursor on row 0. Accepting 2228237 sets
     * running false so run ends and calls destroyApp, returning before the menu is rebuilt.
     */
    private void exitMenu(boolean accept) {
        switch (menuTarget) {
            case 2228236: {
                if (accept) {
                    // -1 marks a cleared save slot
                    byte[] flagBytes = new byte[] { -1 };
                    writeRecord(1, flagBytes, 1);
                    writeRecord(2, flagBytes, 1);
                    writeRecord(3, flagBytes, 1);
                    for (int k = 0; k < 8; ++k) {
                        counts[k] = 0;
                    }
                    counts[8] = (byte) levelData[0][13];
                    byte[] zeros = new byte[] { 0, 0 };
                    progressFlag = false;
                    bonusUnlocked = false;
                    writeRecord(10, zeros, 2);
                    for (int k = 0; k < recordBuffer.length; ++k) {
                        recordBuffer[k] = 0;
                    }
                    writeRecord(11, recordBuffer, recordBuffer.length);
                    saveAllRecords();
                    menuIndex = 0;
                }
                break;
            }
            case 2228237: {
                if (accept) {
                    running = false;
                    return;
                }
                break;
            }
        }
        // On decline the row saved in fadeTicks comes back; fadeTicks must then be reset to 0,
        // since drawFrame reads any positive value as a fade.
        if (!accept) {
            menuIndex = fadeTicks;
        }
        fadeTicks = 0;
        buildMainMenu();
        setState(2, 2);
        menuTarget = 0;
        disableHighlight();
    }

    /**
     * Draws and handles a two-option prompt for which = 1 or 2. The box is the widest message line
     * plus 10, capped at 127, and centred. A widest line of 80 gives w = 90 at x = (128 - 90) >> 1
     * = 19, y = 42, height 75.
     */
    private void drawConfirmDialog(int which) {
        String message = null;
        if (which == 1) {
            message = stringAt(2228380);
        } else if (which == 2) {
            message = stringAt(2228381);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(5201617);
        int w = measureMaxWidth(message) + 10 > SCREEN_WIDTH - 1 ? SCREEN_WIDTH - 1 : measureMaxWidth(message) + 10;
        graphics.drawRect(SCREEN_WIDTH - w >> 1, 42, w, 75);
        drawLines(message, SCREEN_WIDTH / 2, cursorY2 - 30, 0);
        drawCentered(stringAt(2228285), SCREEN_WIDTH / 2, cursorY2, 0);
        drawCentered(stringAt(2228286), SCREEN_WIDTH / 2, cursorY2 + 15, 0);
        drawSoftKeys(27, -1);
        // betting true means the first option is highlighted and the marker sits at cursorY2 + 4;
        // otherwise it sits 15 pixels lower beside the second option.
        int rowOffset = betting ? 0 : 15;
        setDialogPosition(cursorX - 10, cursorY2 + rowOffset + 4, false);
        menuDirty = true;
        if ((keyState & ~prevKeys) == 0) {
            return;
        }
        // Up or down only toggles the highlighted option and returns, so nothing is chosen on that
        // frame.
        if ((keyState & ~prevKeys & 0x200200) != 0 || (keyState & ~prevKeys & 0x40008) != 0) {
            betting = !betting;
            return;
        }
        if ((keyState & ~prevKeys & 0x408040) != 0) {
            if (betting) {
                if (which == 1) {
                    if (backgroundReady) {
                        setState(2, 0);
                    } else {
                        currentState = 13;
                        canRaise = true;
                    }
                    return;
                }
                if (which == 2) {
                    if (canRaise) {
                        // Progress is recorded only for these pairs: gameMode 0 with gameMode2 5,
                        // 6, 7 or 15; gameMode 1 with 5 or 7; gameMode 2 with 5.
                        if (gameMode == 0 && (gameMode2 == 5 || gameMode2 == 6 || gameMode2 == 7 || gameMode2 == 15)
                                || gameMode == 1 && (gameMode2 == 5 || gameMode2 == 7) || gameMode == 2 && gameMode2 == 5) {
                            if (nextState == 7) {
                                // handMax is recomputed only when (score - 300) / bidUnit exceeds
                                // levelData[level][13] - currentLevel and currentLevel is
                                // positive, then floored at 0. With score 700, bidUnit 100, limit
                                // 5 and currentLevel 2: 4 > 3, so handMax = 5 - 4 = 1.
                                if ((score - 300) / bidUnit > levelData[level][13] - currentLevel && currentLevel > 0 && (handMax = (byte) (levelData[level][13] - (score - 300) / bidUnit)) < 0) {
                                    handMax = 0;
                                }
                                // A score below 10 ends the session here: the round is cancelled
                                // and play returns to state 2 without saving.
                                if (score < 10) {
                                    sendCancelPacket();
                                    releaseResources();
                                    setState(2, 0);
                                    betting = false;
                                    return;
                                }
                            }
                            // currentLevel takes handMax; zero means the run is over and stage
                            // progress is updated, otherwise the game is saved, plus best stars in
                            // gameMode 0.
                            if ((currentLevel = handMax) == 0) {
                                sendCancelPacket();
                                updateStageProgress();
                            } else {
                                saveGame();
                                if (gameMode == 0) {
                                    saveBestStars();
                                }
                            }
                        }
                        if (score > bestScores[level][gameMode]) {
                            saveBestScores(true, false);
                        }
                        releaseResources();
                        setState(2, 0);
                    } else {
                        saveBestScores(true, false);
                        sendCancelPacket();
                        if (!drawnFlag) {
                            releaseResources();
                            dirCode = 0;
                            setState(2, 0);
                        } else {
                            disableHighlight();
                            setPalette(1);
                            currentState = 2;
                        }
                    }
                    betting = false;
                    return;
                }
            } else {
                // With the second option highlighted, prompt 1 just returns to play at
                // currentState 2, and prompt 2 takes the same quit path as above.
                if (which == 1) {
                    disableHighlight();
                    redrawHud();
                    currentState = 2;
                    return;
                }
                saveBestScores(true, false);
                sendCancelPacket();
                if (!drawnFlag) {
                    releaseResources();
                    dirCode = 0;
                    setState(2, 0);
                } else {
                    disableHighlight();
                    setPalette(1);
                    currentState = 2;
                }
                betting = false;
            }
        }
    }

    /**
     * Returns true only when the record exists and its first byte is not -1; any exception while
     * reading counts as no record.
     */
    private boolean hasRecord(int index) {
        boolean found = false;
        try {
            byte[] data;
            // a first byte of -1 marks a cleared slot
            if ((data = readRecord(index)) != null && data[0] != -1) {
                found = true;
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Opens or creates the store and pads it with empty records until getNumRecords() is at least
     * index + 1. For index 5 that means six records, so setRecord(5, ...) can overwrite. Returns
     * true on success and false on any exception.
     */
    private static boolean writeRecord(int index, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GLPokerSave", true);
            while (store.getNumRecords() < index + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(index, data, 0, length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            // A store opened before the failure is closed again.
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
            return false;
        }
    }

    /**
     * Returns null when the store does not exist (opened with createIfNecessary false), when index
     * is past the last record, or on any error.
     */
    private static byte[] readRecord(int index) {
        byte[] data = null;
        try {
            RecordStore store;
            if (index <= (store = RecordStore.openRecordStore("GLPokerSave", false)).getNumRecords() - 1) {
                data = store.getRecord(index);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * setState(1, 0) runs before the canvas is shown and the thread started, so the first repaints
     * already see state 1.
     */
    public BlackjackCanvas() {
        random = new Random();
        BlackjackCanvas.gameStage = 1;
        BlackjackCanvas.assets = new Object[52];
        BlackjackCanvas.stringData = new byte[52];
        (BlackjackCanvas.payoutTable = new int[30])[0] = 11;
        BlackjackCanvas.payoutTable[1] = 3;
        BlackjackCanvas.payoutTable[2] = 2;
        BlackjackCanvas.payoutTable[3] = 2;
        BlackjackCanvas.payoutTable[4] = 2;
        BlackjackCanvas.payoutTable[5] = 2;
        BlackjackCanvas.payoutTable[6] = 2;
        BlackjackCanvas.payoutTable[7] = 3;
        BlackjackCanvas.payoutTable[8] = 7;
        BlackjackCanvas.payoutTable[9] = 18;
        inMenu = false;
        
        setState(1, 0);
        Display.getDisplay(GloftSPK9.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Creates the 128x160 back buffer, its Graphics, font and DirectGraphics wrapper once.
     * Clearing GloftSPK9.running lets run resume its repaint requests, and bufferReady is set
     * before the first repaint.
     */
    public final void prepareBuffer() {
        if (GloftSPK9.running) {
            Display.getDisplay(GloftSPK9.instance).setCurrent(this);
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics = backBuffer.getGraphics();
            graphics.setFont(font);
            directGfx = DirectUtils.getDirectGraphics(graphics);
        }
        GloftSPK9.running = false;
        bufferReady = true;
        repaint();
    }

    /**
     * Loops while running is true and GloftSPK9.instance exists. Each pass requests a repaint when
     * GloftSPK9.running is false, then waits until 66 ms have passed since the pass began. While
     * painting is set the pass is skipped and checked again at once.
     */
    public final void run() {
        while (running && GloftSPK9.instance != null) {
            if (!painting) {
                long startTime = System.currentTimeMillis();
                if (!GloftSPK9.running) {
                    repaint();
                }
                try {
                    while (System.currentTimeMillis() - startTime < MILLIS_PER_FRAME) {
                        Thread.sleep(0L);
                    }
                } catch (Exception e) {
                }
            }
        }
        // Reached once running turns false, for example after the exit prompt is accepted, and
        // ends the application.
        if (GloftSPK9.instance != null) {
            GloftSPK9.instance.destroyApp(true);
        }
    }
}
