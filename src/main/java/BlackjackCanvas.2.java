/*
 * Drives a card game canvas: key events are queued in a ring buffer and folded into a bitmask of
 * held keys once per frame, text is drawn glyph by glyph from sprite bank 35 with inline font
 * codes, '|' line splits and word wrapping, and a 52-card deck is dealt without replacement. The
 * text helpers share static state: the token cursor in tick and animTick2, and the spacing in
 * handState, labelX and lineHeight. A nested tokenizing loop would therefore move the outer loop's
 * cursor. Resources are requested with loadData, committed with commitLoads, read, and then
 * unloaded.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BlackjackCanvas extends FullCanvas implements Runnable {

	private static Object[] resources;
	private Player music = null;
	private int currentTrack = -1;
	/**
	 * prevKeys holds the key state before the last processKeys, so keyState & ~prevKeys gives keys
	 * newly pressed this frame.
	 */
	private static int prevKeys;
	private static int keyState;
	private static int elapsedTicks;
	private static int baseTime;
	/**
	 * Time keys have been held, reset by every enqueue.
	 */
	private static int holdFrames;
	/**
	 * Ring buffer of 16 key events, each a key bit with the pressed flag in bit 31; baseTime is
	 * the write index and elapsedTicks the read index.
	 */
	private static int[] amounts = new int[16];
	private static Image[] images = new Image[4];
	private static short[][] palettes = new short[2][];
	/**
	 * Last font applied by setFont; -1 makes the first call always swap the image.
	 */
	private static int fontMode = -1;
	/**
	 * handState is the gap after each glyph, labelX the advance of glyph 152, and lineHeight the
	 * line step.
	 */
	private static byte handState;
	private static byte labelX; 
	private static byte lineHeight;
	/**
	 * Cursor for nextToken; animTick2 of -1 means the text is used up.
	 */
	private static int tick = 0; 
	private static int animTick2 = 0;
	/**
	 * Last palette applied by setPalette; -1 makes the first call always recolour.
	 */
	private static int pendingScreen = -1;
	private static Random random;
	private static String pendingText;
	private static byte fontSize = -1;
	private static byte nextState;
	private static byte followState;
	private static AnimatedSprite cursorSprite;
	private static int[][] levelData;
	private static int level;
	private static byte cardCount2;
	/**
	 * The first deckSize entries are the cards still to be dealt, with values 0 to 51.
	 */
	private static byte[] deck = new byte[52];
	private static int deckSize;
	private static byte choice = 1;
	private static byte blinkPhase;
	private static boolean locked;
	private int cursorCol = 0;
	private static AnimatedSprite menu;
	private static boolean ended;
	private Graphics graphics;
	private static int frameDelta;
	private static byte displayMode;

	/**
	 * Returns the id for the given slot; slot 3 takes it from the current level's data.
	 */
	private static int mapKey(int slot) {
		int id = -1;
		switch(slot) {
		case 0:
			id = 48;
			break;
		case 1:
			id = 47;
			break;
		case 2:
			id = 38;
			break;
		case 3:
			unloadData(49);
			// Needs levelData loaded and choice of at least 1; column 20 of that level's row holds
			// the id.
			id = levelData[choice - 1][20];
			break;
		case 4:
			id = 49;
			break;
		case 5:
			id = 45;
			break;
		case 6:
			id = 50;
			break;
		case 7:
			id = 46;
		}

		return id;
	}

	/**
	 * Queues a key press or release; clears all keys when the queue is full.
	 */
	private static void enqueue(int keyBit, int isPressed) {
		holdFrames = 0;
		// The buffer is full when advancing the write index would meet the read index; then all
		// pending events and held keys are dropped instead of overwriting unread entries.
		if((baseTime + 1 & 15) == elapsedTicks) {
			elapsedTicks = baseTime;
			keyState = 0;
			prevKeys = 0;
			holdFrames = 0;
		} else if(keyBit > 1 && keyBit < 16777216) {
			// Example: a press of bit 8 is stored as 0x80000008, a release as 8.
			amounts[baseTime] = isPressed << 31 | keyBit;
			baseTime = (baseTime + 1) & 15;
		}
	}

	/**
	 * Applies the queued key events to the key state.
	 */
	private static void processKeys(boolean instant) {
		int updateKeys = 0;
		if (keyState != 0) {
			// Held time grows by the frame delta, capped at 127 per frame, only while some key is
			// down.
			holdFrames += Math.min(frameDelta, 127);
		}
		while (elapsedTicks != baseTime) {
			int isPressed = amounts[elapsedTicks] >>> 31;
			int keybit = (amounts[elapsedTicks] & 0x7FFFFFFF);
			// An event toggles its bit only when it disagrees with the state so far, so repeated
			// presses are ignored. A press and release of one key queued in the same frame cancel:
			// with keyState 0, press 8 then release 8 leaves updateKeys at 0.
			if (((keyState ^ updateKeys) & (keybit)) == ((isPressed == 1) ? (keybit) : 0)) {
				elapsedTicks = (elapsedTicks + 1) & 15;
			} else {
				updateKeys ^= keybit;
				elapsedTicks = (elapsedTicks + 1) & 15;
			}
		}
		prevKeys = keyState;
		keyState ^= updateKeys;
	}

	/**
	 * Maps a key code to its bit in the key state.
	 */
	private static int keyBit(int keyCode) {
		// Unmapped codes yield 1. Digits '0' to '9' map to bits 1 to 10, '#' and '*' to bits 11
		// and 12, and the negative codes to bits 15 to 22.
		int bit = 1;
		switch (keyCode) {
		case -1:
			bit = 262144;
			break;
		case -2:
			bit = 2097152;
			break;
		case -3:
			bit = 524288;
			break;
		case -4:
			bit = 1048576;
			break;
		case -5:
			bit = 4194304;
			break;
		case -6:
			bit = 32768;
			break;
		case -7:
			bit = 65536;
			break;
		case 35:
			bit = 2048;
			break;
		case 42:
			bit = 4096;
			break;
		case 48:
			bit = 2;
			break;
		case 49:
			bit = 4;
			break;
		case 50:
			bit = 8;
			break;
		case 51:
			bit = 16;
			break;
		case 52:
			bit = 32;
			break;
		case 53:
			bit = 64;
			break;
		case 54:
			bit = 128;
			break;
		case 55:
			bit = 256;
			break;
		case 56:
			bit = 512;
			break;
		case 57:
			bit = 1024;
		}

		return bit;
	}

	/**
	 * Unsigned little-endian 16-bit read; bytes 0x34, 0x12 give 0x1234.
	 */
	static int readShort(byte[] array, int offset) {
		return (array[offset] & 0xFF) +
				((array[offset + 1] & 0xFF) << 8);
	}

	/**
	 * Big-endian 32-bit read, the opposite byte order to readShort; bytes 0, 0, 1, 2 give 258.
	 */
	private static int readInt(byte[] array, int offset) {
		return ((array[offset] & 255) << 24) + ((array[offset + 1] & 255) << 16) + ((array[offset + 2] & 255) << 8) + (array[offset + 3] & 255);
	}

	/**
	 * Returns the next '|'-separated token of the text, or null when none is left.
	 */
	private static String nextToken(String text) {
		// Callers restart by setting tick to 0, and each later call resumes at animTick2. Example:
		// "ab||c" yields "ab", "", "c", then null, and a trailing '|' yields a final empty token.
		if (tick == 0) {
			animTick2 = 0;
		}
		if (animTick2 == -1) {
			return null;
		}
		byte found = 0;
		tick = animTick2;
		while (tick < text.length()) {
			char ch;
			if ((ch = text.charAt(tick)) == 124) {
				found = 1;
				break;
			}
			tick++;
		}
		String token;
		if (found != 0) {
			if (tick - animTick2 == 0) {
				token = "";
				animTick2 = tick + 1;
				// Moving tick past the separator keeps it nonzero when the text starts with '|',
				// so the next call does not restart.
				tick++;
			} else {
				token = text.substring(animTick2, tick);
				animTick2 = tick + 1;
			}
		} else {
			token = text.substring(animTick2, text.length());
			// Stepping on keeps tick nonzero after an empty text, which would otherwise restart.
			animTick2 = -1;
			tick++;
		}
		return token;
	}

	private int measureMaxWidth(String text) {
		int maxWidth = 0;
		// Returns the widest '|'-separated line.
		tick = 0;
		String token;
		while ((token = nextToken(text)) != null) {
			int w;
			if ((w = this.measureText(token)) > maxWidth) {
				maxWidth = w;
			}
		}
		return maxWidth;
	}

	/**
	 * Draws each '|'-separated line centred on x, one lineHeight apart, and returns the line
	 * count.
	 */
	private int drawLines(String text, int x, int y, int font) {
		int lines = 0;
		tick = 0;
		String token;
		while ((token = nextToken(text)) != null) {
			this.drawCentered(token, x, y, font);
			// A font code inside one line carries over to the lines after it.
			font = fontMode;
			y += lineHeight;
			lines++;
		}
		return lines;
	}

	/**
	 * Like drawLines, but each line starts at x.
	 */
	private int drawSpaced(String text, int x, int y, int font) {
		int lines = 0;
		tick = 0;
		String token;
		while ((token = nextToken(text)) != null) {
			this.drawText(token, x, y, font);
			font = fontMode;
			y += lineHeight;
			lines++;
		}
		return lines;
	}

	private int drawCentered(String text, int x, int y, int font) {
		int width = this.measureText(text);
		this.drawText(text, x - (width >> 1), y, font);
		return width;
	}

	private static void setFont(int font) {
		// Fonts 0 and 1 share images[0], and font 4 leaves the bank 35 image as it is.
		if (fontMode != font) {
			fontMode = font;
			if (fontMode == 0) {
				SpriteBank.setImage(35, images[0]);
			} else if (fontMode == 1) {
				SpriteBank.setImage(35, images[0]);
			} else if (fontMode == 2) {
				SpriteBank.setImage(35, images[2]);
			} else if (fontMode == 3) {
				SpriteBank.setImage(35, images[3]);
			}
		}
	}

	private static int glyphIndex(char ch) {
		int glyph = 0;
		// Characters above 255 go through a fixed table of accented letters, where most upper and
		// lower case pairs share a glyph; any other such character gets glyph 0.
		if ((ch & '\uffff') > 255) {
			switch (ch & 0xffff) {
			case 260:
				glyph = 110;
				break;
			case 261:
				glyph = 110;
				break;
			case 262:
				glyph = 111;
				break;
			case 263:
				glyph = 111;
				break;
			case 269:
				glyph = 136;
				break;
			case 280:
				glyph = 112;
				break;
			case 281:
				glyph = 112;
				break;
			case 283:
				glyph = 134;
				break;
			case 286:
				glyph = 118;
				break;
			case 304:
				glyph = 145;
				break;
			case 321:
				glyph = 113;
				break;
			case 322:
				glyph = 113;
				break;
			case 323:
				glyph = 114;
				break;
			case 324:
				glyph = 114;
				break;
			case 345:
				glyph = 140;
				break;
			case 346:
				glyph = 115;
				break;
			case 347:
				glyph = 115;
				break;
			case 350:
				glyph = 119;
				break;
			case 352:
				glyph = 141;
				break;
			case 353:
				glyph = 141;
				break;
			case 367:
				glyph = 135;
				break;
			case 377:
				glyph = 116;
				break;
			case 378:
				glyph = 116;
				break;
			case 379:
				glyph = 117;
				break;
			case 380:
				glyph = 117;
				break;
			case 382:
				glyph = 143;
				break;
			default:
				glyph = 0;
			}
		} else {
			glyph = glyphTable[ch & 255];
		}
		return glyph;
	}

	/**
	 * Draws a line of text; "_n" switches the font and '|' starts a new line.
	 */
	private void drawText(String text, int x, int y, int font) {
		int offsetX = 0;
		// Glyphs start one pixel above y; yShift moves them back down.
		int offsetY = -1;
		setFont(font);
		for (int i = 0; i < text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) == '_') {
				// A '_' as the last character ends drawing; otherwise the next character selects
				// font 1 to 4, or font 0 for anything else, and is not drawn itself.
				if (++i >= text.length()) {
					break;
				}
				char nextChar;
				switch ((nextChar = text.charAt(i)) & 255) {
				case 49:
					setFont(1);
					break;
				case 50:
					setFont(2);
					break;
				case 51:
					setFont(3);
					break;
				case 52:
					setFont(4);
					break;
				default:
					setFont(0);
				}
			} else if (ch == '|') {
				offsetX = 0;
				offsetY += lineHeight;
			} else {
				int glyph;
				int yShift;
				int drawnGlyph = glyph = glyphIndex(ch);
				// vertical shift of the glyph within the line
				if (glyph == 0 || drawnGlyph == 118 || drawnGlyph == 116 || drawnGlyph == 115 || drawnGlyph == 153 || drawnGlyph >= 139 && drawnGlyph <= 143 || drawnGlyph == 163 || drawnGlyph == 164) {
					yShift = -1;
				} else if (glyph == 81 || glyph == 53 || glyph == 101 || glyph == 128 || glyph == 27 || glyph == 151 || glyph == 45) {
					yShift = 1;
				} else if (glyph == 42 || glyph == 79) {
					yShift = 3;
				} else if (glyph == 44 || glyph == 145 || glyph == 39 || glyph == 55 || glyph == 119 || glyph == 113 || glyph == 110 || glyph == 147 || glyph == 148 || glyph == 156 || glyph == 108 || glyph == 159 || glyph == 157 || glyph == 155 || glyph == 129 || glyph == 106 || glyph == 107 || glyph == 124 || glyph == 123 || glyph == 125 || glyph == 150 || glyph == 127 || glyph == 109 || glyph == 104 || glyph == 78 || glyph == 144 || glyph == 43) {
					yShift = 2;
				} else if (glyph == 80) {
					yShift = 5;
				} else if (glyph == 38) {
					yShift = 4;
				} else if (glyph > 0 && glyph < 26 || glyph > 27 && glyph < 38) {
					yShift = 2;
				} else {
					yShift = 0;
				}
				// Glyphs 26 and 112 override whatever the chain above chose.
				if (glyph == 26) {
					yShift = 1;
				} else if (glyph == 112) {
					yShift = 2;
				}
				// Example: glyph 42 gets 3 and then 4, so it lands at y+3; glyph 0 ends at 0 and
				// lands at y-1.
				++yShift;
				// Glyph 152 draws nothing and advances by labelX; every other glyph advances by
				// its width plus the handState gap.
				if (drawnGlyph != 152) {
					SpriteBank.drawPart(35, glyph, x + offsetX, y + offsetY + yShift, 0, graphics);
					offsetX += SpriteBank.getPartWidth(35, glyph) + handState;
				} else {
					offsetX += labelX;
				}
			}
		}
	}

	private static int measureLines(String text) {
		// One lineHeight per line; "a|b" with the default 11 gives 22.
		int height = lineHeight;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '|') {
				height += lineHeight;
			}
		}
		return height;
	}

	private int measureText(String text) {
		// Follows drawText's advances and skips '_' codes, but never calls setFont, so widths come
		// from whatever image bank 35 holds. '|' is measured as a glyph, not as a line break.
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) == '_') {
				++i;
			} else {
				int glyph;
				if ((glyph = glyphIndex(ch)) != 152) {
					width += SpriteBank.getPartWidth(35, glyph) + handState;
				} else {
					width += labelX;
				}
			}
		}
		return width;
	}

	private static void setSpacing(int charSpacing, int spaceWidth, int height) {
		handState = (byte)charSpacing;
		labelX = (byte)spaceWidth;
		lineHeight = (byte)height;
	}

	private static void resetSpacing() {
		// Defaults: no gap between glyphs, 2 pixels for glyph 152, 11-pixel lines.
		handState = 0;
		labelX = 2;
		lineHeight = 11;
	}

	/**
	 * Draws word-wrapped text from the given line on; '#' forces a line break.
	 * Returns false when the text runs past the bottom of the area.
	 */
	private boolean drawWrapped(String text, int x, int y, int width, int height, int firstLine, int align) {
		int bottom = y + height;
		int count = 0;
		if (text.length() == 0) {
			return true;
		}
		char[] chars = new char[text.length()];
		text.getChars(0, text.length(), chars, 0);
		// Counts an upper bound of word and break slots: one per space or '|', two per '#', plus
		// one for a final character that is not a space.
		for (int i = chars.length - 1; i >= 0; i--) {
			if (chars[i] == '|') {
				// '|' is treated as a plain space here, unlike in drawText.
				chars[i] = ' ';
				count++;
			} else if (chars[i] == ' ') {
				count++;
			} else if (chars[i] == '#') {
				count += 2;
			}
		}
		if (chars[chars.length - 1] != ' ') {
			count++;
		}
		String spaced = new String(chars);
		if (count == 0) {
			return true;
		}
		// per word: start index (-1 for a line break), end index, width
		int[] words = new int[count * 3];
		int inWord = 0;
		int pos = 0;
		int wordCount = 0;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ' && chars[i] != '#') {
				if (inWord == 0) {
					words[pos] = i;
					inWord = 1;
				}
			} else {
				if (inWord == 1) {
					words[pos + 1] = i - 1;
					pos += 3;
					wordCount++;
					inWord = 0;
				}
				// Each '#' closes any open word and then adds a break entry with start -1.
				if (chars[i] == '#') {
					words[pos] = -1;
					pos += 3;
					wordCount++;
				}
			}
		}
		if (inWord != 0) {
			words[pos + 1] = chars.length - 1;
			wordCount++;
		}
		for (int w = 0; w < wordCount; w++) {
			int base = w * 3;
			int wordWidth = 0;
			if (words[base] != -1) {
				for (int i = words[base]; i <= words[base + 1]; i++) {
					int glyph = glyphIndex(chars[i]);
					// Widths skip '_' codes and glyph 152 and add no handState gap; the
					// resetSpacing before each draw sets that gap to 0, so drawn lines match.
					if (chars[i] == '_') {
						if (i < words[base + 1]) {
							i++;
						}
					} else if (glyph != 152) {
						wordWidth += SpriteBank.getPartWidth(35, glyph);
					}
				}
			}
			words[base + 2] = wordWidth;
		}
		String line = "";
		int lineWords = 0;
		int lineIndex = 0;
		int lineWidth = 0;
		int breaks = 0;
		int font = 0;
		for (int w = 0; w < wordCount; w++) {
			int base = w * 3;
			if (words[base] == -1) {
				breaks++;
				// Pushing lineWidth past width makes the next word flush the current line.
				lineWidth = width + 1;
			} else if (lineWidth + (lineWords + 1 << 1) + words[base + 2] < width) {
				lineWidth += words[base + 2];
				String prefix;
				if (lineWords > 0) {
					prefix = line + " ";
				} else {
					prefix = "";
				}
				line = prefix + spaced.substring(words[base], words[base + 1] + 1);
				lineWords++;
			} else {
				if (lineIndex >= firstLine) {
					// A word that does not fit even on an empty line is drawn alone and consumed;
					// otherwise the line is drawn and the word is retried on the next line through
					// w--.
					if (lineWords == 0) {
						resetSpacing();
						// Align 1 centres on x 64 whatever x is; any other align value except 0
						// draws nothing.
						switch (align) {
						case 0:
							this.drawText(spaced.substring(words[base], words[base + 1] + 1), x, y, font);
							break;
						case 1:
							int wordWidth = this.measureText(spaced.substring(words[base], words[base + 1] + 1));
							this.drawText(spaced.substring(words[base], words[base + 1] + 1), 64 - (wordWidth >> 1), y, font);
							break;
						}
					} else {
						resetSpacing();
						switch (align) {
						case 0:
							this.drawText(line, x, y, font);
							break;
						case 1:
							this.drawText(line, 64 - (this.measureText(line) >> 1), y, font);
							break;
						}
						w--;
					}
					// Each break beyond the first adds a blank 10-pixel line; lines advance by 10,
					// not by lineHeight.
					for (; breaks > 1; breaks--) {
						y += 10;
					}
					y += 10;
					// Returns false once another line would reach the bottom edge.
					if (y + 10 >= bottom) {
						resetSpacing();
						return false;
					}
				} else {
					// Lines before firstLine are laid out but not drawn, so drawing can start
					// partway through the text.
					w--;
				}
				breaks = 0;
				lineWidth = 0;
				lineWords = 0;
				lineIndex++;
				// Font codes in the drawn line carry over to the next line.
				font = fontMode;
			}
		}
		// Draws the last pending line and returns true without a bottom check.
		if (lineWidth > 0) {
			resetSpacing();
			switch (align) {
			case 0:
				this.drawText(line, x, y, font);
				break;
			case 1:
				this.drawText(line, 64 - (this.measureText(line) >> 1), y, font);
				break;
			}
		}
		return true;
	}

	/**
	 * Recolours the font image into the first palette slot.
	 */
	private void setPalette(int palette) {
		// Skips the work when the palette is already applied; images[0] must be loaded first.
		if (pendingScreen != palette) {
			pendingScreen = palette;
			int primaryColor = 0;
			int secondaryColor = 0;
			switch (pendingScreen) {
			case 0:
				primaryColor = -4081;
				secondaryColor = -1;
				break;
			case 1:
				primaryColor = -1;
				secondaryColor = -2048;
				break;
			case 2:
				primaryColor = -4081;
				secondaryColor = -1;
				break;
			case 3:
				primaryColor = -1;
				secondaryColor = -256;
				break;
			case 4:
				primaryColor = -1;
				secondaryColor = -4096;
			}

			short[][] target = palettes;
			int width = images[0].getWidth();
			int height = images[0].getHeight();
			// The copy is rounded up to an even width, for example 101 to 102, and read back as
			// 4444 pixels.
			int scanWidth = width + (width & 1);
			Image image = Image.createImage(scanWidth, height);
			Graphics imageGraphics = image.getGraphics();
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(imageGraphics);
			imageGraphics.drawImage(images[0], 0, 0, 20);
			short[] pixels = new short[scanWidth * height];
			directGraphics.getPixels(pixels, 0, scanWidth, 0, 0, scanWidth, height, 4444);
			// Pixels equal to -1 become 0, and two marker values become the chosen colours.
			// Palettes 0 and 2 give the same result, and an unknown number maps both markers to 0.
			for (int i = pixels.length - 1; i >= 0; --i) {
				if (pixels[i] == -1) {
					pixels[i] = 0;
				} else if (pixels[i] == -1816) {
					pixels[i] = (short)primaryColor;
				} else if (pixels[i] == 144) {
					pixels[i] = (short)secondaryColor;
				}
			}

			System.gc();
			// Only palettes[0] is replaced; images[0] keeps its pixels.
			target[0] = pixels;
			System.gc();
		}

	}

	private void loadImages() {
		// Runs once, keyed on images[0]. Each group is requested, committed, read and then
		// unloaded. setPalette comes last because it reads images[0].
		if (images[0] == null) {
			loadData(7);
			loadData(28);
			commitLoads();
			images[0] = loadImage(28);
			SpriteBank.load(loadBytes(7), -1);
			unloadData(28);
			unloadData(7);
			loadData(31);
			commitLoads();
			images[2] = loadImage(31);
			unloadData(31);
			setPalette(0);
			resetSpacing();
		}
	}

	private static void initDeck() {
		deckSize = 52;
		for (int i = deckSize - 1; i >= 0; i--) {
			deck[i] = (byte) i;
		}
	}

	private static int drawCard() {
		// Requires deckSize above 0. The drawn slot takes the last card and the deck shrinks, so
		// cards are dealt without replacement; with deckSize 52 and index 10, deck[10] takes
		// deck[51] and deckSize becomes 51.
		int index = Math.abs(random.nextInt()) % deckSize;
		byte card = deck[index];
		if (index < deckSize - 1) {
			deck[index] = deck[deckSize - 1];
		}
		deckSize--;
		return card;
	}

	private int cardRank(int card) {
		int c = 0xFF & card;
		// Cards 0 to 51 form 4 suits of 13; card 27 has rank 1 and suit 2.
		return c % 13;
	}

	private int cardSuit(int card) {
		int c = 0xFF & card;
		return c / 13;
	}

	private void restart(boolean keepMenu) {
		setPalette(2);
		closeMenu();
		// The menu is always closed; level data and the cursor sprite are kept only when keepMenu
		// is true.
		if (!keepMenu) {
			releaseLevels();
		}
		commitLoads();
		System.gc();
	}

	private static void releaseLevels() {
		if (levelData != null) {
			// Frees the data id in column 0 of each of the first cardCount2 level rows.
			for (int i = 0; i < cardCount2; i++) {
				unloadData(levelData[i][0]);
			}
		}
		if (cursorSprite != null) {
			cursorSprite.release();
			cursorSprite = null;
			commitLoads();
		}
		System.gc();
	}

	private static void openMenu(int direction) {
		// Builds the menu only when bit 0 of direction is set and no menu exists yet.
		if ((direction & 1) != 0 && menu == null) {
			loadData(9);
			loadData(24);
			commitLoads();
			menu = new AnimatedSprite(9, 24);
			menu.setOffset(0, 219 - SpriteBank.getPartHeight(20, 0) - 11 - 2 - 5 - 12);
			// The start sequence steps by 3 per choice: choice 1 gives 1, choice 2 gives 4.
			menu.setPendingSeq(1 + (choice - 1) * 3);
			menu.looping = false;
			menu.reset();
		}
		System.gc();
	}

	private static void closeMenu() {
		if (menu != null) {
			menu.release();
			menu = null;
			System.gc();
		}
		// Data 9 and 24 are unloaded even when no menu was open.
		unloadData(9);
		unloadData(24);
		commitLoads();
		System.gc();
	}

	private void nextLevel() {
		clearPending();
		clearPending();
		releaseLevels();
		disableHighlight();
		ended = true;
		// choice becomes level + 1, the 1-based index that openMenu and mapKey use.
		choice = (byte) (level + 1);
		displayMode = 3;
		resetSpacing();
	}

	private static boolean checkHold() {
		boolean held = false;
		// 262152 holds the bits of key -1 and '2', and 2097664 those of key -2 and '8'; only keys
		// newly pressed this frame count.
		if ((keyState & (~prevKeys) & 262152) != 0) {
			held = true;
			// The first group lowers blinkPhase, but not below 0; the second raises it unless
			// locked. With neither, blinkPhase returns to 0 and false is returned.
			if (blinkPhase > 0) {
				blinkPhase--;
			}
		} else if ((keyState & (~prevKeys) & 2097664) != 0) {
			held = true;
			if (!locked) {
				blinkPhase++;
			}
		}
		if (!held) {
			blinkPhase = 0;
		}
		return held;
	}

}
