import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose paint is driven by buttonA as the screen and buttonD as the step within
 * it, with every layout hard-coded to a 128x128 area.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
    private static Object[] cachedObjects;
    private static byte[] textData;
    private static int lastKeys;
      private static int keyState;
      private static int lastE;
    private static Image[] images = {
        null, null, null, null
    };
    private static short[][] shortTables = {
        null, null
    };
    private static int frameTick = 0;
      private static int elapsedTicks = 0;
    private static Random random;
    private static String statusText;
    private static byte direction = -1;
      private static boolean musicOn;
      private static byte afterState;
      private static int cooldownC;
      private static int bestScore2;
      private static int coinsB;
      private static int timer;
        private static int retryCount;
        private static boolean boosted;
        /**
         * Nine bytes saved as record 3; the key sequence in paint raises only the first eight.
         */
        private static byte[] bestRemaining = new byte[9];
    private static int cheatCounter;
        private static int multiplier = 1;
        private static int lastBet;
      private static int markerY;
      private static boolean dirtyFlag;
      private static boolean announced;
        private static int anchorW = -1;
        private static int bonusCounter;
        private static byte actionStep;
        private static byte messageTimer;
    private static int animFrame = 0;
      private int cursorMode = 0;
    /**
     * Eleven rows of three columns: the row is the line's offset below the page title, and the
     * column is overlayY (0..2).
     */
    private int[][] costTable = {
        {
            0x64, 0x96, 0xaf
        }, {
            0x4b, 0x5a, 0x69
        }, {
            0x14, 0x15, 0x16
        }, {
            9, 10, 11
        }, {
            6, 7, 8
        }, {
            5, 6, 7
        }, {
            4, 5, 6
        }, {
            3, 4, 5
        }, {
            2, 3, 4
        }, {
            2, 2, 2
        }, {
            1, 1, 1
        }
    };
    /**
     * Indexed by overlayY, so it must keep exactly three entries, like each costTable row.
     */
    private int[] damageTable = {
        10, 25, 50
    };
      private boolean attacking = false;

    private static String[] creditLines;
      private static byte menuCount;
      private static boolean effectsEnabled;
    private static boolean bonusAwarded;
      private static int cooldownA;
        private static int cooldownB;
        private static int cooldownD;
      private static int energy;
      private static int energyMax;
      private static int energyMin;
      private static int energyCap;
      private static boolean dirty;
      private static String infoText;
      private static boolean confirmYes;
      private static int cursorX;
      private static int cursorY;
      private static boolean holdActive;
        private static int holdTime;
        private static boolean introActive;
        private static int waitTime;
    private boolean overlayShown = false;
      private boolean overlayPending = true;
    private int overlayX = 0;
      private int overlayY = 0;

        private boolean overlayHidden = false;

    private static boolean running;
      private static boolean sfxFlag;

        private Image backBuffer;
        private Graphics graphics;
        private static volatile boolean painting;
    private static long startTime;
      private static long lastTime;
    private static int frameDelta;
      private static int autoFlag;

        private static boolean showHud;
        private static byte buttonA;
        private static byte buttonB;
        private static byte buttonC;
        private static byte buttonD;

    /**
     * Draws the current screen state into the back buffer, handles its keys,
     * then copies the buffer to the screen and draws the blinking marker.
     */
    public final synchronized void paint(Graphics g) {
        // The volatile flag stops a second paint from starting while one is running, and it is
        // cleared only at the end of this block. While paused, nothing is drawn, not even the back
        // buffer.
        if (!painting && !GloftSPK9.running) {
            painting = true;
            AnimatedSprite.clearAll();
            autoFlag++;
            lastTime = startTime;
            // startTime holds the previous frame's timestamp, so frameDelta is the milliseconds
            // between the two paints.
            frameDelta = (int) ((startTime = System.currentTimeMillis()) - lastTime);
            showHud = false;

            flushEvents(true);

            switch (buttonA) {
            case 1:
                updateScene();
                break;
            case 2:
                switch (buttonD) {
                case 0:
                    direction = 0;
                    anchorW = -1;
                    afterState = 2;
                    if (buttonC == 10) {
                        buttonC = 3;
                    } else {
                        buttonC = 2;
                    }
                    buttonD = 1;
                    break;
                case 1:
                    updateState();
                    break;
                case 2:
                    // Secret key sequence: once complete, raises each of the first eight
                    // entries to at least 1 and saves the record.
                    if ((keyState & ~lastKeys) != 0) {
                        if (waitTime == 0 && (keyState & ~lastKeys & 4) != 0) {
                            waitTime++;
                            break;
                        }
                        if (waitTime == 1 && (keyState & ~lastKeys & 0x400) != 0) {
                            waitTime++;
                            break;
                        }
                        if (waitTime == 2 && (keyState & ~lastKeys & 0x200) != 0) {
                            waitTime++;
                            break;
                        }
                        if (waitTime == 3 && (keyState & ~lastKeys & 0x20) != 0) {
                            waitTime++;
                            break;
                        }
                        if (waitTime == 4 && (keyState & ~lastKeys & 0x100) != 0) {
                            waitTime++;
                            break;
                        }
                        if (waitTime == 5 && (keyState & ~lastKeys & 0x40) != 0) {
                            waitTime++;
                            for (int k = 0; k < 8; k++) {
                                if (bestRemaining[k] < 1) {
                                    bestRemaining[k] = 1;
                                }
                            }
                            // All nine bytes are written back, so the ninth entry keeps its
                            // current value.
                            writeRecord(3, bestRemaining, 9);
                            break;
                        }
                        // Any other new key restarts the sequence. After the sixth step no test
                        // matches, so the next new key also resets it to 0.
                        waitTime = 0;
                    }
                    drawMenu();
                    dirty = false;
                    handleMenuKeys();
                    break;
                case 3:
                    drawMenu();
                    if ((keyState & ~lastKeys & 0x40) == 0 && (keyState & ~lastKeys & 0x400000) == 0) {
                        break;
                    }
                    openPage(3);
                    buttonD = 2;
                    cooldownA = 0;
                    break;
                case 4: {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    drawCentered(resourceString(2097152), 64, 64, 0);
                    drawCentered(resourceString(2097213), 13, 116, 0);
                    drawCentered(resourceString(2097214), 115, 116, 0);
                    // The slot overwritten is 3, or 4 when ImageLoader is ready, or 5 when
                    // running is also set. This must match the item order built in case 5.
                    int item = 3;
                    if (ImageLoader.isAvailable()) {
                        item = 4;
                        if (running) {
                            item = 5;
                        }
                    }
                    // Either answer sets sfxFlag and moves on to step 3. The 0x10000 key takes
                    // priority because it is tested first.
                    if ((keyState & ~lastKeys & 0x10000) != 0) {
                        sfxFlag = false;
                        creditLines[item] = resourceString(2097161);
                        buttonD = 3;
                    } else if ((keyState & ~lastKeys & 0x8000) != 0 || (keyState & ~lastKeys & 0x400000) != 0) {
                        sfxFlag = true;
                        creditLines[item] = resourceString(2097160);
                        playSound(0);
                        buttonD = 3;
                    }
                    overlayPending = true;
                    break;
                }
                case 5:
                    dirty = true;
                    // cooldownC, when not -1, restores the selection saved before leaving for
                    // another screen. It is used once and then cleared.
                    if (cooldownC != -1) {
                        cooldownA = cooldownC;
                        cooldownC = -1;
                    } else {
                        cooldownA = 0;
                    }
                    // The list is rebuilt from empty, so entries from the previous build cannot
                    // remain.
                    menuCount = 0;
                    if (buttonA == 10) {
                        addMenuItem(resourceString(2097314), 12);
                        addMenuItem(resourceString(2097315), 13);
                    } else {
                        addMenuItem(resourceString(2097166), 12);
                        if (sfxFlag) {
                            addMenuItem(resourceString(2097160), 3);
                        } else {
                            addMenuItem(resourceString(2097161), 3);
                        }
                        switch (retryCount) {
                        case 0:
                            addMenuItem(resourceString(2097284), 24);
                            addMenuItem(resourceString(2097285), 25);
                            break;
                        case 1:
                            addMenuItem(resourceString(2097286), 28);
                            break;
                        case 2:
                            addMenuItem(resourceString(2097287), 26);
                            addMenuItem(resourceString(2097288), 27);
                            break;
                        default:
                            break;
                        }
                        addMenuItem(resourceString(2097170), 20);
                        addMenuItem(resourceString(2097169), 29);
                    }
                    buttonD = 6;
                    break;
                case 6: {
                    if (buttonA != 10) {
                        if (buttonB == 2 && buttonA == 2) {
                            drawSplash(2);
                            overlayPending = true;
                        } else if (!boosted) {
                            if (overlayShown) {
                                drawLevel();
                                overlayShown = false;
                            }
                            overlayPending = true;
                        }
                        if (boosted) {
                            drawIntro();
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                introActive = true;
                                cleanup();
                                actionStep = 0;
                                changeState(2, 0);
                            }
                            break;
                        }
                    }
                    if (cooldownB != cooldownA) {
                        overlayPending = true;
                    }
                    int extraRows = 0;
                    if (holdTime != 0) {
                        extraRows = 2;
                        measureWidth(resourceString(holdTime) + " ?");
                    }
                    // There is one 14-px row per item plus one, and two more when a question line
                    // is shown. Example: 5 items and no question give boxH = 84, boxY = 64 - 42 =
                    // 22 and the first text at y = 30, so the box is centred on y = 64.
                    int boxH = 14 * (menuCount + 1 + extraRows);
                    int boxY = 64 - (boxH >> 1);
                    int yPos = boxY + 7 + 1;
                    // The box and the unselected rows are repainted only when dirty or overlayPending. On
                    // other frames only the selected row is redrawn.
                    if (dirty || overlayPending) {
                        for (int k = 0; k < menuCount; k++) {
                            measureWidth(creditLines[k]);
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(65666);
                        graphics.fillRect(0, boxY, 128, boxH);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, boxY, 127, boxH);
                    }
                    drawSideIcons(27, -1);
                    if (holdTime != 0) {
                        drawCentered(resourceString(holdTime) + "?", 64, yPos, 0);
                        yPos += 28;
                    }
                    for (int k = 0; k < menuCount; k++) {
                        if (k == cooldownA) {
                            int w = measureWidth(creditLines[k]);
                            if (cooldownA == k) {
                                int w2;
                                if ((w2 = measureWidth(creditLines[k])) > 98) {
                                    // Too wide: scroll the selected item horizontally
                                    drawString(creditLines[k], 15 - overlayX, yPos, 0);
                                    overlayX += 3;
                                    if (w2 - overlayX <= 0) {
                                        overlayX = -113;
                                    }
                                    // Columns 1..14 and 113..126 are refilled with the box colour,
                                    // and the 1-px border is redrawn, so the scrolled text shows
                                    // only between 15 and 112.
                                    graphics.setClip(0, 0, 128, 128);
                                    graphics.setColor(65666);
                                    graphics.fillRect(1, yPos, 14, 11);
                                    graphics.fillRect(113, yPos, 14, 11);
                                    graphics.setColor(16777215);
                                    graphics.fillRect(0, yPos, 1, 11);
                                    graphics.fillRect(127, yPos, 1, 11);
                                } else {
                                    drawCentered(creditLines[k], 64, yPos, 0);
                                }
                            } else {
                                drawCentered(creditLines[k], 64, yPos, 0);
                            }
                            if (w > 98) {
                                setMarker(13, yPos + 4, false);
                            } else {
                                // This places the marker 2 px left of the centred text. Example: w
                                // = 40 puts the text at x = 44 and the marker at 42. Text wider
                                // than 98 px always gets x = 13.
                                setMarker(64 - (w >> 1) - 5 + 3, yPos + 4, false);
                            }
                            announced = true;
                        } else if (dirty || overlayPending) {
                            int w;
                            // Unselected rows wider than 110 px do not scroll. They are drawn from
                            // x = 9 and masked at both sides instead.
                            if ((w = measureWidth(creditLines[k])) > 110) {
                                drawString(creditLines[k], 9, yPos, 0);
                                graphics.setColor(65666);
                                graphics.setClip(0, 0, 128, 128);
                                graphics.fillRect(1, yPos, 8, 14);
                                graphics.fillRect(119, yPos, 8, 14);
                                graphics.setColor(16777215);
                                graphics.fillRect(0, yPos, 1, 14);
                                graphics.fillRect(127, yPos, 1, 14);
                            } else {
                                drawCentered(creditLines[k], 64, yPos, 0);
                            }
                        }
                        yPos += 14;
                    }
                    // Both are cleared only after a full redraw, so the next frame repaints just
                    // the selection.
                    overlayPending = false;
                    dirty = false;
                    handleMenuKeys();
                    break;
                }
                default:
                    break;
                }
                if (buttonA != 2 && (buttonB != 2 || buttonA != 7) && (buttonB != 2 || buttonA != 6)) {
                    stopAllSounds();
                    stopAllSounds();
                }
                break;
            case 3:
                updateState2();
                break;
            case 6:
                switch (buttonD) {
                case 0:
                    stopSounds();
                    clearDirty();
                    energyCap = -1;
                    cooldownC = cooldownA;
                    openPage(0);
                    buttonD = 2;
                    break;
                case 1:
                    updateCredits();
                    break;
                case 2:
                    // The page text is drawn only while energyCap is -1, as set on entry in step
                    // 0.
                    if (energyCap == -1) {
                        drawPanelBackdrop();
                        int yPos = 28;
                        for (int id = 2162688; id <= 2162689; id++) {
                            drawCentered(resourceString(id), 64, yPos, 0);
                            yPos += 9;
                        }
                        // This fixed y of 46 equals yPos after the two lines above (28 + 2 * 9).
                        // yPos is still advanced so the following lines stay 9 px apart.
                        drawCentered(resourceString(2162690) + infoText, 64, 46, 0);
                        yPos += 9;
                        for (int id = 2162691; id <= 2162694; id++) {
                            drawCentered(resourceString(id), 64, yPos, 0);
                            yPos += 9;
                        }
                    }
                    if ((keyState & ~lastKeys & 0x10000) != 0) {
                        if (attacking && ImageLoader.isAvailable()) {
                            changeState(14, 0);
                        } else {
                            exitToMenu();
                        }
                        attacking = false;
                    }
                    if ((keyState & ~lastKeys & 0x408040) != 0) {
                        timer = -1;
                        energyCap = 0;
                        buttonD = 1;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 7:
                switch (buttonD) {
                case 0:
                    resetGame2();
                    buttonD = 1;
                    break;
                case 1: {
                    if (energy == 0) {
                        drawSideIcons(27, 19);
                    }
                    if ((keyState & ~lastKeys & 0x10000) != 0 && (energy == 0 || holdActive)) {
                        exitToMenu();
                        break;
                    }
                    // Redrawing is skipped when no key is new and dirty is clear, except on page
                    // 0, which redraws every frame for its scrolling selection.
                    if (!dirty && (keyState & ~lastKeys) == 0 && energy != 0) {
                        break;
                    }
                    // A key frame also forces a redraw on the next frame, because energyMin and
                    // energy change below, after this frame has already been drawn.
                    dirty = (keyState & ~lastKeys) != 0;
                    int bottomH = FrameData.getPartHeight(18, 28);
                    int boxW = 5;
                    int firstId = 0;
                    int lastId = 0;
                    int rowH = 11;
                    int itemH = 11;
                    boolean hasOption = false;
                    switch (energy) {
                    case 0:
                        firstId = 2293760;
                        lastId = 2293766;
                        boxW = FrameData.getPartWidth(18, 7) + 8;
                        rowH = 15;
                        break;
                    case 1:
                        firstId = 2293767;
                        lastId = 2293777;
                        break;
                    case 2:
                        firstId = 2293778;
                        lastId = 2293785;
                        break;
                    case 3:
                        firstId = 2293786;
                        lastId = 2293795;
                        itemH += 21;
                        break;
                    case 4:
                        firstId = 2293796;
                        lastId = 2293803;
                        break;
                    case 5:
                        firstId = 2293804;
                        lastId = 2293807;
                        break;
                    case 6:
                        hasOption = true;
                        firstId = 2293808;
                        lastId = 2293819;
                        break;
                    default:
                        break;
                    }
                    int iconW = FrameData.getPartWidth(18, 4);
                    int iconH = FrameData.getPartHeight(18, 4);
                    // energyMin is the first id shown under the title (firstId). A value of -1
                    // means start at the top.
                    if (energyMin == -1) {
                        energyMin = firstId + 1;
                    }
                    // isFirst is true when the page has been scrolled down, so the upper arrow is
                    // drawn.
                    boolean isFirst = energyMin != firstId + 1;
                    boolean isLast = false;
                    if (energyMax != energy || energy != 0 || energy == 0) {
                        energyMax = energy;
                        drawPanelBackdrop();
                        setSpacing(0, 4, rowH);
                        if (isFirst) {
                            int offsetX = 0;
                            if (energy == 6) {
                                offsetX = 20;
                            }
                            FrameData.drawPart(18, 5, 64 - (iconW >> 1) - offsetX, 18, 0, graphics);
                        }
                        if (hasOption) {
                            // overlayY wraps through 0..2 in both directions, so it always stays a
                            // valid column for costTable and damageTable.
                            if ((keyState & ~lastKeys & 0x80020) != 0) {
                                if (overlayY == 0) {
                                    overlayY = 2;
                                } else {
                                    overlayY--;
                                }
                            }
                            if ((keyState & ~lastKeys & 0x100080) != 0) {
                                if (overlayY == 2) {
                                    overlayY = 0;
                                } else {
                                    overlayY++;
                                }
                            }
                            String s3 = resourceString(2097210) + ": " + damageTable[overlayY];
                            int w3 = measureWidth(s3);
                            FrameData.drawPart(18, 14, 120 - w3 - 2 - 8, 16, 0, graphics);
                            FrameData.drawPart(18, 15, 120, 16, 0, graphics);
                            drawString(s3, 120 - w3 - 2, 16, 0);
                        }
                        int yPos = 18 + (iconH + 2);
                        boolean isDrawn = false;
                        int id = energyMin;
                        while (id <= lastId) {
                            // Lines are drawn while they fit between the top and the strip of
                            // height bottomH at the bottom. The first line that does not fit, or
                            // any line after a title box, stops the loop and shows the down arrow.
                            if (yPos > 0 && yPos + itemH < 128 - bottomH && !isDrawn) {
                                if (energy == 0) {
                                    if (cooldownA == id - energyMin) {
                                        int w4;
                                        if ((w4 = measureWidth(resourceString(id))) > 128 - boxW) {
                                            // Same scrolling as the menu. overlayX = boxW - 128
                                            // restarts the text at x = 128, and the strip left of
                                            // boxW is then masked.
                                            drawString(resourceString(id), boxW - overlayX, yPos, 0);
                                            overlayX += 3;
                                            if (w4 - overlayX <= 0) {
                                                overlayX = boxW - 128;
                                            }
                                            graphics.setClip(0, 0, 128, 128);
                                            graphics.setColor(3684408);
                                            graphics.fillRect(0, yPos, boxW, 11);
                                        } else {
                                            drawString(resourceString(id), boxW, yPos, 0);
                                        }
                                    } else {
                                        drawString(resourceString(id), boxW, yPos, 0);
                                    }
                                } else if (energy == 1) {
                                    drawCentered(resourceString(id), 64, yPos, 0);
                                } else if (energy == 3) {
                                    drawCentered(resourceString(id), 64, yPos, 0);
                                    yPos += rowH;
                                    drawSpriteRow(id, yPos);
                                    yPos += 21;
                                } else if (energy == 6) {
                                    drawString(resourceString(id), boxW, yPos, 0);
                                    if (id >= firstId + 1 && id <= lastId) {
                                        // The first body line uses row 0. Page 6 has ids
                                        // firstId+1..firstId+11, which matches the 11 rows of
                                        // costTable.
                                        int w = measureWidth("" + costTable[id - firstId - 1][overlayY]);
                                        drawString("" + costTable[id - firstId - 1][overlayY], 128 - w - 5, yPos, 0);
                                    }
                                } else {
                                    messageTimer = 0;
                                    drawTitleBox(resourceString(id), yPos, 124, 128 - yPos - bottomH);
                                    isDrawn = true;
                                }
                                if (energy != 3) {
                                    yPos += rowH;
                                }
                                id++;
                                continue;
                            }
                            // More lines below: draw the scroll-down arrow
                            if (id <= lastId) {
                                isLast = true;
                                int offsetX = 0;
                                if (energy == 6) {
                                    offsetX = 20;
                                }
                                FrameData.drawPart(18, 4, 64 - (iconW >> 1) - offsetX, 128 - iconH - 1, 0, graphics);
                            }
                            break;
                        }
                        resetSpacing();
                        drawCentered(resourceString(firstId), 64, 6, 0);
                    }
                    if (energy == 0) {
                        // This tracks the text rows, which start at 18 + iconH + 2 and are 15 px
                        // apart, and adds 4. Example: cooldownA = 2 gives 54 + iconH.
                        setMarker(boxW, cooldownA * rowH + 15 + 3 + iconH + 6, false);
                        announced = true;
                        if ((keyState & ~lastKeys & 0x40008) != 0) {
                            overlayX = 0;
                            // The selection wraps through 0..5, one for each of pages 1..6, which
                            // are chosen below as cooldownA + 1.
                            if (--cooldownA < 0) {
                                cooldownA = 5;
                            }
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                            overlayX = 0;
                            cooldownA = (byte) ((cooldownA + 1) % 6);
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x400040) == 0 && (keyState & ~lastKeys & 0x8000) == 0) {
                            break;
                        }
                        overlayX = 0;
                        energyMin = -1;
                        energy = (byte) (cooldownA + 1);
                        break;
                    }
                    clearDirty();
                    // Scrolling moves one line at a time and is bounded by the title line and
                    // lastId. It acts only while the matching arrow is shown.
                    if ((keyState & ~lastKeys & 0x200200) != 0 && isLast) {
                        if (energyMin < lastId) {
                            energyMin++;
                        }
                    } else if ((keyState & ~lastKeys & 0x40008) != 0 && isFirst) {
                        if (energyMin > firstId + 1) {
                            energyMin--;
                        }
                    } else if ((keyState & ~lastKeys & 0x10000) != 0 && !holdActive) {
                        energyMin = -1;
                        messageTimer = 0;
                        // Going back to the index reselects the page that was just left.
                        cooldownA = (byte) (energy - 1);
                        energy = 0;
                    }
                    if ((keyState & ~lastKeys) != 0) {
                        handleKeyPress();
                    }
                    break;
                }
                case 2:
                    holdActive = true;
                    resetGame2();
                    buttonD = 1;
                    break;
                default:
                    break;
                }
                break;
            case 10:
                switch (buttonD) {
                case 0:
                    // Two images are dropped and gc is called before preloading, which frees
                    // memory for the load.
                    images[0] = null;
                    images[2] = null;
                    stopSounds();
                    preloadResources();
                    System.gc();
                    direction = 0;
                    stopAllSounds();
                    showLoadingScreen();
                    if (!overlayHidden) {
                        if (bonusAwarded) {
                            // The second byte of record 10 is 1 only when bonusAwarded is set.
                            writeRecord(10, new byte[]{1, 1}, 2);
                        } else {
                            writeRecord(10, new byte[]{1, 0}, 2);
                        }
                        effectsEnabled = true;
                    }
                    changeState(10, 1);
                    break;
                case 1:
                    if (!overlayHidden) {
                        // When several keys are new in the same frame, the last matching test
                        // wins, so the 0x10000 key overrides the rest.
                        int action = 0;
                        if ((keyState & ~lastKeys & 0x80020) != 0) {
                            action = 23;
                        }
                        if ((keyState & ~lastKeys & 0x100080) != 0) {
                            action = 24;
                        }
                        if ((keyState & ~lastKeys & 0x40008) != 0) {
                            action = 21;
                        }
                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                            action = 32;
                        }
                        if ((keyState & ~lastKeys & 0x408040) != 0) {
                            action = 25;
                        }
                        if ((keyState & ~lastKeys & 0x10000) != 0) {
                            action = 26;
                        }
                        if (ImageLoader.handleKey(action)) {
                            showLoadingScreen();
                            loadImages();
                            ensureResources();
                            changeState(2, 0);
                        }
                        ImageLoader.draw(graphics);
                    }
                    break;
                default:
                    break;
                }
                break;
            case 11:
                drawConfirm(1);
                break;
            case 12: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(5201617);
                // The width is capped at 127 so the rectangle, which spans width + 1 pixels, fits
                // in 128 columns. It is centred at x = (128 - width) / 2.
                int boxWidth = measureMaxWidth(resourceString(2097310)) + 10 > 128 ? 127 : measureMaxWidth(resourceString(2097310)) + 10;
                graphics.drawRect((128 - boxWidth) >> 1, 26, boxWidth, 75);
                drawLines(resourceString(2097310), 64, cursorY - 30, 0);
                drawCentered(resourceString(2097213), 64, cursorY, 0);
                drawCentered(resourceString(2097214), 64, cursorY + 15, 0);
                drawSideIcons(27, -1);
                // The marker sits beside the first choice when confirmYes is set, and beside the
                // second choice, 15 px lower, otherwise.
                int yOffset = confirmYes ? 0 : 15;
                setMarker(cursorX - 10, cursorY + yOffset + 4, false);
                announced = true;
                if ((keyState & ~lastKeys) != 0) {
                    // The two vertical key groups only toggle the choice. Any other new key acts
                    // only if it is in 0x408040.
                    if ((keyState & ~lastKeys & 0x200200) == 0 && (keyState & ~lastKeys & 0x40008) == 0) {
                        if ((keyState & ~lastKeys & 0x408040) != 0) {
                            if (confirmYes) {
                                holdTime = 2097165;
                                finishConfirm(true);
                                break;
                            }
                            clearDirty();
                            drawLevel();
                            buttonA = 2;
                        }
                        break;
                    }
                    confirmYes = !confirmYes;
                }
                break;
            }
            case 13:
                drawConfirm(2);
                break;
            case 14: {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(5201617);
                int boxWidth = measureMaxWidth(resourceString(2097303)) + 10 > 128 ? 127 : measureMaxWidth(resourceString(2097303)) + 10;
                graphics.drawRect((128 - boxWidth) >> 1, 26, boxWidth, 75);
                drawLines(resourceString(2097303), 64, 64, 0);
                drawSideIcons(27, -1);
                if ((keyState & ~lastKeys) != 0 && (keyState & ~lastKeys & 0x408040) != 0) {
                    changeState(10, 0);
                }
                break;
            }
            default:
                break;
            }

            // The marker below is drawn straight to the screen after the copy, so it never reaches
            // the back buffer. Screens that skip redrawing therefore leave no trail.
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (announced) {
                // Swing the marker back and forth
                if (multiplier > 0) {
                    // The counter runs between 0 and 660. Each step is capped at 127 ms by the
                    // mask, so a long frame cannot jump it.
                    if ((cheatCounter += frameDelta & 0x7f) >= 660) {
                        cheatCounter = 660;
                        multiplier = -1;
                    }
                } else if ((cheatCounter -= frameDelta & 0x7f) <= 0) {
                    cheatCounter = 0;
                    multiplier = 1;
                }

                int ix;
                int btm;

                if (dirtyFlag) {
                    ix = lastBet - 3;
                    btm = 29;
                } else {
                    // Here frame 7 is placed so that its right edge sits 3 px left of lastBet.
                    // Frame 29 starts 3 px left of it instead.
                    ix = lastBet - FrameData.getPartWidth(18, 7) - 3;
                    btm = 7;
                }
                // The horizontal offset is cheatCounter * 6 / 660 - 3, which swings from -3 to +3
                // px. Example: 330 gives 0.
                FrameData.drawPart(18, btm, ix + (cheatCounter * 6 / 660 - 3), markerY, 0, g);
            }

            AnimatedSprite.drawAll(null);
            AnimatedSprite.drawAll(g);
            painting = false;
        }
    }
}
