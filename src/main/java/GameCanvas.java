import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
  private static byte[] textData;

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
  private static int lastE; // index of the next event to read from the queue
  private static int queueEnd; // index where the next event is written
  private static int frameCounter; // time the keys have been held

  /**
   * The size must stay a power of two, since indices wrap with & 0xF.
   */
  private static int[] buffer = new int[16]; // queue of key events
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

  private static Image[] images = {null, null, null, null};
  private static short[][] shortTables = {null, null};
  private static int sceneIndex = -1;

  private static byte charSpacing;

  private static byte displayLevel;
  private static byte lineHeight;

  private static int frameTick = 0;
  private static int elapsedTicks = 0;

  private int canvasWidth = 1040; 
  
  private int tileSize = 32;
  private int canvasHeight = 1071;

  private int[] charIndexTable = //
  {
    0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147,
    12, 7, 14, 13, 15, 2, 19, 24, 148, 23, 155, 150, 156, 149,
    158, 104, 106, 159, 108, 109
  };

  private static int currentLevel = -1;

  // common variables
  private static Random random;

  private static String statusText;
  private static byte direction = -1;

  private static boolean musicOn;
  private static boolean autoPlay;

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
  private static boolean inMenu;

  private static byte activeMode;

  private static byte nextMode;
  private static boolean needsRedraw;

  private static boolean bonusArmed = false;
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
  // PLAYER
  private static int[] girlCards;
  private static int[] playerCards = new int[11];
  private static int[] playerCardsExpected = new int[11];
  private static boolean[] unlocked = new boolean[5];

  private static byte lastEvent2;

  private static boolean debugMode;

  private static int chips;
  private static int balance;
  private static int dealerScore;

  private static int debtCounter;

  private static int bonusCount = 0;
  private static int counterL = 0;

  // DEALER
  private static int[] dealerCards;
  private static int[] dealerCards2 = new int[11];
  private static int[] dealerCardsExpected = new int[11];

  private static boolean[] flags = new boolean[5];

  private static byte lastSelection;
  private static byte selection;

  private static int betOffset;
  private static boolean animating;

  private static AnimatedSprite board;
  private static AnimatedSprite background;

  private static String message = "";
  private static String label;
  private static int extraBet;
  private static int columnIndex;
  private static byte frame = -1;

  private static int countdown;

  private static String[] labels = new String[3];
  private static int[] itemCounts = new int[3];
  private static boolean redrawNeeded;
  private static int cursor = -1;
  private static String[] itemLabels = new String[3];

  private static byte itemState;

  private static int[][] levelData;

  private static int retryCount;

  private static int spinCount;
  private static boolean boosted;

  private static boolean bonusA;
  private static boolean bonusB;
  private static boolean bonusC;
  private static byte bonusFlag;

  private static byte cardCount;

  private static byte[] bestRemaining = new byte[9];

  private static int[][] bestScores = new int[8][3];
  private static int[][] bestTimes = new int[8][3];

  private static int cheatCounter;

  private static int multiplier = 1;
  private static int lastBet;
  private static int markerY;

  private static boolean dirtyFlag;

  private static boolean announced;

  private static String nameText;

  private static int anchorX = -1;
  private static int anchorY = -1;
  private static boolean hasLast;
  private static int actionCode = -1;
  private static int anchorW = -1;

  private static int bonusCounter;
  private static boolean layoutDirty2;
  private static String errorText;

  private static byte[] deck = new byte[52];

  private static int deckSize;

  private static byte saveVersion;

  private static byte saveSlot;

  private static byte[] keyState2 = new byte[13];
  private static byte[] joyState = new byte[4];

  private static byte currentLevel2 = 1;
  private static byte prevMenuCursor;

  private static byte actionStep;

  private static int pendingCase = -1;

  private static byte messageTimer;
  private static boolean inputLocked;
  private static String hintText;
  private static String[] hintLines = new String[3];
  private static int autoTimer;
  private static boolean confirmed;

  private static AnimatedSprite menuPanel;

  private static boolean hudVisible;
  private static boolean debugOverlay = false;
  private static boolean canContinue = true; 

  private static int lastEvent;
  private static int[] commonCards = new int[5];

  private static int[] menuDisplay = new int[11];

  private static int[] menuTarget = new int[11];

  private static boolean[] flagPair = new boolean[2];

  private static boolean flipFlag = true;

  private static int commonCount;

  private static int actionCount2;

  private static int[] playerKickers = new int[5];

  private static int[] girlKickers = new int[5];
  private static int animFrame = 0;

  private static int animTimer = 0;
  private boolean dirtyFlag2 = false;
  private boolean dealt = false;
  private int cursorMode = 0;
  private int cursorIndex = -1;

  private int betMode = -1;

  private boolean awaitingResult = false;
  private int actionFlags = 0;

  private int dragY = 0;


  private int alpha = 128;


  private int[][] costTable = //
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

  private int[] damageTable = //
  {
    10, 25, 50
  };

  private static byte gravity;

  private static byte dealerCount;

  private static boolean bustedPlayer;

  private static boolean bustedDealer;

  private static byte defaultMode = 1;

  private static byte landingState;

  private byte[] cards = new byte[5];

  private int[] offsetsX =
  {
    -35, 12, 36, 46, 7
  };

  private int[] offsetsY =
  {
    7, -3, 5, -7, -9
  };

  private int aiLevel = 0;
  private int aiMode = 0;

  private int attackPhase = 0;
  private boolean attacking = false;
  private static String[] creditLines;

  private static byte[] effectBuffer;

  private static byte menuCount;

  private static boolean effectsEnabled;

  private static boolean bonusAwarded;

  private static int cooldownA;
  private static int cooldownB;

  private static int cooldownC = -1;
  private static int cooldownD;
  private static byte animPhase;

  private static byte bobDirection;

  private static int energy;
  private static int energyMax = -1;
  private static int energyMin = -1;
  private static int energyCap = -1;
  private static boolean dirty = true;
  private static String infoText;
  private static boolean confirmYes = false;
  private static boolean canReveal = false;

  private static int cursorX = 64;
  private static int cursorY = 64;
  private static boolean holdActive;
  private static boolean holdReleased;
  private static int holdTime;
  private static boolean introActive = true;
  private static boolean waitActive;
  private static int waitTime;
  private boolean overlayShown = false;
  private boolean overlayPending = true;
  private Image overlayImage = null;
  private int overlayX = 0;
  private int overlayY = 0;
  private int overlayTimer = 0;
  private boolean overlayDone = false;
  private boolean overlayHidden = false;
  private static boolean running;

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
  private static long startTime;
  private static long lastTime;
  private static int frameDelta;
  private static int autoFlag;

  /**
   * Font for printing
   */
  private static Font font;
  private static boolean showHud;

  private boolean layoutDirty = false;
  private static byte buttonA;
  private static byte buttonB;
  private static byte buttonC;
  private static byte buttonD;

  private byte[] completedFlags = new byte[15];
  private boolean gridEnabled = false;

  private static int extraCount;

  private int repeatCount;
  private static int lastResult;

  private int[] betSteps =
  {
    10, 25, 50, 100
  };

  private static int difficultyIndex;

  private static byte[][] payoutTable;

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
    String[] platformTags = {"ASP2", "MDPL", "RF06", "OPERATOR"};
    creditLines = new String[10];
    effectBuffer = new byte[10];
    // Proportional face, bold style, large size.
    font = Font.getFont(32, 1, 16);
    Font.getFont(32, 1, 0);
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
    int n = -1;
    do
    {
      n++;
    }
    while ((i -= resourceCounts[n]) >= 0);
    return n;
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
    int i = 0;
    do
    {
      i++;
    }
    while ((n = (n >>> 7)) > 0);
    return i;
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
    if ((textData[i] & 1) != 0) return;
    textData[i] |= 1;
    int n = slotGroupOf(i);
    if ((textData[i] & 2) == 0)
      resourceCounts[n + 10]++;
    else
      resourceCounts[n + 20]--;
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
    if ((textData[i] & 1) == 0) return;
    textData[i] &= ~1;
    int n = slotGroupOf(i);
    if ((textData[i] & 2) != 0)
      resourceCounts[n + 20]++;
    else
      resourceCounts[n + 10]--;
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
      int k = resourceCounts[n];
      // Stops as soon as no loaded-but-unused resource is left in this file. k keeps the number of
      // entries not yet passed, so i still lands on the next file's first index.
      while (resourceCounts[n + 20] > 0)
      {
        // if resource is loaded but no longer marked as "used"
        if ((textData[i] & 3) == 2)
        {
          cachedObjects[i] = null; // unload the resource
          textData[i] &= ~2;
          resourceCounts[n + 20]--;
        }
        i++;
        k--;
      }
      i += k;
    }

    // Ask the garbage collector to free up some memory:
    System.gc();

    loadState = 4;
    i = 0;
    for (int n = 0; n < 10; n++)
    {
      int k = resourceCounts[n];
      if (resourceCounts[n + 10] > 0)
        try
        {
          // Resource file n is read from the class path as "/0" to "/9". Each record starts with
          // its packed length, then a type byte.
          DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(n)).toString()));

          // Only files with pending loads are opened. Because k is decremented per record passed,
          // an exception that ends this file early still leaves i correct for the next file after
          // i += k.
          while (resourceCounts[n + 10] > 0)
          {
            int len = readPackedInt(in);
            // resource marked as "used" and not loaded
            if ((textData[i] & 3) == 1)
            {
              // The type byte is part of the record length, so it is taken off before the
              // type-specific data is sized.
              len--;
              switch (in.readUnsignedByte())
              {
                case 3: // string array resource
                {
                  String[] sa = new String[readPackedInt(in)];
                  for (int j = 0; j < sa.length; j++)
                  {
                    int slen;
                    byte[] b = new byte[slen = readPackedInt(in)];
                    in.read(b);
                    sa[j] = new String(b, "UTF-8");
                  }
                  cachedObjects[i] = sa;
                  break;
                }

                // The record is rebuilt into a PNG file because the stream stores only the parts
                // that vary per image. The fixed signature, chunk type words and IEND are written
                // here. len counts the record bytes still unread, so each field read is subtracted
                // until only the IDAT data and its CRC are left.
                case 5: // image resource, rebuilt into a PNG file
                {
                  // mlen is added to the remaining record length to size the buffer, leaving room
                  // for the chunk headers written around the data. Only the first p bytes reach
                  // createImage, so unused space at the end is harmless.
                  int mlen = readPackedInt(in);
                  len -= packedIntLength(mlen);
                  byte[] b = new byte[len + mlen];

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
                    b[p++] = (byte) 0;
                    p += writeIntBytes(b, p, 0x40e6d866);
                  }

                  // Write IDAT chunk:
                  p += writeIntBytes(b, p, len -= 4); // Length of chunk
                  p += writeIntBytes(b, p, 0x49444154); // "IDAT"
                  p += in.read(b, p, len);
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
                  in.read(b);
                  cachedObjects[i] = b;
                  break;
                }
              }

              textData[i] |= 6; // mark as loaded
              resourceCounts[n + 10]--;
              // Collecting and yielding after each resource keeps memory low and lets other
              // threads run during a long load.
              System.gc();
              Thread.yield();
            }
            else in.skip(len); // resource not "used" -> skip the data
            i++;
            k--;
          }
          in.close();

          // Ask the garbage collector to free up some memory:
          System.gc();
        }
        catch (Exception e)
        {
        }
      i += k;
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
   * Add event with key and type to the buffer
   * @param code key mask
   * @param type 1 = key pressed, 0 = key released
   */
  private static void queueEvent(int code, int type)
  {
    frameCounter = 0;
    // This is a ring of 16 slots indexed with & 0xF. It counts as full when the next write would
    // reach the read index, so at most 15 events are pending.
    if (((queueEnd + 1) & 0xF) == lastE)
    {
      // Queue is full: drop the pending events and release all keys
      lastE = queueEnd;
      keyState = 0;
      lastKeys = 0;
      frameCounter = 0;
    }
    else if (code > 1 && code < 0x1000000)
    {
      // Bit 31 holds the type and the lower bits the key mask. A mask of 1, which keyToMask
      // returns for unknown keys, fails the range check and is never queued.
      buffer[queueEnd] = (type << 31) | code;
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
    if (keyState != 0) frameCounter += Math.min(frameDelta, 0x7F);
    while (lastE != queueEnd)
    {
      int type = buffer[lastE] >>> 31, key = buffer[lastE] & 0x7FFFFFFF;
      // Flips a key's bit only when the event asks for a state different from the one built so
      // far. A press and release of the same key within one frame therefore cancel out.
      if (((keyState ^ changed) & key) != (type == 1 ? key : 0)) changed ^= key;
      lastE = (lastE + 1) & 0xF;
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
      case 35: // '#'
        return 2048;
      case 42: // '*'
        return 4096;
      case 48: // '0'
        return 2;
      case 49:
        return 4;
      case 50:
        return 8;
      case 51:
        return 16;
      case 52:
        return 32;
      case 53:
        return 64;
      case 54:
        return 128;
      case 55:
        return 256;
      case 56:
        return 512;
      case 57: // '9'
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
}
