/*
 * A Nokia full-screen game canvas that runs a card round: stakes drawn from two money pools, hands
 * scored on a wild-card ranking, and payouts and loans settled. Nearly all state is static and
 * shared. Most methods advance a small state machine: they set nextState and followState and load
 * timer, and tickGame later moves gameMode2 forward once its wait condition holds. Money flows
 * from tryAddPoints (placing stakes into bet2), through scoreHand (table payout) or settleBet
 * (win, loss or split). Both settlement paths write score and pending, and settleBet then repays
 * loans and rebalances against the pool limits.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class BlackjackCanvas extends FullCanvas implements Runnable {
    private static byte[] stringData;
    /**
     * Comparing keyState with prevKeys as keyState & ~prevKeys yields only the keys newly pressed
     * since the last frame.
     */
    private static int prevKeys;
    private static int keyState;
    private static int elapsedTicks;
    private static int baseTime;
    private static int holdFrames;

    private static int[] amounts = new int[16];
    private static Image[] backBuf = {null, null, null, null};

    private static int fontMode = -1;

    private static int tick = 0;
    private static int animTick2 = 0;

    private static Random random;

    private static boolean levelChanged;
    private static boolean dealtFlag;

    private static byte nextState;
    private static byte followState;
    private static byte gameMode2;
    private static byte earlierScreen = -1;

    private static int dirtyFlags;

    private static int drawnMenu;
    private static int betStep;

    private static int timer;

    private static int savedTimeout;
    private static int countdown;

    private static byte bidUnit;

    private static boolean betLocked;
    private static boolean betSettled;
    private static boolean dirty;

    /**
     * Total stake for the current hand, summed from both pools; tryAddPoints adds to it and
     * scoreHand clears it after paying.
     */
    private static int bet2;
    private static int lastBet;

    private static byte animMode;
    private static int savedScore;
    private static int savedPending;
    private static int animValue;

    private static byte currentLevel;
    private static byte handMin;
    private static byte handMax;

    /**
     * Second money pool, whose upper limit is 100 + aceCount * 50 + limitBonus; with aceCount 1
     * and limitBonus 0 the limit is 150.
     */
    private static int pending;
    private static int aceCount;

    /**
     * Part of bet2 taken from pending; bet holds the part taken from score.
     */
    private static int bankTotal;
    private static int girlHandValue;

    private static int bonusCount;
    private static boolean[] lockedA = new boolean[5];

    private static byte pendingAction;

    private static boolean busted;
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

    private static byte cardCount;
    private static int rowSpacing;
    private static boolean animating;
    private static AnimatedSprite soundPlayer;
    private static AnimatedSprite board;
    private static int actionDelay;
    private static String[] labelBuffer = new String[3];
    private static boolean needsRedraw2;
    private static String[] bottomLabels = new String[3];
    private static byte labelState;
    private static int[][] levelData;
    private static int gameMode;
    private static int level;
    private static byte difficulty;
    private static int cursor = -1;
    private static int limitBonus;
    private static boolean dirty2;
    private static byte minRank;
    private static byte maxRank;
    /**
     * Count per rank, 0 to 12; index 0 counts the wild cards that scoreHand uses to fill
     * straights, flushes and groups.
     */
    private static byte[] rankCounts = new byte[13];
    private static byte[] suitCounts = new byte[4];
    private static boolean endingSent = false;
    private static int actionTimer;
    /**
     * Up to five card ids filled by dealCards, with deckCount giving how many are in use.
     */
    private static int[] labelIds = new int[5];
    private static int deckCount;
    private static int idleTicks;

    private int cursorRow = 0;
    private int cursorCol = 0;

    private int alpha = 128;

    /**
     * Multipliers for scoreHand: row is the hand's payout row minus one, column is the position of
     * bet2 within betSizes.
     */
    private int[][] payoutTable2 = { { 100, 150, 175 }, { 75, 90, 105 }, { 20, 21, 22 }, { 9, 10, 11 }, { 6, 7, 8 }, { 5, 6, 7 }, { 4, 5, 6 }, { 3, 4, 5 }, { 2, 3, 4 }, { 2, 2, 2 },
            { 1, 1, 1 } };

    /**
     * Stakes that select a payoutTable2 column; any other stake falls back to column 0.
     */
    private int[] betSizes = { 10, 25, 50 };

    private static byte dealerCount;
    private static boolean blackjack;
    private static boolean roundFinished;

    private int cheatMode = 0;
    private int bufferState = 0;

    private static boolean active;
    private Image logoImage = null;
    private int scrollY = 0;

    private static int frameDelta;
    private static boolean showHud;
    private boolean firstRun = false;

    /**
     * Resets state, marks the whole screen for redraw and moves the state machine on through
     * setState(2, 5).
     */
    private void initGame() {
        clearState();
        clearState();
        dirtyFlags = 1;
        needsRedraw2 = true;
        levelChanged = true;
        setState(2, 5);
    }

    /**
     * Handles input on an overlay screen: two keys step currentLevel down or up within its bounds,
     * and a third key either advances to the next level or returns to the screen that was active
     * before. Keys count only on the frame they are first pressed.
     */
    private void handleInput3() {
        dirtyFlags |= 4096;
        // A timer of -10 is treated as a request to show the overlay for 3000 timer units.
        if (timer == -10) {
            timer = 3000;
        }
        if ((keyState & ~prevKeys & 4194368) != 0 && active) {
            // Below handMin the level cannot drop. If it is still above 0, a message is shown for
            // 3000 units instead.
            if (currentLevel > handMin) {
                currentLevel--;
                drawnMenu = 0;
                // Resetting the key and timing state makes the key that was just handled start
                // over as a fresh press.
                elapsedTicks = baseTime;
                keyState = 0;
                prevKeys = 0;
                holdFrames = 0;
                clearMessages();
                return;
            }
            if (currentLevel > 0) {
                timer = 3000;
                setMessage(0, stringAt(2228249), -1);
            }
            return;
        } else if ((keyState & ~prevKeys & 4) != 0 && active) {
            clearMessages();
            if (++currentLevel > (byte) levelData[level][13]) {
                currentLevel =  (byte) levelData[level][13] ;
            }
        }
        // Once the message timer has run out, the first frame in which the screen is active clears
        // the message and forces a menu redraw.
        if (active && labelBuffer[0] != null && timer == 0) {
            clearMessages();
            drawnMenu = 0;
            return;
        }
        if ((keyState & ~prevKeys & 65536) != 0) {
            processKeys(true);
            if (active) {
                clearState();
                releaseLevels();
                nextLevel();
                dirtyFlags = 0;
                needsRedraw2 = false;
                return;
            }
            // Restores the dirty mask and cursor that were saved when this overlay opened.
            dirtyFlags = betStep;
            cursorRow = cursorCol;
            if (dealtFlag) {
                nextState = 2;
                dealtFlag = false;
                needsRedraw2 = false;
                dirtyFlags = 0;
                return;
            }
            // Returns to the earlier screen: the stored gameMode2 becomes the next state, and
            // earlierScreen becomes gameMode2.
            nextState = gameMode2;
            gameMode2 = earlierScreen;
            dirty2 = true;
            if (gameMode == 0) {
                timer = savedTimeout;
                return;
            }
        } else {
            processKeys(true);
        }
    }

    /**
     * Starts a round whose result is fixed by mode. Mode 2 sets currentValue 1 and girlHandValue
     * 0, so settleBet(true) takes its player-wins shortcut. Any other mode sets the reverse and
     * takes the dealer-wins shortcut.
     */
    private void startRound(int mode) {
        clearMessages();
        bottomLabels[0] = "";
        bottomLabels[1] = "";
        bottomLabels[2] = "";
        labelState = 0;
        tick = 0;
        if (mode == 2) {
            setMessage(0, stringAt(2228313), -1);
            bottomLabels[0] = stringAt(2228336) + " "
                    + stringAt(2228337);
            girlHandValue = 0;
            currentValue = 1;
            lastKeys = 1;
            dealerWins = 0;
        } else {
            setMessage(0, stringAt(2228327), -1);
            bottomLabels[1] = "";
            bottomLabels[2] = "";
            String label = stringAt(2228338);
            bottomLabels[0] = label;
            lastKeys = 0;
            dealerWins = 1;
            girlHandValue = 1;
            currentValue = 0;
        }
        nextState = 15;
        settleBet(true);
        resetSlots(3, true);
        labelState = 3;
        timer = 1000;
        endingSent = false;
        dirty = true;
        dirtyFlags = 65;
    }

    /**
     * Settles the current stake bet2. It first snapshots the bet and both pools. The winner comes
     * either from the forced values set by startRound or from evaluateHand. The stake is then paid
     * out, outstanding loans are repaid, and under difficulty 0 pending is rebalanced against
     * handMax.
     */
    private void settleBet(boolean settle) {
        dirty = true;
        lastBet = bet2;
        savedScore = score;
        savedPending = pending;
        busted = false;
        int tie = 0;
        int playerWon = 0;
        int dealerWon = 0;
        // The shortcuts apply only when settle is true and the pair (girlHandValue, currentValue)
        // is exactly (0,1) or (1,0); any other pair is decided by evaluateHand.
        if (settle && girlHandValue == 0 && currentValue == 1) {
            playerWon = 1;
        } else if (settle && girlHandValue == 1 && currentValue == 0) {
            dealerWon = 1;
        } else {
            evaluateHand(3, false);
            lastKeys = evaluateHand(1, true);
            dealerWins = evaluateHand(2, true);
            // When evaluateHand scores both sides equal, the larger of currentValue and
            // girlHandValue breaks the tie. Only a full match counts as a tie.
            if (lastKeys == dealerWins) {
                if (currentValue == girlHandValue) {
                    tie = 1;
                } else if (currentValue > girlHandValue) {
                    lastKeys++;
                } else if (currentValue < girlHandValue) {
                    dealerWins++;
                }
            }
            if (tie == 0) {
                if (lastKeys > dealerWins) {
                    playerWon = 1;
                    if (lastKeys < 1000000) {
                    }
                } else if (lastKeys < dealerWins) {
                    dealerWon = 1;
                }
                timer = 2000;
                actionTimer = 2000;
            }
        }
        // A player win returns the whole stake to score. A dealer win moves it to pending. A tie
        // splits it with integer division, so a stake of 25 returns 12 to each pool.
        if (playerWon != 0 && tie == 0) {
            board.setOffset(64, 60);
            board.setPendingSeq(0);
            AnimatedSprite sprite = board;
            boolean loop = false;
            AnimatedSprite alias = sprite;
            sprite.looping = loop;
            cursor = 6;
            bankTotal = 0;
            bet = 0;
            score += bet2;
            animMode = 1;
            followState = 6;
        } else if (dealerWon != 0 && tie == 0) {
            bankTotal = 0;
            bet = 0;
            board.setOffset(64, 60);
            board.setPendingSeq(2);
            AnimatedSprite sprite = board;
            boolean loop = false;
            AnimatedSprite alias = sprite;
            sprite.looping = loop;
            cursor = 5;
            pending += bet2;
            animMode = 2;
            followState = 7;
        } else if (tie != 0) {
            bankTotal = 0;
            bet = 0;
            board.setOffset(64, 60);
            board.setPendingSeq(4);
            AnimatedSprite sprite = board;
            boolean loop = false;
            AnimatedSprite alias = sprite;
            sprite.looping = loop;
            pending += bet2 / 2;
            score += bet2 / 2;
            animMode = 3;
            followState = 7;
        }
        // Repayment and rebalancing run only when a pool is at or past a limit, or when
        // tryAddPoints has recorded a loan in pendingAction.
        if (score <= 0 || pending <= 0 || score > 300 || pending > 100 + aceCount * 50
                + limitBonus || pendingAction != 0) {
            if ((pendingAction & 2) != 0) {
                // Each loan is repaid in reverse order, using the same formula tryAddPoints used.
                // With aceCount 0 and limitBonus 0, two loans of 150 and 200 are repaid as 200 and
                // then 150.
                while (bonusCount > 0) {
                    pending -= 100 + (aceCount + bonusCount) * 50
                            + limitBonus;
                    bonusCount--;
                }
            }
            if ((pendingAction & 1) != 0) {
                // Each score refill of 300 granted by tryAddPoints is taken back.
                while (bankruptcies > 0) {
                    score -= 300;
                    bankruptcies--;
                }
            }
            pendingAction = 0;
            if (score <= 0) {
                busted = true;
            }
            if (difficulty == 0) {
                // Negative pending is covered by lowering handMax and raising aceCount, each step
                // adding the new limit. For example, with pending -20 and aceCount 0, handMax
                // drops by one, aceCount becomes 1 and pending becomes 130. The loop stops when
                // handMax reaches 0.
                while (pending < 0) {
                    if (handMax <= 0) {
                        break;
                    }
                    handMax--;
                    busted = true;
                    needsRedraw2 = true;
                    if (handMax <= 0) {
                        break;
                    }
                    aceCount++;
                    pending += 100 + aceCount * 50 + limitBonus;
                }
                // The reverse step: a surplus above the limit raises handMax and subtracts the
                // limit computed before aceCount drops. With aceCount 1 and pending 170, pending
                // becomes 20 and aceCount becomes 0.
                while (pending > 100 + aceCount * 50 + limitBonus
                        && handMax < levelData[level][13]) {
                    handMax++;
                    pending -= 100 + aceCount * 50 + limitBonus;
                    aceCount--;
                    if (currentLevel < levelData[level][13]) {
                        busted = true;
                        needsRedraw2 = true;
                    }
                }
            }
        }
        if (!settle) {
            int msgId;
            if ((animMode & 2) != 0) {
                // animMode values 2 and 3 (dealer win or tie) have bit 2 set and choose one of 17
                // consecutive text ids. A player win chooses one of 10.
                msgId = 2359334 + Math.abs(random.nextInt()) % 17;
            } else {
                msgId = 2359352 + Math.abs(random.nextInt()) % 10;
            }
            String text = stringAt(msgId);
            bottomLabels[0] = "";
            bottomLabels[1] = "";
            bottomLabels[2] = "";
            labelState = 0;
            tick = 0;
            bottomLabels[0] = text;
            System.out.println(text);
        }
    }

    /**
     * Moves amount from a pool into bet2: kind 1 draws from score and kind 2 from pending. When
     * the pool is too small, a loan is granted instead and false is returned. The stake is not
     * placed, and settleBet later repays the loan.
     */
    private boolean tryAddPoints(int kind, int amount) {
        boolean accepted = true;
        if (kind == 2) {
            if (amount > pending) {
                // Under this condition no further pending loan is given; in gameMode 0 the open
                // bets are settled and a message is shown.
                if (difficulty != 1 && bonusCount > 0 && currentLevel - bonusCount <= 0) {
                    if (gameMode == 0) {
                        settleBets();
                        setMessage(0, stringAt(2228311), -1);
                    }
                } else {
                    // Sets bit 2 in pendingAction and grants a loan sized by the new bonusCount.
                    // With aceCount 0 and limitBonus 0, the first loan is 150 and the second is
                    // 200.
                    pendingAction |= 2;
                    bonusCount++;
                    pending += 100 + (aceCount + bonusCount) * 50 + limitBonus;
                    setMessage(0, stringAt(2228314) + "$" + (100 + (aceCount + bonusCount) * 50 + limitBonus) + ".", -1);
                    accepted = false;
                }
            } else {
                bet2 += amount;
                bankTotal += amount;
                pending -= amount;
            }
        }
        if (kind == 1) {
            if (amount > score) {
                // Sets bit 1 in pendingAction, counts a bankruptcy and refills score by a fixed
                // 300.
                pendingAction |= 1;
                bankruptcies++;
                score += 300;
                setMessage(0, stringAt(2228328), -1);
                accepted = false;
            } else {
                bet2 += amount;
                bet += amount;
                score -= amount;
            }
        }
        // The first accepted stake of a hand sets drawnMenu to 0 so that it differs from
        // dirtyFlags, which makes drawHud redraw.
        if (!betSettled && accepted) {
            drawnMenu = 0;
            betSettled = true;
        }
        if (!accepted) {
            needsRedraw2 = true;
        }
        return accepted;
    }

    /**
     * Index 0 maps to the same text id scoreHand uses for value 0, and index 1 to the id for
     * 8500000 and 9000000. Indices 2 to 9 map to the ids for 8000000 down to 1000000, and any
     * other index yields "".
     */
    private static String getLabel(int index) {
        switch (index) {
        case 0:
            return stringAt(2228304);
        case 1:
            return stringAt(2228293);
        case 2:
            return stringAt(2228296);
        case 3:
            return stringAt(2228297);
        case 4:
            return stringAt(2228298);
        case 5:
            return stringAt(2228299);
        case 6:
            return stringAt(2228300);
        case 7:
            return stringAt(2228301);
        case 8:
            return stringAt(2228302);
        case 9:
            return stringAt(2228303);
        default:
            return "";
        }
    }

    /**
     * Draws the lower HUD. The full button row and level rows are redrawn only when drawnMenu
     * differs from dirtyFlags or needsRedraw2 is set. Otherwise only the menu item is refreshed,
     * highlighted when cardCount is 6.
     */
    private void drawHud() {
        if (cardCount != 6 && gameMode != 0) {
            drawCardRow();
        }
        if (drawnMenu == dirtyFlags && !needsRedraw2) {
            if (!betLocked && gameMode != 0) {
                drawMenuItem(8, 4, stringAt(2228279), cardCount == 6);
            }
        } else {
            if ((drawnMenu != dirtyFlags || needsRedraw2) && showHud) {
                if (gameMode == 2) {
                    // Centers the row horizontally within 128 pixels, and vertically within a
                    // 17-pixel band starting at y 100, or at y 93 outside gameMode 2.
                    drawButtonRow(21, (128 - getButtonWidth(21)) / 2,
                            100 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
                } else {
                    drawButtonRow(21, -10, 93 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
                }
            }
            if (gameMode == 2) {
                drawLevelRows(playerCards, handValues, dealerCards, 100, 5, null);
            } else {
                drawLevelRows(playerCards, handValues, dealerCards, 93, 2, null);
            }
            if (!betLocked && gameMode != 0) {
                drawMenuItem(8, 4, stringAt(2228279), cardCount == 6);
                return;
            }
        }
    }

    /**
     * Steps a short alternation between handMin and handMax, one step each time timer reaches 0.
     * Each step other than the step at animMode 6 reloads timer with 450. The step at animMode 6
     * leaves currentLevel at handMax, and animMode then reaches 7, which stops further steps.
     */
    private static void toggleHandIndex() {
        if (timer == 0 && animMode != 7) {
            if (currentLevel == handMax) {
                currentLevel = handMin;
            } else {
                currentLevel = handMax;
            }
            if (animMode == 6) {
                currentLevel = handMax;
            } else {
                timer = 450;
            }
            animMode++;
            needsRedraw2 = true;
        }
    }

    private void drawCardRow() {
        if (gameMode == 2) {
            // The x position reduces to 19 * cardCount + 7, so cardCount 1 gives 26 and cardCount
            // 5 gives 102. The y position is 7 pixels lower in gameMode 2, matching the row
            // offsets in drawHud.
            setDialogPosition(19 * cardCount - 6 + 20 - 7, 108, false);
        }  else {
            setDialogPosition(19 * cardCount - 6 + 20 - 7, 101, false);
        }
    }

    private static void clearFlags() {
        for (int slot = 0; slot < 5; slot++) {
            doneFlags[slot] = false;
            lockedA[slot] = false;
        }
    }

    /**
     * Enters state 16 and sets its wait. Phase 1 waits 2200 units, or only 100 once deckCount is
     * 5, and phase 2 waits 4000. Any other phase keeps the current timer.
     */
    private void setPhase(int phase) {
        nextState = 16;
        dirty2 = true;
        if (phase == 1) {
            timer = 2200;
            if (deckCount == 5) {
                timer = 100;
            }
        } else if (phase == 2) {
            timer = 4000;
        }
        alpha = 148;
    }

    /**
     * The first call deals three cards and each later call adds one. A nonzero cheatMode uses
     * fixed card ids instead of drawCard.
     */
    private void dealCards() {
        if (deckCount == 0) {
            deckCount = 3;
            if (cheatMode == 0) {
                for (int slot = 0; slot < deckCount; slot++) {
                    labelIds[slot] = drawCard();
                }
            } else {
                labelIds[0] = 2;
                labelIds[1] = 24;
                labelIds[2] = 4;
            }
            firstRun = false;
        } else {
            // Calls made while deckCount is 1 or 2 do nothing.
            if (deckCount < 3) {
                return;
            }
            deckCount++;
            if (cheatMode == 0) {
                labelIds[deckCount - 1] = drawCard();
            } else if (deckCount == 5) {
                labelIds[deckCount - 1] = 6;
            } else {
                labelIds[deckCount - 1] = 26;
            }
        }
        // Bit 1 of dirtyFlags requests a redraw, and idleTicks restarts from 0.
        dirtyFlags |= 1;
        idleTicks = 0;
    }

    /**
     * Prepares a new hand. It clears messages and slots, rebuilds the deck and resets the betting
     * flags. It then queues state 4 followed by state 11, which tickGame starts once timer is 0.
     */
    private void resetGame() {
        disableHighlight();
        rowSpacing = 7;
        clearMessages();
        resetSlots(3, true);
        handMax = currentLevel;
        dealerCount = 0;
        currentValue = 0;
        // Sets the target values that tickGame compares against handValues before it lets the
        // state advance.
        for (int k = 0; k < 5; k++) {
            dealerCards[k] = 1;
        }
        initDeck();
        dirtyFlags = 21;
        drawnMenu = 0;
        actionDelay = 150;
        countdown = 200;
        bidUnit = 0;
        nextState = 4;
        followState = 11;
        cardCount = 1;
        timer = 0;
        betSettled = false;
        blackjack = false;
        roundFinished = false;
        betLocked = false;
    }

    /**
     * Runs while timer is 0: it deals up to five player cards, one each time countdown drains from
     * 200 by frameDelta. It moves to the queued states only when all five handValues entries equal
     * dealerCards.
     */
    private void tickGame() {
        drawnMenu = 0;
        if (timer == 0) {
            clearState();
            clearMessages();
            // A countdown of exactly 200 means a card was just dealt, or the hand was just reset,
            // so the hand is redrawn.
            if (countdown == 200) {
                needsRedraw2 = true;
            }
            if (countdown <= 0) {
                if (bidUnit < 5) {
                    dealerCount++;
                    playerCards[bidUnit] = drawCard();
                    bidUnit++;
                    countdown = 200;
                    drawnMenu = 0;
                }
            } else {
                countdown -= frameDelta;
            }
            if (animating) {
                needsRedraw2 = true;
                animating = false;
            }
            for (int slot = 0; slot < 5; slot++) {
                if (handValues[slot] != dealerCards[slot]) {
                    return;
                }
            }
            // Shifts the queue: the pending state becomes current, and followState becomes the
            // next one.
            gameMode2 = nextState;
            nextState = followState;
        } else {
            soundPlayer.register(false);
        }
    }

    /**
     * Scores the five playerCards with rank 0 as a wild card. Wilds fill gaps in a straight,
     * complete a flush or enlarge the largest group. The result is a value on a fixed ladder, and
     * for paying hands the stake times a payoutTable2 multiplier is added to score.
     */
    private void scoreHand() {
        betLocked = false;
        int[] cards = playerCards;
        BlackjackCanvas self = this;
        int flush = 0;
        int straight = 1;
        int fiveOfKind = 0;
        int quad = 0;
        int triple = 0;
        int pairs = 0;
        int[] pairRanks = { 0, 0 };
        minRank = 100;
        maxRank = 0;
        for (int r = 0; r < 13; r++) {
            rankCounts[r] = 0;
        }
        for (int s = 0; s < 4; s++) {
            suitCounts[s] = 0;
        }
        // Wilds are counted only in rankCounts[0]; they add to no suit count and do not affect
        // minRank or maxRank.
        for (int slot = 0; slot < 5; slot++) {
            int rank = self.cardRank(cards[slot]);
            int suit = self.cardSuit(cards[slot]);
            rankCounts[rank]++;
            if (rank > 0) {
                suitCounts[suit]++;
                if (rank < minRank) {
                    minRank = (byte) rank;
                }
                if (rank > maxRank) {
                    maxRank = (byte) rank;
                }
            }
        }
        int lastRank = -1;
        byte zeros = rankCounts[0];
        int gapSum = 0;
        // A straight needs every non-wild rank to be a single. Gaps between consecutive singles
        // are summed and must not exceed the wild count. For example, ranks 3, 4, 6 and 7 with one
        // wild leave a gap of 1, which still counts as a straight.
        for (int idx = 1; idx < 13; idx++) {
            switch (rankCounts[idx]) {
            case 1:
                if (lastRank == -1 && straight != 0) {
                    lastRank = idx;
                } else if (idx == lastRank + 1) {
                    lastRank = idx;
                } else if ((gapSum += idx - (lastRank + 1)) > zeros) {
                    straight = 0;
                } else {
                    lastRank = idx;
                }
                break;
            case 2:
                straight = 0;
                pairRanks[pairs] = idx;
                pairs++;
                break;
            case 3:
                straight = 0;
                triple = 1;
                break;
            case 4:
                straight = 0;
                quad = 1;
                break;
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            // A suit is a flush when its count alone, or its count plus the wilds, reaches 5.
            if (suitCounts[idx] == 5 || (suitCounts[idx] + zeros) == 5) {
                flush = 1;
            }
        }
        if (zeros > 0) {
            // Wilds are added to the largest group. For example, two pairs plus one wild give 2 +
            // 1 = 3: a triple is formed, one pair is consumed, and the remaining pair makes a full
            // house.
            int base = 1;
            if (quad != 0) {
                base = 4;
            } else if (triple != 0) {
                base = 3;
            } else if (pairs > 0) {
                base = 2;
            }
            int total;
            switch (total = base + zeros) {
            case 3:
                triple = 1;
                if (pairs > 0) {
                    pairs--;
                }
                break;
            case 4:
                quad = 1;
                break;
            case 5:
                fiveOfKind = 1;
                break;
            }
        }
        // Checked from highest to lowest; a single pair or no combination scores 0.
        currentValue = (straight != 0 && flush != 0 && maxRank == 12 && zeros == 0) ? 9000000
                : (zeros == 4) ? 8750000
                : (straight != 0 && flush != 0 && (maxRank == 12 || minRank == 8)) ? 8500000
                : (fiveOfKind != 0) ? 8250000
                : (straight != 0 && flush != 0) ? 8000000
                : (quad != 0) ? 7000000
                : (triple != 0 && pairs == 1) ? 6000000
                : (flush != 0) ? 5000000
                : (straight != 0) ? 4000000
                : (triple != 0) ? 3000000
                : (pairs == 2) ? 2000000
                : 0;
        if (cheatMode == 1) {
            currentValue = 9000000;
        } else if (cheatMode == 2) {
            currentValue = 0;
        }
        // Maps each paying value to a payout row from 1 (9000000) to 11 (2000000); 0 means no
        // payout.
        int payoutRow = 0;
        switch (currentValue) {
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
        }
        clearMessages();
        if (payoutRow > 0) {
            int betIndex = 0;
            for (int k = 0; k < betSizes.length; k++) {
                if (bet2 == betSizes[k]) {
                    betIndex = k;
                    break;
                }
            }
            // For example, a full house is row 7, whose multipliers are {4, 5, 6}. A stake of 25
            // selects column 1 and pays 5 * 25 = 125.
            int payout = payoutTable2[payoutRow - 1][betIndex]
                    * bet2;
            setMessage(0, stringAt(2228352) + "$" + payout + ".", -2);
            score += payout;
        }
        // The stake is cleared after any payout, so the hand cannot be paid twice.
        bet2 = 0;
        int value = currentValue;
        int one = 1;
        int valueCopy = value;
        String text;
        switch (value) {
        case 0:
            text = stringAt(2228304);
            break;
        case 1000000:
            text = stringAt(2228303);
            break;
        case 2000000:
            text = stringAt(2228302);
            break;
        case 3000000:
            text = stringAt(2228301);
            break;
        case 4000000:
            text = stringAt(2228300);
            break;
        case 5000000:
            text = stringAt(2228299);
            break;
        case 6000000:
            text = stringAt(2228298);
            break;
        case 7000000:
            text = stringAt(2228297);
            break;
        case 8000000:
            text = stringAt(2228296);
            break;
        case 8250000:
            text = stringAt(2228295);
            break;
        case 8500000:
        case 9000000:
            text = stringAt(2228293);
            break;
        case 8750000:
            text = stringAt(2228294);
            break;
        default:
            text = "";
            break;
        }
        setMessage(1, text, 130);
        dirtyFlags = 21;
        needsRedraw2 = true;
        setSlots(1);
        dirty = false;
        // Holds the result on screen: state 13 after 3000 units, with actionTimer set to 500.
        nextState = 13;
        timer = 3000;
        actionTimer = 500;
    }
}
