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
            // Score shown and sent: exp + attack + charm / 100 = 3 + 4 + 2.
            GameState.exp = 3;
            GameState.attack = 4;
            GameState.charm = 250;
            exchange();
            assertEquals(2, GameState.dqCounter);
            assertEquals("MNOP", GameState.keyChars);
            assertEquals(1, GameState.reserve);
            for (int list = 0; list < 2; list++) {
                assertEquals(1, ((int[][]) table("rankingPlaces"))[list][0]);
                assertEquals("MNOP", ((String[][]) table("recordNames"))[list][0]);
                assertEquals(9L, ((long[][]) table("rankingScores"))[list][0]);
                assertEquals(0, ((int[][]) table("rankingPlaces"))[list][1]);
            }
            press(SOFT_LEFT);
            assertEquals(8, GameState.dirX);
        } finally {
            server.close();
        }
    }

    @Test
    public void serverDownShowsFailureAndGameGoesOn() {
        exchange();
        assertTrue(GameState.dqCounter == 4 || GameState.dqCounter == 5);
        assertEquals(10, GameState.dirX);
        press(SOFT_LEFT);
        assertEquals(8, GameState.dirX);
        press(SOFT_LEFT);
        assertEquals(0, GameState.dirX);
        assertEquals(4, GameState.cursor);
    }

    /** From start or the main menu: the ranking entry, the name MNOP if asked, and the exchange. */
    private static void exchange() {
        GameState.speedLevel = 7;
        if (GameState.cursor != 4) {
            toMainMenu();
        }
        if (GameState.dirX == 0) {
            press(DOWN);
            press(DOWN);
            press(DOWN);
            press(FIRE);
        }
        assertEquals(8, GameState.dirX);
        press(SOFT_RIGHT);
        if (GameState.dirX == 7) {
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
        assertEquals(9, GameState.dirX);
        press(SOFT_RIGHT);
        for (int i = 0; i < 1000 && (GameState.dqCounter == 0 || GameState.dqCounter == 1); i++) {
            sleep(10);
        }
    }

    private static Object table(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
