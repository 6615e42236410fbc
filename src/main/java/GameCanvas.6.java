import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Most game state is held in static fields and shared by all instances. The update methods move
 * between screens by setting state, keeping the one they leave in prevState and the one to enter
 * next in nextState.
 */
public final class GameCanvas extends FullCanvas implements SoundListener, Runnable
{
  private static byte[] textData;
  private static int prevKeys;
  private static int keys;
  private static int keyTime;
  private static int currentTime;
  private static int keyRepeat;
  private static int pendingSound = -1;
  private static byte soundLevel;
  private static byte vibration;
  private static int messageScroll = 0;
  private static int messageTimer = 0;
  private int[] cardCodes = {0, 123, 1, 124, 125, 4, 127, 107, 129, 153, 10, 147, 12, 7, 14, 13, 15, 2, 19, 24, 148, 23,
      155, 150, 156, 149, 158, 104, 106, 159, 108, 109};
  private static Random random;
  private static String playerName;
  private static boolean exitToMenu;
  private static byte state;
  private static byte nextState;
  private static byte prevState;
  private static byte savedState = -1;
  private static int dirty;
  private static int painted;
  private static int savedDirty;
  private static int timer;
  private static int savedTimer;
  private static int dealTimer;
  private static byte dealtCount;
  private static boolean hintHidden;
  private static boolean betPlaced;
  private static boolean roundSettled;
  private static int pot;
  private static int lastPot;
  private static byte resultKind;
  private static int lastPlayerChips;
  private static int lastOpponentChips;
  private static int bonusPoints;
  private static byte shownRank;
  private static byte minRank;
  private static byte opponentRank;
  private static int opponentChips;
  private static int debtLevel;
  private static int opponentStake;
  private static int opponentHandValue;
  private static int opponentLoans;
  private static boolean[] held = new boolean[5];
  private static byte loanFlags;
  private static boolean rankChanged;
  private static int playerChips;
  private static int playerStake;
  private static int playerHandValue;
  private static int playerLoans;
  private static int playerScore = 0;
  private static int opponentScore = 0;
  private static int[] hand;
  private static int[] cardFrames = new int[11];
  private static int[] cardFrameTargets = new int[11];
  private static boolean[] heldShown = new boolean[5];
  private static byte cursor;
  private static int roundPhase;
  private static boolean cardsChanged;
  private static Engine engine;
  private static String resultText;
  private static int resultColor;
  private static int resultOutline;
  private static int dealSpeed;
  private static String[] notices = new String[3];
  private static boolean needsRedraw;
  private static String[] messageLines = new String[3];
  private static byte messageLineCount;
  private static int[][] opponentTable;
  private static int layout;
  private static int opponentIndex;
  private static byte gameMode;
  private static int resultSprite = -1;
  private static int debtBase;
  private static boolean stateChanged;
  private static byte lowestRank;
  private static byte highestRank;
  private static byte[] rankCounts = new byte[13];
  private static byte[] suitCounts = new byte[4];
  private static boolean dealPending = false;
  private static int resultDelay;
  private static int[] extraCards = new int[5];
  private static int extraCardCount;
  private static int extraCardIndex;
  private int animFrame = 0;
  private int scrollOffset = 0;
  private int savedScrollOffset = 0;
  private int panelY = 128;
  private int[][] payoutTable = {{100, 150, 175}, {75, 90, 105}, {20, 21, 22}, {9, 10, 11}, {6, 7, 8}, {5, 6, 7}, {4, 5, 6},
      {3, 4, 5}, {2, 3, 4}, {2, 2, 2}, {1, 1, 1}};
  private int[] betLevels = {10, 25, 50};
  private static byte drawCount;
  private static boolean firstDrawDone;
  private static boolean secondDrawDone;
  private int demoMode = 0;
  private static boolean rankSelectActive;
  private int fadeStep = 0;
  private static int frameDelta;
  private static boolean showCaption;
  private boolean extraCardsShown = false;

