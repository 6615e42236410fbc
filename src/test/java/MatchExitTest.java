/*
 * Checks the exit item of a quick-play match's pause list, in name order on one started game. The
 * first test opens a table, pauses it and answers no to the exit question, which leads back to the
 * pause list. The second starts from that list, answers yes and asserts that the MIDlet ends
 * through destroyApp while records 1 to 11 keep the bytes they had before.
 */
import static org.junit.Assert.*;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Leaving the game from the pause list of a match. A class of its own: "yes" ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchExitTest {

    @Test
    public void a_exitAsksAndNoReturnsToThePauseList() {
        GameHarness.toMainMenu();
        GameHarness.chooseMenuAction(0); // quick play
        assertTrue("a table", GameHarness.waitScene(3, 13, 30000));
        // The wait's result is not checked: after 5 s the test goes on even if matchPhase is still
        // 0 or 8.
        GameHarness.waitFor(() -> GameHarness.num("matchPhase") != 0 && GameHarness.num("matchPhase") != 8, 5000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("pause list", GameHarness.waitScene(2, 6, 5000));
        GameHarness.chooseMenuAction(29);
        assertEquals("exit question", 12, GameHarness.num("currentScene"));
        assertEquals("cursor on no", 0, GameHarness.num("confirmYes"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("back to the pause list", GameHarness.waitScene(2, 6, 5000));
    }

    @Test
    public void b_yesEndsTheMidletAndSavesNothing() {
        Object midlet = GameHarness.midlet();
        // Twelve slots so that index i holds record i; slot 0 stays unused, and a missing record
        // is kept as null, which assertArrayEquals matches against a later null.
        byte[][] records = new byte[12][];
        for (int i = 1; i < records.length; i++) {
            records[i] = GameHarness.record(i);
        }
        GameHarness.chooseMenuAction(29);
        // The question opens with confirmYes 0 (no), so one UP puts it on yes.
        GameHarness.press(GameHarness.UP);
        assertEquals("on yes", 1, GameHarness.num("confirmYes"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.assertEndsThroughDestroyApp(midlet);
        // Check: nothing is saved on the way out.
        for (int i = 1; i < records.length; i++) {
            assertArrayEquals("record " + i, records[i], GameHarness.record(i));
        }
    }
}
