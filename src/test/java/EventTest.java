import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends GameTest {

    /** Waits up to ten seconds for the story message of mode 0 to count in. */
    static void waitMessageDue() {
        for (int i = 0; i < 1000 && GameState.messageOpenStep < 10; i++) {
            sleep(10);
        }
    }

    @Test
    public void eventDialogOpensPagesClosesAndPlayGoesOn() {
        startPlay();
        assertEquals(3, GameState.currentScreen);
        assertEquals(0, GameState.mode);
        waitMessageDue();
        assertEquals(0, GameState.dialogState);
        // The confirm key opens the first event's dialog, slid fully in.
        press(FIRE);
        assertEquals(1, GameState.dialogState);
        assertEquals(0, GameState.eventId);
        assertEquals(0, GameState.dialogLine);
        assertEquals(10, GameState.dialogSlide);
        // It pages on the keys, and its last line closes it.
        press(FIRE);
        assertEquals(1, GameState.dialogLine);
        press(FIRE);
        assertEquals(2, GameState.dialogLine);
        assertEquals(1, GameState.dialogState);
        press(FIRE);
        assertEquals(0, GameState.dialogState);
        assertEquals(3, GameState.dialogLine);
        assertTrue(GameState.dialogDone);
        // The message it told counts out, and play goes on.
        for (int i = 0; i < 500 && GameState.isMessage; i++) {
            sleep(10);
        }
        assertFalse(GameState.isMessage);
        int row = GameState.stoneRow;
        for (int i = 0; i < 500 && GameState.stoneRow == row; i++) {
            sleep(10);
        }
        assertTrue(GameState.stoneRow != row);
        assertEquals(3, GameState.currentScreen);
        // The event runs on the struck stones' turns; at its end its closing dialog opens.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && GameState.dialogState == 0) {
            if (GameState.isMessage) {
                screen().keyPressed(FIRE);
                sleep(60);
            } else if (GameState.pathPhase == 2 && GameState.stoneRow == GameState.waterRow) {
                screen().keyPressed(FIRE);
                sleep(15);
            } else {
                sleep(1);
            }
        }
        assertEquals(1, GameState.dialogState);
        assertEquals(10, GameState.eventTurn);
        // Paging it to its end ends the event: the next one waits, and play goes on.
        for (int i = 0; i < 10 && GameState.dialogState != 0; i++) {
            press(FIRE);
        }
        assertEquals(0, GameState.dialogState);
        assertEquals(1, GameState.eventId);
        assertEquals(0, GameState.eventTurn);
        assertEquals(3, GameState.currentScreen);
    }
}
