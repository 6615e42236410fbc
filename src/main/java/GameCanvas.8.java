import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable {

    private static Object[] cachedObjects;
    private static byte[] textData;
    private Sound[] sounds = new Sound[8];
    private static int lastKeys;
    private static int keyState;
    private static int lastE;
    private static int[] buffer = new int[16];
    private static int sceneIndex = -1;
    private static int frameTick = 0;
    private int tileSize = 32;
    private int canvasHeight = 1071;
    private static int currentLevel = -1;
    private static Random random;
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
    private static byte activeMode;
    private static byte nextMode;
    private static byte currentTarget;
    private static int bonusAmount;
    private static int bonusBase;
    private static boolean[] unlocked = new boolean[5];
    private static int chips;
    private static boolean[] flags = new boolean[5];
    private static byte lastSelection;
    private static byte selection;
    private static int betOffset;
    private static boolean animating;
    private static AnimatedSprite board;
    private static AnimatedSprite background;
    private static String message = "";
    private static byte frame = -1;
    private static int countdown;
    private static String[] labels = new String[3];
    private static boolean redrawNeeded;
    private static int cursor = -1;
    private static int[][] levelData;
    private static int retryCount;
    private static int spinCount;
    private static boolean boosted;
    private static boolean bonusA;
    private static boolean bonusB;
    private static boolean bonusC;
    private static byte bonusFlag;
    private static byte[] bestRemaining = new byte[9];
    private static int lastBet;
    private static int markerY;
    private static boolean dirtyFlag;
    private static boolean announced;
    private static String nameText;
    private static int anchorX = -1;
    private static int anchorY = -1;
    private static int actionCode = -1;
    private static int anchorW = -1;
    private static int bonusCounter;
    private static boolean layoutDirty2;
    private static String errorText;
    private static int deckSize;
    private static byte currentLevel2 = 1;
    private static byte actionStep;
    private static int pendingCase = -1;
    private static byte messageTimer;
    private static int autoTimer;
    private static int lastEvent;
    private static int commonCount;
    private static int actionCount2;
    private static int animFrame = 0;
    private static int animTimer = 0;
    private int cursorMode = 0;
    private int cursorIndex = -1;
    private int actionFlags = 0;
    private int dragY = 0;
    private int alpha = 128;
    private byte[] cards = new byte[5];
    private int[] offsetsX = {};
    private int[] offsetsY = {};
    private boolean attacking = false;
    private static boolean effectsEnabled;
    private static boolean bonusAwarded;
    private static int cooldownD;
    private static boolean introActive;
    private static boolean waitActive;
    private Graphics graphics;
    public static DirectGraphics directGraphics;
    private static long startTime;
    private static int frameDelta;
    private static Font font;
    private static boolean showHud;
    private static byte buttonA;
    private static byte buttonD;
    private byte[] completedFlags = new byte[15];

    private void saveGame() {
        if (waitActive) {
            return;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(retryCount);
            switch (retryCount) {
                case 0:
                    bytes.write(spinCount);
                    bytes.write(currentTarget);
                    bytes.write(activeMode);
                    bytes.write(bonusFlag);
                    bytes.write(bonusBase);
                    writeLeInt(bytes, bonusAmount);
                    writeLeInt(bytes, chips);
                    break;
                case 1:
                case 2:
                    bytes.write(spinCount);
                    bytes.write(currentTarget);
                    bytes.write(bonusFlag);
                    writeLeInt(bytes, chips);
                    break;
                default:
                    break;
            }
            byte[] data = bytes.toByteArray();
            writeRecord(1, data, data.length);
            return;
        }
    }

    private void startGame() {
        random = new Random(System.currentTimeMillis());
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        buttonD = 2;
        clearMessages();
        clearDirty();
    }

    private void cleanup() {
        stopAllSounds();
        stopAllSounds();
        clearBoard();
        if (background != null) {
            background.release();
            background = null;
        }
        FrameData.unload(19);
        markResourceUnused(30);
        markResourceUnused(5);
        markResourceUnused(34);
        markResourceUnused(10);
        markResourceUnused(11);
        markResourceUnused(12);
        reloadResources();
        System.gc();
    }

    private void drawCards(int index) {
        if (index <= 5 && anchorW != index) {
            if (anchorW == -2) {
                anchorW = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawRect(32, 54, 63, 20);
                drawCentered(resourceString(2097153), 64, 79, 0);
            }
            if (anchorW == -1 || index == 0 || index == -2) {
                if (index != -2) {
                    for (int i = 0; i < 5; i++) {
                        this.cards[i] = (byte)(Math.abs(random.nextInt()) %
                            52);
                    }
                } else {
                    index = 3;
                }
                anchorW = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawRect(32, 54, 63, 20);
                drawCentered(resourceString(2097153), 64, 79, 0);
            }
            while (anchorW < index) {
                drawCard((int)this.cards[anchorW],
                    34 + (anchorW * 12), 56, false);
                anchorW++;
            }
        }
    }

    private void applyEffects(int selection, int bitmask) {
        if ((bitmask & 0x01) != 0) {
            if (board == null) {
                markResourceUsed(levelData[selection][1]);
                markResourceUsed(levelData[selection][2]);
                reloadResources();
            }
        }

        if ((bitmask & 0x02) != 0) {
            if (board == null) {
                board = new AnimatedSprite(levelData[selection][1],
                                         levelData[selection][2]);
            }
            board.looping = true;
            board.setOffset(levelData[selection][4] + this.offsetsX[selection],
                            levelData[selection][5] + this.offsetsY[selection]);
        }

        if ((bitmask & 0x04) != 0) {
            markResourceUsed(levelData[selection][0]);
            reloadResources();
        }
    }

    private void showIntro() {
        chipsLeft = 0;
        redrawNeeded = true;
        changeState(3, 15);
        drawLevel();
        String message = resourceString(2097259);
        drawOutlinedText(message, (64) - (font.stringWidth(message) >> 1) - 1,
            (64) - (font.getHeight() >> 1), 7186929, 5201617);
        lastEvent = 2000;
    }

    private void updateMenu() {
        if (previousState != difficulty) {
            drawLevel();
            drawOutlinedText(resourceString(2097258),
                (64) - (font.stringWidth(resourceString(2097258)) >> 1) - 1,
                (64) - (font.getHeight() >> 1), 0xff0000, 0xffffff);
            previousState = difficulty;
            lastEvent  = 2000;
            timer = 10000;
            chipsLeft = -1;
            drawSideIcons(26, -1);
        }
        if (((((keyState & (~lastKeys)) & 0x00408040) == 0) &&
            timer > 0) || lastEvent > 0 ) {
            if (chipsLeft == -1) {
                return;
            }
        }
        if (chipsLeft == -1) {
            drawLevel();
            timer = -1;
        }
        if (bonusA || bonusB || bonusC) {
            if (errorText == null) {
                errorText = "";
                String rawSuffix = "";
                if (bonusA) {
                    errorText += resourceString(2097260) + " " +
                                 resourceString(2097261) + rawSuffix +
                                 "_1" + resourceString(levelData[spinCount + 1][21]) +
                                 rawSuffix + "!" ;
                }
                if (bonusB) {
                    errorText += "_0# " + resourceString(2097260) + " " +
                                 resourceString(2097262) + rawSuffix +
                                 "_1" + resourceString(2097186) + rawSuffix +
                                 "!" ;
                }
                if (bonusC) {
                    errorText += "_0# " + resourceString(2097260) + " " +
                                 resourceString(2097262) + rawSuffix + "_1" +
                                 resourceString(2097187) + rawSuffix + "!" ;
                }
            }
            if (chipsLeft == -2) {
                redrawNeeded = true;
                drawLevel();
                showMessage(errorText);
            }
            if (timer < 0) {
                lastEvent  = 2000;
                timer = 10000;
                chipsLeft = -2;
            }
            if (((((keyState & (~lastKeys)) & 0x00040008) != 0) ||
                ((((keyState & (~lastKeys)) & 0x00200200) != 0)))) {
                updateInput();
                redrawNeeded = true;
                drawLevel();
                showMessage(errorText);
                timer = 10000;
                return;
            }
        }
        if ((((keyState & (~lastKeys)) & 0x00408040) == 0
            && timer > 0 ) || lastEvent > 0) {
            return;
        } else {
            errorText = null;
            System.gc();
            messageTimer = 0;
            redrawNeeded = true;
            showStageTitle();
            selection   = -1;
            lastSelection   = 0;
            changeState(3, 17);
            return;
        }
    }

    private void showStageTitle() {
        drawLevel();
        int title;
        if (bestRemaining[spinCount] == 1) {
            title = levelData[spinCount][25];
        } else  {
            title = levelData[spinCount][26];
        }
        String message = resourceString(title);
        showMessage(message);
    }

    private void showMessage(String text) {
        fillBackground(0, 68, 128, 60);
        drawTitleBox(text, 68, 122, 60);
        drawSideIcons(26, -1);
    }

    private void updateGame() {
        if (boosted) {
            drawIntro();
            if (((keyState & (~lastKeys)) & 0x00408040) != 0) {
                introActive = true;
                playBeep();
                cleanup();
                actionStep = 0;
                if (!waitActive) {
                    if (hasSaveRecord(1)) {
                        currentLevel2 = (byte) (readRecord(1)[1] + 1);
                    }
                    if (hasSaveRecord(11)) {
                        completedFlags[spinCount * 3 + retryCount] = 1;
                        writeRecord(11, completedFlags,
                            completedFlags.length);
                    }
                    boolean completed = true;
                    for (int i = 0; i < completedFlags.length; i++) {
                        if (completedFlags[i] == 0) {
                            completed = false;
                            break;
                        }
                    }
                    if (spinCount == 4 && retryCount == 2 && !bonusAwarded
                        && completed) {
                        bonusAwarded = true;
                        writeRecord(10, new byte[] {}, 2);
                        changeState(6, 0);
                        attacking = true;
                    } else {
                        changeState(3, 3);
                    }
                }
                else {
                    changeState(2, 0);
                }
            }
            return;
        }
        else if (((keyState & (~lastKeys)) & 0x00240208) != 0
            || ((keyState & (~lastKeys)) & 0x00408040) != 0) {
            if (selection == -1) {
                if (updateInput()) {
                    showStageTitle();
                    return;
                }
                if (bonusAwarded ||  waitActive) {
                    selection  = 0;
                } else {
                    saveScores(true, false);
                    playBeep();
                    if (!boosted) {
                        actionStep = 0;
                        if (hasSaveRecord(11)) {
                               completedFlags[3 * spinCount + retryCount]
                                   = 1;
                            writeRecord(11, completedFlags,
                                completedFlags.length);
                        }
                        boolean completed = true;
                        for (int i = 0; i < completedFlags.length;
                            i++) {
                            if (completedFlags[i] == 0)
                            {
                                completed = false;
                                break;
                            }
                        }
                        if (spinCount == 4 && retryCount == 2 &&
                            !bonusAwarded && completed) {
                            cleanup();
                            bonusAwarded = true;
                            writeRecord(10, new byte[] {
                            }, 2);
                            changeState(6, 0);
                            attacking = true;
                            return;
                        } else {
                            selection  = 0;
                        }
                    }
                }
            } else if ((((keyState & (~lastKeys)) & 0x00240208) != 0))
            {
                selection = (byte)(selection + 1 & 1);
            } else if (((keyState & (~lastKeys)) & 0x00408040) != 0
            )
            {
                clearDirty();
                setMarker(-10, 0, false);
                announced = true;
                if (selection  == 0) {
                    bonusFlag = 1;
                    difficulty   = 8;
                    saveGame();
                    setPalette(2);
                    changeState(3, 13);
                } else {
                    saveScores(true, false);
                    playBeep();
                    if (!boosted) {
                        cleanup();
                        actionStep = 0;
                        if (!waitActive) {
                            changeState(3, 3);
                            return;
                        }
                        changeState(2, 0);
                        return;
                    }
                }
            }
        }
        if (selection  != -1) {
            redrawNeeded = true;
            drawLevel();
            fillBackground(0, 66, 128, 62);
            drawCentered(resourceString(2097211), 64, 68, 0);
            drawCentered(resourceString(2097212), 64, 78, 0);
            String str = resourceString(2097213);
            int width = measureWidth(str);
            drawCentered(str, 64, 98, 0);
            drawCentered(resourceString(2097214), 64, 108, 0);
            announced = true;
            setMarker(64 - (width >> 1),
                58 + 10 * (4 + selection) + 4, false);
            drawSideIcons(27, -1);
        }
    }

    private static void restoreState() {
        if (timer == 0) {
            previousState = difficulty;
            difficulty = afterState;
            timer = savedTimer;
            savedTimer = 0;
        }
    }

    private void saveState() {
        if (retryCount == 0) {
            savedTimer = timer;
        }
        dragY = actionFlags;
        actionFlags = 0;
        coinsB = chipsLeft;
        lastState = previousState;
        previousState = difficulty;
        difficulty = 1;
        chipsLeft = 1;
        clearDirty();
    }

    private void drawLevel() {
        if (bestScore2 != chipsLeft || redrawNeeded || layoutDirty2) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(resourceImage(levelData[spinCount][0]), 0, 0, 20);
            frame = (byte)(levelData[spinCount][13] - currentTarget);
            if (frame == 4) {
                frame  = 6;
            }
            board.draw(frame, graphics);
        }
        frame = (byte)(levelData[spinCount][13] - currentTarget);
        if (frame == 4) {
            frame  = 6;
        }
        board.draw(frame, graphics);
        showHud =  true;
        layoutDirty2 = false;
        bestScore2 = 0;
        message = "";
        if (buttonA == 3) {
            if (difficulty == 1) {
                drawSideIcons(-1, 19);
                return;
            }
            if (buttonD != 16 && buttonD != 17) {
                if (difficulty == 2) {
                    drawSideIcons(27, -1);
                    return;
                }
                if (buttonD == 15) {
                    drawSideIcons(26, -1);
                    return;
                }
                if (difficulty == 5 || difficulty == 5) {
                    drawSideIcons(26, 28);
                    return;
                }
                if ((retryCount == 0 && difficulty == 7)
                    || difficulty == 6
                ) {
                    drawSideIcons(8, 28);
                    return;
                }
                if ((retryCount == 1 && difficulty == 7)
                    || difficulty == -1
                ) {
                    return;
                }
                drawSideIcons(8, 28);
            }
        }
    }

    private void drawCard(int item, int x, int y, boolean zoomed) {
        int idx = rankOf(item);
        if (idx == 12) {
            idx = 1;
        } else {
            idx = idx + 2;
        }
        int zoom = zoomed ? 24 : 0;
        int redOffset = suitOf(item) == 0 || suitOf(item) == 1
            ? 1 : 0;
        graphics.setClip(x, y, 12, 17);
        graphics.drawImage(resourceImage(10), x - zoom, y, 20);
        graphics.setClip(x + 2, y + 2, 5, 5);
        graphics.drawImage(resourceImage(11),
            x - 5 * (idx - 1) + 2, y + 2 - 5 * redOffset, 20);
        graphics.setClip(x + 3, y + 8, 7, 7);
        graphics.drawImage(resourceImage(12), x - 7 *
            suitOf(item) + 3, y + 8, 20);
    }

    private boolean tickCountdown(int id, int toValue, int x, int y) {
        boolean done = false;
        animating = true;
        int idx;
        if (toValue == 0) {
            idx = countdown * 3 / 150;
        } else {
            idx = 4 - countdown * 3 / 150;
        }
        if (idx == 4 && suitOf(id) > 1) {
            ++idx;
        }
        FrameData.drawPart(3, idx, x, y, 0, graphics);
        graphics.setClip(0, 0, 128, 128);
        countdown -= frameDelta;
        if (countdown <= 0) {
            countdown = 150;
            done = true;
        }
        return done;
    }

    private void drawSlots(int[] items, int[] fromVals, int[] toVals,
                   int y, int slots, boolean[] hotSlots) {
        if (bestScore2 != chipsLeft || redrawNeeded) {
            int x;
            if (retryCount == 2) {
                x = 20;
            } else {
                x = 4;
            }
            for (int i = 0; i < slots; i++) {
                if (fromVals[i] != toVals[i] && !animating) {
                    if (tickCountdown(items[i], toVals[i],
                        x, y)) {
                        fromVals[i] = toVals[i];
                    }
                } else if (fromVals[i] == 1) {
                    boolean hot = hotSlots != null ? hotSlots[i] : false;
                    drawCard(items[i], x, y, hot);
                } else if (fromVals[i] == 0) {
                    int cx = x;
                    int cy = y;
                    graphics.setClip(cx, cy, 12, 17);
                    graphics.drawImage(resourceImage(10),
                        cx - 12, cy, 20);
                }

                x += betOffset + 12;
            }
        }
    }

    private static void showPrompt(int gap) {
        betOffset = gap;
    }

    private static void setFillColor(int color) {
        cursor = color;
    }

    private void fillBackground(int x, int y, int w, int h) {
        graphics.setClip(0, y, 128, h);
        int maxY = y + h;
        directGraphics.fillPolygon(new int[] {}, 0, new int[] {y, y, maxY, maxY},
            0, 4, cursor);
    }

    private void drawTooltip(int item, int i, String text, boolean useText) {
        int adjust = 0;
        if (retryCount == 0) {
            adjust = -4;
        }
        int intValue = 0;
        if (retryCount == 2 && item == 8 && i == 4) {
            intValue = 1;
        }
        int sideX;
        if ((retryCount == 0 && item <= 2)
            || (retryCount == 1 && item <= 2)
            || intValue != 0
        ) {
            sideX = 2;
        } else {
            sideX = 0;
        }
        int smallH = FrameData.getPartHeight(19, 0);
        int smallW = FrameData.getPartWidth(19, 0);
        int bigW = FrameData.getPartWidth(19, 2);
        int bigH = FrameData.getPartHeight(19, 2);
        int boxY = 124 - (smallH << 1) + (i / 3 * smallH) - 8 + adjust;
        int boxX = (128 - smallW * 3 - 2 >> 1) + ((i % 3) *
            (smallW + 1));
        if (sideX == 2) {
            if (retryCount == 0) {
                adjust = 1;
            }
            boxX = (128 - bigW * 3 - 2 >> 1) + ((i % 3) * (bigW +
                1));
            boxY = 124 - (bigH << 1) + (i / 3 * bigH) - 8 + adjust;
        }
        if (i >= 3) {
            boxY += 2;
        }
        if (i == 7) {
            if (retryCount == 0) {
                boxY += 1;
            }
        }
        if (item < 0 ) {
            // negative items are drawn with the disabled frame
            if (sideX == 2) {
                sideX = 3;
            } else if (sideX == 0) {
                sideX = 1;
            }
        } else {
            if (useText ) {
                anchorX = i;
                anchorY = item;
                nameText = text;
                if (sideX >= 2) {
                    setMarker(boxX + 5 + 3, boxY + 5, false);
                } else {
                    setMarker(boxX + 5 + 3, boxY + 3, false);
                }
            }
        }
        FrameData.drawPart(19, sideX,
            boxX, boxY, 0, graphics);
        if (sideX >= 2) {
            drawCentered(text, boxX + (bigW >> 1),
                boxY + (bigH - 10 >> 1), 0);
        } else {
            drawCentered(text, boxX + (smallW >> 1),
                boxY + (smallH - 10 >> 1), 0);
        }
    }

    private static void setMarker(int x, int y, boolean flag) {
        lastBet   = x;
        markerY = y;
        dirtyFlag = false;
    }

    private static void markDirty() {
        announced = true;
    }

    private static void clearDirty() {
        announced = false;
        anchorX    = -1;
    }

    private void refreshTip() {
        if (anchorX >= 0 && nextMode  == 1) {
            // blink phase within the current second
            long curTime = startTime % 1000L;
            int next = curTime < 500L
            ?  -1 : curTime == 500L ? 0 : 1;
            drawTooltip(anchorY, anchorX, nameText,  true);
        }
    }
}
