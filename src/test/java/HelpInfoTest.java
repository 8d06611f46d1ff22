import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpInfoTest extends GameTest {

    @Test
    public void helpAndInfoPagesOpenPageAndGoBack() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        assertEquals(5, GameState.dirX);
        settle();
        press(RIGHT);
        assertEquals(1, GameState.dirY);
        press(LEFT);
        press(LEFT);
        assertEquals(14, GameState.dirY);
        press(SOFT_LEFT);
        assertEquals(0, GameState.dirX);
        assertEquals(1, GameState.slotC);
        settle();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(4, GameState.dirX);
        settle();
        press(LEFT);
        assertEquals(3, GameState.dirY);
        press(SOFT_RIGHT);
        assertEquals(0, GameState.dirY);
        press(SOFT_LEFT);
        assertEquals(0, GameState.dirX);
        assertEquals(4, GameState.cursor);
    }
}
