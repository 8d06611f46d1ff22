import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startRunsLogoSoundPromptTitleAndMainMenu() {
        assertTrue(screen() instanceof GameScreen);
        // First run: no records yet, so the defaults are saved and loaded.
        assertEquals(5, GameState.bulletCount);
        for (int i = 0; i < 2000 && !GameState.isLoaded; i++) {
            sleep(10);
        }
        waitCursor(10);
        assertEquals(10, GameState.cursor);
        sleep(1000);
        press(FIRE);
        waitCursor(1);
        assertEquals(1, GameState.cursor);
        assertEquals(1, GameState.coinCount);
        press(FIRE);
        waitCursor(4);
        assertEquals(4, GameState.cursor);
        assertEquals(0, GameState.dirX);
    }
}
