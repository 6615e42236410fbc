import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that draws a 128 x 128 screen with hard-coded coordinates. Almost all game
 * state is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{

    private static byte[] textData;
    private static int lastKeys;
    private static int keyState;
    private static int lastE;
    private static int queueEnd;
    private static short[][] shortTables = {null, null};
    private static byte charSpacing;
    private static byte displayLevel;
    private static int frameTick = 0;
    private static String statusText;
    private static boolean musicOn;
    private static byte difficulty;
    private static byte afterState;
    private static byte previousState;
    // bit flags selecting which screen parts are redrawn
    private static int chipsLeft;
    /**
     * chipsLeft as it was at the end of the last renderHud. When the two differ, the mask changed,
     * and panels that otherwise redraw only on change are repainted.
     */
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
    private static boolean bonusArmed;
    private static int lastCursorA;
    private static int cursorB;
    private static int targetX;
    private static byte animFrame2;
    /**
     * A value of -1 means the payout has not started yet, and renderHud falls back to chips
     * (targetY) or bonusAmount (moveCounter). Once moveTotal is positive, these hold the running
     * totals.
     */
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
    private static int[] dealerCards;
    private static int[] dealerCards2 = new int[11];
    private static int[] dealerCardsExpected = new int[11];
    private static boolean[] flags = new boolean[5];
    private static byte lastSelection;
    private static byte selection;
    private static int betOffset;
    private static boolean animating;
    private static AnimatedSprite background;
    private static int countdown;
    private static boolean redrawNeeded;
    private static String[] itemLabels = new String[3];
    private static byte itemState;
    private static int retryCount;
    private static byte bonusFlag;
    private static boolean announced;
    private static boolean hasLast;
    private static int actionCode = -1;
    private static int bonusCounter;
    private static boolean layoutDirty2;
    private static boolean debugOverlay = false;
    private static boolean canContinue = true;
    // minimum time before a key press may leave the current screen
    private static int lastEvent;
    private static int[] commonCards = new int[5];
    /**
     * A slot still animates while its menuDisplay entry differs from its menuTarget entry.
     * resetGame3 sets every pair to 0 and 1, so each common card animates once per round.
     */
    private static int[] menuDisplay = new int[11];
    private static int[] menuTarget = new int[11];
    private static boolean[] flagPair = new boolean[2];
    /**
     * Toggled once per round in resetGame3. It decides which side pays which ante and which side
     * the pot line is drawn on.
     */
    private static boolean flipFlag = true;
    private static int commonCount;
    private static int actionCount2;
    private static int animFrame = 0;
    private static int animTimer = 0;
    private boolean dealt = false;
    private int cursorMode = 0;
    private int cursorIndex = -1;
    private int betMode = -1;
    private boolean awaitingResult = false;
    private int actionFlags = 0;
    private int alpha = 128;
    private int aiLevel = 0;
    private int aiMode = 0;
    private static boolean confirmYes;
    private static int cursorX;
    private static int cursorY;
    private Graphics graphics;
    private static int frameDelta;
    private static Font font;
    private static boolean showHud;
    private static byte buttonA;
    private boolean gridEnabled = false;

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
                    setMessage(0, resourceString(2097244), -1);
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

}
