import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage (stone) select of the mode menu, and continuing a saved game. */
public class StageSelectTest extends GameTest {

    @Test
    public void stageSelectPlaysTheChosenStoneAndASavedGameContinues() throws Exception {
        toMainMenu();
        press(FIRE);
        waitIdle();
        press(DOWN);
        press(FIRE);
        enter(5);
        waitIdle();
        assertEquals(1, GameState.playMode);
        // Stone 2 stays closed until it is won: confirm shows the locked message, which confirm hides.
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameState.stageSelectIndex);
        press(FIRE);
        assertTrue(screen().canExit);
        press(FIRE);
        assertFalse(screen().canExit);
        press(LEFT);
        press(FIRE);
        enter(2);
        assertEquals(0, GameState.barTutorialMode);
        throwStone();
        enter(3);
        assertEquals(1, GameState.playMode);
        assertEquals(1, GameState.stageSelectIndex);
        // Played to its end, it keeps the distance as that mode's record, then leaves for the menu.
        playUntilResult(0);
        assertEquals(6, GameState.currentScreen);
        for (int i = 0; i < 1000 && GameState.resultStep < 10; i++) {
            sleep(10);
        }
        assertEquals(GameState.bounceCount, GameState.bestBounceCount);
        press(SOFT_RIGHT);
        enter(4);
        waitIdle();

        // A saved game, as SS2 keeps it: progress at stage 2 with 150 points.
        GameState.savedNextStage = 2;
        GameState.savedPoints = 150;
        GameState.savedContinuesUsed = 3;
        GameState.tutorialDone = 1;
        ((SS2) midlet).saveRecords();
        GameState.savedNextStage = 0;
        GameState.tutorialDone = 0;
        ((SS2) midlet).loadRecords();
        press(FIRE);
        waitIdle();
        press(FIRE);
        assertTrue(GameState.isContinueDialog);
        press(FIRE);
        enter(3);
        for (int i = 0; i < 500 && GameState.points != 150; i++) {
            sleep(10);
        }
        assertEquals(0, GameState.playMode);
        assertEquals(2, GameState.mode);
        assertEquals(150, GameState.points);
        assertEquals(3, GameState.continuesUsed);
        assertTrue(GameState.power > 0);
    }
}
