/*
 * Runs a full-screen game canvas that owns the game loop thread, draws whichever screen
 * GameState.currentScreen selects, and loads and releases the image sets each screen and stage needs. The
 * thread repeats input handling, a state-machine step and a repaint at a delay set by
 * GameState.speedLevel. Screen changes are queued with setPendingScreen and applied by
 * applyPendingScreen, which records the old screen in GameState.previousScreen so releasePreviousScreen
 * can release what that screen used. Entering a stage runs enterStage, then loadStageImages, then
 * initStageSprites, with GameState.stageSpritesPending alternating between them so each runs once per stage.
 * Most state is shared through static GameState fields rather than instance fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same instance is the Canvas the system paints and the Runnable for gameThread, so paint and
 * run both read and write GameState from two threads without synchronization.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Used to end the application from the exit-confirmation scene, for application properties
     * (version, server address), and for saveRecords after a score is accepted or when the player
     * confirms out of barTutorialMode 4.
     */
    private SS2 midlet;
    /**
     * Static so that drawing code outside this canvas can reach the Graphics of the current paint;
     * paintModeMenuScreen sets it at the start of each game-screen paint.
     */
    public static Graphics activeGraphics;
    SoundPlayer soundPlayer;
    StringTable stringTable;
    BitmapFont font;
    /**
     * Holds the server connection used by submitScore and loadRecords; every failure path calls
     * closeConnection on it before setting an error code.
     */
    NetworkClient networkClient;
    /**
     * Stream field shared with loadDataFile, which sets it back to null after closing.
     */
    InputStream input = null;
    /**
     * Created with this as its target and started in the constructor, so the loop in run is
     * already going before the first paint has built soundPlayer, font and the other helpers.
     */
    Thread gameThread = new Thread(this);
    /**
     * Seeded from the clock so each launch gives a different sequence of random puzzles, levels
     * and loading rolls.
     */
    Random random = new Random( System.currentTimeMillis() );
    /**
     * Calendar.getInstance fixes the instance at the moment of creation, and nothing shown updates
     * it, so currentMonth reports the month in which this screen was built.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Image and ImageSlots fields below are filled by the load methods and set back to null by the
     * unload methods; drawing code expects the ones for the current screen or stage to be
     * non-null.
     */
    private ImageSlots handAnim1;
    /**
     * Image and sprite fields are filled by loading code and set back to null by the clear and
     * release methods, so any draw method that uses them must only run while its group is loaded.
     */
    private ImageSlots cursorSprite;
    private Image logoImage;
    private Image titleBack;
    private Image pressKeyImage;
    private Image copyrightImage;
    private Image titleImage;
    private Image groundImage;
    private Image sparkleImage;
    /**
     * Holds seven slices of menu.dat at indices 0 to 6 and one separate PNG at index 7.
     */
    private Image[] cloudImages;
    private Image arrowImage;
    private Image[] iconImages;
    private Image bonusImage;
    /**
     * Contents depend on which path loaded it last: the loadMode 0/3 path stores two menu.dat
     * slices plus one PNG, and the loadMode 1 path stores three PNG files.
     */
    private Image[] digitImages;
    private Image[] hillImages;
    private Image[] barImages;
    /**
     * Indices 0 and 1 are the paired markers on the record-list tab header and on paged screens;
     * indices 2 and 3 are the record list's previous-page and next-page markers.
     */
    private Image[] arrowImages;
    /**
     * Fourteen images, each read from its own /play/item_*.png file at stage 5 of the loadMode
     * 0/3 path.
     *
     * Read by the help pages three at a time at indices 0 to 13; null entries are skipped rather
     * than drawn.
     */
    private Image[] itemIconImages;
    private Image[] coinImages;
    private Image bannerImage;
    private Image selectedStoneEyeImage;
    private Image cursorImage;
    private Image[] bulletImages;
    private ImageSlots characterAnim;
    private ImageSlots enemyGauge;
    private Image readyTextImage;
    private Image goTextImage;
    private Image barFillImage;
    private Image[] bannerImages;
    private Image pauseImage;
    private Image buttonImage;
    private Image readyCharacterBackImage;
    private Image itemJumpUpImage;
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
    /**
     * Every event scene uses slot 2 of this animation's images as the backdrop behind the event
     * picture, so that slot must be loaded before any dialog opens.
     *
     * Twenty-two stone-face frames, filled by loadStoneFaces when loadMode is 2.
     */
    private ImageSlots effectAnim;
    private Image[] stoneWaterFrames;
    private Image midLeftImage;
    private Image[] coinImages2;
    /**
     * Ten images from num_km_0 to num_km_9, so the array index equals the digit shown.
     */
    private Image[] kmDigitImages;
    /**
     * Ten images cut from num_calc.dat; labelImages holds the four slices that follow them in the
     * same file.
     */
    private Image[] mediumDigitImages;
    private Image handImage;
    /**
     * Index 0 and index 1 are the two circle sizes used by the rising splash while resultIntroStep is
     * between 12 and 16.
     */
    private Image[] splashCircles;
    private Image dialogImage;
    private Image fenceImage;
    private Image itemJumpDownImage;
    private Image itemSuperImage;
    private Image aimImage;
    private Image boosterFlyImage;
    private Image pauseTextImage;
    private Image resumeTextImage;
    private Image selectTextImage;
    private Image gaugeImage;
    private Image flashImage;
    private ImageSlots enemySprite;
    private Image endImage;
    private Image boosterGaugeImage;
    private Image boosterFireImage;
    private Image boosterStarImage;
    /**
     * Wing images stone_wing1 and stone_wing2; backWingSprite holds stone_wing3 and stone_wing4.
     */
    private ImageSlots frontWingSprite;
    private Image boosterBackwater;
    private Image octopusImage1;
    private Image octopusImage;
    private Image octopusImage3;
    private Image octopusFaceImage;
    private Image octopusSunglassImage;
    private Image eraseImage;
    private Image cameraImage;
    private Image chestImage;
    private Image itemWhaleImage;
    private Image platformImage;
    private Image ladderImage;
    private Image coinSprite;
    private Image sparkImage;
    private Image smokeImage;
    private Image itemSpeedMinImage;
    private Image itemSpeedRandomImage;
    private Image itemNumberImage;
    private Image itemJamsuImage;
    private Image[] jamsuObjectImages;
    private Image bigTargetImage;
    private Image itemOtherselfImage;
    private ImageSlots bossSprite;
    private Image alertImage;
    private ImageSlots badgeSprite;
    /**
     * Two cloud images whose frameDelays entries are set to 1 and 20 when the slots are first
     * created.
     */
    private ImageSlots cloudSprites;
    private Image waterlineImage;
    private ImageSlots backWingSprite;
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
    private Image stageSealImage;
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
    /**
     * Drawn twenty-seven times per call of drawMotionLines: nine positions repeated in three
     * horizontal passes.
     */
    private Image bigStar;
    private Image smallStarImage;
    private ImageSlots starSprite2;
    private Image flagImage;
    private Image moon;
    private Image bat;
    private Image[] stoneImages;
    private Image[] frameImages;
    private Image stone1Image;
    private Image stone2Image;
    private ImageSlots carSprite;
    /**
     * Re-armed (visible, active, frame 0, not finished) each time a bounce lands and when an
     * animation countdown ends.
     */
    private ImageSlots effectSprite;
    private ImageSlots maplepySprite;
    private Image[] maplepyAnimation;
    private Image[] scoreImages;
    private Image runBack;
    private Image runGround;
    private Image[] redlightImages;
    private Image[] markerImages;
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
    private Image missionTextImage;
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
    /**
     * Cleared by finishStage when a stage ends.
     */
    boolean dirty;
    /**
     * Shared tick counter. updateTimedScene counts it to 10 or 1000, updateSimpleTimer wraps it
     * past 10000, and scene changes into the ranking and text-entry scenes reset it to 0.
     *
     * Drives blinking: animFrame / 3 % 3 < 2 shows a marker for 6 ticks out of every 9, and
     * animFrame % 4 < 2 shows the cursor box for 2 ticks out of every 4.
     *
     * Index into slashFrames, stoneJumpFrames1 and stoneJumpFrames2, shared across paints.
     * drawAttackAnimation moves it 0,1,2,3,4 and then back to 0, so each of those arrays needs at
     * least five entries.
     */
    int animFrame;
    /**
     * Passed to drawLoading when the currentScreen is 9.
     *
     * Current stage of advanceSceneStep: 0 does shared setup, 1 to 8 load resources, and lastStep
     * requests the next screen before the counter returns to 0.
     */
    int loadStep = 0;
    /**
     * Final stage index; with 9, one complete load takes ten calls to advanceSceneStep (stages 0
     * through 9).
     */
    int lastStep = 9;
    /**
     * Selects the resource set advanceSceneStep loads: 0 and 3 share one set, while 1 and 2 each
     * have their own; switchScene forces it to 0.
     *
     * Set to 2 before requesting pending screen 9 from the mode menu or continueGame, and to 1
     * when an open stage is confirmed in stage select.
     *
     * When this is 2, drawNumber draws markerImages[5] after style 2 and style 17 numbers instead of
     * kmTextImage.
     *
     * Selects what loadStoneFaces cuts from the chosen file: 0 nothing, 1 the three bubbleImages,
     * 2 the 22 effectAnim frames.
     *
     * Set to 2 just before the pending screen 9 is requested once the stage is finished.
     */
    int loadMode;
    /**
     * Scratch bytes from loadDataFile; images are cut from it by offset and length. On the
     * loadMode 0/3 path it must stay alive from stage 2 through stage 4, because stages 3 and 4
     * read the same data.
     *
     * Byte buffer shared with loadNumberImages, which sets it to null once all slices are cut.
     */
    byte[] buffer = null;
    int resultCode;
    /**
     * Three static tables of the same 2 by 10 shape, so a row and column index picks matching
     * entries in each.
     *
     * Row 0 holds the first list loadRecords fetches and row 1 the second; a 0 score marks the end
     * of a row's entries.
     */
    private static int[][] rankingPlaces = new int[2][10];
    /**
     * Player names, parallel to rankingPlaces by row and index.
     */
    private static String[][] recordNames = new String[2][10];
    /**
     * Values shown under each name; a negative value is displayed as "0".
     */
    private static long[][] rankingScores = new long[2][10];
    /**
     * Id returned by the server in loadRecords; the record list prints it and shows the matching
     * score entry in red.
     */
    int rankingPlace;
    /**
     * In the shown code this only ever holds 0 or 1. handleRankingScreen flips it with two keys as a
     * two-way toggle and resets rankingPage on every flip.
     *
     * Used as the record-list tab (0 or 1), i.e. the row of the static tables being shown.
     */
    public static int rankingTab;
    public static boolean isLastRankingPage;
    /**
     * Index moved by handleRankingScreen only while rankingTab is 0. Its floor is 0, but nothing here
     * caps it from above.
     *
     * Used as the record-list page: page n shows entries n*5 to n*5+4.
     */
    public static int rankingPage;
    /**
     * Cursor column (0 to 11) of the result-screen grid.
     */
    int frameCounter;
    int frameTick;
    boolean alreadyLoaded;
    boolean exitRequested;
    /**
     * Highlighted entry, 0 or 1, of the two-choice dialog in handleMenuSelect. Both movement keys
     * wrap between the two values.
     *
     * Row of the cursor image in the game-screen dialog, 30 pixels per step.
     */
    byte cursorIndex;
    /**
     * While true, stage select shows the locked-stage message panel, and only a confirm key does
     * anything: it clears the flag.
     */
    boolean canExit;
    /**
     * Row of the YES/NO highlight in the option dialog: each step moves the bar 20 pixels, the
     * same gap as between the YES and NO lines.
     *
     * Cursor for the two-choice prompts: 0 picks the first choice and 1 the second. It starts at 1
     * and is set back to 1 after each confirm, so every prompt opens on the second choice.
     *
     * Row of the yellow highlight in drawModeMenu; it starts at 1, so the bar is first drawn at n +
     * 58.
     */
    int speedLevel = 1;
    /**
     * Eight rows, one per stage folder stage1 to stage8; row lengths are 8, 8, 9, 18, 10, 10, 2
     * and 9.
     */
    int[][] bubbleStyles = {{1, 2, 1, 2, 1, 2, 2, 1}, {1, 2, 1, 7, 2, 1, 2, 1}, {1, 2, 1, 2, 1, 7, 2, 2, 2},
            {1, 2, 1, 2, 1, 2, 1, 2, 1, 1, 2, 1, 7, 2, 2, 1, 2, 2}, {1, 7, 1, 2, 2, 1, 7, 2, 1, 2},
            {2, 1, 2, 7, 2, 7, 2, 1, 2, 1}, {2, 2}, {2, 2, 1, 2, 2, 2, 2, 2, 2}};
    int[] speedTable = {20, 43, 33, 49, 59, 79, 99, 130};
    /**
     * Each row has the same length as the matching row of bubbleStyles, so both can be read with
     * the same pair of indexes.
     */
    int[][] dialogActions = {{0, 0, 9, 0, 0, 0, 0, 9}, {0, 0, 0, 9, 0, 0, 0, 9}, {0, 0, 0, 0, 0, 9, 0, 0, 9},
            {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 9}, {0, 9, 0, 0, 0, 0, 9, 0, 0, 9},
            {0, 0, 0, 9, 0, 9, 0, 0, 0, 9}, {0, 9}, {9, 0, 0, 0, 0, 0, 0, 0, 9}};
    /**
     * Page of the option list's sub-dialog: 0 hides it, 1 shows one message, 2 shows a question
     * with YES and NO.
     *
     * 0 while the option list is shown; 1 or 2 while a confirm sub-prompt is open for dialog item
     * 3 or 4.
     */
    int animFrameA;
    /**
     * Counts frames of the transition overlay; beginRound sets it back to 0.
     */
    int animFrameB;
    int levelIndex;

    /**
     * Switches to full-screen mode, sets GameState.isCheatOn from the Cheat-OnOff application
     * property, and starts the game thread; the heavy setup is left to the first paint.
     */
    public GameScreen(SS2 gameMidlet) {
        super.setFullScreenMode(true);
        midlet = gameMidlet;
        // Only the exact value "ON" sets isCheatOn; any other value clears it.
        if (midlet.getAppProperty("Cheat-OnOff").equals("ON")) {
            GameState.isCheatOn = true;
        } else {
            GameState.isCheatOn = false;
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
     * Drops the press-key image loadTitleImages loaded; clearTitleImages drops the other title
     * images when the title screen is left.
     */
    private void releaseTitleImages() {
        pressKeyImage = null;
    }

    /**
     * Records the sound flag on every call, then changes pause state only when the requested state
     * differs and the game has finished its first-paint setup.
     */
    private void updatePauseState(boolean paused, boolean soundOn) {
        GameState.isScreenShown = soundOn;
        // Returning early means a repeated request, such as a second hideNotify, leaves sound
        // playback untouched.
        if (GameState.isPaused == paused) {
            return;
        }
        // GameState.isRunning is set at the end of the first paint, so notifications that arrive
        // before that change only isScreenShown.
        if (!GameState.isRunning) {
            return;
        }
        GameState.isPaused = paused;
        // The instance field paused is set to the opposite of GameState.isPaused; the parameter
        // has the same name, so the field is reached through GameScreen.this.
        if (GameState.isPaused) {
            GameScreen.this.paused = false;
            soundPlayer.pause();
            return;
        } else {
            GameScreen.this.paused = true;
            // Playback resumes only when GameState.soundSetting is positive; with zero nothing is
            // started.
            if (GameState.soundSetting > 0) {
                soundPlayer.startAsync();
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
     * with isScreenShown true, which paint draws as the black pause overlay.
     */
    public final void showNotify() {
        updatePauseState(true, true);
    }

    /**
     * Game loop: reads input, advances the state machine, then asks for a repaint of the area
     * whose width and height are GameState.displayWidth and GameState.displayHeight.
     */
    public final void run() {
        while (true) {
            System.currentTimeMillis();
            processKey();
            update();
            // repaint only queues a paint; paint runs later on the system's thread while this loop
            // goes on.
            repaint(0, 0, GameState.displayWidth, GameState.displayHeight);
            try {
                // The delay falls by 30 ms per speed level: level 1 waits 190 ms and level 7 waits
                // 10 ms. Above level 7 the value is negative, sleep throws
                // IllegalArgumentException, and the empty catch lets the loop go on at once.
                Thread.sleep(220 - (GameState.speedLevel * 30));
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one frame. The first call also builds the helpers that need a Graphics, then the frame
     * is chosen by exit state, pause state and GameState.currentScreen, in that order.
     */
    public final void paint(Graphics graphics) {
        // Setup happens here rather than in the constructor because BitmapFont.setGraphics needs
        // the paint Graphics; isLoaded keeps it to the first call.
        if (!GameState.isLoaded) {
            initScreen();
            loadTitleImages();
            soundPlayer = new SoundPlayer();
            stringTable = new StringTable("/text/text.scr", 10000);
            font = new BitmapFont("/font/0_font.png", (byte) 5, (byte) 9, (byte) 5);
            BitmapFont.setGraphics(graphics);
            new TextBuffer("", 12, 12);
            networkClient = new NetworkClient();
            // bounceRecordMonth and rank are only randomized while zero, so values already present are kept.
            if (GameState.bounceRecordMonth == 0) {
                GameState.bounceRecordMonth = (byte) currentMonth();
            }
            if (GameState.rank == 0) {
                GameState.rank = (byte) currentMonth();
            }
            // Clears the area to black before isRunning is set, so the first frame starts blank.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.displayWidth, GameState.displayHeight);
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
        } else if (GameState.isPaused && GameState.isScreenShown) {
            graphics.setClip(0, 0, GameState.displayWidth, GameState.displayHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameState.displayWidth, GameState.displayHeight);
            font.setColor(255, 255, 255);
            drawCenteredText(getText(250), halfScreenWidth(), halfScreenHeight() - 10, GameState.displayWidth);
            return;
        } else {
            // Each currentScreen value has its own painter; 12 and any value outside 0 to 13 draw nothing
            // this frame.
            switch (GameState.currentScreen) {
                case 0:
                    drawLogo(graphics);
                    break;
                case 1:
                    paintTitle(graphics);
                    break;
                case 2:
                    drawStageView(graphics);
                    break;
                case 3:
                    drawHud(graphics);
                    break;
                case 4:
                    paintMenuState(graphics);
                    break;
                case 5:
                    drawStageSelect(graphics);
                    break;
                case 6:
                    drawResultPanel(graphics);
                    break;
                case 7:
                    drawIntroCounter(graphics);
                    break;
                case 8:
                    drawDeveloperScene(graphics);
                    break;
                case 9:
                    drawLoading(graphics, loadStep);
                    break;
                case 10:
                    drawSoundPrompt(graphics);
                    break;
                case 11:
                    drawOutro(graphics);
                    break;
                case 13:
                    drawExitConfirm(graphics);
                    break;
            }
            // Drawn after the screen painter so it appears on top of any screen.
            if (GameState.isEndDialog) {
                drawEndDialog(graphics);
            }
        }
    }

    /**
     * Prepares the game for a stage screen. It always reloads the item data for
     * GameState.stageSelectIndex, but resets state and loads stage images only when stageSpritesPending is false,
     * which initStageSprites leaves behind after the previous stage was set up.
     */
    private void enterStage(byte screen) {

        // With stageSelectIndex 3 the path is "/text/item3.dat"; the result replaces GameState.stageBuffer
        // on every call.
        GameState.stageBuffer =
                ResourceLoader.loadResource(new StringBuffer().append("/text/item").append(GameState.stageSelectIndex).append(".dat").toString(), 80);
        // loadStageImages sets stageSpritesPending to true, so calling enterStage again before
        // initStageSprites has run skips everything below.
        if (!GameState.stageSpritesPending) {
            switch (GameState.playMode) {
                case 0:
                    GameState.isMessage = true;
                    GameState.isMessageClosing = false;
                    GameState.messageOpenStep = 0;
                    GameState.isAnimationFrozen = true;
                    GameState.targetId = -1;
                    GameState.velocityY = 0;
                    GameState.roundStepsLeft = 0;
                    GameState.roundsStarted = 0;
                    animFrameB = 0;
                    GameState.isAutoMessage = false;
                    // Clears every entry of GameState.gradeCounts in place, whatever its length.
                    for (int idx = 0; idx < GameState.gradeCounts.length; idx++) {
                        GameState.gradeCounts[idx] = 0;
                    }
                    GameState.rewardPoints = 0;
                    GameState.rewardPointsShown = 0;
                    // Screen-specific resets run only when playMode is 0; with playMode 1
                    // these fields keep their values.
                    switch (screen) {
                        case 0:
                            break;
                        case 1:
                            switch (GameState.playMode) {
                                case 0:
                                    if (GameState.stageSelectIndex != 3) {
                                        GameState.isManual = true;
                                    }
                                    break;
                            }
                            break;
                        case 2:
                            break;
                        case 3:
                            GameState.stepIndex = 0;
                            break;
                        case 4:
                            GameState.isGrid = true;
                            GameState.isNomPhase = false;
                            GameState.stepIndex = 0;
                            break;
                        case 5:
                            GameState.isNomPhase = false;
                            GameState.stepIndex = 0;
                            GameState.stage = 0;
                            GameState.currentEvent = 0;
                            GameState.isEventRunning = false;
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
            switch (screen) {
                case 3:
                case 4:
                    GameState.isFinished = true;
                    break;
                case 5:
                    // Re-entering screen 5 while the menu is visible and mode is already 4
                    // decrements stageProgress and returns early, skipping the stage reload and the
                    // releaseLogo call at the end.
                    if (GameState.isVisibleMenu && GameState.mode == 4) {
                        GameState.mode = 4;
                        GameState.stageProgress--;
                        GameState.isMessage = false;
                        GameState.pendingKey = GameState.noKeyMarker;
                        return;
                    }
                    break;
            }

            // Reached for every screen except that early case; mode takes the requested screen
            // number.
            GameState.stageProgress = 0;
            GameState.mode = screen;
            // Connection states 0, 6 and 7 are kept; any other value is reset to 0 and isEndDialogPending
            // cleared.
            if (GameState.pendingEndDialog != 0 && GameState.pendingEndDialog != 6 && GameState.pendingEndDialog != 7) {
                GameState.isEndDialogPending = false;
                GameState.pendingEndDialog = 0;
            }
            GameState.barMessageText = 0;
            // Screens 6 and 7 start offsetZ at the screen width; all others start it at 0.
            switch (screen) {
                case 6:
                case 7:
                    GameState.offsetZ = screenWidth();
                    break;
                default:
                    GameState.offsetZ = 0;
                    break;
            }

            GameState.offsetX = screenWidth();
            // With playMode 0, releaseImages runs for every index from 0 to 19 in order, then
            // currentEvent, stage and turnsLeft are cleared.
            switch (GameState.playMode) {
                case 0:
                    for (int idx = 0; idx <= 19; idx++) {
                        releaseImages((byte) idx);
                    }
                    GameState.currentEvent = 0;
                    GameState.stage = 0;
                    GameState.turnsLeft = 0;
                    break;
            }
            // waterY is copied from baseWaterY before the stage images are loaded.
            GameState.waterY = GameState.baseWaterY;
            GameState.subState = 0;
            // The screen number doubles as the stage index, so screen 2 loads from the "/stage3"
            // folder.
            loadStageImages(screen);
        }
        // Runs on both the reset path and the skip path.
        releaseLogo();
    }

    /**
     * Loads the backdrop images for a 0-based stage index from the 1-based "/stageN" folders, sets
     * fields the stage does not use to null, and marks the stage as loaded by setting stageSpritesPending
     * and GameState.level.
     */
    private void loadStageImages(byte stageIndex) {
        // Drops the previous stage's images first, so they are unreferenced before the new ones
        // load.
        unloadStageImages();

        // Every stage loads scrollback1 and backobject1; index 0 reads "/stage1/scrollback1.png".
        groundTile = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/scrollback1.png").toString());
        sceneryImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/backobject1.png").toString());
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
        skyTile = null;
        switch (stageIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                skyTile = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/skyback.png").toString());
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
        seaBubbleImage = null;
        switch (stageIndex) {
            case 1:
            case 5:
            case 7:
                seaBubbleImage = loadImage("/play/sea_bubble.png");
                break;
        }
        // Stage-specific decorations; stages 5 and 6 load none here.
        switch (stageIndex) {
            case 0:
            case 1:
                stageSealImage = loadImage("/stage1/seal.png");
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
                starSprite.looping = true;
                cloud = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/cloud.png").toString());
                // Stage 3 borrows the stage5 scroll object for pennantLargeImage.
                pennantLargeImage = loadImage("/stage5/scrollobject.png");
                break;
            case 4:
                bow = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bow.png").toString());
                bigStar = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bigstar.png").toString());
                smallStarImage = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/smallstar.png").toString());
                spriteB = new ImageSlots(2);
                for (int idx = 0; idx < spriteB.slotCount; idx++) {
                    spriteB.images[idx] = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/star").append(idx + 1).append(".png").toString());
                }
                spriteB.looping = true;
                break;
            case 7:
                moon = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/moon.png").toString());
                bat = loadImage(new StringBuffer().append("/stage").append(stageIndex + 1).append("/bat.png").toString());
                break;
        }
        releaseLogo();
        // Set last, so an exception from an earlier load leaves stageSpritesPending unchanged.
        GameState.stageSpritesPending = true;
        GameState.level = stageIndex;
    }

    /**
     * Second half of stage setup, run after loadStageImages: picks icon, fish and hand images from
     * shared arrays that must already be loaded, then clears stageSpritesPending so the next enterStage does
     * its work.
     */
    private void initStageSprites(byte stage) {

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
                    // previous barIconImage and powerBarCountdown.
                    barIconImage = stageAlarmIcons[stage];
                    GameState.powerBarCountdown = 3;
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
                        fishAnim.images[idx] = waterFrames[idx + 6];
                    }
                    fishAnim.visible = false;
                    fishAnim.looping = false;
                    break;
                case 1:
                case 3:
                case 4:
                case 5:
                case 7:
                default:
                    fishAnim = new ImageSlots(6);
                    for (int idx = 0; idx < fishAnim.images.length; idx++) {
                        fishAnim.images[idx] = waterFrames[idx];
                    }
                    fishAnim.visible = false;
                    fishAnim.looping = false;
                    // Only the non-sea branch writes these six xOffsets values; the sea branch
                    // leaves them at whatever ImageSlots starts with.
                    fishAnim.xOffsets[0] = -9;
                    fishAnim.xOffsets[1] = -5;
                    fishAnim.xOffsets[2] = 5;
                    fishAnim.xOffsets[3] = 16;
                    fishAnim.xOffsets[4] = 26;
                    fishAnim.xOffsets[5] = 38;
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
            GameState.stageSpritesPending = false;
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
        drawBackdrop(graphics, true);
        drawGround(graphics);
        // Sea layers are kept for modes 0, 1, 2 and 6 and released for all others.
        skyTile = null;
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
        sceneryImage = null;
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
        groundTile = null;
        sceneryImage = null;
        backObject2 = null;
        backObject3 = null;
        groundImage2 = null;
        scrollBack2 = null;
        scrollBack3 = null;
        scrollBack4 = null;
        scrollBack5 = null;
        scrollBack6 = null;
        skyTile = null;
        seaBack1 = null;
        seaBack2 = null;
        effectAnim = null;
        fishAnim = null;
        midLeftImage = null;
        handImage = null;
        dialogImage = null;
        seaBubbleImage = null;
        pauseTextImage = null;
        resumeTextImage = null;
        selectTextImage = null;
        gaugeImage = null;
        flashImage = null;
        enemySprite = null;
        endImage = null;
        boosterGaugeImage = null;
        boosterFireImage = null;
        boosterStarImage = null;
        frontWingSprite = null;
        boosterBackwater = null;
        octopusImage1 = null;
        octopusImage = null;
        octopusImage3 = null;
        octopusFaceImage = null;
        octopusSunglassImage = null;
        eraseImage = null;
        cameraImage = null;
        chestImage = null;
        itemWhaleImage = null;
        platformImage = null;
        ladderImage = null;
        coinSprite = null;
        sparkImage = null;
        smokeImage = null;
        itemSpeedMinImage = null;
        itemSpeedRandomImage = null;
        itemNumberImage = null;
        itemJamsuImage = null;
        jamsuObjectImages = null;
        bigTargetImage = null;
        itemOtherselfImage = null;
        bigTargetSlots = null;
        alertImage = null;
        badgeSprite = null;
        cloudSprites = null;
        waterlineImage = null;
        backWingSprite = null;
        splashSprite = null;
        melodyIcons = null;
        boltImage = null;
        chainImages = null;
        decorImage = null;
        stageAlarmIcons = null;
        splashCircles = null;
        itemJumpDownImage = null;
        itemSuperImage = null;
        aimImage = null;
        boosterFlyImage = null;
        scoreFrame = null;
        labelImages = null;
        barMarkerImage = null;
        barBlipImage = null;
        // unloadNumberImages is called partway through; the fields after it are cleared after it
        // returns.
        unloadNumberImages();
        stageSealImage = null;
        nyangText = null;
        axeImage2 = null;
        panelImage = null;
        barIconImage = null;
        stageSealImage = null;
        sealFace = null;
        rainbow = null;
        scrollBackFrames = null;
        skyCloudImages = null;
        starSprite = null;
        cloud = null;
        bow = null;
        bigStar = null;
        smallStarImage = null;
        spriteB = null;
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
        missionTextImage = null;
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
        groundTile = null;
        sceneryImage = null;
        scrollBack2 = null;
        scrollBack3 = null;
        scrollBack4 = null;
        scrollBack5 = null;
        scrollBack6 = null;
        backObject2 = null;
        backObject3 = null;
        groundImage2 = null;
        waterlineImage = null;
        skyTile = null;
        seaBack1 = null;
        seaBack2 = null;
        seaBubbleImage = null;
        stageSealImage = null;
        sealFace = null;
        rainbow = null;
        scrollBackFrames = null;
        skyCloudImages = null;
        starSprite = null;
        cloud = null;
        pennantLargeImage = null;
        bow = null;
        bigStar = null;
        smallStarImage = null;
        flagImage = null;
        spriteB = null;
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
    private void releasePreviousScreen() {
        // previousScreen holds the screen applyPendingScreen just left. Screens 3 and 6 share one
        // release path, and 4, 5 and 7 share another; 0 and any unlisted value release nothing
        // before the final releaseLogo.
        switch (GameState.previousScreen) {
            case 1:
                releaseTitleImages();
                clearTitleImages();
                break;
            case 2:
                releaseSceneRefs();
                break;
            case 3:
                unloadStageImages();
                unloadAllImages();
                clearCaches();
                break;
            case 4:
                releaseSceneImages();
                releaseStageImages();
                releaseCommonImages();
                break;
            case 5:
                releaseSceneImages();
                releaseStageImages();
                releaseCommonImages();
                break;
            case 6:
                unloadStageImages();
                unloadAllImages();
                clearCaches();
                break;
            case 7:
                releaseSceneImages();
                releaseStageImages();
                releaseCommonImages();
                break;
            case 8:
                releaseEventImages();
                break;
        }
        releaseLogo();
    }

    /**
     * Queues a screen change without acting on it; -1 in requestedScreen means nothing is pending,
     * and a second call before it is applied replaces the first.
     */
    private static void setPendingScreen(byte screen) {
        GameState.requestedScreen = screen;
    }

    /**
     * Applies a queued screen change: records the current screen, switches GameState.currentScreen, runs
     * the entry method of the new screen, and clears the request.
     */
    private void applyPendingScreen() {
        // Any value from 0 up is a request; -1 leaves everything as is.
        if (GameState.requestedScreen > -1) {
            // Sound is stopped when leaving any screen except 0 and 8, so playback continues when
            // leaving those two.
            if (GameState.currentScreen != 0 && GameState.currentScreen != 8) {
                stopSound();
            }
            // Must be saved before currentScreen is overwritten. For example, with currentScreen 4 and a pending
            // 7, previousScreen becomes 4, currentScreen becomes 7 and resetStageState runs.
            GameState.previousScreen = GameState.currentScreen;
            GameState.currentScreen = GameState.enteredScreen = GameState.requestedScreen;
            // Screens 9 to 13 have no entry method here, so switching to them only changes the
            // currentScreen.
            switch (GameState.currentScreen) {
                case 0:
                    resetLogoFrame();
                    break;
                case 1:
                    resetCounters();
                    break;
                case 2:
                    resetRoundState();
                    break;
                case 3:
                    initStageState();
                    break;
                case 4:
                    resetGameState();
                    break;
                case 5:
                    resetStageMenu();
                    break;
                case 6:
                    initState();
                    break;
                case 7:
                    resetGameData();
                    break;
                case 8:
                    initDeveloperEvent();
                    break;
            }
            // Cleared after the entry method runs, so a request queued inside that method is
            // overwritten and lost.
            GameState.requestedScreen = -1;
            GameState.pendingKey = GameState.noKeyMarker;
        }
    }

    /**
     * Sets the effect animation's currentFrame to 2; effectAnim must be non-null, and unloadAllImages
     * sets it to null.
     */
    private void resetDelay() {
        effectAnim.currentFrame = 2;
    }

/*
 * A Canvas that holds a Thread built on itself and keeps nearly all game state in static GameState
 * fields, so its methods talk through those fields rather than through return values. update
 * routes each frame to a per-screen method chosen by GameState.currentScreen. keyPressed only stores a
 * key code in GameState.pendingKey; processKey later handles that code and resets it to
 * GameState.noKeyMarker, which serves as the "no key pending" marker. During play, handleAction scores
 * hits and misses and may start events through startEvent, chooseRandomEvent and forceStageEnd.
 * The draw methods for the logo, sound prompt, exit prompt, outro and loading bar clear the screen
 * to black and draw images or StringTable text.
 */
    InputStream inputStream = null;
    Thread thread = new Thread(this);
    private ImageSlots playerSlots;
    private ImageSlots partnerSlots;
    private Image titleBackImage;
    private Image copyrightOutroImage;
    private Image outroImage;
    private Image menuBackImage;
    private Image[] numberImages;
    private Image iconImage;
    private Image barImage;
    private Image stageImage;
    private Image backgroundImage;
    private Image effectImage;
    private Image hitImage;
    private Image missImage;
    private Image comboImage;
    private Image scoreImage;
    private Image lifeImage;
    private Image clockImage;
    private Image markImage;
    private Image resultImage;
    private Image[] rankImages;
    private Image starImage;
    private Image popupImage;
    private ImageSlots characterSlots;
    private Image shadowImage;
    private ImageSlots enemySlots;
    private ImageSlots itemSlots;
    private ImageSlots effectSlots;
    private Image creditImage;
    boolean isRunning;
    int waitTimer;
    int logoTimer = 0;
    /**
     * drawLoading divides 100 by this with integer division, so 9 steps give 11 units of bar per
     * step.
     */
    int loadSteps = 9;
    int loadIndex;
    byte[] dataBuffer = null;
    int scrollOffset;
    /**
     * Two tables of ten entries each, matched by index with rankNames; being static, they are
     * shared by every instance.
     */
    private static int[][] rankScores = new int[2][10];
    private static String[][] rankNames = new String[2][10];
    int selectedIndex;
    public static int currentLevel;
    public static boolean needsRepaint;
    int menuIndex;
    boolean menuOpen;
    boolean menuLocked;
    int menuTimer;

    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage("/image" + path);
        } catch (Exception e) {
            System.err.println("ImageLoad Error ====== " + e);
        }
        return image;
    }

    private void initScreen() {
        // The canvas width goes into GameState.displayWidth and the height into GameState.displayHeight;
        // drawLoading later uses these two fields as the size of its full-screen clear.
        GameState.displayWidth = getWidth();
        GameState.displayHeight = getHeight();
        GameState.viewWidth = getWidth();
        getHeight();
        GameState.isOptionsDialog = false;
        // Requests state 0, the screen that update sends to updateLogo.
        setPendingScreen((byte) 0);
        applyPendingScreen();
    }

    private void update() {
        // A positive midlet state suspends everything, including the automatic key press at the
        // end of this method.
        if (midlet.state > 0) {
            return;
        }
        if (GameState.isPaused) {
            return;
        }
        // While online, only screen 4 (play) keeps updating; every other screen is frozen until
        // isEndDialog clears.
        if (!GameState.isEndDialog || GameState.isEndDialog && GameState.currentScreen == 4) {
            switch (GameState.currentScreen) {
                case 0:
                    updateLogo();
                    break;
                case 1:
                    tickFrame();
                    break;
                case 2:
                    updateMoveState();
                    break;
                case 3:
                    drawCurrentState();
                    tickEvent();
                    break;
                case 4:
                    updateScene();
                    break;
                case 5:
                    updateStageSelect();
                    break;
                case 6:
                    updateCountdown();
                    break;
                case 7:
                    advanceIntroFrames();
                    break;
                case 8:
                    updateDeveloperEvent();
                    break;
                case 9:
                    advanceSceneStep();
                    break;
                case 10:
                    updateSoundPrompt();
                    break;
                case 11:
                    updateOutro();
                    break;
                default:
                    break;
            }
            // Called only after a screen update, so frozen screens are not redrawn from here.
            applyPendingScreen();
        }
        // simulate a key press once the automatic play conditions are met
        if (GameState.isCheatOn && GameState.lives != 1 && (GameState.struckFlag == 0 || GameState.stage == 7)
                && (GameState.stoneRow == GameState.waterRow && GameState.pathPhase == 2 || GameState.stage == 7 && GameState.jumpProgress == 12)
                && GameState.eventCountdown == 0 && (GameState.stage != 2 || GameState.stage == 2 && GameState.boosterLevel == 20)) {
            // Stages 8 and 16 get key code 109 plus targetNumber (targetNumber 2 sends 111); other
            // stages get -5. The return keeps both from being sent. Either way, keyPressed only
            // buffers the code until processKey runs.
            if (GameState.stage == 8 || GameState.stage == 16) {
                keyPressed(109 + GameState.targetNumber);
                return;
            }
            keyPressed(-5);
        }
    }

    private void processKey() {
        int key;
        // Assigns and tests in one step: dispatch happens only when the buffered code differs from
        // the empty marker GameState.noKeyMarker.
        if ((key = GameState.pendingKey) != GameState.noKeyMarker) {
            if (midlet.state > 0) {
                return;
            }
            if (GameState.isPaused) {
                // While paused, only -5 with isScreenShown set resumes. The buffer is cleared at once
                // so the same key does not also reach a screen.
                if (key == -5 && GameState.isScreenShown) {
                    updatePauseState(false, false);
                    GameState.pendingKey = GameState.noKeyMarker;
                }
                return;
            }
            // Online, every key goes to handleClearKey whatever the current screen.
            if (GameState.isEndDialog) {
                handleClearKey(key);
            } else {
                switch (GameState.currentScreen) {
                    case 1:
                        switchScene(key);
                        break;
                    case 2:
                        handleBarGameKey(key);
                        break;
                    case 3:
                        onKeyPress(key);
                        break;
                    case 4:
                        handleKey(key);
                        break;
                    case 5:
                        handleStageSelectKey(key);
                        break;
                    case 6:
                        handleResultKey(key);
                        break;
                    case 7:
                        handleIntroKey(key);
                        break;
                    case 8:
                        handleDeveloperKey(key);
                        break;
                    case 10:
                        handleMenuKey(key);
                        break;
                    case 13:
                        handleExitConfirmKey(key);
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs on every path, so each buffered key is handled at most once, and keys that arrive
        // while the midlet state is positive are dropped.
        GameState.pendingKey = GameState.noKeyMarker;
    }

    /**
     * The platform key callback only records the code. On the loading screen (currentScreen 9) the code
     * is replaced by the empty marker unless the game is paused with isScreenShown set.
     */
    public final void keyPressed(int keyCode) {
        if (GameState.isPaused && GameState.isScreenShown || GameState.currentScreen != 9) {
            GameState.pendingKey = keyCode;
            return;
        }
        GameState.pendingKey = GameState.noKeyMarker;
    }

    /**
     * An action above 5 counts as a hit, graded by range. From 6 to 10 it adds 1 to tempP, from 11
     * to 15 it adds 2, and above 15 it adds 4 and vibrates. Each grade gets 2 more when stageSelectIndex
     * is 1 and mode is at least 3; for example, action 12 in mode 4 with stageSelectIndex 1 adds 4.
     * Anything else is treated as a miss.
     */
    private void handleAction(int action) {
        // In stage 13, and when stageSelectIndex is 1 with mode 4 or lower, only actions above 10 count as
        // hits, so an action of 8 there takes the miss branch.
        if (action > 5 && (GameState.stage != 13 || action > 10) && (GameState.stageSelectIndex != 1 || GameState.mode > 4 || action > 10)) {
            if (action <= 10) {
                int points = 1;
                if (GameState.stageSelectIndex == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                // currentEvent 5 withholds the points, but the layer, streak reset and tally below
                // still apply.
                if (GameState.currentEvent != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 2;
                // A hit sets the miss streak back to -1 and clears velocityY, the count of misses
                // since the last hit.
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.currentEvent == 1 && GameState.isEventRunning) {
                    GameState.isEventRunning = false;
                    GameState.currentEvent = 0;
                }
                // gradeCounts[1] to gradeCounts[3] count hits by grade; gradeCounts[0] counts misses.
                GameState.gradeCounts[1]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.eventCountdown <= 0) {
                    playSound((byte) 8, false);
                }
            } else if (action <= 15) {
                int points = 2;
                if (GameState.stageSelectIndex == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                if (GameState.currentEvent != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 3;
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.currentEvent == 1 && GameState.isEventRunning) {
                    GameState.isEventRunning = false;
                    GameState.currentEvent = 0;
                }
                GameState.gradeCounts[2]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.eventCountdown <= 0) {
                    playSound((byte) 8, false);
                }
            } else if (action > 15) {
                int points = 4;
                if (GameState.stageSelectIndex == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                if (GameState.currentEvent != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 4;
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.currentEvent == 1 && GameState.isEventRunning) {
                    GameState.isEventRunning = false;
                    GameState.currentEvent = 0;
                }
                GameState.gradeCounts[3]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.eventCountdown <= 0) {
                    playSound((byte) 9, false);
                }
                // Only the top grade vibrates, for 100.
                vibrate(100);
            }
        } else {
            GameState.layer = 1;
            // After a hit targetId is -1, so the first miss makes it 0 and the penalty of 2 below
            // starts on the sixth miss in a row.
            GameState.targetId++;
            // Keeps velocityX at least one above the current streak; with targetId 3 and velocityX
            // 2, velocityX becomes 4.
            if (GameState.velocityX < GameState.targetId) {
                GameState.velocityX = GameState.targetId + 1;
            }
            GameState.velocityY++;
            if (GameState.targetId >= 5) {
                GameState.tempP -= 2;
            } else {
                GameState.tempP += 0;
            }
            GameState.stoneY = GameState.waterY;
            // Both scores are floored at -10, so long miss streaks cannot drive them lower.
            if (GameState.tempP < -10) {
                GameState.tempP = -10;
            }
            if (GameState.tempO < -10) {
                GameState.tempO = -10;
            }
            // isAtEventPoint also resets stageEndFlag and stageSlideCountdown when it matches, so this check is
            // not free of side effects.
            if (GameState.currentEvent == 1 && isAtEventPoint()) {
                startEvent((byte) 11);
            } else if (GameState.isEventRunning && GameState.currentEvent == 1 && GameState.stoneRow == GameState.waterRow) {
                chooseRandomEvent();
            }
            GameState.gradeCounts[0]++;
            // The miss sound stops once the streak reaches five or while an event countdown is
            // running.
            if (GameState.stage != 16 && GameState.targetId < 5 && GameState.eventCountdown <= 0) {
                playSound((byte) 8, false);
            }
        }
        // Runs after every action, hit or miss, so a stage can end in the middle of a streak.
        checkStageEnd();
        // Event scheduling runs when stage 0 is idle or one step before the threshold.
        // isBeforeEventPoint plays sound 7 each time it returns true, and it can be evaluated
        // twice in this method.
        if (GameState.stage == 0 && GameState.currentEvent == 0 && !GameState.isEventRunning || isBeforeEventPoint()) {
            prepareEvent();
            // Besides the mode, playMode and armor rules, the random roll must be 1 or 2, or
            // bounceCount must sit one step before the threshold. bounceCount must also exceed 5 and must
            // not be two past the threshold.
            if (GameState.bounceCount - 2 != getThreshold(GameState.mode) && GameState.bounceCount > 5 && !GameState.isNomPhase
                    && (GameState.playMode != 0 || GameState.mode != 7)
                    && (GameState.playMode != 0 || GameState.playMode == 0 && GameState.lives == 0)
                    && (GameState.armorLevel == 1 || GameState.armorLevel == 0 && GameState.mode < 3)
                    && (randomRange(1, 10) <= 2 || isBeforeEventPoint())) {
                GameState.isEventRunning = true;
                GameState.currentEvent = 1;
                GameState.eventCountdown = 10;
                beginEvent();
            }
            // The countdown of 10 set above lasts only through beginEvent; eventCountdown is cleared
            // again on every path through this block.
            GameState.eventCountdown = 0;
        }
    }

    /**
     * Only mode 2 can end early. play modes 0 and 1 need armorLevel 1 and stageProgress at or past
     * progressLimits[2]. playMode 2 ends 400 short of progressLimits[10], so a value of 2000 ends it at
     * stageProgress 1600.
     */
    private void checkStageEnd() {
        if (GameState.mode == 2) {
            int reached = 0;
            switch (GameState.playMode) {
                case 0:
                case 1:
                    if (GameState.armorLevel == 1 && GameState.stageProgress >= GameState.progressLimits[2]) {
                        reached = 1;
                    }
                    break;
                case 2:
                    if (GameState.stageProgress >= GameState.progressLimits[10] - 400) {
                        reached = 1;
                    }
                    break;
                default:
                    break;
            }
            if (reached == 1) {
                forceStageEnd();
            }
        }
    }

    /**
     * Starts event 11 and then overwrites the stoneRow, stoneY and pathPhase values that startEvent's
     * case 11 just set. stageEndFlag is set again afterwards so it ends as 1 whatever the event setup
     * did to it.
     */
    private void forceStageEnd() {
        GameState.stageEndFlag = 1;
        startEvent((byte) 11);
        GameState.stageEndFlag = 1;
        GameState.stoneRow = GameState.peakRow;
        GameState.stoneY = GameState.peakY;
        GameState.pathPhase = 2;
    }

    /**
     * mode must be a valid index into eventPoints when armorLevel is 1; any other armor level
     * gives a threshold of 0.
     */
    private static short getThreshold(byte mode) {
        if (GameState.armorLevel == 1) {
            return GameState.eventPoints[mode];
        }
        return 0;
    }

    /**
     * Never fires at playMode 3. On a match it also restarts paging by zeroing stageEndFlag and
     * stageSlideCountdown.
     */
    private boolean isAtEventPoint() {
        if (GameState.playMode == 3) {
            return false;
        }
        if (GameState.bounceCount == getThreshold(GameState.mode)) {
            GameState.stageEndFlag = 0;
            GameState.stageSlideCountdown = 0;
            return true;
        }
        return false;
    }

    /**
     * True one step before the threshold: with threshold 8 it fires at bounceCount 7. playMode 3, and
     * mode 5 with playMode 0 or stageSelectIndex 1, never fire.
     */
    private boolean isBeforeEventPoint() {
        if (GameState.playMode == 3) {
            return false;
        }
        if (GameState.mode == 5 && (GameState.playMode == 0 || GameState.stageSelectIndex == 1)) {
            return false;
        }
        if (GameState.bounceCount == getThreshold(GameState.mode) - 1) {
            playSound((byte) 7, false);
            return true;
        }
        return false;
    }

    /**
     * Draws the next event from a table in GameState.eventTable holding ten entries per mode: mode 3
     * with roll 4 reads eventTable[34]. At playMode 0 only armorLevel 1 draws, and a drawn 6 becomes
     * 17. dirty records whether the chosen event is 12.
     */
    private void chooseRandomEvent() {
        int roll = randomRange(0, 9);
        switch (GameState.playMode) {
            case 0:
                if (GameState.mode < 7) {
                    if (GameState.armorLevel == 1) {
                        GameState.currentEvent = GameState.eventTable[GameState.mode * 10 + roll];
                        if (GameState.currentEvent == 6) {
                            GameState.currentEvent = 17;
                        }
                    }
                    if (GameState.currentEvent == 12) {
                        dirty = true;
                        break;
                    }
                    dirty = false;
                    break;
                }
                // At playMode 0, modes 7 and above cancel the event and return without starting
                // anything or playing a sound.
                GameState.currentEvent = 0;
                GameState.turnsLeft = 0;
                return;
            case 1:
            case 2:
                GameState.currentEvent = GameState.eventTable[GameState.mode * 10 + roll];
                if (GameState.currentEvent == 12) {
                    dirty = true;
                    break;
                }
                dirty = false;
                break;
            default:
                break;
        }
        // Play modes other than 0 to 2 leave currentEvent as it was and restart that event.
        startEvent(GameState.currentEvent);
        switch (GameState.playMode) {
            case 1:
            case 2:
                playSound((byte) 7, false);
                return;
            default:
                playSound((byte) 7, false);
                return;
        }
    }

    /**
     * Runs on each scored play turn that may schedule an event. It fills the table that
     * chooseRandomEvent draws from with the event ids of /text/itemN.dat (ten per mode, read by
     * enterStage), and counts the turn for an event of the overlay that is under way with its
     * dialog closed: eventTurn and the turn countdown move on, the turn's grade (layer, just set
     * by handleAction) counts as a full hit at the top grade and as a half hit below it, and
     * refreshEventState opens the next dialog when its turn has come. While an event runs in mode
     * 0, handleEventInput refreshes the state itself once the key is through.
     */
    private void prepareEvent() {
        if (GameState.stageBuffer != null) {
            System.arraycopy(GameState.stageBuffer, 0, GameState.eventTable, 0,
                    Math.min(GameState.stageBuffer.length, GameState.eventTable.length));
        }
        if (GameState.dialogState == 1 || GameState.dialogState == 0 && GameState.dialogLine == 0) {
            return;
        }
        GameState.eventTurn++;
        if (GameState.countdown > 0) {
            GameState.countdown--;
        }
        if (GameState.layer == 4) {
            GameState.hits[0]++;
        } else if (GameState.layer > 1) {
            GameState.hits[1]++;
        }
        if (GameState.dialogState == 0 || GameState.mode != 0) {
            refreshEventState();
        }
    }

    /**
     * The roll in handleAction has picked this turn for an event: in modes 0 and 3, which have
     * event dialogs, the overlay's next event opens its first dialog (mode 0 steps through events
     * 0 to 7; mode 3 uses the badge event, 5). MessageWindow.show leaves an event that is already
     * under way alone.
     */
    private void beginEvent() {
        if (GameState.mode == 0 || GameState.mode == 3) {
            messageWindow.show(GameState.mode == 3 ? 5 : GameState.eventId, 0, 0);
        }
    }

    /**
     * Ignored in stage 16. Otherwise it saves the stage, clears the previous event, switches to
     * stage 1 with a countdown of 10 and applies per-event settings. Ids 0, 1, 4 and anything
     * above 19 fall to the default branch, which puts everything back to idle stage 0.
     */
    private void startEvent(byte eventId) {
        if (GameState.stage == 16) {
            return;
        }
        saveStage(GameState.stage);
        // Called before currentEvent is replaced, so releaseImages drops the outgoing event's images.
        releaseImages(GameState.currentEvent);
        GameState.stage = 1;
        GameState.isEventRunning = true;
        GameState.eventCountdown = 10;
        GameState.turnsLeft = 0;
        GameState.currentEvent = eventId;
        switch (GameState.currentEvent) {
            case 2:
                // Event 2 costs 3 from tempO and event 3 adds 2; neither is floored here.
                GameState.tempO -= 3;
                break;
            case 3:
                GameState.tempO += 2;
                break;
            case 5:
                GameState.turnsLeft = 6;
                break;
            case 6:
                GameState.currentEvent = 6;
                GameState.boosterLevel = 1;
                break;
            case 7:
                GameState.isFirstWalkerPassDone = false;
                GameState.isSecondWalkerPassDone = false;
                GameState.walkerStep = 1;
                break;
            case 8:
                GameState.isFirstWalkerPassDone = false;
                GameState.isSecondWalkerPassDone = false;
                GameState.walkerStep = 1;
                break;
            case 9:
                GameState.turnsLeft = 6;
                break;
            case 10:
                GameState.turnsLeft = 6;
                GameState.eventCounter = 0;
                GameState.eventStep = 0;
                break;
            case 11:
                GameState.turnsLeft = 6;
                GameState.bank = 0;
                GameState.isEnabled = true;
                GameState.jumpProgress = 0;
                resetPlayerState();
                GameState.stoneY = GameState.waterY;
                GameState.stoneRow = GameState.waterRow;
                GameState.pathPhase = 2;
                // Overwritten below: for event 11 subStep ends as 9, since every id above 1 sets
                // subStep to id minus 2.
                GameState.subStep = -1;
                break;
            case 12:
                GameState.turnsLeft = 6;
                break;
            case 13:
            case 14:
            case 15:
                GameState.turnsLeft = 6;
                break;
            case 16:
                GameState.turnsLeft = 8;
                break;
            case 17:
                GameState.turnsLeft = 6;
                break;
            case 18:
                GameState.turnsLeft = 6;
                break;
            case 19:
                GameState.turnsLeft = 6;
                break;
            default:
                GameState.isEventRunning = false;
                GameState.turnsLeft = 0;
                GameState.currentEvent = 0;
                GameState.stage = 0;
                break;
        }
        // Only real events reach loadImages; the default branch leaves currentEvent at 0, so nothing
        // is applied.
        if (GameState.currentEvent > 1) {
            GameState.subStep = (byte) (GameState.currentEvent - 2);
            loadImages(GameState.currentEvent);
        }
    }

    /**
     * Keeps a stage, with lives and turnsLeft, in the saved fields: the stage an event interrupts,
     * and the cleared one that handleResultKey keeps when it leaves the result screen.
     */
    private static void saveStage(byte stage) {
        GameState.savedStage = stage;
        GameState.savedLives = GameState.lives;
        GameState.savedTurnsLeft = GameState.turnsLeft;
    }

    private void resetLogoFrame() {
        GameState.logoFrame = 0;
    }

    private void releaseLogo() {
        logoImage = null;
    }

    private void drawLogo(Graphics graphics) {
        // The black clear is two pixels taller than the screen; the logo is then centred on it.
        fillRectColor(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        drawImage(graphics, logoImage, centerXForImage(logoImage), centerYForImage(logoImage));
    }

    /**
     * Moves to state 10, the sound prompt, on the thirteenth update. The timer is reset so a later
     * visit starts counting from zero.
     */
    private void updateLogo() {
        logoTimer++;
        if (logoTimer > 12) {
            logoTimer = 0;
            setPendingScreen((byte) 10);
        }
    }

    /**
     * Prompt text 242 sits just above centre, with soft-key labels 244 at the bottom left and 243
     * at the bottom right.
     */
    private void drawSoundPrompt(Graphics graphics) {
        fillRectColor(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        font.setColor(255, 255, 255);
        drawCenteredText(getText(242), halfScreenWidth(), halfScreenHeight() - 18, 314);
        drawString(getText(244), 5, screenHeight() - 10, 314);
        drawRightAlignedText(getText(243), screenWidth() - 5, screenHeight() - 10, 314);
    }

    private void updateSoundPrompt() {
        waitTimer++;
    }

    /**
     * Keys are ignored until updateSoundPrompt has run three times. Then -7 or -5 sets soundSetting
     * to 1 and -6 sets it to 0; both reset the wait and go to state 1.
     */
    private void handleMenuKey(int key) {
        if (waitTimer > 2) {
            switch (key) {
                case -7:
                case -5:
                    GameState.soundSetting = 1;
                    waitTimer = 0;
                    setPendingScreen((byte) 1);
                    break;
                case -6:
                    GameState.soundSetting = 0;
                    waitTimer = 0;
                    setPendingScreen((byte) 1);
                    return;
                default:
                    break;
            }
        }
    }

    private void drawOutro(Graphics graphics) {
        fillRectColor(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        drawImageAligned(graphics, titleImage, halfScreenWidth(), halfScreenHeight() - 12, 2);
        drawImageAligned(graphics, copyrightOutroImage, halfScreenWidth(), screenHeight() - imageHeight(copyrightOutroImage), 2);
    }

    /**
     * Exits on the eleventh update after the wait counter was cleared.
     */
    private void updateOutro() {
        waitTimer++;
        if (waitTimer > 10) {
            destroyGame();
        }
    }

    /**
     * Same layout as the sound prompt but with question text 246 and a four-pixel margin for the
     * labels.
     */
    private void drawExitConfirm(Graphics graphics) {
        fillRectColor(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        font.setColor(255, 255, 255);
        drawCenteredText(getText(246), halfScreenWidth(), halfScreenHeight() - 18, 314);
        drawString(getText(244), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(243), screenWidth() - 4, screenHeight() - 10, 314);
    }

    private void handleExitConfirmKey(int key) {
        switch (key) {
            case -7:
                waitTimer = 0;
                if (copyrightOutroImage == null) {
                    copyrightOutroImage = loadImage("/title/copyright_outro.png");
                }
                setPendingScreen((byte) 11);
                break;
            case -6:
                font.setColor(0, 0, 0);
                setPendingScreen((byte) 4);
                return;
            default:
                break;
        }
    }

    /**
     * The bar is 102 wide and centred. Its fill is 100 / loadSteps * step in integer maths: with 9
     * steps, step 4 fills 44, and the last step is forced to 100 because 11 * 9 is only 99.
     */
    private void drawLoading(Graphics graphics, int step) {
        int barX = (screenWidth() - 102) / 2;
        int barY = halfScreenHeight() + 10 - 3;
        int filled = 100 / loadSteps * step;
        if (step == loadSteps) {
            filled = 100;
        }
        // Clears using the canvas size stored by initScreen, then outlines the bar.
        fillRectColor(graphics, 0, 0, GameState.displayWidth, GameState.displayHeight, 0);
        drawBox(graphics, barX, barY, 102, 6, 7190016);
        font.setColor(255, 255, 255);
        drawCenteredText(getText(247), halfScreenWidth(), barY - 10, 314);
        // The bar is drawn in layers: a fill of the filled width, a one-pixel line along its top
        // and another along its bottom (both two short), a short one-pixel column at its left, and
        // the remaining 100 minus filled drawn in a separate colour to the right.
        fillRectColor(graphics, barX + 1, barY + 1, filled, 4, 9624320);
        fillRectColor(graphics, barX + 2, barY + 1, filled - 2, 1, 16777215);
        fillRectColor(graphics, barX + 1, barY + 2, 1, 2, 16777215);
        fillRectColor(graphics, barX + 2, barY + 4, filled - 2, 1, 9614848);
        fillRectColor(graphics, barX + 1 + filled, barY + 1, 100 - filled, 4, 2377984);
    }

/*
 * Loads a game screen's images in stages and handles a few scene and counter changes around that
 * loading. advanceSceneStep is called repeatedly. Each call loads one slice of images for the mode
 * held in loadMode and advances loadStep from 0 to lastStep. At lastStep it requests the next
 * screen through setPendingScreen and wraps loadStep back to 0. Loaded images live in the many
 * Image and ImageSlots fields, and releaseSceneImages and clearTitleImages drop groups of them
 * again, while shared counters and flags sit in static GameState fields that tickFrame,
 * paintTitle, resetCounters and resetGameState read and rewrite.
 */
/**
 * Canvas that also implements Runnable, so the thread held in gameThread runs this object's run
 * method once that thread is started.
 */

    /**
     * Filled at stage 6 of both the loadMode 0/3 path and the loadMode 1 path, and each of those
     * stages replaces the previous ImageSlots object.
     */
    private ImageSlots handSlots1;
    private ImageSlots handSlots2;
    private Image bgImage;
    private Image beachImage;
    private Image[] stoneIcons;
    private Image stoneListBack;
    private Image stoneEyeImage;
    private Image hiddenStoneBack;
    private Image[] readyBackImages;
    private ImageSlots charGraphics;
    private ImageSlots waterSlots;
    private Image readyText;
    private Image goText;
    private Image zoomBackImage;
    private Image readyTargetImage;
    private Image readyTextBox;
    private Image highScoreText;
    private Image characterBackImage;
    private Image[] waterFrames;
    private Image stoneTargetImage;
    private Image[] targetJumpFrames1;
    private Image[] targetJumpFrames2;
    private Image[] targetJumpFrames3;
    private Image gaugeBackImage;
    private Image pauseText;
    private Image resumeText;
    private Image selectText;
    private Image okText;
    private Image itemBoxImage;
    private Image jumpUpImage;
    private Image jumpDownImage;
    private Image superItemImage;
    private Image itemIconImage;
    private Image itemFrameImage;
    private Image overlayImage;
    private ImageSlots bigTargetSlots;
    private Image coinImage;
    private ImageSlots coinSlots;
    private Image[] melodyIcons;
    private Image stoneTextBox;
    private Image[] comboDigits;
    private Image comboText;
    private Image flogImage;
    private Image stageAlarmStone;
    private Image stageAlarmMaxStone;
    private Image stageAlarmBack;
    /**
     * Four images, popup_icon1 to popup_icon4.
     */
    private Image[] popupIcons;
    private Image[] storyFilmIcons;
    private ImageSlots stoneFaceSlots;
    /**
     * Background strips drawn one under another and tiled across the full width by
     * drawResultPanel; the array length sets how many rows appear.
     */
    private Image[] resultBacks;
    /**
     * Three stone-face images, filled by loadStoneFaces when loadMode is 1.
     */
    private Image[] bubbleImages;
    private Image newRecordImage;
    private Image gameOverImage;
    private Image[] resultTexts;
    private Image[] storyTexts;
    private ImageSlots fishSlots;
    private Image prologueImage2;
    private Image stoneSelectBack;
    private Image stoneNameBox;
    private Image prologueImage1;
    /**
     * Indices 0 and 1 are the two poses of the first intro page; index 2 is used on pages 1 and 2.
     */
    private Image[] prologueFrames;
    private Image[] talkBoxes;
    private Image missionText;

    // Loads one step of resources for the current loading mode per call
    private void advanceSceneStep()
    {
        // Stage 0 runs before the mode switch for every loadMode; no case has a stage 0 branch,
        // so this call only does this setup and then increments loadStep.
        if (loadStep == 0)
        {
            // Copies GameState.noKeyMarker into GameState.pendingKey before the sound is stopped and
            // releasePreviousScreen runs.
            GameState.pendingKey = GameState.noKeyMarker;
            stopSound();
            releasePreviousScreen();
        }
        // Values outside 0 to 3 fall to default and only advance loadStep, so such a load still
        // wraps after lastStep calls but never requests a screen.
        switch (loadMode)
        {
        case 0:
        case 3:
            if (loadStep == 1)
            {
                // Releases sound player slot 0 before the first menu images are loaded.
                soundPlayer.releasePlayer(0);
                arrowImage = loadImage("/menu/menu_back.png");
                lightImage = loadImage("/menu/beach.png");
                titleImage = loadImage("/title/gamevil_url.png");
            } else
            if (loadStep == 2)
            {
                // Loaded once here and read again by stages 3 and 4, so those stages depend on
                // running in order after this one; stage 4 clears it.
                buffer = loadDataFile("/dat/menu.dat");
                // If any createImage call throws, the exception is dropped, the entries after it
                // stay null, and loadStep still advances normally.
                try
                {
                    arrowImages = new Image[4];
                    // Images are packed back to back as (offset, length): arrowImages[0] covers
                    // bytes 0 to 163, so arrowImages[1] starts at 0+164=164 and arrowImages[2] at
                    // 164+166=330.
                    arrowImages[0] = Image.createImage(buffer, 0, 164);
                    arrowImages[1] = Image.createImage(buffer, 164, 166);
                    arrowImages[2] = Image.createImage(buffer, 330, 166);
                    arrowImages[3] = Image.createImage(buffer, 496, 164);
                    digitImages = new Image[3];
                    digitImages[0] = Image.createImage(buffer, 660, 212);
                    digitImages[1] = Image.createImage(buffer, 872, 274);
                    // The third entry comes from a separate PNG file, not from buffer.
                    digitImages[2] = loadImage("/menu/menu_back_object3.png");
                    bonusImage = Image.createImage(buffer, 1146, 277);
                    groundImage = Image.createImage(buffer, 1423, 178);
                    barImages = new Image[5];
                    // The bar images sit in the file in a different order from the array: index 4
                    // at 1601, index 3 at 1601+184=1785, then indices 0 to 2 from 1785+173=1958.
                    barImages[0] = Image.createImage(buffer, 1958, 197);
                    barImages[1] = Image.createImage(buffer, 2155, 157);
                    barImages[2] = Image.createImage(buffer, 2312, 204);
                    barImages[3] = Image.createImage(buffer, 1785, 173);
                    barImages[4] = Image.createImage(buffer, 1601, 184);
                }
                catch (Exception exception) { }
            } else
            if (loadStep == 3)
            {
                try
                {
                    // Continues in buffer where stage 2 stopped: the last bar slice ended at
                    // 2312+204=2516.
                    cloudImages = new Image[8];
                    cloudImages[0] = Image.createImage(buffer, 2516, 239);
                    cloudImages[1] = Image.createImage(buffer, 2755, 232);
                    cloudImages[2] = Image.createImage(buffer, 2987, 215);
                    cloudImages[3] = Image.createImage(buffer, 3202, 247);
                    cloudImages[4] = Image.createImage(buffer, 3449, 208);
                    cloudImages[5] = Image.createImage(buffer, 3657, 244);
                    cloudImages[6] = Image.createImage(buffer, 3901, 191);
                    // Index 7 is read from a PNG file instead of buffer.
                    cloudImages[7] = loadImage("/menu/menu_text_myrecords.png");
                    hillImages = new Image[4];
                    hillImages[0] = Image.createImage(buffer, 4092, 223);
                    hillImages[1] = Image.createImage(buffer, 4315, 182);
                    hillImages[2] = Image.createImage(buffer, 4497, 195);
                    hillImages[3] = Image.createImage(buffer, 4692, 218);
                }
                catch (Exception exception1) { }
            } else
            if (loadStep == 4)
            {
                try
                {
                    // Continues right after the last hill slice, at 4692+218=4910.
                    iconImages = new Image[7];
                    iconImages[0] = Image.createImage(buffer, 4910, 214);
                    iconImages[1] = Image.createImage(buffer, 5124, 220);
                    iconImages[2] = Image.createImage(buffer, 5344, 217);
                    iconImages[3] = Image.createImage(buffer, 5561, 218);
                    iconImages[4] = Image.createImage(buffer, 5779, 220);
                    iconImages[5] = Image.createImage(buffer, 5999, 220);
                    iconImages[6] = Image.createImage(buffer, 6219, 217);
                    // Sits inside the try, so buffer is released only when all seven icons decode;
                    // if one throws, the reference is kept.
                    buffer = null;
                }
                catch (Exception exception2) { }
                // Loaded outside the try and independent of buffer, from popup_icon1.png through
                // popup_icon4.png.
                popupIcons = new Image[4];
                for (int i = 0; i < popupIcons.length; i++)
                {
                    popupIcons[i] = loadImage((new StringBuffer()).append("/play/popup_icon").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 5)
            {
                // Each entry has its own path, so a missing file affects only that index.
                itemIconImages = new Image[14];
                itemIconImages[0] = loadImage("/play/item_jump_up.png");
                itemIconImages[1] = loadImage("/play/item_jump_down.png");
                itemIconImages[2] = loadImage("/play/item_speedmax.png");
                itemIconImages[3] = loadImage("/play/item_speedmin.png");
                itemIconImages[4] = loadImage("/play/item_speedrand.png");
                itemIconImages[5] = loadImage("/play/item_super.png");
                itemIconImages[6] = loadImage("/play/item_octopus1.png");
                itemIconImages[7] = loadImage("/play/item_octopus2.png");
                itemIconImages[8] = loadImage("/play/item_camera.png");
                itemIconImages[9] = loadImage("/play/item_erase.png");
                itemIconImages[10] = loadImage("/play/item_number.png");
                itemIconImages[11] = loadImage("/play/item_jamsu.png");
                itemIconImages[12] = loadImage("/play/item_bigtarget.png");
                itemIconImages[13] = loadImage("/play/item_otherself.png");
            } else
            if (loadStep == 6)
            {
                selectedStoneEyeImage = loadImage("/stoneselect/stone_eye.png");
                cursorImage = loadImage("/stoneselect/hiddenstone_back.png");
                // Two slots each, filled from hand1_1/hand1_2 and hand2_1/hand2_2; the loop bounds
                // come from images.length.
                handAnim1 = new ImageSlots(2);
                for (int i = 0; i < handAnim1.images.length; i++)
                {
                    handAnim1.images[i] = loadImage((new StringBuffer()).append("/readygo/hand1_").append(i + 1).append(".png").toString());
                }
                // Both handSlots1 priorities are set to 2; handSlots2's priorities are not set
                // here.
                handAnim1.frameDelays[0] = 2;
                handAnim1.frameDelays[1] = 2;
                cursorSprite = new ImageSlots(2);
                for (int i = 0; i < cursorSprite.images.length; i++)
                {
                    cursorSprite.images[i] = loadImage((new StringBuffer()).append("/readygo/hand2_").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 7)
            {
                // Stage 8 reads these same two files again into stoneIcons[0] and stoneIcons[1].
                stone1Image = loadImage("/play/stone1_25.png");
                stone2Image = loadImage("/play/stone2_25.png");
                stoneBackImage = loadImage("/stoneselect/stone_back.png");
                nameBox = loadImage("/stoneselect/stone_namebox.png");
                prologueFrames = new Image[3];
                // Second packed file; here buffer is cleared after the try, so it is dropped even
                // when a slice fails.
                buffer = loadDataFile("/dat/prologue.dat");
                try
                {
                    // Slices follow one another: 0+218=218, 218+350=568, 568+184=752, 752+178=930.
                    prologueImage1 = Image.createImage(buffer, 0, 218);
                    prologueImage2 = Image.createImage(buffer, 218, 350);
                    prologueFrames[0] = Image.createImage(buffer, 568, 184);
                    prologueFrames[1] = Image.createImage(buffer, 752, 178);
                    prologueFrames[2] = Image.createImage(buffer, 930, 173);
                }
                catch (Exception exception3) { }
                buffer = null;
            } else
            if (loadStep == 8)
            {
                coinImages = new Image[4];
                for (int i = 0; i < coinImages.length; i++)
                {
                    // Reads stone1_25.png through stone4_25.png.
                    coinImages[i] = loadImage((new StringBuffer()).append("/play/stone").append(i + 1).append("_25.png").toString());
                }
                bannerImage = loadImage("/stoneselect/stone_back.png");
            } else
            if (loadStep == lastStep)
            {
                // Only loadMode 0 and 3 reach this case, so exactly one branch applies: 0
                // requests screen 4 and 3 requests screen 8.
                if (loadMode == 0)
                {
                    setPendingScreen((byte)4);
                } else
                if (loadMode == 3)
                {
                    setPendingScreen((byte)8);
                }
            }
            break;

        case 1:
            if (loadStep == 1)
            {
                // The talk boxes loaded here are kept, and stage 4 of the loadMode 2 path reuses
                // them while they are non-null.
                backgroundImage = loadImage("/play/gauge_back.png");
                frameImages = new Image[7];
                for (int i = 0; i < frameImages.length; i++)
                {
                    frameImages[i] = loadImage((new StringBuffer()).append("/play/talkbox").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 2)
            {
                loadKmImages();
            } else
            if (loadStep == 3)
            {
                bulletImages = new Image[2];
                for (int i = 0; i < bulletImages.length; i++)
                {
                    bulletImages[i] = loadImage((new StringBuffer()).append("/readygo/back").append(i + 1).append(".png").toString());
                }
                // Replaces any digitImages array left by the loadMode 0/3 path with three plain
                // PNG files.
                digitImages = new Image[3];
                digitImages[0] = loadImage("/menu/beach.png");
                digitImages[1] = loadImage("/menu/menu_back_object2.png");
                digitImages[2] = loadImage("/menu/menu_back_object3.png");
            } else
            if (loadStep == 4)
            {
                charGraphics = new ImageSlots(5);
                // The first image and the loop both add getLevelOffset, so all five come from
                // consecutive files: an offset of 0 gives character1.png to character5.png, and an
                // offset of k gives character(k+1) to character(k+5).
                charGraphics.images[0] = loadImage((new StringBuffer()).append("/readygo/character").append(1 + getLevelOffset()).append(".png").toString());
                // Animation state is set once here: phase and moving at 0, animate on, faceRight
                // off, and frameDelays 8 on slot 4.
                charGraphics.phase = 0;
                charGraphics.moving = 0;
                charGraphics.animate = true;
                charGraphics.faceRight = false;
                charGraphics.frameDelays[4] = 8;
                // Starts at 1 because slot 0 was filled above.
                for (int i = 1; i < charGraphics.slotCount; i++)
                {
                    charGraphics.images[i] = loadImage((new StringBuffer()).append("/readygo/character").append(getLevelOffset() + i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 5)
            {
                // Filled from water1.png to water5.png and left with animate false, unlike
                // charGraphics.
                waterSlots = new ImageSlots(5);
                for (int i = 0; i < waterSlots.slotCount; i++)
                {
                    waterSlots.images[i] = loadImage((new StringBuffer()).append("/readygo/water").append(i + 1).append(".png").toString());
                }
                waterSlots.phase = 0;
                waterSlots.moving = 0;
                waterSlots.animate = false;
                readyTextImage = loadImage("/readygo/text_ready.png");
                goTextImage = loadImage("/readygo/text_go.png");
            } else
            if (loadStep == 6)
            {
                // The same hand images as stage 6 of the loadMode 0/3 path; these new ImageSlots
                // objects replace any left from that path.
                handAnim1 = new ImageSlots(2);
                for (int i = 0; i < handAnim1.images.length; i++)
                {
                    handAnim1.images[i] = loadImage((new StringBuffer()).append("/readygo/hand1_").append(i + 1).append(".png").toString());
                }
                handAnim1.frameDelays[0] = 2;
                handAnim1.frameDelays[1] = 2;
                cursorSprite = new ImageSlots(2);
                for (int i = 0; i < cursorSprite.images.length; i++)
                {
                    cursorSprite.images[i] = loadImage((new StringBuffer()).append("/readygo/hand2_").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 7)
            {
                barFillImage = loadImage("/readygo/zoom_back.png");
                loadStoneFaces();
            } else
            if (loadStep == 8)
            {
                bannerImage2 = loadImage("/play/stone_target.png");
                pauseImage = loadImage("/play/stone_textbox.png");
                readyCharacterBackImage = loadImage("/readygo/character_back.png");
                buttonImage = loadImage("/readygo/text_highscore.png");
            } else
            if (loadStep == lastStep)
            {
                // The loadMode 1 path requests screen 2 once all its stages have loaded.
                setPendingScreen((byte)2);
            }
            break;

        case 2:
            // Every loading stage on this path ends with collectGarbage.
            if (loadStep == 1)
            {
                boltImage = loadImage("/play/stone_textbox.png");
                bodyImage = loadImage("/play/stone_target.png");
                backgroundImage = loadImage("/play/gauge_back.png");
                comboText = loadImage("/play/text_combo.png");
                badgeImage = loadImage("/play/flog.png");
                powerMarker = loadImage("/play/stagealarm_stone.png");
                targetMarker = loadImage("/play/stagealarm_maxstone.png");
                barFrameImage = loadImage("/play/stagealarm_back.png");
                collectGarbage();
            } else
            if (loadStep == 2)
            {
                // Ten combo digits packed back to back: 0+143=143, 143+132=275, 275+145=420, and
                // so on up to 1278.
                buffer = loadDataFile("/dat/num_combo.dat");
                try
                {
                    comboDigits = new Image[10];
                    // As with the other packed files, buffer is set to null only inside the try,
                    // after the last digit decodes.
                    comboDigits[0] = Image.createImage(buffer, 0, 143);
                    comboDigits[1] = Image.createImage(buffer, 143, 132);
                    comboDigits[2] = Image.createImage(buffer, 275, 145);
                    comboDigits[3] = Image.createImage(buffer, 420, 142);
                    comboDigits[4] = Image.createImage(buffer, 562, 145);
                    comboDigits[5] = Image.createImage(buffer, 707, 143);
                    comboDigits[6] = Image.createImage(buffer, 850, 145);
                    comboDigits[7] = Image.createImage(buffer, 995, 143);
                    comboDigits[8] = Image.createImage(buffer, 1138, 140);
                    comboDigits[9] = Image.createImage(buffer, 1278, 143);
                    buffer = null;
                }
                catch (Exception exception4) { }
                stageAlarmIcons = new Image[7];
                // Reads stagealarm_icon.png from /stage1/ through /stage7/; the literal bound 7
                // matches the array size.
                for (int i = 0; i < 7; i++)
                {
                    stageAlarmIcons[i] = loadImage((new StringBuffer()).append("/stage").append(i + 1).append("/stagealarm_icon.png").toString());
                }
                collectGarbage();
            } else
            if (loadStep == 3)
            {
                // Three five-frame sequences share one file, and each starts where the previous
                // one ended: the second at 725+212=937 and the third at 1662+212=1874.
                buffer = loadDataFile("/dat/stone_target_jump.dat");
                try
                {
                    targetJumpFrames1 = new Image[5];
                    targetJumpFrames2 = new Image[5];
                    targetJumpFrames3 = new Image[5];
                    targetJumpFrames1[0] = Image.createImage(buffer, 0, 161);
                    targetJumpFrames1[1] = Image.createImage(buffer, 161, 175);
                    targetJumpFrames1[2] = Image.createImage(buffer, 336, 183);
                    targetJumpFrames1[3] = Image.createImage(buffer, 519, 206);
                    targetJumpFrames1[4] = Image.createImage(buffer, 725, 212);
                    targetJumpFrames2[0] = Image.createImage(buffer, 937, 161);
                    targetJumpFrames2[1] = Image.createImage(buffer, 1098, 175);
                    targetJumpFrames2[2] = Image.createImage(buffer, 1273, 183);
                    targetJumpFrames2[3] = Image.createImage(buffer, 1456, 206);
                    targetJumpFrames2[4] = Image.createImage(buffer, 1662, 212);
                    targetJumpFrames3[0] = Image.createImage(buffer, 1874, 161);
                    targetJumpFrames3[1] = Image.createImage(buffer, 2035, 166);
                    targetJumpFrames3[2] = Image.createImage(buffer, 2201, 176);
                    targetJumpFrames3[3] = Image.createImage(buffer, 2377, 194);
                    targetJumpFrames3[4] = Image.createImage(buffer, 2571, 201);
                    buffer = null;
                }
                catch (Exception exception5) { }
                splashCircles = new Image[2];
                splashCircles[0] = loadImage("/play/stone_splash_circle1.png");
                splashCircles[1] = loadImage("/play/stone_splash_circle2.png");
                pauseTextImage = loadImage("/play/text_pause.png");
                resumeTextImage = loadImage("/play/text_resume.png");
                selectTextImage = loadImage("/play/text_select.png");
                okText = loadImage("/play/text_ok.png");
                collectGarbage();
            } else
            if (loadStep == 4)
            {
                melodyIcons = new Image[3];
                for (int i = 0; i < melodyIcons.length; i++)
                {
                    melodyIcons[i] = loadImage((new StringBuffer()).append("/play/melody_icon").append(i + 1).append(".png").toString());
                }
                // Loads the talk boxes only if the loadMode 1 path has not already left them in
                // the field.
                if (frameImages == null)
                {
                    frameImages = new Image[7];
                    for (int i = 0; i < frameImages.length; i++)
                    {
                        frameImages[i] = loadImage((new StringBuffer()).append("/play/talkbox").append(i + 1).append(".png").toString());
                    }
                }
                buffer = loadDataFile("/dat/stone_water.dat");
                try
                {
                    // Frames 9 to 11 are stored between frame 0 and frame 1: frame 0 ends at 135,
                    // frames 9, 10 and 11 start at 135, 294 (135+159) and 432 (294+138), and frame
                    // 1 starts at 432+121=553.
                    waterFrames = new Image[12];
                    waterFrames[0] = Image.createImage(buffer, 0, 135);
                    waterFrames[1] = Image.createImage(buffer, 553, 155);
                    waterFrames[2] = Image.createImage(buffer, 708, 162);
                    waterFrames[3] = Image.createImage(buffer, 870, 179);
                    waterFrames[4] = Image.createImage(buffer, 1049, 181);
                    waterFrames[5] = Image.createImage(buffer, 1230, 157);
                    waterFrames[6] = Image.createImage(buffer, 1387, 183);
                    waterFrames[7] = Image.createImage(buffer, 1570, 171);
                    waterFrames[8] = Image.createImage(buffer, 1741, 158);
                    waterFrames[9] = Image.createImage(buffer, 135, 159);
                    waterFrames[10] = Image.createImage(buffer, 294, 138);
                    waterFrames[11] = Image.createImage(buffer, 432, 121);
                    buffer = null;
                }
                catch (Exception exception6) { }
                collectGarbage();
            } else
            if (loadStep == 5)
            {
                itemJumpDownImage = loadImage("/play/item_jump_down.png");
                itemJumpUpImage = loadImage("/play/item_jump_up.png");
                itemSuperImage = loadImage("/play/item_super.png");
                endImage = loadImage("/play/item_box.png");
                loadStoneFaces();
                collectGarbage();
            } else
            if (loadStep == 6)
            {
                // Chooses which pair of result stone faces to load. A stageSelectIndex of 0 or 3 keeps
                // offset 0, 1 or 2 gives offset 2, and any other value keeps the initial 0. For
                // example, stageSelectIndex 1 loads stone_face3.png and stone_face4.png.
                int faceOffset = 0;
                switch (GameState.stageSelectIndex)
                {
                case 0:
                case 3:
                    faceOffset = 0;
                    break;

                case 1:
                case 2:
                    faceOffset = 2;
                    break;

                default:
                    break;
                }
                resultBacks = new Image[5];
                for (int i = 0; i < resultBacks.length; i++)
                {
                    resultBacks[i] = loadImage((new StringBuffer()).append("/result/result_back").append(i + 1).append(".png").toString());
                }
                bubbleImages = new Image[2];
                for (int i = 0; i < bubbleImages.length; i++)
                {
                    bubbleImages[i] = loadImage((new StringBuffer()).append("/result/bubble").append(i + 1).append(".png").toString());
                }
                fishSlots = new ImageSlots(2);
                for (int i = 0; i < fishSlots.images.length; i++)
                {
                    fishSlots.images[i] = loadImage((new StringBuffer()).append("/result/fish").append(i + 1).append(".png").toString());
                }
                gameOverImage = loadImage("/result/gameover.png");
                newRecordImage = loadImage("/result/newrecord.png");
                stoneFaceSlots = new ImageSlots(2);
                for (int i = 0; i < stoneFaceSlots.images.length; i++)
                {
                    stoneFaceSlots.images[i] = loadImage((new StringBuffer()).append("/result/stone_face").append(faceOffset + i + 1).append(".png").toString());
                }
                bonusImages = new Image[6];
                for (int i = 0; i < bonusImages.length; i++)
                {
                    bonusImages[i] = loadImage((new StringBuffer()).append("/result/story_text_").append(i + 1).append(".png").toString());
                }
                pointTexts = new Image[2];
                for (int i = 0; i < pointTexts.length; i++)
                {
                    pointTexts[i] = loadImage((new StringBuffer()).append("/result/text_point").append(i + 1).append(".png").toString());
                }
                collectGarbage();
            } else
            if (loadStep == 7)
            {
                // Called here as well as at stage 2 of the loadMode 1 path, so this path calls it
                // even when that path has not run.
                loadKmImages();
                loadNumberImages();
                // Only playMode 0 or 3 gets story film icons; every other playMode sets the
                // field to null.
                switch (GameState.playMode)
                {
                case 0:
                case 3:
                    storyFilmIcons = new Image[2];
                    for (int i = 0; i < storyFilmIcons.length; i++)
                    {
                        storyFilmIcons[i] = loadImage((new StringBuffer()).append("/play/story_film_icon").append(i + 1).append(".png").toString());
                    }
                    break;

                default:
                    storyFilmIcons = null;
                    break;
                }
                collectGarbage();
            } else
            if (loadStep == 8)
            {
                // playMode 0 to 2 loads coin, percent, result and mission images, 3 loads only
                // the two calc texts, and any other value loads neither. The big-target slots
                // below load for every playMode.
                switch (GameState.playMode)
                {
                case 0:
                case 1:
                case 2:
                    itemCoinImage = loadImage("/play/item_coin.png");
                    badgeSprite = new ImageSlots(4);
                    for (int i = 0; i < badgeSprite.images.length; i++)
                    {
                        badgeSprite.images[i] = loadImage((new StringBuffer()).append("/play/item_coin_ani").append(i + 1).append(".png").toString());
                    }
                    percentText = loadImage("/play/text_percent.png");
                    mPercentText = loadImage("/play/text_mpercent.png");
                    nyangText = loadImage("/play/text_nyang.png");
                    markerImages = new Image[6];
                    for (int i = 0; i < markerImages.length; i++)
                    {
                        markerImages[i] = loadImage((new StringBuffer()).append("/result/text_").append(i + 1).append(".png").toString());
                    }
                    missionTextImage = loadImage("/play/text_mission.png");
                    break;

                case 3:
                    calcTexts = new Image[2];
                    for (int i = 0; i < calcTexts.length; i++)
                    {
                        calcTexts[i] = loadImage((new StringBuffer()).append("/result/result_calc_text_").append(i + 1).append(".png").toString());
                    }
                    break;

                default:
                    break;
                }
                bigTargetSlots = new ImageSlots(2);
                for (int i = 0; i < bigTargetSlots.images.length; i++)
                {
                    bigTargetSlots.images[i] = loadImage((new StringBuffer()).append("/play/item_bigtarget_target").append(i + 1).append(".png").toString());
                }
                // The two big-target frames get priorities 5 and 2.
                bigTargetSlots.frameDelays[0] = 5;
                bigTargetSlots.frameDelays[1] = 2;
                collectGarbage();
            } else
            if (loadStep == lastStep)
            {
                // The loadMode 2 path requests screen 3 after its last loading stage.
                setPendingScreen((byte)3);
            }
            break;

        default:
            break;
        }
        // Below lastStep the stage just advances. At lastStep it wraps to 0, so the next call
        // starts a fresh load at stage 0 for whatever loadMode holds then.
        if (loadStep != lastStep)
        {
            loadStep++;
        } else
        {
            // Sets the font colour to 0,0,0 once per completed load, followed by a final
            // collectGarbage.
            font.setColor(0, 0, 0);
            loadStep = 0;
            collectGarbage();
        }
        return;
    }

    /**
     * Zeroes slotB, mainMenuCursor and subMenuCursor, calls setFrameLimit(0, 5) and playSound(0, true). Zeroing
     * slotB restarts the 0 to 10 cycle that tickFrame drives.
     */
    private void resetCounters()
    {
        GameState.slotB = 0;
        randomRange(0, 5);
        playSound((byte)0, true);
        GameState.mainMenuCursor = 0;
        GameState.subMenuCursor = 0;
    }

    /**
     * Drops the three images paintTitle draws, so any later paintTitle call would pass null images
     * until they are loaded again.
     */
    private void clearTitleImages()
    {
        titleBack = null;
        bgImage = null;
        copyrightImage = null;
    }

    private void paintTitle(Graphics g)
    {
        drawImage(g, titleBack, 0, 0);
        // Drawn when slotB mod 4 is 2 or 3; over tickFrame's cycle of 0 to 10 it shows at 2, 3, 6,
        // 7 and 10 and is hidden at 0, 1, 4, 5, 8 and 9.
        if (GameState.slotB % 4 >= 2)
        {
            // Centred horizontally with x = half the screen width minus half the image width; y
            // puts the image's bottom edge 12 pixels above the screen bottom.
            drawImage(g, pressKeyImage, halfScreenWidth() - imageWidth(pressKeyImage) / 2, (screenHeight() - imageHeight(pressKeyImage)) - 12);
        }
        // y is the screen height minus the image height, with anchor value 2 passed through to
        // drawImageAligned.
        drawImageAligned(g, copyrightImage, halfScreenWidth(), screenHeight() - imageHeight(copyrightImage), 2);
    }

    /**
     * Counts slotB up from 0 to 10 and then back to 0, so one cycle takes eleven calls. On each
     * wrap it repeats the setFrameLimit(0, 5) call that resetCounters makes.
     */
    private void tickFrame()
    {
        if (GameState.slotB < 10)
        {
            GameState.slotB++;
        } else
        {
            GameState.slotB = 0;
            randomRange(0, 5);
        }
    }

    /**
     * Acts only when key differs from noKeyMarker: it forces loadMode to 0, so the next load uses
     * that resource set, and requests screen 9. A key equal to noKeyMarker leaves everything unchanged.
     */
    private void switchScene(int key)
    {
        if (key != GameState.noKeyMarker)
        {
            loadMode = 0;
            setPendingScreen((byte)9);
        }
    }

    /**
     * Clears several GameState counters, starts sound 1, then picks the scene from three flags
     * before rebuilding the tile and sprite arrays.
     */
    private void resetGameState()
    {
        GameState.menuCursor = 0;
        GameState.subMenuCursor = 0;
        GameState.currentScene = 0;
        GameState.menuCursor = 0;
        GameState.optionsDialogCursor = 0;
        GameState.transitionCountdown = 0;
        playSound((byte)1, true);
        // Flags are checked in the order isFacingLeft, isFacingRight, returnToModeMenu. Only the first
        // one set is consumed and cleared, and the others stay for a later call. With none set,
        // the scene is 0.
        if (GameState.isFacingLeft)
        {
            GameState.isFacingLeft = false;
            GameState.rankingMode = 1;
            setScene((byte)10);
            GameState.rankingPaintCountdown = 5;
            GameState.transitionCountdown = 5;
        } else
        if (GameState.isFacingRight)
        {
            GameState.isFacingRight = false;
            setScene((byte)9);
            // On scene 9, subMenuCursor takes the current animFrame and mainMenuCursor becomes 3.
            GameState.subMenuCursor = GameState.animFrame;
            GameState.mainMenuCursor = 3;
        } else
        if (GameState.returnToModeMenu)
        {
            GameState.returnToModeMenu = false;
            setScene((byte)1);
            // On scene 1, menuCursor takes the current playMode.
            GameState.menuCursor = GameState.playMode;
        } else
        {
            setScene((byte)0);
        }
        // New byte arrays start zero-filled; only when armorLevel is 1 are they filled with 0 to 6
        // and 0 to 3, otherwise every entry stays 0.
        GameState.mainMenuEntries = new byte[7];
        if (GameState.armorLevel == 1)
        {
            GameState.mainMenuEntries[0] = 0;
            GameState.mainMenuEntries[1] = 1;
            GameState.mainMenuEntries[2] = 2;
            GameState.mainMenuEntries[3] = 3;
            GameState.mainMenuEntries[4] = 4;
            GameState.mainMenuEntries[5] = 5;
            GameState.mainMenuEntries[6] = 6;
        }
        GameState.modeMenuEntries = new byte[4];
        if (GameState.armorLevel == 1)
        {
            GameState.modeMenuEntries[0] = 0;
            GameState.modeMenuEntries[1] = 1;
            GameState.modeMenuEntries[2] = 2;
            GameState.modeMenuEntries[3] = 3;
        }
    }

    /**
     * Drops the images loaded by stages 1 to 5 of the loadMode 0/3 path, plus the GameState tile
     * and sprite arrays that resetGameState builds; images from stages 6 to 8 stay referenced.
     */
    private void releaseSceneImages()
    {
        arrowImage = null;
        lightImage = null;
        titleImage = null;
        groundImage = null;
        cloudImages = null;
        iconImages = null;
        bonusImage = null;
        digitImages = null;
        hillImages = null;
        barImages = null;
        arrowImages = null;
        itemIconImages = null;
        popupIcons = null;
        GameState.mainMenuEntries = null;
        GameState.modeMenuEntries = null;
    }


/*
 * Drives the menu, options, text-entry, ranking and stage-select screens on a Canvas, keeping
 * nearly all shared state in static GameState fields. GameState.currentScene holds the current scene
 * number. handleKey sends each key to that scene's handler, and updateScene advances that scene's
 * timers once per tick. setScene switches scenes and starts a ten-tick transition countdown in
 * GameState.transitionCountdown. Keys are ignored while the countdown runs, and drawMenuBackground uses it to slide the
 * ground image. Stage select has its own draw, update and key methods built on the same countdown
 * and blink counters.
 */
// Main canvas: menus, stage selection and game screens.



    // Threading

    // Game

    // Images
    private Image lightImage;

    // State






    /**
     * Paints the background layer shared by stage select. The decorative images sit at fixed
     * offsets from the screen edges and centre, so they follow the screen size. The ground image
     * is drawn last, shifted down by the blink value groundBobOffset plus a transition offset.
     */
    private void drawMenuBackground(Graphics graphics) {
        int offset = 0;
        fillRectColor(graphics, 0, 0, GameState.displayWidth, GameState.displayHeight + 2, 15459545);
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
        // The offset rises and then falls as transitionCountdown counts down from 10. For example, with
        // displayHeight minus ground height = 60, the step is 60/3 = 20. transitionCountdown 9 gives 20, transitionCountdown 7
        // gives 60, transitionCountdown 5 gives 100 and transitionCountdown 2 gives 40. At transitionCountdown 10 it gives 0, since 10 - 10
        // = 0.
        if (GameState.transitionCountdown > 0) {
            byte ticksLeft;
            if ((ticksLeft = GameState.transitionCountdown) > 5)
                offset = (GameState.displayHeight - imageHeight(groundImage)) / 3 * (10 - ticksLeft);
            else
                offset = (GameState.displayHeight - imageHeight(groundImage)) / 3 * ticksLeft;
        }
        // Fills the strip above the ground down to where the ground image starts, so the shifted
        // ground never leaves old pixels above it.
        fillRectColor(graphics, 0, 0, GameState.displayWidth, GameState.groundBobOffset + offset, 39412);
        drawImage(graphics, groundImage, 0, 0 + GameState.groundBobOffset + offset);

    }

    /**
     * Every scene change resets the cursor, the page index helpPage and the cycling counter pageMarkerBlink. It
     * also starts a ten-tick transition in which handleKey ignores keys. Some scenes then restore
     * a remembered cursor instead of starting at the top entry.
     */
    private static void setScene(byte scene) {
        GameState.currentScene = scene;
        GameState.isMoving = true;
        GameState.menuCursor = 0;
        GameState.transitionCountdown = 10;
        GameState.helpPage = 0;
        GameState.pageMarkerBlink = 0;
        switch (scene) {
            case 0:
                // Returning to the main menu restores its cursor from mainMenuCursor, which handleMainMenu
                // saved on confirm. It also forgets the sub-menu position in subMenuCursor.
                GameState.menuCursor = GameState.mainMenuCursor;
                GameState.subMenuCursor = 0;
                return;

            case 1:
            case 5:
                // Scenes 1 and 5 reopen on the entry last chosen in the mode menu, kept in subMenuCursor
                // by handleMenuSelect.
                GameState.menuCursor = GameState.subMenuCursor;
                return;

            case 8:
                GameState.menuCursor = GameState.subMenuCursor;
                // Entering scene 8 also stops the ranking exchange, so updateTimedScene does
                // nothing until handleRankingConfirm sets rankingMode again.
                GameState.rankingMode = 0;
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
        if (GameState.isMoving && GameState.transitionCountdown > 0) {
            GameState.transitionCountdown--;
            // While currentScreen is 8 and barTutorialStep is at least 15, the countdown is held at 5. transitionCountdown then
            // never reaches 0, and isMoving stays true until one of those values changes.
            if (GameState.currentScreen == 8 && GameState.barTutorialStep >= 15 && GameState.transitionCountdown < 5)
                GameState.transitionCountdown = 5;
            if (GameState.transitionCountdown == 0)
                GameState.isMoving = false;
        }
    }

    /**
     * The order is countdown first, then the scene's own counter, then the blink step, which runs
     * every tick whatever the scene.
     */
    private void updateScene() {
        tickTimers();
        switch (GameState.currentScene) {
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
     * Scene 10 work, active only while rankingMode is 1. nameRegistered chooses the branch: 0 calls
     * submitScore and 1 calls loadRecords. Phase 0 is a pause. animFrame climbs from 0 to 10 over
     * ten ticks, and the eleventh tick resets it and moves to phase 1. Values of nameRegistered other
     * than 0 and 1 do nothing.
     */
    private void updateTimedScene() {
        if (GameState.rankingMode == 1) {
            if (GameState.nameRegistered == 0) {
                if (GameState.rankingStatus == 0) {
                    if (animFrame < 10) {
                        animFrame++;
                        return;
                    }
                    animFrame = 0;
                    GameState.rankingStatus = 1;
                    return;
                }
                if (GameState.rankingStatus == 1) {
                    // submitScore leaves its outcome code in rankingStatus, which moves the phase on.
                    submitScore();
                    return;
                }
            } else if (GameState.nameRegistered == 1) {
                if (GameState.rankingStatus == 0) {
                    if (animFrame < 10) {
                        animFrame++;
                        return;
                    }
                    animFrame = 0;
                    GameState.rankingStatus = 1;
                    return;
                }
                if (GameState.rankingStatus == 1) {
                    loadRecords();
                    return;
                }
                // Phase 2 counts animFrame to 1000 and then restarts the count without leaving
                // phase 2.
                if (GameState.rankingStatus == 2) {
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
     * Cycles pageMarkerBlink through the seven values 0..6 once per tick while scene 5 is shown.
     * retreatFrameCounter runs the same cycle backwards for scene 4.
     */
    private static void advanceFrameCounter() {
        GameState.pageMarkerBlink++;
        if (GameState.pageMarkerBlink > 6)
            GameState.pageMarkerBlink = 0;
    }

    private static void retreatFrameCounter() {
        if (GameState.pageMarkerBlink > 0) {
            GameState.pageMarkerBlink--;
            return;
        }
        GameState.pageMarkerBlink = 6;
    }

    /**
     * Returns the text view to the top of the round text range. updateScrollLayout is called only
     * after the range fields are set, so it works from the new values.
     */
    private void resetPlayerState() {
        GameState.tempP = 0;
        GameState.tempO = 0;
        GameState.textStart = GameState.roundTextStart;
        GameState.textEnd = GameState.roundTextEnd;
        updateScrollLayout();
    }

    /**
     * cursorJitter cycles 0..3 every tick. groundBobOffset swings between 0 and 8, with groundBobFalling as the direction
     * flag. Starting at 0 it rises for eight ticks, spends one tick setting groundBobFalling at 8, falls
     * for eight ticks, and spends one tick clearing the flag at 0. The full period is 18 ticks,
     * and drawMenuBackground reads groundBobOffset as the ground's vertical offset.
     */
    private static void advanceBlink() {
        if (GameState.cursorJitter < 3)
            GameState.cursorJitter++;
        else
            GameState.cursorJitter = 0;
        if (GameState.groundBobFalling) {
            if (GameState.groundBobOffset > 0) {
                GameState.groundBobOffset--;
                return;
            }
            GameState.groundBobFalling = false;
            return;
        }
        if (GameState.groundBobOffset < 8)
            GameState.groundBobOffset++;
        else
            GameState.groundBobFalling = true;
    }

    /**
     * All input is dropped while a scene transition is still counting down. Scene 3 has no
     * handler, so its keys are always ignored.
     */
    private void handleKey(int key) {
        if (GameState.transitionCountdown > 0)
            return;
        switch (GameState.currentScene) {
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
                handleAboutPages(key);
                return;

            case 5:
                handleHelpPages(key);
                return;

            case 6:
                handleMoreGamesConfirm(key);
                return;

            case 7:
                handleTextInput(key);
                return;

            case 8:
                handleMyRecords(key);
                return;

            case 9:
                handleRankingConfirm(key);
                return;

            case 10:
                handleRankingScreen(key);
                return;

            case 3:
            default:
                return;
        }
    }

    private void handleRankingScreen(int key) {
        switch (key) {
            case -8:
            case -6:
                // Leaving is refused during the pause and the call phase. It is only allowed once
                // rankingStatus has moved past 1. The exit then restarts the music, returns to
                // scene 8 and rewinds the phase for the next visit.
                if (GameState.rankingStatus != 0 && GameState.rankingStatus != 1) {
                    animFrame = 0;
                    playSound((byte) 1, true);
                    setScene((byte) 8);
                    GameState.rankingStatus = 0;
                }
                return;

            case -2:
                // rankingPage moves only in column 0. Increasing it is also blocked while
                // isLastRankingPage is set.
                if (rankingTab == 0 && !isLastRankingPage)
                    rankingPage++;
                return;

            case -1:
                if (rankingTab == 0 && rankingPage > 0) {
                    rankingPage--;
                    return;
                }
                return;

            case -4:
                if (rankingTab == 0) {
                    rankingTab = 1;
                    rankingPage = 0;
                    return;
                }
                return;

            case -3:
                if (rankingTab == 1) {
                    rankingTab = 0;
                    rankingPage = 0;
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
                    // playerName, clears the buffer and count, and moves on to scene 9.
                    if (GameState.nameEntryLength >= 4) {
                        frameCounter = 0;
                        frameTick = 0;
                        GameState.playerName = GameState.nameEntryText;
                        GameState.nameEntryLength = 0;
                        GameState.nameEntryText = "";
                        setScene((byte) 9);
                        return;
                    }
                } else if (GameState.nameEntryLength < 12) {
                    // The entry index is 287 + column + row * 12, so rows 0..2 cover entries
                    // 287..322. For example, column 5 in row 1 gives 287 + 17 = 304.
                    GameState.nameEntryText = new StringBuffer().append(GameState.nameEntryText).append(getText(287 + (frameCounter + (frameTick * 12)))).toString();
                    GameState.nameEntryLength++;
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
                if (GameState.nameEntryLength >= 4) {
                    if (frameTick == 3) {
                        frameTick = 0;
                        return;
                    }
                    frameTick++;
                    return;
                }
                // Row 3 as well, where a delete can leave fewer than 4 entries.
                if (frameTick >= 2) {
                    frameTick = 0;
                    return;
                }
                frameTick++;
                return;

            // Moving up from row 0 wraps to the lowest row currently allowed: row 3 once 4 entries
            // exist, otherwise row 2.
            case -1:
                if (frameTick == 0) {
                    if (GameState.nameEntryLength >= 4) {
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
                // Otherwise they delete instead, with nameEntryLength used as the text length, so the
                // text is cut back to nameEntryLength characters.
                if (GameState.nameEntryLength == 0) {
                    frameCounter = 0;
                    frameTick = 0;
                    setScene((byte) 8);
                    return;
                }
                GameState.nameEntryLength--;
                GameState.nameEntryText = GameState.nameEntryText.substring(0, GameState.nameEntryLength);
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
    private void handleRankingConfirm(int key) {
        switch (key) {
            case -7:
                stopSound();
                GameState.rankingMode = 1;
                setScene((byte) 10);
                GameState.rankingPaintCountdown = 5;
                animFrame = 0;
                GameState.rankingStatus = 0;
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
     * Scene 8 confirm branches on nameRegistered. A value of 0 goes through name entry in scene 7 with
     * reuseConnection set, and 1 goes straight to scene 9 with reuseConnection cleared. Any other value leaves the
     * scene unchanged, though animFrame is still reset.
     */
    private void handleMyRecords(int key) {
        switch (key) {
            case -7:
                animFrame = 0;
                if (GameState.nameRegistered == 0) {
                    GameState.reuseConnection = true;
                    setScene((byte) 7);
                    return;
                }
                if (GameState.nameRegistered == 1) {
                    GameState.reuseConnection = false;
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
    private void handleMoreGamesConfirm(int key) {
        switch (key) {
            case -7:
                stopSound();
                midlet.openMoreGames();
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
     * Scene 5 pages through helpPage 0..14 with wrap-around in both directions. Three different keys
     * all step forward.
     */
    private void handleHelpPages(int key) {
        switch (key) {
            default:
                return;

            case -5:
            case -4:
                if (GameState.helpPage < 14) {
                    GameState.helpPage++;
                    return;
                }
                GameState.helpPage = 0;
                return;

            case -3:
                if (GameState.helpPage > 0) {
                    GameState.helpPage--;
                    return;
                }
                GameState.helpPage = 14;
                return;

            case -7:
                if (GameState.helpPage < 14) {
                    GameState.helpPage++;
                    return;
                }
                GameState.helpPage = 0;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Same paging as handleHelpPages, but over the four pages 0..3 for scene 4.
     */
    private void handleAboutPages(int key) {
        switch (key) {
            default:
                return;

            case -5:
            case -4:
                if (GameState.helpPage < 3) {
                    GameState.helpPage++;
                    return;
                }
                GameState.helpPage = 0;
                return;

            case -3:
                if (GameState.helpPage > 0) {
                    GameState.helpPage--;
                    return;
                }
                GameState.helpPage = 3;
                return;

            case -7:
                if (GameState.helpPage < 3) {
                    GameState.helpPage++;
                    return;
                }
                GameState.helpPage = 0;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Scene 2 has three rows selected by menuCursor: music, a flag toggled by XOR, and speedLevel. The
     * forward keys and the backward key give the same result on the first two rows. Only
     * speedLevel differs: it cycles 1..5 upward or 5..1 downward.
     */
    private void handleOptionsMenu(int key) {
        switch (key) {
            case -5:
            case -4:
            case -7:
                switch (GameState.menuCursor) {
                    case 0:
                        if (GameState.soundSetting < 1) {
                            GameState.soundSetting++;
                            playSound((byte) 1, true);
                            return;
                        } else {
                            stopSound();
                            GameState.soundSetting = 0;
                        }
                        return;

                    case 1:
                        // Flipping with XOR keeps the flag at 0 or 1 as long as it starts there. A
                        // short vibration plays only when the flag becomes 1.
                        GameState.vibrationSetting ^= 1;
                        if (GameState.vibrationSetting == 1) {
                            vibrate(100);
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
                switch (GameState.menuCursor) {
                    case 0:
                        if (GameState.soundSetting > 0) {
                            stopSound();
                            GameState.soundSetting = 0;
                        } else {
                            GameState.soundSetting = 1;
                            playSound((byte) 1, true);
                        }
                        return;

                    case 1:
                        GameState.vibrationSetting ^= 1;
                        if (GameState.vibrationSetting == 1) {
                            vibrate(100);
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

            // cursorSlideY seeds the arrow's slide offset: half an arrow height for a single step, three
            // halves when the cursor wraps across the three rows. Its sign follows the direction
            // of travel. The arithmetic shift rounds negative values down, so an arrow height of
            // 11 gives (0 - 11) >> 1 = -6 rather than -5.
            case -2:
                if (GameState.menuCursor < 2) {
                    GameState.menuCursor++;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 0;
                    GameState.cursorSlideY = (imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.cursorSlideX = -3;
                return;

            case -1:
                if (GameState.menuCursor > 0) {
                    GameState.menuCursor--;
                    GameState.cursorSlideY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 2;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.cursorSlideX = -3;
                return;

            case -6:
            case -8:
                setScene((byte) 0);
                return;
        }
    }

    /**
     * Requests pending screen 7 with fresh progress. stageSelectIndex (the stage cursor) and level return
     * to 0, and showTutorial becomes 1. currentScene is put back to 0 directly, without the transition that
     * setScene would start.
     */
    private void startGame() {
        setPendingScreen((byte) 7);
        GameState.stageSelectIndex = 0;
        GameState.currentScene = 0;
        GameState.level = 0;
        GameState.showTutorial = 1;
        GameState.barGameState = 0;
        GameState.barTutorialMode = 0;
        GameState.isTouchEnabled = true;
    }

    /**
     * Scene 1 mode menu. isLockedNotice marks a blocking message that only a confirm key dismisses.
     * isContinueDialog marks a two-choice dialog, alreadyLoaded marks a second confirmation step inside
     * it, and exitRequested marks a message shown inside the dialog.
     */
    private void handleMenuSelect(int key) {
        if (GameState.isLockedNotice && key != -5 && key != -7)
            return;
        if (GameState.isContinueDialog) {
            if (alreadyLoaded) {
                switch (key) {
                    case -6:
                    case -8:
                        alreadyLoaded = false;
                        GameState.isContinueDialog = false;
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
                        GameState.isContinueDialog = false;
                    }
                    break;

                case -5:
                case -7:
                    if (exitRequested) {
                        exitRequested = false;
                        return;
                    }
                    // Choice 0 continues when a stage is saved (savedNextStage), and otherwise shows the
                    // exitRequested message. Choice 1 starts a new game at once when none is,
                    // and otherwise asks again through the alreadyLoaded step.
                    if (cursorIndex == 0) {
                        if (GameState.savedNextStage == 0)
                            exitRequested = true;
                        else
                            continueGame();
                    } else if (GameState.savedNextStage == 0) {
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
            GameState.menuCursor = 0;
        } else if (key == 116) {
            key = -5;
            GameState.menuCursor = 1;
        } else if (key == 121) {
            key = -5;
            GameState.menuCursor = 2;
        } else if (key == 102) {
            key = -5;
            GameState.menuCursor = 3;
        }
        switch (key) {
            case -5:
            case -7:
                if (GameState.isLockedNotice) {
                    GameState.isLockedNotice = false;
                    return;
                }
                // The chosen entry is saved in subMenuCursor so setScene can restore this cursor when
                // scene 1 or 5 is reopened.
                GameState.subMenuCursor = GameState.menuCursor;
                switch (GameState.modeTypes[GameState.menuCursor]) {
                    // Type 0 entries start a game. When tutorialDone is positive, the two-choice
                    // dialog opens first.
                    case 0:
                        GameState.playMode = GameState.menuCursor;
                        if (GameState.tutorialDone > 0) {
                            GameState.isContinueDialog = true;
                            return;
                        }
                        startGame();
                        return;

                    case 1:
                    case 2:
                        GameState.playMode = GameState.menuCursor;
                        setPendingScreen((byte) 5);
                        GameState.currentScene = 0;
                        return;

                    case 3:
                        // Type 3 entries need extraModeUnlocked equal to 1. Otherwise the blocking message
                        // flag is raised.
                        if (GameState.extraModeUnlocked == 1) {
                            GameState.playMode = 3;
                            loadMode = 2;
                            setPendingScreen((byte) 9);
                            GameState.currentScene = 0;
                            GameState.stageSelectIndex = 0;
                            return;
                        }
                        GameState.isLockedNotice = true;
                        return;
                }
                return;

            case -2:
                if (GameState.menuCursor < 3) {
                    GameState.menuCursor++;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 0;
                    GameState.cursorSlideY = (imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.cursorSlideX = -3;
                return;

            case -1:
                if (GameState.menuCursor > 0) {
                    GameState.menuCursor--;
                    GameState.cursorSlideY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 3;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage) * 3) >> 1;
                }
                GameState.cursorSlideX = -3;
                return;

            // Leaves for the main menu unless alreadyLoaded is set. In that case it only sets the
            // flag again, which leaves the state unchanged.
            case -6:
            case -8:
                if (!GameState.isContinueDialog && !alreadyLoaded) {
                    GameState.currentScene = 0;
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
        GameState.isContinueDialog = false;
        loadMode = 2;
        setPendingScreen((byte) 9);
        GameState.currentScene = 0;
        GameState.tempP = 0;
        GameState.tempO = 0;
        GameState.textStart = GameState.continueTextStart;
        GameState.textEnd = GameState.continueTextEnd;
        GameState.pathPhase = 1;
        updateScrollLayout();
        alreadyLoaded = false;
        GameState.level = 0;
    }

    /**
     * Main menu with seven entries, 0..6. The entry number is saved in mainMenuCursor so setScene(0) can
     * bring the cursor back later. mainMenuEntries maps each entry to its action, and an unlisted value
     * does nothing.
     */
    private void handleMainMenu(int key) {
        // QWERTY shortcut keys select an entry directly
        if (key == 114) {
            key = -7;
            GameState.menuCursor = 0;
        } else if (key == 116) {
            key = -7;
            GameState.menuCursor = 1;
        } else if (key == 121) {
            key = -7;
            GameState.menuCursor = 2;
        } else if (key == 102) {
            key = -7;
            GameState.menuCursor = 3;
        } else if (key == 103) {
            key = -7;
            GameState.menuCursor = 4;
        } else if (key == 104) {
            key = -7;
            GameState.menuCursor = 5;
        } else if (key == 118) {
            key = -7;
            GameState.menuCursor = 6;
        }
        switch (key) {
            case -5:
            case -7:
                GameState.mainMenuCursor = GameState.menuCursor;
                switch (GameState.mainMenuEntries[GameState.menuCursor]) {
                    case 0:
                        if (GameState.isContinueDialog)
                            GameState.isContinueDialog = false;
                        setScene((byte) 1);
                        return;

                    case 5:
                        setScene((byte) 6);
                        return;

                    case 3:
                        // Integer division drops the remainder of the bonus. For example, bestPoints 3,
                        // bestBounceCount 4 and bestTotalDistance 250 give 3 + 4 + 2 = 9.
                        GameState.totalScore = GameState.bestPoints + GameState.bestBounceCount + GameState.bestTotalDistance / 100;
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
                if (GameState.menuCursor < 6) {
                    GameState.menuCursor++;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 0;
                    // Wrapping across the seven entries seeds six half-heights of offset, where
                    // the shorter menus use three.
                    GameState.cursorSlideY = (imageHeight(arrowImage) * 6) >> 1;
                }
                GameState.cursorSlideX = -3;
                return;

            case -1:
                if (GameState.menuCursor > 0) {
                    GameState.menuCursor--;
                    GameState.cursorSlideY = (imageHeight(arrowImage)) >> 1;
                } else {
                    GameState.menuCursor = 6;
                    GameState.cursorSlideY = (0 - imageHeight(arrowImage) * 6) >> 1;
                }
                GameState.cursorSlideX = -3;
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
        GameState.stageSelectIndex = 0;
        GameState.transitionCountdown = 10;
        GameState.isMoving = true;
        GameState.menuCursor = 0;
        playSound((byte) 1, true);
    }

    /**
     * Drops this screen's references to the stage-select images and sprites. drawStageSelect uses
     * every one of them, so it must not run again until they are reloaded.
     */
    private void releaseStageImages() {
        coinImages = null;
        bannerImage = null;
        selectedStoneEyeImage = null;
        cursorImage = null;
        handAnim1 = null;
        cursorSprite = null;
    }

    /**
     * The four stage positions are fixed offsets from the screen centre, and stageSelectIndex indexes
     * them. Stages 0 and 1 are always shown open. Stage 2 opens only when stageSelectEntry2Open is 1 and stage 3
     * only when goalReached is 1, and a closed stage shows cursorImage in place of its banner and coin.
     */
    private void drawStageSelect(Graphics graphics) {
        int[] xs = new int[4];
        int[] ys = new int[4];

        drawMenuBackground(graphics);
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
                    if (idx == 2 && GameState.stageSelectEntry2Open == 1) {
                        drawImageAligned(graphics, bannerImage, xs[idx] + (imageWidth(coinImages[idx]) >> 1) - 5, ys[idx] + 5, 5);
                        drawImageAligned(graphics, coinImages[idx], xs[idx], ys[idx], 5);
                    } else {
                        drawImageAligned(graphics, cursorImage, xs[idx] + (imageWidth(cursorImage) >> 1) - 5, ys[idx] + 5, 5);
                    }
                    break;

                case 3:
                    if (idx == 3 && GameState.goalReached == 1) {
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
        if (GameState.stageSelectIndex < 2 || GameState.stageSelectIndex == 2 && GameState.stageSelectEntry2Open == 1 || GameState.stageSelectIndex == 3 && GameState.goalReached == 1) {
            int labelX = (xs[GameState.stageSelectIndex] + 1) - GameState.missCount;
            switch (GameState.stageSelectIndex) {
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
            drawImageAligned(graphics, selectedStoneEyeImage, labelX, ys[GameState.stageSelectIndex] - 7, 5);
        }
        drawAnimAligned(graphics, handAnim1, xs[GameState.stageSelectIndex], ys[GameState.stageSelectIndex], 7);
        if (GameState.highlightBlink != 0)
            drawImageAligned(graphics, cursorSprite.images[handAnim1.currentFrame], xs[GameState.stageSelectIndex] + 1, ys[GameState.stageSelectIndex], 7);
        // highlightBlink flips on every draw, so the cursorSprite overlay appears on alternate frames. It
        // is chosen by the animation's currentFrame.
        GameState.highlightBlink ^= 1;
        font.setColor(0, 0, 0);
        if (!canExit) {
            drawPanel(graphics, halfScreenWidth() - 56, screenHeight() - 49 - 5, 112, 39);
            // Open stages show text entry 36 + stageSelectIndex. Closed stages 2 and 3 show entry 276 or
            // 277.
            if (GameState.stageSelectIndex < 2 || GameState.stageSelectIndex == 2 && GameState.stageSelectEntry2Open == 1 || GameState.stageSelectIndex == 3 && GameState.goalReached == 1)
                drawCenteredText(getText(36 + GameState.stageSelectIndex), halfScreenWidth(), (screenHeight() - 49 + 7) - 5, 106);
            else
                drawCenteredText(getText(276 + (GameState.stageSelectIndex - 2)), halfScreenWidth(), (screenHeight() - 49 + 7) - 5, 106);
        }
        // The locked-stage panel replaces the bottom panel, using entry 271 or 272. It keeps only
        // the one soft-key label that handleStageSelectKey will accept.
        if (canExit) {
            drawPanel(graphics, halfScreenWidth() - 62, halfScreenHeight() - 40, 124, 80);
            drawCenteredText(getText(271 + (GameState.stageSelectIndex - 2)), halfScreenWidth(), halfScreenHeight() - 30, 116);
            drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
            return;
        }
        drawString(getText(30), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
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
        if (GameState.transitionCountdown > 0)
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
                // raises the message, and an open one requests screen 9 with loadMode 1.
                if (GameState.stageSelectIndex >= 2 && (GameState.stageSelectIndex != 2 || GameState.stageSelectEntry2Open != 1) && (GameState.stageSelectIndex != 3 || GameState.goalReached != 1))
                    canExit = true;
                else {
                    loadMode = 1;
                    setPendingScreen((byte) 9);
                }
                return;

            // Two keys move the stage cursor forward and two move it back, wrapping through 0..3.
            // Closed stages can be selected too, and only confirm checks them.
            case -4:
            case -2:
                if (GameState.stageSelectIndex < 3) {
                    GameState.stageSelectIndex++;
                    return;
                }
                GameState.stageSelectIndex = 0;
                return;

            case -3:
            case -1:
                if (GameState.stageSelectIndex > 0) {
                    GameState.stageSelectIndex--;
                    return;
                }
                GameState.stageSelectIndex = 3;
                return;

            // The back keys request screen 4 and set returnToModeMenu.
            case -8:
            case -6:
                setPendingScreen((byte) 4);
                GameState.returnToModeMenu = true;
                return;
        }
    }

    /**
     * Clears the round's counters and input state before play. The text view starts 40 units down
     * rather than at 0, as resetPlayerState and continueGame use, over the round text range.
     */
    private void resetRoundState() {
        GameState.isOptionsDialog = false;
        GameState.alpha = 0;
        GameState.barMarkerY = 0;
        GameState.barMarkerRising = false;
        GameState.barMissTicks = 0;
        GameState.barGameState = 0;
        GameState.power = 0;
        GameState.barMessageText = 0;
        GameState.totalTicks = 0;
        GameState.barTutorialStep = 0;
        GameState.scrollOffset = 40;
        GameState.scrollLine = 0;
        GameState.textStart = GameState.roundTextStart;
        GameState.textEnd = GameState.roundTextEnd;
        GameState.pathPhase = 1;
        GameState.power = 0;
        // Only story play with a non-zero showTutorial opens on the tutorial (barTutorialMode 1). Every
        // other case fades in at alpha 25 with them cleared. Both branches start the same
        // sound.
        if (GameState.showTutorial != 0 && GameState.playMode == 0) {
            GameState.bubbleImageIndex = 0;
            GameState.barTutorialMode = 1;
            GameState.introFlag = 1;
            playSound((byte) 1, true);
        } else {
            GameState.alpha = 25;
            GameState.barTutorialMode = 0;
            GameState.introFlag = 0;
            playSound((byte) 1, true);
        }
        GameState.swingGrowing = 0;
        GameState.swingOffset = 16;
        GameState.messageOpenStep = 0;
    }



/*
 * Draws the in-game event overlay (clock bar, event illustrations, dialog boxes, countdown and
 * badge) and turns key presses into dialog progress and event motions. All shared state lives in
 * static GameState fields. The main ones are mode, eventId, dialogState (0 none, 1 dialog showing,
 * 2 event running), dialogLine, dialogSlide and eventTurn. Painting starts at drawHud, which calls
 * drawEventDialog, then drawEventScene and the per-event draw methods. Input enters
 * handleEventInput, which always calls handleDialogKey first, so a key that closes a dialog can
 * switch dialogState to 2 and then act in the same call. tickEvent runs the update routine that
 * matches the same state.
 */
    private Image headerImage;
    private Image characterImage;
    private Image bannerImage2;
    private Image badgeImage;
    private Image barFrameImage;
    private Image arrowLeftImage;
    private Image developerImage;
    // score needed per event to reach 100 percent
    int[] eventTargets = {20, 43, 33, 49, 59, 79, 99, 130};
    // Turn at which each event's window opens (eventStart) and turn at which it ends (eventEnd),
    // counted from the event's first dialog. Event 5's countdowns give the plainest lengths: 10
    // turns of play from its start - 10 to its start and 20 from its start to its end, so every
    // event gets 10 turns before its window and 20 in it, with event 5 starting 10 later. Event 0
    // ends at its start; event 6's only dialog leads straight into its run; event 7 runs before
    // its start, through the bands of its schedule that end at turn 119.
    int[] eventStarts = {10, 10, 10, 10, 10, 20, 0, 120};
    int[] eventEnds = {10, 30, 30, 30, 30, 40, 20, 120};
    int offsetX;
    int offsetY;
    int offsetStep;

    /**
     * Paints the background first, then the layers on top of it: the clock, the event dialog and
     * the badge.
     */
    private void drawHud(Graphics graphics) {
        paintStageState(graphics);
        switch (GameState.mode) {
            case 0:
                switch (GameState.eventId) {
                    case 5:
                        // In mode 0 during event 5, a countdown at or below zero leaves only the
                        // background on screen. The clock, dialog and badge are all skipped.
                        if (GameState.countdown <= 0) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (!GameState.clockHidden) {
            centerXForImage(barFrameImage);
            // The bar frame is centred horizontally at y 1, and the time text sits over it at y 8.
            drawImage(graphics, barFrameImage, centerXForImage(barFrameImage), 1);
            drawTime(graphics, 8, GameState.clockValue0, GameState.clockUnit1, GameState.clockValue1,
                    GameState.clockUnit2, GameState.clockValue2);
        }
        drawEventDialog(graphics);
        // The badge appears only once the dialog has slid fully out (dialogSlide at or below 0)
        // and never in mode 0. Its x is pushed 35 px right of the bolt-width inset.
        if (GameState.dialogSlide <= 0 && GameState.mode != 0) {
            drawBadge(graphics, screenWidth() - imageWidth(boltImage) - 2 + 35,
                    screenHeight() - imageHeight(badgeImage) - imageHeight(boltImage) - 2 - 10);
        }
    }

    /**
     * Lays out up to three number segments plus two trailing labels. It measures them in one pass
     * and draws them in a second, so the whole row can be centred on the screen.
     */
    private void drawTime(Graphics graphics, int y, int value0, int unit1, int value1, int unit2, int value2) {
        int width = 0;
        // When the message flag is set, string 50 replaces the digits entirely and no measuring is
        // done.
        if (GameState.showTimeMessage) {
            font.setColor(0, 0, 0);
            drawCenteredText(getText(50), halfScreenWidth(), y, 314);
            return;
        }
        // Only the first clockSegments segments are measured and drawn. Labels 2 and 3 are always
        // appended at the end, whatever this count is.
        int segments = GameState.clockSegments;
        // first pass: measure the total width
        for (int seg = 0; seg < segments; seg++) {
            switch (seg) {
                case 0:
                    // Each value is split into at most two digit images, so values must stay in
                    // 0..99. For example, 12 uses images 1 and 2, while 123 would ask for image 12
                    // and a negative value would give a negative index.
                    if (value0 > 9) {
                        width = width + imageWidth(mediumDigitImages[value0 / 10])
                                + imageWidth(mediumDigitImages[value0 % 10]);
                        break;
                    }
                    width += imageWidth(mediumDigitImages[value0]);
                    break;
                case 1:
                    {
                        int digitsEnd;
                        if (value1 > 9) {
                            digitsEnd = width + imageWidth(mediumDigitImages[value1 / 10])
                                    + imageWidth(mediumDigitImages[value1 % 10]);
                        } else {
                            digitsEnd = width + imageWidth(mediumDigitImages[value1]);
                        }
                        // Segments 1 and 2 also count their unit label plus a fixed 12 or 6 px
                        // gap, which the drawing pass spends as 3 px steps between images.
                        width = digitsEnd + imageWidth(labelImages[unit1]);
                        width += 12;
                        break;
                    }
                case 2:
                    {
                        int digitsEnd;
                        if (value2 > 9) {
                            digitsEnd = width + imageWidth(mediumDigitImages[value2 / 10])
                                    + imageWidth(mediumDigitImages[value2 % 10]);
                        } else {
                            digitsEnd = width + imageWidth(mediumDigitImages[value2]);
                        }
                        width = digitsEnd + imageWidth(labelImages[unit2]);
                        width += 6;
                        break;
                    }
                default:
                    break;
            }
        }
        int totalWidth = width + imageWidth(labelImages[2]) + imageWidth(labelImages[3]);
        // Half the measured width is subtracted from the screen centre. For example, a 240 px
        // screen and a 100 px row start at x 70.
        int x = halfScreenWidth() - (totalWidth >> 1);
        // second pass: draw the centred segments
        for (int seg = 0; seg < segments; seg++) {
            switch (seg) {
                case 0:
                    // The number is drawn once with all its digits. x then advances by each
                    // digit's width plus 3 so the next image follows it.
                    drawNumber(graphics, x, y, value0, 3, 20);
                    if (value0 > 9) {
                        x = x + (imageWidth(mediumDigitImages[value0 / 10]) + 3)
                                + (imageWidth(mediumDigitImages[value0 % 10]) + 3);
                        break;
                    }
                    x += imageWidth(mediumDigitImages[value0]) + 3;
                    break;
                case 1:
                    {
                        drawImage(graphics, labelImages[unit1], x, y);
                        int numberX = x + (imageWidth(labelImages[unit1]) + 3);
                        drawNumber(graphics, numberX, y, value1, 3, 20);
                        if (value1 > 9) {
                            x = numberX + (imageWidth(mediumDigitImages[value1 / 10]) + 3)
                                    + (imageWidth(mediumDigitImages[value1 % 10]) + 3);
                            break;
                        }
                        x = numberX + (imageWidth(mediumDigitImages[value1]) + 3);
                        break;
                    }
                case 2:
                    {
                        drawImage(graphics, labelImages[unit2], x, y);
                        int numberX = x + (imageWidth(labelImages[unit2]) + 3);
                        drawNumber(graphics, numberX, y, value2, 3, 20);
                        if (value2 > 9) {
                            x = numberX + (imageWidth(mediumDigitImages[value2 / 10]) + 3)
                                    + (imageWidth(mediumDigitImages[value2 % 10]) + 3);
                            break;
                        }
                        x = numberX + (imageWidth(mediumDigitImages[value2]) + 3);
                        break;
                    }
                default:
                    break;
            }
        }
        // The two fixed labels close the row whatever the segment count, each separated by the
        // same 3 px step.
        drawImage(graphics, labelImages[2], x, y);
        int lastX = x + (imageWidth(labelImages[2]) + 3);
        drawImage(graphics, labelImages[3], lastX, y);
    }

    /**
     * Draws the event 0 picture while its dialog is open, beside the shared backdrop.
     */
    private void drawTutorialEvent(Graphics graphics) {
        // dialogSlide is scaled by 6, so at its full value of 10 the pictures sit 60 px above the
        // bottom. For example, on a 320 px screen the percent image ends at y 263 (320 - 60 + 3).
        int slide = GameState.dialogSlide * 6;
        switch (GameState.dialogState) {
            case 1:
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        screenHeight() - slide + 3 - imageHeight(effectAnim.images[2]) - 20);
                // Right-aligned to 60 px right of centre, while the backdrop starts 50 px left of
                // centre. Both pictures fit in a band roughly 110 px wide.
                drawImage(graphics, stageSealImage, halfScreenWidth() + 60 - imageWidth(stageSealImage),
                        screenHeight() - slide + 3 - imageHeight(stageSealImage));
                break;
            default:
                break;
        }
    }

    private void drawBackgroundEvent(Graphics graphics) {
        int slide = GameState.dialogSlide * 6;
        // The load is guarded only by this null test, so it repeats on each paint for as long as
        // octopusImage3 stays null.
        if (octopusImage3 == null) {
            loadImages((byte) 7);
        }
        switch (GameState.dialogState) {
            case 1:
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        screenHeight() - slide + 3 - imageHeight(effectAnim.images[2]) - 20);
                drawImage(graphics, octopusImage3, halfScreenWidth() + 60 - imageWidth(octopusImage3) - 5,
                        screenHeight() - slide - imageHeight(octopusImage3));
                break;
            default:
                break;
        }
    }

    private void drawDeveloperDialog(Graphics graphics) {
        int slide = GameState.dialogSlide * 6;
        switch (GameState.dialogState) {
            case 1:
                // Loaded on first use and kept in the field, so later paints reuse the same image.
                if (developerImage == null) {
                    developerImage = loadImage("/play/event_developer.png");
                }
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        screenHeight() - slide + 3 - imageHeight(effectAnim.images[2]) - 20);
                drawImage(graphics, developerImage, halfScreenWidth() + 60 - imageWidth(developerImage) - 5,
                        screenHeight() - slide - imageHeight(developerImage));
                break;
            default:
                break;
        }
    }

    /**
     * Draws the stone event: a base stone plus a stack that grows with the dialog line.
     */
    private void drawStoneEvent(Graphics graphics) {
        switch (GameState.dialogState) {
            case 1:
                {
                    // The four stone images are built by name, event_stone1.png to
                    // event_stone4.png, and held in slots 0 to 3.
                    if (stoneImages == null) {
                        stoneImages = new Image[4];
                        for (int n = 0; n < stoneImages.length; n++) {
                            stoneImages[n] = loadImage(new StringBuffer().append("/play/event_stone").append(n + 1)
                                    .append(".png").toString());
                        }
                    }
                    drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                            centerYForImage(effectAnim.images[2]));
                    // The base stone shows after turn 1, or at any turn while stepCount is zero.
                    if (GameState.eventTurn > 1 || GameState.stepCount == 0) {
                        drawImage(graphics, stoneImages[0], halfScreenWidth() + 60 - imageWidth(stoneImages[0]) - 5,
                                centerYForImage(stoneImages[0]));
                    }
                    // The stack beyond the base stone appears only at turn 20 or while stepCount
                    // is zero. Otherwise the method ends here.
                    if (GameState.eventTurn != 20 && GameState.stepCount != 0) {
                        break;
                    }
                    byte line;
                    // Lines above 5 are clamped to 5, so any later line shows the full stack.
                    if ((line = GameState.dialogLine) > 5) {
                        line = 5;
                    }
                    // later dialog lines stack more stones
                    switch (line) {
                        case 1:
                        case 2:
                            break;
                        case 5:
                            drawImage(graphics, stoneImages[3], halfScreenWidth(), centerYForImage(stoneImages[3]) + 15);
                        case 3:
                        case 4:
                            drawImage(graphics, stoneImages[2], halfScreenWidth(), centerYForImage(stoneImages[2]));
                            break;
                        default:
                            return;
                    }
                    // Reached from every case except the default, so stone 1 always tops whatever
                    // stack was drawn.
                    drawImage(graphics, stoneImages[1], halfScreenWidth(), centerYForImage(stoneImages[1]) - 15);
                    break;
                }
            default:
                break;
        }
    }

    private void drawNomEvent(Graphics graphics) {
        switch (GameState.dialogState) {
            case 1:
                // Nothing is drawn unless the nom is active or visible. The backdrop can show
                // alone while only nomActive is set.
                if (!GameState.nomActive && !GameState.nomVisible) {
                    break;
                }
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        10 + centerYForImage(effectAnim.images[2]));
                // Both pictures in this scene sit 10 px below the vertical centre, unlike the
                // bottom-anchored scenes.
                if (GameState.nomVisible) {
                    drawImage(graphics, eventNomImage, halfScreenWidth() + 60 - imageWidth(eventNomImage) - 5,
                            10 + centerYForImage(eventNomImage));
                }
                break;
            default:
                break;
        }
    }

    private void drawBadgeEvent(Graphics graphics) {
        switch (GameState.dialogState) {
            case 1:
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        10 + centerYForImage(effectAnim.images[2]));
                if (GameState.eventTurn > 60 && GameState.dialogState != 1) {
                    break;
                }
                drawBadge(graphics, halfScreenWidth() + 60 - imageWidth(badgeImage) - 10, centerYForImage(badgeImage));
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the picture drawn behind the dialog. Mode 0 picks by eventId, mode 3 always uses the
     * badge scene, and any other mode draws nothing.
     */
    private void drawEventScene(Graphics graphics) {
        if (GameState.dialogState == 0) {
            return;
        }
        switch (GameState.mode) {
            case 0:
                switch (GameState.eventId) {
                    case 0:
                        drawTutorialEvent(graphics);
                        return;
                    case 1:
                        drawBackgroundEvent(graphics);
                        return;
                    case 2:
                    // Events 2, 6 and 7 share the developer picture.
                    case 6:
                    case 7:
                        drawDeveloperDialog(graphics);
                        return;
                    case 3:
                        drawStoneEvent(graphics);
                        return;
                    case 4:
                        drawNomEvent(graphics);
                        return;
                    case 5:
                        drawBadgeEvent(graphics);
                        return;
                    default:
                        return;
                }
            case 3:
                drawBadgeEvent(graphics);
                break;
            default:
                break;
        }
    }

    private void drawEventDialog(Graphics graphics) {
        // The && binds tighter than ||. So drawing stops outside modes 0 and 3, and also while a
        // dialog is still sliding in (state 1 with dialogSlide not yet 10).
        if (GameState.mode != 0 && GameState.mode != 3 || GameState.dialogState == 1 && GameState.dialogSlide != 10) {
            return;
        }
        // The scene is drawn before the dialog so the bubble or box overlaps it.
        drawEventScene(graphics);
        switch (GameState.dialogState) {
            case 0:
                return;
            case 1:
                // Dialog background first, then the text container, then the text on top.
                drawDialogBackground(graphics);
                if (GameState.dialogSlide >= 10) {
                    // Style 7 uses a square box centred on the screen, 116 by 65 px. All other
                    // styles use a speech bubble placed 70 px above centre.
                    if (bubbleStyles[GameState.eventId][GameState.dialogLine] == 7) {
                        drawPanel(graphics, halfScreenWidth() - 58, halfScreenHeight() - 32, 116, 65);
                        drawDialogText(halfScreenWidth(), halfScreenHeight() - 20, 112);
                        return;
                    }
                    drawPanelFrame(graphics, halfScreenWidth() - 62, halfScreenHeight() - 70, 124);
                    drawDialogText(halfScreenWidth(), halfScreenHeight() - 65, 120);
                }
                break;
            case 2:
                // The countdown shows only after the dialog has slid away and while the count is
                // positive. It is anchored bottom-right, one digit width left of the cannon.
                if (GameState.dialogSlide <= 0 && GameState.countdown > 0) {
                    int x = screenWidth() - imageWidth(missionTextImage) - 2 - imageWidth(kmDigitImages[0]);
                    int y = screenHeight() - imageHeight(missionTextImage) - 1;
                    // A two-digit count moves x one more digit width left. For example, a 240 px
                    // screen, a 20 px cannon and 10 px digits give x 208, or 198 for a count of
                    // 15, with the number at x + 21.
                    if (GameState.countdown >= 10) {
                        x -= imageWidth(kmDigitImages[0]);
                    }
                    drawImage(graphics, missionTextImage, x, y);
                    drawNumber(graphics, x + imageWidth(missionTextImage) + 1, y, GameState.countdown, 14, 20);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The letterbox behind an open event dialog: black bars across the top and the bottom,
     * dialogSlide * 6 px tall (60 px at the full slide of 10), like the bars drawTransition draws
     * under a story message. The event pictures sit just above the bottom bar, placed by the same
     * dialogSlide * 6.
     */
    private void drawDialogBackground(Graphics graphics) {
        int barHeight = GameState.dialogSlide * 6;
        fillRectColor(graphics, 0, 0, screenWidth(), barHeight, 0);
        fillRectColor(graphics, 0, screenHeight() - barHeight, screenWidth(), barHeight, 0);
    }

    private void drawPanelFrame(Graphics graphics, int x, int y, int width) {
        // The bubble is 10 px wider than the text area, with 5 px on each side.
        int bubbleWidth = width + 10;
        int left = x - 5;
        drawImage(graphics, frameImages[0], left, y);
        // Tiles fill the gap between the two caps. The <= and the floored division give one extra
        // tile to cover any remainder. For example, width 134, 8 px caps and 10 px tiles give 12
        // tiles, reaching 128 px, and the right cap at 126 covers the overlap.
        for (int n = 0; n <= (bubbleWidth - imageWidth(frameImages[0]) - imageWidth(frameImages[2]))
                / imageWidth(frameImages[1]); n++) {
            drawImage(graphics, frameImages[1], left + imageWidth(frameImages[0]) + n * imageWidth(frameImages[1]), y);
        }
        // The right cap is drawn last, so it overlaps any tile that runs past the bubble's edge.
        drawImage(graphics, frameImages[2], left + bubbleWidth - imageWidth(frameImages[2]), y);
        if (GameState.dialogState == 1) {
            // the tail points to the speaker: frame 5 on the right, frame 6 on the left
            if (GameState.introMode) {
                switch (GameState.dialogLine) {
                    case 1:
                    case 3:
                    case 6:
                        // The tail is a quarter of the bubble width in from one side. It is lifted
                        // 3 px so it overlaps the bubble's bottom edge instead of leaving a gap.
                        drawImage(graphics, frameImages[5], left + bubbleWidth - (bubbleWidth >> 2) - 5,
                                y + imageHeight(frameImages[0]) - 3);
                        return;
                    case 2:
                    case 5:
                        drawImage(graphics, frameImages[6], left + (bubbleWidth >> 2),
                                y + imageHeight(frameImages[0]) - 3);
                        return;
                    default:
                        return;
                }
            }
            // Outside intro mode the per-line style picks the side: 1 and 2 select a tail, any
            // other style draws none.
            if (bubbleStyles[GameState.eventId][GameState.dialogLine] == 1) {
                drawImage(graphics, frameImages[6], left + (bubbleWidth >> 2), y + imageHeight(frameImages[0]) - 3);
                return;
            }
            if (bubbleStyles[GameState.eventId][GameState.dialogLine] == 2) {
                drawImage(graphics, frameImages[5], left + bubbleWidth - (bubbleWidth >> 2) - 5,
                        y + imageHeight(frameImages[0]) - 3);
            }
        }
    }

    /**
     * Picks the string index from mode, intro flag, strikeTimer and event, always starting from black
     * text. Earlier checks win: mode 3, then intro, then strikeTimer 8, then eventId.
     */
    private void drawDialogText(int x, int y, int width) {
        font.setColor(0, 0, 0);
        if (GameState.mode == 3) {
            // Mode 3 always wraps at 120, ignoring the width argument.
            drawCenteredText(getText(165 + GameState.dialogLine), x, y, 120);
            return;
        }
        if (GameState.introMode) {
            if (GameState.dialogLine < 7) {
                if (GameState.dialogLine == 1) {
                    drawCenteredText(getText(16 + GameState.dialogLine), x, y, 50);
                    return;
                }
                drawCenteredText(getText(16 + GameState.dialogLine), x, y, 106);
                return;
            }
            drawCenteredText(getText(16 + GameState.dialogLine), x, y, 92);
            return;
        }
        if (GameState.strikeTimer == 8) {
            if (GameState.dialogLine > 15) {
                font.setColor(255, 255, 255);
            }
            if (GameState.dialogLine < 20) {
                drawCenteredText(getText(168 + GameState.dialogLine), x, y, width);
                return;
            }
            if (GameState.dialogLine >= 20 && GameState.dialogLine < 24) {
                drawCenteredText(getText(8 + (GameState.dialogLine - 20)), x, y - 45, width);
                return;
            }
            if (GameState.dialogLine == 24) {
                drawCenteredText(getText(268), x, y - 40, width);
                return;
            }
        } else {
            switch (GameState.eventId) {
                case 0:
                    drawCenteredText(getText(80 + GameState.dialogLine), x, y, width);
                    return;
                case 1:
                    drawCenteredText(getText(89 + GameState.dialogLine), x, y, width);
                    return;
                case 2:
                    drawCenteredText(getText(98 + GameState.dialogLine), x, y, width);
                    return;
                case 3:
                    drawCenteredText(getText(108 + GameState.dialogLine), x, y, width);
                    return;
                case 4:
                    drawCenteredText(getText(128 + GameState.dialogLine), x, y, width);
                    return;
                case 5:
                    drawCenteredText(getText(140 + GameState.dialogLine), x, y, width);
                    return;
                case 6:
                    drawCenteredText(getText(151 + GameState.dialogLine), x, y, width);
                    return;
                case 7:
                    drawCenteredText(getText(154 + GameState.dialogLine), x, y, width);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the update for the current dialog state. Only state 2 dispatches by event, and any
     * unlisted dialogState falls to the default update.
     */
    private void tickEvent() {
        switch (GameState.dialogState) {
            case 0:
                return;
            case 1:
                // While a dialog is open, the only effect is to mark the game idle.
                GameState.idle = true;
                return;
            case 2:
                switch (GameState.eventId) {
                    case 1:
                        updateBasicEvent();
                        return;
                    case 2:
                        updateDeveloperEvent();
                        return;
                    case 3:
                        updateStoneEvent();
                        return;
                    // Event 5 updates only while its countdown is positive. Events 0 and 4 have no
                    // update in this state.
                    case 5:
                        if (GameState.countdown > 0) {
                            updateBasicEvent();
                            return;
                        }
                        return;
                    case 6:
                        updateBasicEvent();
                        return;
                    // Event 7 reuses the other events' update routines, chosen by its current
                    // action code. Unlisted codes take the default update.
                    case 7:
                        switch (GameState.eventAction) {
                            case 3:
                            case 4:
                                updateBasicEvent();
                                return;
                            case 5:
                                updateBasicEvent();
                                return;
                            case 6:
                                updateDeveloperEvent();
                                return;
                            case 9:
                            case 10:
                            case 11:
                                updateStoneEvent();
                                return;
                            default:
                                updateBasicEvent();
                                return;
                        }
                    default:
                        return;
                }
            default:
                updateBasicEvent();
                break;
        }
    }

    /**
     * The update every running event shares: a motion started by a key (startMotion) stays
     * pending in eventAction until its stage event has played out and play is back at an idle
     * stage 0; then it is cleared, so the next key may start another. The closing actions 16 and
     * 17 are left to refreshEventState.
     */
    private void updateBasicEvent() {
        if (GameState.eventAction > 0 && GameState.eventAction < 16 && GameState.stage == 0
                && !GameState.isEventRunning) {
            GameState.eventAction = 0;
            GameState.actionFlag = 0;
        }
    }

    /**
     * As updateBasicEvent, and stepCount follows the stones still to throw in the stone motion
     * under way (its turnsLeft). It is 0 once no motion is pending, so drawStoneEvent then shows the
     * full stack.
     */
    private void updateStoneEvent() {
        updateBasicEvent();
        if (GameState.eventAction != 0) {
            GameState.stepCount = GameState.turnsLeft;
        } else {
            GameState.stepCount = 0;
        }
    }

    private void handleEventInput(int keyCode) {
        // Dialog keys are handled first. The case below then sees any state change the key just
        // caused, such as a closing line moving the event into state 2.
        handleDialogKey(keyCode);
        switch (GameState.dialogState) {
            case 2:
                if (GameState.mode != 0) {
                    return;
                }
                // Half hits count half. For example, with event 2's target of 33, 20 full and 10
                // half hits give (20 + 5) * 100 / 33 = 75, using integer division. The result is
                // then capped at 100.
                GameState.completion = (GameState.hits[0] + (GameState.hits[1] >> 1)) * 100
                        / eventTargets[GameState.eventId];
                if (GameState.completion > 100) {
                    GameState.completion = 100;
                }
                // a plain break in a case starts the next motion below; break skipAction skips it
                skipAction: {
                    switch (GameState.eventId) {
                        case 0:
                            // Event 0 takes no input here. Once the turn reaches the start, the
                            // event closes with action 17.
                            if (GameState.eventTurn >= eventStart(GameState.eventId)) {
                                GameState.eventTimer = 0;
                                GameState.dialogState = 0;
                                GameState.eventAction = 17;
                            }
                            break skipAction;
                        case 1:
                            handlePlayKey(keyCode);
                            // Event 1 acts only inside its turn window, only while no action is
                            // pending, and only for a key different from the last one, so holding
                            // or repeating one key does nothing. It starts its own motion,
                            // alternating 7 and 8 by turn parity, and leaves eventTimer untouched.
                            if (keyCode != GameState.barGameState && GameState.eventTurn >= eventStart(GameState.eventId)
                                    && GameState.eventTurn < eventEnd(GameState.eventId)
                                    && GameState.eventAction == 0) {
                                if (GameState.eventTurn % 2 == 0) {
                                    setMotion((byte) 7);
                                } else {
                                    setMotion((byte) 8);
                                }
                                GameState.actionFlag = 1;
                                GameState.idle = false;
                                startMotion();
                            }
                            break skipAction;
                        case 2:
                            handlePlayKey(keyCode);
                            if (GameState.eventTurn >= eventStart(GameState.eventId)
                                    && GameState.eventTurn < eventEnd(GameState.eventId)
                                    && GameState.eventAction == 0) {
                                setMotion((byte) 10);
                                GameState.actionFlag = 1;
                                GameState.idle = false;
                                startMotion();
                                // The timer holds the turns left until the window ends. It is cast
                                // to byte, so gaps above 127 would wrap.
                                GameState.eventTimer = (byte) (eventEnd(GameState.eventId) - GameState.eventTurn);
                            }
                            break skipAction;
                        case 3:
                            handlePlayKey(keyCode);
                            if (GameState.eventTurn >= eventStart(GameState.eventId)
                                    && GameState.eventTurn < eventEnd(GameState.eventId)
                                    && GameState.eventAction == 0) {
                                // Event 3 picks a random motion from randomInRange(13, 15), then
                                // uses the shared start below.
                                setMotion((byte) randomRange(13, 15));
                                break;
                            }
                            break skipAction;
                        case 5:
                            handlePlayKey(keyCode);
                            // Event 5's window opens 10 turns before its start and does not check
                            // for a pending action.
                            if (GameState.eventTurn >= eventStart(GameState.eventId) - 10
                                    && GameState.eventTurn < eventEnd(GameState.eventId)) {
                                // Before the start the key plays motion 12. At the start the next
                                // phase begins. After it, the clock narrows to two segments.
                                // Outside the window everything is reset and the event closes
                                // without action 17.
                                if (GameState.eventTurn < eventStart(GameState.eventId)) {
                                    setMotion((byte) 12);
                                    break;
                                }
                                GameState.eventAction = 16;
                                if (GameState.eventTurn == eventStart(GameState.eventId)) {
                                    beginEventPhase(2);
                                    break skipAction;
                                }
                                GameState.clockSegments = 2;
                                break skipAction;
                            }
                            GameState.actionFlag = 0;
                            GameState.idle = false;
                            GameState.eventTimer = 0;
                            GameState.eventAction = 0;
                            GameState.dialogState = 0;
                            break skipAction;
                        case 6:
                            handlePlayKey(keyCode);
                            // Event 6 plays motion 9 inside its window. Otherwise it closes with
                            // action 17.
                            if (GameState.eventTurn >= eventStart(GameState.eventId)
                                    && GameState.eventTurn < eventEnd(GameState.eventId)) {
                                setMotion((byte) 9);
                                break;
                            }
                            GameState.dialogState = 0;
                            GameState.eventTimer = 0;
                            GameState.eventAction = 17;
                            break skipAction;
                        case 7:
                            handlePlayKey(keyCode);
                            // Event 7 follows a fixed schedule by turn. Turns 0 to 10 alternate
                            // motions 7 and 8 with their own start. Later bands of 10 or 20 turns
                            // each use one motion and reset the countdown on their first turn (10
                            // for the early bands, 20 from turn 41).
                            if (GameState.eventTurn <= 10) {
                                if (GameState.eventAction == 0) {
                                    if (GameState.eventTurn % 2 == 0) {
                                        setMotion((byte) 7);
                                    } else {
                                        setMotion((byte) 8);
                                    }
                                    GameState.actionFlag = 1;
                                    GameState.idle = false;
                                    startMotion();
                                }
                                if (GameState.eventTurn == 0) {
                                    GameState.countdown = 10;
                                }
                            } else if (GameState.eventTurn <= 20) {
                                setMotion((byte) 14);
                                if (GameState.eventTurn == 11) {
                                    GameState.countdown = 10;
                                }
                            } else if (GameState.eventTurn <= 30) {
                                setMotion((byte) 13);
                                if (GameState.eventTurn == 21) {
                                    GameState.countdown = 10;
                                }
                            } else if (GameState.eventTurn <= 40) {
                                setMotion((byte) 15);
                                if (GameState.eventTurn == 31) {
                                    GameState.countdown = 10;
                                }
                            } else if (GameState.eventTurn <= 60) {
                                setMotion((byte) 10);
                                if (GameState.eventTurn == 41) {
                                    GameState.countdown = 20;
                                    // A pending item of -1 or less means none. The item moves to
                                    // currentItem once and the pending slot is cleared, so it is
                                    // not applied twice.
                                    if (GameState.pendingItem >= 0) {
                                        GameState.currentItem = GameState.pendingItem;
                                        GameState.pendingItem = -1;
                                    }
                                }
                            } else if (GameState.eventTurn <= 80) {
                                setMotion((byte) 12);
                                if (GameState.eventTurn == 61) {
                                    GameState.countdown = 20;
                                }
                            } else if (GameState.eventTurn <= 100) {
                                setMotion((byte) 9);
                                if (GameState.eventTurn == 81) {
                                    GameState.countdown = 20;
                                }
                            } else if (GameState.eventTurn <= 119) {
                                setMotion((byte) 10);
                                if (GameState.eventTurn == 101) {
                                    GameState.countdown = 20;
                                }
                            } else {
                                GameState.dialogState = 0;
                                GameState.eventTimer = 0;
                                GameState.eventAction = 0;
                                GameState.countdown = 0;
                                if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                    GameState.eventAction = 17;
                                }
                            }
                            // Turns 11 to 119 go through the shared start below, and motions 13 to
                            // 15 also promote a pending item. Turns 10 or less already started
                            // their own motion and skip it, as does the closing turn 120.
                            if (GameState.eventTurn > 10 && GameState.eventTurn < 120) {
                                switch (GameState.currentMotion) {
                                    case 13:
                                    case 14:
                                    case 15:
                                        if (GameState.pendingItem >= 0) {
                                            GameState.currentItem = GameState.pendingItem;
                                            GameState.pendingItem = -1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            break skipAction;
                        default:
                            break skipAction;
                    }
                    GameState.actionFlag = 1;
                    GameState.idle = false;
                    startMotion();
                    GameState.eventTimer = 1;
                }
                // Runs after every state-2 key in mode 0, including keys that changed nothing.
                refreshEventState();
                break;
            default:
                break;
        }
    }

    private int eventStart(byte eventId) {
        return eventStarts[eventId];
    }

    private int eventEnd(byte eventId) {
        return eventEnds[eventId];
    }

    /**
     * Picks the stage event (a startEvent id) that the next startMotion plays.
     */
    private static void setMotion(byte motion) {
        GameState.currentMotion = motion;
    }

    /**
     * Plays the picked motion as a stage event. It stays pending in eventAction until it has
     * played out (updateBasicEvent).
     */
    private void startMotion() {
        GameState.eventAction = GameState.currentMotion;
        startEvent(GameState.currentMotion);
    }

    /**
     * Starts phase 1 (a dialog showing, slid fully in) or phase 2 (the event running, the dialog
     * slid away) of the current event. A run counts down the turns left until its window ends, 20
     * for event 5 from its start.
     */
    private void beginEventPhase(int phase) {
        GameState.dialogState = (byte) phase;
        GameState.eventTimer = 0;
        if (phase == 1) {
            GameState.dialogSlide = 10;
            GameState.dialogDone = false;
            GameState.idle = true;
            return;
        }
        GameState.dialogSlide = 0;
        GameState.countdown = eventEnd(GameState.eventId) - GameState.eventTurn;
    }

    /**
     * Advances or closes the open dialog. Only the three listed key codes act, and only in dialog
     * state 1.
     */
    private void handleDialogKey(int keyCode) {
        switch (GameState.dialogState) {
            case 1:
                switch (keyCode) {
                    case -7:
                    case -5:
                    case 103:
                        // Keys are dropped until the slide-in reaches exactly 10, so presses
                        // during the animation are lost.
                        if (GameState.dialogSlide != 10) {
                            return;
                        }
                        if (GameState.mode == 3 && GameState.dialogLine > 0) {
                            GameState.idle = false;
                            GameState.dialogDone = true;
                            GameState.needsRepaint = true;
                            GameState.dialogState = 0;
                            GameState.eventAction = 16;
                            GameState.eventTimer = 0;
                            return;
                        }
                        // 9 marks the last line of the dialog
                        if (dialogActions[GameState.eventId][GameState.dialogLine] == 9) {
                            // The dialog closes to state 0 first. Each event case may then reopen
                            // it as state 2 (running) or mark it finished with action 17.
                            GameState.dialogState = 0;
                            GameState.idle = false;
                            GameState.dialogDone = true;
                            GameState.needsRepaint = true;
                            switch (GameState.eventId) {
                                case 0:
                                    // Event 0 starts running only once its start turn is reached.
                                    // Before that the dialog just closes.
                                    if (GameState.eventTurn >= eventStart(GameState.eventId)) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                        GameState.countdown = 0;
                                    }
                                    break;
                                case 1:
                                    // Event 1 finishes if its window has ended. Otherwise it
                                    // always starts running, even before its start turn.
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                        break;
                                    }
                                    GameState.dialogState = 2;
                                    GameState.eventAction = 0;
                                    GameState.eventTimer = 0;
                                    break;
                                case 2:
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                        break;
                                    }
                                    // Events 2, 3 and 6 run only from their start turn. Before it
                                    // the dialog simply closes, and after the end they finish with
                                    // action 17.
                                    if (GameState.eventTurn >= eventStart(GameState.eventId)) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                    }
                                    break;
                                case 3:
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                        break;
                                    }
                                    if (GameState.eventTurn >= eventStart(GameState.eventId)) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                    }
                                    break;
                                case 4:
                                    // Event 4 never enters state 2. Closing its line clears the
                                    // active flag and, past the end, finishes the event.
                                    if (GameState.nomActive) {
                                        GameState.nomActive = false;
                                    }
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                    }
                                    break;
                                case 5:
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.countdown = 0;
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                        break;
                                    }
                                    // Event 5 starts running 10 turns early. Its countdown is set
                                    // to 10 at that early turn and to 20 at the true start. Other
                                    // turns keep the current count.
                                    if (GameState.eventTurn >= eventStart(GameState.eventId) - 10) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                        if (GameState.eventTurn == eventStart(GameState.eventId) - 10) {
                                            GameState.countdown = 10;
                                            break;
                                        }
                                        if (GameState.eventTurn == eventStart(GameState.eventId)) {
                                            GameState.countdown = 20;
                                        }
                                    }
                                    break;
                                case 6:
                                    if (GameState.eventTurn >= eventEnd(GameState.eventId)) {
                                        GameState.dialogState = 0;
                                        GameState.eventTimer = 0;
                                        GameState.eventAction = 17;
                                        break;
                                    }
                                    if (GameState.eventTurn >= eventStart(GameState.eventId)) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                    }
                                    break;
                                case 7:
                                    // Event 7 runs only before its start turn, the reverse of the
                                    // other events. From the start on, the dialog just closes.
                                    if (GameState.eventTurn < eventStart(GameState.eventId)) {
                                        GameState.dialogState = 2;
                                        GameState.eventAction = 0;
                                        GameState.eventTimer = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The line index advances even on the closing line, and
                            // refreshEventState then applies the new state.
                            GameState.dialogLine++;
                            refreshEventState();
                            return;
                        }
                        // Any line not marked 9 simply advances to the next one, with no state
                        // refresh.
                        GameState.dialogLine++;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Applies the event's state after a key, a closed dialog or a counted turn; nothing changes
     * while a dialog is open. A motion that has played out is no longer pending (updateBasicEvent),
     * a closed dialog has slid away, and a story message whose dialog is done (dialogDone) closes.
     * In mode 0 the next dialog segment, the lines up to the next 9 in dialogActions, opens once
     * its turn has come: the second at the event's start, later ones at its end (for event 5,
     * whose window opens 10 turns early, at start - 10 and at its start). A run whose window has
     * ended with no lines left closes with action 17, as the key handlers close theirs. An event
     * with its dialog closed that has closed with an action, has no lines left or is outside mode
     * 0 is over: an action of 16 or more plays as that stage event, the overlay is cleared and
     * mode 0 moves on to its next event.
     */
    private void refreshEventState() {
        if (GameState.dialogState == 1) {
            return;
        }
        updateBasicEvent();
        GameState.dialogSlide = 0;
        if (GameState.dialogDone && GameState.isMessage) {
            GameState.isMessageClosing = true;
        }
        if (GameState.dialogState == 0 && GameState.dialogLine == 0) {
            return;
        }
        int[] actions = dialogActions[GameState.eventId];
        if (GameState.mode == 0 && GameState.dialogLine < actions.length) {
            int shown = 0;
            for (int line = 0; line < GameState.dialogLine; line++) {
                if (actions[line] == 9) {
                    shown++;
                }
            }
            int due;
            if (GameState.eventId == 5) {
                due = shown == 1 ? eventStart(GameState.eventId) - 10 : eventStart(GameState.eventId);
            } else {
                due = shown == 1 ? eventStart(GameState.eventId) : eventEnd(GameState.eventId);
            }
            if (GameState.eventTurn >= due) {
                beginEventPhase(1);
                return;
            }
        }
        if (GameState.dialogState == 2 && GameState.dialogLine >= actions.length
                && GameState.eventTurn >= eventEnd(GameState.eventId)) {
            GameState.dialogState = 0;
            GameState.eventAction = 17;
        }
        if (GameState.dialogState == 0 && (GameState.eventAction >= 16 || GameState.dialogLine >= actions.length
                || GameState.mode != 0)) {
            if (GameState.eventAction >= 16) {
                startEvent(GameState.eventAction);
            }
            GameState.eventAction = 0;
            GameState.actionFlag = 0;
            GameState.eventTimer = 0;
            GameState.countdown = 0;
            GameState.idle = false;
            GameState.dialogLine = 0;
            GameState.eventTurn = 0;
            if (GameState.mode == 0 && GameState.eventId < dialogActions.length - 1) {
                GameState.eventId++;
            }
        }
    }

/*
 * Draws the game's scenes, menus and dialogs onto a canvas and starts scripted rounds from the
 * shared static GameState. Most scene methods first call drawScene, which layers backdrop, middle
 * layer, playfield and overlays, and then add their own objects on top. updateStatusBar reads the
 * mode and camera position and calls beginRound, which resets the round and switches drawing into
 * the letterbox transition by setting isMessage and isAutoMessage. Nearly all state lives in GameState,
 * so the draw and event methods talk to each other only through those fields and a few counters on
 * this class. Popup corner icons and wing images load the first time they are needed.
 */
	
	
	
	
    private Image spareImage;
    private Image arrowImage6;
	private Image octopusImage2;
    private Image octopusImage4;
    private ImageSlots spriteA;
	private ImageSlots spriteB;
	
    
	
	/**
	 * Only stage 17 sets the spawn count, as a percentage of twice the colour count; for example
	 * tallyPercent 5 and a price of 30 give 2*5*30/100 = 3, and integer division drops any fraction.
	 */
	private static void updateSpawnCount() {	
		if (GameState.stage == 17) GameState.rewardPoints = 2 * GameState.tallyPercent * GameState.progressLimits[GameState.mode] / 100;
	}
	
	/**
	 * Starts a scripted round when the camera reaches a listed position for the current mode. It
	 * runs only while isScriptedRoundActive is false and stoneRow is exactly one less than peakRow.
	 */
	private void updateStatusBar() {
		if (GameState.isScriptedRoundActive) return;
		if (GameState.stoneRow != GameState.peakRow - 1) return;
		// The label lets the inner switches leave the whole mode switch, which skips the shared
		// beginRound call after them.
		stageEvents: switch (GameState.mode) {
		case 0:
			if (GameState.armorLevel != 1) break;
			switch (GameState.stageProgress) {
			case 20:
				beginRound();
				GameState.roundStepsLeft = 0;
				break;
			default:
				break;
			}
			break;
		case 1:
			if (GameState.armorLevel != 1) break;
			switch (GameState.stageProgress) {
			case 20:
				// At position 20 a round starts only if none is active yet (lives is 0).
				if (GameState.lives != 0) break;
				beginRound();
				// roundStepsLeft becomes the gap between the two per-mode values, and drawBadge
				// raises the badge 32 pixels while it is positive.
				GameState.roundStepsLeft = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			case 30:
				beginRound();
				break;
			default:
				break;
			}
			break;
		case 2:
			if (GameState.armorLevel != 1) break;
			// only the listed positions start a round
			switch (GameState.stageProgress) {
			case 25:
				GameState.roundStepsLeft = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			case 40:
				break;
			default:
				break stageEvents;
			}
			beginRound();
			break;
		case 3:
			if (GameState.armorLevel != 1) break;
			switch (GameState.stageProgress) {
			// Positions 1 and 50 start a plain round; 20 also sets roundStepsLeft; any other position
			// leaves without starting one.
			case 1:
			case 50:
				break;
			case 20:
				GameState.roundStepsLeft = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			default:
				break stageEvents;
			}
			beginRound();
			break;
			
		case 4:
			if (GameState.velocityY == 3 && GameState.isGrid)
				beginRound();
			break;
			
		case 5:
			// The cases fall through. A position goes on to beginRound only if every check it
			// matches on the way down agrees with roundsStarted. For example, at 60 with a table value
			// of 60 and roundsStarted 1, the check at 60 passes, the check at 80 fails only if the state
			// value is also 60 and roundsStarted is not 2, and otherwise the round starts and roundsStarted
			// becomes 2.
			switch (GameState.stageProgress) {
			case 50:
				if (GameState.stageProgress == getTableValue(GameState.mode) - 10) {
					if (GameState.roundsStarted != 0)
						break;
				}
			case 60:
				if (GameState.stageProgress == getTableValue(GameState.mode)) {
					if (GameState.roundsStarted != 1)
						break;
				}
			case 80:
				if (GameState.stageProgress == getStateValue(GameState.mode)) {
					if (GameState.roundsStarted != 2)
						break;
				}
				beginRound();
				// roundsStarted stops at 3.
				if (GameState.roundsStarted < 3)
					GameState.roundsStarted++;
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (GameState.stageProgress) {
			case 70:
				beginRound();
				GameState.roundStepsLeft = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			default:
				break;
			}
			
			break;
		case 7:
			switch (GameState.stageProgress) {
			case 0:
				if (GameState.lives == 0)
					beginRound();
				break;
			case 120:
				beginRound();
				break;
			default:
				break;
			}
			// Once the camera reaches the mode's end value, the game saves its records and queues
			// screen 9, with a shake of 10.
			if (GameState.stageProgress >= getStateValue(GameState.mode)) {
				loadMode = 3;
				setPendingScreen((byte) 9);
				GameState.resultStep = 10;
				clearEffects();
				midlet.saveRecords();
			}
			break;
		default:
			break;
		}
		// While a round is active this flag makes later calls return at once, so an event cannot
		// start a second round.
		if (GameState.lives != 0)
			GameState.isScriptedRoundActive = true;
		else
			GameState.isScriptedRoundActive = false;
	}
	
	
	
	/**
	 * Resets the round and puts the canvas into message mode: drawScene then draws the letterbox
	 * transition instead of the gameplay overlays, with bars starting at zero height because
	 * messageOpenStep is 0.
	 */
	private void beginRound() {
		resetPlayerState();
		GameState.lives = 1;
		animFrameB = 0;
		GameState.isAutoMessage = true;
		GameState.isMessage = true;
		GameState.isMessageClosing = false;
		GameState.messageOpenStep = 0;
        GameState.isAnimationFrozen = true;
	}

	private void drawStatus(Graphics g) {

		// Only modes 3 and 4 use this scene, and only while stageSlideCountdown is positive.
		if ((GameState.mode >= 3) && (GameState.mode <= 4)) {
			if (GameState.stageSlideCountdown > 0) {
				// step is 20 minus stageSlideCountdown, negated in mode 4, so the tiles slide 7 pixels per
				// page, downward in mode 3 and upward in mode 4. For example, stageSlideCountdown 5 moves
				// them by +105 in mode 3 and -105 in mode 4.
				int step = 15 - GameState.stageSlideCountdown;
                step += 5;
				if (GameState.mode != 3)
					step *= -1;

				fillRectColor(g, 0, 0, screenWidth(), screenHeight() + 2, 14151925);
				// Mode 3 adds an extra row of tiles 50 pixels higher, and mode 4 adds one 100
				// pixels lower, so the column fills the screen in the direction it scrolls.
				if (GameState.mode == 3) {
					drawImage(g, groundImage2, 15, -30 + step * 7 - 50);
					drawImage(g, groundImage2, 90, -5 + step * 7 - 50);
					drawImage(g, groundImage2, 100, -50 + step * 7 - 50);
				}
				drawImage(g, groundImage2, 15, -30 + step * 7);
				drawImage(g, groundImage2, 90, -5 + step * 7);
				drawImage(g, groundImage2, 100, -50 + step * 7);

				drawImage(g, groundImage2, 5, 45 + step * 7);
				drawImage(g, groundImage2, 35, 5 + step * 7);
				drawImage(g, groundImage2, 57, 25 + step * 7);
				drawImage(g, groundImage2, 100, 80 + step * 7);
				if (GameState.mode == 4) {
					drawImage(g, groundImage2, 5, 45 + step * 7 + 100);
					drawImage(g, groundImage2, 35, 5 + step * 7 + 100);
					drawImage(g, groundImage2, 57, 25 + step * 7 + 100);
					drawImage(g, groundImage2, 100, 80 + step * 7 + 100);
				}
				if (GameState.mode == 3) {
					drawImage(g, groundImage2, 185, -30 + step * 7 - 50);
					drawImage(g, groundImage2, 260, -5 + step * 7 - 50);
					drawImage(g, groundImage2, 270, -50 + step * 7 - 50);
				}
				drawImage(g, groundImage2, 185, -30 + step * 7);
				drawImage(g, groundImage2, 260, -5 + step * 7);
				drawImage(g, groundImage2, 270, -50 + step * 7);
				drawImage(g, groundImage2, 175, 45 + step * 7);
				drawImage(g, groundImage2, 205, 5 + step * 7);
				drawImage(g, groundImage2, 227, 25 + step * 7);
				drawImage(g, groundImage2, 270, 80 + step * 7);
				if (GameState.mode == 4) {
					drawImage(g, groundImage2, 175, 45 + step * 7 + 100);
					drawImage(g, groundImage2, 205, 5 + step * 7 + 100);
					drawImage(g, groundImage2, 227, 25 + step * 7 + 100);
					drawImage(g, groundImage2, 270, 80 + step * 7 + 100);
				}
				GameState.layer = 0;
				effectAnim.currentFrame = 2;
				if (GameState.mode == 3) {
					// The wing sprites load the first time they are needed. They are drawn behind
					// and in front of the effect animation, offset from its centre.
					if (frontWingSprite == null) loadWingImages();
					drawAnim(g, backWingSprite,
							centerXForAnim(effectAnim)
									+ (animWidth(effectAnim) >> 1),
							GameState.waterY - step * 5 - 3);
					drawAnim(g, effectAnim, centerXForAnim(effectAnim), GameState.waterY - step * 5);
					drawAnim(g, frontWingSprite, centerXForAnim(effectAnim) - 9,
							GameState.waterY - step * 5 - 4);
				} else {
					drawAnim(g, effectAnim, centerXForAnim(effectAnim), GameState.waterY);
				}
				// Clears the animation, sound and stage counters every frame this scene draws.
				GameState.currentEvent = 0;
				GameState.turnsLeft = 0;
				GameState.stage = 0;
				GameState.isEventRunning = false;
				if ((GameState.stageSlideCountdown == 0) && (GameState.mode == 4)) {
					GameState.isMessage = false;

					GameState.isMessageClosing = false;
					GameState.messageOpenStep = 0;
                    GameState.isAnimationFrozen = false;
					advanceStage();
					GameState.stoneY = GameState.peakY;
					GameState.stoneRow = GameState.peakRow;
					GameState.pathPhase = 2;
					GameState.strikeTimer = 0;
					GameState.struckFlag = 0;
				} else if ((GameState.stageSlideCountdown == 1) && (GameState.mode == 3)) {
					GameState.tempP = 0;
					GameState.tempO = 0;
					GameState.stoneY = GameState.peakY;
					GameState.stoneRow = GameState.peakRow;
					GameState.pathPhase = 1;
					GameState.strikeTimer = 0;
					GameState.struckFlag = 0;
				}
				drawMoveBar(g);
			}
		}
	}

	private void drawDialog(Graphics g) {
		// The panel is centred. Each of the five rows is 18 pixels below the last, so row 4 starts
		// 72 pixels below the top.
		int panelX = halfScreenWidth() - 48;
		int panelY = halfScreenHeight() - 45;
		drawPanel(g, panelX, panelY, 100, 90);
 
		font.setColor(0, 0, 0);
		for (int row = 0; row < 5; row++) {
			if (GameState.optionsDialogCursor == row) {
				// The highlight's x is offset by cursorJitter, which cycles 0, 1, 2 below, so the
				// selected row jitters sideways each frame.
				fillRectColor(g, halfScreenWidth() - 48 + GameState.cursorJitter, panelY + 6 + row * 18, 96, 16, 16776960);
			}
			if (row == 0) {
				drawCenteredText(getText(250), halfScreenWidth(), panelY + 11 + row * 18,
						314);
			} else if ((row == 1) || (row == 2)) {
				drawCenteredText(getText(51 + (row - 1)), halfScreenWidth() - 18, panelY + 11 + row * 18,
						314);
			} else {
				drawCenteredText(getText(51 + (row - 1)), halfScreenWidth(), panelY + 11 + row * 18,
						314);
			}
			// Rows 1 and 2 also show their current option value between "<" and ">" markers to the
			// right of the label.
			if ((row == 1) || (row == 2)) {
				if (row == 1) {
					drawCenteredText(getText(57 + GameState.firstOption), halfScreenWidth() + 22, panelY + 11 + row * 18,
							314);
				} else if (row == 2) {
					drawCenteredText(getText(57 + GameState.secondOption), halfScreenWidth() + 22, panelY + 11 + row * 18,
							314);
				}
                drawString("<", halfScreenWidth() + 7, panelY + 11 + row * 18, 314);
                drawRightAlignedText(">", halfScreenWidth() + 38, panelY + 11 + row * 18, 314);
			}
		}
		// The cheat line appears only when the application property reads ON; isCheatOn decides
		// whether it says ON or OFF.
		if (midlet.getAppProperty("Cheat-OnOff").equals("ON")) {
			if (GameState.isCheatOn) {
				drawCenteredText("CHEAT:ON (0 Key)", halfScreenWidth(), halfScreenHeight() + 52,
						100);
			} else {
				drawCenteredText("CHEAT:OFF(0 Key)", halfScreenWidth(), halfScreenHeight() + 52,
						100);
			}
		}
		if (GameState.cursorJitter < 2)
			GameState.cursorJitter++;
		else {
			GameState.cursorJitter = 0;
		}
		// A sub-dialog is drawn on top of the list whenever animFrameA is positive.
		if (animFrameA > 0) {
			drawPanel(g, halfScreenWidth() - 62, halfScreenHeight() - 30, 124, 60);
			fillRectColor(g, halfScreenWidth() - 25,
					halfScreenHeight() + 8 + speedLevel * 20, 50, 11, 16776960);
			if (animFrameA == 1) {
				drawCenteredText(getText(55), halfScreenWidth(),
						halfScreenHeight() - 20, 110);
			} else if (animFrameA == 2) {
				drawCenteredText(getText(246), halfScreenWidth(),
						halfScreenHeight() - 20, 110);
				drawCenteredText("YES", halfScreenWidth(),
						halfScreenHeight() + 10, 110);
				drawCenteredText("NO", halfScreenWidth(),
						halfScreenHeight() + 30, 110);
			}
		}
	}

	/**
	 * Draws a bordered popup. Windows narrower than 110 grow by 10 and move 5 pixels left, so 100
	 * wide at x becomes 110 wide at x-5. Under the cursor conditions the window grows 20 pixels
	 * taller and moves 5 pixels up.
	 */
	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		if (w < 110) {
			w += 10;
			x -= 5;
		}
		if ((GameState.currentScreen == 3) && (GameState.stage != 17) && (GameState.stage != 18) && ((GameState.mode != 4) || (GameState.barMessageText != 26)) && ((w != 114) || (h != 108))) {
			h += 20;
			y -= 5;
		} else if (GameState.currentScreen == 2) {
			h += 20;
			y -= 5;
		}
		// Fills the body first and then draws two outline passes of lines one pixel wide. The
		// corner icons go on top of that, and the inner edge line last.
		fillRectColor(g, x + 2, y + 2, w - 4, h - 4, 16777215);
		fillRectColor(g, x, y - 1, w - 2, 1, 16771430);
		fillRectColor(g, x - 1, y + 1, 1, h - 2, 16771430);
		fillRectColor(g, x + w, y + 1, 1, h - 2, 16771430);
		fillRectColor(g, x + 1, y + h, w - 2, 1, 16771430);
		fillRectColor(g, x + 2, y + 1, w - 4, 1, 16771430);
		fillRectColor(g, x + 1, y + 1, 1, h - 4, 16771430);
		fillRectColor(g, x + w - 2, y + 1, 1, h - 4, 16771430);
		fillRectColor(g, x + 3, y + h - 2, w - 4, 1, 16771430);
		// The corner icons load the first time a window is drawn; each corner uses its own anchor.
		if (popupIcons == null) loadPopupIcons();
		drawImageAligned(g, popupIcons[0], x - 1, y - 1, 0);
		drawImageAligned(g, popupIcons[1], x + 1 + w, y - 1, 1);
		drawImageAligned(g, popupIcons[2], x - 1, y + 1 + h, 3);
		drawImageAligned(g, popupIcons[3], x + 1 + w, y + 1 + h, 4);
		fillRectColor(g, x + 3, y, w - 6, 1, 16684293);
		fillRectColor(g, x, y + 3, 1, h - 6, 16684293);
		fillRectColor(g, x + w - 1, y + 3, 1, h - 6, 16684293);
		fillRectColor(g, x + 3, y + h - 1, w - 6, 1, 16684293);
	}

	private void drawIntroScene(Graphics g) {
		drawScene(g);
	}

	private void drawSelectScene(Graphics g) {
		drawScene(g);
	}

	private void drawEndingScene(Graphics g) {
		drawScene(g);
		if (!GameState.isMessage) {
            int baseY = screenHeight() + GameState.jamsuObjectOffset - 2;
			if (jamsuObjectImages != null) {
				// When turnsLeft is outside 2 to 7, the top piece rests on the bottom edge.
				// Otherwise it hangs at waterY, and copies of piece 2 are tiled below it, one more
				// than fit in the distance down to the bottom edge. Tiles whose top falls below
				// the midpoint of the resting piece are skipped.
				if ((GameState.turnsLeft > 7) || (GameState.turnsLeft <= 1)) {
                    drawImage(g, jamsuObjectImages[1], centerXForImage(jamsuObjectImages[1]), screenHeight() + GameState.jamsuObjectOffset - imageHeight(jamsuObjectImages[1]) - 2);
				} else if (GameState.turnsLeft > 1) {
                    drawImage(g, jamsuObjectImages[1], centerXForImage(jamsuObjectImages[1]), GameState.waterY + 10 - 2);
                    for (int slot = 0; slot <= absValue(GameState.waterY - ((screenHeight() + GameState.jamsuObjectOffset))) / imageHeight(jamsuObjectImages[2]); slot++) {
                        int pieceY = GameState.waterY + slot * imageHeight(jamsuObjectImages[2]) + imageHeight(jamsuObjectImages[1]) + 10 - 2;
						if (baseY + (imageHeight(jamsuObjectImages[1]) >> 1) >= pieceY) {
                            drawImage(g, jamsuObjectImages[2], centerXForImage(jamsuObjectImages[1]) + imageWidth(jamsuObjectImages[1])
 - imageWidth(jamsuObjectImages[2]), pieceY);
						}
					}
				}
                // Piece 0 is always drawn at the bottom position, 9 pixels left of piece 1's
                // centred x.
                drawImage(g, jamsuObjectImages[0], centerXForImage(jamsuObjectImages[1]) - 9, baseY);
			}
		}
		drawAttackAnimation(g);
		drawCharacterSprite(g);
	}

	private void drawResultScene(Graphics g) {
		drawScene(g);
		// The badge is shown only outside message mode and only while targetNumber is a single digit,
		// from 0 to 9.
		if (!GameState.isMessage && (GameState.targetNumber >= 0) && (GameState.targetNumber <= 9))
            drawBadge(g, screenWidth() - (imageWidth(boltImage) >> 1) - 2, screenHeight() - imageHeight(badgeImage)
                    - imageHeight(boltImage) - 2 - 10);
	}

	private void drawBadge(Graphics g, int x, int y) {
        if (GameState.roundStepsLeft > 0)
			y -= 32;
		// The bolt is skipped only when playMode is 0 or 3 and lives is exactly 1. playMode 3
		// shows text 191 instead of the count, and only in two-player mode.
		if (((GameState.playMode != 0) && (GameState.playMode != 3)) || (GameState.lives != 1)) {
			switch (GameState.playMode) {
			default:
				drawImage(g, boltImage, x - 32, y);
	            drawNumber(g, x - 32 + (imageWidth(boltImage) >> 1), y + 3, GameState.targetNumber, 3, 17);
				break;
			case 3:
				if (GameState.isWrongAnswer) {
					drawImage(g, boltImage, x - 32, y);
					font.setColor(0, 0, 0);
	                drawCenteredText(getText(191), x - 32 + (imageWidth(boltImage) >> 1), y + 3,
							314);
				}
			}
		}
		// The badge is always drawn one pixel below the bolt's height, whether or not the bolt
		// itself was drawn.
		drawImage(g, badgeImage, x, y + imageHeight(boltImage) + 1);
	}

	private void drawCreditsScene(Graphics g) {
		drawScene(g);
		if (!GameState.isMessage) {
			// bank picks the platform or the ladder, centred 8 pixels right of the screen's middle
			// at a height set by pitch.
			if (GameState.bank == 0)
                drawImage(g, platformImage, halfScreenWidth() - (imageWidth(platformImage) >> 1) + 8, screenHeight() + GameState.pitch);
			else
                drawImage(g, ladderImage, halfScreenWidth() - (imageWidth(ladderImage) >> 1) + 8, screenHeight() + GameState.pitch);
			// Below jumpProgress 10, a coin hangs at stoneY and spark tiles stack downward from 22 pixels
			// below it to just past the platform's top.
			if (GameState.jumpProgress < 10) {
				drawImage(g, coinSprite, halfScreenWidth() - (imageWidth(coinSprite) >> 1) + 2, GameState.stoneY - 8);
				for (int tileY = GameState.stoneY - 8 + 30; tileY <= screenHeight() + GameState.pitch + 3 + 2; tileY += imageHeight(sparkImage)) {
					drawImage(g, sparkImage, halfScreenWidth() - (imageWidth(sparkImage) >> 1), tileY);
				}
			}
			drawCharacterSprite(g);
		}
		drawMoveBar(g);
	}

	private void drawStoryScene(Graphics g) {
		drawScene(g);
		if (GameState.isMessage) {
			return;
		}
        // The base height moves down by half of any screen height above 146. For example, a height
        // of 208 gives 104 + 20 + 31 = 155.
        int baseY = halfScreenHeight() + 20 + (screenHeight() - 146 >> 1);
		// The alternate object image is used only when the menu is visible on layer 1.
		if (GameState.isVisibleMenu && (GameState.layer == 1)) {
			drawImage(g, octopusImage4, GameState.objectX, baseY);
		} else {
			drawImage(g, octopusImage3, GameState.objectX, baseY);
		}
		switch (GameState.stage) {
		case 4:
			drawImage(g, octopusSunglassImage, GameState.objectX + 6, baseY + 8);
			break;
		default:
			break;
		}
		drawAttackAnimation(g);
		drawCharacterSprite(g);
	}

	/**
	 * Common base for every scene. Any exception drops the rest of that frame's drawing, and
	 * nothing is reported.
	 */
	private void drawScene(Graphics g) {
        
		try {
			// In the nom phase motion lines replace all four backdrop layers.
			if (GameState.isNomPhase) {
				drawMotionLines(g);
			} else {
				drawBackdrop(g, false);
				drawBackdropImage(g);
				drawMidLayer(g);
				drawPlayfield(g);
			}
			if (!GameState.isMessage) {
				if (GameState.stage != 12)
					drawAttackAnimation(g);
				// Modes 0, 2 and 6 draw the gauge before the character so the character covers it;
				// all other modes draw the gauge on top.
				switch (GameState.mode) {
				default:
					drawCharacterSprite(g);
					drawChargeGauge(g);
					break;
				case 0:
				case 2:
				case 6:
					drawChargeGauge(g);
					drawCharacterSprite(g);
					break;
				}
				drawAimIndicator(g);
				drawDamageNumbers(g);
				drawSkillIcon(g);
				drawWarnBanner(g);
			} else {
				drawTransition(g);
			}
		} catch (Exception ex) {
		}
	}

	private void drawMidLayer(Graphics g) {

		switch (GameState.mode) {
		case 3:
			for (int k = 0; k < 3; k++) {
                // Layer 0 stays still while layers 1 and 2 shift by a quarter of displayWidth plus
                // 10 each. For example, displayWidth 176 shifts layer 2 by 2*44 + 2*10 = 108 pixels.
                int offsetX = k * (GameState.displayWidth >> 2) + k * 10;
                drawAnim(g, starSprite, offsetX +  0 + 64, 42);
                drawAnim(g, starSprite, offsetX +  0  + 2, 60);
                drawAnim(g, starSprite, offsetX +  0 + 97, 19);
                drawAnim(g, starSprite, offsetX +  0 +  117, 70);
                drawAnim(g, starSprite, offsetX +  0 +  30, 65);
			}
			break;
		case 4:
			for (int k = 0; k < 3; k++) {
                int offsetX = k * (GameState.displayWidth >> 2) + k * 10;
                drawAnim(g, spriteB, offsetX + 0 +  2, 58);
                drawAnim(g, spriteB, offsetX + 0 + 27, 19);
                drawAnim(g, spriteB, offsetX + 0 +  62, 59);
                drawAnim(g, spriteB, offsetX + 0 +  93, 24);
                drawAnim(g, spriteB, offsetX + 0 + 101, 51);
                drawAnim(g, spriteB, offsetX + 0 + 118, 74);
                drawAnim(g, spriteB, offsetX + 0 + 118, 74);
			}
			break;
		case 7:
                // The bats bob 2 pixels in opposite directions on alternate ticks.
                int flip = (GameState.barMarkerY) % 2 == 0 ? 2 : 0;
                drawImage(g, bat, 47,  21 - flip);
                drawImage(g, bat, 54,  26 + flip);
                drawImage(g, bat, 110, 15 - flip);
			break;
		case 0:
		case 1:
		case 2:
		case 6:
			// The loop runs once more than the number of whole tiles that fit, so a partial last
			// column is still covered.
			for (int col = 0; col <= screenWidth() / imageWidth(seaBack1); col++) {
                int rowY = halfScreenHeight() - 28;
				// Mode 6 raises the upper strip 11 pixels. Mode 1 has no lower strip, and in the
				// other modes the lower strip bobs 2 pixels with the parity of stoneRow.
				if (GameState.mode == 6)
					rowY -= 11;
                drawImage(g, seaBack1, col * imageWidth(seaBack1), rowY);
				if (GameState.mode != 1) {
                    int bottomY = screenHeight() - (screenHeight() >> 2) - imageHeight(seaBack2);
                    if (screenWidth() > col * imageWidth(seaBack2))
                        if (GameState.stoneRow % 2 == 0)
                            drawImage(g, seaBack2, col * imageWidth(seaBack2), bottomY);
						else
                            drawImage(g, seaBack2, col * imageWidth(seaBack2), bottomY + 2);
				}
			}
			break;
		default:
			break;
		}
	}
	 
	private void drawBackdropImage(Graphics g) {
		drawImage(g, GameState.backBuffer, 0, 0);
	}
	
	private void drawTransition(Graphics g) {
	    // Taken together, these tests let the overlay draw only when playMode is 0 or 3.
	    if ((GameState.playMode == 0)
                || (GameState.playMode == 3)
                || (GameState.stage != 16)) {
			if ((GameState.playMode != 0) && (GameState.playMode != 3))
				return;
		} else
			return;
        if (!GameState.isAutoMessage) {
            // The bars grow 6 pixels per messageOpenStep step, so a value of 10 gives bars 60 pixels
            // tall. Film icons are tiled every icon width plus 3 along their inner edges.
            int barH = GameState.messageOpenStep * 6;
            int footH = GameState.messageOpenStep * 6;
            fillRectColor(g, 0, 0, screenWidth(), barH, 0);
            fillRectColor(g, 0, screenHeight() - footH, screenWidth(), footH + 10, 0);
            for (int tile = 0; tile <= (screenWidth() - 3) / (imageWidth(storyFilmIcons[0]) + 3); tile++) {
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), barH - 3, 3);
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), screenHeight() - footH + 3, 0);
            }
		} else {
            int barH = GameState.messageOpenStep * 6;
            int footH = GameState.messageOpenStep * 6;
            fillRectColor(g, 0, 0, screenWidth(), barH, 0);
            fillRectColor(g, 0, screenHeight() - footH, screenWidth(), footH + 10, 0);
            for (int tile = 0; tile <= (screenWidth() - 3) / (imageWidth(storyFilmIcons[0]) + 3); tile++) {
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), barH - 3, 3);
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), screenHeight() - footH + 3, 0);
			}
			// In auto mode, text 59 is added at the bottom right once the bars reach full height.
			if (GameState.messageOpenStep >= 10) {
				font.setColor(255, 255, 255);
                drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
			}
		}
		int showLabel = 0;
		// The stage name, stage number and power bar appear in stages 17 and 18. Elsewhere they
		// appear only once the bars are full in manual mode with no confirmation pending.
		switch (GameState.stage) {
		case 17:
		case 18:
			showLabel = 1;
			break;
		default:
			if ((GameState.messageOpenStep >= 10) && (!GameState.isMessageClosing) && (!GameState.isAutoMessage))
				showLabel = 1;
			break;
		}
		if (showLabel != 0) {
			font.setColor(255, 255, 255);
			drawString(getText(60 + GameState.mode), 20, 18, 314);
            drawImage(g, storyFilmIcons[1], screenWidth() - 10 - imageWidth(storyFilmIcons[1]), 16);
            // Stage numbers shown to the player start at 1, so mode 0 reads "Stage 1".
            drawCenteredText(new StringBuffer().append("Stage ").append(GameState.mode + 1)
                    .toString(), screenWidth() - 10
                    - (imageWidth(storyFilmIcons[1]) >> 1), 18, 314);
			if (GameState.playMode != 3)
                drawPowerBar(g, centerXForImage(barFrameImage),screenHeight() - imageHeight(barFrameImage) - 10);
			font.setColor(255, 255, 255);
            drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
		}
		animFrameB++;
	}

	private void drawWarnBanner(Graphics g) {
		if (GameState.stage == 16)
			return;
		// With playMode 0 the bar is always requested.
		if (GameState.playMode == 0)
			GameState.powerBarCountdown = 1;
		// The bar is drawn at the top centre below mode 7 and outside stage 7. In any other case
		// powerBarCountdown goes back to 0.
		if ((GameState.powerBarCountdown > 0) && (GameState.mode < 7) && (GameState.stage != 7))
            drawPowerBar(g, halfScreenWidth() - (imageWidth(barFrameImage) >> 1),1);
		else
			GameState.powerBarCountdown = 0;
	}

/*
 * Drives the per-tick game logic of a Canvas that implements Runnable, keeping nearly all of its
 * state in static GameState fields shared by every method. Each stage-specific update (message,
 * slide, page, target, walker, animation, bounce) adjusts its own counters, and most then fall
 * through to updateWorld. updateWorld calls checkProgress first, so a mode change takes effect
 * before that tick's warnings, scrolling and stepping. It then moves a step counter along rowPositions
 * in phases chosen by pathPhase (0 → 1 → 2 → 0). When a pass ends, finishRound or endRound either
 * freezes the round in stage 18 or hands off through changeScreen.
 */
    InputStream resourceStream = null;
    private Image backdropImage;
    private Image[] buttonImages;
    private Image[] starImages;
    private ImageSlots menuSprite;
    private Image splashImage;
    private Image[] gaugeImages;
    private Image tokenImage;
    private Image dialImage;
    /**
     * Its width sets where updateWorld wraps driftX in modes that slide it left.
     */
    private Image driftImage;
    /**
     * May be null; updateWorld skips horizontal scrolling entirely in that case.
     */
    private Image scrollImage;
    private Image tileImage;
    private Image stripImage;
    private Image borderImage;
    private Image edgeImage;
    /**
     * updatePlayerFrame picks its frame on every world tick; updateMenuState clears active while a
     * countdown runs and the default case sets it again.
     */
    private ImageSlots playerSprite;
    private Image boxImage;
    private Image signImage;
    private Image markerImage;
    private ImageSlots companionSprite;
    private Image plateImage;
    private Image cardImage;
    private Image chipImage;
    /**
     * Half its width is the offset updateScrolling uses to measure the walker's centre against the
     * screen quarters.
     */
    private Image walkerImage;
    private Image patchImage;
    private Image labelImage;
    private Image pointerImage;
    /**
     * pageImage and pageAltImage supply the scroll height in updateJump; stageEndFlag 0 selects the
     * first one.
     */
    private Image pageImage;
    private Image pageAltImage;
    private Image knobImage;
    private Image tabImage;
    private Image shadeImage;
    private Image glowImage;
    private Image haloImage;
    /**
     * Only the height of the first image is used, as the travel distance in updateScroll.
     */
    private Image[] slideImages;
    private ImageSlots bonusSprite;
    private ImageSlots ballSprite;
    private ImageSlots orbSprite;
    private Image outlineImage;
    private Image[] ribbonImages;
    private Image[] stampImages;
    private Image crestImage;
    private Image pennantImage;
    private Image slabImage;
    private ImageSlots helperSprite;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image leftSoftKeyImage;
    private Image rightSoftKeyImage;
    boolean inputLocked;
    boolean repaintNeeded;
    /**
     * Reset to 0 whenever a step pass in updateWorld ends early because struckFlag is positive.
     */
    int idleTicks;
    int frameCount = 0;
    /**
     * Static, so the 2 x 10 table is shared by every instance of the class.
     */
    private static int[][] scoreTable = new int[2][10];
    public static boolean soundOn;
    int keyCode;
    int lastKey;
    /**
     * Starts at 1; finishRound sets it to 0 after a playMode-0 round reaches its goal.
     */
    int hintEnabled = 1;
    int pendingScreen;
    /**
     * Set to 5 by checkProgress when stage 16 reaches its stageProgress target, alongside rewardId.
     */
    int rewardCode;

    /**
     * Clears the item and goal fields, then builds a random comparison for kind 2 or 3. targetSmaller
     * records the direction of the difference (0 when targetNumber is larger, 1 when smaller, random
     * on a tie) and compareDifference its size. Any other kind only resets the fields and sets levelKind.
     */
    private void configureLevel(int kind) {
        int expected = 0;
        GameState.compareNumber = 0;
        GameState.compareDifference = 0;
        GameState.compareOffset = 0;
        GameState.targetSmaller = 0;
        GameState.offsetSubtracted = 0;
        GameState.targetNumber = 0;
        // levelKind takes the kind even when the switch below recognises none of its cases.
        GameState.levelKind = kind;
        switch (kind) {
            case 2:
                {
                    GameState.targetNumber = (byte) randomRange(1, 9);
                    GameState.compareNumber = randomRange(0, 20);
                    int difference;
                    // Example: targetNumber 7 and compareNumber 12 give difference -5, so targetSmaller is 1 and
                    // compareDifference is 5.
                    if ((difference = GameState.targetNumber - GameState.compareNumber) > 0) {
                        GameState.targetSmaller = 0;
                    } else if (difference < 0) {
                        GameState.targetSmaller = 1;
                    } else {
                        GameState.targetSmaller = randomRange(0, 1);
                    }
                    GameState.compareDifference = absValue(difference);
                    return;
                }
            case 3:
                {
                    GameState.targetNumber = (byte) randomRange(1, 9);
                    GameState.compareNumber = randomRange(0, 20);
                    GameState.compareOffset = randomRange(0, 20);
                    // offsetSubtracted chooses whether compareOffset is added to or taken from compareNumber. Example:
                    // compareNumber 4, compareOffset 6, offsetSubtracted 1 gives expected -2; with targetNumber 3 the
                    // difference is 5, so targetSmaller 0 and compareDifference 5.
                    GameState.offsetSubtracted = randomRange(0, 1);
                    switch (GameState.offsetSubtracted) {
                        case 0:
                            expected = GameState.compareNumber + GameState.compareOffset;
                            break;
                        case 1:
                            expected = GameState.compareNumber - GameState.compareOffset;
                            break;
                        default:
                            break;
                    }
                    int difference;
                    if ((difference = GameState.targetNumber - expected) > 0) {
                        GameState.targetSmaller = 0;
                    } else if (difference < 0) {
                        GameState.targetSmaller = 1;
                    } else {
                        GameState.targetSmaller = randomRange(0, 1);
                    }
                    GameState.compareDifference = absValue(difference);
                    break;
                }
            default:
                break;
        }
    }

    private void updateFrame() {
        updateWorld();
    }

    /**
     * Only runs while a message is open and stageSlideCountdown is 0. A non-confirm message counts
     * messageOpenStep up from 0 to 10, playing a sound on its first tick. A confirm message counts it
     * back down and calls closeMessage when it reaches 0.
     */
    private void updateMessage() {
        if (GameState.isMessage && GameState.stageSlideCountdown == 0) {
            // A confirm message whose index is already 0 closes at once without the countdown.
            if (GameState.isMessageClosing && GameState.messageOpenStep == 0) {
                GameState.isMessage = false;
                GameState.isAnimationFrozen = false;
                GameState.pendingKey = GameState.noKeyMarker;
                return;
            }
            if (!GameState.isMessageClosing) {
                if (GameState.messageOpenStep == 0) {
                    // With no columns left, the sound depends on lives (2 for lives 0 or 1, 3 for
                    // lives 2); otherwise sound 3 always plays.
                    if (GameState.roundStepsLeft <= 0) {
                        switch (GameState.lives) {
                            case 0:
                            case 1:
                                playSound((byte) 2, true);
                                break;
                            case 2:
                                playSound((byte) 3, true);
                                break;
                            default:
                                break;
                        }
                    } else {
                        playSound((byte) 3, true);
                    }
                }
                if (GameState.messageOpenStep < 10) {
                    GameState.messageOpenStep++;
                    return;
                }
            } else {
                // Stages 17 and 18 hold the confirm countdown in place; finishRound parks a won
                // round in stage 18.
                switch (GameState.stage) {
                    case 17:
                    case 18:
                        return;
                    default:
                        if (GameState.messageOpenStep > 0) {
                            GameState.messageOpenStep--;
                            // Any countdown tick clears isAutoMessage, so an automatically opened message
                            // stops being treated as automatic once it starts closing.
                            GameState.isAutoMessage = false;
                            if (GameState.messageOpenStep == 0) {
                                closeMessage();
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Closes the message that updateMessage has counted back down, the same way a confirm message
     * already at 0 is closed there, and lets the next message be confirmed again.
     */
    private void closeMessage() {
        GameState.isMessage = false;
        GameState.isAnimationFrozen = false;
        GameState.messageHandled = false;
        GameState.pendingKey = GameState.noKeyMarker;
    }

    private void updateCoinItem() {
        updateWorld();
    }

    private void updateOtherselfItem() {
        updateWorld();
    }

    /**
     * Slides jamsuObjectOffset by the first slide image's height divided by |peakRow| each tick. Example:
     * height 40 and peakRow 4 give 10 px per tick. turnsLeft above 1 moves it up until it is within 5
     * px of fully off the top; otherwise it moves down until it reaches the image height.
     */
    private void updateScroll() {
        if (GameState.turnsLeft > 1) {
            if (GameState.jamsuObjectOffset > -1 * imageHeight(jamsuObjectImages[0]) + 5) {
                GameState.jamsuObjectOffset -= imageHeight(jamsuObjectImages[0]) / absValue(GameState.peakRow);
            }
        } else if (GameState.jamsuObjectOffset < imageHeight(jamsuObjectImages[0])) {
            GameState.jamsuObjectOffset += imageHeight(jamsuObjectImages[0]) / absValue(GameState.peakRow);
        }
        updateWorld();
    }

    private void updateSpeedItem() {
        updateWorld();
    }

    private void updateNumberItem() {
        updateWorld();
    }

    /**
     * Scrolls a page through bank and moves stoneY. Once stoneY passes the screen height plus bank,
     * the round either finishes as a win or changes to screen 6.
     */
    private void updateJump() {
        // jumpProgress rises by 2 on every call, so from a reset to 0 this check matches on the fourth
        // call (0, 2, 4, 6).
        if (GameState.turnsLeft == 0 && GameState.stageEndFlag == 1 && GameState.jumpProgress == 6) {
            advanceStage();
            GameState.stage = 0;
            GameState.stageEndFlag = 0;
            GameState.jumpProgress = 0;
            return;
        }
        int pageHeight;
        if (GameState.stageEndFlag == 0) {
            pageHeight = imageHeight(platformImage);
        } else {
            pageHeight = imageHeight(ladderImage);
        }
        // While isEnabled, bank scrolls up 2 px per tick until it reaches minus the page height.
        // After that it returns in steps of a tenth of the height, and once bank is back at or
        // above 0 the round state is reset through applyAction(11).
        if (GameState.isEnabled) {
            if (GameState.bank > -1 * pageHeight) {
                GameState.bank -= 2;
            }
        } else if (GameState.bank < 0) {
            GameState.bank += pageHeight / 10;
        } else {
            releaseImages((byte) 11);
            GameState.currentEvent = 0;
            GameState.stage = 0;
            GameState.struckFlag = 0;
            GameState.stoneY = GameState.peakY;
            GameState.pathPhase = 2;
            GameState.layer = 0;
            GameState.strikeTimer = 0;
            GameState.jumpProgress = 0;
        }
        // stoneY falls for the first five calls (jumpProgress below 10), then rises by 2 when turnsLeft is
        // positive or by 1 otherwise.
        if (GameState.jumpProgress < 10) {
            GameState.stoneY--;
        } else if (GameState.turnsLeft > 0) {
            GameState.stoneY += 2;
        } else {
            GameState.stoneY++;
        }
        GameState.jumpProgress += 2;
        if (GameState.stoneY > screenHeight() + GameState.bank) {
            if (hasReachedGoal()) {
                GameState.tempP = 40;
                GameState.tempO = 0;
                updateScrollLayout();
                finishRound();
                return;
            }
            setPendingScreen((byte) 6);
            return;
        }
        updateWorld();
    }

    /**
     * playMode 0 needs points at or above goalScore with continuesUsed under 5. play modes 1 and
     * 2 only count in attackState 3, comparing bounceCount and totalDistance respectively. Any other
     * playMode never reaches the goal.
     */
    private boolean hasReachedGoal() {
        int reached = 0;
        switch (GameState.playMode) {
            case 0:
                if (GameState.points >= goalScore() && GameState.continuesUsed < 5) {
                    reached = 1;
                }
                break;
            case 1:
                switch (GameState.attackState) {
                    case 3:
                        if (GameState.bounceCount >= goalScore()) {
                            reached = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameState.attackState) {
                    case 3:
                        if (GameState.totalDistance >= goalScore()) {
                            reached = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (reached == 1) {
            return true;
        }
        return false;
    }

    /**
     * flashTicks is a cooldown: while it is positive the tick only decrements it and skips the rest,
     * including updateWorld.
     */
    private void updateSpawns() {
        if (GameState.flashTicks > 0) {
            GameState.flashTicks--;
            return;
        }
        // When stoneRow lands on a positive flashRow with power still positive, sound 10 plays and a
        // 5-tick cooldown starts.
        if (GameState.flashRow > 0 && GameState.flashRow == GameState.stoneRow && GameState.power > 0) {
            GameState.flashTicks = 5;
            playSound((byte) 10, false);
        }
        // Once stoneRow is back at peakRow, a new flashRow is drawn between peakRow + 1 and waterRow - 2.
        // The clamps keep the bounds ordered; example: peakRow 3, waterRow 4 give low 4 and high 2, so
        // low becomes 2 and randomBetween(2, 2) is used.
        if (GameState.stoneRow == GameState.peakRow) {
            int low = GameState.peakRow + 1;
            int high = GameState.waterRow - 2;
            if (low < 0) {
                low = 0;
            }
            if (high <= 0) {
                high = 1;
            }
            if (low > high) {
                low = high;
            }
            GameState.flashRow = (byte) randomRange(low, high);
            if (GameState.flashRow < 0) {
                GameState.flashRow = 0;
            }
        }
        updateWorld();
    }

    private void updateEraseItem() {
        updateWorld();
    }

    /**
     * Moves the walker's x position (pitch) across the screen. Stage 3 moves left from the right
     * edge and stage 4 moves right from -30. On arrival the walker state is reset and waterY is
     * restored from baseWaterY.
     */
    private void updateScrolling() {
        // Example: a 240 px screen gives quarterWidth 60.
        int quarterWidth = screenWidth() >> 2;
        int gap = absValue(GameState.peakRow - GameState.waterRow);
        if (!GameState.isSecondWalkerPassDone) {
            // && binds tighter than ||, so this is true while a stage-3 walker is still in the
            // right-hand quarter it started from, or a stage-4 walker in the left-hand quarter.
            // Example: quarterWidth 60 and gap 2 give a step of 20 there and 10 elsewhere.
            if (GameState.stage == 3 && GameState.pitch + (imageWidth(walkerImage) >> 1) > GameState.displayWidth - quarterWidth || GameState.stage == 4 && GameState.pitch + (imageWidth(walkerImage) >> 1) < quarterWidth) {
                GameState.walkerStep = quarterWidth / (gap + 1);
            } else {
                GameState.walkerStep = (quarterWidth >> 1) / (gap + 1);
            }
        } else {
            // Once updateWalkerLoop has set isSecondWalkerPassDone, the step comes from quarterWidth / gap * 3
            // + 1 instead.
            GameState.walkerStep = quarterWidth / gap * 3 + 1;
        }
        // The step is kept at least 1, so a moving walker always advances.
        if (GameState.walkerStep <= 0) {
            GameState.walkerStep = 1;
        }
        // Stage 3 continues until the walker is fully off the left edge; stage 4 until pitch
        // reaches timer.
        if (GameState.stage == 3 && GameState.pitch > 0 - imageWidth(walkerImage) || GameState.stage == 4 && GameState.pitch < GameState.displayWidth) {
            if (GameState.stage == 3) {
                GameState.pitch -= GameState.walkerStep;
            } else {
                GameState.pitch += GameState.walkerStep;
            }
        } else {
            // On playMode 0 with lives 2, arriving while stageProgress is still below the mode's limit
            // (progressLimits[1] in mode 1, 10 in mode 7) triggers applyEffect(5).
            if (GameState.playMode == 0 && GameState.lives == 2 && GameState.stage != 0) {
                switch (GameState.mode) {
                    case 1:
                        if (GameState.stageProgress < GameState.progressLimits[1]) {
                            handleAction(5);
                        }
                        break;
                    case 7:
                        if (GameState.stageProgress < 10) {
                            handleAction(5);
                        }
                        break;
                    default:
                        break;
                }
            }
            GameState.stage = 0;
            GameState.isFirstWalkerPassDone = false;
            GameState.isSecondWalkerPassDone = false;
            GameState.walkerStep = 0;
            GameState.waterY = GameState.baseWaterY;
        }
        updateWorld();
    }

    /**
     * Counts eventCountdown down while it is positive, keeping the player sprite inactive. When it
     * reaches 0, currentEvent selects which stage comes next. Most steps clear currentEvent and
     * isEventRunning and return straight away.
     */
    private void updateMenuState() {
        if (GameState.eventCountdown > 0) {
            effectAnim.active = false;
            GameState.eventCountdown--;
            GameState.lastEvent = GameState.rowPositions[GameState.waterRow];
            if (GameState.eventCountdown == 0) {
                // Skipped only in the playMode-0, mode-4, nom-phase combination.
                if (GameState.playMode != 0 || GameState.mode != 4 || !GameState.isNomPhase) {
                    unloadCloudImages();
                }
                // Checked again after unloadCloudImages, so the effect sprite is only re-armed if
                // eventCountdown is still not positive at that point.
                if (GameState.eventCountdown <= 0 && (GameState.playMode != 0 || !GameState.isNomPhase)) {
                    fishAnim.visible = true;
                    fishAnim.active = true;
                    fishAnim.finished = false;
                    GameState.isAnimationFrozen = false;
                }
                switch (GameState.currentEvent) {
                    case 6:
                        GameState.turnsLeft = 0;
                        // Stage 2 runs with eventCountdown 82 and turnsLeft -1. updateDelays's landing
                        // branch stays idle while turnsLeft is negative, and it sets turnsLeft to 0
                        // when it counts eventCountdown to zero.
                        GameState.eventCountdown = 82;
                        GameState.boosterLevel = 1;
                        GameState.isAnimationFrozen = true;
                        GameState.isBounceRising = true;
                        GameState.bounceOffset = 0;
                        GameState.effectTimer = 0;
                        GameState.stage = 2;
                        GameState.volume = 0;
                        GameState.turnsLeft = -1;
                        // slotA and slotB gate tutorials 2 and 3 so each is shown only the first
                        // time its step runs.
                        if (GameState.slotA == 0) {
                            GameState.slotA = 1;
                            setLevelIndex((byte) 2);
                            return;
                        }
                        break;
                    case 7:
                        GameState.stage = 3;
                        // Step 7 starts the walker at the right edge for stage 3; step 8 starts it
                        // at -30 for stage 4.
                        GameState.pitch = GameState.displayWidth;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 8:
                        GameState.stage = 4;
                        GameState.pitch = -30;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 9:
                        GameState.stage = 5;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 10:
                        GameState.stage = 6;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        GameState.turnsLeft = 6;
                        return;
                    case 11:
                        GameState.stage = 7;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        GameState.turnsLeft = 6;
                        // Stage 7 restarts stepping in phase 2 from peakRow. updateWorld returns
                        // before its stepping code while the stage is 7, and endRound goes
                        // straight to screen 6 in that stage.
                        resetPlayerState();
                        GameState.stoneY = GameState.peakY;
                        GameState.stoneRow = GameState.peakRow;
                        GameState.pathPhase = 2;
                        updateScrollLayout();
                        GameState.lastChoice = -1;
                        playSound((byte) 8, false);
                        return;
                    case 12:
                        GameState.stage = 8;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        GameState.targetNumber = (byte) randomRange(1, 9);
                        GameState.answerStreak = 0;
                        if (GameState.slotB == 0) {
                            GameState.slotB = 1;
                            setLevelIndex((byte) 3);
                            return;
                        }
                        break;
                    case 13:
                        // A negative pathLevelToRestore means no level change is pending. Only then is the
                        // old pathLevel kept before it moves by 5, clamped to 0..18.
                        if (GameState.pathLevelToRestore < 0) {
                            GameState.pathLevelToRestore = GameState.pathLevel;
                            GameState.pathLevel += 5;
                            if (GameState.pathLevel > 18) {
                                GameState.pathLevel = 18;
                            }
                        }
                        GameState.turnsLeft = 6;
                        GameState.stage = 9;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 14:
                        if (GameState.pathLevelToRestore < 0) {
                            GameState.pathLevelToRestore = GameState.pathLevel;
                            GameState.pathLevel -= 5;
                            if (GameState.pathLevel < 0) {
                                GameState.pathLevel = 0;
                            }
                        }
                        GameState.turnsLeft = 6;
                        GameState.stage = 10;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 15:
                        shiftLevelRandomly();
                        GameState.turnsLeft = 6;
                        GameState.stage = 11;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 16:
                        GameState.turnsLeft = 8;
                        // turnsLeft 8 is above 1, so updateScroll moves jamsuObjectOffset upward from 0 in stage
                        // 12.
                        GameState.jamsuObjectOffset = 0;
                        GameState.stage = 12;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 17:
                        // The bonus sprite's animation counters are zeroed before stage 13 so it
                        // always plays from its first frame.
                        bigTargetSlots.tick = 0;
                        bigTargetSlots.frame = 0;
                        bigTargetSlots.counter = 0;
                        bigTargetSlots.active = true;
                        GameState.turnsLeft = 6;
                        GameState.stage = 13;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        return;
                    case 18:
                        GameState.turnsLeft = 6;
                        GameState.stage = 14;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        GameState.columnMarkerBlink = 1;
                        return;
                    case 19:
                        GameState.turnsLeft = 6;
                        GameState.stage = 15;
                        GameState.currentEvent = 0;
                        GameState.isEventRunning = false;
                        GameState.isBadgeShown = true;
                        return;
                    default:
                        // Unlisted steps are passed to applyAction only when turnsLeft is 0, then
                        // the player returns to stage 0.
                        if (GameState.turnsLeft == 0) {
                            releaseImages(GameState.currentEvent);
                            GameState.currentEvent = 0;
                        }
                        GameState.isEventRunning = false;
                        effectAnim.active = true;
                        GameState.stage = 0;
                        break;
                }
            }
        }
    }

    /**
     * Moves pathLevel by randomBetween(-5, 5) and clamps it to 0..18. As with steps 13 and 14, it
     * keeps the old value in pathLevelToRestore only when no change is already pending.
     */
    private void shiftLevelRandomly() {
        if (GameState.pathLevelToRestore < 0) {
            GameState.pathLevelToRestore = GameState.pathLevel;
            GameState.pathLevel += randomRange(-5, 5);
            if (GameState.pathLevel < 0) {
                GameState.pathLevel = 0;
            }
            if (GameState.pathLevel > 18) {
                GameState.pathLevel = 18;
            }
        }
    }

    /**
     * turnsLeft counts remaining bounces. At 0 the stage ends after a half-second pause of the
     * calling thread. Otherwise bounceOffset swings between -12 and 12 in steps of 12, and a bounce
     * lands each time it reaches 12 with isBounceRising false.
     */
    private void updateDelays() {
        switch (GameState.turnsLeft) {
            case 0:
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    System.err.println(e);
                }
                GameState.currentEvent = 0;
                GameState.isEventRunning = false;
                fishAnim.visible = false;
                GameState.stage = 0;
                if (GameState.isNomPhase) {
                    fishAnim.visible = true;
                    fishAnim.finished = false;
                    fishAnim.frame = 0;
                    fishAnim.active = true;
                    GameState.isAnimationFrozen = false;
                }
                break;
            default:
                if (GameState.turnsLeft >= 0) {
                    // Trace from bounceOffset 12 with isBounceRising true: 0, -12, flip off, 0, 12, then
                    // land. That is six ticks per bounce.
                    if (GameState.isBounceRising) {
                        if (GameState.bounceOffset > -12) {
                            GameState.bounceOffset -= 12;
                            break;
                        }
                        GameState.isBounceRising = false;
                        break;
                    }
                    if (GameState.bounceOffset < 12) {
                        GameState.bounceOffset += 12;
                        break;
                    }
                    GameState.isBounceRising = true;
                    GameState.turnsLeft--;
                    GameState.bounceCount++;
                    // Play modes 0 and 1 add 1 to effectTimer and stageProgress per landing.
                    // playMode 2, and playMode 0 in the nom phase of mode 4, instead set stageProgress to 160
                    // and add 160 to effectTimer and totalDistance. Other play modes score nothing.
                    scoring: {
                        switch (GameState.playMode) {
                            case 0:
                                if (GameState.mode == 4 && GameState.isNomPhase) {
                                    break;
                                }
                                GameState.effectTimer++;
                                GameState.stageProgress++;
                                break scoring;
                            case 1:
                                GameState.effectTimer++;
                                GameState.stageProgress++;
                                break scoring;
                            case 2:
                                break;
                            default:
                                break scoring;
                        }
                        GameState.bounceDistance = 160;
                        GameState.stageProgress = GameState.bounceDistance;
                        GameState.effectTimer += GameState.bounceDistance;
                        GameState.totalDistance += GameState.bounceDistance;
                    }
                    fishAnim.visible = true;
                    fishAnim.finished = false;
                    fishAnim.frame = 0;
                    fishAnim.active = true;
                    GameState.isAnimationFrozen = false;
                    playSound((byte) 8, false);
                }
                break;
        }
        // boosterLevel cycles 1..27 and wraps back to 1 after 27.
        if (GameState.boosterLevel < 27) {
            GameState.boosterLevel++;
        } else {
            GameState.boosterLevel = 1;
        }
        // When eventCountdown expires here, turnsLeft becomes 0, so the next call takes the ending branch.
        if (GameState.eventCountdown > 0) {
            GameState.eventCountdown--;
            if (GameState.eventCountdown == 0) {
                GameState.turnsLeft = 0;
            }
        }
    }

    /**
     * Stage 16 waits only for stageProgress to reach 200, then grants reward 5 and leaves for screen 6.
     * It never reaches the mode checks below.
     */
    private void checkProgress() {
        if (GameState.stage == 16) {
            if (GameState.stageProgress >= 200) {
                rewardCode = 5;
                setLevelIndex((byte) 5);
                GameState.isRewarded = true;
                GameState.rewardId = 5;
                setLevelIndex(GameState.rewardId);
                setPendingScreen((byte) 6);
            }
            return;
        }
        // Mode checks only apply up to mode 6 and while stageEndFlag is not 1.
        if (GameState.mode <= 6 && GameState.stageEndFlag != 1) {
            if (GameState.playMode == 0 && GameState.mode == 4 && GameState.isNomPhase && GameState.lives == 0) {
                // In playMode-0 nom phase of mode 4 with no lives, totalDistance above progressLimits[15] restarts
                // the stage with stageProgress set to mode 4's threshold.
                if (GameState.totalDistance > GameState.progressLimits[15]) {
                    resetStage();
                    GameState.stageProgress = getStateValue(4);
                    GameState.totalDistance = 0;
                    return;
                }
            } else if (((GameState.playMode == 0 || GameState.playMode == 1) && GameState.stageProgress > getStateValue(GameState.mode) || GameState.playMode == 2 && GameState.stageProgress > getStateValue(GameState.mode)) && GameState.stageSlideCountdown == 0) {
                advanceStage();
            }
        }
    }

    /**
     * Restarts the pass from phase 1 on a path worked out anew, with the step and row counters of
     * the phase back at 0, as the paid continue of that phase does.
     */
    private void resetStage() {
        resetPlayerState();
        GameState.stoneY = GameState.peakY;
        GameState.stoneRow = GameState.peakRow;
        GameState.pathPhase = 1;
        GameState.rowCount = 0;
        GameState.stepIndex = 0;
    }

    /**
     * Only modes up to 6 advance, so mode stops at 7. pathLevel gains 1 per advance up to 18, with
     * a copy kept in savedPathLevel.
     */
    private void advanceStage() {
        if (GameState.mode <= 6) {
            enterStage((byte) (GameState.mode + 1));
            if (GameState.pathLevel < 18) {
                GameState.pathLevel++;
                GameState.savedPathLevel = (byte) GameState.pathLevel;
            }
        }
        // Ends the special sequence on reaching mode 4 past its threshold. stageSlideCountdown 20 then
        // blocks further advances in checkProgress and keeps updateMessage idle.
        if (GameState.specialPending && GameState.mode == 4 && GameState.stageProgress >= getStateValue(GameState.mode) && GameState.stoneRow >= GameState.waterRow) {
            GameState.specialPending = false;
            GameState.stageSlideCountdown = 20;
            GameState.isNomPhase = false;
            GameState.specialCount = 0;
            GameState.lives = 0;
        }
    }

    /**
     * Shared tail of every stage update: progress and warning checks, timers, background offsets,
     * then the rowPositions stepping driven by pathPhase.
     */
    private void updateWorld() {
        checkProgress();
        if (GameState.mode <= 6) {
            for (int slot = 0; slot < 3; slot++) {
                // Each of the three warning slots with a positive offset can raise alertTimer to
                // 3.
                if (warningOffset(slot) > 0) {
                    switch (GameState.playMode) {
                        case 0:
                        case 1:
                            // Play modes 0 and 1 alert only when stageProgress equals the threshold
                            // minus the offset exactly. playMode 2 uses a window; example:
                            // threshold 1000 and offset 200 alert for stageProgress 700 through 1200.
                            if (GameState.stageProgress == getStateValue(GameState.mode) - warningOffset(slot)) {
                                GameState.alertTimer = 3;
                            }
                            break;
                        case 2:
                            if (GameState.stageProgress >= getStateValue(GameState.mode) - warningOffset(slot) - 100 && GameState.stageProgress <= getStateValue(GameState.mode) - warningOffset(slot) + 400) {
                                GameState.alertTimer = 3;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            if (GameState.blinkTimer > 0) {
                GameState.blinkTimer--;
            }
        }
        if (GameState.strikeTimer > 0) {
            GameState.strikeTimer--;
        }
        if (GameState.delayTimer > 0) {
            GameState.delayTimer--;
            // On playMode 0, if the delay expires before any bounce has landed (bounceCount 0), an
            // automatic non-confirm message opens once. updateMessage then counts it open.
            if (GameState.delayTimer == 0 && GameState.playMode == 0 && GameState.isRepeat && GameState.bounceCount == 0) {
                GameState.lives = 1;
                GameState.isRepeat = false;
                GameState.isMessage = true;
                GameState.isMessageClosing = false;
                GameState.messageOpenStep = 0;
                GameState.isAnimationFrozen = true;
                GameState.isAutoMessage = true;
            }
        }
        updatePlayerFrame();
        if (scrollImage != null) {
            switch (GameState.mode) {
                case 0:
                case 2:
                    break;
                default:
                    // Modes other than 0 and 2 scroll this layer left 4 px per tick and restart it
                    // at the right edge once it is fully off screen.
                    if (GameState.scrollX > 0 - imageWidth(scrollImage)) {
                        GameState.scrollX -= 4;
                        break;
                    }
                    GameState.scrollX = screenWidth();
                    break;
            }
        }
        switch (GameState.mode) {
            case 0:
            case 2:
            case 6:
                // Modes 0, 2 and 6 cycle driftX from 0 to 10. Other modes slide it left 1 px per
                // tick, and once it is fully off screen they wrap it to the screen width in mode 7
                // and to 0 otherwise.
                if (GameState.driftX < 10) {
                    GameState.driftX++;
                    break;
                }
                GameState.driftX = 0;
                break;
            default:
                if (GameState.driftX > 0 - imageWidth(groundImage2)) {
                    GameState.driftX--;
                    break;
                }
                switch (GameState.mode) {
                    case 2:
                    case 6:
                    case 7:
                        GameState.driftX = screenWidth();
                        break;
                    default:
                        GameState.driftX = 0;
                        break;
                }
                break;
        }
        // frameTick cycles 3, 2, 1, 0.
        if (GameState.frameTick > 0) {
            GameState.frameTick--;
        } else {
            GameState.frameTick = 3;
        }
        if (GameState.stage == 7) {
            return;
        }
        // Phase 0 starts a new pass and moves to phase 1. Because the next switch reads pathPhase
        // again, phase 1 runs in the same tick.
        switch (GameState.pathPhase) {
            case 0:
                GameState.struckFlag = 0;
                GameState.pathPhase = 1;
                GameState.roundFlag = false;
                switch (GameState.playMode) {
                    case 0:
                        // On playMode 0, unless already loading or lives is 2, isBadgeShown is
                        // switched on when randomBetween(1, 10) gives 5 or less.
                        if (!GameState.isBadgeShown && GameState.lives != 2 && randomRange(1, 10) <= 5) {
                            GameState.isBadgeShown = true;
                        }
                        break;
                    default:
                        break;
                }
                updateScrollLayout();
                break;
            default:
                break;
        }
        switch (GameState.pathPhase) {
            case 1:
                // Phase 1 copies rowPositions[stoneRow] into stoneY and moves stoneRow on by one per tick.
                // Example: peakRow 4 steps stoneRow 0 to 3; at 3 it switches to phase 2 and stoneRow ends
                // at 4.
                GameState.stoneY = GameState.rowPositions[GameState.stoneRow];
                if (GameState.peakRow - 1 <= GameState.stoneRow) {
                    GameState.pathPhase = 2;
                    GameState.lastChoice = -1;
                    GameState.strikeTimer = 0;
                    GameState.layer = 0;
                    GameState.pathFlag = false;
                }
                GameState.stoneRow++;
                return;
            case 2:
                GameState.stoneY = GameState.rowPositions[GameState.stoneRow];
                // Phase 2 tracks the gap to waterY. A positive struckFlag ends the pass early back to
                // phase 0 and stops stoneRow advancing.
                GameState.distance = GameState.waterY - GameState.stoneY;
                if (0 < GameState.struckFlag) {
                    GameState.pathPhase = 0;
                    GameState.lastEvent = GameState.stoneY;
                    GameState.strikeTimer = 5;
                    idleTicks = 0;
                }
                if (GameState.struckFlag == 0) {
                    GameState.stoneRow++;
                }
                // The path ends when stoneRow reaches pathRowCount - 1, the last row.
                if (GameState.pathRowCount - 1 <= GameState.stoneRow) {
                    GameState.pathPhase = 0;
                    // With no power left, a round already ended through endRound (isRoundOver set)
                    // goes to screen 6. Otherwise finishRound decides between a win and endRound.
                    if (GameState.power <= 0) {
                        if (GameState.isRoundOver) {
                            GameState.isRoundOver = false;
                            GameState.tempP = 40;
                            GameState.tempO = 0;
                            updateScrollLayout();
                            setPendingScreen((byte) 6);
                        } else {
                            finishRound();
                        }
                    }
                    int retry = 0;
                    int maxMode = 0;
                    // playMode 3 repeats while missCount is 0. Others repeat while the mode is
                    // at most maxMode: 1 in attackState 1, otherwise 0.
                    switch (GameState.playMode) {
                        case 3:
                            if (GameState.missCount == 0) {
                                retry = 1;
                            }
                            break;
                        default:
                            switch (GameState.attackState) {
                                case 0:
                                case 2:
                                case 3:
                                    maxMode = 0;
                                    break;
                                case 1:
                                    maxMode = 1;
                                    break;
                                default:
                                    break;
                            }
                            if (GameState.mode <= maxMode) {
                                retry = 1;
                            }
                            break;
                    }
                    // A repeat waits 5 ticks and counts missCount up to 5. Both exits skip the
                    // rewards and the rest of the end-of-path handling.
                    if (retry != 0 && !GameState.isRoundOver) {
                        GameState.delayTimer = 5;
                        if (GameState.missCount < 5) {
                            GameState.missCount++;
                            return;
                        }
                        break;
                    }
                    // The end-of-path reward and effect apply only while stageSlideCountdown is not
                    // positive.
                    if (GameState.stageSlideCountdown <= 0) {
                        updateGameTick(20);
                        handleAction(20);
                    }
                    if (GameState.playMode == 3) {
                        GameState.missCount = 0;
                        chooseEffect();
                    }
                    // turnsLeft counts completed paths down, and endEffect runs when it reaches 0.
                    if (GameState.turnsLeft > 0) {
                        GameState.turnsLeft--;
                        if (GameState.turnsLeft == 0) {
                            finishStage();
                        }
                    }
                    if (GameState.mode == 1 && GameState.lives != 2 && GameState.hintPending && GameState.stage != 18 && GameState.power > 0 && GameState.stageSlideCountdown <= 0 && GameState.attackState != 3) {
                        setLevelIndex((byte) 4);
                        GameState.hintPending = false;
                    }
                    // Called once per completed path, so a walker run lasts two paths before
                    // updateScrolling switches to its stopped speed.
                    updateWalkerLoop();
                    if (GameState.attackState == 3) {
                        GameState.tempO = 0;
                        updateScrollLayout();
                    }
                    if (GameState.playMode == 0 && GameState.mode == 4 && GameState.isNomPhase) {
                        addBonusPoints();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds 500 bonus points; updateWorld calls it on each completed path in the playMode-0 nom phase of
     * mode 4.
     */
    private static void addBonusPoints() {
        GameState.bonusTotal += 500;
    }

    /**
     * During walker stages 3 and 4, the first completed path lowers waterY by 20 and sets
     * isFirstWalkerPassDone. The second sets isSecondWalkerPassDone and restores waterY from baseWaterY. updateScrolling clears both
     * flags when the walker arrives.
     */
    private static void updateWalkerLoop() {
        switch (GameState.stage) {
            case 3:
            case 4:
                if (GameState.isFirstWalkerPassDone) {
                    GameState.isSecondWalkerPassDone = true;
                    GameState.isFirstWalkerPassDone = false;
                    GameState.waterY = GameState.baseWaterY;
                    return;
                }
                if (!GameState.isSecondWalkerPassDone) {
                    GameState.waterY = GameState.baseWaterY - 20;
                    GameState.isFirstWalkerPassDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A reached goal records resultType (3 for playMode 0, which also turns off hints; 4 for
     * play modes 1 and 2). It stores stage, lives and turnsLeft in resumeStage, resumeLives and resumeTurnsLeft, then
     * parks the round in stage 18. Otherwise endRound runs.
     */
    private void finishRound() {
        if (hasReachedGoal()) {
            switch (GameState.playMode) {
                case 0:
                    GameState.resultType = 3;
                    hintEnabled = 0;
                    break;
                case 1:
                case 2:
                    GameState.resultType = 4;
                    break;
                default:
                    break;
            }
            GameState.resumeStage = GameState.stage;
            GameState.resumeLives = GameState.lives;
            GameState.resumeTurnsLeft = GameState.turnsLeft;
            GameState.stage = 18;
            GameState.lives = 0;
            GameState.turnsLeft = 0;
            return;
        }
        endRound();
    }

    /**
     * Outside stage 7, sets isRoundOver and layer 4 (player frame 4) and clears the round's counters.
     * With isRoundOver set, the next path end with no power left goes to screen 6 instead of back
     * here.
     */
    private void endRound() {
        if (GameState.stage == 7) {
            setPendingScreen((byte) 6);
            return;
        }
        GameState.isRoundOver = true;
        GameState.layer = 4;
        GameState.isEventRunning = false;
        GameState.turnsLeft = 0;
        GameState.stage = 0;
        GameState.hintPending = false;
        GameState.roundStepsLeft = 0;
        GameState.lives = 0;
        GameState.tempP = 40;
        updateScrollLayout();
    }

    /**
     * Layers 0..4 map to base frames 2, 0, 1, 3, 4; any other layer leaves the frame unchanged.
     * Phase 1 of the stepping adds 5, and mode 2 adds 10. Example: layer 1, phase 1, mode 2 gives
     * 0 + 5 + 10 = 15.
     */
    private void updatePlayerFrame() {
        switch (GameState.layer) {
            case 0:
                effectAnim.frame = 2;
                break;
            case 1:
                effectAnim.frame = 0;
                break;
            case 2:
                effectAnim.frame = 1;
                break;
            case 3:
                effectAnim.frame = 3;
                break;
            case 4:
                effectAnim.frame = 4;
                break;
            default:
                break;
        }
        if (GameState.pathPhase == 1) {
            effectAnim.frame += 5;
        }
        switch (GameState.mode) {
            // Modes 0 and 6 show frame 20 except during phase 1, which keeps the offset frame
            // computed above.
            case 0:
            case 6:
                if (GameState.pathPhase == 1) {
                    return;
                }
                effectAnim.frame = 20;
                return;
            case 2:
                effectAnim.frame += 10;
                break;
            default:
                break;
        }
    }

/*
 * Handles key input for the game canvas. onKeyPress routes each key by GameState.stage to a
 * handler, then always passes it to handleSoftKey, which opens and closes the option dialog.
 * Nearly all state lives in static GameState fields that these handlers read and write. The
 * instance fields speedLevel and animFrameA drive the two-choice prompts and the option
 * sub-prompts. handlePlayKey accepts a timed input, then calls updateGameTick, which moves bounceCount
 * and stageProgress forward and checks the goal distances. Images used by later screens are loaded
 * lazily, only when their field is still null.
 */
	MessageWindow messageWindow = new MessageWindow();
	private Image introImage;
	private Image eventImage;
	private Image menuCursorImage;
	private Image numberImage;
	private ImageSlots chargeGauge;
	private Image digitImage;
	private Image boosterImage;
	private Image resumeImage;
	private ImageSlots effectSprites;
	boolean isPaused;
	boolean isDirty;
	int tickCount;
	int blinkTimer;
	boolean isShaking;
	boolean isFlashing;
	byte screenState;
	boolean isReady;
	int[] levelThresholds = {20, 43, 33, 49, 59, 79, 99, 130};
	int cursorX;
	int cursorY;

	/**
	 * Key -6 toggles the option dialog in every stage except 17 and 18, where it is ignored. Every
	 * other key, and -6 itself once the switch is left, goes to handleScreenKey while the dialog
	 * is open.
	 */
	private void handleSoftKey(int keyCode) {
		switch (keyCode) {
		case -6:
			if (GameState.stage != 17 && GameState.stage != 18) {
				if (GameState.isOptionsDialog) {
					animFrameA = 0;
					GameState.isOptionsDialog = false;
					if (GameState.currentScreen == 2) {
						playSound((byte) 1, true);
					}
					break;
				}
				switch (GameState.playMode) {
				case 0:
				case 3:
					// In playMode 0 and 3, -6 does nothing while messageOpenStep is above zero, so
					// the dialog cannot open over that pending confirmation.
					if (GameState.messageOpenStep > 0) {
						return;
					}
					break;
				default:
					break;
				}
				if (GameState.currentScreen == 2 && GameState.barTutorialMode != 0) {
					break;
				}
				if (GameState.isOptionsDialog) {
					GameState.isOptionsDialog = false;
					if (GameState.currentScreen == 2) {
						playSound((byte) 1, true);
					}
					hidePopup();
					break;
				}
				if (!GameState.isOptionsDialog) {
					// Opening the dialog stops the sound and always starts on the first item.
					GameState.isOptionsDialog = true;
					stopSound();
					showPopup();
					GameState.optionsDialogCursor = 0;
				}
				break;
			}
			return;
		default:
			break;
		}
		if (GameState.isOptionsDialog) {
			handleScreenKey(keyCode);
		}
	}

	/**
	 * handleSoftKey runs at the end of every path, so the dialog key works on every screen. While
	 * the dialog is open, only handleSoftKey sees the key.
	 */
	private void onKeyPress(int keyCode) {
		if (!GameState.isOptionsDialog) {
			// An open event dialog, or an event running in mode 0, takes the key instead of the play
			// (handleEventInput passes play keys of a running event on to handlePlayKey itself).
			// The state is refreshed after it, as the mode 3 dialog closes without a refresh.
			if (GameState.dialogState == 1 || GameState.dialogState == 2 && GameState.mode == 0) {
				handleEventInput(keyCode);
				refreshEventState();
				handleSoftKey(keyCode);
				return;
			}
			// In playMode 0 or 3 with lives left, handlePlayKey takes the key whatever the stage,
			// instead of the stage handlers.
			if ((GameState.playMode == 0 || GameState.playMode == 3) && GameState.lives != 0) {
				handlePlayKey(keyCode);
				handleSoftKey(keyCode);
				return;
			}
			switch (GameState.stage) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				handlePlayKey(keyCode);
				break;
			case 2:
				handleAnimSkipKey(keyCode);
				break;
			case 7:
				handleTapAction(keyCode);
				break;
			case 17:
				enterRestState(keyCode);
				break;
			case 18:
				handleContinueKey(keyCode);
				break;
			default:
				break;
			}
		}
		handleSoftKey(keyCode);
	}


	/**
	 * Handles the continue screen of stage 18. continuePage picks the sub-screen: 0 is an offer paid
	 * from points, 1 and 2 are end notices, 3 is a continue paid through canContinue, and 4 is
	 * a continue paid from bounceCount or totalDistance. Setting finished leaves play through the common exit
	 * at the bottom.
	 */
	private void handleContinueKey(int keyCode) {
		int finished = 0;
		switch (GameState.continuePage) {
		case 0:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// Choice 0 pays 100 from points when at least 100 is banked. For example, 250
				// becomes 150, the state is copied into savedNextStage, savedPoints and savedContinuesUsed, and the records are
				// saved. Otherwise the screen moves to notice 2.
				if (speedLevel == 0) {
					speedLevel = 1;
					if (GameState.points >= 100) {
						GameState.continuePage = 1;
						deductRetryCount(100);
						GameState.savedNextStage = GameState.mode + 1;
						GameState.savedPoints = GameState.points;
						GameState.savedContinuesUsed = GameState.continuesUsed;
						midlet.saveRecords();
						break;
					}
					GameState.continuePage = 2;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					GameState.stage = 0;
					finished = 1;
				}
				break;
			// With speedLevel only ever 0 or 1, both -2 and -1 toggle between the two choices: 1
			// goes to 0 and 0 goes to 1.
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				GameState.stage = 0;
				finished = 1;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// isRoundOver is set when a paid continue was refused for lack of funds. In that case
				// the notice leads to screen 6 instead of leaving.
				if (GameState.isRoundOver) {
					setPendingScreen((byte) 6);
					break;
				}
				GameState.stage = 0;
				finished = 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				if (speedLevel == 0) {
					speedLevel = 1;
					if (canContinue()) {
						deductRetryCount(goalScore());
						GameState.continuesUsed++;
						// The stage, lives and turnsLeft saved in resumeStage, resumeLives and resumeTurnsLeft are
						// restored, and the saved copies are cleared to -1.
						GameState.stage = GameState.resumeStage;
						GameState.lives = GameState.resumeLives;
						GameState.turnsLeft = GameState.resumeTurnsLeft;
						GameState.resumeStage = -1;
						GameState.resumeLives = -1;
						GameState.resumeTurnsLeft = -1;
						resetPlayerState();
						GameState.stoneY = GameState.peakY;
						GameState.stoneRow = GameState.peakRow;
						GameState.pathPhase = 1;
						switch (GameState.playMode) {
						case 0:
							// In playMode 0, mode 4, already in the isNomPhase phase, the continue
							// restarts that phase with the camera 20 short of the stage end.
							if (GameState.mode == 4 && GameState.isNomPhase) {
								GameState.barMessageText = 5;
								GameState.waitPhase = 0;
								prepareStage();
								GameState.isNomPhase = true;
								GameState.rowCount = 0;
								GameState.stepIndex = 0;
								GameState.totalDistance = 0;
								GameState.stageProgress = getStateValue(GameState.mode) - 20;
							}
							break;
						default:
							break;
						}
						break;
					}
					// Without enough funds, the screen falls back to notice 2 and marks isRoundOver
					// so that its confirm goes to screen 6.
					GameState.continuePage = 2;
					GameState.isRoundOver = true;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					setPendingScreen((byte) 6);
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				if (speedLevel == 0) {
					speedLevel = 1;
					int available;
					// Only playMode 1 (bounceCount) and 2 (totalDistance) hold a balance. Any other
					// playMode counts as 0, so the continue succeeds only when the cost is 0 or
					// less. For example, bounceCount 30 and cost 10 leave 20.
					switch (GameState.playMode) {
					case 1:
						available = GameState.bounceCount;
						break;
					case 2:
						available = GameState.totalDistance;
						break;
					default:
						available = 0;
						break;
					}
					int cost = goalScore();
					if (available >= cost) {
						switch (GameState.playMode) {
						case 1:
							GameState.bounceCount -= cost;
							if (GameState.bounceCount < 0) {
								GameState.bounceCount = 0;
							}
							break;
						case 2:
							GameState.totalDistance -= cost;
							if (GameState.totalDistance < 0) {
								GameState.totalDistance = 0;
							}
							break;
						default:
							break;
						}
						GameState.stage = GameState.resumeStage;
						GameState.lives = GameState.resumeLives;
						GameState.turnsLeft = GameState.resumeTurnsLeft;
						GameState.resumeStage = -1;
						GameState.resumeLives = -1;
						GameState.resumeTurnsLeft = -1;
						resetPlayerState();
						break;
					}
					GameState.continuePage = 2;
					GameState.isRoundOver = true;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					setPendingScreen((byte) 6);
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// On leaving, modes 2 and 4 reset to stage 0 and return. Every other mode also calls
		// advanceStage.
		if (finished == 1) {
			clearEffects();
			switch (GameState.mode) {
			case 2:
				GameState.lives = 0;
				GameState.turnsLeft = 0;
				GameState.stage = 0;
				return;
			case 4:
				GameState.isNomPhase = false;
				GameState.stage = 0;
				GameState.isAutoMessage = false;
				GameState.lives = 0;
				return;
			default:
				GameState.lives = 0;
				GameState.turnsLeft = 0;
				GameState.stage = 0;
				advanceStage();
				break;
			}
		}
	}

	/**
	 * Subtracts amount and floors the balance at zero, so 50 minus 100 leaves 0.
	 */
	private static void deductRetryCount(int amount) {
		GameState.points -= amount;
		if (GameState.points < 0) {
			GameState.points = 0;
		}
	}

	/**
	 * A paid continue is possible while points covers getStageCost, the cost the continue menu
	 * shows; the caller then deducts that cost.
	 */
	private static boolean canContinue() {
		return GameState.points >= goalScore();
	}

	/**
	 * A confirm on stage 17 moves to stage 18. It banks rewardPoints into points, zeroes the
	 * counters and opens the continue screen on sub-screen 0.
	 */
	private static void enterRestState(int keyCode) {
		switch (keyCode) {
		case -7:
		case -5:
		case 103:
			GameState.stage = 18;
			GameState.points += GameState.rewardPoints;
			GameState.rewardPoints = 0;
			GameState.rewardPointsShown = 0;
			GameState.continuePage = 0;
			GameState.barTutorialStep = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * While animFrameA is 0 it runs the five-item option list selected by optionsDialogCursor. Otherwise
	 * it runs the yes/no sub-prompt opened from item 3 or 4.
	 */
	private void handleScreenKey(int keyCode) {
		if (animFrameA == 0) {
			switch (keyCode) {
			case -7:
			case -5:
				switch (GameState.optionsDialogCursor) {
				case 0:
					GameState.isOptionsDialog = false;
					if (GameState.currentScreen == 2) {
						playSound((byte) 1, true);
						return;
					}
					break;
				// Item 1 cycles soundSetting between 0 and 1. Going to 1 plays sound 7; going past 1
				// stops the sound and wraps to 0.
				case 1:
					GameState.soundSetting++;
					if (GameState.soundSetting > 1) {
						stopSound();
						GameState.soundSetting = 0;
						return;
					}
					playSound((byte) 7, false);
					return;
				case 2:
					// Item 2 flips vibrationSetting between 0 and 1 and vibrates only when it turns on.
					GameState.vibrationSetting ^= 1;
					if (GameState.vibrationSetting == 1) {
						vibrate(100);
						return;
					}
					break;
				case 3:
					animFrameA = 1;
					return;
				case 4:
					animFrameA = 2;
					return;
				default:
					return;
				}
				break;
			// Keys -3 and -4 change items 1 and 2 the same way a confirm does, but never close the
			// dialog or open a sub-prompt.
			case -4:
			case -3:
				if (GameState.optionsDialogCursor == 1) {
					GameState.soundSetting++;
					if (GameState.soundSetting > 1) {
						stopSound();
						GameState.soundSetting = 0;
						return;
					}
					playSound((byte) 7, false);
					return;
				}
				if (GameState.optionsDialogCursor == 2) {
					GameState.vibrationSetting ^= 1;
					if (GameState.vibrationSetting == 1) {
						vibrate(100);
						return;
					}
				}
				break;
			// The list wraps: -2 on item 4 goes to 0, and -1 on item 0 goes to 4.
			case -2:
				if (GameState.optionsDialogCursor < 4) {
					GameState.optionsDialogCursor++;
					return;
				}
				GameState.optionsDialogCursor = 0;
				return;
			case -1:
				if (GameState.optionsDialogCursor > 0) {
					GameState.optionsDialogCursor--;
					return;
				}
				GameState.optionsDialogCursor = 4;
				return;
			case 109:
				// cheat toggle, enabled only through the application property
				if ("ON".equals(midlet.getAppProperty("Cheat-OnOff"))) {
					if (GameState.isCheatOn) {
						GameState.isCheatOn = false;
						return;
					}
					GameState.isCheatOn = true;
					return;
				}
				break;
			default:
				return;
			}
		} else {
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// Choice 0 in sub-prompt 1 wipes and saves the game data, then leaves for screen
				// 9. In sub-prompt 2 it loads the outro images if they are not loaded yet and
				// leaves for screen 11.
				if (speedLevel == 0) {
					if (animFrameA == 1) {
						speedLevel = 1;
						animFrameA = 0;
						GameState.optionsDialogCursor = 4;
						animFrameB = 0;
						setPendingScreen((byte) 9);
						GameState.mainMenuCursor = 0;
						GameState.subMenuCursor = 0;
						resetGameData();
						midlet.saveRecords();
						GameState.isOptionsDialog = false;
						return;
					}
					if (animFrameA == 2) {
						speedLevel = 1;
						animFrameA = 0;
						levelIndex = 0;
						if (copyrightOutroImage == null) {
							copyrightOutroImage = loadImage("/title/copyright_outro.png");
						}
						if (titleImage == null) {
							titleImage = loadImage("/title/gamevil_url.png");
						}
						setPendingScreen((byte) 11);
						return;
					}
					break;
				}
				// Choice 1 just returns to the option list.
				if (speedLevel == 1) {
					speedLevel = 1;
					if (animFrameA == 1) {
						animFrameA = 0;
						return;
					}
					if (animFrameA == 2) {
						animFrameA = 0;
					}
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					return;
				}
				speedLevel++;
				return;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					return;
				}
				speedLevel--;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * In stage 7, while jumpProgress is above 5 and turnsLeft above 0, each press uses one turnsLeft, moves
	 * bounceCount and stageProgress forward by 1 and sets jumpProgress back to 0.
	 */
	private void handleTapAction(int keyCode) {
		switch (keyCode) {
		case -5:
		case 98:
		case 102:
		case 103:
		case 104:
		case 110:
		case 114:
		case 116:
		case 118:
		case 121:
			if (GameState.jumpProgress > 5 && GameState.turnsLeft > 0) {
				resetPlayerState();
				GameState.bounceCount++;
				GameState.stageProgress++;
				GameState.stoneY = GameState.peakY - 20;
				GameState.stoneRow = GameState.peakRow;
				GameState.jumpProgress = 0;
				GameState.turnsLeft--;
				if (GameState.turnsLeft == 0) {
					GameState.stoneY = GameState.peakY - 20;
					GameState.isEnabled = false;
					// stageSlideCountdown 20 makes handlePlayKey ignore input while stageSlideCountdown stays above
					// zero.
					if (GameState.stageEndFlag == 1) {
						GameState.stageSlideCountdown = 20;
					}
				}
				playSound((byte) 8, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In stage play, an input counts only when pathPhase is 2, power is above zero and the
	 * rowPositions distance between waterRow and stoneRow is at most 40. A counted input scores through
	 * handleAction, moves forward through updateGameTick and then updates the per-stage and
	 * per-mode state. In playMode 0 or 3 with isMessage set, keys go instead to the message
	 * branch at the end.
	 */
	private void handlePlayKey(int keyCode) {
		if (GameState.playMode != 0 && GameState.playMode != 3 || !GameState.isMessage) {
			if (GameState.playMode == 0 && GameState.mode == 0 && GameState.bounceCount == 0 && GameState.isRepeat
					|| GameState.stageSlideCountdown > 0) {
				return;
			}
			switch (keyCode) {
			case -5:
			case 98:
			case 102:
			case 103:
			case 104:
			case 110:
			case 114:
			case 116:
			case 118:
			case 121: {
				switch (GameState.playMode) {
				case 3:
					if (!GameState.isCheatOn) {
						// In playMode 3, key -5 is ignored unless isCheatOn is set.
						if (keyCode == -5) {
							return;
						}
						GameState.branch = 0;
						break;
					}
					GameState.branch = 0;
					break;
				default:
					break;
				}
				if (!GameState.isCheatOn && isDirty && keyCode == -5) {
					return;
				}
				int distance = absValue(GameState.rowPositions[GameState.waterRow] - GameState.rowPositions[GameState.stoneRow]);
				if (GameState.pathPhase == 2 && GameState.power > 0 && distance <= 40
						&& (GameState.stage != 6 || GameState.flashTicks <= 0)) {
					// Unless isCheatOn is set, any key that isKeyAccepted rejects is scored as
					// distance 20. updateGameTick also checks for the value 20.
					if (!GameState.isCheatOn && !isKeyAccepted(keyCode)) {
						distance = 20;
					}
					// The charge gauge is re-armed only once the current animation has reached its
					// end frame.
					if (GameState.currentEvent == 0 && GameState.eventCountdown <= 0
							|| GameState.currentEvent != 0 && GameState.eventCountdown <= 1) {
						fishAnim.visible = true;
						fishAnim.looping = false;
						fishAnim.enabled = true;
						GameState.isGaugeReady = false;
					}
					handleAction(distance);
					GameState.struckFlag = 1;
					GameState.strikeY = GameState.stoneY;
					updateGameTick(distance);
					if (GameState.stage == 8) {
						GameState.targetNumber = (byte) randomRange(1, 9);
					}
					// turnsLeft counts accepted inputs down; finishStage runs once, when it reaches
					// zero.
					if (GameState.turnsLeft > 0) {
						GameState.turnsLeft--;
						if (GameState.turnsLeft == 0) {
							finishStage();
						}
					}
					switch (GameState.stage) {
					case 3:
					case 4:
						updateWalkerLoop();
						break;
					case 12:
						if (GameState.turnsLeft > 1) {
							GameState.waterY = GameState.baseWaterY - randomRange(0, 20);
							break;
						}
						GameState.waterY = GameState.baseWaterY;
						break;
					case 14:
						if (GameState.turnsLeft > 0) {
							GameState.previousColumn = GameState.activeColumn;
							GameState.activeColumn = (byte) randomRange(0, 2);
						}
						break;
					case 15:
						if (GameState.turnsLeft > 1) {
							GameState.isBadgeShown = true;
						}
						break;
					case 16:
						chooseEffect();
						break;
					default:
						break;
					}
					if (GameState.eventCountdown == 0) {
						if (GameState.mode != 3 && GameState.mode != 4 || GameState.isNomPhase) {
							if (GameState.targetId >= 5) {
								playSound((byte) 8, false);
							}
						} else if (GameState.playMode == 0 && GameState.mode == 4) {
							// In playMode 0, mode 4, before the isNomPhase phase, stepTable is read
							// 40 entries ahead of stepIndex.
							if (GameState.stepIndex + 40 < GameState.stepTable.length - 1) {
								if (GameState.layer == 1) {
									GameState.stepHint = (byte) (10 + GameState.stepTable[GameState.stepIndex + 40]);
									if (GameState.targetId >= 5) {
										playSound((byte) 8, false);
									}
									GameState.stepIndex++;
								} else {
									// With layer other than 1, stepIndex snaps back to a
									// multiple of 8 (21 becomes 16) and the camera is moved back
									// to it.
									GameState.stepHint = 18;
									GameState.stepIndex -= GameState.stepIndex % 8;
									if (GameState.stepIndex < 0) {
										GameState.stepIndex = 0;
									}
									GameState.isFinished = false;
									GameState.stageProgress = GameState.stepIndex;
								}
								// Reaching the end of stepTable ends this run: stage 13, 10 more
								// inputs, and the booster images are loaded.
								if (GameState.stepIndex + 40 >= GameState.stepTable.length - 1) {
									GameState.stage = 13;
									GameState.turnsLeft = 10;
									loadBoosterImages();
								}
							} else if (!GameState.isNomPhase && GameState.mode == 4) {
								GameState.stepIndex = (byte) (GameState.stepTable.length - 1);
								if (!GameState.isNomPhase) {
									GameState.stageProgress = getStateValue(4) - 20;
								}
								GameState.stage = 13;
								GameState.turnsLeft = 1;
							} else {
								GameState.stepIndex = 0;
							}
							// waterY is baseWaterY minus twice the current step. For example, baseWaterY 100
							// and step 15 give 70.
							GameState.waterY = GameState.baseWaterY - GameState.stepTable[GameState.stepIndex] * 2;
						} else {
							// In the other modes, reaching index 40 or the last index while
							// isFinished is set starts the intro scene, once, for playMode 1 and
							// 2.
							if (GameState.isFinished && (GameState.stepIndex == 40
									|| GameState.stepIndex == GameState.stepTable.length - 1)) {
								GameState.isFinished = false;
								switch (GameState.playMode) {
								case 1:
								case 2:
									if (GameState.introShown == 0) {
										GameState.introShown = 1;
										GameState.isEndDialogPending = true;
										GameState.pendingEndDialog = 0;
										handleRankingConfirm(GameState.pendingEndDialog);
									}
									break;
								default:
									break;
								}
							}
							if (GameState.stepIndex < GameState.stepTable.length - 1) {
								if (GameState.layer == 1) {
									GameState.stepHint = (byte) (10 + GameState.stepTable[GameState.stepIndex]);
									if (GameState.targetId >= 5) {
										playSound((byte) 8, false);
									}
								} else {
									GameState.stepHint = 18;
									GameState.stepIndex -= GameState.stepIndex % 8;
									if (GameState.stepIndex < 0) {
										GameState.stepIndex = 0;
									}
									if (GameState.stepIndex > 7) {
										GameState.isFinished = false;
									}
								}
							} else {
								// At the last index stepIndex wraps to 0. The increment below
								// makes it 1, so the wrap never lands on index 0.
								GameState.stepIndex = 0;
							}
							GameState.stepIndex++;
							GameState.waterY = GameState.baseWaterY - GameState.stepTable[GameState.stepIndex] * 2;
						}
					}
					// At the end of the steps, with the camera within 20 of the stage end, mode 4
					// switches to its isNomPhase phase. The step index is reset and the camera is set
					// to 40.
					if (GameState.playMode == 0 && GameState.mode == 4 && !GameState.isNomPhase
							&& GameState.stepIndex >= GameState.stepTable.length - 1
							&& GameState.stageProgress >= getStateValue(GameState.mode) - 20) {
						prepareStage();
						GameState.isNomPhase = true;
						GameState.rowCount = 0;
						GameState.stepIndex = 0;
						GameState.stageProgress = 40;
						GameState.stoneY = GameState.peakY;
						GameState.stoneRow = GameState.peakRow;
						GameState.pathPhase = 1;
						loadNomEventImages();
					}
					if (GameState.powerBarCountdown > 0) {
						GameState.powerBarCountdown--;
					}
					// In the mode that matches recordStage, bounceCount at lastEvent minus 2 starts a
					// 5-input powerBarCountdown countdown. stageProgress at lastEvent plus 1 sets subState 20
					// and reloads both sprite sets from the text_new and effect_new images.
					if (GameState.mode == GameState.recordStage) {
						if (GameState.bounceCount == GameState.lastEvent - 2) {
							GameState.powerBarCountdown = 5;
						} else if (GameState.stageProgress == GameState.lastEvent + 1) {
							GameState.subState = 20;
							carSprite = null;
							carSprite = new ImageSlots(2);
							for (int n = 0; n < carSprite.slotCount; n++) {
								carSprite.images[n] = loadImage(new StringBuffer().append("/play/text_new").append(n + 1)
										.append(".png").toString());
							}
							effectSprites = null;
							effectSprites = new ImageSlots(4);
							for (int n = 0; n < effectSprites.slotCount; n++) {
								effectSprites.images[n] = loadImage(new StringBuffer().append("/play/effect_new")
										.append(n + 1).append(".png").toString());
							}
						}
					}
					switch (GameState.mode) {
					case 3:
					case 4:
						if (GameState.playMode == 0 && GameState.mode == 4 && GameState.isNomPhase) {
							// In the isNomPhase phase, once rowCount passes progressLimits[15], the run
							// either continues through canContinue or goes to screen 6.
							if (GameState.rowCount > GameState.progressLimits[15]) {
								if (canContinue()) {
									GameState.tempP = 40;
									GameState.tempO = 0;
									updateScrollLayout();
									finishRound();
								} else {
									setPendingScreen((byte) 6);
								}
							}
							if (fishAnim.currentFrame == 0 && GameState.stoneRow == GameState.waterRow
									&& GameState.stage != 2) {
								startEvent((byte) 6);
							}
							addBonusPoints();
							return;
						}
						GameState.melodyIconIndex = (byte) randomRange(0, 2);
						return;
					// Mode 6 falls through only in playMode 0 with stageSelectIndex 3, and the check
					// below needs playMode other than 0. So randomizeCannon is reached only from
					// mode 7.
					case 6:
						if (GameState.playMode == 0) {
							if (GameState.stageSelectIndex != 3) {
								return;
							}
							break;
						}
						return;
					case 7:
						break;
					default:
						return;
					}
					if (GameState.playMode != 0 && GameState.stageSelectIndex != 2) {
						randomizeCannon();
					}
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		// The message window is shown once, on the first confirm after messageOpenStep reaches 10.
		if (!GameState.messageHandled && GameState.messageOpenStep >= 10) {
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				messageWindow.show(0, 0, 0);
				GameState.messageHandled = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The speech-bubble window of the event overlay: drawEventDialog paints it and handleDialogKey
	 * pages it, both from the GameState dialog fields, so showing it only sets those fields.
	 */
	final class MessageWindow {
		/**
		 * Opens the window on line line of event eventId's dialog, with the event at turn turn.
		 * Only modes 0 and 3 draw event dialogs, and an event already under way keeps its own
		 * dialog. Where no window opens, a story message waiting for it is done at once.
		 */
		void show(int eventId, int line, int turn) {
			if (GameState.mode != 0 && GameState.mode != 3 || GameState.dialogState != 0
					|| GameState.dialogLine > 0) {
				if (GameState.isMessage) {
					GameState.isMessageClosing = true;
				}
				return;
			}
			GameState.eventId = (byte) eventId;
			GameState.dialogLine = (byte) line;
			GameState.eventTurn = turn;
			GameState.hits[0] = 0;
			GameState.hits[1] = 0;
			GameState.completion = 0;
			GameState.eventAction = 0;
			GameState.actionFlag = 0;
			GameState.clockSegments = 3;
			// Turns left until the event's window opens; event 5 hides its overlay at 0.
			GameState.countdown = eventStart(GameState.eventId) - turn;
			beginEventPhase(1);
		}
	}

	/**
	 * Each field is loaded only while it is still null, so repeated calls reuse what is already
	 * loaded. It runs when mode 4 enters its isNomPhase phase.
	 */
	private void loadNomEventImages() {
		if (eventNomImage == null) {
			eventNomImage = loadImage("/play/event_nom.png");
		}
		if (badgeSprite2 == null) {
			badgeSprite2 = new ImageSlots(3);
			for (int n = 0; n < badgeSprite2.images.length; n++) {
				badgeSprite2.images[n] = loadImage(new StringBuffer().append("/play/event_nom_ani").append(n + 1)
						.append(".png").toString());
			}
		}
		if (endMarkerImage == null) {
			endMarkerImage = loadImage("/play/event_nom_icon.png");
		}
	}

	/**
	 * Clears whatever stage event is running, with its images, so mode 4's isNomPhase phase that the
	 * callers start next begins from plain stage 0.
	 */
	private void prepareStage() {
		releaseImages(GameState.currentEvent);
		GameState.currentEvent = 0;
		GameState.isEventRunning = false;
		GameState.eventCountdown = 0;
		GameState.turnsLeft = 0;
		GameState.stage = 0;
	}

	/**
	 * playMode 0 always uses level 2. The other play modes use level 2 up to stageProgress 140 and
	 * level 3 beyond it, so 141 gives 3.
	 */
	private void chooseEffect() {
		switch (GameState.playMode) {
		case 0:
			configureLevel(2);
			return;
		default:
			if (GameState.stageProgress <= 140) {
				configureLevel(2);
				return;
			}
			configureLevel(3);
			return;
		}
	}

	/**
	 * Draws a new cannon mark, flashRow, after each accepted input, from the same range updateTarget
	 * draws it from: peakRow + 1 to waterRow - 2, with the bounds kept in order and at least 0 and 1.
	 */
	private void randomizeCannon() {
		int low = GameState.peakRow + 1;
		int high = GameState.waterRow - 2;
		if (low < 0) {
			low = 0;
		}
		if (high <= 0) {
			high = 1;
		}
		if (low > high) {
			low = high;
		}
		GameState.flashRow = (byte) randomRange(low, high);
	}

	/**
	 * Moves the run forward by one accepted input. bounceCount always goes up by 1. stageProgress goes up by
	 * 1, or by bounceDistance when useStep is set. Early returns hold the position for a wrong answer or a
	 * held state.
	 */
	private void updateGameTick(int distance) {
		int useStep = 0;
		if (GameState.power <= 0) {
			return;
		}
		switch (GameState.playMode) {
		case 0:
			// A loading input on layer 1 adds 1 to points and sets the error and saving flags.
			// isBadgeShown is cleared after every input.
			if (GameState.isBadgeShown && GameState.layer == 1) {
				GameState.points++;
				GameState.isBadgePointShown = true;
				GameState.isBadgeTaken = true;
			} else {
				GameState.isBadgePointShown = false;
			}
			GameState.isBadgeShown = false;
			break;
		default:
			break;
		}
		switch (GameState.stage) {
		case 8:
		case 16:
			// In stages 8 and 16, the answer matches when targetNumber equals answerKey minus 109
			// (112 expects 3). A miss plays sound 9, adds to tempP and returns without moving
			// forward.
			if (GameState.targetNumber != GameState.answerKey - 109) {
				GameState.isWrongAnswer = true;
				playSound((byte) 9, false);
				GameState.answerStreak = 0;
				GameState.tempP++;
				GameState.targetId = -1;
				return;
			}
			GameState.isWrongAnswer = false;
			if (GameState.targetId < 5) {
				playSound((byte) 8, false);
			}
			if (GameState.stage == 8) {
				GameState.answerStreak++;
			}
			break;
		default:
			break;
		}
		if (GameState.playMode == 0) {
			switch (GameState.mode) {
			case 1:
			case 7:
				// With 2 lives in modes 1 and 7, stages 3 and 4 and inputs scored as 20 do not
				// move forward.
				if (GameState.lives == 2 && (GameState.stage == 3 || GameState.stage == 4 || distance == 20)) {
					return;
				}
				break;
			case 5:
				// While stageProgress is from 50 to 79 in mode 5, moving forward uses up roundStepsLeft.
				// Without any left the input is held. Using the last one resets lives, turnsLeft and
				// stage to 0.
				if (GameState.stageProgress >= 50 && GameState.stageProgress < 80) {
					if (GameState.roundStepsLeft > 0) {
						if (GameState.roundStepsLeft - 1 == 0) {
							GameState.lives = 0;
							GameState.turnsLeft = 0;
							GameState.stage = 0;
						}
						break;
					}
					return;
				}
				break;
			default:
				break;
			}
		}
		switch (GameState.playMode) {
		case 0:
			if (GameState.mode == 4 && GameState.isNomPhase) {
				useStep = 1;
			} else {
				useStep = 0;
			}
			if (GameState.roundStepsLeft > 0) {
				GameState.roundStepsLeft--;
			}
			break;
		case 1:
		case 3:
			useStep = 0;
			break;
		case 2:
			useStep = 1;
			break;
		default:
			break;
		}
		GameState.bounceCount++;
		if (useStep == 0) {
			GameState.stageProgress++;
		} else {
			addDamage(GameState.mode, distance);
			GameState.stageProgress += GameState.bounceDistance;
		}
		// The goalReached flag makes the goal scene fire once: playMode 1 at bounceCount 300, and
		// playMode 2 at totalDistance 40000.
		if (GameState.goalReached == 0) {
			int reached = 0;
			switch (GameState.playMode) {
			case 1:
				if (GameState.bounceCount >= 300) {
					reached = 1;
					GameState.pendingEndDialog = 6;
				}
				break;
			case 2:
				if (GameState.totalDistance >= 40000) {
					reached = 1;
					GameState.pendingEndDialog = 7;
				}
				break;
			default:
				break;
			}
			if (reached == 1) {
				GameState.goalReached = 1;
				GameState.isEndDialogPending = true;
				handleRankingConfirm(GameState.pendingEndDialog);
			}
		}
	}

/*
 * Drives a canvas game screen whose handlers all read and write the static fields of GameState, so
 * each one's effect depends on what the others left behind. A result screen runs on two counters:
 * updateCountdown moves resultIntroStep up to 20 and back down to 0, then steps resultStep up to 10, and
 * drawResultPanel uses both to slide the panel, blink new records and sweep an animation across
 * them. initState must run before the result screen is drawn or ticked, because it allocates the
 * flag and counter arrays that updateBestRecords and drawResultPanel index. Other methods handle
 * an intro, a developer event, an end-of-level dialog and per-stage cleanup.
 */


    private ImageSlots markerSprite;
    private Image menuFrameImage;
    private Image[] menuItemImages;
    private Image panelFrameImage;
    private Image softKeyLeftImage;
    private Image softKeyRightImage;
    private Image helpImage;
    private Image helpFrameImage;
    private Image boardImage;
    private Image[] smallDigitImages;
    private Image scoreFrameImage;
    private Image timeFrameImage;
    private Image levelFrameImage;
    private Image labImage;
    private Image libraryImage;
    private Image awardImage;
    private Image encyclopediaImage;
    private Image[] labImages;
    private Image[] libraryImages;
    private Image[] titleImages;
    private Image[] awardImages;
    private Image stageSelectImage;
    private Image rankingImage;

    // ---- Result screen ----
    private Image newRecordText;
    private Image gameOverText;
    /**
     * Images from here through fishAnim, plus GameState.recordFlags and GameState.counters, are released
     * together by clearCaches.
     */
    private Image[] pointTexts;
    private Image[] bonusImages;
    private Image[] calcTexts;
    private ImageSlots fishAnim;

    // ---- Prologue ----
    private Image stoneBackImage;
    private Image nameBox;
    private Image[] prologueTextImages;
    private Image[] prologueEffectImages;

    // ---- Developer event ----
    private Image stoneSmallImage;
    private Image stone1SmallImage;
    private Image stone2SmallImage;
    private Image stone4SmallImage;
    private Image developerEventImage;

    // ---- Loop state ----
    int nextScreen;
    /**
     * Two rows of ten cached strings, static so they are shared by every instance of this screen.
     */
    private static String[][] textCache = new String[2][10];
    /**
     * Starts at 1.
     */
    int soundVolume = 1;

    // In stage 14 only the keys belonging to the current column are accepted.
    private static boolean isKeyAccepted(int keyCode)
    {
        // Starts false, so a activeColumn outside 0 to 2 leaves it false and the key is refused.
        boolean matched = false;
        switch (GameState.stage)
        {
            case 14:
                switch (GameState.activeColumn)
                {
                    case 0:
                        switch (keyCode)
                        {
                            case -3:
                            case 102:
                            case 114:
                            case 118:
                                matched = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (keyCode)
                        {
                            case -5:
                            case 98:
                            case 103:
                            case 116:
                                matched = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (keyCode)
                        {
                            case -4:
                            case 104:
                            case 110:
                            case 121:
                                matched = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if (!matched)
                {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends the current stage. saveStage and releaseImages get the stage and currentEvent before they
     * are reset at the bottom, so this order must be kept.
     */
    private void finishStage()
    {
        saveStage(GameState.stage);
        releaseImages(GameState.currentEvent);
        // Per-stage post-finish state changes.
        switch (GameState.stage)
        {
            case 7:
                GameState.menuPage = 0;
                break;

            case 8:
                // A selection of -1 means no lab entry is chosen.
                GameState.labSelection = -1;
                // On playMode 1 or 2, an extraModeUnlocked of 0 becomes 1 and opens the end
                // dialog with levelIndex 1.
                if (GameState.playMode == 1 || GameState.playMode == 2)
                {
                    if (GameState.extraModeUnlocked == 0)
                    {
                        GameState.extraModeUnlocked = 1;
                        setLevelIndex((byte) 1);
                    }
                }
                break;

            case 9:
            case 10:
            case 11:
                // A non-negative pathLevelToRestore is committed into pathLevel; in every case it is then
                // set back to -1, so a second finish commits nothing.
                if (GameState.pathLevelToRestore >= 0)
                {
                    GameState.pathLevel = GameState.pathLevelToRestore;
                }
                GameState.pathLevelToRestore = -1;
                break;

            case 12:
                GameState.waterY = GameState.baseWaterY;
                break;

            case 14:
                // Sets both grid fields back to 1, which is the middle key column in
                // isKeyAccepted.
                GameState.previousColumn = 1;
                GameState.activeColumn = 1;
                break;
        }

        // Zeroing stage also turns off the stage-14 key filter in isKeyAccepted.
        GameState.currentEvent   = 0;
        GameState.stage  = 0;
        GameState.turnsLeft = 0;
        dirty = false;
    }

    /**
     * Any of the three listed keys stops the sound, but the animation is only cut short when it is
     * running, has a positive eventCountdown and a positive boosterLevel.
     */
    private void handleAnimSkipKey(int keyCode)
    {

        switch (keyCode)
        {
            case -7:
            case -5:
            case 103:
                stopSound();
                if ((GameState.isEventRunning)
                        && (GameState.eventCountdown > 0) && (GameState.boosterLevel > 0))
                {
                    GameState.isEventRunning = false;
                    GameState.eventCountdown = 0;
                    GameState.turnsLeft = 0;
                    GameState.currentEvent = 0;
                    GameState.isAnimationFrozen = false;
                    GameState.isBounceRising = true;
                    GameState.bounceOffset = 0;
                    // A boosterLevel of 18 or more only sets turnsLeft 5 and leaves music on; a lower id
                    // turns music off, runs action 20, moves to layer 4 and clears the target and
                    // the last choice to -1.
                    if (18 <= GameState.boosterLevel)
                    {
                        GameState.turnsLeft = 5;
                    }
                    else
                    {
                        GameState.turnsLeft = 0;
                        GameState.isBounceRising = false;
                        handleAction(20);
                        GameState.layer = 4;
                        GameState.targetId = -1;
                        GameState.lastChoice = -1;
                    }
                }
                break;
        }
    }

    /**
     * Sets up a result screen. The flag and counter arrays are created only when missing, so
     * values survive repeated calls until clearCaches drops them.
     */
    private void initState()
    {
        if (GameState.recordFlags == null)
        {
            GameState.recordFlags = new boolean[2];
        }
        if (GameState.counters == null)
        {
            GameState.counters = new int[6];
        }
        GameState.isNewRecord = false;
        // Must come after the arrays are created, because a new record writes into
        // GameState.recordFlags.
        updateBestRecords();
        // Resets the two result counters so updateCountdown starts the slide-in from zero.
        GameState.resultIntroStep = 0;
        GameState.isResultIntroReturning = false;
        GameState.resultStep = 0;
    }


    private void clearCaches()
    {
        chainImages = null;
        resultBacks = null;
        bubbleImages = null;
        newRecordText = null;
        gameOverText = null;
        markerImages = null;
        pointTexts = null;
        bonusImages = null;
        calcTexts = null;
        fishSlots = null;
        // Nulling these makes the next initState allocate fresh arrays, which clears any record
        // flags left from the last game.
        GameState.recordFlags = null;
        GameState.counters = null;
    }

    /**
     * Draws the result screen from resultIntroStep and resultStep. While resultIntroStep is at most 10 the panel
     * content slides; resultStep then drives the blink and sweep of any new record.
     */
    private void drawResultPanel(Graphics g)
    {
        int numberStyle = 0;
        int bestValue = 0;
        int bestExtra = 0;
        int monthValue = 0;
        int monthExtra = 0;
        int currentValue = 0;
        int currentExtra = 0;
        int level;
        // level is resultIntroStep capped at 10; for example resultIntroStep 4 gives level 4, and resultIntroStep 15 gives
        // 10.
        if (GameState.resultIntroStep <= 10)
        {
            level = GameState.resultIntroStep;
        }
        else
        {
            level = 10;
        }
        int top = 51 + -1 * (level * 11);
        // Centres a 120-pixel-wide block, because the shift binds looser than the subtraction: a
        // 176-pixel screen gives (176 - 120) >> 1 = 28.
        int left = 0 + (screenWidth() - 120 >> 1);
        int y = top + (screenHeight() - 146);
        // Fills the sky colour down to just below where the background strips start, so no gap
        // shows above them.
        fillRectColor(g, 0, 0, screenWidth(), 51 + y, 0x6ed8ff);
        for (int row = 0; row < resultBacks.length; row++)
        {
            // Tiles each strip across the screen; the loop runs one column past width /
            // imageWidth, so a final partial tile still covers the right edge.
            for (int col = 0; col <= screenWidth() / imageWidth(resultBacks[row]); col++)
            {
                drawImage(g, resultBacks[row], imageWidth(resultBacks[row]) * col, y);
            }
            y += imageHeight(resultBacks[row]);
        }
        // The chain animation shows throughout the rising phase, and in the falling phase only at
        // resultIntroStep 10, the moment the content starts to slide.
        if (!GameState.isResultIntroReturning || GameState.isResultIntroReturning && GameState.resultIntroStep >= 10)
        {
            level = 0;
            if (GameState.resultIntroStep > 10)
            {
                level = GameState.resultIntroStep - 10;
            }
            if (GameState.resultIntroStep > 20 || GameState.isResultIntroReturning)
            {
                level = 10;
            }
            int animY = 10 + level * 10 + (screenHeight() - 142);
            drawAnim(g, stoneFaceSlots, -5 + centerXForAnim(stoneFaceSlots), animY);
        }
        // Panel content shows only in the falling phase once resultIntroStep is 10 or less. level here is
        // 10 at resultIntroStep 10 and otherwise equals resultIntroStep, so baseY starts 100 pixels low and rises
        // to 10 + (h - 180) / 2 at resultIntroStep 0.
        if (GameState.isResultIntroReturning && GameState.resultIntroStep <= 10)
        {
            int baseY = 10 + level * 10 + (screenHeight() - 180 >> 1);
            // isNewRecord is set only by updateBestRecords on a new record, so it picks the
            // new-record heading over the game-over heading.
            if (GameState.isNewRecord)
            {
                drawImage(g, newRecordImage, centerXForImage(newRecordImage), baseY - 8);
            }
            else
            {
                drawImage(g, gameOverImage, centerXForImage(gameOverImage), baseY - 8);
            }
            baseY -= 10;
            switch (GameState.playMode)
            {
                case 0:
                    // While a record flag is set, the label hides at resultStep 2 and 3 (4 and 5 in
                    // the other modes) and the numbers hide from resultStep 8 on, so the old value
                    // blinks and then vanishes.
                    if (!GameState.recordFlags[0] || GameState.resultStep < 2 || GameState.resultStep > 3)
                    {
                        drawImageAligned(g, bonusImages[0], halfScreenWidth() - 5, baseY + 42 - 10, 1);
                        drawImageAligned(g, markerImages[0], halfScreenWidth() - 3, baseY + 42 - 10, 0);
                    }
                    if (!GameState.recordFlags[0] || GameState.resultStep < 8)
                    {
                        drawNumber(g, halfScreenWidth(), baseY + 59 - 10, GameState.bestStage + 1, 8, 17);
                        drawNumber(g, halfScreenWidth(), baseY + 75 - 10, GameState.bestPoints, 10, 17);
                    }
                    if (GameState.recordFlags[0] && GameState.resultStep <= 10)
                    {
                        // Sweeps the animation across at screenWidth / 10 * resultStep; on a 176-pixel
                        // screen each step moves it 17 pixels, reaching 170 at resultStep 10.
                        drawAnimAligned(g, fishSlots, screenWidth() / 10 * GameState.resultStep, 3 + baseY + 59 - 10, 4);
                    }
                    drawImageAligned(g, bonusImages[1], halfScreenWidth(), baseY + 100 - 10, 2);
                    drawNumber(g, halfScreenWidth(), baseY + 117 - 10, GameState.mode + 1, 9, 17);
                    drawNumber(g, halfScreenWidth(), baseY + 133 - 10, GameState.points, 11, 17);
                    break;
                case 1:
                case 2:
                    // Chooses which stored fields fill the best, monthly and current rows. The
                    // second values are read only when stageSelectIndex is not 1, and playMode 2 has
                    // none of them, so its block moves down 15 pixels.
                    switch (GameState.playMode)
                    {
                        case 1:
                            // numberStyle selects the number style of the best row; the monthly
                            // and current rows use numberStyle + 1.
                            numberStyle = 4;
                            bestValue = GameState.bestBounceCount;
                            if (GameState.stageSelectIndex != 1)
                            {
                                bestExtra = GameState.defense;
                            }
                            monthValue = GameState.monthBestBounceCount;
                            if (GameState.stageSelectIndex != 1)
                            {
                                monthExtra = GameState.luck;
                            }
                            currentValue = GameState.bounceCount;
                            if (GameState.stageSelectIndex != 1)
                            {
                                currentExtra = GameState.velocityX;
                            }
                            break;
                        case 2:
                            numberStyle = 6;
                            bestValue = GameState.bestTotalDistance;
                            monthValue = GameState.monthBestTotalDistance;
                            currentValue = GameState.totalDistance;
                            if (GameState.stageSelectIndex != 1)
                            {
                                currentExtra = GameState.velocityX;
                            }
                            baseY += 15;
                            break;
                        default:
                            break;
                    }
                    if (!GameState.recordFlags[0] || GameState.resultStep < 4 || GameState.resultStep > 5)
                    {
                        drawImageAligned(g, bonusImages[0], left + 8, baseY + 30, 1);
                        drawImageAligned(g, markerImages[0], left + 11, baseY + 30, 0);
                        if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                        {
                            drawImage(g, markerImages[1], left + 10, baseY + 43);
                        }
                    }
                    if (!GameState.recordFlags[0] || GameState.resultStep < 8)
                    {
                        drawNumber(g, left + 125, baseY + 31, bestValue, numberStyle, 24);
                        if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                        {
                            drawNumber(g, left + 125, baseY + 45, bestExtra, 4, 24);
                        }
                    }
                    if (GameState.recordFlags[0] && GameState.resultStep <= 10)
                    {
                        drawAnimAligned(g, fishSlots, screenWidth() / 10 * GameState.resultStep, 3 + baseY + 45, 4);
                    }
                    if (!GameState.recordFlags[1] || GameState.resultStep < 4 || GameState.resultStep > 5)
                    {
                        drawImageAligned(g, markerImages[2], left - 14, baseY + 63, 0);
                        if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                        {
                            drawImage(g, markerImages[3], left + 10, baseY + 78);
                        }
                    }
                    if (!GameState.recordFlags[1] || GameState.resultStep < 8)
                    {
                        drawNumber(g, left + 125, baseY + 65, monthValue, numberStyle + 1, 24);
                        if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                        {
                            drawNumber(g, left + 125, baseY + 79, monthExtra, 5, 24);
                        }
                    }
                    if (GameState.recordFlags[1] && GameState.resultStep <= 10)
                    {
                        // Draws one fixed frame, taken from fishAnim at its heldTicks, rather than
                        // running the animation for the monthly row.
                        drawImageAligned(g,
                            fishSlots.images[fishSlots.heldTicks],
                            screenWidth() / 10 * GameState.resultStep, 3 + baseY + 79, 4);
                    }
                    drawImageAligned(g, bonusImages[1], left - 7 + 14, baseY + 99, 0);
                    if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                    {
                        drawImage(g, markerImages[3], left + 10, baseY + 113);
                    }
                    drawNumber(g, left + 125, baseY + 100, currentValue, numberStyle + 1, 24);
                    if (GameState.stageSelectIndex != 1 && GameState.playMode != 2)
                    {
                        drawNumber(g, left + 125, baseY + 114, currentExtra, 5, 24);
                    }
                    break;
                case 3:
                    if (!GameState.recordFlags[0] || GameState.resultStep < 4 || GameState.resultStep > 5)
                    {
                        drawImageAligned(g, bonusImages[0], left + 34, baseY + 50, 1);
                        drawImageAligned(g, calcTexts[0], left + 36, baseY + 50, 0);
                    }
                    if (!GameState.recordFlags[0] || GameState.resultStep < 8)
                    {
                        drawNumber(g, left + 90, baseY + 50, GameState.bestProgress, 14, 20);
                    }
                    if (GameState.recordFlags[0] && GameState.resultStep <= 10)
                    {
                        drawAnimAligned(g, fishSlots, screenWidth() / 10 * GameState.resultStep, 3 + baseY + 51, 4);
                    }
                    drawImageAligned(g, bonusImages[1], left + 34, baseY + 91, 1);
                    drawImageAligned(g, calcTexts[1], left + 36, baseY + 91, 0);
                    drawNumber(g, left + 90, baseY + 91, GameState.stageProgress, 15, 20);
                    break;
                default:
                    break;
            }
            // The key prompts appear under the same condition that lets handleResultKey act:
            // resultIntroStep back at 0 and resultStep at 10.
            if (GameState.resultIntroStep == 0 && GameState.resultStep >= 10)
            {
                font.setColor(0xff, 0xff, 0xff);
                drawString(getText(210), 3, screenHeight() - 10, 314);
                drawRightAlignedText(getText(211), screenWidth() - 3, screenHeight() - 10, 314);
            }
        }
        if (GameState.resultIntroStep >= 12 && GameState.resultIntroStep <= 16 && !GameState.isResultIntroReturning)
        {
            // Rises 5 pixels per step, so at resultIntroStep 14 each circle sits 10 pixels above its
            // start; it only shows while rising, for resultIntroStep 12 to 16.
            int rise = (GameState.resultIntroStep - 12) * 5;
            drawImage(g, bubbleImages[1], halfScreenWidth() - 20, 35 - rise);
            drawImage(g, bubbleImages[1], halfScreenWidth() - 23, 25 - rise);
            drawImage(g, bubbleImages[0], halfScreenWidth() + 30, 25 - rise);
            drawImage(g, bubbleImages[0], halfScreenWidth() + 35, 40 - rise);
            drawImage(g, bubbleImages[1], halfScreenWidth() + 20, 32 - rise);
            drawImage(g, bubbleImages[1], halfScreenWidth() + 23, 45 - rise);
        }
    }


    /**
     * Steps the result timeline once per call: resultIntroStep rises to 20, isResultIntroReturning is set, resultIntroStep falls
     * to 0, then resultStep counts to 10. The sounds play at resultIntroStep 2 going up and at 10 coming down.
     */
    private void updateCountdown()
    {
        if (!GameState.isResultIntroReturning)
        {
            if (GameState.resultIntroStep < 20)
            {
                GameState.resultIntroStep++;
                if (GameState.resultIntroStep == 2)
                {
                    playSound((byte) 6, false);
                }
            }
            else
            {
                // Switches to the falling phase on the call after resultIntroStep reaches 20, so 20 is
                // held for one tick.
                GameState.isResultIntroReturning = true;
            }
        }
        else if (GameState.resultIntroStep > 0)
        {
            GameState.resultIntroStep--;
            if (GameState.resultIntroStep == 10)
            {
                // Sound 5 marks a new record and sound 4 marks a game over, matching the heading
                // drawn by drawResultPanel.
                if (GameState.isNewRecord)
                {
                    playSound((byte) 5, false);
                }
                else
                {
                    playSound((byte) 4, false);
                }
            }
        }
        if (GameState.isResultIntroReturning && GameState.resultIntroStep == 0)
        {
            // Once resultStep has reached 10 the flags are cleared on each later tick, which stops the
            // record blink.
            if (GameState.resultStep >= 10)
            {
                boolean[] recordFlags = GameState.recordFlags;
                for (int idx = 0; idx < recordFlags.length; idx++)
                {
                    recordFlags[idx] = false;
                }
            }
            if (GameState.resultStep < 10)
            {
                GameState.resultStep++;
                // On reaching 10, the records are compared once more and then written through the
                // midlet; with the records already raised by initState, this call mostly just
                // persists them.
                if (GameState.resultStep == 10)
                {
                    updateBestRecords();
                    midlet.saveRecords();
                }
            }
        }
    }


    /**
     * Raises the stored best values from this game's values for the current playMode. A new
     * record sets isNewRecord and flag 0 (all-time row) or flag 1 (monthly row), but only when
     * enteredScreen is 6.
     */
    private void updateBestRecords()
    {
        switch (GameState.playMode)
        {
            case 0:
                // The second value (bestPoints against points) is kept only when mode ties or beats
                // the stored best; for example with a best of 3 and mode 5, bestStage becomes 5 and
                // bestPoints then takes points if it is larger.
                if (GameState.bestStage < GameState.mode)
                {
                    GameState.bestStage = GameState.mode;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                    }
                }
                if (GameState.bestStage <= GameState.mode && GameState.bestPoints < GameState.points)
                {
                    GameState.bestPoints = GameState.points;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                        return;
                    }
                }
                break;

            case 1:
                if (GameState.bestBounceCount < GameState.bounceCount)
                {
                    GameState.bestBounceCount = GameState.bounceCount;
                    GameState.bestBounceStage = GameState.mode;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                    }
                }
                if (GameState.defense < GameState.velocityX && GameState.stageSelectIndex != 1)
                {
                    GameState.defense = GameState.velocityX;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                    }
                }
                // Monthly records restart when the month changes.
                if (GameState.monthBestBounceCount < GameState.bounceCount && GameState.bounceRecordMonth == currentMonth() || GameState.bounceRecordMonth != currentMonth())
                {
                    GameState.monthBestBounceCount = GameState.bounceCount;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[1] = true;
                    }
                }
                // The monthly second value follows the same rule but is never written when
                // stageSelectIndex is 1.
                if (GameState.luck < GameState.velocityX && GameState.stageSelectIndex != 1 && GameState.bounceRecordMonth == currentMonth() || GameState.stageSelectIndex != 1 && GameState.bounceRecordMonth != currentMonth())
                {
                    GameState.luck = GameState.velocityX;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[1] = true;
                    }
                }
                // Saves the month after the checks, so the next game in the same month compares
                // normally.
                GameState.bounceRecordMonth = (byte) currentMonth();
                return;

            case 2:
                if (GameState.bestTotalDistance < GameState.totalDistance)
                {
                    GameState.bestTotalDistance = GameState.totalDistance;
                    GameState.bestDistanceStage = GameState.mode;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                    }
                }
                // The same monthly reset as playMode 1, using rank as the stored month and monthBestTotalDistance
                // as the monthly best.
                if (GameState.monthBestTotalDistance < GameState.totalDistance && GameState.rank == currentMonth() || GameState.rank != currentMonth())
                {
                    GameState.monthBestTotalDistance = GameState.totalDistance;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[1] = true;
                    }
                }
                GameState.rank = (byte) currentMonth();
                return;

            case 3:
                if (GameState.bestProgress < GameState.stageProgress)
                {
                    GameState.bestProgress = GameState.stageProgress;
                    if (GameState.enteredScreen == 6)
                    {
                        GameState.isNewRecord = true;
                        GameState.recordFlags[0] = true;
                    }
                }
                break;

            default:
                break;
        }
    }

    // ================================================================

    private void handleResultKey(int keyCode)
    {

        if (GameState.resultStep < 10)
        {
            return;
        }
        switch (keyCode)
        {
            case -7:
                font.setColor(0, 0, 0);
                loadMode = 0;
                setPendingScreen((byte) 9);
                break;

            case -6:
                stopSound();
                font.setColor(0, 0, 0);
                // playMode 3 returns straight to the menu. Every other playMode clears stage,
                // lives, sound and event progress and copies these zeroed values into the saved
                // fields before moving to pending screen 9 with loadMode 1.
                switch (GameState.playMode)
                {
                    case 3:
                        returnToMenu();
                        return;

                    default:
                        releaseImages((byte) 11);
                        GameState.turnsLeft = 0;
                        GameState.isEventRunning = false;
                        GameState.currentEvent = 0;
                        GameState.stage = 0;
                        GameState.lives = 0;
                        // Runs after stage and lives are zeroed, so the saved copies are always 0
                        // here.
                        saveStage(GameState.stage);
                        GameState.eventStep = 0;
                        GameState.showTutorial = 0;

                        loadMode = 1;
                        setPendingScreen((byte) 9);
                        return;
                }

            case -5:
            case 103:
                // isEndDialogPending is consumed once: the first press opens the end dialog for pendingEndDialog,
                // and later presses do nothing.
                if (GameState.isEndDialogPending)
                {
                    GameState.isEndDialogPending = false;
                    setLevelIndex(GameState.pendingEndDialog);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Leaves the result screen for the menu: loading with loadMode 0 ends on screen 4.
     */
    private void returnToMenu()
    {
        loadMode = 0;
        setPendingScreen((byte) 9);
    }


    // ================================================================
    private void resetGameData()
    {
        GameState.stageSelectIndex   = 0;
        GameState.introPage     = 0;
        GameState.introBobOffset       = 0;
        GameState.introPoseTick       = 0;
        GameState.savedNextStage        = 0;
        GameState.savedPoints       = 0;
        GameState.savedContinuesUsed   = 0;
        GameState.spirit       = 0;
        GameState.showTutorial         = 1;
        playSound((byte) 1, true);
    }


    // ================================================================
    private void releaseCommonImages()
    {
        stone1Image = null;
        stone2Image = null;
        prologueImage2 = null;
        stoneBackImage = null;
        nameBox = null;
        prologueImage1 = null;
        prologueFrames = null;
    }


    // ================================================================

    private void drawIntroCounter(Graphics g)
    {
        int baseX = 0;

        if (GameState.introPage > 2)
        {
            return;
        }
        drawMenuBackground(g);
        // Sits a quarter of displayWidth right of 65; for example displayWidth 176 gives baseX
        // 109.
        baseX = 65 + (GameState.displayWidth >> 2);
        switch (GameState.introPage)
        {
            case 0:
                drawImageAligned(g, stoneBackImage, baseX + 8, 100, 5);
                drawImageAligned(g, stone1Image, baseX, 95, 5);
                drawImageAligned(g, stoneBackImage, baseX + 35 + 12, 100, 5);
                drawImageAligned(g, stone2Image, baseX + 35, 95, 5);
                // introPoseTick cycles 0 to 6, so the first pose shows for introPoseTick 0 to 2 and the second for 3
                // to 6; introBobOffset adds a 0 to 3 pixel bob.
                if (GameState.introPoseTick < 3)
                {
                    drawImageAligned(g, prologueImage1, baseX + 8, 90 + GameState.introBobOffset - 15, 5);
                    drawImageAligned(g, prologueFrames[0], baseX + 8, 83 + GameState.introBobOffset - 15, 5);
                } else
                {
                    drawImageAligned(g, nameBox, baseX + 5 + 12, (89 + (GameState.introBobOffset - 3)) - 15, 5);
                    drawImageAligned(g, prologueFrames[1], baseX + 16, (81 + (GameState.introBobOffset - 3)) - 15, 5);
                }
                break;

            case 1:
            case 2:
                drawImageAligned(g, stoneBackImage, baseX + 8, 100, 5);
                drawImageAligned(g, prologueImage2, baseX, 95, 5);
                drawImageAligned(g, prologueImage1, baseX + 8, 90 + GameState.introBobOffset - 15, 5);
                drawImageAligned(g, prologueFrames[2], baseX + 8, 83 + GameState.introBobOffset - 15, 5);
                break;
        }
        font.setColor(0, 0, 0);
        // Page text uses strings 12, 13 and 14 for introPage 0, 1 and 2.
        drawString(getText(12 + GameState.introPage), 5, halfScreenHeight() + 20, 314);
        drawString(getText(79), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
    }

    // ================================================================

    private void advanceIntroFrames()
    {
        advanceBlink();
        if (GameState.introBobOffset < 3)
        {
            GameState.introBobOffset++;
            return;
        }
        GameState.introBobOffset = 0;
        if (GameState.introPoseTick < 6)
        {
            GameState.introPoseTick++;
            return;
        }
        GameState.introPoseTick = 0;
    }


    // ================================================================

    private void handleIntroKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -5:
            case 103:
                // Confirm keys turn the page until the last one and then leave; key -6 leaves at
                // once from any page. Both exits set loadMode 1 and pending screen 9.
                if (GameState.introPage < 2)
                {
                    GameState.introPage++;
                    return;
                }
                loadMode = 1;
                setPendingScreen((byte) 9);
                return;

            case -6:
                loadMode = 1;
                setPendingScreen((byte) 9);
                break;
        }
    }


    // ================================================================

    private void initDeveloperEvent()
    {
        // Loads the images before the step and frame counters are reset, so the first draw finds
        // them in place.
        loadDeveloperEventImages();
        GameState.eventStep = 0;
        GameState.eventFrame = 0;
        GameState.eventCounter = 0;
        playSound((byte) 1, true);
    }

    private void loadDeveloperEventImages()
    {
        stone1SmallImage = loadImage("/play/stone1_25.png");
        stone2SmallImage = loadImage("/play/stone2_25.png");
        stone4SmallImage = loadImage("/play/stone4_25.png");
        developerEventImage = loadImage("/play/event_developer.png");
    }

    private void releaseEventImages()
    {
        // Clears the shared images as well as the four event images.
        releaseCommonImages();
        stone1SmallImage = null;
        stone2SmallImage = null;
        stone4SmallImage = null;
        developerEventImage = null;
    }

    private void drawDeveloperScene(Graphics g)
    {
        drawMenuBackground(g);
        // While the effect is active during steps up to 15, only the HUD is drawn.
        if (GameState.effectActive && GameState.eventStep <= 15)
        {
            return;
        }
        if (GameState.eventStep <= 15)
        {
            drawImageAligned(g, stone1SmallImage, halfScreenWidth() - 30, halfScreenHeight() + 15, 5);
            drawImageAligned(g, stone2SmallImage, halfScreenWidth() + 20, halfScreenHeight() + 15, 5);
            // The third stone joins from step 9 on, which is the step reached after the effect
            // that step 8 triggers.
            if (GameState.eventStep >= 9)
            {
                drawImageAligned(g, stone4SmallImage, halfScreenWidth() - 7, halfScreenHeight(), 5);
            }
        }
        font.setColor(0, 0, 0);
        drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
        drawDialogText(halfScreenWidth(), halfScreenHeight() + 20, 120);
        // The developer image appears once eventCounter reaches 90; eventCounter is reset in
        // initDeveloperEvent.
        if (GameState.eventCounter >= 90)
        {
            drawImage(g, developerEventImage, halfScreenWidth() + 20, halfScreenHeight() - 30);
        }
    }

    private void updateDeveloperEvent()
    {
        updateFrameTimer();
        advanceBlink();
    }

    /**
     * eventCounter counts the ticks since initDeveloperEvent, and a running effect counts
     * effectTimer down to 0 while effectFrame steps on.
     */
    private void updateFrameTimer()
    {
        GameState.eventCounter++;
        if (GameState.effectActive)
        {
            GameState.effectFrame++;
            GameState.effectTimer--;
            if (GameState.effectTimer <= 0)
            {
                GameState.effectActive = false;
            }
        }
    }

    private void handleDeveloperKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -5:
                // From step 24 on, a confirm leaves for pending screen 4 instead of stepping;
                // below that, each press adds one to eventStep.
                if (GameState.eventStep >= 24)
                {
                    font.setColor(0, 0, 0);
                    setPendingScreen((byte) 4);
                    return;
                }
                // Steps 8 and 15 trigger the effect.
                switch (GameState.eventStep)
                {
                    case 8:
                    case 15:
                        // The effect timer starts at 10 before the step changes, so it runs over
                        // steps 9 and 16.
                        GameState.effectTimer = 10;
                        GameState.effectActive = true;
                        GameState.effectFrame = 0;
                        break;
                    default:
                        break;
                }
                GameState.eventStep++;
                break;
            default:
                break;
        }
    }

    private int currentMonth()
    {
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12 to match the stored months.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Draws the end dialog for levelIndex: a 110 × 80 panel in the centre with text chosen from
     * the index.
     */
    private void drawEndDialog(Graphics g)
    {
        drawPanel(g, halfScreenWidth() - 110 / 2, halfScreenHeight() - 80 / 2, 110, 80);
        font.setColor(0, 0, 0);

        // Indices 0, 6 and 7 use a title from 284 upward plus string 70; 0 maps to 284, 6 to 285
        // and 7 to 286. Any other index uses string 70 + levelIndex, so index 1 shows 71.
        if ((levelIndex == 0) || (levelIndex == 6) || (levelIndex == 7))
        {
            if (levelIndex == 0)
            {
                drawCenteredText(getText(284 + levelIndex),
                    halfScreenWidth(), halfScreenHeight() - 30, 32 | 0x40);
                drawCenteredText(getText(70), halfScreenWidth(),
                    halfScreenHeight() - 5, 32 | 0x40);
            }
            else
            {
                drawCenteredText(getText(284 + (levelIndex - 5)),
                    halfScreenWidth(), halfScreenHeight() - 30, 32 | 0x40);
                drawCenteredText(getText(70), halfScreenWidth(),
                    halfScreenHeight() - 5, 32 | 0x40);
            }
        }
        else
        {
            drawCenteredText(getText(70 + levelIndex),
                halfScreenWidth(), halfScreenHeight() - 25, 32 | 0x40);
        }
        drawImageAligned(g, arrowImage,
            screenWidth() - 2, screenHeight() - imageHeight(arrowImage) - 1,
            1);
    }

    /**
     * Closes the dialog opened by setLevelIndex by clearing the same two flags.
     */
    private static void handleClearKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -5:
            case 103:
                GameState.isEndDialog = false;
                GameState.isAnimationFrozen = false;
                break;
            default:
                break;
        }
    }

    /**
     * Opens the end dialog; the flags must be set together with levelIndex, because drawEndDialog
     * reads only levelIndex.
     */
    private void setLevelIndex(byte index)
    {
        GameState.isAnimationFrozen = true;
        GameState.isEndDialog = true;
        levelIndex = index;
    }

    // Random value in [min, max].
    private int randomRange(int min, int max)
    {
        // The modulus has max - min + 1 values, so min 2 and max 5 give 2 plus a remainder of 0 to
        // 3, which is 2 to 5.
        return absValue(random.nextInt()) % (max + 1 - min) + min;
    }

/*
 * Renders game graphics from shared GameState values: it draws numbers from digit images with
 * symbols beside them, draws images and frame animations with anchoring and clipping, and loads
 * and releases item image groups on demand. The sizing and centering helpers read GameState.displayWidth
 * as the screen width and GameState.displayHeight as the screen height. Every call that draws an
 * animation also advances that animation by one tick. updateScrollLayout fills the row tables and
 * index fields in GameState. loadImages and releaseImages take matching order codes so each image
 * group is loaded and freed as a unit. Sound and vibration run only when GameState flags allow
 * them.
 */



    // Draws value with digit images; style picks the digit set and the extra symbols, align is a Graphics anchor.
    private void drawNumber(Graphics g, int x, int y, long value, int style, int align) {
        int offset = 0;
        int width = 0;
        int digit = 0;
        Image symbolImage = null;
        Image []digitSet = null;

        // Negative values return before anything is drawn. Zero draws a single 0, or 000 for the
        // padded kinds.
        if (value<0) return;

        String number;

        // Kinds 2, 6, 7 and 17 are padded to at least three digits: 7 becomes 007, 42 becomes 042,
        // and 1234 stays 1234.
        switch (style) {
            case 2:  case 6:    case 7: case 17:
                if (value<10) number = "00"+value;
                    else if (value < 100) number = "0"+value;
                    else number = ""+value; break;
            default:  number = ""+value; break;
        }

        // Each style from 0 to 17 picks a digit set here, and the chosen array is indexed by digit
        // value 0-9.
        switch (style) {
            case 0:
            case 5:
                case 7:  case 9:  case 11:  case 12:
                case 2:    case 15:
                case 16:  case 17:
                digitSet = kmDigitImages;
                break;
            case 6:    case 10:  case 14: case 4:
                case 13:  case 8:
                case 1:
                digitSet = comboDigits;
                break;
            case 3: digitSet = mediumDigitImages;
                break;
        }

        // Only the top-centre and top-right anchors shift x. Any other align leaves x as the left
        // edge.
        switch (align) {
            case Graphics.TOP|Graphics.HCENTER: case Graphics.TOP|Graphics.RIGHT:
                for (int k=0;k<number.length();k++) {
                    // Subtracting 48, the character code of '0', turns each character into its
                    // digit index.
                    digit = number.charAt(k) - 48;
                    width += imageWidth(digitSet[digit]);
                }
                // add the width of the symbols drawn beside the digits
                switch (style) {
                    case 1:
                        width += imageWidth(comboText); break;
                    case 2:
                        width += 8;
                        width += imageWidth(kmTextImage);
                        width += imageWidth(kmPointImage); break;
                    case 6: case 7:
                        width += imageWidth(pointTexts[0]); break;
                    case 8: case 9:
                        width += imageWidth(bonusImages[2]); break;
                    case 10: case 11:
                        width += imageWidth(bonusImages[4]); break;
                    case 12:
                        width += imageWidth(nyangText); break;
                    case 13:
                        width += imageWidth(percentText); break;
                    case 17:
                        width += imageWidth(kmTextImage);
                        width += 18;
                        width += imageWidth(kmPointImage);
                        width += imageWidth(buttonImage)+2; break;
                }
                // Example: if digits and symbols measure 60 px and x is 120, TOP|RIGHT starts
                // drawing at 60 and TOP|HCENTER starts at 90.
                if (align==(Graphics.TOP|Graphics.RIGHT)) x-= width;
                else x-= (width>>1);
                break;
        }

        // Prefix symbols for style 8-12, 16 and 17 are drawn first, so offset starts after them plus
        // a 2 px gap. The x+1 and y-1 values nudge single symbols into place.
        switch (style) {
            case 8:
                drawImage(g,bonusImages[2],x,y);
                offset = imageWidth(bonusImages[2])+2;
                break;
            case 9:
                drawImage(g,bonusImages[3],x+1,y);
                offset = imageWidth(bonusImages[3])+2;
                break;
            case 10:
                drawImage(g,bonusImages[4],x+1,y);
                offset = imageWidth(bonusImages[4])+2;
                break;
            case 11:
                drawImage(g,bonusImages[5],x+1,y);
                offset = imageWidth(bonusImages[5])+2;
                break;
            case 12:
                drawImage(g,nyangText,x+1,y-1);
                offset = imageWidth(nyangText)+2;
                break;
                case 16:
                case 17:
                drawImage(g,buttonImage,x,y);
                offset = imageWidth(buttonImage)+2; break;
        }

        // offset grows by each drawn image's width, so digits of different widths sit next to each
        // other with no gaps.
        for (int k=0;k<number.length();k++) {
            digit = number.charAt(k) - 48;
            drawImage(g,digitSet[digit],x+offset,y);
            offset += imageWidth(digitSet[digit]);
            // Index length-3 is the digit just before the last two, so the symbol lands between
            // them. For style 2, 1234 draws 12, the hook, then 34; 007 draws 0, the hook, then 07.
            if (k==number.length()-3) {
                switch (style) {
                    case 2: case 17:
                        // Cases 2 and 17 set kmPointImage and fall through to the shared draw. For style
                        // 6 and 7, pointTexts[|6-style|] is used instead: index 0 for 6 and index 1
                        // for 7. The symbol is drawn 5 px below the digit top.
                        symbolImage = kmPointImage; case 6:    case 7:
                            if (style==6 || style==7) symbolImage = pointTexts[absValue(6-style)];
                        drawImage(g,symbolImage,x+offset,y+5);
                        offset+= imageWidth(symbolImage);break;
                }
            }
            switch (style) {
                // Medium digits get 1 px of extra spacing after each digit.
                case 3: offset+= 1; break;
            }
        }

        // Suffix symbols are placed after the last digit at offset+1. Kinds 4 and 5 draw none.
        switch (style) {
            case 0:
                case 16:
                    // Frame 16 of effectAnim is added only while GameState.currentScreen is 3.
                    if (GameState.currentScreen==3)
                        drawImage(g,effectAnim.images[16],x+offset+2,y-2); break;
            case 1:  drawImage(g,comboText,x+offset+1,y); break;
                case 2:
                case 17:
                    if (loadMode == 2)
                        drawImage(g,markerImages[5],x+offset+1,y);
                    else drawImage(g,kmTextImage,x+offset+1,y); break;
            case 4:  break;
            case 5:  break;
            case 6:
                drawImage(g,markerImages[4],x+offset+1,y); break;
            case 7: drawImage(g,markerImages[5],x+offset+1,y-1); break;
            case 13: drawImage(g,percentText,x+offset+1,y-1); break;
        }
    }

    /**
     * Sound calls do nothing unless GameState.soundSetting is positive. Vibration happens only when
     * GameState.vibrationSetting is 1.
     */
    private void playSound(byte bgsIndex, boolean loop) {
        if (GameState.soundSetting>0)
          soundPlayer.play(bgsIndex,loop);
    }
    private void stopSound() {
        if (GameState.soundSetting>0) soundPlayer.stopPlayback(false);
    }
    private void vibrate(int duration) {
        if (GameState.vibrationSetting==1) Display.getDisplay(midlet).vibrate(duration);
    }

    
    /**
     * The image fields below are filled and cleared in groups by loadImages and releaseImages. A
     * null field means its group is not loaded, and drawImage and drawImageAligned skip null
     * images.
     */


    private Image itemSpeedMaxImage;








    private Image kmTextImage;
    private Image kmPointImage;

    private Image arrowRightImage;






    /**
     * Null counts as zero size, so unloaded symbols add nothing to drawNumber's width measurement.
     */
    private static int imageWidth(Image img) {
        if (img==null) return 0;
        return img.getWidth();
    }

    private static int imageHeight(Image img) {
        if (img==null) return 0;
        return img.getHeight();
    }

    /**
     * Measures the current frame, images[currentFrame]. A null ImageSlots gives 0.
     */
    private static int animWidth(ImageSlots anim) {
        if (anim==null) return 0;
        return anim.images[anim.currentFrame].getWidth();
    }

    private static int animHeight(ImageSlots anim) {
        if (anim==null) return 0;
        return anim.images[anim.currentFrame].getHeight();
    }

    /**
     * Width comes from GameState.displayWidth and height from GameState.displayHeight. The halves use a
     * right shift, which rounds down.
     */
    private static int halfScreenWidth() {
        return GameState.displayWidth>>1;
    }

    private static int halfScreenHeight() {
        return GameState.displayHeight>>1;
    }

    private static int screenWidth() {
        return GameState.displayWidth;
    }

    private static int screenHeight() {
        return GameState.displayHeight;
    }

    /**
     * Example: a width of 240 and an image 40 px wide give 120 - 20 = 100.
     */
    private int centerXForImage(Image img) {
        return (GameState.displayWidth>>1)-(imageWidth(img)>>1);
    }

    private int centerYForImage(Image img) {
        return (GameState.displayHeight>>1)-(imageHeight(img)>>1);
    }

    private int centerXForAnim(ImageSlots anim) {
        return (GameState.displayWidth>>1)-(animWidth(anim)>>1);
    }

    private int centerYForAnim(ImageSlots anim) {
        return (GameState.displayHeight>>1)-(animHeight(anim)>>1);
    }

    /**
     * Sets the clip to the rectangle the image will cover under the given anchor, then draws with
     * the matching flags. Anchors outside 0-8 map to flags 0 and leave the clip unchanged.
     */
    private void drawImageAligned(Graphics g, Image img, int x, int y, int anchor) {
        if (img!=null) {
            int flags = alignFlags(anchor);
            switch (anchor) {
                case 0: setClipRect(g,x,y,img.getWidth(),img.getHeight()); break;
                case 1: setClipRect(g,x-img.getWidth(),y,img.getWidth(),img.getHeight()); break;
                case 2: setClipRect(g,x-img.getWidth()/2,y,img.getWidth(),img.getHeight()); break;
                case 3: setClipRect(g,x,y-img.getHeight(),img.getWidth(),img.getHeight()); break;
                case 4: setClipRect(g,x-img.getWidth(),y-img.getHeight(),img.getWidth(),img.getHeight()); break;
                case 5: setClipRect(g,x-img.getWidth()/2,y-img.getHeight(),img.getWidth(),img.getHeight()); break;
                case 6: setClipRect(g,x,y-img.getHeight()/2,img.getWidth(),img.getHeight()); break;
                case 7: setClipRect(g,x-img.getWidth(),y-img.getHeight()/2,img.getWidth(),img.getHeight()); break;
                case 8: setClipRect(g,x-img.getWidth()/2,y-img.getHeight()/2,img.getWidth(),img.getHeight()); break;
            }
            g.drawImage(img,x,y,flags);
        }
    }

    // Maps an anchor index (0-8) to Graphics anchor flags.
    private static int alignFlags(int anchor) {
        int flags = 0;
        switch (anchor) {
            // The values are MIDP Graphics flag sums: 20 = TOP|LEFT, 24 = TOP|RIGHT, 17 =
            // TOP|HCENTER, then the BOTTOM forms 36/40/33 and the VCENTER forms 6/10/3. So indices
            // 0-2 are the top row, 3-5 the bottom row and 6-8 the vertical centre.
            case 0: flags = 20; break;
            case 1: flags = 24; break;
            case 2: flags = 17; break;
            case 3: flags = 36; break;
            case 4: flags = 40; break;
            case 5: flags = 33; break;
            case 6: flags = 6; break;
            case 7: flags = 10; break;
            case 8: flags = 3; break;
        }
        return flags;
    }

    /**
     * Draws at the top-left corner, with the clip first set to the image's own rectangle. Null
     * images are skipped.
     */
    private void drawImage(Graphics g, Image img, int x, int y) {
        if (img!=null) {
            setClipRect(g,x,y,img.getWidth(),img.getHeight());
            g.drawImage(img,x,y,Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Draws frame currentFrame+baseFrame, shifted by that frame's xOffsets value in x and yOffsets
     * value in y, with the clip placed as in drawImageAligned. Each call advances the animation
     * one tick, so drawing the same animation twice in one paint makes it run twice as fast.
     */
    private void drawAnimAligned(Graphics g, ImageSlots anim, int x, int y, int anchor) {
        if ((anim.visible)&&(anim.images[anim.currentFrame]!=null)) {
            int flags = alignFlags(anchor);
            switch (anchor) {
                case 0: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame],anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 1: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth(),y+anim.yOffsets[anim.currentFrame+anim.baseFrame],anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 2: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth()/2,y+anim.yOffsets[anim.currentFrame+anim.baseFrame],anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 3: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight(),anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 4: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth(),y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight(),anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 5: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth()/2,y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight(),anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 6: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight()/2,anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 7: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth(),y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight()/2,anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
                case 8: setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getWidth()/2,y+anim.yOffsets[anim.currentFrame+anim.baseFrame]-anim.images[anim.currentFrame+anim.baseFrame].getHeight()/2,anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight()); break;
            }
            g.drawImage(anim.images[anim.currentFrame+anim.baseFrame],x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame],flags);
            advanceAnim(anim);
        }
    }

    /**
     * Top-left version of drawAnimAligned. It also advances the animation on every draw.
     */
    private void drawAnim(Graphics g, ImageSlots anim, int x, int y) {
        if (anim.visible && anim.images[anim.currentFrame]!=null) {
            setClipRect(g,x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame],anim.images[anim.currentFrame+anim.baseFrame].getWidth(),anim.images[anim.currentFrame+anim.baseFrame].getHeight());
            g.drawImage(anim.images[anim.currentFrame+anim.baseFrame],x+anim.xOffsets[anim.currentFrame+anim.baseFrame],y+anim.yOffsets[anim.currentFrame+anim.baseFrame],Graphics.LEFT|Graphics.TOP);
            advanceAnim(anim);
        }
    }

    // Steps the animation to its next frame once the current frame's delay has run out.
    private static void advanceAnim(ImageSlots anim) {
        // Nothing advances while the animation is disabled or GameState.isAnimationFrozen is set, so the
        // current frame stays frozen.
        if (!anim.enabled) return;
        if (GameState.isAnimationFrozen) return;

        // frameDelays[frame] is how many extra ticks a frame is held, counted in heldTicks. With
        // frameDelays 2, tick 1 sets heldTicks to 1, tick 2 sets it to 2, and tick 3 resets it and
        // moves on, so the frame shows for three draws.
        if (anim.frameDelays[anim.currentFrame+anim.baseFrame] > anim.heldTicks) {
            anim.heldTicks++;
        } else {
            anim.heldTicks = 0;
            anim.currentFrame++;
            // After the last slot the frame wraps to 0 and visible takes the value of dirty. An
            // animation with dirty false therefore disappears after one pass.
            if (anim.currentFrame>=anim.slotCount) {
                anim.currentFrame = 0;
                anim.visible = anim.looping;
            }
        }
    }

    private void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        setClipRect(g,x,y,w,h);
        g.fillRect(x,y,w,h);
        // The colour is reset to 0, which is black, so the Graphics is not left with the fill
        // colour.
        g.setColor(0);
    }

    private static int absValue(int value) {
        if (value<0) value*=-1;
        return value;
    }

    /**
     * Ends the application through the MIDlet with destroyApp(true).
     */
    private void destroyGame() {
        midlet.destroyApp(true);
    }

    // Fills rowSteps/rowPositions with the step and position of each row down to the screen bottom, then works out the current row.
    private void updateScrollLayout() {
        int position = 0, rowStep = 0, stepReserve = 0, previousDistance = 0, currentDistance = 0;
        boolean blocked = false;

        // Rows start at position baseWaterY. levelTable[pathLevel] holds the step at index 0 and the
        // base at index 1.
        position = GameState.baseWaterY;
        GameState.stoneRow = 0;
        GameState.flatRowCount = 0;
        int base = GameState.levelTable[GameState.pathLevel][1];
        int step = GameState.levelTable[GameState.pathLevel][0];

        while (position<=GameState.displayHeight) {
            // Row m's step is (base - step*m) / -100, truncated. Example: base 500 and step 100
            // give -5, -4, -3 and so on, reach 0 at m = 5, then give 1, 2. Steps rise by step/100
            // per row.
            rowStep = ((base)-step*GameState.stoneRow)/-100;

            // stepReserve is a reserve set only on the first row. At playMode 3 it is
            // dirTable[pathLevel] plus 10, 20 or 30 for turn 1, 2 or 3. Otherwise it is
            // dirTable[pathLevel] plus tempO and tempP.
            if (GameState.stoneRow==0) {
                if (GameState.playMode==3) {
                    stepReserve = GameState.dirTable[GameState.pathLevel];
                    switch (GameState.turn) {
                        case 1: stepReserve+= 10; break;
                        case 2: stepReserve+= 20; break;
                        case 3: stepReserve+= 30; break;
                    }
                } else {
                        stepReserve = GameState.tempO+GameState.tempP+GameState.dirTable[GameState.pathLevel];
                }
            }

            // While the reserve can cover a negative step, it absorbs the step, the step becomes
            // 0, and the row is counted in flatRowCount. Once the reserve runs short, what is left of it
            // is added to the step and 10 more is subtracted. Example: with a reserve of 12, steps
            // -5 and -4 become 0 (reserve 7, then 3); step -3 then becomes -3 + 3 - 10 = -10.
            if (rowStep<0) {
                if (0<rowStep+stepReserve) {
                    stepReserve+=rowStep; rowStep=0; GameState.flatRowCount++;
                } else if (0<stepReserve) {
                    rowStep+=stepReserve; stepReserve=0; rowStep-=10;
                } else if (stepReserve<0) {
                    rowStep+=stepReserve; stepReserve=0; rowStep-=10;
                } else  {
                    if (GameState.stoneRow==0) rowStep-=10;
                }
            }

            // position runs along the rows. For each row, rowPositions keeps the position and rowSteps
            // keeps the step.
            position+=rowStep;
            // The first positive step after a non-positive one marks the turning row: peakRow gets
            // the previous row's index and peakY its position.
            if (0<GameState.stoneRow && GameState.rowSteps[GameState.stoneRow-1]<=0 && 0<rowStep) {
                GameState.peakRow = GameState.stoneRow-1;
                GameState.peakY = GameState.rowPositions[GameState.stoneRow-1];
            }    

            // snap the row nearest to waterY onto it
            if (!blocked && 0<rowStep) {
                if (position==GameState.waterY) {
                    GameState.waterRow = GameState.stoneRow;
                    blocked = true;
                } else if (GameState.waterY<position) {
                    previousDistance = absValue(GameState.waterY-GameState.rowPositions[GameState.stoneRow-1]);
                    currentDistance = absValue(GameState.waterY-position);
                    if (previousDistance<currentDistance) {
                        // Moving the previous row forward also shifts position by the same amount, so
                        // later positions stay consistent.
                        GameState.rowSteps[GameState.stoneRow-1]+=previousDistance; GameState.rowPositions[GameState.stoneRow-1]+=previousDistance; position+=previousDistance;
                        GameState.waterRow = GameState.stoneRow-1;
                    } else {
                        GameState.waterRow = GameState.stoneRow;
                        rowStep-=currentDistance; position-=currentDistance;
                    }
                    blocked = true;
                }
            }
            GameState.rowSteps[GameState.stoneRow] = rowStep; GameState.rowPositions[GameState.stoneRow] = position; GameState.stoneRow++;
        }

        // the last row ends at the screen bottom
        GameState.rowSteps[GameState.stoneRow-1] = GameState.displayHeight-GameState.rowPositions[GameState.stoneRow-2];
        // Together with the line above, this stretches the final row from the second-last position
        // to displayHeight. Both lines index stoneRow-2, so the loop must have written at least two
        // rows.
        GameState.rowPositions[GameState.stoneRow-1] = GameState.displayHeight;
        // pathRowCount ends up equal to stoneRow, the number of rows written.
        GameState.pathRowCount = GameState.stoneRow;

        // From here on, stoneRow is the index of the chosen current row.
        GameState.stoneRow = 0;

        // With a negative tempG and no zeroed rows, the walk continues while waterY+tempG is below
        // the row's position and not below peakY, then steps one row further. Otherwise it starts
        // from the first row after the zeroed ones, or from 0, and steps one row ahead only if it
        // is before the turning row peakRow.
        if (GameState.tempG<0 && GameState.flatRowCount==0) {
            while (GameState.stoneRow<GameState.pathRowCount && GameState.waterY+GameState.tempG<GameState.rowPositions[GameState.stoneRow] && GameState.waterY+GameState.tempG>=GameState.peakY) GameState.stoneRow++;
            GameState.stoneRow++;
            // The chosen row's step gains the previous row's step, folding the two into one.
            GameState.rowSteps[GameState.stoneRow]+=GameState.rowSteps[GameState.stoneRow-1];
        } else {
            if (GameState.flatRowCount!=0) {
                GameState.stoneRow = GameState.flatRowCount;
                if (GameState.stoneRow<GameState.peakRow) {
                    GameState.stoneRow++;
                    GameState.rowSteps[GameState.stoneRow]+=GameState.rowSteps[GameState.stoneRow-1];
                }
                GameState.flatRowCount=0;
            } else if (GameState.stoneRow<GameState.peakRow) {
                GameState.stoneRow++;
                GameState.rowSteps[GameState.stoneRow]+=GameState.rowSteps[GameState.stoneRow-1];
            }
        }
        // flatRowCount ends up holding the chosen row index.
        GameState.flatRowCount=GameState.stoneRow;
        // power maps tempO+tempP linearly, from maxPower at 0 down to 0 at 58-screenWidth,
        // then clamps the result to the range 0 to maxPower. screenWidth must not be 58.
        // Example: screenWidth 20, maxPower 81 and a sum of 18 give 20*81/38 = 42.
        GameState.power = (58-(GameState.tempP+GameState.tempO)-GameState.screenWidth)*GameState.maxPower/(58-GameState.screenWidth);
        if (GameState.maxPower<GameState.power) GameState.power=GameState.maxPower;
            else if (GameState.power<0) GameState.power=0;
    }

    /**
     * Each order code loads one item's image group, filling only fields that are still null, so
     * repeated calls do not reload anything. releaseImages with the same code drops the group.
     */
    private void loadImages(byte order)
    {
        switch (order) {
            case 5:
                if (enemySprite==null) {
                    // Three frames are loaded, from item_super_back1.png to item_super_back3.png.
                    enemySprite = new ImageSlots(3);
                    for (int x=0;x<enemySprite.slotCount;x++)
                        enemySprite.images[x] = loadImage("/play/item_super_back"+(x+1)+".png");
                }
                break;
            case 6:
                // The booster group counts as loaded when aimImage alone is non-null.
                if (aimImage==null)
                    loadBoosterImages();
                break;
            case 7: case 8:
                if (octopusImage1==null) {
                    octopusImage1 = loadImage("/play/item_octopus1.png");
                    octopusImage2 = loadImage("/play/item_octopus2.png");
                    octopusImage3 = loadImage("/play/item_octopus3.png");
                    octopusImage4 = loadImage("/play/item_octopus4.png");
                    octopusSunglassImage = loadImage("/play/item_octopus_sunglass.png");
                }
                break;
            case 9:
                if (eraseImage==null)
                    eraseImage = loadImage("/play/item_erase.png");
                break;

            case 10:
                if (cameraImage==null)
                    cameraImage = loadImage("/play/item_camera.png");
                if (flashImage==null)
                    flashImage = loadImage("/play/handv.png");
                // The stone image number comes from GameState.stageSelectIndex at load time. The image
                // stays the same until order 10 is released.
                if (chestImage==null)
                    chestImage = loadImage("/play/stone"+(GameState.stageSelectIndex+1)+"_25.png");
                break;

            case 11:
                if (coinSprite==null)
                    coinSprite = loadImage("/play/item_whale_water1.png");
                if (sparkImage==null)
                    sparkImage = loadImage("/play/item_whale_water2.png");
                if (itemWhaleImage==null)
                    itemWhaleImage = loadImage("/play/item_whale.png");
                // Only one whale object image is loaded, chosen by whether GameState.stageEndFlag is
                // 0.
                if (GameState.stageEndFlag==0) { if (platformImage==null) platformImage = loadImage("/play/item_whale_object1.png"); }
                else if (ladderImage==null) ladderImage = loadImage("/play/item_whale_object2.png");
                break;
            case 12:
                if (itemNumberImage==null)
                    itemNumberImage = loadImage("/play/item_number.png");
                break;

            case 13:
                // Orders 13-15 each load one speed image, but releasing any of those orders drops
                // all three.
                if (itemSpeedMaxImage==null) itemSpeedMaxImage = loadImage("/play/item_speedmax.png");
                break;
            case 14:
                if (itemSpeedMinImage==null) itemSpeedMinImage = loadImage("/play/item_speedmin.png");
                break;
            case 15:
                if (itemSpeedRandomImage==null) itemSpeedRandomImage = loadImage("/play/item_speedrand.png");
                break;

            case 16:
                if (itemJamsuImage==null)
                        itemJamsuImage = loadImage("/play/item_jamsu.png");
                    if (jamsuObjectImages==null) {
                        jamsuObjectImages = new Image[3];
                        for (int x=0;x<jamsuObjectImages.length;x++)
                            jamsuObjectImages[x] = loadImage("/play/item_jamsu_object"+(x+1)+".png");
                    }
                break;
            case 17:
                if (bigTargetImage==null)
                        bigTargetImage = loadImage("/play/item_bigtarget.png");
                break;
            case 18:
                if (itemOtherselfImage==null)
                        itemOtherselfImage = loadImage("/play/item_otherself.png");
                    if (arrowLeftImage==null) {
                        arrowLeftImage = loadImage("/play/arrow_left.png");
                        arrowRightImage = loadImage("/play/arrow_right.png");
                    }
                break;
        }

        // Garbage collection runs after every call, even when nothing new was loaded.
        collectGarbage();
    }

    private void releaseImages(byte order) {
        // Order 0 releases nothing and leaves currentEvent untouched.
        if (order == 0) return;

        switch (order) {
            case 5:
                enemySprite=null; break;
            case 6:
                unloadBoosterImages(); break;
            case 7:
            case 8:
                octopusImage1=null;
                octopusImage2=null;
                octopusImage3=null;
                octopusImage4=null;
                octopusSunglassImage=null;
                break;
            case 9:
                eraseImage=null; break;
            case 10:
                cameraImage=null;
                flashImage=null;
                chestImage=null; break;
            case 11:
                itemWhaleImage=null; platformImage=null;  
                ladderImage=null;
                coinSprite=null; sparkImage=null;
                break;
            case 12:
                itemNumberImage=null;break;
            case 13:
            case 14:
            case 15:
                itemSpeedMaxImage=null; itemSpeedMinImage=null; itemSpeedRandomImage=null; break;
            case 16:
                itemJamsuImage=null; jamsuObjectImages=null; break;
            case 17:
                bigTargetImage=null; break;
            case 18:
                itemOtherselfImage=null; arrowLeftImage=null; arrowRightImage=null; break;
        }

        // Every nonzero order, known or not, resets GameState.currentEvent to 0 before garbage
        // collection.
        GameState.currentEvent = 0;

        collectGarbage();
    }

    /**
     * Drops the image group of the event still held in currentEvent; releaseImages also sets currentEvent
     * back to 0.
     */
    private void clearEffects() {
        releaseImages(GameState.currentEvent);
    }



/*
 * Manages the images a Canvas game screen needs, plus a few drawing and text helpers. Most image
 * groups come as a load/unload pair. The load method fills a field only while it is null, so
 * repeated calls reuse what is already in memory. The unload method sets the field back to null,
 * often followed by a System.gc() request. Packed resources are read whole into a byte array and
 * cut into images by offset and length: GameState.stageSelectIndex picks which stone-face file is read,
 * and loadMode picks which images are cut from it. Text is looked up through stringTable and drawn
 * through font.
 */
/**
 * Keeps every loaded image in a field so the load methods can tell what is already present by a
 * null check.
 */
    /**
     * Two star frames, loaded from item_booster_star1 and item_booster_star2.
     */
    private ImageSlots boosterStars;
    private Image stoneImage;
    boolean active;

    // Maps an item kind to the resource set it needs; kinds without one load nothing.
    private void loadItemResources(byte kind) {
        // -1 means no resource set was chosen, which the check after the switch relies on.
        int resourceId = -1;

        // Each listed kind maps to kind + 4. For example, kind 9 gives resource set 13. Kind 7,
        // and any kind below 2 or above 15, keeps -1.
        switch (kind) {
            case 2:
                resourceId = 6;
                break;
            case 3:
                resourceId = 7;
                break;
            case 4:
                resourceId = 8;
                break;
            case 5:
                resourceId = 9;
                break;
            case 6:
                resourceId = 10;
                break;
            case 8:
                resourceId = 12;
                break;
            case 9:
                resourceId = 13;
                break;
            case 10:
                resourceId = 14;
                break;
            case 11:
                resourceId = 15;
                break;
            case 12:
                resourceId = 16;
                break;
            case 13:
                resourceId = 17;
                break;
            case 14:
                resourceId = 18;
                break;
            case 15:
                resourceId = 19;
                break;
            default:
                break;
        }

        if (resourceId > -1) {
            // The id always fits in a byte because the largest mapped value is 19; a collection is
            // requested right after loading.
            loadImages((byte) resourceId);
            collectGarbage();
        }
    }

    private void loadBoosterImages() {
        // Only aimImage is tested, so while it is non-null the other three booster images are left
        // as they are.
        if (aimImage == null) {
            aimImage = loadImage("/play/item_booster.png");
            boosterFlyImage = loadImage("/play/item_booster_fly.png");
            boosterGaugeImage = loadImage("/play/item_booster_gauge.png");
            boosterFireImage = loadImage("/play/item_booster_fire.png");
        }

        // Separate null checks let the star frames and the backwater image load on their own, even
        // when the main booster images already exist.
        if (boosterStars == null) {
            boosterStars = new ImageSlots(2);

            // Using i + 1 turns slots 0 and 1 into file names ending in star1 and star2.
            for (int i = 0; i < boosterStars.slotCount; i++) {
                boosterStars.images[i] = loadImage(
                    "/play/item_booster_star" + (i + 1) + ".png"
                );
            }
        }

        if (boosterBackwater == null) {
            boosterBackwater = loadImage("/play/item_booster_backwater.png");
        }
    }

    /**
     * Only drops the references; the images can be reclaimed once nothing else refers to them, and
     * the next loadBoosterImages call loads them again.
     */
    private void unloadBoosterImages() {
        aimImage = null;
        boosterFlyImage = null;
        boosterGaugeImage = null;
        boosterFireImage = null;
        boosterStars = null;
        boosterBackwater = null;
    }

    /**
     * loadPopupIcons already requests a collection when it actually loads, so this path can
     * request it twice.
     */
    private void showPopup() {
        loadPopupIcons();
        collectGarbage();
    }

    /**
     * unloadPopupIcons already calls collectGarbage, so each release requests collection twice.
     */
    private void hidePopup() {
        unloadPopupIcons();
        collectGarbage();
    }

    private void loadPopupIcons() {
        if (popupIcons == null) {
            popupIcons = new Image[4];

            for (int i = 0; i < popupIcons.length; i++) {
                popupIcons[i] = loadImage(
                    "/play/popup_icon" + (i + 1) + ".png"
                );
            }

            collectGarbage();
        }
    }

    private void unloadPopupIcons() {
        popupIcons = null;
        collectGarbage();
    }

    /**
     * Returns 5 when stageSelectIndex is 1 or 2 and 0 for every other value. For example, stageSelectIndex 2 gives
     * 5 and stageSelectIndex 3 gives 0.
     */
    private static int getLevelOffset() {
        switch (GameState.stageSelectIndex) {
            case 1:
            case 2:
                return 5;

            case 0:
            case 3:
            default:
                return 0;
        }
    }

    /**
     * Reads num_calc.dat into the shared buffer field, then cuts fourteen images out of it.
     */
    private void loadNumberImages() {
        if (mediumDigitImages == null) {
            buffer = loadDataFile("/dat/num_calc.dat");
            mediumDigitImages = new Image[10];
            labelImages = new Image[4];

            // Each slice starts where the previous one ended: 0 + 117 = 117, 117 + 92 = 209, and
            // so on up to 1507 + 118. If any createImage call throws, the remaining entries stay
            // null and buffer keeps the file data. Because the arrays are already non-null, later
            // calls do not retry.
            try {
                mediumDigitImages[0] = Image.createImage(buffer, 0, 117);
                mediumDigitImages[1] = Image.createImage(buffer, 117, 92);
                mediumDigitImages[2] = Image.createImage(buffer, 209, 119);
                mediumDigitImages[3] = Image.createImage(buffer, 328, 119);
                mediumDigitImages[4] = Image.createImage(buffer, 447, 120);
                mediumDigitImages[5] = Image.createImage(buffer, 567, 118);
                mediumDigitImages[6] = Image.createImage(buffer, 685, 119);
                mediumDigitImages[7] = Image.createImage(buffer, 804, 113);
                mediumDigitImages[8] = Image.createImage(buffer, 917, 120);
                mediumDigitImages[9] = Image.createImage(buffer, 1037, 121);
                labelImages[0] = Image.createImage(buffer, 1158, 119);
                labelImages[1] = Image.createImage(buffer, 1277, 115);
                labelImages[2] = Image.createImage(buffer, 1392, 115);
                labelImages[3] = Image.createImage(buffer, 1507, 118);
                buffer = null;
            } catch (Exception e) {
            }
        }
    }

    private void unloadNumberImages() {
        mediumDigitImages = null;
        labelImages = null;
    }

    /**
     * kmDigitImages is cached behind its null check, while kmTextImage and kmPointImage are loaded
     * again on every call.
     */
    private void loadKmImages() {
        if (kmDigitImages == null) {
            kmDigitImages = new Image[10];

            for (int i = 0; i < 10; i++) {
                kmDigitImages[i] = loadImage("/play/num_km_" + i + ".png");
            }
        }

        kmTextImage = loadImage("/result/text_6.png");
        kmPointImage = loadImage("/play/text_km_point.png");
    }

    private void loadCloudImages() {
        if (cloudSprites == null) {
            cloudSprites = new ImageSlots(2);

            for (int i = 0; i < cloudSprites.slotCount; i++) {
                cloudSprites.images[i] = loadImage(
                    "/play/item_cloud" + (i + 1) + ".png"
                );
            }

            cloudSprites.frameDelays[0] = 1;
            cloudSprites.frameDelays[1] = 20;
        }

        // A collection is requested on every call, even when the clouds were already loaded.
        collectGarbage();
    }

    private void unloadCloudImages() {
        cloudSprites = null;
        collectGarbage();
    }

    private void loadWingImages() {
        // backWingSprite has no check of its own; both wing sets are created together only when
        // frontWingSprite is null.
        if (frontWingSprite == null) {
            frontWingSprite = new ImageSlots(2);
            backWingSprite = new ImageSlots(2);

            for (int i = 0; i < frontWingSprite.slotCount; i++) {
                // With i = 0 the loop loads stone_wing1 and stone_wing3, and with i = 1 it loads
                // stone_wing2 and stone_wing4. Every frameDelays entry is set to 1.
                frontWingSprite.images[i] = loadImage(
                    "/play/stone_wing" + (i + 1) + ".png"
                );
                backWingSprite.images[i] = loadImage(
                    "/play/stone_wing" + (i + 3) + ".png"
                );
                frontWingSprite.frameDelays[i] = 1;
                backWingSprite.frameDelays[i] = 1;
            }
        }
    }

    private void unloadWingImages() {
        frontWingSprite = null;
        backWingSprite = null;
    }

    /**
     * Replaces the whole clip rather than intersecting it with the current one.
     */
    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private void drawBox(
        Graphics g, int x, int y, int w, int h, int color
    ) {
        g.setColor(color);
        setClipRect(g, x, y, w, h);
        // Passing w - 1 and h - 1 makes the outline cover exactly w by h pixels. For example, with
        // w = 10 it spans x to x + 9, so it stays inside the clip set just before.
        g.drawRect(x, y, w - 1, h - 1);
        // The colour is reset to 0 afterwards, but the clip stays at the box, so later drawing is
        // confined there until something changes the clip.
        g.setColor(0);
    }

    private void drawLineColor(
        Graphics g, int x1, int y1, int x2, int y2, int color
    ) {
        g.setColor(color);
        // Clipping to the full screen first means a clip left by drawBox cannot cut the line
        // short.
        setClipRect(g, 0, 0, screenWidth(), screenHeight());
        g.drawLine(x1, y1, x2, y2);
        g.setColor(0);
    }

    private static void collectGarbage() {
        System.gc();
    }


    /**
     * Looks the index up in stringTable; how out-of-range indexes behave depends on StringTable.
     */
    private String getText(int index) {
        return stringTable.getString(index);
    }

    private void drawString(
        String text, int x, int y, int width
    ) {
        // Any exception from drawText is swallowed, so a failed draw simply shows nothing.
        try {
            font.drawText(text, x, y, width, 10, 16);
        } catch (Exception e) {
        }
    }

    /**
     * Same as drawString, but each line is centred on x (drawText's final argument 17, not 16).
     */
    private void drawCenteredText(
        String text, int x, int y, int width
    ) {
        try {
            font.drawText(text, x, y, width, 10, 17);
        } catch (Exception e) {
        }
    }

    /**
     * Draws each line right-aligned to x (drawText's final argument 18) and returns what drawText
     * returns. Unlike the two draw helpers, exceptions from this call are not caught.
     */
    private int drawRightAlignedText(
        String text, int x, int y, int width
    ) {
        return font.drawText(
            text, x, y, width, 10, 18
        );
    }

    /**
     * The path is prefixed with /image, so /dat/num_calc.dat is read from /image/dat/num_calc.dat.
     * If the resource is missing, getResourceAsStream returns null, the exception is caught, and
     * null is returned.
     */
    private byte[] loadDataFile(String path) {
        input = null;

        byte[] data = null;

        try {
            input = getClass().getResourceAsStream("/image" + path);
            // The array is sized from available(), and readFully fills it to the end.
            data = new byte[input.available()];
            new DataInputStream(input).readFully(data);
            input.close();
            input = null;
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Reads one of four packed stone-face files, chosen by GameState.stageSelectIndex, then cuts the
     * images that loadMode asks for. All four cases share the same structure and differ only in
     * file name and slice offsets.
     */
    private void loadStoneFaces() {
        byte[] data = null;

        // stageSelectIndex 0 to 3 selects stone_face1 to stone_face4; any other value leaves every field
        // unchanged.
        switch (GameState.stageSelectIndex) {
            case 0:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face1.dat"
                    );
                    // The file is read in full even when loadMode is 0 and no image is cut.
                    data = new byte[stream.available()];
                    new DataInputStream(stream).readFully(data);
                    stream.close();

                    if (loadMode == 0) {
                        // nothing to load at this level
                    } else if (loadMode == 1) {
                        // The three bubble images are the same slices as effectAnim frames 2, 0
                        // and 4, so both levels show matching pictures.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 4149, 276);
                        bubbleImages[1] = Image.createImage(data, 0, 294);
                        bubbleImages[2] = Image.createImage(data, 4708, 274);
                    } else if (loadMode == 2) {
                        // Frames are not stored in file order. Frame 0 sits at offset 0, frames 9
                        // to 18 follow it (0 + 294 = 294 for frame 9), then frames 1, 19, 20 and
                        // 21, then frames 2 to 8.
                        effectAnim = new ImageSlots(22);
                        effectAnim.images[0] = Image.createImage(data, 0, 294);
                        effectAnim.images[1] = Image.createImage(data, 3101, 286);
                        effectAnim.images[2] = Image.createImage(data, 4149, 276);
                        effectAnim.images[3] = Image.createImage(data, 4425, 283);
                        effectAnim.images[4] = Image.createImage(data, 4708, 274);
                        effectAnim.images[5] = Image.createImage(data, 4982, 289);
                        effectAnim.images[6] = Image.createImage(data, 5271, 278);
                        effectAnim.images[7] = Image.createImage(data, 5549, 269);
                        effectAnim.images[8] = Image.createImage(data, 5818, 274);
                        effectAnim.images[9] = Image.createImage(data, 294, 268);
                        effectAnim.images[10] = Image.createImage(data, 562, 295);
                        effectAnim.images[11] = Image.createImage(data, 857, 282);
                        effectAnim.images[12] = Image.createImage(data, 1139, 284);
                        effectAnim.images[13] = Image.createImage(data, 1423, 283);
                        effectAnim.images[14] = Image.createImage(data, 1706, 286);
                        effectAnim.images[15] = Image.createImage(data, 1992, 286);
                        effectAnim.images[16] = Image.createImage(data, 2278, 273);
                        effectAnim.images[17] = Image.createImage(data, 2551, 275);
                        effectAnim.images[18] = Image.createImage(data, 2826, 275);
                        effectAnim.images[19] = Image.createImage(data, 3387, 273);
                        effectAnim.images[20] = Image.createImage(data, 3660, 247);
                        effectAnim.images[21] = Image.createImage(data, 3907, 242);
                    }
                } catch (Exception e) {
                    // A failure only prints a message; images cut before the failure stay in the
                    // new array and the rest remain null.
                    System.out.println("load_ImgStoneFace 1 error ==" + e);
                }

                break;

            // Same layout as case 0, using stone_face2 with its own offsets.
            case 1:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face2.dat"
                    );
                    data = new byte[stream.available()];
                    new DataInputStream(stream).readFully(data);
                    stream.close();

                    if (loadMode == 0) {
                        // nothing to load at this level
                    } else if (loadMode == 1) {
                        // Again matches effectAnim frames 2, 0 and 4 of the same file.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3532, 249);
                        bubbleImages[1] = Image.createImage(data, 0, 259);
                        bubbleImages[2] = Image.createImage(data, 4030, 257);
                    } else if (loadMode == 2) {
                        effectAnim = new ImageSlots(22);
                        effectAnim.images[0] = Image.createImage(data, 0, 259);
                        effectAnim.images[1] = Image.createImage(data, 2689, 251);
                        effectAnim.images[2] = Image.createImage(data, 3532, 249);
                        effectAnim.images[3] = Image.createImage(data, 3781, 249);
                        effectAnim.images[4] = Image.createImage(data, 4030, 257);
                        effectAnim.images[5] = Image.createImage(data, 4287, 253);
                        effectAnim.images[6] = Image.createImage(data, 4540, 245);
                        effectAnim.images[7] = Image.createImage(data, 4785, 244);
                        effectAnim.images[8] = Image.createImage(data, 5029, 244);
                        effectAnim.images[9] = Image.createImage(data, 259, 248);
                        effectAnim.images[10] = Image.createImage(data, 507, 255);
                        effectAnim.images[11] = Image.createImage(data, 762, 240);
                        effectAnim.images[12] = Image.createImage(data, 1002, 239);
                        effectAnim.images[13] = Image.createImage(data, 1241, 242);
                        effectAnim.images[14] = Image.createImage(data, 1483, 248);
                        effectAnim.images[15] = Image.createImage(data, 1731, 248);
                        effectAnim.images[16] = Image.createImage(data, 1979, 238);
                        effectAnim.images[17] = Image.createImage(data, 2217, 235);
                        effectAnim.images[18] = Image.createImage(data, 2452, 237);
                        effectAnim.images[19] = Image.createImage(data, 2940, 245);
                        effectAnim.images[20] = Image.createImage(data, 3185, 175);
                        effectAnim.images[21] = Image.createImage(data, 3360, 172);
                    }
                } catch (Exception e) {
                    // Same failure handling as case 0, with the file number in the message.
                    System.out.println("load_ImgStoneFace 2 error ==" + e);
                }

                break;

            // Same layout using stone_face3.
            case 2:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face3.dat"
                    );
                    data = new byte[stream.available()];
                    new DataInputStream(stream).readFully(data);
                    stream.close();

                    if (loadMode == 0) {
                        // nothing to load at this level
                    } else if (loadMode == 1) {
                        // Slices 3596, 0 and 4085 are again frames 2, 0 and 4.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3596, 251);
                        bubbleImages[1] = Image.createImage(data, 0, 255);
                        bubbleImages[2] = Image.createImage(data, 4085, 254);
                    } else if (loadMode == 2) {
                        effectAnim = new ImageSlots(22);
                        effectAnim.images[0] = Image.createImage(data, 0, 255);
                        effectAnim.images[1] = Image.createImage(data, 2715, 249);
                        effectAnim.images[2] = Image.createImage(data, 3596, 251);
                        effectAnim.images[3] = Image.createImage(data, 3847, 238);
                        effectAnim.images[4] = Image.createImage(data, 4085, 254);
                        effectAnim.images[5] = Image.createImage(data, 4339, 255);
                        effectAnim.images[6] = Image.createImage(data, 4594, 250);
                        effectAnim.images[7] = Image.createImage(data, 4844, 251);
                        effectAnim.images[8] = Image.createImage(data, 5095, 237);
                        effectAnim.images[9] = Image.createImage(data, 255, 253);
                        effectAnim.images[10] = Image.createImage(data, 508, 252);
                        effectAnim.images[11] = Image.createImage(data, 760, 243);
                        effectAnim.images[12] = Image.createImage(data, 1003, 237);
                        effectAnim.images[13] = Image.createImage(data, 1240, 240);
                        effectAnim.images[14] = Image.createImage(data, 1480, 259);
                        effectAnim.images[15] = Image.createImage(data, 1739, 252);
                        effectAnim.images[16] = Image.createImage(data, 1991, 245);
                        effectAnim.images[17] = Image.createImage(data, 2236, 239);
                        effectAnim.images[18] = Image.createImage(data, 2475, 240);
                        effectAnim.images[19] = Image.createImage(data, 2964, 256);
                        effectAnim.images[20] = Image.createImage(data, 3220, 183);
                        effectAnim.images[21] = Image.createImage(data, 3403, 193);
                    }
                } catch (Exception e) {
                    System.out.println("load_ImgStoneFace 3 error ==" + e);
                }

                break;

            // Same layout using stone_face4, the last value stageSelectIndex can select here.
            case 3:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face4.dat"
                    );
                    data = new byte[stream.available()];
                    new DataInputStream(stream).readFully(data);
                    stream.close();

                    if (loadMode == 0) {
                        // nothing to load at this level
                    } else if (loadMode == 1) {
                        // Slices 3132, 0 and 3567 are again frames 2, 0 and 4.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3132, 211);
                        bubbleImages[1] = Image.createImage(data, 0, 222);
                        bubbleImages[2] = Image.createImage(data, 3567, 216);
                    } else if (loadMode == 2) {
                        effectAnim = new ImageSlots(22);
                        effectAnim.images[0] = Image.createImage(data, 0, 222);
                        effectAnim.images[1] = Image.createImage(data, 2359, 217);
                        effectAnim.images[2] = Image.createImage(data, 3132, 211);
                        effectAnim.images[3] = Image.createImage(data, 3343, 224);
                        effectAnim.images[4] = Image.createImage(data, 3567, 216);
                        effectAnim.images[5] = Image.createImage(data, 3783, 219);
                        effectAnim.images[6] = Image.createImage(data, 4002, 214);
                        effectAnim.images[7] = Image.createImage(data, 4216, 209);
                        effectAnim.images[8] = Image.createImage(data, 4425, 221);
                        effectAnim.images[9] = Image.createImage(data, 222, 213);
                        effectAnim.images[10] = Image.createImage(data, 435, 220);
                        effectAnim.images[11] = Image.createImage(data, 655, 216);
                        effectAnim.images[12] = Image.createImage(data, 871, 209);
                        effectAnim.images[13] = Image.createImage(data, 1080, 222);
                        effectAnim.images[14] = Image.createImage(data, 1302, 215);
                        effectAnim.images[15] = Image.createImage(data, 1517, 214);
                        effectAnim.images[16] = Image.createImage(data, 1731, 211);
                        effectAnim.images[17] = Image.createImage(data, 1942, 202);
                        effectAnim.images[18] = Image.createImage(data, 2144, 215);
                        effectAnim.images[19] = Image.createImage(data, 2576, 209);
                        effectAnim.images[20] = Image.createImage(data, 2785, 175);
                        effectAnim.images[21] = Image.createImage(data, 2960, 172);
                    }
                } catch (Exception e) {
                    // Same failure handling, reporting file 4.
                    System.out.println("load_ImgStoneFace 4 error ==" + e);
                }
                break;
        }
    }

/*
 * Draws the game's menu, dialog and score screens on a MIDP Canvas, and exchanges score records
 * with a server. paintMenuState is the single entry point: it draws the HUD, then picks one screen
 * painter by GameState.currentScene, and every painter reads shared static GameState fields plus this
 * canvas's images and font. submitScore and loadRecords do network round trips through
 * NetworkClient and store their outcome in GameState.rankingStatus. paintRankingScreen later reads that
 * code to choose which message to show. loadRecords also fills the static two-row tables that
 * paintRecordList pages through, using rankingTab as the tab index and rankingPage as the page
 * index.
 */
    /**
     * Cursor row of the result-screen grid; the value 3 moves the cursor to the single box below
     * the grid.
     */

    /**
     * The HUD is always drawn first, so every screen paints over it.
     */
    private void paintMenuState(Graphics graphics) {
        drawMenuBackground(graphics);
        // While transitionCountdown is positive only the HUD appears, and the cursorSlideX/cursorSlideY reset below is skipped
        // too.
        if (GameState.transitionCountdown > 0) {
            return;
        }
        // currentScene values with no case, such as 3, draw nothing beyond the HUD, but still reset the
        // offsets.
        switch (GameState.currentScene) {
            case 0: {
                paintMainMenuScreen(graphics);
                break;
            }
            case 1: {
                paintModeMenuScreen(graphics);
                break;
            }
            case 2: {
                paintOptionsMenu(graphics);
                break;
            }
            case 10: {
                paintRankingScreen(graphics);
                break;
            }
            case 4: {
                paintAboutScreen(graphics);
                break;
            }
            case 5: {
                paintHelpPages(graphics);
                break;
            }
            case 6: {
                paintMoreGamesConfirm(graphics);
                break;
            }
            case 7: {
                paintNameEntry(graphics);
                break;
            }
            case 8: {
                paintMyRecords(graphics);
                break;
            }
            case 9: {
                paintRankingConfirm(graphics);
                break;
            }
        }
        // cursorSlideX/cursorSlideY are added to the cursor image position by several painters; clearing them
        // after the frame makes each offset last for a single paint.
        GameState.cursorSlideX = 0;
        GameState.cursorSlideY = 0;
    }

    /**
     * Draws a 160 by 160 panel centred on screen, then chooses its text from rankingMode and, under
     * rankingMode 1, from the rankingStatus code left by submitScore or loadRecords.
     */
    private void paintRankingScreen(Graphics graphics) {
        drawPanel(graphics, GameScreen.halfScreenWidth() - 80, GameScreen.halfScreenHeight() - 80, 160, 160);
        font.setColor(0, 0, 0);
        l1 : switch (GameState.rankingMode) {
            case 1: {
                // rankingPaintCountdown is decremented once per paint and stops at 0, so it never goes
                // negative here.
                if (GameState.rankingPaintCountdown > 0) {
                    GameState.rankingPaintCountdown--;
                }
                // Codes 3, 4 and 5 also draw text 30 at the bottom-left soft-key position; codes 0
                // and 1 draw text 31 with no soft-key label.
                switch (GameState.rankingStatus) {
                    case 1: {
                        drawCenteredText(getText(31), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
                        break l1;
                    }
                    case 3: {
                        drawCenteredText(getText(40), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 4: {
                        drawCenteredText(getText(32), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 5: {
                        drawCenteredText(getText(33), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 0: {
                        drawCenteredText(getText(31), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
                        break l1;
                    }
                    case 2: {
                        // Code 2 is set when loadRecords succeeds; the table is drawn only when
                        // nameRegistered is 1, and any other nameRegistered value leaves the panel empty.
                        if (GameState.nameRegistered == 0) break l1;
                        // This plain break leaves only the inner switch, and the break after it
                        // leaves the outer one, so the effect is the same as break l1.
                        if (GameState.nameRegistered != 1) break;
                        paintRecordList(graphics);
                    }
                }
                break;
            }
            case 2: {
                // Entering state 2 clears the counter at once instead of counting it down.
                GameState.rankingPaintCountdown = 0;
                drawCenteredText(getText(33), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
            }
        }
    }

    /**
     * Draws one five-entry page of the score tables selected by rankingTab (tab) and rankingPage
     * (page), with blinking tab and paging markers.
     */
    private void paintRecordList(Graphics graphics) {
        font.setColor(0, 0, 0);
        // Tab header: tab 0 reads "1/2" and tab 1 reads "2/2".
        drawCenteredText((rankingTab + 1) + "/2", GameScreen.halfScreenWidth() + 43, GameScreen.halfScreenHeight() - 72, 314);
        // Marker 0 appears on every tab except the first, and marker 1 on every tab except the
        // last. Both blink with the 6-on, 3-off cycle of animFrame / 3 % 3.
        if (rankingTab != 0 && this.animFrame / 3 % 3 < 2) {
            drawImageAligned(graphics, arrowImages[0], GameScreen.halfScreenWidth() + 35 - 12, GameScreen.halfScreenHeight() - 71, 1);
        }
        if (rankingTab != 1 && this.animFrame / 3 % 3 < 2) {
            drawImageAligned(graphics, arrowImages[1], GameScreen.halfScreenWidth() + 73 - 12, GameScreen.halfScreenHeight() - 71, 0);
        }
        // Tab 0 shows the stage id and totalScore under the header; tab 1 shows a single fixed text.
        if (rankingTab == 0) {
            drawCenteredText(getText(255) + rankingPlace, GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 55, 314);
            drawCenteredText(getText(256) + GameState.totalScore, GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 45, 314);
        } else if (rankingTab == 1) {
            drawCenteredText(getText(257), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 50, 314);
        }
        // The clip is reset to the full screen before the separator lines are drawn.
        graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawLine(GameScreen.halfScreenWidth() - 64, GameScreen.halfScreenHeight() - 29, GameScreen.halfScreenWidth() + 63, GameScreen.halfScreenHeight() - 29);
        graphics.setColor(128, 128, 128);
        // Four dashed grey separators, each made of 26 dashes 5 pixels apart. They sit at y
        // offsets -9, 9, 27 and 45 from centre, between the row texts that start at -25 and step
        // by 18.
        for (int i = 0; i < 4; ++i) {
            for (int dash = 0; dash < 26; ++dash) {
                graphics.drawLine(GameScreen.halfScreenWidth() - 64 + dash * 5, GameScreen.halfScreenHeight() - 9 + 18 * i, GameScreen.halfScreenWidth() - 61 + dash * 5, GameScreen.halfScreenHeight() - 9 + 18 * i);
            }
        }
        // set once no further page of entries follows
        isLastRankingPage = false;
        // Counts the entries actually printed on this page, for the "is there a next page" test
        // after the loop.
        int shownCount = 0;
        // For example, page 1 gives firstIndex 5 and shows entries 5 to 9.
        int firstIndex = rankingPage * 5;
        int i = firstIndex;
        while (i < firstIndex + 5) {
            // A 0 score ends the list, so a short page stops early and marks itself as the last
            // page.
            if (rankingPlaces[rankingTab][i] == 0) {
                isLastRankingPage = true;
                break;
            }
            ++shownCount;
            if (this.rankingPlace == rankingPlaces[rankingTab][i]) {
                font.setColor(255, 0, 0);
            } else {
                font.setColor(0, 0, 0);
            }
            this.drawString("" + rankingPlaces[rankingTab][i], GameScreen.halfScreenWidth() - 60, GameScreen.halfScreenHeight() - 25 + 18 * (i - firstIndex), 314);
            // The name and the value beneath it both go through drawRightAlignedText at half+59, which is
            // how the right soft-key labels are placed at the right-hand x elsewhere.
            this.drawRightAlignedText(recordNames[rankingTab][i], GameScreen.halfScreenWidth() + 59, GameScreen.halfScreenHeight() - 25 + 18 * (i - firstIndex), 314);
            if (rankingScores[rankingTab][i] < 0L) {
                this.drawRightAlignedText("0", GameScreen.halfScreenWidth() + 59, GameScreen.halfScreenHeight() - 17 + 18 * (i - firstIndex), 314);
            } else {
                this.drawRightAlignedText("" + rankingScores[rankingTab][i], GameScreen.halfScreenWidth() + 59, GameScreen.halfScreenHeight() - 17 + 18 * (i - firstIndex), 314);
            }
            ++i;
        }
        // The i >= 10 test comes first, so rankingPlaces is never indexed at 10. For example, page 0
        // with five entries and a 0 at index 5 gives i == 5, shownCount == 5, and so no next page.
        if (i >= 10) {
            isLastRankingPage = true;
        } else if (!isLastRankingPage && shownCount == 5 && rankingPlaces[rankingTab][i] == 0) {
            isLastRankingPage = true;
        }
        // Paging markers exist only on tab 0: the previous-page marker when rankingPage > 0, and
        // the next-page marker only while isLastRankingPage says more entries follow.
        if (rankingTab == 0 && this.animFrame / 3 % 3 < 2) {
            if (rankingPage > 0) {
                this.drawImageAligned(graphics, arrowImages[2], GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 30, 5);
            }
            if (!isLastRankingPage) {
                this.drawImageAligned(graphics, arrowImages[3], GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 67, 2);
            }
        }
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
    }

    /**
     * Sends the player's key characters to the server and reports the outcome through
     * GameState.rankingStatus. The codes are 4 when connect returns 2, 5 on any other failure, 0 when
     * the score is accepted, and 3 when the server answers with a nonzero byte.
     */
    private void submitScore() {
        // Preset to 1 so that every early return leaves a nonzero result.
        this.resultCode = 1;
        // Concatenating with "" turns a missing property into the string "null" rather than a null
        // reference.
        String version = "" + this.midlet.getAppProperty("MIDlet-Version");
        String serverUrl = this.midlet.getAppProperty("Server-URL");
        int status = this.networkClient.connect(GameState.playerName, 14, version, serverUrl, 11014);
        // connect status 1 is the only one that continues; status 2 gets its own message code, and
        // every other status is treated like a broken exchange.
        if (status == 2) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 4;
            return;
        }
        if (status != 1) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        this.networkClient.sendName((byte) 1, GameState.playerName);
        // Each request must yield a count of exactly 1 from readReplyStatus before its reply is
        // read.
        if (NetworkClient.readReplyStatus() != 1) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        this.resultCode = NetworkClient.readResultByte();
        // On acceptance, nameRegistered is set to 1 so the dialog's code-2 branch can show the table
        // later, and the records are saved through the midlet.
        if (this.resultCode == 0) {
            GameState.nameRegistered = 1;
            this.midlet.saveRecords();
            GameState.rankingStatus = 0;
            return;
        }
        GameState.rankingStatus = 3;
    }

    /**
     * Fetches two score lists into the static tables and reports through GameState.rankingStatus: 2 on
     * success, 4 or 5 on failure. Each failure step closes the connection before returning, and
     * the order below must be kept because every request must return a count of 1 before its reply
     * is read.
     */
    private void loadRecords() {
        // A new connection is opened only when GameState.reuseConnection is false; otherwise the existing
        // one is reused as is.
        if (!GameState.reuseConnection) {
            String version = "" + this.midlet.getAppProperty("MIDlet-Version");
            String serverUrl = this.midlet.getAppProperty("Server-URL");
            int status = this.networkClient.connect(GameState.playerName, 14, version, serverUrl, 11014);
            if (status == 2) {
                this.networkClient.closeConnection();
                GameState.rankingStatus = 4;
                return;
            }
            if (status != 1) {
                this.networkClient.closeConnection();
                GameState.rankingStatus = 5;
                return;
            }
        }
        // Puts totalScore into the request before the first request is sent.
        this.networkClient.writeLong(0, GameState.totalScore);
        this.networkClient.sendValues("NONE", 0, 0);
        if (NetworkClient.readReplyStatus() != 1) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        // First list request; its parameters differ from the second one at 304 only in the first
        // argument (0 here, -1 there) and the last (10 here, 5 there).
        this.networkClient.writeSlot(0).writeItem(0, 0).requestRanking(0, 1, 1, 10);
        if (NetworkClient.readReplyStatus() != 1) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        // Row 0 is cleared first so entries beyond the new count read as 0, which the record list
        // treats as the end of the list.
        for (int i = 0; i < 10; ++i) {
            rankingPlaces[0][i] = 0;
        }
        int count;
        // The server total is capped at 10, the table width; for example, a total of 14 fills
        // indices 0 to 9 only.
        if ((count = NetworkClient.readEntryCount()) > 10) {
            count = 10;
        }
        for (int i = 0; i < count; ++i) {
            rankingPlaces[0][i] = NetworkClient.readEntryRank(i);
            recordNames[0][i] = NetworkClient.readEntryName(i);
            rankingScores[0][i] = NetworkClient.readEntryValue(i, 0);
        }
        // A stage id of 0 is treated as a failed exchange, and the second list is then not
        // requested.
        this.rankingPlace = NetworkClient.readPlayerRank();
        if (this.rankingPlace == 0) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        this.networkClient.writeSlot(0).writeItem(0, 0).requestRanking(-1, 1, 1, 5);
        if (NetworkClient.readReplyStatus() != 1) {
            this.networkClient.closeConnection();
            GameState.rankingStatus = 5;
            return;
        }
        // Row 1 is cleared and then filled the same way from the second reply.
        for (int i = 0; i < 10; ++i) {
            rankingPlaces[1][i] = 0;
        }
        for (int i = 0; i < NetworkClient.readEntryCount(); ++i) {
            rankingPlaces[1][i] = NetworkClient.readEntryRank(i);
            recordNames[1][i] = NetworkClient.readEntryName(i);
            rankingScores[1][i] = NetworkClient.readEntryValue(i, 0);
        }
        this.networkClient.closeConnection();
        // Code 2 tells paintRankingScreen to show the record list when nameRegistered is 1.
        GameState.rankingStatus = 2;
    }

    /**
     * Draws a 160 by 160 panel with GameState.nameEntryText centred under a rule, a 12 by 3 grid of
     * single texts, one extra entry below the grid, and a blinking red cursor box.
     */
    private void paintNameEntry(Graphics graphics) {
        drawPanel(graphics, GameScreen.halfScreenWidth() - 80, GameScreen.halfScreenHeight() - 80, 160, 160);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(253), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 45, 150);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(254), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 150);
        // Centres the text by starting it half its measured width left of the screen centre.
        drawString(GameState.nameEntryText, GameScreen.halfScreenWidth() - font.measureWidth(GameState.nameEntryText) / 2, GameScreen.halfScreenHeight() + 3, 150);
        drawLineColor(graphics, GameScreen.halfScreenWidth() - 50, GameScreen.halfScreenHeight() + 15, GameScreen.halfScreenWidth() + 50, GameScreen.halfScreenHeight() + 15, 0);
        // Cell text index is 287 + row*12 + column. For example, row 2 column 11 gives 287 + 35 =
        // 322, so the grid uses texts 287 to 322 and 323 follows below.
        for (int i = 0; i < 12; ++i) {
            for (int row = 0; row < 3; ++row) {
                drawCenteredText(getText(287 + (row * 12 + i)), GameScreen.halfScreenWidth() - 50 + i * 9, GameScreen.halfScreenHeight() + 29 + row * 11, 120);
            }
        }
        drawCenteredText(getText(323), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 59 + 6, 120);
        if (this.animFrame % 4 < 2) {
            // frameTick 3 boxes the entry below the grid. Otherwise the box sits at x = half-55 +
            // 9*frameCounter and y = half+26 + 11*frameTick, 2 pixels left of and 3 above the cell
            // text.
            if (this.frameTick == 3) {
                drawBox(graphics, GameScreen.halfScreenWidth() - 23, GameScreen.halfScreenHeight() + 57 + 6, 46, 13, 0xff0000);
            } else {
                drawBox(graphics, GameScreen.halfScreenWidth() - 55 + this.frameCounter * 9, GameScreen.halfScreenHeight() + 26 + this.frameTick * 11, 11, 13, 0xff0000);
            }
        }
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
    }

    /**
     * Draws a 126 by 100 panel centred on screen, with one message and both soft-key labels.
     */
    private void paintRankingConfirm(Graphics graphics) {
        int panelY = GameScreen.halfScreenHeight() - 50;
        drawPanel(graphics, GameScreen.halfScreenWidth() - 126 / 2, panelY, 126, 100);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(34), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 20, 120);
        drawString(getText(244), 4, GameScreen.screenHeight() - 10, 100);
        drawRightAlignedText(getText(243), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 100);
    }

    /**
     * Lists bestPoints, bestBounceCount, bestTotalDistance and totalScore under their captions, one below another.
     */
    private void paintMyRecords(Graphics graphics) {
        drawImageAligned(graphics, arrowImage, GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 73, 2);
        drawImageAligned(graphics, cloudImages[7], GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 68, 2);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(259), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 53, 314);
        drawCenteredText(GameState.bestPoints + "", GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 40, 314);
        drawCenteredText(getText(260), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 25, 314);
        drawCenteredText(GameState.bestBounceCount + "", GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 12, 314);
        drawCenteredText(getText(261), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 3, 314);
        // bestTotalDistance is shown as an integer divided by 100, so 1234 is displayed as "12 (Ft)".
        drawCenteredText((GameState.bestTotalDistance / 100) + " (Ft)", GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 16, 314);
        // Only the totalScore caption and value are red; the colour is set back to black before the
        // soft-key labels.
        font.setColor(255, 0, 0);
        drawCenteredText(getText(258), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 35, 314);
        drawCenteredText(GameState.totalScore + "", GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() + 48, 314);
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(262), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
    }

    /**
     * Draws a header image with cloudImages[5] 5 pixels below it, above a single centred text.
     */
    private void paintMoreGamesConfirm(Graphics graphics) {
        drawImageAligned(graphics, arrowImage, GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 11 - GameScreen.imageHeight(arrowImage) - 18, 2);
        drawImageAligned(graphics, cloudImages[5], GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 11 - GameScreen.imageHeight(arrowImage) - 18 + 5, 2);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(263), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 10, 314);
        drawString(getText(244), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(243), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
    }

    /**
     * Draws help page GameState.helpPage (0 to 14), a "n/15" page counter, and paging markers once
     * pageMarkerBlink reaches 3.
     */
    private void paintHelpPages(Graphics graphics) {
        int baseY = GameScreen.halfScreenHeight() + 15;
        drawImageAligned(graphics, arrowImage, GameScreen.halfScreenWidth(), baseY - 5 - GameScreen.imageHeight(arrowImage) - 23, 2);
        drawImageAligned(graphics, cloudImages[1], GameScreen.halfScreenWidth(), baseY - 5 - GameScreen.imageHeight(arrowImage) - 18, 2);
        font.setColor(0, 0, 0);
        if (GameState.helpPage < 1) {
            drawCenteredText(getText(76), GameScreen.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(1), 4, baseY - 7, 314);
        } else if (GameState.helpPage >= 1 && GameState.helpPage < 5) {
            if (GameState.helpPage == 4) {
                drawCenteredText(getText(269), GameScreen.halfScreenWidth(), baseY - 22, 314);
            } else {
                drawCenteredText(getText(259 + (GameState.helpPage - 1)), GameScreen.halfScreenWidth(), baseY - 22, 314);
            }
            drawString(getText(280 + (GameState.helpPage - 1)), 4, baseY - 7, 314);
        } else if (GameState.helpPage == 5) {
            drawCenteredText(getText(77), GameScreen.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(251), 4, baseY - 7, 314);
        } else if (GameState.helpPage >= 6 && GameState.helpPage < 11) {
            int iconX = GameScreen.halfScreenWidth() - 37;
            drawString(getText(77), 60, baseY - 23, 314);
            for (int i = 0; i < 3; ++i) {
                if ((GameState.helpPage - 6) * 3 + i < 0 || (GameState.helpPage - 6) * 3 + i >= 14 || this.itemIconImages[(GameState.helpPage - 6) * 3 + i] == null) continue;
                drawImageAligned(graphics, this.itemIconImages[(GameState.helpPage - 6) * 3 + i], iconX - 3, baseY - 5 + i * 30, 1);
            }
            // Body text index is helpPage-4, so pages 6 to 10 use texts 2 to 6.
            drawString(getText(0 + (GameState.helpPage - 4)), iconX - 2, baseY - 6, 116);
        } else if (GameState.helpPage == 11) {
            drawCenteredText(getText(78), GameScreen.halfScreenWidth(), baseY - 22, 314);
            drawCenteredText(getText(7), GameScreen.halfScreenWidth(), baseY - 7, 314);
        } else if (GameState.helpPage >= 12 && GameState.helpPage < 14) {
            drawCenteredText(getText(273), GameScreen.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(271 + (GameState.helpPage - 12)), 4, baseY - 7, 314);
        } else {
            drawCenteredText(getText(262), GameScreen.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(275), 4, baseY - 7, 314);
        }
        drawCenteredText(GameState.helpPage + 1 + "" + "/" + 15, GameScreen.halfScreenWidth(), GameScreen.screenHeight() - 10, 100);
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
        // The paging markers are hidden until pageMarkerBlink reaches 3.
        if (GameState.pageMarkerBlink < 3) {
            return;
        }
        drawImageAligned(graphics, arrowImages[1], GameScreen.halfScreenWidth() + 20, GameScreen.screenHeight() - 9, 0);
        drawImageAligned(graphics, arrowImages[0], GameScreen.halfScreenWidth() - 20, GameScreen.screenHeight() - 9, 1);
    }

    /**
     * Draws about page helpPage (0 to 3) with title 8 + helpPage. The first page also shows the
     * application's version property, and each page has a "n/4" counter.
     */
    private void paintAboutScreen(Graphics graphics) {
        int baseY = GameScreen.halfScreenHeight() - 11;
        drawImageAligned(graphics, arrowImage, GameScreen.halfScreenWidth(), baseY - GameScreen.imageHeight(arrowImage) - 23, 2);
        drawImageAligned(graphics, cloudImages[4], GameScreen.halfScreenWidth(), baseY - GameScreen.imageHeight(arrowImage) - 23 + 5, 2);
        font.setColor(0, 0, 0);
        drawCenteredText(getText(8 + GameState.helpPage), GameScreen.halfScreenWidth(), baseY - 15, 314);
        if (GameState.helpPage == 0) {
            drawCenteredText("v" + this.midlet.getAppProperty("MIDlet-Version"), GameScreen.halfScreenWidth(), baseY - 5, 314);
        }
        drawCenteredText(GameState.helpPage + 1 + "" + "/" + 4, GameScreen.halfScreenWidth(), GameScreen.screenHeight() - 10, 100);
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
        if (GameState.pageMarkerBlink < 3) {
            return;
        }
        drawImageAligned(graphics, arrowImages[1], GameScreen.halfScreenWidth() + 20, GameScreen.screenHeight() - 9, 0);
        drawImageAligned(graphics, arrowImages[0], GameScreen.halfScreenWidth() - 20, GameScreen.screenHeight() - 9, 1);
    }

    /**
     * Draws three menu rows that slide horizontally with GameState.displayWidth. Rows 0 and 1 each carry
     * a level image, row 2 a five-segment gauge, and the selected row menuCursor gets markers and the
     * bonus cursor.
     */
    private void paintOptionsMenu(Graphics graphics) {
        drawImageAligned(graphics, arrowImage, GameState.displayWidth - 50, GameScreen.halfScreenHeight() - 0 - GameScreen.imageHeight(arrowImage) * 2, 2);
        drawImageAligned(graphics, cloudImages[2], GameState.displayWidth - 50, GameScreen.halfScreenHeight() - 0 + 5 - GameScreen.imageHeight(arrowImage) * 2, 2);
        for (int i = 0; i < 3; ++i) {
            drawImage(graphics, arrowImage, GameState.displayWidth - imageWidth(arrowImage), GameScreen.halfScreenHeight() - 0 + i * GameScreen.imageHeight(arrowImage));
            drawImage(graphics, barImages[i], GameState.displayWidth - imageWidth(arrowImage) + 6, GameScreen.halfScreenHeight() - 0 + 5 + i * GameScreen.imageHeight(arrowImage));
            switch (i) {
                case 0: {
                    // The level images are picked counting down from index 4: soundSetting 1 gives
                    // barImages[4 - 1] = barImages[3]. The same rule applies to vibrationSetting on the
                    // next row.
                    drawImageAligned(graphics, barImages[4 - GameState.soundSetting], GameState.displayWidth - 26, GameScreen.halfScreenHeight() - 0 + 0 * GameScreen.imageHeight(arrowImage) + 4, 2);
                    break;
                }
                case 1: {
                    drawImageAligned(graphics, barImages[4 - GameState.vibrationSetting], GameState.displayWidth - 26, GameScreen.halfScreenHeight() - 0 + 1 * GameScreen.imageHeight(arrowImage) + 4, 2);
                    break;
                }
                case 2: {
                    byte speed = GameState.speedLevel;
                    // Five 3 by 7 segments 4 pixels apart; the first speedLevel segments take the
                    // first colour and the rest the second. For example, speed 3 fills segments 0
                    // to 2.
                    for (int segment = 0; segment < 5; ++segment) {
                        int color;
                        if (speed >= segment + 1) {
                            color = 9182470;
                        } else {
                            color = 13593091;
                        }
                        this.fillRectColor(graphics, segment * 4 + GameState.displayWidth - imageWidth(arrowImage) + 69 - (imageWidth(barImages[3]) >> 1), GameScreen.halfScreenHeight() - 0 + 2 * GameScreen.imageHeight(arrowImage) + 4, 3, 7, color);
                    }
                }
            }
        }
        drawImageAligned(graphics, arrowImages[1], GameState.displayWidth - 18 + 6, GameScreen.halfScreenHeight() - 0 + GameState.menuCursor * GameScreen.imageHeight(arrowImage) + 5, 0);
        drawImageAligned(graphics, arrowImages[0], GameState.displayWidth - 45 + 6, GameScreen.halfScreenHeight() - 0 + GameState.menuCursor * GameScreen.imageHeight(arrowImage) + 5, 1);
        // The cursor is placed from the right screen edge plus cursorJitter, then shifted by the
        // one-frame cursorSlideX/cursorSlideY offsets.
        drawImage(graphics, bonusImage, GameScreen.screenWidth() + GameState.cursorJitter - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.cursorSlideX, GameScreen.halfScreenHeight() - 0 + GameState.menuCursor * GameScreen.imageHeight(arrowImage) + GameState.cursorSlideY);
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
        drawRightAlignedText(getText(49), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
    }

    /**
     * Draws four rows with an icon and hillImages[modeMenuEntries[i]] each, then either a dialog panel
     * (when isContinueDialog) or the row cursor, then a jump overlay and the matching soft-key labels.
     */
    private void paintModeMenuScreen(Graphics graphics) {
        // Published before any drawing so the rest of this paint and outside code use the same
        // Graphics.
        GameScreen.activeGraphics = graphics;
        drawImageAligned(GameScreen.activeGraphics, arrowImage, GameState.displayWidth - 50, GameScreen.halfScreenHeight() - 15 - GameScreen.imageHeight(arrowImage) * 2, 2);
        drawImageAligned(GameScreen.activeGraphics, cloudImages[0], GameState.displayWidth - 50, GameScreen.halfScreenHeight() - 15 + 5 - GameScreen.imageHeight(arrowImage) * 2, 2);
        for (int i = 0; i < 4; ++i) {
            if (GameState.extraModeUnlocked == 0 && i == 3) {
                // the last row is drawn all the same
            }
            drawImage(GameScreen.activeGraphics, arrowImage, GameState.displayWidth - imageWidth(arrowImage), GameScreen.halfScreenHeight() - 15 + i * GameScreen.imageHeight(arrowImage));
            drawImage(GameScreen.activeGraphics, iconImages[i], GameState.displayWidth + 2 - imageWidth(arrowImage), GameScreen.halfScreenHeight() - 15 + 6 + i * GameScreen.imageHeight(arrowImage));
            drawImage(GameScreen.activeGraphics, hillImages[GameState.modeMenuEntries[i]], GameState.displayWidth + 7 - imageWidth(arrowImage), GameScreen.halfScreenHeight() - 15 + 5 + i * GameScreen.imageHeight(arrowImage));
        }
        font.setColor(0, 0, 0);
        if (GameState.isContinueDialog) {
            drawPanel(GameScreen.activeGraphics, GameScreen.halfScreenWidth() - 60, GameScreen.halfScreenHeight() - 40, 120, 80);
            // Inside the dialog, alreadyLoaded shows text 15 alone. Otherwise exitRequested shows
            // text 274, and in any other case the cursor is drawn at row cursorIndex beside text
            // 35.
            if (!this.alreadyLoaded) {
                if (this.exitRequested) {
                    drawCenteredText(getText(274), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 5, 114);
                } else {
                    drawImage(GameScreen.activeGraphics, bonusImage, GameScreen.halfScreenWidth() - 45 + GameState.cursorSlideX + GameState.cursorJitter, GameScreen.halfScreenHeight() - 22 + this.cursorIndex * 30);
                    drawCenteredText(getText(35), GameScreen.halfScreenWidth() + 12, GameScreen.halfScreenHeight() - 19, 114);
                }
            } else {
                drawCenteredText(getText(15), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 35, 114);
            }
        } else {
            drawImage(GameScreen.activeGraphics, bonusImage, GameScreen.screenWidth() + GameState.cursorJitter - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.cursorSlideX, GameScreen.halfScreenHeight() - 15 + GameState.menuCursor * GameScreen.imageHeight(arrowImage) + GameState.cursorSlideY);
        }
        font.setColor(0, 0, 0);
        // The jump panel is drawn after the dialog, so it covers it. Its branch is tested first,
        // so only its single right label is drawn.
        if (GameState.isLockedNotice) {
            drawPanel(GameScreen.activeGraphics, GameScreen.halfScreenWidth() - 62, GameScreen.halfScreenHeight() - 40, 124, 80);
            drawCenteredText(getText(252), GameScreen.halfScreenWidth(), GameScreen.halfScreenHeight() - 25, 116);
            drawRightAlignedText(getText(59), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 90);
        } else if (GameState.isContinueDialog) {
            if (!this.alreadyLoaded) {
                if (this.exitRequested) {
                    drawRightAlignedText(getText(59), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 90);
                } else {
                    drawString(getText(30), 4, GameScreen.screenHeight() - 10, 90);
                    drawRightAlignedText(getText(49), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 90);
                }
            } else {
                drawString(getText(244), 4, GameScreen.screenHeight() - 10, 90);
                drawRightAlignedText(getText(243), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 90);
            }
        } else {
            drawString(getText(30), 4, GameScreen.screenHeight() - 10, 314);
            drawRightAlignedText(getText(49), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 314);
        }
    }

    /**
     * Draws seven rows, each with an icon and cloudImages[mainMenuEntries[i]], plus the cursor on row
     * menuCursor; only the right soft-key label is drawn.
     */
    private void paintMainMenuScreen(Graphics graphics) {
        for (int i = 0; i < 7; ++i) {
            drawImage(graphics, arrowImage, GameState.displayWidth - imageWidth(arrowImage), GameScreen.halfScreenHeight() - 17 - GameScreen.imageHeight(arrowImage) * 2 + i * GameScreen.imageHeight(arrowImage));
            drawImage(graphics, iconImages[i], GameState.displayWidth - imageWidth(arrowImage) + 6, GameScreen.halfScreenHeight() - 17 - GameScreen.imageHeight(arrowImage) * 2 + i * GameScreen.imageHeight(arrowImage) + 6);
            drawImage(graphics, cloudImages[GameState.mainMenuEntries[i]], GameState.displayWidth - imageWidth(arrowImage) + 13, GameScreen.halfScreenHeight() - 17 + 5 - GameScreen.imageHeight(arrowImage) * 2 + i * GameScreen.imageHeight(arrowImage));
        }
        drawImage(graphics, bonusImage, GameScreen.screenWidth() + GameState.cursorJitter - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.cursorSlideX, GameScreen.halfScreenHeight() - 17 - GameScreen.imageHeight(arrowImage) * 2 + GameState.menuCursor * GameScreen.imageHeight(arrowImage) + GameState.cursorSlideY);
        font.setColor(0, 0, 0);
        drawRightAlignedText(getText(49), GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 10, 120);
    }

    /**
     * Draws backgroundImage at (x, y) and a vertical fill of height GameState.power whose bottom
     * edge is fixed at halfScreenHeight+43, so the fill grows upward. For example, power 30 spans
     * from half+13 to half+43. The fill's vertical position comes from the screen centre, while y
     * only places the background.
     */
    private void paintProgressBar(Graphics graphics, int x, int y) {
        this.drawImage(graphics, backgroundImage, x, y);
        int barY = 3 + GameScreen.halfScreenHeight() + 40 - GameState.power;
        // Heights above 24 use the first four-colour palette and 24 or less the second. The
        // stripes at x+4, x+5 (2 wide), x+7 (4 wide) and x+8 overlap, so drawing order decides
        // which colour shows.
        if (GameState.power > 24) {
            this.fillRectColor(graphics, x + 4 + 0, barY, 1, GameState.power, 47103);
            this.fillRectColor(graphics, x + 4 + 1, barY, 2, GameState.power, 65535);
            this.fillRectColor(graphics, x + 4 + 3, barY, 4, GameState.power, 37119);
            this.fillRectColor(graphics, x + 4 + 4, barY, 1, GameState.power, 47103);
        } else {
            this.fillRectColor(graphics, x + 4 + 0, barY, 1, GameState.power, 16730111);
            this.fillRectColor(graphics, x + 4 + 1, barY, 2, GameState.power, 16748799);
            this.fillRectColor(graphics, x + 4 + 3, barY, 4, GameState.power, 13631743);
            this.fillRectColor(graphics, x + 4 + 4, barY, 1, GameState.power, 16730111);
        }
    }


/*
 * Draws and drives a timing mini-game on a vertical bar, and routes painting for the other game
 * screens. Almost all game state lives in static GameState fields that the methods here read and
 * write; this canvas itself holds mostly images and sprites. Each tick, updateMoveState slides a
 * marker through the bar and counts down timers. handleBarGameKey reads the marker position to
 * score a press and switch GameState.barGameState, barTutorialMode and barTutorialStep. The drawing methods then render
 * whatever those fields describe. initStageState must run before a stage starts, and paintStageState
 * loads and unloads the new-game scene once before it dispatches on GameState.stage.
 */
  private Image pendingImage;
  /**
   * Of the flags below, initStageState clears dirty, alreadyLoaded, exitRequested, animFrame and
   * animFrameB when a stage starts.
   */

  /**
   * Drops the images and sprites that the stage view and its marker logic use, so they can be
   * garbage collected. effectAnim, badgeSprite, mPercentText and the title images are kept.
   * drawStageView, updateMoveState and handleBarGameKey use these fields directly, so none of them
   * may run again until the fields are reloaded.
   */
  private void releaseSceneRefs()
  {
    this.bulletImages = null;
    this.digitImages = null;
    this.charGraphics = null;
    this.waterSlots = null;
    this.readyTextImage = null;
    this.goTextImage = null;
    this.handAnim1 = null;
    this.cursorSprite = null;
    this.popupIcons = null;
    this.barFillImage = null;
    this.bubbleImages = null;
    this.bannerImage2 = null;
    this.pauseImage = null;
    this.buttonImage = null;
    this.backgroundImage = null;
    this.frameImages = null;
    this.kmDigitImages = null;
    this.kmTextImage = null;
    this.kmPointImage = null;
    this.readyCharacterBackImage = null;
  }

  /**
   * Paints the whole bar mini-game in layers: the backdrop and decorations, the character, the bar
   * and marker chosen by GameState.barGameState, the fading message images, the status panel, the
   * soft-key labels, an optional stat number and finally the dialog overlay. Because later calls
   * paint over earlier ones, this order sets what appears on top.
   */
  private void drawStageView(Graphics graphics)
  {
    int x = 0;
    int barY;

    // The fill starts below the header image's height, so the header drawn next covers only the
    // top strip.
    fillRectColor(graphics, 0, 0 + imageHeight(this.bulletImages[0]), screenWidth(), screenHeight(), 15459545);
    drawImage(graphics, this.bulletImages[0], 0, 0);
    // The x shift is GameState.swingOffset, which updateMoveState swings between 0 and 16 in steps of
    // 2, so this image sways sideways.
    drawImage(graphics, this.bulletImages[1], screenWidth() - imageWidth(this.bulletImages[1]) + GameState.swingOffset, 0 + imageHeight(this.bulletImages[0]));
    drawImageAligned(graphics, this.digitImages[0], 20, screenHeight() - 15, 5);
    drawImageAligned(graphics, this.digitImages[1], halfScreenWidth() - 60, screenHeight() - 70, 2);
    drawImageAligned(graphics, this.digitImages[2], halfScreenWidth() + 50, screenHeight() - 40, 2);
    drawImageAligned(graphics, this.digitImages[1], halfScreenWidth() + 80, screenHeight() - 80, 2);
    paintProgressBar(graphics, 3, centerYForImage(this.backgroundImage));
    // x is the character's x, then the bar's. The character's feet rest 20 px above the screen bottom.
    x = halfScreenWidth() - 38;
    drawImageAligned(graphics, this.readyCharacterBackImage, 20 + x, screenHeight() - 20 - 7, 2);
    drawAnim(graphics, this.charGraphics, x, screenHeight() - 20 - animHeight(this.charGraphics));

    // The bar sits 5 px from the right edge and is centred vertically. For example, on a 176 px
    // wide screen with a 20 px bar it starts at x = 151.
    x = screenWidth() - imageWidth(this.barFillImage) - 5;
    barY = centerYForImage(this.barFillImage);
    // The bar is hidden only in states 3 and 5 and up, that is, after the second press has
    // resolved.
    switch (GameState.barGameState)
    {
    case 0:
    case 1:
    case 2:
    case 4:
      drawImage(graphics, this.barFillImage, x, barY);
      break;
    default:
      break;
    }

    // In state 2 the banner marks the bar centre and the bubble rides with the marker. Otherwise
    // the bubble sits 4 px above the bar's bottom, which is the target zone that handleBarGameKey
    // tests in state 1.
    switch (GameState.barGameState)
    {
    case 2:
      drawImageAligned(graphics, this.bannerImage2, x + (imageWidth(this.barFillImage) >> 1), barY + (imageHeight(this.barFillImage) >> 1), 2);
      drawImageAligned(graphics, this.bubbleImages[GameState.bubbleImageIndex], x + (imageWidth(this.barFillImage) >> 1), barY + 1 + GameState.barMarkerY + 2, 2);
      break;
    case 3:
      break;
    default:
      drawImageAligned(graphics, this.bubbleImages[GameState.bubbleImageIndex], x + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.bubbleImages[GameState.bubbleImageIndex]) - 4, 2);
      break;
    }

    switch (GameState.barGameState)
    {
    case 1:
    case 2:
      // The frame index is barGameState - 1, so state 1 uses marker frame 0 and state 2 uses frame 1.
      // The y position follows barMarkerY.
      drawImage(graphics, this.handAnim1.images[(GameState.barGameState - 1)], x + 1, barY + 1 + GameState.barMarkerY);
      // the highlight frame blinks every other call
      if (GameState.highlightBlink != 0)
        drawImage(graphics, this.cursorSprite.images[(GameState.barGameState - 1)], x + 0, barY + 0 + GameState.barMarkerY);
      GameState.highlightBlink ^= 1;
      break;
    case 4:
      // In state 4, the miss state, the pause image and text 191 are stacked directly above the
      // bottom bubble.
      drawImageAligned(graphics, this.pauseImage, x + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.pauseImage) - imageHeight(this.bubbleImages[GameState.bubbleImageIndex]) - 5, 2);
      this.font.setColor(0, 0, 0);
      drawCenteredText(getText(191), x - 5 + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.pauseImage) - imageHeight(this.bubbleImages[GameState.bubbleImageIndex]) - 1, 314);
      break;
    default:
      break;
    }

    // alpha counts down once per tick in updateMoveState. From 25 it shows readyTextImage for 15 ticks
    // (values 25 to 10), then goTextImage for 9 ticks. At 0 the gauge appears only while the
    // character's currentFrame is 4.
    if (GameState.alpha >= 10)
    {
      drawImage(graphics, this.readyTextImage, centerXForImage(this.readyTextImage), centerYForImage(this.readyTextImage) - 30);
    }
    else
      if (GameState.alpha > 0)
      {
        drawImage(graphics, this.goTextImage, centerXForImage(this.goTextImage), centerYForImage(this.goTextImage) - 30);
      }
      else if (this.charGraphics.currentFrame == 4) {
        drawAnimAligned(graphics, this.waterSlots, screenWidth() - 20, halfScreenHeight() - 15, 5);
      }

    drawStatusPanel(graphics);
    this.font.setColor(0, 0, 0);
    // In playMode 0 the soft-key labels depend on barTutorialMode, and isOptionsDialog is checked only in
    // barTutorialMode 0. Other play modes choose by isOptionsDialog alone. The left label starts at x = 4,
    // and the right label is placed at screenWidth() - 4.
    switch (GameState.playMode)
    {
    case 0:
      if (GameState.barTutorialMode == 0)
      {
        if (GameState.isOptionsDialog)
        {
          drawString(getText(250), 4, screenHeight() - 10, 314);
          drawRightAlignedText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
        }
        else
        {
          drawString(getText(189), 4, screenHeight() - 10, 314);
          drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
        }
      }
      else if (GameState.barTutorialMode == 4)
      {
        drawString(getText(244), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(243), screenWidth() - 4, screenHeight() - 10, 314);
      }
      else
      {
        drawString(getText(79), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
      }
      break;

    default:
      if (GameState.isOptionsDialog)
      {
        drawString(getText(250), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
      }
      else
      {
        drawString(getText(189), 4, screenHeight() - 10, 314);
        drawRightAlignedText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
      }
      break;
    }

    // playMode 1 shows the bestBounceCount stat and playMode 2 the bestTotalDistance stat, centred at the top.
    switch (GameState.playMode)
    {
    case 1:
      drawNumber(graphics, halfScreenWidth(), 5, GameState.bestBounceCount, 16, 17);
      break;
    case 2:
      drawNumber(graphics, halfScreenWidth(), 5, GameState.bestTotalDistance, 17, 17);
      break;
    default:
      break;
    }

    // Painted last, so an open dialog covers everything above.
    drawOverlay(graphics);
  }


  /**
   * Draws a framed message only in stageModes 1 to 4. In modes 1 to 3 it appears only while
   * barGameState is 0, between marker rounds, and its position and width depend on GameState.barTutorialStep. The
   * text centre is always the frame's x plus half its width; for example, with barTutorialStep 10 the width
   * becomes 100 and the text centres at x = 60.
   */
  private void drawStatusPanel(Graphics graphics)
  {
    switch (GameState.barTutorialMode)
    {
    case 1:
    case 2:
    case 3:
      if (GameState.barGameState != 0)
        return;
      switch (GameState.barTutorialStep)
      {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      {
        int x = halfScreenWidth() - 50 - 3;
        // While totalTicks is in the range 30 to 39, the panel moves 60 px to the right.
        if (GameState.totalTicks / 10 == 3)
          x += 60;
        drawPanelFrame(graphics, x, 55, 106);
        drawMessage(x + 53, 60, 8421504);
        return;
      }
      case 1:
      {
        int x = screenWidth() - 70 - 5;
        int y = halfScreenHeight() - 30;
        drawPanelFrame(graphics, x, y, 50);
        drawMessage(x + 25, y + 5, 8421504);
        return;
      }
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      {
        int y = halfScreenHeight() - 20;
        int width = 90;
        if (GameState.barTutorialStep == 10)
          width += 10;
        drawPanelFrame(graphics, 10, y, width);
        drawMessage(10 + (width >> 1), y + 5, 8421504);
        return;
      }
      default:
        return;
      }
    case 4:
    {
      int x = halfScreenWidth() - 50 - 3;
      int y = halfScreenHeight() - 30;
      drawPanelFrame(graphics, x, y, 106);
      drawMessage(x + 53, y + 5, 8421504);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Writes the bar game's current message, text GameState.barMessageText, centred at x in the given
   * colour.
   */
  private void drawMessage(int x, int y, int color)
  {
    this.font.setColor(color >> 16 & 255, color >> 8 & 255, color & 255);
    drawCenteredText(getText(GameState.barMessageText), x, y, 314);
  }

  /**
   * Advances one tick of the mini-game; it does nothing while a dialog is open. First it
   * ping-pongs swingOffset, and then it runs the timer or motion for the current barGameState state.
   */
  private void updateMoveState()
  {
    if (GameState.isOptionsDialog)
      return;
    // swingGrowing holds the direction. Going up from 14, the value becomes 16; on the next call it is
    // no longer below 16, so it is pinned and the direction flips. Each end is therefore held for
    // one extra tick.
    if (GameState.swingGrowing == 1)
    {
      if (GameState.swingOffset < 16)
        GameState.swingOffset += 2;
      else
      {
        GameState.swingOffset = 16;
        GameState.swingGrowing ^= 1;
      }
    }
    else if (GameState.swingOffset > 0)
      GameState.swingOffset -= 2;
    else
    {
      GameState.swingOffset = 0;
      GameState.swingGrowing ^= 1;
    }
    switch (GameState.barGameState)
    {
    case 0:
      // The message fade ends by starting the marker, state 1.
      if (GameState.alpha > 0)
      {
        GameState.alpha -= 1;
        if (GameState.alpha == 0)
          GameState.barGameState = 1; 
      }
      break;
    case 1:
    case 2:
      // the marker moves up and down inside the bar
      if (!GameState.barMarkerRising)
      {
        // barMarkerRising is the direction flag: false moves the marker down and true moves it up. The
        // travel range is 0 to barHeight - markerHeight - 2. For example, with a 60 px bar and a
        // 10 px marker the limit is 48, and a step from 46 is clamped to 48.
        if (GameState.barMarkerY < imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2)
        {
          GameState.barMarkerY += 4;
          if (GameState.barMarkerY > imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2)
          {
            GameState.barMarkerY = (imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2);
            return;
          }
        }
        else
        {
          GameState.barMarkerRising = true;
          GameState.barMarkerY = (imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2);
          return;
        }
      }
      else if (GameState.barMarkerY > 0)
      {
        GameState.barMarkerY -= 4;
        if (GameState.barMarkerY < 0)
        {
          GameState.barMarkerY = 0;
          return;
        }
      }
      else
      {
        GameState.barMarkerRising = false;
        GameState.barMarkerY = 0;
        return;
      }
      break;
    case 3:
      // While the gauge's currentFrame is 1, sound 8 is requested on every tick. Otherwise, the stage
      // ends once the character reaches currentFrame 4 and its heldTicks equals frameDelays[4].
      if (this.waterSlots.currentFrame == 1)
        playSound((byte)8, false);
      else if ((this.charGraphics.currentFrame == 4) && (this.charGraphics.heldTicks == this.charGraphics.frameDelays[this.charGraphics.currentFrame]))
      {
        this.loadMode = 2;
        setPendingScreen((byte)9);
      }
      break;
    case 4:
      // Countdown started by a miss (barMissTicks = 10). At 0 the round restarts in state 1 with the
      // first bubble and the marker at the top.
      if (GameState.barMissTicks > 0)
      {
        GameState.barMissTicks -= 1;
        if (GameState.barMissTicks == 0)
        {
          GameState.bubbleImageIndex = 0;
          GameState.barMarkerY = 0;
          GameState.barMarkerRising = false;
          GameState.barGameState = 1;
        }
      }
      break;
    }
  }


  /**
   * Handles a key press for the bar game. Codes -7, -5 and 103 act as confirm and -6 as back. The
   * game logic is skipped while a dialog is open, but handleSoftKey always receives the key
   * afterwards.
   */
  private void handleBarGameKey(int key)
  {
    if (!GameState.isOptionsDialog)
    {
      switch (key)
      {
      case -7:
      case -5:
      case 103:
        if (GameState.barTutorialMode == 4)
        {
          // alpha = 25 starts the readyTextImage and arrow fade that updateMoveState counts down. The
          // marker is reset and records are saved through the midlet.
          GameState.alpha = 25;
          GameState.barTutorialMode = 0;
          GameState.lives = 0;
          GameState.isTouchEnabled = false;
          GameState.bubbleImageIndex = 0;
          GameState.barMarkerY = 0;
          GameState.barMarkerRising = false;
          GameState.tutorialDone = 1;
          this.midlet.saveRecords();
        }
        else
        {
          switch (GameState.barGameState)
          {
          case 1:
            // hit when the marker is inside the target zone at the bottom of the bar
            if ((GameState.barMarkerY + (animHeight(this.handAnim1) >> 1) >= imageHeight(this.barFillImage) - imageHeight(this.bubbleImages[GameState.bubbleImageIndex]) - 4) && (GameState.barMarkerY + (animHeight(this.handAnim1) >> 1) <= imageHeight(this.barFillImage) - 4))
            {
              GameState.barGameState = 2;
              GameState.bubbleImageIndex = 1;
              if (GameState.barTutorialMode == 0)
              {
                // bubbleImageIndex was just set to 1, so this precision test measures bubbleImages[1]. A
                // centre within 5 px of the bubble's middle earns 40% of maxPower, otherwise
                // 20%; for example, 32 or 16 when maxPower is 81.
                if (5 >= absValue(GameState.barMarkerY + (animHeight(this.handAnim1) >> 1) - (imageHeight(this.barFillImage) - (imageHeight(this.bubbleImages[GameState.bubbleImageIndex]) >> 1) - 4)))
                  GameState.power = GameState.maxPower * 40 / 100;
                else
                  GameState.power = GameState.maxPower * 20 / 100;
              }
              switch (GameState.barTutorialMode)
              {
              case 2:
                // These barTutorialMode 2 branches return so that the barTutorialStep step at the end of the
                // confirm case does not apply.
                GameState.barGameState = 0;
                GameState.barTutorialStep = 9;
                GameState.barMessageText = 23;
                return;
              default:
                break;
              }
            }
            else {
              switch (GameState.barTutorialMode)
              {
              case 2:
                GameState.barGameState = 0;
                GameState.barMessageText = 21;
                GameState.barTutorialStep = 7;
                return;
              default:
                // A miss outside barTutorialMode 2 shows the miss state for 10 ticks and clears the
                // earned power.
                GameState.barGameState = 4;
                GameState.bubbleImageIndex = 2;
                GameState.barMissTicks = 10;
                GameState.power = 0;
                break;
              }
            }
            break;
          case 2:
          {
            // markerDistance is the distance from the marker centre to barHeight/2 + bannerHeight/2, the
            // reference point for the second press.
            int markerDistance = absValue(GameState.barMarkerY + (animHeight(this.handAnim1) >> 1) - ((imageHeight(this.barFillImage) >> 1) + (imageHeight(this.bannerImage2) >> 1)));

            switch (GameState.barTutorialMode)
            {
            case 0:
              // The bonuses are tiered by markerDistance: 5 or less adds 60%, 10 or less 40%, 15 or less 30%,
              // and anything larger 10% of maxPower. One more is then added, and the total is
              // capped at maxPower. For example, 32 + 48 + 1 = 81 stays at 81 when
              // maxPower is 81.
              if (5 >= markerDistance)
                GameState.power += GameState.maxPower * 60 / 100;
              else if (10 >= markerDistance)
                GameState.power += GameState.maxPower * 40 / 100;
              else if (15 >= markerDistance)
                GameState.power += GameState.maxPower * 30 / 100;
              else if (15 <= markerDistance) {
                GameState.power += GameState.maxPower * 10 / 100;
              }
              this.charGraphics.enabled = true;
              GameState.barGameState = 3;
              GameState.power += 1;
              if (GameState.power > GameState.maxPower) GameState.power = GameState.maxPower;
              break;
            default:
              if (5 >= markerDistance)
              {
                // This path breaks instead of returning, so the barTutorialStep step below raises barTutorialStep from
                // 12 to 13 and plays sound 1. The looser path returns with barTutorialStep 11.
                GameState.barTutorialMode = 2;
                GameState.barGameState = 0;
                GameState.bubbleImageIndex = 1;
                GameState.barTutorialStep = 12;
                GameState.barMessageText = 28;
              }
              else
              {
                GameState.barTutorialMode = 2;
                GameState.barGameState = 0;
                GameState.bubbleImageIndex = 2;
                GameState.barTutorialStep = 11;
                GameState.barMessageText = 27;
                return;
              }
              break;
            }

            break;
          }
          default:
            break;
          }

        }

        // On each confirm press that did not return early in stageModes 1 to 3, barTutorialStep moves one
        // step. It restarts the marker at 8, snaps 11 or 12 back to 10 in state 2, plays a sound
        // at 13, and enters barTutorialMode 4 at 14. For example, after a stage-2 miss set barTutorialStep to 7,
        // the next press gives 8 and a new marker round.
        if ((GameState.barTutorialMode == 1) || (GameState.barTutorialMode == 2) || (GameState.barTutorialMode == 3))
        {
          GameState.barTutorialStep += 1;
          if (GameState.barTutorialStep == 8)
          {
            GameState.barTutorialMode = 2;
            GameState.barGameState = 1;
          }
          else if ((GameState.barTutorialStep == 11) || (GameState.barTutorialStep == 12))
          {
            GameState.barTutorialMode = 2;
            GameState.barGameState = 2;
            GameState.bubbleImageIndex = 1;
            GameState.barTutorialStep = 10;
            GameState.barMessageText = 24;
          }
          else if (GameState.barTutorialStep == 13) {
            playSound((byte)1, true);
          }
          else if (GameState.barTutorialStep == 14)
          {
            GameState.barTutorialMode = 4;
            GameState.barGameState = 0;
            GameState.bubbleImageIndex = 1;
            GameState.barTutorialStep = 12;
            GameState.barMessageText = 29;
          }
        }

        break;
      case -6:
        // Back from barTutorialMode 4 returns to barTutorialMode 2 at barTutorialStep 7. In playMode 0, back from any
        // mode except 0 jumps to barTutorialMode 4 with the same values as the barTutorialStep-14 path.
        if (GameState.barTutorialMode == 4)
        {
          GameState.barTutorialMode = 2;
          GameState.barGameState = 0;
          GameState.barTutorialStep = 7;
          GameState.barMessageText = 18;
          playSound((byte)1, true);
        }
        else if ((GameState.playMode == 0) && (GameState.barTutorialMode != 0))
        {
          GameState.barTutorialMode = 4;
          GameState.barGameState = 0;
          GameState.bubbleImageIndex = 1;
          GameState.barTutorialStep = 12;
          GameState.barMessageText = 29;
        }
        break;
      default:
        break;
      }

    }
    handleSoftKey(key);
  }


  /**
   * Resets GameState for a fresh stage, then branches on playMode to choose the starting stage
   * and load it through enterStage. Finally it allocates an off-screen image.
   */
  private void initStageState()
  {
    resetDelay();
    this.animFrame = 0;
    this.alreadyLoaded = false;
    this.exitRequested = false;
    this.dirty = false;
    GameState.turnsLeft = 0;
    GameState.isEventRunning = false;
    GameState.currentEvent = 0;
    GameState.stage = 0;
    GameState.lives = 0;
    GameState.resumeStage = 0;
    GameState.resumeLives = 0;
    GameState.resumeTurnsLeft = 0;
    GameState.stageEndFlag = 0;
    // For example, displayHeight 200 gives bufferPos 130, baseWaterY 160 and waterY 160.
    GameState.bufferPos = GameState.displayHeight - 70;
    GameState.tempJ = 30;
    GameState.baseWaterY = GameState.bufferPos + GameState.tempJ;
    GameState.pathPhase = 0;
    GameState.waterY = GameState.baseWaterY;
    GameState.currentScreen = 3;
    GameState.pathLevel = GameState.startPathLevel;
    GameState.layer = 0;
    GameState.rank = 0;
    GameState.bounceCount = 0;
    GameState.stageProgress = 0;
    GameState.totalDistance = 0;
    GameState.bounceDistance = 0;
    GameState.targetId = -1;
    GameState.velocityX = 0;
    GameState.offsetX = screenWidth();
    GameState.offsetY = 3;
    GameState.isRoundOver = false;
    GameState.isEventRunning = false;
    GameState.currentEvent = 0;
    GameState.turnsLeft = 0;
    GameState.targetNumber = -1;
    GameState.stage = 0;
    GameState.lastChoice = -1;
    GameState.powerBarCountdown = 0;
    GameState.activeColumn = 1;
    GameState.previousColumn = 1;
    GameState.pathLevelToRestore = -1;
    GameState.isEnabled = false;
    GameState.bank = 0;
    GameState.stepIndex = 0;
    GameState.isOptionsDialog = false;
    GameState.optionsDialogCursor = 0;
    GameState.messageIndex = 0;
    GameState.isMessage = false;
    GameState.isMessageClosing = false;
    GameState.messageOpenStep = 0;
    GameState.isAnimationFrozen = false;
    GameState.isVisibleMenu = true;
    GameState.barMessageText = 0;
    GameState.totalTicks = 0;

    // rank and bounceCount were just set to 0, so this test reduces to playMode == 0.
    if ((GameState.playMode == 0) && (GameState.rank == 0) && (GameState.bounceCount == 0)) {
      GameState.isRepeat = true;
    } else {
      GameState.isRepeat = false;
    }

    this.animFrameB = 0;
    GameState.isAutoMessage = false;
    GameState.isNomPhase = false;
    GameState.roundStepsLeft = 0;
    // Integer form of (H - W) * (1 - power / H). For example, H = 81, W = 20 and power = 32 give
    // 61 - 1952/81 = 61 - 24 = 37.
    GameState.tempP = (GameState.maxPower - GameState.screenWidth - GameState.power * (GameState.maxPower - GameState.screenWidth) / GameState.maxPower);
    GameState.stoneY = GameState.waterY;
    GameState.stoneRow = GameState.waterRow;
    updateScrollLayout();
    GameState.isBadgeTaken = false;
    GameState.isBadgeShown = false;
    GameState.isBadgePointShown = false;

    for (int i = 0; i < GameState.gradeCounts.length; i++) {
      GameState.gradeCounts[i] = 0;
    }

    GameState.stageProgress = 0;
    GameState.bounceCount = GameState.stageProgress;
    GameState.stepIndex = 0;
    GameState.lives = 0;
    GameState.barTutorialMode = 0;
    GameState.stepIndex = 0;

    // recordStage and lastEvent keep the starting bestBounceStage/bestBounceCount or bestDistanceStage/bestTotalDistance, and are 0 for
    // the other play modes.
    switch (GameState.playMode)
    {
    case 1:
      GameState.recordStage = GameState.bestBounceStage;
      GameState.lastEvent = GameState.bestBounceCount;
      break;
    case 2:
      GameState.recordStage = GameState.bestDistanceStage;
      GameState.lastEvent = GameState.bestTotalDistance;
      break;
    default:
      GameState.recordStage = 0;
      GameState.lastEvent = 0;
    }

    switch (GameState.playMode)
    {
    case 0:
      GameState.totalTicks = 0;
      GameState.isRepeat = true;
      GameState.isScriptedRoundActive = false;
      GameState.isAutoMessage = false;
      GameState.isManual = false;
      GameState.barTutorialStep = 0;
      this.speedLevel = 0;
      GameState.isGrid = true;
      GameState.isNomPhase = false;
      GameState.rowCount = 0;
      GameState.roundStepsLeft = 0;
      GameState.roundsStarted = 0;
      GameState.continuePage = 0;
      // Saved progress, meaning a non-zero savedNextStage or savedPoints, resumes at stage savedNextStage; otherwise the game
      // starts at stage 0. Both paths reset the camera.
      if ((GameState.savedNextStage == 0) && (GameState.savedPoints == 0))
      {
        enterStage((byte)0);
        GameState.stageProgress = 0;
        GameState.bounceCount = 0;
      }
      else
      {
        enterStage((byte)GameState.savedNextStage);
        GameState.stageProgress = 0;
        GameState.bounceCount = 0;
      }
      GameState.points = GameState.savedPoints;
      GameState.continuesUsed = GameState.savedContinuesUsed;
      break;
    case 3:
      // playMode 3 opens on stage 16, which paintStageState draws with drawCountScene. The player
      // reset and digit images come before configureLevel and enterStage.
      GameState.stage = 16;
      GameState.timerTicks = 0;
      GameState.moveTick = 0;
      GameState.comboCount = 0;
      GameState.podium = 0;
      GameState.compareNumber = 0;
      GameState.isMessage = true;
      GameState.isMessageClosing = false;
      GameState.messageOpenStep = 0;
      GameState.isAnimationFrozen = true;
      GameState.isWrongAnswer = false;

      resetPlayerState();
      loadNumberImages();

      configureLevel(GameState.levelKind);
      enterStage((byte)0);
      GameState.pathLevel = 0;
      GameState.stageProgress = 80;
      break;
    default:
      enterStage((byte)0);
      GameState.pathLevel = 0;

      // With stageSelectIndex 3, playMode 1 starts at bounceCount 150 and the other play modes at totalDistance
      // 20000.
      if (GameState.stageSelectIndex == 3) {
        if (GameState.playMode == 1) GameState.bounceCount = 150; else
          GameState.totalDistance = 20000;
      }
    }
    // The off-screen image is viewWidth wide and half of displayHeight plus 10 high.
    GameState.backBuffer = Image.createImage(GameState.viewWidth, (GameState.displayHeight >> 1) + 10);
    GameState.backBuffer.getGraphics();
  }


  /**
   * Paints one frame of the current screen. The new-game scene is loaded, drawn and unloaded once,
   * because the flag is cleared right after. The base scene is then chosen by GameState.stage;
   * stages with no case draw no base. The shared overlays follow: the bonus, the status, the top
   * counter, the top bar except on stages 17 and 18, and the dialog last.
   */
  private void paintStageState(Graphics graphics)
  {
    if (GameState.stageSpritesPending)
    {
      initStageSprites(GameState.level);
      drawAndUnloadScene(graphics);
      GameState.stageSpritesPending = false;

      collectGarbage();
    }
    switch (GameState.stage)
    {
    case 0:
    case 1:
    case 5:
    case 6:
    case 9:
    case 10:
    case 11:
      drawIntroScene(graphics);
      break;
    case 2:
      drawFrame(graphics);
      break;
    case 3:
    case 4:
      drawStoryScene(graphics);
      break;
    case 7:
      drawCreditsScene(graphics);
      break;
    case 8:
      drawResultScene(graphics);
      break;
    case 12:
      drawEndingScene(graphics);
      break;
    case 13:
      drawSelectScene(graphics);
      break;
    case 14:
      drawIntroScene(graphics);
      break;
    case 16:
      drawResultScene(graphics);
      break;
    case 17:
      drawCounterPanel(graphics);
      break;
    case 18:
      drawModeMenu(graphics);
      break;
    default:
      break;
    }
    drawExpBonus(graphics);
    // Any exception from drawStatus is swallowed, so the counter, bar and dialog are still painted
    // in that frame.
    try
    {
      drawStatus(graphics);
    }
    catch (Exception ignored)
    {
    }
    drawTopCounter(graphics);
    if ((GameState.stage != 17) && (GameState.stage != 18))
      drawTopBar(graphics);
    drawOverlay(graphics);
  }


  private void drawOverlay(Graphics graphics)
  {
    if (GameState.isOptionsDialog)
      drawDialog(graphics);
  }

  /**
   * Returns the target shown on the continuePage 3 menu. playMode 0 gives (rank + 1) * 20 only when
   * armorLevel is 1, for example 60 at rank 2, and 0 otherwise. playMode 1 gives 100, playMode
   * 2 gives 15000 and any other gives 99999.
   */
  private static int goalScore()
  {
    int goal = 0;
    switch (GameState.playMode)
    {
    case 0:
      if (GameState.armorLevel == 1)
        goal = (GameState.rank + 1) * 20;
      break;
    case 1:
      goal = 100;
      break;
    case 2:
      goal = 15000;
      break;
    default:
      goal = 99999;
    }

    return goal;
  }

  /**
   * Draws a centred menu box over a background scene. Its title, row count, width and subtitle all
   * depend on GameState.continuePage.
   */
  private void drawModeMenu(Graphics graphics)
  {
    int titleIndex = 0;
    int rows = 0;
    int useCounterPanel = 0;

    switch (GameState.continuePage)
    {
    case 3:
    case 4:
      break;
    case 0:
    case 1:
    case 2:
    default:
      if (!GameState.isRoundOver)
      {
        // useCounterPanel records that the counter panel is the background, drawn once below. tileTypes 3 and
        // 4 leave it at 0 and use the playfield.
        useCounterPanel = 1;
      }
      else
      {
        drawIntroScene(graphics);
      }
    }

    if (useCounterPanel != 0)
      drawCounterPanel(graphics);
    else
      drawIntroScene(graphics);
    // titleIndex selects the title text 41 + titleIndex, and rows is the number of 15 px rows used to size the box.
    switch (GameState.continuePage)
    {
    case 0:
      titleIndex = 0;
      rows = 4;
      break;
    case 1:
      titleIndex = 1;
      rows = 3;
      break;
    case 2:
      titleIndex = 2;
      rows = 2;
      break;
    case 3:
      titleIndex = 3;
      rows = 4;
      break;
    case 4:
      titleIndex = 4;
      rows = 4;
    }

    int narrowBoxX = halfScreenWidth() - 54;
    // The box top rises 7 px per row to stay near the centre. For example, rows = 4 gives boxY =
    // halfScreenHeight() - 40 and a height of 81. continuePage 2 is narrower (108 instead of 126) and
    // 5 px shorter.
    int boxY = halfScreenHeight() - 12 - 7 * rows;
    if (GameState.continuePage == 2)
      drawPanel(graphics, narrowBoxX, boxY, 54 * 2, 21 + rows * 15 - 5);
    else {
      drawPanel(graphics, halfScreenWidth() - 63, boxY, 63 * 2, 21 + rows * 15);
    }
    if ((GameState.continuePage == 0) || (GameState.continuePage == 3) || (GameState.continuePage == 4))
    {
      fillRectColor(graphics, halfScreenWidth() - 30, boxY + 38 + this.speedLevel * 20, 60, 12, 16776960);
    }
    this.font.setColor(0, 0, 0);
    drawCenteredText(getText(41 + titleIndex), halfScreenWidth(), boxY + 11, 116);
    if (GameState.continuePage == 3)
    {
      // The subtitle shows the goalScore value between "(" and text 48.
      drawCenteredText(new StringBuffer().append("(").append(goalScore()).append(" ").append(getText(48)).toString(), halfScreenWidth(), boxY + 21, 122);
    }
    else if (GameState.continuePage == 4)
    {
      if (GameState.playMode == 1)
        drawCenteredText(getText(46), halfScreenWidth(), boxY + 21, 102);
      else if (GameState.playMode == 2) {
        drawCenteredText(getText(47), halfScreenWidth(), boxY + 21, 102);
      }

    }
  }

  /**
   * Draws a 104 by 128 px box centred over the playfield. It holds four icon and number rows 15 px
   * apart, a separator, the colour count, and a counting-up total.
   */
  private void drawCounterPanel(Graphics graphics)
  {
    int i = 0;

    int panelX = halfScreenWidth() - 52;
    int panelY = halfScreenHeight() - 58;
    drawIntroScene(graphics);

    drawPanel(graphics, panelX, panelY, 52 * 2, 64 * 2);

    for (i = 0; i < 4; i++)
    {
      drawImage(graphics, this.effectAnim.images[i], panelX + 24, panelY + 6 + i * 15);
      int numberKind;
      if (i < 2)
        numberKind = 4;
      else {
        numberKind = 5;
      }
      // The number's fourth argument is 4 for the first two rows and 5 for the others.
      drawNumber(graphics, panelX + 57, panelY + 8 + i * 15, GameState.gradeCounts[i], numberKind, 20);
    }

    // dotted separator line
    for (i = 0; i < 13; i++) {
      // 13 dashes, each 5 px long and 7 px apart, starting at panelX + 9, so the line spans 89 px at y
      // = panelY + 68.
      fillRectColor(graphics, panelX + 9 + i * 7, panelY + 34 * 2, 5, 1, 16684293);
    }
    drawImageAligned(graphics, this.mPercentText, halfScreenWidth(), panelY + 73, 2);
    drawNumber(graphics, halfScreenWidth(), panelY + 76 + 15, GameState.tallyPercent, 13, 17);

    drawImage(graphics, this.badgeSprite.images[2], panelX + 27, panelY + 90 + 20);
    // The displayed total is points + rewardPointsShown. rewardPointsShown rises by one per paint until it
    // reaches rewardPoints, so the number counts up; for example, from 0 to 5 it takes five frames.
    drawNumber(graphics, panelX + 40, panelY + 91 + 20, GameState.points + GameState.rewardPointsShown, 12, 20);
    if (GameState.rewardPointsShown < GameState.rewardPoints)
      GameState.rewardPointsShown += 1;
  }

/*
 * Paints the play screen for the current stage and game mode, reading almost all of its input from
 * static GameState fields. drawFrame always paints the backdrop first. It then draws either the
 * ground-level scene through drawHills, drawClouds and drawPlayfield, or, once launchTimer is
 * non-negative or a bonus round is on, the flight view with motion lines, the flying sprite, the
 * charge gauge and the score, and ends with the skill icon. drawBackdrop can and drawGround always
 * does paint into GameState.backBuffer instead of the screen. drawFrame also adds to
 * GameState.streakLength, so each call moves the streak animation on.
 */
// Drawing routines for the play screen: the power bar, the frame and its motion lines,
// the backdrop, the ground and the playfield, with the image and animation fields they use.
    SS2 game;
    private Image[] playerFrames;
    private Image[] landingFrames;
    private Image[] effectFrames;
    private Image[] itemFrames;
    private Image groundTile;
    private Image sceneryImage;
    private Image sceneryImage2;
    private Image sceneryImage3;
    private Image groundTile2;
    private Image groundTile3;
    private Image overlayImage2;
    private Image overlayImage3;
    private Image skyTile;
    private Image anchorImage;
    private Image seaBubbleImage;
    private Image flyingImage;
    private Image trailImage;
    private Image horizonTile;
    /**
     * May be null; drawGround checks it before tiling it along the horizon.
     */
    private Image groundStrip;
    /**
     * Its half width is subtracted from every x it is drawn at, so the marker sits centred on the
     * end of the filled bar.
     */
    private Image powerMarker;
    private Image targetMarker;
    private Image powerBarIcon;
    private Image powerBarFrame;
    /**
     * Indexed by the 0 to 2 variant that drawPlayfield picks from the scroll position on stage 2.
     */
    private Image[] accentImages;
    /**
     * Only entries 0 and 1 are read, both on stage 2 in drawGround.
     */
    private Image[] borderImages;
    private Image groundPatch;
    private Image foregroundImage;
    private Image skyDecoration;
    private Image foregroundImage2;
    private ImageSlots sparkleAnim;
    private ImageSlots smallStarAnim;
    private Image recordMarker;
    boolean running;

    private void drawPowerBar(Graphics gfx, int barX, int barY)
    {
        int barWidth = 79;
        int barHeight = 3;
        int shift = 1;
        int maxFill = barWidth;
        int fill = 0;
        int shownDistance = 0;
        // The bar is skipped while the compact HUD is still counting up to 10 and whenever
        // displayMode is 2; in compact mode only the icon, track and markers are drawn, without
        // the frame.
        if ((!GameState.compactHud || GameState.hudDelay >= 10) && GameState.displayMode != 2)
        {
            if (!GameState.compactHud)
            {
                drawImage(gfx, barFrameImage, barX, barY);
            }

            // Right-aligns the icon 7 px inside the frame and centres it vertically by subtracting
            // half the icon height from half the frame height.
            drawImage(gfx, barIconImage, barX + imageWidth(barFrameImage) - imageWidth(barIconImage) - 7, barY + (imageHeight(barFrameImage) >> shift) - (imageHeight(barIconImage) >> shift));
            // Full-width empty track; the filled part is painted over it later at the same
            // position and height.
            fillRectColor(gfx, barX + 6, barY + 14, barWidth, barHeight, 16684293);

            // The bonus round on stage 4 of mode 0 scales against stageLimits[15] instead of the
            // per-stage distance, and shows the recorded mark once hudDelay has run out.
            if (GameState.gameMode == 0 && GameState.stage == 4 && GameState.bonusRound)
            {
                if (GameState.hudDelay <= 0)
                {
                    shownDistance = GameState.bonusMark;
                    // Integer scaling onto the 79 px bar: a bonusMark of 300 against a limit of
                    // 600 gives 79 * 300 / 600 = 39 px.
                    fill = shownDistance * barWidth / GameState.stageLimits[15];
                    drawImage(gfx, endMarkerImage, barX + 6 - (imageWidth(endMarkerImage) >> shift) + fill, barY + 5);
                }
            }
            else
            {
                // Modes 1 and 2 show a target marker when the player is on the target stage and a
                // target distance is set.
                switch (GameState.gameMode)
                {
                    case 1:
                    case 2:
                        if (GameState.stage == GameState.targetStage && GameState.targetDistance > 0)
                        {
                            if (GameState.targetDistance > 0)
                            {
                                // Scaled the same way as the fill, so the target and power markers
                                // share one ruler: a target of 750 over a level offset of 1000
                                // gives 79 * 750 / 1000 = 59 px.
                                fill = maxFill * GameState.targetDistance / getStateValue(GameState.stage);
                                drawImage(gfx, targetMarker, barX + 6 - (imageWidth(targetMarker) >> shift) + fill, barY + 5);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            // Only modes 0 to 2 feed the distance in; any other mode leaves shownDistance at 0, so the
            // computed fill is 0 too.
            switch (GameState.gameMode)
            {
                case 0:
                case 1:
                case 2:
                    shownDistance = GameState.distance;
                    break;

                default:
                    break;
            }

            // For stage 7 and above outside the bonus case, fill is not recomputed here and keeps
            // whatever the earlier steps left.
            if (GameState.gameMode == 0 && GameState.stage == 4 && GameState.bonusRound)
            {
                fill = maxFill * GameState.bonusDistance / GameState.stageLimits[15];
            }
            else if (GameState.stage < 7)
            {
                switch (GameState.gameMode)
                {
                    case 0:
                        // In mode 0 the fill is only set when limitMode is 1, against the stage's
                        // own entry starting at stageLimits[16]; otherwise it stays 0.
                        if (GameState.limitMode == 1)
                        {
                            fill = maxFill * shownDistance / GameState.stageLimits[16 + GameState.stage];
                        }

                        break;

                    default:
                        // For example, a distance of 500 over a level offset of 1000 gives 79 *
                        // 500 / 1000 = 39 px.
                        fill = maxFill * shownDistance / getStateValue(GameState.stage);
                }
            }

            // Clamping keeps both the filled rectangle and the marker within the 0 to 79 px track
            // even when distance passes the limit or is negative.
            if (fill < 0)
            {
                fill = 0;
            }

            if (fill > maxFill)
            {
                fill = maxFill;
            }

            fillRectColor(gfx, barX + 6, barY + 14, fill, barHeight, 10420269);
            drawImage(gfx, powerMarker, barX + 6 - (imageWidth(powerMarker) >> shift) + fill, barY + 5);

            switch (GameState.gameMode)
            {
                case 1:
                case 2:
                    // While a boost runs, a sparkle sits over the marker, 3 px right of its
                    // centring x, and two small stars sit 12 px to either side, 2 px lower.
                    if (GameState.boostTime > 0)
                    {
                        drawAnimAligned(gfx, carSprite, barX + 9 - (imageWidth(powerMarker) >> shift) + fill, barY + 5 + 5, 5);
                        drawAnimAligned(gfx, effectSprites, barX + 9 - (imageWidth(powerMarker) >> shift) + fill - 12, barY + 5 + 7, 4);
                        drawAnimAligned(gfx, effectSprites, barX + 9 - (imageWidth(powerMarker) >> shift) + fill + 12, barY + 5 + 7, 3);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private void drawFrame(Graphics gfx)
    {
        int numberStyle = 0;
        // Painted straight onto gfx, not the back buffer, so it clears the screen for both views
        // below.
        drawBackdrop(gfx, false);

        // The ground-level scene is shown only before launch (negative timer) and outside bonus
        // rounds.
        if (GameState.launchTimer < 0 && !GameState.bonusRound)
        {
            drawBackdropImage(gfx);
            drawMidLayer(gfx);
            drawPlayfield(gfx);
        }
        else
        {
            // Adding to the shared length on every frame makes the streaks in drawMotionLines grow
            // 2 px per call; nothing here resets it.
            GameState.streakLength += 2;
            drawMotionLines(gfx);

            // The sprite is hidden only in mode 0 on stage 4, unless a bonus round is on and the
            // score is already positive.
            if (GameState.gameMode == 0 && GameState.stage == 4 && GameState.bonusRound && GameState.score > 0 || GameState.gameMode != 0 || GameState.stage != 4)
            {
                drawImage(gfx, boosterFlyImage, halfScreenWidth() - (imageWidth(boosterFlyImage) >> 1), GameState.playerY + GameState.playerYOffset - 15);
                // Three trail copies are stacked left of the sprite: one flush with it, one 5 px
                // further left and 8 px down, and one flush and 15 px down.
                drawImage(gfx, boosterFireImage, halfScreenWidth() - (imageWidth(boosterFlyImage) >> 1) - imageWidth(boosterFireImage), GameState.playerY + GameState.playerYOffset - 15);
                drawImage(gfx, boosterFireImage, halfScreenWidth() - (imageWidth(boosterFlyImage) >> 1) - imageWidth(boosterFireImage) - 5, GameState.playerY + GameState.playerYOffset - 15 + 8);
                drawImage(gfx, boosterFireImage, halfScreenWidth() - (imageWidth(boosterFlyImage) >> 1) - imageWidth(boosterFireImage), GameState.playerY + GameState.playerYOffset - 15 + 15);
            }

            // The flag is false only while drawChargeGauge runs and is left true afterwards.
            GameState.gaugeFrame = false;
            drawChargeGauge(gfx);
            GameState.gaugeFrame = true;
            // Style 2 is used in mode 2 and in the stage 4 bonus round of mode 0; every other
            // case, including unlisted modes, keeps style 0.
            switch (GameState.gameMode)
            {
                case 0:
                    if (GameState.stage == 4 && GameState.bonusRound)
                    {
                        numberStyle = 2;
                    }
                    else
                    {
                        numberStyle = 0;
                    }

                    break;

                case 1:
                    numberStyle = 0;
                    break;

                case 2:
                    numberStyle = 2;
                    break;

                case 3:
                    numberStyle = 0;
                    break;

                default:
                    break;
            }

            drawNumber(gfx, halfScreenWidth(), 5, GameState.score, numberStyle, 17);
        }

        // Drawn last in both branches, so the icon lies above everything else.
        drawSkillIcon(gfx);
    }

    private void drawMotionLines(Graphics gfx)
    {
        int baseX = 0;
        int baseY = 0;
        // The two halves each get 2 extra rows so they overlap in the middle and leave no gap when
        // the height is odd: with a height of 207 the top covers rows 0 to 104 and the bottom
        // starts at row 103.
        fillRectColor(gfx, 0, 0, screenWidth(), screenHeight() / 2 + 2, 160);
        fillRectColor(gfx, 0, screenHeight() / 2, screenWidth(), screenHeight() / 2 + 2, 37119);

        // Tile count is screen width / 37 + 1, so a 176 px wide screen draws 5 tiles along the
        // horizon line.
        for (int tile = 0; tile < screenWidth() / 37 + 1; ++tile)
        {
            drawImage(gfx, boosterBackwater, tile * imageWidth(boosterBackwater), halfScreenHeight());
        }

        // A quarter of the canvas width and an eighth of its height anchor both the streaks and
        // the star field.
        baseX = GameState.canvasWidth >> 2;
        baseY = GameState.canvasHeight >> 3;
        // Speed streaks, each one pixel high and growing with the streak length
        gfx.setColor(32, 183, 255);
        // Each streak keeps a fixed right end at baseX + 50 + k and extends streakLength pixels to
        // the left; the clip is set to exactly the rectangle about to be filled.
        setClipRect(gfx, baseX + 50 + 67 - GameState.streakLength, baseY + 8, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 67 - GameState.streakLength, baseY + 8, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 40 - GameState.streakLength, baseY + 26, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 40 - GameState.streakLength, baseY + 26, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 31 - GameState.streakLength, baseY + 60, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 31 - GameState.streakLength, baseY + 60, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 57 - GameState.streakLength, baseY + 95, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 57 - GameState.streakLength, baseY + 95, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 18 - GameState.streakLength, baseY + 103, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 18 - GameState.streakLength, baseY + 103, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 56 - GameState.streakLength, baseY + 131, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 56 - GameState.streakLength, baseY + 131, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 127 - GameState.streakLength, baseY + 19, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 127 - GameState.streakLength, baseY + 19, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 140 - GameState.streakLength, baseY + 7, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 140 - GameState.streakLength, baseY + 7, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 119 - GameState.streakLength, baseY + 101, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 119 - GameState.streakLength, baseY + 101, GameState.streakLength, 1);
        setClipRect(gfx, baseX + 50 + 126 - GameState.streakLength, baseY + 123, GameState.streakLength, 1);
        gfx.fillRect(baseX + 50 + 126 - GameState.streakLength, baseY + 123, GameState.streakLength, 1);

        // Three passes repeat the same nine star positions, shifted to x = 0, a quarter width + 10
        // and half width + 20, to spread one pattern across the screen.
        for (int pass = 0; pass < 3; ++pass)
        {
            switch (pass)
            {
                case 0:
                    baseX = 0;
                    break;

                case 1:
                    baseX = (GameState.canvasWidth >> 2) + 10;
                    break;

                case 2:
                    baseX = (GameState.canvasWidth >> 1) + 20;
                    break;
            }

            drawImage(gfx, bigStar, baseX + 21, baseY + 47);
            drawImage(gfx, bigStar, baseX + 46, baseY + 17);
            drawImage(gfx, bigStar, baseX + 84, baseY + 30);
            drawImage(gfx, bigStar, baseX + 100, baseY + 5);
            drawImage(gfx, bigStar, baseX + 104, baseY + 57);
            drawImage(gfx, bigStar, baseX + 67, baseY + 91);
            drawImage(gfx, bigStar, baseX + 10, baseY + 113);
            drawImage(gfx, bigStar, baseX + 50, baseY + 122);
            drawImage(gfx, bigStar, baseX + 96, baseY + 134);
        }

        // The badge shows only in displayMode 0 during the stage 4 bonus round of mode 0, centred
        // 10 px above the screen centre.
        if (GameState.displayMode == 0 && GameState.gameMode == 0 && GameState.stage == 4 && GameState.bonusRound)
        {
            drawAnimAligned(gfx, badgeSprite2, centerXForAnim(badgeSprite2), centerYForAnim(badgeSprite2) - 10, 3);
        }
    }

    private void drawBackdrop(Graphics gfx, boolean toBuffer)
    {
        short horizon = GameState.horizonOffset;

        // With toBuffer set, the caller's gfx is replaced, so the backdrop lands in the shared
        // back buffer instead.
        if (toBuffer)
        {
            gfx = GameState.backBuffer.getGraphics();
        }

        switch (GameState.stage)
        {
            case 0:
                // The sky and ground split sits a quarter of the height above the bottom, raised
                // by horizonOffset: a height of 208 with offset 0 splits at 208 - 52 + 2 = 158,
                // and the lower band is 52 rows high.
                fillRectColor(gfx, 0, 0, screenWidth(), screenHeight() - (screenHeight() >> 2) - horizon + 2, 2353400);
                fillRectColor(gfx, 0, screenHeight() - (screenHeight() >> 2) - horizon + 2, screenWidth(), screenHeight() - (screenHeight() - (screenHeight() >> 2) - horizon + 2) + 2, 2144255);
                break;

            case 1:
                // Stage 1 uses fixed bands of 45 and 40 rows, and the third band fills everything
                // from row 85 down.
                fillRectColor(gfx, 0, 0, screenWidth(), 45, 12050414);
                fillRectColor(gfx, 0, 45, screenWidth(), 40, 1623039);
                fillRectColor(gfx, 0, 45 + 40, screenWidth(), screenHeight() - 45 - 40 + 2, 37119);
                break;

            case 2:
                fillRectColor(gfx, 0, 0, screenWidth(), screenHeight() - (screenHeight() >> 2) - horizon + 2, 16738559);
                fillRectColor(gfx, 0, screenHeight() - (screenHeight() >> 2) - horizon + 2, screenWidth(), screenHeight() - (screenHeight() - (screenHeight() >> 2) - horizon + 2) + 2, 15284201);
                break;

            case 3:
                fillRectColor(gfx, 0, 0, screenWidth(), halfScreenHeight(), 160);
                fillRectColor(gfx, 0, halfScreenHeight(), screenWidth(), screenHeight() - halfScreenHeight() + 2, 13697023);
                break;

            case 4:
                fillRectColor(gfx, 0, 0, screenWidth(), halfScreenHeight(), 9371903);
                fillRectColor(gfx, 0, halfScreenHeight(), screenWidth(), screenHeight() - halfScreenHeight() + 2, 13697023);
                break;

            case 5:
                fillRectColor(gfx, 0, 0, screenWidth(), halfScreenHeight() - 28, 12050414);
                fillRectColor(gfx, 0, halfScreenHeight() - 28, screenWidth(), 28, 16767136);
                fillRectColor(gfx, 0, halfScreenHeight(), screenWidth(), screenHeight() - halfScreenHeight() + 2, 1229821);
                break;

            case 6:
                fillRectColor(gfx, 0, 0, screenWidth(), 75, 16777120);
                // Stage 6 divides the height below row 75 into two bands, the first 10 rows
                // shorter than half and the second 10 rows taller, plus the usual 2-row overlap.
                fillRectColor(gfx, 0, 75, screenWidth(), (screenHeight() - 45 - 30) / 2 - 10, 16776960);
                fillRectColor(gfx, 0, 75 + ((screenHeight() - 45 - 30) / 2 - 10), screenWidth(), (screenHeight() - 45 - 30) / 2 + 10 + 2, 16766976);
                break;

            case 7:
                fillRectColor(gfx, 0, 0, screenWidth(), halfScreenHeight() + 2, 160);
                fillRectColor(gfx, 0, halfScreenHeight() + 2, screenWidth(), screenHeight() - (halfScreenHeight() + 2) + 2, 1623039);
                break;
        }
    }

    private void drawGround(Graphics gfx)
    {
        // Always paints into the back buffer, whatever gfx is passed in.
        Graphics ground = GameState.backBuffer.getGraphics();
        int index = 0;

        // Stage 7 skips the sky band and sky tiles; of the other stages, only 0, 1, 2 and 5 get a
        // flat fill, down to 28 px above mid-screen.
        if (GameState.mode != 7)
        {
            switch (GameState.stage)
            {
                case 0:
                case 1:
                case 5:
                    fillRectColor(ground, 0, 0, screenWidth(), halfScreenHeight() - 28, 11599871);
                    break;

                case 2:
                    fillRectColor(ground, 0, 0, screenWidth(), halfScreenHeight() - 28, 16711422);
                    break;
            }

            // The loop runs to screen width / tile width inclusive, but the guard drops a tile
            // that would start exactly at the right edge: with a width of 176 and 44 px tiles,
            // index 4 starts at 176 and is skipped.
            for (index = 0; index <= screenWidth() / imageWidth(skyTile); ++index)
            {
                if (GameState.stage == 3)
                {
                    if (screenWidth() > index * imageWidth(skyTile))
                    {
                        drawImage(ground, skyTile, index * imageWidth(skyTile), halfScreenHeight() - 50);
                    }
                }
                else if (screenWidth() > index * imageWidth(skyTile))
                {
                    drawImage(ground, skyTile, index * imageWidth(skyTile), 0);
                }
            }
        }

        switch (GameState.stage)
        {
            case 0:
                drawImage(ground, sceneryImage, 30, halfScreenHeight() - imageHeight(sceneryImage) - 28);
                drawImage(ground, sceneryImage, screenWidth() - imageWidth(sceneryImage) - 10, halfScreenHeight() - imageHeight(sceneryImage) - 28);
                drawImage(ground, rainbow, screenWidth() - imageWidth(rainbow) + 10, halfScreenHeight() - imageHeight(rainbow) - 28);
                break;

            case 1:
                drawImage(ground, sceneryImage, 0, halfScreenHeight() - imageHeight(sceneryImage) - 28);
                drawImage(ground, backObject2, screenWidth() - imageWidth(backObject2) - 10, halfScreenHeight() - imageHeight(backObject2) - 28);
                drawImage(ground, rainbow, screenWidth() - imageWidth(rainbow), halfScreenHeight() - imageHeight(rainbow) - 28);
                break;

            case 2:
                drawImageAligned(ground, skyCloudImages[0], 0, halfScreenHeight() - 28, 3);
                drawImageAligned(ground, skyCloudImages[1], screenWidth(), halfScreenHeight() - 28, 4);
                drawImage(ground, sceneryImage, centerXForImage(sceneryImage), halfScreenHeight() - imageHeight(sceneryImage) - 28);
                break;

            case 3:
                // Stages 3 and 4 repeat one fixed cluster three times, each copy shifted by a
                // quarter of the canvas width plus 10 px.
                for (index = 0; index < 3; ++index)
                {
                    int offset = index * (GameState.canvasWidth >> 2) + index * 10;
                    drawImage(ground, sceneryImage, offset + 0 + 13, 17);
                    drawImage(ground, sceneryImage, offset + 0 + 54, 44);
                    drawImage(ground, sceneryImage, offset + 0 + 103, 24);
                    drawImage(ground, sceneryImage, offset + 0 + 77, 72);
                    drawImage(ground, sceneryImage, offset + 0 + 114, 63);
                    drawImage(ground, sceneryImage, offset + 0 + 15, 65);
                }

                break;

            case 4:
                for (index = 0; index < 3; ++index)
                {
                    int offset = index * (GameState.canvasWidth >> 2) + index * 10;
                    drawImage(ground, bigStar, offset + 0 + 2, 26);
                    drawImage(ground, bigStar, offset + 0 + 63, 37);
                    drawImage(ground, bigStar, offset + 0 + 103, 16);
                    drawImage(ground, bigStar, offset + 0 + 97, 58);
                    drawImage(ground, smallStarImage, offset + 0 + 1, 48);
                    drawImage(ground, smallStarImage, offset + 0 + 36, 67);
                    drawImage(ground, smallStarImage, offset + 0 + 114, 41);
                }

                break;

            case 5:
                drawImage(ground, sceneryImage, 5, halfScreenHeight() - imageHeight(sceneryImage) - 26);
                // Only the left half of the second image fits on screen, because it starts half
                // its width before the right edge.
                drawImage(ground, backObject2, screenWidth() - (imageWidth(backObject2) >> 1), halfScreenHeight() - imageHeight(backObject2) - 26);
                break;

            case 6:
                // Stage 6 stands its images on row 75, the 45 + 30 offset, and tiles the first
                // scenery image across the width with the same edge guard as the sky tiles.
                drawImage(ground, backObject2, 0, 45 - imageHeight(backObject2) + 30);

                for (index = 0; index <= screenWidth() / imageWidth(sceneryImage); ++index)
                {
                    if (screenWidth() > index * imageWidth(sceneryImage))
                    {
                        drawImage(ground, sceneryImage, index * imageWidth(sceneryImage), 45 - imageHeight(sceneryImage) + 30);
                    }
                }

                drawImage(ground, backObject3, screenWidth() - imageWidth(backObject3), 45 - imageHeight(backObject3) + 30);
                break;

            case 7:
                fillRectColor(ground, 0, halfScreenHeight() + 4 - 18, imageWidth(sceneryImage), 18, 0);
                fillRectColor(ground, imageWidth(sceneryImage), halfScreenHeight() + 4 - 10, screenWidth(), 10, 0);
                drawImage(ground, sceneryImage, 0, halfScreenHeight() - imageHeight(sceneryImage) + 4);
                // The moon is drawn after the ground scenery, so it lies on top of it.
                drawImage(ground, moon, 5, 3);
                break;

            default:
                drawImage(ground, sceneryImage, 0, halfScreenHeight() - imageHeight(sceneryImage) - 28);
                break;
        }

        // Drawn after stage 4's clouds and bushes, so the decoration covers them.
        switch (GameState.stage)
        {
            case 4:
                drawImage(ground, bow, 29, 16);
        }

        if (this.waterlineImage != null)
        {
            for (index = 0; index <= screenWidth() / imageWidth(this.waterlineImage); ++index)
            {
                if (screenWidth() > index * imageWidth(this.waterlineImage))
                {
                    // The strip sits 2 px below mid-screen, just under the stage's ground line.
                    drawImage(ground, this.waterlineImage, index * imageWidth(this.waterlineImage), halfScreenHeight() + 2);
                }
            }
        }
    }

    private void drawPlayfield(Graphics gfx)
    {
        int variant = 0;

        // One column more than the screen needs, so tiles offset by the scroll value still reach
        // the right edge.
        for (int column = 0; column <= screenWidth() / imageWidth(groundTile) + 1; ++column)
        {
            switch (GameState.stage)
            {
                case 0:
                case 2:
                case 6:
                case 7:
                    // These stages draw their ground only once
                    if (column > 0)
                    {
                        continue;
                    }

                // Reached both directly and by fall-through from the single-draw stages, whose
                // column 0 lands in the inner switch.
                default:
                    switch (GameState.stage)
                    {
                        case 0:
                        case 2:
                        case 6:
                            Image baseImage;
                            Image topImage;

                            // The image set follows the scroll position
                            if (GameState.stage == 2)
                            {
                                // On stage 2, scroll below 3 picks set 1, below 6 set 2 and
                                // anything else set 3; variant follows the same split so
                                // accentImages matches the chosen set.
                                if (GameState.scroll < 3)
                                {
                                    baseImage = groundTile;
                                    topImage = scrollBack4;
                                    variant = 0;
                                }
                                else if (GameState.scroll < 6)
                                {
                                    baseImage = scrollBack2;
                                    topImage = scrollBack5;
                                    variant = 1;
                                }
                                else
                                {
                                    baseImage = scrollBack3;
                                    topImage = scrollBack6;
                                    variant = 2;
                                }
                            }
                            else if (GameState.scroll > 6)
                            {
                                baseImage = groundTile;
                                topImage = scrollBack4;
                            }
                            else if (GameState.scroll > 3)
                            {
                                baseImage = scrollBack2;
                                topImage = scrollBack5;
                            }
                            else
                            {
                                baseImage = scrollBack3;
                                topImage = scrollBack6;
                            }

                            int leftX;
                            int leftY;

                            // Stage 2 moves the left piece right and up by 5 px per scroll step,
                            // while stages 0 and 6 use 10 - scroll, so they move the opposite way:
                            // with scroll 4 stage 2 gives x 50 and y mid + 20, and stage 0 gives x
                            // 60 and y mid + 10.
                            if (GameState.stage == 2)
                            {
                                leftX = 30 + GameState.scroll * 5;
                                leftY = halfScreenHeight() + 40 - GameState.scroll * 5;
                            }
                            else
                            {
                                leftX = 30 + (10 - GameState.scroll) * 5;
                                leftY = halfScreenHeight() + 40 - (10 - GameState.scroll) * 5;
                            }

                            drawImageAligned(gfx, baseImage, leftX, leftY, 4);

                            int rightX;
                            int rightY;

                            // The right piece mirrors the left from 25 px inside the right edge,
                            // using the same scroll-driven step.
                            if (GameState.stage == 2)
                            {
                                drawImageAligned(gfx, this.scrollBackFrames[variant], leftX - (imageWidth(topImage) >> 1) - 2, leftY - 3, 2);
                                rightX = screenWidth() - 25 - GameState.scroll * 5;
                                rightY = halfScreenHeight() + 40 - GameState.scroll * 5;
                            }
                            else
                            {
                                rightX = screenWidth() - 25 - (10 - GameState.scroll) * 5;
                                rightY = halfScreenHeight() + 40 - (10 - GameState.scroll) * 5;
                            }

                            // Stage 0 draws both the base and the overlay on the right side, stage
                            // 2 draws its accent first so the overlay covers it, and stage 6 draws
                            // only the overlay.
                            switch (GameState.stage)
                            {
                                case 0:
                                    drawImageAligned(gfx, baseImage, rightX, rightY, 3);
                                    drawImageAligned(gfx, topImage, rightX + 3, rightY - 5, 3);
                                    break;

                                case 2:
                                    drawImageAligned(gfx, this.scrollBackFrames[variant], rightX + (imageWidth(topImage) >> 1), rightY - 3, 2);
                                    drawImageAligned(gfx, topImage, rightX, rightY, 3);
                                    break;

                                default:
                                    drawImageAligned(gfx, topImage, rightX, rightY, 3);
                            }

                            break;

                        // Stages 3 and 4 tile groundTile 11 px lower than the default stages;
                        // stage 3 also scatters two patches per column that scroll with it.
                        case 3:
                        case 4:
                            if (GameState.stage == 3)
                            {
                                drawImage(gfx, cloud, 10 + GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() + 19);
                                drawImage(gfx, cloud, 60 + GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() + 52);
                            }

                            drawImage(gfx, groundTile, GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() - imageHeight(groundTile) + 13);
                            break;

                        default:
                            // Also reached by stage 7, which through the single-draw rule gets
                            // just one tile at the scroll position.
                            drawImage(gfx, groundTile, GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() - imageHeight(groundTile) + 2);
                    }
            }
        }

        // driftImage moves with driftX; on stages 3 and 4 it is drawn twice, at three times and at
        // twice that speed, while the foreground moves at driftX.
        switch (GameState.stage)
        {
            case 1:
            case 5:
            case 7:
                drawImage(gfx, groundImage2, GameState.driftX, halfScreenHeight() + 23 - imageHeight(groundImage2));
                break;

            case 3:
            case 4:
                drawImage(gfx, groundImage2, GameState.driftX * 3, halfScreenHeight() + 22 - imageHeight(groundImage2) - 45);

                if (GameState.stage == 3)
                {
                    drawImage(gfx, pennantLargeImage, GameState.driftX, halfScreenHeight() + 22 - imageHeight(pennantLargeImage));
                }
                else
                {
                    drawImage(gfx, flagImage, GameState.driftX, halfScreenHeight() + 22 - imageHeight(flagImage));
                }

                drawImage(gfx, groundImage2, -20 + GameState.driftX * 2, screenHeight() - imageHeight(groundImage2) - 5);
                break;

            case 6:
                drawImage(gfx, groundImage2, GameState.driftX, halfScreenHeight() - 60);
                break;
        }

        // Only stages 1, 5 and 7 draw the flock, and for them the offset is applied horizontally.
        int offsetX = 0;
        int offsetY = 0;
        switch (GameState.stage)
        {
            case 0:
            case 2:
                offsetX = 0;
                offsetY = GameState.flockOffset;
                break;

            case 1:
            case 5:
            case 7:
                offsetX = GameState.flockOffset;
                offsetY = 0;
        }

        switch (GameState.stage)
        {
            case 1:
            case 5:
            case 7:
                // Ten copies around anchorImage's centred x: a three-bird pattern at (+25, -9),
                // (+10, +20) and (-42, -2), repeated shifted by (-100, -35) and (+85, -30), plus
                // one extra at -120 px.
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 25 + offsetX, GameState.flockY - 9 + offsetY);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 10 + offsetX, GameState.flockY + 20 + offsetY);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) - 42 + offsetX, GameState.flockY - 2 + offsetY);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 25 + offsetX - 100, GameState.flockY - 9 + offsetY - 35);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 10 + offsetX - 100, GameState.flockY + 20 + offsetY - 35);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 10 + offsetX - 120, GameState.flockY + 20 + offsetY);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) - 42 + offsetX - 100, GameState.flockY - 2 + offsetY - 35);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 25 + offsetX + 85, GameState.flockY - 9 + offsetY - 30);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) + 10 + offsetX + 85, GameState.flockY + 20 + offsetY - 30);
                drawImage(gfx, seaBubbleImage, centerXForImage(anchorImage) - 42 + offsetX + 85, GameState.flockY - 2 + offsetY - 30);
        }
    }

/*
 * Draws the gameplay layers of a MIDP canvas (character, attack frames, gauges, hint bubbles,
 * icons and numbers) and runs the per-stage update step, all driven by static fields on GameState.
 * Each draw method checks stage, mode, playMode and other flags to decide whether and where it
 * paints, and several of them also write state back. drawAttackAnimation advances animFrame,
 * drawCharacterSprite flips GameState.columnMarkerBlink, drawAimIndicator clears isBadgeTaken, and drawSkillIcon
 * can force the stage to 7. addDamage computes bounceDistance and adds it to totalDistance, and the hint and
 * number passes later display those values. drawCurrentState picks one update routine per frame
 * and then always calls tickTimer.
 */

   private Image bodyImage;
   private Image[] stoneJumpFrames1;
   private Image[] stoneJumpFrames2;
   private Image[] slashFrames;
   private Image itemCoinImage;


   /**
    * Paints the body (or the boss sprite), the hand and the current stroke frame, then may add the
    * badge. Positions are measured from halfScreenWidth and from GameState.waterY or
    * GameState.strikeY. Nothing is drawn while a message is up.
    */
   private void drawAttackAnimation(Graphics g) {
      int bodyOffsetX = 0;
      int handOffsetX = 0;
      if(GameState.isMessage) {
         return;
      }

      if(GameState.stage != 7) {
         if(GameState.stage == 14) {
            // On stage 14 each shift is -w-2 + n*(w+2), where w is the effectAnim width and n is
            // activeColumn for bodyOffsetX or previousColumn for handOffsetX. With w=20 this gives -22, 0 and 22 for n =
            // 0, 1, 2, so column 1 stays centred. handOffsetX is also a horizontal shift.
            bodyOffsetX = -1 * animWidth(this.effectAnim) - 2 + GameState.activeColumn * animWidth(this.effectAnim) + GameState.activeColumn * 2;
            handOffsetX = -1 * animWidth(this.effectAnim) - 2 + GameState.previousColumn * animWidth(this.effectAnim) + GameState.previousColumn * 2;
         }

         // The boss sprite replaces the plain body image when stageSelectIndex is 1 in modes up to 4, and
         // always on stage 13. Both versions share the same vertical anchor, which is built from
         // the body image height.
         if(GameState.stageSelectIndex == 1 && GameState.mode <= 4 || GameState.stage == 13) {
            drawAnimAligned(g, this.bigTargetSlots, halfScreenWidth() + bodyOffsetX, GameState.waterY + (imageHeight(this.bodyImage) >> 1), 8);
         } else {
            drawImageAligned(g, this.bodyImage, halfScreenWidth() + bodyOffsetX, 0 + GameState.waterY + (imageHeight(this.bodyImage) >> 1), 8);
         }

         if(GameState.strikeTimer > 0) {
            if(GameState.stage != 13) {
               drawImageAligned(g, this.handImage, halfScreenWidth() + handOffsetX, GameState.strikeY - 1 + (imageHeight(this.handImage) >> 1), 8);
            }

            // The stroke frame depends on mode: slashFrames for mode 6, stoneJumpFrames2 for mode
            // 2, and stoneJumpFrames1 otherwise. The frame index advances once per call, so the
            // animation runs at the paint rate and only when strikeTimer > 0 and the stage is not 12.
            if(GameState.stage != 12) {
               if(GameState.mode == 6) {
                  drawImageAligned(g, this.targetJumpFrames3[this.animFrame], halfScreenWidth() + handOffsetX, GameState.strikeY + (imageHeight(this.bodyImage) >> 1), 8);
               } else if(GameState.mode == 2) {
                  drawImageAligned(g, this.targetJumpFrames2[this.animFrame], halfScreenWidth() + handOffsetX, GameState.strikeY + (imageHeight(this.bodyImage) >> 1), 8);
               } else {
                  drawImageAligned(g, this.targetJumpFrames1[this.animFrame], halfScreenWidth() + handOffsetX, GameState.strikeY + (imageHeight(this.bodyImage) >> 1), 8);
               }

               if(this.animFrame < 4) {
                  ++this.animFrame;
               } else {
                  this.animFrame = 0;
               }
            }
         }
      }

      // After the boss sprite reaches a non-zero lock state and colour code, it is switched off
      // and stays off until other code enables it again.
      if(this.bigTargetSlots.heldTicks >= 1 && this.bigTargetSlots.currentFrame >= 1) {
         this.bigTargetSlots.enabled = false;
      }

      // The badge appears only on playMode 0, only while loading, and only when messageOpenStep is
      // not positive.
      if(GameState.playMode == 0 && (GameState.stage == 15 || GameState.isBadgeShown) && GameState.isBadgeShown && GameState.messageOpenStep <= 0) {
         drawAnimAligned(g, this.badgeSprite, halfScreenWidth(), GameState.waterY + 6, 8);
      }

   }

   /**
    * Paints the character layer from back to front: percent plate, label, rear sweat sprite, the
    * stage-specific character, front sweat sprite, and then the hint bubbles. baseY, picked once,
    * is the vertical reference for all of these.
    */
   private void drawCharacterSprite(Graphics g) {
      int offsetX = 0;
      boolean showPercent = false;
      // The percent plate is skipped on stage 7 and while isRoundOver. playMode 3 shows it when
      // branch is 0 or episode is not positive. Other play modes show it in mode 0, or in mode 1
      // with stageSelectIndex 1.
      if(GameState.stage != 7 && !GameState.isRoundOver) {
         switch(GameState.playMode) {
         case 3:
            if(GameState.branch != 0 && GameState.episode > 0) {
               break;
            }
            showPercent = true;
            break;
         default:
            if(GameState.mode != 0 && (GameState.stageSelectIndex != 1 || GameState.mode > 1)) {
               break;
            }
            showPercent = true;
            break;
         }
      }

      if(showPercent) {
         int gridOffset = 0;
         if(GameState.stage == 14) {
            gridOffset = -1 * animWidth(this.effectAnim) - 2 + GameState.activeColumn * animWidth(this.effectAnim) + GameState.activeColumn * 2;
         }

         // From episode 4 on, the plate sits 14 pixels lower on screen (the -10 offset instead of
         // -24). The seal face is drawn 4 right and 3 down from the plate once branch reaches 5.
         if(GameState.episode >= 4) {
            drawImage(g, this.stageSealImage, centerXForImage(this.stageSealImage) + gridOffset, screenHeight() - (imageHeight(this.stageSealImage) - 10));
            if(GameState.branch >= 5) {
               drawImage(g, this.sealFace, centerXForImage(this.stageSealImage) + gridOffset + 4, screenHeight() - (imageHeight(this.stageSealImage) - 10) + 3);
            }
         } else {
            drawImage(g, this.stageSealImage, centerXForImage(this.stageSealImage) + gridOffset, screenHeight() - (imageHeight(this.stageSealImage) - 24));
            if(GameState.branch >= 5) {
               drawImage(g, this.sealFace, centerXForImage(this.stageSealImage) + gridOffset + 4, screenHeight() - (imageHeight(this.stageSealImage) - 24) + 3);
            }
         }
      }

      switch(GameState.playMode) {
      case 3:
         break;
      default:
         if(GameState.episode <= 0 && GameState.bounceCount < 5 && GameState.mode == 0 && GameState.stageSelectIndex <= 1) {
            this.drawLabel(g, halfScreenWidth() + 25, GameState.waterY - 55);
         }
      }

      int baseY;
      // baseY normally comes from rowPositions[stoneRow], so stoneRow must be a valid index there. playMode
      // 0 on episode 5 instead pins the character 12 pixels above the percent plate's position.
      if(GameState.playMode == 0 && GameState.episode == 5) {
         baseY = screenHeight() - (imageHeight(this.stageSealImage) - 10) - 12;
      } else {
         baseY = GameState.rowPositions[GameState.stoneRow];
      }

      if(GameState.stageSelectIndex == 1 && GameState.mode != 0 && GameState.mode != 2 && GameState.mode != 6) {
         baseY -= 2;
      }

      // This early return hides the character and all hints when stoneRow lies strictly inside
      // peakRow+1 .. waterRow-1 and pathPhase is not 1, for the listed stageSelectIndex and mode combinations.
      // With peakRow=2 and waterRow=8, only stoneRow from 4 to 6 hides it.
      if(GameState.flashTicks <= 0 && (GameState.stageSelectIndex == 3 && (GameState.mode == 4 || GameState.mode == 5) || GameState.stageSelectIndex == 2 && GameState.mode == 7
            || GameState.playMode == 0 && GameState.mode == 7 && GameState.stageProgress > 100 && GameState.stageProgress <= 120)
            && GameState.stoneRow > GameState.peakRow + 1 && GameState.stoneRow < GameState.waterRow - 1 && GameState.pathPhase != 1) {
         return;
      }

      // The same condition guards the front sweat sprite further down, so both halves always
      // appear together. Sprites load on first use. backWingSprite is drawn before the character so
      // it ends up behind it.
      if(GameState.flashTicks <= 0 && (GameState.playMode != 0 || !GameState.isNomPhase) && (GameState.mode == 3 || GameState.mode == 4)
            && (GameState.stage != 7 && GameState.stage != 14 || GameState.eventCountdown > 0 && GameState.stage == 7)) {
         if(this.frontWingSprite == null) {
            loadWingImages();
         }

         // Both sweat sprites are disabled when pathPhase is 0, when eventCountdown is positive, or on
         // stage 6 with a positive flashTicks. Disabled sprites are still passed to drawAnim.
         if(GameState.pathPhase == 0 || GameState.eventCountdown > 0 || GameState.stage == 6 && GameState.flashTicks > 0) {
            this.frontWingSprite.enabled = false;
            this.backWingSprite.enabled = false;
         } else {
            this.frontWingSprite.enabled = true;
            this.backWingSprite.enabled = true;
         }

         drawAnim(g, this.backWingSprite, centerXForAnim(this.effectAnim) + (animWidth(this.effectAnim) >> 1), baseY - 3);
      }

      switch(GameState.stage) {
      case 0:
         // On stage 0 with currentEvent 5, the enemy sprite is drawn first so the character drawn next
         // covers it. This happens only when not animating and turnsLeft is positive.
         if(!GameState.isEventRunning && GameState.turnsLeft > 0) {
            switch(GameState.currentEvent) {
            case 5:
               switch(GameState.stageSelectIndex) {
               case 1:
                  drawAnim(g, this.enemySprite, centerXForAnim(this.enemySprite), baseY + 1 - 5);
                  break;
               default:
                  drawAnim(g, this.enemySprite, centerXForAnim(this.enemySprite), baseY - 1 - 3);
               }

               drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
               break;
            default:
               drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
            }
         } else {
            drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
         }
         break;
      case 5:
         // Stage 5 applies the same peakRow/waterRow/pathPhase hiding rule as the early return above,
         // but only to the character itself. The hints after the switch still draw.
         if(GameState.flashTicks <= 0) {
            if(GameState.stoneRow > GameState.peakRow + 1 && GameState.stoneRow < GameState.waterRow - 1) {
               if(GameState.pathPhase != 1) {
                  break;
               }
            }
         }

         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
         break;
      case 6:
         // With a positive flashTicks, stage 6 shows the chest plus two flash images placed to its
         // left and right, both 4 pixels above baseY.
         if(GameState.flashTicks > 0) {
            drawImage(g, this.chestImage, centerXForImage(this.chestImage), baseY);
            drawImage(g, this.flashImage, centerXForImage(this.chestImage) - (imageWidth(this.flashImage) >> 1) - 3, baseY - 4);
            drawImage(g, this.flashImage, centerXForImage(this.chestImage) + (imageWidth(this.flashImage) << 1) - 3, baseY - 4);
         } else {
            drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
         }
         break;
      case 7:
         // Stage 7 ignores baseY and uses GameState.stoneY for height.
         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), GameState.stoneY);
         break;
      case 14:
         // three columns; the selected one follows its own height
         for(int column = 0; column < 3; ++column) {
            // Three copies are drawn at shifts -w-2, 0 and w+2. The copy whose index matches activeColumn
            // uses stoneY for height and the others use waterY. offsetX keeps the selected column's
            // shift so that later hint bubbles follow that column.
            int columnX = -1 * animWidth(this.effectAnim) - 2 + animWidth(this.effectAnim) * column + column * 2;
            int columnY;
            if(GameState.activeColumn == column) {
               offsetX = columnX;
               columnY = GameState.stoneY;
            } else {
               columnY = GameState.waterY;
            }

            drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim) + columnX, columnY);
         }

         for(int column = 0; column < 3; ++column) {
            // Markers for unselected columns draw on every frame. The selected column's marker
            // draws only while columnMarkerBlink is non-zero, and because columnMarkerBlink is flipped after this loop,
            // that marker blinks on alternate paints.
            if(column != GameState.activeColumn || GameState.columnMarkerBlink != 0) {
               switch(column) {
               case 0:
                  drawImageAligned(g, this.arrowLeftImage, halfScreenWidth() - 22, GameState.waterY + 16, 1);
                  break;
               case 1:
                  this.font.setColor(255, 255, 255);
                  this.drawCenteredText(this.getText(59), halfScreenWidth(), GameState.waterY + 18, 314);
                  break;
               case 2:
                  drawImageAligned(g, this.arrowRightImage, halfScreenWidth() + 22, GameState.waterY + 16, 0);
               }
            }
         }

         // XOR with 1 toggles columnMarkerBlink between 0 and 1. Because this runs on every stage-14 paint,
         // the blink rate is tied to the paint rate.
         GameState.columnMarkerBlink ^= 1;
         break;
      default:
         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
      }

      if(GameState.flashTicks <= 0 && (GameState.playMode != 0 || !GameState.isNomPhase) && (GameState.mode == 3 || GameState.mode == 4)
            && (GameState.stage != 7 && GameState.stage != 14 || GameState.eventCountdown > 0 && GameState.stage == 7)) {
         if(this.frontWingSprite == null) {
            loadWingImages();
         }

         drawAnim(g, this.frontWingSprite, centerXForAnim(this.effectAnim) - 9, baseY - 4);
      }

      switch(GameState.mode) {
      case 3:
      case 4:
         // The hint text index is stepHint-10, reset to 0 when it falls outside 0..7. For example,
         // stepHint 13 gives index 3, which is text 235. Layer 1 uses texts 232..239 and any other
         // non-zero layer uses text 240.
         if(GameState.layer != 0 && GameState.pathPhase == 1 && GameState.lastChoice < 0) {
            int hintIndex;
            if((hintIndex = GameState.stepHint - 10) < 0 || hintIndex > 7) {
               hintIndex = 0;
            }

            drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
            this.font.setColor(255, 0, 0);
            if(GameState.layer == 1) {
               this.drawCenteredText(this.getText(232 + hintIndex), centerXForImage(this.boltImage) + 32 + offsetX, baseY - 15, 314);
            } else {
               this.drawCenteredText(this.getText(240), centerXForImage(this.boltImage) + 32 + offsetX, baseY - 15, 314);
            }
         }
         break;
      default:
         break;
      }

      // playMode 1 and 2 hints appear only for a non-zero layer with pathPhase 1. A
      // non-negative lastChoice shows text 213+lastChoice. Otherwise playMode 1 shows text 193 +
      // stageSelectIndex*4 + layer-1: stageSelectIndex 1 and layer 2 give 198.
      switch(GameState.playMode) {
      case 1:
      case 2:
         if(GameState.layer != 0) {
            if(GameState.pathPhase == 1) {
               if(GameState.lastChoice >= 0) {
                  drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
                  this.font.setColor(0, 0, 0);
                  this.drawCenteredText(this.getText(213 + GameState.lastChoice), centerXForImage(this.boltImage) + (imageWidth(this.boltImage) >> 1) + offsetX, baseY - 15, 314);
               } else {
                  switch(GameState.playMode) {
                  case 1:
                     drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
                     this.font.setColor(0, 0, 0);
                     this.drawCenteredText(this.getText(193 + GameState.stageSelectIndex * 4 + (GameState.layer - 1)), centerXForImage(this.boltImage) + 30 + offsetX + 3, baseY - 15, 314);
                     break;
                  case 2:
                     switch(GameState.mode) {
                     case 3:
                     case 4:
                        break;
                     default:
                        // playMode 2 outside modes 3 and 4 shows bounceDistance, the last amount
                        // computed by addDamage, but only when it is positive.
                        if(GameState.bounceDistance > 0) {
                           drawNumber(g, halfScreenWidth() + offsetX, baseY - 15, GameState.bounceDistance, 2, 17);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * The panel frame starts 5 pixels up and left of (x, y), with the
    * corner image and text 249 placed inside it.
    */
   private void drawLabel(Graphics g, int x, int y) {
      drawPanelFrame(g, x - 5, y - 5, 40);
      drawImage(g, this.frameImages[6], x + 10 - 15, y + imageHeight(this.frameImages[0]) - 3 - 5);
      this.font.setColor(0, 0, 0);
      this.drawCenteredText(this.getText(249), x + 15, y + 6, 40);
   }

   /**
    * Places and draws chargeGauge, which tracks the character. Stage 12 and mode 3 draw nothing.
    */
   private void drawChargeGauge(Graphics g) {
      int gaugeX = 0;
      int gaugeY = 0;
      int anchor = 0;
      int gridOffset = 0;
      switch(GameState.stage) {
      case 12:
         return;
      default:
         switch(GameState.mode) {
         case 3:
            return;
         // Mode 4 returns unless isNomPhase is set on playMode 0. When it passes, it falls through
         // into the default placement code.
         case 4:
            if(!GameState.isNomPhase || GameState.playMode != 0) {
               return;
            }
         default:
            int baseY;
            if(GameState.stage == 2) {
               baseY = GameState.waterY;
            } else {
               baseY = GameState.strikeY;
            }

            // Modes 0 and 6 put the gauge below the character and lower it 3 pixels per currentFrame
            // step. Mode 2 starts 5 pixels down and raises it 4 pixels per step. For example,
            // currentFrame 2 gives baseY+26 in mode 0 and baseY-3 in mode 2.
            switch(GameState.mode) {
            case 0:
            case 6:
               gaugeX = halfScreenWidth();
               gaugeY = baseY + 20 + this.fishAnim.currentFrame * 3;
               anchor = 5;
               break;
            case 2:
               gaugeX = halfScreenWidth();
               gaugeY = baseY + 5 - this.fishAnim.currentFrame * 4;
               anchor = 5;
            }

            // Those mode-specific positions are kept except on stage 2. Stage 2 and all other
            // modes use the left-side placement below, which moves further left by
            // xOffsets[currentFrame] plus 5 pixels per currentFrame.
            if(GameState.mode == 0 || GameState.mode == 2 || GameState.mode == 6) {
               if(GameState.stage != 2) {
                  break;
               }
            }

            gaugeX = centerXForAnim(this.effectAnim) - 10 - this.fishAnim.xOffsets[this.fishAnim.currentFrame] - this.fishAnim.currentFrame * 5;
            gaugeY = baseY + 15;
            anchor = 3;
         }

         switch(GameState.stage) {
         // Stage 14 adds the column shift for previousColumn, then falls through to the shared draw call.
         // Other stages draw with no extra shift.
         case 14:
            gridOffset = -1 * animWidth(this.effectAnim) - 2 + GameState.previousColumn * animWidth(this.effectAnim) + GameState.previousColumn * 2;
         default:
            drawAnimAligned(g, this.fishAnim, gaugeX + gridOffset, gaugeY, anchor);
         }
      }
   }

   /**
    * Shows the save badge and, in modes 3 and 4, the aim arrow.
    */
   private void drawAimIndicator(Graphics g) {
      // The badge inset is (5-strikeTimer)*5, so strikeTimer 1 draws it 20 pixels up-left and strikeTimer 4
      // draws it 5. When any condition fails, isBadgeTaken is cleared, so the badge will not return
      // until other code sets the flag again.
      if(GameState.isBadgeTaken && GameState.layer == 1 && GameState.strikeTimer > 0) {
         int inset = (5 - GameState.strikeTimer) * 5;
         drawAnimAligned(g, this.badgeSprite, halfScreenWidth() - inset, GameState.waterY + 6 - inset, 8);
      } else {
         GameState.isBadgeTaken = false;
      }

      switch(GameState.mode) {
      case 3:
      case 4:
         if(GameState.mode == 4 && GameState.isNomPhase) {
            return;
         }
         // The arrow is drawn only while stoneRow does not exceed peakRow and strikeTimer is positive. Mode
         // 4 in the nom phase skips it completely.
         if(GameState.stoneRow > GameState.peakRow || GameState.strikeTimer <= 0) {
            return;
         }

         int arrowY = GameState.waterY;
         if(GameState.strikeTimer >= 2 && GameState.strikeTimer <= 3) {
            arrowY -= 7;
         }

         // The arrow sits left of the body image and moves 5 pixels further left for each unit of
         // stoneRow. melodyIconIndex picks the frame and must be a valid index into arrowFrames.
         drawImage(g, this.melodyIcons[GameState.melodyIconIndex], centerXForImage(this.bodyImage) - imageWidth(this.melodyIcons[GameState.melodyIconIndex]) - GameState.stoneRow * 5 + 5, arrowY);
      default:
      }
   }

   private void drawSkillIcon(Graphics g) {
      Image icon = null;
      if(GameState.isMessage) {
         return;
      }

      // When stageEndFlag is 1 outside stage 18, the animation is stopped, eventCountdown is cleared and the
      // stage is forced to 7. This frame draws nothing more.
      if(GameState.stageEndFlag == 1 && GameState.stage != 18) {
         GameState.isEventRunning = false;
         GameState.eventCountdown = 0;
         GameState.stage = 7;
         return;
      }

      if(GameState.isEventRunning) {
         // currentEvent chooses which single icon to draw. Step 6 instead builds a composite of an aim
         // image, three fire images and an optional gauge.
         switch(GameState.currentEvent) {
         case 1:
            icon = this.endImage;
            break;
         case 2:
            icon = this.itemJumpUpImage;
            break;
         case 3:
            icon = this.itemJumpDownImage;
            break;
         case 5:
            icon = this.itemSuperImage;
            break;
         case 6:
            drawImage(g, this.aimImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1), halfScreenHeight() - (imageHeight(this.aimImage) >> 1));
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage), halfScreenHeight() - (imageHeight(this.aimImage) >> 1));
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage) - 5, halfScreenHeight() - (imageHeight(this.aimImage) >> 1) + 8);
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage), halfScreenHeight() - (imageHeight(this.aimImage) >> 1) + 15);
            if(GameState.eventCountdown > 0) {
               drawImage(g, this.boosterGaugeImage, halfScreenWidth(), halfScreenHeight() - (imageHeight(this.boosterGaugeImage) >> 1));

               int barColor;
               if(18 <= GameState.boosterLevel) {
                  barColor = 16764928;
               } else {
                  barColor = 16711680;
               }

               // The bar is 2 pixels wide and boosterLevel pixels tall, and its bottom is fixed at
               // gauge top + 29. boosterLevel 10 fills from top+19 to top+29. Once boosterLevel reaches 18
               // the fill switches to the other colour.
               fillRectColor(g, halfScreenWidth() + 2, halfScreenHeight() - (imageHeight(this.boosterGaugeImage) >> 1) + 2 + 27 - GameState.boosterLevel, 2, GameState.boosterLevel, barColor);
            }
            break;
         case 7:
            icon = this.octopusImage1;
            break;
         case 8:
            icon = this.octopusImage2;
            break;
         case 9:
            icon = this.eraseImage;
            break;
         case 10:
            icon = this.cameraImage;
            break;
         case 11:
            icon = this.itemWhaleImage;
            break;
         case 12:
            icon = this.itemNumberImage;
            break;
         case 13:
            icon = this.itemSpeedMaxImage;
            break;
         case 14:
            icon = this.itemSpeedMinImage;
            break;
         case 15:
            icon = this.itemSpeedRandomImage;
            break;
         case 16:
            icon = this.itemJamsuImage;
            break;
         case 17:
            icon = this.bigTargetImage;
            break;
         case 18:
            icon = this.itemOtherselfImage;
            break;
         case 19:
            icon = this.itemCoinImage;
         }

         // Icons are centred 80 pixels in from the right edge at mid-height. The coin badge is
         // drawn on top whenever isEventRunning holds.
         if(GameState.currentEvent != 6) {
            drawImage(g, icon, screenWidth() - 30 - (imageWidth(icon) >> 1) - 50, halfScreenHeight() - (imageHeight(icon) >> 1));
         }

         this.drawCoinBadge(g);
      }
   }

   /**
    * Draws only on stage 1 after eventCountdown reaches 5, loading cloudSprites on first use. currentFrame 0
    * draws one copy. Any other value draws four copies at ±8 pixels around the same centre.
    * playMode 0 in the nom phase returns before drawing.
    */
   private void drawCoinBadge(Graphics g) {
      if(GameState.stage == 1) {
         if(GameState.eventCountdown >= 5) {
            if(this.cloudSprites == null) {
               loadCloudImages();
            }

            if(GameState.playMode == 0) {
               if(GameState.isNomPhase) {
                  return;
               }
            }

            if(this.cloudSprites.currentFrame == 0) {
               drawAnim(g, this.cloudSprites, screenWidth() - 30 - (animWidth(this.cloudSprites) >> 1) - 50, halfScreenHeight() - (animHeight(this.cloudSprites) >> 1));
            } else {
               drawAnim(g, this.cloudSprites, screenWidth() - 30 - (animWidth(this.cloudSprites) >> 1) - 8 - 50, halfScreenHeight() - (animHeight(this.cloudSprites) >> 1) - 8);
               drawAnim(g, this.cloudSprites, screenWidth() - 30 - (animWidth(this.cloudSprites) >> 1) + 8 - 50, halfScreenHeight() - (animHeight(this.cloudSprites) >> 1) - 8);
               drawAnim(g, this.cloudSprites, screenWidth() - 30 - (animWidth(this.cloudSprites) >> 1) - 8 - 50, halfScreenHeight() - (animHeight(this.cloudSprites) >> 1) + 8);
               drawAnim(g, this.cloudSprites, screenWidth() - 30 - (animWidth(this.cloudSprites) >> 1) + 8 - 50, halfScreenHeight() - (animHeight(this.cloudSprites) >> 1) + 8);
            }
         }
      }
   }

   private void drawMoveBar(Graphics g) {
      // Nothing is drawn online or on stages 17 and 18. In dialog, the frame on the left and the
      // bar back on the right replace the emblem. The frame is placed at the height the emblem
      // would occupy.
      if(GameState.isEndDialog || GameState.stage == 17 || GameState.stage == 18) {
         return;
      }

      if(GameState.isOptionsDialog) {
         drawImageAligned(g, this.resumeTextImage, 2, screenHeight() - imageHeight(this.pauseTextImage) - 1, 0);
         drawImageAligned(g, this.selectTextImage, screenWidth() - 2, screenHeight() - imageHeight(this.selectTextImage) - 1, 1);
      } else {
         drawImageAligned(g, this.pauseTextImage, 2, screenHeight() - imageHeight(this.pauseTextImage) - 1, 0);
      }
   }

   private void drawTopBar(Graphics g) {
      if(GameState.isMessage) {
         return;
      }

      this.drawMoveBar(g);
      // The move bar is drawn before the progress bar. On currentEvent 5 the bomb rises as power grows
      // and sits one pixel lower for every two pixels of displayHeight.
      this.paintProgressBar(g, 3, centerYForImage(this.backgroundImage));

      if(GameState.currentEvent == 5) {
         drawImage(g, this.itemSuperImage, 12 - (imageWidth(this.itemSuperImage) >> 1), 3 + (GameState.displayHeight >> 1) + 40 - GameState.power - (imageHeight(this.itemSuperImage) >> 1));
      }

   }

   private void drawDamageNumbers(Graphics g) {
      if(GameState.stage == 16) {
         return;
      }

      // The top number appears only while powerBarCountdown is not positive. playMode 1 and 3 show
      // bounceCount. playMode 2 shows totalDistance, the running total that addDamage adds to.
      if(GameState.powerBarCountdown <= 0) {
         switch(GameState.playMode) {
         case 1:
            drawNumber(g, halfScreenWidth(), 5, GameState.bounceCount, 0, 17);
            break;
         case 2:
            drawNumber(g, halfScreenWidth(), 5, GameState.totalDistance, 2, 17);
            break;
         case 3:
            drawNumber(g, halfScreenWidth(), 5, GameState.bounceCount, 0, 17);
         }
      }

      switch(GameState.playMode) {
      case 0:
         // On playMode 0, points is drawn 15 pixels above the rowPositions height for stoneRow. This
         // requires isBadgePointShown, stoneRow below peakRow, a mode outside 3..4, and a stage other than 7.
         if(GameState.isBadgePointShown && GameState.stoneRow < GameState.peakRow) {
            if(GameState.mode < 3 || GameState.mode > 4) {
               if(GameState.stage != 7) {
                  drawNumber(g, halfScreenWidth(), GameState.rowPositions[GameState.stoneRow] - 15, GameState.points, 12, 17);
               }
            }
         }
      default:
      }
   }

   /**
    * drawDamageNumbers skips stage 16, so the playMode-3 count it would show, bounceCount, is drawn
    * here for that stage once its message is gone.
    */
   private void drawTopCounter(Graphics g) {
      if(GameState.stage == 16 && !GameState.isMessage) {
         drawNumber(g, halfScreenWidth(), 5, GameState.bounceCount, 0, 17);
      }
   }

   private void drawExpBonus(Graphics g) {
      switch(GameState.playMode) {
      case 1:
         // targetId is shown plus one, only on playMode 1 and only for positive targetId and
         // strikeTimer.
         if(GameState.targetId > 0 && GameState.strikeTimer > 0) {
            drawNumber(g, halfScreenWidth(), halfScreenHeight(), GameState.targetId + 1, 1, 17);
         }
      default:
      }
   }

   /**
    * Stores one hit's amount in bounceDistance and adds it to totalDistance. The base value from baseDistanceTable drops
    * with range: full up to 5, 70% up to 10, 40% up to 15, and 20% beyond that.
    */
   private static void addDamage(byte index, int range) {
      int baseDamage = 0;
      int bonusLevel = 0;
      int scaled = 0;
      int bonus = 0;
      // base value falls off with range
      if(range <= 5) {
         baseDamage = GameState.baseDistanceTable[index];
      } else if(range <= 10) {
         baseDamage = GameState.baseDistanceTable[index] * 70 / 100;
      } else if(range <= 15) {
         baseDamage = GameState.baseDistanceTable[index] * 40 / 100;
      } else {
         baseDamage = GameState.baseDistanceTable[index] * 20 / 100;
      }

      // targetId gives up to 3% extra per level, clamped to 0..30, so the bonus never exceeds 90%.
      bonusLevel = GameState.targetId;
      if(GameState.targetId > 30) {
         bonusLevel = 30;
      } else if(GameState.targetId <= 0) {
         bonusLevel = 0;
      }

      // The base is scaled by power/maxPower, and a zero maxPower throws
      // ArithmeticException. Example: base 100 at range 8 gives 70. With power 40 and maxPower
      // 81, scaled is 34. targetId 10 makes bonus 34*30/100 = 10, so bounceDistance is 44.
      scaled = GameState.power * baseDamage / GameState.maxPower;
      bonus = scaled * bonusLevel * 3 / 100;
      GameState.bounceDistance = scaled + bonus + 0;
      GameState.totalDistance += GameState.bounceDistance;
   }

   private static int warningOffset(int index) {
      return GameState.codeTable[index];
   }

   private static int getTableValue(int index) {
      // Reads from offset 16, which lies past both eight-entry rows that getStateValue uses when
      // its index is below 8.
      return GameState.progressLimits[16 + index];
   }

   /**
    * progressLimits is treated as rows of eight. playMode 2 reads row 1, and every other playMode,
    * including 3, reads row 0. For example, playMode 2 with index 3 reads progressLimits[11].
    */
   private static int getStateValue(int index) {
      int row = 0;
      switch(GameState.playMode) {
      case 0:
      case 1:
         row = 0;
         break;
      case 2:
         row = 1;
      }

      return GameState.progressLimits[row * 8 + index];
   }

   /**
    * Runs one update step per call. A new game or an open dialog returns before anything runs,
    * including tickTimer.
    */
   private void drawCurrentState() {
      if(GameState.stageSpritesPending) {
         return;
      }

      if(GameState.isOptionsDialog) {
         return;
      }

      // On playMode 0 or 3, an active message runs only the countdown. Otherwise playMode 0
      // refreshes the status bar first. While lives is non-zero it uses the screen-state update in
      // place of the per-stage routine.
      if((GameState.playMode == 0 || GameState.playMode == 3) && GameState.isMessage) {
         this.updateMessage();
      } else {
         if(GameState.playMode == 0) {
            this.updateStatusBar();
         }

         if(GameState.playMode == 0 && GameState.lives != 0) {
            this.updateFrame();
         } else {
            switch(GameState.stage) {
            case 0:
               this.updateFrame();
               break;
            case 1:
               this.updateMenuState();
               break;
            case 2:
               this.updateDelays();
               break;
            case 3:
            case 4:
               this.updateScrolling();
               break;
            case 5:
               this.updateEraseItem();
               break;
            case 6:
               this.updateSpawns();
               break;
            case 7:
               this.updateJump();
               break;
            case 8:
               this.updateNumberItem();
               break;
            case 9:
            case 10:
            case 11:
               this.updateSpeedItem();
               break;
            case 12:
               this.updateScroll();
               break;
            case 13:
               this.updateFrame();
               break;
            case 14:
               this.updateOtherselfItem();
               break;
            case 15:
               this.updateCoinItem();
               break;
            case 16:
               this.drawTitle();
            }
         }
      }

      // tickTimer runs after whichever update ran, so a stage change made in that update is
      // already in place when the timer checks mode.
      this.tickTimer();
   }


   private void tickTimer() {
      // In modes 3 and 4, a positive stageSlideCountdown counts down by one per update. When it reaches
      // zero, the sweat state is reset, and in mode 4 the stage also advances. Starting from 3,
      // this happens on the third update.
      if(GameState.mode >= 3 && GameState.mode <= 4 && GameState.stageSlideCountdown > 0) {
         --GameState.stageSlideCountdown;
         if(GameState.stageSlideCountdown <= 0) {
            unloadWingImages();
            if(GameState.mode == 4) {
               advanceStage();
            }
         }
      }

   }

   /**
    * Stage 16's update is the ordinary frame update plus the countdown while a message is showing.
    */
   private void drawTitle() {
      this.updateFrame();
      if(GameState.isMessage) {
         this.updateMessage();
      }
   }

}
