import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game as one state machine over static fields. updateState2
 * advances buttonD once per frame. Inside buttonD 13, difficulty selects the step of the current game mode.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable {
    private static Object[] cachedObjects;
    private static byte[] textData;
    private Sound[] sounds = new Sound[8];
    /**
     * keyState is the set held this frame and lastKeys the previous frame's set, so keyState & ~lastKeys
     * gives the new presses.
     */
    private static int lastKeys;
    private static int keyState;
    private static int lastE;
    private static int queueEnd;
    private static int frameCounter;
    private static int[] buffer = new int[16];
    private static Image[] images = {null, null, null, null};
    private static int sceneIndex = -1;
    private static byte charSpacing;
    private static int frameTick = 0;
    private static int elapsedTicks = 0;
    /**
     * canvasWidth to canvasHeight spans 32 ids (1071 - 1040 + 1), matching tileSize and the
     * 32 entries of charIndexTable.
     */
    private int canvasWidth = 1040;
    private int tileSize = 32;
    private int canvasHeight = 1071;
    private int[] charIndexTable = {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23,
            155, 150, 156, 149, 158, 104, 106, 159, 108, 109};
    private static int currentLevel = -1;
    private static Random random;
    private static String statusText;
    /**
     * Stays at -1 while buttonD 12 has no loading in progress.
     */
    private static byte direction = -1;
    private static boolean musicOn;
    private static byte difficulty;
    private static byte afterState;
    private static byte previousState;
    private static byte lastState = -1;
    private static int chipsLeft;
    private static int bestScore2;
    private static int coinsB;
    private static int timer;
    private static int savedTimer;
    private static int fadeTimer;
    private static int fadeTarget = -1;
    private static int counter;
    private static byte dealStep;
    private static byte activeMode;
    private static byte nextMode;
    private static boolean bonusArmed;
    private static int lastCursorA;
    private static int cursorB;
    private static int targetX;
    private static byte animFrame2;
    private static int targetY;
    private static int moveCounter;
    private static int moveTotal;
    private static byte currentTarget;
    private static byte frameSlot;
    private static byte animSlot;
    private static int bonusAmount;
    private static int bonusBase;
    private static int lowCashLimit;
    private static int enemyCount;
    private static int loanCount;
    private static int[] girlCards;
    private static boolean debugMode;
    private static int chips;
    private static int balance;
    private static int dealerScore;
    private static int bonusCount = 0;
    private static int counterL = 0;
    private static int[] dealerCards;
    /**
     * 11 entries, the size of the mode 1 card arrays.
     */
    private static int[] dealerCards2 = new int[11];
    private static int[] dealerCardsExpected = new int[11];
    private static boolean[] flags = new boolean[5];
    private static byte lastSelection;
    private static byte selection;
    private static int betOffset;
    private static AnimatedSprite board;
    private static AnimatedSprite background;
    private static String message = "";
    private static int extraBet;
    private static byte frame = -1;
    private static int countdown;
    private static String[] labels = new String[3];
    private static boolean redrawNeeded;
    private static int cursor = -1;
    private static int[][] levelData;
    private static int retryCount;
    private static int spinCount;
    private static byte bonusFlag;
    private static byte cardCount;
    private static byte[] bestRemaining = new byte[9];
    private static int cheatCounter;
    private static int multiplier = 1;
    private static int lastBet;
    private static int markerY;
    private static int anchorX = -1;
    private static int anchorY = -1;
    private static int actionCode = -1;
    private static int anchorW = -1;
    private static int bonusCounter;
    private static boolean layoutDirty2;
    private static int deckSize;
    private static byte currentLevel2 = 1;
    private static byte prevMenuCursor;
    private static byte actionStep;
    private static int pendingCase = -1;
    private static String hintText;
    private static String[] hintLines = new String[3];
    private static int autoTimer;
    private static boolean confirmed;
    private static AnimatedSprite menuPanel;
    private static boolean hudVisible;
    private static boolean debugOverlay = false;
    private static int lastEvent;
    /**
     * Entry 0 is set by the player's all-in choice, entry 1 by the opponent's.
     */
    private static boolean[] flagPair = new boolean[2];
    private static boolean flipFlag = true;
    private static int commonCount;
    private static int actionCount2;
    private static int animFrame = 0;
    private static int animTimer = 0;
    private boolean dirtyFlag2 = false;
    private int cursorMode = 0;
    private int cursorIndex = -1;
    private int betMode = -1;
    private int actionFlags = 0;
    private int dragY = 0;
    private int alpha = 128;
    private static byte dealerCount;
    private static byte defaultMode = 1;
    /**
     * Five entries, so portrait placement covers stages 0 to 4 only.
     */
    private int[] offsetsX = {-35, 12, 36, 46, 7};
    private int[] offsetsY = {7, -3, 5, -7, -9};
    private int aiLevel = 0;
    private int aiMode = 0;
    private int attackPhase = 0;
    private static int cooldownD;
    private static byte animPhase;
    private static boolean confirmYes;
    private static boolean holdReleased;
    private static boolean waitActive;
    private static int waitTime;
    private Image overlayImage = null;
    private int overlayX = 0;
    private Graphics graphics;
    private static int frameDelta;
    private static int autoFlag;
    private static boolean showHud;
    private static byte buttonD;
    private boolean gridEnabled = false;
    private static int extraCount;
    private static int lastResult;
    /**
     * Indexed by raise level 0 to 3.
     */
    private int[] betSteps = {10, 25, 50, 100};
    private static int difficultyIndex;
    private static byte[][] payoutTable;

    // Advances the current screen state by one frame; (keyState & ~lastKeys) holds the keys pressed this frame.
    private void updateState2() {
        // Only a positive timer counts down, and it stops at exactly 0 so the timer == 0 tests
        // fire. For example, 30 minus a frameDelta of 50 becomes 0, not -20. A negative value, like
        // the -10 set while loading a stage, is never changed here.
        if (timer > 0 && (timer -= frameDelta) < 0) {
            timer = 0;
        }
        // lastEvent follows the same rule: a positive value falls by frameDelta each frame and is
        // clamped at 0.
        if (lastEvent > 0 && (lastEvent -= frameDelta) < 0) {
            lastEvent = 0;
        }
        switch (buttonD) {
            // New match. Mode 0 gives both sides 300 and uses 5-entry arrays. Mode 1 starts
            // bonusAmount at 0 with 11 slots. Mode 2 allocates only dealerCards and leaves girlCards as it
            // was.
            case 0:
                {
                    musicOn = false;
                    chipsLeft = 0;
                    difficulty = 0;
                    initDeck();
                    switch (retryCount) {
                        case 0:
                            chips = 300;
                            bonusAmount = 300;
                            bonusBase = 0;
                            currentTarget = (byte) levelData[spinCount][13];
                            difficulty = 8;
                            activeMode = 1;
                            nextMode = 1;
                            flipFlag = true;
                            girlCards = new int[5];
                            dealerCards = new int[5];
                            break;
                        case 1:
                            chips = 300;
                            bonusAmount = 0;
                            currentTarget = (byte) levelData[spinCount][13];
                            difficulty = 8;
                            girlCards = new int[11];
                            dealerCards = new int[11];
                            break;
                        case 2:
                            chips = 300;
                            bonusAmount = 0;
                            currentTarget = (byte) levelData[spinCount][13];
                            difficulty = 8;
                            dealerCards = new int[5];
                            break;
                        default:
                            break;
                    }
                    configureBetUnit();
                    clearSlots(1, true);
                    clearSlots(2, true);
                    dealStep = 0;
                    loanCount = 0;
                    dealerScore = 0;
                    moveTotal = 0;
                    bonusFlag = 0;
                    selection = 1;
                    lastSelection = 1;
                    startGame();
                    saveGame();
                    return;
                }
            case 1:
                {
                    // restore a saved game
                    preloadResources();
                    stopAllSounds();
                    musicOn = false;
                    chipsLeft = 0;
                    difficulty = 0;
                    markResourceUsed(34);
                    reloadResources();
                    byte[] record = readRecord(1);
                    // Byte 0 selects the record layout. In mode 0, bytes 1 to 5 hold spinCount,
                    // currentTarget, activeMode, bonusFlag and bonusBase, bonusAmount sits in 6
                    // to 9 and chips in 10 to 13.
                    retryCount = record[0];
                    initDeck();
                    switch (retryCount) {
                        case 0:
                            spinCount = record[1];
                            currentTarget = record[2];
                            activeMode = record[3];
                            bonusFlag = record[4];
                            bonusBase = record[5];
                            // Four save bytes form a little-endian int. The & 0xff stops Java's
                            // signed bytes from sign-extending. For example, bytes 0x2C, 0x01, 0,
                            // 0 give 300.
                            bonusAmount = (record[6] & 0xff) + ((record[7] & 0xff) << 8) + ((record[8] & 0xff) << 16)
                                    + ((record[9] & 0xff) << 24);
                            chips = (record[10] & 0xff) + ((record[11] & 0xff) << 8) + ((record[12] & 0xff) << 16)
                                    + ((record[13] & 0xff) << 24);
                            difficulty = 8;
                            if (activeMode == 1) {
                                nextMode = 1;
                            } else {
                                nextMode = 2;
                            }
                            girlCards = new int[5];
                            dealerCards = new int[5];
                            break;
                        case 1:
                            spinCount = record[1];
                            currentTarget = record[2];
                            bonusFlag = record[3];
                            // In modes 1 and 2, bytes 1 to 3 hold spinCount, currentTarget and
                            // bonusFlag, and chips sits in 4 to 7. bonusAmount is left as
                            // initDeck set it.
                            chips = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            difficulty = 8;
                            girlCards = new int[11];
                            dealerCards = new int[11];
                            break;
                        case 2:
                            spinCount = record[1];
                            currentTarget = record[2];
                            bonusFlag = record[3];
                            chips = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            difficulty = 8;
                            dealerCards = new int[5];
                            break;
                        default:
                            break;
                    }
                    configureBetUnit();
                    clearSlots(1, true);
                    clearSlots(2, true);
                    // currentLevel2 is one-based; spinCount is zero-based.
                    currentLevel2 = (byte) (spinCount + 1);
                    dealStep = 0;
                    loanCount = 0;
                    dealerScore = 0;
                    moveTotal = 0;
                    selection = 1;
                    lastSelection = 1;
                    startGame();
                    return;
                }
            case 2:
                drawCards(0);
                buttonD = 12;
                break;
            case 3:
                {
                    autoFlag = 0;
                    switch (actionStep) {
                        case 0:
                            preloadResources();
                            cleanup();
                            clearDirty();
                            playStartSounds();
                            drawCards(0);
                            if (!hudVisible) {
                                // In free play, currentLevel2 becomes the first index whose byte in
                                // record 3 is 0, capped at cardCount; a result of 0 becomes
                                // 1. For example, bytes {4, 2, 0, ...} with 5 stages unlocked give
                                // 2.
                                if (holdReleased && hasSaveRecord(3)) {
                                    byte[] record = readRecord(3);
                                    for (int index = 0; index < 9; index++) {
                                        if (index >= cardCount) {
                                            currentLevel2 = cardCount;
                                            break;
                                        }
                                        if (record[index] == 0) {
                                            currentLevel2 = (byte) index;
                                            break;
                                        }
                                    }
                                    if (currentLevel2 == 0) {
                                        currentLevel2 = 1;
                                    }
                                } else if (!holdReleased && hasSaveRecord(1)) {
                                    byte[] record = readRecord(1);
                                    // Byte 1 of record 1 holds the zero-based stage.
                                    currentLevel2 = (byte) (record[1] + 1);
                                }
                            }
                            hudVisible = false;
                            break;
                        case 1:
                            drawCards(1);
                            markResourceUsed(34);
                            reloadResources();
                            break;
                        case 3:
                            drawCards(2);
                            initMenu(1);
                            break;
                        case 4:
                            drawCards(3);
                            initMenu(2);
                            break;
                        case 5:
                            drawCards(5);
                            setPalette(1);
                            break;
                        case 6:
                            waitActive = false;
                            cooldownD = -1;
                            buttonD = 5;
                            actionStep = 0;
                            animPhase = 0;
                            drawBackground();
                            break;
                        default:
                            break;
                    }
                    // Step 6 switches to buttonD 5 and resets actionStep to 0. Skipping the increment
                    // keeps the next pass through buttonD 3 starting at step 0. Step 2 has no case
                    // and only advances the counter.
                    if (buttonD != 5) {
                        actionStep++;
                    }
                    return;
                }
            case 4:
                {
                    // stage selection
                    if (!holdReleased && currentLevel2 != 1 && bestRemaining[currentLevel2 - 2] <= 0) {
                        measureWidth(resourceString(2097178));
                        graphics.setClip(0, 0, 128, 128);
                        drawCentered(resourceString(2097178), 64, 59, 0);
                    }
                    if ((keyState & ~lastKeys) != 0) {
                        boolean keyHandled = true;
                        if ((keyState & ~lastKeys & 0x80020) != 0) {
                            // prevMenuCursor briefly holds the old stage. When the wrap lands on the
                            // same stage, as with one unlocked stage, no animation plays.
                            prevMenuCursor = currentLevel2;
                            if (--currentLevel2 <= 0) {
                                currentLevel2 = cardCount;
                            }
                            if (prevMenuCursor != currentLevel2) {
                                // Each stage owns three animations starting at (currentLevel2 - 1) *
                                // 3. Moving this way plays the one at +2; moving the other way
                                // plays the first.
                                menuPanel.setPendingSeq(2 + (currentLevel2 - 1) * 3);
                                buttonD = 5;
                            }
                        } else if ((keyState & ~lastKeys & 0x100080) != 0) {
                            prevMenuCursor = currentLevel2;
                            if (++currentLevel2 > cardCount) {
                                currentLevel2 = 1;
                            }
                            if (prevMenuCursor != currentLevel2) {
                                menuPanel.setPendingSeq((currentLevel2 - 1) * 3);
                                buttonD = 5;
                            }
                        } else if ((keyState & ~lastKeys & 0x408040) != 0) {
                            // Confirm on a locked stage changes nothing, but it still plays the
                            // key sound below.
                            if (holdReleased || currentLevel2 == 1 || bestRemaining[currentLevel2 - 2] > 0) {
                                disposeMenu();
                                if (!holdReleased) {
                                    if (hasSaveRecord(1)) {
                                        byte[] record = readRecord(1);
                                        // If the saved match is on this stage, it resumes through
                                        // changeState(3, 1). Any other stage goes to buttonD 8.
                                        if (record[1] == currentLevel2 - 1) {
                                            changeState(3, 1);
                                        } else {
                                            buttonD = 8;
                                        }
                                    } else {
                                        buttonD = 8;
                                    }
                                } else {
                                    direction = 0;
                                    buttonD = 6;
                                }
                                prevMenuCursor = 0;
                                clearDirty();
                                break;
                            }
                        } else {
                            // Leaving saves with resetGame(false) and returns to buttonD 2.
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                stopAllSounds();
                                stopAllSounds();
                                playSound(7);
                                markResourceUnused(34);
                                reloadResources();
                                resetGame(false);
                                changeState(2, 0);
                                clearDirty();
                                break;
                            }
                            keyHandled = false;
                        }
                        if (keyHandled) {
                            playSound(7);
                            break;
                        }
                    } else if (menuPanel == null || menuPanel.isFinished()) {
                        drawStatusScreen(currentLevel2 - 1);
                    }
                    return;
                }
            case 5:
                {
                    // Plays the stage change animation and returns to selection once it has
                    // finished.
                    menuPanel.register(false);
                    AnimatedSprite.drawAll(null);
                    if (menuPanel.isFinished()) {
                        buttonD = 4;
                    }
                    drawBackground();
                    return;
                }
            case 6:
                {
                    // Steps 0, 2, 4 and 5 have no case; they only show progress and advance.
                    switch (direction) {
                        case 1:
                            {
                                setPalette(2);
                                spinCount = (byte) (currentLevel2 - 1);
                                saveState();
                                boolean firstAttempt = true;
                                if (spinCount > 0) {
                                    // frameSlot is 0 if this stage already has progress. On a
                                    // first attempt (the stage before has progress and this one
                                    // has none, or any stage 0 without progress) it is
                                    // bestRemaining[8]. Otherwise it is the stage's field 13.
                                    firstAttempt = bestRemaining[spinCount] == 0 && bestRemaining[spinCount - 1] > 0;
                                }
                                if (bestRemaining[spinCount] > 0) {
                                    frameSlot = 0;
                                } else if (firstAttempt) {
                                    frameSlot = bestRemaining[8];
                                } else {
                                    frameSlot = (byte) levelData[spinCount][13];
                                }
                                // -10 is negative, so the countdown at the top of the method
                                // leaves it alone.
                                timer = -10;
                                if (frameSlot < levelData[spinCount][13]) {
                                    setMessage(0, resourceString(2097176), -1);
                                } else {
                                    setMessage(0, resourceString(2097177), -1);
                                }
                                direction = 2;
                                break;
                            }
                        case 3:
                            applyEffects(spinCount, 6);
                            break;
                        // Returns before the progress update, leaving direction at 6. chipsLeft 513
                        // is bits 0x200 and 1.
                        case 6:
                            currentTarget = (byte) levelData[spinCount][13];
                            buttonD = 7;
                            chipsLeft = 513;
                            redrawNeeded = true;
                            coinsB = 0;
                            previousState = 3;
                            playSound(3);
                            return;
                        default:
                            break;
                    }
                    drawCards(direction);
                    direction++;
                    return;
                }
            case 7:
                updateResultScreen();
                renderHud();
                return;
            case 8:
                {
                    spinCount = (byte) (currentLevel2 - 1);
                    switch (actionStep) {
                        case 1:
                            setMusic(Integer.MAX_VALUE);
                            break;
                        case 2:
                            applyEffects(spinCount, 4);
                            break;
                        case 3:
                            applyEffects(spinCount, 1);
                            break;
                        case 4:
                            applyEffects(spinCount, 2);
                            // offsetsX and offsetsY hold five entries, so this step
                            // needs stage 0 to 4. X is field 4, plus the width left beside the
                            // image from field 0, plus the offset. For stage 0 with field 4 at 10
                            // and an 80-wide image, that is 10 + 48 - 35 = 23.
                            board.setOffset(levelData[spinCount][4] + (128 - resourceImage(levelData[spinCount][0]).getWidth())
                                    + offsetsX[spinCount], levelData[spinCount][5] + offsetsY[spinCount]);
                            break;
                        default:
                            break;
                    }
                    // Steps run while actionStep goes from 0 to 6, one per frame, and the frame that
                    // raises it to 7 finishes, seven frames in all. Steps 0, 5 and 6 only show
                    // progress.
                    if (++actionStep <= 6) {
                        drawCards(actionStep - 1);
                        break;
                    }
                    actionStep = 0;
                    // pendingCase is 0 for a stage with no progress yet and 2 otherwise; buttonD 9
                    // sends both to buttonD 10.
                    if (bestRemaining[spinCount] == 0) {
                        pendingCase = 0;
                    } else {
                        pendingCase = 2;
                    }
                    buttonD = 9;
                    confirmed = false;
                    drawLevelPanel();
                    playSound(3);
                    return;
                }
            case 9:
                {
                    if ((keyState & ~lastKeys & 0x10000) != 0 || (keyState & ~lastKeys & 0x408040) != 0
                            || (keyState & ~lastKeys & 0x40008) != 0 || (keyState & ~lastKeys & 0x200200) != 0) {
                        // Before the story text is shown, back quits and confirm shows it. The two
                        // vertical masks only redraw.
                        if (!confirmed) {
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                startGame2();
                                break;
                            }
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                confirmed = true;
                                drawLevelPanel();
                                drawDetail();
                            }
                            break;
                        }
                        // Back and confirm act only when updateInput returns false.
                        if (!updateInput()) {
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                startGame2();
                                break;
                            }
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                switch (pendingCase) {
                                    case 0:
                                        buttonD = 10;
                                        return;
                                    case 2:
                                        buttonD = 10;
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                        drawLevelPanel();
                        drawDetail();
                    }
                    drawLevelPanel();
                    if (confirmed) {
                        drawDetail();
                    }
                    return;
                }
            case 10:
                {
                    boolean firstCleared = bestRemaining[0] > 0;
                    // cardCount >> 1 picks the middle entry; with 9 unlocked it reads entry
                    // 4.
                    boolean middleCleared = bestRemaining[cardCount >> 1] > 0;
                    hintText = resourceString(2097189);
                    pendingCase = 2;
                    hintLines[0] = resourceString(2097185);
                    // autoTimer counts the unlocked entries. Locked entries keep a label, but
                    // the cursor wraps only within 0 to autoTimer - 1.
                    autoTimer = 1;
                    if (firstCleared) {
                        hintLines[1] = resourceString(2097186);
                        autoTimer++;
                    } else {
                        hintLines[1] = resourceString(2097188);
                    }
                    if (middleCleared) {
                        hintLines[2] = resourceString(2097187);
                        autoTimer++;
                    } else {
                        hintLines[2] = resourceString(2097188);
                    }
                    drawLevelPanel();
                    drawMenu2();
                    buttonD = 11;
                    return;
                }
            case 11:
                {
                    if ((keyState & ~lastKeys) != 0) {
                        if ((keyState & ~lastKeys & 0x10000) != 0) {
                            startGame2();
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                            prevMenuCursor = (byte) ((prevMenuCursor + 1) % autoTimer);
                        } else if ((keyState & ~lastKeys & 0x40008) != 0) {
                            // Adding autoTimer - 1 steps back without a negative remainder:
                            // cursor 0 of 3 becomes 2.
                            prevMenuCursor = (byte) ((prevMenuCursor + (autoTimer - 1)) % autoTimer);
                        } else if ((keyState & ~lastKeys & 0x408040) != 0) {
                            stopAllSounds();
                            stopAllSounds();
                            // The cursor position becomes retryCount directly, so the entries must
                            // stay in mode order 0, 1, 2.
                            retryCount = prevMenuCursor;
                            resetGame(true);
                            changeState(3, 0);
                            break;
                        }
                    }
                    drawLevelPanel();
                    drawMenu2();
                    return;
                }
            case 12:
                {
                    // loading of the table, one step per frame
                    switch (direction) {
                        case -1:
                        case 7:
                        case 10:
                            break;
                        case 0:
                            frame = -1;
                            initDeck();
                            // Mode 2 allocates no girlCards array, so none are dealt into it.
                            if (retryCount != 2) {
                                for (int index = 0; index < 5; index++) {
                                    girlCards[index] = dealCard();
                                }
                            }
                            playStartSounds();
                            break;
                        case 1:
                            // Each step replaces payoutTable, so the table set at step 5 is the one in
                            // place when loading ends.
                            payoutTable = null;
                            payoutTable = probabilityA;
                            applyEffects(spinCount, 1);
                            break;
                        case 2:
                            payoutTable = null;
                            payoutTable = probabilityB;
                            applyEffects(spinCount, 2);
                            break;
                        case 3:
                            payoutTable = null;
                            payoutTable = probabilityB;
                            applyEffects(spinCount, 4);
                            break;
                        case 4:
                            payoutTable = null;
                            payoutTable = probabilityC;
                            applyEffects(spinCount, 8);
                            break;
                        case 5:
                            payoutTable = null;
                            payoutTable = probabilityC;
                            applyEffects(spinCount, 16);
                            break;
                        case 6:
                            markResourceUsed(34);
                            setPalette(2);
                            markResourceUsed(5);
                            reloadResources();
                            break;
                        case 8:
                            background = new AnimatedSprite(5, 10, false);
                            background.setPendingSeq(0);
                            background.setLooping(true);
                            background.setOffset(64, 100);
                            break;
                        case 9:
                            // The font pack is opened and loaded only while FrameData.cache[19]
                            // is null.
                            if (FrameData.cache[19] == null) {
                                markResourceUsed(7);
                                reloadResources();
                                FrameData.load(resourceBytes(7), 30);
                                markResourceUnused(7);
                                reloadResources();
                                break;
                            }
                            reloadResources();
                            break;
                        case 11:
                            setMusic(levelData[spinCount][19]);
                            // Dropping images[2] before System.gc() lets its memory be reclaimed
                            // before play begins.
                            images[2] = null;
                            System.gc();
                            break;
                        // Reached when direction is 12, after every numbered step has run once;
                        // control passes to buttonD 13.
                        default:
                            buttonD = 13;
                            direction = -2;
                            statusText = resourceString(levelData[spinCount][21]);
                            break;
                    }
                    // direction -1 is the resting value. Case -1 moves it to 0 and reports progress
                    // 0. The last step sets -2, so this increment lands back on -1 without a
                    // progress update. Progress is the new step halved, so finishing step 11
                    // reports 6.
                    if (++direction != -1) {
                        drawCards(direction >> 1);
                    }
                    return;
                }
            case 13:
                {
                    redrawNeeded = false;
                    // keyPressed is read before any handler clears the keys, for the idle check at
                    // the end of the frame.
                    boolean keyPressed = (keyState & ~lastKeys) != 0;
                    // The help test reads difficulty before the restore overwrites it. If it was 1,
                    // help is reopened once the saved flags and phases are back.
                    if (musicOn) {
                        clearDirty();
                        musicOn = false;
                        boolean reopenHelp = false;
                        if (difficulty == 1) {
                            reopenHelp = true;
                        }
                        chipsLeft = coinsB;
                        difficulty = previousState;
                        previousState = lastState;
                        if (reopenHelp) {
                            saveState();
                            redrawNeeded = true;
                        }
                        layoutDirty2 = true;
                        redrawNeeded = true;
                    }
                    // key sequence that toggles the cheat modes
                    if ((keyState & ~lastKeys) != 0) {
                        // Any press that matches the next step of either sequence breaks out of
                        // the buttonD switch. That frame then runs no game logic, drawing, pause
                        // handling or idle counting. Both sequences start with bit 4 and then
                        // 0x400. They split on whether 0x10 or 0x100 comes third.
                        if ((attackPhase == 0 || aiMode == 0) && (keyState & ~lastKeys & 4) != 0) {
                            if (attackPhase == 0) {
                                attackPhase++;
                            }
                            if (aiMode == 0) {
                                aiMode++;
                            }
                            break;
                        }
                        if ((attackPhase == 1 || aiMode == 1) && (keyState & ~lastKeys & 0x400) != 0) {
                            if (attackPhase == 1) {
                                attackPhase++;
                            }
                            if (aiMode == 1) {
                                aiMode++;
                            }
                            break;
                        }
                        // Taking one branch zeroes the other counter, so at most one sequence can
                        // still complete.
                        if (attackPhase == 2 && (keyState & ~lastKeys & 0x10) != 0
                                || aiMode == 2 && (keyState & ~lastKeys & 0x100) != 0) {
                            if (attackPhase == 2 && (keyState & ~lastKeys & 0x10) != 0) {
                                attackPhase++;
                                aiMode = 0;
                            }
                            if (aiMode == 2 && (keyState & ~lastKeys & 0x100) != 0) {
                                aiMode++;
                                attackPhase = 0;
                            }
                            break;
                        }
                        if (attackPhase == 3 && (keyState & ~lastKeys & 0x100) != 0
                                || aiMode == 3 && (keyState & ~lastKeys & 0x10) != 0) {
                            if (attackPhase == 3 && (keyState & ~lastKeys & 0x100) != 0) {
                                attackPhase++;
                                aiMode = 0;
                            }
                            if (aiMode == 3 && (keyState & ~lastKeys & 0x10) != 0) {
                                aiMode++;
                                attackPhase = 0;
                            }
                            // The 0x10-then-0x100 order toggles aiLevel between 0 and 1. The
                            // reverse order toggles it between 0 and 2, and switching mode 2 off
                            // returns at once.
                            if (attackPhase == 4) {
                                attackPhase = 0;
                                aiMode = 0;
                                if (aiLevel == 1) {
                                    aiLevel = 0;
                                } else {
                                    aiLevel = 1;
                                }
                            }
                            if (aiMode == 4) {
                                aiMode = 0;
                                attackPhase = 0;
                                if (aiLevel == 2) {
                                    aiLevel = 0;
                                    return;
                                }
                                aiLevel = 2;
                            }
                            break;
                        }
                        // A press that fits neither sequence restarts both from step 0.
                        attackPhase = 0;
                        aiMode = 0;
                    }
                    System.out.println(new StringBuffer().append("cheatcode::").append(aiLevel).toString());
                    switch (retryCount) {
                        case 0:
                            switch (difficulty) {
                                case 0:
                                    restoreState();
                                    break;
                                case 1:
                                    updateResultScreen();
                                    break;
                                case 2:
                                    restartGame();
                                    break;
                                case 3:
                                    updateSelection();
                                    break;
                                case 4:
                                    updateTimers();
                                    break;
                                case 5:
                                    {
                                        advanceRankAnimation();
                                        if ((keyState & ~lastKeys & 0x408040) != 0) {
                                            if (currentTarget != animSlot) {
                                                redrawNeeded = true;
                                            }
                                            currentTarget = animSlot;
                                            // Zeroing keyState, lastKeys and frameCounter stops this
                                            // confirm from being seen again next frame; latched
                                            // keys move into lastE.
                                            lastE = queueEnd;
                                            keyState = 0;
                                            lastKeys = 0;
                                            frameCounter = 0;
                                            clearSlots(2, true);
                                            clearSlots(1, true);
                                            chipsLeft = 1;
                                            bestScore2 = 0;
                                            dealStep = 0;
                                            difficulty = 8;
                                            // An opponent level of 0 ends the match as a win.
                                            if (currentTarget == 0) {
                                                playBeep();
                                                updateStage();
                                                setPalette(1);
                                                changeState(3, 16);
                                                break;
                                            }
                                            saveGame();
                                            saveBestRemaining();
                                        }
                                        break;
                                    }
                                case 6:
                                    updateRoundEnd();
                                    break;
                                case 7:
                                    updateRoundEnd();
                                    break;
                                case 8:
                                    resetGame3();
                                    break;
                                case 9:
                                    {
                                        selection = 1;
                                        // activeMode 2 gives the opponent the first turn after
                                        // 2000. A previousState of 4 is cleared on the way.
                                        if (previousState == 4) {
                                            if (activeMode == 2) {
                                                timer = 2000;
                                                difficulty = 12;
                                            } else {
                                                difficulty = 10;
                                            }
                                            previousState = 0;
                                            break;
                                        }
                                        if (activeMode == 2) {
                                            timer = 2000;
                                            difficulty = 12;
                                            break;
                                        }
                                        difficulty = 10;
                                        break;
                                    }
                                case 10:
                                    {
                                        // player's betting turn
                                        if (timer == 0) {
                                            nextMode = 1;
                                            chipsLeft = 705;
                                            if (nextMode == 1) {
                                                int betAmount = -1;
                                                // betGap is lowCashLimit minus balance. A call passes it
                                                // unchanged and a bet passes the chosen amount plus
                                                // it. So lowCashLimit 20, balance 10 and a bet of 25 call
                                                // placeBet(1, 35).
                                                int betGap = lowCashLimit - balance;
                                                boolean callChosen = false;
                                                boolean foldChosen = false;
                                                markDirty();
                                                // Menu entries: 1 call, 2 fold, 3 all-in, and 4 to 7
                                                // bets of 10, 25, 50 and 100. A nonzero cursorMode
                                                // left from an earlier frame skips the menu and goes
                                                // straight to placing that bet.
                                                if (cursorMode == 0) {
                                                    if (flagPair[1]) {
                                                        // With the opponent all in, only entries 2 and 3 are
                                                        // offered, and any direction key swaps between them.
                                                        if ((keyState & ~lastKeys & 0x40008) != 0 || (keyState & ~lastKeys & 0x200200) != 0
                                                                || (keyState & ~lastKeys & 0x80020) != 0
                                                                || (keyState & ~lastKeys & 0x100080) != 0) {
                                                            if (selection == 2) {
                                                                selection = 3;
                                                            } else {
                                                                selection = 2;
                                                            }
                                                        }
                                                    } else {
                                                        // These two masks step through entries 1 to 7 and
                                                        // wrap at both ends.
                                                        if ((keyState & ~lastKeys & 0x80020) != 0) {
                                                            if (selection == 1) {
                                                                selection = 7;
                                                            } else {
                                                                selection--;
                                                            }
                                                        }
                                                        if ((keyState & ~lastKeys & 0x100080) != 0) {
                                                            if (selection == 7) {
                                                                selection = 1;
                                                            } else {
                                                                selection++;
                                                            }
                                                        }
                                                        // The menu is laid out as rows 1–3 and 4–6 with 7
                                                        // below them. This mask moves row 1–3 to 7, row 4–6
                                                        // to the entry above, and 7 to 5.
                                                        if ((keyState & ~lastKeys & 0x40008) != 0) {
                                                            if (selection >= 1 && selection <= 3) {
                                                                selection = 7;
                                                            } else if (selection >= 4 && selection <= 6) {
                                                                selection -= 3;
                                                            } else if (selection == 7) {
                                                                selection = 5;
                                                            }
                                                        }
                                                        // This mask moves row 1–3 to the entry below, row
                                                        // 4–6 to 7, and 7 to 2.
                                                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                                                            if (selection >= 1 && selection <= 3) {
                                                                selection += 3;
                                                            } else if (selection >= 4 && selection <= 6) {
                                                                selection = 7;
                                                            } else {
                                                                selection = 2;
                                                            }
                                                        }
                                                    }
                                                    // This confirm mask leaves out the 0x8000 bit that
                                                    // the 0x408040 test elsewhere includes. 0x8000 opens
                                                    // help at the end of the frame.
                                                    if ((keyState & ~lastKeys & 0x400040) != 0) {
                                                        clearMessages();
                                                        switch (selection) {
                                                            case 1:
                                                                callChosen = true;
                                                                break;
                                                            case 2:
                                                                foldChosen = true;
                                                                break;
                                                            case 3:
                                                                flagPair[0] = true;
                                                                break;
                                                            case 4:
                                                                betAmount = 10;
                                                                cursorMode = 10;
                                                                break;
                                                            case 5:
                                                                betAmount = 25;
                                                                cursorMode = 25;
                                                                break;
                                                            case 6:
                                                                betAmount = 50;
                                                                cursorMode = 50;
                                                                break;
                                                            case 7:
                                                                betAmount = 100;
                                                                cursorMode = 100;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if ((keyState & ~lastKeys & 0x400040) != 0) {
                                                        bestScore2 &= ~0x80;
                                                    } else {
                                                        chipsLeft &= ~1;
                                                    }
                                                }
                                                if (callChosen && !flagPair[1]) {
                                                    selection = 1;
                                                    clearMessages();
                                                    if (balance >= lowCashLimit) {
                                                        if (lastResult != 2) {
                                                            difficulty = 12;
                                                            timer = 1000;
                                                            clearDirty();
                                                        } else {
                                                            showResult(1);
                                                        }
                                                        lastResult = 1;
                                                        nextMode = 2;
                                                        redrawNeeded = true;
                                                    } else {
                                                        if (balance < lowCashLimit) {
                                                            nextMode = 2;
                                                        }
                                                        // When the two bets are 5 and 10, in either order,
                                                        // the turn goes straight to the opponent after 1000
                                                        // instead of through showResult.
                                                        if (balance == 5 && lowCashLimit == 10 || lowCashLimit == 5 && balance == 10) {
                                                            nextMode = 2;
                                                            difficulty = 12;
                                                            clearDirty();
                                                            timer = 1000;
                                                        } else {
                                                            showResult(1);
                                                        }
                                                        // If placeBet refuses, the difficulty stays at 10 with a
                                                        // 3000 wait, and actionCount2 is not counted.
                                                        if (!placeBet(1, betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                    }
                                                    actionCount2++;
                                                    playSound(7);
                                                }
                                                if (foldChosen) {
                                                    selection = 1;
                                                    endByFold(1);
                                                }
                                                if (betAmount != -1 && !flagPair[1] || cursorMode != 0 && !flagPair[1]) {
                                                    if (betAmount == -1) {
                                                        betAmount = cursorMode;
                                                    }
                                                    if (!placeBet(1, betAmount + betGap)) {
                                                        nextMode = 2;
                                                        chipsLeft &= ~0x80;
                                                        clearDirty();
                                                        timer = 2000;
                                                        break;
                                                    }
                                                    selection = 1;
                                                    cursorMode = 0;
                                                    timer = 1000;
                                                    nextMode = 2;
                                                    difficulty = 12;
                                                    clearDirty();
                                                    actionCount2++;
                                                }
                                                // An all-in choice is dropped when the opponent's
                                                // stack is empty and it is not itself all in.
                                                // Otherwise it waits in difficulty 17 for confirmation,
                                                // which starts at no.
                                                if (flagPair[0]) {
                                                    if (chips <= 0 && !flagPair[1]) {
                                                        flagPair[0] = false;
                                                    } else {
                                                        nextMode = 2;
                                                        timer = 2000;
                                                        difficulty = 17;
                                                        confirmYes = false;
                                                        clearDirty();
                                                        actionCount2++;
                                                    }
                                                }
                                            }
                                            // Presses made while a wait is running are discarded
                                            // so they do not act when it ends.
                                            if (timer > 0) {
                                                clearDirty();
                                            }
                                        }
                                        break;
                                    }
                                case 11:
                                    updateBetting();
                                    break;
                                case 12:
                                    {
                                        // opponent's betting turn
                                        if (timer == 0) {
                                            chipsLeft = 581;
                                            bestScore2 = 581;
                                            int betGap = balance - lowCashLimit;
                                            int strength = evaluateHand(2, false);
                                            // street counts the known cards: 2 plus the community
                                            // cards. Streets 3 and 4 have no case and keep the
                                            // previous difficultyIndex.
                                            int street = 2 + commonCount;
                                            switch (street) {
                                                case 2:
                                                    {
                                                        // On the first street, equal ranks give bucket 0.
                                                        // Two ranks on the same side of 8 give bucket 1, and
                                                        // mixed ranks give bucket 3. Bucket 2 is never set
                                                        // here. difficultyIndex picks the row of payoutTable.
                                                        int rankA = rankOf(girlCards[0]);
                                                        int rankB = rankOf(girlCards[1]);
                                                        if (rankA == rankB) {
                                                            difficultyIndex = 0;
                                                            break;
                                                        }
                                                        if (rankA < 8 && rankB < 8) {
                                                            difficultyIndex = 1;
                                                            break;
                                                        }
                                                        if (rankA >= 8 && rankB >= 8) {
                                                            difficultyIndex = 1;
                                                            break;
                                                        }
                                                        difficultyIndex = 3;
                                                        break;
                                                    }
                                                case 5:
                                                    // evaluateHand scores of at least 1000000, and on
                                                    // street 7 at least 4000000, move the hand to a
                                                    // higher bucket. The buckets are 4–5, 6–7 and 8–10.
                                                    if (strength >= 1000000) {
                                                        difficultyIndex = 5;
                                                        break;
                                                    }
                                                    difficultyIndex = 4;
                                                    break;
                                                case 6:
                                                    if (strength >= 1000000) {
                                                        difficultyIndex = 7;
                                                        break;
                                                    }
                                                    difficultyIndex = 6;
                                                    break;
                                                case 7:
                                                    if (strength >= 4000000) {
                                                        difficultyIndex = 10;
                                                        break;
                                                    }
                                                    if (strength >= 1000000) {
                                                        difficultyIndex = 9;
                                                        break;
                                                    }
                                                    difficultyIndex = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int raiseLevel = countBonuses(2);
                                            // On the first street, a row whose column 1 is under
                                            // 50 caps the raise level at 2.
                                            if (street == 2 && raiseLevel > 2 && payoutTable[difficultyIndex][1] < 50) {
                                                raiseLevel = 2;
                                            }
                                            // raiseLevel is the highest betSteps index allowed,
                                            // so it must not exceed 3. A negative level gives no
                                            // raise.
                                            int raiseAmount = raiseLevel >= 0 ? betSteps[randomRange(0, raiseLevel)] : 0;
                                            if (flagPair[0]) {
                                                // betMode 3 records that the opponent has chosen to
                                                // call the all-in. If placeBet refuses and the turn
                                                // is retried after the 3000 wait, the decision is
                                                // not rolled again, so a call cannot turn into a
                                                // fold.
                                                if (pickOutcome() == 3 && betMode != 3) {
                                                    endByFold(2);
                                                    break;
                                                }
                                                betMode = 3;
                                                flagPair[1] = true;
                                                if (!placeBet(2, balance + chips - lowCashLimit)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                if (extraCount == 2) {
                                                    extraCount = 0;
                                                } else {
                                                    // The opponent's bet is cut down to the player's,
                                                    // and the excess goes back to its stack. For
                                                    // example, balance 300 against lowCashLimit 120 returns 180
                                                    // and leaves both bets at 120.
                                                    chips = chips + balance - lowCashLimit;
                                                    balance = lowCashLimit;
                                                    setMessage(0, resourceString(2097238), -1);
                                                    lastCursorA = lowCashLimit + balance;
                                                }
                                                betMode = -1;
                                                showResult(2);
                                                layoutDirty2 = true;
                                                break;
                                            }
                                            // With equal bets the opponent either raises or
                                            // checks. A check hands the turn back unless the
                                            // player has just checked (lastResult 1) or
                                            // gridEnabled is set; in that case betting advances.
                                            if (lowCashLimit == balance) {
                                                if (raiseLevel > 0 && pickOutcome() == 1) {
                                                    if (!placeBet(2, raiseAmount + betGap)) {
                                                        timer = 3000;
                                                        break;
                                                    }
                                                    setMessage(0, new StringBuffer().append(resourceString(2097236)).append(" $")
                                                            .append(raiseAmount).append(".").toString(), -1);
                                                    difficulty = 10;
                                                    timer = 1000;
                                                    layoutDirty2 = true;
                                                    break;
                                                }
                                                if (lastResult != 1 && !gridEnabled) {
                                                    difficulty = 10;
                                                    layoutDirty2 = true;
                                                    timer = 1000;
                                                } else {
                                                    showResult(2);
                                                }
                                                if (!placeBet(2, betGap)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                setMessage(0, resourceString(2097234), -1);
                                                lastResult = 2;
                                                layoutDirty2 = true;
                                                break;
                                            }
                                            if (balance > lowCashLimit) {
                                                int decision = pickOutcome();
                                                // A decision of 0 is replaced by a random 1 or 2
                                                // when the gap exceeds bonusAmount.
                                                if (decision == 0 && balance - lowCashLimit > bonusAmount) {
                                                    decision = randomRange(0, 2) == 0 ? 1 : 2;
                                                }
                                                // A remembered betMode overrides the fresh
                                                // decision, so a retry after a refused placeBet
                                                // repeats the earlier choice.
                                                if (betMode == 1) {
                                                    decision = 1;
                                                } else if (betMode == 2) {
                                                    decision = 2;
                                                }
                                                switch (decision) {
                                                    // Decision 0 puts the opponent all in and parks the
                                                    // player's cursor on entry 2. With flagPair[1]
                                                    // set, only entries 2 and 3 remain selectable.
                                                    case 0:
                                                        flagPair[1] = true;
                                                        setMessage(0, resourceString(2097238), -1);
                                                        selection = 2;
                                                        difficulty = 10;
                                                        timer = 1000;
                                                        layoutDirty2 = true;
                                                        break;
                                                    case 1:
                                                        betMode = 1;
                                                        // Decision 1 bets raiseAmount on top of the gap. On
                                                        // bonusFlag 1 with raiseLevel below 1, it starts an
                                                        // all-in for both sides instead.
                                                        if (bonusFlag == 1 && raiseLevel < 1) {
                                                            updateBetTotals();
                                                            setMessage(0, resourceString(2097239), -1);
                                                            flagPair[0] = true;
                                                            flagPair[1] = true;
                                                            showResult(2);
                                                            timer = 1000;
                                                            layoutDirty2 = true;
                                                            break;
                                                        }
                                                        // A raise level below 1 gives no amount, so a new
                                                        // one is drawn from a fresh countBonuses(2).
                                                        if (raiseLevel < 1) {
                                                            raiseAmount = betSteps[randomRange(0, countBonuses(2))];
                                                        }
                                                        // The first attempt fixes the raise in
                                                        // cursorIndex, and retries reuse it so a refused
                                                        // bet is not resubmitted with another amount. Both
                                                        // betMode and cursorIndex go back to -1 once the
                                                        // raise is placed.
                                                        if (cursorIndex == -1) {
                                                            cursorIndex = raiseAmount;
                                                        } else {
                                                            raiseAmount = cursorIndex;
                                                        }
                                                        if (!placeBet(2, raiseAmount + betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                        setMessage(0, new StringBuffer().append(resourceString(2097236)).append(" $")
                                                                .append(raiseAmount).append(".").toString(), -1);
                                                        difficulty = 10;
                                                        betMode = -1;
                                                        cursorIndex = -1;
                                                        timer = 1000;
                                                        layoutDirty2 = true;
                                                        break;
                                                    case 3:
                                                        endByFold(2);
                                                        break;
                                                    default:
                                                        // Any other decision pays just the gap. On
                                                        // bonusFlag 1 with raiseLevel below 0, it starts an
                                                        // all-in for both sides instead.
                                                        betMode = 2;
                                                        if (bonusFlag == 1 && raiseLevel < 0) {
                                                            updateBetTotals();
                                                            layoutDirty2 = true;
                                                            betMode = -1;
                                                            flagPair[0] = true;
                                                            flagPair[1] = true;
                                                            showResult(2);
                                                            layoutDirty2 = true;
                                                            timer = 1000;
                                                            setMessage(0, resourceString(2097239), -1);
                                                            break;
                                                        }
                                                        // With the 5 and 10 pair, the turn returns to the
                                                        // player instead of going through showResult.
                                                        if (balance == 5 && lowCashLimit == 10 || lowCashLimit == 5 && balance == 10) {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            layoutDirty2 = true;
                                                            difficulty = 10;
                                                            betMode = -1;
                                                            timer = 1000;
                                                        } else {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            showResult(2);
                                                            betMode = -1;
                                                        }
                                                        lastResult = 2;
                                                        setMessage(0, resourceString(2097237), -1);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 14:
                                    updateShowdown();
                                    break;
                                case 15:
                                    {
                                        // previousState doubles as an entry guard. collectBet
                                        // runs once on entering difficulty 15, and only if a payout has
                                        // already begun.
                                        if (previousState != 15) {
                                            previousState = 15;
                                            if (debugOverlay) {
                                                collectBet();
                                            }
                                        }
                                        chipsLeft = 65;
                                        actionFlags &= ~2;
                                        // The first key or timeout shows the result and starts the
                                        // payout. After that, a key leaves at once, while a
                                        // timeout leaves only once moveTotal has reached 0. Leaving
                                        // returns to afterState and clears the pot and both
                                        // highlights.
                                        if (((keyState & ~lastKeys) != 0 || timer <= 0) && lastEvent <= 0) {
                                            if (bonusArmed && debugOverlay) {
                                                if ((keyState & ~lastKeys) != 0 || timer <= 0 && moveTotal <= 0) {
                                                    clearMessages();
                                                    moveTotal = 0;
                                                    lastCursorA = 0;
                                                    targetY = -1;
                                                    moveCounter = -1;
                                                    difficulty = afterState;
                                                    bonusArmed = false;
                                                    debugOverlay = false;
                                                    break;
                                                }
                                            } else {
                                                if (!debugOverlay) {
                                                    collectBet();
                                                    debugOverlay = true;
                                                } else {
                                                    timer = 2500;
                                                }
                                                bonusArmed = true;
                                            }
                                        }
                                        if (bonusArmed) {
                                            chipsLeft |= 0x400;
                                        } else {
                                            chipsLeft |= 8;
                                        }
                                        if (debugOverlay) {
                                            // Redrawing continues while moveTotal is above 0 or the
                                            // shown figure differs from it.
                                            redrawNeeded = moveTotal > 0 || cursorB != moveTotal;
                                        }
                                        break;
                                    }
                                case 16:
                                    {
                                        nextMode = 0;
                                        // Nothing happens while the timer is above 2000. From 2000
                                        // down, overlay bit 0 stays on until the timer reaches 0
                                        // and the next community cards are dealt.
                                        if (timer <= 2000) {
                                            clearMessages();
                                            if (commonCount < 5) {
                                                actionFlags |= 1;
                                            } else if (timer > 2000) {
                                                timer = 0;
                                            }
                                            chipsLeft = 705;
                                            layoutDirty2 = true;
                                            if (timer == 0) {
                                                actionFlags &= ~1;
                                                if (commonCount < 5) {
                                                    dealExtraCard();
                                                    // With both sides all in there is no betting on the
                                                    // new street. Otherwise flipFlag picks who acts
                                                    // first. After five community cards the hand goes to
                                                    // difficulty 14.
                                                    if (flagPair[0] && flagPair[1]) {
                                                        showResult(1);
                                                    } else if (flipFlag) {
                                                        nextMode = 1;
                                                        difficulty = 10;
                                                        timer = 1000;
                                                    } else {
                                                        nextMode = 2;
                                                        difficulty = 12;
                                                        timer = 1000;
                                                    }
                                                    lastResult = 0;
                                                    break;
                                                }
                                                difficulty = 14;
                                            }
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        // confirmation of the player's all-in
                                        if ((keyState & ~lastKeys) != 0) {
                                            // Either of the two vertical masks toggles
                                            // confirmYes. Confirm with yes goes to difficulty 18
                                            // after 2000. Confirm with no returns to the betting
                                            // menu with the cursor on all-in.
                                            if ((keyState & ~lastKeys & 0x200200) == 0 && (keyState & ~lastKeys & 0x40008) == 0) {
                                                if ((keyState & ~lastKeys & 0x408040) != 0) {
                                                    // The confirm mask includes 0x8000, which opens help
                                                    // at the end of this frame; dirtyFlag2 blocks that.
                                                    // difficulty has already moved to 18 or 10 by then, so
                                                    // the difficulty 17 exclusion there no longer covers this
                                                    // press.
                                                    dirtyFlag2 = true;
                                                    if (confirmYes) {
                                                        difficulty = 18;
                                                        selection = 1;
                                                        timer = 2000;
                                                        chipsLeft = 705;
                                                        layoutDirty2 = true;
                                                        clearDirty();
                                                        break;
                                                    }
                                                    selection = 3;
                                                    flagPair[0] = false;
                                                    difficulty = 10;
                                                    chipsLeft = 705;
                                                    layoutDirty2 = true;
                                                    clearDirty();
                                                    nextMode = 1;
                                                }
                                                break;
                                            }
                                            confirmYes = !confirmYes;
                                        }
                                        break;
                                    }
                                case 18:
                                    {
                                        // Once the wait ends and the opponent is also all in, the
                                        // player's whole stack goes in and betting advances.
                                        // Otherwise the opponent answers in difficulty 12, which sees
                                        // flagPair[0].
                                        if (timer == 0) {
                                            if (flagPair[1]) {
                                                if (!placeBet(1, bonusAmount + lowCashLimit - balance)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                // lowCashLimit, bonusAmount and lastCursorA are then set directly, so
                                                // the pot equals the two bets.
                                                lowCashLimit += bonusAmount;
                                                bonusAmount = 0;
                                                lastCursorA = lowCashLimit + balance;
                                                showResult(1);
                                                break;
                                            }
                                            difficulty = 12;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            renderHud();
                            // In mode 0, soft keys are drawn only on the player's betting turn.
                            if (difficulty == 10) {
                                refreshTip();
                            }
                            break;
                        case 1:
                            {
                                switch (difficulty) {
                                    case 0:
                                        restoreState();
                                        break;
                                    case 1:
                                        updateResultScreen();
                                        break;
                                    case 2:
                                        restartGame();
                                        break;
                                    case 3:
                                        checkRoundEnd();
                                        break;
                                    case 4:
                                        updateDealing();
                                        break;
                                    case 5:
                                        handleOptionKeys();
                                        break;
                                    case 7:
                                        handleRoundInput();
                                        break;
                                    case 8:
                                        {
                                            chipsLeft = 13;
                                            setMessage(0, resourceString(2097215), -1);
                                            showPrompt(2);
                                            difficulty = 9;
                                            selection = defaultMode;
                                            actionCode = -1;
                                            lastCursorA = 0;
                                            break;
                                        }
                                    case 9:
                                        updateBetMenu(10);
                                        break;
                                    case 10:
                                        updateHold();
                                        break;
                                    case 11:
                                        dealInitialCards();
                                        break;
                                    case 12:
                                        handleDecision();
                                        break;
                                    case 13:
                                        hitPlayer();
                                        break;
                                    case 14:
                                        updateDrawPayout();
                                        break;
                                    default:
                                        break;
                                }
                                // chipsLeft bits pick the layers: 1 table (also drawn when
                                // layoutDirty2 is set), 8 message, 4 hand, 0x10 hold marks, 0x40
                                // credits, 0x20 status line. The value 13 sets table, hand and
                                // message.
                                if ((chipsLeft & 1) != 0 || layoutDirty2) {
                                    drawLevel();
                                }
                                if ((chipsLeft & 8) != 0) {
                                    drawBetOptions();
                                }
                                if ((chipsLeft & 4) != 0) {
                                    drawStatus();
                                }
                                if ((chipsLeft & 0x10) != 0) {
                                    drawTableIfChanged();
                                }
                                if ((chipsLeft & 0x40) != 0) {
                                    drawHands();
                                }
                                if ((chipsLeft & 0x20) != 0) {
                                    drawTotals();
                                    // message is emptied after drawing, so each status line is
                                    // drawn once.
                                    message = "";
                                }
                                drawMessages();
                                // bestScore2 is stored after the frame is presented, so the
                                // next frame can tell whether the flags changed. The idle check at
                                // the end relies on this.
                                bestScore2 = chipsLeft;
                                refreshTip();
                                break;
                            }
                        case 2:
                            {
                                switch (difficulty) {
                                    case 0:
                                        restoreState();
                                        break;
                                    case 1:
                                        updateResultScreen();
                                        break;
                                    case 2:
                                        restartGame();
                                        break;
                                    case 3:
                                        updateSelection();
                                        break;
                                    case 4:
                                        updateDeal();
                                        break;
                                    case 5:
                                        handleOptionKeys();
                                        break;
                                    case 8:
                                        {
                                            chipsLeft = 13;
                                            setMessage(0, resourceString(2097215), -1);
                                            difficulty = 9;
                                            selection = defaultMode;
                                            lastCursorA = 0;
                                            break;
                                        }
                                    case 9:
                                        updateBetMenu(10);
                                        break;
                                    case 10:
                                        startDeal();
                                        break;
                                    case 11:
                                        updateBetting();
                                        break;
                                    case 12:
                                        updateSlotResult();
                                        break;
                                    case 13:
                                        {
                                            if ((keyState & ~lastKeys) == 0 && timer > 0 || lastEvent > 0) {
                                                break;
                                            }
                                            clearMessages();
                                            // One opponent level is lost for each bonusCounter
                                            // won above the starting 300, so bonusCounter must
                                            // not be 0. Example: chips 550 with bonusCounter
                                            // 100 and a stage level of 5 gives 2. If fewer than 2
                                            // levels are already gone, the target becomes 3,
                                            // clamped at 0. This only happens on bonusFlag 0.
                                            if (bonusFlag == 0 && (chips - 300) / bonusCounter > levelData[spinCount][13] - currentTarget
                                                    && currentTarget > 0) {
                                                animSlot = (byte) (levelData[spinCount][13] - (chips - 300) / bonusCounter);
                                                frameSlot = currentTarget;
                                                timer = 900;
                                                animFrame2 = 0;
                                                if (animSlot < 0) {
                                                    animSlot = 0;
                                                }
                                                redrawNeeded = true;
                                                debugMode = false;
                                                playSound(4);
                                                bonusArmed = false;
                                                chipsLeft = 1;
                                                difficulty = 5;
                                                afterState = 8;
                                                break;
                                            }
                                            saveGame();
                                            // A stack under 10 ends the match.
                                            if (chips < 10) {
                                                playBeep();
                                                changeState(3, 14);
                                                break;
                                            }
                                            layoutDirty2 = true;
                                            difficulty = 8;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if ((chipsLeft & 1) != 0 || layoutDirty2) {
                                    drawLevel();
                                }
                                if ((chipsLeft & 8) != 0) {
                                    drawBetOptions();
                                }
                                if ((chipsLeft & 4) != 0) {
                                    drawStatus();
                                }
                                if ((chipsLeft & 0x10) != 0) {
                                    if (bestScore2 != chipsLeft) {
                                        if ((bestScore2 != chipsLeft || redrawNeeded) && showHud) {
                                            drawItem(21, (128 - getItemOffset(21)) / 2, 80 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                                        }
                                        drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 80, dealerCount, null);
                                    }
                                }
                                if ((chipsLeft & 0x40) != 0) {
                                    drawTable();
                                }
                                drawMessages();
                                bestScore2 = chipsLeft;
                                refreshTip();
                                break;
                            }
                        default:
                            break;
                    }
                    // Help and pause do not open from help (1), pause (2) or the all-in
                    // confirmation (17), nor in mode 1 from difficulty 7.
                    if (difficulty != 1 && difficulty != 2 && difficulty != 17 && (keyState & ~lastKeys) != 0) {
                        if ((keyState & ~lastKeys & 0x8000) != 0 && difficulty != 1 && (retryCount != 1 || difficulty != 7) && !dirtyFlag2) {
                            saveState();
                        } else if ((keyState & ~lastKeys & 0x10000) != 0 && (retryCount != 1 || difficulty != 7)) {
                            // open the pause menu
                            clearDirty();
                            // Pausing saves chipsLeft, previousState and actionFlags. The resume
                            // block at the top of buttonD 13 puts chipsLeft and the difficulty chain
                            // back. The timer is saved only in mode 0.
                            coinsB = chipsLeft;
                            lastState = previousState;
                            previousState = difficulty;
                            difficulty = 2;
                            dragY = actionFlags;
                            actionFlags = 0;
                            if (retryCount == 0) {
                                savedTimer = timer;
                            }
                        }
                    }
                    if (dirtyFlag2) {
                        dirtyFlag2 = false;
                    }
                    // Idle time builds up only when nothing new was pressed and chipsLeft is
                    // unchanged since the last frame.
                    if (!keyPressed && chipsLeft == bestScore2) {
                        fadeTimer += frameDelta;
                        tickTimers();
                    } else {
                        fadeTimer = 0;
                        if (fadeTarget != -1) {
                            fadeTarget = -1;
                            break;
                        }
                    }
                    return;
                }
            case 14:
                showIntro();
                return;
            case 15:
                // True only on the frame one frameDelta after lastEvent stood at 2000, so sound 5
                // plays once. This relies on frameDelta staying the same between those frames.
                if (lastEvent == 2000 - frameDelta) {
                    playSound(5);
                }
                // Confirm is ignored until lastEvent runs out. The key state is then cleared so
                // the press does not carry into buttonD 2.
                if ((keyState & ~lastKeys & 0x408040) != 0 && lastEvent <= 0) {
                    cleanup();
                    lastE = queueEnd;
                    keyState = 0;
                    lastKeys = 0;
                    frameCounter = 0;
                    changeState(2, 0);
                    return;
                }
                break;
            case 16:
                updateMenu();
                return;
            case 17:
                updateGame();
                return;
            default:
                break;
        }
    }
}
