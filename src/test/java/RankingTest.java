import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Name entry, score submit and the two ranking lists against stubs/RankingServer. */
public class RankingTest extends GameTest {

    @Test
    public void submitShowsNameAndScoreInBothLists() throws Exception {
        RankingServer server = RankingServer.start(RankingServer.DEFAULT_PORT);
        try {
            // Score shown and sent: bestPoints + bestBounceCount + bestTotalDistance / 100 = 3 + 4 + 2.
            GameState.bestPoints = 3;
            GameState.bestBounceCount = 4;
            GameState.bestTotalDistance = 250;
            exchange();
            assertEquals(2, GameState.rankingStatus);
            assertEquals("MNOP", GameState.playerName);
            assertEquals(1, GameState.nameRegistered);
            for (int list = 0; list < 2; list++) {
                assertEquals(1, ((int[][]) table("rankingPlaces"))[list][0]);
                assertEquals("MNOP", ((String[][]) table("recordNames"))[list][0]);
                assertEquals(9L, ((long[][]) table("rankingScores"))[list][0]);
                assertEquals(0, ((int[][]) table("rankingPlaces"))[list][1]);
            }
            press(SOFT_LEFT);
            assertEquals(8, GameState.currentScene);
        } finally {
            server.close();
        }
    }

    @Test
    public void serverDownShowsFailureAndGameGoesOn() {
        exchange();
        assertTrue(GameState.rankingStatus == 4 || GameState.rankingStatus == 5);
        assertEquals(10, GameState.currentScene);
        press(SOFT_LEFT);
        assertEquals(8, GameState.currentScene);
        press(SOFT_LEFT);
        assertEquals(0, GameState.currentScene);
        assertEquals(4, GameState.currentScreen);
    }

    /** From start or the main menu: the ranking entry, the name MNOP if asked, and the exchange. */
    private static void exchange() {
        GameState.speedLevel = 7;
        if (GameState.currentScreen != 4) {
            toMainMenu();
        }
        if (GameState.currentScene == 0) {
            press(DOWN);
            press(DOWN);
            press(DOWN);
            press(FIRE);
        }
        assertEquals(8, GameState.currentScene);
        press(SOFT_RIGHT);
        if (GameState.currentScene == 7) {
            press(DOWN);
            press(FIRE);
            press(RIGHT);
            press(FIRE);
            press(RIGHT);
            press(FIRE);
            press(RIGHT);
            press(FIRE);
            press(DOWN);
            press(DOWN);
            // A delete on the confirm row leaves three entries, and down goes round to the top row.
            press(SOFT_LEFT);
            press(DOWN);
            press(DOWN);
            press(FIRE);
            press(DOWN);
            press(DOWN);
            press(FIRE);
        }
        assertEquals(9, GameState.currentScene);
        press(SOFT_RIGHT);
        for (int i = 0; i < 1000 && (GameState.rankingStatus == 0 || GameState.rankingStatus == 1); i++) {
            sleep(10);
        }
    }

    private static Object table(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
