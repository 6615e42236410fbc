/*
 * Runs a full-screen card game on a 128x160 display, with almost all game state kept in static
 * fields that every method reads and changes. Key handling compares keyState against prevKeys, so
 * a mask test such as (keyState & ~prevKeys) & 0x408040 fires only on the frame a key goes down.
 * Screens advance by storing state bytes (nextState, followState, queuedState) and calling
 * setState, while timers such as timer and actionTimer hold a screen until a key or timeout.
 * Progress goes to numbered records through writeRecord. Per-level sprites and sounds are loaded
 * in loadLevelTiles and dropped together in releaseResources.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
    private static Object[] resources;
    private static byte[] resourceData;
    private static int[] offsets;
    private Player player = null;
    /**
     * Holds -1 when no sound is playing.
     */
    private int playingSound = -1;
    private static int prevKeys;
    private static int keyState;
    private static int elapsedTicks;
    private static int baseTime;
    private static Image[] images = {null, null, null, null};
    /**
     * Starts at -1, meaning no cursor position has been chosen yet.
     */
    private static int cursor = -1;
    private static byte labelX;
    private static int rowIndex = 0;
    private static int dialogCol = -1;
    private static Random random;
    private static String pendingText;
    private static byte nextState;
    private static byte queuedState;
    private static byte followState;
    /**
     * Screen byte saved by pushState from followState before the pause screen takes over.
     */
    private static byte earlierScreen = -1;
    /**
     * Screen step marker: updateGame uses -1 for a banner still waiting and -2 for an unlock
     * message being shown, and redrawHud repaints the background whenever it differs from
     * drawnMenu.
     */
    private static int dirtyFlags;
    private static int drawnMenu;
    private static int betStep;
    private static int timer;
    private static int savedTimeout;
    private static byte bonus;
    private static int stake;
    private static byte currentLevel;
    private static int pending;
    private static int displayMode;
    private static int score;
    private static byte dealerState;
    private static byte cardCount;
    private static int rowSpacing;
    private static boolean animating;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite soundPlayer;
    private static String statusText = "";
    private static AnimatedSprite board;
    private static byte frameIndex = -1;
    private static int actionDelay;
    private static String[] lines = new String[3];
    private static boolean needsRedraw2;
    private static int fillColor = -1;
    private static int[][] levelData;
    private static int gameMode;
    private static int level;
    private static boolean drawnFlag;
    private static boolean canAdvance;
    private static boolean firstStage;
    private static boolean midStage;
    private static byte difficulty2;
    /**
     * Nine bytes: entry level is read as a per-level flag when choosing the level message, and
     * entry 8 holds the lowest currentLevel saved by saveBestStars.
     */
    private static byte[] counts = new byte[9];
    private static int roundNumber;
    private static boolean menuDirty;
    private static int overlayMode = -1;
    /**
     * Number of cards already painted by drawTileRow; -1 or -2 forces the frame to be cleared and
     * redrawn.
     */
    private static int dirty2 = -1;
    private static int bidUnit;
    private static boolean fullRedraw;
    private static String messageText;
    private static int lastScore;
    private static byte choice = 1;
    private static byte bonusStage;
    private static int selection = -1;
    private static byte blinkPhase;
    private static int idleTicks;
    private static int actionTimer;
    private static int scrollX;
    private static int scrollY;
    private static int keyRepeat = 0;
    private static int lastKey = 0;
    private int waitTicks = 0;
    private int selectedRow = -1;
    private int selectedCol = -1;
    private int cursorCol = 0;
    private int cursorRow = 0;
    /**
     * Five card indices picked at random by drawTileRow and kept between calls so later calls
     * extend the same row.
     */
    private byte[] shuffledIndices = new byte[5];
    /**
     * Per-tile sprite nudges added to the level layout position in loadLevelTiles, indexed by
     * tileIndex 0 to 4.
     */
    private int[] cardOffsetX = {-35, 12, 36, 46, 7};
    private int[] cardOffsetY = {7, -3, 5, -7, -9};
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private boolean confirmPending = false;
    private static boolean paused;
    private static boolean bonusUnlocked;
    private static int betIndex;
    private static int betAmount;
    private static boolean leavingGame;
    private static boolean backgroundReady;
    private Graphics graphics;
    public static DirectGraphics directGraphics;
    private static int frameDelta;
    private static Font font;
    private static boolean showHud;
    private static byte displayState;
    private static byte currentState;
    /**
     * Fifteen completion bytes indexed level * 3 + gameMode, which covers levels 0 to 4 in modes 0
     * to 2.
     */
    private byte[] recordBuffer = new byte[15];

    /**
     * Pays out the current stake, clears it, and starts the board's one-shot animation at the
     * screen centre; pass -1 as messageId to skip the notice.
     */
    private void finishRound(int messageId, int unused) {
        dirtyFlags = 53;
        clearMessages();
        if (messageId != -1) {
            showNotice(0, loadString(messageId), -1);
        }
        // A won round pays back twice the stake
        score += stake << 1;
        // Zeroing the stake here keeps a second call from paying the same stake again.
        stake = 0;
        overlayMode = 6;
        board.setOffset(64, 60);
        board.setAnimation(0);
        board.looping = false;
        refreshBoard();
    }

    /**
     * Sets the bet unit from column 18 of the current level row: for example, mode 1 with a stored
     * value of 3 gives levelRow 2 and bidUnit 25 * 2 + 50 = 100. Any other mode leaves bidUnit
     * unchanged.
     */
    private static void setupLevelLayout() {
        int levelRow = levelData[level][18] - 1;
        switch (gameMode) {
            case 0 -> bidUnit = 50 * levelRow;
            case 1 -> bidUnit = 25 * levelRow + 50;
            case 2 -> bidUnit = 50 * levelRow + 100;
            default -> {
            }
        }
        // Clears the unlock flags that updateGame checks, and sets betIndex to -1 so no bet is
        // selected.
        drawnFlag = false;
        canAdvance = false;
        firstStage = false;
        midStage = false;
        betIndex = -1;
    }

    // Writes the value as four little-endian bytes
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value & 255);
        stream.write(value >> 8 & 255);
        stream.write(value >> 16 & 255);
        // The unsigned shift leaves only the top byte, so 0x01020304 is written as 04 03 02 01.
        stream.write(value >>> 24);
    }

    /**
     * Stores a new best only for a level whose counts entry is still zero and only when
     * currentLevel is lower than the saved value in counts[8]; otherwise nothing is written.
     */
    private void saveBestStars() {
        if (counts[level] != 0 || currentLevel >= counts[8])
            return;
        counts[8] = currentLevel;
        writeRecord(3, counts, 9);
    }

    /**
     * Writes record 1 unless backgroundReady is set. The layout is a mode byte, then in mode 0
     * five single bytes plus pending and score as four-byte little-endian ints (14 bytes), or in
     * modes 1 and 2 three bytes plus score (8 bytes). Single bytes keep only the low 8 bits of
     * each value, and handleInput later reads byte 1 back as the saved level.
     */
    private void saveGame() {
        if (!backgroundReady) {
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(gameMode);
            switch (gameMode) {
                case 0 -> {
                    stream.write(level);
                    stream.write(currentLevel);
                    stream.write(bonus);
                    stream.write(difficulty2);
                    stream.write(displayMode);
                    writeInt(stream, pending);
                    writeInt(stream, score);
                }
                case 1, 2 -> {
                    stream.write(level);
                    stream.write(currentLevel);
                    stream.write(difficulty2);
                    writeInt(stream, score);
                }
                default -> {
                }
            }
            byte[] bytes = stream.toByteArray();
            writeRecord(1, bytes, bytes.length);
        }
    }

    private void startGame2() {
        // Seeding from the clock gives a different card sequence on each start.
        random = new Random(System.currentTimeMillis());
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        startScreen(1);
        currentState = 2;
        clearMessages();
        disableHighlight();
    }

    /**
     * Stops audio, releases the level data, sprites and the listed sound slots, then requests
     * garbage collection. The board and sound player references are set to null so that the
     * collection can reclaim them.
     */
    private void releaseResources() {
        stopAudio();
        stopAudio();
        releaseLevels();
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        if (board != null) {
            board.release();
            board = null;
        }
        FrameData.unload(19);
        releaseSound(32);
        releaseSound(5);
        releaseSound(36);
        releaseSound(11);
        releaseSound(12);
        releaseSound(13);
        stopSound();
        System.gc();
    }

    /**
     * Draws the random card row one card at a time, extending from dirty2 up to i. For example,
     * with dirty2 at 1 and i at 3, cards 1 and 2 are drawn at x 46 and 58 inside the frame at x
     * 32. Calls with i above 5, or equal to the count already drawn, do nothing.
     */
    private void drawTileRow(int i) {
        if (i > 5 || dirty2 == i) {
            return;
        }
        // A -2 marker only clears the screen and frame and resets the count. New cards are picked
        // only when the next test also passes.
        if (dirty2 == -2) {
            dirty2 = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.drawRect(32, 70, 63, 20);
            drawCentered(loadString(2228225), 64, 95, 0);
        }
        // The row restarts when nothing has been drawn yet or when i is 0, which picks five fresh
        // cards. An i of -2 keeps the current cards and redraws the first three.
        if (dirty2 == -1 || i == 0 || i == -2) {
            if (i != -2) {
                for (int j = 0; j < 5; j++) {
                    // Each pick is a random int made non-negative and reduced modulo 52 to give a
                    // card index.
                    shuffledIndices[j] = (byte) (Math.abs(random.nextInt()) % 52);
                }
            } else {
                i = 3;
            }
            dirty2 = 0;
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.drawRect(32, 70, 63, 20);
            drawCentered(loadString(2228225), 64, 95, 0);
        }
        while (dirty2 < i) {
            drawIcon(shuffledIndices[dirty2], 34 + dirty2 * 12, 72, false);
            dirty2++;
        }
    }

    /**
     * The flags are a bitmask. Bit 1 preloads the assets in columns 1 and 2 only while the cursor
     * sprite does not exist yet. Bit 2 creates that sprite if needed and places it at the level
     * position in columns 4 and 5 plus the tile nudge, for example (-35, 7) for tile 0. Bit 4
     * preloads the column 0 image that redrawHud later draws as the background.
     */
    private void loadLevelTiles(int tileIndex, int flags) {
        if ((flags & 1) != 0 && cursorSprite == null) {
            loadSound(levelData[tileIndex][1]);
            loadSound(levelData[tileIndex][2]);
            stopSound();
        }
        if ((flags & 2) != 0) {
            if (cursorSprite == null) {
                cursorSprite = new AnimatedSprite(levelData[tileIndex][1], levelData[tileIndex][2]);
            }
            cursorSprite.looping = true;
            cursorSprite.setOffset(levelData[tileIndex][4] + cardOffsetX[tileIndex],
                    levelData[tileIndex][5] + cardOffsetY[tileIndex]);
        }
        if ((flags & 4) != 0) {
            loadSound(levelData[tileIndex][0]);
            stopSound();
        }
    }

    private void showTitle() {
        dirtyFlags = 0;
        needsRedraw2 = true;
        setState(3, 15);
        redrawHud();
        String text = loadString(2228331);
        // Centres the text on (64, 80) by subtracting half its width and half the font height.
        drawOutlinedText(text,
                64 - (font.stringWidth(text) >> 1) - 1,
                80 - (font.getHeight() >> 1), 7186929, 5201617);
        // Keeps the title on screen until actionTimer runs down.
        actionTimer = 2000;
    }

    /**
     * Shows a banner when the state changes, then optionally shows an unlock message, then the
     * level message, and finally moves to state 3/17. Each stage waits until a confirm key is
     * newly pressed or timer runs out, and actionTimer blocks even the key until it reaches zero.
     */
    private void updateGame() {
        // A mismatch means this is the first call for the new state, so the banner is drawn once
        // and dirtyFlags becomes -1 to mark it pending.
        if (followState != nextState) {
            redrawHud();
            drawOutlinedText(loadString(2228330),
                    64 - (font.stringWidth(loadString(2228330)) >> 1) - 1,
                    80 - (font.getHeight() >> 1), 16711680, 16777215);
            followState = nextState;
            actionTimer = 2000;
            timer = 10000;
            dirtyFlags = -1;
            drawSoftKeys(26, -1);
        }
        // While the banner is pending, the method returns here until the wait ends.
        if ((((keyState & ~prevKeys) & 0x408040) == 0 && timer > 0) || actionTimer > 0) {
            if (dirtyFlags == -1) {
                return;
            }
        }
        if (dirtyFlags == -1) {
            redrawHud();
            timer = -1;
        }
        // Any of the three unlock flags adds a part to one shared message, which is built once and
        // cached in messageText until the method finishes.
        if (canAdvance || firstStage || midStage) {
            if (messageText == null) {
                messageText = "";
                String text = "";
                if (canAdvance) {
                    messageText = (new StringBuffer())
                            .append(messageText).append(loadString(2228332)).append(" ")
                            .append(loadString(2228333)).append(text).append("_1")
                            .append(loadString(levelData[level + 1][21]))
                            .append(text).append("!").toString();
                }
                if (firstStage) {
                    messageText =
                            (new StringBuffer()).append(messageText).append("_0# ")
                                    .append(loadString(2228332)).append(" ")
                                    .append(loadString(2228334)).append(text).append("_1")
                                    .append(loadString(2228258)).append(text).append("!")
                                    .toString();
                }
                if (midStage) {
                    messageText =
                            (new StringBuffer()).append(messageText).append("_0# ")
                                    .append(loadString(2228332)).append(" ")
                                    .append(loadString(2228334)).append(text).append("_1")
                                    .append(loadString(2228259)).append(text).append("!")
                                    .toString();
                }
            }
            // With dirtyFlags at -2 the message is repainted on every call, because redrawHud may
            // have covered it.
            if (dirtyFlags == -2) {
                needsRedraw2 = true;
                redrawHud();
                showMessage(messageText);
            }
            // Set to -1 when the banner ended, so this runs only once: it starts a fresh wait for
            // the message and switches to the repaint marker.
            if (timer < 0) {
                actionTimer = 2000;
                timer = 10000;
                dirtyFlags = -2;
            }
            // These keys call checkHold and redraw the message, restarting its 10000 timeout
            // without leaving it.
            if (((keyState & ~prevKeys) & 0x40008) != 0
                    || ((keyState & ~prevKeys) & 0x200200) != 0) {
                checkHold();
                needsRedraw2 = true;
                redrawHud();
                showMessage(messageText);
                timer = 10000;
                return;
            }
        }
        if ((((keyState & ~prevKeys) & 0x408040) == 0 && timer > 0) || actionTimer > 0) {
            return;
        }
        // Dropping the cached message makes it rebuild on the next pass, and cardCount -1 tells
        // handleInput that its retry prompt has not been shown yet.
        messageText = null;
        System.gc();
        blinkPhase = 0;
        needsRedraw2 = true;
        showLevelMessage();
        cardCount = -1;
        dealerState = 0;
        setState(3, 17);
    }

    /**
     * Chooses column 25 of the level row when counts[level] is 1, and column 26 otherwise.
     */
    private void showLevelMessage() {
        redrawHud();
        int msg;
        if (counts[level] == 1) {
            msg = levelData[level][25];
        } else {
            msg = levelData[level][26];
        }
        showMessage(loadString(msg));
    }

    private void showMessage(String text) {
        // Clears the lower panel from y 84 to the bottom of the screen before drawing the wrapped
        // text box.
        fillPanel(0, 84, 128, 76);
        drawTextBox(text, 84, 122, 76);
        drawSoftKeys(26, -1);
    }

    /**
     * When drawnFlag is set, a confirm key leaves the game: it marks this level and mode done,
     * unlocks the bonus after level 4 in mode 2 once all 15 entries are set, and otherwise returns
     * to state 3/3, or to 2/0 when backgroundReady is set. Without drawnFlag it runs a two-option
     * prompt whose choice is held in cardCount.
     */
    private void handleInput() {
        if (drawnFlag) {
            drawTitle();
            if (((keyState & ~prevKeys) & 0x408040) != 0) {
                leavingGame = true;
                sendCancelPacket();
                releaseResources();
                bonusStage = 0;
                if (!backgroundReady) {
                    if (hasRecord(1)) {
                        byte[] record;
                        // Byte 1 of the saved record is the level, so choice becomes the saved
                        // level plus one.
                        choice = (byte) ((record = readRecord(1))[1] + 1);
                    }
                    if (hasRecord(11)) {
                        recordBuffer[level * 3 + gameMode] = 1;
                        writeRecord(11, recordBuffer, recordBuffer.length);
                    }
                    int allDone = 1;
                    for (int k = 0; k < recordBuffer.length; ++k) {
                        if (recordBuffer[k] == 0) {
                            allDone = 0;
                            break;
                        }
                    }
                    if (level == 4 && gameMode == 2 && !bonusUnlocked && allDone != 0) {
                        bonusUnlocked = true;
                        // Record 10 holds two bytes: the paused flag and 1 for the bonus unlock.
                        writeRecord(10, new byte[]{(byte) (paused ? 1 : 0), 1}, 2);
                        setState(6, 0);
                        confirmPending = true;
                        return;
                    }
                    setState(3, 3);
                    return;
                }
                setState(2, 0);
            }
            return;
        }
        if (((keyState & ~prevKeys) & 0x240208) != 0
                || ((keyState & ~prevKeys) & 0x408040) != 0) {
            // The first key press decides whether to show the prompt, either by asking checkHold
            // to keep the level message or by ending the game first.
            if (cardCount == -1) {
                if (checkHold()) {
                    showLevelMessage();
                    return;
                }
                if (!bonusUnlocked && !backgroundReady) {
                    finishGame(true, false);
                    sendCancelPacket();
                    if (!drawnFlag) {
                        bonusStage = 0;
                        if (hasRecord(11)) {
                            recordBuffer[level * 3 + gameMode] = 1;
                            writeRecord(11, recordBuffer, recordBuffer.length);
                        }
                        int allDone = 1;
                        for (int k = 0; k < recordBuffer.length; ++k) {
                            if (recordBuffer[k] == 0) {
                                allDone = 0;
                                break;
                            }
                        }
                        if (level == 4 && gameMode == 2 && !bonusUnlocked && allDone != 0) {
                            releaseResources();
                            bonusUnlocked = true;
                            writeRecord(10, new byte[]{(byte) (paused ? 1 : 0), 1}, 2);
                            setState(6, 0);
                            confirmPending = true;
                            return;
                        }
                        cardCount = 0;
                    }
                } else {
                    cardCount = 0;
                }
            } else if (((keyState & ~prevKeys) & 0x240208) != 0) {
                // Moving between the two options toggles 0 and 1 by masking with 1.
                cardCount = (byte) (cardCount + 1 & 1);
            } else if (((keyState & ~prevKeys) & 0x408040) != 0) {
                disableHighlight();
                setDialogPosition(-10, 0, false);
                menuDirty = true;
                // Option 0 restarts: it saves with difficulty2 set to 1 and queues state 8. Option
                // 1 ends the game and leaves as in the drawnFlag branch.
                if (cardCount == 0) {
                    difficulty2 = 1;
                    nextState = 8;
                    saveGame();
                    setPalette(2);
                    setState(3, 13);
                } else {
                    finishGame(true, false);
                    sendCancelPacket();
                    if (!drawnFlag) {
                        releaseResources();
                        bonusStage = 0;
                        if (!backgroundReady) {
                            setState(3, 3);
                            return;
                        }
                        setState(2, 0);
                        return;
                    }
                }
            }
        }
        if (cardCount != -1) {
            needsRedraw2 = true;
            redrawHud();
            fillPanel(0, 82, 128, 78);
            drawCentered(loadString(2228283), 64, 84, 0);
            drawCentered(loadString(2228284), 64, 94, 0);
            String text = loadString(2228285);
            int textWidth = measureText(text);
            drawCentered(text, 64, 114, 0);
            drawCentered(loadString(2228286), 64, 124, 0);
            menuDirty = true;
            // The cursor's y is 74 + 10 * (4 + cardCount) + 4, which gives 118 for option 0 and
            // 128 for option 1, just below the option lines at 114 and 124. Its x is the left edge
            // of the centred option text.
            setDialogPosition(64 - (textWidth >> 1), 74 + 10 * (4 + cardCount) + 4, false);
            drawSoftKeys(27, -1);
        }
    }

    private static void advanceQueuedState() {
        // Only an exact zero triggers the shift, so the queued state moves up one slot and the
        // saved timeout is put back.
        if (timer == 0) {
            followState = nextState;
            nextState = queuedState;
            timer = savedTimeout;
            savedTimeout = 0;
        }
    }

    /**
     * Switches to screen 1 (the pause screen in redrawHud's soft-key choice) and saves what is
     * needed to return: the timer in mode 0, the column, dirtyFlags and the previous screen.
     */
    private void pushState() {
        if (gameMode == 0)
            savedTimeout = timer;
        cursorRow = cursorCol;
        cursorCol = 0;
        betStep = dirtyFlags;
        earlierScreen = followState;
        followState = nextState;
        nextState = 1;
        dirtyFlags = 1;
        disableHighlight();
    }

    private void redrawHud() {
        // The background and sprite are repainted only when the step marker changed or a redraw
        // was requested. The sprite frame drawn next is repainted on every call.
        if (drawnMenu != dirtyFlags || needsRedraw2 || fullRedraw) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(loadImage(levelData[level][0]), 0, 22, 20);
            // The frame is column 13 minus currentLevel, and 4 is mapped to 6. For example, 5 - 1
            // = 4 draws frame 6.
            if ((frameIndex = (byte) (levelData[level][13] - currentLevel)) == 4) {
                frameIndex = 6;
            }
            // Sprite y is shifted by 22 while drawing so it sits below the top bar, then restored
            // so its stored position does not drift.
            cursorSprite.y += 22;
            cursorSprite.draw(frameIndex, graphics);
            cursorSprite.y -= 22;
        }
        if ((frameIndex = (byte) (levelData[level][13] - currentLevel)) == 4) {
            frameIndex = 6;
        }
        cursorSprite.y += 22;
        cursorSprite.draw(frameIndex, graphics);
        cursorSprite.y -= 22;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        // The black bars at the top (22 px) and bottom (10 px) frame the play area, and soft-key
        // labels are then drawn over them.
        graphics.fillRect(0, 0, 128, 22);
        graphics.fillRect(0, 150, 128, 10);
        showHud = true;
        fullRedraw = false;
        drawnMenu = 0;
        statusText = "";
        // Soft keys depend on the screen and are drawn only for display state 3 outside states 16
        // and 17.
        if (displayState == 3) {
            if (nextState == 1) {
                drawSoftKeys(-1, 19);
                return;
            }
            if (currentState != 16 && currentState != 17) {
                if (nextState == 2) {
                    drawSoftKeys(27, -1);
                    return;
                }
                if (currentState == 15) {
                    drawSoftKeys(26, -1);
                    return;
                }
                if (nextState == 5 || nextState == 5) {
                    drawSoftKeys(26, 28);
                    return;
                }
                if (gameMode == 0 && nextState == 7 || nextState == 6) {
                    drawSoftKeys(8, 28);
                    return;
                }
                if ((gameMode != 1 || nextState != 7) && nextState != -1) {
                    drawSoftKeys(8, 28);
                }
            }
        }
    }

    /**
     * Builds a 12x17 card from three image strips using clip windows. Image 11 gives the face, or
     * the back when faceDown shifts it 24 px. Image 12 gives the rank in 5 px cells, using row 1
     * for suits 0 and 1. Image 13 gives the suit in 7 px cells.
     */
    private void drawIcon(int index, int destX, int destY, boolean faceDown) {
        int rank;
        int column;
        // Rank 12 uses cell 1 and other ranks use cell rank + 2. For example, rank 0 uses cell 2,
        // so image 12 is shifted 5 px left.
        if ((rank = cardRank(index)) == 12) {
            column = 1;
        } else {
            column = rank + 2;
        }
        int invincibleOffset = faceDown ? 24 : 0;
        int redOffset = cardSuit(index) != 0 && cardSuit(index) != 1 ? 0 : 1;
        graphics.setClip(destX, destY, 12, 17);
        graphics.drawImage(loadImage(11), destX - invincibleOffset, destY, 20);
        graphics.setClip(destX + 2, destY + 2, 5, 5);
        graphics.drawImage(loadImage(12),
                destX - 5 * (column - 1) + 2,
                destY + 2 - redOffset * 5, 20);
        graphics.setClip(destX + 3, destY + 8, 7, 7);
        graphics.drawImage(loadImage(13),
                destX - 7 * cardSuit(index) + 3, destY + 8, 20);
    }

    /**
     * Draws one frame of a card flip and returns true once the shared actionDelay countdown passes
     * zero, then resets it to 150. Starting at 150, direction 0 runs frames 3 down to 0 and any
     * other direction runs 1 up to 4. Frame 4 becomes 5 for suits above 1.
     */
    private boolean updateAnimation(int i, int dir, int x, int y) {
        boolean bool = false;
        animating = true;
        int frame;
        if (dir == 0) {
            frame = actionDelay * 3 / 150;
        } else {
            frame = 4 - actionDelay * 3 / 150;
        }
        if (frame == 4 && cardSuit(i) > 1) {
            frame++;
        }
        FrameData.drawPart(3, frame, x, y, 0, graphics);
        graphics.setClip(0, 0, 128, 160);
        if ((actionDelay -= frameDelta) <= 0) {
            actionDelay = 150;
            bool = true;
        }
        return bool;
    }

    /**
     * Lays out count cards left to right from x 4, or x 20 in mode 2, with a step of rowSpacing +
     * 12. A card whose current state differs from its target is flipped through updateAnimation
     * and takes the target state when the flip ends. Because animating is set by that call and not
     * cleared here, later cards in the same call take the static branch.
     */
    private void drawLevelRows(int[] source, int[] current, int[] target, int yPos,
                               int count, boolean[] destroyed) {
        if (drawnMenu != dirtyFlags || needsRedraw2) {
            int xPos;
            if (gameMode == 2) {
                xPos = 20;
            } else {
                xPos = 4;
            }
            for (int i = 0; i < count; i++) {
                if (current[i] == target[i] || animating) {
                    if (current[i] == 1) {
                        boolean invincible = false;
                        if (destroyed != null) {
                            invincible = destroyed[i];
                        }
                        drawIcon(source[i], xPos, yPos, invincible);
                    } else if (current[i] == 0) {
                        int dy = yPos;
                        int dx = xPos;
                        graphics.setClip(dx, dy, 12, 17);
                        // The shift of -12 shows the second 12 px frame of image 11 for a
                        // face-down card.
                        graphics.drawImage(loadImage(11), dx - 12, dy, 20);
                    }
                } else if (updateAnimation(source[i], target[i], xPos, yPos)) {
                    current[i] = target[i];
                }
                xPos += rowSpacing + 12;
            }
        }
    }

    private static void setFillColor(int i) {
        fillColor = i;
    }

    /**
     * Fills a full-width band from y to y + height with DirectGraphics in fillColor; x and width
     * do not affect the result.
     */
    private void fillPanel(int x, int y, int width, int height) {
        graphics.setClip(0, y, 128, height);
        int bottom = y + height;
        int[] xPoints = {0, 128, 128, 0};
        int[] yPoints = {y, y, bottom, bottom};
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, fillColor);
    }
}
