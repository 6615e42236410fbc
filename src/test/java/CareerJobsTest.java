import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Career and free play, played on one started game in this order: each test starts where the one
 * before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerJobsTest {

    @BeforeClass
    public static void start() {
        GameHarness.toMainMenu();
    }

    private static int num(String field) {
        return GameHarness.num(field);
    }

    /**
     * Plays game 0 until done holds: on each turn it goes all in when allIn holds and otherwise
     * calls (or folds when the opponent is all in), says yes to the all-in question and presses
     * '5' past results and level changes.
     */
    private static void playUntil(BooleanSupplier done, BooleanSupplier allIn) {
        long end = System.currentTimeMillis() + 240000;
        while (!done.getAsBoolean()) {
            assertTrue("still playing", System.currentTimeMillis() < end && num("currentScene") == 3);
            if (GameHarness.inPhase(10) && num("timer") == 0) {
                boolean opponentAllIn = ((boolean[]) GameHarness.get("allInFlags"))[1];
                GameHarness.chooseBet(allIn.getAsBoolean() ? 3 : opponentAllIn ? 2 : 1);
            } else if (GameHarness.inPhase(17)) {
                if (num("confirmYes") == 0) {
                    GameHarness.press(GameHarness.DOWN);
                }
                GameHarness.press(GameHarness.SELECT);
            } else if (GameHarness.inPhase(5) || GameHarness.inPhase(6) || GameHarness.inPhase(7) || GameHarness.inPhase(14) || GameHarness.inPhase(15)) {
                GameHarness.press('5');
            }
            GameHarness.sleep(50);
        }
    }

    /** From the main menu: career, the stage, its story, then game 0; returns at the table. */
    private static void startCareerStage(int stage) {
        GameHarness.chooseStage(stage);
        GameHarness.press(GameHarness.SELECT, GameHarness.SELECT);
        assertTrue("game choice", GameHarness.waitScene(3, 11, 5000));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playerTurn();
    }

    private static String message() {
        return ((String[]) GameHarness.get("messageTexts"))[0];
    }

    private static int intLE(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
    }

    private static int intBE(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /** Stages cycle both ways, a locked stage can't be entered, the right soft key returns. */
    @Test
    public void a_stageSelectionCyclesAndKeepsLockedStagesShut() {
        GameHarness.chooseMenuAction(1);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        assertEquals(1, num("stageNumber"));
        GameHarness.press(GameHarness.LEFT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        assertEquals("wraps to the last stage", num("stageCount"), num("stageNumber"));
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        assertEquals(2, num("stageNumber"));
        // Stage 2 is locked until stage 1 is won: Select only clicks.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.sleep(500);
        assertEquals(4, num("sceneStep"));
        assertEquals(2, num("stageNumber"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("back to the main menu", GameHarness.waitScene(2, 2, 10000));
    }

    /** Stage picture, story, game choice with games 1 and 2 locked, then the table. */
    @Test
    public void b_stageIntroOffersOnlyTheOpenGame() {
        GameHarness.chooseStage(1);
        assertEquals(0, num("storyShown"));
        GameHarness.press(GameHarness.SELECT);
        assertEquals("story shown", 1, num("storyShown"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("game choice", GameHarness.waitScene(3, 11, 5000));
        String[] items = (String[]) GameHarness.get("gameMenuItems");
        assertEquals(GameHarness.text(0x200021), items[0]);
        assertEquals(GameHarness.text(0x200024), items[1]);
        assertEquals(GameHarness.text(0x200024), items[2]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the cursor stays on the open game", 0, num("gameMenuCursor"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playerTurn();
        assertEquals(0, num("gameMode"));
        assertEquals(0, num("stageIndex"));
        byte[] save = GameHarness.record(1);
        assertEquals("match saved: game 0", 0, save[0]);
        assertEquals("stage 1", 0, save[1]);
        assertEquals("levels to win", 3, save[2]);
    }

    /** Losing every chip ends the match, clears the save and leads back to the menu. */
    @Test
    public void c_bankruptEndsTheMatch() {
        GameHarness.type("1973"); // cheat 2: the opponent's cards win from the next hand on
        GameHarness.chooseBet(2);
        playUntil(() -> num("sceneStep") == 15, () -> true);
        assertEquals(0, num("chips"));
        assertArrayEquals("save cleared", new byte[] {-1}, GameHarness.record(1));
        assertTrue("back to the main menu", GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.SELECT);
            return num("currentScene") == 2;
        }, 10000));
        assertTrue(GameHarness.waitScene(2, 2, 10000));
    }

    /** The opponent loses a level, it is shown, and the match is saved with it. */
    @Test
    public void d_opponentLosesALevelAndTheMatchIsSaved() {
        GameHarness.chooseMenuAction(1);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        assertEquals("stage 1 as before", 1, num("stageNumber"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("a {-1} save gives no resume", GameHarness.waitScene(3, 9, 20000));
        GameHarness.press(GameHarness.SELECT, GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(3, 11, 5000));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playerTurn();
        GameHarness.type("1973"); // cheat 2 off
        GameHarness.type("1937"); // cheat 1: the player's cards win from the next hand on
        assertEquals(1, num("cheatMode"));
        GameHarness.chooseBet(2);
        // All in while the opponent holds her stack, then calls: her loans then leave her short.
        playUntil(() -> GameHarness.inPhase(5), () -> num("opponentChips") >= 250);
        int level = num("opponentLevel");
        int shown = num("targetLevel");
        assertTrue("one level less", shown < level && shown > 0);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(shown, num("opponentLevel"));
        assertEquals("saved with the new level", shown, GameHarness.record(1)[2]);
    }

    /** The last level wins the stage: record 3, the unlock notices, the ending, then 3/17. */
    @Test
    public void e_lastLevelWinsTheStage() {
        playUntil(() -> num("sceneStep") == 16, () -> true);
        assertArrayEquals("save cleared", new byte[] {-1}, GameHarness.record(1));
        byte[] wins = GameHarness.record(3);
        assertEquals("stage 1 won once", 1, wins[0]);
        assertEquals("levels of stage 2", 4, wins[8]);
        GameHarness.waitFor(() -> num("drawFlags") == -1 && num("inputDelay") <= 0, 5000);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("notices", GameHarness.waitFor(() -> GameHarness.get("unlockNotices") != null, 5000));
        String notices = (String) GameHarness.get("unlockNotices");
        assertTrue(notices, notices.contains(GameHarness.text(0x220001)));
        assertTrue(notices, notices.contains(GameHarness.text(0x200022)));
        GameHarness.waitFor(() -> num("drawFlags") == -2 && num("inputDelay") <= 0, 5000);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("the ending text", GameHarness.waitScene(3, 17, 5000));
    }

    /** Leaving the won stage with more than its best shows the notice and writes record 2. */
    @Test
    public void f_newBestScoreIsNoticedAndKept() {
        int chips = num("chips");
        assertTrue(GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.SELECT);
            return num("bestScoreBeaten") == 1;
        }, 10000));
        assertEquals("best of stage 1, game 0", chips, intBE(GameHarness.record(2), 0));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("back to stage selection", GameHarness.waitScene(3, 4, 20000));
        assertEquals(1, GameHarness.record(11)[0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(2, 2, 10000));
    }

    /** A match left with its save comes back from career with its stage, stacks and level. */
    @Test
    public void g_savedMatchContinues() {
        startCareerStage(2);
        GameHarness.chooseBet(2); // fold: the end of the hand saves the stacks
        GameHarness.playerTurn();
        byte[] save = GameHarness.record(1);
        assertEquals("stage 2", 1, save[1]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("pause list", GameHarness.waitScene(2, 6, 10000));
        GameHarness.chooseMenuAction(20);
        assertTrue("back to the menu?", GameHarness.waitFor(() -> num("currentScene") == 11, 5000));
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertTrue("save the match?", GameHarness.waitFor(() -> num("currentScene") == 13, 5000));
        if (num("confirmYes") == 0) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(2, 2, 10000));
        assertArrayEquals(save, GameHarness.record(1));

        GameHarness.chooseMenuAction(1);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        assertEquals("the saved stage is preselected", 2, num("stageNumber"));
        GameHarness.press(GameHarness.LEFT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("another stage starts anew", GameHarness.waitScene(3, 9, 20000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("the table", GameHarness.waitFor(() -> num("sceneStep") == 13 && num("matchPhase") != 8, 20000));
        assertEquals(1, num("stageIndex"));
        assertEquals(0, num("gameMode"));
        assertEquals(save[2], num("opponentLevel"));
        // The new hand has taken the antes from the restored stacks.
        assertEquals(intLE(save, 6), num("opponentChips") + num("opponentStake"));
        assertEquals(intLE(save, 10), num("chips") + num("playerStake"));
    }

    /** After a win below the stage's best, the question comes; no leads to stage selection. */
    @Test
    public void h_leaveTheTableAfterAWin() {
        playUntil(() -> num("sceneStep") == 16, () -> true);
        // A best above this win: by keys that needs an earlier, richer win of stage 2.
        ((int[][]) GameHarness.get("bestScores"))[1][0] = num("chips") + 1000;
        assertTrue("keep playing?", GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.SELECT);
            return num("sceneStep") == 17 && num("selection") == 0;
        }, 20000));
        assertEquals(0, num("bestScoreBeaten"));
        assertEquals("stage 2 with game 0 done", 1, GameHarness.record(11)[3]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("no", 1, num("selection"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("stage selection", GameHarness.waitScene(3, 4, 20000));
        assertEquals(1, GameHarness.record(3)[1]);
        assertArrayEquals(new byte[] {-1}, GameHarness.record(1));
    }

    /** Free play shows a won stage's opponent at every level, a new stage's at its top only. */
    @Test
    public void i_freePlayLevelChoiceStaysWithinReach() {
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(2, 2, 10000));
        GameHarness.chooseMenuAction(2);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        assertEquals("the last won stage", 2, num("stageNumber"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(3, 7, 20000));
        assertEquals(GameHarness.text(0x200018), message());
        assertEquals(4, num("opponentLevel"));
        GameHarness.press('5', '5', '5', '5', '5');
        assertEquals("lowest level", 0, num("opponentLevel"));
        GameHarness.press('1');
        assertEquals(1, num("opponentLevel"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        GameHarness.press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitScene(3, 4, 5000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(3, 7, 20000));
        assertEquals("stage 3 not reached yet", GameHarness.text(0x200019), message());
        GameHarness.press('5');
        assertEquals(4, num("opponentLevel"));
        assertEquals(GameHarness.text(0x200019), message());
        GameHarness.press('1');
        assertEquals("top level", 4, num("opponentLevel"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(3, 4, 20000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(2, 2, 10000));
    }

    /** The last of the 15 stage-and-game wins saves the bonus and runs the credits. */
    @Test
    public void j_everyStageWithEveryGame() {
        GameHarness.type("198475"); // opens every stage and game
        // Fourteen of the fifteen stage-and-game wins: by keys far too long, so they are set.
        byte[] done = (byte[]) GameHarness.get("completedFlags");
        for (int i = 0; i < 14; i++) {
            done[i] = 1;
        }
        GameHarness.chooseStage(5);
        GameHarness.press(GameHarness.SELECT, GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(3, 11, 5000));
        GameHarness.press(GameHarness.UP); // wraps to game 2
        GameHarness.press(GameHarness.SELECT);
        assertTrue("bet menu", GameHarness.waitFor(() -> GameHarness.inPhase(9), 20000));
        GameHarness.press('5');
        assertTrue("cards to replace", GameHarness.waitFor(() -> GameHarness.inPhase(11), 10000));
        GameHarness.press('8', '5');
        assertTrue("paid", GameHarness.waitFor(() -> GameHarness.inPhase(13), 10000));
        // The money of five levels: winning it at draw poker by keys takes far too long.
        GameHarness.set("chips", 300 + num("chipsPerLevel") * num("opponentLevel"));
        assertTrue("level change", GameHarness.waitFor(() -> {
            GameHarness.press('5');
            return GameHarness.inPhase(5);
        }, 10000));
        assertEquals(0, num("targetLevel"));
        assertTrue("credits", GameHarness.waitFor(() -> {
            GameHarness.press(GameHarness.SELECT);
            return num("currentScene") == 6;
        }, 40000));
        assertArrayEquals("the bonus kept", new byte[] {0, 1}, GameHarness.record(10));
        byte[] all = new byte[15];
        java.util.Arrays.fill(all, (byte) 1);
        assertArrayEquals(all, GameHarness.record(11));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("the closing notice", GameHarness.waitFor(() -> num("currentScene") == 14, 5000));
    }
}
