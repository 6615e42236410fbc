/*
 * Runs a full-screen card game in which two stakes are paid into a shared pot each round, two or
 * five card slots are dealt per hand, the player marks slots and confirms, and the pot is then
 * paid out with an animation. Each handler reads newly pressed keys as keyState & ~prevKeys and
 * the countdowns timer and actionTimer. It moves the game on by setting nextState and followState,
 * and the handler in state 3 or 4 switches to followState once slot animations settle. All of them
 * share static fields: they set dirtyFlags bits, and drawScreen paints only the screen regions
 * those bits select. drawScreen compares dirtyFlags with drawnMenu, the mask it drew last frame,
 * so a change of mask repaints those regions in full.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all game state is static, so every handler below reads and writes the same fields as
 * drawScreen, whichever instance calls them.
 */
public final class BlackjackCanvas extends FullCanvas implements Runnable {
    private static byte[] stringData;
    private static int prevKeys;
    private static int keyState;
    private static int keyFlags;
    private static int keyCode;
    private static int repeatCount;
    private static int[] eventQueue = new int[16];
    private static byte settingFlags;
    private static int frameCounter = 0;
    private static Random random;
    private static byte nextState;
    private static byte followState;
    private static byte previousState;
    /**
     * Bit mask of regions drawScreen paints: 1 HUD, 2 and 4 card rows, 8 both hands, 0x10 extra
     * HUD, 0x40 money panel, 0x80 bet menu, 0x400 bottom labels, 0x1000 soft keys; e.g. 69 is
     * 1|4|0x40.
     */
    private static int dirtyFlags;
    /**
     * Mask drawn on the previous frame; setting it to 0 forces the change-dependent regions to
     * repaint on the next frame.
     */
    private static int drawnMenu;
    private static int timer;
    private static int elapsed;
    private static int pendingKey = -1;
    private static int countdown;
    private static byte shuffleStep;
    private static boolean betLocked;
    private static byte bonus;
    private static byte phase;
    private static boolean betSettled;
    private static boolean dirty;
    private static int bet2;
    private static int lastBet;
    private static int animTimer;
    private static byte animMode;
    private static int animTargetA;
    private static int animTargetB;
    private static int animValue;
    private static byte currentLevel;
    private static byte handMin;
    private static byte handMax;
    private static int pending;
    private static int aceCount;
    private static int bankTotal;
    private static int girlHandValue;
    private static int bonusCount;
    private static int[] cardValues;
    private static int[] offsetsA = new int[11];
    private static int[] offsetsB = new int[11];
    private static boolean[] lockedA = new boolean[5];
    private static byte pendingAction;
    private static boolean gameActive;
    private static int score;
    private static int bet;
    private static int currentValue;
    private static int bankruptcies;
    private static int lastKeys = 0;
    private static int dealerWins = 0;
    private static int[] playerCards;
    private static int[] handValues = new int[11];
    private static int[] dealerCards = new int[11];
    private static boolean[] doneFlags = new boolean[5];
    private static byte dealerState;
    /**
     * Menu cursor, 1 to 6 during betting, where 1 to 5 pick slots and 6 confirms; dealerState
     * holds the value last drawn.
     */
    private static byte cardCount;
    private static int rowSpacing;
    private static boolean animating;
    private static SoundPlayer soundPlayer;
    private static int actionDelay;
    private static boolean needsRedraw2;
    private static String[] bottomLabels = new String[3];
    private static byte labelState;
    private static int gameMode;
    private static byte difficulty2;
    private static boolean menuDirty;
    private static boolean soundPlayed;
    private static int cursor = -1;
    private static int bidUnit;
    private static boolean dirty2;
    private static int savedSelection = -1;
    private static boolean timerActive = true;
    private static int actionTimer;
    private static int[] labelIds = new int[5];
    private static int[] currentX = new int[11];
    private static int[] targetX = new int[11];
    private static boolean[] flagsSet = new boolean[2];
    /**
     * Flips every round in newRound and decides which side pays 10 and which pays 5, and on which
     * side the pot line is drawn.
     */
    private static boolean firstTurn = true;
    private static int deckCount;
    private static int idleTicks;
    private static int girlHandType = 0;
    private static int dealerScore = 0;
    private boolean settled = false;
    private int chipBet = 0;
    private int focusIndex = -1;
    private int doubleState = -1;
    private boolean pendingResult = false;
    private int cursorRow = 0;
    private int overlayTimer = 0;
    private int alpha = 128;
    private int cheatMode = 0;
    private int bufferState = 0;
    private int cheatStep3 = 0;
    private static boolean firstOptionSelected;
    private static int cursorX;
    private static int cursorY2;
    private Graphics graphics;
    private static int frameDelta;
    private static Font font;
    private static boolean showHud;
    private static byte screenState;
    private boolean firstRun = false;

