import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J23: leaving the game from the pause list of a match. A class of its own: "yes" ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchExitTest {

    @Test
    public void a_exitAsksAndNoReturnsToThePauseList() {
        toMainMenu();
        choose(0); // quick play
        assertTrue("a table", GameHarness.waitScene(3, 13, 30000));
        GameHarness.waitFor(() -> GameHarness.num("difficulty") != 0 && GameHarness.num("difficulty") != 8, 5000);
        GameHarness.tap(GameHarness.RIGHT_SOFT);
        assertTrue("pause list", GameHarness.waitScene(2, 6, 5000));
        choose(29);
        assertEquals("exit question", 12, GameHarness.num("buttonA"));
        assertEquals("cursor on no", 0, GameHarness.num("confirmYes"));
        GameHarness.tap(GameHarness.SELECT);
        assertTrue("back to the pause list", GameHarness.waitScene(2, 6, 5000));
    }

    @Test
    public void b_yesEndsTheMidletAndSavesNothing() throws Exception {
        Object midlet = GameHarness.midlet();
        Field instance = midlet.getClass().getDeclaredField("instance");
        byte[][] records = new byte[12][];
        for (int i = 1; i < records.length; i++) {
            records[i] = GameHarness.record(i);
        }
        choose(29);
        GameHarness.tap(GameHarness.UP);
        assertEquals("on yes", 1, GameHarness.num("confirmYes"));
        GameHarness.tap(GameHarness.SELECT);
        // The loop ends and calls destroyApp, which lets the canvas go; then the phone takes the MIDlet off.
        assertTrue("destroyApp ran", GameHarness.waitFor(() -> {
            try {
                return instance.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000));
        assertTrue("the MIDlet is gone", GameHarness.waitFor(() -> GameHarness.midlet() != midlet, 5000));
        // Check: nothing is saved on the way out.
        for (int i = 1; i < records.length; i++) {
            assertArrayEquals("record " + i, records[i], GameHarness.record(i));
        }
    }

    /** Moves the cursor of the main menu or the pause list to the item with this action and selects it. */
    private static void choose(int action) {
        byte[] actions = (byte[]) GameHarness.get("effectBuffer");
        for (int i = 0; i < GameHarness.num("menuCount"); i++) {
            if (actions[i] == action) {
                for (int n = 0; GameHarness.num("cooldownA") != i; n++) {
                    assertTrue("cursor moves to item " + i, n <= actions.length);
                    GameHarness.tap(GameHarness.DOWN);
                }
                GameHarness.tap(GameHarness.SELECT);
                return;
            }
        }
        throw new AssertionError("no item for action " + action);
    }

    /** Starts the game and answers its start-up questions (sound off) up to the main menu. */
    private static void toMainMenu() {
        GameHarness.game();
        assertTrue("sound question", GameHarness.waitScene(2, 4, 30000));
        GameHarness.tap(GameHarness.RIGHT_SOFT);
        assertTrue("title", GameHarness.waitScene(2, 3, 5000));
        GameHarness.tap(GameHarness.SELECT);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 10000));
    }
}
