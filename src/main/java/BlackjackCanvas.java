/*
 * Keeps a table of packed resources, split into ten groups that each live in a resource file named
 * by the group number, and loads or frees them in batches; it also plays MIDI music built from
 * those resources. Callers mark entries with requestLoad or releaseSlot, which only adjust flags
 * and per-group counters, then call loadPending, which first drops released entries and then reads
 * requested ones, turning packed image records into PNG bytes. getBytes, getImage and getString
 * read the filled table, so an entry must be loaded before use. playMusic and prepareMusic load
 * the track set on demand before building a player.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The resource table, flags, counters and loader state are static, so every instance shares them,
 * while the music player and its track index belong to the instance.
 */
public final class BlackjackCanvas extends FullCanvas implements Runnable {
    /**
     * Batch loader phase: requestLoad and releaseSlot move it from 1 to 2 to mark pending work,
     * and loadPending sets 3 while freeing, 4 while reading and 1 when finished; in other states
     * the setters leave it alone.
     */
    private static int loadState;
    /**
     * One slot per resource index, holding a byte array, an Image or a String array depending on
     * the record type, or null when not loaded.
     */
    private static Object[] byteData;
    /**
     * Per-resource bits: 1 means requested and 2 means currently loaded; loading also sets 4,
     * which freeing does not clear. Entries whose low two bits equal 1 are due to load, and
     * entries whose low two bits equal 2 are due to be freed.
     */
    private static byte[] resourceFlags;
    /**
     * Entries 0 to 9 hold how many resources each group has, 10 to 19 count pending loads per
     * group and 20 to 29 pending frees; resource indices run through the groups in order, so group
     * g starts after the sum of the earlier group sizes.
     */
    private static int[] groupCounts;
    /**
     * Player for the current track, null when none has been built or after stopMusic succeeds.
     */
    private Player music = null;
    /**
     * Set whenever playMusic starts the player; lets a later call with canPlayMusic false leave an
     * already running track alone.
     */
    private boolean notInMenu = false;
    /**
     * Resource index of the track held by music, -1 until a player has been prepared.
     */
    private int soundDataIdx = -1;
    private static int posX;
    private static int posY;
    private static int areaWidth;
    private static int areaHeight;
    private static int lineHeight;
    private static int[] valueTable = new int[16];
    // maps a character code to its glyph index in the bitmap font
    private static int[] glyphMap = {152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152,
            152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 45, 51, 48, 26, 47, 46, 52,
            27, 151, 49, 40, 80, 39, 38, 53, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 42, 43, 99, 41, 99, 44, 54, 0, 1,
            2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 54, 28, 53, 152,
            52, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 152, 152,
            152, 81, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 70, 152, 152, 152, 152, 152, 152, 51, 51,
            152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 79, 152, 152, 152, 152, 152, 152, 152,
            75, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152,
            78, 165, 82, 84, 161, 83, 57, 56, 55, 58, 66, 163, 86, 94, 93, 96, 97, 3, 164, 89, 92, 91, 162, 63, 152,
            152, 99, 98, 100, 101, 133, 152, 77, 165, 82, 84, 161, 83, 57, 56, 55, 58, 66, 163, 86, 94, 93, 96, 97, 3,
            164, 89, 92, 91, 162, 63, 152, 152, 99, 98, 100, 101, 133, 152, 77};
    private static Image[] images = {null, null, null, null};
    private static short[][] CARD_DATA = {null, null};
    private static int selectedIndex = -1;
    private static byte gameMode;
    private static byte subMode;
    private static byte menuMode;
    private static int menuIndex = 0;
    private static int menuOffset = 0;
    private static int pendingIndex = -1;
    private static Random random;
    private static String message;
    private static byte dialogType = -1;
    private static boolean dialogVisible;
    private static boolean dialogConfirmed;
    private static byte dialogIndex;
    private static byte dialogCount;
    private static byte dialogStep;
    private static byte pendingDialog = -1;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int textWidth;
    private static int textHeight;
    private static int textLines;
    private static int textStart = -1;
    private static int textOffset;
    private static byte playerStatus;
    private static boolean playerBust;
    private static byte playerCards;
    private static byte dealerCards;
    private static boolean playerStands;
    private static boolean dealerStands;
    private static int playerTotal;
    private static int dealerTotal;
    private static int roundResult;
    private static byte roundPhase;
    private static int cardX;
    private static int cardY;
    private static int cardStep;
    private static byte cardIndex;
    private static byte cardsDealt;
    private static byte deckPosition;
    private static int betAmount;
    private static int balance;
    private static int winnings;
    private static int totalWon;
    private static int totalLost;
    private static int[] playerHand;
    private static int[] playerCardX = new int[11];
    private static int[] playerCardY = new int[11];
    private static boolean[] playerFlags = new boolean[5];
    private static byte playerAces;
    private static boolean playerSoft;
    private static int playerScore;
    private static int playerScoreShown;
    private static int dealerScore;
    private static int dealerScoreShown;
    private static int handsPlayed = 0;
    private static int handsWon = 0;
    private static int[] dealerHand;
    private static int[] dealerCardX = new int[11];
    private static int[] dealerCardY = new int[11];
    private static boolean[] dealerFlags = new boolean[5];
    private static byte dealerAces;
    private static byte dealerState;
    private static int dealerDelay;
    private static boolean dealerSoft;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite titleSprite;
    private static String statusText = "";
    private static AnimatedSprite loaderSprite;
    private static boolean statusVisible;
    private static byte statusType = -1;
    private static int statusTimer;
    private static String[] cachedText = new String[3];
    private static int[] cachedTime = new int[3];
    private static boolean cacheDirty;
    private static int cacheIndex = -1;
    private static String[] screenTitles = new String[3];
    private static byte titleIndex;
    /**
     * preloadTracks treats column 20 of each row as a resource index to load when it is positive.
     */
    private static int[][] levels;
    private static int levelIndex;
    private static int levelScroll;
    private static boolean levelSelected;
    private static boolean levelLocked;
    private static boolean levelCompleted;
    private static boolean levelStarted;
    private static byte levelGroup;
    /**
     * Number of rows of levels that preloadTracks scans.
     */
    private static byte levelCount;
    private static byte[] day = new byte[9];
    private static int[][] tableStats = new int[8][3];
    private static int[][] tableRecords = new int[8][3];
    private static int tableIndex;
    private static int tableLevel = 1;
    private static int tableScroll;
    private static int tableCount;
    private static boolean tableUnlocked;
    private static boolean tableChanged;
    private static String tableName;
    private static int previousTable = -1;
    private static int previousGroup = -1;
    private static boolean backSet;
    private static int previousLevel = -1;
    private static int previousScreen = -1;
    private static int nextScreen;
    private static boolean saveExists;
    private static String saveName;
    private static byte[] deck = new byte[52];
    private static int deckCount;
    private static byte deckTop;
    private static byte deckShuffles;
    private static byte[] rankCounts = new byte[13];
    private static byte[] suitCounts = new byte[4];
    private static byte deckNumber = 1;
    private static byte cutCard;
    private static byte shoeState;
    private static int achievementIndex = -1;
    private static byte achievementType;
    private static boolean achievementShown;
    private static String achievementText;
    private static String[] achievementLines = new String[3];
    private static int achievementTimer;
    private static boolean achievementPending;
    private static AnimatedSprite logoSplash;
    private static boolean splashDone;
    private static boolean introPlayed = false;
    private static boolean firstRun = true;
    private static int achievementsCount;
    private static int[] chipCounts = new int[5];
    private static int[] chipX = new int[11];
    private static int[] chipY = new int[11];
    private static boolean[] chipFlags = new boolean[2];
    private static boolean showBg = true;
    private static int chipStack;
    private static int chipTarget;
    private static int[] stackHeights = new int[5];
    private static int[] stackValues = new int[5];
    private static int fadeSh = 0;
    private static int fadeStep = 0;
    private boolean paused = false;
    private boolean resumed = false;
    private int frameCount = 0;
    private int selectedChip = -1;
    private int hoveredChip = -1;
    private boolean chipMoving = false;
    private int chipMoveX = 0;
    private int chipMoveY = 0;
    private int alpha = 128;
    private int[][] payoutTable = {{100, 150, 175}, {75, 90, 105}, {20, 21, 22}, {9, 10, 11}, {6, 7, 8}, {5, 6, 7}, {4, 5, 6},
            {3, 4, 5}, {2, 3, 4}, {2, 2, 2}, {1, 1, 1}};
    private int[] betSteps = {10, 25, 50};
    private static byte betIndex;
    private static byte betLevel;
    private static boolean betPlaced;
    private static boolean betLocked;
    private static byte betMultiplier = 1;
    private static byte betMode;
    private byte[] particleStates = new byte[5];
    private int[] particleX = {-35, 12, 36, 46, 7};
    private int[] particleY = {7, -3, 5, -7, -9};
    private int particleTimer = 0;
    private int particleFrame = 0;
    private int particleCount = 0;
    private boolean particlesActive = false;
    private static String[] highScoreNames;
    private static byte[] highScoreLevels;
    private static byte highScoreCount;
    private static boolean highScoresLoaded;
    private static boolean highScoresChanged;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuPrevious;
    private static int menuItems;
    private static byte menuType;
    private static byte menuParent;
    private static int softkeyLeft;
    private static int softkeyRight;
    private static int softkeyMiddle;
    private static int softkeyPending;
    private static boolean soundEnabled;
    private static String helpText;
    private static boolean helpVisible;
    private static boolean helpScrolled;
    private static int volume;
    private static int effectsVolume;
    private static boolean vibrationEnabled;
    private static boolean lightEnabled;
    private static int languageIndex;
    private static boolean autoSave;
    private static boolean hintsShown;
    private static int hintIndex;
    private boolean repaintPending = false;
    private boolean firstPaint = true;
    private Image backgroundImage = null;
    private int backgroundX = 0;
    private int backgroundY = 0;
    private int backgroundFrame = 0;
    private boolean shown = false;
    private boolean hidden = false;
    private static boolean interrupted;
    public static boolean exitRequested;
    private static int exitTimer;
    private static boolean running;
    private static boolean threadStarted;
    private static boolean useMusic;
    private Image backBuffer;
    private Graphics backBufferGraphics;
    public static DirectGraphics directGraphics;
    private static volatile boolean inputPending;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static int keyCode;
    private static int keyState;
    private static Font font;
    private static boolean fontLoaded;
    private boolean landscape = false;
    private static byte cursorRow;
    private static byte cursorColumn;
    private static byte cursorMax;
    private static byte cursorMin;
    private byte[] saveItems = new byte[15];
    private boolean isUpdated = false;
    private static int loadProgress;
    private int loadTarget;
    private static int blackjackCount;
    private int[] chipValues = {10, 25, 50, 100};
    private static int maxChips;
    private static byte[][] randPattern;
    private byte[][] oddsEasy = {{5, 35, 55, 5}, {5, 10, 70, 15}, {10, 55, 30, 5}, {5, 10, 75, 10}, {5, 5, 55, 35},
            {5, 35, 55, 5}, {0, 5, 55, 40}, {10, 40, 50, 0}, {0, 5, 45, 55}, {10, 40, 50, 0}, {15, 45, 40, 0}};
    private byte[][] oddsNormal = {{5, 40, 50, 5}, {5, 10, 65, 20}, {10, 50, 35, 5}, {5, 10, 70, 15}, {5, 5, 50, 40},
            {5, 40, 50, 5}, {0, 5, 50, 45}, {10, 45, 45, 0}, {0, 5, 35, 60}, {10, 45, 45, 0}, {15, 50, 35, 0}};
    private byte[][] oddsHard = {{5, 45, 45, 5}, {5, 10, 60, 25}, {10, 45, 40, 5}, {5, 10, 65, 20}, {5, 5, 45, 45},
            {5, 45, 45, 5}, {0, 5, 45, 50}, {10, 50, 40, 0}, {0, 5, 30, 65}, {10, 50, 40, 0}, {15, 50, 35, 0}};

