import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTest {

    /** True when the play's row (stoneRow) moves within two seconds. */
    static boolean playMoves() {
        int row = GameState.stoneRow;
        for (int i = 0; i < 200 && GameState.stoneRow == row; i++) {
            sleep(10);
        }
        return GameState.stoneRow != row;
    }

    @Test
    public void optionDialogAndPauseResumeDuringPlay() {
        startPlay();
        // The story message of mode 0 first: open, page out, count out.
        for (int i = 0; i < 1000 && GameState.messageOpenStep < 10; i++) {
            sleep(10);
        }
        for (int i = 0; i < 4; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 500 && GameState.isMessage; i++) {
            sleep(10);
        }
        for (int i = 0; i < 500 && GameState.messageOpenStep > 0; i++) {
            sleep(10);
        }
        assertTrue(playMoves());

        // The soft key opens the option dialog on its first item and holds play; again, it closes.
        press(SOFT_LEFT);
        assertTrue(GameState.isOptionsDialog);
        assertEquals(0, GameState.optionsDialogCursor);
        assertFalse(playMoves());
        press(SOFT_LEFT);
        assertFalse(GameState.isOptionsDialog);
        assertEquals(3, GameState.currentScreen);

        // The host pauses the MIDlet: the canvas is hidden, the loop holds and keys wait.
        SS2 game = (SS2) midlet;
        game.pauseApp();
        assertTrue(GameState.isPaused);
        assertFalse(playMoves());
        // Started again and shown: the pause screen, which only the confirm key leaves.
        game.startApp();
        screen().showNotify();
        assertTrue(GameState.isPaused);
        assertTrue(GameState.isScreenShown);
        press(UP);
        assertTrue(GameState.isPaused);
        press(FIRE);
        assertFalse(GameState.isPaused);
        assertEquals(3, GameState.currentScreen);
    }
}
