import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A new game from the mode menu, the throw, a stage played to the result screen, game over. */
public class PlayStageTest extends GameTest {

    static int savedExp() throws Exception {
        RecordStore store = RecordStore.openRecordStore("muldol2", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return SS2.packInt(record[17], record[18], record[19], record[20]);
    }

    @Test
    public void newGamePlaysToANewRecordThenGameOver() throws Exception {
        toMainMenu();
        press(FIRE);
        assertEquals(1, GameState.dirX);
        waitIdle();
        press(FIRE);
        enter(7);
        assertEquals(0, GameState.difficulty);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        enter(2);
        // A new story game opens the bar game on its tutorial; the back key skips to its end.
        assertEquals(1, GameState.stageMode);
        press(SOFT_LEFT);
        assertEquals(4, GameState.stageMode);
        press(FIRE);
        assertEquals(0, GameState.stageMode);
        assertEquals(1, GameState.keyCount);
        throwStone();
        assertEquals(3, GameState.lastKey);
        assertTrue(GameState.tempD > 0);
        // The stage starts with the loop speed of the options untouched.
        enter(3);
        assertEquals(4, GameState.speedLevel);

        playUntilResult(1);
        assertEquals(6, GameState.cursor);
        assertTrue(GameState.worldX > 0);
        int score = GameState.retryCount;
        assertTrue(score > 0);
        for (int i = 0; i < 1000 && GameState.shakeX < 10; i++) {
            sleep(10);
        }
        assertTrue(GameState.isSwapped);
        assertEquals(score, GameState.exp);
        assertEquals(score, savedExp());

        // Again from the bar game, scoring nothing this time: game over, and the record stays.
        press(SOFT_LEFT);
        enter(2);
        assertEquals(0, GameState.stageMode);
        throwStone();
        playUntilResult(0);
        assertEquals(6, GameState.cursor);
        for (int i = 0; i < 1000 && GameState.shakeX < 10; i++) {
            sleep(10);
        }
        assertFalse(GameState.isSwapped);
        assertEquals(0, GameState.retryCount);
        assertEquals(score, GameState.exp);
        press(SOFT_RIGHT);
        enter(4);
        assertEquals(4, GameState.cursor);
    }
}
