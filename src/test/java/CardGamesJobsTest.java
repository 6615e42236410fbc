import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From career: a round of blackjack (game 1) and a hand of draw poker (game 2)
 * against the rival, the level she loses to money won, and the end of the match below 10 chips.
 * The tests share one game and follow on from each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesJobsTest {

    static final int PLACE_BET = 0x20003F, GO_ON = 0x200073, SHUFFLING = 0x200074, YOU_BUST = 0x200076,
            I_BUST = 0x200077, YOU_BLACKJACK = 0x200078, PUSH = 0x20007A, I_WIN = 0x20007C,
            YOU_WIN = 0x20007D, YOUR_TOTAL = 0x20007E, HIT_OR_STAND = 0x20007F, WIN_DOLLARS = 0x200080,
            ROYAL_FLUSH = 0x200045, NO_HAND = 0x200050, BANNER_WIN = 0x200092, BANNER_DRAW = 0x200095;

    @Test
    public void a1_blackjackRoundFromCareer() {
        GameHarness.toMainMenu();
        type("198475"); // every stage and game open
        startCareerMatch(1, 1);
        assertEquals(GameHarness.text(PLACE_BET), labels()[0]);
        assertEquals(300, GameHarness.num("chips"));
        byte[] stageWins = GameHarness.record(3);
        type("1937"); // you get 4 and 5 (13), the dealer 2 and 3 (9), every hit a 6 (8)
        assertEquals(1, GameHarness.num("cheatMode"));
        bet(1);
        waitPhase(12);
        assertEquals(290, GameHarness.num("chips"));
        assertEquals(10, GameHarness.num("pot"));
        int[] dealerFaces = (int[]) GameHarness.get("opponentFaceUp");
        assertEquals("dealer's first card face down", 0, dealerFaces[0]);
        assertEquals(1, dealerFaces[1]);
        assertEquals(GameHarness.text(YOUR_TOTAL) + "|13." + GameHarness.text(HIT_OR_STAND), labels()[0]);
        press(GameHarness.SELECT); // hit: 21 stands by itself
        waitPhase(7);
        String message = labels()[0];
        int dealer = GameHarness.num("opponentHandValue");
        assertEquals(21, GameHarness.num("playerHandValue"));
        assertTrue("dealer draws to 17: " + dealer, dealer >= 17);
        if (dealer == 21) {
            assertEquals(GameHarness.text(PUSH), message);
            assertEquals(300, GameHarness.num("chips"));
        } else {
            assertEquals(GameHarness.text(dealer > 21 ? I_BUST : YOU_WIN), message);
            assertEquals(310, GameHarness.num("chips"));
        }
        waitLabel(2, GO_ON, 8000);
        assertEquals(GameHarness.text(dealer == 21 ? BANNER_DRAW : BANNER_WIN), GameHarness.get("resultText"));
        assertTrue("result banner on screen", GameHarness.waitFor(() -> bannerPixels() > 0, 3000));
        assertArrayEquals("no stage win counted", stageWins, GameHarness.record(3));
        press(GameHarness.SELECT);
        waitPhase(9);
        assertEquals(GameHarness.text(PLACE_BET), labels()[0]);
        assertArrayEquals(saved(1, 0, 3, GameHarness.num("chips")), GameHarness.record(1));
    }

    @Test
    public void a2_blackjackNaturalAfterReshuffle() {
        type("1937"); // cheat off
        assertEquals(0, GameHarness.num("cheatMode"));
        int chips = GameHarness.num("chips");
        // Running the deck below 20 cards takes some eight rounds: leave 19 cards, and seed the
        // shuffle so that the new deck deals you an ace and a 10, the dealer a 3 and a king.
        GameHarness.set("deckSize", 19);
        GameHarness.set("random", new java.util.Random(17));
        bet(1);
        waitLabel(0, SHUFFLING, 3000);
        waitPhase(7);
        assertEquals(GameHarness.text(YOU_BLACKJACK), labels()[0]);
        assertEquals(chips + 10, GameHarness.num("chips"));
        assertEquals(48, GameHarness.num("deckSize"));
        nextRound();
    }

    @Test
    public void a3_blackjackNoDoubleAfterAHitAndYouBust() {
        int chips = GameHarness.num("chips");
        rigDeck(4); // every card a 6: you 12, dealer 12
        bet(1);
        waitPhase(12);
        press(GameHarness.SELECT); // hit: 18
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("playerCardCount") == 3 && phase() == 12, 5000));
        assertEquals(18, GameHarness.num("playerHandValue"));
        press(GameHarness.LEFT);
        assertEquals("double skipped with three cards", 3, GameHarness.num("selection"));
        press(GameHarness.RIGHT);
        assertEquals(2, GameHarness.num("selection"));
        press(GameHarness.SELECT); // hit: 24
        waitPhase(7);
        assertEquals(GameHarness.text(YOU_BUST), labels()[0]);
        assertEquals(chips - 10, GameHarness.num("chips"));
        nextRound();
    }

    @Test
    public void a4_blackjackWinLowersTheRivalsLevel() {
        int chips = GameHarness.num("chips");
        assertTrue(chips >= 275 && chips < 350);
        type("1937"); // you 13, dealer 9, your hits 6s
        assertEquals(1, GameHarness.num("cheatMode"));
        rigDeck(5); // the dealer draws 7s: 16, then 23
        bet(3);
        waitPhase(12);
        press(GameHarness.LEFT);
        assertEquals(1, GameHarness.num("selection"));
        press(GameHarness.SELECT); // double: one more card, 21
        assertEquals(chips - 100, GameHarness.num("chips"));
        assertEquals(100, GameHarness.num("pot"));
        waitPhase(7);
        assertEquals(GameHarness.text(I_BUST), labels()[0]);
        assertEquals(chips + 100, GameHarness.num("chips"));
        // $75 a level on stage 1 in blackjack: 100 above 300 takes one of her 3 levels
        waitLabel(2, GO_ON, 8000);
        press(GameHarness.SELECT);
        waitPhase(5);
        assertEquals(2, GameHarness.num("targetLevel"));
        press(GameHarness.SELECT);
        waitPhase(9);
        assertEquals(2, GameHarness.num("opponentLevel"));
        assertArrayEquals(saved(1, 0, 2, chips + 100), GameHarness.record(1));
        type("1937"); // cheat off
    }

    @Test
    public void a5_blackjackBetsAndDoubleFollowTheStack() {
        assertEquals(0, GameHarness.num("cheatMode"));
        // Losing down to $40 takes many rounds.
        GameHarness.set("chips", 40);
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("betOptionCount") == 2, 2000));
        while (GameHarness.num("selection") != 1) {
            press(GameHarness.RIGHT);
        }
        press(GameHarness.RIGHT);
        assertEquals(2, GameHarness.num("selection"));
        press(GameHarness.RIGHT);
        assertEquals("no $50 below 50 chips", 1, GameHarness.num("selection"));
        press(GameHarness.LEFT);
        assertEquals(2, GameHarness.num("selection"));
        rigDeck(4); // you 12, dealer 12 then 18
        press(GameHarness.SELECT);
        waitPhase(12);
        assertEquals(15, GameHarness.num("chips"));
        press(GameHarness.LEFT);
        assertEquals("no double with 15 chips against $25", 3, GameHarness.num("selection"));
        press(GameHarness.SELECT); // stand
        waitPhase(7);
        assertEquals(GameHarness.text(I_WIN), labels()[0]);
        assertEquals(18, GameHarness.num("opponentHandValue"));
        assertEquals(15, GameHarness.num("chips"));
        nextRound();
        assertTrue("only $10 below 25 chips", GameHarness.waitFor(() -> GameHarness.num("betOptionCount") == 1, 2000));
    }

    @Test
    public void a6_blackjackBelowTenChipsEndsTheMatch() {
        bet(1); // 5 left; the deck still deals only 6s
        waitPhase(12);
        press(GameHarness.RIGHT);
        press(GameHarness.SELECT); // stand on 12
        waitPhase(7);
        assertEquals(GameHarness.text(I_WIN), labels()[0]);
        waitLabel(2, GO_ON, 8000);
        press(GameHarness.SELECT);
        gameOverToMenu(new byte[] {-1});
    }

    @Test
    public void b1_drawPokerHandFromCareer() {
        startCareerMatch(1, 2);
        assertEquals(GameHarness.text(PLACE_BET), labels()[0]);
        assertEquals(300, GameHarness.num("chips"));
        bet(2);
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("playerCardCount") == 5, 5000));
        waitPhase(11);
        assertEquals(275, GameHarness.num("chips"));
        int[] dealt = ((int[]) GameHarness.get("playerCards")).clone();
        press(GameHarness.SELECT); // mark card 1
        press(GameHarness.RIGHT, GameHarness.RIGHT);
        waitPhase(11);
        press(GameHarness.SELECT); // mark card 3
        waitPhase(11);
        assertArrayEquals(new int[] {0, 1, 0, 1, 1},
                Arrays.copyOf((int[]) GameHarness.get("playerFaceUpTarget"), 5));
        press(GameHarness.DOWN);
        assertEquals(6, GameHarness.num("selection"));
        press(GameHarness.SELECT); // draw
        waitPhase(13);
        int[] hand = (int[]) GameHarness.get("playerCards");
        for (int i = 0; i < 5; i++) {
            assertEquals("card " + (i + 1) + " replaced", i == 0 || i == 2, hand[i] != dealt[i]);
        }
        String name = labels()[1];
        boolean named = false;
        for (int id = ROYAL_FLUSH; id <= NO_HAND; id++) {
            named |= GameHarness.text(id).equals(name);
        }
        assertTrue("hand name " + name, named);
        int chips = GameHarness.num("chips");
        if (GameHarness.text(NO_HAND).equals(name)) {
            assertNull(labels()[0]);
            assertEquals(275, chips);
        } else {
            assertEquals(GameHarness.text(WIN_DOLLARS) + "$" + (chips - 275) + ".", labels()[0]);
        }
        waitKeyPause();
        press(GameHarness.SELECT);
        assertTrue(GameHarness.waitFor(() -> phase() == 9 || phase() == 5, 3000));
        if (phase() == 5) { // a win of $175 or more also takes a level
            press(GameHarness.SELECT);
            waitPhase(9);
        }
        assertArrayEquals(saved(2, 0, GameHarness.num("opponentLevel"), chips), GameHarness.record(1));
    }

    @Test
    public void b2_drawPokerBelowTenChipsEndsTheMatch() {
        // Losing down to $10 takes many hands.
        GameHarness.set("chips", 10);
        type("1973"); // every hand scores nothing
        assertEquals(2, GameHarness.num("cheatMode"));
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("betOptionCount") == 1, 2000));
        press(GameHarness.RIGHT);
        assertEquals("only $10 below 25 chips", 1, GameHarness.num("selection"));
        press(GameHarness.SELECT);
        waitPhase(11);
        press(GameHarness.DOWN, GameHarness.SELECT); // draw, keep all
        waitPhase(13);
        assertEquals(GameHarness.text(NO_HAND), labels()[1]);
        assertEquals(0, GameHarness.num("chips"));
        waitKeyPause();
        press(GameHarness.SELECT);
        gameOverToMenu(new byte[] {-1});
    }

    @Test
    public void b3_drawPokerPayoutLowersTheRivalsLevel() {
        startCareerMatch(5, 2);
        type("1973"); // the cheat of b2 off
        type("1937"); // every hand a royal flush
        assertEquals(1, GameHarness.num("cheatMode"));
        bet(1);
        waitPhase(11);
        press(GameHarness.DOWN, GameHarness.SELECT);
        waitPhase(13);
        // royal flush row, $10 column: 100 x 10
        assertEquals(GameHarness.text(WIN_DOLLARS) + "$1000.", labels()[0]);
        assertEquals(GameHarness.text(ROYAL_FLUSH), labels()[1]);
        assertEquals(1290, GameHarness.num("chips"));
        // $250 a level on stage 5 in draw poker: 990 above 300 takes 3 of her 5 levels
        waitKeyPause();
        press(GameHarness.SELECT);
        waitPhase(5);
        assertEquals(2, GameHarness.num("targetLevel"));
        press(GameHarness.SELECT);
        waitPhase(9);
        assertEquals(2, GameHarness.num("opponentLevel"));
        assertArrayEquals(saved(2, 4, 2, 1290), GameHarness.record(1));
    }

    /**
     * Presses and releases each key, each time waiting until a frame of the game has taken the
     * event: a press and its release taken in one frame cancel out, which a busy machine causes.
     */
    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            GameHarness.call("keyPressed", keyCode);
            taken();
            GameHarness.call("keyReleased", keyCode);
            taken();
        }
    }

    static void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    static void taken() {
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("queueStart") == GameHarness.num("queueEnd"), 5000));
    }

    /** Career: stage (1..5) and game (0..2) chosen with the keys, up to the first bet menu. */
    static void startCareerMatch(int stage, int game) {
        GameHarness.chooseStage(stage);
        for (int i = 0; i < 10 && GameHarness.num("sceneStep") != 11; i++) {
            press(GameHarness.SELECT); // the story, then on
            GameHarness.sleep(300);
        }
        assertTrue(GameHarness.waitScene(3, 11, 5000));
        while (GameHarness.num("gameMenuCursor") != game) {
            press(GameHarness.DOWN);
        }
        press(GameHarness.SELECT);
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("sceneStep") == 13 && phase() == 9, 20000));
        assertEquals(game, GameHarness.num("gameMode"));
    }

    /** Game over below ten chips, with record 1 as given (null: none), then a key back to the main menu. */
    static void gameOverToMenu(byte[] record1) {
        assertTrue("game over", GameHarness.waitScene(3, 15, 3000));
        assertArrayEquals(record1, GameHarness.record(1));
        waitKeyPause();
        press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(2, 2, 15000));
    }

    /** Bet menu: option 1..3 ($10, $25, $50) with right, then select. */
    static void bet(int option) {
        while (GameHarness.num("selection") != option) {
            press(GameHarness.RIGHT);
        }
        press(GameHarness.SELECT);
    }

    /** Blackjack: after a result, waits for the prompt and takes the next round with a key. */
    static void nextRound() {
        waitLabel(2, GO_ON, 8000);
        press(GameHarness.SELECT);
        waitPhase(9);
    }

    /**
     * Every card left in the deck becomes the same card, so the draws of a round are certain; 52 of
     * them, so no reshuffle comes between.
     */
    static void rigDeck(int card) {
        Arrays.fill((byte[]) GameHarness.get("deck"), (byte) card);
        GameHarness.set("deckSize", 52);
    }

    /** Waits out the pause (inputDelay) in which a result or game over ignores keys. */
    static void waitKeyPause() {
        GameHarness.waitFor(() -> GameHarness.num("inputDelay") > 0, 1000);
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("inputDelay") <= 0, 5000));
    }

    static int phase() {
        return GameHarness.num("matchPhase");
    }

    static void waitPhase(int phase) {
        assertTrue("phase " + phase + ", not " + phase(), GameHarness.waitFor(() -> phase() == phase, 10000));
    }

    static String[] labels() {
        return (String[]) GameHarness.get("messageTexts");
    }

    static void waitLabel(int line, int id, long ms) {
        assertTrue("message " + Integer.toHexString(id),
                GameHarness.waitFor(() -> GameHarness.text(id).equals(labels()[line]), ms));
    }

    /** Record 1 of games 1 and 2: game, stage, level, continue flag, chips low byte first. */
    static byte[] saved(int game, int stage, int level, int chips) {
        return new byte[] {(byte) game, (byte) stage, (byte) level, 0, (byte) chips, (byte) (chips >> 8),
            (byte) (chips >> 16), (byte) (chips >> 24)};
    }

    /** Pixels of the result banner's red across the middle of the screen. */
    static int bannerPixels() {
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) GameHarness.get("backBuffer");
        int[] rgb = new int[128 * 30];
        screen.getRGB(rgb, 0, 128, 0, 49, 128, 30);
        int n = 0;
        for (int p : rgb) {
            if ((p & 0xFFFFFF) == 0xFF0000) {
                n++;
            }
        }
        return n;
    }
}
