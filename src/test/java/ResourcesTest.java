import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text table and a packed file, read by the game's own loaders as it starts. */
public class ResourcesTest extends GameTest {

    @Test
    public void textTableAndMenuPackCutIntoImages() throws Exception {
        waitScreen(10);
        sleep(1000);
        Method getText = GameScreen.class.getDeclaredMethod("getText", new Class[] {int.class});
        getText.setAccessible(true);
        assertEquals("Connecting...", getText.invoke(screen(), new Object[] {Integer.valueOf(31)}));
        assertEquals("A", getText.invoke(screen(), new Object[] {Integer.valueOf(287)}));
        assertEquals("Done", getText.invoke(screen(), new Object[] {Integer.valueOf(323)}));
        // menu.dat, cut by the loading steps on the way to the main menu: first and last slices.
        press(FIRE);
        waitScreen(1);
        press(FIRE);
        waitScreen(4);
        Image first = images("arrowImages")[0];
        assertEquals(8, first.getWidth());
        assertEquals(8, first.getHeight());
        Image last = images("hillImages")[3];
        assertEquals(40, last.getWidth());
        assertEquals(12, last.getHeight());
    }

    private Image[] images(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Image[]) field.get(screen());
    }
}
