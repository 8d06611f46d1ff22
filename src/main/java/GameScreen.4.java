/*
 * Drives the menu, options, text-entry, ranking and stage-select screens on a Canvas, keeping
 * nearly all shared state in static GameState fields. GameState.dirX holds the current scene
 * number. handleKey sends each key to that scene's handler, and updateScene advances that scene's
 * timers once per tick. setScene switches scenes and starts a ten-tick transition countdown in
 * GameState.slotH. Keys are ignored while the countdown runs, and drawHud2 uses it to slide the
 * ground image. Stage select has its own draw, update and key methods built on the same countdown
 * and blink counters.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main canvas: menus, stage selection and game screens.

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Used here only to end the application from the exit-confirmation scene.
     */
    private SS2 midlet;
    StringTable engine;
    BitmapFont font;

    InputStream input = null;

    // Threading
    Thread gameThread = new Thread(this);

    // Game
    Random random = new Random(System.currentTimeMillis());
    Calendar calendar = Calendar.getInstance();

    // Images
    private ImageSlots handAnim1;
    private ImageSlots cursorSprite;
    private Image logoImage;
    private Image titleBack;
    private Image bgImage;
    private Image copyrightImage;
    private Image titleImage;
    private Image groundImage;
    private Image lightImage;
    private Image arrowImage;
    private Image[] digitImages;
    private Image[] coinImages;
    private Image bannerImage;
    private Image arrowImage3;
    private Image cursorImage;
    private Image[] bubbleImages;
    private Image buttonImage;
    private Image backgroundImage;
    private Image dialogImage;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    private Image flashImage;

    // State
    boolean paused;
    boolean dirty;
    /**
     * Shared tick counter. updateTimedScene counts it to 10 or 1000, updateSimpleTimer wraps it
     * past 10000, and scene changes into the ranking and text-entry scenes reset it to 0.
     */
    int animFrame;
    int loadStep = 0;
    int lastStep = 9;
    /**
     * Set to 2 before requesting pending screen 9 from the mode menu or continueGame, and to 1
     * when an open stage is confirmed in stage select.
     */
    int faceLevel;
    byte[] buffer = null;

    /**
     * In the shown code this only ever holds 0 or 1. handleInputMode flips it with two keys as a
     * two-way toggle and resets canvasHeight on every flip.
     */
    public static int canvasWidth;
    public static boolean debugMode;

    /**
     * Index moved by handleInputMode only while canvasWidth is 0. Its floor is 0, but nothing here
     * caps it from above.
     */
    public static int canvasHeight;
    int frameCounter;

    int frameTick;
    boolean alreadyLoaded;
    boolean exitRequested;
    /**
     * Highlighted entry, 0 or 1, of the two-choice dialog in handleMenuSelect. Both movement keys
     * wrap between the two values.
     */
    byte cursorIndex;
    /**
     * While true, stage select shows the locked-stage message panel, and only a confirm key does
     * anything: it clears the flag.
     */
    boolean canExit;
    int speedLevel = 1;
    int[] speedTable = { 20, 43, 33, 49, 59, 79, 99, 130 };
    int animFrameA;

    int animFrameB;

    int levelIndex;

    /**
     * Paints the background layer shared by stage select. The decorative images sit at fixed
     * offsets from the screen edges and centre, so they follow the screen size. The ground image
     * is drawn last, shifted down by the blink value slotF plus a transition offset.
     */
    private void drawHud2(Graphics graphics) {
        int offset = 0;
        fillRectColor(graphics, 0, 0, GameState.timer, GameState.frameCount + 2, 15459545);
        drawImage(graphics, digitImages[0], 20, screenHeight() - 52);
        drawImage(graphics, digitImages[0], 0, screenHeight() - 26);
        drawImage(graphics, digitImages[1], 4, screenHeight() - 43);
        drawImage(graphics, digitImages[0], 70, screenHeight() - 30);
        drawImage(graphics, digitImages[1], 44, screenHeight() - 63);
        drawImage(graphics, digitImages[1], 104, screenHeight() - 45);
        drawImage(graphics, digitImages[1], 15, screenHeight() - 108);
        drawImage(graphics, digitImages[2], halfScreenWidth() - 50, halfScreenHeight() + 15);
        drawImage(graphics, digitImages[2], halfScreenWidth() - 5, halfScreenHeight() - 5);
        drawImage(graphics, digitImages[1], 4, halfScreenHeight() - 4);
        drawImage(graphics, digitImages[1], halfScreenWidth() + 15, screenHeight() - 30);
        drawImageAligned(graphics, digitImages[1], screenWidth() - 20, halfScreenHeight() - 78, 1);
        drawImageAligned(graphics, lightImage, 60, screenHeight() + 2, 5);
        // The offset rises and then falls as slotH counts down from 10. For example, with
        // frameCount minus ground height = 60, the step is 60/3 = 20. slotH 9 gives 20, slotH 7
        // gives 60, slotH 5 gives 100 and slotH 2 gives 40. At slotH 10 it gives 0, since 10 - 10
        // = 0.
        if (GameState.slotH > 0) {
            byte slot;
            if ((slot = GameState.slotH) > 5)
                offset = (GameState.frameCount - imageHeight(groundImage)) / 3 * (10 - slot);
            else
                offset = (GameState.frameCount - imageHeight(groundImage)) / 3 * slot;
        }
        // Fills the strip above the ground down to where the ground image starts, so the shifted
        // ground never leaves old pixels above it.
        fillRectColor(graphics, 0, 0, GameState.timer, GameState.slotF + offset, 39412);
        drawImage(graphics, groundImage, 0, 0 + GameState.slotF + offset);

    }

    /**
     * Every scene change resets the cursor, the page index dirY and the cycling counter dirZ. It
     * also starts a ten-tick transition in which handleKey ignores keys. Some scenes then restore
     * a remembered cursor instead of starting at the top entry.
     */
    private static void setScene(byte scene) {
        GameState.dirX = scene;
        GameState.isMoving = true;
        GameState.slotC = 0;
        GameState.slotH = 10;
        GameState.dirY = 0;
        GameState.dirZ = 0;
        switch (scene) {
            case 0:
                // Returning to the main menu restores its cursor from slotD, which handleMainMenu
                // saved on confirm. It also forgets the sub-menu position in slotE.
                GameState.slotC = GameState.slotD;
                GameState.slotE = 0;
                return;

            case 1:
            case 5:
                // Scenes 1 and 5 reopen on the entry last chosen in the mode menu, kept in slotE
                // by handleMenuSelect.
                GameState.slotC = GameState.slotE;
                return;

            case 8:
                GameState.slotC = GameState.slotE;
                // Entering scene 8 also stops the ranking exchange, so updateTimedScene does
                // nothing until handleSceneA sets rankingActive again.
                GameState.rankingActive = 0;
                break;

            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            default:
                break;
        }
    }

    /**
     * Runs first in every tick. When the countdown reaches 0, isMoving clears, and from then on
     * handleKey accepts keys and drawStageSelect draws more than the background.
     */
    private static void tickTimers() {
        if (GameState.isMoving && GameState.slotH > 0) {
            GameState.slotH--;
            // While cursor is 8 and speed is at least 15, the countdown is held at 5. slotH then
            // never reaches 0, and isMoving stays true until one of those values changes.
            if (GameState.cursor == 8 && GameState.speed >= 15 && GameState.slotH < 5)
                GameState.slotH = 5;
            if (GameState.slotH == 0)
                GameState.isMoving = false;
        }
    }

    /**
     * The order is countdown first, then the scene's own counter, then the blink step, which runs
     * every tick whatever the scene.
     */
    private void updateScene() {
        tickTimers();
        switch (GameState.dirX) {
            case 5:
                advanceFrameCounter();
                break;

            case 7:
                updateSimpleTimer();
                break;

            case 10:
                updateTimedScene();
                break;

            case 4:
                retreatFrameCounter();
                break;

            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            default:
                break;
        }
        advanceBlink();
    }

    /**
     * Scene 10 work, active only while rankingActive is 1. reserve chooses the branch: 0 calls
     * submitScore and 1 calls loadRecords. Phase 0 is a pause. animFrame climbs from 0 to 10 over
     * ten ticks, and the eleventh tick resets it and moves to phase 1. Values of reserve other
     * than 0 and 1 do nothing.
     */
    private void updateTimedScene() {
        if (GameState.rankingActive == 1) {
            if (GameState.reserve == 0) {
                if (GameState.rankingPhase == 0) {
                    if (animFrame < 10) {
                        animFrame++;
                        return;
                    }
                    animFrame = 0;
                    GameState.rankingPhase = 1;
                    return;
                }
                if (GameState.rankingPhase == 1) {
                    // Called again on every tick for as long as rankingPhase stays 1.
                    submitScore();
                    return;
                }
            } else if (GameState.reserve == 1) {
                if (GameState.rankingPhase == 0) {
                    if (animFrame < 10) {
                        animFrame++;
                        return;
                    }
                    animFrame = 0;
                    GameState.rankingPhase = 1;
                    return;
                }
                if (GameState.rankingPhase == 1) {
                    loadRecords();
                    return;
                }
                // Phase 2 counts animFrame to 1000 and then restarts the count without leaving
                // phase 2.
                if (GameState.rankingPhase == 2) {
                    if (animFrame < 1000) {
                        animFrame++;
                        return;
                    }
                    animFrame = 0;
                }
            }
        }
    }

    private void updateSimpleTimer() {
        animFrame++;
        if (animFrame > 10000)
            animFrame = 0;
    }

    /**
     * Cycles dirZ through the seven values 0..6 once per tick while scene 5 is shown.
     * retreatFrameCounter runs the same cycle backwards for scene 4.
     */
    private static void advanceFrameCounter() {
        GameState.dirZ++;
        if (GameState.dirZ > 6)
            GameState.dirZ = 0;
    }

    private static void retreatFrameCounter() {
        if (GameState.dirZ > 0) {
            GameState.dirZ--;
            return;
        }
        GameState.dirZ = 6;
    }

    /**
     * Returns the text view to the top of the round text range. updateScrollLayout is called only
     * after the range fields are set, so it works from the new values.
     */
    private void resetPlayerState() {
        GameState.scrollOffset = 0;
        GameState.scrollLine = 0;
        GameState.textStart = GameState.roundTextStart;
        GameState.textEnd = GameState.roundTextEnd;
        updateScrollLayout();
    }

    /**
     * slotG cycles 0..3 every tick. slotF swings between 0 and 8, with isHidden as the direction
     * flag. Starting at 0 it rises for eight ticks, spends one tick setting isHidden at 8, falls
     * for eight ticks, and spends one tick clearing the flag at 0. The full period is 18 ticks,
     * and drawHud2 reads slotF as the ground's vertical offset.
     */
    private static void advanceBlink() {
        if (GameState.slotG < 3)
            GameState.slotG++;
        else
            GameState.slotG = 0;
        if (GameState.isHidden) {
            if (GameState.slotF > 0) {
                GameState.slotF--;
                return;
            }
            GameState.isHidden = false;
            return;
        }
        if (GameState.slotF < 8)
            GameState.slotF++;
        else
            GameState.isHidden = true;
    }

    /**
     * All input is dropped while a scene transition is still counting down. Scene 3 has no
     * handler, so its keys are always ignored.
     */
    private void handleKey(int key) {
        if (GameState.slotH > 0)
            return;
        switch (GameState.dirX) {
            case 0:
                handleMainMenu(key);
                return;

            case 1:
                handleMenuSelect(key);
                return;

            case 2:
                handleOptionsMenu(key);
                return;

            case 4:
                handleSceneE(key);
                return;

            case 5:
                handleSceneD(key);
                return;

            case 6:
                handleSceneC(key);
                return;

            case 7:
                handleTextInput(key);
                return;

            case 8:
                handleSceneB(key);
                return;

            case 9:
                handleSceneA(key);
                return;

            case 10:
                handleInputMode(key);
                return;

            case 3:
            default:
                return;
        }
    }

    private void handleInputMode(int key) {
        switch (key) {
            case -8:
            case -6:
                // Leaving is refused during the pause and the call phase. It is only allowed once
                // rankingPhase has moved past 1. The exit then restarts the music, returns to
                // scene 8 and rewinds the phase for the next visit.
                if (GameState.rankingPhase != 0 && GameState.rankingPhase != 1) {
                    animFrame = 0;
                    playSound((byte) 1, true);
                    setScene((byte) 8);
                    GameState.rankingPhase = 0;
                }
                return;

            case -2:
                // canvasHeight moves only in column 0. Increasing it is also blocked while
                // debugMode is set.
                if (canvasWidth == 0 && !debugMode)
                    canvasHeight++;
                return;

            case -1:
                if (canvasWidth == 0 && canvasHeight > 0) {
                    canvasHeight--;
                    return;
                }
                return;

            case -4:
                if (canvasWidth == 0) {
                    canvasWidth = 1;
                    canvasHeight = 0;
                    return;
                }
                return;

            case -3:
                if (canvasWidth == 1) {
                    canvasWidth = 0;
                    canvasHeight = 0;
                    return;
                }
                return;

            default:
                return;
        }
    }

    // frameCounter picks the column (12 per row), frameTick the row; row 3 confirms the entry
    private void handleTextInput(int key) {
        switch (key) {
            case -5:
            case -7:
                if (frameTick == 3) {
                    // Confirming in row 3 with at least 4 entries moves the typed text into
                    // keyChars, clears the buffer and count, and moves on to scene 9.
                    if (GameState.lastResult >= 4) {
                        frameCounter = 0;
                        frameTick = 0;
                        GameState.keyChars = GameState.emptyText;
                        GameState.lastResult = 0;
                        GameState.emptyText = "";
                        setScene((byte) 9);
                        return;
                    }
                } else if (GameState.lastResult < 12) {
                    // The entry index is 287 + column + row * 12, so rows 0..2 cover entries
                    // 287..322. For example, column 5 in row 1 gives 287 + 17 = 304.
                    GameState.emptyText = new StringBuffer().append(GameState.emptyText).append(getText(287 + (frameCounter + (frameTick * 12)))).toString();
                    GameState.lastResult++;
                }
                break;

            case -4:
                // Horizontal movement applies only in the three character rows and wraps between
                // columns 0 and 11.
                if (frameTick < 3) {
                    if (frameCounter == 11) {
                        frameCounter = 0;
                        return;
                    }
                    frameCounter++;
                    return;
                }
                break;

            case -3:
                if (frameTick < 3) {
                    if (frameCounter == 0) {
                        frameCounter = 11;
                        return;
                    }
                    frameCounter--;
                    return;
                }
                break;

            case -2:
                if (GameState.lastResult >= 4) {
                    if (frameTick == 3) {
                        frameTick = 0;
                        return;
                    }
                    frameTick++;
                    return;
                }
                if (frameTick == 2) {
                    frameTick = 0;
                    return;
                }
                frameTick++;
                return;

            // Moving up from row 0 wraps to the lowest row currently allowed: row 3 once 4 entries
            // exist, otherwise row 2.
            case -1:
                if (frameTick == 0) {
                    if (GameState.lastResult >= 4) {
                        frameTick = 3;
                        return;
                    }
                    frameTick = 2;
                    return;
                }
                frameTick--;
                return;

            case -6:
            case -8:
                // With nothing typed, the back keys leave for scene 8 and reset the grid cursor.
                // Otherwise they delete instead, with lastResult used as the text length, so the
                // text is cut back to lastResult characters.
                if (GameState.lastResult == 0) {
                    frameCounter = 0;
                    frameTick = 0;
                    setScene((byte) 8);
                    return;
                }
                GameState.lastResult--;
                GameState.emptyText = GameState.emptyText.substring(0, GameState.lastResult);
                return;

            default:
                return;
        }
    }

    /**
     * Scene 9 confirm stops the music and starts the ranking exchange in scene 10. Phase 0 and
     * animFrame 0 make updateTimedScene begin with its full eleven-tick pause. The set order
     * matters: setScene would not reset these values, but it runs before them here.
     */
    private void handleSceneA(int key) {
        switch (key) {
            case -7:
                stopSound();
                GameState.rankingActive = 1;
                setScene((byte) 10);
                GameState.rankingCounter = 5;
                animFrame = 0;
                GameState.rankingPhase = 0;
                return;

            case -6:
                playSound((byte) 1, true);
                setScene((byte) 8);
                return;

            case -8:
                playSound((byte) 1, true);
                setScene((byte) 8);
                return;
        }
    }

    /**
     * Scene 8 confirm branches on reserve. A value of 0 goes through name entry in scene 7 with
     * isReady set, and 1 goes straight to scene 9 with isReady cleared. Any other value leaves the
     * scene unchanged, though animFrame is still reset.
     */
    private void handleSceneB(int key) {
        switch (key) {
            case -7:
                animFrame = 0;
                if (GameState.reserve == 0) {
                    GameState.isReady = true;
                    setScene((byte) 7);
                    return;
                }
                if (GameState.reserve == 1) {
                    GameState.isReady = false;
                    setScene((byte) 9);
                    return;
                }
                return;

            case -6:
                setScene((byte) 0);
                return;

            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Scene 6 is the exit confirmation. The music is stopped before the midlet is asked to exit.
     */
    private void handleSceneC(int key) {
        switch (key) {
            case -7:
                stopSound();
                midlet.exitGame();
                return;

            case -6:
                setScene((byte) 0);
                return;

            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Scene 5 pages through dirY 0..14 with wrap-around in both directions. Three different keys
     * all step forward.
     */
    private void handleSceneD(int key) {
        switch (key) {
            default:
                return;

            case -5:
            case -4:
                if (GameState.dirY < 14) {
                    GameState.dirY++;
                    return;
                }
                GameState.dirY = 0;
                return;

            case -3:
                if (GameState.dirY > 0) {
                    GameState.dirY--;
                    return;
                }
                GameState.dirY = 14;
                return;

            case -7:
                if (GameState.dirY < 14) {
                    GameState.dirY++;
                    return;
                }
                GameState.dirY = 0;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Same paging as handleSceneD, but over the four pages 0..3 for scene 4.
     */
    private void handleSceneE(int key) {
        switch (key) {
            default:
                return;

            case -5:
            case -4:
                if (GameState.dirY < 3) {
                    GameState.dirY++;
                    return;
                }
                GameState.dirY = 0;
                return;

            case -3:
                if (GameState.dirY > 0) {
                    GameState.dirY--;
                    return;
                }
                GameState.dirY = 3;
                return;

            case -7:
                if (GameState.dirY < 3) {
                    GameState.dirY++;
                    return;
                }
                GameState.dirY = 0;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Scene 2 has three rows selected by slotC: music, a flag toggled by XOR, and speedLevel. The
     * forward keys and the backward key give the same result on the first two rows. Only
     * speedLevel differs: it cycles 1..5 upward or 5..1 downward.
     */
    private void handleOptionsMenu(int key) {
        switch (key) {
            case -5:
            case -4:
            case -7:
                switch (GameState.slotC) {
                    case 0:
                        if (GameState.musicOn < 1) {
                            GameState.musicOn++;
                            playSound((byte) 1, true);
                            return;
                        } else {
                            stopSound();
                            GameState.musicOn = 0;
                        }
                        return;

                    case 1:
                        // Flipping with XOR keeps the flag at 0 or 1 as long as it starts there. A
                        // short vibration plays only when the flag becomes 1.
                        GameState.paused ^= 1;
                        if (GameState.paused == 1) {
                            vibrate2(100);
                            return;
                        }
                        return;

                    case 2:
                        if (GameState.speedLevel < 5) {
                            GameState.speedLevel++;
                            return;
                        }
                        GameState.speedLevel = 1;
                        return;
                }
                return;

            case -3:
                switch (GameState.slotC) {
                    case 0:
                        if (GameState.musicOn > 0) {
                            stopSound();
                            GameState.musicOn = 0;
                        } else {
                            GameState.musicOn = 1;
                            playSound((byte) 1, true);
                        }
                        return;

                    case 1:
                        GameState.paused ^= 1;
                        if (GameState.paused == 1) {
                            vibrate2(100);
                            return;
                        }
                        return;

                    case 2:
                        if (GameState.speedLevel > 1) {
                            GameState.speedLevel--;
                            return;
                        }
                        GameState.speedLevel = 5;
                        return;
                }
                return;

            // posY seeds the arrow's slide offset: half an arrow height for a single step, three
            // halves when the cursor wraps across the three rows. Its sign follows the direction
            // of travel. The arithmetic shift rounds negative values down, so an arrow height of
            // 11 gives (0 - 11) >> 1 = -6 rather than -5.
            case -2:
                if (GameState.slotC < 2) {
                    GameState.slotC++;
                    GameState.posY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 0;
                    GameState.posY = (imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.posX = -3;
                return;

            case -1:
                if (GameState.slotC > 0) {
                    GameState.slotC--;
                    GameState.posY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 2;
                    GameState.posY = (0 - imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.posX = -3;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Requests pending screen 7 with fresh progress. hitCount (the stage cursor) and level return
     * to 0, and weapon becomes 1. dirX is put back to 0 directly, without the transition that
     * setScene would start.
     */
    private void startGame() {
        setPendingScreen((byte) 7);
        GameState.hitCount = 0;
        GameState.dirX = 0;
        GameState.level = 0;
        GameState.weapon = 1;
        GameState.lastKey = 0;
        GameState.prevKey = 0;
        GameState.isTouchEnabled = true;
    }

    /**
     * Scene 1 mode menu. isJumping marks a blocking message that only a confirm key dismisses.
     * isVisible marks a two-choice dialog, alreadyLoaded marks a second confirmation step inside
     * it, and exitRequested marks a message shown inside the dialog.
     */
    private void handleMenuSelect(int key) {
        if (GameState.isJumping && key != -5 && key != -7)
            return;
        if (GameState.isVisible) {
            if (alreadyLoaded) {
                switch (key) {
                    case -6:
                    case -8:
                        alreadyLoaded = false;
                        GameState.isVisible = false;
                        return;

                    case -7:
                        startGame();
                        return;
                }
                return;
            }
            switch (key) {
                case -6:
                case -8:
                    if (!exitRequested) {
                        cursorIndex = 0;
                        GameState.isVisible = false;
                    }
                    break;

                case -5:
                case -7:
                    if (exitRequested) {
                        exitRequested = false;
                        return;
                    }
                    // Choice 0 continues when charm is non-zero, and otherwise shows the
                    // exitRequested message. Choice 1 starts a new game at once when charm is 0,
                    // and otherwise asks again through the alreadyLoaded step.
                    if (cursorIndex == 0) {
                        if (GameState.charm == 0)
                            exitRequested = true;
                        else
                            continueGame();
                    } else if (GameState.charm == 0) {
                        startGame();
                    } else {
                        alreadyLoaded = true;
                    }
                    cursorIndex = 0;
                    return;

                case -1:
                    if (cursorIndex == 0) {
                        cursorIndex = 1;
                        return;
                    }
                    cursorIndex--;
                    return;

                case -2:
                    if (cursorIndex == 1) {
                        cursorIndex = 0;
                        return;
                    }
                    cursorIndex++;
                    return;
            }
            return;
        }
        // QWERTY shortcut keys select an entry directly
        if (key == 114) {
            key = -5;
            GameState.slotC = 0;
        } else if (key == 116) {
            key = -5;
            GameState.slotC = 1;
        } else if (key == 121) {
            key = -5;
            GameState.slotC = 2;
        } else if (key == 102) {
            key = -5;
            GameState.slotC = 3;
        }
        switch (key) {
            case -5:
            case -7:
                if (GameState.isJumping) {
                    GameState.isJumping = false;
                    return;
                }
                // The chosen entry is saved in slotE so setScene can restore this cursor when
                // scene 1 or 5 is reopened.
                GameState.slotE = GameState.slotC;
                switch (GameState.modeTypes[GameState.slotC]) {
                    // Type 0 entries start a game. When keyCount is positive, the two-choice
                    // dialog opens first.
                    case 0:
                        GameState.level = GameState.slotC;
                        if (GameState.keyCount > 0) {
                            GameState.isVisible = true;
                            return;
                        }
                        startGame();
                        return;

                    case 1:
                    case 2:
                        GameState.level = GameState.slotC;
                        setPendingScreen((byte) 5);
                        GameState.dirX = 0;
                        return;

                    case 3:
                        // Type 3 entries need energy equal to 1. Otherwise the blocking message
                        // flag is raised.
                        if (GameState.energy == 1) {
                            GameState.level = 3;
                            faceLevel = 2;
                            setPendingScreen((byte) 9);
                            GameState.dirX = 0;
                            GameState.hitCount = 0;
                            return;
                        }
                        GameState.isJumping = true;
                        return;
                }
                return;

            case -2:
                if (GameState.slotC < 3) {
                    GameState.slotC++;
                    GameState.posY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 0;
                    GameState.posY = (imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.posX = -3;
                return;

            case -1:
                if (GameState.slotC > 0) {
                    GameState.slotC--;
                    GameState.posY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 3;
                    GameState.posY = (0 - imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.posX = -3;
                return;

            // Leaves for the main menu unless alreadyLoaded is set. In that case it only sets the
            // flag again, which leaves the state unchanged.
            case -6:
            case -8:
                if (!GameState.isVisible && !alreadyLoaded) {
                    GameState.dirX = 0;
                    setScene((byte) 0);
                    return;
                }
                alreadyLoaded = true;
                return;
            default:
                return;
        }
    }

    /**
     * Opens pending screen 9 with the continue text range scrolled to the top. All fields are set
     * before updateScrollLayout runs, and every dialog flag is cleared so scene 1 reopens without
     * them.
     */
    private void continueGame() {
        GameState.isVisible = false;
        faceLevel = 2;
        setPendingScreen((byte) 9);
        GameState.dirX = 0;
        GameState.scrollOffset = 0;
        GameState.scrollLine = 0;
        GameState.textStart = GameState.continueTextStart;
        GameState.textEnd = GameState.continueTextEnd;
        GameState.bufferMark = 1;
        updateScrollLayout();
        alreadyLoaded = false;
        GameState.level = 0;
    }

    /**
     * Main menu with seven entries, 0..6. The entry number is saved in slotD so setScene(0) can
     * bring the cursor back later. spriteData maps each entry to its action, and an unlisted value
     * does nothing.
     */
    private void handleMainMenu(int key) {
        // QWERTY shortcut keys select an entry directly
        if (key == 114) {
            key = -7;
            GameState.slotC = 0;
        } else if (key == 116) {
            key = -7;
            GameState.slotC = 1;
        } else if (key == 121) {
            key = -7;
            GameState.slotC = 2;
        } else if (key == 102) {
            key = -7;
            GameState.slotC = 3;
        } else if (key == 103) {
            key = -7;
            GameState.slotC = 4;
        } else if (key == 104) {
            key = -7;
            GameState.slotC = 5;
        } else if (key == 118) {
            key = -7;
            GameState.slotC = 6;
        }
        switch (key) {
            case -5:
            case -7:
                GameState.slotD = GameState.slotC;
                switch (GameState.spriteData[GameState.slotC]) {
                    case 0:
                        if (GameState.isVisible)
                            GameState.isVisible = false;
                        setScene((byte) 1);
                        return;

                    case 5:
                        setScene((byte) 6);
                        return;

                    case 3:
                        // Integer division drops the remainder of the bonus. For example, exp 3,
                        // attack 4 and bonusPoints 250 give 3 + 4 + 2 = 9.
                        GameState.lastTime = GameState.exp + GameState.attack + GameState.bonusPoints / 100;
                        setScene((byte) 8);
                        return;

                    case 4:
                        setScene((byte) 4);
                        return;

                    case 1:
                        setScene((byte) 5);
                        return;

                    case 2:
                        setScene((byte) 2);
                        return;

                    case 6:
                        stopSound();
                        // Screen 13 is requested through the pending-screen path rather than
                        // setScene. The music is stopped first.
                        setPendingScreen((byte) 13);
                        return;
                }
                return;

            case -2:
                if (GameState.slotC < 6) {
                    GameState.slotC++;
                    GameState.posY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 0;
                    // Wrapping across the seven entries seeds six half-heights of offset, where
                    // the shorter menus use three.
                    GameState.posY = (imageHeight(arrowImage) * 6) >> 1;
                }
                GameState.posX = -3;
                return;

            case -1:
                if (GameState.slotC > 0) {
                    GameState.slotC--;
                    GameState.posY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.slotC = 6;
                    GameState.posY = (0 - imageHeight(arrowImage) * 6) >> 1;
                }
                GameState.posX = -3;
                return;
            default:
                return;
        }
    }

    /**
     * Prepares stage select. The stage cursor and the label jitter are reset, and a ten-tick
     * transition starts so keys are ignored and only the background is drawn until it ends. The
     * mode cursor returns to 0.
     */
    private void resetStageMenu() {
        GameState.missCount = 0;
        GameState.hitCount = 0;
        GameState.slotH = 10;
        GameState.isMoving = true;
        GameState.slotC = 0;
        playSound((byte) 1, true);
    }

    /**
     * Drops this screen's references to the stage-select images and sprites. drawStageSelect uses
     * every one of them, so it must not run again until they are reloaded.
     */
    private void releaseStageImages() {
        coinImages = null;
        bannerImage = null;
        arrowImage3 = null;
        cursorImage = null;
        handAnim1 = null;
        cursorSprite = null;
    }

    /**
     * The four stage positions are fixed offsets from the screen centre, and hitCount indexes
     * them. Stages 0 and 1 are always shown open. Stage 2 opens only when hasBomb is 1 and stage 3
     * only when health is 1, and a closed stage shows cursorImage in place of its banner and coin.
     */
    private void drawStageSelect(Graphics graphics) {
        int[] xs = new int[4];
        int[] ys = new int[4];
        int offset = 0;

        drawHud2(graphics);
        // During the transition only the background is drawn.
        if (GameState.isMoving)
            return;
        int cx = halfScreenWidth();
        int cy = halfScreenHeight();

        xs[0] = cx - 30; ys[0] = cy - 10;
        xs[1] = cx + 20; ys[1] = cy - 10;
        xs[2] = cx - 10; ys[2] = cy + 15;
        xs[3] = cx + 38; ys[3] = cy + 15;

        for (int idx = 0; idx < xs.length; idx++) {
            switch (idx) {
                case 0:
                case 1:
                    drawImageAligned(graphics, bannerImage, xs[idx] + (imageWidth(coinImages[idx]) >> 1) - 5, ys[idx] + 5, 5);
                    drawImageAligned(graphics, coinImages[idx], xs[idx], ys[idx], 5);
                    break;

                case 2:
                    if (idx == 2 && GameState.hasBomb == 1) {
                        drawImageAligned(graphics, bannerImage, xs[idx] + (imageWidth(coinImages[idx]) >> 1) - 5, ys[idx] + 5, 5);
                        drawImageAligned(graphics, coinImages[idx], xs[idx], ys[idx], 5);
                    } else {
                        drawImageAligned(graphics, cursorImage, xs[idx] + (imageWidth(cursorImage) >> 1) - 5, ys[idx] + 5, 5);
                    }
                    break;

                case 3:
                    if (idx == 3 && GameState.health == 1) {
                        drawImageAligned(graphics, bannerImage, xs[idx] + (imageWidth(coinImages[idx]) >> 1) - 5, ys[idx] + 5, 5);
                        drawImageAligned(graphics, coinImages[idx], xs[idx], ys[idx], 5);
                    } else {
                        drawImageAligned(graphics, cursorImage, xs[idx] + (imageWidth(cursorImage) >> 1) - 5, ys[idx] + 5, 5);
                    }
                    break;
            }
        }

        // Same open-stage test as above. The label arrow is drawn only over an open stage. Its x
        // shifts by the 0/1 value of missCount each tick, plus a small nudge per stage. For
        // example, stage 1 with missCount 1 gives cx + 20 + 1 - 1 + 2 = cx + 22.
        if (GameState.hitCount < 2 || GameState.hitCount == 2 && GameState.hasBomb == 1 || GameState.hitCount == 3 && GameState.health == 1) {
            int labelX = (xs[GameState.hitCount] + 1) - GameState.missCount;
            switch (GameState.hitCount) {
                case 0:
                    labelX -= 2;
                    break;

                case 1:
                    labelX += 2;
                    break;

                case 2:
                default:
                    break;

                case 3:
                    labelX--;
                    break;
            }
            drawImageAligned(graphics, arrowImage3, labelX, ys[GameState.hitCount] - 7, 5);
        }
        drawAnimAligned(graphics, handAnim1, xs[GameState.hitCount], ys[GameState.hitCount], 7);
        if (GameState.scaleX != 0)
            drawImageAligned(graphics, cursorSprite.images[handAnim1.colorCode], xs[GameState.hitCount] + 1, ys[GameState.hitCount], 7);
        // scaleX flips on every draw, so the cursorSprite overlay appears on alternate frames. It
        // is chosen by the animation's colorCode.
        GameState.scaleX ^= 1;
        font.setColor(0, 0, 0);
        if (!canExit) {
            drawPanel(graphics, halfScreenWidth() - 56, screenHeight() - 49 - 5, 112, 39);
            // Open stages show text entry 36 + hitCount. Closed stages 2 and 3 show entry 276 or
            // 277.
            if (GameState.hitCount < 2 || GameState.hitCount == 2 && GameState.hasBomb == 1 || GameState.hitCount == 3 && GameState.health == 1)
                drawShadowText(getText(36 + GameState.hitCount), halfScreenWidth(), (screenHeight() - 49 + 7) - 5, 106);
            else
                drawShadowText(getText(276 + (GameState.hitCount - 2)), halfScreenWidth(), (screenHeight() - 49 + 7) - 5, 106);
        }
        // The locked-stage panel replaces the bottom panel, using entry 271 or 272. It keeps only
        // the one soft-key label that handleStageSelectKey will accept.
        if (canExit) {
            drawPanel(graphics, halfScreenWidth() - 62, halfScreenHeight() - 40, 124, 80);
            drawShadowText(getText(271 + (GameState.hitCount - 2)), halfScreenWidth(), halfScreenHeight() - 30, 116);
            measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
            return;
        }
        drawString(getText(30), 4, screenHeight() - 10, 314);
        measureText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
    }

    /**
     * missCount alternates between 0 and 1 on every tick to make the label arrow jitter. The
     * shared countdown, scene counter and blink then advance as in other scenes.
     */
    private void updateStageSelect() {
        GameState.missCount++;
        if (GameState.missCount > 1)
            GameState.missCount = 0;
        updateScene();
    }

    /**
     * Keys are ignored during the transition. While the locked message shows, only confirm does
     * anything: it hides the message.
     */
    private void handleStageSelectKey(int key) {
        if (GameState.slotH > 0)
            return;
        if (canExit) {
            if (key == -5 || key == -7)
                canExit = false;
            return;
        }
        switch (key) {
            case -5:
            case -7:
            case 103:
                // This is the negation of the open-stage test used in drawing. A closed stage
                // raises the message, and an open one requests screen 9 with faceLevel 1.
                if (GameState.hitCount >= 2 && (GameState.hitCount != 2 || GameState.hasBomb != 1) && (GameState.hitCount != 3 || GameState.health != 1))
                    canExit = true;
                else {
                    faceLevel = 1;
                    setPendingScreen((byte) 9);
                }
                return;

            // Two keys move the stage cursor forward and two move it back, wrapping through 0..3.
            // Closed stages can be selected too, and only confirm checks them.
            case -4:
            case -2:
                if (GameState.hitCount < 3) {
                    GameState.hitCount++;
                    return;
                }
                GameState.hitCount = 0;
                return;

            case -3:
            case -1:
                if (GameState.hitCount > 0) {
                    GameState.hitCount--;
                    return;
                }
                GameState.hitCount = 3;
                return;

            // The back keys request screen 4 and set isBlocked.
            case -8:
            case -6:
                setPendingScreen((byte) 4);
                GameState.isBlocked = true;
                return;
        }
    }

    /**
     * Clears the round's counters and input state before play. The text view starts 40 units down
     * rather than at 0, as resetPlayerState and continueGame use, over the round text range.
     */
    private void resetRoundState() {
        GameState.isDialog = false;
        GameState.alpha = 0;
        GameState.tickCount = 0;
        GameState.isPressed = false;
        GameState.keyCode = 0;
        GameState.lastKey = 0;
        GameState.tempD = 0;
        GameState.waitTicks = 0;
        GameState.totalTicks = 0;
        GameState.speed = 0;
        GameState.scrollOffset = 40;
        GameState.scrollLine = 0;
        GameState.textStart = GameState.roundTextStart;
        GameState.textEnd = GameState.roundTextEnd;
        GameState.bufferMark = 1;
        GameState.tempD = 0;
        // Only the first level with a non-zero weapon gets colorIndex 0 and the intro flags. Every
        // other case starts at colorIndex 25 with them cleared. Both branches start the same
        // sound.
        if (GameState.weapon != 0 && GameState.level == 0) {
            GameState.colorIndex = 0;
            GameState.prevKey = 1;
            GameState.introFlag = 1;
            playSound((byte) 1, true);
        } else {
            GameState.colorIndex = 25;
            GameState.prevKey = 0;
            GameState.introFlag = 0;
            playSound((byte) 1, true);
        }
        GameState.scaleY = 0;
        GameState.rotation = 16;
        GameState.confirmIndex = 0;
    }

}
