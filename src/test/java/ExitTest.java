import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest extends GameTest {

    /** MIDlet.notifyDestroyed sets this flag before the host destroys the MIDlet's context. */
    static boolean destroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    @Test
    public void exitConfirmationGoesBackOnNoAndEndsTheMidletThroughTheOutroOnYes() throws Exception {
        toMainMenu();
        press(UP);
        assertEquals(6, GameState.menuCursor);
        press(FIRE);
        assertEquals(13, GameState.currentScreen);
        press(SOFT_LEFT);
        assertEquals(4, GameState.currentScreen);
        assertEquals(0, GameState.currentScene);
        settle();
        // The more-games confirmation (entry 5) goes back on "no" too.
        press(UP);
        press(FIRE);
        assertEquals(6, GameState.currentScene);
        settle();
        press(SOFT_LEFT);
        assertEquals(0, GameState.currentScene);
        settle();
        press(DOWN);
        press(FIRE);
        assertEquals(13, GameState.currentScreen);
        assertFalse(destroyed());
        press(SOFT_RIGHT);
        assertEquals(11, GameState.currentScreen);
        for (int i = 0; i < 500 && !destroyed(); i++) {
            sleep(10);
        }
        assertTrue(destroyed());
    }
}
