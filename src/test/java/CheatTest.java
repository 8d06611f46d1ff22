import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With Cheat-OnOff ON, key 109 in the in-game options dialog toggles the cheat (isCheatOn). */
public class CheatTest extends GameTest {
    public static final String JAD = "src/test/resources/Cheat.jad";

    @Test
    public void cheatKeyTogglesInOptionsDialog() {
        // The constructor reads Cheat-OnOff ON from the test's jad.
        assertTrue(GameState.isCheatOn);
        toMainMenu();
        // Main menu entry 0, mode menu entry 1, stone select: the bar game of level 1.
        press(FIRE);
        assertEquals(1, GameState.currentScene);
        press(DOWN);
        press(FIRE);
        waitScreen(5);
        press(FIRE);
        waitScreen(2);
        sleep(500);
        // The cheat key does nothing while the options dialog is closed.
        press(109);
        assertTrue(GameState.isCheatOn);
        press(SOFT_LEFT);
        assertTrue(GameState.isOptionsDialog);
        press(109);
        assertFalse(GameState.isCheatOn);
        press(109);
        assertTrue(GameState.isCheatOn);
        press(SOFT_LEFT);
        assertFalse(GameState.isOptionsDialog);
        assertEquals(2, GameState.currentScreen);
    }
}