    static {
        String[] codes = {"ASP2", "MDPL", "RF06", "OPERATOR"};
        // Sets defaults once when the class loads: ten high-score slots, sound and auto-save on,
        // and the running flag true.
        highScoreNames = new String[10];
        highScoreLevels = new byte[10];
        highScoresLoaded = false;
        highScoresChanged = false;
        menuSelection = 0;
        menuPrevious = -1;
        softkeyRight = -1;
        softkeyMiddle = -1;
        softkeyPending = -1;
        soundEnabled = true;
        helpVisible = false;
        helpScrolled = false;
        volume = 64;
        effectsVolume = 80;
        autoSave = true;
        exitRequested = false;
        exitTimer = 0;
        running = true;
        font = Font.getFont(32, 1, 16);
        Font.getFont(32, 1, 0);
        loadProgress = 0;
    }

    public static byte[] getBytes(int index) {
        // The cast returns null for a slot that is not loaded and throws ClassCastException if the
        // slot holds an image or string table, so only loaded raw records should be asked for.
        return (byte[]) byteData[index];
    }

    public static Image getImage(int index) {
        // Only slots filled from packed image records hold an Image; other loaded slots make the
        // cast throw.
        return (Image) byteData[index];
    }

    private static String getString(int id) {
        // The id packs a resource index in its upper 16 bits and a string position in its lower
        // 16: id 0x00050002 reads the third string of resource 5, which must be a loaded string
        // table.
        return ((String[]) byteData[id >>> 16])[id & 0xFFFF];
    }