  /**
   * Handles input on the result screen. A timer of -10 is a marker that starts a fresh 3000 ms
   * wait. Any other value is left to run.
   */
  private void updateResultScreen()
  {
    dirty |= 0x1000;
    if (timer == -10)
    {
      timer = 3000;
    }
    // keys newly pressed this frame
    if ((keys & ~prevKeys & 0x400040) != 0 && rankSelectActive)
    {
      // Steps the shown rank down to minRank, never below. Clearing keys, prevKeys and keyRepeat
      // stops the same press from being handled again in this frame or by key repeat.
      if (shownRank > minRank)
      {
        shownRank--;
        painted = 0;
        keyTime = currentTime;
        keys = 0;
        prevKeys = 0;
        keyRepeat = 0;
        resetInput();
        return;
      }
      // At minRank a further press only shows a notice, and only while the rank is above zero.
      if (shownRank > 0)
      {
        timer = 3000;
        showNotice(0, text(2097177), -1);
      }
      return;
    }
    if ((keys & ~prevKeys & 4) != 0 && rankSelectActive)
    {
      resetInput();
      // The raise is capped at the opponent's top rank, which is column 13 of its opponentTable
      // row.
      if (++shownRank > (byte) opponentTable[opponentIndex][13])
      {
        shownRank = (byte) opponentTable[opponentIndex][13];
      }
    }
    if (rankSelectActive && notices[0] != null && timer == 0)
    {
      resetInput();
      painted = 0;
      return;
    }
    // With rank selection active this key starts a new round. Otherwise it restores the dirty mask
    // and scroll offset saved when the screen opened.
    if ((keys & ~prevKeys & 0x10000) != 0)
    {
      setSoftkeys(true);
      if (rankSelectActive)
      {
        refresh();
        resetTable();
        startRound();
        dirty = 0;
        needsRedraw = false;
        return;
      }
      dirty = savedDirty;
      scrollOffset = savedScrollOffset;
      if (exitToMenu)
      {
        state = 2;
        exitToMenu = false;
        needsRedraw = false;
        dirty = 0;
        return;
      }
      // Returns to the screen that opened this one and pops the saved state one level.
      state = prevState;
      prevState = savedState;
      stateChanged = true;
      if (layout == 0)
      {
        timer = savedTimer;
        return;
      }
    }
    else
    {
      setSoftkeys(true);
    }
  }

  /**
   * Ends the round at once, with side 2 as the winner when side is 2 and side 1 otherwise. The
   * hand values are set to 0 and 1 before settleRound. Its byFold branch reads them to pick the
   * winner without scoring the hands.
   */
  private void endByFold(int side)
  {
    resetInput();
    messageLines[0] = "";
    messageLines[1] = "";
    messageLines[2] = "";
    messageLineCount = 0;
    messageScroll = 0;
    if (side == 2)
    {
      showNotice(0, text(2097241), -1);
      messageLines[0] = new StringBuffer().append(text(2097264)).append(" ").append(text(2097265)).toString();
      opponentHandValue = 0;
      playerHandValue = 1;
      playerScore = 1;
      opponentScore = 0;
    }
    else
    {
      showNotice(0, text(2097255), -1);
      messageLines[1] = "";
      messageLines[2] = "";
      String line = text(2097266);
      messageLines[0] = line;
      playerScore = 0;
      opponentScore = 1;
      opponentHandValue = 1;
      playerHandValue = 0;
    }
    state = 15;
    // settleRound with byFold true leaves messageLines alone, so the fold message set above is
    // kept.
    settleRound(true);
    playSound(3, true);
    messageLineCount = 3;
    timer = 1000;
    dealPending = false;
    roundSettled = true;
    dirty = 65;
  }

