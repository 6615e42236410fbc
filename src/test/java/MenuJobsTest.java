/*
 * Drives one running game through GameHarness, pressing keys and reading the game's fields by name
 * and its saved records by id. The tests depend on each other in name order: a reaches the main
 * menu, e creates record 3 so that the delete item appears for f and h, g marks record 10 as
 * visited, h clears it all again, and z ends the MIDlet. Items are found by their action code
 * through item and choose, because their positions shift when the delete item comes and goes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and its own screens: the start-up answers, browsing, sound, help, about and credits,
 * the stage key sequence, the promotion entries and deleting the saved game. The tests share one started game and run in name order; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    /**
     * Text ids of the sound item's two labels; test a shows SOUND_ON going with sfxFlag 1.
     */
    private static final int SOUND_ON = 0x200008, SOUND_OFF = 0x200009;

    /** The main-menu index of the item with this action, or -1. */
    private static int item(int action) {
        byte[] actions = (byte[]) GameHarness.get("menuActions");
        // Only the first menuCount entries count, because the actions array can be longer than the
        // menu (test b trims it the same way).
        for (int i = 0; i < GameHarness.num("menuCount"); i++) {
            if (actions[i] == action) {
                return i;
            }
        }
        // Returning -1 lets tests check that an item is absent, as with the delete item before e
        // and after h.
        return -1;
    }

    /** Moves the main-menu cursor to the item with this action and selects it. */
    private static void choose(int action) {
        int index = item(action);
        // Fails here instead of pressing select on whatever item the cursor happens to be on.
        assertTrue("menu item for action " + action, index >= 0);
        // Only down is pressed; since the menu wraps, any index is reached, e.g. from 8 to 0 with
        // one press in a 9-item menu, and the cap of 10 stops the loop if the cursor never
        // matches.
        for (int n = 0; n < 10 && GameHarness.num("menuCursor") != index; n++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
    }

    private static String label(int index) {
        // Read fresh on each call because the game rewrites labels in place, as with the sound
        // item in test c.
        return ((String[]) GameHarness.get("menuLabels"))[index];
    }

    @Test
    public void a_startUpQuestionDecidesSoundAndTheTitleTakesSelectOnly() throws Exception {
        // The game is caught on the splash, before it reads record 5.
        GameHarness.game();
        // Record 5 = sound on, as a previous run leaves it, saved during the splash, before the game reads it.
        assertTrue("splash", GameHarness.num("currentScene") == 1 && GameHarness.num("sceneStep") == 0);
        RecordStore store = RecordStore.openRecordStore("GLPokerSave", true);
        // Empty records are added until there are at least six, so that record 5 exists for
        // setRecord to overwrite.
        while (store.getNumRecords() < 6) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(5, new byte[] {1}, 0, 1);
        // The long wait covers the loading after the splash.
        assertTrue("sound question", GameHarness.waitScene(2, 4, 30000));
        assertEquals("loading turns sound off whatever was saved", 0, GameHarness.num("sfxFlag"));
        // At the sound question, '5' is not one of the answering keys.
        GameHarness.press('5');
        assertEquals("'5' does not answer", 4, GameHarness.num("sceneStep"));
        // The left soft key answers yes, so sfxFlag becomes 1.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue("title", GameHarness.waitScene(2, 3, 5000));
        assertEquals(1, GameHarness.num("sfxFlag"));
        assertEquals("the sound item gets the label", GameHarness.text(SOUND_ON), label(item(3)));
        assertEquals(GameHarness.text(0x20009A), label(item(30)));
        // The title ignores the left soft key and stays on step 3.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("the title takes only '5' or OK", 3, GameHarness.num("sceneStep"));
        GameHarness.press('5');
        assertTrue("main menu", GameHarness.waitScene(2, 2, 5000));
        assertEquals(0, GameHarness.num("menuCursor"));
    }

    @Test
    public void b_menuWrapsOverEveryItemAndIgnoresTheRightSoftKey() {
        // The copy is cut to menuCount so that stale entries past the end don't enter the
        // comparison.
        byte[] actions = Arrays.copyOf((byte[]) GameHarness.get("menuActions"), GameHarness.num("menuCount"));
        assertArrayEquals("promotion items, no delete item without a save", new byte[] {0, 1, 2, 11, 30, 3, 5, 4, 10},
                actions);
        // From the first item (0), up goes to the last, menuCount - 1 = 8.
        GameHarness.press(GameHarness.UP);
        assertEquals("up wraps to the last item", 8, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down wraps to the first item", 0, GameHarness.num("menuCursor"));
        // '8' moves down like DOWN: two presses take the cursor from 0 to 2.
        GameHarness.press('8', '8');
        assertEquals(2, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.num("currentScene") == 2 && GameHarness.num("sceneStep") == 2);
        assertEquals("the right soft key does nothing", 2, GameHarness.num("menuCursor"));
    }

    @Test
    public void c_soundItemChangesItsLabelInPlaceAndSavesRecord5() {
        // The index is kept before choose, which moves the cursor.
        int sound = item(3);
        // Sound was on after test a, so this select turns it off and saves {0} to record 5.
        choose(3);
        assertEquals(GameHarness.text(SOUND_OFF), label(sound));
        assertArrayEquals(new byte[] {0}, GameHarness.record(5));
        GameHarness.press(GameHarness.SELECT);
        assertEquals(GameHarness.text(SOUND_ON), label(sound));
        assertEquals(1, GameHarness.num("sfxFlag"));
        assertArrayEquals(new byte[] {1}, GameHarness.record(5));
        assertTrue("still the menu, same item", GameHarness.num("currentScene") == 2 && GameHarness.num("sceneStep") == 2
                && GameHarness.num("menuCursor") == sound && GameHarness.num("menuCount") == 9);
    }

    @Test
    public void d_helpIndexOpensPagesThatScrollAndLeadsBack() {
        int help = item(5);
        choose(5);
        // helpTopic 0 means the index page rather than a topic is shown.
        assertTrue("help index", GameHarness.waitScene(7, 1, 5000) && GameHarness.num("helpTopic") == 0);
        // Up from 0 lands on 5, which proves the wrap over six entries.
        GameHarness.press(GameHarness.UP);
        assertEquals("the index wraps over six topics", 5, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.DOWN);
        // Index cursor 0 opens helpTopic 1.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("topic 1 opens", 1, GameHarness.num("helpTopic"));
        int top = GameHarness.num("helpFirstLineId");
        int line;
        // Presses down until a press no longer moves the first line; line then holds the last
        // reachable first line.
        do {
            line = GameHarness.num("helpFirstLineId");
            GameHarness.press(GameHarness.DOWN);
        } while (GameHarness.num("helpFirstLineId") != line);
        assertTrue("scrolls down while the arrow shows, then stops", line > top);
        do {
            line = GameHarness.num("helpFirstLineId");
            // '2' scrolls up like UP.
            GameHarness.press('2');
        } while (GameHarness.num("helpFirstLineId") != line);
        assertEquals("scrolls back to the first line", top, line);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("back to the index, on the topic", GameHarness.num("helpTopic") == 0 && GameHarness.num("menuCursor") == 0);
        // A second right soft key leaves the index for the main menu, with the cursor back on the
        // help item.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
        assertEquals(help, GameHarness.num("menuCursor"));
    }

    @Test
    public void e_keySequenceOpensEveryStage() {
        // No stage progress is saved yet.
        assertNull(GameHarness.record(3));
        int cursor = GameHarness.num("menuCursor");
        // The six keys are typed on the main menu.
        GameHarness.press('1', '9', '8', '4', '7', '5');
        assertTrue("the steps move no cursor and select nothing", GameHarness.num("currentScene") == 2
                && GameHarness.num("sceneStep") == 2 && GameHarness.num("menuCursor") == cursor);
        byte[] wins = GameHarness.record(3);
        // Only the first eight bytes are checked as wins; the ninth is not.
        assertEquals(9, wins.length);
        for (int i = 0; i < 8; i++) {
            assertTrue("stage " + i + " counts as won", wins[i] >= 1);
        }
    }

    @Test
    public void f_aboutPageThenCreditsPageByPageBackToTheMenu() {
        // Action 4 opens the about page.
        choose(4);
        assertTrue("about page", GameHarness.waitScene(6, 2, 5000));
        assertTrue("the version from the MIDlet's properties", String.valueOf(GameHarness.get("versionText")).contains("1.0.0"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("the right soft key leads back", GameHarness.waitScene(2, 2, 10000));
        // Record 3, written in test e, makes the delete item (action 7) appear on this return to
        // the menu.
        assertTrue("the menu now offers to delete the progress of the key sequence", item(7) >= 0);
        choose(4);
        assertTrue(GameHarness.waitScene(6, 2, 5000));
        // Select on the about page goes on to the credits, scene 6 step 1.
        GameHarness.press(GameHarness.SELECT);
        assertTrue("credits", GameHarness.waitScene(6, 1, 5000) && GameHarness.num("creditsLineOffset") == 0);
        int pages = 0;
        // Counts select presses until the credits leave scene 6, capped at 20 so a stuck page
        // fails instead of looping.
        while (GameHarness.num("currentScene") == 6 && pages < 20) {
            GameHarness.press(GameHarness.SELECT);
            pages++;
        }
        // With 11 lines a page, 8 pages show 88 lines and a ninth shows the last 9, so the ninth
        // press leaves.
        assertEquals("97 credit lines, 11 a page, each skipped with select", 9, pages);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
    }

    @Test
    public void g_moreGamesPageShowsLeavesAndTheBadgeGoes() {
        assertEquals("badge shown: never visited", 0, GameHarness.num("promoVisited"));
        assertNull(GameHarness.record(10));
        int moreGames = item(11);
        choose(11);
        assertTrue("the service's page", GameHarness.waitScene(10, 1, 5000));
        // The first byte marks the visit and the second stays 0, meaning no bonus.
        assertArrayEquals("visited, no bonus", new byte[] {1, 0}, GameHarness.record(10));
        GameHarness.press('4');
        assertEquals("the page keeps other keys", 10, GameHarness.num("currentScene"));
        // Only the right soft key leaves this page.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
        assertEquals(moreGames, GameHarness.num("menuCursor"));
        assertEquals("badge gone", 1, GameHarness.num("promoVisited"));
    }

    @Test
    public void h_deleteAsksNoKeepsYesClearsTheProgress() {
        int delete = item(7);
        // The wins are kept so the no answer can be checked to leave them unchanged.
        byte[] wins = GameHarness.record(3);
        choose(7);
        assertTrue("question", GameHarness.waitScene(2, 6, 5000) && GameHarness.num("questionId") == 0x20000C);
        // Cursor 1 is no and 0 is yes, as the second pass shows.
        assertEquals("starts on no", 1, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(2, 2, 5000));
        assertEquals(delete, GameHarness.num("menuCursor"));
        assertArrayEquals(wins, GameHarness.record(3));
        assertArrayEquals(new byte[] {1, 0}, GameHarness.record(10));

        choose(7);
        // Up moves from no to yes.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitScene(2, 2, 5000));
        // Records 1 to 3 are each reset to a single byte -1 rather than deleted.
        for (int id = 1; id <= 3; id++) {
            assertArrayEquals("record " + id, new byte[] {-1}, GameHarness.record(id));
        }
        assertArrayEquals(new byte[] {0, 0}, GameHarness.record(10));
        // Record 11 is rewritten as fifteen zero bytes.
        assertArrayEquals(new byte[15], GameHarness.record(11));
        assertEquals("nothing left to delete", -1, item(7));
        // With the delete item gone, the cursor goes back to the first item.
        assertEquals(0, GameHarness.num("menuCursor"));
        assertEquals("the badge is back", 0, GameHarness.num("promoVisited"));
    }

    /** Last: the game gives this entry the screen for good, so its page is left by ending the MIDlet. */
    @Test
    public void z_extrasShowsThePromotionsOwnPageLeftByEndingTheMidlet() throws Exception {
        // game() returns the canvas, which is compared against what the display shows.
        Object canvas = GameHarness.game();
        Object midlet = GameHarness.midlet();
        Display display = Display.getDisplay(GameHarness.midlet());
        choose(30);
        // The page counts as open once the display shows anything other than the game's canvas.
        assertTrue("the service's own page", GameHarness.waitFor(() -> display.getCurrent() != canvas, 5000));
        assertEquals(10, GameHarness.num("currentScene"));
        // Unlike the more-games item in test g, this entry does not mark record 10 as visited.
        assertArrayEquals("not the badge's visit", new byte[] {0, 0}, GameHarness.record(10));
        Object page = display.getCurrent();
        // The key goes straight to the shown page's keyPressed through reflection;
        // getDeclaredMethod finds it only if the page's own class declares it.
        java.lang.reflect.Method key = page.getClass().getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        key.invoke(page, GameHarness.RIGHT_SOFT);
        // The harness reports a different MIDlet object once this one has ended.
        assertTrue("the phone ends the MIDlet", GameHarness.waitFor(() -> GameHarness.midlet() != midlet, 10000));
    }
}
