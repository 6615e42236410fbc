/*
 * Walks one shared game through what can be done during a match, each test taking the scene the
 * previous one left. Test a starts the game and stores the unlock code; startCareerMatch then
 * enters hold'em, blackjack and draw poker career matches from the main menu. The tests move
 * between the table (scene 3/13, its phase in matchPhase), the pause list (2/6), rules pages (7/1)
 * and the quit and save questions (11/6, 13/6). They check the fields GameHarness reads by
 * reflection and records 1 to 3 of the save store. MidletControl calls pauseApp and startApp to
 * stand for the phone's interruption.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs inside a match (hiding the table, the pause list, the rules
 * pages, quitting to the main menu, the phone's interruption). The tests share one game and run in
 * name order, each starting where the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchJobsTest {

    private static final int SELECT = GameHarness.SELECT, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
            LEFT_SOFT = GameHarness.LEFT_SOFT, RIGHT_SOFT = GameHarness.RIGHT_SOFT;

    @Test
    public void a_leftSoftKeyHidesTheTableAndRightSoftKeyBringsItBack() {
        // Only this first test brings up the game; every later test relies on the scene left
        // behind.
        GameHarness.toMainMenu();
        // 1 9 8 4 7 5 opens every stage and game, so Career offers all three games.
        GameHarness.press('1', '9', '8', '4', '7', '5');
        byte[] wins = GameHarness.record(3);
        // Byte 7 of record 3 being 1 is taken as proof that the unlock code was stored.
        assertTrue("every stage open", wins != null && wins[7] == 1);
        startCareerMatch(0);
        // A timer above 1500 leaves time to hide the table while it still runs, so the wait below
        // sees it reach 0 while hidden.
        assertTrue("hold'em opens with its timed phase 4",
                GameHarness.waitFor(() -> phase() == 4 && GameHarness.num("timer") > 1500, 20000));
        GameHarness.press(LEFT_SOFT);
        // Phase 1 is the hidden table; the low byte of drawFlags selects the layers drawn.
        assertEquals("table hidden", 1, phase());
        assertEquals("only the picture layer is drawn", 1, GameHarness.num("drawFlags") & 0xFF);
        // The phase's timer runs out while the table is hidden ...
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("timer") == 0, 5000));
        GameHarness.press(RIGHT_SOFT);
        // ... and comes back with the phase.
        assertEquals("back in phase 4", 4, phase());
        // The count went to 0 while hidden, so a value above 1000 shows the phase's saved timer
        // was put back, not the hidden count.
        assertTrue("its timer restored", GameHarness.num("timer") > 1000);
    }

    @Test
    public void b_rightSoftKeyPausesAndResumeReturnsToThePhaseWithItsTimer() {
        int phase = phase();
        // Taken before pausing so the resumed phase and timer can be compared with them.
        int timer = GameHarness.num("timer");
        toPauseList();
        // previousState keeps the phase that resuming returns to.
        assertEquals("the phase is kept", phase, GameHarness.num("previousState"));
        // Labels are compared through resourceString, so the check holds in whatever language the
        // texts are in.
        assertArrayEquals("resume, sound, hold'em rules, hands, main menu, exit",
                new String[] {GameHarness.text(0x20000E), GameHarness.text(0x200009), GameHarness.text(0x200084),
                        GameHarness.text(0x200085), GameHarness.text(0x200012), GameHarness.text(0x200011)},
                menu());
        assertEquals("cursor on resume", 0, GameHarness.num("menuCursor"));
        // Check: the right soft key does not resume from the list.
        GameHarness.press(RIGHT_SOFT);
        assertTrue("still the pause list", scene(2, 6));
        // 1.5 s in the list: if the timer ran during the pause it would have fallen by at least
        // 1500, which the bound below rules out; from 3000 it must resume between 1501 and 3000.
        GameHarness.sleep(1500);
        GameHarness.press(SELECT);
        assertTrue("back at the table", GameHarness.waitScene(3, 13, 5000));
        assertEquals("same phase", phase, phase());
        int now = GameHarness.num("timer");
        assertTrue("timer " + now + " goes on from " + timer, now <= timer && now > timer - 1500);
    }

    @Test
    public void c_holdemRulesPagesOpenFromThePauseListAndLeadBack() {
        toPauseList();
        // Actions 24 and 25 open help pages action - 22, so 24 shows topic 2 and 25 topic 3.
        for (int action = 24; action <= 25; action++) {
            GameHarness.chooseMenuAction(action);
            assertTrue("rules page", GameHarness.waitScene(7, 1, 5000));
            assertEquals("page of the item", action - 22, GameHarness.num("helpTopic"));
            GameHarness.press(RIGHT_SOFT);
            assertTrue("back to the pause list", GameHarness.waitScene(2, 6, 5000));
            // effect maps the cursor index back to its action, proving the cursor returns to the
            // item it left from.
            assertEquals("cursor on the item", action, effect(GameHarness.num("menuCursor")));
        }
    }

    @Test
    public void d_quitWithoutSavingClearsTheSavedMatch() {
        // Bytes 0 and 1 of record 1 are the game (0) and the stage index (0) of the match started
        // in test a.
        assertArrayEquals("a saved match", new byte[] {0, 0}, java.util.Arrays.copyOf(GameHarness.record(1), 2));
        GameHarness.chooseMenuAction(20);
        // Action 20 opens the quit question; its cursor starts on no, which returns to the list.
        assertTrue("quit question", scene(11, 6));
        assertFalse("cursor on no", GameHarness.num("confirmYes") == 1);
        GameHarness.press(SELECT);
        assertTrue("no leads back to the pause list", GameHarness.waitScene(2, 6, 5000));
        // Yes to quitting, then no to saving, which writes the one-byte {-1} record.
        quitWithoutSaving();
        assertArrayEquals("save cleared", new byte[] {-1}, GameHarness.record(1));
    }

    @Test
    public void e_interruptionStopsTheSoundsAndComesBackToThePauseList() throws Exception {
        // From the main menu action 3 switches sound on; start-up had answered sound off.
        GameHarness.chooseMenuAction(3);
        assertTrue("sound on", GameHarness.waitFor(() -> GameHarness.num("sfxFlag") == 1, 3000));
        startCareerMatch(0);
        // A betting turn (phase 10) with a sound playing, so that stopping sounds on pause can be
        // seen.
        assertTrue("a hand with a sound playing",
                GameHarness.waitFor(() -> phase() == 10 && soundPlaying(), 20000));
        // pauseApp must stop the sounds at once and put the hand in phase 2, keeping 10 as the
        // phase to return to.
        MidletControl.pause();
        assertFalse("sounds stopped", soundPlaying());
        assertEquals("hand paused", 2, phase());
        assertEquals("its phase kept", 10, GameHarness.num("previousState"));
        // startApp does not return to the table but shows the match's pause list, recognised by
        // its hold'em rules item.
        MidletControl.start();
        assertTrue("pause list over the match", GameHarness.waitScene(2, 6, 5000));
        assertEquals("the match's list", GameHarness.text(0x200084), menu()[2]);

        // An open exit question comes back with its cursor on no.
        GameHarness.chooseMenuAction(29);
        assertTrue("exit question", scene(12, 6));
        GameHarness.press(UP);
        assertEquals("on yes", 1, GameHarness.num("confirmYes"));
        MidletControl.pause();
        MidletControl.start();
        assertEquals("back on no", 0, GameHarness.num("confirmYes"));
        GameHarness.press(SELECT);
        assertTrue("no leads back to the pause list", GameHarness.waitScene(2, 6, 5000));
        // Action 12 resumes; the hand is still in betting phase 10.
        GameHarness.chooseMenuAction(12);
        assertTrue(GameHarness.waitScene(3, 13, 5000));
        assertEquals("the hand goes on", 10, phase());
    }

    @Test
    public void f_noPauseOverTheAllInQuestion() {
        // Up to seven '6' presses move the bet selection to entry 3; the bound keeps the loop from
        // running forever.
        for (int n = 0; n < 7 && GameHarness.num("selection") != 3; n++) {
            GameHarness.press('6');
        }
        GameHarness.press(SELECT);
        assertEquals("all-in question", 17, phase());
        GameHarness.press(RIGHT_SOFT);
        // The right soft key opens no pause list while the all-in question (phase 17) is up.
        assertTrue("no pause list", scene(3, 13) && phase() == 17);
        GameHarness.press(SELECT);
        // The question's cursor is on no here, so SELECT returns to betting.
        assertEquals("no: back to the bets", 10, phase());
    }

    @Test
    public void g_blackjackResultTakesNoPauseAndItsRulesPageOpensFromTheList() {
        // Leaves hold'em without saving, back to the main menu, before the blackjack match.
        toPauseList();
        quitWithoutSaving();
        startCareerMatch(1);
        // Check: in the blackjack result phase 7 neither hiding nor pausing opens.
        assertTrue("bet menu", GameHarness.waitFor(() -> phase() == 9, 20000));
        GameHarness.press(SELECT);
        // The deal can lead straight to the result phase 7, so either phase ends the wait.
        assertTrue("your turn", GameHarness.waitFor(() -> phase() == 12 || phase() == 7, 20000));
        // Up to three '6' presses bring the selection to 3, only while the player's turn lasts.
        for (int n = 0; n < 3 && phase() == 12 && GameHarness.num("selection") != 3; n++) {
            GameHarness.press('6');
        }
        if (phase() == 12) {
            GameHarness.press(SELECT); // stand
        }
        assertTrue("result of the round", GameHarness.waitFor(() -> phase() == 7, 20000));
        // The soft keys come within the result's first 2 s, while no key may yet start the next round.
        GameHarness.press(RIGHT_SOFT);
        assertTrue("no pause list", scene(3, 13) && phase() == 7);
        GameHarness.press(LEFT_SOFT);
        assertEquals("the table is not hidden", 7, phase());

        // After its 2 s, a key starts the next round, where the pause list opens again.
        GameHarness.waitFor(() -> GameHarness.num("timer") == 0 && GameHarness.num("inputDelay") <= 0, 5000);
        GameHarness.press(SELECT);
        assertTrue("next round", GameHarness.waitFor(() -> phase() == 9, 10000));
        toPauseList();
        // Item 2 of the blackjack list is its rules page, action 28, shown as help topic 4.
        assertEquals(GameHarness.text(0x200086), menu()[2]);
        GameHarness.chooseMenuAction(28);
        assertTrue("blackjack rules", GameHarness.waitScene(7, 1, 5000));
        assertEquals(4, GameHarness.num("helpTopic"));
        GameHarness.press(RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(2, 6, 5000));
    }

    @Test
    public void h_drawPokerRulesAndPaytableOpenFromTheList() {
        // The pause list from test g is still open, so quitting needs no pause press.
        quitWithoutSaving();
        startCareerMatch(2);
        toPauseList();
        // Draw poker's list has two pages at items 2 and 3: actions 26 and 27, help topics 5 and
        // 6.
        assertEquals(GameHarness.text(0x200087), menu()[2]);
        assertEquals(GameHarness.text(0x200088), menu()[3]);
        GameHarness.chooseMenuAction(26);
        assertTrue("draw poker rules", GameHarness.waitScene(7, 1, 5000));
        assertEquals(5, GameHarness.num("helpTopic"));
        GameHarness.press(RIGHT_SOFT);
        assertTrue(GameHarness.waitScene(2, 6, 5000));
        GameHarness.chooseMenuAction(27);
        assertTrue("paytable", GameHarness.waitScene(7, 1, 5000));
        assertEquals(6, GameHarness.num("helpTopic"));
        // betColumn reads paytableBets at helpBetIndex; '6' steps forward and wraps, '4' steps
        // back and wraps: 10, 25, 50, 10, then back to 50.
        assertEquals("bet column 10", 10, betColumn());
        GameHarness.press('6');
        assertEquals("bet column 25", 25, betColumn());
        GameHarness.press('6');
        assertEquals("bet column 50", 50, betColumn());
        GameHarness.press('6');
        assertEquals("wraps to 10", 10, betColumn());
        GameHarness.press('4');
        assertEquals("and back to 50", 50, betColumn());
        GameHarness.press(RIGHT_SOFT);
        assertTrue("back to the pause list", GameHarness.waitScene(2, 6, 5000));
        // Resuming leaves draw poker at its bet menu, where test i begins.
        GameHarness.chooseMenuAction(12);
        assertTrue(GameHarness.waitScene(3, 13, 5000));
    }

    @Test
    public void i_quitAndSaveAppliesThePendingLevelChangeAndKeepsTheBestScore() {
        assertTrue("bet menu", GameHarness.waitFor(() -> phase() == 9, 20000));
        GameHarness.press(SELECT);
        assertTrue("cards to swap", GameHarness.waitFor(() -> phase() == 11, 10000));
        // Winning a level's worth of chips would take many hands: the stack is set to 300 plus
        // one level's unit, so this hand ends with a level change pending (phase 5).
        int chips = 300 + GameHarness.num("chipsPerLevel");
        GameHarness.set("chips", chips);
        GameHarness.press('8', SELECT);
        assertTrue("level change", GameHarness.waitFor(() -> phase() == 5, 15000));
        // targetLevel is the level being moved to, opponentLevel the current one.
        int level = GameHarness.num("targetLevel");
        int top = GameHarness.num("opponentLevel");
        int won = GameHarness.num("chips");
        assertTrue("a level lower", level < top);
        toPauseList();
        GameHarness.chooseMenuAction(20);
        assertTrue(scene(11, 6));
        // UP puts the quit question on yes; the save question then opens on yes, so one SELECT
        // saves.
        GameHarness.press(UP, SELECT);
        assertTrue("save question", GameHarness.waitFor(() -> scene(13, 6), 5000));
        assertEquals("on yes", 1, GameHarness.num("confirmYes"));
        GameHarness.press(SELECT);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
        byte[] save = GameHarness.record(1);
        assertEquals("game 2 saved", 2, save[0]);
        assertEquals("with the new level", level, save[2]);
        // Bytes 4 to 7 of record 1 hold the stack little-endian: 1300 is stored as 0x14, 0x05, 0,
        // 0.
        assertEquals("and the stack", won, (save[4] & 0xFF) | (save[5] & 0xFF) << 8 | (save[6] & 0xFF) << 16 | save[7] << 24);
        byte[] best = GameHarness.record(2);
        int slot = 2 * 8; // stage 0, game 2: score then time, 4 bytes each, big-endian
        // Big-endian here, unlike the stack in record 1: 1300 is read from 0, 0, 0x05, 0x14.
        assertEquals("new best score", won, best[slot] << 24 | (best[slot + 1] & 0xFF) << 16 | (best[slot + 2] & 0xFF) << 8 | best[slot + 3] & 0xFF);
    }

    @Test
    public void j_quickPlayQuitsWithoutTheSaveQuestion() {
        // The draw poker save of test i, to show that quitting quick play leaves it as it was.
        byte[] save = GameHarness.record(1);
        GameHarness.chooseMenuAction(0);
        assertTrue("a table", GameHarness.waitScene(3, 13, 30000));
        GameHarness.waitFor(() -> phase() != 0 && phase() != 8, 5000);
        toPauseList();
        GameHarness.chooseMenuAction(20);
        assertTrue(scene(11, 6));
        // Quick play goes from yes on the quit question straight to the main menu, with no save
        // question.
        GameHarness.press(UP, SELECT);
        assertTrue("straight to the main menu", GameHarness.waitScene(2, 2, 10000));
        assertArrayEquals("the career save is untouched", save, GameHarness.record(1));
    }

    @Test
    public void k_interruptionPutsTheMenuExitAndDeleteQuestionsOnNo() throws Exception {
        // In these questions menuCursor 0 is yes and 1 is no; questionId tells the two questions
        // apart.
        for (int action : new int[] {10, 7}) {
            GameHarness.chooseMenuAction(action);
            assertTrue("question", GameHarness.waitScene(2, 6, 5000));
            GameHarness.press(UP);
            assertEquals("on yes", 0, GameHarness.num("menuCursor"));
            MidletControl.pause();
            MidletControl.start();
            // Two frames after startApp let the game redraw the question before its fields are
            // read.
            GameHarness.waitFrames(2);
            assertTrue("the question is still open", scene(2, 6) && GameHarness.num("questionId") == (action == 10 ? 0x20000D : 0x20000C));
            assertEquals("back on no", 1, GameHarness.num("menuCursor"));
            GameHarness.press(SELECT);
            assertTrue("no leads back to the menu", GameHarness.waitScene(2, 2, 5000));
        }
        assertNotNull("nothing deleted", GameHarness.record(1));
        // Byte 0 still names game 2, the save from test i.
        assertEquals(2, GameHarness.record(1)[0]);
    }

    // ---- helpers ----

    /** The phone's pause and resume, as MicroEmulator's window does them (minimise, restore). */
    static final class MidletControl {
        /**
         * Calls the MIDlet's pauseApp directly, as MicroEmulator does when its window is
         * minimised.
         */
        static void pause() {
            org.microemu.MIDletBridge.getMIDletAccess(GameHarness.midlet()).pauseApp();
        }

        static void start() throws Exception {
            org.microemu.MIDletBridge.getMIDletAccess(GameHarness.midlet()).startApp();
        }
    }

    private static int phase() {
        return GameHarness.num("matchPhase");
    }

    private static boolean scene(int a, int d) {
        return GameHarness.num("currentScene") == a && GameHarness.num("sceneStep") == d;
    }

    private static String[] menu() {
        // Only the first menuCount labels count as the visible list.
        return java.util.Arrays.copyOf((String[]) GameHarness.get("menuLabels"), GameHarness.num("menuCount"));
    }

    /**
     * The action byte of a list item, so a cursor index can be compared with an action.
     */
    private static int effect(int item) {
        return ((byte[]) GameHarness.get("menuActions"))[item];
    }

    private static int betColumn() {
        // The bet the paytable page shows, picked by helpBetIndex.
        return ((int[]) GameHarness.get("paytableBets"))[GameHarness.num("helpBetIndex")];
    }

    private static boolean soundPlaying() {
        try {
            for (Object sound : (Object[]) GameHarness.get("sounds")) {
                if (sound != null) {
                    Field state = sound.getClass().getDeclaredField("state");
                    state.setAccessible(true);
                    // A sound whose state field is 0 counts as playing; null slots are skipped.
                    if (state.getInt(sound) == 0) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void toPauseList() {
        GameHarness.press(RIGHT_SOFT);
        assertTrue("pause list", GameHarness.waitScene(2, 6, 5000));
    }

    /** From the pause list: main menu, yes, and no to the save question when one comes. */
    private static void quitWithoutSaving() {
        // UP then SELECT is yes to quitting; DOWN puts the save question on no before answering.
        GameHarness.chooseMenuAction(20);
        GameHarness.press(UP, SELECT);
        assertTrue("save question", GameHarness.waitFor(() -> scene(13, 6), 5000));
        GameHarness.press(DOWN);
        assertEquals("on no", 0, GameHarness.num("confirmYes"));
        GameHarness.press(SELECT);
        // A new best score shows a notice at scene 2/6 before the menu; it is passed with SELECT,
        // and a 1 s wait without it goes on.
        if (GameHarness.waitFor(() -> scene(2, 6) && GameHarness.num("bestScoreBeaten") == 1, 1000)) {
            GameHarness.press(SELECT); // past the new best score notice
        }
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
    }

    /** From the main menu: Career, stage 1, its intro, then the given game, up to its table. */
    private static void startCareerMatch(int game) {
        GameHarness.chooseMenuAction(1);
        assertTrue("stage select", GameHarness.waitScene(3, 4, 10000));
        // Enters whichever stage the selection shows first.
        GameHarness.press(SELECT);
        assertTrue("stage intro", GameHarness.waitScene(3, 9, 10000));
        // Up to five SELECT presses, each waiting 1 s for the game menu, pass the stage picture
        // and story.
        for (int i = 0; i < 5 && !GameHarness.waitScene(3, 11, 1000); i++) {
            GameHarness.press(SELECT);
        }
        assertTrue("game menu", scene(3, 11));
        for (int n = 0; GameHarness.num("gameMenuCursor") != game; n++) {
            // A locked game keeps the cursor still, so more than three DOWN presses means the game
            // is not open.
            assertTrue("game " + game + " open", n < 3);
            GameHarness.press(DOWN);
        }
        GameHarness.press(SELECT);
        assertTrue("table", GameHarness.waitScene(3, 13, 30000));
        assertEquals(game, GameHarness.num("gameMode"));
    }
}
