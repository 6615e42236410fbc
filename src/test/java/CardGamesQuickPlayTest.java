import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From quick play: a round of blackjack and a hand of draw poker at a table the
 * main menu picks, where nothing is saved. The tests share one game and follow on from each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardGamesQuickPlayTest {

    @Test
    public void a1_blackjackRoundFromQuickPlay() {
        GameHarness.toMainMenu();
        CardGamesJobsTest.type("198475"); // quick play may pick every stage and game
        quickPlay(14);
        assertEquals(1, GameHarness.num("gameMode"));
        assertEquals(300, GameHarness.num("chips"));
        CardGamesJobsTest.type("1937"); // you 13, dealer 9, your hits 6s
        CardGamesJobsTest.bet(1);
        CardGamesJobsTest.waitPhase(12);
        assertEquals(290, GameHarness.num("chips"));
        CardGamesJobsTest.press(GameHarness.SELECT); // hit: 21
        CardGamesJobsTest.waitPhase(7);
        int dealer = GameHarness.num("opponentHandValue");
        assertTrue(dealer >= 17);
        assertEquals(dealer == 21 ? 300 : 310, GameHarness.num("chips"));
        CardGamesJobsTest.nextRound();
        assertEquals(GameHarness.text(CardGamesJobsTest.PLACE_BET), CardGamesJobsTest.labels()[0]);
        assertNull("quick play saves nothing", GameHarness.record(1));
    }

    @Test
    public void a2_blackjackBelowTenChipsEndsQuickPlay() {
        CardGamesJobsTest.type("1937"); // cheat off
        // Losing down to $10 takes many rounds.
        GameHarness.set("chips", 10);
        CardGamesJobsTest.rigDeck(4); // you 12, dealer 12 then 18
        CardGamesJobsTest.bet(1);
        CardGamesJobsTest.waitPhase(12);
        CardGamesJobsTest.press(GameHarness.RIGHT, GameHarness.SELECT); // stand
        CardGamesJobsTest.waitPhase(7);
        assertEquals(GameHarness.text(CardGamesJobsTest.I_WIN), CardGamesJobsTest.labels()[0]);
        CardGamesJobsTest.waitLabel(2, CardGamesJobsTest.GO_ON, 8000);
        CardGamesJobsTest.press(GameHarness.SELECT);
        CardGamesJobsTest.gameOverToMenu(null);
    }

    @Test
    public void b1_drawPokerHandFromQuickPlay() {
        quickPlay(19);
        assertEquals(2, GameHarness.num("gameMode"));
        CardGamesJobsTest.bet(1);
        CardGamesJobsTest.waitPhase(11);
        assertEquals(290, GameHarness.num("chips"));
        int[] dealt = ((int[]) GameHarness.get("playerCards")).clone();
        CardGamesJobsTest.press(GameHarness.RIGHT, GameHarness.SELECT); // mark card 2
        CardGamesJobsTest.waitPhase(11);
        CardGamesJobsTest.press(GameHarness.DOWN, GameHarness.SELECT); // draw
        CardGamesJobsTest.waitPhase(13);
        int[] hand = (int[]) GameHarness.get("playerCards");
        for (int i = 0; i < 5; i++) {
            assertEquals("card " + (i + 1) + " replaced", i == 1, hand[i] != dealt[i]);
        }
        assertNotNull("hand name", CardGamesJobsTest.labels()[1]);
        CardGamesJobsTest.waitKeyPause();
        CardGamesJobsTest.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitFor(() -> CardGamesJobsTest.phase() == 9 || CardGamesJobsTest.phase() == 5, 3000));
        assertNull("quick play saves nothing", GameHarness.record(1));
    }

    /**
     * Main menu: quick play. It picks stage and game at random; the seed makes the pick the game
     * under test (14: stage 1, blackjack; 19: stage 1, draw poker) instead of retrying until it comes.
     */
    static void quickPlay(long seed) {
        byte[] actions = (byte[]) GameHarness.get("menuActions");
        while (actions[GameHarness.num("menuCursor")] != 0) {
            CardGamesJobsTest.press(GameHarness.DOWN);
        }
        GameHarness.set("random", new java.util.Random(seed));
        CardGamesJobsTest.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitFor(() -> GameHarness.num("currentScene") == 3 && GameHarness.num("sceneStep") == 13
                && CardGamesJobsTest.phase() == 9, 20000));
        assertEquals(0, GameHarness.num("stageIndex"));
    }
}