    // returns the resource group that holds the given resource index
    private static int append(int v) {
        // Subtracts group sizes until the running value goes negative: with sizes 3 and 5, index 4
        // leaves 1 after group 0 and -4 after group 1, giving group 1. The index must be below the
        // total of the ten group sizes.
        int off = -1;
        do off++;
        while ((v -= groupCounts[off]) >= 0);
        return off;
    }

    // reads a variable-length integer, 7 bits per byte, high bit set on all but the last byte
    private static int readDiagonalSaveState(DataInputStream diagonal) {
        // Each new byte shifts the earlier bits up, so the first byte is the most significant, and
        // a negative byte marks that more follow: bytes 0x81 0x05 give 1, then 1 << 7 | 5 = 133. A
        // read failure ends the loop and returns what was gathered so far, 0 if nothing was read.
        int t = 0;
        try {
            byte b;
            do {
                b = diagonal.readByte();
                t = t << 7 | b & 127;
            } while (b < 0);
        } catch (Exception ignored) {
        }
        return t;
    }

    // number of bytes the value takes as a variable-length integer
    private static int varIntLength(int uniqueId) {
        // Counts 7-bit groups with a do-while, so 0 still takes one byte; 133 takes two since 133
        // >>> 7 is 1 and then 0. loadPending uses it to subtract a varint's size from the
        // remaining record length.
        int str = 0;
        do {
            ++str;
        } while ((uniqueId >>>= 7) > 0);
        return str;
    }

