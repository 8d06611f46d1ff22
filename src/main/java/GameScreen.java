/*
 * Runs a full-screen game canvas that owns the game loop thread, draws whichever screen
 * GameState.cursor selects, and loads and releases the image sets each screen and stage needs. The
 * thread repeats input handling, a state-machine step and a repaint at a delay set by
 * GameState.speedLevel. Screen changes are queued with setPendingScreen and applied by
 * applyPendingScreen, which records the old screen in GameState.selectedSlot so updateScreenState2
 * can release what that screen used. Entering a stage runs enterStage, then loadStageImages, then
 * initStageSprites, with GameState.isNewGame alternating between them so each runs once per stage.
 * Most state is shared through static GameState fields rather than instance fields.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The same instance is the Canvas the system paints and the Runnable for gameThread, so paint and
 * run both read and write GameState from two threads without synchronization.
 */
public final class GameScreen extends Canvas implements Runnable {
    private SS2 midlet;
    public static Graphics activeGraphics;
    SoundPlayer controller;
    StringTable engine;
    BitmapFont font;
    RecordManager inputHandler;
    InputStream input = null;
    /**
     * Created with this as its target and started in the constructor, so the loop in run is
     * already going before the first paint has built controller, font and the other helpers.
     */
    Thread gameThread = new Thread(this);
    /**
     * Seeded from the clock, so random sequences differ between launches.
     */
    Random random = new Random( System.currentTimeMillis() );
    Calendar calendar = Calendar.getInstance();

