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
        assertEquals(1, GameState.difficulty);
        // Stone 2 stays closed until it is won: confirm shows the locked message, which confirm hides.
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameState.hitCount);
        press(FIRE);
        assertTrue(screen().canExit);
        press(FIRE);
        assertFalse(screen().canExit);
        press(LEFT);
        press(FIRE);
        enter(2);
        assertEquals(0, GameState.stageMode);
        throwStone();
        enter(3);
        assertEquals(1, GameState.difficulty);
        assertEquals(1, GameState.hitCount);
        // Played to its end, it keeps the distance as that mode's record, then leaves for the menu.
        playUntilResult(0);
        assertEquals(6, GameState.cursor);
        for (int i = 0; i < 1000 && GameState.shakeX < 10; i++) {
            sleep(10);
        }
        assertEquals(GameState.worldX, GameState.attack);
        press(SOFT_RIGHT);
        enter(4);
        waitIdle();

        // A saved game, as SS2 keeps it: progress at stage 2 with 150 points.
        GameState.maxHp = 2;
        GameState.hp = 150;
        GameState.gold = 3;
        GameState.keyCount = 1;
        ((SS2) midlet).saveRecords();
        GameState.maxHp = 0;
        GameState.keyCount = 0;
        ((SS2) midlet).loadRecords();
        press(FIRE);
        waitIdle();
        press(FIRE);
        assertTrue(GameState.isVisible);
        press(FIRE);
        enter(3);
        for (int i = 0; i < 500 && GameState.retryCount != 150; i++) {
            sleep(10);
        }
        assertEquals(0, GameState.difficulty);
        assertEquals(2, GameState.mode);
        assertEquals(150, GameState.retryCount);
        assertEquals(3, GameState.fadeIn);
        assertTrue(GameState.tempD > 0);
    }
}
