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
        assertEquals(6, GameState.slotC);
        press(FIRE);
        assertEquals(13, GameState.cursor);
        press(SOFT_LEFT);
        assertEquals(4, GameState.cursor);
        assertEquals(0, GameState.dirX);
        settle();
        // The more-games confirmation (entry 5) goes back on "no" too.
        press(UP);
        press(FIRE);
        assertEquals(6, GameState.dirX);
        settle();
        press(SOFT_LEFT);
        assertEquals(0, GameState.dirX);
        settle();
        press(DOWN);
        press(FIRE);
        assertEquals(13, GameState.cursor);
        assertFalse(destroyed());
        press(SOFT_RIGHT);
        assertEquals(11, GameState.cursor);
        for (int i = 0; i < 500 && !destroyed(); i++) {
            sleep(10);
        }
        assertTrue(destroyed());
    }
}