    /**
     * Image and ImageSlots fields below are filled by the load methods and set back to null by the
     * unload methods; drawing code expects the ones for the current screen or stage to be
     * non-null.
     */
    private ImageSlots handAnim1;
    private ImageSlots cursorSprite;
    private Image logoImage;
    private Image titleBack;
    private Image pressKeyImage;
    private Image copyrightImage;
    private Image titleImage;
    private Image groundImage;
    private Image sparkleImage;
    private Image[] cloudImages;
    private Image arrowImage;
    private Image[] iconImages;
    private Image bonusImage;
    private Image[] digitImages;
    private Image[] hillImages;
    private Image[] barImages;
    private Image[] arrowImages;
    private Image[] hurtFrames;
    private Image[] coinImages;
    private Image bannerImage;
    private Image arrowImage3;
    private Image cursorImage;
    private Image[] bulletImages;
    private ImageSlots characterAnim;
    private ImageSlots enemyGauge;
    private Image menuImage;
    private Image arrowImage4;
    private Image barFillImage;
    private Image[] bannerImages;
    private Image pauseImage;
    private Image buttonImage;
    private Image arrowImage5;
    private Image bubbleImage;
    private Image scrollBack1;
    private Image backObject1;
    private Image backObject2;
    private Image backObject3;
    private Image groundImage2;
    private Image scrollBack2;
    private Image scrollBack3;
    private Image scrollBack4;
    private Image scrollBack5;
    private Image scrollBack6;
    private Image skyImage;
    private Image seaBack1;
    private Image seaBack2;
    private ImageSlots effectAnim;
    private ImageSlots fishAnim;
    private Image[] stoneWaterFrames;
    private Image midLeftImage;
    private Image[] coinImages2;
    private Image[] counterImages;
    private Image[] mediumDigitImages;
    private Image handImage;
    private Image[] splashCircles;
    private Image dialogImage;
    private Image fenceImage;
    private Image failImage;
    private Image bombImage;
    private Image aimImage;
    private Image arrowImage2;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    private Image gaugeImage;
    private Image flashImage;
    private ImageSlots enemySprite;
    private Image endImage;
    private Image boosterGaugeImage;
    private Image boosterFireImage;
    private Image boosterStarImage;
    private ImageSlots sweatSprite;
    private Image boosterBackwater;
    private Image cloudImage;
    private Image octopusImage;
    private Image bgImage2;
    private Image octopusFaceImage;
    private Image buttonImage2;
    private Image eraseImage;
    private Image cameraImage;
    private Image chestImage;
    private Image capImage;
    private Image platformImage;
    private Image ladderImage;
    private Image coinSprite;
    private Image sparkImage;
    private Image smokeImage;
    private Image faceImage;
    private Image bootImage;
    private Image cloudSprite;
    private Image axeImage;
    private Image[] jamsuObjectImages;
    private Image bigTargetImage;
    private Image orbImage;
    private ImageSlots bossSprite;
    private Image alertImage;
    private ImageSlots badgeSprite;
    private ImageSlots cloudSprites;
    private Image waterlineImage;
    private ImageSlots sweatSpriteB;
    private ImageSlots splashSprite;
    private Image[] arrowFrames;
    private Image boltImage;
    private Image[] chainImages;
    private Image decorImage;
    private Image[] labelImages;
    private Image barMarkerImage;
    private Image barBlipImage;
    private Image[] barFrameImages;
    private Image[] percentImages;
    private Image percentImage;
    private Image nyangText;
    private Image axeImage2;
    private Image barIconImage;
    private Image[] stageAlarmIcons;
    private Image panelImage;
    private Image sealImage;
    private Image sealFace;
    private Image rainbow;
    private Image[] scrollBackFrames;
    private Image[] skyCloudImages;
    private ImageSlots starSprite;
    private Image cloud;
    private Image pennantLargeImage;
    private Image bow;
    private Image bigStar;
    private Image bushImage;
    private ImageSlots starSprite2;
    private Image flagImage;
    private Image moon;
    private Image bat;
    private Image[] stoneImages;
    private Image[] frameImages;
    private Image stone1Image;
    private Image stone2Image;
    private ImageSlots carSprite;
    private ImageSlots effectSprite;
    private ImageSlots maplepySprite;
    private Image[] maplepyAnimation;
    private Image[] scoreImages;
    private Image runBack;
    private Image runGround;
    private Image[] redlightImages;
    private Image[] markerImages;
    private Image[] calcTexts;
    private Image[] effectImages;
    private ImageSlots lampSprite;
    private Image runLabel;
    private Image runStartImage;
    private Image runRedlight2;
    private Image propliferaAll;
    private Image scoreFrame;
    private Image scoreObjectImage;
    private Image[] endingImages;
    private Image[] developerImages;
    private Image[] eventImages;
    private Image eventNomImage;
    private Image endMarkerImage;
    private ImageSlots badgeSprite2;
    private Image percentText;
    private Image mPercentText;
    private Image cannonImage;
    private Image lampImage;
    private Image endingImage;
    private Image finishFlagImage;
    private Image leftBackImage;
    private Image leftCloudImage;
    private Image backImage2;
    /**
     * Instance pause flag, kept separate from GameState.isPaused and written by updatePauseState.
     */
    boolean paused;
    boolean dirty;
    int animFrame;
    /**
     * Passed to drawLoading when the cursor is 9.
     */
    int loadStep = 0;
    int lastStep = 9;
    int faceLevel;
    byte[] buffer = null;
    int resultCode;
    /**
     * Three static tables of the same 2 by 10 shape, so a row and column index picks matching
     * entries in each.
     */
    private static int[][] intTable = new int[2][10];
    private static String[][] recordNames = new String[2][10];
    private static long[][] longTable = new long[2][10];
    int stage;
    public static int canvasWidth;
    public static boolean debugMode;
    public static int canvasHeight;
    int frameCounter;
    int frameTick;
    boolean alreadyLoaded;
    boolean exitRequested;
    byte cursorIndex;
    boolean canExit;
    int speedLevel = 1;
    /**
     * Eight rows, one per stage folder stage1 to stage8; row lengths are 8, 8, 9, 18, 10, 10, 2
     * and 9.
     */
    int[][] stageSequences = {{1, 2, 1, 2, 1, 2, 2, 1}, {1, 2, 1, 7, 2, 1, 2, 1}, {1, 2, 1, 2, 1, 7, 2, 2, 2},
            {1, 2, 1, 2, 1, 2, 1, 2, 1, 1, 2, 1, 7, 2, 2, 1, 2, 2}, {1, 7, 1, 2, 2, 1, 7, 2, 1, 2},
            {2, 1, 2, 7, 2, 7, 2, 1, 2, 1}, {2, 2}, {2, 2, 1, 2, 2, 2, 2, 2, 2}};
    int[] speedTable = {20, 43, 33, 49, 59, 79, 99, 130};
    /**
     * Each row has the same length as the matching row of stageSequences, so both can be read with
     * the same pair of indexes.
     */
    int[][] stageFlags = {{0, 0, 9, 0, 0, 0, 0, 9}, {0, 0, 0, 9, 0, 0, 0, 9}, {0, 0, 0, 0, 0, 9, 0, 0, 9},
            {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 9}, {0, 9, 0, 0, 0, 0, 9, 0, 0, 9},
            {0, 0, 0, 9, 0, 9, 0, 0, 0, 9}, {0, 9}, {9, 0, 0, 0, 0, 0, 0, 0, 9}};
    int animFrameA;
    int animFrameB;
    int levelIndex;

