import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
  /**
   * Loading state of the resources:
   * 1 = loaded, 2 = reload pending, 3 = unloading, 4 = loading.
   */
  private static int loadState;

  /**
   * Loaded resource objects stored as:
   * byte[] or Image for binary resources, and String[] for string resources.
   */
  private static Object[] cachedObjects;

  /**
   * Resource flags: bit 0 = used, bit 1 = loaded.
   */
  private static byte[] resourceFlags;

  /**
   * Resource counters:
   * - [0..9] resource count per resource file
   * - [10..19] used-but-not-loaded count per resource file
   * - [20..29] loaded-but-unused count per resource file
   */
  private static int[] resourceCounts;

  /**
   * Sound players.
   */
  private Sound[] sounds = new Sound[8];

  private static int lastKeys; // Previous keys state
  private static int keyState;  // Current keys state
  private static int queueStart; // index of the next event to read from the queue
  private static int queueEnd; // index where the next event is written
  private static int keyHoldTime; // time the keys have been held

  /**
   * The size must stay 16, since indices wrap with & 0xF.
   */
  private static int[] eventQueue = new int[16]; // queue of key events
  /**
   * Font glyph index for each character code
   */
  private static int[] glyphIndex =
  {
    152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152,
    152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 45, 51, 48, 26, 47, 46, 52,
    27, 151, 49, 40, 80, 39, 38, 53, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 42, 43, 99, 41, 99, 44, 54, 0, 1,
    2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 54, 28, 53, 152,
    52, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 152, 152,
    152, 81, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 70, 152, 152, 152, 152, 152, 152, 51, 51,
    152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 79, 152, 152, 152, 152, 152, 152, 152,
    75, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152, 152,
    78, 165, 82, 84, 161, 83, 57, 56, 55, 58, 66, 163, 86, 94, 93, 96, 97, 3, 164, 89, 92, 91, 162, 63, 152,
    152, 99, 98, 100, 101, 133, 152, 77, 165, 82, 84, 161, 83, 57, 56, 55, 58, 66, 163, 86, 94, 93, 96, 97, 3,
    164, 89, 92, 91, 162, 63, 152, 152, 99, 98, 100, 101, 133, 152, 77
  };

  private static Image[] fontImages = {null, null, null, null};
  private static short[][] recoloredPixels = {null, null};
  private static int currentFont = -1;

  private static byte charSpacing;

  private static byte spaceWidth;
  private static byte lineHeight;

  private static int tokenEnd = 0;
  private static int tokenStart = 0;

  private int cyrillicUpperFirst = 1040; 
  
  private int cyrillicCaseOffset = 32;
  private int cyrillicUpperLast = 1071;

  private int[] charIndexTable = //
  {
    0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147,
    12, 7, 14, 13, 15, 2, 19, 24, 148, 23, 155, 150, 156, 149,
    158, 104, 106, 159, 108, 109
  };

  private static int currentPalette = -1;

  // common variables
  private static Random random;

  private static String opponentLabel;
  private static byte loadStep = -1;

  private static boolean resumePending;
  private static boolean pictureFromPause;

  private static byte matchPhase;
  private static byte afterState;
  private static byte previousState;
  private static byte savedPreviousState = -1;

  private static int drawFlags;

  private static int lastDrawFlags;
  private static int savedDrawFlags;
  private static int timer;
  private static int savedTimer;
  private static int idleTime;
  private static int idleSpan = -1;
  private static int dealDelay;

  private static byte dealStep;
  private static boolean swapConfirmed;

  private static byte firstPlayer;

  private static byte currentPlayer;
  private static boolean betPlaced;

  private static boolean roundSettled = false;
  private static int pot;
  private static int shownPot;

  private static int payoutStepTimer;

  private static byte potWinners;
  private static int shownPlayerChips;
  private static int shownOpponentChips;
  private static int payoutRemaining;
  private static byte opponentLevel;

  private static byte previousLevel;
  private static byte targetLevel;

  private static int opponentChips;
  private static int opponentLevelsLost;
  private static int opponentStake;

  private static int opponentHandValue;

  private static int loanCount;
  // OPPONENT
  private static int[] girlCards;
  private static int[] opponentFaceUp = new int[11];
  private static int[] opponentFaceUpTarget = new int[11];
  private static boolean[] opponentHighlight = new boolean[5];

  private static byte loanFlags;

  private static boolean levelChangeOrBust;

  private static int chips;
  private static int playerStake;
  private static int playerHandValue;

  private static int debtCounter;

  private static int playerShowdownScore = 0;
  private static int opponentShowdownScore = 0;

  // PLAYER
  private static int[] playerCards;
  private static int[] playerFaceUp = new int[11];
  private static int[] playerFaceUpTarget = new int[11];

  private static boolean[] playerHighlight = new boolean[5];

  private static byte lastSelection;
  private static byte selection;

  private static int cardGap;
  private static boolean animating;

  private static AnimatedSprite portraitSprite;
  private static AnimatedSprite shuffleSprite;

  private static String drawnMessage = "";
  private static String resultText;
  private static int resultColor;
  private static int resultOutlineColor;
  private static byte portraitFrame = -1;

  private static int countdown;

  private static String[] messageTexts = new String[3];
  private static int[] messageY = new int[3];
  private static boolean redrawNeeded;
  private static int fillColor = -1;
  private static String[] commentLines = new String[3];

  private static byte commentLineCount;

  private static int[][] levelData;

  private static int gameMode;

  private static int stageIndex;
  private static boolean bestScoreBeaten;

  private static boolean nextStageJustUnlocked;
  private static boolean blackjackJustUnlocked;
  private static boolean drawPokerJustUnlocked;
  private static byte keepPlaying;

  private static byte stageCount;

  private static byte[] stageProgress = new byte[9];

  private static int[][] bestScores = new int[8][3];
  private static int[][] bestTimes = new int[8][3];

  private static int markerSwing;

  private static int markerSwingDir = 1;
  private static int markerX;
  private static int markerY;

  private static boolean markerOnRight;

  private static boolean markerVisible;

  private static String selectedButtonText;

  private static int selectedButtonSlot = -1;
  private static int selectedButtonItem = -1;
  private static boolean shuffleSoundPlayed;
  private static int resultSound = -1;
  private static int loadingCardsShown = -1;

  private static int chipsPerLevel;
  private static boolean levelLayerDirty;
  private static String unlockNotices;

  private static byte[] deck = new byte[52];

  private static int deckSize;

  private static byte lowestRank;

  private static byte highestRank;

  private static byte[] rankCounts = new byte[13];
  private static byte[] suitCounts = new byte[4];

  private static byte stageNumber = 1;
  private static byte gameMenuCursor;

  private static byte stageLoadStep;

  private static int storyVariant = -1;

  private static byte textScrollLine;
  private static boolean scrollAtEnd;
  private static String gameMenuTitle;
  private static String[] gameMenuItems = new String[3];
  private static int unlockedGameCount;
  private static boolean storyShown;

  private static AnimatedSprite menuPanel;

  private static boolean skipStageRestore;
  private static boolean resultShown = false;
  private static boolean canContinue = true; 

  private static int inputDelay;
  private static int[] commonCards = new int[5];

  private static int[] commonFaceUp = new int[11];

  private static int[] commonFaceUpTarget = new int[11];

  private static boolean[] allInFlags = new boolean[2];

  private static boolean playerBigBlind = true;

  private static int commonCount;

  private static int playerActionCount;

  private static int[] playerKickers = new int[5];

  private static int[] girlKickers = new int[5];
  private static int opponentHandRank = 0;

  private static int playerHandRank = 0;
  private boolean keyConsumed = false;
  private boolean refillSinceDeal = false;
  private int pendingBet = 0;
  private int pendingRaise = -1;

  private int pendingDecision = -1;

  private boolean awaitingResult = false;
  private int overlayFlags = 0;

  private int savedOverlayFlags = 0;


  private int alpha = 128;


  private int[][] paytable = //
  {
    {
      100, 150, 175
    },
    {
      75, 90, 105
    },
    {
      20, 21, 22
    },
    {
      9, 10, 11
    },
    {
      6, 7, 8,
    },
    {
      5, 6, 7
    },
    {
      4, 5, 6
    },
    {
      3, 4, 5
    },
    {
      2, 3, 4
    },
    {
      2, 2, 2
    },
    {
      1, 1, 1
    }
  };

  private int[] paytableBets = //
  {
    10, 25, 50
  };

  private static byte opponentCardCount;

  private static byte playerCardCount;

  private static boolean bustedPlayer;

  private static boolean betDoubled;

  private static byte lastBetOption = 1;

  private static byte betOptionCount;

  private byte[] loadingCards = new byte[5];

  private int[] offsetsX =
  {
    -35, 12, 36, 46, 7
  };

  private int[] offsetsY =
  {
    7, -3, 5, -7, -9
  };

  private int cheatMode = 0;
  private int cheat2Step = 0;

  private int cheat1Step = 0;
  private boolean creditsFromBonus = false;
  private static String[] menuLabels;

  private static byte[] menuActions;

  private static byte menuCount;

  private static boolean promoVisited;

  private static boolean bonusAwarded;

  private static int menuCursor;
  private static int lastMenuCursor;

  private static int savedMenuCursor = -1;
  private static int chosenMenuAction;
  private static byte animPhase;

  private static byte bobDirection;

  private static int helpTopic;
  private static int shownHelpTopic = -1;
  private static int helpFirstLineId = -1;
  private static int creditsLineOffset = -1;
  private static boolean dirty = true;
  private static String versionText;
  private static boolean confirmYes = false;
  private static boolean canSaveOnQuit = false;

  private static int dialogX = 64;
  private static int dialogY = 64;
  private static boolean helpFromGame;
  private static boolean freePlay;
  private static int questionId;
  private static boolean noticeBackdropPending = true;
  private static boolean quickPlay;
  private static int unlockCheatStep;
  private boolean tableRedrawPending = false;
  private boolean menuRepaintPending = true;
  private Image newBadgeImage = null;
  private int textScrollX = 0;
  private int helpBetIndex = 0;
  private int overlayTimer = 0;
  private boolean menuQuestionOpen = false;
  private boolean secondPromoOpen = false;
  private static boolean secondPromoOffered;

  public static boolean touchControlsVisible = false;
  private static int mainLoopState = 0;
  private static boolean enabled = true;
  private static boolean ready;
  private static boolean sfxFlag;

  /**
   * Double buffer
   */
  private Image backBuffer;
  private Graphics graphics;

  public static DirectGraphics directGraphics;

  private static volatile boolean painting;
  private static long frameStartTime;
  private static long lastTime;
  private static int frameDelta;
  private static int paintCount;

  /**
   * Font for printing
   */
  private static Font font;
  private static boolean showHud;

  private boolean splashDone = false;
  private static byte currentScene;
  private static byte previousScene;
  private static byte nextSceneStep;
  private static byte sceneStep;

  private byte[] completedFlags = new byte[15];
  private boolean preflop = false;

  private static int allInEvened;

  private int repeatCount;
  private static int lastCallSide;

  private int[] betSteps =
  {
    10, 25, 50, 100
  };

  private static int handStrengthRow;

  private static byte[][] opponentDecisionOdds;

  private byte[][] probabilityA =
  {
    {
      5, 35, 55, 5
    },
    {
      5, 10, 70, 15
    },
    {
      10, 55, 30, 5
    },
    {
      5, 10, 75, 10
    },
    {
      5, 5, 55, 35
    },
    {
      5, 35, 55, 5
    },
    {
      0, 5, 55, 40
    },
    {

      10, 40, 50, 0
    },
    {
      0, 5, 45, 55
    },
    {
      10, 40, 50, 0
    },
    {
      15, 45, 40, 0
    },
  };

  private byte[][] probabilityB =
  {
    {
      5, 40, 50, 5
    },
    {
      5, 10, 65, 20
    },
    {
      10, 50, 35, 5
    },
    {
      5, 10, 70, 15
    },
    {
      5, 5, 50, 40
    },
    {
      5, 40, 50, 5
    },
    {
      0, 5, 50, 45
    },
    {
      10, 45, 45, 0
    },
    {
      0, 5, 35, 60
    },
    {
      10, 45, 45, 0
    },
    {
      15, 50, 35, 0
    },
  };

  private byte[][] probabilityC =
  {
    {
      5, 45, 45, 5
    },
    {
      5, 10, 60, 25
    },
    {
      10, 45, 40, 5
    },
    {
      5, 10, 65, 20
    },
    {
      5, 5, 45, 45
    },
    {
      5, 45, 45, 5
    },
    {
      0, 5, 45, 50
    },
    {
      10, 50, 40, 0
    },
    {
      0, 5, 30, 65
    },
    {
      10, 50, 40, 0
    },
    {
      15, 50, 35, 0
    },
  };


  static
  {
    menuLabels = new String[10];
    menuActions = new byte[10];
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }


  public static byte[] resourceBytes(int i)
  {
    return (byte[]) cachedObjects[i];
  }


  public static Image resourceImage(int i)
  {
    return (Image) cachedObjects[i];
  }


  /**
   * Returns a string: the high 16 bits select the string array resource, the low 16 bits the entry.
   */
  private static String resourceString(int i)
  {
    // For example, 0x00030005 gives entry 5 of the string array stored at resource 3.
    return ((String[]) cachedObjects[i >>> 16])[i & 0xFFFF];
  }


  /**
   * Returns the index of the resource file holding the resource with index i.
   */
  private static int slotGroupOf(int i)
  {
    // Subtracts each file's resource count until the index goes negative. For example, with counts
    // 4 and 6, index 5 gives 5-4=1 and then 1-6=-5, so it is in file 1. The index must be below
    // the total count.
    int file = -1;
    do
    {
      file++;
    }
    while ((i -= resourceCounts[file]) >= 0);
    return file;
  }


  /**
   * Reads a variable-length uint (7 bits per byte, high bit set on all but the last byte)
   * from the given stream.
   *
   * @param in
   * @return
   */
  private static int readPackedInt(DataInputStream in)
  {
    int result = 0;
    try
    {
      byte chunk;
      do
      {
        chunk = in.readByte();
        // Groups are read most significant first. For example, bytes 0x81 0x05 give (1<<7)|5 =
        // 133.
        result = (result << 7) | (chunk & 0x7F);
      }
      while (chunk < 0);
    }
    catch (Exception e)
    {
    }
    return result;
  }


  /**
   * Calculates the length of a variable-length uint as read by readPackedInt.
   *
   * @param n
   * @return
   */
  private static int packedIntLength(int n)
  {
    // For example, 133 needs 2 bytes. Zero still takes 1 byte, which is why the loop runs at least
    // once.
    int byteCount = 0;
    do
    {
      byteCount++;
    }
    while ((n = (n >>> 7)) > 0);
    return byteCount;
  }


  /**
   * Writes an int in big-endian byte order into the given buffer.
   * Returns the number of bytes written into the buffer.
   *
   * @param b
   * @param off
   * @param i
   * @return
   */
  private static int writeIntBytes(byte[] b, int off, int i)
  {
    b[off++] = (byte) (i >> 24);
    b[off++] = (byte) (i >>> 16);
    b[off++] = (byte) (i >>> 8);
    b[off] = (byte) i;
    // Always 4, so callers can add the result straight to their write position.
    return 4;
  }


  /**
   * Marks the resource with index i as "used", which means, that this resource will be
   * loaded on the next reload and not unloaded until it is marked as "unused".
   *
   * @param i
   *            resource index
   */
  public static void markResourceUsed(int i)
  {
    // Returns early for a resource already marked, so the counters are never adjusted twice. If
    // the resource is not loaded it becomes a pending load. If it is already loaded it was counted
    // as loaded-but-unused, so that count drops.
    if ((resourceFlags[i] & 1) != 0) return;
    resourceFlags[i] |= 1;
    int file = slotGroupOf(i);
    if ((resourceFlags[i] & 2) == 0)
      resourceCounts[file + 10]++;
    else
      resourceCounts[file + 20]--;
    // A reload is requested only from the idle loaded state, not while one is running.
    if (loadState == 1) loadState = 2;
  }


  /**
   * Marks the resource with the given index as "unused". A loaded "unused" resource
   * is unloaded on the next reload.
   *
   * @param i
   *            resource index
   */
  public static void markResourceUnused(int i)
  {
    // This mirrors markResourceUsed. A loaded resource becomes a pending unload, and a pending
    // load that was never done is cancelled.
    if ((resourceFlags[i] & 1) == 0) return;
    resourceFlags[i] &= ~1;
    int file = slotGroupOf(i);
    if ((resourceFlags[i] & 2) != 0)
      resourceCounts[file + 20]++;
    else
      resourceCounts[file + 10]--;
    if (loadState == 1) loadState = 2;
  }


  /**
   * Unloads all loaded resources marked as "unused" and loads all resources which are
   * marked as "used" but not loaded.
   */
  public static void reloadResources()
  {
    // Unloading runs before loading so that memory freed by dropped resources is available to the
    // new ones. loadState is 3 during unloading and 4 during loading; the mark methods leave it
    // alone while it is neither 1 nor 2.
    loadState = 3;
    int i = 0;
    for (int n = 0; n < 10; n++)
    {
      int entriesLeft = resourceCounts[n];
      // Stops as soon as no loaded-but-unused resource is left in this file. entriesLeft keeps the number of
      // entries not yet passed, so i still lands on the next file's first index.
      while (resourceCounts[n + 20] > 0)
      {
        // if resource is loaded but no longer marked as "used"
        if ((resourceFlags[i] & 3) == 2)
        {
          cachedObjects[i] = null; // unload the resource
          resourceFlags[i] &= ~2;
          resourceCounts[n + 20]--;
        }
        i++;
        entriesLeft--;
      }
      i += entriesLeft;
    }

    // Ask the garbage collector to free up some memory:
    System.gc();

    loadState = 4;
    i = 0;
    for (int n = 0; n < 10; n++)
    {
      int entriesLeft = resourceCounts[n];
      if (resourceCounts[n + 10] > 0)
        try
        {
          // Resource file n is read from the class path as "/0" to "/9". Each record starts with
          // its packed length, then a type byte.
          DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(n)).toString()));

          // Only files with pending loads are opened. Because entriesLeft is decremented per record passed,
          // an exception that ends this file early still leaves i correct for the next file after
          // i += entriesLeft.
          while (resourceCounts[n + 10] > 0)
          {
            int len = readPackedInt(in);
            // resource marked as "used" and not loaded
            if ((resourceFlags[i] & 3) == 1)
            {
              // The type byte is part of the record length, so it is taken off before the
              // type-specific data is sized.
              len--;
              switch (in.readUnsignedByte())
              {
                case 3: // string array resource
                {
                  String[] strings = new String[readPackedInt(in)];
                  for (int j = 0; j < strings.length; j++)
                  {
                    byte[] b = new byte[readPackedInt(in)];
                    in.readFully(b);
                    strings[j] = new String(b, "UTF-8");
                  }
                  cachedObjects[i] = strings;
                  break;
                }

                // The record is rebuilt into a PNG file because the stream stores only the parts
                // that vary per image. The fixed signature, chunk type words and IEND are written
                // here. len counts the record bytes still unread, so each field read is subtracted
                // until only the IDAT data and its CRC are left.
                case 5: // image resource, rebuilt into a PNG file
                {
                  // extraLen is added to the remaining record length to size the buffer, leaving room
                  // for the chunk headers written around the data. Only the first p bytes reach
                  // createImage, so unused space at the end is harmless.
                  int extraLen = readPackedInt(in);
                  len -= packedIntLength(extraLen);
                  byte[] b = new byte[len + extraLen];

                  // Write file signature
                  writeIntBytes(b, 0, 0x89504e47);
                  writeIntBytes(b, 4, 0x0d0a1a0a);

                  // Write IHDR chunk:
                  writeIntBytes(b, 8, 13); // length of chunk
                  writeIntBytes(b, 12, 0x49484452); // "IHDR"
                  int width = readPackedInt(in);
                  len -= packedIntLength(width);
                  writeIntBytes(b, 16, width);
                  int height = readPackedInt(in);
                  len -= packedIntLength(height);
                  writeIntBytes(b, 20, height);
                  int format = in.readUnsignedByte();
                  len--;
                  // The high nibble of the format byte is the log2 of the bit depth, e.g. a nibble
                  // of 2 gives 4 bits per pixel.
                  b[24] = (byte) (1 << (format >>> 4)); // bit depth
                  int colorMode = format & 3;
                  // PNG color type: 0 = grayscale, 3 = palette
                  b[25] = (byte) (colorMode == 0 ? 0 : 3);
                  // bytes 26..28 stay 0: compression, filter and interlace method
                  writeIntBytes(b, 29, in.readInt()); // CRC
                  len -= 4;
                  int p = 33;

                  // Palette for palette images:
                  if (colorMode == 2)
                  {
                    // A count byte of 0 stands for 256 entries, the largest palette PNG allows.
                    int plen = in.readUnsignedByte() * 3;
                    len--;
                    if (plen == 0) plen = 256 * 3;
                    p += writeIntBytes(b, p, plen);
                    p += writeIntBytes(b, p, 0x504c5445); // "PLTE"
                    for (; plen > 0; plen -= 3)
                    {
                      // Each palette entry is stored as 12-bit RGB with 4 bits per channel, scaled
                      // to 8 bits. For example 0xF gives 255 and 0x8 gives 136.
                      int w = in.readUnsignedShort();
                      len -= 2;
                      b[p++] = (byte) ((w >>> 8) * 255 / 15);
                      b[p++] = (byte) (((w >>> 4) & 0x0F) * 255 / 15);
                      b[p++] = (byte) ((w & 0x0F) * 255 / 15);
                    }
                    p += writeIntBytes(b, p, in.readInt()); // CRC
                    len -= 4;
                  }

                  // Transparent color:
                  if ((format & 4) != 0)
                  {
                    // This is a tRNS chunk of one alpha byte set to 0, so in a palette image the
                    // first palette entry is fully transparent.
                    p += writeIntBytes(b, p, 1);
                    p += writeIntBytes(b, p, 0x74524e53); // "tRNS"
                    b[p++] = 0;
                    p += writeIntBytes(b, p, 0x40e6d866);
                  }

                  // Write IDAT chunk:
                  p += writeIntBytes(b, p, len -= 4); // Length of chunk
                  p += writeIntBytes(b, p, 0x49444154); // "IDAT"
                  in.readFully(b, p, len);
                  p += len;
                  p += writeIntBytes(b, p, in.readInt()); // CRC

                  // Write IEND chunk:
                  p += writeIntBytes(b, p, 0);
                  p += writeIntBytes(b, p, 0x49454e44); // "IEND"
                  // IEND carries no data, so its CRC is the same constant for every file.
                  p += writeIntBytes(b, p, 0xae426082);

                  // Create image from the written part of the byte array
                  cachedObjects[i] = Image.createImage(b, 0, p);
                  break;
                }

                default: // byte array resource
                {
                  byte[] b = new byte[len];
                  in.readFully(b);
                  cachedObjects[i] = b;
                  break;
                }
              }

              resourceFlags[i] |= 6; // mark as loaded
              resourceCounts[n + 10]--;
              // Collecting and yielding after each resource keeps memory low and lets other
              // threads run during a long load.
              System.gc();
              Thread.yield();
            }
            else in.skip(len); // resource not "used" -> skip the data
            i++;
            entriesLeft--;
          }
          in.close();

          // Ask the garbage collector to free up some memory:
          System.gc();
        }
        catch (Exception e)
        {
        }
      i += entriesLeft;
    }

    loadState = 1;
  }


  /**
   * Invoked when the active sound has changed its state.
   */
  public final void soundStateChanged(Sound sound, int newState)
  {
  }


  private void playSound(int i)
  {
    // -1 means no sound. Sounds 3 and 7 are never started here.
    if (sfxFlag == false || i == -1) return;
    if (i == 7 || i == 3) return;
    // All players are stopped first, so only one sound plays at a time.
    stopAllSounds();
    if (sounds[i] != null) sounds[i].play(1);
  }


  private void stopAllSounds()
  {
    for (int i = 0; i < 8; i++)
      if (sounds[i] != null) sounds[i].stop();
    System.gc();
  }


  /**
   * Makes sound i the current tune. The players are built while loading and tunes are never
   * started, so only stopping what plays is left; an id with no player just stops.
   */
  private void setMusic(int i)
  {
    stopAllSounds();
  }


  /**
   * Stops the main loop and the sounds. Clearing the MIDlet instance keeps run() from calling
   * destroyApp a second time.
   */
  public final void shutdown()
  {
    enabled = false;
    GloftSPK9.instance = null;
    stopAllSounds();
  }


  /**
   * Add event with key and type to the eventQueue
   * @param code key mask
   * @param type 1 = key pressed, 0 = key released
   */
  private static void queueEvent(int code, int type)
  {
    keyHoldTime = 0;
    // This is a ring of 16 slots indexed with & 0xF. It counts as full when the next write would
    // reach the read index, so at most 15 events are pending.
    if (((queueEnd + 1) & 0xF) == queueStart)
    {
      // Queue is full: drop the pending events and release all keys
      queueStart = queueEnd;
      keyState = 0;
      lastKeys = 0;
      keyHoldTime = 0;
    }
    else if (code > 1 && code < 0x1000000)
    {
      // Bit 31 holds the type and the lower bits the key mask. A mask of 1, which keyToMask
      // returns for unknown keys, fails the range check and is never queued.
      eventQueue[queueEnd] = (type << 31) | code;
      queueEnd = (queueEnd + 1) & 0xF;
    }
  }


  /**
   * Applies the queued events to the keyboard state and empties the event queue
   */
  private static void flushEvents(boolean flag)
  {
    int changed = 0;
    // Hold time grows by at most 127 per frame while any key is down. Any new event resets it to 0
    // in queueEvent.
    if (keyState != 0) keyHoldTime += Math.min(frameDelta, 0x7F);
    while (queueStart != queueEnd)
    {
      int type = eventQueue[queueStart] >>> 31, key = eventQueue[queueStart] & 0x7FFFFFFF;
      // Flips a key's bit only when the event asks for a state different from the one built so
      // far. A press and release of the same key within one frame therefore cancel out.
      if (((keyState ^ changed) & key) != (type == 1 ? key : 0)) changed ^= key;
      queueStart = (queueStart + 1) & 0xF;
    }
    // lastKeys keeps the previous frame's keys, so keyState & ~lastKeys gives keys newly pressed
    // this frame.
    lastKeys = keyState;
    keyState ^= changed;
  }


  /**
   * Digits 0 to 9 map to masks 2 to 1024, '#' to 2048 and '*' to 4096. The negative device key
   * codes map to bits 15 to 22. Any other key gives 1, which queueEvent ignores.
   */
  private static int keyToMask(int key)
  {
    switch (key)
    {
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 4194304;
      case -4:
        return 1048576;
      case -3:
        return 524288;
      case -2:
        return 2097152;
      case -1:
        return 262144;
      case KEY_POUND:
        return 2048;
      case KEY_STAR:
        return 4096;
      case KEY_NUM0:
        return 2;
      case KEY_NUM1:
        return 4;
      case KEY_NUM2:
        return 8;
      case KEY_NUM3:
        return 16;
      case KEY_NUM4:
        return 32;
      case KEY_NUM5:
        return 64;
      case KEY_NUM6:
        return 128;
      case KEY_NUM7:
        return 256;
      case KEY_NUM8:
        return 512;
      case KEY_NUM9:
        return 1024;
      default:
        return 1;
    }
  }


  /**
   * Reads an unsigned 16-bit little-endian value from the array.
   *
   * @param bytes
   * @param offset Position of the lower byte in the array.
   * @return Unsigned short value.
   */
  static int readUnsignedShortLE(byte[] bytes, int offset)
  {
    // Masking with 0xFF keeps bytes above 0x7F from sign-extending. For example, bytes 0x34 0x12
    // give 0x1234.
    return (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8);
  }


  /**
   * Reads a 32-bit big-endian int from the array.
   *
   * @param bytes
   * @param offset Position of the highest byte in the array.
   * @return int value.
   */
  private static int readIntBE(byte[] bytes, int offset)
  {
    return (((bytes[offset] & 0xFF) << 24) //
        + ((bytes[offset + 1] & 0xFF) << 16) //
        + ((bytes[offset + 2] & 0xFF) << 8) //
        + (bytes[offset + 3] & 0xFF));
  }

    // returns the next '|'-separated token of text, or null when done
    private static String nextToken( String text )
    {
        // The cursor lives in the static fields tokenEnd and tokenStart, so only one text can
        // be tokenized at a time. Callers start a new text by setting tokenEnd to 0, and nothing
        // called between two nextToken calls may touch these fields. "ab||c" yields "ab", "", "c",
        // then null. A trailing '|' yields a final empty token, and an empty text yields one empty
        // token.
        if( tokenEnd == 0 )
        {
            tokenStart = 0;
        }

        if( tokenStart == -1 )
        {
            return null;
        }

        String token;
        boolean found = false;

        for( tokenEnd = tokenStart ; tokenEnd < text.length() ; tokenEnd++ )
        {
            if( text.charAt( tokenEnd ) == '|' )
            {
                found = true;
                break;
            }
        }

        if( found == true )
        {
            if( tokenEnd - tokenStart == 0 )
            {
                token = "";
                tokenStart = tokenEnd + 1;
                // Moving the cursor past the separator also keeps tokenEnd non-zero. A zero
                // tokenEnd at the next call would restart from the beginning, so with "|x" the
                // first token "" leaves tokenEnd at 1, not 0.
                tokenEnd++;
            }

            else
            {
                token = text.substring( tokenStart, tokenEnd );
                tokenStart = tokenEnd + 1;
            }
        }

        else
        {
            token = text.substring( tokenStart, text.length() );
            // -1 marks the text as used up, so the following call returns null. The step keeps
            // tokenEnd non-zero after an empty text, which would otherwise restart it.
            tokenStart = -1;
            tokenEnd++;
        }

        return token;
    }
    
	/**
	 * This restarts the shared tokenizer, so it must not run inside another nextToken loop.
	 */
	private int measureMaxWidth( String text )
	{
		String token;
		int maxWidth = 0;

		for( tokenEnd = 0 ; ( token = nextToken( text ) ) != null ; )
		{
			int w;

			if( ( w = measureWidth( token ) ) > maxWidth )
			{
				maxWidth = w;
			}
		}

		return maxWidth;
	}

    private int drawLines( String text, int x, int y, int fontId )
    {
        String token;
        int lineCount = 0;

        // fontId is handed to setFont. After the first line it becomes the
        // font left active, so a "_n" switch carries into later lines.
        for( tokenEnd = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawCentered( token, x, y, fontId );
            fontId = currentFont;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawTokens( String text, int x, int y, int fontId )
    {
        String token;
        int lineCount = 0;

        for( tokenEnd = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawString( token, x, y, fontId );
            fontId = currentFont;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawCentered( String text, int x, int y, int fontId )
    {
        int w = measureWidth( text );
        // A text 30 pixels wide at x = 64 starts at 49.
        drawString( text, x - ( w >> 1 ), y, fontId );
        return w;
    }

    private static void setFont( int font_id )
    {
        // Returning early skips rebinding the same image. Ids 0 and 1 bind the same image, and an
        // id outside 0–3 only updates currentFont.
        if( currentFont == font_id )
        {
            return;
        }

        if( (currentFont = font_id) == 0 )
        {
            FrameData.setImage( 35, fontImages[ 0 ] );
        }

        else if( currentFont == 1 )
        {
            FrameData.setImage( 35, fontImages[ 0 ] );
        }

        else if( currentFont == 2 )
        {
            FrameData.setImage( 35, fontImages[ 2 ] );
        }

        else if( currentFont == 3 )
        {
            FrameData.setImage( 35, fontImages[ 3 ] );
        }
    }
    
    private int glyphFor( char c )
    {
        int glyph = 0;

        // Characters from cyrillicUpperFirst to cyrillicUpperLast + cyrillicCaseOffset (1040 to 1103 with the field
        // values) index charIndexTable; all others go through the switch or the low-byte table.
        // cyrillicUpperLast - cyrillicUpperFirst + 1 must equal cyrillicCaseOffset and the table length, or the index
        // leaves the table.
        if( ( c & 0xFFFF ) < cyrillicUpperFirst || ( c & 0xFFFF ) > cyrillicUpperLast + cyrillicCaseOffset )
        {
            if( (c & 0xFFFF) > 255 )
            {
                switch( c & 0xFFFF )
                {
                    case 260: //  Ą
                    case 261: //  ą
                    {
                        glyph = 110;
                        break;
                    }

                    case 262: //  Ć
                    case 263: //  ć
                    {
                        glyph = 111;
                        break;
                    }

                    case 280: //  Ę
                    case 281: //  ę
                    {
                        glyph = 112;
                        break;
                    }

                    case 321: //  Ł
                    case 322: //  ł
                    {
                        glyph = 113;
                        break;
                    }

                    case 323: //  Ń
                    case 324: //  ń
                    {
                        glyph = 114;
                        break;
                    }

                    case 346: //  Ś
                    case 347: //  ś
                    {
                        glyph = 115;
                        break;
                    }

                    case 377: //  Ź
                    case 378: //  ź
                    {
                        glyph = 116;
                        break;
                    }

                    case 379: //  Ż
                    case 380: //  ż
                    {
                        glyph = 117;
                        break;
                    }

                    case 352: //  Š
                    case 353: //  š
                    {
                        glyph = 141;
                        break;
                    }

                    case 269: //  č
                    {
                        glyph = 136;
                        break;
                    }

                    case 367: //  ů
                    {
                        glyph = 135;
                        break;
                    }

                    case 283: //  ě
                    {
                        glyph = 134;
                        break;
                    }

                    case 382: //  ž
                    {
                        glyph = 143;
                        break;
                    }

                    case 345: //  ř
                    {
                        glyph = 140;
                        break;
                    }

                    case 286: //  Ğ
                    {
                        glyph = 118;
                        break;
                    }

                    case 304: //  İ
                    {
                        glyph = 145;
                        break;
                    }

                    case 350: //  Ş
                    {
                        glyph = 119;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }

            else
            {
                glyph = glyphIndex[ c & 0xFF ];
            }
        }

        else
        {
            int tableIndex;

            // Codes in the upper half of the range fold onto the lower half, so 1072 and 1040 both
            // use charIndexTable[0].
            if( ( ( tableIndex = ( (c & 0xFFFF) - cyrillicUpperFirst ) ) - cyrillicCaseOffset ) >= 0 )
            {
                glyph = charIndexTable[ ( tableIndex - cyrillicCaseOffset ) ];
            }

            else
            {
                glyph = charIndexTable[ tableIndex ];
            }
        }

        return glyph;
    }
    
    private void drawString( String text, int x, int y, int fontId )
    {
        // row starts at -1 so that, together with the yShift++ below, a glyph with offset 0 on the
        // first line lands exactly at y.
        int row = -1, ofs = 0;

        setFont( fontId );

        for( int i = 0 ; i < text.length() ; i++ )
        {
            char c;

            // "_" followed by 1–4 switches the font for the rest of the text. Any other character
            // after it selects font 0, and neither character is drawn. A trailing "_" ends
            // drawing.
            if( ( c = text.charAt( i ) ) == '_' )
            {
                if( ( ++i ) < text.length() )
                {
                    switch( ( c = text.charAt( i ) ) & 0xFF )
                    {
                        case '1':
                        {
                            setFont( 1 );
                            break;
                        }

                        case '2':
                        {
                            setFont( 2 );
                            break;
                        }

                        case '3':
                        {
                            setFont( 3 );
                            break;
                        }

                        case '4':
                        {
                            setFont( 4 );
                            break;
                        }

                        default:
                        {
                            setFont( 0 );
                            break;
                        }
                    }
                }

                else
                {
                    break;
                }
            }

            else if( c == '|' )
            {
                row += lineHeight;
                ofs = 0;
            }

            else
            {
                int glyph = glyphFor(c);

                // vertical offset of the glyph, depending on its shape
                int yShift = 0;
                
                // Glyph 0 and the first list get offset -1. The other lists get 1, 3 or 2, the
                // last test gives 5, 4 or 2, and glyphs matched nowhere keep 0.
                if( glyph != 0 )
                {
                    if(
                    		glyph != 118 &&
                            glyph != 116 &&
                            glyph != 115 &&
                            glyph != 153 &&
                            !( glyph >= 139 && glyph <= 143 ) &&
                            glyph != 163 &&
                            glyph != 164
                    )
                    {
                        if( glyph != 81 &&
                            glyph != 53 &&
                            glyph != 101 &&
                            glyph != 128 &&
                            glyph != 27 &&
                            glyph != 151 &&
                            glyph != 45 )
                        {
                            if( glyph != 42 && glyph != 79 )
                            {
                                if( glyph != 44 &&
                                    glyph != 145 &&
                                    glyph != 39 &&
                                    glyph != 55 &&
                                    glyph != 119 &&
                                    glyph != 113 &&
                                    glyph != 110 &&
                                    glyph != 147 &&
                                    glyph != 148 &&
                                    glyph != 156 &&
                                    glyph != 108 &&
                                    glyph != 159 &&
                                    glyph != 157 &&
                                    glyph != 155 &&
                                    glyph != 129 &&
                                    glyph != 106 &&
                                    glyph != 107 &&
                                    glyph != 124 &&
                                    glyph != 123 &&
                                    glyph != 125 &&
                                    glyph != 150 &&
                                    glyph != 127 &&
                                    glyph != 109 &&
                                    glyph != 104 &&
                                    glyph != 78 &&
                                    glyph != 144 &&
                                    glyph != 43 )
                                {
                                    if( glyph == 80 )
                                    {
                                        yShift = 5;
                                    }

                                    else if( glyph == 38 )
                                    {
                                        yShift = 4;
                                    }

                                    else if( ( glyph > 0 && glyph < 26 ) || ( glyph > 27 && glyph < 38 ) )
                                    {
                                        yShift = 2;
                                    }
                                }

                                else
                                {
                                    yShift = 2;
                                }
                            }

                            else
                            {
                                yShift = 3;
                            }
                        }

                        else
                        {
                            yShift = 1;
                        }
                    }

                    else
                    {
                        yShift = -1;
                    }
                }

                else
                {
                    yShift = -1;
                }

                // These two overrides come after the grouping and win over it.
                if( glyph == 26 )
                {
                    yShift = 1;
                }

                else if( glyph == 112 )
                {
                    yShift = 2;
                }

                yShift++;

                // Glyph 152 acts as the space: it draws nothing and advances by spaceWidth
                // instead of frame width plus charSpacing. measureWidth applies the same rule and
                // wrapText gives it no width, so a change here must be mirrored there.
                if( glyph != 152 )
                {
                    FrameData.drawPart( 35, glyph, x + ofs, y + row + yShift, 0, graphics);
                    ofs += FrameData.getPartWidth( 35, glyph );
                    ofs += charSpacing;
                }

                else
                {
                    ofs += spaceWidth;
                }
            }
        }
    }

    private static int measureHeight( String text )
    {
        // One lineHeight per line, counting one plus one per '|'; with the default 11, "a|b" gives
        // 22.
        int height = lineHeight;
            
        for( int i = 0 ; i < text.length() ; i++ )
        {
            switch( text.charAt( i ) )
            {
                case '|':
                {
                    height += lineHeight;
                }
            }
        }

        return height;
    }

    private int measureWidth( String text )
    {
        // Mirrors drawString's advance for a single line: "_" and the character after it cost
        // nothing. '|' is measured as an ordinary glyph, not as a line break.
        int width = 0;

        for( int i = 0 ; i < text.length() ; i++ )
        {
            char c;

            if( ( c = text.charAt( i ) ) == '_' )
            {
                i++;
            }

            else
            {
                int glyph;

                if( ( glyph = glyphFor( c ) ) != 152 )
                {
                    width += FrameData.getPartWidth( 35, glyph );
                    width += charSpacing;
                }

                else
                {
                    width += spaceWidth;
                }
            }
        }

        return width;
    }

    private static void setSpacing( int spacing, int space, int height )
    {
        // The byte casts wrap values outside -128..127.
        charSpacing = (byte)spacing;
        spaceWidth = (byte)space;
        lineHeight = (byte)height;
    }

    private static void resetSpacing()
    {
        // wrapText calls this before every line it draws, so values from setSpacing do not survive
        // a wrapText call.
        charSpacing = 0;
        spaceWidth = 2;
        lineHeight = 11;
    }
    
    // word-wraps text into lines narrower than width, skipping the first firstLine lines;
    // align 0 draws left-aligned at x, align 1 centred on the screen; '#' forces a line break.
    // Returns false when the text does not fit above y + limit.
    private boolean wrapText( String text, int x, int y, int width, int limit, int firstLine, int align )
    {
        // Lines advance by a fixed 10 pixels, not lineHeight, and drawing stops with false once
        // the next line would reach y + limit.
        int bottom = y + limit;
        int entryCount = 0;
        int ofs;

        if( text.length() == 0 )
        {
            return true;
        }
        
        char[] chars = new char[ text.length() ];
        
        text.getChars( 0, text.length(), chars, 0 );

        // Counts an upper bound on word entries: one per space or '|', two per '#' (the word
        // before it and the break itself), plus one when the text does not end in a space. "ab#cd"
        // gives 2 + 1 = 3 entries: "ab", the break, "cd".
        for( ofs = chars.length - 1 ; ofs >= 0 ; ofs-- )
        {
            if( chars[ ofs ] == '|' )
            {
                // '|' becomes an ordinary space here; only '#' forces a break.
                chars[ ofs ] = ' ';
                entryCount++;
            }
            
            else if( chars[ ofs ] == ' ' )
            {
                entryCount++;
            }
            
            else if( chars[ ofs ] == '#' )
            {
                entryCount += 2;
            }
        }

        if( chars[ chars.length - 1 ] != ' ' )
        {
            entryCount++;
        }

        final String spacedText = new String( chars );
        
        if( entryCount == 0 )
        {
            return true;
        }

        // per word: start index (or -1 for a forced break), end index, pixel width
        final int[] wordArray = new int[ entryCount * 3 ];

        boolean inWord = false;
        entryCount = 0;

        ofs = 0;

        for( int i = 0 ; i < chars.length ; i++ )
        {
            // inWord is true while inside a word, and a space or '#' closes the open word at
            // i - 1.
            if( chars[ i ] == ' ' || chars[ i ] == '#' )
            {
                if( inWord == true )
                {
                    wordArray[ ofs + 1 ] = i - 1;
                    ofs += 3;
                    entryCount++;
                    inWord = false;
                }

                if( chars[ i ] == '#' )
                {
                    wordArray[ ofs ] = -1;
                    ofs += 3;
                    entryCount++;
                }
            }

            else if( inWord == false )
            {
                wordArray[ ofs ] = i;
                inWord = true;
            }
        }

        if( inWord == true )
        {
            wordArray[ ofs + 1 ] = chars.length - 1;
            entryCount++;
        }

        for( int i = 0 ; i < entryCount ; i++ )
        {
            ofs = 0;

            int h = i * 3;

            // Break entries keep width 0. Word widths leave out charSpacing and the character
            // after '_', and the fit test below adds 2 pixels per word instead.
            if( wordArray[ h ] != -1 )
            {
                for( int j = wordArray[ h ] ; j <= wordArray[ h + 1 ] ; j++ )
                {
                    char currentChar = chars[ j ];
                    int glyph;

                    glyph = glyphFor( currentChar );

                    if( currentChar == '_' )
                    {
                        if( j < wordArray[ h + 1 ] )
                        {
                            j++;
                        }
                    }

                    else
                    {
                        if( glyph != 152 )
                        {
                            ofs += FrameData.getPartWidth(35, glyph);
                        }
                    }
                }
            }

            wordArray[ h + 2 ] = ofs;
        }

        int currentWidth = 0;
        int breaks = 0;
        int h;

        String lineBuffer = "";
        int wordsInLine = 0;

        int rows = 0;
        int lineFont = 0;

        for( int i = 0 ; i < entryCount ; i++ )
        {
            h = i * 3;

            if( wordArray[ h ] == -1 )
            {
                breaks++;
                // Pushing the width past the limit makes the next word fail the fit test, which
                // flushes the pending line. Each further '#' in a row adds one blank 10-pixel
                // line, so "a##b" leaves one empty line between a and b.
                currentWidth = width + 1;
            }

            else if( currentWidth + ( ( wordsInLine + 1 ) << 1 ) + wordArray[ h + 2 ] < width )
            {
                // A word fits when current width + 2 per word (this one included) + its width
                // stays below width. With width 100 and two 30-pixel words placed, a 33-pixel word
                // gives 60 + 6 + 33 = 99 and fits, but a 34-pixel word does not.
                currentWidth += wordArray[ h + 2 ];

                if( wordsInLine > 0 )
                {
                    lineBuffer = lineBuffer + " ";
                }

                else
                {
                    lineBuffer = "";
                }

                lineBuffer = lineBuffer + spacedText.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 );
                wordsInLine++;
            }

            else
            {
                if( rows >= firstLine )
                {
                    // A word that does not fit on an empty line is drawn alone and consumed, even
                    // when wider than width.
                    if( wordsInLine == 0 )
                    {
                        resetSpacing();

                        switch( align )
                        {
                            case 0:
                            {
                                drawString( spacedText.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), x, y, lineFont );
                                break;
                            }

                            case 1:
                            {
                                int w = measureWidth( spacedText.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ) );
                                // With align 1 the line is centred on x = 64 and the x argument is
                                // not used.
                                drawString( spacedText.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), 64 - ( w >> 1 ), y, lineFont );
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }
                    }

                    else
                    {
                        resetSpacing();

                        switch( align )
                        {
                            case 0:
                            {
                                drawString( lineBuffer, x, y, lineFont );
                                break;
                            }

                            case 1:
                            {
                                drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, lineFont );
                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }

                        // the current word starts the next line
                        i--;
                    }

                    while( breaks > 1 )
                    {
                        y += 10;
                        breaks--;
                    }

                    y += 10;

                    if( y + 10 >= bottom )
                    {
                        resetSpacing();
                        return false;
                    }
                }

                else
                {
                    // Lines before firstLine are only counted; the word is processed again to
                    // start the next line.
                    i--;
                }

                breaks = 0;

                currentWidth = 0;

                wordsInLine = 0;

                rows++;

                // The font active at the end of a line carries into the next, since drawString
                // leaves currentFont at the last font used.
                lineFont = currentFont;
            }
        }

        // The last line is drawn only when something is pending. A trailing '#' also leaves
        // currentWidth positive.
        if( currentWidth > 0 )
        {
            resetSpacing();

            switch( align )
            {
                case 0:
                {
                    drawString( lineBuffer, x, y, lineFont );
                    break;
                }

                case 1:
                {
                    drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, lineFont );
                    break;
                }

                default:
                {
                    break;
                }
            }
        }

        return true;
    }
    
    // builds a recoloured 4444 pixel copy of the font image
    private void setPalette( int palette )
    {
        // currentPalette caches the palette last built, starting at -1 so the first call always
        // builds. Palettes 0 and 2 use the same values but are distinct keys, so switching between
        // them still rebuilds. An id outside 0–4 maps both recoloured values to 0.
        if( currentPalette == palette )
        {
            return;
        }

        currentPalette = palette;

        int primaryColor = 0;
        int secondaryColor = 0;

        switch( currentPalette )
        {
            case 0:
            {
                primaryColor = -4081;
                secondaryColor = -1;
                break;
            }

            case 1:
            {
                primaryColor = -1;
                secondaryColor = -2048;
                break;
            }

            case 2:
            {
                primaryColor = -4081;
                secondaryColor = -1;
                break;
            }

            case 3:
            {
                primaryColor = -1;
                secondaryColor = -256;
                break;
            }

            case 4:
            {
                primaryColor = -1;
                secondaryColor = -4096;
                break;
            }

            default:
            {
                break;
            }
        }

        int width = fontImages[ 0 ].getWidth();
        int height = fontImages[ 0 ].getHeight();
        // Odd widths are rounded up to even, e.g. 37 becomes 38; the scratch image and pixel array
        // both use this padded width.
        int paddedWidth = width + ( width & 0x01 );
        
        Image scratchImage = Image.createImage( paddedWidth, height );
        Graphics scratchGraphics = scratchImage.getGraphics();
        DirectGraphics scratchDirectGraphics = DirectUtils.getDirectGraphics( scratchGraphics );
        
        scratchGraphics.drawImage( fontImages[ 0 ], 0, 0, Graphics.TOP | Graphics.LEFT );

        short[] pixelsArray = new short[ paddedWidth * height ];

        // One short per pixel.
        scratchDirectGraphics.getPixels( pixelsArray, 0, paddedWidth, 0, 0, paddedWidth, height, DirectGraphics.TYPE_USHORT_4444_ARGB );

        // Only pixels equal to one of the three source values change; all others keep their value.
        for( int i = pixelsArray.length - 1 ; i >= 0 ; i-- )
        {
            if( pixelsArray[ i ] == -1 )
            {
                pixelsArray[ i ] = 0;
            }
            
            else if( pixelsArray[ i ] == -1816 )
            {
                pixelsArray[ i ] = (short)primaryColor;
            }
            
            else if( pixelsArray[ i ] == 144 )
            {
                pixelsArray[ i ] = (short)secondaryColor;
            }
        }

        System.gc();

        // The result replaces recoloredPixels[0]; fontImages[0] itself is left unchanged.
        recoloredPixels[ 0 ] = pixelsArray;

        System.gc();
    }

    private void loadImages()
	{
		// Runs only while fontImages[0] is null, so this loads once. Each resource is marked used and
		// resources reloaded before it is read, then unmarked once copied out.
		if( fontImages[ 0 ] == null )
		{
			markResourceUsed( 6 );
			markResourceUsed( 26 );

			reloadResources();

			fontImages[ 0 ] = resourceImage( 26 );
			FrameData.load( resourceBytes( 6 ), -1 );

			markResourceUnused( 26 );
			markResourceUnused( 6 );

			markResourceUsed( 29 );

			reloadResources();

			fontImages[ 2 ] = resourceImage( 29 );
			markResourceUnused( 29 );

			// setPalette reads the size of fontImages[0], so it must follow that load.
			setPalette( 0 );
			resetSpacing();
		}
	}

    private static void initDeck()
    {
        deckSize = 52;

        for( int i = 52 - 1 ; i >= 0 ; --i )
        {
            deck[ i ] = (byte)i;
        }
    }

    private static int dealCard()
    {
        // Precondition: deckSize must be above 0, or the modulo divides by zero.
        int i = Math.abs( random.nextInt() ) % deckSize;
        int card = deck[ i ];

        // The chosen slot is refilled with the last undealt card and the deck shrinks by one. Each
        // card is dealt at most once per initDeck, and the first deckSize entries stay undealt.
        if( i < deckSize - 1 )
        {
            deck[ i ] = deck[ deckSize - 1 ];
        }
        
        deckSize--;
        return card;
    }

    /**
     * Cards 0..51 form four runs of 13: card 27 has rank 27 % 13 = 1 and suit 27 / 13 = 2.
     */
    private int rankOf( int card )
    {
        return ( card & 0xFF ) % 13;
    }

    private int suitOf( int card )
    {
        return ( card & 0xFF ) / 13;
    }

    private void closeStageSelect( boolean keepPortrait )
    {
        setPalette( 2 );

        disposeMenu();
        
        // With keepPortrait set, the portraitSprite and its resources are kept; only the menu is disposed.
        if( keepPortrait == false )
        {
            clearBoard();
        }
        
        reloadResources();

        System.gc();
    }

    private static void clearBoard()
    {
        // The resources of the first stageCount levelData rows are unmarked before the portraitSprite goes.
        // Resources reload only when a portraitSprite existed.
        if( levelData != null )
        {
            for( int i = 0 ; i < stageCount ; ++i )
            {
                markResourceUnused( levelData[ i ][ 0 ] );
            }
        }

        if (portraitSprite != null) 
        {
        	portraitSprite.release();
        	portraitSprite = null;
        	reloadResources();
        }

        System.gc();
    }

    private static void initMenu(int index)
    {
        // The menu is built only for an odd index and only once. Resources 8 and 23 are marked and
        // reloaded before the AnimatedSprite is created from them.
        if( ( index & 0x01 ) != 0 && menuPanel == null )
        {
            markResourceUsed( 8 );
            markResourceUsed( 23 );
            
            reloadResources();

            menuPanel = new AnimatedSprite( 8, 23 );
            menuPanel.setOffset( 0, 187 - FrameData.getPartHeight(20, 0) - 11 - 2 - 17 );
            // Pages step by three per level: stageNumber = 2 gives page 4.
            menuPanel.setPendingSeq( 1 + ( ( stageNumber - 1 ) * 3 ) );
            menuPanel.looping = false;
            
            menuPanel.reset();
        }
        System.gc();
    }

    private static void disposeMenu()
    {
        // This may be called with no menu; resources 8 and 23 are still unmarked and reloaded.
        if( menuPanel != null )
        {
            menuPanel.release();
            menuPanel = null;
            System.gc();
        }
        
        markResourceUnused( 8 );
        markResourceUnused( 23 );
        
        reloadResources();
        System.gc();
    }

    private void returnToStageSelect()
    {
        stopAllSounds();
        stopAllSounds();

        clearBoard();
        hideMarker();
        
        skipStageRestore = true;

        // stageNumber is 1-based, one above stageIndex. levelData is read with it minus 1,
        // stageProgress with it minus 2.
        stageNumber = (byte)( stageIndex + 1 );
        sceneStep = 3;
        resetSpacing();
    }

    private static boolean scrollTextBox()
    {
        boolean result = false;
        
        // keyState & ~lastKeys keeps only keys newly pressed since lastKeys, so a held key acts
        // once. The first mask wins when both masks have new presses.
        if( ( keyState & ~lastKeys & 0x40008 ) != 0 )
        {
            result = true;
            
            if( textScrollLine > 0 )
            {
                textScrollLine--;
            }
        }
        
        else if( ( keyState & ~lastKeys & 0x200200 ) != 0 )
        {
            result = true;
            
            // While scrollAtEnd, these keys still return true but do not raise textScrollLine.
            if( !scrollAtEnd )
            {
                textScrollLine++;
            }
        }

        // Any call without a new press clears textScrollLine, so it only builds up over consecutive
        // calls with presses.
        if( result == false )
        {
            textScrollLine = 0;
        }

        return result;
    }

    private void drawStageInfo( int index )
    {
        graphics.setClip( 0, 0, 128, 128 );

        // Each row darkens red and green by 3 and blue by 1, so row 16 is (128, 164, 239). The
        // bottom band steps upward from row 127 the same way.
        for( int y= 0 ; y<= 16 ; ++y )
        {
            graphics.setColor( 176 - ( y * 3 ), 212 - ( y * 3 ), 255 - y );
            graphics.drawLine( 0, y, 128, y );
        }

        for( int i = 0 ; i <= 11 ; ++i )
        {
            graphics.setColor( 176 - ( i * 3 ), 212 - ( i * 3 ), 255 - i );
            graphics.drawLine( 0, 127 - i, 128, 127 - i );
        }

        graphics.setColor( 1665 );

        graphics.fillRect( 0, 16, 128, 2 );
        graphics.fillRect( 0, 115, 128, 2 );

        graphics.setColor( 11588863 ); 

        graphics.fillRect( 0, 18, 128, 17 );
        graphics.fillRect( 0, 98, 128, 17 );

        drawLines( resourceString(levelData[ index ][ 21 ]), 64, 4 - 1, 0 );

        // The shift binds looser than the minus, so y is (16 - height) >> 1, centring the icon in
        // the 16-pixel band. The icon moves 1 pixel per 4 steps of animPhase. Both icons centre on
        // the height of frame 14.
        FrameData.drawPart( 18, 13 + 0x01 , 30 + ( animPhase >> 2 ), 16 - FrameData.getPartHeight(18, 14) >> 1, 0, graphics );

        FrameData.drawPart( 18, 15, 128 - FrameData.getPartWidth( 18, 15 ) - 30 - ( animPhase >> 2 ), 16 - FrameData.getPartHeight(18, 14) >> 1, 0, graphics );
        
        int iconWidth = FrameData.getPartWidth( 18, 6 );
        int textWidth = measureWidth( resourceString(2097180) );
        
        int iconCount = levelData[ stageNumber - 1 ][ 18 ];

        // Centres text, a 2-pixel gap and iconCount icons. Text 40 wide, icons 8 wide and iconCount = 3 give
        // (128 - 66) >> 1 = 31.
        int x = ( 128 - ( textWidth + 2 + ( iconWidth * iconCount ) ) ) >> 1;

        // (17 - height) >> 1 centres the text in the 17-pixel bands at 18 and 98, and "_0" starts
        // the line in font 0.
        drawLines( "_0" + levelData[ stageNumber - 1 ][ 14 ] + " " + resourceString(2097179), 64, 18 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );
        drawTokens( "_0" + resourceString(2097180), x, 98 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );

        for( int i = 0 ; i < iconCount ; i++ )
        {
            FrameData.drawPart( 18, 6, x + 2 + textWidth + ( iconWidth * i ), 98 + ( ( 17 - FrameData.getPartHeight(18, 6) ) >> 1 ), 0, graphics);
        }

        // stageNumber != 1 is tested before the array read, so stageProgress[stageNumber - 2]
        // is never read at index -1.
        if( freePlay == false && currentScene == 3 && sceneStep == 4 && stageNumber != 1
                && stageProgress[ stageNumber - 2 ] <= 0 )
        {
            drawSideIcons( -1, 2 + 0x11 );
        }

        else
        {
            drawSideIcons( 27, 2 + 0x11 );
        }
    }

    private void drawStageSelectScreen() {
        this.graphics.setClip(0, 0, 128, 128);
        int topStep = 0;
        for (int i = 35; i <= 38; ++i) {
            this.graphics.setColor(57 + (topStep << 2), 70 + (topStep << 2), 162 + (topStep << 3));
            this.graphics.drawLine(0, i, 38, i);
            this.graphics.drawLine(76, i, 128, i);
            this.graphics.setColor(66 + topStep * 20, 84 + topStep * 25, 170 + topStep * 15);
            this.graphics.drawLine(38, i, 89, i);
            ++topStep;
        }
        int midStep = 0;
        for (int j = 39; j <= 95; ++j) {
            this.graphics.setColor((midStep + 57 > 255) ? 255 : (midStep + 57), (midStep + 70 > 255) ? 255 : (midStep + 70), (midStep + 162 > 255) ? 255 : (midStep + 162));
            this.graphics.drawLine(0, j, 38, j);
            this.graphics.drawLine(76, j, 128, j);
            // The middle band brightens at half the rate; at row 95 midStep is 56, so the side bands
            // reach (113, 126, 218).
            final int halfStep = midStep / 2;
            this.graphics.setColor((halfStep + 117 > 255) ? 255 : (halfStep + 117), (halfStep + 154 > 255) ? 255 : (halfStep + 154), (halfStep + 224 > 255) ? 255 : (halfStep + 224));
            this.graphics.drawLine(38, j, 89, j);
            ++midStep;
        }
        int bottomStep = 0;
        for (int k = 96; k <= 98; ++k) {
            this.graphics.setColor(164 - bottomStep * 25, 196 - bottomStep * 20, 245 - bottomStep * 25);
            this.graphics.drawLine(0, k, 128, k);
            ++bottomStep;
        }
        this.graphics.setClip(0, 0, 128, 128);
        // The top 17 and bottom 12 rows are drawn after the bands and fade away from the screen
        // edges.
        for (int l = 0; l <= 16; ++l) {
            this.graphics.setColor(176 - l * 3, 212 - l * 3, 255 - l);
            this.graphics.drawLine(0, l, 128, l);
        }
        for (int row = 0; row <= 11; ++row) {
            this.graphics.setColor(176 - row * 3, 212 - row * 3, 255 - row);
            this.graphics.drawLine(0, 127 - row, 128, 127 - row);
        }
        this.graphics.setColor(1665);
        this.graphics.fillRect(0, 16, 128, 2);
        this.graphics.fillRect(0, 115, 128, 2);
        this.graphics.setColor(11588863);
        this.graphics.fillRect(0, 18, 128, 17);
        this.graphics.fillRect(0, 98, 128, 17);
        AnimatedSprite.drawAll(this.graphics);
        // The status screen is drawn only when there is no menu panel or it has finished.
        if (GameCanvas.menuPanel == null || GameCanvas.menuPanel.isFinished()) {
            this.drawStageInfo(GameCanvas.stageNumber - 1);
        }
    }

    private void drawLevelPanel() {
        GameCanvas.resetSpacing();
        this.graphics.setClip(0, 0, 128, 128);
        // stageNumber is 1-based, hence the -1 on every index.
        final Image image = resourceImage(GameCanvas.levelData[GameCanvas.stageNumber - 1][0]);
        // With a left anchor at x = 128 - width, the image sits flush with the right edge.
        this.graphics.drawImage(image, 128 - image.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.portraitSprite.draw(0, this.graphics);
        this.drawString(new StringBuffer().append("_0").append(resourceString(GameCanvas.levelData[GameCanvas.stageNumber - 1][21])).toString(), 6, 2, 0);
        this.drawString(new StringBuffer().append("_0").append(GameCanvas.levelData[GameCanvas.stageNumber - 1][14]).append(" ").append(resourceString(2097179)).toString(), 6, 11, 0);
        this.drawString(new StringBuffer().append("_0").append(resourceString(2097180)).toString(), 6, 22, 0);
        int y = 20 + (FrameData.getPartHeight(18, 6) + 4);
        for (int i = 0; i < 4; ++i) {
            if (i < GameCanvas.levelData[GameCanvas.stageNumber - 1][18]) {
                // Draws up to four icons, as many as slot 18 says, stepping one icon width from 29
                // - 2w.
                FrameData.drawPart(18, 6, 29 + (i - 2) * FrameData.getPartWidth(18, 6), y, 0, this.graphics);
            }
        }
        y += 18;
        if (!GameCanvas.storyShown) {
            GameCanvas.spaceWidth = 7;
            this.drawString(new StringBuffer().append("_0").append(resourceString(2097181)).toString(), GameCanvas.spaceWidth, y, 0);
            y += 9;
            int labelWidth = 0;
            // The widest label sets the column where every value starts, so the values line up.
            for (int i = 0; i < 3; ++i) {
                final int width = this.measureWidth(new StringBuffer().append(resourceString(i + 2097182)).append(" : ").toString());
                if (labelWidth < width) {
                    labelWidth = width;
                }
            }
            for (int i = 0; i < 3; ++i) {
                this.drawString(new StringBuffer().append("_0").append(resourceString(i + 2097182)).append(" : ").toString(), GameCanvas.spaceWidth, y, 0);
                this.drawString(new StringBuffer().append("_0$").append(GameCanvas.bestScores[GameCanvas.stageNumber - 1][i]).toString(), labelWidth + GameCanvas.spaceWidth, y, 0);
                y += 9;
            }
            this.drawSideIcons(27, 19);
        }
    }

    private void drawStoryText() {
        int textId = 0;
        switch (GameCanvas.storyVariant) {
            case 0: {
                // Any storyVariant other than 0 or 2, including the initial -1, leaves textId at 0 and
                // shows resource string 0.
                textId = GameCanvas.levelData[GameCanvas.stageNumber - 1][23];
                break;
            }
            case 2: {
                textId = GameCanvas.levelData[GameCanvas.stageNumber - 1][27];
                break;
            }
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.drawTextBox(resourceString(textId), 40, 128, 88);
        GameCanvas.resetSpacing();
        this.drawSideIcons(27, 19);
    }

    private void drawGameMenu() {
        int maxWidth = 0;
        int startY = 0;
        int lineY = 86;
        this.fillBackground(0, 84, 128, 44);
        this.drawCentered(GameCanvas.gameMenuTitle, 64, lineY, 0);
        lineY += 9;
        for (int i = 0; i < 3; ++i) {
            String str = GameCanvas.gameMenuItems[i];
            if (GameCanvas.gameMenuCursor == i) {
                // the selected line blinks
                if (GameCanvas.frameStartTime % 660L < 330L) {
                    str = new StringBuffer().append("_1").append(GameCanvas.gameMenuItems[i]).toString();
                }
                // If the cursor is outside 0..2, startY stays 0 and the marker goes near the top.
                startY = lineY;
            }
            final int lineWidth;
            if ((lineWidth = this.drawCentered(str, 64, lineY, 0)) > maxWidth) {
                maxWidth = lineWidth;
            }
            lineY += 9;
        }
        // The marker sits at the left edge of the widest line, centred on 64.
        this.setMarker(64 - (maxWidth >> 1), startY + 4, false);
        GameCanvas.markerVisible = true;
        this.drawSideIcons(27, 19);
    }

    private void loadLevelData() {
        // Drops the old table before resources reload, so it is not held while the new one is
        // built.
        GameCanvas.levelData = null;
        // The bytes of resource 49 are only read between marking it used and marking it unused
        // below.
        markResourceUsed(49);
        reloadResources();
        final byte[] data = resourceBytes(49);
        int pos = 0;
        // one-byte entry count, then fixed-size records
        GameCanvas.stageCount = data[pos++];
        GameCanvas.levelData = new int[GameCanvas.stageCount][29];
        for (int j = 0; j < GameCanvas.stageCount; ++j) {
            GameCanvas.levelData[j][0] = readIntBE(data, pos);
            pos += 4;
            GameCanvas.levelData[j][1] = readIntBE(data, pos);
            pos += 4;
            GameCanvas.levelData[j][2] = readIntBE(data, pos);
            pos += 4;
            // Single bytes are masked to 0..255; slot 3 is never filled from the data and stays 0.
            GameCanvas.levelData[j][4] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][5] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][6] = readIntBE(data, pos);
            pos += 4;
            GameCanvas.levelData[j][7] = readIntBE(data, pos);
            pos += 4;
            GameCanvas.levelData[j][8] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][9] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][10] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][11] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][12] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][13] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][14] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][15] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][16] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][17] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][18] = (data[pos++] & 0xFF);
            GameCanvas.levelData[j][19] = readIntBE(data, pos);
            pos += 4;
            GameCanvas.levelData[j][20] = readIntBE(data, pos);
            pos += 4;
            // Slots 21 to 27 are not stored but derived from the record index, e.g. record 2 gets
            // 2228226 in slot 21 and 2228241 in slot 23.
            GameCanvas.levelData[j][21] = 2228224 + j;
            GameCanvas.levelData[j][22] = 2228229 + j;
            GameCanvas.levelData[j][23] = 2228239 + j;
            GameCanvas.levelData[j][24] = 2228234 + j;
            GameCanvas.levelData[j][25] = 2228245 + j;
            GameCanvas.levelData[j][26] = 2228257 + j;
            GameCanvas.levelData[j][27] = 2228239 + j;
        }
        markResourceUnused(49);
        if (hasSaveRecord(3)) {
            // The saved array replaces the default one outright, so its length comes from the
            // saved data.
            GameCanvas.stageProgress = readRecord(3);
        }
        else {
            for (int n = 0; n < 8; ++n) {
                GameCanvas.stageProgress[n] = 0;
            }
            // Without saved data, the first eight entries start at 0 and entry 8 takes slot 13 of
            // the first record.
            GameCanvas.stageProgress[8] = (byte)GameCanvas.levelData[0][13];
        }
        if (hasSaveRecord(2)) {
            final byte[] scoreRecord = readRecord(2);
            int offset = 0;
            // Saved data holds 8 levels by 3 entries, each as a score then a time, 8 bytes per
            // pair and 192 bytes in all.
            for (int k = 0; k < 8; ++k) {
                for (int l = 0; l < 3; ++l) {
                    // Writes into the arrays made in the static block, which must run first.
                    GameCanvas.bestScores[k][l] = readIntBE(scoreRecord, offset);
                    offset += 4;
                    GameCanvas.bestTimes[k][l] = readIntBE(scoreRecord, offset);
                    offset += 4;
                }
            }
        }
        else {
            for (int level = 0; level < 8; ++level) {
                for (int entry = 0; entry < 3; ++entry) {
                    GameCanvas.bestScores[level][entry] = 300;
                    GameCanvas.bestTimes[level][entry] = 300;
                }
            }
        }
    }

    static {
        GameCanvas.messageTexts = new String[3];
        GameCanvas.bestScores = new int[8][3];
        GameCanvas.bestTimes = new int[8][3];
        // Levels are counted from 1.
        GameCanvas.stageNumber = 1;
        // -1 matches no case in drawStoryText.
        GameCanvas.storyVariant = -1;
        GameCanvas.gameMenuItems = new String[3];
    }

    // Advances the current screen state by one frame; (keyState & ~lastKeys) holds the keys pressed this frame.
    private void updateGameScene() {
        // Only a positive timer counts down, and it stops at exactly 0 so the timer == 0 tests
        // fire. For example, 30 minus a frameDelta of 50 becomes 0, not -20. A negative value, like
        // the -10 set while loading a stage, is never changed here.
        if (timer > 0 && (timer -= frameDelta) < 0) {
            timer = 0;
        }
        // inputDelay follows the same rule: a positive value falls by frameDelta each frame and is
        // clamped at 0.
        if (inputDelay > 0 && (inputDelay -= frameDelta) < 0) {
            inputDelay = 0;
        }
        switch (sceneStep) {
            // New match. Mode 0 gives both sides 300 and uses 5-entry arrays. Mode 1 starts
            // opponentChips at 0 with 11 slots. Mode 2 allocates only playerCards and leaves girlCards as it
            // was.
            case 0:
                {
                    resumePending = false;
                    drawFlags = 0;
                    matchPhase = 0;
                    initDeck();
                    switch (gameMode) {
                        case 0:
                            chips = 300;
                            opponentChips = 300;
                            opponentLevelsLost = 0;
                            opponentLevel = (byte) levelData[stageIndex][13];
                            matchPhase = 8;
                            firstPlayer = 1;
                            currentPlayer = 1;
                            playerBigBlind = true;
                            girlCards = new int[5];
                            playerCards = new int[5];
                            break;
                        case 1:
                            chips = 300;
                            opponentChips = 0;
                            opponentLevel = (byte) levelData[stageIndex][13];
                            matchPhase = 8;
                            girlCards = new int[11];
                            playerCards = new int[11];
                            break;
                        case 2:
                            chips = 300;
                            opponentChips = 0;
                            opponentLevel = (byte) levelData[stageIndex][13];
                            matchPhase = 8;
                            playerCards = new int[5];
                            break;
                        default:
                            break;
                    }
                    configureBetUnit();
                    clearSlots(1, true);
                    clearSlots(2, true);
                    dealStep = 0;
                    loanCount = 0;
                    playerHandValue = 0;
                    payoutRemaining = 0;
                    keepPlaying = 0;
                    selection = 1;
                    lastSelection = 1;
                    startGame();
                    saveGame();
                    return;
                }
            case 1:
                {
                    // restore a saved game
                    unloadMenuBackground();
                    stopAllSounds();
                    resumePending = false;
                    drawFlags = 0;
                    matchPhase = 0;
                    markResourceUsed(34);
                    reloadResources();
                    byte[] record = readRecord(1);
                    // Byte 0 selects the record layout. In mode 0, bytes 1 to 5 hold stageIndex,
                    // opponentLevel, firstPlayer, keepPlaying and opponentLevelsLost, opponentChips sits in 6
                    // to 9 and chips in 10 to 13.
                    gameMode = record[0];
                    initDeck();
                    switch (gameMode) {
                        case 0:
                            stageIndex = record[1];
                            opponentLevel = record[2];
                            firstPlayer = record[3];
                            keepPlaying = record[4];
                            opponentLevelsLost = record[5];
                            // Four save bytes form a little-endian int. The & 0xff stops Java's
                            // signed bytes from sign-extending. For example, bytes 0x2C, 0x01, 0,
                            // 0 give 300.
                            opponentChips = (record[6] & 0xff) + ((record[7] & 0xff) << 8) + ((record[8] & 0xff) << 16)
                                    + ((record[9] & 0xff) << 24);
                            chips = (record[10] & 0xff) + ((record[11] & 0xff) << 8) + ((record[12] & 0xff) << 16)
                                    + ((record[13] & 0xff) << 24);
                            matchPhase = 8;
                            if (firstPlayer == 1) {
                                currentPlayer = 1;
                            } else {
                                currentPlayer = 2;
                            }
                            girlCards = new int[5];
                            playerCards = new int[5];
                            break;
                        case 1:
                            stageIndex = record[1];
                            opponentLevel = record[2];
                            keepPlaying = record[3];
                            // In modes 1 and 2, bytes 1 to 3 hold stageIndex, opponentLevel and
                            // keepPlaying, and chips sits in 4 to 7. opponentChips keeps the value
                            // it had; initDeck does not touch it.
                            chips = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            matchPhase = 8;
                            girlCards = new int[11];
                            playerCards = new int[11];
                            break;
                        case 2:
                            stageIndex = record[1];
                            opponentLevel = record[2];
                            keepPlaying = record[3];
                            chips = (record[4] & 0xff) + ((record[5] & 0xff) << 8) + ((record[6] & 0xff) << 16)
                                    + ((record[7] & 0xff) << 24);
                            matchPhase = 8;
                            playerCards = new int[5];
                            break;
                        default:
                            break;
                    }
                    configureBetUnit();
                    clearSlots(1, true);
                    clearSlots(2, true);
                    // stageNumber is one-based; stageIndex is zero-based.
                    stageNumber = (byte) (stageIndex + 1);
                    dealStep = 0;
                    loanCount = 0;
                    playerHandValue = 0;
                    payoutRemaining = 0;
                    selection = 1;
                    lastSelection = 1;
                    startGame();
                    return;
                }
            case 2:
                drawCards(0);
                sceneStep = 12;
                break;
            case 3:
                {
                    paintCount = 0;
                    switch (stageLoadStep) {
                        case 0:
                            unloadMenuBackground();
                            cleanup();
                            hideMarker();
                            loadCardGraphics();
                            drawCards(0);
                            if (!skipStageRestore) {
                                // In free play, stageNumber becomes the first index whose byte in
                                // record 3 is 0, capped at stageCount; a result of 0 becomes
                                // 1. For example, bytes {4, 2, 0, ...} with 5 stages unlocked give
                                // 2.
                                if (freePlay && hasSaveRecord(3)) {
                                    byte[] record = readRecord(3);
                                    for (int index = 0; index < 9; index++) {
                                        if (index >= stageCount) {
                                            stageNumber = stageCount;
                                            break;
                                        }
                                        if (record[index] == 0) {
                                            stageNumber = (byte) index;
                                            break;
                                        }
                                    }
                                    if (stageNumber == 0) {
                                        stageNumber = 1;
                                    }
                                } else if (!freePlay && hasSaveRecord(1)) {
                                    byte[] record = readRecord(1);
                                    // Byte 1 of record 1 holds the zero-based stage.
                                    stageNumber = (byte) (record[1] + 1);
                                }
                            }
                            skipStageRestore = false;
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
                            quickPlay = false;
                            chosenMenuAction = -1;
                            sceneStep = 5;
                            stageLoadStep = 0;
                            animPhase = 0;
                            drawStageSelectScreen();
                            break;
                        default:
                            break;
                    }
                    // Step 6 switches to sceneStep 5 and resets stageLoadStep to 0. Skipping the increment
                    // keeps the next pass through sceneStep 3 starting at step 0. Step 2 has no case
                    // and only advances the counter.
                    if (sceneStep != 5) {
                        stageLoadStep++;
                    }
                    return;
                }
            case 4:
                {
                    // stage selection
                    if (!freePlay && stageNumber != 1 && stageProgress[stageNumber - 2] <= 0) {
                        measureWidth(resourceString(2097178));
                        graphics.setClip(0, 0, 128, 128);
                        drawCentered(resourceString(2097178), 64, 59, 0);
                    }
                    if ((keyState & ~lastKeys) != 0) {
                        boolean keyHandled = true;
                        if ((keyState & ~lastKeys & 0x80020) != 0) {
                            // gameMenuCursor briefly holds the old stage. When the wrap lands on the
                            // same stage, as with one unlocked stage, no animation plays.
                            gameMenuCursor = stageNumber;
                            if (--stageNumber <= 0) {
                                stageNumber = stageCount;
                            }
                            if (gameMenuCursor != stageNumber) {
                                // Each stage owns three animations starting at (stageNumber - 1) *
                                // 3. Moving this way plays the one at +2; moving the other way
                                // plays the first.
                                menuPanel.setPendingSeq(2 + (stageNumber - 1) * 3);
                                sceneStep = 5;
                            }
                        } else if ((keyState & ~lastKeys & 0x100080) != 0) {
                            gameMenuCursor = stageNumber;
                            if (++stageNumber > stageCount) {
                                stageNumber = 1;
                            }
                            if (gameMenuCursor != stageNumber) {
                                menuPanel.setPendingSeq((stageNumber - 1) * 3);
                                sceneStep = 5;
                            }
                        } else if ((keyState & ~lastKeys & 0x408040) != 0) {
                            // Confirm on a locked stage changes nothing, but it still plays the
                            // key sound below.
                            if (freePlay || stageNumber == 1 || stageProgress[stageNumber - 2] > 0) {
                                disposeMenu();
                                if (!freePlay) {
                                    if (hasSaveRecord(1)) {
                                        byte[] record = readRecord(1);
                                        // If the saved match is on this stage, it resumes through
                                        // changeState(3, 1). Any other stage goes to sceneStep 8.
                                        if (record[1] == stageNumber - 1) {
                                            changeState(3, 1);
                                        } else {
                                            sceneStep = 8;
                                        }
                                    } else {
                                        sceneStep = 8;
                                    }
                                } else {
                                    loadStep = 0;
                                    sceneStep = 6;
                                }
                                gameMenuCursor = 0;
                                hideMarker();
                                break;
                            }
                        } else {
                            // Leaving frees the stage panel with closeStageSelect(false) and returns to scene 2.
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                stopAllSounds();
                                stopAllSounds();
                                playSound(7);
                                markResourceUnused(34);
                                reloadResources();
                                closeStageSelect(false);
                                changeState(2, 0);
                                hideMarker();
                                break;
                            }
                            keyHandled = false;
                        }
                        if (keyHandled) {
                            playSound(7);
                            break;
                        }
                    } else if (menuPanel == null || menuPanel.isFinished()) {
                        drawStageInfo(stageNumber - 1);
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
                        sceneStep = 4;
                    }
                    drawStageSelectScreen();
                    return;
                }
            case 6:
                {
                    // Steps 0, 2, 4 and 5 have no case; they only show progress and advance.
                    switch (loadStep) {
                        case 1:
                            {
                                setPalette(2);
                                stageIndex = (byte) (stageNumber - 1);
                                openPictureView();
                                boolean firstAttempt = true;
                                if (stageIndex > 0) {
                                    // previousLevel is 0 if this stage already has progress. On a
                                    // first attempt (the stage before has progress and this one
                                    // has none, or any stage 0 without progress) it is
                                    // stageProgress[8]. Otherwise it is the stage's field 13.
                                    firstAttempt = stageProgress[stageIndex] == 0 && stageProgress[stageIndex - 1] > 0;
                                }
                                if (stageProgress[stageIndex] > 0) {
                                    previousLevel = 0;
                                } else if (firstAttempt) {
                                    previousLevel = stageProgress[8];
                                } else {
                                    previousLevel = (byte) levelData[stageIndex][13];
                                }
                                // -10 is negative, so the countdown at the top of the method
                                // leaves it alone.
                                timer = -10;
                                if (previousLevel < levelData[stageIndex][13]) {
                                    setMessage(0, resourceString(2097176), -1);
                                } else {
                                    setMessage(0, resourceString(2097177), -1);
                                }
                                loadStep = 2;
                                break;
                            }
                        case 3:
                            loadStageGraphics(stageIndex, 6);
                            break;
                        // Returns before the progress update, leaving loadStep at 6. drawFlags 513
                        // is bits 0x200 and 1.
                        case 6:
                            opponentLevel = (byte) levelData[stageIndex][13];
                            sceneStep = 7;
                            drawFlags = 513;
                            redrawNeeded = true;
                            savedDrawFlags = 0;
                            previousState = 3;
                            playSound(3);
                            return;
                        default:
                            break;
                    }
                    drawCards(loadStep);
                    loadStep++;
                    return;
                }
            case 7:
                updatePictureView();
                renderHud();
                return;
            case 8:
                {
                    stageIndex = (byte) (stageNumber - 1);
                    switch (stageLoadStep) {
                        case 1:
                            setMusic(Integer.MAX_VALUE);
                            break;
                        case 2:
                            loadStageGraphics(stageIndex, 4);
                            break;
                        case 3:
                            loadStageGraphics(stageIndex, 1);
                            break;
                        case 4:
                            loadStageGraphics(stageIndex, 2);
                            // offsetsX and offsetsY hold five entries, so this step
                            // needs stage 0 to 4. X is field 4, plus the width left beside the
                            // image from field 0, plus the offset. For stage 0 with field 4 at 10
                            // and an 80-wide image, that is 10 + 48 - 35 = 23.
                            portraitSprite.setOffset(levelData[stageIndex][4] + (128 - resourceImage(levelData[stageIndex][0]).getWidth())
                                    + offsetsX[stageIndex], levelData[stageIndex][5] + offsetsY[stageIndex]);
                            break;
                        default:
                            break;
                    }
                    // Steps run while stageLoadStep goes from 0 to 6, one per frame, and the frame that
                    // raises it to 7 finishes, seven frames in all. Steps 0 and 5 only show
                    // progress; step 6 shows none and finishes.
                    if (++stageLoadStep <= 6) {
                        drawCards(stageLoadStep - 1);
                        break;
                    }
                    stageLoadStep = 0;
                    // storyVariant is 0 for a stage with no progress yet and 2 otherwise; sceneStep 9
                    // sends both to sceneStep 10.
                    if (stageProgress[stageIndex] == 0) {
                        storyVariant = 0;
                    } else {
                        storyVariant = 2;
                    }
                    sceneStep = 9;
                    storyShown = false;
                    drawLevelPanel();
                    playSound(3);
                    return;
                }
            case 9:
                {
                    if ((keyState & ~lastKeys & 0x10000) != 0 || (keyState & ~lastKeys & 0x408040) != 0
                            || (keyState & ~lastKeys & 0x40008) != 0 || (keyState & ~lastKeys & 0x200200) != 0) {
                        // Before the story text is shown, back quits and confirm shows it. The two
                        // vertical masks do nothing, and the break skips the redraw below.
                        if (!storyShown) {
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                returnToStageSelect();
                                break;
                            }
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                storyShown = true;
                                drawLevelPanel();
                                drawStoryText();
                            }
                            break;
                        }
                        // Back and confirm act only when scrollTextBox returns false.
                        if (!scrollTextBox()) {
                            if ((keyState & ~lastKeys & 0x10000) != 0) {
                                returnToStageSelect();
                                break;
                            }
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                switch (storyVariant) {
                                    case 0:
                                        sceneStep = 10;
                                        return;
                                    case 2:
                                        sceneStep = 10;
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                        drawLevelPanel();
                        drawStoryText();
                    }
                    drawLevelPanel();
                    if (storyShown) {
                        drawStoryText();
                    }
                    return;
                }
            case 10:
                {
                    boolean firstCleared = stageProgress[0] > 0;
                    // stageCount >> 1 picks the middle entry; with 9 unlocked it reads entry
                    // 4.
                    boolean middleCleared = stageProgress[stageCount >> 1] > 0;
                    gameMenuTitle = resourceString(2097189);
                    storyVariant = 2;
                    gameMenuItems[0] = resourceString(2097185);
                    // unlockedGameCount counts the unlocked entries. Locked entries keep a label, but
                    // the cursor wraps only within 0 to unlockedGameCount - 1.
                    unlockedGameCount = 1;
                    if (firstCleared) {
                        gameMenuItems[1] = resourceString(2097186);
                        unlockedGameCount++;
                    } else {
                        gameMenuItems[1] = resourceString(2097188);
                    }
                    if (middleCleared) {
                        gameMenuItems[2] = resourceString(2097187);
                        unlockedGameCount++;
                    } else {
                        gameMenuItems[2] = resourceString(2097188);
                    }
                    drawLevelPanel();
                    drawGameMenu();
                    sceneStep = 11;
                    return;
                }
            case 11:
                {
                    if ((keyState & ~lastKeys) != 0) {
                        if ((keyState & ~lastKeys & 0x10000) != 0) {
                            returnToStageSelect();
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                            gameMenuCursor = (byte) ((gameMenuCursor + 1) % unlockedGameCount);
                        } else if ((keyState & ~lastKeys & 0x40008) != 0) {
                            // Adding unlockedGameCount - 1 steps back without a negative remainder:
                            // cursor 0 of 3 becomes 2.
                            gameMenuCursor = (byte) ((gameMenuCursor + (unlockedGameCount - 1)) % unlockedGameCount);
                        } else if ((keyState & ~lastKeys & 0x408040) != 0) {
                            stopAllSounds();
                            stopAllSounds();
                            // The cursor position becomes gameMode directly, so the entries must
                            // stay in mode order 0, 1, 2.
                            gameMode = gameMenuCursor;
                            closeStageSelect(true);
                            changeState(3, 0);
                            break;
                        }
                    }
                    drawLevelPanel();
                    drawGameMenu();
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
                            portraitFrame = -1;
                            initDeck();
                            // Mode 2 allocates no girlCards array, so none are dealt into it.
                            if (gameMode != 2) {
                                for (int index = 0; index < 5; index++) {
                                    girlCards[index] = dealCard();
                                }
                            }
                            loadCardGraphics();
                            break;
                        case 1:
                            // Each step replaces opponentDecisionOdds, so the table set at step 5 is the one in
                            // place when loading ends.
                            opponentDecisionOdds = null;
                            opponentDecisionOdds = probabilityA;
                            loadStageGraphics(stageIndex, 1);
                            break;
                        case 2:
                            opponentDecisionOdds = null;
                            opponentDecisionOdds = probabilityB;
                            loadStageGraphics(stageIndex, 2);
                            break;
                        case 3:
                            opponentDecisionOdds = null;
                            opponentDecisionOdds = probabilityB;
                            loadStageGraphics(stageIndex, 4);
                            break;
                        case 4:
                            opponentDecisionOdds = null;
                            opponentDecisionOdds = probabilityC;
                            loadStageGraphics(stageIndex, 8);
                            break;
                        case 5:
                            opponentDecisionOdds = null;
                            opponentDecisionOdds = probabilityC;
                            loadStageGraphics(stageIndex, 16);
                            break;
                        case 6:
                            markResourceUsed(34);
                            setPalette(2);
                            markResourceUsed(5);
                            reloadResources();
                            break;
                        case 8:
                            shuffleSprite = new AnimatedSprite(5, 10, false);
                            shuffleSprite.setPendingSeq(0);
                            shuffleSprite.setLooping(true);
                            shuffleSprite.setOffset(64, 100);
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
                            setMusic(levelData[stageIndex][19]);
                            // Dropping fontImages[2] before System.gc() lets its memory be reclaimed
                            // before play begins.
                            fontImages[2] = null;
                            System.gc();
                            break;
                        // Reached when loadStep is 12, after every numbered step has run once;
                        // control passes to sceneStep 13.
                        default:
                            sceneStep = 13;
                            loadStep = -2;
                            opponentLabel = resourceString(levelData[stageIndex][21]);
                            break;
                    }
                    // loadStep -1 is the resting value. Case -1 moves it to 0 and reports progress
                    // 0. The last step sets -2, so this increment lands back on -1 without a
                    // progress update. Progress is the new step halved, so finishing step 11
                    // reports 6.
                    if (++loadStep != -1) {
                        drawCards(loadStep >> 1);
                    }
                    return;
                }
            case 13:
                {
                    redrawNeeded = false;
                    // keyPressed is read before any handler clears the keys, for the idle check at
                    // the end of the frame.
                    boolean keyPressed = (keyState & ~lastKeys) != 0;
                    // The help test reads matchPhase before the restore overwrites it. If it was 1,
                    // help is reopened once the saved flags and phases are back.
                    if (resumePending) {
                        hideMarker();
                        resumePending = false;
                        boolean reopenHelp = false;
                        if (matchPhase == 1) {
                            reopenHelp = true;
                        }
                        drawFlags = savedDrawFlags;
                        matchPhase = previousState;
                        previousState = savedPreviousState;
                        if (reopenHelp) {
                            openPictureView();
                            redrawNeeded = true;
                        }
                        levelLayerDirty = true;
                        redrawNeeded = true;
                    }
                    // key sequence that toggles the cheat modes
                    if ((keyState & ~lastKeys) != 0) {
                        // Any press that matches the next step of either sequence breaks out of
                        // the sceneStep switch. That frame then runs no game logic, drawing, pause
                        // handling or idle counting. Both sequences start with bit 4 and then
                        // 0x400. They split on whether 0x10 or 0x100 comes third.
                        if ((cheat1Step == 0 || cheat2Step == 0) && (keyState & ~lastKeys & 4) != 0) {
                            if (cheat1Step == 0) {
                                cheat1Step++;
                            }
                            if (cheat2Step == 0) {
                                cheat2Step++;
                            }
                            break;
                        }
                        if ((cheat1Step == 1 || cheat2Step == 1) && (keyState & ~lastKeys & 0x400) != 0) {
                            if (cheat1Step == 1) {
                                cheat1Step++;
                            }
                            if (cheat2Step == 1) {
                                cheat2Step++;
                            }
                            break;
                        }
                        // Taking one branch zeroes the other counter, so at most one sequence can
                        // still complete.
                        if (cheat1Step == 2 && (keyState & ~lastKeys & 0x10) != 0
                                || cheat2Step == 2 && (keyState & ~lastKeys & 0x100) != 0) {
                            if (cheat1Step == 2 && (keyState & ~lastKeys & 0x10) != 0) {
                                cheat1Step++;
                                cheat2Step = 0;
                            }
                            if (cheat2Step == 2 && (keyState & ~lastKeys & 0x100) != 0) {
                                cheat2Step++;
                                cheat1Step = 0;
                            }
                            break;
                        }
                        if (cheat1Step == 3 && (keyState & ~lastKeys & 0x100) != 0
                                || cheat2Step == 3 && (keyState & ~lastKeys & 0x10) != 0) {
                            if (cheat1Step == 3 && (keyState & ~lastKeys & 0x100) != 0) {
                                cheat1Step++;
                                cheat2Step = 0;
                            }
                            if (cheat2Step == 3 && (keyState & ~lastKeys & 0x10) != 0) {
                                cheat2Step++;
                                cheat1Step = 0;
                            }
                            // The 0x10-then-0x100 order toggles cheatMode between 0 and 1. The
                            // reverse order toggles it between 0 and 2, and switching mode 2 off
                            // returns at once.
                            if (cheat1Step == 4) {
                                cheat1Step = 0;
                                cheat2Step = 0;
                                if (cheatMode == 1) {
                                    cheatMode = 0;
                                } else {
                                    cheatMode = 1;
                                }
                            }
                            if (cheat2Step == 4) {
                                cheat2Step = 0;
                                cheat1Step = 0;
                                if (cheatMode == 2) {
                                    cheatMode = 0;
                                    return;
                                }
                                cheatMode = 2;
                            }
                            break;
                        }
                        // A press that fits neither sequence restarts both from step 0.
                        cheat1Step = 0;
                        cheat2Step = 0;
                    }
                    System.out.println(new StringBuffer().append("cheatcode::").append(cheatMode).toString());
                    switch (gameMode) {
                        case 0:
                            switch (matchPhase) {
                                case 0:
                                    advanceAfterTimer();
                                    break;
                                case 1:
                                    updatePictureView();
                                    break;
                                case 2:
                                    openPauseMenu();
                                    break;
                                case 3:
                                    updateSelection();
                                    break;
                                case 4:
                                    updateHoleCardDeal();
                                    break;
                                case 5:
                                    {
                                        advanceRankAnimation();
                                        if ((keyState & ~lastKeys & 0x408040) != 0) {
                                            if (opponentLevel != targetLevel) {
                                                redrawNeeded = true;
                                            }
                                            opponentLevel = targetLevel;
                                            // Zeroing keyState, lastKeys and keyHoldTime stops this
                                            // confirm from being seen again next frame, and
                                            // queueStart = queueEnd drops the queued key events.
                                            queueStart = queueEnd;
                                            keyState = 0;
                                            lastKeys = 0;
                                            keyHoldTime = 0;
                                            clearSlots(2, true);
                                            clearSlots(1, true);
                                            drawFlags = 1;
                                            lastDrawFlags = 0;
                                            dealStep = 0;
                                            matchPhase = 8;
                                            // An opponent level of 0 ends the match as a win.
                                            if (opponentLevel == 0) {
                                                deleteSavedMatch();
                                                recordStageWin();
                                                setPalette(1);
                                                changeState(3, 16);
                                                break;
                                            }
                                            saveGame();
                                            saveStageProgress();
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
                                    startNewHand();
                                    break;
                                case 9:
                                    {
                                        selection = 1;
                                        // firstPlayer 2 gives the opponent the first turn after
                                        // 2000. A previousState of 4 is cleared on the way.
                                        if (previousState == 4) {
                                            if (firstPlayer == 2) {
                                                timer = 2000;
                                                matchPhase = 12;
                                            } else {
                                                matchPhase = 10;
                                            }
                                            previousState = 0;
                                            break;
                                        }
                                        if (firstPlayer == 2) {
                                            timer = 2000;
                                            matchPhase = 12;
                                            break;
                                        }
                                        matchPhase = 10;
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
                                                // betGap is opponentStake minus playerStake. A call passes it
                                                // unchanged and a bet passes the chosen amount plus
                                                // it. So opponentStake 20, playerStake 10 and a bet of 25 call
                                                // placeBet(1, 35).
                                                int betGap = opponentStake - playerStake;
                                                boolean callChosen = false;
                                                boolean foldChosen = false;
                                                showMarker();
                                                // Menu entries: 1 call, 2 fold, 3 all-in, and 4 to 7
                                                // bets of 10, 25, 50 and 100. A nonzero pendingBet
                                                // left from an earlier frame skips the menu and goes
                                                // straight to placing that bet.
                                                if (pendingBet == 0) {
                                                    if (allInFlags[1]) {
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
                                                                allInFlags[0] = true;
                                                                break;
                                                            case 4:
                                                                betAmount = 10;
                                                                pendingBet = 10;
                                                                break;
                                                            case 5:
                                                                betAmount = 25;
                                                                pendingBet = 25;
                                                                break;
                                                            case 6:
                                                                betAmount = 50;
                                                                pendingBet = 50;
                                                                break;
                                                            case 7:
                                                                betAmount = 100;
                                                                pendingBet = 100;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if ((keyState & ~lastKeys & 0x400040) != 0) {
                                                        lastDrawFlags &= ~0x80;
                                                    } else {
                                                        drawFlags &= ~1;
                                                    }
                                                }
                                                if (callChosen && !allInFlags[1]) {
                                                    selection = 1;
                                                    clearMessages();
                                                    if (playerStake >= opponentStake) {
                                                        if (lastCallSide != 2) {
                                                            matchPhase = 12;
                                                            timer = 1000;
                                                            hideMarker();
                                                        } else {
                                                            endBettingRound(1);
                                                        }
                                                        lastCallSide = 1;
                                                        currentPlayer = 2;
                                                        redrawNeeded = true;
                                                    } else {
                                                        if (playerStake < opponentStake) {
                                                            currentPlayer = 2;
                                                        }
                                                        // When the two bets are 5 and 10, in either order,
                                                        // the turn goes straight to the opponent after 1000
                                                        // instead of through endBettingRound.
                                                        if (playerStake == 5 && opponentStake == 10 || opponentStake == 5 && playerStake == 10) {
                                                            currentPlayer = 2;
                                                            matchPhase = 12;
                                                            hideMarker();
                                                            timer = 1000;
                                                        } else {
                                                            endBettingRound(1);
                                                        }
                                                        // If placeBet refuses, the 3000 wait replaces the timer set
                                                        // above, and playerActionCount is not counted.
                                                        if (!placeBet(1, betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                    }
                                                    playerActionCount++;
                                                    playSound(7);
                                                }
                                                if (foldChosen) {
                                                    selection = 1;
                                                    endByFold(1);
                                                }
                                                if (betAmount != -1 && !allInFlags[1] || pendingBet != 0 && !allInFlags[1]) {
                                                    if (betAmount == -1) {
                                                        betAmount = pendingBet;
                                                    }
                                                    if (!placeBet(1, betAmount + betGap)) {
                                                        currentPlayer = 2;
                                                        drawFlags &= ~0x80;
                                                        hideMarker();
                                                        timer = 2000;
                                                        break;
                                                    }
                                                    selection = 1;
                                                    pendingBet = 0;
                                                    timer = 1000;
                                                    currentPlayer = 2;
                                                    matchPhase = 12;
                                                    hideMarker();
                                                    playerActionCount++;
                                                }
                                                // An all-in choice is dropped when the player's
                                                // stack is empty and the opponent is not all in.
                                                // Otherwise it waits in matchPhase 17 for confirmation,
                                                // which starts at no.
                                                if (allInFlags[0]) {
                                                    if (chips <= 0 && !allInFlags[1]) {
                                                        allInFlags[0] = false;
                                                    } else {
                                                        currentPlayer = 2;
                                                        timer = 2000;
                                                        matchPhase = 17;
                                                        confirmYes = false;
                                                        hideMarker();
                                                        playerActionCount++;
                                                    }
                                                }
                                            }
                                            // While a wait is running, the marker and the selected
                                            // button are hidden.
                                            if (timer > 0) {
                                                hideMarker();
                                            }
                                        }
                                        break;
                                    }
                                case 11:
                                    updateCardSwap();
                                    break;
                                case 12:
                                    {
                                        // opponent's betting turn
                                        if (timer == 0) {
                                            drawFlags = 581;
                                            lastDrawFlags = 581;
                                            int betGap = playerStake - opponentStake;
                                            int strength = evaluateHand(2, false);
                                            // street counts the known cards: 2 plus the community
                                            // cards. Streets 3 and 4 have no case and keep the
                                            // previous handStrengthRow.
                                            int street = 2 + commonCount;
                                            switch (street) {
                                                case 2:
                                                    {
                                                        // On the first street, equal ranks give bucket 0.
                                                        // Two ranks on the same side of 8 give bucket 1, and
                                                        // mixed ranks give bucket 3. Bucket 2 is never set
                                                        // here. handStrengthRow picks the row of opponentDecisionOdds.
                                                        int rankA = rankOf(girlCards[0]);
                                                        int rankB = rankOf(girlCards[1]);
                                                        if (rankA == rankB) {
                                                            handStrengthRow = 0;
                                                            break;
                                                        }
                                                        if (rankA < 8 && rankB < 8) {
                                                            handStrengthRow = 1;
                                                            break;
                                                        }
                                                        if (rankA >= 8 && rankB >= 8) {
                                                            handStrengthRow = 1;
                                                            break;
                                                        }
                                                        handStrengthRow = 3;
                                                        break;
                                                    }
                                                case 5:
                                                    // evaluateHand scores of at least 1000000, and on
                                                    // street 7 at least 4000000, move the hand to a
                                                    // higher bucket. The buckets are 4–5, 6–7 and 8–10.
                                                    if (strength >= 1000000) {
                                                        handStrengthRow = 5;
                                                        break;
                                                    }
                                                    handStrengthRow = 4;
                                                    break;
                                                case 6:
                                                    if (strength >= 1000000) {
                                                        handStrengthRow = 7;
                                                        break;
                                                    }
                                                    handStrengthRow = 6;
                                                    break;
                                                case 7:
                                                    if (strength >= 4000000) {
                                                        handStrengthRow = 10;
                                                        break;
                                                    }
                                                    if (strength >= 1000000) {
                                                        handStrengthRow = 9;
                                                        break;
                                                    }
                                                    handStrengthRow = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            int raiseLevel = countRaises(2);
                                            // On the first street, a row whose column 1 is under
                                            // 50 caps the raise level at 2.
                                            if (street == 2 && raiseLevel > 2 && opponentDecisionOdds[handStrengthRow][1] < 50) {
                                                raiseLevel = 2;
                                            }
                                            // randomRange leaves out raiseLevel, so the raise is one of
                                            // the first raiseLevel betSteps, or betSteps[0] at level 0.
                                            // A negative level gives no raise.
                                            int raiseAmount = raiseLevel >= 0 ? betSteps[randomRange(0, raiseLevel)] : 0;
                                            if (allInFlags[0]) {
                                                // pendingDecision 3 records that the opponent has chosen to
                                                // call the all-in. If placeBet refuses and the turn
                                                // is retried after the 3000 wait, the decision is
                                                // not rolled again, so a call cannot turn into a
                                                // fold.
                                                if (pickOutcome() == 3 && pendingDecision != 3) {
                                                    endByFold(2);
                                                    break;
                                                }
                                                pendingDecision = 3;
                                                allInFlags[1] = true;
                                                if (!placeBet(2, playerStake + chips - opponentStake)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                if (allInEvened == 2) {
                                                    allInEvened = 0;
                                                } else {
                                                    // The player's bet is matched to the opponent's, and
                                                    // the difference comes from the player's stack. For
                                                    // example, playerStake 40 against opponentStake 300 takes 260
                                                    // from chips and leaves both bets at 300.
                                                    chips = chips + playerStake - opponentStake;
                                                    playerStake = opponentStake;
                                                    setMessage(0, resourceString(2097238), -1);
                                                    pot = opponentStake + playerStake;
                                                }
                                                pendingDecision = -1;
                                                endBettingRound(2);
                                                levelLayerDirty = true;
                                                break;
                                            }
                                            // With equal bets the opponent either raises or
                                            // checks. A check hands the turn back unless the
                                            // player has just checked (lastCallSide 1) or
                                            // preflop is set; in that case betting advances.
                                            if (opponentStake == playerStake) {
                                                if (raiseLevel > 0 && pickOutcome() == 1) {
                                                    if (!placeBet(2, raiseAmount + betGap)) {
                                                        timer = 3000;
                                                        break;
                                                    }
                                                    setMessage(0, new StringBuffer().append(resourceString(2097236)).append(" $")
                                                            .append(raiseAmount).append(".").toString(), -1);
                                                    matchPhase = 10;
                                                    timer = 1000;
                                                    levelLayerDirty = true;
                                                    break;
                                                }
                                                if (lastCallSide != 1 && !preflop) {
                                                    matchPhase = 10;
                                                    levelLayerDirty = true;
                                                    timer = 1000;
                                                } else {
                                                    endBettingRound(2);
                                                }
                                                if (!placeBet(2, betGap)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                setMessage(0, resourceString(2097234), -1);
                                                lastCallSide = 2;
                                                levelLayerDirty = true;
                                                break;
                                            }
                                            if (playerStake > opponentStake) {
                                                int decision = pickOutcome();
                                                // A decision of 0 is replaced by a random 1 or 2
                                                // when the gap exceeds opponentChips.
                                                if (decision == 0 && playerStake - opponentStake > opponentChips) {
                                                    decision = randomRange(0, 2) == 0 ? 1 : 2;
                                                }
                                                // A remembered pendingDecision overrides the fresh
                                                // decision, so a retry after a refused placeBet
                                                // repeats the earlier choice.
                                                if (pendingDecision == 1) {
                                                    decision = 1;
                                                } else if (pendingDecision == 2) {
                                                    decision = 2;
                                                }
                                                switch (decision) {
                                                    // Decision 0 puts the opponent all in and parks the
                                                    // player's cursor on entry 2. With allInFlags[1]
                                                    // set, only entries 2 and 3 remain selectable.
                                                    case 0:
                                                        allInFlags[1] = true;
                                                        setMessage(0, resourceString(2097238), -1);
                                                        selection = 2;
                                                        matchPhase = 10;
                                                        timer = 1000;
                                                        levelLayerDirty = true;
                                                        break;
                                                    case 1:
                                                        pendingDecision = 1;
                                                        // Decision 1 bets raiseAmount on top of the gap. On
                                                        // keepPlaying 1 with raiseLevel below 1, it starts an
                                                        // all-in for both sides instead.
                                                        if (keepPlaying == 1 && raiseLevel < 1) {
                                                            updateBetTotals();
                                                            setMessage(0, resourceString(2097239), -1);
                                                            allInFlags[0] = true;
                                                            allInFlags[1] = true;
                                                            endBettingRound(2);
                                                            timer = 1000;
                                                            levelLayerDirty = true;
                                                            break;
                                                        }
                                                        // Below raise level 1 the amount is drawn again, with
                                                        // countRaises(2) as the level.
                                                        if (raiseLevel < 1) {
                                                            raiseAmount = betSteps[randomRange(0, countRaises(2))];
                                                        }
                                                        // The first attempt fixes the raise in
                                                        // pendingRaise, and retries reuse it so a refused
                                                        // bet is not resubmitted with another amount. Both
                                                        // pendingDecision and pendingRaise go back to -1 once the
                                                        // raise is placed.
                                                        if (pendingRaise == -1) {
                                                            pendingRaise = raiseAmount;
                                                        } else {
                                                            raiseAmount = pendingRaise;
                                                        }
                                                        if (!placeBet(2, raiseAmount + betGap)) {
                                                            timer = 3000;
                                                            break;
                                                        }
                                                        setMessage(0, new StringBuffer().append(resourceString(2097236)).append(" $")
                                                                .append(raiseAmount).append(".").toString(), -1);
                                                        matchPhase = 10;
                                                        pendingDecision = -1;
                                                        pendingRaise = -1;
                                                        timer = 1000;
                                                        levelLayerDirty = true;
                                                        break;
                                                    case 3:
                                                        endByFold(2);
                                                        break;
                                                    default:
                                                        // Any other decision pays just the gap. On
                                                        // keepPlaying 1 with raiseLevel below 0, it starts an
                                                        // all-in for both sides instead.
                                                        pendingDecision = 2;
                                                        if (keepPlaying == 1 && raiseLevel < 0) {
                                                            updateBetTotals();
                                                            levelLayerDirty = true;
                                                            pendingDecision = -1;
                                                            allInFlags[0] = true;
                                                            allInFlags[1] = true;
                                                            endBettingRound(2);
                                                            levelLayerDirty = true;
                                                            timer = 1000;
                                                            setMessage(0, resourceString(2097239), -1);
                                                            break;
                                                        }
                                                        // With the 5 and 10 pair, the turn returns to the
                                                        // player instead of going through endBettingRound.
                                                        if (playerStake == 5 && opponentStake == 10 || opponentStake == 5 && playerStake == 10) {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            levelLayerDirty = true;
                                                            matchPhase = 10;
                                                            pendingDecision = -1;
                                                            timer = 1000;
                                                        } else {
                                                            if (!placeBet(2, betGap)) {
                                                                timer = 3000;
                                                                break;
                                                            }
                                                            endBettingRound(2);
                                                            pendingDecision = -1;
                                                        }
                                                        lastCallSide = 2;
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
                                        // previousState doubles as an entry guard. startPayout
                                        // runs once on entering matchPhase 15, and only if a payout has
                                        // already begun.
                                        if (previousState != 15) {
                                            previousState = 15;
                                            if (resultShown) {
                                                startPayout();
                                            }
                                        }
                                        drawFlags = 65;
                                        overlayFlags &= ~2;
                                        // The first key or timeout shows the result and starts the
                                        // payout. After that, a key leaves at once, while a
                                        // timeout leaves only once payoutRemaining has reached 0. Leaving
                                        // returns to afterState and clears the pot and both
                                        // highlights.
                                        if (((keyState & ~lastKeys) != 0 || timer <= 0) && inputDelay <= 0) {
                                            if (roundSettled && resultShown) {
                                                if ((keyState & ~lastKeys) != 0 || timer <= 0 && payoutRemaining <= 0) {
                                                    clearMessages();
                                                    payoutRemaining = 0;
                                                    pot = 0;
                                                    shownPlayerChips = -1;
                                                    shownOpponentChips = -1;
                                                    matchPhase = afterState;
                                                    roundSettled = false;
                                                    resultShown = false;
                                                    break;
                                                }
                                            } else {
                                                if (!resultShown) {
                                                    startPayout();
                                                    resultShown = true;
                                                } else {
                                                    timer = 2500;
                                                }
                                                roundSettled = true;
                                            }
                                        }
                                        if (roundSettled) {
                                            drawFlags |= 0x400;
                                        } else {
                                            drawFlags |= 8;
                                        }
                                        if (resultShown) {
                                            // Redrawing continues while payoutRemaining is above 0 or the
                                            // shown figure differs from it.
                                            redrawNeeded = payoutRemaining > 0 || shownPot != payoutRemaining;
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
                                            clearMessages();
                                            if (commonCount < 5) {
                                                overlayFlags |= 1;
                                            } else if (timer > 2000) {
                                                timer = 0;
                                            }
                                            drawFlags = 705;
                                            levelLayerDirty = true;
                                            if (timer == 0) {
                                                overlayFlags &= ~1;
                                                if (commonCount < 5) {
                                                    dealExtraCard();
                                                    // With both sides all in there is no betting on the
                                                    // new street. Otherwise playerBigBlind picks who acts
                                                    // first. After five community cards the hand goes to
                                                    // matchPhase 14.
                                                    if (allInFlags[0] && allInFlags[1]) {
                                                        endBettingRound(1);
                                                    } else if (playerBigBlind) {
                                                        currentPlayer = 1;
                                                        matchPhase = 10;
                                                        timer = 1000;
                                                    } else {
                                                        currentPlayer = 2;
                                                        matchPhase = 12;
                                                        timer = 1000;
                                                    }
                                                    lastCallSide = 0;
                                                    break;
                                                }
                                                matchPhase = 14;
                                            }
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        // confirmation of the player's all-in
                                        if ((keyState & ~lastKeys) != 0) {
                                            // Either of the two vertical masks toggles
                                            // confirmYes. Confirm with yes goes to matchPhase 18
                                            // after 2000. Confirm with no returns to the betting
                                            // menu with the cursor on all-in.
                                            if ((keyState & ~lastKeys & 0x200200) == 0 && (keyState & ~lastKeys & 0x40008) == 0) {
                                                if ((keyState & ~lastKeys & 0x408040) != 0) {
                                                    // The confirm mask includes 0x8000, which opens help
                                                    // at the end of this frame; keyConsumed blocks that.
                                                    // matchPhase has already moved to 18 or 10 by then, so
                                                    // the matchPhase 17 exclusion there no longer covers this
                                                    // press.
                                                    keyConsumed = true;
                                                    if (confirmYes) {
                                                        matchPhase = 18;
                                                        selection = 1;
                                                        timer = 2000;
                                                        drawFlags = 705;
                                                        levelLayerDirty = true;
                                                        hideMarker();
                                                        break;
                                                    }
                                                    selection = 3;
                                                    allInFlags[0] = false;
                                                    matchPhase = 10;
                                                    drawFlags = 705;
                                                    levelLayerDirty = true;
                                                    hideMarker();
                                                    currentPlayer = 1;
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
                                        // Otherwise the opponent answers in matchPhase 12, which sees
                                        // allInFlags[0].
                                        if (timer == 0) {
                                            if (allInFlags[1]) {
                                                if (!placeBet(1, opponentChips + opponentStake - playerStake)) {
                                                    timer = 3000;
                                                    break;
                                                }
                                                // opponentStake, opponentChips and pot are then set directly, so
                                                // the pot equals the two bets.
                                                opponentStake += opponentChips;
                                                opponentChips = 0;
                                                pot = opponentStake + playerStake;
                                                endBettingRound(1);
                                                break;
                                            }
                                            matchPhase = 12;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            renderHud();
                            // In mode 0, soft keys are drawn only on the player's betting turn.
                            if (matchPhase == 10) {
                                redrawSelectedButton();
                            }
                            break;
                        case 1:
                            {
                                switch (matchPhase) {
                                    case 0:
                                        advanceAfterTimer();
                                        break;
                                    case 1:
                                        updatePictureView();
                                        break;
                                    case 2:
                                        openPauseMenu();
                                        break;
                                    case 3:
                                        advanceWhenSettled();
                                        break;
                                    case 4:
                                        updateBlackjackDeal();
                                        break;
                                    case 5:
                                        updateRankChange();
                                        break;
                                    case 7:
                                        handleRoundInput();
                                        break;
                                    case 8:
                                        {
                                            drawFlags = 13;
                                            setMessage(0, resourceString(2097215), -1);
                                            setCardGap(2);
                                            matchPhase = 9;
                                            selection = lastBetOption;
                                            resultSound = -1;
                                            pot = 0;
                                            break;
                                        }
                                    case 9:
                                        updateBetMenu(10);
                                        break;
                                    case 10:
                                        startBlackjackDeal();
                                        break;
                                    case 11:
                                        checkBlackjack();
                                        break;
                                    case 12:
                                        handleDecision();
                                        break;
                                    case 13:
                                        updateDealerTurn();
                                        break;
                                    case 14:
                                        compareTotals();
                                        break;
                                    default:
                                        break;
                                }
                                // drawFlags bits pick the layers: 1 table (also drawn when
                                // levelLayerDirty is set), 8 message, 4 hand, 0x10 hold marks, 0x40
                                // credits, 0x20 status line. The value 13 sets table, hand and
                                // message.
                                if ((drawFlags & 1) != 0 || levelLayerDirty) {
                                    drawLevel();
                                }
                                if ((drawFlags & 8) != 0) {
                                    drawBetOptions();
                                }
                                if ((drawFlags & 4) != 0) {
                                    drawStatus();
                                }
                                if ((drawFlags & 0x10) != 0) {
                                    drawTableIfChanged();
                                }
                                if ((drawFlags & 0x40) != 0) {
                                    drawHands();
                                }
                                if ((drawFlags & 0x20) != 0) {
                                    drawTotals();
                                    // drawnMessage is emptied after drawing, so each status line is
                                    // drawn once.
                                    drawnMessage = "";
                                }
                                drawMessages();
                                // lastDrawFlags is stored after the frame is presented, so the
                                // next frame can tell whether the flags changed. The idle check at
                                // the end relies on this.
                                lastDrawFlags = drawFlags;
                                redrawSelectedButton();
                                break;
                            }
                        case 2:
                            {
                                switch (matchPhase) {
                                    case 0:
                                        advanceAfterTimer();
                                        break;
                                    case 1:
                                        updatePictureView();
                                        break;
                                    case 2:
                                        openPauseMenu();
                                        break;
                                    case 3:
                                        updateSelection();
                                        break;
                                    case 4:
                                        updateDeal();
                                        break;
                                    case 5:
                                        updateRankChange();
                                        break;
                                    case 8:
                                        {
                                            drawFlags = 13;
                                            setMessage(0, resourceString(2097215), -1);
                                            matchPhase = 9;
                                            selection = lastBetOption;
                                            pot = 0;
                                            break;
                                        }
                                    case 9:
                                        updateBetMenu(10);
                                        break;
                                    case 10:
                                        startDeal();
                                        break;
                                    case 11:
                                        updateCardSwap();
                                        break;
                                    case 12:
                                        settleDrawHand();
                                        break;
                                    case 13:
                                        {
                                            if ((keyState & ~lastKeys) == 0 && timer > 0 || inputDelay > 0) {
                                                break;
                                            }
                                            clearMessages();
                                            // One opponent level is lost for each chipsPerLevel
                                            // won above the starting 300, so chipsPerLevel must
                                            // not be 0. Example: chips 550 with chipsPerLevel
                                            // 100 and a stage level of 5 gives 2. If fewer than 2
                                            // levels are already gone, the target becomes 3,
                                            // clamped at 0. This only happens on keepPlaying 0.
                                            if (keepPlaying == 0 && (chips - 300) / chipsPerLevel > levelData[stageIndex][13] - opponentLevel
                                                    && opponentLevel > 0) {
                                                targetLevel = (byte) (levelData[stageIndex][13] - (chips - 300) / chipsPerLevel);
                                                previousLevel = opponentLevel;
                                                timer = 900;
                                                potWinners = 0;
                                                if (targetLevel < 0) {
                                                    targetLevel = 0;
                                                }
                                                redrawNeeded = true;
                                                levelChangeOrBust = false;
                                                playSound(4);
                                                roundSettled = false;
                                                drawFlags = 1;
                                                matchPhase = 5;
                                                afterState = 8;
                                                break;
                                            }
                                            saveGame();
                                            // A stack under 10 ends the match.
                                            if (chips < 10) {
                                                deleteSavedMatch();
                                                changeState(3, 14);
                                                break;
                                            }
                                            levelLayerDirty = true;
                                            matchPhase = 8;
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if ((drawFlags & 1) != 0 || levelLayerDirty) {
                                    drawLevel();
                                }
                                if ((drawFlags & 8) != 0) {
                                    drawBetOptions();
                                }
                                if ((drawFlags & 4) != 0) {
                                    drawStatus();
                                }
                                if ((drawFlags & 0x10) != 0) {
                                    if (lastDrawFlags != drawFlags) {
                                        if ((lastDrawFlags != drawFlags || redrawNeeded) && showHud) {
                                            drawStrip(21, (128 - getStripWidth(21)) / 2, 80 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                                        }
                                        drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 80, playerCardCount, null);
                                    }
                                }
                                if ((drawFlags & 0x40) != 0) {
                                    drawTable();
                                }
                                drawMessages();
                                lastDrawFlags = drawFlags;
                                redrawSelectedButton();
                                break;
                            }
                        default:
                            break;
                    }
                    // Help and pause do not open from help (1), pause (2) or the all-in
                    // confirmation (17), nor in mode 1 from matchPhase 7.
                    if (matchPhase != 1 && matchPhase != 2 && matchPhase != 17 && (keyState & ~lastKeys) != 0) {
                        if ((keyState & ~lastKeys & 0x8000) != 0 && matchPhase != 1 && (gameMode != 1 || matchPhase != 7) && !keyConsumed) {
                            openPictureView();
                        } else if ((keyState & ~lastKeys & 0x10000) != 0 && (gameMode != 1 || matchPhase != 7)) {
                            // open the pause menu
                            hideMarker();
                            // Pausing saves drawFlags, previousState and overlayFlags. The resume
                            // block at the top of sceneStep 13 puts drawFlags and the matchPhase chain
                            // back. The timer is saved only in mode 0.
                            savedDrawFlags = drawFlags;
                            savedPreviousState = previousState;
                            previousState = matchPhase;
                            matchPhase = 2;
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
                        idleTime += frameDelta;
                        tickTimers();
                    } else {
                        idleTime = 0;
                        if (idleSpan != -1) {
                            idleSpan = -1;
                            break;
                        }
                    }
                    return;
                }
            case 14:
                showGameOver();
                return;
            case 15:
                // True only on the frame one frameDelta after inputDelay stood at 2000, so sound 5
                // plays once. This relies on frameDelta staying the same between those frames.
                if (inputDelay == 2000 - frameDelta) {
                    playSound(5);
                }
                // Confirm is ignored until inputDelay runs out. The key state is then cleared so
                // the press does not carry into scene 2.
                if ((keyState & ~lastKeys & 0x408040) != 0 && inputDelay <= 0) {
                    cleanup();
                    queueStart = queueEnd;
                    keyState = 0;
                    lastKeys = 0;
                    keyHoldTime = 0;
                    changeState(2, 0);
                    return;
                }
                break;
            case 16:
                updateStageWon();
                return;
            case 17:
                updateContinuePrompt();
                return;
            default:
                break;
        }
    }

    private void renderHud() {
        int remaining, playerAmount, opponentAmount, playerShown, opponentShown;
        String opponentStackLine, playerStackLine, potLine, playerBetLine, opponentBetLine,opponentStackText;
        int opponentStackWidth, opponentBetWidth, potWidth;

        // Bit 1 or levelLayerDirty repaints the level layer.
        if ((drawFlags & 1) != 0 || levelLayerDirty)
        {
            drawLevel();
        }
        if ((drawFlags & 2) != 0)
        {
            drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 73, 2, null);
        }
        if ((overlayFlags & 2) != 0 && commonCount > 0)
        {
            // With commonCount 3 this starts at 128 - 45 + 6 = 89. Each row then adds cardGap +
            // 6, which is 13 with the cardGap of 7 set per round.
            int lineY = 128 - commonCount * 15 + 6;
            drawStrip(21, lineY - 6, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, (commonCount + 1) * 15);
            for (int i = 0; i < commonCount; i++)
            {
                // A settled slot is drawn as is. Otherwise tickCountdown animates it, and its true
                // result marks the slot settled.
                if (commonFaceUp[i] == commonFaceUpTarget[i])
                {
                    drawCard(commonCards[i], lineY, 72, false);
                }
                else if (tickCountdown(commonCards[i], commonFaceUpTarget[i], lineY, 72))
                {
                    commonFaceUp[i] = commonFaceUpTarget[i];
                }
                lineY += cardGap + 6;
            }
            // The bit-1 check above has already run in this pass, so this forces the level layer
            // on from the next call. lastDrawFlags records the mask with the bit included.
            drawFlags |= 1;
        }
        if ((drawFlags & 4) != 0 && matchPhase != 0)
        {
            if ((lastDrawFlags != drawFlags || redrawNeeded) && showHud && canContinue)
            {
                drawStrip(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
            }
            drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 73, dealStep, null);
        }
        if ((drawFlags & 16) != 0)
        {
            drawTable();
        }
        if ((drawFlags & 64) != 0)
        {
            // Repaint when a payout is running, the mask changed, or the pot differs from the
            // value shown last time.
            if (potWinners != 0 || lastDrawFlags != drawFlags || shownPot != pot)
            {
                opponentLabel = resourceString(2097282);
                // A running transfer (payoutRemaining) takes priority over the pot at rest (pot).
                remaining = payoutRemaining == 0 ? pot : payoutRemaining;
                playerAmount = (shownPlayerChips < 0 ? chips : shownPlayerChips);
                opponentAmount = (shownOpponentChips < 0 ? opponentChips : shownOpponentChips);
                shownPot = remaining;
                if (potWinners != 0 && payoutRemaining > 0)
                {
                    // payoutStepTimer is a time budget that drains by frameDelta. One transfer step
                    // happens every 25 time units, so the pace does not depend on the frame rate.
                    if ((payoutStepTimer -= frameDelta) <= 0)
                    {
                        payoutStepTimer = 25;
                        // A value of 3 splits the pot, 5 to each side per step. Otherwise bit 1
                        // credits the player and bit 2 the opponent, at most 15 per step, until
                        // remaining is used up.
                        if (potWinners == 3)
                        {
                            if (remaining >= 10)
                            {
                                playerAmount += 5;
                                opponentAmount += 5;
                                remaining -= 10;
                            }
                            else
                            {
                                playerAmount += remaining / 2;
                                opponentAmount += remaining / 2;
                                remaining = 0;
                            }
                        }
                        else
                        {
                            if ((potWinners & 1) != 0)
                            {
                                if (remaining >= 15)
                                {
                                    playerAmount += 15;
                                    remaining -= 15;
                                }
                                else
                                {
                                    playerAmount += remaining;
                                    remaining = 0;
                                }
                            }
                            if ((potWinners & 2) != 0)
                            {
                                if (remaining >= 15)
                                {
                                    opponentAmount += 15;
                                    remaining -= 15;
                                }
                                else
                                {
                                    opponentAmount += remaining;
                                    remaining = 0;
                                }
                            }
                        }
                    }
                    if (remaining <= 0)
                    {
                        remaining = 0;
                    }
                }
                // Writing progress back only while payoutRemaining is positive lets the transfer
                // continue across frames. The pot at rest is never altered here.
                if (payoutRemaining > 0)
                {
                    payoutRemaining = remaining;
                    shownPlayerChips = playerAmount;
                    shownOpponentChips = opponentAmount;
                }
                // Clamped to zero for display only; the stored totals keep their sign.
                playerShown = playerAmount;
                if (playerAmount < 0)
                {
                    playerShown = 0;
                }
                opponentShown = opponentAmount;
                if (opponentAmount < 0)
                {
                    opponentShown = 0;
                }
                opponentStackLine = new StringBuffer().append(resourceString(2097282)).append(":\t$").
                        append(opponentShown).toString();
                playerStackLine = new StringBuffer().append(resourceString(2097208)).append(":    $").
                        append(playerShown).toString();
                potLine = new StringBuffer().append(resourceString(2097209)).append(":    $").append(remaining).
                        toString();
                playerBetLine = new StringBuffer().append(resourceString(2097210)).append(":\t  $").append(playerStake).
                        toString();
                opponentBetLine = new StringBuffer().append(resourceString(2097210)).append(":\t $").
                        append(opponentStake).toString();
                opponentStackText = String.valueOf(opponentShown);
                setSpacing(-1, 1, 8);
                measureWidth(playerStackLine);
                potWidth = measureWidth(potLine);
                opponentStackWidth = measureWidth(opponentStackLine);
                measureWidth(opponentStackText);
                measureWidth(playerBetLine);
                opponentBetWidth = measureWidth(opponentBetLine);
                drawCounterStrips(10, 10);
                drawString(playerStackLine, 2, 0, 0);
                drawString(playerBetLine, 2, 11, 0);
                // Right-aligned with a 3-pixel margin: x = 128 - width - 3.
                drawString(opponentStackLine, 128 - opponentStackWidth - 2 - 1, 0, 0);
                drawString(opponentBetLine, 128 - opponentBetWidth - 2 - 1, 11, 0);
                resetSpacing();
                // The pot line and its icon sit on opposite sides depending on playerBigBlind, which
                // alternates every round.
                if (!playerBigBlind)
                {
                    drawString(potLine, 128 - potWidth - 2 - 15, 22, 0);
                    FrameData.drawPart(18, 30, 5, 22, 0, graphics);
                }
                else
                {
                    drawString(potLine, 2, 22, 0);
                    FrameData.drawPart(18, 30, 123 - FrameData.getPartWidth(18, 30), 22, 0, graphics);
                }
            }
        }
        if ((drawFlags & 128) != 0)
        {
            // Repaint the options only when the mask changed or the highlighted selection moved.
            // lastSelection is updated at the end of this block.
            if (lastDrawFlags != drawFlags || lastSelection != selection)
            {
                if (currentPlayer == 1)
                {
                    markerVisible = true;
                    // Only two options are shown in this case. With gameMode 0 the extra entry at
                    // selection 3 shifts the amount entries to selections 4 through 7; with any
                    // other gameMode they are 3 through 6.
                    if (allInFlags[1] && gameMode == 0)
                    {
                        drawButton(0, 0, resourceString(2097202), selection == 2);
                        drawButton(2, 2, resourceString(2097200), selection == 3);
                    }
                    else
                    {
                        if (playerStake >= opponentStake)
                        {
                            drawButton(0, 0, resourceString(2097196), selection == 1);
                        }
                        else
                        {
                            drawButton(0, 0, resourceString(2097198), selection == 1);
                        }
                        drawButton(1, 1, resourceString(2097202), selection == 2);
                        if (gameMode == 0)
                        {
                            drawButton(2, 2, resourceString(2097200), selection == 3);
                            drawButton(3, 3, "$10", selection == 4);
                            drawButton(6, 4, "$25", selection == 5);
                            drawButton(7, 5, "$50", selection == 6);
                            drawButton(8, 7, "$100", selection == 7);
                        }
                        else
                        {                            
                            drawButton(2, 2, "$10", selection == 3);
                            drawButton(6, 3, "$25", selection == 4);
                            drawButton(7, 4, "$50", selection == 5);
                            drawButton(8, 5, "$100", selection == 6);
                        }
                    }
                }
                if ((lastDrawFlags != drawFlags || redrawNeeded) && showHud)
                {
                    drawStrip(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 73, 2, null);
                lastSelection = selection;
            }
        }
        if ((drawFlags & 1024) != 0)
        {
            graphics.setClip(0, 0, 128, 128);
            int lineY = 78;
            if (commentLines[1] != "")
            {
                for (int k = 0; k < commentLineCount; k++)
                {
                    if (commentLines[k] != null)
                    {
                        drawCentered(commentLines[k], 64, lineY, 0);
                    }
                    lineY += 9;
                }
            }
            else
            {
                wrapText(commentLines[0], 2, 78, 124, 46, 0, 1);
            }
        }
        if ((drawFlags & 8) != 0)
        {
            graphics.setClip(0, 0, 128, 128);
            if ((lastDrawFlags != drawFlags || redrawNeeded) && showHud)
            {
                if (gameMode == 2)
                {
                    // With gameMode 2 the items are centred and five slots are drawn per row;
                    // otherwise two.
                    drawStrip(24, (128 - getStripWidth(24)) / 2, 69 + (17 - FrameData.getPartHeight(18, 24)) / 2, -1);
                    drawStrip(21, (128 - getStripWidth(21)) / 2, 91 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                }
                else
                {
                    drawStrip(21, -10, 69 + (17 - FrameData.getPartHeight(18, 24)) / 2, 45);
                    drawStrip(21, -10, 91 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                drawSlots(girlCards, opponentFaceUp, opponentFaceUpTarget, 69, gameMode == 2 ? 5 : 2, opponentHighlight);
                drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 91, gameMode == 2 ? 5 : 2, playerHighlight);
                drawStrip(2, 0, 59, -1);
                drawStrip(0, 0, 111, -1);
                drawString(new StringBuffer().
						append(resourceString(2097249)).append(" ").append(handName(opponentHandRank)).toString(), 3, 58, 0);
				drawString(new StringBuffer().
						append(resourceString(2097257)).append(" ").append(handName(playerHandRank)).toString(), 3, 110, 0);
            }
        }
        if ((drawFlags & 4096) != 0)
        {
            if (matchPhase != 17)
            {
                drawSideIcons(-1, 19);
            }
        }
        if (currentScene != 2)
        {
            drawMessages();
        }
        if (matchPhase == 15 && resultShown)
        {
            drawResultText();
        }
        if ((overlayFlags & 1) != 0 && commonCount < 5)
        {
            alpha -= 7;
            String label;
            if (commonCount == 0)
            {
                label = resourceString(2097193);
            }
            else if (commonCount == 3)
            {
                label = resourceString(2097194);
            }
            else
            {
                label = resourceString(2097195);
            }
            // Centres the banner on y = 64. With a 12-pixel font, barY is 54, the white band
            // covers 51 to 68, and the black fill 52 to 67, leaving a 1-pixel white edge.
            int barY = 64 - (font.getHeight() >> 1) - 4;
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, barY - 3, 128, font.getHeight() + 6);
			graphics.setColor(0);
			graphics.fillRect(0, barY - 2, 128, font.getHeight() + 4);
			drawOutlinedText(label, 64 - (font.stringWidth(label) >> 1) - 1, barY, 16777198, 4456703);
        }
        // The confirmation box is drawn after everything else so it covers the screen. The marker
        // sits on dialogY or dialogY + 15, matching the two option lines.
        if (matchPhase == 17)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 10);
            graphics.fillRect(0, 118, 128, 20);
            graphics.fillRect(15, 26, 98, 75);
            graphics.setColor(5201617);
            graphics.drawRect(15, 26, 98, 75);
            drawLines(resourceString(2097233), 64, dialogY - 30, 0);
            drawCentered(resourceString(2097213), 64, dialogY, 0);
            drawCentered(resourceString(2097214), 64, dialogY + 15, 0);
            drawSideIcons(27, -1);
            int offset = confirmYes ? 0 : 15;
            setMarker(dialogX - 10, dialogY + offset + 4, false);
            markerVisible = true;
        }
        // Must run last, so that the change checks above compare against this frame's mask on the
        // next call.
        lastDrawFlags = drawFlags;
    }

    private void updateSelection() {
        if (animating)
        {
            redrawNeeded = true;
            animating = false;
        }
        // keyState & ~lastKeys keeps only keys newly down this frame, so holding a key moves the
        // selection once. The selection wraps within 1 to 6.
        if (afterState == 11 && (keyState & ~lastKeys) != 0)
        {
            if ((keyState & ~lastKeys & 524320) != 0)
            {
                if (--selection < 1)
                {
                    selection = 6;
                }
                drawSelection();
            }
            if ((keyState & ~lastKeys & 1048704) != 0)
            {
                if (++selection > 6)
                {
                    selection = 1;
                }
                drawSelection();
            }
        }
        // Stay in this state until the first five slots of both rows have finished animating and
        // timer is 0. The early returns leave matchPhase unchanged.
        for (int k = 0; k < 5; k++)
        {
            if (opponentFaceUp[k] != opponentFaceUpTarget[k])
            {
                return;
            }
        }
        for (int k = 0; k < 5; k++)
        {
            if (playerFaceUp[k] != playerFaceUpTarget[k])
            {
                return;
            }
        }
        if (timer != 0)
        {
            return;
        }
        redrawNeeded = true;
        previousState = matchPhase;
        matchPhase = afterState;
    }

    private void updateHoleCardDeal() {
        if (timer == 0)
        {
            canContinue = true;
            clearMessages();
            // dealDelay equals 300 only on the frame it is reloaded, which gives one redraw per deal
            // step.
            if (dealDelay == 300)
            {
                redrawNeeded = true;
            }
            // dealStep goes 0, 1, 2 at 300-unit intervals and then stops.
            if (dealDelay <= 0)
            {
                if (dealStep < 2)
                {
                    dealStep++;
                    dealDelay = 300;
                }
            }
            else
            {
                dealDelay -= frameDelta;
            }
            if (animating)
            {
                redrawNeeded = true;
                animating = false;
            }
            // Only the first two dealer slots gate the switch to afterState.
            for (int k = 0; k < 2; k++)
            {
                if (playerFaceUp[k] != playerFaceUpTarget[k])
                {
                    return;
                }
            }
            previousState = matchPhase;
            matchPhase = afterState;
            return;
        }
        redrawNeeded = true;
        shuffleSprite.register(false);
        // shuffleSoundPlayed limits sound 1 to once per round; startNewHand clears it.
        if (!shuffleSoundPlayed)
        {
            playSound(1);
            shuffleSoundPlayed = true;
        }
    }

    private void startNewHand()
	{
		// With keepPlaying 1 the opponent is refilled to 10000 every round, so it never needs a
		// loan.
		if(keepPlaying == 1)
		{
			opponentChips = 10000;
		}
		playerActionCount = 0;
		preflop = true;
		opponentHandRank = 0;
		playerHandRank = 0;
		resultSound = -1;
		pendingBet = 0;
		pendingDecision = -1;
		pendingRaise = -1;
		hideMarker();
		overlayFlags |= 2;
		commonCount = 0;
		for(int k = 0; k < commonFaceUp.length; k++)
		{
			commonFaceUpTarget[k] = 1;
			commonFaceUp[k] = 0;
		}

		allInFlags[0] = false;
		allInFlags[1] = false;
		// 10 is the larger ante, so below it a side cannot pay. The deal is skipped: a message
		// shows for 1500 in state 0, then afterState 8 follows.
		if((opponentChips < 10 || chips < 10))
		{
			// refillSinceDeal makes loanFlags start from zero only on the first refill since the last
			// completed deal.
			if(!refillSinceDeal)
			{
				loanFlags = 0;
				refillSinceDeal = true;
			}
			// At most opponentLevel loans are given in total. The amount is computed after
			// loanCount is incremented. With opponentLevelsLost 0 and chipsPerLevel 0, the first loan is 100
			// + 50 = 150. The message repeats the formula, so both must change together.
			if(opponentChips < 10 && keepPlaying != 1 && opponentLevel - loanCount > 0)
			{
				loanFlags |= 6;
				loanCount++;
				opponentChips += 100 + (opponentLevelsLost + loanCount) * 50 + chipsPerLevel;
				setMessage(0, (new StringBuffer())
						.append(resourceString(2097242))
						.append("$").append(100 + (opponentLevelsLost + loanCount) * 50 + chipsPerLevel)
						.append(".").toString(), -1);
				drawFlags = 69;
				lastDrawFlags = 0;
				timer = 1500;
				afterState = 8;
				matchPhase = 0;
				return;
			}
			if(chips < 10)
			{
				loanFlags |= 5;
				debtCounter++;
				chips += 300;
				setMessage(0, resourceString(2097256), -1);
				drawFlags = 69;
				lastDrawFlags = 0;
				timer = 1500;
				afterState = 8;
				matchPhase = 0;
				return;
			}
		}
		playerBigBlind = !playerBigBlind;
		// Bit 4 (set together with the refill bits) lets those bits survive exactly one dealt
		// round: they are kept this time, and cleared on the next call.
		if((loanFlags & 4) == 0)
		{
			loanFlags = 0;
		}
		loanFlags &= ~4;
		if(shuffleSoundPlayed)
		{
			shuffleSoundPlayed = false;
		}
		payoutRemaining = 0;
		shownPlayerChips = -1;
		shownOpponentChips = -1;
		potWinners = 0;
		pot = 15;
		targetLevel = opponentLevel;
		// The antes alternate sides. With playerBigBlind true the opponent pays 5 and the player 10;
		// with it false, the reverse. opponentStake and playerStake record each side's stake, and pot =
		// 15 is their sum.
		opponentChips -= playerBigBlind ? 5 : 10;
		opponentStake = playerBigBlind ? 5 : 10;
		chips -= playerBigBlind ? 10 : 5;
		playerStake = playerBigBlind ? 10 : 5;
		cardGap = 7;
		initDeck();
		clearMessages();
        if(cheatMode == 0)
        {
            for(int k = 0; k < 2; k++)
            {
                girlCards[k] = dealCard();
                playerCards[k] = dealCard();
            }

        } else if(cheatMode == 2)
        {
            girlCards[0] = 3;
            girlCards[1] = 5;
            playerCards[0] = 20;
            playerCards[1] = 22;
        } else if(cheatMode == 1)
        {
            girlCards[0] = 20;
            girlCards[1] = 22;
            playerCards[0] = 3;
            playerCards[1] = 5;
        }
		// Net effect: playerBigBlind true gives firstPlayer and currentPlayer 2; false gives 1 for both.
		if(!playerBigBlind)
			firstPlayer = 2;
		else
			firstPlayer = 1;
		if(firstPlayer == 2)
		{
			firstPlayer = 1;
			currentPlayer = 1;
		} else
		{
			firstPlayer = 2;
			currentPlayer = 2;
		}
		swapConfirmed = false;
		fillSlots(1);
		// 69 = 64 + 4 + 1: the money panel, the dealer row, and the level layer.
		drawFlags = 69;
		lastDrawFlags = 0;
		timer = 2500;
		countdown = 150;
		dealDelay = 300;
		dealStep = 0;
		canContinue = false;
		matchPhase = 4;
		afterState = 9;
		refillSinceDeal = false;
		betPlaced = true;
		clearHeld();
	}

    private void updateCardSwap() {
        if (gameMode == 0)
        {
            // In renderHud, 81 = 64 + 16 + 1 draws the money panel, the card row and the level
            // layer. In mode 2, 69 = 64 + 4 + 1 draws the card row, the status header and the
            // level layer.
            drawFlags = 81;
        }
        else
        {
            drawFlags = 69;
        }
        hideMarker();
        if (!swapConfirmed)
        {
            if ((keyState & ~lastKeys) != 0)
            {
                if ((keyState & ~lastKeys & 1048704) != 0)
                {
                    if (selection < 6)
                    {
                        selection++;
                    }                    
                    else
                    {
                        selection = 1;
                    }
                }
                if ((keyState & ~lastKeys & 524320) != 0)
                {
                    if (selection > 1)
                    {
                        selection--;
                    }
                    else
                    {
                        selection = 6;
                    }
                }
                // These two keys jump straight to the confirm entry (6) or from it back to 3.
                if ((keyState & ~lastKeys & 2097664) != 0)
                {
                    selection = 6;
                }
                if ((keyState & ~lastKeys & 262152) != 0 && selection == 6)
                {
                    selection = 3;
                }
            }
            int pressed = 0;
            if ((keyState & ~lastKeys & 4194368) != 0)
            {
                // Selections 1 to 5 toggle playerFaceUpTarget for that slot. A 0 marks the card
                // to be replaced when the player confirms.
                if (selection != 6)
                {
                    int index = selection - 1;
                    if (playerFaceUpTarget[index] == 1)
                    {
                        playerFaceUpTarget[index] = 0;
                    }
                    else
                    {
                        playerFaceUpTarget[index] = 1;
                    }
                    playSound(2);

					countdown = 150;
					matchPhase = 3;
					afterState = 11;                    
                }
                else
                {
                    pressed = 1;
                }
                redrawNeeded = true;
            }
            // Confirming waits 1000 in swapConfirmed before the replacement cards are dealt.
            if (pressed != 0)
            {
                clearMessages();
                hideMarker();
                redrawNeeded = true;
                swapConfirmed = true;
                timer = 1000;
                playSound(7);
            }
            else
            {
				if(gameMode == 2)
	                setMessage(0, resourceString(2097281), -1);
                if (gameMode != 0)
                {                    
                    markerVisible = true;
                }
            }
        }
        if (swapConfirmed && timer == 0)
        {
            redrawNeeded = true;
            hideMarker();
			int count;
            // With gameMode 0 only the first two slots are replaced, even if later ones were
            // toggled.
            if (gameMode == 0)            
                count = 2;            
            else            
                count = 5;
			for (int k = 0; k < count; k++)
			{	
				if (playerFaceUpTarget[k] == 0)
				{
					playerCards[k] = dealCard();
					// Resetting to 1 keeps each replaced slot from being dealt again.
					playerFaceUpTarget[k] = 1;
				}
			}

            currentPlayer = firstPlayer;

			countdown = 150;
			matchPhase = 3;
			afterState = 12;
        }
    }

    private void startPayout()
    {
        clearMessages();
        redrawNeeded = true;
        // Moving the pot into payoutRemaining starts the transfer animation in renderHud. inputDelay
        // keeps a key press from cutting it short for 2000.
        payoutRemaining = pot;
        pot = 0;
        timer = 2500;
        inputDelay = 2000;
        playSound(resultSound);
    }

    private void updateShowdown()
    {
        // The setup runs once per entry. Setting previousState to 14 here makes later frames skip
        // it.
        if (previousState != 14)
        {
            settleRound(false);
            inputDelay = 4000;
            timer = 4000;
            drawFlags = 73;
            previousState = 14;
            fillSlots(2);
            for (int k = 0; k < 5; k++)
            {
                opponentFaceUp[k] = 1;
            }
        }
        // Leaves on a new key or on timeout, but never before inputDelay runs out.
        if (((keyState & ~lastKeys) != 0 || timer <= 0) && inputDelay <= 0)
        {
            clearMessages();
            matchPhase = 15;
            afterState = 6;
            awaitingResult = true;
        }
    }

    private void updateRoundEnd()
    {
        // 1601 = 1024 + 512 + 64 + 1. Bit 1024 is removed below while a round is active.
        drawFlags = 1601;
        if (levelChangeOrBust)
        {
            // Running out of chips ends the game before any result is shown.
            if (chips <= 0)
            {
                drawFlags = 0;
                deleteSavedMatch();
                changeState(3, 14);
                return;
            }
            if (awaitingResult)
            {
                int tie = 0;
                // The kicker scores break the tie only when both hand scores are equal. Otherwise
                // the hand scores alone decide the message.
                if (playerShowdownScore == opponentShowdownScore)
                {
                    if (playerHandValue == opponentHandValue)
                    {
                        tie = 1;
                    }
                    else if (playerHandValue > opponentHandValue)
                    {
                        playerShowdownScore++;
                    }
                    else if (playerHandValue < opponentHandValue)
                    {
                        opponentShowdownScore++;
                    }
                }
                if (tie == 0)
                {
                    if (playerShowdownScore > opponentShowdownScore)
                    {
                        setMessage(0, resourceString(2097243), -1);
                        if (playerShowdownScore < 1000000) {}
                    }
                    else if (playerShowdownScore < opponentShowdownScore)
                    {
                        setMessage(0, resourceString(2097244), -1);
                    }
                    redrawNeeded = true;
                    timer = 2000;
                    inputDelay = 2000;
                    // Clearing awaitingResult makes the result count and show only once per entry.
                    awaitingResult = false;
                }
                else
                {
                    setMessage(0, resourceString(2097301), -1);
                    redrawNeeded = true;
                    timer = 2000;
                    inputDelay = 2000;
                    awaitingResult = false;
                }
            }
            drawFlags &= ~1024;
        }
        else
        {
            // Without an active round, only inputDelay delays leaving.
            timer = 0;
        }
        if (((keyState & ~lastKeys) != 0 || timer <= 0) && inputDelay <= 0)
        {
            redrawNeeded = true;
            payoutRemaining = 0;
            clearMessages();
            clearSlots(1, true);
            clearSlots(2, true);
            if (levelChangeOrBust)
            {
                levelChangeOrBust = false;
                roundSettled = false;
                // targetLevel is opponentLevel as it was when the round was dealt. A rise plays sound
                // 3 if it started at 0, and sound 4 otherwise.
                if (opponentLevel > targetLevel)
                {
                    if (targetLevel == 0)
                    {
                        playSound(3);
                    }
                    else
                    {
                        playSound(4);
                    }
                }
                previousLevel = opponentLevel;
                timer = 900;
                drawFlags = 1;
                matchPhase = 5;
                return;
            }
            saveGame();
            drawFlags = 65;
            dealStep = 0;
            matchPhase = 8;
            lastDrawFlags = 0;
        }
    }

    private void openPauseMenu() {
        stopAllSounds();
        stopAllSounds();
        drawFlags = 1;
        redrawNeeded = true;
        resumePending = true;
        changeState(2, 5);
    }

  /**
   * Handles input on the result screen. A timer of -10 is a marker that starts a fresh 3000 ms
   * wait. Any other value is left to run.
   */
  private void updatePictureView()
  {
    drawFlags |= 0x1000;
    if (timer == -10)
    {
      timer = 3000;
    }
    // keys newly pressed this frame
    if ((keyState & ~lastKeys & 0x400040) != 0 && freePlay)
    {
      // Steps the shown rank down to previousLevel, never below. Clearing keyState, lastKeys and keyHoldTime
      // stops the same press from being handled again in this frame or by key repeat.
      if (opponentLevel > previousLevel)
      {
        opponentLevel--;
        lastDrawFlags = 0;
        queueStart = queueEnd;
        keyState = 0;
        lastKeys = 0;
        keyHoldTime = 0;
        clearMessages();
        return;
      }
      // At previousLevel a further press only shows a notice, and only while the rank is above zero.
      if (opponentLevel > 0)
      {
        timer = 3000;
        setMessage(0, resourceString(2097177), -1);
      }
      return;
    }
    if ((keyState & ~lastKeys & 4) != 0 && freePlay)
    {
      clearMessages();
      // The raise is capped at the opponent's top rank, which is column 13 of its levelData
      // row.
      if (++opponentLevel > (byte) levelData[stageIndex][13])
      {
        opponentLevel = (byte) levelData[stageIndex][13];
      }
    }
    if (freePlay && messageTexts[0] != null && timer == 0)
    {
      clearMessages();
      lastDrawFlags = 0;
      return;
    }
    // In free play this key goes back to stage selection. Otherwise it restores the drawFlags mask
    // and overlayFlags saved when the screen opened.
    if ((keyState & ~lastKeys & 0x10000) != 0)
    {
      flushEvents(true);
      if (freePlay)
      {
        stopAllSounds();
        clearBoard();
        returnToStageSelect();
        drawFlags = 0;
        redrawNeeded = false;
        return;
      }
      drawFlags = savedDrawFlags;
      overlayFlags = savedOverlayFlags;
      if (pictureFromPause)
      {
        matchPhase = 2;
        pictureFromPause = false;
        redrawNeeded = false;
        drawFlags = 0;
        return;
      }
      // Returns to the screen that opened this one and pops the saved state one level.
      matchPhase = previousState;
      previousState = savedPreviousState;
      levelLayerDirty = true;
      if (gameMode == 0)
      {
        timer = savedTimer;
        return;
      }
    }
    else
    {
      flushEvents(true);
    }
  }

  /**
   * Ends the round at once because side folds: side 1 wins when side is 2, and side 2 otherwise. The
   * hand values are set to 0 and 1 before settleRound. Its byFold branch reads them to pick the
   * winner without scoring the hands.
   */
  private void endByFold(int side)
  {
    clearMessages();
    commentLines[0] = "";
    commentLines[1] = "";
    commentLines[2] = "";
    commentLineCount = 0;
    tokenEnd = 0;
    if (side == 2)
    {
      setMessage(0, resourceString(2097241), -1);
      commentLines[0] = new StringBuffer().append(resourceString(2097264)).append(" ").append(resourceString(2097265)).toString();
      opponentHandValue = 0;
      playerHandValue = 1;
      playerShowdownScore = 1;
      opponentShowdownScore = 0;
    }
    else
    {
      setMessage(0, resourceString(2097255), -1);
      commentLines[1] = "";
      commentLines[2] = "";
      commentLines[0] = resourceString(2097266);
      playerShowdownScore = 0;
      opponentShowdownScore = 1;
      opponentHandValue = 1;
      playerHandValue = 0;
    }
    matchPhase = 15;
    // settleRound with byFold true leaves commentLines alone, so the fold message set above is
    // kept.
    settleRound(true);
    clearSlots(3, true);
    commentLineCount = 3;
    timer = 1000;
    resultShown = false;
    roundSettled = true;
    drawFlags = 65;
  }

  /**
   * Pays out the pot, repays loans, and moves the opponent's rank up or down according to its
   * chips. It records the last pot and chip counts first, so the result screen can show the values
   * from before payout.
   */
  private void settleRound(boolean byFold)
  {
    roundSettled = true;
    shownPot = pot;
    shownPlayerChips = chips;
    shownOpponentChips = opponentChips;
    levelChangeOrBust = false;
    int draw = 0;
    int playerWins = 0;
    int opponentWins = 0;
    if (byFold && opponentHandValue == 0 && playerHandValue == 1)
    {
      playerWins = 1;
    }
    else if (byFold && opponentHandValue == 1 && playerHandValue == 0)
    {
      opponentWins = 1;
    }
    else
    {
      evaluateHand(3, false);
      playerShowdownScore = evaluateHand(1, true);
      opponentShowdownScore = evaluateHand(2, true);
      // On equal scores, the hand value decides. Only an exact match on both is a draw.
      if (playerShowdownScore == opponentShowdownScore)
      {
        if (playerHandValue == opponentHandValue)
        {
          draw = 1;
        }
        else if (playerHandValue > opponentHandValue)
        {
          playerShowdownScore++;
        }
        else if (playerHandValue < opponentHandValue)
        {
          opponentShowdownScore++;
        }
      }
      if (draw == 0)
      {
        if (playerShowdownScore > opponentShowdownScore)
        {
          playerWins = 1;
          if (playerShowdownScore < 1000000) {}
        }
        else if (playerShowdownScore < opponentShowdownScore)
        {
          opponentWins = 1;
        }
        timer = 2000;
        inputDelay = 2000;
      }
    }
    if (playerWins != 0 && draw == 0)
    {
      resultText = resourceString(2097298);
      resultColor = 16711680;
      resultOutlineColor = 16777215;
      resultSound = 6;
      opponentStake = 0;
      playerStake = 0;
      chips += pot;
      potWinners = 1;
      afterState = 6;
    }
    else if (opponentWins != 0 && draw == 0)
    {
      opponentStake = 0;
      playerStake = 0;
      resultText = resourceString(2097300);
      resultColor = 16711680;
      resultOutlineColor = 16777215;
      resultSound = 5;
      opponentChips += pot;
      potWinners = 2;
      afterState = 7;
    }
    else if (draw != 0)
    {
      opponentStake = 0;
      playerStake = 0;
      resultText = resourceString(2097301);
      resultColor = 16711680;
      resultOutlineColor = 16777215;
      // A draw splits the pot by integer division, so an odd pot loses one chip. A pot of 25 gives
      // 12 to each side.
      opponentChips += pot / 2;
      chips += pot / 2;
      potWinners = 3;
      afterState = 7;
    }
    // Only runs when a side is out of chips, when a side is over its limit, or when a loan was
    // taken this round.
    if (chips <= 0 || opponentChips <= 0 || chips > 300 || opponentChips > 100 + opponentLevelsLost * 50 + chipsPerLevel || loanFlags != 0)
    {
      // pay back the loans taken during the round
      if ((loanFlags & 2) != 0)
      {
        while (loanCount > 0)
        {
          // Each repayment uses the loan count before it is decremented. That matches the amount
          // placeBet granted after incrementing the count. With opponentLevelsLost and chipsPerLevel at 0, two
          // loans granted 150 then 200, and they are repaid 200 then 150.
          opponentChips -= 100 + (opponentLevelsLost + loanCount) * 50 + chipsPerLevel;
          loanCount--;
        }
      }
      if ((loanFlags & 1) != 0)
      {
        while (debtCounter > 0)
        {
          chips -= 300;
          debtCounter--;
        }
      }
      loanFlags = 0;
      if (chips <= 0)
      {
        levelChangeOrBust = true;
      }
      if (keepPlaying == 0)
      {
        // In keepPlaying 0, each rank lost raises opponentLevelsLost and adds back one rank's worth of chips.
        // This repeats until the chips are no longer negative or the rank reaches 0.
        while (opponentChips < 0)
        {
          if (targetLevel <= 0)
          {
            break;
          }
          targetLevel--;
          levelChangeOrBust = true;
          redrawNeeded = true;
          if (targetLevel <= 0)
          {
            break;
          }
          opponentLevelsLost++;
          opponentChips += 100 + opponentLevelsLost * 50 + chipsPerLevel;
        }
        // Extra chips above the current limit buy ranks back, up to the opponent's top rank. Each
        // step lowers opponentLevelsLost.
        while (opponentChips > 100 + opponentLevelsLost * 50 + chipsPerLevel && targetLevel < levelData[stageIndex][13])
        {
          targetLevel++;
          opponentChips -= 100 + opponentLevelsLost * 50 + chipsPerLevel;
          opponentLevelsLost--;
          if (opponentLevel < levelData[stageIndex][13])
          {
            levelChangeOrBust = true;
            redrawNeeded = true;
          }
        }
      }
    }
    if (!byFold)
    {
      int commentId;
      if ((potWinners & 2) != 0)
      {
        // Picks a random comment: one of 17 ids from 2228262 when potWinners has bit 2 set,
        // otherwise one of 10 from 2228280.
        commentId = 2228262 + Math.abs(random.nextInt()) % 17;
      }
      else
      {
        commentId = 2228280 + Math.abs(random.nextInt()) % 10;
      }
      String comment = resourceString(commentId);
      commentLines[0] = "";
      commentLines[1] = "";
      commentLines[2] = "";
      commentLineCount = 0;
      tokenEnd = 0;
      commentLines[0] = comment;
      System.out.println(comment);
    }
  }

  /**
   * Moves amount from a side's chips into the pot. If the side cannot cover the bet, it takes a
   * loan instead and returns false without betting. The amount is not added to the pot in that
   * case.
   */
  private boolean placeBet(int side, int amount)
  {
    boolean accepted = true;
    if (side == 2)
    {
      if (amount > opponentChips)
      {
        // Outside keepPlaying 1, an opponent with loans whose shown rank would fall to 0 or below
        // ends the match instead of taking another loan.
        if (keepPlaying != 1 && loanCount > 0 && opponentLevel - loanCount <= 0)
        {
          if (gameMode == 0)
          {
            updateBetTotals();
            setMessage(0, resourceString(2097239), -1);
          }
        }
        else
        {
          loanFlags |= 2;
          loanCount++;
          // Each new opponent loan is worth 50 more than the last. The first one is 150 +
          // opponentLevelsLost * 50 + chipsPerLevel.
          opponentChips += 100 + (opponentLevelsLost + loanCount) * 50 + chipsPerLevel;
          setMessage(0, new StringBuffer().append(resourceString(2097242)).append("$").append(100 + (opponentLevelsLost + loanCount) * 50 + chipsPerLevel).append(".")
              .toString(), -1);
          accepted = false;
        }
      }
      else
      {
        pot += amount;
        opponentStake += amount;
        opponentChips -= amount;
      }
    }
    if (side == 1)
    {
      if (amount > chips)
      {
        loanFlags |= 1;
        debtCounter++;
        // Player loans are always a flat 300, matching the 300 repaid per loan in settleRound.
        chips += 300;
        setMessage(0, resourceString(2097256), -1);
        accepted = false;
      }
      else
      {
        pot += amount;
        playerStake += amount;
        chips -= amount;
      }
    }
    if (!betPlaced && accepted)
    {
      lastDrawFlags = 0;
      betPlaced = true;
    }
    if (!accepted)
    {
      redrawNeeded = true;
    }
    return accepted;
  }

  private static String handName(int rank)
  {
    switch (rank)
    {
      case 0:
        return resourceString(2097232);
      case 1:
        return resourceString(2097221);
      case 2:
        return resourceString(2097224);
      case 3:
        return resourceString(2097225);
      case 4:
        return resourceString(2097226);
      case 5:
        return resourceString(2097227);
      case 6:
        return resourceString(2097228);
      case 7:
        return resourceString(2097229);
      case 8:
        return resourceString(2097230);
      case 9:
        return resourceString(2097231);
      default:
        return "";
    }
  }

  private void drawTable()
  {
    if (selection != 6 && gameMode != 0)
    {
      drawSelection();
    }
    // Cards and caption are only redrawn when lastDrawFlags lags drawFlags or redrawNeeded is set. Otherwise
    // only the hint text is drawn.
    if (lastDrawFlags == drawFlags && !redrawNeeded)
    {
      if (!swapConfirmed && gameMode != 0)
      {
        drawButton(8, 4, resourceString(2097207), selection == 6);
      }
    }
    else
    {
      if ((lastDrawFlags != drawFlags || redrawNeeded) && showHud)
      {
        if (gameMode == 2)
        {
          drawStrip(21, (128 - getStripWidth(21)) / 2, 80 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
        }
        else
        {
          drawStrip(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
        }
      }
      if (gameMode == 2)
      {
        drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 80, 5, null);
      }
      else
      {
        drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 73, 2, null);
      }
      if (!swapConfirmed && gameMode != 0)
      {
        drawButton(8, 4, resourceString(2097207), selection == 6);
        return;
      }
    }
  }

  /**
   * Flips opponentLevel between previousLevel and targetLevel every 450 ms, using potWinners as the step
   * counter. At step 6 it stays on targetLevel and sets no new timer. Once potWinners reaches 7
   * the flipping stops.
   */
  private static void advanceRankAnimation()
  {
    if (timer == 0 && potWinners != 7)
    {
      if (opponentLevel == targetLevel)
      {
        opponentLevel = previousLevel;
      }
      else
      {
        opponentLevel = targetLevel;
      }
      if (potWinners == 6)
      {
        opponentLevel = targetLevel;
      }
      else
      {
        timer = 450;
      }
      potWinners++;
      redrawNeeded = true;
    }
  }

  private void drawSelection()
  {
    if (gameMode == 2)
    {
      // Cursor x is 19 * selection + 7, so selection 1 sits at x 26 and each slot is 19 pixels apart.
      setMarker(19 * selection - 6 + 20 - 7, 88, false);
      return;
    }
    setMarker(19 * selection - 6 + 20 - 7, 81, false);
  }

  private static void clearHeld()
  {
    for (int index = 0; index < 5; index++)
    {
      playerHighlight[index] = false;
      opponentHighlight[index] = false;
    }
  }

  private void endBettingRound(int kind)
  {
    matchPhase = 16;
    levelLayerDirty = true;
    if (kind == 1)
    {
      timer = 2200;
      // With all five extra cards out, the result shows after 100 ms instead of 2200.
      if (commonCount == 5)
      {
        timer = 100;
      }
    }
    else if (kind == 2)
    {
      timer = 4000;
    }
    alpha = 148;
  }

  /**
   * The first call deals three extra cards. Each later call adds one, and only once at least three
   * are out. commonCards holds five entries. A nonzero cheatMode deals fixed card codes instead of
   * random ones.
   */
  private void dealExtraCard()
  {
    if (commonCount == 0)
    {
      commonCount = 3;
      if (cheatMode == 0)
      {
        for (int index = 0; index < commonCount; index++)
        {
          commonCards[index] = dealCard();
        }
      }
      else
      {
        commonCards[0] = 2;
        commonCards[1] = 24;
        commonCards[2] = 4;
      }
      preflop = false;
    }
    else
    {
      if (commonCount < 3)
      {
        return;
      }
      commonCount++;
      if (cheatMode == 0)
      {
        commonCards[commonCount - 1] = dealCard();
      }
      else if (commonCount == 5)
      {
        commonCards[commonCount - 1] = 6;
      }
      else
      {
        commonCards[commonCount - 1] = 26;
      }
    }
    drawFlags |= 1;
    playerActionCount = 0;
  }

  private void startDeal()
  {
    hideMarker();
    cardGap = 7;
    clearMessages();
    clearSlots(3, true);
    targetLevel = opponentLevel;
    playerCardCount = 0;
    playerHandValue = 0;
    for (int index = 0; index < 5; index++)
    {
      // Only the first five frame slots get a target. updateDeal waits for all five to reach it
      // before moving on.
      playerFaceUpTarget[index] = 1;
    }
    initDeck();
    drawFlags = 21;
    lastDrawFlags = 0;
    countdown = 150;
    dealDelay = 200;
    dealStep = 0;
    matchPhase = 4;
    afterState = 11;
    selection = 1;
    timer = 0;
    betPlaced = false;
    bustedPlayer = false;
    betDoubled = false;
    swapConfirmed = false;
  }

  /**
   * Deals one card per 200 ms of frameDelta, and only while timer is 0. After five cards it
   * switches to afterState once every card animation has reached its target.
   */
  private void updateDeal()
  {
    lastDrawFlags = 0;
    if (timer == 0)
    {
      stopAllSounds();
      clearMessages();
      if (dealDelay == 200)
      {
        redrawNeeded = true;
      }
      if (dealDelay <= 0)
      {
        if (dealStep < 5)
        {
          playerCardCount++;
          playerCards[dealStep] = dealCard();
          dealStep++;
          dealDelay = 200;
          lastDrawFlags = 0;
        }
      }
      else
      {
        dealDelay -= frameDelta;
      }
      if (animating)
      {
        redrawNeeded = true;
        animating = false;
      }
      // wait until every card has finished its animation
      for (int index = 0; index < 5; index++)
      {
        if (playerFaceUp[index] != playerFaceUpTarget[index])
        {
          return;
        }
      }
      previousState = matchPhase;
      matchPhase = afterState;
      return;
    }
    shuffleSprite.register(false);
  }

  /**
   * Scores the hand into playerHandValue, pays any win from paytable, and empties the pot.
   */
  private void settleDrawHand()
  {
    swapConfirmed = false;
    int[] cards = playerCards;
    int flush = 0;
    int straight = 1;
    int fiveKind = 0;
    int fourKind = 0;
    int threeKind = 0;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    lowestRank = 100;
    highestRank = 0;
    for (int index = 0; index < 13; index++)
    {
      rankCounts[index] = 0;
    }
    for (int index = 0; index < 4; index++)
    {
      suitCounts[index] = 0;
    }
    for (int index = 0; index < 5; index++)
    {
      int rank = rankOf(cards[index]);
      int suit = suitOf(cards[index]);
      rankCounts[rank]++;
      // Wild cards are left out of the suit counts and out of the lowest and highest ranks.
      if (rank > 0)
      {
        suitCounts[suit]++;
        if (rank < lowestRank)
        {
          lowestRank = (byte) rank;
        }
        if (rank > highestRank)
        {
          highestRank = (byte) rank;
        }
      }
    }
    int lastRank = -1;
    // cards of rank 0 are wild and fill gaps or matches
    byte wildCount = rankCounts[0];
    int gaps = 0;
    for (int rank = 1; rank < 13; rank++)
    {
      switch (rankCounts[rank])
      {
        case 1:
          if (lastRank == -1 && straight != 0)
          {
            lastRank = rank;
            break;
          }
          if (rank == lastRank + 1)
          {
            lastRank = rank;
            break;
          }
          // A gap in the ranks is allowed while the total gaps can be filled by wild cards.
          if ((gaps += rank - (lastRank + 1)) > wildCount)
          {
            straight = 0;
            break;
          }
          lastRank = rank;
          break;
        case 2:
          straight = 0;
          pairRanks[pairCount] = rank;
          pairCount++;
          break;
        case 3:
          straight = 0;
          threeKind = 1;
          break;
        case 4:
          straight = 0;
          fourKind = 1;
          break;
        default:
          break;
      }
    }
    for (int suit = 0; suit < 4; suit++)
    {
      // A flush counts the wild cards toward the single suit.
      if (suitCounts[suit] == 5 || suitCounts[suit] + wildCount == 5)
      {
        flush = 1;
      }
    }
    if (wildCount > 0)
    {
      int matchSize = 1;
      if (fourKind != 0)
      {
        matchSize = 4;
      }
      else if (threeKind != 0)
      {
        matchSize = 3;
      }
      else if (pairCount > 0)
      {
        matchSize = 2;
      }
      // Wild cards join the largest matching group. For example, two pairs plus one wild make
      // three of a kind. One pair is then taken off, leaving pairCount 1, so the hand scores
      // 6000000.
      switch (matchSize + wildCount)
      {
        case 3:
          threeKind = 1;
          if (pairCount > 0)
          {
            pairCount--;
          }
          break;
        case 4:
          fourKind = 1;
          break;
        case 5:
          fiveKind = 1;
          break;
        default:
          break;
      }
    }
    // Higher value means a better hand. A single pair scores 0 and wins nothing.
    playerHandValue = straight != 0 && flush != 0 && highestRank == 12 && wildCount == 0 ? 9000000
        : wildCount == 4 ? 8750000
        : straight != 0 && flush != 0 && (highestRank == 12 || lowestRank == 8) ? 8500000
        : fiveKind != 0 ? 8250000
        : straight != 0 && flush != 0 ? 8000000
        : fourKind != 0 ? 7000000
        : threeKind != 0 && pairCount == 1 ? 6000000
        : flush != 0 ? 5000000 : straight != 0 ? 4000000 : threeKind != 0 ? 3000000 : pairCount == 2 ? 2000000 : 0;
    if (cheatMode == 1)
    {
      playerHandValue = 9000000;
    }
    else if (cheatMode == 2)
    {
      playerHandValue = 0;
    }
    int payoutRow = 0;
    switch (playerHandValue)
    {
      case 2000000:
        payoutRow = 11;
        break;
      case 3000000:
        payoutRow = 10;
        break;
      case 4000000:
        payoutRow = 9;
        break;
      case 5000000:
        payoutRow = 8;
        break;
      case 6000000:
        payoutRow = 7;
        break;
      case 7000000:
        payoutRow = 6;
        break;
      case 8000000:
        payoutRow = 5;
        break;
      case 8250000:
        payoutRow = 4;
        break;
      case 8500000:
        payoutRow = 3;
        break;
      case 8750000:
        payoutRow = 2;
        break;
      case 9000000:
        payoutRow = 1;
        break;
      default:
        break;
    }
    clearMessages();
    if (payoutRow > 0)
    {
      // The payout column is the index of the pot in paytableBets, or column 0 if the pot matches no
      // level. A hand scoring 5000000 with a pot of 25 uses paytable[7][1] = 4, so it wins 100.
      int betIndex = 0;
      for (int index = 0; index < paytableBets.length; index++)
      {
        if (pot == paytableBets[index])
        {
          betIndex = index;
          break;
        }
      }
      int winnings = paytable[payoutRow - 1][betIndex] * pot;
      setMessage(0, new StringBuffer().append(resourceString(2097280)).append("$").append(winnings).append(".").toString(), -2);
      chips += winnings;
    }
    pot = 0;
    String handText;
    switch (playerHandValue)
    {
      case 0:
        handText = resourceString(2097232);
        break;
      case 1000000:
        handText = resourceString(2097231);
        break;
      case 2000000:
        handText = resourceString(2097230);
        break;
      case 3000000:
        handText = resourceString(2097229);
        break;
      case 4000000:
        handText = resourceString(2097228);
        break;
      case 5000000:
        handText = resourceString(2097227);
        break;
      case 6000000:
        handText = resourceString(2097226);
        break;
      case 7000000:
        handText = resourceString(2097225);
        break;
      case 8000000:
        handText = resourceString(2097224);
        break;
      case 8250000:
        handText = resourceString(2097223);
        break;
      case 8500000:
      case 9000000:
        handText = resourceString(2097221);
        break;
      case 8750000:
        handText = resourceString(2097222);
        break;
      default:
        handText = "";
        break;
    }
    setMessage(1, handText, 105);
    drawFlags = 21;
    redrawNeeded = true;
    fillSlots(1);
    roundSettled = false;
    matchPhase = 13;
    timer = 3000;
    inputDelay = 500;
  }

    private void updateBetMenu(int code) {
        markerVisible = true;
        // betOptionCount is the number of bet options open: 3 from 50 chips, 2 from 25, else 1. With
        // gameMode 0 it keeps its last value.
        if (gameMode == 1) {
            if (chips >= 50)
                betOptionCount = 3;
            else if (chips >= 25)
                betOptionCount = 2;
            else
                betOptionCount = 1;
        } else if (gameMode == 2) {
            if (chips >= 50)
                betOptionCount = 3;
            else if (chips >= 25)
                betOptionCount = 2;
            else
                betOptionCount = 1;
        }
        // The clamp keeps a selection from an earlier, richer round within the options still open.
        if (selection > betOptionCount)
            selection = betOptionCount;
        // keyState & ~lastKeys keeps only keys that went down since the last frame, so holding a
        // key moves the selection once.
        if ((keyState & ~lastKeys) != 0) {
            boolean betChosen = false;
            // Moving back from option 1 wraps round to the highest open option.
            if ((keyState & ~lastKeys & 0x80020) != 0)
                if (selection == 1)
                    selection = betOptionCount;
                else
                    selection--;
            if ((keyState & ~lastKeys & 0x100080) != 0)
                if (selection == betOptionCount)
                    selection = 1;
                else
                    selection++;
            if ((keyState & ~lastKeys & 0x400040) != 0)
                betChosen = true;
            if (betChosen) {
                playSound(7);
                switch (selection) {
                    case 1: // '\001'
                        chips -= 10;
                        pot = 10;
                        break;

                    case 2: // '\002'
                        if (gameMode == 1) {
                            if (chips >= 25) {
                                chips -= 25;
                                pot = 25;
                            } else {
                                betChosen = false;
                            }
                            break;
                        }
                        if (gameMode == 2) {
                            if (chips >= 25) {
                                chips -= 25;
                                pot = 25;
                            } else {
                                betChosen = false;
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (gameMode == 1) {
                            if (chips >= 50) {
                                chips -= 50;
                                pot = 50;
                            } else {
                                betChosen = false;
                            }
                            break;
                        }
                        if (gameMode == 2) {
                            if (chips >= 50) {
                                chips -= 50;
                                pot = 50;
                            } else {
                                betChosen = false;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
            // lastDrawFlags = 0 makes it differ from drawFlags, so the draw methods repaint once on
            // the next frame.
            if (betChosen) {
                lastBetOption = selection;
                matchPhase = 10;
                redrawNeeded = true;
                drawFlags &= ~8;
                lastDrawFlags = 0;
                return;
            }
            // With no change pending, bit 0 of drawFlags is cleared so the screen is not redrawn
            // again.
            if (!redrawNeeded) {
                drawFlags &= ~1;
                return;
            }
        } else if (!redrawNeeded) {
            drawFlags &= ~1;
        }
    }

    private void startBlackjackDeal() {
        hideMarker();
        clearMessages();
        clearSlots(3, true);
        targetLevel = opponentLevel;
        opponentCardCount = 0;
        playerCardCount = 0;
        opponentHandValue = 0;
        playerHandValue = 0;
        // The first two playerCards cards are shown face up. Only girlCards[1] is face up;
        // girlCards[0] stays hidden until a blackjack check or a stand reveals it.
        playerFaceUpTarget[0] = 1;
        playerFaceUpTarget[1] = 1;
        opponentFaceUpTarget[0] = 0;
        opponentFaceUpTarget[1] = 1;
        // Below 20 cards the deck is rebuilt, and timer 2500 holds the deal so the message can be
        // read.
        if (deckSize < 20) {
            initDeck();
            setMessage(0, resourceString(2097268), -1);
            timer = 2500;
        } else {
            timer = 0;
        }
        drawFlags = 53;
        lastDrawFlags = 0;
        countdown = 150;
        dealDelay = 300;
        dealStep = 0;
        matchPhase = 4;
        afterState = 11;
        betPlaced = false;
        bustedPlayer = false;
        betDoubled = false;
        shuffleSoundPlayed = false;
    }

    private void adjustCardGap() {
        // At six or more cards in either hand the offset switches from 2 to -4.
        if (Math.max(opponentCardCount, playerCardCount) > 5) {
            cardGap = -4;
            return;
        } else {
            cardGap = 2;
            return;
        }
    }

    private void checkBlackjack() {
        drawFlags = 101;
        // countHidden true counts the face-down card as well, so a hidden 21 is still caught.
        opponentHandValue = handTotal(girlCards, opponentFaceUp, opponentCardCount, true);
        playerHandValue = handTotal(playerCards, playerFaceUp, playerCardCount, false);
        setMessage(0, resourceString(2097278) + "|" + playerHandValue + "." + resourceString(2097279), -1);
        // Both at 21 return the bet unchanged. 21 in playerCards alone wins, and 21 in girlCards
        // alone loses and reveals its hidden card.
        if (playerHandValue == 21) {
            redrawNeeded = true;
            if (opponentHandValue == 21) {
                chips += pot;
                pot = 0;
                clearMessages();
                setMessage(0, resourceString(2097273), 75);
                setMessage(1, resourceString(2097272), 97);
                setMessage(2, resourceString(2097274), -1);
                opponentFaceUpTarget[0] = 1;
                drawFlags = 53;
                countdown = 150;
                matchPhase = 3;
                afterState = 7;
                resultText = resourceString(2097301);
                resultColor = 0xff0000;
                resultOutlineColor = 0xffffff;
                enterWaitState();
                return;
            }
            enterWinState(2097272, -1);
            return;
        }
        if (opponentHandValue == 21) {
            opponentFaceUpTarget[0] = 1;
            enterLoseState(2097273, -1);
            countdown = 150;
            matchPhase = 3;
            afterState = 7;
            return;
        }
        opponentHandValue = handTotal(girlCards, opponentFaceUp, opponentCardCount, true);
        matchPhase = 12;
        selection = 2;
    }

    private void handleDecision() {
        boolean confirmed = false;
        boolean keyed = false;
        drawFlags = 101;
        markerVisible = true;
        if (previousState == 3) {
            redrawNeeded = true;
            previousState = 0;
            if ((playerHandValue = handTotal(playerCards, playerFaceUp, playerCardCount, false)) == 21) {
                confirmed = true;
                selection = 3;
            } else if (playerHandValue > 21) {
                enterLoseState(2097270, -1);
                hideMarker();
            } else if (betDoubled) {
                confirmed = true;
                selection = 3;
            }
        } else if (previousState == 0 && betDoubled) {
            confirmed = true;
            selection = 2;
        }
        // the first option is only offered while it can still be afforded
        int minOption = 1;
        // Option 1 (double) stays selectable only with at most two cards and enough chips to match
        // the bet, the same test drawHands uses to show it.
        if (playerCardCount > 2 || chips < pot) {
            minOption = 2;
            if (selection == 1)
                selection = 2;
        }
        // After a double, betDoubled is set. Then previousState 0 forces exactly one draw, and
        // previousState 3 forces standing, so a doubled hand takes one card and no key is read.
        if ((keyState & ~lastKeys) != 0 && !confirmed) {
            keyed = true;
            if ((keyState & ~lastKeys & 0x80020) != 0)
                if (selection == minOption)
                    selection = 3;
                else
                    selection--;
            if ((keyState & ~lastKeys & 0x100080) != 0)
                if (selection == 3)
                    selection = (byte) minOption;
                else
                    selection++;
            if ((keyState & ~lastKeys & 0x400040) != 0) {
                confirmed = true;
                redrawNeeded = true;
            }
        }
        if (confirmed) {
            hideMarker();
            if (keyed)
                playSound(7);
            switch (selection) {
                case 1: // '\001'
                    if (chips >= pot) {
                        chips -= pot;
                        // The matching stake was taken from chips just above. Example: pot 25,
                        // chips 100 become chips 75, pot 50.
                        pot <<= 1;
                        betDoubled = true;
                        setMessage(0, resourceString(2097269), -1);
                        timer = 2000;
                        matchPhase = 0;
                        afterState = 12;
                        return;
                    }
                    break;

                case 2: // '\002'
                    // Hands hold 11 slots, so drawing stops at 11 cards.
                    if (playerCardCount < 11 && playerHandValue <= 21) {
                        if (cheatMode == 1)
                            playerCards[playerCardCount] = 6;
                        else
                            playerCards[playerCardCount] = dealCard();
                        playerFaceUpTarget[playerCardCount] = 1;
                        playerCardCount++;
                        adjustCardGap();
                        if ((playerHandValue = handTotal(playerCards, playerFaceUp, playerCardCount, true)) < 21 && !betDoubled)
                            setMessage(0, resourceString(2097278) + "|" + playerHandValue + "." + resourceString(2097279), -1);
                        levelLayerDirty = true;
                        countdown = 150;
                        matchPhase = 3;
                        afterState = 12;
                        return;
                    }
                    break;

                case 3: // '\003'
                    setMessage(0, resourceString(2097275), -1);
                    drawFlags = 53;
                    timer = 2000;
                    countdown = 150;
                    opponentFaceUpTarget[0] = 1;
                    animating = true;
                    levelLayerDirty = true;
                    matchPhase = 3;
                    afterState = 13;
                    break;

                default:
                    break;
            }
            return;
        }
        if (!redrawNeeded)
            drawFlags &= ~1;
    }

    private void updateDealerTurn() {
        if (timer > 0)
            return;
        clearMessages();
        // girlCards draws while its full total, hidden card included, is below 17. Over 21 settles
        // as a win for the playerCards hand. 17 to 21 moves on to state 14.
        if ((opponentHandValue = handTotal(girlCards, opponentFaceUp, opponentCardCount, true)) < 17) {
            girlCards[opponentCardCount] = dealCard();
            opponentFaceUpTarget[opponentCardCount] = 1;
            opponentCardCount++;
            adjustCardGap();
            countdown = 150;
            savedTimer = 1000;
            matchPhase = 3;
            afterState = 13;
        } else if (opponentHandValue > 21) {
            redrawNeeded = true;
            enterWinState(2097271, -1);
        } else {
            matchPhase = 14;
        }
    }

    private void compareTotals() {
        opponentHandValue = handTotal(girlCards, opponentFaceUp, opponentCardCount, false);
        // A higher playerCards total wins, a lower one loses, and a tie hands the bet back into
        // chips.
        if ((playerHandValue = handTotal(playerCards, playerFaceUp, playerCardCount, false)) > opponentHandValue) {
            enterWinState(2097277, -1);
        } else if (playerHandValue < opponentHandValue) {
            enterLoseState(2097276, -1);
        } else {
            drawFlags = 53;
            chips += pot;
            pot = 0;
            setMessage(0, resourceString(2097274), -1);
            inputDelay = 1000;
            timer = 10000;
            matchPhase = 7;
            resultText = resourceString(2097301);
            resultColor = 0xff0000;
            resultOutlineColor = 0xffffff;
            enterWaitState();
        }
        lastDrawFlags = 0;
        redrawNeeded = true;
    }

    private void advanceWhenSettled() {
        if (timer > 0) {
            animating = true;
            return;
        }
        if (animating) {
            clearMessages();
            redrawNeeded = true;
            animating = false;
            levelLayerDirty = true;
        }
        lastDrawFlags = 0;
        int i = 0;
        // Any dealt card whose shown face differs from its expected value keeps the current state
        // for another frame.
        for (; i < playerCardCount; i++)
            if (playerFaceUp[i] != playerFaceUpTarget[i])
                return;

        for (i = 0; i < opponentCardCount; i++)
            if (opponentFaceUp[i] != opponentFaceUpTarget[i])
                return;

        // previousState records the state just left, which handleDecision and handleRoundInput
        // test to see what came before.
        previousState = matchPhase;
        matchPhase = afterState;
        // A delay staged in savedTimer starts only once all cards have settled, and is cleared so
        // it is used once.
        timer = savedTimer;
        levelLayerDirty = true;
        savedTimer = 0;
    }

    /**
     * Every round end passes through here: state 7 with a 1000 ms pause before input is read.
     */
    private static void enterWaitState() {
        timer = 1000;
        resultShown = false;
        matchPhase = 7;
    }

    private void handleRoundInput() {
        // resultShown latches so the result is shown and its sound played only once per round.
        // enterWaitState clears it again.
        if (!resultShown && ((keyState & ~lastKeys) != 0 || timer <= 0)) {
            playSound(resultSound);
            redrawNeeded = true;
            clearMessages();
            drawFlags = 1;
            drawLevel();
            inputDelay = 1000;
            timer = 2000;
            resultShown = true;
        }
        if (resultShown && drawFlags != 0) {
            drawResultText();
            drawFlags = 0;
        }
        if (previousState == 3) {
            previousState = matchPhase;
            timer = 2000;
        }
        if (inputDelay <= 0 && timer == 0)
            setMessage(2, resourceString(2097267), 105);
        // Without a fresh key press after the pause, the round stays here.
        if ((keyState & ~lastKeys) != 0 && timer == 0 && inputDelay <= 0) {
            clearMessages();
            queueStart = queueEnd;
            keyState = 0;
            lastKeys = 0;
            keyHoldTime = 0;
            // Example: chips 800, chipsPerLevel 100, levelData[stageIndex][13] 8, opponentLevel 5. Then
            // 500 / 100 = 5 beats 8 - 5 = 3, so the jump is taken and targetLevel becomes 8 - 5 = 3.
            if (keepPlaying == 0 && (chips - 300) / chipsPerLevel > levelData[stageIndex][13] - opponentLevel && opponentLevel > 0) {
                targetLevel = (byte) (levelData[stageIndex][13] - (chips - 300) / chipsPerLevel);
                previousLevel = opponentLevel;
                timer = 900;
                potWinners = 0;
                // targetLevel never goes below 0.
                if (targetLevel < 0)
                    targetLevel = 0;
                redrawNeeded = true;
                levelChangeOrBust = false;
                playSound(4);
                roundSettled = false;
                drawFlags = 1;
                matchPhase = 5;
                afterState = 8;
                return;
            }
            saveGame();
            // Below the smallest bet of $10 no round can be played, so the game leaves this scene.
            if (chips < 10) {
                deleteSavedMatch();
                changeState(3, 14);
                return;
            }
            matchPhase = 8;
        }
    }

    private void updateRankChange() {
        advanceRankAnimation();
        advanceRankAnimation();
        if ((keyState & ~lastKeys & 0x408040) != 0) {
            if (opponentLevel != targetLevel)
                redrawNeeded = true;
            potWinners = 0;
            opponentLevel = targetLevel;
            queueStart = queueEnd;
            keyState = 0;
            lastKeys = 0;
            keyHoldTime = 0;
            // opponentLevel 0 ends play and leaves for scene 16 instead of starting another round.
            if (opponentLevel == 0) {
                playSound(3);
                deleteSavedMatch();
                recordStageWin();
                drawFlags = 1;
                lastDrawFlags = 0;
                changeState(3, 16);
                return;
            }
            saveGame();
            matchPhase = afterState;
        }
    }

    private void drawBetOptions() {
        if (lastDrawFlags != drawFlags || lastSelection != selection) {
            // Selection must be in 1..3 before the three options are drawn.
            if (selection < 1 || selection > 3)
                selection = 1;
            drawButton(3, 3, "$10", selection == 1);
            // $25 and $50 are drawn only when affordable, matching the betOptionCount limits in
            // updateBetMenu.
            if (gameMode == 1) {
                if (chips >= 25)
                    drawButton(4, 4, "$25", selection == 2);
                if (chips >= 50)
                    drawButton(5, 5, "$50", selection == 3);
            } else if (gameMode == 2) {
                if (chips >= 25)
                    drawButton(4, 4, "$25", selection == 2);
                if (chips >= 50)
                    drawButton(5, 5, "$50", selection == 3);
            }
            lastSelection = selection;
        }
    }

    private void drawHands() {
        if (lastDrawFlags != drawFlags || lastSelection != selection) {
            // The first option is hidden under the same rule that keeps it from being selected in
            // handleDecision.
            if (playerCardCount <= 2 && chips >= pot)
                drawButton(0, 3, resourceString(2097204), selection == 1);
            drawButton(1, 4, resourceString(2097205), selection == 2);
            drawButton(2, 5, resourceString(2097206), selection == 3);
            drawBars(21, 21);
            drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 86, playerCardCount, null);
            drawSlots(girlCards, opponentFaceUp, opponentFaceUpTarget, 66, opponentCardCount, null);
            lastSelection = selection;
        }
    }

    private void drawStatus() {
        if (!showHud)
            return;
        String target = "---";
        if (opponentLevel > 0)
            target = String.valueOf(300 + (levelData[stageIndex][13] - opponentLevel + 1) * chipsPerLevel);
        String chipsText = resourceString(2097208) + ":    $" + chips;
        String betText = resourceString(2097210) + ":    $" + pot;
        String targetValue = String.valueOf(target);
        String targetLabel = resourceString(2097190) + ":";
        setSpacing(0, 1, 8);
        measureWidth(chipsText);
        int labelWidth = measureWidth(targetLabel);
        int valueWidth = measureWidth(targetValue);
        measureWidth(betText);
        drawCounterStrips(10, 10);
        drawString(chipsText, 2, 0, 0);
        drawString(betText, 2, 11, 0);
        // Right-aligned on the 128-pixel-wide screen with a 3-pixel margin.
        drawString(targetLabel, 128 - labelWidth - 2 - 1, 0, 0);
        drawString("$" + target, 128 - valueWidth - measureWidth("$") - 2 - 1, 11, 0);
        graphics.setClip(0, 0, 128, 128);
        resetSpacing();
    }

    private void drawTotals() {
        if (lastDrawFlags == drawFlags) return;

        String playerLabel = resourceString(2097208);
        int playerLabelWidth = measureWidth(playerLabel);

        int step = FrameData.getPartWidth(35, 24) * 3;

        drawStrip(10, 128 - step * 7 / 3, 86 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawStrip(10, 128 - step * 7 / 3, 66 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawStrip(10, 128 - step, 95 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawStrip(10, 128 - step, 75 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);

        int statusWidth = measureWidth(opponentLabel);
        drawString(playerLabel, 128 - playerLabelWidth - 1, 86, 0);
        drawString(opponentLabel, 128 - statusWidth - 1, 66, 0);
        graphics.setClip(0, 0, 128, 128);

        int opponentTotal = handTotal(girlCards, opponentFaceUp, opponentCardCount, false);
        String opponentTotalText = String.valueOf(opponentTotal);
        drawString(opponentTotalText, 127 - measureWidth(opponentTotalText), 75, 0);

        int playerTotal = handTotal(playerCards, playerFaceUp, playerCardCount, false);
        String playerTotalText = String.valueOf(playerTotal);
        drawString(playerTotalText, 127 - measureWidth(playerTotalText), 95, 0);
    }

    private void updateBlackjackDeal() {
        lastDrawFlags = 0;
        if (timer == 0) {
            stopAllSounds();
            clearMessages();
            if (dealDelay == 300)
                redrawNeeded = true;
            // dealDelay holds the delay in ms between cards and drops by frameDelta each frame; each
            // card resets it to 300.
            if (dealDelay <= 0) {
                if (dealStep < 4) {
                    // even steps deal to the player's hand, odd steps to the opponent's
                    if ((dealStep & 1) == 0) {
                        // The count rises before the card is stored, so the new slot index is the
                        // old count.
                        playerCardCount++;
                        if (cheatMode == 1) {
                            if ((dealStep >> 1) == 0)
                                playerCards[dealStep >> 1] = 4;
                            else if ((dealStep >> 1) == 1)
                                playerCards[dealStep >> 1] = 5;
                        } else {
                            playerCards[dealStep >> 1] = dealCard();
                        }
                    } else {
                        opponentCardCount++;
                        if (cheatMode == 1) {
                            if ((dealStep - 1 >> 1) == 0)
                                girlCards[dealStep - 1 >> 1] = 2;
                            else if ((dealStep - 1 >> 1) == 1)
                                girlCards[dealStep - 1 >> 1] = 3;
                        } else {
                            girlCards[dealStep - 1 >> 1] = dealCard();
                        }
                    }
                    dealStep++;
                    dealDelay = 300;
                    lastDrawFlags = 0;
                }
            } else {
                dealDelay -= frameDelta;
            }
            if (animating) {
                redrawNeeded = true;
                animating = false;
            }
            byte cardIndex = 0;
            // The state moves on only after the first two cards of both hands show the face that
            // the expected arrays ask for.
            do {
                if (cardIndex >= 2)
                    break;
                if (playerFaceUp[cardIndex] != playerFaceUpTarget[cardIndex])
                    return;
                cardIndex++;
            } while (true);
            cardIndex = 0;
            do {
                if (cardIndex >= 2)
                    break;
                if (opponentFaceUp[cardIndex] != opponentFaceUpTarget[cardIndex])
                    return;
                cardIndex++;
            } while (true);
            previousState = matchPhase;
            matchPhase = afterState;
            return;
        } else {
            shuffleSprite.register(false);
        }
        if (!shuffleSoundPlayed) {
            playSound(1);
            shuffleSoundPlayed = true;
        }
    }

    private void drawTableIfChanged() {
        if (lastDrawFlags != drawFlags) {
            drawBars(21, 21);
            drawSlots(playerCards, playerFaceUp, playerFaceUpTarget, 86, playerCardCount, null);
            drawSlots(girlCards, opponentFaceUp, opponentFaceUpTarget, 66, opponentCardCount, null);
        }
    }

    // Counts the hand; aces count 11 while that keeps the total at 21 or below, else 1.
    private int handTotal(int[] cards, int[] visible, int count, boolean countHidden) {
        int aces = 0;
        int total = 0;
        for (int l = 0; l < count; l++) {
            if (visible[l] == 1 || countHidden) {
                int rank;
                if ((rank = rankOf(cards[l])) == 12)
                    aces++;
                else if (rank < 8)
                    total += rank + 2;
                else
                    total += 10;
            }
        }
        if (aces > 0)
            if (total + 11 > 21)
                total += aces;
            else if (total + 11 + (aces - 1) > 21)
                total += aces;
            else
                total += 11 + (aces - 1);
        return total;
    }

    private void enterLoseState(int msgId, int sound) {
        drawFlags = 53;
        clearMessages();
        if (msgId != -1)
            setMessage(0, resourceString(msgId), -1);
        // The stake was already taken from chips when the bet was placed, so zeroing it forfeits
        // it.
        pot = 0;
        resultSound = 5;
        resultText = resourceString(2097300);
        resultColor = 0xff0000;
        resultOutlineColor = 0xffffff;
        enterWaitState();
    }

    private void enterWinState(int msgId, int sound) {
        drawFlags = 53;
        clearMessages();
        if (msgId != -1)
            setMessage(0, resourceString(msgId), -1);
        // The stake comes back doubled: pot 25 adds 50 to chips.
        chips += pot << 1;
        pot = 0;
        resultSound = 6;
        resultText = resourceString(2097298);
        resultColor = 0xff0000;
        resultOutlineColor = 0xffffff;
        enterWaitState();
    }

    private static void configureBetUnit() {
        // Example: gameMode 1 with levelData[stageIndex][18] = 3 gives extraStars = 2 and chipsPerLevel = 50 + 2 * 25
        // = 100.
        int extraStars = levelData[stageIndex][18] - 1;
        switch (gameMode) {
            case 0: // '\0'
                chipsPerLevel = extraStars * 50;
                break;

            case 1: // '\001'
                chipsPerLevel = 50 + extraStars * 25;
                break;

            case 2: // '\002'
                chipsPerLevel = 100 + extraStars * 50;
                break;

            default:
                break;
        }
        bestScoreBeaten = false;
        nextStageJustUnlocked = false;
        blackjackJustUnlocked = false;
        drawPokerJustUnlocked = false;
        savedMenuCursor = -1;
    }

    /**
     * Writes the int low byte first. Example: 0x12345678 gives 78 56 34 12. >>> 24 keeps the top
     * byte free of sign bits.
     */
    private static void writeLeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xff);
        stream.write(value >> 8 & 0xff);
        stream.write(value >> 16 & 0xff);
        stream.write(value >>> 24);
    }

    private void saveStageProgress() {
        // stageProgress[8] keeps the lowest opponentLevel, and is stored only while this level's
        // own slot is 0.
        if (stageProgress[stageIndex] == 0 && opponentLevel < stageProgress[8]) {
            stageProgress[8] = opponentLevel;
            writeRecord(3, stageProgress, 9);
        }
    }

    private void saveGame() {
        if (quickPlay) {
            return;
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(gameMode);
            switch (gameMode) {
                case 0:
                    bytes.write(stageIndex);
                    bytes.write(opponentLevel);
                    bytes.write(firstPlayer);
                    bytes.write(keepPlaying);
                    bytes.write(opponentLevelsLost);
                    writeLeInt(bytes, opponentChips);
                    writeLeInt(bytes, chips);
                    break;
                case 1:
                case 2:
                    bytes.write(stageIndex);
                    bytes.write(opponentLevel);
                    bytes.write(keepPlaying);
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
        sceneStep = 2;
        clearMessages();
        hideMarker();
    }

    private void cleanup() {
        stopAllSounds();
        stopAllSounds();
        clearBoard();
        if (shuffleSprite != null) {
            shuffleSprite.release();
            shuffleSprite = null;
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
        if (index <= 5 && loadingCardsShown != index) {
            if (loadingCardsShown == -2) {
                loadingCardsShown = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawRect(32, 54, 63, 20);
                drawCentered(resourceString(2097153), 64, 79, 0);
            }
            if (loadingCardsShown == -1 || index == 0 || index == -2) {
                if (index != -2) {
                    for (int i = 0; i < 5; i++) {
                        this.loadingCards[i] = (byte)(Math.abs(random.nextInt()) %
                            52);
                    }
                } else {
                    index = 3;
                }
                loadingCardsShown = 0;
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, 128, 128);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawRect(32, 54, 63, 20);
                drawCentered(resourceString(2097153), 64, 79, 0);
            }
            while (loadingCardsShown < index) {
                drawCard(this.loadingCards[loadingCardsShown],
                    34 + (loadingCardsShown * 12), 56, false);
                loadingCardsShown++;
            }
        }
    }

    private void loadStageGraphics(int stage, int bitmask) {
        if ((bitmask & 0x01) != 0) {
            if (portraitSprite == null) {
                markResourceUsed(levelData[stage][1]);
                markResourceUsed(levelData[stage][2]);
                reloadResources();
            }
        }

        if ((bitmask & 0x02) != 0) {
            if (portraitSprite == null) {
                portraitSprite = new AnimatedSprite(levelData[stage][1],
                                         levelData[stage][2]);
            }
            portraitSprite.looping = true;
            portraitSprite.setOffset(levelData[stage][4] + this.offsetsX[stage],
                            levelData[stage][5] + this.offsetsY[stage]);
        }

        if ((bitmask & 0x04) != 0) {
            markResourceUsed(levelData[stage][0]);
            reloadResources();
        }
    }

    private void showGameOver() {
        drawFlags = 0;
        redrawNeeded = true;
        changeState(3, 15);
        drawLevel();
        String message = resourceString(2097259);
        drawOutlinedText(message, (64) - (font.stringWidth(message) >> 1) - 1,
            (64) - (font.getHeight() >> 1), 7186929, 5201617);
        inputDelay = 2000;
    }

    private void updateStageWon() {
        if (previousState != matchPhase) {
            drawLevel();
            drawOutlinedText(resourceString(2097258),
                (64) - (font.stringWidth(resourceString(2097258)) >> 1) - 1,
                (64) - (font.getHeight() >> 1), 0xff0000, 0xffffff);
            previousState = matchPhase;
            inputDelay  = 2000;
            timer = 10000;
            drawFlags = -1;
            drawSideIcons(26, -1);
        }
        if (((((keyState & (~lastKeys)) & 0x00408040) == 0) &&
            timer > 0) || inputDelay > 0 ) {
            if (drawFlags == -1) {
                return;
            }
        }
        if (drawFlags == -1) {
            drawLevel();
            timer = -1;
        }
        if (nextStageJustUnlocked || blackjackJustUnlocked || drawPokerJustUnlocked) {
            if (unlockNotices == null) {
                unlockNotices = "";
                String rawSuffix = "";
                if (nextStageJustUnlocked) {
                    unlockNotices += resourceString(2097260) + " " +
                                 resourceString(2097261) + rawSuffix +
                                 "_1" + resourceString(levelData[stageIndex + 1][21]) +
                                 rawSuffix + "!" ;
                }
                if (blackjackJustUnlocked) {
                    unlockNotices += "_0# " + resourceString(2097260) + " " +
                                 resourceString(2097262) + rawSuffix +
                                 "_1" + resourceString(2097186) + rawSuffix +
                                 "!" ;
                }
                if (drawPokerJustUnlocked) {
                    unlockNotices += "_0# " + resourceString(2097260) + " " +
                                 resourceString(2097262) + rawSuffix + "_1" +
                                 resourceString(2097187) + rawSuffix + "!" ;
                }
            }
            if (drawFlags == -2) {
                redrawNeeded = true;
                drawLevel();
                showMessage(unlockNotices);
            }
            if (timer < 0) {
                inputDelay  = 2000;
                timer = 10000;
                drawFlags = -2;
            }
            if (((((keyState & (~lastKeys)) & 0x00040008) != 0) ||
                ((((keyState & (~lastKeys)) & 0x00200200) != 0)))) {
                scrollTextBox();
                redrawNeeded = true;
                drawLevel();
                showMessage(unlockNotices);
                timer = 10000;
                return;
            }
        }
        if ((((keyState & (~lastKeys)) & 0x00408040) == 0
            && timer > 0 ) || inputDelay > 0) {
            return;
        } else {
            unlockNotices = null;
            System.gc();
            textScrollLine = 0;
            redrawNeeded = true;
            showStageEndText();
            selection   = -1;
            lastSelection   = 0;
            changeState(3, 17);
            return;
        }
    }

    private void showStageEndText() {
        drawLevel();
        int title;
        if (stageProgress[stageIndex] == 1) {
            title = levelData[stageIndex][25];
        } else  {
            title = levelData[stageIndex][26];
        }
        showMessage(resourceString(title));
    }

    private void showMessage(String text) {
        fillBackground(0, 68, 128, 60);
        drawTextBox(text, 68, 122, 60);
        drawSideIcons(26, -1);
    }

    private void updateContinuePrompt() {
        if (bestScoreBeaten) {
            drawBestScoreNotice();
            if (((keyState & (~lastKeys)) & 0x00408040) != 0) {
                noticeBackdropPending = true;
                deleteSavedMatch();
                cleanup();
                stageLoadStep = 0;
                if (!quickPlay) {
                    if (hasSaveRecord(1)) {
                        stageNumber = (byte) (readRecord(1)[1] + 1);
                    }
                    if (hasSaveRecord(11)) {
                        completedFlags[stageIndex * 3 + gameMode] = 1;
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
                    if (stageIndex == 4 && gameMode == 2 && !bonusAwarded
                        && completed) {
                        bonusAwarded = true;
                        writeRecord(10, new byte[] {(byte) (promoVisited ? 1 : 0), 1}, 2);
                        changeState(6, 0);
                        creditsFromBonus = true;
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
                if (scrollTextBox()) {
                    showStageEndText();
                    return;
                }
                if (bonusAwarded ||  quickPlay) {
                    selection  = 0;
                } else {
                    saveScores(true, false);
                    deleteSavedMatch();
                    if (!bestScoreBeaten) {
                        stageLoadStep = 0;
                        if (hasSaveRecord(11)) {
                               completedFlags[3 * stageIndex + gameMode]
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
                        if (stageIndex == 4 && gameMode == 2 &&
                            !bonusAwarded && completed) {
                            cleanup();
                            bonusAwarded = true;
                            writeRecord(10, new byte[] {
                                (byte) (promoVisited ? 1 : 0), 1}, 2);
                            changeState(6, 0);
                            creditsFromBonus = true;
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
                hideMarker();
                setMarker(-10, 0, false);
                markerVisible = true;
                if (selection  == 0) {
                    keepPlaying = 1;
                    matchPhase   = 8;
                    saveGame();
                    setPalette(2);
                    changeState(3, 13);
                } else {
                    saveScores(true, false);
                    deleteSavedMatch();
                    if (!bestScoreBeaten) {
                        cleanup();
                        stageLoadStep = 0;
                        if (!quickPlay) {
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
            markerVisible = true;
            setMarker(64 - (width >> 1),
                58 + 10 * (4 + selection) + 4, false);
            drawSideIcons(27, -1);
        }
    }

    private static void advanceAfterTimer() {
        if (timer == 0) {
            previousState = matchPhase;
            matchPhase = afterState;
            timer = savedTimer;
            savedTimer = 0;
        }
    }

    private void openPictureView() {
        if (gameMode == 0) {
            savedTimer = timer;
        }
        savedOverlayFlags = overlayFlags;
        overlayFlags = 0;
        savedDrawFlags = drawFlags;
        savedPreviousState = previousState;
        previousState = matchPhase;
        matchPhase = 1;
        drawFlags = 1;
        hideMarker();
    }

    private void drawLevel() {
        if (lastDrawFlags != drawFlags || redrawNeeded || levelLayerDirty) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(resourceImage(levelData[stageIndex][0]), 0, 0, Graphics.TOP | Graphics.LEFT);
            portraitFrame = (byte)(levelData[stageIndex][13] - opponentLevel);
            if (portraitFrame == 4) {
                portraitFrame  = 6;
            }
            portraitSprite.draw(portraitFrame, graphics);
        }
        portraitFrame = (byte)(levelData[stageIndex][13] - opponentLevel);
        if (portraitFrame == 4) {
            portraitFrame  = 6;
        }
        portraitSprite.draw(portraitFrame, graphics);
        showHud =  true;
        levelLayerDirty = false;
        lastDrawFlags = 0;
        drawnMessage = "";
        if (currentScene == 3) {
            if (matchPhase == 1) {
                drawSideIcons(-1, 19);
                return;
            }
            if (sceneStep != 16 && sceneStep != 17) {
                if (matchPhase == 2) {
                    drawSideIcons(27, -1);
                    return;
                }
                if (sceneStep == 15) {
                    drawSideIcons(26, -1);
                    return;
                }
                if (matchPhase == 5 || matchPhase == 5) {
                    drawSideIcons(26, 28);
                    return;
                }
                if ((gameMode == 0 && matchPhase == 7)
                    || matchPhase == 6
                ) {
                    drawSideIcons(8, 28);
                    return;
                }
                if ((gameMode == 1 && matchPhase == 7)
                    || matchPhase == -1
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
        graphics.drawImage(resourceImage(10), x - zoom, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 2, y + 2, 5, 5);
        graphics.drawImage(resourceImage(11),
            x - 5 * (idx - 1) + 2, y + 2 - 5 * redOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 3, y + 8, 7, 7);
        graphics.drawImage(resourceImage(12), x - 7 *
            suitOf(item) + 3, y + 8, Graphics.TOP | Graphics.LEFT);
    }

    private boolean tickCountdown(int card, int toValue, int x, int y) {
        boolean done = false;
        animating = true;
        int idx;
        if (toValue == 0) {
            idx = countdown * 3 / 150;
        } else {
            idx = 4 - countdown * 3 / 150;
        }
        if (idx == 4 && suitOf(card) > 1) {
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
        if (lastDrawFlags != drawFlags || redrawNeeded) {
            int x;
            if (gameMode == 2) {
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
                        cx - 12, cy, Graphics.TOP | Graphics.LEFT);
                }

                x += cardGap + 12;
            }
        }
    }

    private static void setCardGap(int gap) {
        cardGap = gap;
    }

    private static void setFillColor(int color) {
        fillColor = color;
    }

    private void fillBackground(int x, int y, int w, int h) {
        graphics.setClip(0, y, 128, h);
        int maxY = y + h;
        directGraphics.fillPolygon(new int[] {0, 128, 128, 0}, 0, new int[] {y, y, maxY, maxY},
            0, 4, fillColor);
    }

    private void drawButton(int item, int slot, String text, boolean selected) {
        int adjust = 0;
        if (gameMode == 0) {
            adjust = -4;
        }
        int useBigFrame = 0;
        if (gameMode == 2 && item == 8 && slot == 4) {
            useBigFrame = 1;
        }
        int frameIndex;
        if ((gameMode == 0 && item <= 2)
            || (gameMode == 1 && item <= 2)
            || useBigFrame != 0
        ) {
            frameIndex = 2;
        } else {
            frameIndex = 0;
        }
        int smallH = FrameData.getPartHeight(19, 0);
        int smallW = FrameData.getPartWidth(19, 0);
        int bigW = FrameData.getPartWidth(19, 2);
        int bigH = FrameData.getPartHeight(19, 2);
        int boxY = 124 - (smallH << 1) + (slot / 3 * smallH) - 8 + adjust;
        int boxX = (128 - smallW * 3 - 2 >> 1) + ((slot % 3) *
            (smallW + 1));
        if (frameIndex == 2) {
            if (gameMode == 0) {
                adjust = 1;
            }
            boxX = (128 - bigW * 3 - 2 >> 1) + ((slot % 3) * (bigW +
                1));
            boxY = 124 - (bigH << 1) + (slot / 3 * bigH) - 8 + adjust;
        }
        if (slot >= 3) {
            boxY += 2;
        }
        if (slot == 7) {
            if (gameMode == 0) {
                boxY += 1;
            }
        }
        if (item < 0 ) {
            // negative items are drawn with the disabled frame
            if (frameIndex == 2) {
                frameIndex = 3;
            } else if (frameIndex == 0) {
                frameIndex = 1;
            }
        } else {
            if (selected ) {
                selectedButtonSlot = slot;
                selectedButtonItem = item;
                selectedButtonText = text;
                if (frameIndex >= 2) {
                    setMarker(boxX + 5 + 3, boxY + 5, false);
                } else {
                    setMarker(boxX + 5 + 3, boxY + 3, false);
                }
            }
        }
        FrameData.drawPart(19, frameIndex,
            boxX, boxY, 0, graphics);
        if (frameIndex >= 2) {
            drawCentered(text, boxX + (bigW >> 1),
                boxY + (bigH - 10 >> 1), 0);
        } else {
            drawCentered(text, boxX + (smallW >> 1),
                boxY + (smallH - 10 >> 1), 0);
        }
    }

    private static void setMarker(int x, int y, boolean flag) {
        markerX   = x;
        markerY = y;
        markerOnRight = false;
    }

    private static void showMarker() {
        markerVisible = true;
    }

    private static void hideMarker() {
        markerVisible = false;
        selectedButtonSlot    = -1;
    }

    private void redrawSelectedButton() {
        if (selectedButtonSlot >= 0 && currentPlayer  == 1) {
            drawButton(selectedButtonItem, selectedButtonSlot, selectedButtonText,  true);
        }
    }

	private void drawMessages() {
		if ((matchPhase != 2 && currentScene == 3) || freePlay) {
			for (int i = 0; i < messageTexts.length; i++) {
				if (messageTexts[i] != null) {
					String shown = messageTexts[i];
					int ypos = messageY[i];
					if (freePlay) {
						drawnMessage = "";
					}
					// Compared by reference, so the same String instance is not redrawn on later
					// frames. Clearing drawnMessage above forces a redraw every frame while freePlay
					// is set.
					if ((matchPhase != 1 || freePlay)
							&& shown != drawnMessage) {
						drawnMessage = shown;
						graphics.setClip(0, 0, 128, 128);
						int bubble = 0;

						// a negative position means a speech bubble anchored on the level
						if (ypos < 0) {
							setPalette(2);
							bubble = 1;
							ypos = levelData[stageIndex][11];
						}
						int count = 0;
						byte[] bytes = shown.getBytes();
						// '|' separates lines
						for (int j = 0; j < bytes.length; j++) {
							if (bytes[j] == 124) {
								count++;
							}
						}
						// Each '|' adds a 10-pixel line. Two separators give 3 lines, so boxH = 3
						// * 10 + 6 = 36.
						int boxH = (count + 1) * 10 + 6;
						int boxW = measureMaxWidth(shown) + 9;
						int boxY = ypos - 2;
						int boxX = 0;
						int anchorX = levelData[stageIndex][10];
						if (bubble != 0) {
							// Placement mode 0 centres the box on the anchor, 2 starts it 5 pixels
							// left of the anchor, and 1 ends it 5 pixels right of it. Each mode is
							// clamped to the 128-pixel screen. With mode 0, boxW 40 and anchorX
							// 110, 110 - 20 + 40 = 130 overflows, so boxX becomes 128 - 40 - 1 =
							// 87.
							switch (levelData[stageIndex][12]) {
							case 0:
								boxX = (anchorX - (boxW >> 1) + boxW < 128) ? anchorX
										- (boxW >> 1)
										: 128 - boxW - 1;
								break;
							case 2:
								boxX = (anchorX - 5 + boxW < 128) ? anchorX - 5
										: 128 - boxW - 1;
								break;
							case 1:
								boxX = (anchorX - boxW + 5 > 0) ? anchorX
										- boxW + 5
										: 1;
								break;
							}
						} else {
							boxX = (128 - boxW) >> 1;
						}
						graphics.setColor(6553704);
						if (bubble == 0) {
							setSpacing(0, 2, 11);
							if (gameMode == 0) {
								drawTokens(shown, 3, boxY + 3, 0);
							} else {
								drawLines(shown, 64, boxY + 3, 0);
							}
							resetSpacing();
						} else {
							// The dark box is one pixel larger on every side, so the white box
							// drawn over it leaves a one-pixel outline.
							graphics.fillRoundRect(
									boxX - 1, boxY - 1,
									boxW + 2, boxH + 2, 7, 7);
							graphics.setColor(16777215);
							graphics.fillRoundRect(
									boxX, boxY, boxW, boxH, 7, 7);
							drawLines(shown, boxX
									+ (boxW >> 1), boxY + 3, 0);
						}
						if (bubble != 0) {
							switch (levelData[stageIndex][12]) {
							case 0:
							case 1:
							case 2:
								FrameData.drawPart(18, 16,
										anchorX, boxY
												- FrameData.getPartHeight(18, 16), 0,
										graphics);
								break;
							}
						}
					}
				}
			}
		}
	}

	private static void clearMessages() {
		for (int i = 0; i < messageTexts.length; i++) {
			messageTexts[i] = null;
		}
	}

	private static void setMessage(int idx, String text, int ypos) {
		messageTexts[idx] = text;
		messageY[idx] = ypos;
	}

	private static void tickTimers() {
		idleTime += frameDelta;
		idleSpan += frameDelta;
	}

	private static void clearSlots(int handMask, boolean reset) {
		// Bit 2 selects the opponent's slots and bit 1 the player's. Only indices 0-4 of the
		// 11-entry arrays are touched.
		if ((handMask & 2) != 0) {
			for (int i = 0; i < 5; i++) {
				opponentFaceUpTarget[i] = 0;
				opponentFaceUp[i] = 0;
			}
		}
		if ((handMask & 1) != 0) {
			for (int i = 0; i < 5; i++) {
				playerFaceUpTarget[i] = 0;
				playerFaceUp[i] = 0;
			}
		}
	}

	private static void fillSlots(int handMask) {
		if ((handMask & 2) != 0) {
			for (int i = 0; i < 5; i++) {
				opponentFaceUpTarget[i] = 1;
			}
		}
		if ((handMask & 1) != 0) {
			for (int i = 0; i < 5; i++) {
				playerFaceUpTarget[i] = 1;
			}
		}
	}

	private void deleteSavedMatch() {
		// Writes a single byte of -1 to record 1, except while quickPlay.
		if (!quickPlay) {
			byte[] data;
			(data = new byte[1])[0] = -1;
			writeRecord(1, data, 1);
		}
	}

	private void recordStageWin() {
		// Each level's count stops increasing once it reaches 2. The record is still written on
		// every call.
		if (stageProgress[stageIndex] < 2) {
			nextStageJustUnlocked = (stageProgress[stageIndex] == 0 && stageIndex + 1 < stageCount);
			blackjackJustUnlocked = stageProgress[0] == 0;
			// Guards the levelData[stageIndex + 1] read on the last level. Entry 8 of stageProgress
			// holds the next level's levelData[13] value.
			if (stageIndex + 1 < stageCount) {
				drawPokerJustUnlocked = (stageIndex == stageCount >> 1 && stageProgress[stageIndex] == 0);
				stageProgress[8] = (byte) levelData[stageIndex + 1][13];
			}
			stageProgress[stageIndex]++;
		}
		writeRecord(3, stageProgress, 9);
	}

	private void saveScores(boolean force, boolean quiet) {
		// 8 levels x 3 slots x (score + time) x 4 bytes = 192. The loop bounds and this size must
		// change together.
		byte[] data = new byte[192];
		int pos = 0;
		// Only the current slot's score is raised here, and bestScoreBeaten records that a new best was
		// set.
		if (chips > bestScores[stageIndex][gameMode]) {
			bestScores[stageIndex][gameMode] = chips;
			bestScoreBeaten = true;
		}
		// each score and time is stored big-endian in 4 bytes
		for (int lv = 0; lv < 8; lv++) {
			for (int sl = 0; sl < 3; sl++) {
				data[pos] = (byte) (bestScores[lv][sl] >> 24);
				data[pos + 1] = (byte) (bestScores[lv][sl] >>> 16);
				data[pos + 2] = (byte) (bestScores[lv][sl] >>> 8);
				data[pos + 3] = (byte) bestScores[lv][sl];
				pos += 4;
				data[pos] = (byte) (bestTimes[lv][sl] >> 24);
				data[pos + 1] = (byte) (bestTimes[lv][sl] >>> 16);
				data[pos + 2] = (byte) (bestTimes[lv][sl] >>> 8);
				data[pos + 3] = (byte) bestTimes[lv][sl];
				pos += 4;
			}
		}
		writeRecord(2, data, 192);
	}

	private void drawTextBox(String text, int y, int w, int h) {
		int cornerW = FrameData.getPartWidth(18, 5);
		int cornerH = FrameData.getPartHeight(18, 5);
		setFont(0);
		scrollAtEnd = wrapText(text,
				((128 - w) >> 1) + 1 + 3, y + cornerH + 2, w - 2, h
						- (cornerH << 1) - 4, textScrollLine, 0);
		// Icon 5 is drawn at the top while textScrollLine > 0. Icon 4 is drawn at the bottom only
		// when wrapText returned false.
		if (textScrollLine > 0) {
			FrameData.drawPart(18, 5,
							64
									- (cornerW >> 1), y + 1, 0,
							graphics);
		}
		if (!scrollAtEnd) {
			FrameData.drawPart(18, 4,
							64
									- (cornerW >> 1),
							128 - cornerH - 1, 0, graphics);
		}
	}

	private void drawResultText() {
		drawOutlinedText(resultText, 64
				- (font.stringWidth(resultText) >> 1), 64
				- (font.getHeight() >> 1), resultColor, resultOutlineColor);
	}

	private void drawSideIcons(int left, int right) {
		if (left != -1) {
			FrameData.drawPart(18, left, 1, 128
					- FrameData.getPartHeight(18, left) - 1, 0, graphics);
		}
		if (right != -1) {
			FrameData.drawPart(18, right, 128
					- FrameData.getPartWidth(18, right) - 1, 128
					- FrameData.getPartHeight(18, right) - 1, 0, graphics);
		}
	}

	private void drawCounterStrips(int first, int second) {
		// Centres icon 10 vertically in 10-pixel rows at y 1 and 12. The left strips start 3
		// pixels off screen.
		drawStrip(10, -3,
				1
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawStrip(10, -3,
				12
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawStrip(10, 128 - getStripWidth(10) + 3,
				1
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawStrip(10, 128 - getStripWidth(10) + 3,
				12
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
	}

	private void drawBars(int sx, int sy) {
		// Redraws only when lastDrawFlags differs from drawFlags or a redraw is requested.
		if (lastDrawFlags != drawFlags || redrawNeeded) {
			if (showHud) {
				// The marker moves 14 pixels per card and stops at x 82 after 5 cards. With 3
				// cards, x = 14 * 3 + 12 - 97 = -43.
				drawStrip(21, opponentCardCount > 5 ? 82
						- getStripWidth(21)
						: 14 * opponentCardCount + 12
								- getStripWidth(21), 66
						+ (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
				drawStrip(21, playerCardCount > 5 ? 82
						- getStripWidth(21)
						: 14 * playerCardCount + 12
								- getStripWidth(21), 86
						+ (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
			}

		}
	}

	private static int getStripWidth(int id) {
		int width = 0;
		switch (id) {
		case 0:
		case 2:
			width = 90;
			break;
		case 10:
			width = 45;
			break;
		case 21:
			width = 97;
			break;
		case 24:
			width = 115;
			break;
		}
		// Ids without a case return 0.
		return width;
	}

	private void drawStrip(int id, int x, int y, int stripWidth) {
		if (id != 0 && id != 2 && id != 24 && id != 21
				&& id != 10) {
			return;
		}
		if (stripWidth == -1) {
			stripWidth = getStripWidth(id);
		}
		switch (id) {
		case 0:
			int w = FrameData.getPartWidth(18, 0);
			int edge = FrameData.getPartWidth(18, 1);
			// Whole tiles are drawn from x, then one more tile is drawn ending against the end
			// cap, overlapping if needed, so there is no gap. With tile width 8, cap width 6 and
			// stripWidth 90: 10 tiles, an extra tile at 76, and the cap at 84 ending at 90.
			int count = (stripWidth - edge) / w;
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 0, x
						+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 0, x + stripWidth - edge
					- w, y, 0, graphics);
			FrameData.drawPart(18, 1, x + stripWidth - edge,
					y, 0, graphics);
			break;
		case 2:
			w = FrameData.getPartWidth(18, 2);
			edge = FrameData.getPartWidth(18, 3);
			count = (stripWidth - edge) / w;
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 2, x
						+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 2, x + stripWidth - edge
					- w, y, 0, graphics);
			FrameData.drawPart(18, 3, x + stripWidth - edge,
					y, 0, graphics);
			break;
		case 21:
			w = FrameData.getPartWidth(18, 21);
			edge = FrameData.getPartWidth(18, 22);
			// The count is rounded up, so the right cap can sit past x + stripWidth.
			count = (stripWidth - edge * 2) / w;
			count = count
					+ (((stripWidth - edge) % w > 0) ? 1 : 0);
			FrameData.drawPart(18, 20, x, y, 0, graphics);
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 21, x + edge
								+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 22, x + edge
							+ (count * w), y, 0, graphics);
			break;
		case 24:
			w = FrameData.getPartWidth(18, 24);
			edge = FrameData.getPartWidth(18, 25);
			count = (stripWidth - edge * 2) / w;
			count = count
					+ (((stripWidth - edge) % w > 0) ? 1 : 0);
			FrameData.drawPart(18, 23, x, y, 0, graphics);
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 24, x + edge
								+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 25, x + edge
							+ (count * w), y, 0, graphics);
			break;
		case 10:
			w = FrameData.getPartWidth(18, 10);
			edge = FrameData.getPartWidth(18, 11);
			// The count is rounded down, and the last tile is aligned against the right cap so the
			// strip ends at x + stripWidth.
			count = (stripWidth - edge * 2) / w;
			FrameData.drawPart(18, 9, x, y, 0,
					graphics);
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 10, x
						+ edge + (j * w), y, 0, graphics);
			}
			FrameData
					.drawPart(18, 10, x + stripWidth
							- edge - w, y, 0, graphics);
			FrameData.drawPart(18, 11, x + stripWidth
					- edge, y, 0, graphics);
			break;
		}
	}

	private static void loadCardGraphics() {
		markResourceUsed(5);
		markResourceUsed(10);
		markResourceUsed(11);
		markResourceUsed(12);
		reloadResources();
	}

	// runs one loading step per call
	private void loadMenuStep() {
		// Each call runs one loading step and then advances loadStep. Step 0 falls through to set
		// loadStep to 2, so the next call runs step 3 and steps 1 and 2 never run. Step 6 resets
		// loadStep to 0 and returns before the increment.
		switch (loadStep) {
		case 0:
			cleanup();
			hideMarker();
			drawFlags = 0;
			loadCardGraphics();
		case 1:
		case 2:
			loadStep = 2;
			break;
		case 3:
			dirty = true;
			setPalette(3);
			markResourceUsed(9);
			reloadResources();
			break;
		case 4:
			// The portrait is loaded only once and kept across later loads.
			if (fontImages[2] == null) {
				markResourceUsed(29);
				reloadResources();
				fontImages[2] = resourceImage(29);
				markResourceUnused(29);
			}
			loadMenuBackground();
			break;
		case 5:
			FrameData.load(resourceBytes(9), 31);
			markResourceUnused(9);
			buildMenu();
			freePlay = false;
			// savedMenuCursor holds the value saved by openHelp, and -1 means nothing was saved, which
			// gives the default of 1.
			if (savedMenuCursor != -1) {
				menuCursor = savedMenuCursor;
				savedMenuCursor = -1;
			} else {
				menuCursor = 1;
			}
			break;
		case 6:
			stageNumber = 1;
			loadStep = 0;
			playSound(0);
			queueStart = queueEnd;
			// Resetting the key tracking keeps keys held during loading from counting as new
			// presses.
			keyState = 0;
			lastKeys = 0;
			keyHoldTime = 0;
			changeState(afterState, nextSceneStep);
			return;
		default:
			break;
		}
		drawCards(loadStep);
		loadStep++;
	}

	private void openHelp() {
		unloadCardImages();
		hideMarker();
		setPalette(1);
		loadCardGraphics();
		dirty = true;
		// Saved here so that loading step 5 can restore it.
		savedMenuCursor = menuCursor;
		menuCursor = 0;
		shownHelpTopic = -1;
		if (!helpFromGame) {
			helpTopic = 0;
		}
		helpFirstLineId = -1;
	}

	private static void unloadCardImages() {
		// While helpFromGame is set, resources 10-12 stay marked as used.
		if (!helpFromGame) {
			markResourceUnused(10);
			markResourceUnused(11);
			markResourceUnused(12);
		}
		reloadResources();
	}

	private void drawBestScoreNotice() {
		if (noticeBackdropPending) {
			noticeBackdropPending = false;
			hideMarker();
			drawLevel();
			fillColor = 2130706432;
			fillBackground(0, 54, 128, 40);
			drawSideIcons(26, -1);
		}
		// The text style alternates every 330 units of frameStartTime.
		drawLines(resourceString(2097263), 64, 64, (frameStartTime
				% 660L < 330L) ? 0 : 1);
	}

	private void drawMenu() {
		menuRepaintPending = true;
		if (bobDirection == 0) {
			// animPhase bounces between 0 and 5 and moves one step per frame.
			if (++animPhase > 5) {
				animPhase = 5;
				bobDirection = 1;
			}
		} else if (--animPhase < 0) {
			animPhase = 0;
			bobDirection = 0;
		}
		drawSplash(2);
		int textY = 45;
		int boxH = FrameData.getPartHeight(18, 14);
		fillColor = Integer.MAX_VALUE;
		if (sceneStep == 3) {
			fillBackground(0, 41, 128, boxH + 2
					+ 6);
		} else {
			fillBackground(0, 36, 128, 56);
		}
		if (sceneStep == 3) {
			drawCentered(resourceString(2097155), 64,
					45, 0);
		} else {
			textScrollX++;
			// textScrollX wraps from 101 to 0. The "/new" image shows on 4 of every 10 ticks.
			if (textScrollX > 100) {
				textScrollX = 0;
			}
			// These are reference comparisons against resourceString results.
			if (menuLabels[menuCursor] == resourceString(2097302)
					|| menuLabels[menuCursor] == resourceString(2097304)
					|| menuLabels[menuCursor] == resourceString(2097307)) {
				// Shifts multi-line text up by half its extra height so it stays centred on y 61.
				int offset = (measureHeight(menuLabels[menuCursor]) - lineHeight) / 2;
				drawLines("_2" + menuLabels[menuCursor], 64, 61
						- offset, 0);
				if (!promoVisited && textScrollX % 10 > 5) {
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(newBadgeImage, 107, 61, 0);
				}
			} else if (menuLabels[menuCursor] == resourceString(2097306)) {
				int offset = (measureHeight(menuLabels[menuCursor]) - lineHeight) / 2;
				drawLines("_2" + menuLabels[menuCursor], 64, 61
						- offset, 0);
			} else {
				drawLines(menuLabels[menuCursor], 64, 61, 0);
			}
			textY = 61;
		}
		if (sceneStep != 3) {
			int upY = textY - 15 - animPhase;
			int downY = textY + 18 + animPhase;
			FrameData.drawPart(18, 5, 61, upY, 0, graphics);
			FrameData.drawPart(18, 4, 61, downY, 0, graphics);
		}
		if (sceneStep != 3) {
			drawSideIcons(27, -1);
		}
		menuRepaintPending = false;
	}

	private void exitToMenu() {
		unloadCardImages();
		System.gc();
		if (helpFromGame) {
			setPalette(2);
			openPauseMenu();
			drawLevel();
		} else {
			changeState(2, 0);
		}
		helpBetIndex = 0;
		textScrollLine = 0;
		menuRepaintPending = true;
		dirty = true;
		helpFromGame = false;
	}

	private void updateCredits() {
		// keyState & ~lastKeys keeps only keys newly pressed this frame. Setting timer to 1 makes
		// the next page come up on this tick. Bit 0x10000 leaves the credits.
		if (((keyState & ~lastKeys) & 0x408040) != 0
				|| (keyState & ~lastKeys & 0x10000) != 0) {
			timer = 1;
			if ((keyState & ~lastKeys & 0x10000) != 0) {
				if (creditsFromBonus && ImageLoader.isAvailable()) {
					creditsFromBonus = false;
					changeState(14, 0);
				} else {
					exitToMenu();
				}
				creditsFromBonus = false;
				return;
			}
		}
		// When the countdown runs out, the next page starts 11 lines further on, matching the 11
		// lines drawn per page.
		if (timer > 0 && (timer -= frameDelta) <= 0) {
			timer = 0;
			creditsLineOffset += 11;
			queueStart = queueEnd;
			keyState = 0;
			lastKeys = 0;
			keyHoldTime = 0;
		}
		// A timer of 0 also draws the first page at once. Each page then stays for 5000 units of
		// frameDelta.
		if (timer <= 0) {
			timer = 5000;
			int creditBase;
			// 2162792 is the exclusive end of the credit strings. Once a page would start there,
			// the credits close.
			if ((creditBase = 2162695 + creditsLineOffset) >= 2162792) {
				if (creditsFromBonus && ImageLoader.isAvailable()) {
					creditsFromBonus = false;
					changeState(14, 0);
				} else {
					exitToMenu();
				}
				creditsFromBonus = false;
				return;
			}
			drawPanelBackdrop();
			for (int line = 0; line < 11 && creditBase + line < 2162792; line++) {
				drawCentered(resourceString(creditBase + line), 64,
						(line + 2) * 9, 0);
			}
		}
	}

	private void drawCardRow(int id, int y) {
		// Ids without a case draw cards 0-4.
		int[] rowCards = { 0, 1, 2, 3, 4 };
		switch (id) {
		case 2293787:
			rowCards[0] = 8;
			rowCards[1] = 9;
			rowCards[2] = 10;
			rowCards[3] = 11;
			rowCards[4] = 12;
			break;
		case 2293788:
			rowCards[0] = 29;
			rowCards[1] = 30;
			rowCards[2] = 31;
			rowCards[3] = 32;
			rowCards[4] = 33;
			break;
		case 2293789:
			rowCards[0] = 10;
			rowCards[1] = 23;
			rowCards[2] = 36;
			rowCards[3] = 49;
			rowCards[4] = 13;
			break;
		case 2293790:
			rowCards[0] = 11;
			rowCards[1] = 37;
			rowCards[2] = 24;
			rowCards[3] = 29;
			rowCards[4] = 3;
			break;
		case 2293791:
			rowCards[0] = 27;
			rowCards[1] = 29;
			rowCards[2] = 32;
			rowCards[3] = 37;
			rowCards[4] = 38;
			break;
		case 2293792:
			rowCards[0] = 4;
			rowCards[1] = 31;
			rowCards[2] = 19;
			rowCards[3] = 20;
			rowCards[4] = 47;
			break;
		case 2293793:
			rowCards[0] = 5;
			rowCards[1] = 31;
			rowCards[2] = 18;
			rowCards[3] = 19;
			rowCards[4] = 48;
			break;
		case 2293794:
			rowCards[0] = 10;
			rowCards[1] = 36;
			rowCards[2] = 16;
			rowCards[3] = 42;
			rowCards[4] = 40;
			break;
		case 2293795:
			rowCards[0] = 12;
			rowCards[1] = 38;
			rowCards[2] = 43;
			rowCards[3] = 2;
			rowCards[4] = 34;
			break;
		}
		// Five cards are drawn 15 pixels apart, at x 28, 43, 58, 73 and 88.
		int rowX = 12 + 16;
		for (int j = 0; j < rowCards.length; j++) {
			drawCard(rowCards[j], rowX, y, false);
			rowX += 10 + 5;
		}
	}

    /**
     * Returns true only when up or down moved the selection. Activating an item returns false.
     */
    private boolean handleMenuKeys()
    {
        boolean moved = false;

        // savedMenuCursor holds the menu index of the item chosen before leaving the menu, or -1. It is
        // applied once, so the cursor comes back to that item.
        if(savedMenuCursor != -1)
        {
            menuCursor = savedMenuCursor;
            savedMenuCursor = -1;
        }

        // lastMenuCursor keeps the index as it was before this frame's key handling.
        lastMenuCursor = menuCursor;

        // canSaveOnQuit is true only when not quickPlay and the highlighted label is the string returned
        // for 0x200012.
        if(!quickPlay && menuLabels[menuCursor] == resourceString(0x200012))
            canSaveOnQuit = true;
        else
            canSaveOnQuit = false;

        // Only keys pressed this frame and not held last frame count, so holding a key does not
        // repeat the action.
        if((keyState & ~lastKeys) != 0)
        {
            if((keyState & ~lastKeys & 0x200200) != 0)
            {
                moved = true;
                bobDirection = 1;
                textScrollX = 0;
                // Moving past the last item wraps to the first, and moving before the first wraps
                // to menuCount - 1.
                if(++menuCursor >= menuCount)
                    menuCursor = 0;
            } else
            if((keyState & ~lastKeys & 0x40008) != 0)
            {
                moved = true;
                bobDirection = -1;
                textScrollX = 0;
                if(--menuCursor < 0)
                    menuCursor = menuCount - 1;
            } else
            if((keyState & ~lastKeys & 0x408040) != 0)
            {
                textScrollX = 0;
                // In these states, the key in mask 0x10000 always triggers action 12, whichever
                // item is highlighted.
                if((sceneStep == 6 || currentScene == 10) && (keyState & ~lastKeys & 0x10000) != 0)
                    chosenMenuAction = 12;
                else
                if((keyState & ~lastKeys & 0x408040) != 0)
                    chosenMenuAction = menuActions[menuCursor];
                else
                    chosenMenuAction = -1;
                // markDirty is cleared only by the sound toggle, which updates its label in place
                // instead of marking the menu dirty.
                boolean markDirty = true;
                switch(chosenMenuAction)
                {
                case 0:
                    quickPlay = true;
                    unloadCardImages();
                    unloadMenuBackground();
                    System.gc();
                    int maxStage;
                    // maxStage stops at the first entry of stageProgress that is zero, capped at
                    // stageCount - 1. For example, {5, 3, 0, ...} with stageCount 8 gives maxStage = 2, so
                    // stageIndex is 0 to 2.
                    for(maxStage = 0; maxStage + 1 < stageCount && stageProgress[maxStage] > 0; maxStage++);
                    // maxMode counts how many of the first and middle entries are nonzero, so
                    // gameMode ranges from 0 to maxMode.
                    int maxMode = 0;
                    if(stageProgress[0] > 0)
                        maxMode++;
                    if(stageProgress[stageCount >> 1] > 0)
                        maxMode++;
                    stageIndex = Math.abs(random.nextInt()) % (maxStage + 1);
                    gameMode = Math.abs(random.nextInt()) % (maxMode + 1);
                    changeState(3, 0);
                    break;
                case 1:
                    quickPlay = false;
                    unloadCardImages();
                    savedMenuCursor = 1;
                    stageLoadStep = 0;
                    changeState(3, 3);
                    freePlay = false;
                    break;
                case 2:
                    unloadCardImages();
                    stageLoadStep = 0;
                    changeState(3, 3);
                    freePlay = true;
                    savedMenuCursor = 2;
                    break;
                case 3:
                    menuRepaintPending = true;
                    sfxFlag = !sfxFlag;
                    // The sound setting is stored in record 5 as a single byte, 1 for on and 0 for
                    // off.
                    byte soundRecord[] = {
                        (byte)(sfxFlag ? 1 : 0)
                    };
                    writeRecord(5, soundRecord, soundRecord.length);
                    markDirty = false;
                    if(sfxFlag)
                    {
                        if(sceneStep == 2)
                            playSound(0);
                        else
                            playSound(6);
                        setSoundItemLabel(resourceString(0x200008), 3);
                    } else
                    {
                        stopAllSounds();
                        stopAllSounds();
                        setSoundItemLabel(resourceString(0x200009), 3);
                    }
                    queueStart = queueEnd;
                    // Clearing the key state keeps the same press from being seen as new on the
                    // next frame.
                    keyState = 0;
                    lastKeys = 0;
                    keyHoldTime = 0;
                    break;
                case 16:
                    changeState(3, 1);
                    break;
                case 17:
                    changeState(3, nextSceneStep);
                    break;
                case 18:
                    changeState(3, nextSceneStep);
                    break;
                case 4:
                    changeState(6, 0);
                    break;
                case 5:
                    changeState(7, 0);
                    break;
                case 11:
                    stageNumber = 3;
                    savedMenuCursor = 3;
                    changeState(10, 0);
                    break;
                case 30:
                    stageNumber = 4;
                    savedMenuCursor = 4;
                    secondPromoOpen = true;
                    stopAllSounds();
                    ImageLoader.prepare();
                    changeState(10, 0);
                    break;
                case 7: // delete savegame
                    menuQuestionOpen = true;
                    startConfirm(0x20000C);
                    break;
                case 10: // exit game
                    menuQuestionOpen = true;
                    startConfirm(0x20000D);
                    break;
                case 8: // confirm yes
                    finishConfirm(true);
                    break;
                case 9: // confirm no
                    if(menuQuestionOpen)
                        menuQuestionOpen = false;
                    finishConfirm(false);
                    break;
                case 29:
                    currentScene = 12;
                    hideMarker();
                    // Resetting confirmYes makes the next prompt start with its marker on the
                    // second row.
                    confirmYes = false;
                    break;
                case 20:
                    currentScene = 11;
                    hideMarker();
                    confirmYes = false;
                    break;
                case 24:
                    helpTopic = 2;
                    changeState(7, 2);
                    break;
                case 25:
                    helpTopic = 3;
                    changeState(7, 2);
                    break;
                case 28:
                    helpTopic = 4;
                    changeState(7, 2);
                    break;
                case 26:
                    helpTopic = 5;
                    changeState(7, 2);
                    break;
                case 27:
                    helpTopic = 6;
                    changeState(7, 2);
                    break;
                case 12:
                    if(currentScene == 10)
                    {
                        hideMarker();
                        changeState(10, 2);
                    } else
                    {
                        redrawNeeded = true;
                        hideMarker();
                        drawLevel();
                        // The saved timer is restored only for gameMode 0.
                        if(gameMode == 0)
                            timer = savedTimer;
                        overlayFlags = savedOverlayFlags;
                        changeState(3, 13);
                    }
                    break;
                case 13:
                    if(currentScene == 10)
                    {
                        hideMarker();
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
                    pictureFromPause = true;
                    hideMarker();
                    changeState(3, 13);
                    matchPhase = 1;
                    break;
                }
                if(markDirty)
                    dirty = true;
            }
        }
        return moved;
    }

    /**
     * Replaces the label of every item whose action is 3, so the sound entry changes without
     * rebuilding the menu.
     */
    private static void setSoundItemLabel(String itemLabel, int action)
    {
        for(int j = 0; j < menuCount; j++)
            if(menuActions[j] == 3)
                menuLabels[j] = itemLabel;

    }

    /**
     * The order of items sets their indices, and savedMenuCursor relies on the first three items being
     * at 0, 1 and 2. The delete-save item appears only when record 1 or 3 holds a save or
     * stageProgress[0] is nonzero.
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
            if(secondPromoOffered)
                addMenuItem(resourceString(0x20009A), 30);
        }
        if(sfxFlag)
            addMenuItem(resourceString(0x200008), 3);
        else
            addMenuItem(resourceString(0x200009), 3);
        if(hasSaveRecord(1) || hasSaveRecord(3) || stageProgress[0] != 0)
            addMenuItem(resourceString(0x20009F), 7);
        addMenuItem(resourceString(0x20000B), 5);
        addMenuItem(resourceString(0x20000A), 4);
        addMenuItem(resourceString(0x2000A0), 10);
    }

    /**
     * There is no bounds check, so menuLabels and menuActions must hold every item buildMenu can
     * add. That is at most 10: three fixed items, two promotion entries, sound, delete save and
     * the last three.
     */
    private static void addMenuItem(String itemLabel, int action)
    {
        menuLabels[menuCount] = itemLabel;
        menuActions[menuCount] = (byte)action;
        menuCount++;
    }

    private void drawPanelBackdrop()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x383838);
        graphics.fillRect(0, 0, 128, 128);
        int leftIcon = 26;
        if((helpFromGame || helpTopic > 0) && currentScene != 6)
            leftIcon = -1;
        else
        if(helpTopic == 0 && currentScene == 7)
            leftIcon = 27;
        drawSideIcons(leftIcon, 19);
    }

    /**
     * questionId keeps the prompt string ID, which tells finishConfirm which question was asked.
     * helpTopic keeps the highlighted index so that answering no can restore it. The menu becomes
     * just yes (8) and no (9), with the cursor starting on no.
     */
    private void startConfirm(int promptId)
    {
        questionId = promptId;
        bestScoreBeaten = false;
        helpTopic = menuCursor;
        menuCursor = 1;
        lastMenuCursor = 1;
        dirty = true;
        menuCount = 0;
        addMenuItem(resourceString(0x20003D), 8);
        addMenuItem(resourceString(0x20003E), 9);
        drawSideIcons(27, -1);
        changeState(2, 6);
    }

    private void finishConfirm(boolean answeredYes)
    {
        switch(questionId)
        {
        case 0x20000D:
            if(answeredYes)
            {
                // Returning early skips the menu rebuild. Clearing enabled ends the run loop,
                // which then destroys the app.
                enabled = false;
                return;
            }
            break;

        case 0x20000C:
            if(answeredYes)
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
                    stageProgress[j] = 0;

                // Entry 8 is not cleared like the others. It is reset from the first level's data
                // instead.
                stageProgress[8] = (byte)levelData[0][13];
                byte settings[] = {
                    0, 0
                };
                promoVisited = false;
                bonusAwarded = false;
                writeRecord(10, settings, 2);
                for(int i = 0; i < completedFlags.length; i++)
                    completedFlags[i] = 0;

                writeRecord(11, completedFlags, completedFlags.length);
                loadLevelData();
                // The cursor goes back to 0 because the delete-save item may no longer exist once
                // buildMenu runs.
                menuCursor = 0;
            }
            break;
        }
        // helpTopic must be zeroed after this, because drawPanelBackdrop treats helpTopic > 0 as a
        // different state.
        if(!answeredYes)
            menuCursor = helpTopic;
        helpTopic = 0;
        buildMenu();
        changeState(2, 2);
        questionId = 0;
        hideMarker();
    }

    private void drawConfirm(int question)
    {
        String questionText = null;
        if(question == 1)
            questionText = resourceString(0x20009C);
        else
        if(question == 2)
            questionText = resourceString(0x20009D);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0x4f5ed1);
        // The box is the widest line plus 10 pixels, capped at 127 to fit the 128-pixel screen.
        // For example, a widest line of 80 gives boxWidth = 90.
        int boxWidth = measureMaxWidth(questionText) + 10 <= 127 ? measureMaxWidth(questionText) + 10 : 127;
        // The shift binds after the subtraction, so x = (128 - boxWidth) / 2; with boxWidth = 90 that is 19.
        graphics.drawRect(128 - boxWidth >> 1, 26, boxWidth, 75);
        drawLines(questionText, 64, dialogY - 30, 0);
        drawCentered(resourceString(0x20003D), 64, dialogY, 0);
        drawCentered(resourceString(0x20003E), 64, dialogY + 15, 0);
        drawSideIcons(27, -1);
        // The offset 0 or 15 matches the yes and no rows drawn at dialogY and dialogY + 15.
        int yOffset = confirmYes ? 0 : 15;
        setMarker(dialogX - 10, dialogY + yOffset + 4, false);
        markerVisible = true;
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
                    if(question == 1)
                    {
                        if(quickPlay)
                        {
                            changeState(2, 0);
                            return;
                        }
                        currentScene = 13;
                        canSaveOnQuit = true;
                        return;
                    }
                    if(question == 2)
                    {
                        if(canSaveOnQuit)
                        {
                            if(gameMode == 0 && (previousState == 5 || previousState == 6 || previousState == 7 || previousState == 15) || gameMode == 1 && (previousState == 5 || previousState == 7) || gameMode == 2 && previousState == 5)
                            {
                                if(matchPhase == 7)
                                {
                                    // With matchPhase 7, the chips above 300 divided by
                                    // chipsPerLevel can lower targetLevel, which is clamped at 0. For
                                    // example, chips 1300, chipsPerLevel 100, levelData 10 and
                                    // opponentLevel 3 give 10 > 7, so targetLevel = 0.
                                    if((chips - 300) / chipsPerLevel > levelData[stageIndex][13] - opponentLevel && opponentLevel > 0)
                                    {
                                        targetLevel = (byte)(levelData[stageIndex][13] - (chips - 300) / chipsPerLevel);
                                        if(targetLevel < 0)
                                            targetLevel = 0;
                                    }
                                    // Below 10 chips the session ends here without saving
                                    // progress.
                                    if(chips < 10)
                                    {
                                        deleteSavedMatch();
                                        cleanup();
                                        changeState(2, 0);
                                        confirmYes = false;
                                        return;
                                    }
                                }
                                opponentLevel = targetLevel;
                                // A target of zero advances the stage. Otherwise progress is
                                // saved, and gameMode 0 also saves stageProgress.
                                if(opponentLevel == 0)
                                {
                                    deleteSavedMatch();
                                    recordStageWin();
                                } else
                                {
                                    saveGame();
                                    if(gameMode == 0)
                                        saveStageProgress();
                                }
                            }
                            // Scores are written only when chips beat the best for this level and
                            // variant.
                            if(chips > bestScores[stageIndex][gameMode])
                                saveScores(true, false);
                            cleanup();
                            changeState(2, 0);
                        } else
                        {
                            saveScores(true, false);
                            deleteSavedMatch();
                            if(!bestScoreBeaten)
                            {
                                cleanup();
                                stageLoadStep = 0;
                                changeState(2, 0);
                            } else
                            {
                                hideMarker();
                                setPalette(1);
                                currentScene = 2;
                            }
                        }
                        confirmYes = false;
                        return;
                    }
                } else
                {
                    if(question == 1)
                    {
                        hideMarker();
                        drawLevel();
                        currentScene = 2;
                        return;
                    }
                    saveScores(true, false);
                    deleteSavedMatch();
                    if(!bestScoreBeaten)
                    {
                        cleanup();
                        stageLoadStep = 0;
                        changeState(2, 0);
                    } else
                    {
                        hideMarker();
                        setPalette(1);
                        currentScene = 2;
                    }
                    confirmYes = false;
                }
            }
        }
    }

    private boolean hasSaveRecord(int recordId)
    {
        boolean found = false;
        try
        {
            byte data[];
            // A missing record, or one whose first byte is -1, counts as no save; deleting a save
            // writes exactly that single -1 byte.
            if((data = readRecord(recordId)) != null && data[0] != -1)
                found = true;
        }
        catch(Exception _ex) { }
        return found;
    }

    /**
     * Adds empty records until record recordId exists, then overwrites it.
     */
    private static boolean writeRecord(int recordId, byte data[], int length)
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("GLPokerSave", true);
            // Record IDs start at 1, so this adds empty records until the count reaches recordId + 1 and
            // record recordId can be overwritten; for example, recordId = 5 on an empty store adds six records.
            // Any exception makes the method return false, after closing a store it opened.
            for(; recordstore.getNumRecords() < recordId + 1; recordstore.addRecord(null, 0, 0));
            recordstore.setRecord(recordId, data, 0, length);
            recordstore.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception closeException) { }
            return false;
        }
    }

    private static byte[] readRecord(int recordId)
    {
        byte data[] = null;
        try
        {
            RecordStore recordstore;
            // Returns null when record recordId is beyond the current count or the store cannot be
            // opened, since the exception is swallowed.
            if(recordId <= (recordstore = RecordStore.openRecordStore("GLPokerSave", false)).getNumRecords() - 1)
                data = recordstore.getRecord(recordId);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return data;
    }

    public GameCanvas()
    {
        GameCanvas.random = new Random();
        GameCanvas.loadState = 1;
        GameCanvas.cachedObjects = new Object[50];
        GameCanvas.resourceFlags = new byte[50];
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
     * Lets the canvas run again and creates the off screen buffer if needed.
     */
    public final void onReady()
    {
        // Coming back from a pause, showNotify undoes what hideNotify paused. The canvas is still
        // current: setting it current again makes MicroEmulator call showNotify and then a late
        // hideNotify, which paused the game again.
        if(GloftSPK9.paused)
            showNotify();
        // The 128 by 128 back buffer and its graphics are created once, matching the clip size
        // used in drawing.
        if(backBuffer == null)
        {
            backBuffer = Image.createImage(128, 128);
            graphics = backBuffer.getGraphics();
            graphics.setFont(font);
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        GloftSPK9.paused = false;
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
                long frameStart = System.currentTimeMillis();
                if(!GloftSPK9.paused)
                {
                    repaint();
                    serviceRepaints();
                }
                try
                {
                    // Waits until 66 ms have passed since the frame started. A frame that took
                    // longer starts the next one at once.
                    while(System.currentTimeMillis() - frameStart < 66L) 
                        Thread.sleep(0L);
                }
                catch(Exception _ex) { }
            }
        if(GloftSPK9.instance != null)
            GloftSPK9.instance.destroyApp(true);
    }

    /**
     * Draws the current screen state into the back buffer, handles its keys,
     * then copies the buffer to the screen and draws the blinking marker.
     */
    public final synchronized void paint(Graphics g) {
        // The volatile flag stops a second paint from starting while one is running, and it is
        // cleared only at the end of this block. While paused, nothing is drawn, not even the back
        // buffer.
        if (!painting && !GloftSPK9.paused) {
            painting = true;
            AnimatedSprite.clearAll();
            paintCount++;
            lastTime = frameStartTime;
            // frameStartTime holds the previous frame's timestamp, so frameDelta is the milliseconds
            // between the two paints.
            frameDelta = (int) ((frameStartTime = System.currentTimeMillis()) - lastTime);
            showHud = false;

            flushEvents(true);

            switch (currentScene) {
            case 1:
                updateStartup();
                break;
            case 2:
                switch (sceneStep) {
                case 0:
                    loadStep = 0;
                    loadingCardsShown = -1;
                    afterState = 2;
                    if (nextSceneStep == 10) {
                        nextSceneStep = 3;
                    } else {
                        nextSceneStep = 2;
                    }
                    sceneStep = 1;
                    break;
                case 1:
                    loadMenuStep();
                    break;
                case 2:
                    // Secret key sequence: once complete, raises each of the first eight
                    // entries to at least 1 and saves the record.
                    if ((keyState & ~lastKeys) != 0) {
                        if (unlockCheatStep == 0 && (keyState & ~lastKeys & 4) != 0) {
                            unlockCheatStep++;
                            break;
                        }
                        if (unlockCheatStep == 1 && (keyState & ~lastKeys & 0x400) != 0) {
                            unlockCheatStep++;
                            break;
                        }
                        if (unlockCheatStep == 2 && (keyState & ~lastKeys & 0x200) != 0) {
                            unlockCheatStep++;
                            break;
                        }
                        if (unlockCheatStep == 3 && (keyState & ~lastKeys & 0x20) != 0) {
                            unlockCheatStep++;
                            break;
                        }
                        if (unlockCheatStep == 4 && (keyState & ~lastKeys & 0x100) != 0) {
                            unlockCheatStep++;
                            break;
                        }
                        if (unlockCheatStep == 5 && (keyState & ~lastKeys & 0x40) != 0) {
                            unlockCheatStep++;
                            for (int k = 0; k < 8; k++) {
                                if (stageProgress[k] < 1) {
                                    stageProgress[k] = 1;
                                }
                            }
                            // All nine bytes are written back, so the ninth entry keeps its
                            // current value.
                            writeRecord(3, stageProgress, 9);
                            break;
                        }
                        // Any other new key restarts the sequence. After the sixth step no test
                        // matches, so the next new key also resets it to 0.
                        unlockCheatStep = 0;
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
                    setPalette(3);
                    sceneStep = 2;
                    menuCursor = 0;
                    break;
                case 4: {
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    drawCentered(resourceString(2097152), 64, 64, 0);
                    drawCentered(resourceString(2097213), 13, 116, 0);
                    drawCentered(resourceString(2097214), 115, 116, 0);
                    // The slot overwritten is 3, or 4 when ImageLoader is ready, or 5 when
                    // secondPromoOffered is also set. This must match the item order built by buildMenu.
                    int item = 3;
                    if (ImageLoader.isAvailable()) {
                        item = 4;
                        if (secondPromoOffered) {
                            item = 5;
                        }
                    }
                    // Either answer sets sfxFlag and moves on to step 3. The 0x10000 key takes
                    // priority because it is tested first.
                    if ((keyState & ~lastKeys & 0x10000) != 0) {
                        sfxFlag = false;
                        menuLabels[item] = resourceString(2097161);
                        sceneStep = 3;
                    } else if ((keyState & ~lastKeys & 0x8000) != 0 || (keyState & ~lastKeys & 0x400000) != 0) {
                        sfxFlag = true;
                        menuLabels[item] = resourceString(2097160);
                        playSound(0);
                        sceneStep = 3;
                    }
                    menuRepaintPending = true;
                    break;
                }
                case 5:
                    dirty = true;
                    // savedMenuCursor, when not -1, restores the selection saved before leaving for
                    // another screen. It is used once and then cleared.
                    if (savedMenuCursor != -1) {
                        menuCursor = savedMenuCursor;
                        savedMenuCursor = -1;
                    } else {
                        menuCursor = 0;
                    }
                    // The list is rebuilt from empty, so entries from the previous build cannot
                    // remain.
                    menuCount = 0;
                    if (currentScene == 10) {
                        addMenuItem(resourceString(2097314), 12);
                        addMenuItem(resourceString(2097315), 13);
                    } else {
                        addMenuItem(resourceString(2097166), 12);
                        if (sfxFlag) {
                            addMenuItem(resourceString(2097160), 3);
                        } else {
                            addMenuItem(resourceString(2097161), 3);
                        }
                        switch (gameMode) {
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
                    sceneStep = 6;
                    break;
                case 6: {
                    if (currentScene != 10) {
                        if (previousScene == 2 && currentScene == 2) {
                            drawSplash(2);
                            menuRepaintPending = true;
                        } else if (!bestScoreBeaten) {
                            if (tableRedrawPending) {
                                drawLevel();
                                tableRedrawPending = false;
                            }
                            menuRepaintPending = true;
                        }
                        if (bestScoreBeaten) {
                            drawBestScoreNotice();
                            if ((keyState & ~lastKeys & 0x408040) != 0) {
                                noticeBackdropPending = true;
                                cleanup();
                                stageLoadStep = 0;
                                changeState(2, 0);
                            }
                            break;
                        }
                    }
                    if (lastMenuCursor != menuCursor) {
                        menuRepaintPending = true;
                    }
                    int extraRows = 0;
                    if (questionId != 0) {
                        extraRows = 2;
                        measureWidth(resourceString(questionId) + " ?");
                    }
                    // There is one 14-px row per item plus one, and two more when a question line
                    // is shown. Example: 5 items and no question give boxH = 84, boxY = 64 - 42 =
                    // 22 and the first text at y = 30, so the box is centred on y = 64.
                    int boxH = 14 * (menuCount + 1 + extraRows);
                    int boxY = 64 - (boxH >> 1);
                    int yPos = boxY + 7 + 1;
                    // The box and the unselected rows are repainted only when dirty or menuRepaintPending. On
                    // other frames only the selected row is redrawn.
                    if (dirty || menuRepaintPending) {
                        for (int k = 0; k < menuCount; k++) {
                            measureWidth(menuLabels[k]);
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(65666);
                        graphics.fillRect(0, boxY, 128, boxH);
                        graphics.setColor(16777215);
                        graphics.drawRect(0, boxY, 127, boxH);
                    }
                    drawSideIcons(27, -1);
                    if (questionId != 0) {
                        drawCentered(resourceString(questionId) + "?", 64, yPos, 0);
                        yPos += 28;
                    }
                    for (int k = 0; k < menuCount; k++) {
                        if (k == menuCursor) {
                            int w = measureWidth(menuLabels[k]);
                            if (menuCursor == k) {
                                int labelWidth;
                                if ((labelWidth = measureWidth(menuLabels[k])) > 98) {
                                    // Too wide: scroll the selected item horizontally
                                    drawString(menuLabels[k], 15 - textScrollX, yPos, 0);
                                    textScrollX += 3;
                                    if (labelWidth - textScrollX <= 0) {
                                        textScrollX = -113;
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
                                    drawCentered(menuLabels[k], 64, yPos, 0);
                                }
                            } else {
                                drawCentered(menuLabels[k], 64, yPos, 0);
                            }
                            if (w > 98) {
                                setMarker(13, yPos + 4, false);
                            } else {
                                // This places the marker 2 px left of the centred text. Example: w
                                // = 40 puts the text at x = 44 and the marker at 42. Text wider
                                // than 98 px always gets x = 13.
                                setMarker(64 - (w >> 1) - 5 + 3, yPos + 4, false);
                            }
                            markerVisible = true;
                        } else if (dirty || menuRepaintPending) {
                            int w;
                            // Unselected rows wider than 110 px do not scroll. They are drawn from
                            // x = 9 and masked at both sides instead.
                            if ((w = measureWidth(menuLabels[k])) > 110) {
                                drawString(menuLabels[k], 9, yPos, 0);
                                graphics.setColor(65666);
                                graphics.setClip(0, 0, 128, 128);
                                graphics.fillRect(1, yPos, 8, 14);
                                graphics.fillRect(119, yPos, 8, 14);
                                graphics.setColor(16777215);
                                graphics.fillRect(0, yPos, 1, 14);
                                graphics.fillRect(127, yPos, 1, 14);
                            } else {
                                drawCentered(menuLabels[k], 64, yPos, 0);
                            }
                        }
                        yPos += 14;
                    }
                    // Both are cleared only after a full redraw, so the next frame repaints just
                    // the selection.
                    menuRepaintPending = false;
                    dirty = false;
                    handleMenuKeys();
                    break;
                }
                default:
                    break;
                }
                if (currentScene != 2 && (previousScene != 2 || currentScene != 7) && (previousScene != 2 || currentScene != 6)) {
                    stopAllSounds();
                    stopAllSounds();
                }
                break;
            case 3:
                updateGameScene();
                break;
            case 6:
                switch (sceneStep) {
                case 0:
                    unloadCardImages();
                    hideMarker();
                    creditsLineOffset = -1;
                    savedMenuCursor = menuCursor;
                    setPalette(0);
                    sceneStep = 2;
                    break;
                case 1:
                    updateCredits();
                    break;
                case 2:
                    // The page text is drawn only while creditsLineOffset is -1, as set on entry in step
                    // 0.
                    if (creditsLineOffset == -1) {
                        drawPanelBackdrop();
                        int yPos = 28;
                        for (int id = 2162688; id <= 2162689; id++) {
                            drawCentered(resourceString(id), 64, yPos, 0);
                            yPos += 9;
                        }
                        // This fixed y of 46 equals yPos after the two lines above (28 + 2 * 9).
                        // yPos is still advanced so the following lines stay 9 px apart.
                        drawCentered(resourceString(2162690) + versionText, 64, 46, 0);
                        yPos += 9;
                        for (int id = 2162691; id <= 2162694; id++) {
                            drawCentered(resourceString(id), 64, yPos, 0);
                            yPos += 9;
                        }
                    }
                    if ((keyState & ~lastKeys & 0x10000) != 0) {
                        if (creditsFromBonus && ImageLoader.isAvailable()) {
                            changeState(14, 0);
                        } else {
                            exitToMenu();
                        }
                        creditsFromBonus = false;
                    }
                    if ((keyState & ~lastKeys & 0x408040) != 0) {
                        timer = -1;
                        creditsLineOffset = 0;
                        sceneStep = 1;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 7:
                switch (sceneStep) {
                case 0:
                    openHelp();
                    sceneStep = 1;
                    break;
                case 1: {
                    if (helpTopic == 0) {
                        drawSideIcons(27, 19);
                    }
                    if ((keyState & ~lastKeys & 0x10000) != 0 && (helpTopic == 0 || helpFromGame)) {
                        exitToMenu();
                        break;
                    }
                    // Redrawing is skipped when no key is new and dirty is clear, except on page
                    // 0, which redraws every frame for its scrolling selection.
                    if (!dirty && (keyState & ~lastKeys) == 0 && helpTopic != 0) {
                        break;
                    }
                    // A key frame also forces a redraw on the next frame, because helpFirstLineId and
                    // helpTopic change below, after this frame has already been drawn.
                    dirty = (keyState & ~lastKeys) != 0;
                    int bottomH = FrameData.getPartHeight(18, 28);
                    int boxW = 5;
                    int firstId = 0;
                    int lastId = 0;
                    int rowH = 11;
                    int itemH = 11;
                    boolean hasOption = false;
                    switch (helpTopic) {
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
                    // helpFirstLineId is the first id shown under the title (firstId). A value of -1
                    // means start at the top.
                    if (helpFirstLineId == -1) {
                        helpFirstLineId = firstId + 1;
                    }
                    // canScrollUp is true when the page has been scrolled down, so the upper arrow is
                    // drawn.
                    boolean canScrollUp = helpFirstLineId != firstId + 1;
                    boolean canScrollDown = false;
                    if (shownHelpTopic != helpTopic || helpTopic != 0 || helpTopic == 0) {
                        shownHelpTopic = helpTopic;
                        drawPanelBackdrop();
                        setSpacing(0, 4, rowH);
                        if (canScrollUp) {
                            int offsetX = 0;
                            if (helpTopic == 6) {
                                offsetX = 20;
                            }
                            FrameData.drawPart(18, 5, 64 - (iconW >> 1) - offsetX, 18, 0, graphics);
                        }
                        if (hasOption) {
                            // helpBetIndex wraps through 0..2 in both directions, so it always stays a
                            // valid column for paytable and paytableBets.
                            if ((keyState & ~lastKeys & 0x80020) != 0) {
                                if (helpBetIndex == 0) {
                                    helpBetIndex = 2;
                                } else {
                                    helpBetIndex--;
                                }
                            }
                            if ((keyState & ~lastKeys & 0x100080) != 0) {
                                if (helpBetIndex == 2) {
                                    helpBetIndex = 0;
                                } else {
                                    helpBetIndex++;
                                }
                            }
                            String columnLabel = resourceString(2097210) + ": " + paytableBets[helpBetIndex];
                            int columnLabelW = measureWidth(columnLabel);
                            FrameData.drawPart(18, 14, 120 - columnLabelW - 2 - 8, 16, 0, graphics);
                            FrameData.drawPart(18, 15, 120, 16, 0, graphics);
                            drawString(columnLabel, 120 - columnLabelW - 2, 16, 0);
                        }
                        int yPos = 18 + (iconH + 2);
                        boolean textBoxDrawn = false;
                        int id = helpFirstLineId;
                        while (id <= lastId) {
                            // Lines are drawn while they fit between the top and the strip of
                            // height bottomH at the bottom. The first line that does not fit, or
                            // any line after a text box, stops the loop and shows the down arrow.
                            if (yPos > 0 && yPos + itemH < 128 - bottomH && !textBoxDrawn) {
                                if (helpTopic == 0) {
                                    if (menuCursor == id - helpFirstLineId) {
                                        int lineW;
                                        if ((lineW = measureWidth(resourceString(id))) > 128 - boxW) {
                                            // Same scrolling as the menu. textScrollX = boxW - 128
                                            // restarts the text at x = 128, and the strip left of
                                            // boxW is then masked.
                                            drawString(resourceString(id), boxW - textScrollX, yPos, 0);
                                            textScrollX += 3;
                                            if (lineW - textScrollX <= 0) {
                                                textScrollX = boxW - 128;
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
                                } else if (helpTopic == 1) {
                                    drawCentered(resourceString(id), 64, yPos, 0);
                                } else if (helpTopic == 3) {
                                    drawCentered(resourceString(id), 64, yPos, 0);
                                    yPos += rowH;
                                    drawCardRow(id, yPos);
                                    yPos += 21;
                                } else if (helpTopic == 6) {
                                    drawString(resourceString(id), boxW, yPos, 0);
                                    if (id >= firstId + 1 && id <= lastId) {
                                        // The first body line uses row 0. Page 6 has ids
                                        // firstId+1..firstId+11, which matches the 11 rows of
                                        // paytable.
                                        int w = measureWidth("" + paytable[id - firstId - 1][helpBetIndex]);
                                        drawString("" + paytable[id - firstId - 1][helpBetIndex], 128 - w - 5, yPos, 0);
                                    }
                                } else {
                                    textScrollLine = 0;
                                    drawTextBox(resourceString(id), yPos, 124, 128 - yPos - bottomH);
                                    textBoxDrawn = true;
                                }
                                if (helpTopic != 3) {
                                    yPos += rowH;
                                }
                                id++;
                                continue;
                            }
                            // More lines below: draw the scroll-down arrow
                            if (id <= lastId) {
                                canScrollDown = true;
                                int offsetX = 0;
                                if (helpTopic == 6) {
                                    offsetX = 20;
                                }
                                FrameData.drawPart(18, 4, 64 - (iconW >> 1) - offsetX, 128 - iconH - 1, 0, graphics);
                            }
                            break;
                        }
                        resetSpacing();
                        drawCentered(resourceString(firstId), 64, 6, 0);
                    }
                    if (helpTopic == 0) {
                        // This tracks the text rows, which start at 18 + iconH + 2 and are 15 px
                        // apart, and adds 4. Example: menuCursor = 2 gives 54 + iconH.
                        setMarker(boxW, menuCursor * rowH + 15 + 3 + iconH + 6, false);
                        markerVisible = true;
                        if ((keyState & ~lastKeys & 0x40008) != 0) {
                            textScrollX = 0;
                            // The selection wraps through 0..5, one for each of pages 1..6, which
                            // are chosen below as menuCursor + 1.
                            if (--menuCursor < 0) {
                                menuCursor = 5;
                            }
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x200200) != 0) {
                            textScrollX = 0;
                            menuCursor = (menuCursor + 1) % 6;
                            break;
                        }
                        if ((keyState & ~lastKeys & 0x400040) == 0 && (keyState & ~lastKeys & 0x8000) == 0) {
                            break;
                        }
                        textScrollX = 0;
                        helpFirstLineId = -1;
                        helpTopic = (byte) (menuCursor + 1);
                        break;
                    }
                    hideMarker();
                    // Scrolling moves one line at a time and is bounded by the title line and
                    // lastId. It acts only while the matching arrow is shown.
                    if ((keyState & ~lastKeys & 0x200200) != 0 && canScrollDown) {
                        if (helpFirstLineId < lastId) {
                            helpFirstLineId++;
                        }
                    } else if ((keyState & ~lastKeys & 0x40008) != 0 && canScrollUp) {
                        if (helpFirstLineId > firstId + 1) {
                            helpFirstLineId--;
                        }
                    } else if ((keyState & ~lastKeys & 0x10000) != 0 && !helpFromGame) {
                        helpFirstLineId = -1;
                        textScrollLine = 0;
                        // Going back to the index reselects the page that was just left.
                        menuCursor = (byte) (helpTopic - 1);
                        helpTopic = 0;
                    }
                    if ((keyState & ~lastKeys) != 0) {
                        playSound(7);
                    }
                    break;
                }
                case 2:
                    helpFromGame = true;
                    openHelp();
                    sceneStep = 1;
                    break;
                default:
                    break;
                }
                break;
            case 10:
                switch (sceneStep) {
                case 0:
                    // Two font images, the card images and the menu background are dropped, then
                    // gc frees their memory for the promotion screen.
                    fontImages[0] = null;
                    fontImages[2] = null;
                    unloadCardImages();
                    unloadMenuBackground();
                    System.gc();
                    loadStep = 0;
                    stopAllSounds();
                    showLoadingScreen();
                    if (!secondPromoOpen) {
                        if (bonusAwarded) {
                            // The second byte of record 10 is 1 only when bonusAwarded is set.
                            writeRecord(10, new byte[]{1, 1}, 2);
                        } else {
                            writeRecord(10, new byte[]{1, 0}, 2);
                        }
                        promoVisited = true;
                    }
                    changeState(10, 1);
                    break;
                case 1:
                    if (!secondPromoOpen) {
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
                            loadMenuBackground();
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
                int boxWidth = measureMaxWidth(resourceString(2097310)) + 10 > 127 ? 127 : measureMaxWidth(resourceString(2097310)) + 10;
                graphics.drawRect((128 - boxWidth) >> 1, 26, boxWidth, 75);
                drawLines(resourceString(2097310), 64, dialogY - 30, 0);
                drawCentered(resourceString(2097213), 64, dialogY, 0);
                drawCentered(resourceString(2097214), 64, dialogY + 15, 0);
                drawSideIcons(27, -1);
                // The marker sits beside the first choice when confirmYes is set, and beside the
                // second choice, 15 px lower, otherwise.
                int yOffset = confirmYes ? 0 : 15;
                setMarker(dialogX - 10, dialogY + yOffset + 4, false);
                markerVisible = true;
                if ((keyState & ~lastKeys) != 0) {
                    // The two vertical key groups only toggle the choice. Any other new key acts
                    // only if it is in 0x408040.
                    if ((keyState & ~lastKeys & 0x200200) == 0 && (keyState & ~lastKeys & 0x40008) == 0) {
                        if ((keyState & ~lastKeys & 0x408040) != 0) {
                            if (confirmYes) {
                                questionId = 2097165;
                                finishConfirm(true);
                                break;
                            }
                            hideMarker();
                            drawLevel();
                            currentScene = 2;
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
                int boxWidth = measureMaxWidth(resourceString(2097303)) + 10 > 127 ? 127 : measureMaxWidth(resourceString(2097303)) + 10;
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

            if (markerVisible) {
                // Swing the marker back and forth
                if (markerSwingDir > 0) {
                    // The counter runs between 0 and 660. The mask keeps the low 7 bits of
                    // frameDelta, so each step is 0..127 ms and a long frame cannot jump it.
                    if ((markerSwing += frameDelta & 0x7f) >= 660) {
                        markerSwing = 660;
                        markerSwingDir = -1;
                    }
                } else if ((markerSwing -= frameDelta & 0x7f) <= 0) {
                    markerSwing = 0;
                    markerSwingDir = 1;
                }

                int partX;
                int markerFrame;

                if (markerOnRight) {
                    partX = markerX - 3;
                    markerFrame = 29;
                } else {
                    // Here frame 7 is placed so that its right edge sits 3 px left of markerX.
                    // Frame 29 starts 3 px left of it instead.
                    partX = markerX - FrameData.getPartWidth(18, 7) - 3;
                    markerFrame = 7;
                }
                // The horizontal offset is markerSwing * 6 / 660 - 3, which swings from -3 to +3
                // px. Example: 330 gives 0.
                FrameData.drawPart(18, markerFrame, partX + (markerSwing * 6 / 660 - 3), markerY, 0, g);
            }

            AnimatedSprite.drawAll(null);
            AnimatedSprite.drawAll(g);
            painting = false;
        }
    }

   private static void changeState(int state, int subState) {
      // The previous main state is kept in previousScene, and nextSceneStep is reset to -1 on every change.
      previousScene = currentScene;
      currentScene = (byte) state;
      sceneStep = (byte) subState;
      nextSceneStep = -1;
   }

   private void updateStartup() {
      switch (sceneStep) {
         case 0:
            // timer 0 means the splash has not been drawn yet. splashDone stops a second draw
            // after the countdown has set timer back to 0.
            if (timer == 0 && !splashDone) {
               markResourceUsed(25);
               reloadResources();
               drawSplash(0);
               markResourceUnused(25);
               // The countdown subtracts frameDelta each call until 3000 is used up.
               timer = 3000;
            } else if ((timer -= frameDelta) <= 0) {
               splashDone = true;
               timer = 0;
               sceneStep = 1;
            }
            break;
         case 1:
            if (hasSaveRecord(10)) {
               byte[] settings = readRecord(10);
               // Bytes 0 and 1 are read, so a stored entry 10 must hold at least two bytes.
               if (settings[0] == 1) {
                  promoVisited = true;
               }
               if (settings[1] == 1) {
                  bonusAwarded = true;
               }
            }

            if (hasSaveRecord(11)) {
               this.completedFlags = readRecord(11);
            } else {
               // Without entry 11 the 15 record bytes are zeroed and saved, so later starts find
               // the entry.
               for (int i = 0; i < this.completedFlags.length; ++i) {
                  this.completedFlags[i] = 0;
               }
               writeRecord(11, this.completedFlags, this.completedFlags.length);
            }

            if (hasSaveRecord(5)) {
               sfxFlag = readRecord(5)[0] != 0;
            } else {
               sfxFlag = true;
            }

            markResourceUsed(32);
            loadImages();
            sceneStep = 4;
            ImageLoader.init(GloftSPK9.instance, Display.getDisplay(GloftSPK9.instance), 128, 128);
            if (ImageLoader.isAvailable()) {
               secondPromoOffered = ImageLoader.getFlag();
               showLoadingScreen();
            }

            try {
               this.newBadgeImage = Image.createImage("/new");
            } catch (Exception e) {
               // the image is optional
            }
            break;
         case 2:
            switch (loadStep) {
               case 0:
                  markResourceUsed(33);
                  markResourceUsed(35);
                  reloadResources();
                  // versionText falls back to the MIDlet-Version property only when nothing has set
                  // it before.
                  if (versionText == null) {
                     versionText = GloftSPK9.instance.getAppProperty("MIDlet-Version");
                  }

                  loadCardGraphics();
                  break;
               case 1:
                  loadLevelData();
                  break;
               case 2:
                  markResourceUsed(46);
                  markResourceUsed(36);
                  markResourceUsed(45);

                  // Column 20 of each level row holds a resource id; 0 or below means none.
                  for (int i = 0; i < stageCount; ++i) {
                     if (levelData[i][20] > 0) {
                        markResourceUsed(levelData[i][20]);
                     }
                  }

                  markResourceUsed(47);
                  markResourceUsed(43);
                  markResourceUsed(48);
                  markResourceUsed(44);
                  reloadResources();

                  for (int i = 0; i < 8; ++i) {
                     int soundId = -1;
                     switch (i) {
                        case 0:
                           soundId = 46;
                           break;
                        case 1:
                           soundId = 45;
                           break;
                        case 2:
                           soundId = 36;
                           break;
                        case 3:
                           markResourceUnused(47);
                           // Slot 3 takes its resource from column 20 of the current level's row;
                           // stageNumber is 1-based.
                           soundId = levelData[stageNumber - 1][20];
                           break;
                        case 4:
                           soundId = 47;
                           break;
                        case 5:
                           soundId = 43;
                           break;
                        case 6:
                           soundId = 48;
                           break;
                        case 7:
                           soundId = 44;
                           break;
                        default:
                           break;
                     }

                     // A slot is filled only once, so running this step again keeps existing Sound
                     // objects. A slot whose resource bytes are absent stays null.
                     if (resourceBytes(soundId) != null && this.sounds[i] == null) {
                        this.sounds[i] = new Sound(resourceBytes(soundId), 1);
                        this.sounds[i].setSoundListener(this);
                     }
                  }

                  markResourceUnused(46);
                  markResourceUnused(36);
                  markResourceUnused(45);
                  markResourceUnused(47);
                  markResourceUnused(43);
                  markResourceUnused(48);
                  markResourceUnused(44);
                  break;
               default:
                  break;
            }

            // One loading step runs per call, with loadStep 0..2 choosing it. Once loadStep
            // reaches 3, the next call leaves loading.
            if (loadStep < 3) {
               drawCards(loadStep);
               loadStep++;
            } else {
               afterState = 2;
               nextSceneStep = 4;
               sfxFlag = false;
               loadMenuStep();
               savedMenuCursor = 0;
            }
            break;
         case 4:
            if (timer == 0) {
               graphics.setClip(0, 0, 128, 128);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 128);
               String message = resourceString(2097313);
               // Drawn once while timer is 0 and then counted down; afterwards loading starts at
               // step 0.
               drawLines(message, 64, 64 - (measureHeight(message) >> 1), 0);
               timer = 3000;
            } else if ((timer -= frameDelta) <= 0) {
               timer = 0;
               sceneStep = 2;
               loadStep = 0;
            }
            break;
         default:
            break;
      }
   }

   private static void loadMenuBackground() {
      // Resource 24 is loaded only when it is not already cached.
      if (cachedObjects[24] == null) {
         markResourceUsed(24);
         reloadResources();
      }
   }

   private static void unloadMenuBackground() {
      // This is the counterpart of loadMenuBackground: resource 24 is marked unused before reloading.
      markResourceUnused(24);
      reloadResources();
   }

   private void drawSplash(int screen) {
      graphics.setClip(0, 0, 128, 128);
      switch (screen) {
         case 0:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            // This centres the image on the 128x128 screen.
            graphics.drawImage(resourceImage(25), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            break;
         case 1:
         case 2:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(resourceImage(24), 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
         default:
            break;
      }
   }

   public final void hideNotify() {
      // The paused flag makes repeated calls do nothing until showNotify clears it.
      if (!GloftSPK9.paused) {
         GloftSPK9.paused = true;
         queueStart = queueEnd;
         // Key state is cleared so no key stays held across the interruption.
         keyState = 0;
         lastKeys = 0;
         keyHoldTime = 0;
         this.stopAllSounds();
         this.stopAllSounds();
         if (currentScene == 3 && sceneStep == 13) {
            tableRedrawPending = true;
            if (matchPhase != 1) {
               savedOverlayFlags = overlayFlags;
               overlayFlags = 0;
               if (gameMode == 0) {
                  savedTimer = timer;
               }
            }

            // This runs before matchPhase is forced to 2 below, so previousState records the value
            // from before hiding. The test reduces to gameMode 0..2 with matchPhase neither 1 nor 2.
            if (gameMode == 0 && matchPhase != 1 && matchPhase != 2 || gameMode == 1 && matchPhase != 1 && matchPhase != 2 || gameMode == 2 && matchPhase != 1 && matchPhase != 2) {
               hideMarker();
               savedDrawFlags = drawFlags;
               savedPreviousState = previousState;
               previousState = matchPhase;
            }

            pictureFromPause = false;
            // Difficulty 1, 7 and 17 are kept; every other value becomes 2.
            if (matchPhase != 1 && matchPhase != 7 && matchPhase != 17) {
               matchPhase = 2;
            }

            if (matchPhase == 17) {
               confirmYes = false;
               overlayFlags = savedOverlayFlags;
            }
         } else if (currentScene == 10) {
            ImageLoader.setPaused(true);
         } else if (currentScene != 11 && currentScene != 12) {
            if (currentScene == 13) {
               confirmYes = true;
            }
         } else {
            confirmYes = false;
         }

         if (menuQuestionOpen) {
            menuCursor = 1;
         }
      }
   }

   public final void showNotify() {
      if (ready) {
         queueStart = queueEnd;
         keyState = 0;
         lastKeys = 0;
         keyHoldTime = 0;
         GloftSPK9.paused = false;
      }

      // Any non-negative loadingCardsShown is replaced by the -2 marker; negative values stay.
      if (loadingCardsShown >= 0) {
         loadingCardsShown = -2;
      }

      if (currentScene == 7) {
         dirty = true;
      }

      if (currentScene == 3 && sceneStep == 4) {
         menuPanel.setPendingSeq(1 + (stageNumber - 1) * 3);
         sceneStep = 5;
      }

      if (currentScene == 2 && sceneStep == 6) {
         if (chosenMenuAction == 7) {
            // menuCursor and helpTopic are put back to their values from before startConfirm.
            int cooldownSave = menuCursor;
            int energySave = helpTopic;
            startConfirm(2097164);
            menuCursor = cooldownSave;
            helpTopic = energySave;
         }

         if (chosenMenuAction == 10) {
            int energySave = helpTopic;
            startConfirm(2097165);
            // Here menuCursor is forced to 1 rather than restored.
            menuCursor = 1;
            helpTopic = energySave;
         }

         noticeBackdropPending = true;
      }

      if (currentScene == 2 && sceneStep == 5 && previousScene == 3 && matchPhase != 1 && matchPhase != 7 && matchPhase != 17) {
         openPauseMenu();
      }

      if (currentScene == 3 && sceneStep == 15) {
         sceneStep = 14;
      }

      if (currentScene == 3 && sceneStep == 16 && drawFlags == -1) {
         previousState = -1;
      }

      if (currentScene == 3 && sceneStep == 17 && selection == -1) {
         if (scrollTextBox()) {
            redrawNeeded = true;
            showStageEndText();
         } else {
            selection = 0;
         }
      }

      if (currentScene == 10) {
         ImageLoader.setPaused(false);
      }

      redrawNeeded = true;
   }

   protected final void keyPressed(int keyCode) {
      // The second argument is 1 for a press and 0 for a release.
      queueEvent(keyToMask(keyCode), 1);
   }

   protected final void keyReleased(int keyCode) {
      queueEvent(keyToMask(keyCode), 0);
   }

   private void drawOutlinedText(String str, int x, int y, int color, int outlineColor) {
      graphics.setFont(font);
      graphics.setClip(0, 0, 128, 128);
      // The outline is the text drawn four times at one-pixel offsets, with the text itself drawn
      // on top.
      graphics.setColor(outlineColor);
      graphics.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(color);
      graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Scores the best poker hand made of the common cards and the given hand
    * (1 = player, 2 = girl). When collect is set, the five cards of the hand
    * are stored in that side's kicker array.
    */
   private int evaluateHand(int hand, boolean collect) {
      int[] holeCards;
      int[] bestCards;
      if (hand == 1) {
         holeCards = playerCards;
         bestCards = collect ? playerKickers : null;
      } else if (hand == 2) {
         holeCards = girlCards;
         bestCards = collect ? girlKickers : null;
      } else {
         holeCards = null;
         bestCards = null;
      }

      // Only hands 1 and 2 add their two hole cards; any other value scores the common cards
      // alone.
      int commonUsed = commonCards == null ? 0 : commonCount;
      int extras = holeCards == null ? 0 : 2;
      int[] allCards = new int[extras + commonUsed];
      int kickerCount = 0;
      int idx = 0;

      for (int i = 0; i < commonUsed; ++i) {
         allCards[idx++] = commonCards[i];
      }

      for (int i = 0; i < extras; ++i) {
         allCards[idx++] = holeCards[i];
      }

      // sort by rank, highest first
      for (int pass = 0; pass < allCards.length; ++pass) {
         for (int i = 0; i <= allCards.length - 2 - pass; ++i) {
            if (rankOf(allCards[i]) < rankOf(allCards[i + 1])) {
               int swap = allCards[i];
               allCards[i] = allCards[i + 1];
               allCards[i + 1] = swap;
            }
         }
      }

      boolean hasFlush = false;
      int flushSuit = -1;
      boolean hasStraight = false;
      boolean hasQuad = false;
      int quadRank = 0;
      int tripletCount = 0;
      int[] triplets = new int[]{0, 0};
      int pairCount = 0;
      // Seven cards allow at most three pairs or two triplets, which sets the sizes of these
      // arrays.
      int[] pairs = new int[]{0, 0, 0};

      // rankCounts and suitCounts are shared static counters for ranks and suits, so they are cleared
      // on every call.
      for (int i = 0; i < 13; ++i) {
         rankCounts[i] = 0;
      }

      for (int i = 0; i < 4; ++i) {
         suitCounts[i] = 0;
      }

      for (int i = 0; i < allCards.length; ++i) {
         int rank = rankOf(allCards[i]);
         int suit = suitOf(allCards[i]);
         rankCounts[rank]++;
         suitCounts[suit]++;
      }

      int highRank = -1;
      int run = 0;

      for (int suit = 0; suit < 4; ++suit) {
         // With seven cards only one suit can reach five, so the first match is the flush suit.
         if (suitCounts[suit] >= 5) {
            flushSuit = suit;
            hasFlush = true;
            break;
         }
      }

      for (int rank = 0; rank < 13; ++rank) {
         switch (rankCounts[rank]) {
            case 2:
               pairs[pairCount++] = rank;
               break;
            case 3:
               triplets[tripletCount++] = rank;
               break;
            case 4:
               hasQuad = true;
               quadRank = rank;
               break;
            default:
               break;
         }

         if (rankCounts[rank] > 0) {
            // Runs count only ascending ranks 0..12, with no wrap from 12 back to 0. highRank ends
            // as the top rank of the highest run of five or more.
            if (++run >= 5) {
               highRank = rank;
               hasStraight = true;
            }
         } else {
            run = 0;
         }
      }

      if (hasFlush && hasStraight) {
         int suited = 0;
         for (int i = 0; i < allCards.length; ++i) {
            if (rankOf(allCards[i]) > highRank - 5 && rankOf(allCards[i]) <= highRank && flushSuit == suitOf(allCards[i])) {
               ++suited;
            }
         }

         // A straight flush is checked only for the highest straight found. If that run's five
         // ranks are not all in the flush suit, the straight is dropped and the flush branch
         // scores the hand.
         if (suited < 5) {
            hasStraight = false;
         }
      }

      int handRank;
      int score;
      if (hasStraight && hasFlush && highRank == 12) {
         handRank = 1;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               // allCards is sorted by rank, highest first, so requiring a lower rank than the
               // last card taken keeps one card per rank. Ranks above 7 give the five cards 8..12.
               if (rankOf(allCards[i]) > 7 && suitOf(allCards[i]) == flushSuit && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(bestCards[kickerCount - 1]))) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 9000000;
      } else if (hasStraight && hasFlush) {
         handRank = 2;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) > highRank - 5 && rankOf(allCards[i]) <= highRank && suitOf(allCards[i]) == flushSuit
                     && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(bestCards[kickerCount - 1]))) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 8000000 + highRank * 169;
      } else if (hasQuad) {
         handRank = 3;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == quadRank) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 7000000 + quadRank * 169;
      } else if (tripletCount == 1 && pairCount > 0 || tripletCount == 2) {
         handRank = 4;
         int tripleRank;
         int pairRank;
         // Ranks are scanned upwards, so with two triplets triplets[1] is the higher one. The
         // lower triplet serves as the pair, and only two of its cards are taken.
         if (tripletCount == 2) {
            tripleRank = triplets[1];
            pairRank = triplets[0];
         } else {
            tripleRank = triplets[0];
            // With one triplet, seven cards hold at most two pairs, and pairs[1] is then the
            // higher one.
            pairRank = pairCount == 1 ? pairs[0] : pairs[1];
         }

         if (collect) {
            int pairTaken = 0;
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == tripleRank) {
                  bestCards[kickerCount++] = allCards[i];
               } else if (rankOf(allCards[i]) == pairRank && pairTaken < 2) {
                  bestCards[kickerCount++] = allCards[i];
                  ++pairTaken;
               }
            }
         }
         // 2197 is 13^3 and 169 is 13^2. With ranks 0..12 the triple rank always outweighs the
         // pair rank, and both stay below the one-million step between hand classes.
         score = 6000000 + tripleRank * 2197 + pairRank * 169;
      } else if (hasFlush) {
         handRank = 5;
         int rankSum = 0;
         for (int i = 0; i < allCards.length; ++i) {
            // Cards are in rank order, so the first five of the flush suit are its highest.
            // rankSum adds those five ranks.
            if (suitOf(allCards[i]) == flushSuit && kickerCount < 5) {
               rankSum += rankOf(allCards[i]);
               if (collect) {
                  bestCards[kickerCount] = allCards[i];
               }
               ++kickerCount;
            }
         }
         score = rankSum + 5000000;
      } else if (hasStraight) {
         handRank = 6;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) > highRank - 5 && rankOf(allCards[i]) <= highRank && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(bestCards[kickerCount - 1]))) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 4000000 + highRank * 169;
      } else if (tripletCount == 1) {
         handRank = 7;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == triplets[0]) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 3000000 + triplets[0] * 169;
      } else if (pairCount >= 2) {
         handRank = 8;
         // Seven cards hold at most three pairs; the two highest are used.
         int highPair = pairCount > 2 ? pairs[2] : pairs[1];
         int lowPair = pairCount > 2 ? pairs[1] : pairs[0];
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == lowPair || rankOf(allCards[i]) == highPair) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 2000000 + highPair * 2197 + lowPair * 169;
      } else if (pairCount == 1) {
         handRank = 9;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == pairs[0]) {
                  bestCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 1000000 + pairs[0] * 169;
      } else {
         handRank = 0;
         score = 0;
      }

      // fill up to five cards with the highest unused cards
      int kickerScore = 0;
      // Without collect, kickerScore stays 0 and still overwrites the stored kicker score below.
      if (collect && kickerCount < 5) {
         int missing = 5 - kickerCount;
         for (int k = 0; k < missing; ++k) {
            int bestIdx = -1;

            for (int i = 0; i < allCards.length; ++i) {
               boolean isUsed = false;

               for (int j = 0; j < kickerCount && !isUsed; ++j) {
                  // Cards are told apart by their low 8 bits, so two entries with the same low
                  // byte count as the same card.
                  if ((0xff & bestCards[j]) == (0xff & allCards[i])) {
                     isUsed = true;
                  }
               }

               if (!isUsed && (bestIdx == -1 || rankOf(allCards[i]) > rankOf(allCards[bestIdx]))) {
                  bestIdx = i;
               }
            }

            bestCards[kickerCount++] = allCards[bestIdx];
            // Weights are 1 << (16 - 4k): 65536, 4096, 256, 16 and 1 for the first to fifth filler
            // card. Ranks stay below 13, so each rank fits its own 4-bit slot and an earlier
            // filler always outweighs all later ones. Fillers of rank 10 then 7 give 10*65536 +
            // 7*4096 = 684032.
            kickerScore += (1 << 16 - (k << 2)) * rankOf(allCards[bestIdx]);
         }
      }

      if (hand == 1) {
         System.out.println(new StringBuffer().append("Playerhand::").append(handRank).toString());
         playerHandRank = handRank;
         playerHandValue = kickerScore;
      } else if (hand == 2) {
         System.out.println(new StringBuffer().append("GIRLhand::").append(handRank).toString());
         opponentHandRank = handRank;
         opponentHandValue = kickerScore;
      }

      return score;
   }

   private static void updateBetTotals() {
      allInEvened = 2;
      opponentStake += opponentChips;
      opponentChips = 0;
      // With opponentStake 100, opponentChips 20, playerStake 150 and chips 0, this gives opponentStake 120, chips
      // 30, playerStake 120 and pot 240. pot always ends as twice the new opponentStake.
      chips = chips + playerStake - opponentStake;
      playerStake = opponentStake;
      pot = opponentStake + playerStake;
   }

   /**
    * Picks an outcome at random, weighted by the opponentDecisionOdds row of the current
    * handStrengthRow. More than two picks of outcome 1 in a row turn into
    * outcome 2.
    */
   private int pickOutcome() {
      // randomRange excludes its upper bound, so the roll is 1..99.
      int roll = randomRange(1, 100);
      int cumulative = 0;

      for (int col = 0; col <= 3; ++col) {
         // Columns 0..3 hold weights that are added up as the loop runs. A roll beyond their sum
         // falls through to outcome 3.
         if (roll <= cumulative + opponentDecisionOdds[handStrengthRow][col]) {
            if (col == 1) {
               // The third pick of outcome 1 in a row becomes outcome 2 and restarts the count.
               // Any other outcome also restarts it.
               if (++repeatCount > 2) {
                  repeatCount = 0;
                  return 2;
               }
            } else {
               repeatCount = 0;
            }

            return col;
         }

         cumulative += opponentDecisionOdds[handStrengthRow][col];
      }

      return 3;
   }

   private int countRaises(int increment) {
      int raiseCount = 0;
      // Returns -1 when the opponent has no chips or they do not cover the gap playerStake -
      // opponentStake. Otherwise it counts the bet steps that also fit: a gap of 20 and chips of 70 cover 30,
      // 45 and 70 but not 120, giving 3.
      if (opponentChips > 0 && opponentChips >= playerStake - opponentStake) {
         for (int i = 0; i < this.betSteps.length; ++i) {
            if (opponentChips >= playerStake - opponentStake + this.betSteps[i]) {
               ++raiseCount;
            }
         }

         return raiseCount;
      } else {
         return -1;
      }
   }

   private static int randomRange(int min, int max) {
      int range = max - min;
      // An empty range returns 0, not min; otherwise the result lies in [min, max).
      if (range == 0) {
         return 0;
      }
      return Math.abs(random.nextInt()) % range + min;
   }

   private void showLoadingScreen() {
      this.stopAllSounds();
      ImageLoader.open(resourceString(2097153), 0);
   }
}