  /**
   * Pays out the pot, repays loans, and moves the opponent's rank up or down according to its
   * chips. It records the last pot and chip counts first, so the result screen can show the values
   * from before payout.
   */
  private void settleRound(boolean byFold)
  {
    roundSettled = true;
    lastPot = pot;
    lastPlayerChips = playerChips;
    lastOpponentChips = opponentChips;
    rankChanged = false;
    int draw = 0;
    int playerWins = 0;
    int opponentWins = 0;
    if (byFold && opponentHandValue == 0 && playerHandValue == 1)
    {
      playerWins = 1;
    }
    else if (byFold && opponentHandValue == 1 && playerHandValue == 0)
    {
      opponentWins = 1;
    }
    else
    {
      handScore(3, false);
      playerScore = handScore(1, true);
      opponentScore = handScore(2, true);
      // On equal scores, the hand value decides. Only an exact match on both is a draw.
      if (playerScore == opponentScore)
      {
        if (playerHandValue == opponentHandValue)
        {
          draw = 1;
        }
        else if (playerHandValue > opponentHandValue)
        {
          playerScore++;
        }
        else if (playerHandValue < opponentHandValue)
        {
          opponentScore++;
        }
      }
      if (draw == 0)
      {
        if (playerScore > opponentScore)
        {
          playerWins = 1;
          if (playerScore < 1000000) {}
        }
        else if (playerScore < opponentScore)
        {
          opponentWins = 1;
        }
        timer = 2000;
        resultDelay = 2000;
      }
    }
    if (playerWins != 0 && draw == 0)
    {
      resultText = text(2097298);
      resultColor = 16711680;
      resultOutline = 16777215;
      resultSprite = 6;
      opponentStake = 0;
      playerStake = 0;
      playerChips += pot;
      resultKind = 1;
      nextState = 6;
    }
    else if (opponentWins != 0 && draw == 0)
    {
      opponentStake = 0;
      playerStake = 0;
      resultText = text(2097300);
      resultColor = 16711680;
      resultOutline = 16777215;
      resultSprite = 5;
      opponentChips += pot;
      resultKind = 2;
      nextState = 7;
    }
    else if (draw != 0)
    {
      opponentStake = 0;
      playerStake = 0;
      resultText = text(2097301);
      resultColor = 16711680;
      resultOutline = 16777215;
      // A draw splits the pot by integer division, so an odd pot loses one chip. A pot of 25 gives
      // 12 to each side.
      opponentChips += pot / 2;
      playerChips += pot / 2;
      resultKind = 3;
      nextState = 7;
    }
    // Only runs when a side is out of chips, when a side is over its limit, or when a loan was
    // taken this round.
    if (playerChips <= 0 || opponentChips <= 0 || playerChips > 300 || opponentChips > 100 + debtLevel * 50 + debtBase || loanFlags != 0)
    {
      // pay back the loans taken during the round
      if ((loanFlags & 2) != 0)
      {
        while (opponentLoans > 0)
        {
          // Each repayment uses the loan count before it is decremented. That matches the amount
          // placeBet granted after incrementing the count. With debtLevel and debtBase at 0, two
          // loans granted 150 then 200, and they are repaid 200 then 150.
          opponentChips -= 100 + (debtLevel + opponentLoans) * 50 + debtBase;
          opponentLoans--;
        }
      }
      if ((loanFlags & 1) != 0)
      {
        while (playerLoans > 0)
        {
          playerChips -= 300;
          playerLoans--;
        }
      }
      loanFlags = 0;
      if (playerChips <= 0)
      {
        rankChanged = true;
      }
      if (gameMode == 0)
      {
        // In gameMode 0, each rank lost raises debtLevel and adds back one rank's worth of chips.
        // This repeats until the chips are no longer negative or the rank reaches 0.
        while (opponentChips < 0)
        {
          if (opponentRank <= 0)
          {
            break;
          }
          opponentRank--;
          rankChanged = true;
          needsRedraw = true;
          if (opponentRank <= 0)
          {
            break;
          }
          debtLevel++;
          opponentChips += 100 + debtLevel * 50 + debtBase;
        }
        // Extra chips above the current limit buy ranks back, up to the opponent's top rank. Each
        // step lowers debtLevel.
        while (opponentChips > 100 + debtLevel * 50 + debtBase && opponentRank < opponentTable[opponentIndex][13])
        {
          opponentRank++;
          opponentChips -= 100 + debtLevel * 50 + debtBase;
          debtLevel--;
          if (shownRank < opponentTable[opponentIndex][13])
          {
            rankChanged = true;
            needsRedraw = true;
          }
        }
      }
    }
    if (!byFold)
    {
      int commentId;
      if ((resultKind & 2) != 0)
      {
        // Picks a random comment: one of 17 ids from 2228262 when resultKind has bit 2 set,
        // otherwise one of 10 from 2228280.
        commentId = 2228262 + Math.abs(random.nextInt()) % 17;
      }
      else
      {
        commentId = 2228280 + Math.abs(random.nextInt()) % 10;
      }
      String comment = text(commentId);
      messageLines[0] = "";
      messageLines[1] = "";
      messageLines[2] = "";
      messageLineCount = 0;
      messageScroll = 0;
      messageLines[0] = comment;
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
      if (amount > opponentChips)
      {
        // Outside gameMode 1, an opponent with loans whose shown rank would fall to 0 or below
        // ends the match instead of taking another loan.
        if (gameMode != 1 && opponentLoans > 0 && shownRank - opponentLoans <= 0)
        {
          if (layout == 0)
          {
            endMatch();
            showNotice(0, text(2097239), -1);
          }
        }
        else
        {
          loanFlags |= 2;
          opponentLoans++;
          // Each new opponent loan is worth 50 more than the last. The first one is 150 +
          // debtLevel * 50 + debtBase.
          opponentChips += 100 + (debtLevel + opponentLoans) * 50 + debtBase;
          showNotice(0, new StringBuffer().append(text(2097242)).append("$").append(100 + (debtLevel + opponentLoans) * 50 + debtBase).append(".")
              .toString(), -1);
          accepted = false;
        }
      }
      else
      {
        pot += amount;
        opponentStake += amount;
        opponentChips -= amount;
      }
    }
    if (side == 1)
    {
      if (amount > playerChips)
      {
        loanFlags |= 1;
        playerLoans++;
        // Player loans are always a flat 300, matching the 300 repaid per loan in settleRound.
        playerChips += 300;
        showNotice(0, text(2097256), -1);
        accepted = false;
      }
      else
      {
        pot += amount;
        playerStake += amount;
        playerChips -= amount;
      }
    }
    if (!betPlaced && accepted)
    {
      painted = 0;
      betPlaced = true;
    }
    if (!accepted)
    {
      needsRedraw = true;
    }
    return accepted;
  }

