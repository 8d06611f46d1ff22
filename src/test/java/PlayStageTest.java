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
        assertEquals(1, GameState.currentScene);
        waitIdle();
        press(FIRE);
        enter(7);
        assertEquals(0, GameState.playMode);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        enter(2);
        // A new story game opens the bar game on its tutorial; the back key skips to its end.
        assertEquals(1, GameState.barTutorialMode);
        press(SOFT_LEFT);
        assertEquals(4, GameState.barTutorialMode);
        press(FIRE);
        assertEquals(0, GameState.barTutorialMode);
        assertEquals(1, GameState.tutorialDone);
        throwStone();
        assertEquals(3, GameState.barGameState);
        assertTrue(GameState.power > 0);
        // The stage starts with the loop speed of the options untouched.
        enter(3);
        assertEquals(4, GameState.speedLevel);

        playUntilResult(1);
        assertEquals(6, GameState.currentScreen);
        assertTrue(GameState.bounceCount > 0);
        int score = GameState.points;
        assertTrue(score > 0);
        for (int i = 0; i < 1000 && GameState.resultStep < 10; i++) {
            sleep(10);
        }
        assertTrue(GameState.isNewRecord);
        assertEquals(score, GameState.bestPoints);
        assertEquals(score, savedExp());

        // Again from the bar game, scoring nothing this time: game over, and the record stays.
        press(SOFT_LEFT);
        enter(2);
        assertEquals(0, GameState.barTutorialMode);
        throwStone();
        playUntilResult(0);
        assertEquals(6, GameState.currentScreen);
        for (int i = 0; i < 1000 && GameState.resultStep < 10; i++) {
            sleep(10);
        }
        assertFalse(GameState.isNewRecord);
        assertEquals(0, GameState.points);
        assertEquals(score, GameState.bestPoints);
        press(SOFT_RIGHT);
        enter(4);
        assertEquals(4, GameState.currentScreen);
    }
}
