import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With Cheat-OnOff ON, key 109 in the in-game options dialog toggles the cheat (isGameOver). */
public class CheatTest extends GameTest {
    public static final String JAD = "src/test/resources/Cheat.jad";

    @Test
    public void cheatKeyTogglesInOptionsDialog() {
        // The constructor reads Cheat-OnOff ON from the test's jad.
        assertTrue(GameState.isGameOver);
        toMainMenu();
        // Main menu entry 0, mode menu entry 1, stone select: the bar game of level 1.
        press(FIRE);
        assertEquals(1, GameState.dirX);
        press(DOWN);
        press(FIRE);
        waitCursor(5);
        press(FIRE);
        waitCursor(2);
        sleep(500);
        // The cheat key does nothing while the options dialog is closed.
        press(109);
        assertTrue(GameState.isGameOver);
        press(SOFT_LEFT);
        assertTrue(GameState.isDialog);
        press(109);
        assertFalse(GameState.isGameOver);
        press(109);
        assertTrue(GameState.isGameOver);
        press(SOFT_LEFT);
        assertFalse(GameState.isDialog);
        assertEquals(2, GameState.cursor);
    }
}