    /**
     * Each block paints one region selected by a dirtyFlags bit, in a fixed order, so later blocks
     * (messages, banner, dialog) overdraw earlier ones.
     */
    private void drawScreen() {
        // dirty2 forces the HUD even when bit 1 is clear.
        if ((dirtyFlags & 1) != 0 || dirty2) {
            redrawHud();
        }
        if ((dirtyFlags & 2) != 0) {
            drawLevelRows(playerCards, handValues, dealerCards, 93, 2, null);
        }
        // Bit 2 of cursorRow is set by newRound. Icons are laid out right-aligned from x = 134 -
        // deckCount*15, so with deckCount 2 they start at 104 and the backing row starts at 98 and
        // is 45 wide.
        if ((cursorRow & 2) != 0 && deckCount > 0) {
            int i1 = 128 - deckCount * 15 + 6;
            drawButtonRow(21, i1 - 6, 93 + (17 - FrameData.getPartHeight(18, 21)) / 2, (deckCount + 1) * 15);
            for (int i2 = 0; i2 < deckCount; i2++) {
                // newRound sets targetX to 1 and currentX to 0, so each icon is animated until
                // updateAnimation reports it finished, and from then on it is drawn still.
                if (currentX[i2] == targetX[i2]) {
                    drawIcon(labelIds[i2], i1, 92, false);
                } else if (updateAnimation(labelIds[i2], targetX[i2], i1, 92)) {
                    currentX[i2] = targetX[i2];
                }
                // Step equals rowSpacing + 6, which is 13 after newRound sets rowSpacing to 7.
                i1 += rowSpacing + 6;
            }
            dirtyFlags |= 1;
        }
        // Uses shuffleStep as the slot count, and tickIdle raises it from 0 to 2 every 300 time
        // units, so this row's slots appear one at a time.
        if ((dirtyFlags & 4) != 0 && nextState != 0) {
            // Background is repainted only when the mask changed or a redraw was requested, and
            // only once tickIdle has set timerActive.
            if ((drawnMenu != dirtyFlags || needsRedraw2) && showHud && timerActive) {
                drawButtonRow(21, -10, 93 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
            }
            drawLevelRows(playerCards, handValues, dealerCards, 93, shuffleStep, null);
        }
        if ((dirtyFlags & 0x10) != 0) {
            drawHud();
        }
        if ((dirtyFlags & 0x40) != 0) {
            BlackjackCanvas lc = this;
            // Repaints while a payout runs, after a mask change, or when the pot differs from the
            // last value shown.
            if (animMode != 0 || drawnMenu != dirtyFlags || lastBet != bet2) {
                // During a payout the running values stored in animValue and animTargetA/B are
                // shown instead of bet2, score and pending.
                int i1 = animValue == 0 ? bet2 : animValue;
                int i2 = animTargetA < 0 ? score : animTargetA;
                int i3 = animTargetB < 0 ? pending : animTargetB;
                lastBet = i1;
                if (animMode != 0 && animValue > 0) {
                    // Pays out the pot in steps to the sides selected by animMode
                    if ((animTimer -= frameDelta) <= 0) {
                        animTimer = 25;
                        if (animMode == 3) {
                            if (i1 >= 10) {
                                i3 += 5;
                                i2 += 5;
                                i1 -= 10;
                            } else {
                                i3 += i1 / 2;
                                i2 += i1 / 2;
                                i1 = 0;
                            }
                        } else {
                            // Bits 1 and 2 pay side A (score) and side B (pending) up to 15 per
                            // step each, A first, so a pot of 20 with only bit 1 goes 20 to 5 to
                            // 0.
                            if ((animMode & 1) != 0) {
                                if (i1 >= 15) {
                                    i2 += 15;
                                    i1 -= 15;
                                } else {
                                    i2 += i1;
                                    i1 = 0;
                                }
                            }
                            if ((animMode & 2) != 0) {
                                if (i1 >= 15) {
                                    i3 += 15;
                                    i1 -= 15;
                                } else {
                                    i3 += i1;
                                    i1 = 0;
                                }
                            }
                        }
                    }
                    if (i1 <= 0) {
                        i1 = 0;
                    }
                }
                // Saved only while a payout is running; once the pot reaches 0, animValue becomes
                // 0 and later frames read bet2 again.
                if (animValue > 0) {
                    animValue = i1;
                    animTargetA = i2;
                    animTargetB = i3;
                }
                // Negative balances are shown as 0.
                int i4 = i2;
                if (i2 < 0) {
                    i4 = 0;
                }
                int i5 = i3;
                if (i3 < 0) {
                    i5 = 0;
                }
                String s1 = new StringBuffer().append(getString(2228354)).append(":\t$").append(i5).toString();
                String s2 = new StringBuffer().append(getString(2228280)).append(":    $").append(i4).toString();
                String s3 = new StringBuffer().append(getString(2228281)).append(":    $").append(i1).toString();
                String s4 = new StringBuffer().append(getString(2228282)).append(":\t  $").append(bet).toString();
                String s5 = new StringBuffer().append(getString(2228282)).append(":\t $").append(bankTotal).toString();
                String s6 = String.valueOf(i5);
                // Texts are measured under the temporary spacing and then drawn; right-hand texts
                // sit at x = 128 - width - 3 so they end near the 128-pixel edge.
                setSpacing(-1, 1, 8);
                lc.measureText(s2);
                int c2 = lc.measureText(s3);
                int c3 = lc.measureText(s1);
                lc.measureText(s6);
                lc.measureText(s4);
                int c6 = lc.measureText(s5);
                lc.drawFooterButtons(10, 10);
                lc.drawText(s2, 2, 0, 0);
                lc.drawText(s4, 2, 11, 0);
                lc.drawText(s1, 128 - c3 - 2 - 1, 0, 0);
                lc.drawText(s5, 128 - c6 - 2 - 1, 11, 0);
                resetSpacing();
                // Pot line and its icon swap sides each round following firstTurn.
                if (!firstTurn) {
                    lc.drawText(s3, 128 - c2 - 2 - 15, 25, 0);
                    FrameData.drawPart(18, 30, 5, 25, 0, lc.graphics);
                } else {
                    lc.drawText(s3, 2, 25, 0);
                    FrameData.drawPart(18, 30, 123 - FrameData.getPartWidth(18, 30), 25, 0, lc.graphics);
                }
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            BlackjackCanvas lc = this;
            // Menu is repainted only on a mask change or when the cursor moved since dealerState
            // was recorded.
            if (drawnMenu != dirtyFlags || dealerState != cardCount) {
                if (phase == 1) {
                    menuDirty = true;
                    // With flagsSet[1] in mode 0 only two items are shown. Otherwise the first
                    // label depends on whether bet has reached bankTotal, and the chip items shift
                    // up one index outside mode 0.
                    if (flagsSet[1] && gameMode == 0) {
                        lc.drawMenuItem(0, 0, getString(2228274), cardCount == 2);
                        lc.drawMenuItem(2, 2, getString(2228272), cardCount == 3);
                    } else {
                        if (bet >= bankTotal) {
                            lc.drawMenuItem(0, 0, getString(2228268), cardCount == 1);
                        } else {
                            lc.drawMenuItem(0, 0, getString(2228270), cardCount == 1);
                        }
                        lc.drawMenuItem(1, 1, getString(2228274), cardCount == 2);
                        if (gameMode == 0) {
                            lc.drawMenuItem(2, 2, getString(2228272), cardCount == 3);
                            lc.drawMenuItem(3, 3, "$10", cardCount == 4);
                            lc.drawMenuItem(6, 4, "$25", cardCount == 5);
                            lc.drawMenuItem(7, 5, "$50", cardCount == 6);
                            lc.drawMenuItem(8, 7, "$100", cardCount == 7);
                        } else {
                            lc.drawMenuItem(2, 2, "$10", cardCount == 3);
                            lc.drawMenuItem(6, 3, "$25", cardCount == 4);
                            lc.drawMenuItem(7, 4, "$50", cardCount == 5);
                            lc.drawMenuItem(8, 5, "$100", cardCount == 6);
                        }
                    }
                }
                if ((drawnMenu != dirtyFlags || needsRedraw2) && showHud) {
                    lc.drawButtonRow(21, -10, 93 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                lc.drawLevelRows(playerCards, handValues, dealerCards, 93, 2, null);
                // Records the cursor now on screen so the next frame skips the menu unless it
                // moves.
                dealerState = cardCount;
            }
        }
        if ((dirtyFlags & 0x400) != 0) {
            graphics.setClip(0, 0, 128, 160);
            int i1 = 98;
            if (bottomLabels[1] != "") {
                for (int i2 = 0; i2 < labelState; i2++) {
                    if (bottomLabels[i2] != null) {
                        drawCentered(bottomLabels[i2], 64, i1, 0);
                    }
                    i1 += 9;
                }
            } else {
                drawWrapped(bottomLabels[0], 2, 98, 124, 58, 0, 1);
            }
        }
        // Draws both hands, at y 89 and y 111, with five slots in mode 2 and two otherwise;
        // lockedA and doneFlags go with their rows.
        if ((dirtyFlags & 8) != 0) {
            BlackjackCanvas lc = this;
            graphics.setClip(0, 0, 128, 160);
            if ((drawnMenu != dirtyFlags || needsRedraw2) && showHud) {
                if (gameMode == 2) {
                    lc.drawButtonRow(24, (128 - getButtonWidth(24)) / 2, 89 + (17 - FrameData.getPartHeight(18, 24)) / 2, -1);
                    lc.drawButtonRow(21, (128 - getButtonWidth(21)) / 2, 111 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                } else {
                    lc.drawButtonRow(21, -10, 89 + (17 - FrameData.getPartHeight(18, 24)) / 2, 45);
                    lc.drawButtonRow(21, -10, 111 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
                lc.drawLevelRows(cardValues, offsetsA, offsetsB, 89, gameMode == 2 ? 5 : 2, lockedA);
                lc.drawLevelRows(playerCards, handValues, dealerCards, 111, gameMode == 2 ? 5 : 2, doneFlags);
                lc.drawButtonRow(2, 0, 79, -1);
                lc.drawButtonRow(0, 0, 131, -1);
                lc.drawText(new StringBuffer().append(getString(2228321)).append(" ").append(getLabel(girlHandType)).toString(), 3, 78, 0);
                lc.drawText(new StringBuffer().append(getString(2228329)).append(" ").append(getLabel(dealerScore)).toString(), 3, 130, 0);
            }
        }
        // State 17 draws its own soft keys below.
        if ((dirtyFlags & 0x1000) != 0 && nextState != 17) {
            drawSoftKeys(-1, 19);
        }
        if (screenState != 2) {
            drawMessages();
        }
        // Banner text is chosen by deckCount: one text at 0, one at 3, and a third for 1, 2 and 4.
        // The band is centred near y 80 with a 1-pixel white border round a black fill.
        if ((cursorRow & 1) != 0 && deckCount < 5) {
            alpha -= 7;
            String s1;
            if (deckCount == 0) {
                s1 = getString(2228265);
            } else if (deckCount == 3) {
                s1 = getString(2228266);
            } else {
                s1 = getString(2228267);
            }
            int i1 = 80 - (font.getHeight() >> 1) - 4;
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, i1 - 3, 128, font.getHeight() + 6);
            graphics.setColor(0);
            graphics.fillRect(0, i1 - 2, 128, font.getHeight() + 4);
            drawOutlinedText(s1, 64 - (font.stringWidth(s1) >> 1) - 1, i1, 16777198, 4456703);
        }
        // Modal two-choice dialog; the marker sits 0 or 15 pixels below cursorY2 depending on
        // firstOptionSelected.
        if (nextState == 17) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 22);
            graphics.fillRect(0, 150, 128, 20);
            graphics.fillRect(15, 42, 98, 75);
            graphics.setColor(5201617);
            graphics.drawRect(15, 42, 98, 75);
            drawLines(getString(2228305), 64, cursorY2 - 30, 0);
            drawCentered(getString(2228285), 64, cursorY2, 0);
            drawCentered(getString(2228286), 64, cursorY2 + 15, 0);
            drawSoftKeys(27, -1);
            int i1 = firstOptionSelected ? 0 : 15;
            setDialogPosition(cursorX - 10, cursorY2 + i1 + 4, false);
            menuDirty = true;
        }
        // Recorded last so that every comparison above used the mask drawn on the previous frame.
        drawnMenu = dirtyFlags;
    }

    /**
     * Runs while slot marks animate; it returns early until every slot has reached its target, and
     * then switches to followState once timer is 0.
     */
    private void updateSelection() {
        if (animating) {
            needsRedraw2 = true;
            animating = false;
        }
        // keyState & ~prevKeys: keys newly pressed this frame
        if (followState == 11 && (keyState & ~prevKeys) != 0) {
            if ((keyState & ~prevKeys & 0x80020) != 0) {
                if (--cardCount < 1) {
                    cardCount = 6;
                }
                drawCardRow();
            }
            if ((keyState & ~prevKeys & 0x100080) != 0) {
                if (++cardCount > 6) {
                    cardCount = 1;
                }
                drawCardRow();
            }
        }
        // Any of the first five slots still differing from its target keeps this state for another
        // frame.
        for (int i1 = 0; i1 < 5; i1++) {
            if (offsetsA[i1] != offsetsB[i1]) {
                return;
            }
        }
        for (int i1 = 0; i1 < 5; i1++) {
            if (handValues[i1] != dealerCards[i1]) {
                return;
            }
        }
        if (timer == 0) {
            needsRedraw2 = true;
            previousState = nextState;
            nextState = followState;
        }
    }

    /**
     * Progresses only while timer is 0: it reveals slots by raising shuffleStep, and it leaves
     * once the first two slots of handValues match dealerCards.
     */
    private void tickIdle() {
        if (timer == 0) {
            timerActive = true;
            clearMessages();
            // countdown is exactly 300 just after newRound or the reset below, so the frame after
            // each new slot is revealed is repainted.
            if (countdown == 300) {
                needsRedraw2 = true;
            }
            if (countdown <= 0) {
                if (shuffleStep < 2) {
                    shuffleStep++;
                    countdown = 300;
                }
            } else {
                countdown -= frameDelta;
            }
            if (animating) {
                needsRedraw2 = true;
                animating = false;
            }
            for (int i1 = 0; i1 < 2; i1++) {
                if (handValues[i1] != dealerCards[i1]) {
                    return;
                }
            }
            previousState = nextState;
            nextState = followState;
            return;
        }
        // While timer is still running the sound is played once per round; soundPlayed is cleared
        // again in the next newRound.
        needsRedraw2 = true;
        soundPlayer.register(false);
        if (!soundPlayed) {
            playSound(1, true);
            soundPlayed = true;
        }
    }

    /**
     * Starts a round. If either side has less than 10, it first tops up one side, shows a message,
     * and goes to state 0 with followState 8 for 1500 time units, returning without dealing.
     */
    private void newRound() {
        // At difficulty2 1, side B is reset to 10000 every round and never gets the top-up below.
        if (difficulty2 == 1) {
            pending = 10000;
        }
        idleTicks = 0;
        firstRun = true;
        girlHandType = 0;
        dealerScore = 0;
        cursor = -1;
        chipBet = 0;
        doubleState = -1;
        focusIndex = -1;
        disableHighlight();
        cursorRow |= 2;
        deckCount = 0;
        for (int i1 = 0; i1 < currentX.length; i1++) {
            targetX[i1] = 1;
            currentX[i1] = 0;
        }
        flagsSet[0] = false;
        flagsSet[1] = false;
        if (pending < 10 || score < 10) {
            // settled keeps pendingAction from being cleared again on the second call after a
            // top-up; it is reset at the end of a dealt round.
            if (!settled) {
                pendingAction = 0;
                settled = true;
            }
            // Top-up grows with each use: with aceCount 0 and bidUnit 0 the first gives 100 + 1*50
            // = 150 and the second 200. It is allowed only while bonusCount is below currentLevel.
            if (pending < 10 && difficulty2 != 1 && currentLevel - bonusCount > 0) {
                // Bit 4 marks that a top-up happened so the next call keeps the bits 1 or 2 set
                // here instead of clearing them.
                pendingAction |= 6;
                bonusCount++;
                pending += 100 + (aceCount + bonusCount) * 50 + bidUnit;
                setMessage(0, new StringBuffer().append(getString(2228314)).append("$").append(100 + (aceCount + bonusCount) * 50 + bidUnit).append(".")
                        .toString(), -1);
                dirtyFlags = 69;
                drawnMenu = 0;
                timer = 1500;
                followState = 8;
                nextState = 0;
                return;
            }
            // Side A gets a flat 300 and the count in bankruptcies grows by one.
            if (score < 10) {
                pendingAction |= 5;
                bankruptcies++;
                score += 300;
                setMessage(0, getString(2228328), -1);
                dirtyFlags = 69;
                drawnMenu = 0;
                timer = 1500;
                followState = 8;
                nextState = 0;
                return;
            }
        }
        firstTurn = !firstTurn;
        // Bits from a top-up survive one dealt round; bit 4 itself is always removed.
        if ((pendingAction & 4) == 0) {
            pendingAction = 0;
        }
        pendingAction &= ~4;
        if (soundPlayed) {
            soundPlayed = false;
        }
        animValue = 0;
        animTargetA = -1;
        animTargetB = -1;
        animMode = 0;
        bet2 = 15;
        handMax = currentLevel;
        // Stakes alternate: when firstTurn is true A pays 10 and B pays 5, and otherwise the
        // reverse. bet and bankTotal record the two amounts, and the pot bet2 is always 15.
        pending -= firstTurn ? 5 : 10;
        bankTotal = firstTurn ? 5 : 10;
        score -= firstTurn ? 10 : 5;
        bet = firstTurn ? 10 : 5;
        int i1 = 7;
        rowSpacing = 7;
        // Deck is reset before dealing, and two cards each go into cardValues and playerCards.
        initDeck();
        clearMessages();
        // cheatMode 1 and 2 deal fixed hands instead of random cards
        if (cheatMode == 0) {
            for (int i2 = 0; i2 < 2; i2++) {
                cardValues[i2] = drawCard();
                playerCards[i2] = drawCard();
            }
        } else if (cheatMode == 2) {
            cardValues[0] = 3;
            cardValues[1] = 5;
            playerCards[0] = 20;
            playerCards[1] = 22;
        } else if (cheatMode == 1) {
            cardValues[0] = 20;
            cardValues[1] = 22;
            playerCards[0] = 3;
            playerCards[1] = 5;
        }
        // The two if blocks leave phase and bonus both 1 when firstTurn is false and both 2 when
        // it is true.
        if (!firstTurn) {
            bonus = 2;
        } else {
            bonus = 1;
        }
        if (bonus == 2) {
            bonus = 1;
            phase = 1;
        } else {
            bonus = 2;
            phase = 2;
        }
        betLocked = false;
        setSlots(1);
        // Mask 69 shows the HUD, the revealing card row and the money panel; state 4 reveals the
        // slots and then hands over to state 9.
        dirtyFlags = 69;
        drawnMenu = 0;
        timer = 2500;
        actionDelay = 150;
        countdown = 300;
        shuffleStep = 0;
        timerActive = false;
        nextState = 4;
        followState = 9;
        settled = false;
        betSettled = true;
        clearFlags();
    }

    /**
     * Handles the slot-marking menu; once the confirm item is chosen it waits 1000 time units and
     * then redraws every unmarked slot.
     */
    private void handleBetInput() {
        if (gameMode == 0) {
            dirtyFlags = 81;
        } else {
            dirtyFlags = 69;
        }
        disableHighlight();
        if (!betLocked) {
            // Cursor keys cycle 1 to 6. Keys in mask 0x200200 jump to the confirm item, and keys
            // in 0x40008 move from confirm to item 3.
            if ((keyState & ~prevKeys) != 0) {
                if ((keyState & ~prevKeys & 0x100080) != 0) {
                    if (cardCount < 6) {
                        cardCount++;
                    } else {
                        cardCount = 1;
                    }
                }
                if ((keyState & ~prevKeys & 0x80020) != 0) {
                    if (cardCount > 1) {
                        cardCount--;
                    } else {
                        cardCount = 6;
                    }
                }
                if ((keyState & ~prevKeys & 0x200200) != 0) {
                    cardCount = 6;
                }
                if ((keyState & ~prevKeys & 0x40008) != 0 && cardCount == 6) {
                    cardCount = 3;
                }
            }
            int i1 = 0;
            // Fire on items 1 to 5 toggles that slot's flag in dealerCards between 0 and 1 and
            // passes through state 3 into state 11, whose handler waits for the slots to settle.
            if ((keyState & ~prevKeys & 0x400040) != 0) {
                if (cardCount != 6) {
                    int i2 = cardCount - 1;
                    BlackjackCanvas lc = this;
                    if (dealerCards[i2] == 1) {
                        dealerCards[i2] = 0;
                    } else {
                        dealerCards[i2] = 1;
                    }
                    lc.playSound(2, true);
                    int i3 = gameMode;
                    actionDelay = 150;
                    nextState = 3;
                    followState = 11;
                } else {
                    i1 = 1;
                }
                needsRedraw2 = true;
            }
            // Choosing item 6 locks input, so the block above is skipped on later frames.
            if (i1 != 0) {
                clearMessages();
                disableHighlight();
                needsRedraw2 = true;
                betLocked = true;
                timer = 1000;
                playSound(7, true);
            } else {
                if (gameMode == 2) {
                    setMessage(0, getString(2228353), -1);
                }
                if (gameMode != 0) {
                    menuDirty = true;
                }
            }
        }
        // After the lock delay, each of the first 2 slots (mode 0) or 5 slots with flag 0 gets a
        // new card and is marked 1; phase then takes the value set in newRound.
        if (betLocked && timer == 0) {
            needsRedraw2 = true;
            disableHighlight();
            int i1;
            if (gameMode == 0) {
                i1 = 2;
            } else {
                i1 = 5;
            }
            for (int i2 = 0; i2 < i1; i2++) {
                if (dealerCards[i2] == 0) {
                    playerCards[i2] = drawCard();
                    dealerCards[i2] = 1;
                }
            }
            phase = bonus;
            int i2 = gameMode;
            actionDelay = 150;
            nextState = 3;
            followState = 12;
        }
    }

    /**
     * Moves the pot into animValue so drawScreen pays it out step by step. Keys are ignored for
     * the first 2000 time units of the 6000-unit display.
     */
    private void showResult() {
        clearMessages();
        needsRedraw2 = true;
        animValue = bet2;
        bet2 = 0;
        timer = 6000;
        actionTimer = 2000;
        playSound(cursor, true);
    }

    /**
     * The setup runs only on the first frame, because previousState is set to 14 as the marker.
     */
    private void awaitInput() {
        if (previousState != 14) {
            settleBet(false);
            actionTimer = 4000;
            timer = 4000;
            // Mask 73 shows the HUD, both hands and the money panel.
            dirtyFlags = 73;
            previousState = 14;
            setSlots(2);
            for (int i1 = 0; i1 < 5; i1++) {
                offsetsA[i1] = 1;
            }
        }
        // Leaves on a key press or when timer runs out, but never before actionTimer reaches 0;
        // pendingResult makes updateGame3 score this hand once.
        if (((keyState & ~prevKeys) != 0 || timer <= 0) && actionTimer <= 0) {
            clearMessages();
            nextState = 15;
            followState = 6;
            pendingResult = true;
        }
    }

    /**
     * Scores a finished hand, shows the result, and then goes on to state 5 while a game is active
     * or saves and returns to state 8 when it is not.
     */
    private void updateGame3() {
        dirtyFlags = 1601;
        if (gameActive) {
            // An empty side A ends the game at once through setState.
            if (score <= 0) {
                dirtyFlags = 0;
                sendCancelPacket();
                setState(3, 14);
                return;
            }
            if (pendingResult) {
                int i1 = 0;
                // The tallies change only while they are level. A tie in value shows the draw
                // message.
                if (lastKeys == dealerWins) {
                    if (currentValue == girlHandValue) {
                        i1 = 1;
                    } else if (currentValue > girlHandValue) {
                        lastKeys++;
                    } else if (currentValue < girlHandValue) {
                        dealerWins++;
                    }
                }
                if (i1 == 0) {
                    if (lastKeys > dealerWins) {
                        setMessage(0, getString(2228315), -1);
                        if (lastKeys < 1000000) {}
                    } else if (lastKeys < dealerWins) {
                        setMessage(0, getString(2228316), -1);
                    }
                    needsRedraw2 = true;
                    timer = 2000;
                    actionTimer = 2000;
                    pendingResult = false;
                } else {
                    setMessage(0, getString(2228373), -1);
                    needsRedraw2 = true;
                    timer = 2000;
                    actionTimer = 2000;
                    pendingResult = false;
                }
            }
            // Bottom labels are not painted while the game is active.
            dirtyFlags &= ~0x400;
        } else {
            timer = 0;
        }
        // Same exit rule as awaitInput: a key or expiry of timer, gated by actionTimer.
        if (((keyState & ~prevKeys) != 0 || timer <= 0) && actionTimer <= 0) {
            needsRedraw2 = true;
            animValue = 0;
            clearMessages();
            resetSlots(1, true);
            resetSlots(2, true);
            if (gameActive) {
                gameActive = false;
                dirty = false;
                // handMax was set to currentLevel at the start of the round, so a sound plays only
                // when the level rose during it, sound 3 if it was 0 and sound 4 otherwise.
                if (currentLevel > handMax) {
                    if (handMax == 0) {
                        playSound(3, true);
                    } else {
                        playSound(4, true);
                    }
                }
                handMin = currentLevel;
                timer = 900;
                dirtyFlags = 1;
                nextState = 5;
                return;
            }
            saveGame();
            showOutcome(1);
            dirtyFlags = 65;
            shuffleStep = 0;
            nextState = 8;
            drawnMenu = 0;
        }
    }

}
