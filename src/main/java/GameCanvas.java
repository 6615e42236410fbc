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
import javax.microedition.midlet.MIDlet;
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
                    in.readFully(b);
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

    // returns the next '|'-separated token of text, or null when done
    private static String nextToken( String text )
    {
        // The cursor lives in the static fields frameTick and elapsedTicks, so only one text can
        // be tokenized at a time. Callers start a new text by setting frameTick to 0, and nothing
        // called between two nextToken calls may touch these fields. "ab||c" yields "ab", "", "c",
        // then null. A trailing '|' yields a final empty token, and an empty text yields one empty
        // token.
        if( frameTick == 0 )
        {
            elapsedTicks = 0;
        }

        if( elapsedTicks == -1 )
        {
            return null;
        }

        String token;
        boolean found = false;

        for( frameTick = elapsedTicks ; frameTick < text.length() ; frameTick++ )
        {
            char c;

            if( ( c = text.charAt( frameTick ) ) == '|' )
            {
                found = true;
                break;
            }
        }

        if( found == true )
        {
            if( frameTick - elapsedTicks == 0 )
            {
                token = "";
                elapsedTicks = frameTick + 1;
                // Moving the cursor past the separator also keeps frameTick non-zero. A zero
                // frameTick at the next call would restart from the beginning, so with "|x" the
                // first token "" leaves frameTick at 1, not 0.
                frameTick++;
            }

            else
            {
                token = text.substring( elapsedTicks, frameTick );
                elapsedTicks = frameTick + 1;
            }
        }

        else
        {
            token = text.substring( elapsedTicks, text.length() );
            // -1 marks the text as used up, so the following call returns null. The step keeps
            // frameTick non-zero after an empty text, which would otherwise restart it.
            elapsedTicks = -1;
            frameTick++;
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

		for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; )
		{
			int w;

			if( ( w = measureWidth( token ) ) > maxWidth )
			{
				maxWidth = w;
			}
		}

		return maxWidth;
	}

    private int drawLines( String text, int x, int y, int alignment )
    {
        String token;
        int lineCount = 0;

        // The alignment argument is a font id for setFont. After the first line it becomes the
        // font left active, so a "_n" switch carries into later lines.
        for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawCentered( token, x, y, alignment );
            alignment = sceneIndex;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawTokens( String text, int x, int y, int alignment )
    {
        String token;
        int lineCount = 0;

        for( frameTick = 0 ; ( token = nextToken( text ) ) != null ; lineCount++ )
        {
            drawString( token, x, y, alignment );
            alignment = sceneIndex;
            y += lineHeight;
        }

        return lineCount;
    }

    private int drawCentered( String text, int x, int y, int alignment )
    {
        int w = measureWidth( text );
        // A text 30 pixels wide at x = 64 starts at 49.
        drawString( text, x - ( w >> 1 ), y, alignment );
        return w;
    }

    private static void setFont( int font_id )
    {
        // Returning early skips rebinding the same image. Ids 0 and 1 bind the same image, and an
        // id outside 0–3 only updates sceneIndex.
        if( sceneIndex == font_id )
        {
            return;
        }

        if( (sceneIndex = font_id) == 0 )
        {
            FrameData.setImage( 35, images[ 0 ] );
        }

        else if( sceneIndex == 1 )
        {
            FrameData.setImage( 35, images[ 0 ] );
        }

        else if( sceneIndex == 2 )
        {
            FrameData.setImage( 35, images[ 2 ] );
        }

        else if( sceneIndex == 3 )
        {
            FrameData.setImage( 35, images[ 3 ] );
        }
    }
    
    private int glyphFor( char c )
    {
        int glyph = 0;

        // Characters from canvasWidth to canvasHeight + tileSize (1040 to 1103 with the field
        // values) index charIndexTable; all others go through the switch or the low-byte table.
        // canvasHeight - canvasWidth + 1 must equal tileSize and the table length, or the index
        // leaves the table.
        if( ( c & 0xFFFF ) < canvasWidth || ( c & 0xFFFF ) > canvasHeight + tileSize )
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
            int n;

            // Codes in the upper half of the range fold onto the lower half, so 1072 and 1040 both
            // use charIndexTable[0].
            if( ( ( n = ( (c & 0xFFFF) - canvasWidth ) ) - tileSize ) >= 0 )
            {
                glyph = charIndexTable[ ( n - tileSize ) ];
            }

            else
            {
                glyph = charIndexTable[ n ];
            }
        }

        return glyph;
    }
    
    private void drawString( String text, int x, int y, int alignment )
    {
        // row starts at -1 so that, together with the x1++ below, a glyph with offset 0 on the
        // first line lands exactly at y.
        int row = -1, ofs = 0;

        setFont( alignment );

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
                int glyph2;

                // vertical offset of the glyph, depending on its shape
                int x1 = 0;
                glyph2 = glyph;
                
                // Glyph 0 and the first list get offset -1. The other lists get 1, 3 or 2, the
                // last test gives 5, 4 or 2, and glyphs matched nowhere keep 0.
                if( glyph2 != 0 )
                {
                    if(
                    		glyph2 != 118 &&
                            glyph2 != 116 &&
                            glyph2 != 115 &&
                            glyph2 != 153 &&
                            !( glyph2 >= 139 && glyph2 <= 143 ) &&
                            glyph2 != 163 &&
                            glyph2 != 164
                    )
                    {
                        if( glyph2 != 81 &&
                            glyph2 != 53 &&
                            glyph2 != 101 &&
                            glyph2 != 128 &&
                            glyph2 != 27 &&
                            glyph2 != 151 &&
                            glyph2 != 45 )
                        {
                            if( glyph2 != 42 && glyph2 != 79 )
                            {
                                if( glyph2 != 44 &&
                                    glyph2 != 145 &&
                                    glyph2 != 39 &&
                                    glyph2 != 55 &&
                                    glyph2 != 119 &&
                                    glyph2 != 113 &&
                                    glyph2 != 110 &&
                                    glyph2 != 147 &&
                                    glyph2 != 148 &&
                                    glyph2 != 156 &&
                                    glyph2 != 108 &&
                                    glyph2 != 159 &&
                                    glyph2 != 157 &&
                                    glyph2 != 155 &&
                                    glyph2 != 129 &&
                                    glyph2 != 106 &&
                                    glyph2 != 107 &&
                                    glyph2 != 124 &&
                                    glyph2 != 123 &&
                                    glyph2 != 125 &&
                                    glyph2 != 150 &&
                                    glyph2 != 127 &&
                                    glyph2 != 109 &&
                                    glyph2 != 104 &&
                                    glyph2 != 78 &&
                                    glyph2 != 144 &&
                                    glyph2 != 43 )
                                {
                                    if( glyph2 == 80 )
                                    {
                                        x1 = 5;
                                    }

                                    else if( glyph2 == 38 )
                                    {
                                        x1 = 4;
                                    }

                                    else if( ( glyph2 > 0 && glyph2 < 26 ) || ( glyph2 > 27 && glyph2 < 38 ) )
                                    {
                                        x1 = 2;
                                    }
                                }

                                else
                                {
                                    x1 = 2;
                                }
                            }

                            else
                            {
                                x1 = 3;
                            }
                        }

                        else
                        {
                            x1 = 1;
                        }
                    }

                    else
                    {
                        x1 = -1;
                    }
                }

                else
                {
                    x1 = -1;
                }

                // These two overrides come after the grouping and win over it.
                if( glyph2 == 26 )
                {
                    x1 = 1;
                }

                else if( glyph2 == 112 )
                {
                    x1 = 2;
                }

                x1++;

                // Glyph 152 acts as the space: it draws nothing and advances by displayLevel
                // instead of frame width plus charSpacing. measureWidth and wrapText apply the
                // same rule, so a change here must be mirrored there.
                if( glyph != 152 )
                {
                    FrameData.drawPart( 35, glyph, x + ofs, y + row + x1, 0, graphics);
                    ofs += FrameData.getPartWidth( 35, glyph );
                    ofs += charSpacing;
                }

                else
                {
                    ofs += displayLevel;
                }
            }
        }
    }

    private static int measureLines( String text )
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
                int ch;

                if( ( ch = glyphFor( c ) ) != 152 )
                {
                    width += FrameData.getPartWidth( 35, ch );
                    width += charSpacing;
                }

                else
                {
                    width += displayLevel;
                }
            }
        }

        return width;
    }

    private static void setSpacing( int p, int q, int r )
    {
        // The byte casts wrap values outside -128..127.
        charSpacing = (byte)p;
        displayLevel = (byte)q;
        lineHeight = (byte)r;
    }

    private static void resetSpacing()
    {
        // wrapText calls this before every line it draws, so values from setSpacing do not survive
        // a wrapText call.
        charSpacing = 0;
        displayLevel = 2;
        lineHeight = 11;
    }
    
    // word-wraps text into lines narrower than width, skipping the first firstLine lines;
    // align 0 draws left-aligned at x, align 1 centred on the screen; '#' forces a line break.
    // Returns false when the text does not fit above y + limit.
    private boolean wrapText( String text, int x, int y, int width, int limit, int firstLine, int align )
    {
        // Lines advance by a fixed 10 pixels, not lineHeight, and drawing stops with false once
        // the next line would reach y + limit.
        int yPadding = y + limit;
        int lineSpaceCount = 0;
        int ofs;

        if( text.length() == 0 )
        {
            return true;
        }
        
        char[] arrayStr = new char[ text.length() ];
        
        text.getChars( 0, text.length(), arrayStr, 0 );

        // Counts an upper bound on word entries: one per space or '|', two per '#' (the word
        // before it and the break itself), plus one when the text does not end in a space. "ab#cd"
        // gives 2 + 1 = 3 entries: "ab", the break, "cd".
        for( ofs = arrayStr.length - 1 ; ofs >= 0 ; ofs-- )
        {
            if( arrayStr[ ofs ] == '|' )
            {
                // '|' becomes an ordinary space here; only '#' forces a break.
                arrayStr[ ofs ] = ' ';
                lineSpaceCount++;
            }
            
            else if( arrayStr[ ofs ] == ' ' )
            {
                lineSpaceCount++;
            }
            
            else if( arrayStr[ ofs ] == '#' )
            {
                lineSpaceCount += 2;
            }
        }

        if( arrayStr[ arrayStr.length - 1 ] != ' ' )
        {
            lineSpaceCount++;
        }

        final String lineString = new String( arrayStr );
        
        if( lineSpaceCount == 0 )
        {
            return true;
        }

        // per word: start index (or -1 for a forced break), end index, pixel width
        final int[] wordArray = new int[ lineSpaceCount * 3 ];

        boolean ignoreBreak = false;
        lineSpaceCount = 0;

        ofs = 0;

        for( int i = 0 ; i < arrayStr.length ; i++ )
        {
            // ignoreBreak is true while inside a word, and a space or '#' closes the open word at
            // i - 1.
            if( arrayStr[ i ] == ' ' || arrayStr[ i ] == '#' )
            {
                if( ignoreBreak == true )
                {
                    wordArray[ ofs + 1 ] = i - 1;
                    ofs += 3;
                    lineSpaceCount++;
                    ignoreBreak = false;
                }

                if( arrayStr[ i ] == '#' )
                {
                    wordArray[ ofs ] = -1;
                    ofs += 3;
                    lineSpaceCount++;
                }
            }

            else if( ignoreBreak == false )
            {
                wordArray[ ofs ] = i;
                ignoreBreak = true;
            }
        }

        if( ignoreBreak == true )
        {
            wordArray[ ofs + 1 ] = arrayStr.length - 1;
            lineSpaceCount++;
        }

        for( int i = 0 ; i < lineSpaceCount ; i++ )
        {
            ofs = 0;

            int h = i * 3;

            // Break entries keep width 0. Word widths leave out charSpacing and the character
            // after '_', and the fit test below adds 2 pixels per word instead.
            if( wordArray[ h ] != -1 )
            {
                for( int j = wordArray[ h ] ; j <= wordArray[ h + 1 ] ; j++ )
                {
                    char currentChar = arrayStr[ j ];
                    int x1;

                    x1 = glyphFor( currentChar );

                    if( currentChar == '_' )
                    {
                        if( j < wordArray[ h + 1 ] )
                        {
                            j++;
                        }
                    }

                    else
                    {
                        if( x1 != 152 )
                        {
                            ofs += FrameData.getPartWidth(35, x1);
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
        int currentAlignment = 0;

        for( int i = 0 ; i < lineSpaceCount ; i++ )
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

                lineBuffer = lineBuffer + lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 );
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
                                drawString( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), x, y, currentAlignment );
                                break;
                            }

                            case 1:
                            {
                                int w = measureWidth( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ) );
                                // With align 1 the line is centred on x = 64 and the x argument is
                                // not used.
                                drawString( lineString.substring( wordArray[ h ], wordArray[ h + 1 ] + 1 ), 64 - ( w >> 1 ), y, currentAlignment );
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
                                drawString( lineBuffer, x, y, currentAlignment );
                                break;
                            }

                            case 1:
                            {
                                drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, currentAlignment );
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

                    if( y + 10 >= yPadding )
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
                // leaves sceneIndex at the last font used.
                currentAlignment = sceneIndex;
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
                    drawString( lineBuffer, x, y, currentAlignment );
                    break;
                }

                case 1:
                {
                    drawString( lineBuffer, 64 - ( measureWidth( lineBuffer ) >> 1 ), y, currentAlignment );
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
        // currentLevel caches the palette last built, starting at -1 so the first call always
        // builds. Palettes 0 and 2 use the same values but are distinct keys, so switching between
        // them still rebuilds. An id outside 0–4 maps both recoloured values to 0.
        if( currentLevel == palette )
        {
            return;
        }

        currentLevel = palette;

        int value = 0;
        int j0 = 0;

        switch( currentLevel )
        {
            case 0:
            {
                value = -4081;
                j0 = -1;
                break;
            }

            case 1:
            {
                value = -1;
                j0 = -2048;
                break;
            }

            case 2:
            {
                value = -4081;
                j0 = -1;
                break;
            }

            case 3:
            {
                value = -1;
                j0 = -256;
                break;
            }

            case 4:
            {
                value = -1;
                j0 = -4096;
                break;
            }

            default:
            {
                break;
            }
        }

        short[][] dataSource = shortTables;

        int width = images[ 0 ].getWidth();
        int height = images[ 0 ].getHeight();
        // Odd widths are rounded up to even, e.g. 37 becomes 38; the scratch image and pixel array
        // both use this padded width.
        int paddedWidth = width + ( width & 0x01 );
        
        Image imageLocal = Image.createImage( paddedWidth, height );
        Graphics dgp = imageLocal.getGraphics();
        DirectGraphics graphicsLocal = DirectUtils.getDirectGraphics( dgp );
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        dgp.drawImage( images[ 0 ], 0, 0, 20 );

        short[] pixelsArray = new short[ paddedWidth * height ];

        // Format 4444 is the DirectGraphics ARGB 4444 type, one short per pixel.
        graphicsLocal.getPixels( pixelsArray, 0, paddedWidth, 0, 0, paddedWidth, height, 4444 );

        // Only pixels equal to one of the three source values change; all others keep their value.
        for( int i = pixelsArray.length - 1 ; i >= 0 ; i-- )
        {
            if( pixelsArray[ i ] == -1 )
            {
                pixelsArray[ i ] = (short)( 0 );
            }
            
            else if( pixelsArray[ i ] == -1816 )
            {
                pixelsArray[ i ] = (short)value;
            }
            
            else if( pixelsArray[ i ] == 144 )
            {
                pixelsArray[ i ] = (short)j0;
            }
        }

        System.gc();

        // The result replaces shortTables[0]; images[0] itself is left unchanged.
        dataSource[ 0 ] = pixelsArray;

        System.gc();
    }

    private void loadImages()
	{
		// Runs only while images[0] is null, so this loads once. Each resource is marked used and
		// resources reloaded before it is read, then unmarked once copied out.
		if( images[ 0 ] == null )
		{
			markResourceUsed( 6 );
			markResourceUsed( 26 );

			reloadResources();

			images[ 0 ] = resourceImage( 26 );
			FrameData.load( resourceBytes( 6 ), -1 );

			markResourceUnused( 26 );
			markResourceUnused( 6 );

			markResourceUsed( 29 );

			reloadResources();

			images[ 2 ] = resourceImage( 29 );
			markResourceUnused( 29 );

			// setPalette reads the size of images[0], so it must follow that load.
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

    private void resetGame( boolean partial )
    {
        setPalette( 2 );

        disposeMenu();
        
        // With partial set, the board and its resources are kept; only the menu is disposed.
        if( partial == false )
        {
            clearBoard();
        }
        
        reloadResources();

        System.gc();
    }

    private static void clearBoard()
    {
        // The resources of the first cardCount levelData rows are unmarked before the board goes.
        // Resources reload only when a board existed.
        if( levelData != null )
        {
            for( int i = 0 ; i < cardCount ; ++i )
            {
                markResourceUnused( levelData[ i ][ 0 ] );
            }
        }

        if (board != null) 
        {
        	board.release();
        	board = null;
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
            // Pages step by three per level: currentLevel2 = 2 gives page 4.
            menuPanel.setPendingSeq( 1 + ( ( currentLevel2 - 1 ) * 3 ) );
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

    private void startGame2()
    {
        stopAllSounds();
        stopAllSounds();

        clearBoard();
        clearDirty();
        
        hudVisible = true;

        // currentLevel2 is 1-based, one above spinCount. levelData is read with it minus 1,
        // bestRemaining with it minus 2.
        currentLevel2 = (byte)( spinCount + 1 );
        buttonD = 3;
        resetSpacing();
    }

    private static boolean updateInput()
    {
        boolean result = false;
        
        // keyState & ~lastKeys keeps only keys newly pressed since lastKeys, so a held key acts
        // once. The first mask wins when both masks have new presses.
        if( ( keyState & ~lastKeys & 0x40008 ) != 0 )
        {
            result = true;
            
            if( messageTimer > 0 )
            {
                messageTimer--;
            }
        }
        
        else if( ( keyState & ~lastKeys & 0x200200 ) != 0 )
        {
            result = true;
            
            // While inputLocked, these keys still return true but do not raise messageTimer.
            if( !inputLocked )
            {
                messageTimer++;
            }
        }

        // Any call without a new press clears messageTimer, so it only builds up over consecutive
        // calls with presses.
        if( result == false )
        {
            messageTimer = 0;
        }

        return result;
    }

    private void drawStatusScreen( int index )
    {
        graphics.setClip( 0, 0, 128, 128 );

        // Each row darkens red and green by 3 and blue by 1, so row 16 is (128, 164, 239). The
        // bottom band steps upward from row 127 the same way.
        for( int yA= 0 ; yA<= 16 ; ++yA )
        {
            graphics.setColor( 176 - ( yA * 3 ), 212 - ( yA * 3 ), 255 - yA );
            graphics.drawLine( 0, yA, 128, yA );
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
        
        int w = FrameData.getPartWidth( 18, 6 );
        int textWidth = measureWidth( resourceString(2097180) );
        
        int r1 = levelData[ currentLevel2 - 1 ][ 18 ];

        // Centres text, a 2-pixel gap and r1 icons. Text 40 wide, icons 8 wide and r1 = 3 give
        // (128 - 66) >> 1 = 31.
        int x = ( 128 - ( textWidth + 2 + ( w * r1 ) ) ) >> 1;

        // (17 - height) >> 1 centres the text in the 17-pixel bands at 18 and 98, and "_0" starts
        // the line in font 0.
        drawLines( "_0" + levelData[ currentLevel2 - 1 ][ 14 ] + " " + resourceString(2097179), 64, 18 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );
        drawTokens( "_0" + resourceString(2097180), x, 98 + ( ( 17 - FrameData.getPartHeight(35, 0) ) >> 1 ), 0 );

        for( int i = 0 ; i < r1 ; i++ )
        {
            FrameData.drawPart( 18, 6, x + 2 + textWidth + ( w * i ), 98 + ( ( 17 - FrameData.getPartHeight(18, 6) ) >> 1 ), 0, graphics);
        }

        // currentLevel2 != 1 is tested before the array read, so bestRemaining[currentLevel2 - 2]
        // is never read at index -1.
        if( holdReleased == false && buttonA == 3 && buttonD == 4 && currentLevel2 != 1
                && bestRemaining[ currentLevel2 - 2 ] <= 0 )
        {
            drawSideIcons( -1, 2 + 0x11 );
        }

        else
        {
            drawSideIcons( 27, 2 + 0x11 );
        }
    }

    private void drawBackground() {
        this.graphics.setClip(0, 0, 128, 128);
        int n = 0;
        for (int i = 35; i <= 38; ++i) {
            this.graphics.setColor(57 + (n << 2), 70 + (n << 2), 162 + (n << 3));
            this.graphics.drawLine(0, i, 38, i);
            this.graphics.drawLine(76, i, 128, i);
            this.graphics.setColor(66 + n * 20, 84 + n * 25, 170 + n * 15);
            this.graphics.drawLine(38, i, 89, i);
            ++n;
        }
        int n2 = 0;
        for (int j = 39; j <= 95; ++j) {
            this.graphics.setColor((n2 + 57 > 255) ? 255 : (n2 + 57), (n2 + 70 > 255) ? 255 : (n2 + 70), (n2 + 162 > 255) ? 255 : (n2 + 162));
            this.graphics.drawLine(0, j, 38, j);
            this.graphics.drawLine(76, j, 128, j);
            // The middle band brightens at half the rate; at row 95 n2 is 56, so the side bands
            // reach (113, 126, 218).
            final int n3 = n2 / 2;
            this.graphics.setColor((n3 + 117 > 255) ? 255 : (n3 + 117), (n3 + 154 > 255) ? 255 : (n3 + 154), (n3 + 224 > 255) ? 255 : (n3 + 224));
            this.graphics.drawLine(38, j, 89, j);
            ++n2;
        }
        int n4 = 0;
        for (int k = 96; k <= 98; ++k) {
            this.graphics.setColor(164 - n4 * 25, 196 - n4 * 20, 245 - n4 * 25);
            this.graphics.drawLine(0, k, 128, k);
            ++n4;
        }
        this.graphics.setClip(0, 0, 128, 128);
        // The top 17 and bottom 12 rows are drawn after the bands and fade away from the screen
        // edges.
        for (int l = 0; l <= 16; ++l) {
            this.graphics.setColor(176 - l * 3, 212 - l * 3, 255 - l);
            this.graphics.drawLine(0, l, 128, l);
        }
        for (int n5 = 0; n5 <= 11; ++n5) {
            this.graphics.setColor(176 - n5 * 3, 212 - n5 * 3, 255 - n5);
            this.graphics.drawLine(0, 127 - n5, 128, 127 - n5);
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
            this.drawStatusScreen(GameCanvas.currentLevel2 - 1);
        }
    }

    private void drawLevelPanel() {
        GameCanvas.resetSpacing();
        this.graphics.setClip(0, 0, 128, 128);
        // currentLevel2 is 1-based, hence the -1 on every index.
        final Image image = resourceImage(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][0]);
        // Anchor 20 is TOP|LEFT, so the image sits flush with the right edge.
        this.graphics.drawImage(image, 128 - image.getWidth(), 0, 20);
        GameCanvas.board.draw(0, this.graphics);
        this.drawString(new StringBuffer().append("_0").append(resourceString(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][21])).toString(), 6, 2, 0);
        this.drawString(new StringBuffer().append("_0").append(GameCanvas.levelData[GameCanvas.currentLevel2 - 1][14]).append(" ").append(resourceString(2097179)).toString(), 6, 11, 0);
        this.drawString(new StringBuffer().append("_0").append(resourceString(2097180)).toString(), 6, 22, 0);
        int n = 20 + (FrameData.getPartHeight(18, 6) + 4);
        for (int i = 0; i < 4; ++i) {
            if (i < GameCanvas.levelData[GameCanvas.currentLevel2 - 1][18]) {
                // Draws up to four icons, as many as slot 18 says, stepping one icon width from 29
                // - 2w.
                FrameData.drawPart(18, 6, 29 + (i - 2) * FrameData.getPartWidth(18, 6), n, 0, this.graphics);
            }
        }
        n += 18;
        if (!GameCanvas.confirmed) {
            GameCanvas.displayLevel = 7;
            this.drawString(new StringBuffer().append("_0").append(resourceString(2097181)).toString(), GameCanvas.displayLevel, n, 0);
            n += 9;
            int n2 = 0;
            // The widest label sets the column where every value starts, so the values line up.
            for (int i = 0; i < 3; ++i) {
                final int measureWidth = this.measureWidth(new StringBuffer().append(resourceString(i + 2097182)).append(" : ").toString());
                if (n2 < measureWidth) {
                    n2 = measureWidth;
                }
            }
            for (int i = 0; i < 3; ++i) {
                this.drawString(new StringBuffer().append("_0").append(resourceString(i + 2097182)).append(" : ").toString(), GameCanvas.displayLevel, n, 0);
                this.drawString(new StringBuffer().append("_0$").append(GameCanvas.bestScores[GameCanvas.currentLevel2 - 1][i]).toString(), n2 + GameCanvas.displayLevel, n, 0);
                n += 9;
            }
            this.drawSideIcons(27, 19);
        }
    }

    private void drawDetail() {
        int n = 0;
        switch (GameCanvas.pendingCase) {
            case 0: {
                // Any pendingCase other than 0 or 2, including the initial -1, leaves n at 0 and
                // shows resource string 0.
                n = GameCanvas.levelData[GameCanvas.currentLevel2 - 1][23];
                break;
            }
            case 2: {
                n = GameCanvas.levelData[GameCanvas.currentLevel2 - 1][27];
                break;
            }
        }
        this.graphics.setClip(0, 0, 128, 128);
        this.drawTitleBox(resourceString(n), 40, 128, 88);
        GameCanvas.resetSpacing();
        this.drawSideIcons(27, 19);
    }

    private void drawMenu2() {
        int n = 0;
        int startY = 0;
        int n2 = 86;
        this.fillBackground(0, 84, 128, 44);
        this.drawCentered(GameCanvas.hintText, 64, n2, 0);
        n2 += 9;
        for (int i = 0; i < 3; ++i) {
            String str = GameCanvas.hintLines[i];
            if (GameCanvas.prevMenuCursor == i) {
                // the selected line blinks
                if (GameCanvas.startTime % 660L < 330L) {
                    str = new StringBuffer().append("_1").append(GameCanvas.hintLines[i]).toString();
                }
                // If the cursor is outside 0..2, startY stays 0 and the marker goes near the top.
                startY = n2;
            }
            final int drawCentered;
            if ((drawCentered = this.drawCentered(str, 64, n2, 0)) > n) {
                n = drawCentered;
            }
            n2 += 9;
        }
        // The marker sits at the left edge of the widest line, centred on 64.
        this.setMarker(64 - (n >> 1), startY + 4, false);
        GameCanvas.announced = true;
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
        final byte[] resourceBytes = resourceBytes(49);
        int i = 0;
        // one-byte entry count, then fixed-size records
        GameCanvas.cardCount = resourceBytes[i++];
        GameCanvas.levelData = new int[GameCanvas.cardCount][29];
        for (int j = 0; j < GameCanvas.cardCount; ++j) {
            GameCanvas.levelData[j][0] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][1] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][2] = readIntBE(resourceBytes, i);
            i += 4;
            // Single bytes are masked to 0..255; slot 3 is never filled from the data and stays 0.
            GameCanvas.levelData[j][4] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][5] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][6] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][7] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][8] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][9] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][10] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][11] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][12] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][13] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][14] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][15] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][16] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][17] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][18] = (resourceBytes[i++] & 0xFF);
            GameCanvas.levelData[j][19] = readIntBE(resourceBytes, i);
            i += 4;
            GameCanvas.levelData[j][20] = readIntBE(resourceBytes, i);
            i += 4;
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
            GameCanvas.bestRemaining = readRecord(3);
        }
        else {
            for (int n = 0; n < 8; ++n) {
                GameCanvas.bestRemaining[n] = 0;
            }
            // Without saved data, the first eight entries start at 0 and entry 8 takes slot 13 of
            // the first record.
            GameCanvas.bestRemaining[8] = (byte)GameCanvas.levelData[0][13];
        }
        if (hasSaveRecord(2)) {
            final byte[] flagBytes = readRecord(2);
            int n2 = 0;
            // Saved data holds 8 levels by 3 entries, each as a score then a time, 8 bytes per
            // pair and 192 bytes in all.
            for (int k = 0; k < 8; ++k) {
                for (int l = 0; l < 3; ++l) {
                    // Writes into the arrays made in the static block, which must run first.
                    GameCanvas.bestScores[k][l] = readIntBE(flagBytes, n2);
                    n2 += 4;
                    GameCanvas.bestTimes[k][l] = readIntBE(flagBytes, n2);
                    n2 += 4;
                }
            }
        }
        else {
            for (int n4 = 0; n4 < 8; ++n4) {
                for (int n5 = 0; n5 < 3; ++n5) {
                    int n6 = n5;
                    GameCanvas.bestScores[n4][n5] = 300;
                    GameCanvas.bestTimes[n4][n5] = 300;
                }
            }
        }
    }

    static {
        GameCanvas.labels = new String[3];
        GameCanvas.bestScores = new int[8][3];
        GameCanvas.bestTimes = new int[8][3];
        // Levels are counted from 1.
        GameCanvas.currentLevel2 = 1;
        // -1 matches no case in drawDetail.
        GameCanvas.pendingCase = -1;
        GameCanvas.hintLines = new String[3];
    }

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
                            // Leaving frees the stage panel with resetGame(false) and returns to buttonD 2.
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
                                                // An all-in choice is dropped when the player's
                                                // stack is empty and the opponent is not all in.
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

    private void renderHud() {
        GameCanvas canvas;
        int remaining, payA, payB, shownA, shownB;
        String line1, line2, line3, line4, line5,bm;
        int width1, width2, width3;

        // Bit 1 or layoutDirty2 repaints the level layer.
        if ((chipsLeft & 1) != 0 || layoutDirty2)
        {
            drawLevel();
        }
        if ((chipsLeft & 2) != 0)
        {
            drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 73, 2, null);
        }
        if ((actionFlags & 2) != 0 && commonCount > 0)
        {
            // With commonCount 3 this starts at 128 - 45 + 6 = 89. Each row then adds betOffset +
            // 6, which is 13 with the betOffset of 7 set per round.
            int lineY = 128 - commonCount * 15 + 6;
            drawItem(21, lineY - 6, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, (commonCount + 1) * 15);
            for (int i = 0; i < commonCount; i++)
            {
                // A settled slot is drawn as is. Otherwise tickCountdown animates it, and its true
                // result marks the slot settled.
                if (menuDisplay[i] == menuTarget[i])
                {
                    drawCard(commonCards[i], lineY, 72, false);
                }
                else if (tickCountdown(commonCards[i], menuTarget[i], lineY, 72))
                {
                    menuDisplay[i] = menuTarget[i];
                }
                lineY += betOffset + 6;
            }
            // The bit-1 check above has already run in this pass, so this forces the level layer
            // on from the next call. bestScore2 records the mask with the bit included.
            chipsLeft |= 1;
        }
        if ((chipsLeft & 4) != 0 && difficulty != 0)
        {
            if ((bestScore2 != chipsLeft || redrawNeeded) && showHud && canContinue)
            {
                drawItem(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
            }
            drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 73, dealStep, null);
        }
        if ((chipsLeft & 16) != 0)
        {
            drawTable();
        }
        if ((chipsLeft & 64) != 0)
        {
            canvas = this;
            // Repaint when a payout is running, the mask changed, or the pot differs from the
            // value shown last time.
            if (animFrame2 != 0 || bestScore2 != chipsLeft || cursorB != lastCursorA)
            {
                statusText = resourceString(2097282);
                // A running transfer (moveTotal) takes priority over the pot at rest (lastCursorA).
                remaining = moveTotal == 0 ? lastCursorA : moveTotal;
                payA = (targetY < 0 ? chips : targetY);
                payB = (moveCounter < 0 ? bonusAmount : moveCounter);
                cursorB = remaining;
                if (animFrame2 != 0 && moveTotal > 0)
                {
                    // targetX is a time budget that drains by frameDelta. One transfer step
                    // happens every 25 time units, so the pace does not depend on the frame rate.
                    if ((targetX -= frameDelta) <= 0)
                    {
                        targetX = 25;
                        // A value of 3 splits the pot, 5 to each side per step. Otherwise bit 1
                        // credits A and bit 2 credits B, at most 15 per step, until remaining is
                        // used up.
                        if (animFrame2 == 3)
                        {
                            if (remaining >= 10)
                            {
                                payA += 5;
                                payB += 5;
                                remaining -= 10;
                            }
                            else
                            {
                                payA += remaining / 2;
                                payB += remaining / 2;
                                remaining = 0;
                            }
                        }
                        else
                        {
                            if ((animFrame2 & 1) != 0)
                            {
                                if (remaining >= 15)
                                {
                                    payA += 15;
                                    remaining -= 15;
                                }
                                else
                                {
                                    payA += remaining;
                                    remaining = 0;
                                }
                            }
                            if ((animFrame2 & 2) != 0)
                            {
                                if (remaining >= 15)
                                {
                                    payB += 15;
                                    remaining -= 15;
                                }
                                else
                                {
                                    payB += remaining;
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
                // Writing progress back only while moveTotal is positive lets the transfer
                // continue across frames. The pot at rest is never altered here.
                if (moveTotal > 0)
                {
                    moveTotal = remaining;
                    targetY = payA;
                    moveCounter = payB;
                }
                // Clamped to zero for display only; the stored totals keep their sign.
                shownA = payA;
                if (payA < 0)
                {
                    shownA = 0;
                }
                shownB = payB;
                if (payB < 0)
                {
                    shownB = 0;
                }
                line1 = new StringBuffer().append(resourceString(2097282)).append(":\t$").
                        append(shownB).toString();
                line2 = new StringBuffer().append(resourceString(2097208)).append(":    $").
                        append(shownA).toString();
                line3 = new StringBuffer().append(resourceString(2097209)).append(":    $").append(remaining).
                        toString();
                line4 = new StringBuffer().append(resourceString(2097210)).append(":\t  $").append(balance).
                        toString();
                line5 = new StringBuffer().append(resourceString(2097210)).append(":\t $").
                        append(lowCashLimit).toString();
                bm = String.valueOf(shownB);
                setSpacing(-1, 1, 8);
                canvas.measureWidth(line2);
                width3 = canvas.measureWidth(line3);
                width1 = canvas.measureWidth(line1);
                canvas.measureWidth(bm);
                canvas.measureWidth(line4);
                width2 = canvas.measureWidth(line5);
                canvas.drawCounters(10, 10);
                canvas.drawString(line2, 2, 0, 0);
                canvas.drawString(line4, 2, 11, 0);
                // Right-aligned with a 3-pixel margin: x = 128 - width - 3.
                canvas.drawString(line1, 128 - width1 - 2 - 1, 0, 0);
                canvas.drawString(line5, 128 - width2 - 2 - 1, 11, 0);
                resetSpacing();
                // The pot line and its icon sit on opposite sides depending on flipFlag, which
                // alternates every round.
                if (!flipFlag)
                {
                    canvas.drawString(line3, 128 - width3 - 2 - 15, 22, 0);
                    FrameData.drawPart(18, 30, 5, 22, 0, canvas.graphics);
                }
                else
                {
                    canvas.drawString(line3, 2, 22, 0);
                    FrameData.drawPart(18, 30, 123 - FrameData.getPartWidth(18, 30), 22, 0, canvas.graphics);
                }
            }
        }
        if ((chipsLeft & 128) != 0)
        {
            canvas = this;
            // Repaint the options only when the mask changed or the highlighted selection moved.
            // lastSelection is updated at the end of this block.
            if (bestScore2 != chipsLeft || lastSelection != selection)
            {
                if (nextMode == 1)
                {
                    announced = true;
                    // Only two options are shown in this case. With retryCount 0 the extra entry at
                    // selection 3 shifts the amount entries to selections 4 through 7; with any
                    // other retryCount they are 3 through 6.
                    if (flagPair[1] && retryCount == 0)
                    {
                        canvas.drawTooltip(0, 0, resourceString(2097202), selection == 2);
                        canvas.drawTooltip(2, 2, resourceString(2097200), selection == 3);
                    }
                    else
                    {
                        if (balance >= lowCashLimit)
                        {
                            canvas.drawTooltip(0, 0, resourceString(2097196), selection == 1);
                        }
                        else
                        {
                            canvas.drawTooltip(0, 0, resourceString(2097198), selection == 1);
                        }
                        canvas.drawTooltip(1, 1, resourceString(2097202), selection == 2);
                        if (retryCount == 0)
                        {
                            canvas.drawTooltip(2, 2, resourceString(2097200), selection == 3);
                            canvas.drawTooltip(3, 3, "$10", selection == 4);
                            canvas.drawTooltip(6, 4, "$25", selection == 5);
                            canvas.drawTooltip(7, 5, "$50", selection == 6);
                            canvas.drawTooltip(8, 7, "$100", selection == 7);
                        }
                        else
                        {                            
                            canvas.drawTooltip(2, 2, "$10", selection == 3);
                            canvas.drawTooltip(6, 3, "$25", selection == 4);
                            canvas.drawTooltip(7, 4, "$50", selection == 5);
                            canvas.drawTooltip(8, 5, "$100", selection == 6);
                        }
                    }
                }
                if ((bestScore2 != chipsLeft || redrawNeeded) && showHud)
                {
                    canvas.drawItem(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                canvas.drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 73, 2, null);
                lastSelection = selection;
            }
        }
        if ((chipsLeft & 1024) != 0)
        {
            graphics.setClip(0, 0, 128, 128);
            int lineY = 78;
            if (itemLabels[1] != "")
            {
                for (int k = 0; k < itemState; k++)
                {
                    if (itemLabels[k] != null)
                    {
                        drawCentered(itemLabels[k], 64, lineY, 0);
                    }
                    lineY += 9;
                }
            }
            else
            {
                wrapText(itemLabels[0], 2, 78, 124, 46, 0, 1);
            }
        }
        if ((chipsLeft & 8) != 0)
        {
            canvas = this;
            graphics.setClip(0, 0, 128, 128);
            if ((bestScore2 != chipsLeft || redrawNeeded) && showHud)
            {
                if (retryCount == 2)
                {
                    // With retryCount 2 the items are centred and five slots are drawn per row;
                    // otherwise two.
                    canvas.drawItem(24, (128 - getItemOffset(24)) / 2, 69 + (17 - FrameData.getPartHeight(18, 24)) / 2, -1);
                    canvas.drawItem(21, (128 - getItemOffset(21)) / 2, 91 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                }
                else
                {
                    canvas.drawItem(21, -10, 69 + (17 - FrameData.getPartHeight(18, 24)) / 2, 45);
                    canvas.drawItem(21, -10, 91 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                canvas.drawSlots(girlCards, playerCards, playerCardsExpected, 69, retryCount == 2 ? 5 : 2, unlocked);
                canvas.drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 91, retryCount == 2 ? 5 : 2, flags);
                canvas.drawItem(2, 0, 59, -1);
                canvas.drawItem(0, 0, 111, -1);
                canvas.drawString(new StringBuffer().
						append(resourceString(2097249)).append(" ").append(handName(animFrame)).toString(), 3, 58, 0);
				canvas.drawString(new StringBuffer().
						append(resourceString(2097257)).append(" ").append(handName(animTimer)).toString(), 3, 110, 0);
            }
        }
        if ((chipsLeft & 4096) != 0)
        {
            if (difficulty != 17)
            {
                drawSideIcons(-1, 19);
            }
        }
        if (buttonA != 2)
        {
            drawMessages();
        }
        if (difficulty == 15 && debugOverlay)
        {
            drawTitle();
        }
        if ((actionFlags & 1) != 0 && commonCount < 5)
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
        // sits on cursorY or cursorY + 15, matching the two option lines.
        if (difficulty == 17)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 10);
            graphics.fillRect(0, 118, 128, 20);
            graphics.fillRect(15, 26, 98, 75);
            graphics.setColor(5201617);
            graphics.drawRect(15, 26, 98, 75);
            drawLines(resourceString(2097233), 64, cursorY - 30, 0);
            drawCentered(resourceString(2097213), 64, cursorY, 0);
            drawCentered(resourceString(2097214), 64, cursorY + 15, 0);
            drawSideIcons(27, -1);
            int offset = confirmYes ? 0 : 15;
            setMarker(cursorX - 10, cursorY + offset + 4, false);
            announced = true;
        }
        // Must run last, so that the change checks above compare against this frame's mask on the
        // next call.
        bestScore2 = chipsLeft;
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
        // timer is 0. The early returns leave difficulty unchanged.
        for (int k = 0; k < 5; k++)
        {
            if (playerCards[k] != playerCardsExpected[k])
            {
                return;
            }
        }
        for (int k = 0; k < 5; k++)
        {
            if (dealerCards2[k] != dealerCardsExpected[k])
            {
                return;
            }
        }
        if (timer != 0)
        {
            return;
        }
        redrawNeeded = true;
        previousState = difficulty;
        difficulty = afterState;
    }

    private void updateTimers() {
        if (timer == 0)
        {
            canContinue = true;
            clearMessages();
            // counter equals 300 only on the frame it is reloaded, which gives one redraw per deal
            // step.
            if (counter == 300)
            {
                redrawNeeded = true;
            }
            // dealStep goes 0, 1, 2 at 300-unit intervals and then stops.
            if (counter <= 0)
            {
                if (dealStep < 2)
                {
                    dealStep++;
                    counter = 300;
                }
            }
            else
            {
                counter -= frameDelta;
            }
            if (animating)
            {
                redrawNeeded = true;
                animating = false;
            }
            // Only the first two dealer slots gate the switch to afterState.
            for (int k = 0; k < 2; k++)
            {
                if (dealerCards2[k] != dealerCardsExpected[k])
                {
                    return;
                }
            }
            previousState = difficulty;
            difficulty = afterState;
            return;
        }
        redrawNeeded = true;
        background.register(false);
        // hasLast limits sound 1 to once per round; resetGame3 clears it.
        if (!hasLast)
        {
            playSound(1);
            hasLast = true;
        }
    }

    private void resetGame3()
	{
		// With bonusFlag 1 the bonus side is refilled to 10000 every round, so it never needs a
		// loan.
		if(bonusFlag == 1)
		{
			bonusAmount = 10000;
		}
		actionCount2 = 0;
		gridEnabled = true;
		animFrame = 0;
		animTimer = 0;
		actionCode = -1;
		cursorMode = 0;
		betMode = -1;
		cursorIndex = -1;
		clearDirty();
		actionFlags |= 2;
		commonCount = 0;
		for(int k = 0; k < menuDisplay.length; k++)
		{
			menuTarget[k] = 1;
			menuDisplay[k] = 0;
		}

		flagPair[0] = false;
		flagPair[1] = false;
		// 10 is the larger ante, so below it a side cannot pay. The deal is skipped: a message
		// shows for 1500 in state 0, then afterState 8 follows.
		if((bonusAmount < 10 || chips < 10))
		{
			// dealt makes lastEvent2 start from zero only on the first refill since the last
			// completed deal.
			if(!dealt)
			{
				lastEvent2 = 0;
				dealt = true;
			}
			// At most currentTarget loans are given in total. The amount is computed after
			// loanCount is incremented. With bonusBase 0 and bonusCounter 0, the first loan is 100
			// + 50 = 150. The message repeats the formula, so both must change together.
			if(bonusAmount < 10 && bonusFlag != 1 && currentTarget - loanCount > 0)
			{
				lastEvent2 |= 6;
				loanCount++;
				bonusAmount += 100 + (bonusBase + loanCount) * 50 + bonusCounter;
				setMessage(0, (new StringBuffer())
						.append(resourceString(2097242))
						.append("$").append(100 + (bonusBase + loanCount) * 50 + bonusCounter)
						.append(".").toString(), -1);
				chipsLeft = 69;
				bestScore2 = 0;
				timer = 1500;
				afterState = 8;
				difficulty = 0;
				return;
			}
			if(chips < 10)
			{
				lastEvent2 |= 5;
				debtCounter++;
				chips += 300;
				setMessage(0, resourceString(2097256), -1);
				chipsLeft = 69;
				bestScore2 = 0;
				timer = 1500;
				afterState = 8;
				difficulty = 0;
				return;
			}
		}
		flipFlag = !flipFlag;
		// Bit 4 (set together with the refill bits) lets those bits survive exactly one dealt
		// round: they are kept this time, and cleared on the next call.
		if((lastEvent2 & 4) == 0)
		{
			lastEvent2 = 0;
		}
		lastEvent2 &= ~4;
		if(hasLast)
		{
			hasLast = false;
		}
		moveTotal = 0;
		targetY = -1;
		moveCounter = -1;
		animFrame2 = 0;
		lastCursorA = 15;
		animSlot = currentTarget;
		// The antes alternate sides. With flipFlag true the bonus side pays 5 and chips pays 10;
		// with it false, the reverse. lowCashLimit and balance record each side's stake, and lastCursorA =
		// 15 is their sum.
		bonusAmount -= flipFlag ? 5 : 10;
		lowCashLimit = flipFlag ? 5 : 10;
		chips -= flipFlag ? 10 : 5;
		balance = flipFlag ? 10 : 5;
		int size = 7;
		betOffset = 7;
		initDeck();
		clearMessages();
        if(aiLevel == 0)
        {
            for(int k = 0; k < 2; k++)
            {
                girlCards[k] = dealCard();
                dealerCards[k] = dealCard();
            }

        } else if(aiLevel == 2)
        {
            girlCards[0] = 3;
            girlCards[1] = 5;
            dealerCards[0] = 20;
            dealerCards[1] = 22;
        } else if(aiLevel == 1)
        {
            girlCards[0] = 20;
            girlCards[1] = 22;
            dealerCards[0] = 3;
            dealerCards[1] = 5;
        }
		// Net effect: flipFlag true gives activeMode and nextMode 2; false gives 1 for both.
		if(!flipFlag)
			activeMode = 2;
		else
			activeMode = 1;
		if(activeMode == 2)
		{
			activeMode = 1;
			nextMode = 1;
		} else
		{
			activeMode = 2;
			nextMode = 2;
		}
		inMenu = false;
		fillSlots(1);
		// 69 = 64 + 4 + 1: the money panel, the dealer row, and the level layer.
		chipsLeft = 69;
		bestScore2 = 0;
		timer = 2500;
		countdown = 150;
		counter = 300;
		dealStep = 0;
		canContinue = false;
		difficulty = 4;
		afterState = 9;
		dealt = false;
		needsRedraw = true;
		clearHeld();
	}

    private void updateBetting() {
        if (retryCount == 0)
        {
            // 81 = 64 + 16 + 1, which adds the header. 69 omits the header and adds the dealer
            // row.
            chipsLeft = 81;
        }
        else
        {
            chipsLeft = 69;
        }
        clearDirty();
        if (!inMenu)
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
                // Selections 1 to 5 toggle dealerCardsExpected for that slot. A 0 marks the card
                // to be replaced when the player confirms.
                if (selection != 6)
                {
                    int index = selection - 1;
                    GameCanvas canvas = this;                    
                    if (dealerCardsExpected[index] == 1)
                    {
                        dealerCardsExpected[index] = 0;
                    }
                    else
                    {
                        dealerCardsExpected[index] = 1;
                    }
                    canvas.playSound(2);

					int mode = retryCount;
					countdown = 150;
					difficulty = 3;
					afterState = 11;                    
                }
                else
                {
                    pressed = 1;
                }
                redrawNeeded = true;
            }
            // Confirming waits 1000 in inMenu before the replacement cards are dealt.
            if (pressed != 0)
            {
                clearMessages();
                clearDirty();
                redrawNeeded = true;
                inMenu = true;
                timer = 1000;
                playSound(7);
            }
            else
            {
				if(retryCount == 2)
	                setMessage(0, resourceString(2097281), -1);
                if (retryCount != 0)
                {                    
                    announced = true;
                }
            }
        }
        if (inMenu && timer == 0)
        {
            redrawNeeded = true;
            clearDirty();
			int count;
            // With retryCount 0 only the first two slots are replaced, even if later ones were
            // toggled.
            if (retryCount == 0)            
                count = 2;            
            else            
                count = 5;
			for (int k = 0; k < count; k++)
			{	
				if (dealerCardsExpected[k] == 0)
				{
					dealerCards[k] = dealCard();
					// Resetting to 1 keeps each replaced slot from being dealt again.
					dealerCardsExpected[k] = 1;
				}
			}

            nextMode = activeMode;

			int mode = retryCount;
			countdown = 150;
			difficulty = 3;
			afterState = 12;
        }
    }

    private void collectBet()
    {
        clearMessages();
        redrawNeeded = true;
        // Moving the pot into moveTotal starts the transfer animation in renderHud. lastEvent
        // keeps a key press from cutting it short for 2000.
        moveTotal = lastCursorA;
        lastCursorA = 0;
        timer = 2500;
        lastEvent = 2000;
        playSound(actionCode);
    }

    private void updateShowdown()
    {
        // The setup runs once per entry. Setting previousState to 14 here makes later frames skip
        // it.
        if (previousState != 14)
        {
            settleRound(false);
            lastEvent = 4000;
            timer = 4000;
            chipsLeft = 73;
            previousState = 14;
            fillSlots(2);
            for (int k = 0; k < 5; k++)
            {
                playerCards[k] = 1;
            }
        }
        // Leaves on a new key or on timeout, but never before lastEvent runs out.
        if (((keyState & ~lastKeys) != 0 || timer <= 0) && lastEvent <= 0)
        {
            clearMessages();
            difficulty = 15;
            afterState = 6;
            awaitingResult = true;
        }
    }

    private void updateRoundEnd()
    {
        // 1601 = 1024 + 512 + 64 + 1. Bit 1024 is removed below while a round is active.
        chipsLeft = 1601;
        if (debugMode)
        {
            // Running out of chips ends the game before any result is shown.
            if (chips <= 0)
            {
                chipsLeft = 0;
                playBeep();
                changeState(3, 14);
                return;
            }
            if (awaitingResult)
            {
                int tie = 0;
                // Scores break the tie only when both win counts are equal. Otherwise the win
                // counts alone decide the message.
                if (bonusCount == counterL)
                {
                    if (dealerScore == enemyCount)
                    {
                        tie = 1;
                    }
                    else if (dealerScore > enemyCount)
                    {
                        bonusCount++;
                    }
                    else if (dealerScore < enemyCount)
                    {
                        counterL++;
                    }
                }
                if (tie == 0)
                {
                    if (bonusCount > counterL)
                    {
                        setMessage(0, resourceString(2097243), -1);
                        if (bonusCount < 1000000) {}
                    }
                    else if (bonusCount < counterL)
                    {
                        setMessage(0, resourceString(2097244), -1);
                    }
                    redrawNeeded = true;
                    timer = 2000;
                    lastEvent = 2000;
                    // Clearing awaitingResult makes the result count and show only once per entry.
                    awaitingResult = false;
                }
                else
                {
                    setMessage(0, resourceString(2097301), -1);
                    redrawNeeded = true;
                    timer = 2000;
                    lastEvent = 2000;
                    awaitingResult = false;
                }
            }
            chipsLeft &= ~1024;
        }
        else
        {
            // Without an active round, only lastEvent delays leaving.
            timer = 0;
        }
        if (((keyState & ~lastKeys) != 0 || timer <= 0) && lastEvent <= 0)
        {
            redrawNeeded = true;
            moveTotal = 0;
            clearMessages();
            clearSlots(1, true);
            clearSlots(2, true);
            if (debugMode)
            {
                debugMode = false;
                bonusArmed = false;
                // animSlot is currentTarget as it was when the round was dealt. A rise plays sound
                // 3 if it started at 0, and sound 4 otherwise.
                if (currentTarget > animSlot)
                {
                    if (animSlot == 0)
                    {
                        playSound(3);
                    }
                    else
                    {
                        playSound(4);
                    }
                }
                frameSlot = currentTarget;
                timer = 900;
                chipsLeft = 1;
                difficulty = 5;
                return;
            }
            saveGame();
            chipsLeft = 65;
            dealStep = 0;
            difficulty = 8;
            bestScore2 = 0;
        }
    }

    private void restartGame() {
        stopAllSounds();
        stopAllSounds();
        chipsLeft = 1;
        redrawNeeded = true;
        musicOn = true;
        changeState(2, 5);
    }

  /**
   * Handles input on the result screen. A timer of -10 is a marker that starts a fresh 3000 ms
   * wait. Any other value is left to run.
   */
  private void updateResultScreen()
  {
    chipsLeft |= 0x1000;
    if (timer == -10)
    {
      timer = 3000;
    }
    // keys newly pressed this frame
    if ((keyState & ~lastKeys & 0x400040) != 0 && holdReleased)
    {
      // Steps the shown rank down to frameSlot, never below. Clearing keyState, lastKeys and frameCounter
      // stops the same press from being handled again in this frame or by key repeat.
      if (currentTarget > frameSlot)
      {
        currentTarget--;
        bestScore2 = 0;
        lastE = queueEnd;
        keyState = 0;
        lastKeys = 0;
        frameCounter = 0;
        clearMessages();
        return;
      }
      // At frameSlot a further press only shows a notice, and only while the rank is above zero.
      if (currentTarget > 0)
      {
        timer = 3000;
        setMessage(0, resourceString(2097177), -1);
      }
      return;
    }
    if ((keyState & ~lastKeys & 4) != 0 && holdReleased)
    {
      clearMessages();
      // The raise is capped at the opponent's top rank, which is column 13 of its levelData
      // row.
      if (++currentTarget > (byte) levelData[spinCount][13])
      {
        currentTarget = (byte) levelData[spinCount][13];
      }
    }
    if (holdReleased && labels[0] != null && timer == 0)
    {
      clearMessages();
      bestScore2 = 0;
      return;
    }
    // With rank selection active this key starts a new round. Otherwise it restores the chipsLeft mask
    // and scroll offset saved when the screen opened.
    if ((keyState & ~lastKeys & 0x10000) != 0)
    {
      flushEvents(true);
      if (holdReleased)
      {
        stopAllSounds();
        clearBoard();
        startGame2();
        chipsLeft = 0;
        redrawNeeded = false;
        return;
      }
      chipsLeft = coinsB;
      actionFlags = dragY;
      if (autoPlay)
      {
        difficulty = 2;
        autoPlay = false;
        redrawNeeded = false;
        chipsLeft = 0;
        return;
      }
      // Returns to the screen that opened this one and pops the saved state one level.
      difficulty = previousState;
      previousState = lastState;
      layoutDirty2 = true;
      if (retryCount == 0)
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
   * Ends the round at once, with side 2 as the winner when side is 2 and side 1 otherwise. The
   * hand values are set to 0 and 1 before settleRound. Its byFold branch reads them to pick the
   * winner without scoring the hands.
   */
  private void endByFold(int side)
  {
    clearMessages();
    itemLabels[0] = "";
    itemLabels[1] = "";
    itemLabels[2] = "";
    itemState = 0;
    frameTick = 0;
    if (side == 2)
    {
      setMessage(0, resourceString(2097241), -1);
      itemLabels[0] = new StringBuffer().append(resourceString(2097264)).append(" ").append(resourceString(2097265)).toString();
      enemyCount = 0;
      dealerScore = 1;
      bonusCount = 1;
      counterL = 0;
    }
    else
    {
      setMessage(0, resourceString(2097255), -1);
      itemLabels[1] = "";
      itemLabels[2] = "";
      String line = resourceString(2097266);
      itemLabels[0] = line;
      bonusCount = 0;
      counterL = 1;
      enemyCount = 1;
      dealerScore = 0;
    }
    difficulty = 15;
    // settleRound with byFold true leaves itemLabels alone, so the fold message set above is
    // kept.
    settleRound(true);
    clearSlots(3, true);
    itemState = 3;
    timer = 1000;
    debugOverlay = false;
    bonusArmed = true;
    chipsLeft = 65;
  }

  /**
   * Pays out the pot, repays loans, and moves the opponent's rank up or down according to its
   * chips. It records the last pot and chip counts first, so the result screen can show the values
   * from before payout.
   */
  private void settleRound(boolean byFold)
  {
    bonusArmed = true;
    cursorB = lastCursorA;
    targetY = chips;
    moveCounter = bonusAmount;
    debugMode = false;
    int draw = 0;
    int playerWins = 0;
    int opponentWins = 0;
    if (byFold && enemyCount == 0 && dealerScore == 1)
    {
      playerWins = 1;
    }
    else if (byFold && enemyCount == 1 && dealerScore == 0)
    {
      opponentWins = 1;
    }
    else
    {
      evaluateHand(3, false);
      bonusCount = evaluateHand(1, true);
      counterL = evaluateHand(2, true);
      // On equal scores, the hand value decides. Only an exact match on both is a draw.
      if (bonusCount == counterL)
      {
        if (dealerScore == enemyCount)
        {
          draw = 1;
        }
        else if (dealerScore > enemyCount)
        {
          bonusCount++;
        }
        else if (dealerScore < enemyCount)
        {
          counterL++;
        }
      }
      if (draw == 0)
      {
        if (bonusCount > counterL)
        {
          playerWins = 1;
          if (bonusCount < 1000000) {}
        }
        else if (bonusCount < counterL)
        {
          opponentWins = 1;
        }
        timer = 2000;
        lastEvent = 2000;
      }
    }
    if (playerWins != 0 && draw == 0)
    {
      label = resourceString(2097298);
      extraBet = 16711680;
      columnIndex = 16777215;
      actionCode = 6;
      lowCashLimit = 0;
      balance = 0;
      chips += lastCursorA;
      animFrame2 = 1;
      afterState = 6;
    }
    else if (opponentWins != 0 && draw == 0)
    {
      lowCashLimit = 0;
      balance = 0;
      label = resourceString(2097300);
      extraBet = 16711680;
      columnIndex = 16777215;
      actionCode = 5;
      bonusAmount += lastCursorA;
      animFrame2 = 2;
      afterState = 7;
    }
    else if (draw != 0)
    {
      lowCashLimit = 0;
      balance = 0;
      label = resourceString(2097301);
      extraBet = 16711680;
      columnIndex = 16777215;
      // A draw splits the pot by integer division, so an odd pot loses one chip. A pot of 25 gives
      // 12 to each side.
      bonusAmount += lastCursorA / 2;
      chips += lastCursorA / 2;
      animFrame2 = 3;
      afterState = 7;
    }
    // Only runs when a side is out of chips, when a side is over its limit, or when a loan was
    // taken this round.
    if (chips <= 0 || bonusAmount <= 0 || chips > 300 || bonusAmount > 100 + bonusBase * 50 + bonusCounter || lastEvent2 != 0)
    {
      // pay back the loans taken during the round
      if ((lastEvent2 & 2) != 0)
      {
        while (loanCount > 0)
        {
          // Each repayment uses the loan count before it is decremented. That matches the amount
          // placeBet granted after incrementing the count. With bonusBase and bonusCounter at 0, two
          // loans granted 150 then 200, and they are repaid 200 then 150.
          bonusAmount -= 100 + (bonusBase + loanCount) * 50 + bonusCounter;
          loanCount--;
        }
      }
      if ((lastEvent2 & 1) != 0)
      {
        while (debtCounter > 0)
        {
          chips -= 300;
          debtCounter--;
        }
      }
      lastEvent2 = 0;
      if (chips <= 0)
      {
        debugMode = true;
      }
      if (bonusFlag == 0)
      {
        // In bonusFlag 0, each rank lost raises bonusBase and adds back one rank's worth of chips.
        // This repeats until the chips are no longer negative or the rank reaches 0.
        while (bonusAmount < 0)
        {
          if (animSlot <= 0)
          {
            break;
          }
          animSlot--;
          debugMode = true;
          redrawNeeded = true;
          if (animSlot <= 0)
          {
            break;
          }
          bonusBase++;
          bonusAmount += 100 + bonusBase * 50 + bonusCounter;
        }
        // Extra chips above the current limit buy ranks back, up to the opponent's top rank. Each
        // step lowers bonusBase.
        while (bonusAmount > 100 + bonusBase * 50 + bonusCounter && animSlot < levelData[spinCount][13])
        {
          animSlot++;
          bonusAmount -= 100 + bonusBase * 50 + bonusCounter;
          bonusBase--;
          if (currentTarget < levelData[spinCount][13])
          {
            debugMode = true;
            redrawNeeded = true;
          }
        }
      }
    }
    if (!byFold)
    {
      int commentId;
      if ((animFrame2 & 2) != 0)
      {
        // Picks a random comment: one of 17 ids from 2228262 when animFrame2 has bit 2 set,
        // otherwise one of 10 from 2228280.
        commentId = 2228262 + Math.abs(random.nextInt()) % 17;
      }
      else
      {
        commentId = 2228280 + Math.abs(random.nextInt()) % 10;
      }
      String comment = resourceString(commentId);
      itemLabels[0] = "";
      itemLabels[1] = "";
      itemLabels[2] = "";
      itemState = 0;
      frameTick = 0;
      itemLabels[0] = comment;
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
      if (amount > bonusAmount)
      {
        // Outside bonusFlag 1, an opponent with loans whose shown rank would fall to 0 or below
        // ends the match instead of taking another loan.
        if (bonusFlag != 1 && loanCount > 0 && currentTarget - loanCount <= 0)
        {
          if (retryCount == 0)
          {
            updateBetTotals();
            setMessage(0, resourceString(2097239), -1);
          }
        }
        else
        {
          lastEvent2 |= 2;
          loanCount++;
          // Each new opponent loan is worth 50 more than the last. The first one is 150 +
          // bonusBase * 50 + bonusCounter.
          bonusAmount += 100 + (bonusBase + loanCount) * 50 + bonusCounter;
          setMessage(0, new StringBuffer().append(resourceString(2097242)).append("$").append(100 + (bonusBase + loanCount) * 50 + bonusCounter).append(".")
              .toString(), -1);
          accepted = false;
        }
      }
      else
      {
        lastCursorA += amount;
        lowCashLimit += amount;
        bonusAmount -= amount;
      }
    }
    if (side == 1)
    {
      if (amount > chips)
      {
        lastEvent2 |= 1;
        debtCounter++;
        // Player loans are always a flat 300, matching the 300 repaid per loan in settleRound.
        chips += 300;
        setMessage(0, resourceString(2097256), -1);
        accepted = false;
      }
      else
      {
        lastCursorA += amount;
        balance += amount;
        chips -= amount;
      }
    }
    if (!needsRedraw && accepted)
    {
      bestScore2 = 0;
      needsRedraw = true;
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
    if (selection != 6 && retryCount != 0)
    {
      drawSelection();
    }
    // Cards and caption are only redrawn when bestScore2 lags chipsLeft or redrawNeeded is set. Otherwise
    // only the hint text is drawn.
    if (bestScore2 == chipsLeft && !redrawNeeded)
    {
      if (!inMenu && retryCount != 0)
      {
        drawTooltip(8, 4, resourceString(2097207), selection == 6);
      }
    }
    else
    {
      if ((bestScore2 != chipsLeft || redrawNeeded) && showHud)
      {
        if (retryCount == 2)
        {
          drawItem(21, (128 - getItemOffset(21)) / 2, 80 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
        }
        else
        {
          drawItem(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
        }
      }
      if (retryCount == 2)
      {
        drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 80, 5, null);
      }
      else
      {
        drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 73, 2, null);
      }
      if (!inMenu && retryCount != 0)
      {
        drawTooltip(8, 4, resourceString(2097207), selection == 6);
        return;
      }
    }
  }

  /**
   * Flips currentTarget between frameSlot and animSlot every 450 ms, using animFrame2 as the step
   * counter. At step 6 it stays on animSlot and sets no new timer. Once animFrame2 reaches 7
   * the flipping stops.
   */
  private static void advanceRankAnimation()
  {
    if (timer == 0 && animFrame2 != 7)
    {
      if (currentTarget == animSlot)
      {
        currentTarget = frameSlot;
      }
      else
      {
        currentTarget = animSlot;
      }
      if (animFrame2 == 6)
      {
        currentTarget = animSlot;
      }
      else
      {
        timer = 450;
      }
      animFrame2++;
      redrawNeeded = true;
    }
  }

  private void drawSelection()
  {
    if (retryCount == 2)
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
      flags[index] = false;
      unlocked[index] = false;
    }
  }

  private void showResult(int kind)
  {
    difficulty = 16;
    layoutDirty2 = true;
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
   * are out. commonCards holds five entries. A nonzero aiLevel deals fixed card codes instead of
   * random ones.
   */
  private void dealExtraCard()
  {
    if (commonCount == 0)
    {
      commonCount = 3;
      if (aiLevel == 0)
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
      gridEnabled = false;
    }
    else
    {
      if (commonCount < 3)
      {
        return;
      }
      commonCount++;
      if (aiLevel == 0)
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
    chipsLeft |= 1;
    actionCount2 = 0;
  }

  private void startDeal()
  {
    clearDirty();
    int phase = 7;
    betOffset = 7;
    clearMessages();
    clearSlots(3, true);
    animSlot = currentTarget;
    dealerCount = 0;
    dealerScore = 0;
    for (int index = 0; index < 5; index++)
    {
      // Only the first five frame slots get a target. updateDeal waits for all five to reach it
      // before moving on.
      dealerCardsExpected[index] = 1;
    }
    initDeck();
    chipsLeft = 21;
    bestScore2 = 0;
    countdown = 150;
    counter = 200;
    dealStep = 0;
    difficulty = 4;
    afterState = 11;
    selection = 1;
    timer = 0;
    needsRedraw = false;
    bustedPlayer = false;
    bustedDealer = false;
    inMenu = false;
  }

  /**
   * Deals one card per 200 ms of frameDelta, and only while timer is 0. After five cards it
   * switches to afterState once every card animation has reached its target.
   */
  private void updateDeal()
  {
    bestScore2 = 0;
    if (timer == 0)
    {
      stopAllSounds();
      clearMessages();
      if (counter == 200)
      {
        redrawNeeded = true;
      }
      if (counter <= 0)
      {
        if (dealStep < 5)
        {
          dealerCount++;
          dealerCards[dealStep] = dealCard();
          dealStep++;
          counter = 200;
          bestScore2 = 0;
        }
      }
      else
      {
        counter -= frameDelta;
      }
      if (animating)
      {
        redrawNeeded = true;
        animating = false;
      }
      // wait until every card has finished its animation
      for (int index = 0; index < 5; index++)
      {
        if (dealerCards2[index] != dealerCardsExpected[index])
        {
          return;
        }
      }
      previousState = difficulty;
      difficulty = afterState;
      return;
    }
    background.register(false);
  }

  /**
   * Scores the hand into dealerScore, pays any win from costTable, and empties the pot.
   */
  private void updateSlotResult()
  {
    inMenu = false;
    int[] cards = dealerCards;
    GameCanvas canvas = this;
    int flush = 0;
    int straight = 1;
    int fiveKind = 0;
    int fourKind = 0;
    int threeKind = 0;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    saveVersion = 100;
    saveSlot = 0;
    for (int index = 0; index < 13; index++)
    {
      keyState2[index] = 0;
    }
    for (int index = 0; index < 4; index++)
    {
      joyState[index] = 0;
    }
    for (int index = 0; index < 5; index++)
    {
      int rank = canvas.rankOf(cards[index]);
      int suit = canvas.suitOf(cards[index]);
      keyState2[rank]++;
      // Wild cards are left out of the suit counts and out of the lowest and highest ranks.
      if (rank > 0)
      {
        joyState[suit]++;
        if (rank < saveVersion)
        {
          saveVersion = (byte) rank;
        }
        if (rank > saveSlot)
        {
          saveSlot = (byte) rank;
        }
      }
    }
    int lastRank = -1;
    // cards of rank 0 are wild and fill gaps or matches
    byte wildCount = keyState2[0];
    int gaps = 0;
    for (int rank = 1; rank < 13; rank++)
    {
      switch (keyState2[rank])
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
      if (joyState[suit] == 5 || joyState[suit] + wildCount == 5)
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
      int total;
      // Wild cards join the largest matching group. For example, two pairs plus one wild make
      // three of a kind. One pair is then taken off, leaving pairCount 1, so the hand scores
      // 6000000.
      switch (total = matchSize + wildCount)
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
    dealerScore = straight != 0 && flush != 0 && saveSlot == 12 && wildCount == 0 ? 9000000
        : wildCount == 4 ? 8750000
        : straight != 0 && flush != 0 && (saveSlot == 12 || saveVersion == 8) ? 8500000
        : fiveKind != 0 ? 8250000
        : straight != 0 && flush != 0 ? 8000000
        : fourKind != 0 ? 7000000
        : threeKind != 0 && pairCount == 1 ? 6000000
        : flush != 0 ? 5000000 : straight != 0 ? 4000000 : threeKind != 0 ? 3000000 : pairCount == 2 ? 2000000 : 0;
    if (aiLevel == 1)
    {
      dealerScore = 9000000;
    }
    else if (aiLevel == 2)
    {
      dealerScore = 0;
    }
    int payoutRow = 0;
    switch (dealerScore)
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
      // The payout column is the index of the pot in damageTable, or column 0 if the pot matches no
      // level. A hand scoring 5000000 with a pot of 25 uses costTable[7][1] = 4, so it wins 100.
      int betIndex = 0;
      for (int index = 0; index < damageTable.length; index++)
      {
        if (lastCursorA == damageTable[index])
        {
          betIndex = index;
          break;
        }
      }
      int winnings = costTable[payoutRow - 1][betIndex] * lastCursorA;
      setMessage(0, new StringBuffer().append(resourceString(2097280)).append("$").append(winnings).append(".").toString(), -2);
      chips += winnings;
    }
    lastCursorA = 0;
    int handValue = dealerScore;
    int count = 1;
    int valueCopy = handValue;
    String handText;
    switch (handValue)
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
    chipsLeft = 21;
    redrawNeeded = true;
    fillSlots(1);
    bonusArmed = false;
    difficulty = 13;
    timer = 3000;
    lastEvent = 500;
  }

    private void updateBetMenu(int code) {
        announced = true;
        // landingState is the number of bet options open: 3 from 50 chips, 2 from 25, else 1. With
        // retryCount 0 it keeps its last value.
        if (retryCount == 1) {
            if (chips >= 50)
                landingState = 3;
            else if (chips >= 25)
                landingState = 2;
            else
                landingState = 1;
        } else if (retryCount == 2) {
            if (chips >= 50)
                landingState = 3;
            else if (chips >= 25)
                landingState = 2;
            else
                landingState = 1;
        }
        // The clamp keeps a selection from an earlier, richer round within the options still open.
        if (selection > landingState)
            selection = landingState;
        // keyState & ~lastKeys keeps only keys that went down since the last frame, so holding a
        // key moves the selection once.
        if ((keyState & ~lastKeys) != 0) {
            boolean flag2 = false;
            // Moving back from option 1 wraps round to the highest open option.
            if ((keyState & ~lastKeys & 0x80020) != 0)
                if (selection == 1)
                    selection = landingState;
                else
                    selection--;
            if ((keyState & ~lastKeys & 0x100080) != 0)
                if (selection == landingState)
                    selection = 1;
                else
                    selection++;
            if ((keyState & ~lastKeys & 0x400040) != 0)
                flag2 = true;
            if (flag2) {
                playSound(7);
                switch (selection) {
                    case 1: // '\001'
                        chips -= 10;
                        lastCursorA = 10;
                        break;

                    case 2: // '\002'
                        if (retryCount == 1) {
                            if (chips >= 25) {
                                chips -= 25;
                                lastCursorA = 25;
                            } else {
                                flag2 = false;
                            }
                            break;
                        }
                        if (retryCount == 2) {
                            if (chips >= 25) {
                                chips -= 25;
                                lastCursorA = 25;
                            } else {
                                flag2 = false;
                            }
                        }
                        break;

                    case 3: // '\003'
                        if (retryCount == 1) {
                            if (chips >= 50) {
                                chips -= 50;
                                lastCursorA = 50;
                            } else {
                                flag2 = false;
                            }
                            break;
                        }
                        if (retryCount == 2) {
                            if (chips >= 50) {
                                chips -= 50;
                                lastCursorA = 50;
                            } else {
                                flag2 = false;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
            // bestScore2 = 0 makes it differ from chipsLeft, so the draw methods repaint once on
            // the next frame.
            if (flag2) {
                defaultMode = selection;
                difficulty = 10;
                redrawNeeded = true;
                chipsLeft &= ~8;
                bestScore2 = 0;
                return;
            }
            // With no change pending, bit 0 of chipsLeft is cleared so the screen is not redrawn
            // again.
            if (!redrawNeeded) {
                chipsLeft &= ~1;
                return;
            }
        } else if (!redrawNeeded) {
            chipsLeft &= ~1;
        }
    }

    private void updateHold() {
        clearDirty();
        clearMessages();
        clearSlots(3, true);
        animSlot = currentTarget;
        gravity = 0;
        dealerCount = 0;
        enemyCount = 0;
        dealerScore = 0;
        // The first two dealerCards cards are shown face up. Only girlCards[1] is face up;
        // girlCards[0] stays hidden until a blackjack check or a stand reveals it.
        dealerCardsExpected[0] = 1;
        dealerCardsExpected[1] = 1;
        playerCardsExpected[0] = 0;
        playerCardsExpected[1] = 1;
        // Below 20 cards the deck is rebuilt, and timer 2500 holds the deal so the message can be
        // read.
        if (deckSize < 20) {
            initDeck();
            setMessage(0, resourceString(2097268), -1);
            timer = 2500;
        } else {
            timer = 0;
        }
        chipsLeft = 53;
        bestScore2 = 0;
        countdown = 150;
        counter = 300;
        dealStep = 0;
        difficulty = 4;
        afterState = 11;
        needsRedraw = false;
        bustedPlayer = false;
        bustedDealer = false;
        hasLast = false;
    }

    private void adjustBetOffset() {
        int i;
        // At six or more cards in either hand the offset switches from 2 to -4.
        if ((i = Math.max(gravity, dealerCount)) > 5) {
            betOffset = -4;
            return;
        } else {
            betOffset = 2;
            return;
        }
    }

    private void dealInitialCards() {
        chipsLeft = 101;
        // flag true counts the face-down card as well, so a hidden 21 is still caught.
        enemyCount = handTotal(girlCards, playerCards, gravity, true);
        dealerScore = handTotal(dealerCards, dealerCards2, dealerCount, false);
        setMessage(0, resourceString(2097278) + "|" + dealerScore + "." + resourceString(2097279), -1);
        // Both at 21 return the bet unchanged. 21 in dealerCards alone wins, and 21 in girlCards
        // alone loses and reveals its hidden card.
        if (dealerScore == 21) {
            redrawNeeded = true;
            if (enemyCount == 21) {
                chips += lastCursorA;
                lastCursorA = 0;
                clearMessages();
                setMessage(0, resourceString(2097273), 75);
                setMessage(1, resourceString(2097272), 97);
                setMessage(2, resourceString(2097274), -1);
                playerCardsExpected[0] = 1;
                chipsLeft = 53;
                countdown = 150;
                difficulty = 3;
                afterState = 7;
                label = resourceString(2097301);
                extraBet = 0xff0000;
                columnIndex = 0xffffff;
                enterWaitState();
                return;
            }
            enterWinState(2097272, -1);
            return;
        }
        if (enemyCount == 21) {
            playerCardsExpected[0] = 1;
            enterLoseState(2097273, -1);
            countdown = 150;
            difficulty = 3;
            afterState = 7;
            return;
        }
        enemyCount = handTotal(girlCards, playerCards, gravity, true);
        difficulty = 12;
        selection = 2;
    }

    private void handleDecision() {
        boolean confirmed = false;
        boolean keyed = false;
        chipsLeft = 101;
        announced = true;
        if (previousState == 3) {
            redrawNeeded = true;
            previousState = 0;
            if ((dealerScore = handTotal(dealerCards, dealerCards2, dealerCount, false)) == 21) {
                confirmed = true;
                selection = 3;
            } else if (dealerScore > 21) {
                enterLoseState(2097270, -1);
                clearDirty();
            } else if (bustedDealer) {
                confirmed = true;
                selection = 3;
            }
        } else if (previousState == 0 && bustedDealer) {
            confirmed = true;
            selection = 2;
        }
        // the first option is only offered while it can still be afforded
        int minOption = 1;
        // Option 1 (double) stays selectable only with at most two cards and enough chips to match
        // the bet, the same test drawHands uses to show it.
        if (dealerCount > 2 || chips < lastCursorA) {
            minOption = 2;
            if (selection == 1)
                selection = 2;
        }
        // After a double, bustedDealer is set. Then previousState 0 forces exactly one draw, and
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
            clearDirty();
            if (keyed)
                playSound(7);
            switch (selection) {
                case 1: // '\001'
                    if (chips >= lastCursorA) {
                        chips -= lastCursorA;
                        // The matching stake was taken from chips just above. Example: lastCursorA 25,
                        // chips 100 become chips 75, lastCursorA 50.
                        lastCursorA <<= 1;
                        bustedDealer = true;
                        setMessage(0, resourceString(2097269), -1);
                        timer = 2000;
                        difficulty = 0;
                        afterState = 12;
                        return;
                    }
                    break;

                case 2: // '\002'
                    // Hands hold 11 slots, so drawing stops at 11 cards.
                    if (dealerCount < 11 && dealerScore <= 21) {
                        if (aiLevel == 1)
                            dealerCards[dealerCount] = 6;
                        else
                            dealerCards[dealerCount] = dealCard();
                        dealerCardsExpected[dealerCount] = 1;
                        dealerCount++;
                        adjustBetOffset();
                        if ((dealerScore = handTotal(dealerCards, dealerCards2, dealerCount, true)) < 21 && !bustedDealer)
                            setMessage(0, resourceString(2097278) + "|" + dealerScore + "." + resourceString(2097279), -1);
                        layoutDirty2 = true;
                        countdown = 150;
                        difficulty = 3;
                        afterState = 12;
                        return;
                    }
                    break;

                case 3: // '\003'
                    setMessage(0, resourceString(2097275), -1);
                    chipsLeft = 53;
                    timer = 2000;
                    countdown = 150;
                    playerCardsExpected[0] = 1;
                    animating = true;
                    layoutDirty2 = true;
                    difficulty = 3;
                    afterState = 13;
                    break;

                default:
                    break;
            }
            return;
        }
        if (!redrawNeeded)
            chipsLeft &= ~1;
    }

    private void hitPlayer() {
        if (timer > 0)
            return;
        clearMessages();
        // girlCards draws while its full total, hidden card included, is below 17. Over 21 settles
        // as a win for the dealerCards hand. 17 to 21 moves on to state 14.
        if ((enemyCount = handTotal(girlCards, playerCards, gravity, true)) < 17) {
            girlCards[gravity] = dealCard();
            playerCardsExpected[gravity] = 1;
            gravity++;
            adjustBetOffset();
            countdown = 150;
            savedTimer = 1000;
            difficulty = 3;
            afterState = 13;
        } else if (enemyCount > 21) {
            redrawNeeded = true;
            enterWinState(2097271, -1);
        } else {
            difficulty = 14;
        }
    }

    private void updateDrawPayout() {
        enemyCount = handTotal(girlCards, playerCards, gravity, false);
        // A higher dealerCards total wins, a lower one loses, and a tie hands the bet back into
        // chips.
        if ((dealerScore = handTotal(dealerCards, dealerCards2, dealerCount, false)) > enemyCount) {
            enterWinState(2097277, -1);
        } else if (dealerScore < enemyCount) {
            enterLoseState(2097276, -1);
        } else {
            chipsLeft = 53;
            chips += lastCursorA;
            lastCursorA = 0;
            setMessage(0, resourceString(2097274), -1);
            lastEvent = 1000;
            timer = 10000;
            difficulty = 7;
            label = resourceString(2097301);
            extraBet = 0xff0000;
            columnIndex = 0xffffff;
            enterWaitState();
        }
        bestScore2 = 0;
        redrawNeeded = true;
    }

    private void checkRoundEnd() {
        if (timer > 0) {
            animating = true;
            return;
        }
        if (animating) {
            clearMessages();
            redrawNeeded = true;
            animating = false;
            layoutDirty2 = true;
        }
        bestScore2 = 0;
        int i = 0;
        // Any dealt card whose shown face differs from its expected value keeps the current state
        // for another frame.
        for (; i < dealerCount; i++)
            if (dealerCards2[i] != dealerCardsExpected[i])
                return;

        for (i = 0; i < gravity; i++)
            if (playerCards[i] != playerCardsExpected[i])
                return;

        // previousState records the state just left, which handleDecision and handleRoundInput
        // test to see what came before.
        previousState = difficulty;
        difficulty = afterState;
        // A delay staged in savedTimer starts only once all cards have settled, and is cleared so
        // it is used once.
        timer = savedTimer;
        layoutDirty2 = true;
        savedTimer = 0;
    }

    /**
     * Every round end passes through here: state 7 with a 1000 ms pause before input is read.
     */
    private static void enterWaitState() {
        timer = 1000;
        debugOverlay = false;
        difficulty = 7;
    }

    private void handleRoundInput() {
        // debugOverlay latches so the result is shown and its sound played only once per round.
        // enterWaitState clears it again.
        if (!debugOverlay && ((keyState & ~lastKeys) != 0 || timer <= 0)) {
            playSound(actionCode);
            redrawNeeded = true;
            clearMessages();
            chipsLeft = 1;
            drawLevel();
            lastEvent = 1000;
            timer = 2000;
            debugOverlay = true;
        }
        if (debugOverlay && chipsLeft != 0) {
            drawTitle();
            chipsLeft = 0;
        }
        if (previousState == 3) {
            previousState = difficulty;
            timer = 2000;
        }
        if (lastEvent <= 0 && timer == 0)
            setMessage(2, resourceString(2097267), 105);
        // Without a fresh key press after the pause, the round stays here.
        if ((keyState & ~lastKeys) != 0 && timer == 0 && lastEvent <= 0) {
            clearMessages();
            lastE = queueEnd;
            keyState = 0;
            lastKeys = 0;
            frameCounter = 0;
            // Example: chips 800, bonusCounter 100, levelData[spinCount][13] 8, currentTarget 5. Then
            // 500 / 100 = 5 beats 8 - 5 = 3, so the jump is taken and animSlot becomes 8 - 5 = 3.
            if (bonusFlag == 0 && (chips - 300) / bonusCounter > levelData[spinCount][13] - currentTarget && currentTarget > 0) {
                animSlot = (byte) (levelData[spinCount][13] - (chips - 300) / bonusCounter);
                frameSlot = currentTarget;
                timer = 900;
                animFrame2 = 0;
                // animSlot never goes below 0.
                if (animSlot < 0)
                    animSlot = 0;
                redrawNeeded = true;
                debugMode = false;
                playSound(4);
                bonusArmed = false;
                chipsLeft = 1;
                difficulty = 5;
                afterState = 8;
                return;
            }
            saveGame();
            // Below the smallest bet of $10 no round can be played, so the game leaves this scene.
            if (chips < 10) {
                playBeep();
                changeState(3, 14);
                return;
            }
            difficulty = 8;
        }
    }

    private void handleOptionKeys() {
        advanceRankAnimation();
        advanceRankAnimation();
        if ((keyState & ~lastKeys & 0x408040) != 0) {
            if (currentTarget != animSlot)
                redrawNeeded = true;
            animFrame2 = 0;
            currentTarget = animSlot;
            lastE = queueEnd;
            keyState = 0;
            lastKeys = 0;
            frameCounter = 0;
            // currentTarget 0 ends play and leaves for scene 16 instead of starting another round.
            if (currentTarget == 0) {
                playSound(3);
                playBeep();
                updateStage();
                int tierValue = retryCount;
                chipsLeft = 1;
                bestScore2 = 0;
                changeState(3, 16);
                return;
            }
            saveGame();
            difficulty = afterState;
        }
    }

    private void drawBetOptions() {
        if (bestScore2 != chipsLeft || lastSelection != selection) {
            // Selection must be in 1..3 before the three options are drawn.
            if (selection < 1 || selection > 3)
                selection = 1;
            drawTooltip(3, 3, "$10", selection == 1);
            // $25 and $50 are drawn only when affordable, matching the landingState limits in
            // updateBetMenu.
            if (retryCount == 1) {
                if (chips >= 25)
                    drawTooltip(4, 4, "$25", selection == 2);
                if (chips >= 50)
                    drawTooltip(5, 5, "$50", selection == 3);
            } else if (retryCount == 2) {
                if (chips >= 25)
                    drawTooltip(4, 4, "$25", selection == 2);
                if (chips >= 50)
                    drawTooltip(5, 5, "$50", selection == 3);
            }
            lastSelection = selection;
        }
    }

    private void drawHands() {
        if (bestScore2 != chipsLeft || lastSelection != selection) {
            // The first option is hidden under the same rule that keeps it from being selected in
            // handleDecision.
            if (dealerCount <= 2 && chips >= lastCursorA)
                drawTooltip(0, 3, resourceString(2097204), selection == 1);
            drawTooltip(1, 4, resourceString(2097205), selection == 2);
            drawTooltip(2, 5, resourceString(2097206), selection == 3);
            drawBars(21, 21);
            drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 86, dealerCount, null);
            drawSlots(girlCards, playerCards, playerCardsExpected, 66, gravity, null);
            lastSelection = selection;
        }
    }

    private void drawStatus() {
        if (!showHud)
            return;
        String s2 = "---";
        if (currentTarget > 0)
            s2 = String.valueOf(300 + (levelData[spinCount][13] - currentTarget + 1) * bonusCounter);
        String s3 = resourceString(2097208) + ":    $" + chips;
        String s4 = resourceString(2097210) + ":    $" + lastCursorA;
        String s6 = String.valueOf(s2);
        String s7 = resourceString(2097190) + ":";
        setSpacing(0, 1, 8);
        measureWidth(s3);
        int k = measureWidth(s7);
        int l = measureWidth(s6);
        measureWidth(s4);
        drawCounters(10, 10);
        drawString(s3, 2, 0, 0);
        drawString(s4, 2, 11, 0);
        // Right-aligned on the 128-pixel-wide screen with a 3-pixel margin.
        drawString(s7, 128 - k - 2 - 1, 0, 0);
        drawString("$" + s2, 128 - l - measureWidth("$") - 2 - 1, 11, 0);
        graphics.setClip(0, 0, 128, 128);
        resetSpacing();
    }

    private void drawTotals() {
        if (bestScore2 == chipsLeft) return;

        String betLabel = resourceString(2097208);
        int betWidth = measureWidth(betLabel);

        int step = FrameData.getPartWidth(35, 24) * 3;

        drawItem(10, 128 - step * 7 / 3, 86 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawItem(10, 128 - step * 7 / 3, 66 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawItem(10, 128 - step, 95 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
        drawItem(10, 128 - step, 75 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);

        int statusWidth = measureWidth(statusText);
        drawString(betLabel, 128 - betWidth - 1, 86, 0);
        drawString(statusText, 128 - statusWidth - 1, 66, 0);
        graphics.setClip(0, 0, 128, 128);

        int playerScore = handTotal(girlCards, playerCards, gravity, false);
        String playerText = String.valueOf(playerScore);
        drawString(playerText, 127 - measureWidth(playerText), 75, 0);

        int dealerTotal = handTotal(dealerCards, dealerCards2, dealerCount, false);
        String dealerText = String.valueOf(dealerTotal);
        drawString(dealerText, 127 - measureWidth(dealerText), 95, 0);
    }

    private void updateDealing() {
        bestScore2 = 0;
        if (timer == 0) {
            stopAllSounds();
            clearMessages();
            if (counter == 300)
                redrawNeeded = true;
            // counter holds the delay in ms between cards and drops by frameDelta each frame; each
            // card resets it to 300.
            if (counter <= 0) {
                if (dealStep < 4) {
                    // even steps deal to the dealer, odd steps to the opponent
                    if ((dealStep & 1) == 0) {
                        // The count rises before the card is stored, so the new slot index is the
                        // old count.
                        dealerCount++;
                        if (aiLevel == 1) {
                            if ((int) (dealStep >> 1) == 0)
                                dealerCards[dealStep >> 1] = 4;
                            else if ((int) (dealStep >> 1) == 1)
                                dealerCards[dealStep >> 1] = 5;
                        } else {
                            dealerCards[dealStep >> 1] = dealCard();
                        }
                    } else {
                        gravity++;
                        if (aiLevel == 1) {
                            if ((int) (dealStep - 1 >> 1) == 0)
                                girlCards[dealStep - 1 >> 1] = 2;
                            else if ((int) (dealStep - 1 >> 1) == 1)
                                girlCards[dealStep - 1 >> 1] = 3;
                        } else {
                            girlCards[dealStep - 1 >> 1] = dealCard();
                        }
                    }
                    dealStep++;
                    counter = 300;
                    bestScore2 = 0;
                }
            } else {
                counter -= frameDelta;
            }
            if (animating) {
                redrawNeeded = true;
                animating = false;
            }
            byte byte0 = 0;
            // The state moves on only after the first two cards of both hands show the face that
            // the expected arrays ask for.
            do {
                if (byte0 >= 2)
                    break;
                if (dealerCards2[byte0] != dealerCardsExpected[byte0])
                    return;
                byte0++;
            } while (true);
            byte0 = 0;
            do {
                if (byte0 >= 2)
                    break;
                if (playerCards[byte0] != playerCardsExpected[byte0])
                    return;
                byte0++;
            } while (true);
            previousState = difficulty;
            difficulty = afterState;
            return;
        } else {
            background.register(false);
        }
        if (!hasLast) {
            playSound(1);
            hasLast = true;
        }
    }

    private void drawTableIfChanged() {
        if (bestScore2 != chipsLeft) {
            drawBars(21, 21);
            drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 86, dealerCount, null);
            drawSlots(girlCards, playerCards, playerCardsExpected, 66, gravity, null);
        }
    }

    // Counts the hand; aces count 11 while that keeps the total at 21 or below, else 1.
    private int handTotal(int[] cards, int[] visible, int i, boolean flag) {
        int j = 0;
        int k = 0;
        for (int l = 0; l < i; l++) {
            if (visible[l] == 1 || flag) {
                int i1;
                if ((i1 = rankOf(cards[l])) == 12)
                    j++;
                else if (i1 < 8)
                    k += i1 + 2;
                else
                    k += 10;
            }
        }
        if (j > 0)
            if (k + 11 > 21)
                k += j;
            else if (k + 11 + (j - 1) > 21)
                k += j;
            else
                k += 11 + (j - 1);
        return k;
    }

    private void enterLoseState(int msgId, int sound) {
        chipsLeft = 53;
        clearMessages();
        if (msgId != -1)
            setMessage(0, resourceString(msgId), -1);
        // The stake was already taken from chips when the bet was placed, so zeroing it forfeits
        // it.
        lastCursorA = 0;
        actionCode = 5;
        label = resourceString(2097300);
        extraBet = 0xff0000;
        columnIndex = 0xffffff;
        enterWaitState();
    }

    private void enterWinState(int msgId, int sound) {
        chipsLeft = 53;
        clearMessages();
        if (msgId != -1)
            setMessage(0, resourceString(msgId), -1);
        // The stake comes back doubled: lastCursorA 25 adds 50 to chips.
        chips += lastCursorA << 1;
        lastCursorA = 0;
        actionCode = 6;
        label = resourceString(2097298);
        extraBet = 0xff0000;
        columnIndex = 0xffffff;
        enterWaitState();
    }

    private static void configureBetUnit() {
        // Example: retryCount 1 with levelData[spinCount][18] = 3 gives i = 2 and bonusCounter = 50 + 2 * 25
        // = 100.
        int i = levelData[spinCount][18] - 1;
        switch (retryCount) {
            case 0: // '\0'
                bonusCounter = i * 50;
                break;

            case 1: // '\001'
                bonusCounter = 50 + i * 25;
                break;

            case 2: // '\002'
                bonusCounter = 100 + i * 50;
                break;

            default:
                break;
        }
        boosted = false;
        bonusA = false;
        bonusB = false;
        bonusC = false;
        cooldownC = -1;
    }

    /**
     * Writes the int low byte first. Example: 0x12345678 gives 78 56 34 12. >>> 24 keeps the top
     * byte free of sign bits.
     */
    private static void writeLeInt(ByteArrayOutputStream bytearrayoutputstream, int i) {
        bytearrayoutputstream.write(i & 0xff);
        bytearrayoutputstream.write(i >> 8 & 0xff);
        bytearrayoutputstream.write(i >> 16 & 0xff);
        bytearrayoutputstream.write(i >>> 24);
    }

    private void saveBestRemaining() {
        // bestRemaining[8] keeps the lowest currentTarget, and is stored only while this level's
        // own slot is 0.
        if (bestRemaining[spinCount] == 0 && currentTarget < bestRemaining[8]) {
            bestRemaining[8] = currentTarget;
            writeRecord(3, bestRemaining, 9);
        }
    }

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
                        writeRecord(10, new byte[] {(byte) (effectsEnabled ? 1 : 0), 1}, 2);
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
                                (byte) (effectsEnabled ? 1 : 0), 1}, 2);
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
        directGraphics.fillPolygon(new int[] {0, 128, 128, 0}, 0, new int[] {y, y, maxY, maxY},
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

	private void drawMessages() {
		if ((difficulty != 2 && buttonA == 3) || holdReleased) {
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] != null) {
					String text = labels[i];
					int ypos = itemCounts[i];
					String shown = text;
					GameCanvas canvas = this;
					if (holdReleased) {
						message = "";
					}
					// Compared by reference, so the same String instance is not redrawn on later
					// frames. Clearing message above forces a redraw every frame while holdReleased
					// is set.
					if ((difficulty != 1 || holdReleased)
							&& shown != message) {
						message = shown;
						canvas.graphics.setClip(0, 0, 128, 128);
						int newY = 0;

						// a negative position means a speech bubble anchored on the level
						if (ypos < 0) {
							canvas.setPalette(2);
							newY = 1;
							ypos = levelData[spinCount][11];
						}
						String scanned = shown;
						int count = 0;
						byte[] bytes = scanned.getBytes();
						// '|' separates lines
						for (int j = 0; j < bytes.length; j++) {
							if (bytes[j] == 124) {
								count++;
							}
						}
						// Each '|' adds a 10-pixel line. Two separators give 3 lines, so newH = 3
						// * 10 + 6 = 36.
						int newH = (count + 1) * 10 + 6;
						int newW = canvas.measureMaxWidth(shown) + 9;
						int boxY = ypos - 2;
						int boxX = 0;
						int anchorX = levelData[spinCount][10];
						if (newY != 0) {
							// Placement mode 0 centres the box on the anchor, 2 starts it 5 pixels
							// left of the anchor, and 1 ends it 5 pixels right of it. Each mode is
							// clamped to the 128-pixel screen. With mode 0, newW 40 and anchorX
							// 110, 110 - 20 + 40 = 130 overflows, so boxX becomes 128 - 40 - 1 =
							// 87.
							switch (levelData[spinCount][12]) {
							case 0:
								boxX = (anchorX - (newW >> 1) + newW < 128) ? anchorX
										- (newW >> 1)
										: 128 - newW - 1;
								break;
							case 2:
								boxX = (anchorX - 5 + newW < 128) ? anchorX - 5
										: 128 - newW - 1;
								break;
							case 1:
								boxX = (anchorX - newW + 5 > 0) ? anchorX
										- newW + 5
										: 1;
								break;
							}
						} else {
							boxX = (128 - newW) >> 1;
						}
						canvas.graphics.setColor(6553704);
						if (newY == 0) {
							setSpacing(0, 2, 11);
							if (retryCount == 0) {
								canvas.drawTokens(shown, 3, boxY + 3, 0);
							} else {
								canvas.drawLines(shown, 64, boxY + 3, 0);
							}
							resetSpacing();
						} else {
							// The dark box is one pixel larger on every side, so the white box
							// drawn over it leaves a one-pixel outline.
							canvas.graphics.fillRoundRect(
									boxX - 1, boxY - 1,
									newW + 2, newH + 2, 7, 7);
							canvas.graphics.setColor(16777215);
							canvas.graphics.fillRoundRect(
									boxX, boxY, newW, newH, 7, 7);
							canvas.drawLines(shown, boxX
									+ (newW >> 1), boxY + 3, 0);
						}
						if (newY != 0) {
							switch (levelData[spinCount][12]) {
							case 0:
							case 1:
							case 2:
								FrameData.drawPart(18, 16,
										anchorX, boxY
												- FrameData.getPartHeight(18, 16), 0,
										canvas.graphics);
								break;
							}
						}
					}
				}
			}
		}
	}

	private static void clearMessages() {
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
		}
	}

	private static void setMessage(int idx, String text, int ypos) {
		labels[idx] = text;
		itemCounts[idx] = ypos;
	}

	private static void tickTimers() {
		fadeTimer += frameDelta;
		fadeTarget += frameDelta;
	}

	private static void clearSlots(int flags, boolean reset) {
		// Bit 2 selects the player slots and bit 1 the dealer slots. Only indices 0-4 of the
		// 11-entry arrays are touched.
		if ((flags & 2) != 0) {
			for (int i = 0; i < 5; i++) {
				playerCardsExpected[i] = 0;
				playerCards[i] = 0;
			}
		}
		if ((flags & 1) != 0) {
			for (int i = 0; i < 5; i++) {
				dealerCardsExpected[i] = 0;
				dealerCards2[i] = 0;
			}
		}
	}

	private static void fillSlots(int flags) {
		if ((flags & 2) != 0) {
			for (int i = 0; i < 5; i++) {
				playerCardsExpected[i] = 1;
			}
		}
		if ((flags & 1) != 0) {
			for (int i = 0; i < 5; i++) {
				dealerCardsExpected[i] = 1;
			}
		}
	}

	private void playBeep() {
		// Writes a single byte of -1 to record 1, except while waitActive.
		if (!waitActive) {
			byte[] data;
			(data = new byte[1])[0] = -1;
			writeRecord(1, data, 1);
		}
	}

	private void updateStage() {
		// Each level's count stops increasing once it reaches 2. The record is still written on
		// every call.
		if (bestRemaining[spinCount] < 2) {
			bonusA = (bestRemaining[spinCount] == 0 && spinCount + 1 < cardCount);
			bonusB = bestRemaining[0] == 0;
			// Guards the levelData[spinCount + 1] read on the last level. Entry 8 of bestRemaining
			// holds the next level's levelData[13] value.
			if (spinCount + 1 < cardCount) {
				bonusC = (spinCount == cardCount >> 1 && bestRemaining[spinCount] == 0);
				bestRemaining[8] = (byte) levelData[spinCount + 1][13];
			}
			bestRemaining[spinCount]++;
		}
		writeRecord(3, bestRemaining, 9);
	}

	private void saveScores(boolean force, boolean quiet) {
		// 8 levels x 3 slots x (score + time) x 4 bytes = 192. The loop bounds and this size must
		// change together.
		byte[] data = new byte[192];
		int pos = 0;
		// Only the current slot's score is raised here, and boosted records that a new best was
		// set.
		if (chips > bestScores[spinCount][retryCount]) {
			bestScores[spinCount][retryCount] = chips;
			boosted = true;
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

	private void drawTitleBox(String text, int y, int w, int h) {
		int cornerW = FrameData.getPartWidth(18, 5);
		int cornerH = FrameData.getPartHeight(18, 5);
		setFont(0);
		inputLocked = wrapText(text,
				((128 - w) >> 1) + 1 + 3, y + cornerH + 2, w - 2, h
						- (cornerH << 1) - 4, messageTimer, 0);
		// Icon 5 is drawn at the top while messageTimer > 0. Icon 4 is drawn at the bottom only
		// when wrapText returned false.
		if (messageTimer > 0) {
			FrameData.drawPart(18, 5,
							64
									- (cornerW >> 1), y + 1, 0,
							graphics);
		}
		if (!inputLocked) {
			FrameData.drawPart(18, 4,
							64
									- (cornerW >> 1),
							128 - cornerH - 1, 0, graphics);
		}
	}

	private void drawTitle() {
		drawOutlinedText(label, 64
				- (font.stringWidth(label) >> 1), 64
				- (font.getHeight() >> 1), extraBet, columnIndex);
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

	private void drawCounters(int first, int second) {
		// Centres icon 10 vertically in 10-pixel rows at y 1 and 12. The left strips start 3
		// pixels off screen.
		drawItem(10, -3,
				1
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawItem(10, -3,
				12
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawItem(10, 128 - getItemOffset(10) + 3,
				1
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
		drawItem(10, 128 - getItemOffset(10) + 3,
				12
						+ (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
	}

	private void drawBars(int sx, int sy) {
		// Redraws only when bestScore2 differs from chipsLeft or a redraw is requested.
		if (bestScore2 != chipsLeft || redrawNeeded) {
			if (showHud) {
				// The marker moves 14 pixels per card and stops at x 82 after 5 cards. With 3
				// cards, x = 14 * 3 + 12 - 97 = -43.
				drawItem(21, gravity > 5 ? 82
						- getItemOffset(21)
						: 14 * gravity + 12
								- getItemOffset(21), 66
						+ (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
				drawItem(21, dealerCount > 5 ? 82
						- getItemOffset(21)
						: 14 * dealerCount + 12
								- getItemOffset(21), 86
						+ (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
			}

		}
	}

	private static int getItemOffset(int id) {
		int offset = 0;
		switch (id) {
		case 0:
		case 2:
			offset = 90;
			break;
		case 10:
			offset = 45;
			break;
		case 21:
			offset = 97;
			break;
		case 24:
			offset = 115;
			break;
		}
		// Ids without a case return 0.
		return offset;
	}

	private void drawItem(int id, int x, int y, int offset) {
		if (id != 0 && id != 2 && id != 24 && id != 21
				&& id != 10) {
			return;
		}
		if (offset == -1) {
			offset = getItemOffset(id);
		}
		switch (id) {
		case 0:
			int w = FrameData.getPartWidth(18, 0);
			int edge = FrameData.getPartWidth(18, 1);
			// Whole tiles are drawn from x, then one more tile is drawn ending against the end
			// cap, overlapping if needed, so there is no gap. With tile width 8, cap width 6 and
			// offset 90: 10 tiles, an extra tile at 76, and the cap at 84 ending at 90.
			int count = (offset - edge) / w;
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 0, x
						+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 0, x + offset - edge
					- w, y, 0, graphics);
			FrameData.drawPart(18, 1, x + offset - edge,
					y, 0, graphics);
			break;
		case 2:
			w = FrameData.getPartWidth(18, 2);
			edge = FrameData.getPartWidth(18, 3);
			count = (offset - edge) / w;
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 2, x
						+ (j * w), y, 0, graphics);
			}
			FrameData.drawPart(18, 2, x + offset - edge
					- w, y, 0, graphics);
			FrameData.drawPart(18, 3, x + offset - edge,
					y, 0, graphics);
			break;
		case 21:
			w = FrameData.getPartWidth(18, 21);
			edge = FrameData.getPartWidth(18, 22);
			// The count is rounded up, so the right cap can sit past x + offset.
			count = (offset - edge * 2) / w;
			count = count
					+ (((offset - edge) % w > 0) ? 1 : 0);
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
			count = (offset - edge * 2) / w;
			count = count
					+ (((offset - edge) % w > 0) ? 1 : 0);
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
			// strip ends at x + offset.
			count = (offset - edge * 2) / w;
			FrameData.drawPart(18, 9, x, y, 0,
					graphics);
			for (int j = 0; j < count; j++) {
				FrameData.drawPart(18, 10, x
						+ edge + (j * w), y, 0, graphics);
			}
			FrameData
					.drawPart(18, 10, x + offset
							- edge - w, y, 0, graphics);
			FrameData.drawPart(18, 11, x + offset
					- edge, y, 0, graphics);
			break;
		}
	}

	private static void playStartSounds() {
		markResourceUsed(5);
		markResourceUsed(10);
		markResourceUsed(11);
		markResourceUsed(12);
		reloadResources();
	}

	// runs one loading step per call
	private void updateState() {
		// Each call runs one loading step and then advances direction. Step 0 falls through to set
		// direction to 2, so the next call runs step 3 and steps 1 and 2 never run. Step 6 resets
		// direction to 0 and returns before the increment.
		switch (direction) {
		case 0:
			cleanup();
			clearDirty();
			chipsLeft = 0;
			playStartSounds();
		case 1:
		case 2:
			direction = 2;
			break;
		case 3:
			dirty = true;
			setPalette(3);
			markResourceUsed(9);
			reloadResources();
			break;
		case 4:
			// The portrait is loaded only once and kept across later loads.
			if (images[2] == null) {
				markResourceUsed(29);
				reloadResources();
				images[2] = resourceImage(29);
				markResourceUnused(29);
			}
			ensureResources();
			break;
		case 5:
			FrameData.load(resourceBytes(9), 31);
			markResourceUnused(9);
			buildMenu();
			holdReleased = false;
			// cooldownC holds the value saved by resetGame2, and -1 means nothing was saved, which
			// gives the default of 1.
			if (cooldownC != -1) {
				cooldownA = cooldownC;
				cooldownC = -1;
			} else {
				cooldownA = 1;
			}
			break;
		case 6:
			currentLevel2 = 1;
			direction = 0;
			playSound(0);
			lastE = queueEnd;
			// Resetting the key tracking keeps keys held during loading from counting as new
			// presses.
			keyState = 0;
			lastKeys = 0;
			frameCounter = 0;
			changeState(afterState, buttonC);
			return;
		default:
			break;
		}
		drawCards(direction);
		direction++;
	}

	private void resetGame2() {
		stopSounds();
		clearDirty();
		setPalette(1);
		playStartSounds();
		dirty = true;
		// Saved here so that loading step 5 can restore it.
		cooldownC = cooldownA;
		cooldownA = 0;
		energyMax = -1;
		if (!holdActive) {
			energy = 0;
		}
		energyMin = -1;
	}

	private static void stopSounds() {
		// While holdActive is set, resources 10-12 stay marked as used.
		if (!holdActive) {
			markResourceUnused(10);
			markResourceUnused(11);
			markResourceUnused(12);
		}
		reloadResources();
	}

	private void drawIntro() {
		if (introActive) {
			introActive = false;
			clearDirty();
			drawLevel();
			int color = 2130706432;
			cursor = color;
			fillBackground(0, 54, 128, 40);
			drawSideIcons(26, -1);
		}
		// The text style alternates every 330 units of startTime.
		drawLines(resourceString(2097263), 64, 64, (startTime
				% 660L < 330L) ? 0 : 1);
	}

	private void drawMenu() {
		overlayPending = true;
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
		cursor = Integer.MAX_VALUE;
		if (buttonD == 3) {
			fillBackground(0, 41, 128, boxH + 2
					+ 6);
		} else {
			fillBackground(0, 36, 128, 56);
		}
		if (buttonD == 3) {
			drawCentered(resourceString(2097155), 64,
					45, 0);
		} else {
			overlayX++;
			// overlayX wraps from 101 to 0. The arrow shows on 4 of every 10 ticks.
			if (overlayX > 100) {
				overlayX = 0;
			}
			// These are reference comparisons against resourceString results.
			if (creditLines[cooldownA] == resourceString(2097302)
					|| creditLines[cooldownA] == resourceString(2097304)
					|| creditLines[cooldownA] == resourceString(2097307)) {
				// Shifts multi-line text up by half its extra height so it stays centred on y 61.
				int offset = (measureLines(creditLines[cooldownA]) - lineHeight) / 2;
				drawLines("_2" + creditLines[cooldownA], 64, 61
						- offset, 0);
				if (!effectsEnabled && overlayX % 10 > 5) {
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(overlayImage, 107, 61, 0);
				}
			} else if (creditLines[cooldownA] == resourceString(2097306)) {
				int offset = (measureLines(creditLines[cooldownA]) - lineHeight) / 2;
				drawLines("_2" + creditLines[cooldownA], 64, 61
						- offset, 0);
			} else {
				drawLines(creditLines[cooldownA], 64, 61, 0);
			}
			textY = 61;
		}
		if (buttonD != 3) {
			int upY = textY - 15 - animPhase;
			int downY = textY + 18 + animPhase;
			FrameData.drawPart(18, 5, 61, upY, 0, graphics);
			FrameData.drawPart(18, 4, 61, downY, 0, graphics);
		}
		if (buttonD != 3) {
			drawSideIcons(27, -1);
		}
		overlayPending = false;
	}

	private void exitToMenu() {
		stopSounds();
		System.gc();
		if (holdActive) {
			setPalette(2);
			restartGame();
			drawLevel();
		} else {
			changeState(2, 0);
		}
		overlayY = 0;
		messageTimer = 0;
		overlayPending = true;
		dirty = true;
		holdActive = false;
	}

	private void updateCredits() {
		// keyState & ~lastKeys keeps only keys newly pressed this frame. Setting timer to 1 makes
		// the next page come up on this tick. Bit 0x10000 leaves the credits.
		if (((keyState & ~lastKeys) & 0x408040) != 0
				|| (keyState & ~lastKeys & 0x10000) != 0) {
			timer = 1;
			if ((keyState & ~lastKeys & 0x10000) != 0) {
				if (attacking && ImageLoader.isAvailable()) {
					attacking = false;
					changeState(14, 0);
				} else {
					exitToMenu();
				}
				attacking = false;
				return;
			}
		}
		// When the countdown runs out, the next page starts 11 lines further on, matching the 11
		// lines drawn per page.
		if (timer > 0 && (timer -= frameDelta) <= 0) {
			timer = 0;
			energyCap += 11;
			lastE = queueEnd;
			keyState = 0;
			lastKeys = 0;
			frameCounter = 0;
		}
		// A timer of 0 also draws the first page at once. Each page then stays for 5000 units of
		// frameDelta.
		if (timer <= 0) {
			timer = 5000;
			int creditBase;
			// 2162792 is the exclusive end of the credit strings. Once a page would start there,
			// the credits close.
			if ((creditBase = 2162695 + energyCap) >= 2162792) {
				if (attacking && ImageLoader.isAvailable()) {
					attacking = false;
					changeState(14, 0);
				} else {
					exitToMenu();
				}
				attacking = false;
				return;
			}
			drawPanelBackdrop();
			for (int line = 0; line < 11 && creditBase + line < 2162792; line++) {
				drawCentered(resourceString(creditBase + line), 64,
						(line + 2) * 9, 0);
			}
		}
	}

	private void drawSpriteRow(int id, int y) {
		// Ids without a case draw sprites 0-4.
		int[] sprites = { 0, 1, 2, 3, 4 };
		switch (id) {
		case 2293787:
			sprites[0] = 8;
			sprites[1] = 9;
			sprites[2] = 10;
			sprites[3] = 11;
			sprites[4] = 12;
			break;
		case 2293788:
			sprites[0] = 29;
			sprites[1] = 30;
			sprites[2] = 31;
			sprites[3] = 32;
			sprites[4] = 33;
			break;
		case 2293789:
			sprites[0] = 10;
			sprites[1] = 23;
			sprites[2] = 36;
			sprites[3] = 49;
			sprites[4] = 13;
			break;
		case 2293790:
			sprites[0] = 11;
			sprites[1] = 37;
			sprites[2] = 24;
			sprites[3] = 29;
			sprites[4] = 3;
			break;
		case 2293791:
			sprites[0] = 27;
			sprites[1] = 29;
			sprites[2] = 32;
			sprites[3] = 37;
			sprites[4] = 38;
			break;
		case 2293792:
			sprites[0] = 4;
			sprites[1] = 31;
			sprites[2] = 19;
			sprites[3] = 20;
			sprites[4] = 47;
			break;
		case 2293793:
			sprites[0] = 5;
			sprites[1] = 31;
			sprites[2] = 18;
			sprites[3] = 19;
			sprites[4] = 48;
			break;
		case 2293794:
			sprites[0] = 10;
			sprites[1] = 36;
			sprites[2] = 16;
			sprites[3] = 42;
			sprites[4] = 40;
			break;
		case 2293795:
			sprites[0] = 12;
			sprites[1] = 38;
			sprites[2] = 43;
			sprites[3] = 2;
			sprites[4] = 34;
			break;
		}
		// Five sprites are drawn 15 pixels apart, at x 28, 43, 58, 73 and 88.
		int rowX = 12 + 16;
		for (int j = 0; j < sprites.length; j++) {
			drawCard(sprites[j], rowX, y, false);
			rowX += 10 + 5;
		}
	}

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
        int j = measureMaxWidth(s) + 10 <= 127 ? measureMaxWidth(s) + 10 : 127;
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
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("GLPokerSave", true);
            // Record IDs start at 1, so this adds empty records until the count reaches i + 1 and
            // record i can be overwritten; for example, i = 5 on an empty store adds six records.
            // Any exception makes the method return false, after closing a store it opened.
            for(; recordstore.getNumRecords() < i + 1; recordstore.addRecord(null, 0, 0));
            recordstore.setRecord(i, abyte0, 0, j);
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
     * Lets the canvas run again and creates the off screen buffer if needed.
     */
    public final void onReady()
    {
        // Coming back from a pause, showNotify undoes what hideNotify paused. The canvas is still
        // current: setting it current again makes MicroEmulator call showNotify and then a late
        // hideNotify, which paused the game again.
        if(GloftSPK9.running)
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
                    setPalette(3);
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
                    setPalette(0);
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
                        playSound(7);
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
                int boxWidth = measureMaxWidth(resourceString(2097310)) + 10 > 127 ? 127 : measureMaxWidth(resourceString(2097310)) + 10;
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

   private static void changeState(int state, int subState) {
      // The previous main state is kept in buttonB, and buttonC is reset to -1 on every change.
      buttonB = buttonA;
      buttonA = (byte) state;
      buttonD = (byte) subState;
      buttonC = -1;
   }

   private void updateScene() {
      switch (buttonD) {
         case 0:
            // timer 0 means the splash has not been drawn yet. layoutDirty stops a second draw
            // after the countdown has set timer back to 0.
            if (timer == 0 && !layoutDirty) {
               markResourceUsed(25);
               reloadResources();
               drawSplash(0);
               markResourceUnused(25);
               // The countdown subtracts frameDelta each call until 3000 is used up.
               timer = 3000;
            } else if ((timer -= frameDelta) <= 0) {
               layoutDirty = true;
               timer = 0;
               buttonD = 1;
            }
            break;
         case 1:
            if (hasSaveRecord(10)) {
               byte[] settings = readRecord(10);
               // Bytes 0 and 1 are read, so a stored entry 10 must hold at least two bytes.
               if (settings[0] == 1) {
                  effectsEnabled = true;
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
               byte[] soundSetting = readRecord(5);
               sfxFlag = soundSetting[0] != 0;
            } else {
               sfxFlag = true;
            }

            markResourceUsed(32);
            loadImages();
            buttonD = 4;
            ImageLoader.init(GloftSPK9.instance, Display.getDisplay(GloftSPK9.instance), 128, 128);
            if (ImageLoader.isAvailable()) {
               running = ImageLoader.getFlag();
               showLoadingScreen();
            }

            try {
               this.overlayImage = Image.createImage("/new");
            } catch (Exception e) {
               // the image is optional
            }
            break;
         case 2:
            switch (direction) {
               case 0:
                  markResourceUsed(33);
                  markResourceUsed(35);
                  reloadResources();
                  // infoText falls back to the MIDlet-Version property only when nothing has set
                  // it before.
                  if (infoText == null) {
                     infoText = ((MIDlet) GloftSPK9.instance).getAppProperty("MIDlet-Version");
                  }

                  playStartSounds();
                  break;
               case 1:
                  loadLevelData();
                  break;
               case 2:
                  markResourceUsed(46);
                  markResourceUsed(36);
                  markResourceUsed(45);

                  // Column 20 of each level row holds a resource id; 0 or below means none.
                  for (int i = 0; i < cardCount; ++i) {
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
                           // currentLevel2 is 1-based.
                           soundId = levelData[currentLevel2 - 1][20];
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

            // One loading step runs per call, with direction 0..2 choosing it. Once direction
            // reaches 3, the next call leaves loading.
            if (direction < 3) {
               drawCards(direction);
               direction++;
            } else {
               afterState = 2;
               buttonC = 4;
               sfxFlag = false;
               updateState();
               cooldownC = 0;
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
               drawLines(message, 64, 64 - (measureLines(message) >> 1), 0);
               timer = 3000;
            } else if ((timer -= frameDelta) <= 0) {
               timer = 0;
               buttonD = 2;
               direction = 0;
            }
            break;
         default:
            break;
      }
   }

   private static void ensureResources() {
      // Resource 24 is loaded only when it is not already cached.
      if (cachedObjects[24] == null) {
         markResourceUsed(24);
         reloadResources();
      }
   }

   private static void preloadResources() {
      // This is the counterpart of ensureResources: resource 24 is marked unused before reloading.
      markResourceUnused(24);
      reloadResources();
   }

   private void drawSplash(int screen) {
      graphics.setClip(0, 0, 128, 128);
      switch (screen) {
         case 0:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            // Anchor 3 is HCENTER | VCENTER, which centres the image on the 128x128 screen.
            graphics.drawImage(resourceImage(25), 64, 64, 3);
            break;
         case 1:
         case 2:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(resourceImage(24), 0, 0, 20);
            break;
         default:
            break;
      }
   }

   public final void hideNotify() {
      // The paused flag makes repeated calls do nothing until showNotify clears it.
      if (!GloftSPK9.running) {
         GloftSPK9.running = true;
         lastE = queueEnd;
         // Key state is cleared so no key stays held across the interruption.
         keyState = 0;
         lastKeys = 0;
         frameCounter = 0;
         this.stopAllSounds();
         this.stopAllSounds();
         if (buttonA == 3 && buttonD == 13) {
            overlayShown = true;
            if (difficulty != 1) {
               dragY = actionFlags;
               actionFlags = 0;
               if (retryCount == 0) {
                  savedTimer = timer;
               }
            }

            // This runs before difficulty is forced to 2 below, so previousState records the value
            // from before hiding. The test reduces to retryCount 0..2 with difficulty neither 1 nor 2.
            if (retryCount == 0 && difficulty != 1 && difficulty != 2 || retryCount == 1 && difficulty != 1 && difficulty != 2 || retryCount == 2 && difficulty != 1 && difficulty != 2) {
               clearDirty();
               coinsB = chipsLeft;
               lastState = previousState;
               previousState = difficulty;
            }

            autoPlay = false;
            // Difficulty 1, 7 and 17 are kept; every other value becomes 2.
            if (difficulty != 1 && difficulty != 7 && difficulty != 17) {
               difficulty = 2;
            }

            if (difficulty == 17) {
               confirmYes = false;
               actionFlags = dragY;
            }
         } else if (buttonA == 10) {
            ImageLoader.setPaused(true);
         } else if (buttonA != 11 && buttonA != 12) {
            if (buttonA == 13) {
               confirmYes = true;
            }
         } else {
            confirmYes = false;
         }

         if (overlayDone) {
            cooldownA = 1;
         }
      }
   }

   public final void showNotify() {
      if (ready) {
         lastE = queueEnd;
         keyState = 0;
         lastKeys = 0;
         frameCounter = 0;
         GloftSPK9.running = false;
      }

      // Any non-negative anchorW is replaced by the -2 marker; negative values stay.
      if (anchorW >= 0) {
         anchorW = -2;
      }

      if (buttonA == 7) {
         dirty = true;
      }

      if (buttonA == 3 && buttonD == 4) {
         menuPanel.setPendingSeq(1 + (currentLevel2 - 1) * 3);
         buttonD = 5;
      }

      if (buttonA == 2 && buttonD == 6) {
         if (cooldownD == 7) {
            // cooldownA and energy are put back to their values from before startConfirm.
            int cooldownSave = cooldownA;
            int energySave = energy;
            startConfirm(2097164);
            cooldownA = cooldownSave;
            energy = energySave;
         }

         if (cooldownD == 10) {
            int energySave = energy;
            startConfirm(2097165);
            // Here cooldownA is forced to 1 rather than restored.
            cooldownA = 1;
            energy = energySave;
         }

         introActive = true;
      }

      if (buttonA == 2 && buttonD == 5 && buttonB == 3 && difficulty != 1 && difficulty != 7 && difficulty != 17) {
         restartGame();
      }

      if (buttonA == 3 && buttonD == 15) {
         buttonD = 14;
      }

      if (buttonA == 3 && buttonD == 16 && chipsLeft == -1) {
         previousState = -1;
      }

      if (buttonA == 3 && buttonD == 17 && selection == -1) {
         if (updateInput()) {
            redrawNeeded = true;
            showStageTitle();
         } else {
            selection = 0;
         }
      }

      if (buttonA == 10) {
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
      // on top. Anchor 20 is TOP | LEFT.
      graphics.setColor(outlineColor);
      graphics.drawString(str, x + 1, y, 20);
      graphics.drawString(str, x, y + 1, 20);
      graphics.drawString(str, x - 1, y, 20);
      graphics.drawString(str, x, y - 1, 20);
      graphics.setColor(color);
      graphics.drawString(str, x, y, 20);
   }

   /**
    * Scores the best poker hand made of the common cards and the given hand
    * (1 = player, 2 = girl). When collect is set, the five cards of the hand
    * are stored in that side's kicker array.
    */
   private int evaluateHand(int hand, boolean collect) {
      int[] whichCards;
      int[] betterCards;
      if (hand == 1) {
         whichCards = dealerCards;
         betterCards = collect ? playerKickers : null;
      } else if (hand == 2) {
         whichCards = girlCards;
         betterCards = collect ? girlKickers : null;
      } else {
         whichCards = null;
         betterCards = null;
      }

      // Only hands 1 and 2 add their two hole cards; any other value scores the common cards
      // alone.
      int cards = commonCards == null ? 0 : commonCount;
      int extras = whichCards == null ? 0 : 2;
      int[] allCards = new int[extras + cards];
      int kickerCount = 0;
      int idx = 0;

      for (int i = 0; i < cards; ++i) {
         allCards[idx++] = commonCards[i];
      }

      for (int i = 0; i < extras; ++i) {
         allCards[idx++] = whichCards[i];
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

      // keyState2 and joyState are shared static counters for ranks and suits, so they are cleared
      // on every call.
      for (int i = 0; i < 13; ++i) {
         keyState2[i] = 0;
      }

      for (int i = 0; i < 4; ++i) {
         joyState[i] = 0;
      }

      for (int i = 0; i < allCards.length; ++i) {
         int rank = rankOf(allCards[i]);
         int suit = suitOf(allCards[i]);
         keyState2[rank]++;
         joyState[suit]++;
      }

      int highRank = -1;
      int run = 0;

      for (int suit = 0; suit < 4; ++suit) {
         // With seven cards only one suit can reach five, so the first match is the flush suit.
         if (joyState[suit] >= 5) {
            flushSuit = suit;
            hasFlush = true;
            break;
         }
      }

      for (int rank = 0; rank < 13; ++rank) {
         switch (keyState2[rank]) {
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

         if (keyState2[rank] > 0) {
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
               if (rankOf(allCards[i]) > 7 && suitOf(allCards[i]) == flushSuit && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(betterCards[kickerCount - 1]))) {
                  betterCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 9000000;
      } else if (hasStraight && hasFlush) {
         handRank = 2;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) > highRank - 5 && rankOf(allCards[i]) <= highRank && suitOf(allCards[i]) == flushSuit
                     && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(betterCards[kickerCount - 1]))) {
                  betterCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 8000000 + highRank * 169;
      } else if (hasQuad) {
         handRank = 3;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == quadRank) {
                  betterCards[kickerCount++] = allCards[i];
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
                  betterCards[kickerCount++] = allCards[i];
               } else if (rankOf(allCards[i]) == pairRank && pairTaken < 2) {
                  betterCards[kickerCount++] = allCards[i];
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
                  betterCards[kickerCount] = allCards[i];
               }
               ++kickerCount;
            }
         }
         score = rankSum + 5000000;
      } else if (hasStraight) {
         handRank = 6;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) > highRank - 5 && rankOf(allCards[i]) <= highRank && (kickerCount == 0 || rankOf(allCards[i]) < rankOf(betterCards[kickerCount - 1]))) {
                  betterCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 4000000 + highRank * 169;
      } else if (tripletCount == 1) {
         handRank = 7;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == triplets[0]) {
                  betterCards[kickerCount++] = allCards[i];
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
                  betterCards[kickerCount++] = allCards[i];
               }
            }
         }
         score = 2000000 + highPair * 2197 + lowPair * 169;
      } else if (pairCount == 1) {
         handRank = 9;
         if (collect) {
            for (int i = 0; i < allCards.length; ++i) {
               if (rankOf(allCards[i]) == pairs[0]) {
                  betterCards[kickerCount++] = allCards[i];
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
                  if ((0xff & betterCards[j]) == (0xff & allCards[i])) {
                     isUsed = true;
                  }
               }

               if (!isUsed && (bestIdx == -1 || rankOf(allCards[i]) > rankOf(allCards[bestIdx]))) {
                  bestIdx = i;
               }
            }

            betterCards[kickerCount++] = allCards[bestIdx];
            // Weights are 1 << (16 - 4k): 65536, 4096, 256, 16 and 1 for the first to fifth filler
            // card. Ranks stay below 13, so each rank fits its own 4-bit slot and an earlier
            // filler always outweighs all later ones. Fillers of rank 10 then 7 give 10*65536 +
            // 7*4096 = 684032.
            kickerScore += (1 << 16 - (k << 2)) * rankOf(allCards[bestIdx]);
         }
      }

      if (hand == 1) {
         System.out.println(new StringBuffer().append("Playerhand::").append(handRank).toString());
         animTimer = handRank;
         dealerScore = kickerScore;
      } else if (hand == 2) {
         System.out.println(new StringBuffer().append("GIRLhand::").append(handRank).toString());
         animFrame = handRank;
         enemyCount = kickerScore;
      }

      return score;
   }

   private static void updateBetTotals() {
      extraCount = 2;
      lowCashLimit += bonusAmount;
      bonusAmount = 0;
      // With lowCashLimit 100, bonus 20, balance 150 and chips 0, this gives lowCashLimit 120, chips
      // 30, balance 120 and lastCursorA 240. lastCursorA always ends as twice the new lowCashLimit.
      chips = chips + balance - lowCashLimit;
      balance = lowCashLimit;
      lastCursorA = lowCashLimit + balance;
   }

   /**
    * Picks an outcome at random, weighted by the current difficulty's
    * payoutTable row. More than two picks of outcome 1 in a row turn into
    * outcome 2.
    */
   private int pickOutcome() {
      // randomRange excludes its upper bound, so the roll is 1..99.
      int roll = randomRange(1, 100);
      int cumulative = 0;

      for (int col = 0; col <= 3; ++col) {
         // Columns 0..3 hold weights that are added up as the loop runs. A roll beyond their sum
         // falls through to outcome 3.
         if (roll <= cumulative + payoutTable[difficultyIndex][col]) {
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

         cumulative += payoutTable[difficultyIndex][col];
      }

      return 3;
   }

   private int countBonuses(int increment) {
      int cost = 0;
      // Returns -1 when there is no bonus or it does not cover the gap balance - lowCashLimit.
      // Otherwise it counts the bet steps that also fit: a gap of 20 and a bonus of 70 cover 30,
      // 45 and 70 but not 120, giving 3.
      if (bonusAmount > 0 && bonusAmount >= balance - lowCashLimit) {
         for (int i = 0; i < this.betSteps.length; ++i) {
            if (bonusAmount >= balance - lowCashLimit + this.betSteps[i]) {
               ++cost;
            }
         }

         return cost;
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