    /**
     * Switches to full-screen mode, sets GameState.isGameOver from the Cheat-OnOff application
     * property, and starts the game thread; the heavy setup is left to the first paint.
     */
    public GameScreen(SS2 lss) {
        super.setFullScreenMode(true);
        midlet = lss;
        // Only the exact value "ON" sets isGameOver; any other value clears it.
        if (((MIDlet) midlet).getAppProperty("Cheat-OnOff").equals("ON")) {
            GameState.isGameOver = true;
        } else {
            GameState.isGameOver = false;
        }
        // Set before the thread starts, so the loop sees it from its first pass.
        paused = true;
        gameThread.start();
    }

    /**
     * Loads the four title-screen images; called once from the first paint.
     */
    private void loadTitleImages() {
        logoImage = loadImage("/title/gamevil.png");
        titleBack = loadImage("/title/title_back.png");
        pressKeyImage = loadImage("/title/press-any-key.png");
        copyrightImage = loadImage("/title/copyright.png");
    }

    /**
     * Records the sound flag on every call, then changes pause state only when the requested state
     * differs and the game has finished its first-paint setup.
     */
    private void updatePauseState(boolean paused, boolean soundOn) {
        GameState.isSoundOn = soundOn;
        // Returning early means a repeated request, such as a second hideNotify, leaves sound
        // playback untouched.
        if (GameState.isPaused == paused) {
            return;
        }
        // GameState.isRunning is set at the end of the first paint, so notifications that arrive
        // before that change only isSoundOn.
        if (!GameState.isRunning) {
            return;
        }
        GameState.isPaused = paused;
        // The instance field paused is set to the opposite of GameState.isPaused; the parameter
        // has the same name, so the field is reached through GameScreen.this.
        if (GameState.isPaused) {
            GameScreen.this.paused = false;
            controller.stop2();
            return;
        } else {
            GameScreen.this.paused = true;
            // Playback resumes only when GameState.coinCount is positive; with zero nothing is
            // started.
            if (GameState.coinCount > 0) {
                controller.startAsync();
            }
            return;
        }
    }

    /**
     * Called by the system when the canvas leaves the screen; pauses and records sound as off.
     */
    public final void hideNotify() {
        updatePauseState(true, false);
    }

    /**
     * Both notifications pass true for paused, so coming back to the screen leaves the game paused
     * with isSoundOn true, which paint draws as the black pause overlay.
     */
    public final void showNotify() {
        updatePauseState(true, true);
    }

