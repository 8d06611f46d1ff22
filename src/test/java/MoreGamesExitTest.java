import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other exit through SS2 (a game of its own, since the MIDlet ends): more games → openMoreGames. */
public class MoreGamesExitTest extends GameTest {

    @Test
    public void moreGamesConfirmEndsTheMidletThroughOpenMoreGames() throws Exception {
        toMainMenu();
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(6, GameState.currentScene);
        settle();
        assertFalse(ExitTest.destroyed());
        // openMoreGames hands the page to platformRequest (the Headless host logs its URL) and
        // then calls destroyApp.
        press(SOFT_RIGHT);
        for (int i = 0; i < 500 && !ExitTest.destroyed(); i++) {
            sleep(10);
        }
        assertTrue(ExitTest.destroyed());
    }
}
