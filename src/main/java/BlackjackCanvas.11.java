/*
 * Renders one frame of a 128 by 160 screen flow and handles that frame's input, all inside paint.
 * The static state byte picks the screen, and subState picks the step within it. Each call
 * therefore advances a small state machine whose progress is kept in static fields between frames.
 * Keys are refreshed first and read as currentKeys & ~previousKeys, the bits newly pressed this
 * frame. Screens draw into backBuffer through bufferGraphics. The buffer is then copied to the
 * real Graphics, and the swinging cursor and animated sprites are drawn on top of it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
    private static byte[] stringData;
    /**
     * Key bitmasks for the previous and current frame. Every test in paint uses currentKeys &
     * ~previousKeys, so a key that is held down acts only on the frame it goes down, not on every
     * frame it stays down.
     */
    private static int previousKeys;
    private static int currentKeys;
    private static int lastKeyPressed;
    private static int lastKeyReleased;
    private static Image[] images = {null, null, null, null};
    private static short[][] shortTables = {null, null};
    private static int pendingIndex = -1;
    private static byte currentFont;
    private static int tickCount = 0;
    private static String statusText;
    private static byte loadingStage = -1;
    private static byte menuContext;
    private static int selectedOption;
    private static int pageIndex;
    private static boolean[] flags = new boolean[5];
    private static int gameMode;
    private static boolean messagePending;
    /**
     * Nine progress bytes saved together as record 3. The title-screen key sequence raises entries
     * 0 to 7 to at least 1 and then writes all nine bytes.
     */
    private static byte[] levelProgress = new byte[9];
    /**
     * Swing position of the cursor, kept between 0 and 660 inclusive. cursorDirection is +1 while
     * it grows and -1 while it shrinks.
     */
    private static int cursorPhase;
    private static int cursorDirection = 1;
    private static int cursorX;
    private static int cursorY;
    /**
     * Picks the cursor look. When true, frame 29 of sprite 18 is drawn 3 pixels left of cursorX;
     * otherwise frame 7 is drawn with its full width plus 3 pixels to the left of cursorX.
     */
    private static boolean cursorAlternate;
    private static boolean cursorVisible;
    private static int selectedMenuItem = -1;
    private static byte dialogStep;
    private static byte textScroll;
    private static int storedValue;
    private int pendingAction = -1;
    private int menuTimer = 0;
    // таблица выплат: строка — комбинация, столбец — размер ставки
    private int[][] payoutTable = {{100, 150, 175}, {75, 90, 105}, {20, 21, 22}, {9, 10, 11}, {6, 7, 8}, {5, 6, 7}, {4, 5, 6},
            {3, 4, 5}, {2, 3, 4}, {2, 2, 2}, {1, 1, 1}};
    /**
     * Three bet sizes. betIndex, kept from 0 to 2, picks both the entry shown here and the
     * payoutTable column in help topic 6, so every payout row must have as many columns as this
     * array has entries.
     */
    private int[] betLevels = {10, 25, 50};
    /**
     * When set, leaving the about screen goes to state 14 instead of leaving normally, but only if
     * ExtraMenu.isAvailable() is true. It is cleared on every exit from that screen.
     */
    private boolean showExtraOnExit = false;
    private static String[] menuItems;
    private static byte menuItemCount;
    private static boolean extraSaved;
    private static boolean extraFlag;
    /**
     * menuSelection is the highlighted row; a change against lastMenuSelection forces a menu
     * repaint. savedMenuSelection holds -1 when nothing is saved: the about screen stores the row
     * there, and the menu build step restores it once and resets it to -1.
     */
    private static int menuSelection;
    private static int lastMenuSelection;
    private static int savedMenuSelection;
    private static int pageCount;
    /**
     * helpTopic 0 is the topic list and 1 to 6 are the topics. helpFirstLine is the string id of
     * the first body line on screen, with -1 meaning it is reset to the topic's first body line on
     * the next draw.
     */
    private static int helpTopic;
    private static int shownHelpTopic;
    private static int helpFirstLine;
    private static int aboutState;
    /**
     * Forces a full redraw of the menu box or help page on the next frame. Help sets it whenever a
     * new key arrives, which gives one extra redraw on the following frame.
     */
    private static boolean redrawAll;
    private static String versionText;
    private static boolean yesSelected;
    private static int dialogX;
    private static int dialogY;
    /**
     * Set when help is opened from subState 2 of state 7. In that case the 0x10000 key leaves help
     * from any topic instead of going back to the topic list.
     */
    private static boolean helpFromGame;
    /**
     * String id asked above the menu items. 0 means no question, and the box then loses its two
     * extra rows.
     */
    private static int questionId;
    private static boolean returningToMenu;
    /**
     * How many keys of the title-screen sequence have been matched so far, from 0 to 6.
     */
    private static int cheatStep;
    private boolean refreshPending = false;
    private boolean repaintMenu = true;
    private int animationStep = 0;
    /**
     * Horizontal marquee offset for an item too wide to fit. The main menu and the help topic list
     * share it, and help resets it to 0 whenever the selection changes.
     */
    private int textScrollOffset = 0;
    private int betIndex = 0;
    private boolean extraDisabled = false;
    private static boolean extraOptionShown;
    private static int menuAnimation;
    private static boolean soundEnabled;
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Re-entry guard for paint. It is set at the start of drawing and cleared at the end, and it
     * is volatile so other threads see the change at once.
     */
    private static volatile boolean painting;
    private static long lastFrameTime;
    private static long previousFrameTime;
    /**
     * Milliseconds between the last two paint calls. It drives the cursor swing.
     */
    private static int frameDuration;
    private static int frameCount;
    private static boolean keyHandled;
    /**
     * state selects the screen handled in paint and subState the step inside it. lastState and
     * returnState are read or set here only on the main-menu path.
     */
    private static byte state;
    private static byte lastState;
    private static byte returnState;
    private static byte subState;

    /**
     * Returns at once, without drawing, while a previous paint is still running or while
     * GloftSPK9.paused is set. Otherwise it performs one full frame: input, the screen's logic and
     * drawing, then the blit and overlays.
     */
    public final synchronized void paint(Graphics graphics) {
        if (painting || GloftSPK9.paused) return;
        painting = true;
        AnimatedSprite.clearAll();
        frameCount++;
        previousFrameTime = lastFrameTime;
        // Works out the frame time from the stored previous timestamp. For example, if
        // lastFrameTime was 1000 and the clock now reads 1050, frameDuration becomes 50.
        frameDuration = (int) ((lastFrameTime = System.currentTimeMillis()) - previousFrameTime);
        keyHandled = false;
        // Must run before the switch, because every screen below decides on the newly pressed bits
        // this call computes.
        updateKeys(true);
        switch (state) {
            case 1: // игра
                paintGame();
                break;
            case 2: // главное меню
                switch (subState) {
                    case 0:
                        // Entry step of the main menu. It clears the loading stage and the
                        // selected item, then moves on to the splash step. returnState becomes 3
                        // only when the previous returnState was 10.
                        loadingStage = 0;
                        selectedMenuItem = -1;
                        menuContext = 2;
                        if (returnState == 10) {
                            returnState = 3;
                        } else {
                            returnState = 2;
                        }
                        subState = 1;
                        break;
                    case 1:
                        paintSplash();
                        break;
                    case 2: // титульный экран
                        // Each matching key advances cheatStep by one and breaks out of the
                        // subState switch, so the title screen is not repainted on that frame. Any
                        // other new key resets the count to 0. After the sixth key, cheatStep is
                        // 6, which matches no test, so the next new key starts the sequence again.
                        if ((currentKeys & ~previousKeys) != 0) {
                            // секретная последовательность клавиш
                            if (cheatStep == 0 && (currentKeys & ~previousKeys & 4) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (cheatStep == 1 && (currentKeys & ~previousKeys & 0x400) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (cheatStep == 2 && (currentKeys & ~previousKeys & 0x200) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (cheatStep == 3 && (currentKeys & ~previousKeys & 0x20) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (cheatStep == 4 && (currentKeys & ~previousKeys & 0x100) != 0) {
                                cheatStep++;
                                break;
                            }
                            if (cheatStep == 5 && (currentKeys & ~previousKeys & 0x40) != 0) {
                                cheatStep++;
                                // Completing the sequence raises each of the first eight levels to
                                // at least 1, leaves higher values as they are, and saves the
                                // record.
                                for (int level = 0; level < 8; level++) {
                                    if (levelProgress[level] < 1) {
                                        levelProgress[level] = 1;
                                    }
                                }
                                saveRecord(3, levelProgress, 9);
                                break;
                            }
                            cheatStep = 0;
                        }
                        paintTitleScreen();
                        redrawAll = false;
                        paintMenuFooter();
                        break;
                    case 3:
                        paintTitleScreen();
                        // Waits on the title screen until the 0x40 or 0x400000 bit is newly
                        // pressed. It then calls prepareScreen(3) and moves to subState 2 with the
                        // first menu row selected.
                        if ((currentKeys & ~previousKeys & 0x40) == 0 && (currentKeys & ~previousKeys & 0x400000) == 0) {
                            break;
                        }
                        prepareScreen(3);
                        subState = 2;
                        menuSelection = 0;
                        break;
                    case 4: { // вопрос о включении звука
                        bufferGraphics.setClip(0, 0, 128, 160);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 128, 160);
                        drawCenteredText(getString(2228224), 64, 80, 0);
                        drawCenteredText(getString(2228285), 13, 150, 0);
                        drawCenteredText(getString(2228286), 115, 150, 0);
                        // Index of the sound row in menuItems. It is 3 by default, 4 when
                        // ExtraMenu is available, and 5 when the extra option is also shown. Its
                        // label is rewritten to match the answer given here.
                        int soundItem = 3;
                        if (ExtraMenu.isAvailable()) {
                            soundItem = 4;
                            if (extraOptionShown) {
                                soundItem = 5;
                            }
                        }
                        // The 0x10000 bit turns sound off. The 0x8000 or 0x400000 bit turns it on
                        // and plays sound 0. Either answer continues to subState 3, and until one
                        // comes the question is redrawn on each frame.
                        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
                            soundEnabled = false;
                            menuItems[soundItem] = getString(2228233);
                            subState = 3;
                        } else if ((currentKeys & ~previousKeys & 0x8000) != 0 || (currentKeys & ~previousKeys & 0x400000) != 0) {
                            soundEnabled = true;
                            menuItems[soundItem] = getString(2228232);
                            playSound(0, true);
                            subState = 3;
                        }
                        repaintMenu = true;
                        break;
                    }
                    case 5: // сборка пунктов меню
                        redrawAll = true;
                        // Restores a selection saved by the about screen once; otherwise the menu
                        // opens on its first row.
                        if (savedMenuSelection != -1) {
                            menuSelection = savedMenuSelection;
                            savedMenuSelection = -1;
                        } else {
                            menuSelection = 0;
                        }
                        // addMenuItem appends after the current count, so the count is cleared
                        // before the list is rebuilt. Each entry pairs a label with an action id.
                        menuItemCount = 0;
                        if (state == 10) {
                            addMenuItem(getString(2228386), 12);
                            addMenuItem(getString(2228387), 13);
                        } else {
                            addMenuItem(getString(2228238), 12);
                            if (soundEnabled) {
                                addMenuItem(getString(2228232), 3);
                            } else {
                                addMenuItem(getString(2228233), 3);
                            }
                            // gameMode adds mode-specific rows: two for mode 0, one for mode 1,
                            // two for mode 2, and none for any other value.
                            switch (gameMode) {
                                case 0:
                                    addMenuItem(getString(2228356), 24);
                                    addMenuItem(getString(2228357), 25);
                                    break;
                                case 1:
                                    addMenuItem(getString(2228358), 28);
                                    break;
                                case 2:
                                    addMenuItem(getString(2228359), 26);
                                    addMenuItem(getString(2228360), 27);
                                    break;
                                default:
                                    break;
                            }
                            addMenuItem(getString(2228242), 20);
                            addMenuItem(getString(2228241), 29);
                        }
                        // The rows are built once, and the frames after that are drawn by subState
                        // 6.
                        initMenu(7);
                        subState = 6;
                        break;
                    case 6: { // отрисовка меню
                        bufferGraphics.setClip(0, 0, 128, 160);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, 128, 160);
                        if (state != 10) {
                            // The backdrop is drawn only while both the last and the current state
                            // are the main menu. Otherwise the background is repainted only when
                            // refreshPending is set and no message is showing.
                            if (lastState == 2 && state == 2) {
                                paintBackdrop(2);
                                repaintMenu = true;
                            } else if (!messagePending) {
                                if (refreshPending) {
                                    paintMenuBackground();
                                    refreshPending = false;
                                }
                                repaintMenu = true;
                            }
                            // A pending message replaces the menu. A 0x408040 key marks the
                            // return, resets the game, and restarts the menu from subState 0. The
                            // break skips all menu drawing for this frame.
                            if (messagePending) {
                                paintMessage();
                                if ((currentKeys & ~previousKeys & 0x408040) != 0) {
                                    returningToMenu = true;
                                    resetGame();
                                    dialogStep = 0;
                                    setState(2, 0);
                                }
                                break;
                            }
                        }
                        if (lastMenuSelection != menuSelection) {
                            repaintMenu = true;
                        }
                        int questionLines = 0;
                        if (questionId != 0) {
                            questionLines = 2;
                            textWidth(getString(questionId) + " ?");
                        }
                        // Centres the box on y 80 with 14 pixels per row plus one spare row. For 5
                        // items and no question, boxHeight is 14 * 6 = 84, boxTop is 80 - 42 = 38,
                        // and the first text row is at 38 + 8 = 46.
                        int boxHeight = 14 * (menuItemCount + 1 + questionLines);
                        int boxTop;
                        int y = (boxTop = 80 - (boxHeight >> 1)) + 7 + 1;
                        if (redrawAll || repaintMenu) {
                            for (int item = 0; item < menuItemCount; item++) {
                                textWidth(menuItems[item]);
                            }
                            bufferGraphics.setClip(0, 0, 128, 160);
                            bufferGraphics.setColor(65666);
                            bufferGraphics.fillRect(0, boxTop, 128, boxHeight);
                            bufferGraphics.setColor(16777215);
                            bufferGraphics.drawRect(0, boxTop, 127, boxHeight);
                        }
                        drawSoftKeys(27, -1);
                        if (questionId != 0) {
                            drawCenteredText(getString(questionId) + "?", 64, y, 0);
                            y += 28;
                        }
                        for (int item = 0; item < menuItemCount; item++) {
                            if (item == menuSelection) {
                                int width = textWidth(menuItems[item]);
                                if (menuSelection == item) {
                                    int fullWidth;
                                    // длинный пункт прокручивается бегущей строкой
                                    if ((fullWidth = textWidth(menuItems[item])) > 98) {
                                        // The visible band runs from x 15 to 113, which is 98
                                        // pixels. The text moves 3 pixels left each frame. Once
                                        // the offset passes the text width it is set to -113, so
                                        // the text comes back in from x 15 + 113 = 128.
                                        drawText(menuItems[item], 15 - textScrollOffset, y, 0);
                                        textScrollOffset += 3;
                                        if (fullWidth - textScrollOffset <= 0) {
                                            textScrollOffset = -113;
                                        }
                                        // Covers the overflow at both sides with the box colour,
                                        // then redraws the one-pixel white border at x 0 and x 127
                                        // that the overflow painted over.
                                        bufferGraphics.setClip(0, 0, 128, 160);
                                        bufferGraphics.setColor(65666);
                                        bufferGraphics.fillRect(1, y, 14, 11);
                                        bufferGraphics.fillRect(113, y, 14, 11);
                                        bufferGraphics.setColor(16777215);
                                        bufferGraphics.fillRect(0, y, 1, 11);
                                        bufferGraphics.fillRect(127, y, 1, 11);
                                    } else {
                                        drawCenteredText(menuItems[item], 64, y, 0);
                                    }
                                } else {
                                    drawCenteredText(menuItems[item], 64, y, 0);
                                }
                                // Places the cursor just left of the centred label. For an
                                // 80-pixel label this is 64 - 40 - 5 + 3 = 22, with y 4 pixels
                                // below the text row.
                                placeCursor(64 - (width >> 1) - 5 + 3, y + 4, false);
                                cursorVisible = true;
                            } else if (redrawAll || repaintMenu) {
                                drawCenteredText(menuItems[item], 64, y, 0);
                            }
                            y += 14;
                        }
                        repaintMenu = false;
                        redrawAll = false;
                        paintMenuFooter();
                        break;
                    }
                    default:
                        break;
                }
                // Leaving the main menu in any step releases the menu data.
                if (state != 2) {
                    releaseMenu();
                }
                break;
            case 3:
                paintLoading();
                break;
            case 6: // экран "об игре"
                switch (subState) {
                    case 0:
                        // Entering the about screen frees images and animations and saves the menu
                        // row so the menu build step can restore it.
                        unloadImages();
                        resetAnimations();
                        aboutState = -1;
                        savedMenuSelection = menuSelection;
                        prepareScreen(0);
                        subState = 2;
                        break;
                    case 1:
                        paintCredits();
                        break;
                    case 2:
                        if (aboutState == -1) {
                            drawPanel();
                            int y = 28;
                            for (int id = 2293760; id <= 2293761; id++) {
                                drawCenteredText(getString(id), 64, y, 0);
                                y += 9;
                            }
                            // The version line is drawn at a fixed y of 46, which is where y
                            // stands after the two lines starting at 28 (28 + 9 + 9). The y += 9
                            // below then keeps the next lines from landing on it.
                            drawCenteredText(getString(2293762) + versionText, 64, 46, 0);
                            y += 9;
                            for (int id = 2293763; id <= 2293766; id++) {
                                drawCenteredText(getString(id), 64, y, 0);
                                y += 9;
                            }
                        }
                        // The 0x10000 key leaves, going to the state 14 message first when
                        // showExtraOnExit is set and ExtraMenu is available. The 0x408040 keys
                        // switch to the credits step with aboutState 0, so this text block is not
                        // drawn again.
                        if ((currentKeys & ~previousKeys & 0x10000) != 0) {
                            if (showExtraOnExit && ExtraMenu.isAvailable()) {
                                setState(14, 0);
                            } else {
                                leaveScreen();
                            }
                            showExtraOnExit = false;
                        }
                        if ((currentKeys & ~previousKeys & 0x408040) != 0) {
                            selectedOption = -1;
                            aboutState = 0;
                            subState = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7: // справка
                switch (subState) {
                    case 0:
                        initHelp();
                        subState = 1;
                        break;
                    case 1: {
                        if (helpTopic == 0) {
                            drawSoftKeys(27, 19);
                        }
                        // The 0x10000 key closes help only from the topic list, or from any topic
                        // when help was opened from the game.
                        if ((currentKeys & ~previousKeys & 0x10000) != 0 && (helpTopic == 0 || helpFromGame)) {
                            leaveScreen();
                            break;
                        }
                        // Inside a topic, a frame with no new key and no pending redraw is skipped
                        // entirely. The topic list is always redrawn, because its marquee and
                        // cursor move on every frame.
                        if (!redrawAll && (currentKeys & ~previousKeys) == 0 && helpTopic != 0) {
                            break;
                        }
                        redrawAll = (currentKeys & ~previousKeys) != 0;
                        int softKeyHeight = Sprites.frameHeight(18, 28);
                        int textX = 5;
                        int firstString = 0;
                        int lastString = 0;
                        // Defaults for topics 1, 2, 4 and 5: text 5 pixels from the left, 11-pixel
                        // lines, and an 11-pixel gap kept above the soft keys. The cases below
                        // override these per topic, and each string range starts with its title
                        // id.
                        int lineHeight = 11;
                        int bottomMargin = 11;
                        boolean showBets = false;
                        switch (helpTopic) {
                            case 0:
                                firstString = 2424832;
                                lastString = 2424838;
                                // The list is indented past the cursor sprite's width and uses
                                // 15-pixel rows so the cursor fits between them.
                                textX = Sprites.frameWidth(18, 7) + 8;
                                lineHeight = 15;
                                break;
                            case 1:
                                firstString = 2424839;
                                lastString = 2424849;
                                break;
                            case 2:
                                firstString = 2424850;
                                lastString = 2424857;
                                break;
                            case 3:
                                firstString = 2424858;
                                lastString = 2424867;
                                // Topic 3 draws a 21-pixel icon below each line, so 21 extra
                                // pixels are kept free at the bottom.
                                bottomMargin += 21;
                                break;
                            case 4:
                                firstString = 2424868;
                                lastString = 2424874;
                                break;
                            case 5:
                                firstString = 2424875;
                                lastString = 2424877;
                                break;
                            case 6:
                                showBets = true;
                                firstString = 2424878;
                                lastString = 2424889;
                                break;
                            default:
                                break;
                        }
                        int arrowWidth = Sprites.frameWidth(18, 4);
                        int arrowHeight = Sprites.frameHeight(18, 4);
                        // The title is drawn on its own at y 6, so the body starts one id after
                        // firstString. Scrolling up is possible whenever the body does not start
                        // there.
                        if (helpFirstLine == -1) {
                            helpFirstLine = firstString + 1;
                        }
                        boolean canScrollUp = helpFirstLine != firstString + 1;
                        boolean canScrollDown = false;
                        if (shownHelpTopic != helpTopic || helpTopic != 0 || helpTopic == 0) {
                            shownHelpTopic = helpTopic;
                            drawPanel();
                            setTextArea(0, 4, lineHeight);
                            if (canScrollUp) {
                                int shift = 0;
                                if (helpTopic == 6) {
                                    shift = 20;
                                }
                                // The up arrow is centred, except in topic 6 where it is moved 20
                                // pixels left.
                                Sprites.drawFrame(18, 5, 64 - (arrowWidth >> 1) - shift, 18, 0, bufferGraphics);
                            }
                            if (showBets) {
                                // The 0x80020 keys step the bet down and the 0x100080 keys step it
                                // up, wrapping around the three entries: 0 goes to 2 and 2 goes to
                                // 0.
                                if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                                    if (betIndex == 0) {
                                        betIndex = 2;
                                    } else {
                                        betIndex--;
                                    }
                                }
                                if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                                    if (betIndex == 2) {
                                        betIndex = 0;
                                    } else {
                                        betIndex++;
                                    }
                                }
                                String betText = getString(2228282) + ": " + betLevels[betIndex];
                                int betWidth = textWidth(betText);
                                // Right-aligns the bet text so it ends 2 pixels before the frame
                                // drawn at x 120, with a second frame placed 8 pixels before the
                                // text.
                                Sprites.drawFrame(18, 14, 120 - betWidth - 2 - 8, 16, 0, bufferGraphics);
                                Sprites.drawFrame(18, 15, 120, 16, 0, bufferGraphics);
                                drawText(betText, 120 - betWidth - 2, 16, 0);
                            }
                            int y = 18 + (arrowHeight + 2);
                            boolean paragraphDrawn = false;
                            int line = helpFirstLine;
                            while (line <= lastString) {
                                // Draws lines while each one plus bottomMargin stays above the
                                // soft-key area. For topics that fall through to the
                                // wrapped-paragraph branch, paragraphDrawn stops the loop after
                                // one paragraph.
                                if (y > 0 && y + bottomMargin < 160 - softKeyHeight && !paragraphDrawn) {
                                    if (helpTopic == 0) {
                                        // Only the selected row of the list scrolls as a marquee,
                                        // and only when it is wider than the space right of textX.
                                        if (menuSelection == line - helpFirstLine) {
                                            int width;
                                            if ((width = textWidth(getString(line))) > 128 - textX) {
                                                drawText(getString(line), textX - textScrollOffset, y, 0);
                                                textScrollOffset += 3;
                                                if (width - textScrollOffset <= 0) {
                                                    // Restarts the text at x 128, because textX - (textX
                                                    // - 128) = 128. The strip left of textX is then
                                                    // cleared so scrolled text does not cover the cursor
                                                    // column.
                                                    textScrollOffset = textX - 128;
                                                }
                                                bufferGraphics.setClip(0, 0, 128, 160);
                                                bufferGraphics.setColor(3684408);
                                                bufferGraphics.fillRect(0, y, textX, 11);
                                            } else {
                                                drawText(getString(line), textX, y, 0);
                                            }
                                        } else {
                                            drawText(getString(line), textX, y, 0);
                                        }
                                    } else if (helpTopic == 1) {
                                        drawCenteredText(getString(line), 64, y, 0);
                                    } else if (helpTopic == 3) {
                                        drawCenteredText(getString(line), 64, y, 0);
                                        y += lineHeight;
                                        // In topic 3, y moves down a line and then a further 21
                                        // pixels for the icon. That is why the shared lineHeight
                                        // step below is skipped for this topic.
                                        drawHelpIcon(line, y);
                                        y += 21;
                                    } else if (helpTopic == 6) {
                                        drawText(getString(line), textX, y, 0);
                                        if (line >= firstString + 1 && line <= lastString) {
                                            // Maps the string id to a payout row. For the first
                                            // body line (firstString + 1) with betIndex 1, this is
                                            // payoutTable[0][1] = 150, drawn right-aligned 5
                                            // pixels from the edge.
                                            int payoutWidth = textWidth("" + payoutTable[line - firstString - 1][betIndex]);
                                            drawText("" + payoutTable[line - firstString - 1][betIndex],
                                                    128 - payoutWidth - 5, y, 0);
                                        }
                                    } else {
                                        // Other topics show a single wrapped paragraph starting
                                        // from the first visible line, beginning 3 pixels from the
                                        // left and 2 pixels higher.
                                        textScroll = 0;
                                        drawWrappedText(getString(line), 3, y - 2, 0);
                                        paragraphDrawn = true;
                                    }
                                    if (helpTopic != 3) {
                                        y += lineHeight;
                                    }
                                    line++;
                                    continue;
                                }
                                // не поместилось — рисуем стрелку вниз
                                if (line <= lastString) {
                                    // Marks that more lines are left, which enables scrolling down
                                    // below, and draws the down arrow at the bottom edge.
                                    canScrollDown = true;
                                    int shift = 0;
                                    if (helpTopic == 6) {
                                        shift = 20;
                                    }
                                    Sprites.drawFrame(18, 4, 64 - (arrowWidth >> 1) - shift, 160 - arrowHeight - 1, 0, bufferGraphics);
                                }
                                break;
                            }
                            restoreClip();
                            // The clip is restored before the title so it draws at the top
                            // regardless of the text area set above.
                            drawCenteredText(getString(firstString), 64, 6, 0);
                        }
                        if (helpTopic == 0) {
                            // Places the cursor on the selected row. With lineHeight 15 and row 2,
                            // y is 2 * 15 + 15 + 3 + arrowHeight + 6 = 54 + arrowHeight.
                            placeCursor(textX, menuSelection * lineHeight + 15 + 3 + arrowHeight + 6, false);
                            cursorVisible = true;
                            if ((currentKeys & ~previousKeys & 0x40008) != 0) {
                                textScrollOffset = 0;
                                // There are six topics: moving up from row 0 wraps to 5, and
                                // moving down from row 5 wraps to 0.
                                if (--menuSelection < 0) {
                                    menuSelection = 5;
                                }
                                break;
                            }
                            if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                                textScrollOffset = 0;
                                menuSelection = (byte) ((menuSelection + 1) % 6);
                                break;
                            }
                            // Only the 0x400040 or 0x8000 keys open a topic. Row n opens topic n +
                            // 1, starting from its first body line.
                            if ((currentKeys & ~previousKeys & 0x400040) == 0 && (currentKeys & ~previousKeys & 0x8000) == 0) {
                                break;
                            }
                            textScrollOffset = 0;
                            helpFirstLine = -1;
                            helpTopic = (byte) (menuSelection + 1);
                            break;
                        }
                        resetAnimations();
                        // Scrolling moves by one line. It goes down only while the last line does
                        // not fit, and up only while the first body line is hidden.
                        if ((currentKeys & ~previousKeys & 0x200200) != 0 && canScrollDown) {
                            if (helpFirstLine < lastString) {
                                helpFirstLine++;
                            }
                        } else if ((currentKeys & ~previousKeys & 0x40008) != 0 && canScrollUp) {
                            if (helpFirstLine > firstString + 1) {
                                helpFirstLine--;
                            }
                        } else if ((currentKeys & ~previousKeys & 0x10000) != 0 && !helpFromGame) {
                            helpFirstLine = -1;
                            textScroll = 0;
                            menuSelection = (byte) (helpTopic - 1);
                            helpTopic = 0;
                        }
                        if ((currentKeys & ~previousKeys) != 0) {
                            playMenuSound();
                        }
                        break;
                    }
                    case 2:
                        helpFromGame = true;
                        initHelp();
                        subState = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 10: // дополнительное меню
                switch (subState) {
                    case 0:
                        // Before the extra menu, two image slots and the loaded images and
                        // resources are released and a collection is requested. Unless it is
                        // disabled, record 10 is written as {1, 1} or {1, 0} depending on
                        // extraFlag.
                        images[0] = null;
                        images[2] = null;
                        unloadImages();
                        freeResources();
                        System.gc();
                        loadingStage = 0;
                        releaseMenu();
                        resetExtraMenu();
                        if (!extraDisabled) {
                            if (extraFlag) {
                                saveRecord(10, new byte[]{1, 1}, 2);
                            } else {
                                saveRecord(10, new byte[]{1, 0}, 2);
                            }
                            extraSaved = true;
                        }
                        setState(10, 1);
                        break;
                    case 1:
                        if (!extraDisabled) {
                            // Turns new keys into the codes ExtraMenu.handleKey takes. When
                            // several bits are new in the same frame, the last matching test wins,
                            // so 0x10000 (code 26) overrides all the others.
                            int key = 0;
                            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                                key = 23;
                            }
                            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                                key = 24;
                            }
                            if ((currentKeys & ~previousKeys & 0x40008) != 0) {
                                key = 21;
                            }
                            if ((currentKeys & ~previousKeys & 0x200200) != 0) {
                                key = 32;
                            }
                            if ((currentKeys & ~previousKeys & 0x408040) != 0) {
                                key = 25;
                            }
                            if ((currentKeys & ~previousKeys & 0x10000) != 0) {
                                key = 26;
                            }
                            // A true result ends the extra menu: graphics and data are reloaded
                            // and the main menu starts again from subState 0.
                            if (ExtraMenu.handleKey(key)) {
                                resetExtraMenu();
                                reloadGraphics();
                                reloadData();
                                setState(2, 0);
                            }
                            ExtraMenu.paint(bufferGraphics);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                paintPrompt(1);
                break;
            case 12: { // подтверждение да/нет
                bufferGraphics.setClip(0, 0, 128, 160);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 128, 160);
                bufferGraphics.setColor(5201617);
                // Frame width is the title width plus 10, capped at 127. The rectangle x is (128 -
                // frameWidth) >> 1, because subtraction binds tighter than the shift. For example,
                // a width of 90 gives x 19.
                int frameWidth = titleTextWidth(getString(2228382)) + 10 > 127 ? 127 : titleTextWidth(getString(2228382)) + 10;
                bufferGraphics.drawRect(128 - frameWidth >> 1, 42, frameWidth, 75);
                drawTitleText(getString(2228382), 64, dialogY - 30, 0);
                drawCenteredText(getString(2228285), 64, dialogY, 0);
                drawCenteredText(getString(2228286), 64, dialogY + 15, 0);
                drawSoftKeys(27, -1);
                // Yes is the row at dialogY and No the row 15 pixels below it, so the cursor moves
                // by the same 15 pixels.
                int optionOffset = yesSelected ? 0 : 15;
                placeCursor(dialogX - 10, dialogY + optionOffset + 4, false);
                cursorVisible = true;
                if ((currentKeys & ~previousKeys) != 0) {
                    // The 0x200200 and 0x40008 keys flip the choice. A confirm key then either
                    // asks the question for Yes, or for No repaints the menu background and sets
                    // state back to 2 directly, leaving subState as it was.
                    if ((currentKeys & ~previousKeys & 0x200200) == 0 && (currentKeys & ~previousKeys & 0x40008) == 0) {
                        if ((currentKeys & ~previousKeys & 0x408040) != 0) {
                            if (yesSelected) {
                                questionId = 2228237;
                                showQuestion(true);
                                break;
                            }
                            resetAnimations();
                            paintMenuBackground();
                            state = 2;
                        }
                        break;
                    }
                    yesSelected = !yesSelected;
                }
                break;
            }
            case 13:
                paintPrompt(2);
                break;
            case 14: { // сообщение перед дополнительным меню
                bufferGraphics.setClip(0, 0, 128, 160);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 128, 160);
                bufferGraphics.setColor(5201617);
                int frameWidth = titleTextWidth(getString(2228375)) + 10 > 127 ? 127 : titleTextWidth(getString(2228375)) + 10;
                bufferGraphics.drawRect(128 - frameWidth >> 1, 42, frameWidth, 75);
                drawTitleText(getString(2228375), 64, 80, 0);
                drawSoftKeys(27, -1);
                // Only a newly pressed 0x408040 key moves on, entering the extra menu at its
                // set-up step.
                if ((currentKeys & ~previousKeys) != 0 && (currentKeys & ~previousKeys & 0x408040) != 0) {
                    setState(10, 0);
                }
                break;
            }
            default:
                break;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is placed at the top-left
        // corner.
        graphics.drawImage(backBuffer, 0, 0, 20);
        if (cursorVisible) {
            // курсор качается влево-вправо в зависимости от времени кадра
            if (cursorDirection > 0) {
                // The phase moves by the low 7 bits of the frame time, so a frame adds at most
                // 127. It is clamped at 660 or 0, and the direction flips there, so the cursor
                // swings back and forth.
                if ((cursorPhase += frameDuration & 0x7f) >= 660) {
                    cursorPhase = 660;
                    cursorDirection = -1;
                }
            } else if ((cursorPhase -= frameDuration & 0x7f) <= 0) {
                cursorPhase = 0;
                cursorDirection = 1;
            }
            int x;
            int frame;
            if (cursorAlternate) {
                x = cursorX - 3;
                frame = 29;
            } else {
                x = cursorX - Sprites.frameWidth(18, 7) - 3;
                frame = 7;
            }
            // Maps the phase onto a shift of -3 to +3 pixels. For example, phase 330 gives 330 * 6
            // / 660 - 3 = 0, and 660 gives +3. The cursor is drawn on the screen Graphics, so it
            // is never stored in the back buffer.
            Sprites.drawFrame(18, frame, x + (cursorPhase * 6 / 660 - 3), cursorY, 0, graphics);
        }
        // The sprites are handled after the blit and the cursor, so whatever drawAll paints onto
        // graphics is not covered by the back buffer. The re-entry guard is cleared only after
        // this last step.
        AnimatedSprite.drawAll(null);
        AnimatedSprite.drawAll(graphics);
        painting = false;
    }
}