  private static String handName(int rank)
  {
    switch (rank)
    {
      case 0:
        return text(2097232);
      case 1:
        return text(2097221);
      case 2:
        return text(2097224);
      case 3:
        return text(2097225);
      case 4:
        return text(2097226);
      case 5:
        return text(2097227);
      case 6:
        return text(2097228);
      case 7:
        return text(2097229);
      case 8:
        return text(2097230);
      case 9:
        return text(2097231);
      default:
        return "";
    }
  }

  private void drawTable()
  {
    if (cursor != 6 && layout != 0)
    {
      drawSelection();
    }
    // Cards and caption are only redrawn when painted lags dirty or needsRedraw is set. Otherwise
    // only the hint text is drawn.
    if (painted == dirty && !needsRedraw)
    {
      if (!hintHidden && layout != 0)
      {
        drawText(8, 4, text(2097207), cursor == 6);
      }
    }
    else
    {
      if ((painted != dirty || needsRedraw) && showCaption)
      {
        if (layout == 2)
        {
          drawSprite(21, (128 - spriteWidth(21)) / 2, 80 + (17 - Resources.imageHeight(18, 21)) / 2, -1);
        }
        else
        {
          drawSprite(21, -10, 73 + (17 - Resources.imageHeight(18, 21)) / 2, 45);
        }
      }
      if (layout == 2)
      {
        drawCards(hand, cardFrames, cardFrameTargets, 80, 5, null);
      }
      else
      {
        drawCards(hand, cardFrames, cardFrameTargets, 73, 2, null);
      }
      if (!hintHidden && layout != 0)
      {
        drawText(8, 4, text(2097207), cursor == 6);
        return;
      }
    }
  }

