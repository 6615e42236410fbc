/*
 * Runs one update step of a card game canvas, with all state held in static fields that the helper
 * methods share. Both timers count down by frameDelta, and then the code dispatches on
 * displayMode. That mode moves through new-game setup or restore from a saved record, a stepwise
 * level-menu loader, level selection and info screens, and a stepwise asset loader. It then
 * reaches in-play updating, which dispatches again on gameMode and nextState, and finally the end,
 * score and help screens. Loading is spread over several calls by using loadStep or fontSize as a
 * step counter, one step and one progress bar per call.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
	private static Object[] cachedObjects;
	private static byte[] resourceData;
	private Player player = null;
	private int currentTrack = -1;
	/**
	 * Paired with keyState: every input test uses keyState & ~prevKeys, the keys that are down now
	 * but were not down on the previous update.
	 */
	private static int prevKeys;
	private static int keyState;
	private static int elapsedTicks;
	private static int baseTime;
	private static int holdFrames;
	private static Image[] images = {null, null, null, null};
	private static int selectedItem = -1;
	private static int itemOffset = 0;
	private static int itemIndex = 0;
	private static int loadedLevel = -1;
	private static Random random;
	private static String levelTitle;
	/**
	 * Besides its name, this serves as the step counter for displayMode 6 and 12; setting it to -2
	 * before the increment in displayMode 12 leaves -1, which suppresses the progress bar.
	 */
	private static byte fontSize = -1;
	private static boolean resumePending;
	private static byte nextState;
	private static byte followState;
	/**
	 * resumeState and savedResumeState form a two-deep stack: opening the pause menu pushes
	 * nextState into resumeState, and resuming pops it back.
	 */
	private static byte resumeState;
	private static byte savedResumeState = -1;
	/**
	 * Bit mask of screen parts to draw this update; drawnMenu records the mask last drawn so
	 * unchanged parts can be skipped.
	 */
	private static int dirtyFlags;
	private static int drawnMenu;
	private static int savedFlags;
	/**
	 * Counts down by frameDelta at the top of each update and clamps at 0; states test timer == 0
	 * to know a delay has run out.
	 */
	private static int timer;
	private static int savedTimeout;
	private static int frameTimer;
	private static int frameGap = -1;
	private static int idleTime;
	private static byte dealStep;
	private static byte bonus;
	private static byte activePlayer;
	private static boolean dirty;
	private static int bet2;
	private static int shownCountdown;
	private static int lastScore;
	private static byte animIndex;
	private static int highlightA;
	private static int highlightB;
	private static int countdown;
	private static byte currentLevel;
	private static byte shownRounds;
	private static byte earnedRounds;
	private static int reserve;
	private static int aceCount;
	private static int bankTotal;
	private static int bonusCount;
	private static int[] cardValues;
	private static boolean[] settingFlags = new boolean[5];
	private static boolean animShown;
	private static int score;
	private static int bet;
	private static int menuIndex;
	private static int bankruptcies;
	private static int scrollX = 0;
	private static int scrollY = 0;
	private static int[] playerCards;
	private static int[] handValues = new int[11];
	private static int[] dealerCards = new int[11];
	private static byte dealerState;
	private static byte betCursor;
	private static int messageTimer;
	private static AnimatedSprite cursorSprite;
	private static AnimatedSprite chipSprite;
	private static String playerName = "";
	private static AnimatedSprite board;
	private static boolean boardBusy;
	private static byte lastFrameStep = -1;
	private static boolean repaintNeeded;
	private static int messageId = -1;
	private static int[][] levelData;
	private static int gameMode;
	private static int level;
	private static byte aiMode;
	private static byte unlockedLevels;
	private static byte[] counts = new byte[9];
	private static int highScore;
	private static int speed = 1;
	private static int stepCount;
	private static int touchX = -1;
	private static int touchY = -1;
	private static int dragX = -1;
	private static int dragY = -1;
	private static int bidUnit;
	private static boolean dirty2;
	private static int bestScore;
	/**
	 * One-based level-menu cursor; level is derived as choice - 1.
	 */
	private static byte choice = 1;
	private static byte lastCursor;
	/**
	 * Step counter for the loaders in displayMode 3 and 8; each call performs one step.
	 */
	private static byte loadStep;
	private static int highlightSpace = -1;
	private static String optionTitle;
	private static String[] menuLabels = new String[3];
	private static int labelCount;
	private static boolean hasExtras;
	private static AnimatedSprite menu;
	private static boolean ended;
	private static boolean endingSent = false;
	private static int actionTimer;
	private static boolean[] flagsSet = new boolean[2];
	private static boolean firstTurn = true;
	private static int deckCount;
	private static int actionCount;
	private static int idleCounter = 0;
	private boolean justHit = false;
	private int chipBet = 0;
	/**
	 * pendingRaise and doubleState remember the opponent's decision while placeBet keeps failing,
	 * so the retry after the 3000 delay repeats the same move and amount.
	 */
	private int pendingRaise = -1;
	private int doubleState = -1;
	private int cursorRow = 0;
	private int cursorCol = 0;
	private int screenWidth = 128;
	private static byte dealerCount;
	private static byte defaultChoice = 1;
	/**
	 * Per-level x and y adjustments added to cursorSprite's offset in displayMode 8, indexed by
	 * level, so level must be 0 to 4 there.
	 */
	private int[] cardOffsetX = {-35, 12, 36, 46, 7};
	private int[] cardOffsetY = {7, -3, 5, -7, -9};
	/**
	 * cheatMode is toggled between 0, 1 and 2 by the key sequences tracked by cheatStep3 and
	 * cheatStep.
	 */
	private int cheatMode = 0;
	private int cheatStep = 0;
	private int cheatStep3 = 0;
	private static int menuY;
	private static int menuX;
	private static int selectedSlot;
	private static byte menuFrame;
	private static boolean betting;
	private static boolean active;
	private static boolean menuOpen;
	private Image backBuffer = null;
	private int offsetX = 0;
	private int offsetY = 0;
	public static boolean paused;
	private Graphics graphics;
	private static int frameDelta;
	private static int animTick;
	private static byte displayMode;
	private boolean firstRun = false;
	private static int doubleCount;
	private static int lastRoundResult;
	/**
	 * Chip amounts the opponent raises by; randomInt(0, raises) picks an index, so raises must
	 * stay within 0 to 3.
	 */
	private int[] betOptions = {10, 25, 50, 100};
	private static int difficulty;
	private static byte[][] probTable;

	/**
	 * Performs one update step; the game logic assumes the caller refreshes keyState, prevKeys and
	 * frameDelta between calls.
	 */
	private void updateGame2() {
		// Only positive timers count down, so a negative value such as the -10 set in displayMode
		// 6 is left alone; for example timer 30 with frameDelta 50 gives -20, which is clamped to
		// 0.
		if (timer > 0 && (timer -= frameDelta) < 0) {
			timer = 0;
		}
		if (actionTimer > 0 && (actionTimer -= frameDelta) < 0) {
			actionTimer = 0;
		}
		switch (displayMode) {
		// New game: each gameMode gets a starting score of 300 and its own hand arrays. Mode 0
		// also gets a reserve of 300 and 5-slot arrays, mode 1 gets 11-slot arrays, and mode 2
		// allocates only playerCards.
		case 0: {
			resumePending = false;
			dirtyFlags = 0;
			nextState = 0;
			initDeck();
			switch (gameMode) {
			case 0:
				score = 300;
				reserve = 300;
				aceCount = 0;
				// Column 13 of the level's levelData row is the starting round count; the same
				// column is used later to compute earned rounds.
				currentLevel = (byte) levelData[level][13];
				nextState = 8;
				bonus = 1;
				activePlayer = 1;
				firstTurn = true;
				cardValues = new int[5];
				playerCards = new int[5];
				break;
			case 1:
				score = 300;
				reserve = 0;
				currentLevel = (byte) levelData[level][13];
				nextState = 8;
				cardValues = new int[11];
				playerCards = new int[11];
				break;
			case 2:
				score = 300;
				reserve = 0;
				currentLevel = (byte) levelData[level][13];
				nextState = 8;
				playerCards = new int[5];
				break;
			default:
				break;
			}
			// Both hands are cleared after the mode-specific arrays exist. saveGame then writes
			// the fresh state so that record 1 holds this game at once.
			setupTable();
			resetHand(1, true);
			resetHand(2, true);
			dealStep = 0;
			bonusCount = 0;
			bankruptcies = 0;
			countdown = 0;
			aiMode = 0;
			betCursor = 1;
			dealerState = 1;
			prepareRound();
			saveGame();
			return;
		}
		// Restore: record 1 starts with gameMode, and the rest of its layout differs per mode, so
		// the mode must be read before anything else.
		case 1: {
			loadMenuImage();
			stopSounds();
			resumePending = false;
			dirtyFlags = 0;
			nextState = 0;
			loadResource(36);
			finishLoading();
			byte[] rec = readRecord(1);
			gameMode = rec[0];
			initDeck();
			// Saved amounts are stored little-endian
			switch (gameMode) {
			case 0:
				level = rec[1];
				currentLevel = rec[2];
				bonus = rec[3];
				aiMode = rec[4];
				aceCount = rec[5];
				// Masking with 0xff stops Java's signed bytes from sign-extending; bytes 0x2C,
				// 0x01, 0, 0 give 44 + 256 = 300, while an unmasked byte of -1 would subtract
				// instead of adding 255.
				reserve = (rec[6] & 0xff) + ((rec[7] & 0xff) << 8)
						+ ((rec[8] & 0xff) << 16)
						+ ((rec[9] & 0xff) << 24);
				score = (rec[10] & 0xff) + ((rec[11] & 0xff) << 8)
						+ ((rec[12] & 0xff) << 16)
						+ ((rec[13] & 0xff) << 24);
				nextState = 8;
				// activePlayer is not stored in the record, so it is rebuilt from bonus.
				if (bonus == 1) {
					activePlayer = 1;
				} else {
					activePlayer = 2;
				}
				cardValues = new int[5];
				playerCards = new int[5];
				break;
			case 1:
				level = rec[1];
				currentLevel = rec[2];
				aiMode = rec[3];
				score = (rec[4] & 0xff)
						+ ((rec[5] & 0xff) << 8)
						+ ((rec[6] & 0xff) << 16)
						+ ((rec[7] & 0xff) << 24);
				nextState = 8;
				cardValues = new int[11];
				playerCards = new int[11];
				break;
			case 2:
				level = rec[1];
				currentLevel = rec[2];
				aiMode = rec[3];
				score = (rec[4] & 0xff)
						+ ((rec[5] & 0xff) << 8)
						+ ((rec[6] & 0xff) << 16)
						+ ((rec[7] & 0xff) << 24);
				nextState = 8;
				playerCards = new int[5];
				break;
			default:
				break;
			}
			setupTable();
			resetHand(1, true);
			resetHand(2, true);
			// Menu choices are one-based, so the restored level 0 becomes choice 1.
			choice = (byte) (level + 1);
			dealStep = 0;
			bonusCount = 0;
			bankruptcies = 0;
			countdown = 0;
			betCursor = 1;
			dealerState = 1;
			prepareRound();
			return;
		}
		case 2:
			drawProgress(0);
			displayMode = 12;
			break;
		// The level-menu loader runs one step per call; step 2 has no case and only advances
		// loadStep. Step 6 switches to displayMode 5 and resets loadStep, which is why the
		// increment below is skipped then.
		case 3: {
			animTick = 0;
			switch (loadStep) {
			case 0:
				loadMenuImage();
				releaseResources();
				disableHighlight();
				loadMenuSprites();
				drawProgress(0);
				if (!ended) {
					// Active mode starts the cursor at the first level whose record 3 byte is
					// zero, capped at unlockedLevels. With unlockedLevels 2 and bytes 5, 5 the
					// result is choice 2; a zero first byte gives 0, which is raised to 1.
					if (active && hasRecord(3)) {
						byte[] rec = readRecord(3);
						for (int index = 0; index < 9; index++) {
							if (index >= unlockedLevels) {
								choice = unlockedLevels;
								break;
							}
							if (rec[index] == 0) {
								choice = (byte) index;
								break;
							}
						}
						if (choice == 0) {
							choice = 1;
						}
					} else if (!active && hasRecord(1)) {
						byte[] rec = readRecord(1);
						choice = (byte) (rec[1] + 1);
					}
				}
				// ended only suppresses the cursor choice for this one load.
				ended = false;
				break;
			case 1:
				drawProgress(1);
				loadResource(36);
				finishLoading();
				break;
			case 3:
				drawProgress(2);
				openMenu(1);
				break;
			case 4:
				drawProgress(3);
				openMenu(2);
				break;
			case 5:
				drawProgress(5);
				setPalette(1);
				break;
			case 6:
				menuOpen = false;
				selectedSlot = -1;
				displayMode = 5;
				loadStep = 0;
				menuFrame = 0;
				drawLevelMenu();
				break;
			default:
				break;
			}
			if (displayMode != 5) {
				loadStep++;
			}
			return;
		}
		case 4: {
			// Locked level: show the notice
			if (!active && choice != 1 && counts[choice - 2] <= 0) {
				prepareText(getText(2228250));
				graphics.setClip(0, 0, 128, 160);
				drawCentered(getText(2228250), 64, 75, 0);
			}
			if ((keyState & ~prevKeys) != 0) {
				boolean flag = true;
				if ((keyState & ~prevKeys & 0x80020) != 0) {
					lastCursor = choice;
					// Moving down from choice 1 wraps to unlockedLevels. Each level owns three
					// sequences in the menu sprite, so moving this way from choice 2 plays
					// sequence 2 + 3 = 5.
					if (--choice <= 0) {
						choice = unlockedLevels;
					}
					if (lastCursor != choice) {
						menu.setPendingSeq(2 + (choice - 1) * 3);
						// displayMode 5 plays the sprite transition and returns here once it
						// finishes.
						displayMode = 5;
					}
				} else if ((keyState & ~prevKeys & 0x100080) != 0) {
					lastCursor = choice;
					// Moving up past unlockedLevels wraps to 1 and plays sequence 0 of the new
					// level's group.
					if (++choice > unlockedLevels) {
						choice = 1;
					}
					if (lastCursor != choice) {
						menu.setPendingSeq(0 + (choice - 1) * 3);
						displayMode = 5;
					}
				} else if ((keyState & ~prevKeys & 0x408040) != 0) {
					// Repeats the lock test from the notice, so a locked level cannot be entered.
					if (active || choice == 1 || counts[choice - 2] > 0) {
						closeMenu();
						if (!active) {
							// If the saved game is for this same level it is resumed through
							// setState(3, 1); otherwise the level info screen in displayMode 8 is
							// loaded.
							if (hasRecord(1)) {
								byte[] rec = readRecord(1);
								if (rec[1] == choice - 1) {
									setState(3, 1);
								} else {
									displayMode = 8;
								}
							} else {
								displayMode = 8;
							}
						} else {
							// Active mode goes to the displayMode 6 loader, whose step counter
							// starts at 0.
							fontSize = 0;
							displayMode = 6;
						}
						lastCursor = 0;
						disableHighlight();
						break;
					}
				} else {
					// Leaving the menu releases resource 36, stores progress and switches with
					// setState(2, 0).
					if ((keyState & ~prevKeys & 0x10000) != 0) {
						stopSounds();
						stopSounds();
						playSound(7, true);
						releaseResource(36);
						finishLoading();
						storeProgress(false);
						setState(2, 0);
						disableHighlight();
						break;
					}
					// No handled key matched, so no click sound is played.
					flag = false;
				}
				if (flag) {
					playSound(7, true);
					break;
				}
			} else if (menu == null || menu.isFinished()) {
				drawItemPanel(choice - 1);
			}
			return;
		}
		case 5:
			menu.update(false);
			AnimatedSprite.drawAll(null);
			if (menu.isFinished()) {
				displayMode = 4;
			}
			drawLevelMenu();
			return;
		case 6:
			// Only steps 1, 3 and 6 do work here; every other step just draws progress and
			// advances.
			switch (fontSize) {
			case 1: {
				setPalette(2);
				level = (byte) (choice - 1);
				pushState();
				boolean flag = true;
				if (level > 0) {
					// flag is true when this level has no count yet but the previous one does, and
					// always for level 0; then shownRounds comes from counts[8].
					flag = counts[level] == 0 && counts[level - 1] > 0;
				}
				if (counts[level] > 0) {
					shownRounds = 0;
				} else if (flag) {
					shownRounds = counts[8];
				} else {
					shownRounds = (byte) levelData[level][13];
				}
				timer = -10;
				if (shownRounds < levelData[level][13]) {
					setMessage(0, getText(2228248), -1);
				} else {
					setMessage(0, getText(2228249), -1);
				}
				fontSize = 2;
				break;
			}
			case 3:
				loadLevelTiles(level, 6);
				break;
			case 6:
				currentLevel = (byte) levelData[level][13];
				displayMode = 7;
				// 513 sets bits 0x1 and 0x200 of the draw mask.
				dirtyFlags = 513;
				repaintNeeded = true;
				savedFlags = 0;
				resumeState = 3;
				playSound(3, true);
				return;
			default:
				break;
			}
			drawProgress(fontSize);
			fontSize++;
			return;
		case 7:
			handleInput();
			drawScreen();
			return;
		// Steps 1 to 4 play music and load tiles. The increment runs on every call, and once
		// loadStep passes 6 the info screen is entered, after seven calls in all.
		case 8: {
			level = (byte) (choice - 1);
			switch (loadStep) {
			case 1:
				playMusic(Integer.MAX_VALUE);
				break;
			case 2:
				loadLevelTiles(level, 4);
				break;
			case 3:
				loadLevelTiles(level, 1);
				break;
			case 4:
				loadLevelTiles(level, 2);
				// x = column 4 + (128 - background width) + cardOffsetX[level]; for column 4 = 10,
				// width 100 and level 0 that is 10 + 28 - 35 = 3.
				cursorSprite.setOffset(levelData[level][4]
						+ (128 - getImage(levelData[level][0])
								.getWidth()) + cardOffsetX[level],
						levelData[level][5] + cardOffsetY[level]);
				break;
			default:
				break;
			}
			if (++loadStep <= 6) {
				drawProgress(loadStep - 1);
				break;
			}
			loadStep = 0;
			// A level with no count highlights space 0 and otherwise space 2; case 9 treats both
			// the same way when confirming.
			if (counts[level] == 0) {
				highlightSpace = 0;
			} else {
				highlightSpace = 2;
			}
			displayMode = 9;
			hasExtras = false;
			drawLevelInfo();
			playSound(3, true);
			return;
		}
		// The first 0x408040 press reveals the details panel, and a second press that checkHold
		// does not consume moves on to the start options; 0x10000 returns to the menu at either
		// point.
		case 9: {
			if ((keyState & ~prevKeys & 0x10000) != 0
					|| (keyState & ~prevKeys & 0x408040) != 0
					|| (keyState & ~prevKeys & 0x40008) != 0
					|| (keyState & ~prevKeys & 0x200200) != 0) {
				if (!hasExtras) {
					if ((keyState & ~prevKeys & 0x10000) != 0) {
						backToMenu();
						break;
					}
					if ((keyState & ~prevKeys & 0x408040) != 0) {
						hasExtras = true;
						drawLevelInfo();
						drawLevelDetails();
					}
					break;
				}
				if (!checkHold()) {
					if ((keyState & ~prevKeys & 0x10000) != 0) {
						backToMenu();
						break;
					}
					if ((keyState & ~prevKeys & 0x408040) != 0) {
						switch (highlightSpace) {
						case 0:
							displayMode = 10;
							return;
						case 2:
							displayMode = 10;
							return;
						default:
							break;
						}
					}
				}
				drawLevelInfo();
				drawLevelDetails();
			}
			// The info panel is redrawn every update, plus the details panel once it has been
			// revealed.
			drawLevelInfo();
			if (hasExtras) {
				drawLevelDetails();
			}
			return;
		}
		case 10: {
			// Options 1 and 2 are counted only when counts[0] or counts[unlockedLevels >> 1] is
			// positive; with unlockedLevels 5 the second check reads counts[2]. Otherwise the
			// placeholder text is shown and labelCount is not raised.
			boolean flag1 = counts[0] > 0;
			boolean flag2 = counts[unlockedLevels >> 1] > 0;
			optionTitle = getText(2228261);
			highlightSpace = 2;
			menuLabels[0] = getText(2228257);
			labelCount = 1;
			if (flag1) {
				menuLabels[1] = getText(2228258);
				labelCount++;
			} else {
				menuLabels[1] = getText(2228260);
			}
			if (flag2) {
				menuLabels[2] = getText(2228259);
				labelCount++;
			} else {
				menuLabels[2] = getText(2228260);
			}
			drawLevelInfo();
			drawStartOptions();
			displayMode = 11;
			return;
		}
		case 11: {
			if ((keyState & ~prevKeys) != 0) {
				if ((keyState & ~prevKeys & 0x10000) != 0) {
					backToMenu();
					break;
				}
				if ((keyState & ~prevKeys & 0x200200) != 0) {
					// The cursor wraps modulo labelCount; adding labelCount - 1 steps back without
					// a negative remainder, so 0 with 3 labels becomes 2.
					lastCursor = (byte) ((lastCursor + 1) % labelCount);
				} else if ((keyState & ~prevKeys & 0x40008) != 0) {
					lastCursor = (byte) ((lastCursor + (labelCount - 1)) % labelCount);
				} else if ((keyState & ~prevKeys & 0x408040) != 0) {
					stopSounds();
					stopSounds();
					// The option index becomes gameMode directly, so the order of labels maps to
					// modes 0, 1 and 2.
					gameMode = (byte) (0 + lastCursor);
					storeProgress(true);
					setState(3, 0);
					break;
				}
			}
			drawLevelInfo();
			drawStartOptions();
			return;
		}
		// The in-play asset loader runs one step per call, keyed on fontSize. After step 11 the
		// default case enters displayMode 13 and sets -2, which the increment turns into -1.
		case 12: {
			switch (fontSize) {
			case -1:
				break;
			case 0:
				lastFrameStep = -1;
				initDeck();
				// Mode 2 never allocates cardValues, so the five opening cards are dealt only in
				// the other modes.
				if (gameMode != 2) {
					for (int index = 0; index < 5; index++) {
						cardValues[index] = drawCard();
					}
				}
				loadMenuSprites();
				break;
			case 1:
				probTable = null;
				// Each step overwrites probTable, so after all steps have run it holds
				// oddsTableHigh.
				probTable = oddsTableLow;
				loadLevelTiles(level, 1);
				break;
			case 2:
				probTable = null;
				probTable = oddsTableMid;
				loadLevelTiles(level, 2);
				break;
			case 3:
				probTable = null;
				probTable = oddsTableMid;
				loadLevelTiles(level, 4);
				break;
			case 4:
				probTable = null;
				probTable = oddsTableHigh;
				loadLevelTiles(level, 8);
				break;
			case 5:
				probTable = null;
				probTable = oddsTableHigh;
				loadLevelTiles(level, 16);
				break;
			case 6:
				loadResource(36);
				setPalette(2);
				loadResource(6);
				loadResource(5);
				finishLoading();
				break;
			case 7:
				board = new AnimatedSprite(6, 27);
				board.setLooping(false);
				break;
			case 8:
				chipSprite = new AnimatedSprite(5, 11, false);
				chipSprite.setPendingSeq(0);
				chipSprite.setLooping(true);
				chipSprite.setOffset(64, 100);
				break;
			case 9:
				// Frame data from resource 8 is parsed only while cache slot 19 is empty, and the
				// raw resource is released right after parsing.
				if (FrameData.cache[19] == null) {
					loadResource(8);
					finishLoading();
					FrameData.load(getResourceData(8), 32);
					releaseResource(8);
					finishLoading();
					break;
				}
				finishLoading();
				break;
			case 10:
				// The board sits 6 pixels higher in mode 1 than in modes 0 and 2.
				switch (gameMode) {
				case 0:
				case 2:
					board.setOffset(64, 80);
					break;
				case 1:
					board.setOffset(64, 74);
					break;
				default:
					break;
				}
				break;
			case 11:
				playMusic(levelData[level][19]);
				// images[2] is dropped and a collection is requested before play begins.
				images[2] = null;
				System.gc();
				break;
			default:
				displayMode = 13;
				fontSize = -2;
				levelTitle = getText(levelData[level][21]);
				break;
			}
			// Twelve loading steps map onto progress values 0 to 6 through the shift; the -1 left
			// by the final step draws nothing.
			if (++fontSize != -1) {
				drawProgress(fontSize >> 1);
			}
			return;
		}
		case 13: {
			repaintNeeded = false;
			boolean flag1 = (keyState & ~prevKeys) != 0;
			// Returning from the pause menu
			if (resumePending) {
				disableHighlight();
				resumePending = false;
				boolean flag2 = false;
				if (nextState == 1) {
					flag2 = true;
				}
				dirtyFlags = savedFlags;
				nextState = resumeState;
				resumeState = savedResumeState;
				if (flag2) {
					pushState();
					repaintNeeded = true;
				}
				dirty2 = true;
				repaintNeeded = true;
			}
			// Secret key sequences toggle cheat mode 1 or 2
			if ((keyState & ~prevKeys) != 0) {
				if ((cheatStep3 == 0 || cheatStep == 0)
						&& (keyState & ~prevKeys & 4) != 0) {
					if (cheatStep3 == 0) {
						++cheatStep3;
					}
					if (cheatStep == 0) {
						++cheatStep;
					}
					return;
				}
				if ((cheatStep3 == 1 || cheatStep == 1)
						&& (keyState & ~prevKeys & 0x400) != 0) {
					if (cheatStep3 == 1) {
						++cheatStep3;
					}
					if (cheatStep == 1) {
						++cheatStep;
					}
					return;
				}
				if ((cheatStep3 == 2 && (keyState & ~prevKeys & 0x10) != 0)
						|| (cheatStep == 2 && (keyState & ~prevKeys & 0x100) != 0)) {
					if (cheatStep3 == 2 && (keyState & ~prevKeys & 0x10) != 0) {
						++cheatStep3;
						cheatStep = 0;
					}
					if (cheatStep == 2 && (keyState & ~prevKeys & 0x100) != 0) {
						++cheatStep;
						cheatStep3 = 0;
					}
					return;
				}
				if ((cheatStep3 == 3 && (keyState & ~prevKeys & 0x100) != 0)
						|| (cheatStep == 3 && (keyState & ~prevKeys & 0x10) != 0)) {
					if (cheatStep3 == 3 && (keyState & ~prevKeys & 0x100) != 0) {
						++cheatStep3;
						cheatStep = 0;
					}
					if (cheatStep == 3 && (keyState & ~prevKeys & 0x10) != 0) {
						++cheatStep;
						cheatStep3 = 0;
					}
					if (cheatStep3 == 4) {
						cheatStep3 = 0;
						cheatStep = 0;
						if (cheatMode == 1) {
							cheatMode = 0;
						} else {
							cheatMode = 1;
						}
					}
					if (cheatStep == 4) {
						cheatStep = 0;
						cheatStep3 = 0;
						if (cheatMode == 2) {
							cheatMode = 0;
						} else {
							cheatMode = 2;
						}
					}
					return;
				}
				cheatStep3 = 0;
				cheatStep = 0;
			}
			System.out.println("cheatcode::" + cheatMode);
			switch (gameMode) {
			case 0:
				switch (nextState) {
				case 0:
					advanceQueuedState();
					break;
				case 1:
					handleInput();
					break;
				case 2:
					updatePauseMenu();
					break;
				case 3:
					updateDeal();
					break;
				case 4:
					updateBlinds();
					break;
				// On 0x408040 the animated round count is committed and key tracking is zeroed so
				// the same press is not seen again. A count of 0 ends the game and clears the
				// save; otherwise the game is saved and the next level starts.
				case 5: {
					animateRounds();
					if ((keyState & ~prevKeys & 0x408040) != 0) {
						if (currentLevel != earnedRounds) {
							repaintNeeded = true;
						}
						currentLevel = earnedRounds;
						elapsedTicks = baseTime;
						keyState = 0;
						prevKeys = 0;
						holdFrames = 0;
						resetHand(2, true);
						resetHand(1, true);
						dirtyFlags = 1;
						drawnMenu = 0;
						dealStep = 0;
						nextState = 8;
						if (currentLevel == 0) {
							recordGameOver();
							clearSavedGame();
							setPalette(1);
							setState(3, 16);
							break;
						}
						saveGame();
						startNextLevel();
					}
					break;
				}
				case 6:
					updateMessageState();
					break;
				case 7:
					updateMessageState();
					break;
				case 8:
					startHand();
					break;
				// bonus 2 lets the opponent act first after a 2000 delay. A resumeState of 4 is
				// consumed here and cleared.
				case 9:
					betCursor = 1;
					if (resumeState == 4) {
						if (bonus == 2) {
							timer = 2000;
							nextState = 12;
						} else {
							nextState = 10;
						}
						resumeState = 0;
						break;
					}
					if (bonus == 2) {
						timer = 2000;
						nextState = 12;
						break;
					}
					nextState = 10;
					break;
				// Player turn, which runs only after timer expires. betCursor 1 to 3 are actions
				// (1 sets flag3, 2 folds, 3 asks for all-in) and 4 to 7 are chips of 10, 25, 50
				// and 100. Once flagsSet[1] is set, any direction just toggles between 2 and 3.
				case 10: {
					// Player's betting turn
					if (timer == 0) {
						activePlayer = 1;
						dirtyFlags = 705;
						if (activePlayer == 1) {
							int added = -1;
							// diff is passed to placeBet for player 1 as is or with a chip added;
							// bankTotal 25, bet 10 and a 50 chip give placeBet(1, 65).
							int diff = bankTotal - bet;
							boolean flag3 = false;
							boolean flag4 = false;
							enableHighlight();
							if (chipBet == 0) {
								if (flagsSet[1]) {
									if ((keyState & ~prevKeys & 0x40008) != 0
											|| (keyState & ~prevKeys & 0x200200) != 0
											|| (keyState & ~prevKeys & 0x80020) != 0
											|| (keyState & ~prevKeys & 0x100080) != 0) {
										if (betCursor == 2) {
											betCursor = 3;
										} else {
											betCursor = 2;
										}
									}
								} else {
									if ((keyState & ~prevKeys & 0x80020) != 0) {
										if (betCursor == 1) {
											betCursor = 7;
										} else {
											betCursor--;
										}
									}
									if ((keyState & ~prevKeys & 0x100080) != 0) {
										if (betCursor == 7) {
											betCursor = 1;
										} else {
											betCursor++;
										}
									}
									// Moves between rows: 4 to 6 go up by 3, 1 to 3 go to 7 and 7
									// goes to 5; the next block goes the other way, so betCursor 2
									// moves down to 5.
									if ((keyState & ~prevKeys & 0x40008) != 0) {
										if (betCursor >= 1 && betCursor <= 3) {
											betCursor = 7;
										} else if (betCursor >= 4 && betCursor <= 6) {
											betCursor -= 3;
										} else if (betCursor == 7) {
											betCursor = 5;
										}
									}
									if ((keyState & ~prevKeys & 0x200200) != 0) {
										if (betCursor >= 1 && betCursor <= 3) {
											betCursor += 3;
										} else if (betCursor >= 4 && betCursor <= 6) {
											betCursor = 7;
										} else {
											betCursor = 2;
										}
									}
								}
								if ((keyState & ~prevKeys & 0x400040) != 0) {
									clearMessages();
									switch (betCursor) {
									case 1:
										flag3 = true;
										break;
									case 2:
										flag4 = true;
										break;
									case 3:
										flagsSet[0] = true;
										break;
									case 4:
										added = 10;
										chipBet = 10;
										break;
									case 5:
										added = 25;
										chipBet = 25;
										break;
									case 6:
										added = 50;
										chipBet = 50;
										break;
									case 7:
										added = 100;
										chipBet = 100;
										break;
									default:
										break;
									}
								}
								// A new 0x400040 press clears bit 0x80 in drawnMenu so it no
								// longer matches the 705 mask, which contains 0x80; otherwise bit
								// 0 of dirtyFlags is cleared.
								if ((keyState & ~prevKeys & 0x400040) != 0) {
									drawnMenu &= ~0x80;
								} else {
									dirtyFlags &= ~1;
								}
							}
							if (flag3 && !flagsSet[1]) {
								betCursor = 1;
								clearMessages();
								// When bet is at least bankTotal, play passes to the opponent
								// after 1000, or the turn ends at once if the last result was 2.
								if (bet >= bankTotal) {
									if (lastRoundResult != 2) {
										nextState = 12;
										timer = 1000;
										disableHighlight();
									} else {
										endTurn(1);
									}
									lastRoundResult = 1;
									activePlayer = 2;
									repaintNeeded = true;
								} else {
									if (bet < bankTotal) {
										activePlayer = 2;
									}
									// The 5 and 10 pair gives the opponent another turn instead of
									// ending the round.
									if (bet == 5 && bankTotal == 10
											|| bankTotal == 5 && bet == 10) {
										activePlayer = 2;
										nextState = 12;
										disableHighlight();
										timer = 1000;
									} else {
										endTurn(1);
									}
									// A failed placeBet waits 3000 and skips the action count and
									// sound.
									if (!placeBet(1, diff)) {
										timer = 3000;
										break;
									}
								}
								actionCount++;
								playSound(7, true);
							}
							if (flag4) {
								betCursor = 1;
								foldHand(1);
							}
							// The chip is taken from this frame's selection or from chipBet left
							// over by an earlier failure. Because chipBet stays nonzero after a
							// failed placeBet, navigation is skipped and the bet is retried once
							// the 2000 delay expires.
							if (added != -1 && !flagsSet[1] || chipBet != 0
									&& !flagsSet[1]) {
								if (added == -1) {
									added = chipBet;
								}
								if (!placeBet(1, added + diff)) {
									activePlayer = 2;
									dirtyFlags &= ~0x80;
									disableHighlight();
									timer = 2000;
									break;
								}
								betCursor = 1;
								chipBet = 0;
								timer = 1000;
								activePlayer = 2;
								nextState = 12;
								disableHighlight();
								actionCount++;
							}
							// All-in is refused while score is 0 or less unless flagsSet[1] is
							// set; otherwise the confirmation in state 17 opens with betting
							// false.
							if (flagsSet[0]) {
								if (score <= 0 && !flagsSet[1]) {
									flagsSet[0] = false;
								} else {
									activePlayer = 2;
									timer = 2000;
									nextState = 17;
									betting = false;
									disableHighlight();
									actionCount++;
								}
							}
						}
						if (timer > 0) {
							disableHighlight();
						}
					}
					break;
				}
				case 11:
					updateShowdown();
					break;
				case 12: {
					// Opponent's betting turn
					if (timer == 0) {
						dirtyFlags = 581;
						drawnMenu = 581;
						// gap is what the opponent adds to placeBet to reach bet. The number of
						// cards dealt, 2 + deckCount, selects the probTable row used below.
						int gap = bet - bankTotal;
						int handScore = evaluateHand(2, false);
						int dealt;
						switch (dealt = 2 + deckCount) {
						// Two cards: a pair gives row 0, two ranks both below 8 or both 8 and over
						// give row 1, and mixed ranks give row 3, so ranks 9 and 4 give 3. Counts
						// other than 2, 5, 6 and 7 keep the previous row.
						case 2: {
							int rank1 = cardRank(cardValues[0]);
							int rank2 = cardRank(cardValues[1]);
							if (rank1 == rank2) {
								difficulty = 0;
								break;
							}
							if (rank1 < 8 && rank2 < 8) {
								difficulty = 1;
								break;
							}
							if (rank1 >= 8 && rank2 >= 8) {
								difficulty = 1;
								break;
							}
							difficulty = 3;
							break;
						}
						case 5:
							if (handScore >= 1000000) {
								difficulty = 5;
								break;
							}
							difficulty = 4;
							break;
						case 6:
							if (handScore >= 1000000) {
								difficulty = 7;
								break;
							}
							difficulty = 6;
							break;
						case 7:
							if (handScore >= 4000000) {
								difficulty = 10;
								break;
							}
							if (handScore >= 1000000) {
								difficulty = 9;
								break;
							}
							difficulty = 8;
							break;
						default:
							break;
						}
						int raises = countRaises(2);
						// On the first two cards, raises are capped at 2 when column 1 of the row
						// is under 50; a negative raises count yields a chipStep of 0.
						if (dealt == 2 && raises > 2 && probTable[difficulty][1] < 50) {
							raises = 2;
						}
						int chipStep = raises >= 0 ? betOptions[randomInt(0, raises)] : 0;
						// Facing an all-in, the opponent folds on outcome 3 or calls to bet +
						// score - bankTotal. doubleState 3 records that the fold roll has passed,
						// so a retry after a failed placeBet does not roll again.
						if (flagsSet[0]) {
							if (rollOutcome() == 3 && doubleState != 3) {
								foldHand(2);
								break;
							}
							doubleState = 3;
							flagsSet[1] = true;
							if (!placeBet(2, bet + score - bankTotal)) {
								timer = 3000;
								break;
							}
							if (doubleCount == 2) {
								doubleCount = 0;
							} else {
								score = score + bet - bankTotal;
								bet = bankTotal;
								setMessage(0, getText(2228310), -1);
								bet2 = bankTotal + bet;
							}
							doubleState = -1;
							endTurn(2);
							dirty2 = true;
							break;
						}
						// With equal stakes the opponent either raises by chipStep on outcome 1 or
						// checks, handing the turn back unless the last result was 1 or firstRun
						// is set.
						if (bankTotal == bet) {
							if (raises > 0 && rollOutcome() == 1) {
								if (!placeBet(2, chipStep + gap)) {
									timer = 3000;
									break;
								}
								setMessage(0, getText(2228308) + " $" + chipStep + ".", -1);
								nextState = 10;
								timer = 1000;
								dirty2 = true;
								break;
							}
							if (lastRoundResult != 1 && !firstRun) {
								nextState = 10;
								dirty2 = true;
								timer = 1000;
							} else {
								endTurn(2);
							}
							if (!placeBet(2, gap)) {
								timer = 3000;
								break;
							}
							setMessage(0, getText(2228306), -1);
							lastRoundResult = 2;
							dirty2 = true;
							break;
						}
						if (bet > bankTotal) {
							int outcome;
							// Outcome 0 is re-rolled to 1 or 2 when gap exceeds reserve. A stored
							// doubleState of 1 or 2 overrides the roll, so retries repeat the
							// earlier choice.
							if ((outcome = rollOutcome()) == 0 && bet - bankTotal > reserve) {
								outcome = randomInt(0, 2) == 0 ? 1 : 2;
							}
							if (doubleState == 1) {
								outcome = 1;
							} else if (doubleState == 2) {
								outcome = 2;
							}
							switch (outcome) {
							case 0:
								flagsSet[1] = true;
								setMessage(0, getText(2228310), -1);
								betCursor = 2;
								nextState = 10;
								timer = 1000;
								dirty2 = true;
								break;
							case 1:
								doubleState = 1;
								// In aiMode 1 with no raise available, the bets are settled, both
								// all-in flags are set and the turn ends.
								if (aiMode == 1 && raises < 1) {
									settleBets();
									setMessage(0, getText(2228311), -1);
									flagsSet[0] = true;
									flagsSet[1] = true;
									endTurn(2);
									timer = 1000;
									dirty2 = true;
									break;
								}
								if (raises < 1) {
									chipStep = betOptions[randomInt(0, countRaises(2))];
								}
								// The first attempt fixes the raise in pendingRaise, and later
								// attempts reuse it until placeBet succeeds.
								if (pendingRaise == -1) {
									pendingRaise = chipStep;
								} else {
									chipStep = pendingRaise;
								}
								if (!placeBet(2, chipStep + gap)) {
									timer = 3000;
									break;
								}
								setMessage(0, getText(2228308) + " $" + chipStep + ".", -1);
								nextState = 10;
								doubleState = -1;
								pendingRaise = -1;
								timer = 1000;
								dirty2 = true;
								break;
							case 3:
								foldHand(2);
								break;
							default:
								doubleState = 2;
								if (aiMode == 1 && raises < 0) {
									settleBets();
									dirty2 = true;
									doubleState = -1;
									flagsSet[0] = true;
									flagsSet[1] = true;
									endTurn(2);
									dirty2 = true;
									timer = 1000;
									setMessage(0, getText(2228311), -1);
									break;
								}
								if (bet == 5 && bankTotal == 10
										|| bankTotal == 5 && bet == 10) {
									if (!placeBet(2, gap)) {
										timer = 3000;
										break;
									}
									dirty2 = true;
									nextState = 10;
									doubleState = -1;
									timer = 1000;
								} else {
									if (!placeBet(2, gap)) {
										timer = 3000;
										break;
									}
									endTurn(2);
									doubleState = -1;
								}
								lastRoundResult = 2;
								setMessage(0, getText(2228309), -1);
								break;
							}
						}
					}
					break;
				}
				case 14:
					updateRoundEnd();
					break;
				// Result screen: the first qualifying update calls showResult. After that a key
				// press, or timer and countdown both at 0, moves on to followState; actionTimer
				// must also have run out.
				case 15: {
					if (resumeState != 15) {
						resumeState = 15;
						if (endingSent) {
							showResult();
						}
					}
					dirtyFlags = 65;
					cursorRow &= ~2;
					if (((keyState & ~prevKeys) != 0 || timer <= 0)
							&& actionTimer <= 0) {
						if (dirty && endingSent) {
							if ((keyState & ~prevKeys) != 0
									|| timer <= 0 && countdown <= 0) {
								clearMessages();
								countdown = 0;
								bet2 = 0;
								highlightA = -1;
								highlightB = -1;
								nextState = followState;
								dirty = false;
								endingSent = false;
								break;
							}
						} else {
							if (!endingSent) {
								showResult();
								endingSent = true;
							} else {
								timer = 6000;
							}
							dirty = true;
						}
					}
					if (dirty) {
						dirtyFlags |= 0x400;
					} else {
						dirtyFlags |= 8;
					}
					if (endingSent) {
						// Repaints continue while countdown is running or differs from the shown
						// value, and while the board animation is unfinished.
						repaintNeeded = countdown > 0 || shownCountdown != countdown;
						if (!board.isFinished()) {
							boardBusy = true;
							repaintNeeded = true;
						}
						board.update(false);
					}
					break;
				}
				// Dealing waits until timer is 2000 or less. At 0, fewer than five cards deals
				// more and picks the next actor: endTurn when both all-in flags are set, the
				// player on firstTurn, else the opponent. With five cards it goes to state 14.
				case 16: {
					activePlayer = 0;
					if (timer <= 2000) {
						clearMessages();
						if (deckCount < 5) {
							cursorRow |= 1;
						} else if (timer > 2000) {
							timer = 0;
						}
						dirtyFlags = 705;
						dirty2 = true;
						if (timer == 0) {
							cursorRow &= ~1;
							if (deckCount < 5) {
								dealCards();
								if (flagsSet[0] && flagsSet[1]) {
									endTurn(1);
								} else if (firstTurn) {
									activePlayer = 1;
									nextState = 10;
									timer = 1000;
								} else {
									activePlayer = 2;
									nextState = 12;
									timer = 1000;
								}
								lastRoundResult = 0;
								break;
							}
							nextState = 14;
						}
					}
					break;
				}
				case 17: {
					// All-in confirmation
					if ((keyState & ~prevKeys) != 0) {
						// The two direction groups toggle betting. A 0x408040 press commits,
						// either to state 18 or back to the player turn with the cursor on the
						// all-in action.
						if ((keyState & ~prevKeys & 0x200200) == 0
								&& (keyState & ~prevKeys & 0x40008) == 0) {
							if ((keyState & ~prevKeys & 0x408040) != 0) {
								// 0x408040 includes bit 0x8000, so justHit stops the same press
								// from also reaching pushState below.
								justHit = true;
								if (betting) {
									nextState = 18;
									betCursor = 1;
									timer = 2000;
									dirtyFlags = 705;
									dirty2 = true;
									disableHighlight();
									break;
								}
								betCursor = 3;
								flagsSet[0] = false;
								nextState = 10;
								dirtyFlags = 705;
								dirty2 = true;
								disableHighlight();
								activePlayer = 1;
							}
							break;
						}
						betting = !betting;
					}
					break;
				}
				case 18: {
					if (timer == 0) {
						if (flagsSet[1]) {
							// Pushes the whole reserve into the pot, moves it into bankTotal and
							// sets bet2 to the combined stakes.
							if (!placeBet(1, reserve + bankTotal - bet)) {
								timer = 3000;
								break;
							}
							bankTotal += reserve;
							reserve = 0;
							bet2 = bankTotal + bet;
							endTurn(1);
							break;
						}
						nextState = 12;
					}
					break;
				}
				default:
					break;
				}
				// Mode 0 redraws every update and shows the highlight only during the player's
				// turn.
				drawScreen();
				if (nextState == 10) {
					updateHighlight();
				}
				break;
			case 1:
				switch (nextState) {
				case 0:
					advanceQueuedState();
					break;
				case 1:
					handleInput();
					break;
				case 2:
					updatePauseMenu();
					break;
				case 3:
					updateExchange();
					break;
				case 4:
					updateReveal();
					break;
				case 5:
					updateLevelResult();
					break;
				case 7:
					updateTableInput();
					break;
				case 8:
					startTableRound();
					break;
				case 9:
					handleMenuInput(10);
					break;
				case 10:
					updateTableBetting();
					break;
				case 11:
					updateTablePayout();
					break;
				case 12:
					updateTableScoring();
					break;
				case 13:
					updateTableEnd();
					break;
				case 14:
					updateTableGameOver();
					break;
				default:
					break;
				}
				drawTable();
				updateHighlight();
				break;
			case 2: {
				switch (nextState) {
				case 0:
					advanceQueuedState();
					break;
				case 1:
					handleInput();
					break;
				case 2:
					updatePauseMenu();
					break;
				case 3:
					updateDeal();
					break;
				case 4:
					updateDraw();
					break;
				case 5:
					updateLevelResult();
					break;
				// Opens choice menu 7 and hands input to handleMenuInput(10) in state 9.
				case 8: {
					dirtyFlags = 13;
					setMessage(0, getText(2228287), -1);
					openChoiceMenu(7);
					nextState = 9;
					betCursor = defaultChoice;
					bet2 = 0;
					break;
				}
				case 9:
					handleMenuInput(10);
					break;
				case 10:
					updateDrawSelection();
					break;
				case 11:
					updateShowdown();
					break;
				case 12:
					updateDrawResult();
					break;
				case 13: {
					// Waits until actionTimer has run out and either a key is pressed or timer has
					// expired.
					if ((keyState & ~prevKeys) == 0 && timer > 0 || actionTimer > 0) {
						break;
					}
					clearMessages();
					repaintNeeded = true;
					dirty2 = true;
					// Earned rounds are column 13 - (score - 300) / bidUnit, with bidUnit needing
					// to be nonzero. Column 13 = 5, currentLevel 3, bidUnit 100 and score 600 give
					// 3 > 2, so earnedRounds = 2, clamped at 0.
					if (aiMode == 0
							&& (score - 300) / bidUnit > levelData[level][13] - currentLevel
							&& currentLevel > 0) {
						earnedRounds = (byte) (levelData[level][13] - (score - 300) / bidUnit);
						shownRounds = currentLevel;
						timer = 900;
						animIndex = 0;
						if (earnedRounds < 0) {
							earnedRounds = 0;
						}
						repaintNeeded = true;
						animShown = false;
						playSound(4, true);
						dirty = false;
						dirtyFlags = 1;
						nextState = 5;
						followState = 8;
						break;
					}
					saveGame();
					// Below 10 the game ends through setState(3, 14).
					if (score < 10) {
						recordGameOver();
						setState(3, 14);
						break;
					}
					dirty2 = true;
					nextState = 8;
					break;
				}
				default:
					break;
				}
				// Mode 2 draws only the parts whose bits are set, and part 0x10 only when the mask
				// differs from what was last drawn.
				if ((dirtyFlags & 1) != 0 || dirty2) {
					redrawHud();
				}
				if ((dirtyFlags & 8) != 0) {
					drawHands();
				}
				if ((dirtyFlags & 4) != 0) {
					drawCardBacks();
				}
				if ((dirtyFlags & 0x10) != 0) {
					if (drawnMenu != dirtyFlags) {
						// Centers frame 21 horizontally on the 128-pixel width and vertically
						// within a 17-pixel band starting at y 100.
						drawFrame(21, (128 - frameWidth(21)) / 2,
								100 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
						drawCards(playerCards, handValues, dealerCards, 100, dealerCount, null);
					}
				}
				if ((dirtyFlags & 0x40) != 0) {
					drawChips();
				}
				drawOverlay();
				drawnMenu = dirtyFlags;
				updateHighlight();
				break;
			}
			default:
				break;
			}
			// States 1, 2 and 17, and state 7 in mode 1, ignore these keys. A 0x8000 press pushes
			// state, and a 0x10000 press opens the pause menu, saving the mask, the state stack,
			// cursorRow and, in mode 0, the timer.
			if (nextState != 1 && nextState != 2 && nextState != 17
					&& (keyState & ~prevKeys) != 0) {
				if ((keyState & ~prevKeys & 0x8000) != 0
						&& nextState != 1
						&& (gameMode != 1 || nextState != 7)
						&& !justHit) {
					pushState();
				} else if ((keyState & ~prevKeys & 0x10000) != 0
						&& (gameMode != 1 || nextState != 7)) {
					// Open the pause menu
					disableHighlight();
					savedFlags = dirtyFlags;
					savedResumeState = resumeState;
					resumeState = nextState;
					nextState = 2;
					cursorCol = cursorRow;
					cursorRow = 0;
					if (gameMode == 0) {
						savedTimeout = timer;
					}
				}
			}
			if (justHit) {
				justHit = false;
			}
			// Idle time grows only when no new key arrived and nothing needs redrawing. frameTimer
			// gains twice frameDelta, so 0 with frameDelta 50 becomes 100.
			if (!flag1 && dirtyFlags == drawnMenu) {
				frameTimer = (frameTimer += frameDelta) + frameDelta;
				frameGap += frameDelta;
			} else {
				frameTimer = 0;
				if (frameGap != -1) {
					frameGap = -1;
					break;
				}
			}
			return;
		}
		case 14:
			updateEndScreen();
			return;
		case 15:
			// The sound plays on the first update after actionTimer was set to exactly 2000, once
			// the top of this method has subtracted one frameDelta.
			if (actionTimer == 2000 - frameDelta) {
				playSound(5, true);
			}
			// Leaving needs actionTimer to have run out. Key state is zeroed so the press does not
			// carry into the next screen.
			if ((keyState & ~prevKeys & 0x408040) != 0 && actionTimer <= 0) {
				releaseResources();
				elapsedTicks = baseTime;
				keyState = 0;
				prevKeys = 0;
				holdFrames = 0;
				setState(2, 0);
				return;
			}
			break;
		case 16:
			updateScores();
			return;
		case 17:
			updateHelp();
			return;
		default:
			break;
		}
	}
}