    private static int replace(byte[] flag, int before, int X) {
        // Writes X big-endian into four bytes starting at before and returns 4, so callers can
        // advance an offset by the result, as in it += replace(...).
        flag[before++] = (byte) (X >> 24);
        flag[before++] = (byte)(X >>> 16);
        flag[before++] = (byte)(X >>> 8);
        flag[before] = (byte)X;
        return 4;
    }

    public static void requestLoad(int type) {
        // The bit-1 test makes repeated requests harmless: only the first one changes any counter.
        if ((resourceFlags[type] & 1) == 0) {
            resourceFlags[type] |= 1;
            int actionIndex = append(type);
            // An entry that is not loaded becomes a pending load for its group; an entry still
            // loaded was counted as a pending free by releaseSlot, so asking for it again cancels
            // that free instead of reading it twice.
            if ((resourceFlags[type] & 2) == 0) {
                groupCounts[actionIndex + 10]++;
            } else {
                groupCounts[actionIndex + 20]--;
            }
            // Only an idle loader moves to 2; while loadPending runs, the state stays as that
            // method sets it.
            if (loadState == 1) {
                loadState = 2;
            }
        }
    }

    public static void releaseSlot(int type) {
        // Mirror of requestLoad: a loaded entry becomes a pending free, while an entry never
        // loaded just cancels its pending load. Releasing an entry that is not requested does
        // nothing.
        if ((resourceFlags[type] & 1) != 0) {
            resourceFlags[type] &= ~1;
            int index = append(type);
            if ((resourceFlags[type] & 2) != 0) {
                groupCounts[index + 20]++;
            } else {
                groupCounts[index + 10]--;
            }
            if (loadState == 1) {
                loadState = 2;
            }
        }
    }

