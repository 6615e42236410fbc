import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exit from the main menu with its question. A class of its own: "yes" ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuExitTest {

    /** Moves the main-menu cursor to the exit item, the last one, and selects it. */
    private static void chooseExit() {
        for (int n = 0; n < 10 && GameHarness.num("menuCursor") != GameHarness.num("menuCount") - 1; n++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(10, ((byte[]) GameHarness.get("menuActions"))[GameHarness.num("menuCursor")]);
        GameHarness.press(GameHarness.SELECT);
    }

    @Test
    public void a_exitAsksAndNoReturnsToTheMenu() {
        GameHarness.toMainMenu();
        chooseExit();
        assertTrue("question", GameHarness.waitScene(2, 6, 5000) && GameHarness.num("questionId") == 0x20000D);
        assertEquals("starts on no", 1, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("main menu", GameHarness.waitScene(2, 2, 5000));
        assertEquals("back on the exit item", GameHarness.text(0x2000A0),
                ((String[]) GameHarness.get("menuLabels"))[GameHarness.num("menuCursor")]);
    }

    @Test
    public void b_yesEndsTheMidletThroughDestroyApp() {
        Object midlet = GameHarness.midlet();
        chooseExit();
        GameHarness.press(GameHarness.UP);
        assertEquals("on yes", 0, GameHarness.num("menuCursor"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.assertEndsThroughDestroyApp(midlet);
    }
}
