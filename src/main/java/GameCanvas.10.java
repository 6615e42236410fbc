import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
    
    /**
     * Returns true only when up or down moved the selection. Activating an item returns false.
     */
    private boolean handleMenuKeys()
    {
        boolean flag = false;

        // cooldownC holds the menu index of the item chosen before leaving the menu, or -1. It is
        // applied once, so the cursor comes back to that item.
        if(cooldownC != -1)
        {
            cooldownA = cooldownC;
            cooldownC = -1;
        }

        // cooldownB keeps the index as it was before this frame's key handling.
        cooldownB = cooldownA;

        // canReveal is true only when not waitActive and the highlighted label is the string returned
        // for 0x200012.
        if(!waitActive && creditLines[cooldownA] == resourceString(0x200012))
            canReveal = true;
        else
            canReveal = false;

        // Only keys pressed this frame and not held last frame count, so holding a key does not
        // repeat the action.
        if((keyState & ~lastKeys) != 0)
        {
            if((keyState & ~lastKeys & 0x200200) != 0)
            {
                flag = true;
                bobDirection = 1;
                overlayX = 0;
                // Moving past the last item wraps to the first, and moving before the first wraps
                // to menuCount - 1.
                if(++cooldownA >= menuCount)
                    cooldownA = 0;
            } else
            if((keyState & ~lastKeys & 0x40008) != 0)
            {
                flag = true;
                bobDirection = -1;
                overlayX = 0;
                if(--cooldownA < 0)
                    cooldownA = (byte) (menuCount - 1);
            } else
            if((keyState & ~lastKeys & 0x408040) != 0)
            {
                overlayX = 0;
                // In these states, the key in mask 0x10000 always triggers action 12, whichever
                // item is highlighted.
                if((buttonD == 6 || buttonA == 10) && (keyState & ~lastKeys & 0x10000) != 0)
                    cooldownD = 12;
                else
                if((keyState & ~lastKeys & 0x408040) != 0)
                    cooldownD = effectBuffer[cooldownA];
                else
                    cooldownD = -1;
                // flag1 is cleared only by the sound toggle, which updates its label in place
                // instead of marking the menu dirty.
                boolean flag1 = true;
                switch(cooldownD)
                {
                case 0:
                    waitActive = true;
                    stopSounds();
                    preloadResources();
                    System.gc();
                    int j;
                    // j stops at the first entry of bestRemaining that is zero, capped at
                    // cardCount - 1. For example, {5, 3, 0, ...} with cardCount 8 gives j = 2, so
                    // spinCount is 0 to 2.
                    for(j = 0; j + 1 < cardCount && bestRemaining[j] > 0; j++);
                    // byte1 counts how many of the first and middle entries are nonzero, so
                    // retryCount ranges from 0 to byte1.
                    int byte1 = 0;
                    if(bestRemaining[0] > 0)
                        byte1++;
                    if(bestRemaining[cardCount >> 1] > 0)
                        byte1++;
                    spinCount = Math.abs(random.nextInt()) % (j + 1);
                    retryCount = Math.abs(random.nextInt()) % (byte1 + 1);
                    changeState(3, 0);
                    break;
                case 1:
                    waitActive = false;
                    stopSounds();
                    cooldownC = 1;
                    actionStep = 0;
                    changeState(3, 3);
                    holdReleased = false;
                    break;
                case 2:
                    stopSounds();
                    actionStep = 0;
                    changeState(3, 3);
                    holdReleased = true;
                    cooldownC = 2;
                    break;
                case 3:
                    overlayPending = true;
                    sfxFlag = !sfxFlag;
                    // The sound setting is stored in record 5 as a single byte, 1 for on and 0 for
                    // off.
                    byte abyte1[] = {
                        (byte)(sfxFlag ? 1 : 0)
                    };
                    writeRecord(5, abyte1, abyte1.length);
                    flag1 = false;
                    if(sfxFlag)
                    {
                        if(buttonD == 2)
                            playSound(0);
                        else
                            playSound(6);
                        setCreditLine(resourceString(0x200008), 3);
                    } else
                    {
                        stopAllSounds();
                        stopAllSounds();
                        setCreditLine(resourceString(0x200009), 3);
                    }
                    lastE = queueEnd;
                    // Clearing the key state keeps the same press from being seen as new on the
                    // next frame.
                    keyState = 0;
                    lastKeys = 0;
                    frameCounter = 0;
                    break;
                case 16:
                    changeState(3, 1);
                    break;
                case 17:
                    changeState(3, buttonC);
                    break;
                case 18:
                    changeState(3, buttonC);
                    break;
                case 4:
                    changeState(6, 0);
                    break;
                case 5:
                    changeState(7, 0);
                    break;
                case 11:
                    currentLevel2 = 3;
                    cooldownC = 3;
                    changeState(10, 0);
                    break;
                case 30:
                    currentLevel2 = 4;
                    cooldownC = 4;
                    overlayHidden = true;
                    stopAllSounds();
                    ImageLoader.prepare();
                    changeState(10, 0);
                    break;
                case 7: // delete savegame
                    overlayDone = true;
                    startConfirm(0x20000C);
                    break;
                case 10: // exit game
                    overlayDone = true;
                    startConfirm(0x20000D);
                    break;
                case 8: // confirm yes
                    finishConfirm(true);
                    break;
                case 9: // confirm no
                    if(overlayDone)
                        overlayDone = false;
                    finishConfirm(false);
                    break;
                case 29:
                    buttonA = 12;
                    clearDirty();
                    // Resetting confirmYes makes the next prompt start with its marker on the
                    // second row.
                    confirmYes = false;
                    break;
                case 20:
                    buttonA = 11;
                    clearDirty();
                    confirmYes = false;
                    break;
                case 24:
                    energy = 2;
                    changeState(7, 2);
                    break;
                case 25:
                    energy = 3;
                    changeState(7, 2);
                    break;
                case 28:
                    energy = 4;
                    changeState(7, 2);
                    break;
                case 26:
                    energy = 5;
                    changeState(7, 2);
                    break;
                case 27:
                    energy = 6;
                    changeState(7, 2);
                    break;
                case 12:
                    if(buttonA == 10)
                    {
                        clearDirty();
                        changeState(10, 2);
                    } else
                    {
                        redrawNeeded = true;
                        clearDirty();
                        drawLevel();
                        // The saved timer is restored only for retryCount 0.
                        if(retryCount == 0)
                            timer = savedTimer;
                        actionFlags = dragY;
                        changeState(3, 13);
                    }
                    break;
                case 13:
                    if(buttonA == 10)
                    {
                        clearDirty();
                        changeState(10, 5);
                    } else
                    {
                        cleanup();
                        changeState(2, 0);
                    }
                    break;
                case 19:
                    redrawNeeded = true;
                    drawLevel();
                    autoPlay = true;
                    clearDirty();
                    changeState(3, 13);
                    difficulty = 1;
                    break;
                }
                if(flag1)
                    dirty = true;
            }
        }
        return flag;
    }

    /**
     * Replaces the label of every item whose action is 3, so the sound entry changes without
     * rebuilding the menu.
     */
    private static void setCreditLine(String s, int i)
    {
        for(int j = 0; j < menuCount; j++)
            if(effectBuffer[j] == 3)
                creditLines[j] = s;

    }

    /**
     * The order of items sets their indices, and cooldownC relies on the first three items being
     * at 0, 1 and 2. The delete-save item appears only when record 1 or 3 holds a save or
     * bestRemaining[0] is nonzero.
     */
    private void buildMenu()
    {
        menuCount = 0;
        addMenuItem(resourceString(0x200005), 0);
        addMenuItem(resourceString(0x200006), 1);
        addMenuItem(resourceString(0x200007), 2);
        if(ImageLoader.isAvailable())
        {
            if(ImageLoader.getType() == 1)
                addMenuItem(resourceString(0x200098), 11);
            else
            if(ImageLoader.getType() == 2)
                addMenuItem(resourceString(0x20009B), 11);
            else
                addMenuItem(resourceString(0x200096), 11);
            if(running)
                addMenuItem(resourceString(0x20009A), 30);
        }
        if(sfxFlag)
            addMenuItem(resourceString(0x200008), 3);
        else
            addMenuItem(resourceString(0x200009), 3);
        if(hasSaveRecord(1) || hasSaveRecord(3) || bestRemaining[0] != 0)
            addMenuItem(resourceString(0x20009F), 7);
        addMenuItem(resourceString(0x20000B), 5);
        addMenuItem(resourceString(0x20000A), 4);
        addMenuItem(resourceString(0x2000A0), 10);
    }

    /**
     * There is no bounds check, so creditLines and effectBuffer must hold every item buildMenu can
     * add. That is at most 10: three fixed items, image, music, sound, delete save and the last
     * three.
     */
    private static void addMenuItem(String s, int i)
    {
        creditLines[menuCount] = s;
        effectBuffer[menuCount] = (byte)i;
        menuCount++;
    }

    private void drawPanelBackdrop()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x383838);
        graphics.fillRect(0, 0, 128, 128);
        int i = 26;
        if((holdActive || energy > 0) && buttonA != 6)
            i = -1;
        else
        if(energy == 0 && buttonA == 7)
            i = 27;
        drawSideIcons(i, 19);
    }

    /**
     * holdTime keeps the prompt string ID, which tells finishConfirm which question was asked.
     * energy keeps the highlighted index so that answering no can restore it. The menu becomes
     * just yes (8) and no (9), with the cursor starting on no.
     */
    private void startConfirm(int i)
    {
        holdTime = i;
        boosted = false;
        energy = cooldownA;
        cooldownA = 1;
        cooldownB = 1;
        dirty = true;
        menuCount = 0;
        addMenuItem(resourceString(0x20003D), 8);
        addMenuItem(resourceString(0x20003E), 9);
        drawSideIcons(27, -1);
        changeState(2, 6);
    }

    private void finishConfirm(boolean flag)
    {
        switch(holdTime)
        {
        case 0x20000D:
            if(flag)
            {
                // Returning early skips the menu rebuild. Clearing enabled ends the run loop,
                // which then destroys the app.
                enabled = false;
                return;
            }
            break;

        case 0x20000C:
            if(flag)
            {
                writeRecord(1, new byte[] {
                    -1
                }, 1);
                writeRecord(2, new byte[] {
                    -1
                }, 1);
                writeRecord(3, new byte[] {
                    -1
                }, 1);
                for(int j = 0; j < 8; j++)
                    bestRemaining[j] = 0;

                // Entry 8 is not cleared like the others. It is reset from the first level's data
                // instead.
                bestRemaining[8] = (byte)levelData[0][13];
                byte abyte0[] = {
                    0, 0
                };
                effectsEnabled = false;
                bonusAwarded = false;
                writeRecord(10, abyte0, 2);
                for(int i = 0; i < completedFlags.length; i++)
                    completedFlags[i] = 0;

                writeRecord(11, completedFlags, completedFlags.length);
                loadLevelData();
                // The cursor goes back to 0 because the delete-save item may no longer exist once
                // buildMenu runs.
                cooldownA = 0;
            }
            break;
        }
        // energy must be zeroed after this, because drawPanelBackdrop treats energy > 0 as a
        // different state.
        if(!flag)
            cooldownA = energy;
        energy = 0;
        buildMenu();
        changeState(2, 2);
        holdTime = 0;
        clearDirty();
    }

    private void drawConfirm(int i)
    {
        String s = null;
        if(i == 1)
            s = resourceString(0x20009C);
        else
        if(i == 2)
            s = resourceString(0x20009D);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0x4f5ed1);
        // The box is the widest line plus 10 pixels, capped at 127 to fit the 128-pixel screen.
        // For example, a widest line of 80 gives j = 90.
        int j = measureMaxWidth(s) + 10 <= 128 ? measureMaxWidth(s) + 10 : 127;
        // The shift binds after the subtraction, so x = (128 - j) / 2; with j = 90 that is 19.
        graphics.drawRect(128 - j >> 1, 26, j, 75);
        drawLines(s, 64, cursorY - 30, 0);
        drawCentered(resourceString(0x20003D), 64, cursorY, 0);
        drawCentered(resourceString(0x20003E), 64, cursorY + 15, 0);
        drawSideIcons(27, -1);
        // The offset 0 or 15 matches the yes and no rows drawn at cursorY and cursorY + 15.
        int k = confirmYes ? 0 : 15;
        setMarker(cursorX - 10, cursorY + k + 4, false);
        announced = true;
        if((keyState & ~lastKeys) != 0)
        {
            // With only two choices, either direction key just flips the selection.
            if((keyState & ~lastKeys & 0x200200) != 0 || (keyState & ~lastKeys & 0x40008) != 0)
            {
                confirmYes = !confirmYes;
                return;
            }
            if((keyState & ~lastKeys & 0x408040) != 0)
            {
                if(confirmYes)
                {
                    if(i == 1)
                    {
                        if(waitActive)
                        {
                            changeState(2, 0);
                            return;
                        }
                        buttonA = 13;
                        canReveal = true;
                        return;
                    }
                    if(i == 2)
                    {
                        if(canReveal)
                        {
                            if(retryCount == 0 && (previousState == 5 || previousState == 6 || previousState == 7 || previousState == 15) || retryCount == 1 && (previousState == 5 || previousState == 7) || retryCount == 2 && previousState == 5)
                            {
                                if(difficulty == 7)
                                {
                                    // With difficulty 7, the chips above 300 divided by
                                    // bonusCounter can lower animSlot, which is clamped at 0. For
                                    // example, chips 1300, bonusCounter 100, levelData 10 and
                                    // currentTarget 3 give 10 > 7, so animSlot = 0.
                                    if((chips - 300) / bonusCounter > levelData[spinCount][13] - currentTarget && currentTarget > 0)
                                    {
                                        animSlot = (byte)(levelData[spinCount][13] - (chips - 300) / bonusCounter);
                                        if(animSlot < 0)
                                            animSlot = 0;
                                    }
                                    // Below 10 chips the session ends here without saving
                                    // progress.
                                    if(chips < 10)
                                    {
                                        playBeep();
                                        cleanup();
                                        changeState(2, 0);
                                        confirmYes = false;
                                        return;
                                    }
                                }
                                currentTarget = animSlot;
                                // A target of zero advances the stage. Otherwise progress is
                                // saved, and retryCount 0 also saves bestRemaining.
                                if(currentTarget == 0)
                                {
                                    playBeep();
                                    updateStage();
                                } else
                                {
                                    saveGame();
                                    if(retryCount == 0)
                                        saveBestRemaining();
                                }
                            }
                            // Scores are written only when chips beat the best for this level and
                            // variant.
                            if(chips > bestScores[spinCount][retryCount])
                                saveScores(true, false);
                            cleanup();
                            changeState(2, 0);
                        } else
                        {
                            saveScores(true, false);
                            playBeep();
                            if(!boosted)
                            {
                                cleanup();
                                actionStep = 0;
                                changeState(2, 0);
                            } else
                            {
                                clearDirty();
                                setPalette(1);
                                buttonA = 2;
                            }
                        }
                        confirmYes = false;
                        return;
                    }
                } else
                {
                    if(i == 1)
                    {
                        clearDirty();
                        drawLevel();
                        buttonA = 2;
                        return;
                    }
                    saveScores(true, false);
                    playBeep();
                    if(!boosted)
                    {
                        cleanup();
                        actionStep = 0;
                        changeState(2, 0);
                    } else
                    {
                        clearDirty();
                        setPalette(1);
                        buttonA = 2;
                    }
                    confirmYes = false;
                }
            }
        }
    }

    private boolean hasSaveRecord(int i)
    {
        boolean flag = false;
        try
        {
            byte abyte0[];
            // A missing record, or one whose first byte is -1, counts as no save; deleting a save
            // writes exactly that single -1 byte.
            if((abyte0 = readRecord(i)) != null && abyte0[0] != -1)
                flag = true;
        }
        catch(Exception _ex) { }
        return flag;
    }

    /**
     * Adds empty records until record i exists, then overwrites it.
     */
    private static boolean writeRecord(int i, byte abyte0[], int j)
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("GLPokerSave", true);
            // Record IDs start at 1, so this adds empty records until the count reaches i + 1 and
            // record i can be overwritten; for example, i = 5 on an empty store adds six records.
            // Any exception makes the method return false.
            for(; recordstore.getNumRecords() < i + 1; recordstore.addRecord(null, 0, 0));
            recordstore.setRecord(i, abyte0, 0, j);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static byte[] readRecord(int i)
    {
        byte abyte0[] = null;
        try
        {
            RecordStore recordstore;
            // Returns null when record i is beyond the current count or the store cannot be
            // opened, since the exception is swallowed.
            if(i <= (recordstore = RecordStore.openRecordStore("GLPokerSave", false)).getNumRecords() - 1)
                abyte0 = recordstore.getRecord(i);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return abyte0;
    }

    public GameCanvas()
    {
        GameCanvas.random = new Random();
        GameCanvas.loadState = 1;
        GameCanvas.cachedObjects = new Object[50];
        GameCanvas.textData = new byte[50];
        GameCanvas.resourceCounts = new int[30];
        GameCanvas.resourceCounts[0] = 10;
        GameCanvas.resourceCounts[1] = 3;
        GameCanvas.resourceCounts[2] = 2;
        GameCanvas.resourceCounts[3] = 2;
        GameCanvas.resourceCounts[4] = 2;
        GameCanvas.resourceCounts[5] = 2;
        GameCanvas.resourceCounts[6] = 2;
        GameCanvas.resourceCounts[7] = 3;
        GameCanvas.resourceCounts[8] = 6;
        GameCanvas.resourceCounts[9] = 18;

        // The first scene is set before the canvas is shown and the loop thread starts, so the
        // first frame has a scene to draw.
        changeState(1, 0);
        Display.getDisplay(GloftSPK9.instance).setCurrent(this);
        new Thread(this).start();
    }
    /**
     * Shows the canvas and creates the off screen buffer if needed.
     */
    public final void onReady()
    {
        // The canvas is made current again only when coming back from a pause.
        if(GloftSPK9.running)
            Display.getDisplay(GloftSPK9.instance).setCurrent(this);
        // The 128 by 128 back buffer and its graphics are created once, matching the clip size
        // used in drawing.
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(128, 128);
            graphics = backBuffer.getGraphics();
            graphics.setFont(font);
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        GloftSPK9.running = false;
        ready = true;
        super.repaint();
    }
    
    /**
     * Main loop: repaints about every 66 ms until the game is disabled.
     */
    public final void run()
    {
        // The loop runs until enabled is cleared or the MIDlet instance is gone, and it skips a
        // frame's work while painting is in progress.
        while(enabled && GloftSPK9.instance != null) 
            if(!painting)
            {
                long l = System.currentTimeMillis();
                if(!GloftSPK9.running)
                {
                    repaint();
                    serviceRepaints();
                }
                try
                {
                    // Waits until 66 ms have passed since the frame started. A frame that took
                    // longer starts the next one at once.
                    while(System.currentTimeMillis() - l < 66L) 
                        Thread.sleep(0L);
                }
                catch(Exception _ex) { }
            }
        if(GloftSPK9.instance != null)
            GloftSPK9.instance.destroyApp(true);
    }

    private static int loadState;
    private static Object cachedObjects[];
    private static byte textData[];
    private static int resourceCounts[];
    private static int lastKeys;
    private static int keyState;
    private static int lastE;
    private static int queueEnd;
    private static int frameCounter;

    private static Image images[] = {
        null, null, null, null
    };
    private static byte charSpacing;
    private static int elapsedTicks = 0;
    private static Random random;
    private static boolean autoPlay;
    private static byte difficulty;
    private static byte previousState;
    private static int chipsLeft;
    private static int bestScore2;
    private static int coinsB;
    private static int timer;
    private static int savedTimer;
    private static byte currentTarget;
    private static byte animSlot;
    private static int chips;
    private static boolean flags[] = new boolean[5];
    private static AnimatedSprite background;
    private static String labels[] = new String[3];
    private static boolean redrawNeeded;
    private static int levelData[][];
    private static int retryCount;
    private static int spinCount;
    private static boolean boosted;
    private static byte cardCount;
    private static byte bestRemaining[] = new byte[9];
    private static int bestScores[][] = new int[8][3];
    private static boolean announced;
    private static int anchorY = -1;
    private static int actionCode = -1;
    private static int bonusCounter;
    private static byte currentLevel2 = 1;
    private static byte actionStep;
    private static int animFrame = 0;
    
    private int cursorMode = 0;
    private int actionFlags = 0;
    private int dragY = 0;
    private int alpha = 128;
    private int aiLevel = 0;

    private static String creditLines[];
    private static byte effectBuffer[];
    private static byte menuCount;
    private static boolean effectsEnabled;
    private static boolean bonusAwarded;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int cooldownD;
    private static byte bobDirection;
    private static int energy;
    private static int energyCap;
    private static boolean dirty;
    private static boolean confirmYes;
    private static boolean canReveal;
    private static int cursorX;
    private static int cursorY;
    private static boolean holdActive;
    private static boolean holdReleased;
    private static int holdTime;
    private static boolean waitActive;
    private static int waitTime;
    private boolean overlayPending = true;
    private int overlayX = 0;
    private boolean overlayDone = false;
    private boolean overlayHidden = false;
    private static boolean running;
    private static boolean enabled;
    private static boolean ready;
    private static boolean sfxFlag;
    private Image backBuffer;
    /**
     * off screen Graphics
     */
    private Graphics graphics;
    
    public static DirectGraphics directGraphics;
    private static volatile boolean painting;
    private static Font font;
    private static byte buttonA;
    private static byte buttonC;
    private static byte buttonD;
    private byte completedFlags[] = new byte[15];
}
