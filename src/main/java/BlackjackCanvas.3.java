/*
 * Draws the menu screens of a card game on a 128x160 Nokia full-screen canvas and loads the
 * per-entry table that those screens read. loadLevelTable parses binary resource 51 into levelData
 * rows of 29 ints and restores counts and best scores from records 3 and 2, or fills defaults when
 * a record is absent. The drawing methods all index levelData with the 1-based static choice, so
 * the table must be loaded before any of them runs. drawBackground paints the gradient backdrop
 * and sprites and then hands over to drawItemPanel.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BlackjackCanvas extends FullCanvas implements Runnable
{
	private static Object[]	assets;
	private static byte[]	stringData;
	private static int[]	payoutTable;
	private Player			music					= null;
	private int				currentTrack			= -1;
	private static int		prevKeys;
	private static int		elapsedTicks;
	private static int		holdFrames;
	private static byte		handState;
	private static byte		labelX;
	private static int		pendingScreen			= -1;
	private static int		dirtyFlags;
	private static int		drawnMenu;
	private static int		betStep;
	private static int		timer;
	private static AnimatedSprite	cursorSprite;
	private static AnimatedSprite	soundPlayer;
	private static String[]	labelBuffer				= new String[3];
	private static int[][]	levelData;
	private static byte		cardCount2;
	private static byte[]	counts					= new byte[9];
	private static int[][]	bestScores				= new int[8][3];
	private static int[][]	bestTimes				= new int[8][3];
	private static boolean	menuDirty;
	private static byte		choice					= (byte) 1;
	private static byte		lastCursor;
	private static int		lastAction				= -1;
	private static String	optionTitle;
	private static String[]	menuLabels				= new String[3];
	private static boolean	hasExtras;
	private static AnimatedSprite	menu;
	private static byte		bobOffset;
	private static boolean	active;
	private Graphics		graphics;
	private static long		frameStart;
	private static byte		currentState;
	private static byte		displayMode;

	/**
	 * Paints the top band (rows 0-17) and bottom band (rows 147-159), the light bars at rows 18-34
	 * and 130-146, the entry title with an arrow frame on each side, and a row of k2 icons after a
	 * label.
	 */
	private void drawItemPanel(int index)
	{
		graphics.setClip(0, 0, 128, 160);
		for (int k = 0; k <= 16; k++)
		{
			// Each row darkens red and green by 3 and blue by 1, so row 16 ends at (128,164,239).
			graphics.setColor(176 - k * 3, 212 - k * 3, 255 - k);
			graphics.drawLine(0, k, 128, k);
		}

		for (int k1 = 0; k1 <= 11; k1++)
		{
			graphics.setColor(176 - k1 * 3, 212 - k1 * 3, 255 - k1);
			// Same gradient mirrored upward from the bottom row, 12 rows deep.
			graphics.drawLine(0, 159 - k1, 128, 159 - k1);
		}

		graphics.setColor(1665);
		graphics.fillRect(0, 16, 128, 2);
		graphics.fillRect(0, 147, 128, 2);
		graphics.setColor(11588863);
		graphics.fillRect(0, 18, 128, 17);
		graphics.fillRect(0, 130, 128, 17);
		drawCaption(getString(levelData[index][21]), 64, 3, 0);
		// Shift binds looser than minus, so this is (16 - height) >> 1, which centres the frame
		// vertically in the 16-pixel band; bobOffset >> 2 moves the two arrows toward or away from
		// each other by the same amount.
		FrameData.drawFrame(18, 14, 30 + (bobOffset >> 2), 16 - FrameData.getFrameHeight(18, 14) >> 1, 0, graphics);
		FrameData.drawFrame(18, 15, 128 - FrameData.getFrameWidth(18, 15) - 30 - (bobOffset >> 2), 16 - FrameData.getFrameHeight(18, 14) >> 1, 0, graphics);
		int i1 = FrameData.getFrameWidth(18, 6);
		int j1 = measureText(getString(2228252));
		int k2 = levelData[choice - 1][18];
		// Centres label, 2-pixel gap and icons together: with j1=40, i1=8 and k2=3,
		// (128-40-2-24)>>1 gives 31.
		int k6 = 128 - j1 - 2 - i1 * k2 >> 1;
		drawCaption(new StringBuffer().append("_0").append(levelData[choice - 1][14]).append(" ").append(getString(2228251)).toString(), 64, 18 + (17 - FrameData.getFrameHeight(35, 0) >> 1), 0);
		drawLabel(new StringBuffer().append("_0").append(getString(2228252)).toString(), k6, 130 + (17 - FrameData.getFrameHeight(35, 0) >> 1), 0);
		for (int i7 = 0; i7 < k2; i7++)
			FrameData.drawFrame(18, 6, k6 + 2 + j1 + i7 * i1, 130 + (17 - FrameData.getFrameHeight(18, 6) >> 1), 0, graphics);

		// The left soft key is hidden (-1) only when not active, in state 3 with mode 4, past the
		// first entry, and counts[choice-2] is zero or less.
		if (!active && currentState == 3 && displayMode == 4 && choice != 1)
			if (counts[choice - 2] <= 0)
				setSoftKeys(-1, 19);
			else
				setSoftKeys(27, 19);
		else
			setSoftKeys(27, 19);
	}

	/**
	 * Rows 35-127 draw a left strip (x 0-38), a right strip (x 76-128) and then a lighter middle
	 * column (x 38-89); the middle is drawn last, so it overwrites the right strip between x 76
	 * and 89.
	 */
	private void drawBackground()
	{
		graphics.setClip(0, 0, 128, 160);
		int i = 0;
		for (int j = 35; j <= 38; j++)
		{
			graphics.setColor(57 + (i << 2), 70 + (i << 2), 162 + (i << 3));
			graphics.drawLine(0, j, 38, j);
			graphics.drawLine(76, j, 128, j);
			graphics.setColor(66 + i * 20, 84 + i * 25, 170 + i * 15);
			graphics.drawLine(38, j, 89, j);
			i++;
		}

		int j1 = 0;
		for (int k1 = 39; k1 <= 127; k1++)
		{
			// j1 counts rows from 39 and raises each channel by 1 per row, capped at 255; at row
			// 127, j1=88 gives (145,158,250).
			graphics.setColor(j1 + 57 <= 255 ? j1 + 57 : 255, j1 + 70 <= 255 ? j1 + 70 : 255, j1 + 162 <= 255 ? j1 + 162 : 255);
			graphics.drawLine(0, k1, 38, k1);
			graphics.drawLine(76, k1, 128, k1);
			int l1 = j1 / 2;
			// The middle column brightens at half the rate; at row 127, l1=44 gives (161,198,255),
			// because 224+44 is capped.
			graphics.setColor(l1 + 117 <= 255 ? l1 + 117 : 255, l1 + 154 <= 255 ? l1 + 154 : 255, l1 + 224 <= 255 ? l1 + 224 : 255);
			graphics.drawLine(38, k1, 89, k1);
			j1++;
		}

		int i2 = 0;
		// Three rows, 128-130, step each channel down by 20-25.
		for (int j2 = 128; j2 <= 130; j2++)
		{
			graphics.setColor(164 - i2 * 25, 196 - i2 * 20, 245 - i2 * 25);
			graphics.drawLine(0, j2, 128, j2);
			i2++;
		}

        // Repaints the top and bottom bands before the sprites, so sprites land over them; the
        // item panel is drawn only when there is no menu animation or it has finished.
        BlackjackCanvas lc = this;
        graphics.setClip(0, 0, 128, 160);
        for (int k2 = 0; k2 <= 16; k2++)
        {
            lc.graphics.setColor(176 - k2 * 3, 212 - k2 * 3, 255 - k2);
            lc.graphics.drawLine(0, k2, 128, k2);
        }
        for (int k = 0; k <= 11; k++)
        {
            lc.graphics.setColor(176 - k * 3, 212 - k * 3, 255 - k);
            lc.graphics.drawLine(0, 159 - k, 128, 159 - k);
        }
        lc.graphics.setColor(1665);
        lc.graphics.fillRect(0, 16, 128, 2);
        lc.graphics.fillRect(0, 147, 128, 2);
        lc.graphics.setColor(11588863);
        lc.graphics.fillRect(0, 18, 128, 17);
        lc.graphics.fillRect(0, 130, 128, 17);
        AnimatedSprite.drawAll(graphics);
        if (menu == null || menu.isFinished())
            drawItemPanel(choice - 1);
    }

	/**
	 * The entry image is right-aligned at y=22; the black fills afterwards mask anything the image
	 * or sprite drew into the top 22 and bottom 10 rows.
	 */
	private void drawInfoScreen()
	{
		resetSpacing();
		graphics.setClip(0, 0, 128, 160);
		Image image = getImage(levelData[choice - 1][0]);
		graphics.drawImage(image, 128 - image.getWidth(), 22, 20);
		// The sprite's offsetY is shifted only for this draw and restored at once, because the
		// offset persists on the sprite.
		cursorSprite.offsetY += 22;
		cursorSprite.draw(0, graphics);
		cursorSprite.offsetY -= 22;
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 22);
		graphics.fillRect(0, 150, 128, 10);
		drawText(new StringBuffer().append("_0").append(getString(levelData[choice - 1][21])).toString(), 6, 24, 0);
		drawText(new StringBuffer().append("_0").append(levelData[choice - 1][14]).append(" ").append(getString(2228251)).toString(), 6, 33, 0);
		drawText(new StringBuffer().append("_0").append(getString(2228252)).toString(), 6, 44, 0);
		// Up to 4 icon slots, centred on x=29 by (j-2)*width; only as many as column 18 of the
		// entry are drawn.
		int i = 42 + (FrameData.getFrameHeight(18, 6) + 4);
		for (int j = 0; j < 4; j++)
			if (j < levelData[choice - 1][18])
				FrameData.drawFrame(18, 6, 29 + (j - 2) * FrameData.getFrameWidth(18, 6), i, 0, graphics);

		i += 18;
		// The best-score block and the soft keys are set only in this branch; with hasExtras set,
		// neither happens here.
		if (!hasExtras)
		{
			labelX = 7;
			drawText(new StringBuffer().append("_0").append(getString(2228253)).toString(), labelX, i, 0);
			i += 9;
			// widest label decides where the values column starts
			int k = 0;
			for (int l = 0; l < 3; l++)
			{
				// The three label ids are consecutive from 2228254; k ends as the widest label,
				// which becomes the values column offset.
				int j1 = measureText(new StringBuffer().append(getString(l + 2228254)).append(" : ").toString());
				if (k < j1)
					k = j1;
			}

			for (int i1 = 0; i1 < 3; i1++)
			{
				drawText(new StringBuffer().append("_0").append(getString(i1 + 2228254)).append(" : ").toString(), labelX, i, 0);
				drawText(new StringBuffer().append("_0$").append(bestScores[choice - 1][i1]).toString(), k + labelX, i, 0);
				i += 9;
			}

			setSoftKeys(27, 19);
		}
	}

	/**
	 * lastAction 0 selects column 23 and 2 selects column 27, which the loader fills with the same
	 * id; any other value leaves i at 0.
	 */
	private void drawStatusLine()
	{
		int i = 0;
		switch (lastAction)
		{
		case 0:
			i = levelData[choice - 1][23];
			break;
		case 2:
			i = levelData[choice - 1][27];
			break;
		}
		graphics.setClip(0, 0, 128, 160);
		drawTextBox(getString(i), 82, 128, 78);
		resetSpacing();
		setSoftKeys(27, 19);
	}

	/**
	 * Title at y=107, then three labels 9 pixels apart; i tracks the widest drawn label and k the
	 * y of the selected one, used to place the dialog pointer beside it.
	 */
	private void drawOptionsMenu()
	{
		int i = 0;
		int k = 0;
		int j1 = 107;
		fillBand(0, 105, 128, 55);
		drawCentered(optionTitle, 64, 107, 0);
		j1 += 9;
		for (int l = 0; l < 3; l++)
		{
			String s = menuLabels[l];
			if (lastCursor == l)
			{
				// selected entry blinks
				if (frameStart % 660L < 330L)
					s = new StringBuffer().append("_1").append(menuLabels[l]).toString();
				k = j1;
			}
			int i1;
			if ((i1 = drawCentered(s, 64, j1, 0)) > i)
				i = i1;
			j1 += 9;
		}

		setDialogPosition(64 - (i >> 1), k + 4, false);
		menuDirty = true;
		setSoftKeys(27, 19);
	}

	/**
	 * Layout: byte 0 holds the entry count, then each entry is 41 bytes (3 ints, 2 bytes, 2 ints,
	 * 11 bytes, 2 ints); column 3 is never filled and stays 0.
	 */
	private void loadLevelTable()
	{
		levelData = null;
		loadResource(51);
		clearCache();
		byte data[] = loadBytes(51);
		// i starts at 1 to step past the count byte.
		int i = 0;
		i++;
		levelData = new int[cardCount2 = data[0]][29];
		for (int j = 0; j < cardCount2; j++)
		{
			levelData[j][0] = readInt(data, i);
			i += 4;
			levelData[j][1] = readInt(data, i);
			i += 4;
			levelData[j][2] = readInt(data, i);
			i += 4;
			// & 0xff reads the byte as unsigned, 0-255.
			levelData[j][4] = data[i++] & 0xff;
			levelData[j][5] = data[i++] & 0xff;
			levelData[j][6] = readInt(data, i);
			i += 4;
			levelData[j][7] = readInt(data, i);
			i += 4;
			levelData[j][8] = data[i++] & 0xff;
			levelData[j][9] = data[i++] & 0xff;
			levelData[j][10] = data[i++] & 0xff;
			levelData[j][11] = data[i++] & 0xff;
			levelData[j][12] = data[i++] & 0xff;
			levelData[j][13] = data[i++] & 0xff;
			levelData[j][14] = data[i++] & 0xff;
			levelData[j][15] = data[i++] & 0xff;
			levelData[j][16] = data[i++] & 0xff;
			levelData[j][17] = data[i++] & 0xff;
			levelData[j][18] = data[i++] & 0xff;
			levelData[j][19] = readInt(data, i);
			i += 4;
			levelData[j][20] = readInt(data, i);
			i += 4;
			// string ids for this entry
			levelData[j][21] = j + 2359296;
			levelData[j][22] = j + 2359301;
			levelData[j][23] = j + 2359311;
			levelData[j][24] = j + 2359306;
			levelData[j][25] = j + 2359317;
			levelData[j][26] = j + 2359329;
			levelData[j][27] = j + 2359311;
		}

		releaseResource(51);
		// Record 3 replaces counts wholesale; otherwise the first 8 are zeroed and slot 8 takes
		// column 13 of the first entry.
		if (hasRecord(3))
			counts = readRecord(3);
		else
		{
			for (int k = 0; k < 8; k++)
				counts[k] = 0;

			counts[8] = (byte)levelData[0][13];
		}
		if (hasRecord(2))
		{
			// Record 2 holds 8 entries of 3 pairs, each pair an int score followed by an int time:
			// 192 bytes read in that order.
			byte records[] = readRecord(2);
			int l = 0;
			for (int i1 = 0; i1 < 8; i1++)
			{
				for (int l1 = 0; l1 < 3; l1++)
				{
					bestScores[i1][l1] = readInt(records, l);
					l += 4;
					bestTimes[i1][l1] = readInt(records, l);
					l += 4;
				}
			}

		} else
		{
			for (int j1 = 0; j1 < 8; j1++)
			{
				for (int i2 = 0; i2 < 3; i2++)
				{
					int j2 = i2;
					// Without a saved record, every score and time defaults to 300.
					bestScores[j1][i2] = 300;
					bestTimes[j1][i2] = 300;
				}
			}
		}
	}
}
