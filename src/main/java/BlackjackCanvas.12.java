/*
 * Runs a card game on a Nokia full-screen canvas that ranks best-of-seven poker hands for a player
 * and an opponent, driven by a state machine of currentState and displayMode. updateStartup walks
 * a timed splash, reads saved settings, shows a notice and then runs loading steps one frame at a
 * time before entering the menu. hideNotify and showNotify pause and resume the current screen,
 * storing round state when play is interrupted. evaluateHand builds a numeric score and optional
 * best-five cards per side, while settleBets, countRaises and rollOutcome handle betting sums and
 * the opponent's randomly weighted choices.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
    /**
     * Loaded assets indexed by resource id; a null slot means not loaded, as loadMenuImageIfNeeded
     * checks for slot 25.
     */
    private static Object[] resources;
    private static byte[] stringData;
    private Player player = null;
    private boolean inMenu = false;
    private int currentTrack = -1;
    private static int keyState;
    private static int prevKeys;
    private static int elapsedTicks;
    private static int baseTime;
    private static int holdFrames;
    private static Image[] images = {null, null, null, null};
    private static int counter = 0;
    private static int pendingIndex = -1;
    private static Random random;
    private static String statusText;
    private static byte loadStep = -1;
    private static boolean dealtFlag;
    private static byte nextState;
    private static byte gamePhase;
    private static byte gameMode2;
    private static byte previousGameMode = -1;
    private static int dirtyFlags;
    private static int savedFlags;
    private static int timer;
    private static int savedTimeout;
    private static int bet2;
    private static int stake;
    private static int pending;
    private static int bankTotal;
    private static int girlHandValue;
    /**
     * Hole cards of the second side (who == 2 in evaluateHand); only the first two entries are
     * read there.
     */
    private static int[] cardValues;
    private static int score;
    private static int bet;
    private static int playerHandValue;
    private static int[] playerCards;
    private static byte cardCount;
    private static AnimatedSprite soundPlayer;
    private static String textBuffer = "";
    private static boolean needsRedraw2;
    private static int[][] grid;
    private static int difficulty;
    private static int dialogCol = -1;
    /**
     * Scratch counts per rank 0..12, refilled on each evaluateHand call, so cardRank must return a
     * value in that range.
     */
    private static byte[] rankCounts = new byte[13];
    private static byte[] suitCounts = new byte[4];
    private static byte choice = 1;
    private static AnimatedSprite menu;
    /**
     * Shared cards merged into both hands by evaluateHand; only the first deckCount entries are
     * used.
     */
    private static int[] labelIds = new int[5];
    private static int deckCount;
    /**
     * Best five cards for the player, filled by evaluateHand only when asked for; girlExtra below
     * is the same for the second side.
     */
    private static int[] playerExtra = new int[5];
    private static int[] girlExtra = new int[5];
    private static int girlHandType = 0;
    private static int playerHandType = 0;
    private int cursorRow = 0;
    private int cardY = 0;
    private static boolean hasRecord;
    private static boolean bonusUnlocked;
    private static int menuIndex;
    private static int menuTop;
    private static int menuScroll;
    private static int introTicks;
    private static int fadeTicks;
    private static boolean needsRedraw;
    private static String appVersion;
    private static boolean betting;
    private static boolean menuVisible;
    private static int animFrame;
    private boolean inRound = false;
    private Image newIcon = null;
    private int animTick = 0;
    private int cardOffset = 0;
    private int scrollY = 0;
    private boolean exitRequested = false;
    private static boolean dialogOption;
    public static boolean started;
    private static int delayTicks;
    private static boolean bufferReady;
    private static boolean soundEnabled;
    private Graphics graphics;
    private static int frameDelta;
    private static Font font;
    private boolean introDone = false;
    private static byte currentState;
    private static byte previousState;
    private static byte menuStart;
    private static byte displayMode;
    /**
     * Fifteen-byte copy of record 11, written as all zeros on first start when the record is
     * missing.
     */
    private byte[] recordBuffer = new byte[15];
    private static int doubleCount;
    /**
     * Run length of consecutive outcome-1 results in rollOutcome, reset by any other result.
     */
    private int comboStep;
    /**
     * Raise amounts tested in order by countRaises to count how many raises the pending money
     * covers.
     */
    private int[] raiseSteps = {10, 25, 50, 100};
    private static int aiLevel;
    /**
     * Rows indexed by aiLevel; columns 0..3 are percentage weights for rollOutcome's four
     * outcomes.
     */
    private static byte[][] probTable;

    /**
     * Records the old state in previousState before switching, and clears menuStart to -1 so the
     * new screen starts without a stored menu start.
     */
    private static void setState(int i1, int i2) {
        previousState = currentState;
        currentState = (byte) i1;
        displayMode = (byte) i2;
        menuStart = -1;
    }

    // Startup sequence: splash, saved settings, notice screen, then loading steps.
    private void updateStartup() {
        switch (displayMode) {
            case 0:
                // First frame of the splash: load image 26, draw it once, free it again and arm a
                // 3000 ms countdown; introDone stops the splash from being redrawn once the timer
                // is back at zero.
                if (timer == 0 && !introDone) {
                    loadResource(26);
                    updateResources();
                    drawBackground(0);
                    freeResource(26);
                    timer = 3000;
                    return;
                }
                // Counts down by the frame's elapsed time, so the splash lasts about 3000 ms
                // whatever the frame rate.
                if ((timer -= frameDelta) <= 0) {
                    introDone = true;
                    timer = 0;
                    displayMode = 1;
                    return;
                }
                break;
            case 1:
                {
                    // Record 10 holds two flag bytes: byte 0 set to 1 marks hasRecord, byte 1 set
                    // to 1 marks bonusUnlocked.
                    if (recordExists(10)) {
                        byte[] bs;
                        if ((bs = readRecord(10))[0] == 1) {
                            hasRecord = true;
                        }
                        if (bs[1] == 1) {
                            bonusUnlocked = true;
                        }
                    }
                    if (recordExists(11)) {
                        recordBuffer = readRecord(11);
                    } else {
                        for (int i1 = 0; i1 < recordBuffer.length; i1++) {
                            recordBuffer[i1] = 0;
                        }
                        writeRecord(11, recordBuffer, recordBuffer.length);
                    }
                    // Sound defaults to on when no record 5 has been saved yet; a stored zero byte
                    // turns it off.
                    if (recordExists(5)) {
                        soundEnabled = readRecord(5)[0] != 0;
                    } else {
                        soundEnabled = true;
                    }
                    loadResource(34);
                    prepareScreen();
                    // The next screen is set before the dialog is shown, so the notice step runs
                    // on the following frame whether or not a dialog appears.
                    displayMode = 4;
                    Dialog.init(GloftSPK9.instance, GloftSPK9.display, 128, 160);
                    if (Dialog.isActive()) {
                        dialogOption = Dialog.getOption();
                        showStartMessage();
                    }
                    // The icon is optional; a load failure leaves newIcon null, and both paths
                    // return so this case never falls through into case 2.
                    try {
                        newIcon = Image.createImage("/new");
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
            case 2:
                // Does one loading step per frame and draws progress after it, so steps 0, 1 and 2
                // appear over three frames; once loadStep reaches 3 the menu is entered.
                switch (loadStep) {
                    case 0:
                        loadResource(35);
                        loadResource(37);
                        updateResources();
                        // The version string is read from the application properties only once and
                        // kept for later frames.
                        if (appVersion == null) {
                            appVersion = ((MIDlet) GloftSPK9.instance).getAppProperty("MIDlet-Version");
                        }
                        loadTables();
                        break;
                    case 1:
                        prepareMenus();
                        break;
                    case 2:
                        inMenu = false;
                        resetGame();
                        playMusic(0);
                        break;
                    default:
                        break;
                }
                if (loadStep < 3) {
                    drawLoading(loadStep);
                    loadStep++;
                    return;
                }
                gamePhase = 2;
                menuStart = 4;
                soundEnabled = false;
                enterMenu();
                menuScroll = 0;
                break;
            case 4:
                // Notice screen: with the timer at zero, draw the text centred on a black screen
                // and start a 3000 ms wait; when the wait runs out, switch to loading at step 0.
                if (timer == 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    String s1 = getText(2228385);
                    // Vertical position centres the text block: y = 80 minus half its height, so a
                    // 20-pixel-high text starts at y = 70.
                    drawCenteredText(s1, 64, 80 - (getTextHeight(s1) >> 1), 0);
                    timer = 3000;
                    return;
                }
                if ((timer -= frameDelta) <= 0) {
                    timer = 0;
                    displayMode = 2;
                    loadStep = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void loadMenuImageIfNeeded() {
        // Loads image 25 only when its slot is empty, so repeated calls do not reload it.
        if (resources[25] == null) {
            loadResource(25);
            updateResources();
        }
    }

    private static void unloadMenuImage() {
        freeResource(25);
        updateResources();
    }

    private void drawBackground(int i1) {
        graphics.setClip(0, 0, 128, 160);
        // Mode 0 draws the splash image centred (anchor 3 is horizontal plus vertical centre);
        // modes 1 and 2 draw image 25 from the top-left corner; other modes only reset the clip.
        switch (i1) {
            default:
                break;
            case 1:
            case 2:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(getImage(25), 0, 0, 20);
                break;
            case 0:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(getImage(26), 64, 80, 3);
                break;
        }
    }

    public final void hideNotify() {
        // Acts only once per hide while the running flag is clear; it resets key and timing state
        // so input held before the interruption is not seen after it.
        if (!GloftSPK9.running) {
            GloftSPK9.running = true;
            elapsedTicks = baseTime;
            prevKeys = 0;
            keyState = 0;
            holdFrames = 0;
            stopSounds();
            stopSounds();
            // Interrupted mid-round (state 3, screen 13): remember the cursor row, keep the timer
            // for difficulty 0, and store round state unless nextState is 1 or 2.
            if (currentState == 3 && displayMode == 13) {
                inRound = true;
                if (nextState != 1) {
                    cardY = cursorRow;
                    cursorRow = 0;
                    if (difficulty == 0) {
                        savedTimeout = timer;
                    }
                }
                // Holds for difficulty 0, 1 or 2 with nextState neither 1 nor 2; gameMode2 then
                // takes nextState, and the old mode and dirty flags are kept for resuming.
                if ((difficulty == 0 && nextState != 1 && nextState != 2) || (difficulty == 1 && nextState != 1 && nextState != 2) || (difficulty == 2 && nextState != 1 && nextState != 2)) {
                    storeRoundState();
                    savedFlags = dirtyFlags;
                    previousGameMode = gameMode2;
                    gameMode2 = nextState;
                }
                dealtFlag = false;
                // Any next state other than 1, 7 or 17 becomes 2 while hidden; for 17 betting is
                // cleared and the saved cursor row is put back.
                if (nextState != 1 && nextState != 7 && nextState != 17) {
                    nextState = 2;
                }
                if (nextState == 17) {
                    betting = false;
                    cursorRow = cardY;
                }
            } else if (currentState == 10) {
                Dialog.setPaused(true);
            } else if (currentState == 11 || currentState == 12) {
                betting = false;
            } else if (currentState == 13) {
                betting = true;
            }
            if (exitRequested) {
                menuIndex = 1;
            }
        }
    }

    public final void showNotify() {
        // Clears key and timing state again on return so keys pressed during the interruption are
        // ignored.
        if (bufferReady) {
            elapsedTicks = baseTime;
            prevKeys = 0;
            keyState = 0;
            holdFrames = 0;
            GloftSPK9.running = false;
        }
        // A dialog column of 0 or more is set to -2, a value set only here.
        if (dialogCol >= 0) {
            dialogCol = -2;
        }
        if (currentState == 7) {
            needsRedraw = true;
        }
        // Returning to screen 4 of state 3 restarts the menu animation for the current choice:
        // sequence 1 + (choice - 1) * 3, so choice 2 gives sequence 4, then moves to screen 5.
        if (currentState == 3 && displayMode == 4) {
            menu.setPendingSeq(1 + (choice - 1) * 3);
            displayMode = 5;
        }
        if (currentState == 2 && displayMode == 6) {
            if (introTicks == 7) {
                // menuIndex and fadeTicks are restored after openMenu, so the reopened menu keeps
                // the earlier selection and fade value whatever openMenu sets them to.
                int i1 = menuIndex, j1 = fadeTicks;
                openMenu(2228236);
                menuIndex = i1;
                fadeTicks = j1;
            }
            if (introTicks == 10) {
                int k1 = fadeTicks;
                openMenu(2228237);
                menuIndex = 1;
                fadeTicks = k1;
            }
            menuVisible = true;
        }
        // Resumes play only when returning to screen 5 of state 2 straight from state 3, and only
        // for next states that hideNotify did not keep as 1, 7 or 17.
        if (currentState == 2 && displayMode == 5 && previousState == 3 && nextState != 1 && nextState != 7 && nextState != 17) {
            resumeGame();
        }
        if (currentState == 3 && displayMode == 15) {
            displayMode = 14;
        }
        if (currentState == 3 && displayMode == 16 && dirtyFlags == -1) {
            gameMode2 = -1;
        }
        // A cardCount of -1 on screen 17 means a hold decision is pending: resume the turn when
        // checkHold agrees, otherwise reset cardCount to 0.
        if (currentState == 3 && displayMode == 17 && cardCount == -1) {
            if (checkHold()) {
                needsRedraw2 = true;
                resumeTurn();
            } else {
                cardCount = 0;
            }
        }
        if (currentState == 10) {
            Dialog.setPaused(false);
        }
        needsRedraw2 = true;
    }

    protected final void keyPressed(int i1) {
        // Key codes are mapped to a bit by keyBit and queued with 1 for press and 0 for release,
        // in keyReleased below as well.
        enqueue(keyBit(i1), 1);
    }

    protected final void keyReleased(int i1) {
        enqueue(keyBit(i1), 0);
    }

    private void drawOutlinedText(String s1, int x, int y, int fg, int outline) {
        graphics.setFont(font);
        graphics.setClip(0, 0, 128, 160);
        // Draws the text in the outline colour shifted one pixel right, down, left and up, then
        // the fill colour on top, giving a one-pixel border; anchor 20 is top-left.
        graphics.setColor(outline);
        graphics.drawString(s1, x + 1, y, 20);
        graphics.drawString(s1, x, y + 1, 20);
        graphics.drawString(s1, x - 1, y, 20);
        graphics.drawString(s1, x, y - 1, 20);
        graphics.setColor(fg);
        graphics.drawString(s1, x, y, 20);
    }

    /**
     * Builds the card list from the deckCount shared cards plus two hole cards of side who (1
     * player, 2 the cards in cardValues), scores the best hand type and, when z1 is true, writes
     * five chosen cards into that side's output array.
     */
    private int evaluateHand(int who, boolean z1) {
        int ai[];
        int aoutOrig[];
        if (who == 1) {
            ai = playerCards;
            aoutOrig = z1 ? playerExtra : null;
        } else if (who == 2) {
            ai = cardValues;
            aoutOrig = z1 ? girlExtra : null;
        } else {
            ai = null;
            aoutOrig = null;
        }
        // When labelIds is null no shared cards are used; a who other than 1 or 2 adds no hole
        // cards.
        int k2 = labelIds == null ? 0 : deckCount;
        int i2 = ai == null ? 0 : 2;
        int all[] = new int[i2 + k2];
        int outCount = 0;
        int aaa = 0;
        for (int j = 0; j < k2; j++) {
            all[aaa++] = labelIds[j];
        }
        for (int j = 0; j < i2; j++) {
            all[aaa++] = ai[j];
        }

        int acopy[] = all;
        // bubble sort by rank descending
        for (int j = 0; j < acopy.length; j++) {
            for (int k = 0; k <= acopy.length - 2 - j; k++) {
                if (cardRank(acopy[k]) < cardRank(acopy[k + 1])) {
                    int swap = acopy[k];
                    acopy[k] = acopy[k + 1];
                    acopy[k + 1] = swap;
                }
            }
        }
        // Suit counts of 5 or more give a flush; runs of 5 or more consecutive ranks with a
        // non-zero count give a straight whose top rank is highestRank.
        int hasFlush = 0;
        int flushSuit = -1;
        int hasStraight = 0;
        int hasQuads = 0;
        int quadRank = 0;
        int pairRank2 = 0;
        int tripleRank[] = {0, 0};
        int pp = 0;
        int pairRank[] = {0, 0, 0};
        for (int j = 0; j < 13; j++) {
            rankCounts[j] = 0;
        }
        for (int j = 0; j < 4; j++) {
            suitCounts[j] = 0;
        }
        for (int j = 0; j < all.length; j++) {
            int cv = cardRank(all[j]);
            int cs = cardSuit(all[j]);
            rankCounts[cv]++;
            suitCounts[cs]++;
        }
        int highestRank = -1;
        int rankRunLen = 0;
        for (int j = 0; j < 4; j++) {
            if (suitCounts[j] >= 5) {
                flushSuit = j;
                hasFlush = 1;
                break;
            }
        }

        // Ranks are scanned low to high, so later pairRank and tripleRank entries hold higher
        // ranks; seven cards give at most three pairs and two triples, which fits the array sizes.
        for (int j = 0; j < 13; j++) {
            switch (rankCounts[j]) {
                case 2:
                    pairRank[pp++] = j;
                    break;

                case 3:
                    tripleRank[pairRank2++] = j;
                    break;

                default:
                    break;

                case 4:
                    hasQuads = 1;
                    quadRank = j;
                    break;
            }
            // highestRank keeps the top of the last run of length 5 or more; ranks 3..9 all
            // present give a run ending at 9, so highestRank is 9.
            if (rankCounts[j] > 0) {
                rankRunLen++;
                if (rankRunLen >= 5) {
                    highestRank = j;
                    hasStraight = 1;
                }
            } else {
                rankRunLen = 0;
            }
        }

        // A flush and a straight together count as a straight flush only if five flush-suit cards
        // lie inside the straight's window of highestRank-4..highestRank; otherwise the straight
        // is dropped and the flush branch scores the hand.
        if (hasFlush != 0 && hasStraight != 0) {
            int kfn = 0;
            for (int j = 0; j < all.length; j++) {
                if (cardRank(all[j]) > highestRank - 5 && cardRank(all[j]) <= highestRank && flushSuit == cardSuit(all[j])) {
                    kfn++;
                }
            }

            if (kfn < 5) {
                hasStraight = 0;
            }
        }
        int handType;
        int score2;
        // Each hand type starts from its own base a million apart, from 1000000 for one pair up to
        // 9000000 for a royal flush, plus rank terms weighted by 169 (13 squared) and 2197 (0x895,
        // 13 cubed), so any hand type always outranks a lower one.
        if (hasStraight != 0 && hasFlush != 0 && highestRank == 12) {
            handType = 1;
            // royal flush: pick high cards only
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    // Cards are sorted by rank descending, and the check against the last chosen
                    // rank takes only one card per rank, giving five distinct ranks in a straight.
                    if (cardRank(all[j]) > 7 && cardSuit(all[j]) == flushSuit && (outCount == 0 || cardRank(all[j]) < cardRank(aoutOrig[outCount - 1]))) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0x895440;          // score for royal flush
        } else if (hasStraight != 0 && hasFlush != 0) {
            handType = 2;
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) > highestRank - 5 && cardRank(all[j]) <= highestRank && cardSuit(all[j]) == flushSuit
                            && (outCount == 0 || cardRank(all[j]) < cardRank(aoutOrig[outCount - 1]))) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0x7a1200 + highestRank * 169;
        } else if (hasQuads != 0) {
            handType = 3;
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) == quadRank) {
                        aoutOrig[outCount++] = all[j];
                    }
                }

            }
            score2 = 7000000 + quadRank * 0xa9;
        } else if (pairRank2 == 1 && pp > 0 || pairRank2 == 2) {
            handType = 4;
            int zz1;
            int zz2;
            if (pairRank2 == 2) {
                zz1 = tripleRank[1];
                zz2 = tripleRank[0];
            } else {
                zz1 = tripleRank[0];
                zz2 = pp == 1 ? pairRank[0] : pairRank[1];
            }
            if (z1) {
                int taken = 0;
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) == zz1) {
                        aoutOrig[outCount++] = all[j];
                    } else if (cardRank(all[j]) == zz2 && taken < 2) {
                        aoutOrig[outCount++] = all[j];
                        taken++;
                    }
                }
            }
            // Example: set of rank 10 with a pair of rank 4 scores 6000000 + 10 * 2197 + 4 * 169 =
            // 6022646.
            score2 = 0x5b8d80 + zz1 * 0x895 + zz2 * 0xa9;
        } else if (hasFlush != 0) {
            handType = 5;
            int flushScore = 0;
            for (int j = 0; j < all.length; j++) {
                // Takes the first five flush-suit cards in descending rank order and adds their
                // ranks to the score, so stronger flush cards give a higher score.
                if (cardSuit(all[j]) == flushSuit && outCount < 5) {
                    flushScore += cardRank(all[j]);
                    if (z1) {
                        aoutOrig[outCount] = all[j];
                    }
                    outCount++;
                }
            }

            score2 = flushScore + 0x4c4b40;
        } else if (hasStraight != 0) {
            handType = 6;
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) > highestRank - 5 && cardRank(all[j]) <= highestRank && (outCount == 0 || cardRank(all[j]) < cardRank(aoutOrig[outCount - 1]))) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0x3d0900 + highestRank * 169;
        } else if (pairRank2 == 1) {
            handType = 7;
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) == tripleRank[0]) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0x2dc6c0 + tripleRank[0] * 169;
        } else if (pp >= 2) {
            handType = 8;
            // With three pairs the two higher ones are used; sm_r is the higher rank and gets the
            // larger weight.
            int sm_r = pp > 2 ? pairRank[2] : pairRank[1];
            int sm_g = pp > 2 ? pairRank[1] : pairRank[0];
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) == sm_g || cardRank(all[j]) == sm_r) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0x1e8480 + sm_r * 0x895 + sm_g * 169;
        } else if (pp == 1) {
            handType = 9;
            if (z1) {
                for (int j = 0; j < all.length; j++) {
                    if (cardRank(all[j]) == pairRank[0]) {
                        aoutOrig[outCount++] = all[j];
                    }
                }
            }
            score2 = 0xf4240 + pairRank[0] * 169;
        } else {
            handType = 0;
            score2 = 0;
        }
        int tieBreaker = 0;
        // Fills the output up to five cards with the highest-ranked unused cards, matched on the
        // low byte of each card value; each kicker is weighted by 2 to the power 16 - 4j.
        if (z1 && outCount < 5) {
            int toAdd = 5 - outCount;
            for (int j = 0; j < toAdd; j++) {
                int best = -1;
                for (int k = 0; k < all.length; k++) {
                    int used = 0;
                    for (int i = 0; i < outCount && used == 0; i++) {
                        if ((aoutOrig[i] & 0xff) == (all[k] & 0xff)) {
                            used = 1;
                        }
                    }
                    if (used == 0 && (best == -1 || cardRank(all[k]) > cardRank(all[best]))) {
                        best = k;
                    }
                }

                aoutOrig[outCount++] = all[best];
                // Example: kickers of rank 12 then 9 give 12 * 65536 + 9 * 4096 = 823296; when z1
                // is false no kickers are counted and the tie value stays 0.
                tieBreaker += (1 << 16 - (j << 2)) * cardRank(all[best]);
            }

        }
        // The hand type and kicker value are kept per side for comparison later; the returned
        // score holds only the hand-type rank terms.
        if (who == 1) {
            System.out.println(new StringBuffer().append("Playerhand::").append(handType).toString());
            playerHandType = handType;
            playerHandValue = tieBreaker;
        } else if (who == 2) {
            System.out.println(new StringBuffer().append("GIRLhand::").append(handType).toString());
            girlHandType = handType;
            girlHandValue = tieBreaker;
        }
        return score2;
    }

    private static void settleBets() {
        // Adds the pending money to bankTotal, moves the difference to score, then makes bet equal
        // to bankTotal and bet2 twice that.
        doubleCount = 2;
        bankTotal += pending;
        pending = 0;
        // Example: bet 30, bankTotal 10, pending 40 makes bankTotal 50, score falls by 20, bet
        // becomes 50 and bet2 100.
        score = score + bet - bankTotal;
        bet = bankTotal;
        bet2 = bankTotal + bet;
    }

    private int rollOutcome() {
        int result;
        int k1;
        // Rolls 1..99 and walks the cumulative weights of row aiLevel; with row {40, 30, 20, 10} a
        // roll of 55 passes 40 but not 70, so outcome 1 is picked.
        result = randomInRange(1, 100);
        k1 = 0;
        for (int i = 0; i <= 3; i++) {
            if (result <= k1 + probTable[aiLevel][i]) {
                // Outcome 1 three times in a row is turned into outcome 2 on the third and the run
                // restarts; any other outcome clears the run.
                if (i == 1) {
                    comboStep++;
                    if (comboStep > 2) {
                        comboStep = 0;
                        return 2;
                    } else {
                        return i;
                    }
                } else {
                    comboStep = 0;
                    return i;
                }
            }
            k1 += probTable[aiLevel][i];
        }

        // If the roll is above the sum of all four weights, outcome 3 is returned.
        return 3;
    }

    private int countRaises(int i1) {
        // Returns -1 unless pending money covers the amount still owed (bet - bankTotal);
        // otherwise counts the raise steps that also fit. Example: bet 50, bankTotal 20, pending
        // 60 owes 30, and 40 and 55 fit but 80 and 130 do not, giving 2.
        if (pending > 0 && pending >= bet - bankTotal) {
            int i2 = 0;
            for (int j = 0; j < raiseSteps.length; j++) {
                if (pending >= bet - bankTotal + raiseSteps[j]) {
                    i2++;
                }
            }

            return i2;
        } else {
            return -1;
        }
    }

    private static int randomInRange(int min, int max) {
        // Returns a value from min to max - 1 using the absolute value of the next random int;
        // when min equals max it returns 0 rather than min.
        max -= min;
        if (max == 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt()) % max + min;
        }
    }

    private void showStartMessage() {
        // Sounds are stopped before the start message dialog is shown.
        stopSounds();
        Dialog.showMessage(getText(2228225), 0);
    }
}
