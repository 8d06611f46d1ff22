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
        waitScreen(10);
        assertEquals(10, GameState.currentScreen);
        sleep(1000);
        press(FIRE);
        waitScreen(1);
        assertEquals(1, GameState.currentScreen);
        assertEquals(1, GameState.soundSetting);
        press(FIRE);
        waitScreen(4);
        assertEquals(4, GameState.currentScreen);
        assertEquals(0, GameState.currentScene);
    }
}
