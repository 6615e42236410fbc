import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements SoundListener, Runnable {
    private static byte[] textData;
    private static int lastKeys;
    private static int keyState;
    private static int lastE;
    private static int queueEnd;
    private static int frameCounter;
    private static short[][] shortTables = {null, null};
    private static int sceneIndex = -1;
    private static byte charSpacing;
    private static int elapsedTicks = 0;
    private int canvasWidth = 1040;
    private int[] charIndexTable = (new int[] {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23, 155, 150, 156, 149, 158, 104, 106, 159, 108, 109});
    private static String statusText;
    private static byte difficulty;
    private static byte afterState;
    private static byte previousState;
    private static int chipsLeft;
    private static int bestScore2;
    private static int timer;
    private static int savedTimer;
    private static int counter;
    private static byte dealStep;
    private static boolean needsRedraw;
    private static boolean bonusArmed;
    private static int lastCursorA;
    private static byte animFrame2;
    private static int targetY;
    private static byte currentTarget;
    private static byte frameSlot;
    private static byte animSlot;
    private static int enemyCount;
    private static int[] girlCards;
    /**
     * Eleven slots per hand. playerCards holds each card's shown face, and playerCardsExpected
     * holds the face it should end on.
     */
    private static int[] playerCards = (new int[11]);
    private static int[] playerCardsExpected = (new int[11]);
    private static boolean debugMode;
    private static int chips;
    private static int balance;
    private static int dealerScore;
    private static int debtCounter;
    private static int bonusCount = 0;
    private static int counterL = 0;
    private static int[] dealerCards;
    private static int[] dealerCards2 = (new int[11]);
    private static int[] dealerCardsExpected = (new int[11]);
    private static byte lastSelection;
    private static byte selection;
    private static int betOffset;
    private static boolean animating;
    private static AnimatedSprite background;
    private static String label;
    private static int extraBet;
    private static int columnIndex;
    private static int countdown;
    private static boolean redrawNeeded;
    private static int cursor = -1;
    private static int[][] levelData;
    private static int retryCount;
    private static int spinCount;
    private static boolean boosted;
    private static boolean bonusA;
    private static boolean bonusB;
    private static boolean bonusC;
    private static byte bonusFlag;
    private static byte[] bestRemaining = (new byte[9]);
    private static int cheatCounter;
    private static int multiplier = 1;
    private static int lastBet;
    private static int markerY;
    private static boolean announced;
    private static int anchorX = -1;
    private static int anchorY = -1;
    private static boolean hasLast;
    private static int actionCode = -1;
    private static int bonusCounter;
    private static boolean layoutDirty2;
    private static int deckSize;
    private static boolean debugOverlay = false;
    private static int lastEvent;
    private static int animFrame = 0;
    private int cursorMode = 0;
    private int actionFlags = 0;
    private int alpha = 128;
    private static byte gravity;
    private static byte dealerCount;
    private static boolean bustedPlayer;
    private static boolean bustedDealer;
    private static byte defaultMode = 1;
    private static byte landingState;
    private int aiLevel = 0;
    private int aiMode = 0;
    private static int cooldownC;
    private Graphics graphics;
    private static int frameDelta;
    private static boolean showHud;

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
}
