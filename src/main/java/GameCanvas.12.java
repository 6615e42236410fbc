import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable {
   private static Object[] cachedObjects;
   private static byte[] textData;
   private Sound[] sounds = new Sound[8];
   private static int lastKeys;
   private static int keyState;
   private static int lastE;
   private static int queueEnd;
   private static int frameCounter;
   private static int[] buffer = new int[16];
   private static Image[] images = new Image[]{null, null, null, null};
   private static short[][] shortTables = {null, null};
   private static int elapsedTicks = 0;
   private int tileSize = 32;
   private int[] charIndexTable = {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23,
         155, 150, 156, 149, 158, 104, 106, 159, 108, 109};
   private static Random random;
   private static byte direction = -1;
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
   private static int lastCursorA;
   private static int cursorB;
   private static int bonusAmount;
   private static int lowCashLimit;
   private static int enemyCount;
   private static int[] girlCards;
   private static int chips;
   private static int balance;
   private static int dealerScore;
   private static int[] dealerCards;
   private static boolean[] flags = new boolean[5];
   private static byte selection;
   private static String message = "";
   private static String[] labels = new String[3];
   private static boolean redrawNeeded;
   private static int[][] levelData;
   private static int retryCount;
   private static byte cardCount;
   private static int anchorW = -1;
   private static byte[] keyState2 = new byte[13];
   private static byte[] joyState = new byte[4];
   private static byte currentLevel2 = 1;
   private static int autoTimer;
   private static AnimatedSprite menuPanel;
   private static int[] commonCards = new int[5];
   private static int commonCount;
   private static int[] playerKickers = new int[5];
   private static int[] girlKickers = new int[5];
   private static int animFrame = 0;
   private static int animTimer = 0;
   private int cursorMode = 0;
   private int actionFlags = 0;
   private int dragY = 0;
   private int aiLevel = 0;
   private static boolean effectsEnabled;
   private static boolean bonusAwarded;
   private static int cooldownA;
   private static int cooldownC;
   private static int cooldownD;
   private static int energy;
   private static boolean dirty;
   private static String infoText;
   private static boolean confirmYes;
   private static int cursorX;
   private static int holdTime;
   private static boolean introActive;
   private static int waitTime;
   private boolean overlayShown = false;
   private Image overlayImage = null;
   private int overlayX = 0;
   private int overlayY = 0;
   private boolean overlayDone = false;
   private static boolean running;
   private static boolean ready;
   private static boolean sfxFlag;
   private Graphics graphics;
   private static int frameDelta;
   private static Font font;
   private boolean layoutDirty = false;
   private static byte buttonA;
   private static byte buttonB;
   private static byte buttonC;
   private static byte buttonD;
   private byte[] completedFlags = new byte[15];
   private static int extraCount;
   private int repeatCount;
   private int[] betSteps = {10, 25, 50, 100};
   private static int difficultyIndex;
   private static byte[][] payoutTable;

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
                  betterCards[kickerCount++] = allCards[i];
               }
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