  /**
   * Flips shownRank between minRank and opponentRank every 450 ms, using resultKind as the step
   * counter. At step 6 it stays on opponentRank and sets no new timer. Once resultKind reaches 7
   * the flipping stops.
   */
  private static void advanceRankAnimation()
  {
    if (timer == 0 && resultKind != 7)
    {
      if (shownRank == opponentRank)
      {
        shownRank = minRank;
      }
      else
      {
        shownRank = opponentRank;
      }
      if (resultKind == 6)
      {
        shownRank = opponentRank;
      }
      else
      {
        timer = 450;
      }
      resultKind++;
      needsRedraw = true;
    }
  }

  private void drawSelection()
  {
    if (layout == 2)
    {
      // Cursor x is 19 * cursor + 7, so cursor 1 sits at x 26 and each slot is 19 pixels apart.
      drawCursorAt(19 * cursor - 6 + 20 - 7, 88, false);
      return;
    }
    drawCursorAt(19 * cursor - 6 + 20 - 7, 81, false);
  }

  private static void clearHeld()
  {
    for (int index = 0; index < 5; index++)
    {
      heldShown[index] = false;
      held[index] = false;
    }
  }

  private void showResult(int kind)
  {
    state = 16;
    stateChanged = true;
    if (kind == 1)
    {
      timer = 2200;
      // With all five extra cards out, the result shows after 100 ms instead of 2200.
      if (extraCardCount == 5)
      {
        timer = 100;
      }
    }
    else if (kind == 2)
    {
      timer = 4000;
    }
    panelY = 148;
  }

  /**
   * The first call deals three extra cards. Each later call adds one, and only once at least three
   * are out. extraCards holds five entries. A nonzero demoMode deals fixed card codes instead of
   * random ones.
   */
  private void dealExtraCard()
  {
    if (extraCardCount == 0)
    {
      extraCardCount = 3;
      if (demoMode == 0)
      {
        for (int index = 0; index < extraCardCount; index++)
        {
          extraCards[index] = randomCard();
        }
      }
      else
      {
        extraCards[0] = 2;
        extraCards[1] = 24;
        extraCards[2] = 4;
      }
      extraCardsShown = false;
    }
    else
    {
      if (extraCardCount < 3)
      {
        return;
      }
      extraCardCount++;
      if (demoMode == 0)
      {
        extraCards[extraCardCount - 1] = randomCard();
      }
      else if (extraCardCount == 5)
      {
        extraCards[extraCardCount - 1] = 6;
      }
      else
      {
        extraCards[extraCardCount - 1] = 26;
      }
    }
    dirty |= 1;
    extraCardIndex = 0;
  }

  private void startDeal()
  {
    stopMusic();
    int phase = 7;
    roundPhase = 7;
    resetInput();
    playSound(3, true);
    opponentRank = shownRank;
    drawCount = 0;
    playerHandValue = 0;
    for (int index = 0; index < 5; index++)
    {
      // Only the first five frame slots get a target. updateDeal waits for all five to reach it
      // before moving on.
      cardFrameTargets[index] = 1;
    }
    resetHand();
    dirty = 21;
    painted = 0;
    dealSpeed = 150;
    dealTimer = 200;
    dealtCount = 0;
    state = 4;
    nextState = 11;
    cursor = 1;
    timer = 0;
    betPlaced = false;
    firstDrawDone = false;
    secondDrawDone = false;
    hintHidden = false;
  }

  /**
   * Deals one card per 200 ms of frameDelta, and only while timer is 0. After five cards it
   * switches to nextState once every card animation has reached its target.
   */
  private void updateDeal()
  {
    painted = 0;
    if (timer == 0)
    {
      refresh();
      resetInput();
      if (dealTimer == 200)
      {
        needsRedraw = true;
      }
      if (dealTimer <= 0)
      {
        if (dealtCount < 5)
        {
          drawCount++;
          hand[dealtCount] = randomCard();
          dealtCount++;
          dealTimer = 200;
          painted = 0;
        }
      }
      else
      {
        dealTimer -= frameDelta;
      }
      if (cardsChanged)
      {
        needsRedraw = true;
        cardsChanged = false;
      }
      // wait until every card has finished its animation
      for (int index = 0; index < 5; index++)
      {
        if (cardFrames[index] != cardFrameTargets[index])
        {
          return;
        }
      }
      prevState = state;
      state = nextState;
      return;
    }
    engine.update(false);
  }

