/*
 * Starts the game, answers no to the sound question, passes the title and checks that the main
 * menu is reached with record 11 saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the splash to the main menu. */
public class StartUpTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        GameHarness.game();
        assertTrue("sound question", GameHarness.waitScene(2, 4, 30000));
        // The right soft key answers no, so sound stays off.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, GameHarness.num("sfxFlag"));
        assertTrue("title", GameHarness.waitScene(2, 3, 5000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("menu", GameHarness.waitScene(2, 2, 10000));
        assertNotNull(GameHarness.record(11));
    }
}