    public static void loadPending() {
        // Both passes walk the global resource index in step with the group number: the first
        // frees, the second loads.
        loadState = 3;
        int diagonal = 0;
        int dstAssetId;
        for (int group = 0; group < 10; group++) {
            // dstAssetId counts this group's entries not yet visited; adding what is left
            // afterwards moves diagonal to the first index of the next group, so a group with
            // nothing to free is skipped in one step.
            dstAssetId = groupCounts[group];
            while (groupCounts[group + 20] > 0) {
                // Only entries loaded but no longer requested are freed, and the scan stops as
                // soon as the group's free counter reaches zero, so later entries of the group are
                // not visited.
                if ((resourceFlags[diagonal] & 3) == 2) {
                    byteData[diagonal] = null;
                    resourceFlags[diagonal] &= ~2;
                    groupCounts[group + 20]--;
                }
                diagonal++;
                dstAssetId--;
            }
            diagonal += dstAssetId;
        }
        // Collection runs after freeing and before any new allocation, so freed memory is
        // available to the reads that follow.
        System.gc();
        loadState = 4;
        diagonal = 0;
        for (int j = 0; j < 10; j++) {
            dstAssetId = groupCounts[j];
            if (groupCounts[j + 10] > 0) {
                // A failure anywhere in this group, from opening the file to decoding an image,
                // ends the group's loop and is ignored; the remaining entries stay requested but
                // unloaded and keep their pending count, so a later loadPending tries them again.
                try {
                    // Opens the group's file by its number, e.g. /3 for group 3; groups with no
                    // pending loads are never opened.
                    DataInputStream n = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + String.valueOf(j)));
                    while (groupCounts[j + 10] > 0) {
                        // Each record starts with its length as a varint; the length covers the
                        // type byte and payload, and is also used to skip records that are not due
                        // to load.
                        int level = readDiagonalSaveState(n);
                        if ((resourceFlags[diagonal] & 3) == 1) {
                            int itLen = level;
                            // itLen tracks the payload bytes still unread in this record; each
                            // branch subtracts what it consumes.
                            int levelType = n.readUnsignedByte();
                            itLen--;
                            switch (levelType) {
                                case 3: {
                                    // String table: a varint count, then each string as a varint
                                    // byte length followed by UTF-8 bytes.
                                    int value2 = readDiagonalSaveState(n);
                                    String[] data2 = new String[value2];

                                    for (int var9 = 0; var9 < data2.length; ++var9) {
                                        int lenKey = readDiagonalSaveState(n);
                                        byte[] boomedKey = new byte[lenKey];
                                        n.readFully(boomedKey);
                                        data2[var9] = new String(boomedKey, "UTF-8");
                                    }

                                    byteData[diagonal] = data2;
                                    break;
                                }
                                case 5: {
                                    // rebuilds a full PNG file from the packed image record
                                    int extraLen = readDiagonalSaveState(n);
                                    // The array is sized as the remaining payload plus extraLen,
                                    // and the image is later built from only the bytes actually
                                    // written.
                                    itLen -= varIntLength(extraLen);
                                    byte[] png = new byte[itLen + extraLen];
                                    // The first 16 bytes come from constants; bytes 16 to 23 take
                                    // the next two varints as 4-byte values.
                                    replace(png, 0, -1991225785);
                                    replace(png, 4, 218765834);
                                    replace(png, 8, 13);
                                    replace(png, 12, 1229472850);
                                    int pngDataLen = readDiagonalSaveState(n);
                                    itLen -= varIntLength(pngDataLen);
                                    replace(png, 16, pngDataLen);
                                    pngDataLen = readDiagonalSaveState(n);
                                    itLen -= varIntLength(pngDataLen);
                                    replace(png, 20, pngDataLen);
                                    int pngFlags = n.readUnsignedByte();
                                    itLen--;
                                    // Byte 24 is a power of two from the flag byte's high nibble,
                                    // and byte 25 is 0 when the low two bits are 0, else 3: flags
                                    // 0x32 give 8 and 3. Bytes 26 to 28 stay zero from allocation,
                                    // and the checksum at 29 is copied from the stream.
                                    png[24] = (byte) (1 << (pngFlags >>> 4));
                                    int colorMode = pngFlags & 3;
                                    png[25] = (byte) (colorMode == 0 ? 0 : 3);
                                    replace(png, 29, n.readInt());
                                    itLen -= 4;
                                    // it is the next free output offset; with no palette chunk the
                                    // following chunks start right after the header at 33.
                                    int it = 33;
                                    if (colorMode == 1) {
                                        // fixed three-entry palette chunk
                                        replace(png, 33, 9);
                                        // Bytes 41 to 45 stay zero from allocation and bytes 46 to
                                        // 53 come from constants, so mode 1 gives every image the
                                        // same palette and reads nothing from the stream here.
                                        replace(png, 37, 1347179589);
                                        replace(png, 46, 16777215);
                                        replace(png, 50, -2082615342);
                                        it = 54;
                                    }

                                    if (colorMode == 2) {
                                        // The entry count is stored in one byte, so a count of 0
                                        // stands for 256 entries, giving 768 palette bytes.
                                        int paletteLen = n.readUnsignedByte() * 3;
                                        itLen--;
                                        if (paletteLen == 0) {
                                            paletteLen = 768;
                                        }

                                        it += replace(png, it, paletteLen);
                                        it += replace(png, it, 1347179589);

                                        // palette entries are packed as 4 bits per channel
                                        for (; paletteLen > 0; paletteLen -= 3) {
                                            int pngColorCount = n.readUnsignedShort();
                                            itLen -= 2;
                                            // Each 4-bit value is scaled to 8 bits as value * 255
                                            // / 15: 0x0F80 gives 255, 136 and 0.
                                            png[it++] = (byte) ((pngColorCount >>> 8) * 255 / 15);
                                            png[it++] = (byte) (((pngColorCount >>> 4) & 15) * 255 / 15);
                                            png[it++] = (byte) ((pngColorCount & 15) * 255 / 15);
                                        }

                                        // The palette chunk's checksum is copied from the stream,
                                        // not computed.
                                        replace(png, it, n.readInt());
                                        itLen -= 4;
                                        it += 4;
                                    }

                                    if ((pngFlags & 4) != 0) {
                                        // transparency chunk making the first palette entry transparent
                                        it += replace(png, it, 1);
                                        it += replace(png, it, 1951551059);
                                        // it++ skips the single alpha byte, which stays zero from
                                        // allocation.
                                        it++;
                                        replace(png, it, 1088870502);
                                        it += 4;
                                    }

                                    // Everything left in the record except the trailing 4-byte
                                    // checksum is compressed image data, copied straight into the
                                    // array; this length is right only if every earlier read was
                                    // subtracted from itLen.
                                    int idatLen = itLen - 4;
                                    it += replace(png, it, idatLen);
                                    it += replace(png, it, 1229209940);
                                    n.readFully(png, it, idatLen);
                                    it += idatLen;
                                    replace(png, it, n.readInt());
                                    it += 4;
                                    // A closing empty chunk, with type and checksum from
                                    // constants, ends the file.
                                    it += replace(png, it, 0);
                                    it += replace(png, it, 1229278788);
                                    replace(png, it, -1371381630);
                                    it += 4;

                                    // it is exactly the number of bytes written, which may be less
                                    // than png.length.
                                    byteData[diagonal] = Image.createImage(png, 0, it);
                                    break;
                                }
                                default: {
                                    // Any other type is kept as raw bytes; itLen already excludes
                                    // the type byte.
                                    byte[] data = new byte[itLen];
                                    n.readFully(data);
                                    byteData[diagonal] = data;
                                    break;
                                }
                            }

                            // Sets the loaded bit plus bit 4 and keeps the request bit, so the
                            // entry now counts as loaded and requested.
                            resourceFlags[diagonal] |= 6;
                            groupCounts[j + 10]--;
                            // Collecting and yielding after each record reclaims temporary buffers
                            // before the next one and gives other threads a turn during long
                            // loads.
                            System.gc();
                            Thread.yield();
                        } else {
                            // Records not due to load are skipped by their full length.
                            n.skip(level);
                        }

                        ++diagonal;
                        dstAssetId--;
                    }

                    n.close();
                    System.gc();
                } catch (Exception ignored) {
                }
            }