  /**
   * Scores the hand into playerHandValue, pays any win from payoutTable, and empties the pot.
   */
  private void evaluateHand()
  {
    hintHidden = false;
    int[] cards = hand;
    GameCanvas canvas = this;
    int flush = 0;
    int straight = 1;
    int fiveKind = 0;
    int fourKind = 0;
    int threeKind = 0;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    lowestRank = 100;
    highestRank = 0;
    for (int index = 0; index < 13; index++)
    {
      rankCounts[index] = 0;
    }
    for (int index = 0; index < 4; index++)
    {
      suitCounts[index] = 0;
    }
    for (int index = 0; index < 5; index++)
    {
      int rank = canvas.cardRank(cards[index]);
      int suit = canvas.cardSuit(cards[index]);
      rankCounts[rank]++;
      // Wild cards are left out of the suit counts and out of the lowest and highest ranks.
      if (rank > 0)
      {
        suitCounts[suit]++;
        if (rank < lowestRank)
        {
          lowestRank = (byte) rank;
        }
        if (rank > highestRank)
        {
          highestRank = (byte) rank;
        }
      }
    }
    int lastRank = -1;
    // cards of rank 0 are wild and fill gaps or matches
    byte wildCount = rankCounts[0];
    int gaps = 0;
    for (int rank = 1; rank < 13; rank++)
    {
      switch (rankCounts[rank])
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
      if (suitCounts[suit] == 5 || suitCounts[suit] + wildCount == 5)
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
    playerHandValue = straight != 0 && flush != 0 && highestRank == 12 && wildCount == 0 ? 9000000
        : wildCount == 4 ? 8750000
        : straight != 0 && flush != 0 && (highestRank == 12 || lowestRank == 8) ? 8500000
        : fiveKind != 0 ? 8250000
        : straight != 0 && flush != 0 ? 8000000
        : fourKind != 0 ? 7000000
        : threeKind != 0 && pairCount == 1 ? 6000000
        : flush != 0 ? 5000000 : straight != 0 ? 4000000 : threeKind != 0 ? 3000000 : pairCount == 2 ? 2000000 : 0;
    if (demoMode == 1)
    {
      playerHandValue = 9000000;
    }
    else if (demoMode == 2)
    {
      playerHandValue = 0;
    }
    int payoutRow = 0;
    switch (playerHandValue)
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
    resetInput();
    if (payoutRow > 0)
    {
      // The payout column is the index of the pot in betLevels, or column 0 if the pot matches no
      // level. A hand scoring 5000000 with a pot of 25 uses payoutTable[7][1] = 4, so it wins 100.
      int betIndex = 0;
      for (int index = 0; index < betLevels.length; index++)
      {
        if (pot == betLevels[index])
        {
          betIndex = index;
          break;
        }
      }
      int winnings = payoutTable[payoutRow - 1][betIndex] * pot;
      showNotice(0, new StringBuffer().append(text(2097280)).append("$").append(winnings).append(".").toString(), -2);
      playerChips += winnings;
    }
    pot = 0;
    int handValue = playerHandValue;
    int count = 1;
    int valueCopy = handValue;
    String handText;
    switch (handValue)
    {
      case 0:
        handText = text(2097232);
        break;
      case 1000000:
        handText = text(2097231);
        break;
      case 2000000:
        handText = text(2097230);
        break;
      case 3000000:
        handText = text(2097229);
        break;
      case 4000000:
        handText = text(2097228);
        break;
      case 5000000:
        handText = text(2097227);
        break;
      case 6000000:
        handText = text(2097226);
        break;
      case 7000000:
        handText = text(2097225);
        break;
      case 8000000:
        handText = text(2097224);
        break;
      case 8250000:
        handText = text(2097223);
        break;
      case 8500000:
      case 9000000:
        handText = text(2097221);
        break;
      case 8750000:
        handText = text(2097222);
        break;
      default:
        handText = "";
        break;
    }
    showNotice(1, handText, 105);
    dirty = 21;
    needsRedraw = true;
    playJingle(1);
    roundSettled = false;
    state = 13;
    timer = 3000;
    resultDelay = 500;
  }
}
