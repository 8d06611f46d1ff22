import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 2: a new game from the mode menu, the throw, a stage played to the result screen, game over. */
public class PlayStageTest extends GameTest {

    static void dump(String what) {
        System.out.println("DUMP " + what + " cursor=" + GameState.cursor + " diff=" + GameState.difficulty
            + " lastKey=" + GameState.lastKey + " stageMode=" + GameState.stageMode + " tempD=" + GameState.tempD
            + " stage=" + GameState.stage + " bm=" + GameState.bufferMark + " worldX=" + GameState.worldX
            + " mode=" + GameState.mode + " retry=" + GameState.retryCount + " lives=" + GameState.lives
            + " msg=" + GameState.isMessage + " ds=" + GameState.dialogState + " tB=" + GameState.tempB + " tM=" + GameState.tempM
            + " cam=" + GameState.cameraX + " tempP=" + GameState.tempP + " load=" + GameState.isLoading + " layer=" + GameState.layer
            + " fade=" + GameState.fadeOut + " shake=" + GameState.shakeX + " swap=" + GameState.isSwapped + " exp=" + GameState.exp + " maxMp=" + GameState.maxMp);
    }

    static void waitIdle() {
        for (int i = 0; i < 500 && GameState.slotH > 0; i++) sleep(10);
    }

    /** The two timed presses of the bar game: the bottom zone, then near the centre. */
    static void throwStone() {
        for (int i = 0; i < 1000 && GameState.lastKey != 1; i++) sleep(10);
        for (int i = 0; i < 4000 && GameState.tickCount < 176; i++) sleep(5);
        press(FIRE);
        assertEquals(2, GameState.lastKey);
        for (int i = 0; i < 4000 && (GameState.tickCount < 100 || GameState.tickCount > 112); i++) sleep(5);
        press(FIRE);
        assertEquals(3, GameState.lastKey);
        assertTrue(GameState.tempD > 0);
    }

    /** Plays until the result screen; while wantPoint, presses only when the stone meets the water. */
    static void playUntilResult(boolean wantPoint) {
        waitCursor(3);
        GameState.speedLevel = 7;
        for (int i = 0; i < 30000 && GameState.cursor == 3; i++) {
            if (GameState.isMessage || GameState.dialogState != 0) {
                screen().keyPressed(FIRE);
                sleep(30);
            } else if (GameState.bufferMark == 2 && (!wantPoint || GameState.retryCount > 0 || GameState.tempM == GameState.tempB)) {
                screen().keyPressed(FIRE);
                sleep(15);
            } else {
                sleep(1);
            }
            if (i % 500 == 0) dump("p" + i);
        }
        dump("end");
    }

    static int savedExp() throws Exception {
        RecordStore store = RecordStore.openRecordStore("muldol2", false);
        byte[] b = store.getRecord(1);
        store.closeRecordStore();
        return SS2.packInt(b[17], b[18], b[19], b[20]);
    }

    @Test
    public void newGamePlaysAStageToTheResultAndGameOver() throws Exception {
        waitCursor(10);
        sleep(1000);
        press(FIRE);
        waitCursor(1);
        press(FIRE);
        waitCursor(4);
        waitIdle();
        press(FIRE);
        assertEquals(1, GameState.dirX);
        waitIdle();
        press(FIRE);
        waitCursor(7);
        sleep(300);
        assertEquals(0, GameState.difficulty);
        for (int i = 0; i < 3; i++) {
            press(FIRE);
        }
        waitCursor(2);
        sleep(300);
        assertEquals(1, GameState.stageMode);
        press(SOFT_LEFT);
        assertEquals(4, GameState.stageMode);
        press(FIRE);
        assertEquals(0, GameState.stageMode);
        throwStone();

        playUntilResult(true);
        assertEquals(6, GameState.cursor);
        assertTrue(GameState.worldX > 0);
        assertTrue(GameState.retryCount > 0);
        for (int i = 0; i < 1000 && GameState.shakeX < 10; i++) sleep(10);
        dump("result");
        assertTrue(GameState.isSwapped);
        assertEquals(GameState.retryCount, GameState.exp);
        assertEquals(GameState.retryCount, savedExp());
        int best = GameState.exp;

        // Back to the bar game and a throw that scores nothing: game over, the record stays.
        press(SOFT_LEFT);
        waitCursor(2);
        sleep(300);
        assertEquals(0, GameState.stageMode);
        throwStone();
        playUntilResult(false);
        assertEquals(6, GameState.cursor);
        for (int i = 0; i < 1000 && GameState.shakeX < 10; i++) sleep(10);
        dump("gameover");
        assertFalse(GameState.isSwapped);
        assertEquals(best, GameState.exp);
        press(SOFT_RIGHT);
        waitCursor(4);
        assertEquals(4, GameState.cursor);
    }
}
