import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
	extends FullCanvas
	implements SoundListener, Runnable {

	private static Object[] cachedObjects;

	private static byte[] textData;

	private Sound[] sounds = new Sound[8];

	private static int lastKeys;

	private static int keyState;

	private static int lastE;

	private static int queueEnd;

	private static int frameCounter;

	private static int[] buffer = new int[16];

	private static Image[] images = { null, null, null, null };

	private static int sceneIndex = -1;

	private static byte lineHeight;

	private static int frameTick = 0;

	private static int elapsedTicks = 0;

	private int tileSize = 32;

	private static byte direction = -1;

	private static boolean musicOn;

	private static byte difficulty;

	private static byte afterState;

	private static int chipsLeft;

	private static int bestScore2;

	private static int timer;

	private static int fadeTimer;

	private static int fadeTarget = -1;

	private static int cursorB;

	private static int[] playerCards = new int[11];

	private static int[] playerCardsExpected = new int[11];

	private static int chips;

	private static int[] dealerCards2 = new int[11];

	private static int[] dealerCardsExpected = new int[11];

	private static AnimatedSprite board;

	private static String message = "";

	private static String label;

	private static int extraBet;

	private static int columnIndex;

	private static String[] labels = new String[3];

	private static int[] itemCounts = new int[3];

	private static boolean redrawNeeded;

	private static int cursor = -1;

	private static int[][] levelData;

	private static int retryCount;

	private static int spinCount;

	private static boolean boosted;

	private static boolean bonusA;

	private static boolean bonusB;

	private static boolean bonusC;

	private static byte cardCount;

	private static byte[] bestRemaining = new byte[9];

	private static int[][] bestScores = new int[8][3];

	private static int[][] bestTimes = new int[8][3];

	private static int bonusCounter;

	private static byte currentLevel2 = 1;

	private static byte messageTimer;

	private static boolean inputLocked;

	private static int animFrame = 0;

	private int cursorMode = 0;

	private int betMode = -1;

	private int actionFlags = 0;

	private int dragY = 0;

	private int alpha = 128;

	private static byte gravity;

	private static byte dealerCount;

	private int aiLevel = 0;

	private int aiMode = 0;

	private int attackPhase = 0;

	private boolean attacking = false;

	private static String[] creditLines;

	private static boolean effectsEnabled;

	private static int cooldownA;

	private static int cooldownB;

	private static int cooldownC;

	private static int cooldownD;

	private static byte animPhase;

	private static byte bobDirection;

	private static int energy;

	private static int energyMax;

	private static int energyMin;

	private static int energyCap;

	private static boolean dirty;

	private static int cursorX;

	private static boolean holdActive;

	private static boolean holdReleased;

	private static int holdTime;

	private static boolean introActive;

	private static boolean waitActive;

	private boolean overlayPending = true;

	private Image overlayImage = null;

	private int overlayX = 0;

	private int overlayY = 0;

	private Graphics graphics;

	private static long startTime;

	private static int frameDelta;

	private static Font font;

	private static boolean showHud;

	private static byte buttonA;

	private static byte buttonC;

	private static byte buttonD;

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

}
