import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class HelpInfoTest extends GameTest {

    @Test
    public void helpAndInfoPagesOpenPageAndGoBack() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        assertEquals(5, GameState.currentScene);
        settle();
        press(RIGHT);
        assertEquals(1, GameState.helpPage);
        press(LEFT);
        press(LEFT);
        assertEquals(14, GameState.helpPage);
        press(SOFT_LEFT);
        assertEquals(0, GameState.currentScene);
        assertEquals(1, GameState.menuCursor);
        settle();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, GameState.currentScene);
        settle();
        press(LEFT);
        assertEquals(3, GameState.helpPage);
        press(SOFT_RIGHT);
        assertEquals(0, GameState.helpPage);
        press(SOFT_LEFT);
        assertEquals(0, GameState.currentScene);
        assertEquals(4, GameState.currentScreen);
    }

    @Test
    public void textWiderThanItsBoxWrapsAtItsWords() {
        for (int i = 0; i < 2000 && !GameState.isLoaded; i++) {
            sleep(10);
        }
        final int[] lines = new int[2];
        // On the display's thread, between the game's paints, which share the font's line split.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                lines[0] = screen().font.drawText("Stoneskipping far", 0, 0, 10, 10, 16);
                lines[1] = screen().font.drawText("Far|Stoneskipping", 0, 0, 10, 10, 16);
            }
        });
        sleep(1000);
        assertEquals(2, lines[0]);
        assertEquals(2, lines[1]);
    }
}
