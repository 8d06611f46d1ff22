import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mode menu's continue / new game choice, by the saved stage. */
public class SavedGameRulesTest extends GameTest {

    @Test
    public void continueNeedsASavedStageAndANewGameOverItAsksThenClearsIt() {
        toMainMenu();
        press(FIRE);
        waitIdle();
        GameState.tutorialDone = 1;

        // Played before, but no stage saved: continue only shows its message.
        press(FIRE);
        assertTrue(GameState.isContinueDialog);
        press(FIRE);
        assertTrue(screen().exitRequested);
        press(FIRE);
        assertFalse(screen().exitRequested);
        assertEquals(4, GameState.currentScreen);
        press(SOFT_LEFT);
        assertFalse(GameState.isContinueDialog);

        // A saved stage: a new game asks first, and then starts with the saved progress cleared.
        GameState.savedNextStage = 2;
        GameState.savedPoints = 150;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue(screen().alreadyLoaded);
        assertEquals(4, GameState.currentScreen);
        press(SOFT_RIGHT);
        enter(7);
        assertEquals(0, GameState.savedNextStage);
        assertEquals(0, GameState.savedPoints);
    }
}
