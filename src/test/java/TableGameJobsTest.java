import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick play and the hold'em table, game 0, played on one started game in this order: each test
 * starts where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableGameJobsTest {

    @BeforeClass
    public static void start() {
        GameHarness.toMainMenu();
    }

    private static int num(String field) {
        return GameHarness.num(field);
    }

    /** The player's turn with the whole menu offered (the opponent not all in). */
    private static boolean freeTurn() {
        return GameHarness.inPhase(10) && num("timer") == 0 && !((boolean[]) GameHarness.get("allInFlags"))[1];
    }

    /** The image id that an AnimatedSprite draws from. */
    private static int imageOf(Object sprite) {
        try {
            Field data = sprite.getClass().getDeclaredField("data");
            data.setAccessible(true);
            Object frames = data.get(sprite);
            Field image = frames.getClass().getDeclaredField("imageId");
            image.setAccessible(true);
            return image.getInt(frames);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String message() {
        return ((String[]) GameHarness.get("messageTexts"))[0];
    }

    /**
     * Plays until done holds: on each turn it takes entry allIn ? 3 : 1 (fold, 2, when the
     * opponent is all in and allIn is false), says yes to the all-in question and presses '5' past
     * results and level changes.
     */
    private static void playUntil(BooleanSupplier done, boolean allIn) {
        long end = System.currentTimeMillis() + 240000;
        while (!done.getAsBoolean()) {
            assertTrue("still playing", System.currentTimeMillis() < end && num("currentScene") == 3);
            if (GameHarness.inPhase(10) && num("timer") == 0) {
                boolean opponentAllIn = ((boolean[]) GameHarness.get("allInFlags"))[1];
                GameHarness.chooseBet(allIn ? 3 : opponentAllIn ? 2 : 1);
            } else if (GameHarness.inPhase(17)) {
                if (num("confirmYes") == 0) {
                    GameHarness.press(GameHarness.DOWN);
                }
                GameHarness.press(GameHarness.SELECT);
            } else if (GameHarness.inPhase(5) || GameHarness.inPhase(6) || GameHarness.inPhase(7) || GameHarness.inPhase(15)) {
                GameHarness.press('5');
            }
            GameHarness.sleep(50);
        }
    }

    /** Quick play goes straight to a table of an open stage and saves nothing. */
    @Test
    public void a_quickPlayGoesStraightToATable() {
        GameHarness.chooseMenuAction(0);
        GameHarness.playerTurn();
        assertEquals("only stage 1 is open", 0, num("stageIndex"));
        assertEquals("only game 0 is open", 0, num("gameMode"));
        assertEquals(300, num("chips") + num("playerStake"));
        assertEquals(300, num("opponentChips") + num("opponentStake"));
        assertNull("no match saved", GameHarness.record(1));
        assertEquals("the dealing card sprite draws from the card sheet", 10, imageOf(GameHarness.get("shuffleSprite")));
    }

    /** The key sequences switch the rigged deals and print the cheat code. */
    @Test
    public void b_cheatSequencesRigTheDeal() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GameHarness.type("1973");
            assertEquals(2, num("cheatMode"));
            GameHarness.type("1973");
            assertEquals("switched off", 0, num("cheatMode"));
            GameHarness.type("1937");
            GameHarness.sleep(300);
        } finally {
            System.setOut(out);
        }
        assertEquals(1, num("cheatMode"));
        assertTrue(printed.toString().contains("cheatcode::2"));
        assertTrue(printed.toString().contains("cheatcode::1"));
        GameHarness.chooseBet(2); // fold this hand; the next is rigged
        assertTrue(GameHarness.waitFor(() -> GameHarness.inPhase(4), 20000));
        int[] mine = (int[]) GameHarness.get("playerCards");
        int[] hers = (int[]) GameHarness.get("girlCards");
        assertArrayEquals(new int[] {3, 5}, new int[] {mine[0], mine[1]});
        assertArrayEquals(new int[] {20, 22}, new int[] {hers[0], hers[1]});
    }

    /** A hand from the antes to the showdown, the hand names, the payout and the result. */
    @Test
    public void c_handIsPlayedToTheShowdown() {
        assertEquals("antes of 5 and 10", 15, num("pot"));
        playUntil(TableGameJobsTest::freeTurn, false);
        assertEquals(1, num("selection"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals("wraps to $100", 7, num("selection"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals("from $100 to fold", 2, num("selection"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals("fold to $25", 5, num("selection"));
        GameHarness.press(GameHarness.UP);
        assertEquals(2, num("selection"));
        // Betting is over once the river is out: then only the showdown follows.
        playUntil(() -> GameHarness.inPhase(16) && num("commonCount") == 5, false);
        int chips = num("chips");
        int pot = num("pot");
        assertTrue("showdown and payout", GameHarness.waitFor(() -> GameHarness.inPhase(15), 20000));
        assertEquals(GameHarness.text(0x200048), GameHarness.call("handName", num("playerHandRank")));
        assertEquals(GameHarness.text(0x200050), GameHarness.call("handName", num("opponentHandRank")));
        assertEquals("the pot is paid to the player", chips + pot, num("chips"));
        // The loser's comment: one of the ten lines she says after losing a hand.
        String comment = ((String[]) GameHarness.get("commentLines"))[0];
        int id = 0x220038;
        while (id < 0x220042 && !GameHarness.text(id).equals(comment)) {
            id++;
        }
        assertTrue(comment, id < 0x220042);
        assertTrue("the pot is emptied", GameHarness.waitFor(() -> num("pot") == 0, 10000));
    }

    /** A bet above the stack gives a $300 loan and puts nothing into the pot. */
    @Test
    public void d_betAboveTheStackGivesALoanInstead() {
        playUntil(() -> freeTurn() && num("commonCount") == 0, false);
        int chips = num("chips");
        // Losing all but 20 chips by keys takes many hands: the stack is set here.
        GameHarness.set("chips", 20);
        int pot = num("pot");
        int bet = num("playerStake");
        GameHarness.chooseBet(6); // $50
        assertEquals(GameHarness.text(0x200068), message());
        assertEquals(320, num("chips"));
        assertEquals("nothing in the pot", pot, num("pot"));
        assertEquals(bet, num("playerStake"));
        GameHarness.set("chips", chips + 300); // the real stack back, with the loan
    }

    /** The all-in question starts on no, no returns to the menu, yes puts the stack in. */
    @Test
    public void e_allInAsksFirstAndTheOpponentAnswers() {
        playUntil(TableGameJobsTest::freeTurn, false);
        GameHarness.chooseBet(3);
        assertTrue(GameHarness.inPhase(17));
        assertEquals("starts on no", 0, num("confirmYes"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, num("confirmYes"));
        GameHarness.press(GameHarness.UP, GameHarness.SELECT);
        assertTrue("no: back to the menu", GameHarness.inPhase(10));
        assertEquals("on all in", 3, num("selection"));
        GameHarness.playerTurn();
        // She waits 3 s for each loan that a stack above hers makes her take, and a lost call
        // above her stack costs her levels, which can end the match before the tests that follow:
        // the stack is set to what she can call, without the open loan that the hand would repay.
        GameHarness.set("debtCounter", 0);
        GameHarness.set("chips", num("opponentChips") + num("opponentStake") - num("playerStake"));
        GameHarness.press('5', GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(GameHarness.inPhase(18));
        BooleanSupplier herAllIn = () -> ((boolean[]) GameHarness.get("allInFlags"))[1];
        assertTrue("the opponent answers", GameHarness.waitFor(() -> herAllIn.getAsBoolean() && !GameHarness.inPhase(12) || GameHarness.inPhase(15), 10000));
        if (herAllIn.getAsBoolean()) {
            String said = message();
            assertTrue(said, said.equals(GameHarness.text(0x200056)) || said.equals(GameHarness.text(0x200057)));
            assertTrue("the streets deal without betting", GameHarness.waitFor(() -> GameHarness.inPhase(14) || GameHarness.inPhase(10), 20000));
            assertTrue(GameHarness.inPhase(14));
        } else {
            assertEquals("she folds", GameHarness.text(0x200059), message());
        }
    }

    /** With an empty stack the all-in choice is dropped without a question. */
    @Test
    public void f_allInIsDroppedWithAnEmptyStack() {
        playUntil(TableGameJobsTest::freeTurn, false);
        int chips = num("chips");
        // An empty stack on the player's turn takes exact bets over several hands: set here.
        GameHarness.set("chips", 0);
        GameHarness.chooseBet(3);
        assertTrue("no question", GameHarness.inPhase(10));
        assertFalse(((boolean[]) GameHarness.get("allInFlags"))[0]);
        GameHarness.set("chips", chips);
    }

    /**
     * Equal hands at the showdown are a draw, and the message that comes with her
     * level change says so too.
     */
    @Test
    public void g_equalHandsAreADraw() {
        playUntil(() -> GameHarness.inPhase(16) && num("commonCount") == 5, false);
        // Equal hands take a rigged deal: a royal flush on the board (cards 47..51) plays for both.
        // She has lost a level and her stack is at its limit, so her half of the pot buys it back.
        System.arraycopy(new int[] {47, 48, 49, 50, 51}, 0, (int[]) GameHarness.get("commonCards"), 0, 5);
        System.arraycopy(new int[] {0, 1}, 0, (int[]) GameHarness.get("playerCards"), 0, 2);
        System.arraycopy(new int[] {13, 14}, 0, (int[]) GameHarness.get("girlCards"), 0, 2);
        byte level = (byte) (((int[][]) GameHarness.get("levelData"))[num("stageIndex")][13] - 1);
        GameHarness.set("opponentLevel", level);
        GameHarness.set("targetLevel", level);
        GameHarness.set("opponentChips", 100 + num("opponentLevelsLost") * 50 + num("chipsPerLevel"));
        assertTrue(GameHarness.waitFor(() -> GameHarness.inPhase(15), 20000));
        assertEquals(GameHarness.text(0x200095), GameHarness.get("resultText"));
        playUntil(() -> GameHarness.inPhase(6) && num("awaitingResult") == 0, false);
        assertEquals(GameHarness.text(0x200095), message());
    }

    /** After the stage is won, yes keeps the player at the table against a 10000 bank. */
    @Test
    public void h_keepPlayingAfterTheWin() {
        playUntil(() -> num("sceneStep") == 16, true);
        assertNull("quick play saves no match", GameHarness.record(1));
        assertTrue(GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.SELECT);
            return num("sceneStep") == 17 && num("selection") == 0;
        }, 20000));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, num("selection"));
        GameHarness.press(GameHarness.UP, GameHarness.SELECT);
        assertEquals("continue flag", 1, num("keepPlaying"));
        GameHarness.playerTurn();
        assertEquals(10000, num("opponentChips") + num("opponentStake"));
        assertEquals(0, num("opponentLevel"));
        assertNull(GameHarness.record(1));
    }

    /** An empty message is drawn, and the game goes on. */
    @Test
    public void i_emptyMessageIsDrawn() {
        GameHarness.playerTurn();
        ((String[]) GameHarness.get("messageTexts"))[0] = "";
        for (int i = 0; i < 3; i++) {
            Object frame = GameHarness.get("frameStartTime");
            assertTrue("frames go on", GameHarness.waitFor(() -> !GameHarness.get("frameStartTime").equals(frame), 3000));
        }
    }
}