            // Moves past the group's unvisited entries; for a group with no pending loads this
            // skips the whole group.
            diagonal += dstAssetId;
        }

        // Returns to idle even if some loads in a group failed.
        loadState = 1;
    }

    private static Player createPlayer(int index) {
        Player player = null;
        // The index must name a loaded raw record; any failure while creating the MIDI player
        // returns null.
        ByteArrayInputStream stream = new ByteArrayInputStream(getBytes(index));
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            stream.close();
        } catch (Exception e) {
        }
        return player;
    }

    private void prepareMusic(int soundType) {
        int newSoundDataIdx;
        // mapKey's result is used as the resource index of the track; -1 means no track for this
        // type, so any current music stops.
        if ((newSoundDataIdx = mapKey(soundType)) != -1) {
            // A track that is not loaded makes preloadTracks request the whole track set and load
            // it synchronously before the player is built.
            if (byteData[newSoundDataIdx] == null) {
                preloadTracks();
            }
            // The same track with a live player is only stopped, so playMusic can start it again
            // without rebuilding the player.
            if (soundDataIdx == newSoundDataIdx && music != null) {
                try {
                    music.stop();
                } catch (Exception e) {
                }
            } else {
                try {
                    // stopMusic closes and clears any other track first, so the null check
                    // normally passes. realize and prefetch run here rather than at start, and
                    // soundDataIdx is updated only when both succeed; an exception leaves the old
                    // index in place.
                    stopMusic();
                    if (music == null) {
                        music = createPlayer(newSoundDataIdx);
                        music.realize();
                        music.prefetch();
                        soundDataIdx = newSoundDataIdx;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            stopMusic();
        }
    }

    private void playMusic(int soundType, boolean canPlayMusic) {
        // Sound types 3 and 7 never affect music, not even to stop it.
        if (soundType == 7 || soundType == 3) {
            return;
        }

        // Music plays only when useMusic is set and the type is not -1.
        if (useMusic && soundType != -1) {
            if (music != null) {
                // With canPlayMusic false, a track this method started earlier is left running; if
                // it has stopped meanwhile, the flag is cleared and the requested track is played.
                if (!canPlayMusic && notInMenu) {
                    // 400 is Player.STARTED
                    if (music.getState() == 400) {
                        return;
                    }
                    notInMenu = false;
                }
                // Asking for the track that is already playing returns without restarting it.
                if (music.getState() == 400 && soundDataIdx == mapKey(soundType)) {
                    return;
                }
            }
            try {
                // prepareMusic either stops the current player for the same track or builds a new
                // one; start then runs on whichever player is left in music.
                prepareMusic(soundType);
                if (music != null) {
                    notInMenu = true;
                    music.start();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void stopMusic() {
        // music is cleared only if stop and close both succeed; an exception from either leaves
        // the reference in place.
        try {
            if (music != null) {
                music.stop();
                music.close();
            }
            music = null;
        } catch (Exception e) {
        }
    }

    private static void preloadTracks() {
        // Requests a fixed set of track resources plus each level's track from column 20, then
        // loads everything pending at once, including requests made elsewhere. Nothing here
        // releases them, so they stay loaded until releaseSlot is called.
        requestLoad(48);
        requestLoad(38);
        requestLoad(47);

        for (int c = 0; c < levelCount; c++) {
            // Levels whose column 20 is zero or negative add no request.
            if (levels[c][20] > 0) {
                requestLoad(levels[c][20]);
            }
        }

        requestLoad(49);
        requestLoad(45);
        requestLoad(50);
        requestLoad(46);
        loadPending();
    }
}
