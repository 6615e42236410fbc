/*
 * Runs a blackjack table as a frame-driven state machine whose whole game state lives in static
 * fields: the hands and their per-card flip values, money, the bet, the selection and the current,
 * next and previous state bytes. Each per-state method reads newly pressed keys as currentKeys &
 * ~previousKeys, changes money or hands, and moves on by setting state, or by setting state 3 with
 * a nextState that advanceWhenSettled adopts once every card's flip value reaches its target. A
 * round runs from betting (state 9) through resetRound and dealing (state 4), the opening check,
 * the player's turn (12), the dealer's draws (13), the showdown (14) and settlement (7). sumHand
 * scores hands for both the rules and the totals on screen. paintLayers turns the drawFlags bits
 * into drawing calls and compares them with lastDrawFlags to skip layers that have not changed.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
    private static Object[] resources;
    private static byte[] resourceData;
    /**
     * Key bit masks from the previous and current frame; a bit set in currentKeys but not in
     * previousKeys is a new press.
     */
    private static int previousKeys;
    private static int currentKeys;
    private static int keyRepeatTimer;
    private static int keyRepeatDelay;
    private static int lastKeyCode;
    private static Image[] images = {null, null, null, null};
    private static byte loadStep;
    private static int frameCount = 0;
    private static int tickCount = 0;
    private static Random random;
    private static String dealerLabel;
    /**
     * State codes: the current one, the one to adopt after a wait, and the one just left, which
     * playerTurn and updateTable inspect.
     */
    private static byte state;
    private static byte nextState;
    private static byte previousState;
    /**
     * Bit set of layers to paint: 1 HUD, 4 money/bet/target line, 8 bet menu, 0x10 card rows, 0x20
     * hand totals, 0x40 action menu. Setting lastDrawFlags to 0 forces the change-guarded layers
     * to redraw.
     */
    private static int drawFlags;
    private static int lastDrawFlags;
    /**
     * Countdown that gates the waiting states; pendingDelay is loaded into it when
     * advanceWhenSettled changes state.
     */
    private static int delay;
    private static int pendingDelay;
    /**
     * Countdown between dealt cards, reset to 300 after each card and reduced by frameTime each
     * frame.
     */
    private static int dealTimer;
    /**
     * Number of opening cards dealt so far, 0 to 4, alternating player and dealer.
     */
    private static byte dealtCount;
    private static boolean roundFlag;
    private static boolean levelFlag;
    /**
     * Stake already taken out of money; a push refunds it, a loss zeroes it.
     */
    private static int bet;
    private static byte stepAnimation;
    private static byte remainingSteps;
    private static byte previousSteps;
    private static byte targetSteps;
    private static int auxValue;
    private static int dealerTotal;
    private static int[] dealerCards;
    /**
     * Flip value per card slot, 11 slots each. sumHand treats 1 as face up, and the matching
     * target array holds the value each card should reach.
     */
    private static int[] dealerFlip = new int[11];
    private static int[] dealerFlipTarget = new int[11];
    private static boolean tableFlag;
    private static int money;
    private static int playerTotal;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int[] playerCards;
    private static int[] playerFlip = new int[11];
    private static int[] playerFlipTarget = new int[11];
    private static byte drawnSelection;
    /**
     * Highlighted menu entry, 1 to 3; drawnSelection keeps the value last painted so the menus
     * redraw only when it moves.
     */
    private static byte selection;
    /**
     * Horizontal gap between cards, 2 normally and -4 so that cards overlap in long hands.
     */
    private static int cardSpacing;
    private static boolean revealPending;
    private static AnimatedSprite shuffleSprite;
    private static String statusText = "";
    private static AnimatedSprite resultSprite;
    private static boolean resultFinished;
    private static int animDelay;
    private static boolean repaintNeeded;
    private static int menuIndex = -1;
    private static int[][] levelData;
    private static int tableMode;
    private static int levelIndex;
    private static byte playMode;
    private static int auxTimer;
    private static int speed = 1;
    private static int savedState;
    private static int savedTimer;
    private static boolean inputActive;
    private static int lastSound = -1;
    private static int queuedSound = -1;
    private static boolean shuffleSoundPlayed;
    private static int resultSound = -1;
    private static int nextSound = -1;
    private static int moneyStep;
    private static boolean hudDirty;
    private static int roundCount;
    private static int focusIndex = -1;
    private static boolean resultStarted = false;
    private static int resultDelay;
    private int cursor = -1;
    private int scroll = 0;
    private static byte dealerCount;
    private static byte playerCount;
    private static boolean dealerFlag;
    private static boolean doubled;
    /**
     * Bet entry confirmed last, offered again by startGame; maxBetChoice caps the bet entries by
     * current money.
     */
    private static byte lastBetChoice = 1;
    private static byte maxBetChoice;
    private int demoMode = 0;
    private int pageIndex = 0;
    private int pageOffset = 0;
    private static int auxCounter;
    private Graphics graphics;
    private static int frameTime;
    private static boolean hudVisible;

    /**
     * Paints the layers selected in drawFlags. The card, action-menu and totals layers repaint
     * only when the flags differ from the last frame or the selection moved, so lastDrawFlags must
     * be updated at the end.
     */
    private void paintLayers() {
        if ((drawFlags & 1) != 0 || hudDirty) {
            redrawHud();
        }
        if ((drawFlags & 8) != 0) {
            drawBetMenu();
        }
        if ((drawFlags & 4) != 0) {
            drawHud2();
        }
        // Card rows: player row at y 108, dealer row at y 88, redrawn only when the flag set
        // changed.
        if ((drawFlags & 0x10) != 0 && lastDrawFlags != drawFlags) {
            drawSliders(21, 21);
            drawLevelRows(playerCards, playerFlip, playerFlipTarget, 108, playerCount, null);
            drawLevelRows(dealerCards, dealerFlip, dealerFlipTarget, 88, dealerCount, null);
        }
        if ((drawFlags & 0x40) != 0 && (lastDrawFlags != drawFlags || drawnSelection != selection)) {
            // The first action appears under the same rule that playerTurn uses for firstChoice:
            // at most two player cards and enough money to match the bet.
            if (playerCount <= 2 && money >= bet) {
                drawMenuItem(0, 3, stringAt(2228276), selection == 1);
            }
            drawMenuItem(1, 4, stringAt(2228277), selection == 2);
            drawMenuItem(2, 5, stringAt(2228278), selection == 3);
            drawSliders(21, 21);
            drawLevelRows(playerCards, playerFlip, playerFlipTarget, 108, playerCount, null);
            drawLevelRows(dealerCards, dealerFlip, dealerFlipTarget, 88, dealerCount, null);
            drawnSelection = selection;
        }
        if ((drawFlags & 0x20) != 0) {
            if (lastDrawFlags != drawFlags) {
                String label = stringAt(2228280);
                int labelWidth = measureText(label);
                // The box width is three parts wide. If the part were 10 wide, cardWidth would be
                // 30 and the outer boxes would start at 128 - 70 = 58.
                int cardWidth = FrameData.getPartWidth(35, 24) * 3;
                // The y offset centres a part of height h in a 10-pixel row, e.g. h 6 gives 108 +
                // 2 = 110.
                drawButtonRow(10, 128 - cardWidth * 7 / 3, 108 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
                drawButtonRow(10, 128 - cardWidth * 7 / 3, 88 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
                drawButtonRow(10, 128 - cardWidth, 117 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
                drawButtonRow(10, 128 - cardWidth, 97 + (10 - FrameData.getPartHeight(18, 10)) / 2, -1);
                int dealerLabelWidth = measureText(dealerLabel);
                drawText(label, 128 - labelWidth - 1, 108, 0);
                drawText(dealerLabel, 128 - dealerLabelWidth - 1, 88, 0);
                graphics.setClip(0, 0, 128, 160);
                // Totals shown with countHidden false, so the dealer's face-down card stays out of
                // the displayed score.
                String dealerScore = String.valueOf(sumHand(dealerCards, dealerFlip, dealerCount, false));
                drawText(dealerScore, 127 - measureText(dealerScore), 97, 0);
                String playerScore = String.valueOf(sumHand(playerCards, playerFlip, playerCount, false));
                drawText(playerScore, 127 - measureText(playerScore), 117, 0);
            }
            // statusText is cleared on every frame in which the totals layer is active.
            statusText = "";
        }
        drawMessages();
        lastDrawFlags = drawFlags;
    }

    private void startGame() {
        // Flags 13 select the HUD, the money line and the bet menu.
        drawFlags = 13;
        setMessage(0, stringAt(2228287), -1);
        cardSpacing = 2;
        setDisplayMode(7);
        state = 9;
        // Starts the bet menu on the choice confirmed last time; handleMenuInput clamps it if
        // money has dropped since.
        selection = lastBetChoice;
        resultSound = -1;
        bet = 0;
    }

    /**
     * Handles the bet menu. The cap is 3 entries at $50 or more, 2 at $25 or more, otherwise 1;
     * both table modes use the same thresholds, and any other mode keeps the previous cap.
     */
    private void handleMenuInput(int tick) {
        inputActive = true;
        if (tableMode == 1) {
            if (money >= 50) {
                maxBetChoice = 3;
            } else if (money >= 25) {
                maxBetChoice = 2;
            } else {
                maxBetChoice = 1;
            }
        } else if (tableMode == 2) {
            if (money >= 50) {
                maxBetChoice = 3;
            } else if (money >= 25) {
                maxBetChoice = 2;
            } else {
                maxBetChoice = 1;
            }
        }
        if (selection > maxBetChoice) {
            selection = maxBetChoice;
        }
        if ((currentKeys & ~previousKeys) != 0) {
            boolean confirmed = false;
            // Backward keys step down and wrap from 1 to the cap; the forward keys below wrap from
            // the cap to 1.
            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                if (selection == 1) {
                    selection = maxBetChoice;
                } else {
                    selection--;
                }
            }
            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                if (selection == maxBetChoice) {
                    selection = 1;
                } else {
                    selection++;
                }
            }
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                confirmed = true;
            }
            // The stake leaves money at confirmation. Entry 2 or 3 in table mode 1 or 2 is
            // cancelled when money has fallen below its amount.
            if (confirmed) {
                playEffect(7, true);
                switch (selection) {
                    case 1:
                        money -= 10;
                        bet = 10;
                        break;
                    case 2:
                        if (tableMode == 1) {
                            if (money >= 25) {
                                money -= 25;
                                bet = 25;
                                break;
                            }
                            confirmed = false;
                            break;
                        }
                        if (tableMode == 2) {
                            if (money >= 25) {
                                money -= 25;
                                bet = 25;
                                break;
                            }
                            confirmed = false;
                        }
                        break;
                    case 3:
                        if (tableMode == 1) {
                            if (money >= 50) {
                                money -= 50;
                                bet = 50;
                                break;
                            }
                            confirmed = false;
                            break;
                        }
                        if (tableMode == 2) {
                            if (money >= 50) {
                                money -= 50;
                                bet = 50;
                                break;
                            }
                            confirmed = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            // On a valid bet, moves to state 10, clears bit 8 to remove the bet menu and zeroes
            // lastDrawFlags so the next frame repaints everything.
            if (confirmed) {
                lastBetChoice = selection;
                state = 10;
                repaintNeeded = true;
                drawFlags &= ~8;
                lastDrawFlags = 0;
                return;
            }
            // With nothing pending, HUD bit 1 is dropped so the HUD is not redrawn every frame.
            if (!repaintNeeded) {
                drawFlags &= ~1;
                return;
            }
        } else if (!repaintNeeded) {
            drawFlags &= ~1;
        }
    }

    /**
     * Clears both hands and goes to state 4 (dealing), then 11. The player's first two cards are
     * set to turn face up, while the dealer's first card keeps target 0 as the hole card.
     */
    private void resetRound() {
        stopAnimations();
        clearMessages();
        resetSlots(3, true);
        targetSteps = remainingSteps;
        dealerCount = 0;
        playerCount = 0;
        dealerTotal = 0;
        playerTotal = 0;
        playerFlipTarget[0] = 1;
        playerFlipTarget[1] = 1;
        dealerFlipTarget[0] = 0;
        dealerFlipTarget[1] = 1;
        // The deck is rebuilt, with a message and a 2500 delay for the shuffle animation, only
        // while roundCount is below 20; otherwise dealing starts at once.
        if (roundCount < 20) {
            initDeck();
            setMessage(0, stringAt(2228340), -1);
            delay = 2500;
        } else {
            delay = 0;
        }
        // 53 selects HUD, money line, card rows and totals.
        drawFlags = 53;
        lastDrawFlags = 0;
        animDelay = 150;
        dealTimer = 300;
        dealtCount = 0;
        // State 4 is the dealing state; after the four cards settle it adopts nextState 11.
        state = 4;
        nextState = 11;
        roundFlag = false;
        dealerFlag = false;
        doubled = false;
        shuffleSoundPlayed = false;
        resultFinished = false;
    }

    /**
     * Called after each added card so that hands of up to 11 cards fit on the 128-pixel-wide
     * screen.
     */
    private void updateAceValue() {
        // Tighter card spacing once a hand holds more than five cards
        if (Math.max(dealerCount, playerCount) > 5) {
            cardSpacing = -4;
            return;
        }
        cardSpacing = 2;
    }

    private void evaluateHand() {
        // 101 adds the action menu (0x40) to HUD, money line and totals.
        drawFlags = 101;
        // The dealer total counts the hole card, so a dealer blackjack is found before the player
        // acts.
        dealerTotal = sumHand(dealerCards, dealerFlip, dealerCount, true);
        playerTotal = sumHand(playerCards, playerFlip, playerCount, false);
        setMessage(0, new StringBuffer().append(stringAt(2228350)).append("|").append(playerTotal).append(".")
                .append(stringAt(2228351)).toString(), -1);
        if (playerTotal == 21) {
            repaintNeeded = true;
            // Both have 21: a push, so the stake returns to money. The hole card is turned and the
            // table waits in state 3 before settlement in state 7.
            if (dealerTotal == 21) {
                money += bet;
                bet = 0;
                clearMessages();
                setMessage(0, stringAt(2228345), 75);
                setMessage(1, stringAt(2228344), 97);
                setMessage(2, stringAt(2228346), -1);
                dealerFlipTarget[0] = 1;
                drawFlags = 53;
                animDelay = 150;
                state = 3;
                nextState = 7;
                resultSprite.setOffset(64, 60);
                resultSprite.setPendingSeq(4);
                resultSprite.looping = false;
                beginSettle();
                return;
            }
            // Only the player has 21, which ends the round as a win.
            showLevelResult(2228344, -1);
            return;
        }
        // Only the dealer has 21: loss. state 3 overrides the state 7 set inside promptMessage, so
        // the hole card turns before settling.
        if (dealerTotal == 21) {
            dealerFlipTarget[0] = 1;
            promptMessage(2228345, -1);
            animDelay = 150;
            state = 3;
            nextState = 7;
            return;
        }
        dealerTotal = sumHand(dealerCards, dealerFlip, dealerCount, true);
        // No blackjack on either side: the player's turn (12) starts with Hit (2) highlighted.
        state = 12;
        selection = 2;
    }

    /**
     * Resolves the player's actions. After a drawn card has settled (previousState 3) it
     * auto-stands on 21 or after a double and loses on a bust. Otherwise it reads keys to double
     * (1), hit (2) or stand (3).
     */
    private void playerTurn() {
        boolean confirmed = false;
        boolean keyPressed = false;
        drawFlags = 101;
        inputActive = true;
        if (previousState == 3) {
            repaintNeeded = true;
            // Cleared so the post-card checks run only once per drawn card.
            previousState = 0;
            if ((playerTotal = sumHand(playerCards, playerFlip, playerCount, false)) == 21) {
                confirmed = true;
                selection = 3;
            } else if (playerTotal > 21) {
                promptMessage(2228342, -1);
                stopAnimations();
            } else if (doubled) {
                confirmed = true;
                selection = 3;
            }
        } else if (previousState == 0 && doubled) {
            confirmed = true;
            selection = 2;
        }
        // Doubling is only offered on the first two cards and when the bet can be covered
        int firstChoice = 1;
        if (playerCount > 2 || money < bet) {
            firstChoice = 2;
            if (selection == 1) {
                selection = 2;
            }
        }
        // Keys are ignored when a choice was already forced this frame.
        if ((currentKeys & ~previousKeys) != 0 && !confirmed) {
            keyPressed = true;
            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                if (selection == firstChoice) {
                    selection = 3;
                } else {
                    selection--;
                }
            }
            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                if (selection == 3) {
                    selection = (byte) firstChoice;
                } else {
                    selection++;
                }
            }
            if ((currentKeys & ~previousKeys & 0x400040) != 0) {
                confirmed = true;
                repaintNeeded = true;
            }
        }
        if (confirmed) {
            stopAnimations();
            if (keyPressed) {
                playEffect(7, true);
            }
            switch (selection) {
                case 1:
                    // Doubling takes the same amount again: with bet 25 and money 100 the result
                    // is money 75 and bet 50.
                    if (money >= bet) {
                        money -= bet;
                        bet <<= 1;
                        doubled = true;
                        setMessage(0, stringAt(2228341), -1);
                        delay = 2000;
                        state = 0;
                        nextState = 12;
                        return;
                    }
                    break;
                case 2:
                    // playerCount < 11 keeps the index inside the 11-slot card and flip arrays.
                    if (playerCount < 11 && playerTotal <= 21) {
                        if (demoMode == 1) {
                            playerCards[playerCount] = 6;
                        } else {
                            playerCards[playerCount] = drawCard();
                        }
                        playerFlipTarget[playerCount] = 1;
                        playerCount++;
                        updateAceValue();
                        // Counting the new card while it is still face down gives the real total;
                        // the running-total message is skipped at 21 or more and after a double.
                        if ((playerTotal = sumHand(playerCards, playerFlip, playerCount, true)) < 21 && !doubled) {
                            setMessage(0, new StringBuffer().append(stringAt(2228350)).append("|").append(playerTotal)
                                    .append(".").append(stringAt(2228351)).toString(), -1);
                        }
                        hudDirty = true;
                        animDelay = 150;
                        // Waits in state 3 for the new card to turn, then returns to state 12 with
                        // previousState 3.
                        state = 3;
                        nextState = 12;
                        return;
                    }
                    break;
                case 3:
                    setMessage(0, stringAt(2228347), -1);
                    drawFlags = 53;
                    delay = 2000;
                    animDelay = 150;
                    // Standing turns the dealer's hole card and goes to the dealer's draws (13)
                    // after the wait.
                    dealerFlipTarget[0] = 1;
                    revealPending = true;
                    hudDirty = true;
                    state = 3;
                    nextState = 13;
                    break;
                default:
                    break;
            }
            return;
        }
        if (!repaintNeeded) {
            drawFlags &= ~1;
        }
    }

    /**
     * Dealer's draw step, run once the wait delay has expired. Each card it draws goes through
     * state 3, which loads pendingDelay 1000 as the next delay and then returns here.
     */
    private void hitPlayer() {
        if (delay > 0) {
            return;
        }
        clearMessages();
        // Dealer draws below 17
        if ((dealerTotal = sumHand(dealerCards, dealerFlip, dealerCount, true)) < 17) {
            dealerCards[dealerCount] = drawCard();
            dealerFlipTarget[dealerCount] = 1;
            dealerCount++;
            updateAceValue();
            animDelay = 150;
            pendingDelay = 1000;
            state = 3;
            nextState = 13;
            return;
        }
        // Dealer bust means a player win; a dealer total of 17 to 21 goes on to the showdown in
        // state 14.
        if (dealerTotal > 21) {
            repaintNeeded = true;
            showLevelResult(2228343, -1);
            return;
        }
        state = 14;
    }

    /**
     * Compares the final totals with face-up cards only; by now the hole card has been turned. A
     * higher player total wins, a lower one loses and a tie refunds the stake.
     */
    private void showdown() {
        dealerTotal = sumHand(dealerCards, dealerFlip, dealerCount, false);
        if ((playerTotal = sumHand(playerCards, playerFlip, playerCount, false)) > dealerTotal) {
            showLevelResult(2228349, -1);
        } else if (playerTotal < dealerTotal) {
            promptMessage(2228348, -1);
        } else {
            drawFlags = 53;
            money += bet;
            bet = 0;
            setMessage(0, stringAt(2228346), -1);
            resultDelay = 1000;
            // beginSettle below replaces this delay with 1000 and sets state 7.
            delay = 10000;
            state = 7;
            resultSprite.setOffset(64, 60);
            resultSprite.setPendingSeq(4);
            resultSprite.looping = false;
            beginSettle();
        }
        lastDrawFlags = 0;
        repaintNeeded = true;
    }

    /**
     * Wait step. Nothing happens while delay runs; then it clears messages once and switches to
     * nextState only after every dealt card's flip value equals its target.
     */
    private void advanceWhenSettled() {
        if (delay > 0) {
            revealPending = true;
            return;
        }
        if (revealPending) {
            clearMessages();
            repaintNeeded = true;
            revealPending = false;
            hudDirty = true;
        }
        // Forces the change-guarded layers to repaint while cards are turning.
        lastDrawFlags = 0;
        // Wait until every card has finished turning
        for (int index = 0; index < playerCount; index++) {
            if (playerFlip[index] != playerFlipTarget[index]) {
                return;
            }
        }
        for (int index = 0; index < dealerCount; index++) {
            if (dealerFlip[index] != dealerFlipTarget[index]) {
                return;
            }
        }
        previousState = state;
        state = nextState;
        // The staged delay is used once and then zeroed so that a later wait does not pick it up.
        delay = pendingDelay;
        hudDirty = true;
        pendingDelay = 0;
    }

    /**
     * Enters settlement (state 7) with a 1000 delay; the result animation starts in updateTable.
     */
    private static void beginSettle() {
        delay = 1000;
        resultStarted = false;
        state = 7;
    }

    private void updateTable() {
        // Starts the result sound and sprite once, on any new key press or when the delay runs
        // out.
        if (!resultStarted && ((currentKeys & ~previousKeys) != 0 || delay <= 0)) {
            playEffect(resultSound, true);
            repaintNeeded = true;
            clearMessages();
            resultSprite.reset();
            resultDelay = 0;
            delay = 2000;
            resultStarted = true;
        }
        if (resultStarted) {
            resultSprite.register(false);
        }
        resultFinished = resultSprite.isFinished();
        if (previousState == 3) {
            previousState = state;
            delay = 2000;
        }
        // When the animation is done, a continue prompt is shown; a key or the end of the delay
        // then closes the round.
        if (resultFinished && resultDelay <= 0) {
            setMessage(2, stringAt(2228339), 130);
        }
        if (((currentKeys & ~previousKeys) != 0 || delay == 0) && resultFinished && resultDelay <= 0) {
            clearMessages();
            // Key state is wiped so that the key that closed the round does not also act in the
            // next state.
            keyRepeatTimer = keyRepeatDelay;
            currentKeys = 0;
            previousKeys = 0;
            lastKeyCode = 0;
            // Progress check. With 5 steps in the level, remainingSteps 5, moneyStep 100 and money
            // 520, (520 - 300) / 100 = 2 exceeds 5 - 5 = 0, so targetSteps becomes 5 - 2 = 3 and
            // state 5 animates the change.
            if (playMode == 0 && (money - 300) / moneyStep > levelData[levelIndex][13] - remainingSteps
                    && remainingSteps > 0) {
                targetSteps = (byte) (levelData[levelIndex][13] - (money - 300) / moneyStep);
                previousSteps = remainingSteps;
                delay = 900;
                stepAnimation = 0;
                if (targetSteps < 0) {
                    targetSteps = 0;
                }
                repaintNeeded = true;
                tableFlag = false;
                playEffect(4, true);
                levelFlag = false;
                drawFlags = 1;
                state = 5;
                nextState = 8;
                return;
            }
            saveGame();
            // With less than $10, the smallest bet cannot be placed, so the round ends through
            // setState(3, 14) instead of state 8.
            if (money < 10) {
                sendCancelPacket();
                setState(3, 14);
                return;
            }
            state = 8;
        }
    }

    private void applyBalanceChange() {
        toggleHandIndex();
        toggleHandIndex();
        // A confirm-type key jumps remainingSteps straight to targetSteps.
        if ((currentKeys & ~previousKeys & 0x408040) != 0) {
            if (remainingSteps != targetSteps) {
                repaintNeeded = true;
            }
            stepAnimation = 0;
            remainingSteps = targetSteps;
            keyRepeatTimer = keyRepeatDelay;
            currentKeys = 0;
            previousKeys = 0;
            lastKeyCode = 0;
            // Reaching zero remaining steps completes the level: progress is updated and the game
            // leaves through setState(3, 16). Otherwise it saves and adopts nextState.
            if (remainingSteps == 0) {
                playEffect(3, true);
                sendCancelPacket();
                updateStageProgress();
                drawFlags = 1;
                lastDrawFlags = 0;
                setState(3, 16);
                return;
            }
            saveGame();
            state = nextState;
        }
    }

    /**
     * Paints the bet entries only when the flags or selection changed. The $25 and $50 entries
     * appear under the same money thresholds that set maxBetChoice.
     */
    private void drawBetMenu() {
        if (lastDrawFlags != drawFlags || drawnSelection != selection) {
            if (selection < 1 || selection > 3) {
                selection = 1;
            }
            drawMenuItem(3, 3, "$10", selection == 1);
            if (tableMode == 1) {
                if (money >= 25) {
                    drawMenuItem(4, 4, "$25", selection == 2);
                }
                if (money >= 50) {
                    drawMenuItem(5, 5, "$50", selection == 3);
                }
            } else if (tableMode == 2) {
                if (money >= 25) {
                    drawMenuItem(4, 4, "$25", selection == 2);
                }
                if (money >= 50) {
                    drawMenuItem(5, 5, "$50", selection == 3);
                }
            }
            drawnSelection = selection;
        }
    }

    private void drawHud2() {
        if (!hudVisible) {
            return;
        }
        String target = "---";
        // Next goal: 300 + (steps in level - remaining + 1) * moneyStep. With 5 steps, 3 remaining
        // and step 100 that is 300 + 3 * 100 = 600. "---" is shown when no steps remain.
        if (remainingSteps > 0) {
            target = String.valueOf(300 + (levelData[levelIndex][13] - remainingSteps + 1) * moneyStep);
        }
        String moneyText = new StringBuffer().append(stringAt(2228280)).append(":    $").append(money).toString();
        String betText = new StringBuffer().append(stringAt(2228282)).append(":    $").append(bet).toString();
        String targetValue = String.valueOf(target);
        String targetLabel = new StringBuffer().append(stringAt(2228262)).append(":").toString();
        setSpacing(0, 1, 8);
        measureText(moneyText);
        int labelWidth = measureText(targetLabel);
        int valueWidth = measureText(targetValue);
        measureText(betText);
        setClipMargins(10, 10);
        drawText(moneyText, 2, 0, 0);
        drawText(betText, 2, 11, 0);
        drawText(targetLabel, 128 - labelWidth - 2 - 1, 0, 0);
        drawText(new StringBuffer().append("$").append(target).toString(),
                128 - valueWidth - measureText("$") - 2 - 1, 11, 0);
        // Restores the full 128x160 clip that setClipMargins narrowed.
        graphics.setClip(0, 0, 128, 160);
        resetSpacing();
    }

    /**
     * While delay runs, it plays the shuffle animation and its sound once. After that it deals one
     * card each time dealTimer expires, and it leaves for nextState when the first two cards of
     * each hand match their flip targets.
     */
    private void updateShuffle() {
        lastDrawFlags = 0;
        if (delay == 0) {
            finishFrame();
            clearMessages();
            // dealTimer is 300 right after a reset or a dealt card, which triggers a repaint.
            if (dealTimer == 300) {
                repaintNeeded = true;
            }
            if (dealTimer <= 0) {
                // Deal two cards each, alternating player and dealer
                if (dealtCount < 4) {
                    // Even counts go to the player and odd counts to the dealer, at slot count >>
                    // 1: 0 gives player[0], 1 dealer[0], 2 player[1], 3 dealer[1]. The count is
                    // raised before the store so the new card is inside the counted hand.
                    if ((dealtCount & 1) == 0) {
                        playerCount++;
                        if (demoMode == 1) {
                            if (dealtCount >> 1 == 0) {
                                playerCards[dealtCount >> 1] = 4;
                            } else if (dealtCount >> 1 == 1) {
                                playerCards[dealtCount >> 1] = 5;
                            }
                        } else {
                            playerCards[dealtCount >> 1] = drawCard();
                        }
                    } else {
                        dealerCount++;
                        if (demoMode == 1) {
                            if ((dealtCount - 1) >> 1 == 0) {
                                dealerCards[(dealtCount - 1) >> 1] = 2;
                            } else if ((dealtCount - 1) >> 1 == 1) {
                                dealerCards[(dealtCount - 1) >> 1] = 3;
                            }
                        } else {
                            dealerCards[(dealtCount - 1) >> 1] = drawCard();
                        }
                    }
                    dealtCount++;
                    dealTimer = 300;
                    lastDrawFlags = 0;
                }
            } else {
                dealTimer -= frameTime;
            }
            if (revealPending) {
                repaintNeeded = true;
                revealPending = false;
            }
            // Only the opening two slots per hand are checked; the dealer's first target is 0, so
            // it settles face down.
            for (int index = 0; index < 2; index++) {
                if (playerFlip[index] != playerFlipTarget[index]) {
                    return;
                }
            }
            for (int index = 0; index < 2; index++) {
                if (dealerFlip[index] != dealerFlipTarget[index]) {
                    return;
                }
            }
            previousState = state;
            state = nextState;
            return;
        }
        shuffleSprite.register(false);
        if (!shuffleSoundPlayed) {
            playEffect(1, true);
            shuffleSoundPlayed = true;
        }
    }

    /**
     * Totals a hand, counting only face-up cards (flip 1) unless countHidden is set. For example,
     * ace, ace, 9 gives 9, then 9 + 11 + 1 = 21, while ace, 5, 7 gives 12 and 12 + 11 busts, so
     * the result is 13.
     */
    private int sumHand(int[] cards, int[] flip, int count, boolean countHidden) {
        int aces = 0;
        int total = 0;
        for (int index = 0; index < count; index++) {
            if (flip[index] == 1 || countHidden) {
                int rank;
                // Rank 12 is an ace; ranks below 8 are the pip cards 2 to 9
                if ((rank = cardRank(cards[index])) == 12) {
                    aces++;
                } else if (rank < 8) {
                    total += rank + 2;
                } else {
                    total += 10;
                }
            }
        }
        // At most one ace counts as 11, and only if that does not bust the hand
        if (aces > 0) {
            if (total + 11 > 21) {
                total += aces;
            } else if (total + 11 + (aces - 1) > 21) {
                total += aces;
            } else {
                total += 11 + (aces - 1);
            }
        }
        return total;
    }

    /**
     * Settles a loss. The stake already left money when the bet was confirmed, so zeroing bet
     * forfeits it. Result sound 5 and sprite sequence 2 are staged for updateTable, and
     * beginSettle enters state 7.
     */
    private void promptMessage(int messageId, int messageY) {
        drawFlags = 53;
        clearMessages();
        if (messageId != -1) {
            setMessage(0, stringAt(messageId), -1);
        }
        bet = 0;
        resultSound = 5;
        resultSprite.setOffset(64, 60);
        resultSprite.setPendingSeq(2);
        resultSprite.looping = false;
        beginSettle();
    }
}
