import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.RunWith;

/**
 * Base of the tests that run inside the game (see GameRunner): the running MIDlet, its canvas,
 * keys pressed on the canvas and waits for the game loop.
 */
@RunWith(GameRunner.class)
public abstract class GameTest {
    public static MIDlet midlet;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameScreen screen() {
        return (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Presses a key on the canvas and waits until the game loop has taken it and gone on. */
    static void press(int key) {
        screen().keyPressed(key);
        for (int i = 0; i < 200 && GameState.unusedT != GameState.version; i++) {
            sleep(10);
        }
        sleep(250);
    }

    /** Waits up to ten seconds for the screen that GameState.cursor names. */
    static void waitCursor(int cursor) {
        for (int i = 0; i < 1000 && GameState.cursor != cursor; i++) {
            sleep(10);
        }
    }

    /**
     * From the start to play (screen 3) in a new game by the keys: sound prompt, title, main menu,
     * mode menu, new game, prologue skipped, bar game. The throw is left to the bar game's own end:
     * a full throw (tempD) and the loading by faceLevel 2, as updateMoveState requests it.
     */
    static void startPlay() {
        waitCursor(10);
        sleep(1000);
        press(FIRE);
        waitCursor(1);
        press(FIRE);
        waitCursor(4);
        press(FIRE);
        press(FIRE);
        waitCursor(7);
        press(SOFT_LEFT);
        waitCursor(2);
        GameState.tempD = GameState.screenHeight;
        screen().faceLevel = 2;
        GameState.selectedItem = 9;
        waitCursor(3);
        GameState.speedLevel = 7;
    }
}