    /**
     * Game loop: reads input, advances the state machine, then asks for a repaint of the area
     * whose width and height are GameState.timer and GameState.frameCount.
     */
    public final void run() {
        while (true) {
            System.currentTimeMillis();
            handleInput();
            runStateMachine();
            // repaint only queues a paint; paint runs later on the system's thread while this loop
            // goes on.
            repaint(0, 0, GameState.timer, GameState.frameCount);
            try {
                // The delay falls by 30 ms per speed level: level 1 waits 190 ms and level 7 waits
                // 10 ms. Above level 7 the value is negative, sleep throws
                // IllegalArgumentException, and the empty catch lets the loop go on at once.
                Thread.sleep((long) (220 - (GameState.speedLevel * 30)));
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one frame. The first call also builds the helpers that need a Graphics, then the frame
     * is chosen by exit state, pause state and GameState.cursor, in that order.
     */
    public final void paint(Graphics graphics) {
        // Setup happens here rather than in the constructor because BitmapFont.setGraphics needs
        // the paint Graphics; isLoaded keeps it to the first call.
        if (!GameState.isLoaded) {
            setupScreen();
            loadTitleImages();
            controller = new SoundPlayer();
            engine = new StringTable("/text/text.scr", 10000);
            font = new BitmapFont("/font/0_font.png", (byte) 5, (byte) 9, (byte) 5);
            BitmapFont.setGraphics(graphics);
            new TextBuffer("", 12, 12);
            inputHandler = new RecordManager();
            // magic and rank are only randomized while zero, so values already present are kept.
            if (GameState.magic == 0) {
                GameState.magic = (byte) pickRandomValue();
            }
            if (GameState.rank == 0) {
                GameState.rank = (byte) pickRandomValue();
            }
            // Clears the area to black before isRunning is set, so the first frame starts blank.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.timer, GameState.frameCount);
            GameState.isRunning = true;
            GameState.isLoaded = true;
        }
        // A positive midlet.state delays exit by counting up once per paint: state 1 becomes 2 and
        // returns, and the next paint resets it to 0 and calls destroyApp.
        if (midlet.state > 0) {
            if (midlet.state < 2) {
                midlet.state++;
                return;
            }
            midlet.state = 0;
            midlet.destroyApp(true);
            return;
        } else if (GameState.isPaused && GameState.isSoundOn) {
            graphics.setClip(0, 0, GameState.timer, GameState.frameCount);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.timer, GameState.frameCount);
            font.setColor(255, 255, 255);
            drawShadowText(getText(250), halfScreenWidth(), halfScreenHeight() - 10, GameState.timer);
            return;
        } else {
            // Each cursor value has its own painter; 12 and any value outside 0 to 13 draw nothing
            // this frame.
            switch (GameState.cursor) {
                case 0:
                    drawBackground(graphics);
                    break;
                case 1:
                    paintTitle(graphics);
                    break;
                case 2:
                    paintLoadingScreen(graphics);
                    break;
                case 3:
                    paintCreditsScreen(graphics);
                    break;
                case 4:
                    paintState(graphics);
                    break;
                case 5:
                    drawMenu2(graphics);
                    break;
                case 6:
                    paintTitleScreen(graphics);
                    break;
                case 7:
                    paintResultScreen(graphics);
                    break;
                case 8:
                    paintPauseMenu(graphics);
                    break;
                case 9:
                    drawLoading(graphics, loadStep);
                    break;
                case 10:
                    drawGameOver(graphics);
                    break;
                case 11:
                    drawMenu(graphics);
                    break;
                case 13:
                    drawPause(graphics);
                    break;
            }
            // Drawn after the screen painter so it appears on top of any screen.
            if (GameState.isOnline) {
                paintOnlineOverlay(graphics);
            }
        }
    }

    /**
     * Prepares the game for a stage screen. It always reloads the item data for
     * GameState.hitCount, but resets state and loads stage images only when isNewGame is false,
     * which initStageSprites leaves behind after the previous stage was set up.
     */
    private void enterStage(byte screen) {
        int index0 = 0;

        byte screenCopy = screen;

        // With hitCount 3 the path is "/text/item3.dat"; the result replaces GameState.stageBuffer
        // on every call.
        GameState.stageBuffer =
                ResourceLoader.loadResource(new StringBuffer().append("/text/item").append(GameState.hitCount).append(".dat").toString(), 80);
        // loadStageImages sets isNewGame to true, so calling enterStage again before
        // initStageSprites has run skips everything below.
        if (!GameState.isNewGame) {
            switch (GameState.difficulty) {
                case 0:
                    GameState.isMessage = true;
                    GameState.isConfirm = false;
                    GameState.confirmIndex = 0;
                    GameState.isDirty = true;
                    GameState.targetId = -1;
                    GameState.velocityY = 0;
                    GameState.colCount = 0;
                    GameState.mapSize = 0;
                    animFrameB = 0;
                    GameState.isAuto = false;
                    // Clears every entry of GameState.colors in place, whatever its length.
                    for (int idx = 0; idx < GameState.colors.length; idx++) {
                        GameState.colors[idx] = 0;
                    }
                    GameState.spawnCount = 0;
                    GameState.enemyCount = 0;
                    // Screen-specific resets run only when difficulty is 0; with difficulty 1
                    // these fields keep their values.
                    switch (screenCopy) {
                        case 0:
                            break;
                        case 1:
                            switch (GameState.difficulty) {
                                case 0:
                                    if (GameState.hitCount != 3) {
                                        GameState.isManual = true;
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            break;
                        case 3:
                            GameState.buttonState = 0;
                            break;
                        case 4:
                            GameState.isGrid = true;
                            GameState.isDebug = false;
                            GameState.buttonState = 0;
                            break;
                        case 5:
                            GameState.isDebug = false;
                            GameState.buttonState = 0;
                            GameState.stage = 0;
                            GameState.animStep = 0;
                            GameState.isAnimating = false;
                            GameState.lives = 0;
                            break;
                        case 6:
                            break;
                    }
                    break;
                case 1:
                    break;
            }
            // isFinished ends up true only for screens 3 and 4.
            GameState.isFinished = false;
            switch (screenCopy) {
                case 3:
                case 4:
                    GameState.isFinished = true;
                    break;
                case 5:
                    // Re-entering screen 5 while the menu is visible and mode is already 4
                    // decrements cameraX and returns early, skipping the stage reload and the
                    // releaseLogo call at the end.
                    if (GameState.isVisibleMenu && GameState.mode == 4) {
                        GameState.mode = 4;
                        GameState.cameraX--;
                        GameState.isMessage = false;
                        GameState.unusedT = GameState.version;
                        return;
                    }
                    break;
            }

            // Reached for every screen except that early case; mode takes the requested screen
            // number.
            GameState.cameraX = 0;
            GameState.mode = screen;
            // Connection states 0, 6 and 7 are kept; any other value is reset to 0 and isLocal
            // cleared.
            if (GameState.connState != 0 && GameState.connState != 6 && GameState.connState != 7) {
                GameState.isLocal = false;
                GameState.connState = 0;
            }
            GameState.waitTicks = 0;
            // Screens 6 and 7 start offsetZ at the screen width; all others start it at 0.
            switch (screenCopy) {
                case 6:
                case 7:
                    GameState.offsetZ = screenWidth();
                    break;
                default:
                    GameState.offsetZ = 0;
                    break;
            }

            GameState.offsetX = screenWidth();
            // With difficulty 0, selectItem runs for every index from 0 to 19 in order, then
            // animStep, stage and soundId are cleared.
            switch (GameState.difficulty) {
                case 0:
                    for (int idx = 0; idx <= 19; idx++) {
                        selectItem((byte) idx);
                    }
                    GameState.animStep = 0;
                    GameState.stage = 0;
                    GameState.soundId = 0;
                    break;
            }
            // tempC is copied from tempK before the stage images are loaded.
            GameState.tempC = GameState.tempK;
            GameState.subState = 0;
            // The screen number doubles as the stage index, so screen 2 loads from the "/stage3"
            // folder.
            loadStageImages(screenCopy);
        }
        // Runs on both the reset path and the skip path.
        releaseLogo();
    }

    /**
     * Loads the backdrop images for a 0-based stage index from the 1-based "/stageN" folders, sets
     * fields the stage does not use to null, and marks the stage as loaded by setting isNewGame
     * and GameState.level.
     */
    private void loadStageImages(byte stageIndex) {
        // Drops the previous stage's images first, so they are unreferenced before the new ones
        // load.
        unloadStageImages();

        // Every stage loads scrollback1 and backobject1; index 0 reads "/stage1/scrollback1.png".
        scrollBack1 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback1.png").toString());
        backObject1 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject1.png").toString());
        releaseLogo();
        // Only stages 0, 2 and 6 have the five extra scroll layers. Stage 4 also loads its
        // backobject1 a second time into flagImage.
        switch (stageIndex) {
            case 0:
            case 2:
            case 6:
                scrollBack2 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback2.png").toString());
                scrollBack3 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback3.png").toString());
                scrollBack4 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback4.png").toString());
                scrollBack5 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback5.png").toString());
                scrollBack6 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback6.png").toString());
                break;
            case 4:
                flagImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject1.png").toString());
                break;
        }
        // Some stages borrow images from other folders: stage 2 takes its three scroll frames from
        // stage1, and stage 5 uses the stage1 backobject1 as backObject2.
        switch (stageIndex) {
            case 1:
                backObject2 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject2.png").toString());
                break;
            case 2:
                scrollBackFrames = new Image[3];
                for (int idx = 0; idx < scrollBackFrames.length; idx++) {
                    // Frames 1 to 3 come from "/stage1/scrollback1.png" to
                    // "/stage1/scrollback3.png".
                    scrollBackFrames[idx] = loadImage(new StringBuffer().append("/stage1/scrollback").append(idx + 1).append(".png").toString());
                }
                break;
            case 5:
                backObject2 = loadImage("/stage1/backobject1.png");
                break;
            case 6:
                backObject2 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject2.png").toString());
                backObject3 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject3.png").toString());
                break;
        }
        // Stages 0 and 2 have no scroll object, so groundImage2 is left null for them.
        switch (stageIndex) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                groundImage2 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollobject.png").toString());
                break;
            default:
                groundImage2 = null;
                break;
        }
        // Cleared first so stage 7, which loads no sky, does not keep an old one.
        skyImage = null;
        switch (stageIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                skyImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/skyback.png").toString());
                break;
        }
        // Stages 0, 2 and 6 load both sea layers; stage 1 loads only the stage1 first layer, and
        // the rest keep both null.
        seaBack1 = null;
        seaBack2 = null;
        switch (stageIndex) {
            case 0:
            case 2:
            case 6:
                seaBack1 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/seaback1.png").toString());
                seaBack2 = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/seaback2.png").toString());
                // The height of the second sea layer is stored in GameState.score, narrowed to
                // short.
                GameState.score = (short) imageHeight(seaBack2);
                break;
            case 1:
                seaBack1 = loadImage("/stage1/seaback1.png");
                break;
        }
        // Waterline and the sea bubble image are loaded only for stages 1, 5 and 7; others keep
        // null.
        waterlineImage = null;
        switch (stageIndex) {
            case 1:
            case 5:
            case 7:
                waterlineImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/waterline.png").toString());
                break;
        }
        fenceImage = null;
        switch (stageIndex) {
            case 1:
            case 5:
            case 7:
                fenceImage = loadImage("/play/sea_bubble.png");
                break;
        }
        // Stage-specific decorations; stages 5 and 6 load none here.
        switch (stageIndex) {
            case 0:
            case 1:
                sealImage = loadImage("/stage1/seal.png");
                sealFace = loadImage("/stage1/seal_face.png");
                GameState.branch = 0;

                rainbow = loadImage("/stage1/rainbow.png");
                GameState.episode = 0;
                break;
            case 2:
                skyCloudImages = new Image[2];
                for (int idx = 0; idx < skyCloudImages.length; idx++) {
                    skyCloudImages[idx] = loadImage(new StringBuffer().append("/stage3/skycloud").append(idx + 1).append(".png").toString());
                }
                break;
            case 3:
                starSprite = new ImageSlots(2);
                for (int idx = 0; idx < starSprite.slotCount; idx++) {
                    starSprite.images[idx] = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/star").append(idx + 1).append(".png").toString());
                }
                starSprite.dirty = true;
                cloud = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/cloud.png").toString());
                // Stage 3 borrows the stage5 scroll object for pennantLargeImage.
                pennantLargeImage = loadImage("/stage5/scrollobject.png");
                break;
            case 4:
                bow = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bow.png").toString());
                bigStar = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bigstar.png").toString());
                bushImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/smallstar.png").toString());
                starSprite2 = new ImageSlots(2);
                for (int idx = 0; idx < starSprite2.slotCount; idx++) {
                    starSprite2.images[idx] = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/star").append(idx + 1).append(".png").toString());
                }
                starSprite2.dirty = true;
                break;
            case 7:
                moon = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/moon.png").toString());
                bat = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bat.png").toString());
                break;
        }
        releaseLogo();
        // Set last, so an exception from an earlier load leaves isNewGame unchanged.
        GameState.isNewGame = true;
        GameState.level = stageIndex;
    }

    /**
     * Second half of stage setup, run after loadStageImages: picks icon, fish and hand images from
     * shared arrays that must already be loaded, then clears isNewGame so the next enterStage does
     * its work.
     */
    private void initStageSprites(byte stageArg) {
        int index0 = 0;
        byte stage = stageArg;

        try {
            switch (stage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Needs stageAlarmIcons with at least seven entries; stage 7 keeps the
                    // previous barIconImage and menuIndex.
                    barIconImage = stageAlarmIcons[stage];
                    GameState.menuIndex = 3;
                    break;
                case 7:
                default:
                    break;
            }
            fishAnim = null;
            releaseLogo();
            // Both branches fill six slots from stoneWaterFrames: stages 0, 2 and 6 take entries 6
            // to 11, every other stage takes entries 0 to 5, so the array needs at least twelve
            // entries for those three stages.
            switch (stage) {
                case 0:
                case 2:
                case 6:
                    fishAnim = new ImageSlots(6);
                    for (int idx = 0; idx < fishAnim.images.length; idx++) {
                        // Slots share the Image objects of stoneWaterFrames; no images are loaded
                        // here.
                        fishAnim.images[idx] = stoneWaterFrames[idx + 6];
                    }
                    fishAnim.visible = false;
                    fishAnim.dirty = false;
                    break;
                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                default:
                    fishAnim = new ImageSlots(6);
                    for (int idx = 0; idx < fishAnim.images.length; idx++) {
                        fishAnim.images[idx] = stoneWaterFrames[idx];
                    }
                    fishAnim.visible = false;
                    fishAnim.dirty = false;
                    // Only the non-sea branch writes these six usageCounts values; the sea branch
                    // leaves them at whatever ImageSlots starts with.
                    fishAnim.usageCounts[0] = -9;
                    fishAnim.usageCounts[1] = -5;
                    fishAnim.usageCounts[2] = 5;
                    fishAnim.usageCounts[3] = 16;
                    fishAnim.usageCounts[4] = 26;
                    fishAnim.usageCounts[5] = 38;
                    break;
            }

            // The hand image depends on GameState.mode, not on the stage argument: modes 3 and 4
            // use the second splash circle and every other mode the first.
            handImage = null;
            switch (GameState.mode) {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                default:
                    handImage = splashCircles[0];
                    break;
                case 3:
                case 4:
                    handImage = splashCircles[1];
                    break;
            }
            GameState.isNewGame = false;
        } catch (Exception e) {
            System.err.println(e);
            return;
        }
    }

    /**
     * Draws the backdrop and ground one last time, then drops images those draws used, so later
     * frames must not draw them again.
     */
    private void drawAndUnloadScene(Graphics graphics) {
        Graphics g = graphics;

        drawBackdrop(g, true);
        drawGround(g);
        // Sea layers are kept for modes 0, 1, 2 and 6 and released for all others.
        skyImage = null;
        switch (GameState.mode) {
            case 0:
            case 1:
            case 2:
            case 6:
                break;
            default:
                seaBack1 = null;
                seaBack2 = null;
                break;
        }
        // The remaining decoration fields are released whatever the mode.
        backObject1 = null;
        backObject2 = null;
        backObject3 = null;
        rainbow = null;
        skyCloudImages = null;
        bigStar = null;
        moon = null;
        bow = null;

        waterlineImage = null;
        releaseLogo();
    }

    /**
     * Releases nearly every play image and sprite set, plus GameState.sharedResource. Title
     * images, pennantLargeImage and flagImage are not touched here; on the paths that call this,
     * unloadStageImages runs first and clears the last two.
     */
    private void unloadAllImages() {
        scrollBack1 = null;
        backObject1 = null;
        backObject2 = null;
        backObject3 = null;
        groundImage2 = null;
        scrollBack2 = null;
        scrollBack3 = null;
        scrollBack4 = null;
        scrollBack5 = null;
        scrollBack6 = null;
        skyImage = null;
        seaBack1 = null;
        seaBack2 = null;
        effectAnim = null;
        fishAnim = null;
        midLeftImage = null;
        handImage = null;
        dialogImage = null;
        fenceImage = null;
        emblemImage = null;
        frameImage = null;
        barBackImage = null;
        gaugeImage = null;
        flashImage = null;
        enemySprite = null;
        endImage = null;
        boosterGaugeImage = null;
        boosterFireImage = null;
        boosterStarImage = null;
        sweatSprite = null;
        boosterBackwater = null;
        cloudImage = null;
        octopusImage = null;
        bgImage2 = null;
        octopusFaceImage = null;
        buttonImage2 = null;
        eraseImage = null;
        cameraImage = null;
        chestImage = null;
        capImage = null;
        platformImage = null;
        ladderImage = null;
        coinSprite = null;
        sparkImage = null;
        smokeImage = null;
        faceImage = null;
        bootImage = null;
        cloudSprite = null;
        axeImage = null;
        jamsuObjectImages = null;
        bigTargetImage = null;
        orbImage = null;
        bossSprite = null;
        alertImage = null;
        badgeSprite = null;
        cloudSprites = null;
        waterlineImage = null;
        sweatSpriteB = null;
        splashSprite = null;
        arrowFrames = null;
        boltImage = null;
        chainImages = null;
        decorImage = null;
        stageAlarmIcons = null;
        splashCircles = null;
        failImage = null;
        bombImage = null;
        aimImage = null;
        arrowImage2 = null;
        scoreFrame = null;
        labelImages = null;
        barMarkerImage = null;
        barBlipImage = null;
        // releasePlayImages is called partway through; the fields after it are cleared after it
        // returns.
        releasePlayImages();
        percentImage = null;
        nyangText = null;
        axeImage2 = null;
        panelImage = null;
        barIconImage = null;
        sealImage = null;
        sealFace = null;
        rainbow = null;
        scrollBackFrames = null;
        skyCloudImages = null;
        starSprite = null;
        cloud = null;
        bow = null;
        bigStar = null;
        bushImage = null;
        starSprite2 = null;
        moon = null;
        bat = null;
        frameImages = null;
        developerImages = null;
        eventImages = null;
        eventNomImage = null;
        endMarkerImage = null;
        badgeSprite2 = null;
        percentText = null;
        mPercentText = null;
        cannonImage = null;
        lampImage = null;
        redlightImages = null;
        effectImages = null;
        endingImage = null;
        carSprite = null;
        effectSprite = null;
        // Clears a static reference, so code elsewhere that reads GameState.sharedResource sees
        // null afterwards.
        GameState.sharedResource = null;
        releaseLogo();
    }

    /**
     * Clears every field loadStageImages can set, plus some event and ending images, so the next
     * stage starts without stale images.
     */
    private void unloadStageImages() {
        scrollBack1 = null;
        backObject1 = null;
        scrollBack2 = null;
        scrollBack3 = null;
        scrollBack4 = null;
        scrollBack5 = null;
        scrollBack6 = null;
        backObject2 = null;
        backObject3 = null;
        groundImage2 = null;
        waterlineImage = null;
        skyImage = null;
        seaBack1 = null;
        seaBack2 = null;
        fenceImage = null;
        sealImage = null;
        sealFace = null;
        rainbow = null;
        scrollBackFrames = null;
        skyCloudImages = null;
        starSprite = null;
        cloud = null;
        pennantLargeImage = null;
        bow = null;
        bigStar = null;
        bushImage = null;
        flagImage = null;
        starSprite2 = null;
        moon = null;
        bat = null;
        eventNomImage = null;
        endMarkerImage = null;
        badgeSprite2 = null;
        percentText = null;
        eventImages = null;
        carSprite = null;
        effectSprite = null;
        // Wing images are released through their own helper before releaseLogo runs.
        unloadWingImages();
        releaseLogo();
    }

    /** Releases the resources of the screen that was just left. */
    private void updateScreenState2() {
        // selectedSlot holds the screen applyPendingScreen just left. Screens 3 and 6 share one
        // release path, and 4, 5 and 7 share another; 0 and any unlisted value release nothing
        // before the final releaseLogo.
        switch (GameState.selectedSlot) {
            case 1:
                releaseTitleImages();
                clearTitleImages();
                break;
            case 2:
                resetStats();
                break;
            case 3:
                unloadStageImages();
                unloadAllImages();
                enterGameScreen();
                break;
            case 4:
                releaseSceneImages();
                initPlayfield();
                releaseImages();
                break;
            case 5:
                releaseSceneImages();
                initPlayfield();
                releaseImages();
                break;
            case 6:
                unloadStageImages();
                unloadAllImages();
                enterGameScreen();
                break;
            case 7:
                releaseSceneImages();
                initPlayfield();
                releaseImages();
                break;
            case 8:
                enterEndScreen();
                break;
        }
        releaseLogo();
    }

    /**
     * Queues a screen change without acting on it; -1 in selectedItem means nothing is pending,
     * and a second call before it is applied replaces the first.
     */
    private static void setPendingScreen(byte screen) {
        GameState.selectedItem = screen;
    }

    /**
     * Applies a queued screen change: records the current screen, switches GameState.cursor, runs
     * the entry method of the new screen, and clears the request.
     */
    private void applyPendingScreen() {
        // Any value from 0 up is a request; -1 leaves everything as is.
        if (GameState.selectedItem > -1) {
            // Sound is stopped when leaving any screen except 0 and 8, so playback continues when
            // leaving those two.
            if (GameState.cursor != 0 && GameState.cursor != 8) {
                stopSound();
            }
            // Must be saved before cursor is overwritten. For example, with cursor 4 and a pending
            // 7, selectedSlot becomes 4, cursor becomes 7 and enterResultScreen runs.
            GameState.selectedSlot = GameState.cursor;
            GameState.cursor = GameState.selectedItem;
            // Screens 9 to 13 have no entry method here, so switching to them only changes the
            // cursor.
            switch (GameState.cursor) {
                case 0:
                    resetCounter();
                    break;
                case 1:
                    resetCounters();
                    break;
                case 2:
                    resetSession();
                    break;
                case 3:
                    resetLevel();
                    break;
                case 4:
                    resetGameState();
                    break;
                case 5:
                    initSession();
                    break;
                case 6:
                    enterTitleScreen();
                    break;
                case 7:
                    enterResultScreen();
                    break;
                case 8:
                    enterPauseMenu();
                    break;
            }
            // Cleared after the entry method runs, so a request queued inside that method is
            // overwritten and lost.
            GameState.selectedItem = -1;
            GameState.unusedT = GameState.version;
        }
    }

    /**
     * Sets the effect animation's colorCode to 2; effectAnim must be non-null, and unloadAllImages
     * sets it to null.
     */
    private void resetDelay() {
        effectAnim.colorCode = 2;
    }
}
