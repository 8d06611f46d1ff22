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
        // Keys are dropped while a menu scene's transition (transitionCountdown) runs.
        settle();
        screen().keyPressed(key);
        for (int i = 0; i < 200 && GameState.pendingKey != GameState.noKeyMarker; i++) {
            sleep(10);
        }
        sleep(250);
    }

    /** Waits up to ten seconds until GameState.currentScreen is screenId. */
    static void waitScreen(int screenId) {
        for (int i = 0; i < 1000 && GameState.currentScreen != screenId; i++) {
            sleep(10);
        }
    }

    /** Goes from the start through the sound prompt (sound on) and the title to the main menu. */
    static void toMainMenu() {
        // The first paint builds the sound player (slow here, with no sound device) before the
        // sound prompt's key may leave it.
        for (int i = 0; i < 2000 && !GameState.isLoaded; i++) {
            sleep(10);
        }
        waitScreen(10);
        sleep(1000);
        press(FIRE);
        waitScreen(1);
        press(FIRE);
        waitScreen(4);
        settle();
        sleep(300);
    }

    /** Waits up to ten seconds for the menu's scene transition to end (keys are ignored until then). */
    static void settle() {
        for (int i = 0; i < 1000 && GameState.transitionCountdown > 0; i++) {
            sleep(10);
        }
    }

    /** Waits until GameState.currentScreen is screenId, and for its entry to settle. */
    static void enter(int screenId) {
        waitScreen(screenId);
        sleep(300);
    }

    /** Waits for the end of a menu scene's transition, when keys count again. */
    static void waitIdle() {
        settle();
        sleep(100);
    }

    /** The throw in the bar game: a press in the bar's bottom zone, then one near its centre. */
    static void throwStone() {
        for (int i = 0; i < 1000 && GameState.barGameState != 1; i++) {
            sleep(10);
        }
        for (int i = 0; i < 4000 && GameState.barMarkerY < 176; i++) {
            sleep(5);
        }
        press(FIRE);
        for (int i = 0; i < 4000 && (GameState.barMarkerY < 100 || GameState.barMarkerY > 112); i++) {
            sleep(5);
        }
        press(FIRE);
    }

    /**
     * Plays at the fast loop speed until the screen changes: messages are confirmed and the stone
     * is struck on every pass, where it meets the water until the score reaches points.
     */
    static void playUntilResult(int points) {
        waitScreen(3);
        GameState.speedLevel = 7;
        for (int i = 0; i < 30000 && GameState.currentScreen == 3; i++) {
            if (GameState.isMessage || GameState.dialogState != 0) {
                screen().keyPressed(FIRE);
                sleep(30);
            } else if (GameState.pathPhase == 2 && (GameState.points >= points || GameState.stoneRow == GameState.waterRow)) {
                screen().keyPressed(FIRE);
                sleep(15);
            } else {
                sleep(1);
            }
        }
    }

    /**
     * From the start to play (screen 3) in a new game by the keys: sound prompt, title, main menu,
     * mode menu, new game, prologue skipped, bar game. The throw is left to the bar game's own end:
     * a full throw (power) and the loading by loadMode 2, as updateMoveState requests it.
     */
    static void startPlay() {
        toMainMenu();
        press(FIRE);
        press(FIRE);
        waitScreen(7);
        press(SOFT_LEFT);
        waitScreen(2);
        GameState.power = GameState.maxPower;
        screen().loadMode = 2;
        GameState.requestedScreen = 9;
        waitScreen(3);
        GameState.speedLevel = 7;
    }
}
