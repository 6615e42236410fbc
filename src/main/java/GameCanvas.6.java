import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Most game state is held in static fields and shared by all instances. The update methods move
 * between screens by setting difficulty, keeping the one they leave in previousState and the one to enter
 * next in afterState.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
  private static byte[] textData;
  private static int lastKeys;
  private static int keyState;
  private static int lastE;
  private static int queueEnd;
  private static int frameCounter;
  private static int sceneIndex = -1;
  private static byte charSpacing;
  private static byte displayLevel;
  private static int frameTick = 0;
  private static int elapsedTicks = 0;
  private int[] charIndexTable = {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23,
      155, 150, 156, 149, 158, 104, 106, 159, 108, 109};
  private static Random random;
  private static String statusText;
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
  private static int counter;
  private static byte dealStep;
  private static boolean inMenu;
  private static boolean needsRedraw;
  private static boolean bonusArmed;
  private static int lastCursorA;
  private static int cursorB;
  private static byte animFrame2;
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
  private static byte selection;
  private static int betOffset;
  private static boolean animating;
  private static AnimatedSprite background;
  private static String label;
  private static int extraBet;
  private static int columnIndex;
  private static int countdown;
  private static String[] labels = new String[3];
  private static boolean redrawNeeded;
  private static String[] itemLabels = new String[3];
  private static byte itemState;
  private static int[][] levelData;
  private static int retryCount;
  private static int spinCount;
  private static byte bonusFlag;
  private static int actionCode = -1;
  private static int bonusCounter;
  private static boolean layoutDirty2;
  private static byte saveVersion;
  private static byte saveSlot;
  private static byte[] keyState2 = new byte[13];
  private static byte[] joyState = new byte[4];
  private static boolean debugOverlay = false;
  private static int lastEvent;
  private static int[] commonCards = new int[5];
  private static int commonCount;
  private static int actionCount2;
  private int cursorMode = 0;
  private int actionFlags = 0;
  private int dragY = 0;
  private int alpha = 128;
  private int[][] costTable = {{100, 150, 175}, {75, 90, 105}, {20, 21, 22}, {9, 10, 11}, {6, 7, 8}, {5, 6, 7}, {4, 5, 6},
      {3, 4, 5}, {2, 3, 4}, {2, 2, 2}, {1, 1, 1}};
  private int[] damageTable = {10, 25, 50};
  private static byte dealerCount;
  private static boolean bustedPlayer;
  private static boolean bustedDealer;
  private int aiLevel = 0;
  private static boolean holdReleased;
  private int overlayX = 0;
  private static int frameDelta;
  private static boolean showHud;
  private boolean gridEnabled = false;

  /**
   * Handles input on the result screen. A timer of -10 is a marker that starts a fresh 3000 ms
   * wait. Any other value is left to run.
   */
  private void updateResultScreen()
  {
    chipsLeft |= 0x1000;
    if (timer == -10)
    {
      timer = 3000;
    }
    // keys newly pressed this frame
    if ((keyState & ~lastKeys & 0x400040) != 0 && holdReleased)
    {
      // Steps the shown rank down to frameSlot, never below. Clearing keyState, lastKeys and frameCounter
      // stops the same press from being handled again in this frame or by key repeat.
      if (currentTarget > frameSlot)
      {
        currentTarget--;
        bestScore2 = 0;
        lastE = queueEnd;
        keyState = 0;
        lastKeys = 0;
        frameCounter = 0;
        clearMessages();
        return;
      }
      // At frameSlot a further press only shows a notice, and only while the rank is above zero.
      if (currentTarget > 0)
      {
        timer = 3000;
        setMessage(0, resourceString(2097177), -1);
      }
      return;
    }
    if ((keyState & ~lastKeys & 4) != 0 && holdReleased)
    {
      clearMessages();
      // The raise is capped at the opponent's top rank, which is column 13 of its levelData
      // row.
      if (++currentTarget > (byte) levelData[spinCount][13])
      {
        currentTarget = (byte) levelData[spinCount][13];
      }
    }
    if (holdReleased && labels[0] != null && timer == 0)
    {
      clearMessages();
      bestScore2 = 0;
      return;
    }
    // With rank selection active this key starts a new round. Otherwise it restores the chipsLeft mask
    // and scroll offset saved when the screen opened.
    if ((keyState & ~lastKeys & 0x10000) != 0)
    {
      flushEvents(true);
      if (holdReleased)
      {
        stopAllSounds();
        clearBoard();
        startGame2();
        chipsLeft = 0;
        redrawNeeded = false;
        return;
      }
      chipsLeft = coinsB;
      actionFlags = dragY;
      if (autoPlay)
      {
        difficulty = 2;
        autoPlay = false;
        redrawNeeded = false;
        chipsLeft = 0;
        return;
      }
      // Returns to the screen that opened this one and pops the saved state one level.
      difficulty = previousState;
      previousState = lastState;
      layoutDirty2 = true;
      if (retryCount == 0)
      {
        timer = savedTimer;
        return;
      }
    }
    else
    {
      flushEvents(true);
    }
  }

  /**
   * Ends the round at once, with side 2 as the winner when side is 2 and side 1 otherwise. The
   * hand values are set to 0 and 1 before settleRound. Its byFold branch reads them to pick the
   * winner without scoring the hands.
   */
  private void endByFold(int side)
  {
    clearMessages();
    itemLabels[0] = "";
    itemLabels[1] = "";
    itemLabels[2] = "";
    itemState = 0;
    frameTick = 0;
    if (side == 2)
    {
      setMessage(0, resourceString(2097241), -1);
      itemLabels[0] = new StringBuffer().append(resourceString(2097264)).append(" ").append(resourceString(2097265)).toString();
      enemyCount = 0;
      dealerScore = 1;
      bonusCount = 1;
      counterL = 0;
    }
    else
    {
      setMessage(0, resourceString(2097255), -1);
      itemLabels[1] = "";
      itemLabels[2] = "";
      String line = resourceString(2097266);
      itemLabels[0] = line;
      bonusCount = 0;
      counterL = 1;
      enemyCount = 1;
      dealerScore = 0;
    }
    difficulty = 15;
    // settleRound with byFold true leaves itemLabels alone, so the fold message set above is
    // kept.
    settleRound(true);
    clearSlots(3, true);
    itemState = 3;
    timer = 1000;
    debugOverlay = false;
    bonusArmed = true;
    chipsLeft = 65;
  }

  /**
   * Pays out the pot, repays loans, and moves the opponent's rank up or down according to its
   * chips. It records the last pot and chip counts first, so the result screen can show the values
   * from before payout.
   */
  private void settleRound(boolean byFold)
  {
    bonusArmed = true;
    cursorB = lastCursorA;
    targetY = chips;
    moveCounter = bonusAmount;
    debugMode = false;
    int draw = 0;
    int playerWins = 0;
    int opponentWins = 0;
    if (byFold && enemyCount == 0 && dealerScore == 1)
    {
      playerWins = 1;
    }
    else if (byFold && enemyCount == 1 && dealerScore == 0)
    {
      opponentWins = 1;
    }
    else
    {
      evaluateHand(3, false);
      bonusCount = evaluateHand(1, true);
      counterL = evaluateHand(2, true);
      // On equal scores, the hand value decides. Only an exact match on both is a draw.
      if (bonusCount == counterL)
      {
        if (dealerScore == enemyCount)
        {
          draw = 1;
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
      if (draw == 0)
      {
        if (bonusCount > counterL)
        {
          playerWins = 1;
          if (bonusCount < 1000000) {}
        }
        else if (bonusCount < counterL)
        {
          opponentWins = 1;
        }
        timer = 2000;
        lastEvent = 2000;
      }
    }
    if (playerWins != 0 && draw == 0)
    {
      label = resourceString(2097298);
      extraBet = 16711680;
      columnIndex = 16777215;
      actionCode = 6;
      lowCashLimit = 0;
      balance = 0;
      chips += lastCursorA;
      animFrame2 = 1;
      afterState = 6;
    }
    else if (opponentWins != 0 && draw == 0)
    {
      lowCashLimit = 0;
      balance = 0;
      label = resourceString(2097300);
      extraBet = 16711680;
      columnIndex = 16777215;
      actionCode = 5;
      bonusAmount += lastCursorA;
      animFrame2 = 2;
      afterState = 7;
    }
    else if (draw != 0)
    {
      lowCashLimit = 0;
      balance = 0;
      label = resourceString(2097301);
      extraBet = 16711680;
      columnIndex = 16777215;
      // A draw splits the pot by integer division, so an odd pot loses one chip. A pot of 25 gives
      // 12 to each side.
      bonusAmount += lastCursorA / 2;
      chips += lastCursorA / 2;
      animFrame2 = 3;
      afterState = 7;
    }
    // Only runs when a side is out of chips, when a side is over its limit, or when a loan was
    // taken this round.
    if (chips <= 0 || bonusAmount <= 0 || chips > 300 || bonusAmount > 100 + bonusBase * 50 + bonusCounter || lastEvent2 != 0)
    {
      // pay back the loans taken during the round
      if ((lastEvent2 & 2) != 0)
      {
        while (loanCount > 0)
        {
          // Each repayment uses the loan count before it is decremented. That matches the amount
          // placeBet granted after incrementing the count. With bonusBase and bonusCounter at 0, two
          // loans granted 150 then 200, and they are repaid 200 then 150.
          bonusAmount -= 100 + (bonusBase + loanCount) * 50 + bonusCounter;
          loanCount--;
        }
      }
      if ((lastEvent2 & 1) != 0)
      {
        while (debtCounter > 0)
        {
          chips -= 300;
          debtCounter--;
        }
      }
      lastEvent2 = 0;
      if (chips <= 0)
      {
        debugMode = true;
      }
      if (bonusFlag == 0)
      {
        // In bonusFlag 0, each rank lost raises bonusBase and adds back one rank's worth of chips.
        // This repeats until the chips are no longer negative or the rank reaches 0.
        while (bonusAmount < 0)
        {
          if (animSlot <= 0)
          {
            break;
          }
          animSlot--;
          debugMode = true;
          redrawNeeded = true;
          if (animSlot <= 0)
          {
            break;
          }
          bonusBase++;
          bonusAmount += 100 + bonusBase * 50 + bonusCounter;
        }
        // Extra chips above the current limit buy ranks back, up to the opponent's top rank. Each
        // step lowers bonusBase.
        while (bonusAmount > 100 + bonusBase * 50 + bonusCounter && animSlot < levelData[spinCount][13])
        {
          animSlot++;
          bonusAmount -= 100 + bonusBase * 50 + bonusCounter;
          bonusBase--;
          if (currentTarget < levelData[spinCount][13])
          {
            debugMode = true;
            redrawNeeded = true;
          }
        }
      }
    }
    if (!byFold)
    {
      int commentId;
      if ((animFrame2 & 2) != 0)
      {
        // Picks a random comment: one of 17 ids from 2228262 when animFrame2 has bit 2 set,
        // otherwise one of 10 from 2228280.
        commentId = 2228262 + Math.abs(random.nextInt()) % 17;
      }
      else
      {
        commentId = 2228280 + Math.abs(random.nextInt()) % 10;
      }
      String comment = resourceString(commentId);
      itemLabels[0] = "";
      itemLabels[1] = "";
      itemLabels[2] = "";
      itemState = 0;
      frameTick = 0;
      itemLabels[0] = comment;
      System.out.println(comment);
    }
  }

  /**
   * Moves amount from a side's chips into the pot. If the side cannot cover the bet, it takes a
   * loan instead and returns false without betting. The amount is not added to the pot in that
   * case.
   */
  private boolean placeBet(int side, int amount)
  {
    boolean accepted = true;
    if (side == 2)
    {
      if (amount > bonusAmount)
      {
        // Outside bonusFlag 1, an opponent with loans whose shown rank would fall to 0 or below
        // ends the match instead of taking another loan.
        if (bonusFlag != 1 && loanCount > 0 && currentTarget - loanCount <= 0)
        {
          if (retryCount == 0)
          {
            updateBetTotals();
            setMessage(0, resourceString(2097239), -1);
          }
        }
        else
        {
          lastEvent2 |= 2;
          loanCount++;
          // Each new opponent loan is worth 50 more than the last. The first one is 150 +
          // bonusBase * 50 + bonusCounter.
          bonusAmount += 100 + (bonusBase + loanCount) * 50 + bonusCounter;
          setMessage(0, new StringBuffer().append(resourceString(2097242)).append("$").append(100 + (bonusBase + loanCount) * 50 + bonusCounter).append(".")
              .toString(), -1);
          accepted = false;
        }
      }
      else
      {
        lastCursorA += amount;
        lowCashLimit += amount;
        bonusAmount -= amount;
      }
    }
    if (side == 1)
    {
      if (amount > chips)
      {
        lastEvent2 |= 1;
        debtCounter++;
        // Player loans are always a flat 300, matching the 300 repaid per loan in settleRound.
        chips += 300;
        setMessage(0, resourceString(2097256), -1);
        accepted = false;
      }
      else
      {
        lastCursorA += amount;
        balance += amount;
        chips -= amount;
      }
    }
    if (!needsRedraw && accepted)
    {
      bestScore2 = 0;
      needsRedraw = true;
    }
    if (!accepted)
    {
      redrawNeeded = true;
    }
    return accepted;
  }

  private static String handName(int rank)
  {
    switch (rank)
    {
      case 0:
        return resourceString(2097232);
      case 1:
        return resourceString(2097221);
      case 2:
        return resourceString(2097224);
      case 3:
        return resourceString(2097225);
      case 4:
        return resourceString(2097226);
      case 5:
        return resourceString(2097227);
      case 6:
        return resourceString(2097228);
      case 7:
        return resourceString(2097229);
      case 8:
        return resourceString(2097230);
      case 9:
        return resourceString(2097231);
      default:
        return "";
    }
  }

  private void drawTable()
  {
    if (selection != 6 && retryCount != 0)
    {
      drawSelection();
    }
    // Cards and caption are only redrawn when bestScore2 lags chipsLeft or redrawNeeded is set. Otherwise
    // only the hint text is drawn.
    if (bestScore2 == chipsLeft && !redrawNeeded)
    {
      if (!inMenu && retryCount != 0)
      {
        drawTooltip(8, 4, resourceString(2097207), selection == 6);
      }
    }
    else
    {
      if ((bestScore2 != chipsLeft || redrawNeeded) && showHud)
      {
        if (retryCount == 2)
        {
          drawItem(21, (128 - getItemOffset(21)) / 2, 80 + (17 - FrameData.getPartHeight(18, 21)) / 2, -1);
        }
        else
        {
          drawItem(21, -10, 73 + (17 - FrameData.getPartHeight(18, 21)) / 2, 45);
        }
      }
      if (retryCount == 2)
      {
        drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 80, 5, null);
      }
      else
      {
        drawSlots(dealerCards, dealerCards2, dealerCardsExpected, 73, 2, null);
      }
      if (!inMenu && retryCount != 0)
      {
        drawTooltip(8, 4, resourceString(2097207), selection == 6);
        return;
      }
    }
  }

  /**
   * Flips currentTarget between frameSlot and animSlot every 450 ms, using animFrame2 as the step
   * counter. At step 6 it stays on animSlot and sets no new timer. Once animFrame2 reaches 7
   * the flipping stops.
   */
  private static void advanceRankAnimation()
  {
    if (timer == 0 && animFrame2 != 7)
    {
      if (currentTarget == animSlot)
      {
        currentTarget = frameSlot;
      }
      else
      {
        currentTarget = animSlot;
      }
      if (animFrame2 == 6)
      {
        currentTarget = animSlot;
      }
      else
      {
        timer = 450;
      }
      animFrame2++;
      redrawNeeded = true;
    }
  }

  private void drawSelection()
  {
    if (retryCount == 2)
    {
      // Cursor x is 19 * selection + 7, so selection 1 sits at x 26 and each slot is 19 pixels apart.
      setMarker(19 * selection - 6 + 20 - 7, 88, false);
      return;
    }
    setMarker(19 * selection - 6 + 20 - 7, 81, false);
  }

  private static void clearHeld()
  {
    for (int index = 0; index < 5; index++)
    {
      flags[index] = false;
      unlocked[index] = false;
    }
  }

  private void showResult(int kind)
  {
    difficulty = 16;
    layoutDirty2 = true;
    if (kind == 1)
    {
      timer = 2200;
      // With all five extra cards out, the result shows after 100 ms instead of 2200.
      if (commonCount == 5)
      {
        timer = 100;
      }
    }
    else if (kind == 2)
    {
      timer = 4000;
    }
    alpha = 148;
  }

  /**
   * The first call deals three extra cards. Each later call adds one, and only once at least three
   * are out. commonCards holds five entries. A nonzero aiLevel deals fixed card codes instead of
   * random ones.
   */
  private void dealExtraCard()
  {
    if (commonCount == 0)
    {
      commonCount = 3;
      if (aiLevel == 0)
      {
        for (int index = 0; index < commonCount; index++)
        {
          commonCards[index] = dealCard();
        }
      }
      else
      {
        commonCards[0] = 2;
        commonCards[1] = 24;
        commonCards[2] = 4;
      }
      gridEnabled = false;
    }
    else
    {
      if (commonCount < 3)
      {
        return;
      }
      commonCount++;
      if (aiLevel == 0)
      {
        commonCards[commonCount - 1] = dealCard();
      }
      else if (commonCount == 5)
      {
        commonCards[commonCount - 1] = 6;
      }
      else
      {
        commonCards[commonCount - 1] = 26;
      }
    }
    chipsLeft |= 1;
    actionCount2 = 0;
  }

  private void startDeal()
  {
    clearDirty();
    int phase = 7;
    betOffset = 7;
    clearMessages();
    clearSlots(3, true);
    animSlot = currentTarget;
    dealerCount = 0;
    dealerScore = 0;
    for (int index = 0; index < 5; index++)
    {
      // Only the first five frame slots get a target. updateDeal waits for all five to reach it
      // before moving on.
      dealerCardsExpected[index] = 1;
    }
    initDeck();
    chipsLeft = 21;
    bestScore2 = 0;
    countdown = 150;
    counter = 200;
    dealStep = 0;
    difficulty = 4;
    afterState = 11;
    selection = 1;
    timer = 0;
    needsRedraw = false;
    bustedPlayer = false;
    bustedDealer = false;
    inMenu = false;
  }

  /**
   * Deals one card per 200 ms of frameDelta, and only while timer is 0. After five cards it
   * switches to afterState once every card animation has reached its target.
   */
  private void updateDeal()
  {
    bestScore2 = 0;
    if (timer == 0)
    {
      stopAllSounds();
      clearMessages();
      if (counter == 200)
      {
        redrawNeeded = true;
      }
      if (counter <= 0)
      {
        if (dealStep < 5)
        {
          dealerCount++;
          dealerCards[dealStep] = dealCard();
          dealStep++;
          counter = 200;
          bestScore2 = 0;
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
      // wait until every card has finished its animation
      for (int index = 0; index < 5; index++)
      {
        if (dealerCards2[index] != dealerCardsExpected[index])
        {
          return;
        }
      }
      previousState = difficulty;
      difficulty = afterState;
      return;
    }
    background.register(false);
  }

  /**
   * Scores the hand into dealerScore, pays any win from costTable, and empties the pot.
   */
  private void updateSlotResult()
  {
    inMenu = false;
    int[] cards = dealerCards;
    GameCanvas canvas = this;
    int flush = 0;
    int straight = 1;
    int fiveKind = 0;
    int fourKind = 0;
    int threeKind = 0;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    saveVersion = 100;
    saveSlot = 0;
    for (int index = 0; index < 13; index++)
    {
      keyState2[index] = 0;
    }
    for (int index = 0; index < 4; index++)
    {
      joyState[index] = 0;
    }
    for (int index = 0; index < 5; index++)
    {
      int rank = canvas.rankOf(cards[index]);
      int suit = canvas.suitOf(cards[index]);
      keyState2[rank]++;
      // Wild cards are left out of the suit counts and out of the lowest and highest ranks.
      if (rank > 0)
      {
        joyState[suit]++;
        if (rank < saveVersion)
        {
          saveVersion = (byte) rank;
        }
        if (rank > saveSlot)
        {
          saveSlot = (byte) rank;
        }
      }
    }
    int lastRank = -1;
    // cards of rank 0 are wild and fill gaps or matches
    byte wildCount = keyState2[0];
    int gaps = 0;
    for (int rank = 1; rank < 13; rank++)
    {
      switch (keyState2[rank])
      {
        case 1:
          if (lastRank == -1 && straight != 0)
          {
            lastRank = rank;
            break;
          }
          if (rank == lastRank + 1)
          {
            lastRank = rank;
            break;
          }
          // A gap in the ranks is allowed while the total gaps can be filled by wild cards.
          if ((gaps += rank - (lastRank + 1)) > wildCount)
          {
            straight = 0;
            break;
          }
          lastRank = rank;
          break;
        case 2:
          straight = 0;
          pairRanks[pairCount] = rank;
          pairCount++;
          break;
        case 3:
          straight = 0;
          threeKind = 1;
          break;
        case 4:
          straight = 0;
          fourKind = 1;
          break;
        default:
          break;
      }
    }
    for (int suit = 0; suit < 4; suit++)
    {
      // A flush counts the wild cards toward the single suit.
      if (joyState[suit] == 5 || joyState[suit] + wildCount == 5)
      {
        flush = 1;
      }
    }
    if (wildCount > 0)
    {
      int matchSize = 1;
      if (fourKind != 0)
      {
        matchSize = 4;
      }
      else if (threeKind != 0)
      {
        matchSize = 3;
      }
      else if (pairCount > 0)
      {
        matchSize = 2;
      }
      int total;
      // Wild cards join the largest matching group. For example, two pairs plus one wild make
      // three of a kind. One pair is then taken off, leaving pairCount 1, so the hand scores
      // 6000000.
      switch (total = matchSize + wildCount)
      {
        case 3:
          threeKind = 1;
          if (pairCount > 0)
          {
            pairCount--;
          }
          break;
        case 4:
          fourKind = 1;
          break;
        case 5:
          fiveKind = 1;
          break;
        default:
          break;
      }
    }
    // Higher value means a better hand. A single pair scores 0 and wins nothing.
    dealerScore = straight != 0 && flush != 0 && saveSlot == 12 && wildCount == 0 ? 9000000
        : wildCount == 4 ? 8750000
        : straight != 0 && flush != 0 && (saveSlot == 12 || saveVersion == 8) ? 8500000
        : fiveKind != 0 ? 8250000
        : straight != 0 && flush != 0 ? 8000000
        : fourKind != 0 ? 7000000
        : threeKind != 0 && pairCount == 1 ? 6000000
        : flush != 0 ? 5000000 : straight != 0 ? 4000000 : threeKind != 0 ? 3000000 : pairCount == 2 ? 2000000 : 0;
    if (aiLevel == 1)
    {
      dealerScore = 9000000;
    }
    else if (aiLevel == 2)
    {
      dealerScore = 0;
    }
    int payoutRow = 0;
    switch (dealerScore)
    {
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
      default:
        break;
    }
    clearMessages();
    if (payoutRow > 0)
    {
      // The payout column is the index of the pot in damageTable, or column 0 if the pot matches no
      // level. A hand scoring 5000000 with a pot of 25 uses costTable[7][1] = 4, so it wins 100.
      int betIndex = 0;
      for (int index = 0; index < damageTable.length; index++)
      {
        if (lastCursorA == damageTable[index])
        {
          betIndex = index;
          break;
        }
      }
      int winnings = costTable[payoutRow - 1][betIndex] * lastCursorA;
      setMessage(0, new StringBuffer().append(resourceString(2097280)).append("$").append(winnings).append(".").toString(), -2);
      chips += winnings;
    }
    lastCursorA = 0;
    int handValue = dealerScore;
    int count = 1;
    int valueCopy = handValue;
    String handText;
    switch (handValue)
    {
      case 0:
        handText = resourceString(2097232);
        break;
      case 1000000:
        handText = resourceString(2097231);
        break;
      case 2000000:
        handText = resourceString(2097230);
        break;
      case 3000000:
        handText = resourceString(2097229);
        break;
      case 4000000:
        handText = resourceString(2097228);
        break;
      case 5000000:
        handText = resourceString(2097227);
        break;
      case 6000000:
        handText = resourceString(2097226);
        break;
      case 7000000:
        handText = resourceString(2097225);
        break;
      case 8000000:
        handText = resourceString(2097224);
        break;
      case 8250000:
        handText = resourceString(2097223);
        break;
      case 8500000:
      case 9000000:
        handText = resourceString(2097221);
        break;
      case 8750000:
        handText = resourceString(2097222);
        break;
      default:
        handText = "";
        break;
    }
    setMessage(1, handText, 105);
    chipsLeft = 21;
    redrawNeeded = true;
    fillSlots(1);
    bonusArmed = false;
    difficulty = 13;
    timer = 3000;
    lastEvent = 500;
  }
}
