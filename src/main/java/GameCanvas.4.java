import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game as one state machine over static fields. updateState
 * advances state once per frame. Inside state 13, phase selects the step of the current game mode.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable {
    private static Object[] objectCache;
    private static byte[] stringData;
    private Sound[] sounds = new Sound[8];
    /**
     * keys is the set held this frame and lastKeys the previous frame's set, so keys & ~lastKeys
     * gives the new presses.
     */
    private static int lastKeys;
    private static int keys;
    private static int pendingKeys;
    private static int latchedKeys;
    private static int releasedKeys;
    private static int[] intBuffer = new int[16];
    private static Image[] images = {null, null, null, null};
    private static int focusIndex = -1;
    private static byte modeFlag;
    private static int animationTime = 0;
    private static int animationFrame = 0;
    /**
     * resourceStart to resourceEnd spans 32 ids (1071 - 1040 + 1), matching resourceCount and the
     * 32 entries of charMap.
     */
    private int resourceStart = 1040;
    private int resourceCount = 32;
    private int resourceEnd = 1071;
    private int[] charMap = {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23,
            155, 150, 156, 149, 158, 104, 106, 159, 108, 109};
    private static int currentTrack = -1;
    private static Random random;
    private static String opponentName;
    /**
     * Stays at -1 while state 12 has no loading in progress.
     */
    private static byte loadStep = -1;
    private static boolean resumePending;
    private static byte phase;
    private static byte returnPhase;
    private static byte previousPhase;
    private static byte savedPreviousPhase = -1;
    private static int drawFlags;
    private static int lastDrawFlags;
    private static int savedDrawFlags;
    private static int timer;
    private static int savedTimer;
    private static int idleTime;
    private static int idleState = -1;
    private static int scoreDelta;
    private static byte roundIndex;
    private static byte firstPlayer;
    private static byte currentPlayer;
    private static boolean resultShown;
    private static int pot;
    private static int shownWinnings;
    private static int bonusAmount;
    private static byte animStep;
    private static int highlightA;
    private static int highlightB;
    private static int winnings;
    private static byte opponentLevel;
    private static byte previousLevel;
    private static byte targetLevel;
    private static int stackOne;
    private static int roundOption;
    private static int betOne;
    private static int tableValue;
    private static int dealCount;
    private static int[] cards;
    private static boolean levelAnimDone;
    private static int stackTwo;
    private static int betTwo;
    private static int raiseCount;
    private static int menuOffset = 0;
    private static int menuScroll = 0;
    private static int[] cardSlots;
    /**
     * 11 entries, the size of the mode 1 card arrays.
     */
    private static int[] slotX = new int[11];
    private static int[] slotY = new int[11];
    private static boolean[] heldCards = new boolean[5];
    private static byte altSelection;
    private static byte menuSelection;
    private static int messageCount;
    private static Sprite portraitSprite;
    private static Sprite chipSprite;
    private static String statusText = "";
    private static int helpPage;
    private static byte activeSlot = -1;
    private static int pageCount;
    private static String[] menuLines = new String[3];
    private static boolean redrawAll;
    private static int lastSound = -1;
    private static int[][] stageData;
    private static int gameMode;
    private static int stage;
    private static byte difficulty;
    private static byte unlockedStages;
    private static byte[] stageProgress = new byte[9];
    private static int scrollOffset;
    private static int speed = 1;
    private static int textOffset;
    private static int textWidth;
    private static int firstMark = -1;
    private static int secondMark = -1;
    private static int highlightCard = -1;
    private static int hoverCard = -1;
    private static int moneyPerLevel;
    private static boolean refreshTable;
    private static int menuTimer;
    private static byte chosenStage = 1;
    private static byte menuCursor;
    private static byte initStep;
    private static int introPage = -1;
    private static String menuTitle;
    private static String[] menuItems = new String[3];
    private static int menuItemCount;
    private static boolean storyShown;
    private static Sprite stageSprite;
    private static boolean skipStageRestore;
    private static boolean payoutStarted = false;
    private static int inputDelay;
    /**
     * Entry 0 is set by the player's all-in choice, entry 1 by the opponent's.
     */
    private static boolean[] allInFlags = new boolean[2];
    private static boolean playerStarts = true;
    private static int communityCount;
    private static int betRounds;
    private static int handsWon = 0;
    private static int handsLost = 0;
    private boolean keyConsumed = false;
    private int selectedBet = 0;
    private int aiRaiseAmount = -1;
    private int aiAction = -1;
    private int overlayFlags = 0;
    private int savedOverlayFlags = 0;
    private int screenSize = 128;
    private static byte cardCount;
    private static byte defaultSelection = 1;
    /**
     * Five entries, so portrait placement covers stages 0 to 4 only.
     */
    private int[] portraitOffsetX = {-35, 12, 36, 46, 7};
    private int[] portraitOffsetY = {7, -3, 5, -7, -9};
    private int cheatMode = 0;
    private int cheatStepB = 0;
    private int cheatStepA = 0;
    private static int pausedTime;
    private static byte transitionStep;
    private static boolean confirmChoice;
    private static boolean freePlay;
    private static boolean transitionActive;
    private static int soundVolume;
    private Image bufferImage = null;
    private int bufferState = 0;
    private Graphics graphics;
    private static int frameTime;
    private static int loadTicks;
    private static boolean showBanner;
    private static byte state;
    private boolean aiChecked = false;
    private static int allInState;
    private static int lastBetAction;
    /**
     * Indexed by raise level 0 to 3.
     */
    private int[] betAmounts = {10, 25, 50, 100};
    private static int handRank;
    private static byte[][] aiTable;

    // Advances the current screen state by one frame; (keys & ~lastKeys) holds the keys pressed this frame.
    private void updateState() {
        // Only a positive timer counts down, and it stops at exactly 0 so the timer == 0 tests
        // fire. For example, 30 minus a frameTime of 50 becomes 0, not -20. A negative value, like
        // the -10 set while loading a stage, is never changed here.
        if (timer > 0 && (timer -= frameTime) < 0) {
            timer = 0;
        }
        // inputDelay follows the same rule: a positive value falls by frameTime each frame and is
        // clamped at 0.
        if (inputDelay > 0 && (inputDelay -= frameTime) < 0) {
            inputDelay = 0;
        }
        switch (state) {
            // New match. Mode 0 gives both sides 300 and uses 5-entry arrays. Mode 1 starts
            // stackOne at 0 with 11 slots. Mode 2 allocates only cardSlots and leaves cards as it
            // was.
            case 0:
                {
                    resumePending = false;
                    drawFlags = 0;
                    phase = 0;
                    resetRound();
                    switch (gameMode) {
                        case 0:
                            stackTwo = 300;
                            stackOne = 300;
                            roundOption = 0;
                            opponentLevel = (byte) stageData[stage][13];
                            phase = 8;
                            firstPlayer = 1;
                            currentPlayer = 1;
                            playerStarts = true;
                            cards = new int[5];
                            cardSlots = new int[5];
                            break;
                        case 1:
                            stackTwo = 300;
                            stackOne = 0;
                            opponentLevel = (byte) stageData[stage][13];
                            phase = 8;
                            cards = new int[11];
                            cardSlots = new int[11];
                            break;
                        case 2:
                            stackTwo = 300;
                            stackOne = 0;
                            opponentLevel = (byte) stageData[stage][13];
                            phase = 8;
                            cardSlots = new int[5];
                            break;
                        default:
                            break;
                    }
                    initTable();
                    enableSoftKey(1, true);
                    enableSoftKey(2, true);
                    roundIndex = 0;
                    dealCount = 0;
                    raiseCount = 0;
                    winnings = 0;
                    difficulty = 0;
                    menuSelection = 1;
                    altSelection = 1;
                    startGame();
                    startHand();
                    return;
                }
            case 1:
                {
                    // restore a saved game
                    freeImages();
                    stopAudio();
                    resumePending = false;
                    drawFlags = 0;
                    phase = 0;
                    openPack(34);
                    closePack();
                    byte[] record = readRecord(1);
                    // Byte 0 selects the record layout. In mode 0, bytes 1 to 5 hold stage,
                    // opponentLevel, firstPlayer, difficulty and roundOption, stackOne sits in 6
                    // to 9 and stackTwo in 10 to 13.
                    gameMode = record[0];
                    resetRound();
                    switch (gameMode) {
                        case 0:
                            stage = record[1];
                            opponentLevel = record[2];
                            firstPlayer = record[3];
                            difficulty = record[4];
                            roundOption = record[5];
                            // Four save bytes form a little-endian int. The & 0xff stops Java's
                            // signed bytes from sign-extending. For example, bytes 0x2C, 0x01, 0,
                            // 0 give 300.
                            stackOne = (record[6] & 0xff) + ((record[7] & 0xff) << 8) + ((record[8] & 0xff) << 16)
                                    + ((record[9] & 0xff) << 24);
                            stackTwo = (record[10] & 0xff) + ((record[11] & 0xff) << 8) + ((record[12] & 0xff) << 16)
                                    + ((record[13] & 0xff) << 24);
                            phase = 8;
                            if (firstPlayer == 1) {
                                currentPlayer = 1;
                            } else {
                                currentPlayer = 2;
                            }
                            cards = new int[5];
                            cardSlots = new int[5];
                            break;
                        case 1:
                            stage = record[1];
                            opponentLevel = record[2];
                            difficulty = record[3];
                            // In modes 1 and 2, bytes 1 to 3 hold stage, opponentLevel and
                            // difficulty, and stackTwo sits in 4 to 7. stackOne is left as
                            // resetRound set it.
                            stackTwo = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            phase = 8;
                            cards = new int[11];
                            cardSlots = new int[11];
                            break;
                        case 2:
                            stage = record[1];
                            opponentLevel = record[2];
                            difficulty = record[3];
                            stackTwo = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            phase = 8;
                            cardSlots = new int[5];
                            break;
                        default:
                            break;
                    }
                    initTable();
                    enableSoftKey(1, true);
                    enableSoftKey(2, true);
                    // chosenStage is one-based; stage is zero-based.
                    chosenStage = (byte) (stage + 1);
                    roundIndex = 0;
                    dealCount = 0;
                    raiseCount = 0;
                    winnings = 0;
                    menuSelection = 1;
                    altSelection = 1;
                    startGame();
                    return;
                }
            case 2:
                setProgress(0);
                state = 12;
                break;
            case 3:
                {
                    loadTicks = 0;
                    switch (initStep) {
                        case 0:
                            freeImages();
                            releaseGame();
                            clearKeys();
                            stopAllSounds();
                            setProgress(0);
                            if (!skipStageRestore) {
                                // In free play, chosenStage becomes the first index whose byte in
                                // record 3 is 0, capped at unlockedStages; a result of 0 becomes
                                // 1. For example, bytes {4, 2, 0, ...} with 5 stages unlocked give
                                // 2.
                                if (freePlay && recordExists(3)) {
                                    byte[] record = readRecord(3);
                                    for (int index = 0; index < 9; index++) {
                                        if (index >= unlockedStages) {
                                            chosenStage = unlockedStages;
                                            break;
                                        }
                                        if (record[index] == 0) {
                                            chosenStage = (byte) index;
                                            break;
                                        }
                                    }
                                    if (chosenStage == 0) {
                                        chosenStage = 1;
                                    }
                                } else if (!freePlay && recordExists(1)) {
                                    byte[] record = readRecord(1);
                                    // Byte 1 of record 1 holds the zero-based stage.
                                    chosenStage = (byte) (record[1] + 1);
                                }
                            }
                            skipStageRestore = false;
                            break;
                        case 1:
                            setProgress(1);
                            openPack(34);
                            closePack();
                            break;
                        case 3:
                            setProgress(2);
                            loadTables(1);
                            break;
                        case 4:
                            setProgress(3);
                            loadTables(2);
                            break;
                        case 5:
                            setProgress(5);
                            loadGraphics(1);
                            break;
                        case 6:
                            transitionActive = false;
                            pausedTime = -1;
                            state = 5;
                            initStep = 0;
                            transitionStep = 0;
                            drawTransition();
                            break;
                        default:
                            break;
                    }
                    // Step 6 switches to state 5 and resets initStep to 0. Skipping the increment
                    // keeps the next pass through state 3 starting at step 0. Step 2 has no case
                    // and only advances the counter.
                    if (state != 5) {
                        initStep++;
                    }
                    return;
                }
            case 4:
                {
                    // stage selection
                    if (!freePlay && chosenStage != 1 && stageProgress[chosenStage - 2] <= 0) {
                        layoutText(getString(2097178));
                        graphics.setClip(0, 0, 128, 128);
                        drawText(getString(2097178), 64, 59, 0);
                    }
                    if ((keys & ~lastKeys) != 0) {
                        boolean keyHandled = true;
                        if ((keys & ~lastKeys & 0x80020) != 0) {
                            // menuCursor briefly holds the old stage. When the wrap lands on the
                            // same stage, as with one unlocked stage, no animation plays.
                            menuCursor = chosenStage;
                            if (--chosenStage <= 0) {
                                chosenStage = unlockedStages;
                            }
                            if (menuCursor != chosenStage) {
                                // Each stage owns three animations starting at (chosenStage - 1) *
                                // 3. Moving this way plays the one at +2; moving the other way
                                // plays the first.
                                stageSprite.setAnimation(2 + (chosenStage - 1) * 3);
                                state = 5;
                            }
                        } else if ((keys & ~lastKeys & 0x100080) != 0) {
                            menuCursor = chosenStage;
                            if (++chosenStage > unlockedStages) {
                                chosenStage = 1;
                            }
                            if (menuCursor != chosenStage) {
                                stageSprite.setAnimation((chosenStage - 1) * 3);
                                state = 5;
                            }
                        } else if ((keys & ~lastKeys & 0x408040) != 0) {
                            // Confirm on a locked stage changes nothing, but it still plays the
                            // key sound below.
                            if (freePlay || chosenStage == 1 || stageProgress[chosenStage - 2] > 0) {
                                confirmSelection();
                                if (!freePlay) {
                                    if (recordExists(1)) {
                                        byte[] record = readRecord(1);
                                        // If the saved match is on this stage, it resumes through
                                        // changeState(3, 1). Any other stage goes to state 8.
                                        if (record[1] == chosenStage - 1) {
                                            changeState(3, 1);
                                        } else {
                                            state = 8;
                                        }
                                    } else {
                                        state = 8;
                                    }
                                } else {
                                    loadStep = 0;
                                    state = 6;
                                }
                                menuCursor = 0;
                                clearKeys();
                                break;
                            }
                        } else {
                            // Leaving saves with saveGame(false) and returns to state 2.
                            if ((keys & ~lastKeys & 0x10000) != 0) {
                                stopAudio();
                                stopAudio();
                                playSound(7);
                                releasePack(34);
                                closePack();
                                saveGame(false);
                                changeState(2, 0);
                                clearKeys();
                                break;
                            }
                            keyHandled = false;
                        }
                        if (keyHandled) {
                            playSound(7);
                            break;
                        }
                    } else if (stageSprite == null || stageSprite.isFinished()) {
                        drawStageSelect(chosenStage - 1);
                    }
                    return;
                }
            case 5:
                {
                    // Plays the stage change animation and returns to selection once it has
                    // finished.
                    stageSprite.update(false);
                    Sprite.setShared(null);
                    if (stageSprite.isFinished()) {
                        state = 4;
                    }
                    drawTransition();
                    return;
                }
            case 6:
                {
                    // Steps 0, 2, 4 and 5 have no case; they only show progress and advance.
                    switch (loadStep) {
                        case 1:
                            {
                                loadGraphics(2);
                                stage = (byte) (chosenStage - 1);
                                openHelp();
                                boolean firstAttempt = true;
                                if (stage > 0) {
                                    // previousLevel is 0 if this stage already has progress. On a
                                    // first attempt (the stage before has progress and this one
                                    // has none, or any stage 0 without progress) it is
                                    // stageProgress[8]. Otherwise it is the stage's field 13.
                                    firstAttempt = stageProgress[stage] == 0 && stageProgress[stage - 1] > 0;
                                }
                                if (stageProgress[stage] > 0) {
                                    previousLevel = 0;
                                } else if (firstAttempt) {
                                    previousLevel = stageProgress[8];
                                } else {
                                    previousLevel = (byte) stageData[stage][13];
                                }
                                // -10 is negative, so the countdown at the top of the method
                                // leaves it alone.
                                timer = -10;
                                if (previousLevel < stageData[stage][13]) {
                                    showMessage(0, getString(2097176), -1);
                                } else {
                                    showMessage(0, getString(2097177), -1);
                                }
                                loadStep = 2;
                                break;
                            }
                        case 3:
                            loadStageImage(stage, 6);
                            break;
                        // Returns before the progress update, leaving loadStep at 6. drawFlags 513
                        // is bits 0x200 and 1.
                        case 6:
                            opponentLevel = (byte) stageData[stage][13];
                            state = 7;
                            drawFlags = 513;
                            redrawAll = true;
                            savedDrawFlags = 0;
                            previousPhase = 3;
                            playSound(3);
                            return;
                        default:
                            break;
                    }
                    setProgress(loadStep);
                    loadStep++;
                    return;
                }
            case 7:
                updateHelp();
                renderGame();
                return;
            case 8:
                {
                    stage = (byte) (chosenStage - 1);
                    switch (initStep) {
                        case 1:
                            setMusic(Integer.MAX_VALUE);
                            break;
                        case 2:
                            loadStageImage(stage, 4);
                            break;
                        case 3:
                            loadStageImage(stage, 1);
                            break;
                        case 4:
                            loadStageImage(stage, 2);
                            // portraitOffsetX and portraitOffsetY hold five entries, so this step
                            // needs stage 0 to 4. X is field 4, plus the width left beside the
                            // image from field 0, plus the offset. For stage 0 with field 4 at 10
                            // and an 80-wide image, that is 10 + 48 - 35 = 23.
                            portraitSprite.setPosition(stageData[stage][4] + (128 - getImage(stageData[stage][0]).getWidth())
                                    + portraitOffsetX[stage], stageData[stage][5] + portraitOffsetY[stage]);
                            break;
                        default:
                            break;
                    }
                    // Steps run while initStep goes from 0 to 6, one per frame, and the frame that
                    // raises it to 7 finishes, seven frames in all. Steps 0, 5 and 6 only show
                    // progress.
                    if (++initStep <= 6) {
                        setProgress(initStep - 1);
                        break;
                    }
                    initStep = 0;
                    // introPage is 0 for a stage with no progress yet and 2 otherwise; state 9
                    // sends both to state 10.
                    if (stageProgress[stage] == 0) {
                        introPage = 0;
                    } else {
                        introPage = 2;
                    }
                    state = 9;
                    storyShown = false;
                    drawBackground();
                    playSound(3);
                    return;
                }
            case 9:
                {
                    if ((keys & ~lastKeys & 0x10000) != 0 || (keys & ~lastKeys & 0x408040) != 0
                            || (keys & ~lastKeys & 0x40008) != 0 || (keys & ~lastKeys & 0x200200) != 0) {
                        // Before the story text is shown, back quits and confirm shows it. The two
                        // vertical masks only redraw.
                        if (!storyShown) {
                            if ((keys & ~lastKeys & 0x10000) != 0) {
                                quitToMenu();
                                break;
                            }
                            if ((keys & ~lastKeys & 0x408040) != 0) {
                                storyShown = true;
                                drawBackground();
                                drawStoryText();
                            }
                            break;
                        }
                        // Back and confirm act only when advanceStoryText returns false.
                        if (!advanceStoryText()) {
                            if ((keys & ~lastKeys & 0x10000) != 0) {
                                quitToMenu();
                                break;
                            }
                            if ((keys & ~lastKeys & 0x408040) != 0) {
                                switch (introPage) {
                                    case 0:
                                        state = 10;
                                        return;
                                    case 2:
                                        state = 10;
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                        drawBackground();
                        drawStoryText();
                    }
                    drawBackground();
                    if (storyShown) {
                        drawStoryText();
                    }
                    return;
                }
            case 10:
                {
                    boolean firstCleared = stageProgress[0] > 0;
                    // unlockedStages >> 1 picks the middle entry; with 9 unlocked it reads entry
                    // 4.
                    boolean middleCleared = stageProgress[unlockedStages >> 1] > 0;
                    menuTitle = getString(2097189);
                    introPage = 2;
                    menuItems[0] = getString(2097185);
                    // menuItemCount counts the unlocked entries. Locked entries keep a label, but
                    // the cursor wraps only within 0 to menuItemCount - 1.
                    menuItemCount = 1;
                    if (firstCleared) {
                        menuItems[1] = getString(2097186);
                        menuItemCount++;
                    } else {
                        menuItems[1] = getString(2097188);
                    }
                    if (middleCleared) {
                        menuItems[2] = getString(2097187);
                        menuItemCount++;
                    } else {
                        menuItems[2] = getString(2097188);
                    }
                    drawBackground();
                    drawMenu();
                    state = 11;
                    return;
                }
            case 11:
                {
                    if ((keys & ~lastKeys) != 0) {
                        if ((keys & ~lastKeys & 0x10000) != 0) {
                            quitToMenu();
                            break;
                        }
                        if ((keys & ~lastKeys & 0x200200) != 0) {
                            menuCursor = (byte) ((menuCursor + 1) % menuItemCount);
                        } else if ((keys & ~lastKeys & 0x40008) != 0) {
                            // Adding menuItemCount - 1 steps back without a negative remainder:
                            // cursor 0 of 3 becomes 2.
                            menuCursor = (byte) ((menuCursor + (menuItemCount - 1)) % menuItemCount);
                        } else if ((keys & ~lastKeys & 0x408040) != 0) {
                            stopAudio();
                            stopAudio();
                            // The cursor position becomes gameMode directly, so the entries must
                            // stay in mode order 0, 1, 2.
                            gameMode = menuCursor;
                            saveGame(true);
                            changeState(3, 0);
                            break;
                        }
                    }
                    drawBackground();
                    drawMenu();
                    return;
                }
            case 12:
                {
                    // loading of the table, one step per frame
                    switch (loadStep) {
                        case -1:
                        case 7:
                        case 10:
                            break;
                        case 0:
                            activeSlot = -1;
                            resetRound();
                            // Mode 2 allocates no cards array, so none are dealt into it.
                            if (gameMode != 2) {
                                for (int index = 0; index < 5; index++) {
                                    cards[index] = drawCard();
                                }
                            }
                            stopAllSounds();
                            break;
                        case 1:
                            // Each step replaces aiTable, so the table set at step 5 is the one in
                            // place when loading ends.
                            aiTable = null;
                            aiTable = aiTableEarly;
                            loadStageImage(stage, 1);
                            break;
                        case 2:
                            aiTable = null;
                            aiTable = aiTableMid;
                            loadStageImage(stage, 2);
                            break;
                        case 3:
                            aiTable = null;
                            aiTable = aiTableMid;
                            loadStageImage(stage, 4);
                            break;
                        case 4:
                            aiTable = null;
                            aiTable = aiTableLate;
                            loadStageImage(stage, 8);
                            break;
                        case 5:
                            aiTable = null;
                            aiTable = aiTableLate;
                            loadStageImage(stage, 16);
                            break;
                        case 6:
                            openPack(34);
                            loadGraphics(2);
                            openPack(5);
                            closePack();
                            break;
                        case 8:
                            chipSprite = new Sprite(5, 10, false);
                            chipSprite.setAnimation(0);
                            chipSprite.setLooping(true);
                            chipSprite.setPosition(64, 100);
                            break;
                        case 9:
                            // The font pack is opened and loaded only while BitmapFont.fonts[19]
                            // is null.
                            if (BitmapFont.fonts[19] == null) {
                                openPack(7);
                                closePack();
                                BitmapFont.load(packData(7), 30);
                                releasePack(7);
                                closePack();
                                break;
                            }
                            closePack();
                            break;
                        case 11:
                            setMusic(stageData[stage][19]);
                            // Dropping images[2] before System.gc() lets its memory be reclaimed
                            // before play begins.
                            images[2] = null;
                            System.gc();
                            break;
                        // Reached when loadStep is 12, after every numbered step has run once;
                        // control passes to state 13.
                        default:
                            state = 13;
                            loadStep = -2;
                            opponentName = getString(stageData[stage][21]);
                            break;
                    }
                    // loadStep -1 is the resting value. Case -1 moves it to 0 and reports progress
                    // 0. The last step sets -2, so this increment lands back on -1 without a
                    // progress update. Progress is the new step halved, so finishing step 11
                    // reports 6.
                    if (++loadStep != -1) {
                        setProgress(loadStep >> 1);
                    }
                    return;
                }
            case 13:
                {
                    redrawAll = false;
                    // keyPressed is read before any handler clears the keys, for the idle check at
                    // the end of the frame.
                    boolean keyPressed = (keys & ~lastKeys) != 0;
                    // The help test reads phase before the restore overwrites it. If it was 1,
                    // help is reopened once the saved flags and phases are back.
                    if (resumePending) {
                        clearKeys();
                        resumePending = false;
                        boolean reopenHelp = false;
                        if (phase == 1) {
                            reopenHelp = true;
                        }
                        drawFlags = savedDrawFlags;
                        phase = previousPhase;
                        previousPhase = savedPreviousPhase;
                        if (reopenHelp) {
                            openHelp();
                            redrawAll = true;
                        }
                        refreshTable = true;
                        redrawAll = true;
                    }
                    // key sequence that toggles the cheat modes
                    if ((keys & ~lastKeys) != 0) {
                        // Any press that matches the next step of either sequence breaks out of
                        // the state switch. That frame then runs no game logic, drawing, pause
                        // handling or idle counting. Both sequences start with bit 4 and then
                        // 0x400. They split on whether 0x10 or 0x100 comes third.
                        if ((cheatStepA == 0 || cheatStepB == 0) && (keys & ~lastKeys & 4) != 0) {
                            if (cheatStepA == 0) {
                                cheatStepA++;
                            }
                            if (cheatStepB == 0) {
                                cheatStepB++;
                            }
                            break;
                        }
                        if ((cheatStepA == 1 || cheatStepB == 1) && (keys & ~lastKeys & 0x400) != 0) {
                            if (cheatStepA == 1) {
                                cheatStepA++;
                            }
                            if (cheatStepB == 1) {
                                cheatStepB++;
                            }
                            break;
                        }
                        // Taking one branch zeroes the other counter, so at most one sequence can
                        // still complete.
                        if (cheatStepA == 2 && (keys & ~lastKeys & 0x10) != 0
                                || cheatStepB == 2 && (keys & ~lastKeys & 0x100) != 0) {
                            if (cheatStepA == 2 && (keys & ~lastKeys & 0x10) != 0) {
                                cheatStepA++;
                                cheatStepB = 0;
                            }
                            if (cheatStepB == 2 && (keys & ~lastKeys & 0x100) != 0) {
                                cheatStepB++;
                                cheatStepA = 0;
                            }
                            break;
                        }
                        if (cheatStepA == 3 && (keys & ~lastKeys & 0x100) != 0
                                || cheatStepB == 3 && (keys & ~lastKeys & 0x10) != 0) {
                            if (cheatStepA == 3 && (keys & ~lastKeys & 0x100) != 0) {
                                cheatStepA++;
                                cheatStepB = 0;
                            }
                            if (cheatStepB == 3 && (keys & ~lastKeys & 0x10) != 0) {
                                cheatStepB++;
                                cheatStepA = 0;
                            }
                            // The 0x10-then-0x100 order toggles cheatMode between 0 and 1. The
                            // reverse order toggles it between 0 and 2, and switching mode 2 off
                            // returns at once.
                            if (cheatStepA == 4) {
                                cheatStepA = 0;
                                cheatStepB = 0;
                                if (cheatMode == 1) {
                                    cheatMode = 0;
                                } else {
                                    cheatMode = 1;
                                }
                            }
                            if (cheatStepB == 4) {
                                cheatStepB = 0;
                                cheatStepA = 0;
                                if (cheatMode == 2) {
                                    cheatMode = 0;
                                    return;
                                }
                                cheatMode = 2;
                            }
                            break;
                        }
                        // A press that fits neither sequence restarts both from step 0.
                        cheatStepA = 0;
                        cheatStepB = 0;
                    }
                    System.out.println(new StringBuffer().append("cheatcode::").append(cheatMode).toString());
                    switch (gameMode) {
                        case 0:
                            switch (phase) {
                                case 0:
                                    updateDealing();
                                    break;
                                case 1:
                                    updateHelp();
                                    break;
                                case 2:
                                    updatePause();
                                    break;
                                case 3:
                                    updateAnte();
                                    break;
                                case 4:
                                    updateDeal();
                                    break;
                                case 5:
                                    {
                                        updateLevelAnimation();
                                        if ((keys & ~lastKeys & 0x408040) != 0) {
                                            if (opponentLevel != targetLevel) {
                                                redrawAll = true;
                                            }
                                            opponentLevel = targetLevel;
                                            // Zeroing keys, lastKeys and releasedKeys stops this
                                            // confirm from being seen again next frame; latched
                                            // keys move into pendingKeys.
                                            pendingKeys = latchedKeys;
                                            keys = 0;
                                            lastKeys = 0;
                                            releasedKeys = 0;
                                            enableSoftKey(2, true);
                                            enableSoftKey(1, true);
                                            drawFlags = 1;
                                            lastDrawFlags = 0;
                                            roundIndex = 0;
                                            phase = 8;
                                            // An opponent level of 0 ends the match as a win.
                                            if (opponentLevel == 0) {
                                                endMatch();
                                                recordVictory();
                                                loadGraphics(1);
                                                changeState(3, 16);
                                                break;
                                            }
                                            startHand();
                                            showLevel();
                                        }
                                        break;
                                    }
                                case 6:
                                    updateShowdown();
                                    break;
                                case 7:
                                    updateShowdown();
                                    break;
                                case 8:
                                    updateNewHand();
                                    break;
                                case 9:
                                    {
                                        menuSelection = 1;
                                        // firstPlayer 2 gives the opponent the first turn after
                                        // 2000. A previousPhase of 4 is cleared on the way.
                                        if (previousPhase == 4) {
                                            if (firstPlayer == 2) {
                                                timer = 2000;
                                                phase = 12;
                                            } else {
                                                phase = 10;
                                            }
                                            previousPhase = 0;
                                            break;
                                        }
                                        if (firstPlayer == 2) {
                                            timer = 2000;
                                            phase = 12;
                                            break;
                                        }
                                        phase = 10;
                                        break;
                                    }
                                case 10:
                                    {
                                        // player's betting turn
                                        if (timer == 0) {
                                            currentPlayer = 1;
                                            drawFlags = 705;
                                            if (currentPlayer == 1) {
                                                int betAmount = -1;
                                                // betGap is betOne minus betTwo. A call passes it
                                                // unchanged and a bet passes the chosen amount plus
                                                // it. So betOne 20, betTwo 10 and a bet of 25 call
                                                // placeBet(1, 35).
                                                int betGap = betOne - betTwo;
                                                boolean callChosen = false;
                                                boolean foldChosen = false;
                                                animateBetMenu();
                                                // Menu entries: 1 call, 2 fold, 3 all-in, and 4 to 7
                                                // bets of 10, 25, 50 and 100. A nonzero selectedBet
                                                // left from an earlier frame skips the menu and goes
                                                // straight to placing that bet.
                                                if (selectedBet == 0) {
                                                    if (allInFlags[1]) {
                                                        // With the opponent all in, only entries 2 and 3 are
                                                        // offered, and any direction key swaps between them.
                                                        if ((keys & ~lastKeys & 0x40008) != 0 || (keys & ~lastKeys & 0x200200) != 0
                                                                || (keys & ~lastKeys & 0x80020) != 0
                                                                || (keys & ~lastKeys & 0x100080) != 0) {
                                                            if (menuSelection == 2) {
                                                                menuSelection = 3;
                                                            } else {
                                                                menuSelection = 2;
                                                            }
                                                        }
                                                    } else {
                                                        // These two masks step through entries 1 to 7 and
                                                        // wrap at both ends.
                                                        if ((keys & ~lastKeys & 0x80020) != 0) {
                                                            if (menuSelection == 1) {
                                                                menuSelection = 7;
                                                            } else {
                                                                menuSelection--;
                                                            }
                                                        }
                                                        if ((keys & ~lastKeys & 0x100080) != 0) {
                                                            if (menuSelection == 7) {
                                                                menuSelection = 1;
                                                            } else {
                                                                menuSelection++;
                                                            }
                                                        }
                                                        // The menu is laid out as rows 1–3 and 4–6 with 7
                                                        // below them. This mask moves row 1–3 to 7, row 4–6
                                                        // to the entry above, and 7 to 5.
                                                        if ((keys & ~lastKeys & 0x40008) != 0) {
                                                            if (menuSelection >= 1 && menuSelection <= 3) {
                                                                menuSelection = 7;
                                                            } else if (menuSelection >= 4 && menuSelection <= 6) {
                                                                menuSelection -= 3;
                                                            } else if (menuSelection == 7) {
                                                                menuSelection = 5;
                                                            }
                                                        }
                                                        // This mask moves row 1–3 to the entry below, row
                                                        // 4–6 to 7, and 7 to 2.
                                                        if ((keys & ~lastKeys & 0x200200) != 0) {
                                                            if (menuSelection >= 1 && menuSelection <= 3) {
                                                                menuSelection += 3;
                                                            } else if (menuSelection >= 4 && menuSelection <= 6) {
                                                                menuSelection = 7;
                                                            } else {
                                                                menuSelection = 2;
                                                            }
                                                        }
                                                    }
                                                    // This confirm mask leaves out the 0x8000 bit that
                                                    // the 0x408040 test elsewhere includes. 0x8000 opens
                                                    // help at the end of the frame.
                                                    if ((keys & ~lastKeys & 0x400040) != 0) {
                                                        playSelectSound();
                                                        switch (menuSelection) {
                                                            case 1:
                                                                callChosen = true;
                                                                break;
                                                            case 2:
                                                                foldChosen = true;
                                                                break;
                                                            case 3:
                                                                allInFlags[0] = true;
                                                                break;
                                                            case 4:
                                                                betAmount = 10;
                                                                selectedBet = 10;
                                                                break;
                                                            case 5:
                                                                betAmount = 25;
                                                                selectedBet = 25;
                                                                break;
                                                            case 6:
                                                                betAmount = 50;
                                                                selectedBet = 50;
                                                                break;
                                                            case 7:
                                                                betAmount = 100;
                                                                selectedBet = 100;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if ((keys & ~lastKeys & 0x400040) != 0) {
                                                        lastDrawFlags &= ~0x80;
                                                    } else {
                                                        drawFlags &= ~1;
                                                    }
                                                }
                                                if (callChosen && !allInFlags[1]) {
                                                    menuSelection = 1;
                                                    playSelectSound();
                                                    if (betTwo >= betOne) {
                                                        if (lastBetAction != 2) {
                                                            phase = 12;
                                                            timer = 1000;
                                                            clearKeys();
                                                        } else {
                                                            advanceBetting(1);
                                                        }
                                                        lastBetAction = 1;
                                                        currentPlayer = 2;
                                                        redrawAll = true;
                                                    } else {
                                                        if (betTwo < betOne) {
                                                            currentPlayer = 2;
                                                        }
                                                        // When the two bets are 5 and 10, in either order,
                                                        // the turn goes straight to the opponent after 1000
                                                        // instead of through advanceBetting.
                                                        if (betTwo == 5 && betOne == 10 || betOne == 5 && betTwo == 10) {
                                                            currentPlayer = 2;
                                                            phase = 12;
                                                            clearKeys();
                                                            timer = 1000;
                                                        } else {
                                                            advanceBetting(1);
                                                        }
                                                        // If placeBet refuses, the phase stays at 10 with a
                                                        // 3000 wait, and betRounds is not counted.
                                                        if (!placeBet(1, betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                    }
                                                    betRounds++;
                                                    playSound(7);
                                                }
                                                if (foldChosen) {
                                                    menuSelection = 1;
                                                    fold(1);
                                                }
                                                if (betAmount != -1 && !allInFlags[1] || selectedBet != 0 && !allInFlags[1]) {
                                                    if (betAmount == -1) {
                                                        betAmount = selectedBet;
                                                    }
                                                    if (!placeBet(1, betAmount + betGap)) {
                                                        currentPlayer = 2;
                                                        drawFlags &= ~0x80;
                                                        clearKeys();
                                                        timer = 2000;
                                                        break;
                                                    }
                                                    menuSelection = 1;
                                                    selectedBet = 0;
                                                    timer = 1000;
                                                    currentPlayer = 2;
                                                    phase = 12;
                                                    clearKeys();
                                                    betRounds++;
                                                }
                                                // An all-in choice is dropped when the opponent's
                                                // stack is empty and it is not itself all in.
                                                // Otherwise it waits in phase 17 for confirmation,
                                                // which starts at no.
                                                if (allInFlags[0]) {
                                                    if (stackTwo <= 0 && !allInFlags[1]) {
                                                        allInFlags[0] = false;
                                                    } else {
                                                        currentPlayer = 2;
                                                        timer = 2000;
                                                        phase = 17;
                                                        confirmChoice = false;
                                                        clearKeys();
                                                        betRounds++;
                                                    }
                                                }
                                            }
                                            // Presses made while a wait is running are discarded
                                            // so they do not act when it ends.
                                            if (timer > 0) {
                                                clearKeys();
                                            }
                                        }
                                        break;
                                    }
                                case 11:
                                    updateResult();
                                    break;
                                case 12:
                                    {
                                        // opponent's betting turn
                                        if (timer == 0) {
                                            drawFlags = 581;
                                            lastDrawFlags = 581;
                                            int betGap = betTwo - betOne;
                                            int strength = evaluateHand(2, false);
                                            // street counts the known cards: 2 plus the community
                                            // cards. Streets 3 and 4 have no case and keep the
                                            // previous handRank.
                                            int street = 2 + communityCount;
                                            switch (street) {
                                                case 2:
                                                    {
                                                        // On the first street, equal ranks give bucket 0.
                                                        // Two ranks on the same side of 8 give bucket 1, and
                                                        // mixed ranks give bucket 3. Bucket 2 is never set
                                                        // here. handRank picks the row of aiTable.
                                                        int rankA = cardRank(cards[0]);
                                                        int rankB = cardRank(cards[1]);
                                                        if (rankA == rankB) {
                                                            handRank = 0;
                                                            break;
                                                        }
                                                        if (rankA < 8 && rankB < 8) {
                                                            handRank = 1;
                                                            break;
                                                        }
                                                        if (rankA >= 8 && rankB >= 8) {
                                                            handRank = 1;
                                                            break;
                                                        }
                                                        handRank = 3;
                                                        break;
                                                    }
                                                case 5:
                                                    // evaluateHand scores of at least 1000000, and on
                                                    // street 7 at least 4000000, move the hand to a
                                                    // higher bucket. The buckets are 4–5, 6–7 and 8–10.
                                                    if (strength >= 1000000) {
                                                        handRank = 5;
                                                        break;
                                                    }
                                                    handRank = 4;
                                                    break;
                                                case 6:
                                                    if (strength >= 1000000) {
                                                        handRank = 7;
                                                        break;
                                                    }
                                                    handRank = 6;
                                                    break;
                                                case 7:
                                                    if (strength >= 4000000) {
                                                        handRank = 10;
                                                        break;
                                                    }
                                                    if (strength >= 1000000) {
                                                        handRank = 9;
                                                        break;
                                                    }
                                                    handRank = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int raiseLevel = aiBetLevel(2);
                                            // On the first street, a row whose column 1 is under
                                            // 50 caps the raise level at 2.
                                            if (street == 2 && raiseLevel > 2 && aiTable[handRank][1] < 50) {
                                                raiseLevel = 2;
                                            }
                                            // raiseLevel is the highest betAmounts index allowed,
                                            // so it must not exceed 3. A negative level gives no
                                            // raise.
                                            int raiseAmount = raiseLevel >= 0 ? betAmounts[randomInt(0, raiseLevel)] : 0;
                                            if (allInFlags[0]) {
                                                // aiAction 3 records that the opponent has chosen to
                                                // call the all-in. If placeBet refuses and the turn
                                                // is retried after the 3000 wait, the decision is
                                                // not rolled again, so a call cannot turn into a
                                                // fold.
                                                if (aiDecision() == 3 && aiAction != 3) {
                                                    fold(2);
                                                    break;
                                                }
                                                aiAction = 3;
                                                allInFlags[1] = true;
                                                if (!placeBet(2, betTwo + stackTwo - betOne)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                if (allInState == 2) {
                                                    allInState = 0;
                                                } else {
                                                    // The opponent's bet is cut down to the player's,
                                                    // and the excess goes back to its stack. For
                                                    // example, betTwo 300 against betOne 120 returns 180
                                                    // and leaves both bets at 120.
                                                    stackTwo = stackTwo + betTwo - betOne;
                                                    betTwo = betOne;
                                                    showMessage(0, getString(2097238), -1);
                                                    pot = betOne + betTwo;
                                                }
                                                aiAction = -1;
                                                advanceBetting(2);
                                                refreshTable = true;
                                                break;
                                            }
                                            // With equal bets the opponent either raises or
                                            // checks. A check hands the turn back unless the
                                            // player has just checked (lastBetAction 1) or
                                            // aiChecked is set; in that case betting advances.
                                            if (betOne == betTwo) {
                                                if (raiseLevel > 0 && aiDecision() == 1) {
                                                    if (!placeBet(2, raiseAmount + betGap)) {
                                                        timer = 3000;
                                                        break;
                                                    }
                                                    showMessage(0, new StringBuffer().append(getString(2097236)).append(" $")
                                                            .append(raiseAmount).append(".").toString(), -1);
                                                    phase = 10;
                                                    timer = 1000;
                                                    refreshTable = true;
                                                    break;
                                                }
                                                if (lastBetAction != 1 && !aiChecked) {
                                                    phase = 10;
                                                    refreshTable = true;
                                                    timer = 1000;
                                                } else {
                                                    advanceBetting(2);
                                                }
                                                if (!placeBet(2, betGap)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                showMessage(0, getString(2097234), -1);
                                                lastBetAction = 2;
                                                refreshTable = true;
                                                break;
                                            }
                                            if (betTwo > betOne) {
                                                int decision = aiDecision();
                                                // A decision of 0 is replaced by a random 1 or 2
                                                // when the gap exceeds stackOne.
                                                if (decision == 0 && betTwo - betOne > stackOne) {
                                                    decision = randomInt(0, 2) == 0 ? 1 : 2;
                                                }
                                                // A remembered aiAction overrides the fresh
                                                // decision, so a retry after a refused placeBet
                                                // repeats the earlier choice.
                                                if (aiAction == 1) {
                                                    decision = 1;
                                                } else if (aiAction == 2) {
                                                    decision = 2;
                                                }
                                                switch (decision) {
                                                    // Decision 0 puts the opponent all in and parks the
                                                    // player's cursor on entry 2. With allInFlags[1]
                                                    // set, only entries 2 and 3 remain selectable.
                                                    case 0:
                                                        allInFlags[1] = true;
                                                        showMessage(0, getString(2097238), -1);
                                                        menuSelection = 2;
                                                        phase = 10;
                                                        timer = 1000;
                                                        refreshTable = true;
                                                        break;
                                                    case 1:
                                                        aiAction = 1;
                                                        // Decision 1 bets raiseAmount on top of the gap. On
                                                        // difficulty 1 with raiseLevel below 1, it starts an
                                                        // all-in for both sides instead.
                                                        if (difficulty == 1 && raiseLevel < 1) {
                                                            startAllIn();
                                                            showMessage(0, getString(2097239), -1);
                                                            allInFlags[0] = true;
                                                            allInFlags[1] = true;
                                                            advanceBetting(2);
                                                            timer = 1000;
                                                            refreshTable = true;
                                                            break;
                                                        }
                                                        // A raise level below 1 gives no amount, so a new
                                                        // one is drawn from a fresh aiBetLevel(2).
                                                        if (raiseLevel < 1) {
                                                            raiseAmount = betAmounts[randomInt(0, aiBetLevel(2))];
                                                        }
                                                        // The first attempt fixes the raise in
                                                        // aiRaiseAmount, and retries reuse it so a refused
                                                        // bet is not resubmitted with another amount. Both
                                                        // aiAction and aiRaiseAmount go back to -1 once the
                                                        // raise is placed.
                                                        if (aiRaiseAmount == -1) {
                                                            aiRaiseAmount = raiseAmount;
                                                        } else {
                                                            raiseAmount = aiRaiseAmount;
                                                        }
                                                        if (!placeBet(2, raiseAmount + betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                        showMessage(0, new StringBuffer().append(getString(2097236)).append(" $")
                                                                .append(raiseAmount).append(".").toString(), -1);
                                                        phase = 10;
                                                        aiAction = -1;
                                                        aiRaiseAmount = -1;
                                                        timer = 1000;
                                                        refreshTable = true;
                                                        break;
                                                    case 3:
                                                        fold(2);
                                                        break;
                                                    default:
                                                        // Any other decision pays just the gap. On
                                                        // difficulty 1 with raiseLevel below 0, it starts an
                                                        // all-in for both sides instead.
                                                        aiAction = 2;
                                                        if (difficulty == 1 && raiseLevel < 0) {
                                                            startAllIn();
                                                            refreshTable = true;
                                                            aiAction = -1;
                                                            allInFlags[0] = true;
                                                            allInFlags[1] = true;
                                                            advanceBetting(2);
                                                            refreshTable = true;
                                                            timer = 1000;
                                                            showMessage(0, getString(2097239), -1);
                                                            break;
                                                        }
                                                        // With the 5 and 10 pair, the turn returns to the
                                                        // player instead of going through advanceBetting.
                                                        if (betTwo == 5 && betOne == 10 || betOne == 5 && betTwo == 10) {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            refreshTable = true;
                                                            phase = 10;
                                                            aiAction = -1;
                                                            timer = 1000;
                                                        } else {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            advanceBetting(2);
                                                            aiAction = -1;
                                                        }
                                                        lastBetAction = 2;
                                                        showMessage(0, getString(2097237), -1);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 14:
                                    updateMatchEnd();
                                    break;
                                case 15:
                                    {
                                        // previousPhase doubles as an entry guard. startPayout
                                        // runs once on entering phase 15, and only if a payout has
                                        // already begun.
                                        if (previousPhase != 15) {
                                            previousPhase = 15;
                                            if (payoutStarted) {
                                                startPayout();
                                            }
                                        }
                                        drawFlags = 65;
                                        overlayFlags &= ~2;
                                        // The first key or timeout shows the result and starts the
                                        // payout. After that, a key leaves at once, while a
                                        // timeout leaves only once winnings has reached 0. Leaving
                                        // returns to returnPhase and clears the pot and both
                                        // highlights.
                                        if (((keys & ~lastKeys) != 0 || timer <= 0) && inputDelay <= 0) {
                                            if (resultShown && payoutStarted) {
                                                if ((keys & ~lastKeys) != 0 || timer <= 0 && winnings <= 0) {
                                                    playSelectSound();
                                                    winnings = 0;
                                                    pot = 0;
                                                    highlightA = -1;
                                                    highlightB = -1;
                                                    phase = returnPhase;
                                                    resultShown = false;
                                                    payoutStarted = false;
                                                    break;
                                                }
                                            } else {
                                                if (!payoutStarted) {
                                                    startPayout();
                                                    payoutStarted = true;
                                                } else {
                                                    timer = 2500;
                                                }
                                                resultShown = true;
                                            }
                                        }
                                        if (resultShown) {
                                            drawFlags |= 0x400;
                                        } else {
                                            drawFlags |= 8;
                                        }
                                        if (payoutStarted) {
                                            // Redrawing continues while winnings is above 0 or the
                                            // shown figure differs from it.
                                            redrawAll = winnings > 0 || shownWinnings != winnings;
                                        }
                                        break;
                                    }
                                case 16:
                                    {
                                        currentPlayer = 0;
                                        // Nothing happens while the timer is above 2000. From 2000
                                        // down, overlay bit 0 stays on until the timer reaches 0
                                        // and the next community cards are dealt.
                                        if (timer <= 2000) {
                                            playSelectSound();
                                            if (communityCount < 5) {
                                                overlayFlags |= 1;
                                            } else if (timer > 2000) {
                                                timer = 0;
                                            }
                                            drawFlags = 705;
                                            refreshTable = true;
                                            if (timer == 0) {
                                                overlayFlags &= ~1;
                                                if (communityCount < 5) {
                                                    dealCommunityCards();
                                                    // With both sides all in there is no betting on the
                                                    // new street. Otherwise playerStarts picks who acts
                                                    // first. After five community cards the hand goes to
                                                    // phase 14.
                                                    if (allInFlags[0] && allInFlags[1]) {
                                                        advanceBetting(1);
                                                    } else if (playerStarts) {
                                                        currentPlayer = 1;
                                                        phase = 10;
                                                        timer = 1000;
                                                    } else {
                                                        currentPlayer = 2;
                                                        phase = 12;
                                                        timer = 1000;
                                                    }
                                                    lastBetAction = 0;
                                                    break;
                                                }
                                                phase = 14;
                                            }
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        // confirmation of the player's all-in
                                        if ((keys & ~lastKeys) != 0) {
                                            // Either of the two vertical masks toggles
                                            // confirmChoice. Confirm with yes goes to phase 18
                                            // after 2000. Confirm with no returns to the betting
                                            // menu with the cursor on all-in.
                                            if ((keys & ~lastKeys & 0x200200) == 0 && (keys & ~lastKeys & 0x40008) == 0) {
                                                if ((keys & ~lastKeys & 0x408040) != 0) {
                                                    // The confirm mask includes 0x8000, which opens help
                                                    // at the end of this frame; keyConsumed blocks that.
                                                    // phase has already moved to 18 or 10 by then, so
                                                    // the phase 17 exclusion there no longer covers this
                                                    // press.
                                                    keyConsumed = true;
                                                    if (confirmChoice) {
                                                        phase = 18;
                                                        menuSelection = 1;
                                                        timer = 2000;
                                                        drawFlags = 705;
                                                        refreshTable = true;
                                                        clearKeys();
                                                        break;
                                                    }
                                                    menuSelection = 3;
                                                    allInFlags[0] = false;
                                                    phase = 10;
                                                    drawFlags = 705;
                                                    refreshTable = true;
                                                    clearKeys();
                                                    currentPlayer = 1;
                                                }
                                                break;
                                            }
                                            confirmChoice = !confirmChoice;
                                        }
                                        break;
                                    }
                                case 18:
                                    {
                                        // Once the wait ends and the opponent is also all in, the
                                        // player's whole stack goes in and betting advances.
                                        // Otherwise the opponent answers in phase 12, which sees
                                        // allInFlags[0].
                                        if (timer == 0) {
                                            if (allInFlags[1]) {
                                                if (!placeBet(1, stackOne + betOne - betTwo)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                // betOne, stackOne and pot are then set directly, so
                                                // the pot equals the two bets.
                                                betOne += stackOne;
                                                stackOne = 0;
                                                pot = betOne + betTwo;
                                                advanceBetting(1);
                                                break;
                                            }
                                            phase = 12;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            renderGame();
                            // In mode 0, soft keys are drawn only on the player's betting turn.
                            if (phase == 10) {
                                drawSoftKeys();
                            }
                            break;
                        case 1:
                            {
                                switch (phase) {
                                    case 0:
                                        updateDealing();
                                        break;
                                    case 1:
                                        updateHelp();
                                        break;
                                    case 2:
                                        updatePause();
                                        break;
                                    case 3:
                                        updateDrawStart();
                                        break;
                                    case 4:
                                        updateDrawDeal();
                                        break;
                                    case 5:
                                        updateLevelUp();
                                        break;
                                    case 7:
                                        updateDrawHelp();
                                        break;
                                    case 8:
                                        {
                                            drawFlags = 13;
                                            showMessage(0, getString(2097215), -1);
                                            showPrompt(2);
                                            phase = 9;
                                            menuSelection = defaultSelection;
                                            highlightCard = -1;
                                            pot = 0;
                                            break;
                                        }
                                    case 9:
                                        waitThenPhase(10);
                                        break;
                                    case 10:
                                        updateHold();
                                        break;
                                    case 11:
                                        updateReplace();
                                        break;
                                    case 12:
                                        updateDrawResult();
                                        break;
                                    case 13:
                                        updateDoubleUp();
                                        break;
                                    case 14:
                                        updateDrawPayout();
                                        break;
                                    default:
                                        break;
                                }
                                // drawFlags bits pick the layers: 1 table (also drawn when
                                // refreshTable is set), 8 message, 4 hand, 0x10 hold marks, 0x40
                                // credits, 0x20 status line. The value 13 sets table, hand and
                                // message.
                                if ((drawFlags & 1) != 0 || refreshTable) {
                                    drawTable();
                                }
                                if ((drawFlags & 8) != 0) {
                                    drawMessage();
                                }
                                if ((drawFlags & 4) != 0) {
                                    drawHand();
                                }
                                if ((drawFlags & 0x10) != 0) {
                                    drawHoldMarks();
                                }
                                if ((drawFlags & 0x40) != 0) {
                                    drawCredits();
                                }
                                if ((drawFlags & 0x20) != 0) {
                                    drawStatusLine();
                                    // statusText is emptied after drawing, so each status line is
                                    // drawn once.
                                    statusText = "";
                                }
                                presentFrame();
                                // lastDrawFlags is stored after the frame is presented, so the
                                // next frame can tell whether the flags changed. The idle check at
                                // the end relies on this.
                                lastDrawFlags = drawFlags;
                                drawSoftKeys();
                                break;
                            }
                        case 2:
                            {
                                switch (phase) {
                                    case 0:
                                        updateDealing();
                                        break;
                                    case 1:
                                        updateHelp();
                                        break;
                                    case 2:
                                        updatePause();
                                        break;
                                    case 3:
                                        updateAnte();
                                        break;
                                    case 4:
                                        updateSlotSpin();
                                        break;
                                    case 5:
                                        updateLevelUp();
                                        break;
                                    case 8:
                                        {
                                            drawFlags = 13;
                                            showMessage(0, getString(2097215), -1);
                                            phase = 9;
                                            menuSelection = defaultSelection;
                                            pot = 0;
                                            break;
                                        }
                                    case 9:
                                        waitThenPhase(10);
                                        break;
                                    case 10:
                                        updateSlotBet();
                                        break;
                                    case 11:
                                        updateResult();
                                        break;
                                    case 12:
                                        updateSlotResult();
                                        break;
                                    case 13:
                                        {
                                            if ((keys & ~lastKeys) == 0 && timer > 0 || inputDelay > 0) {
                                                break;
                                            }
                                            playSelectSound();
                                            // One opponent level is lost for each moneyPerLevel
                                            // won above the starting 300, so moneyPerLevel must
                                            // not be 0. Example: stackTwo 550 with moneyPerLevel
                                            // 100 and a stage level of 5 gives 2. If fewer than 2
                                            // levels are already gone, the target becomes 3,
                                            // clamped at 0. This only happens on difficulty 0.
                                            if (difficulty == 0 && (stackTwo - 300) / moneyPerLevel > stageData[stage][13] - opponentLevel
                                                    && opponentLevel > 0) {
                                                targetLevel = (byte) (stageData[stage][13] - (stackTwo - 300) / moneyPerLevel);
                                                previousLevel = opponentLevel;
                                                timer = 900;
                                                animStep = 0;
                                                if (targetLevel < 0) {
                                                    targetLevel = 0;
                                                }
                                                redrawAll = true;
                                                levelAnimDone = false;
                                                playSound(4);
                                                resultShown = false;
                                                drawFlags = 1;
                                                phase = 5;
                                                returnPhase = 8;
                                                break;
                                            }
                                            startHand();
                                            // A stack under 10 ends the match.
                                            if (stackTwo < 10) {
                                                endMatch();
                                                changeState(3, 14);
                                                break;
                                            }
                                            refreshTable = true;
                                            phase = 8;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if ((drawFlags & 1) != 0 || refreshTable) {
                                    drawTable();
                                }
                                if ((drawFlags & 8) != 0) {
                                    drawMessage();
                                }
                                if ((drawFlags & 4) != 0) {
                                    drawHand();
                                }
                                if ((drawFlags & 0x10) != 0) {
                                    if (lastDrawFlags != drawFlags) {
                                        if ((lastDrawFlags != drawFlags || redrawAll) && showBanner) {
                                            drawString(21, (128 - stringWidth(21)) / 2, 80 + (17 - BitmapFont.textHeight(18, 21)) / 2, -1);
                                        }
                                        drawCardRow(cardSlots, slotX, slotY, 80, cardCount, null);
                                    }
                                }
                                if ((drawFlags & 0x40) != 0) {
                                    drawSlotPanel();
                                }
                                presentFrame();
                                lastDrawFlags = drawFlags;
                                drawSoftKeys();
                                break;
                            }
                        default:
                            break;
                    }
                    // Help and pause do not open from help (1), pause (2) or the all-in
                    // confirmation (17), nor in mode 1 from phase 7.
                    if (phase != 1 && phase != 2 && phase != 17 && (keys & ~lastKeys) != 0) {
                        if ((keys & ~lastKeys & 0x8000) != 0 && phase != 1 && (gameMode != 1 || phase != 7) && !keyConsumed) {
                            openHelp();
                        } else if ((keys & ~lastKeys & 0x10000) != 0 && (gameMode != 1 || phase != 7)) {
                            // open the pause menu
                            clearKeys();
                            // Pausing saves drawFlags, previousPhase and overlayFlags. The resume
                            // block at the top of state 13 puts drawFlags and the phase chain
                            // back. The timer is saved only in mode 0.
                            savedDrawFlags = drawFlags;
                            savedPreviousPhase = previousPhase;
                            previousPhase = phase;
                            phase = 2;
                            savedOverlayFlags = overlayFlags;
                            overlayFlags = 0;
                            if (gameMode == 0) {
                                savedTimer = timer;
                            }
                        }
                    }
                    if (keyConsumed) {
                        keyConsumed = false;
                    }
                    // Idle time builds up only when nothing new was pressed and drawFlags is
                    // unchanged since the last frame.
                    if (!keyPressed && drawFlags == lastDrawFlags) {
                        idleTime += frameTime;
                        handleIdle();
                    } else {
                        idleTime = 0;
                        if (idleState != -1) {
                            idleState = -1;
                            break;
                        }
                    }
                    return;
                }
            case 14:
                updateResults();
                return;
            case 15:
                // True only on the frame one frameTime after inputDelay stood at 2000, so sound 5
                // plays once. This relies on frameTime staying the same between those frames.
                if (inputDelay == 2000 - frameTime) {
                    playSound(5);
                }
                // Confirm is ignored until inputDelay runs out. The key state is then cleared so
                // the press does not carry into state 2.
                if ((keys & ~lastKeys & 0x408040) != 0 && inputDelay <= 0) {
                    releaseGame();
                    pendingKeys = latchedKeys;
                    keys = 0;
                    lastKeys = 0;
                    releasedKeys = 0;
                    changeState(2, 0);
                    return;
                }
                break;
            case 16:
                updateEnding();
                return;
            case 17:
                updateCredits();
                return;
            default:
                break;
        }
    }
}
