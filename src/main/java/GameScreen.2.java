/*
 * A Canvas that holds a Thread built on itself and keeps nearly all game state in static GameState
 * fields, so its methods talk through those fields rather than through return values. update
 * routes each frame to a per-screen method chosen by GameState.cursor. keyPressed only stores a
 * key code in GameState.unusedT; processKey later handles that code and resets it to
 * GameState.version, which serves as the "no key pending" marker. During play, handleAction scores
 * hits and misses and may start events through startEvent, chooseRandomEvent and forceStageEnd.
 * The draw methods for the logo, sound prompt, exit prompt, outro and loading bar clear the screen
 * to black and draw images or StringTable text.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private SS2 midlet;
    StringTable strings;
    BitmapFont font;
    InputStream inputStream = null;
    Thread thread = new Thread(this);
    /**
     * Seeded from the clock, so the rolls differ between launches.
     */
    Random random = new Random(System.currentTimeMillis());
    Calendar calendar = Calendar.getInstance();
    private ImageSlots playerSlots;
    private ImageSlots partnerSlots;
    private Image logoImage;
    private Image titleImage;
    private Image titleBackImage;
    private Image copyrightOutroImage;
    private Image outroImage;
    private Image menuBackImage;
    private Image[] numberImages;
    private Image cursorImage;
    private Image arrowImage;
    private Image frameImage;
    private Image panelImage;
    private Image iconImage;
    private Image barImage;
    private Image gaugeImage;
    private Image stageImage;
    private Image backgroundImage;
    private Image groundImage;
    private Image skyImage;
    private Image cloudImage;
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
    private Image bonusImage;
    private ImageSlots effectSlots;
    private Image endingImage;
    private Image creditImage;
    boolean isRunning;
    boolean dirty;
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
        // The canvas width goes into GameState.timer and the height into GameState.frameCount;
        // drawLoading later uses these two fields as the size of its full-screen clear.
        GameState.timer = getWidth();
        GameState.frameCount = getHeight();
        getWidth();
        getHeight();
        GameState.isDialog = false;
        // Requests state 0, the screen that update sends to updateLogo.
        changeState((byte) 0);
        refresh();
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
        // isOnline clears.
        if (!GameState.isOnline || GameState.isOnline && GameState.cursor == 4) {
            switch (GameState.cursor) {
                case 0:
                    updateLogo();
                    break;
                case 1:
                    updateTitle();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                    updateOptions();
                    break;
                case 4:
                    updatePlay();
                    break;
                case 5:
                    updateScore();
                    break;
                case 6:
                    updateRecords();
                    break;
                case 7:
                    updateHelp();
                    break;
                case 8:
                    updateInfo();
                    break;
                case 9:
                    updateLoading();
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
            refresh();
        }
        // simulate a key press once the automatic play conditions are met
        if (GameState.isGameOver && GameState.lives != 1 && (GameState.tempI == 0 || GameState.stage == 7)
                && (GameState.tempM == GameState.tempB && GameState.bufferMark == 2 || GameState.stage == 7 && GameState.page == 12)
                && GameState.animEnd == 0 && (GameState.stage != 2 || GameState.stage == 2 && GameState.musicId == 20)) {
            // Stages 8 and 16 get key code 109 plus itemCount (itemCount 2 sends 111); other
            // stages get -5. The return keeps both from being sent. Either way, keyPressed only
            // buffers the code until processKey runs.
            if (GameState.stage == 8 || GameState.stage == 16) {
                keyPressed(109 + GameState.itemCount);
                return;
            }
            keyPressed(-5);
        }
    }

    private void processKey() {
        int key;
        // Assigns and tests in one step: dispatch happens only when the buffered code differs from
        // the empty marker GameState.version.
        if ((key = GameState.unusedT) != GameState.version) {
            if (midlet.state > 0) {
                return;
            }
            if (GameState.isPaused) {
                // While paused, only -5 with isSoundOn set resumes. The buffer is cleared at once
                // so the same key does not also reach a screen.
                if (key == -5 && GameState.isSoundOn) {
                    setPause(false, false);
                    GameState.unusedT = GameState.version;
                }
                return;
            }
            // Online, every key goes to handlePauseKey whatever the current screen.
            if (GameState.isOnline) {
                handlePauseKey(key);
            } else {
                switch (GameState.cursor) {
                    case 1:
                        switchScene(key);
                        break;
                    case 2:
                        handleMainMenuKey(key);
                        break;
                    case 3:
                        handleKeyPress(key);
                        break;
                    case 4:
                        handlePlayKey(key);
                        break;
                    case 5:
                        handleGameKey(key);
                        break;
                    case 6:
                        handleRecordsKey(key);
                        break;
                    case 7:
                        handleHelpKey(key);
                        break;
                    case 8:
                        handleInfoKey(key);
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
        GameState.unusedT = GameState.version;
    }

    /**
     * The platform key callback only records the code. On the loading screen (cursor 9) the code
     * is replaced by the empty marker unless the game is paused with isSoundOn set.
     */
    public final void keyPressed(int keyCode) {
        if (GameState.isPaused && GameState.isSoundOn || GameState.cursor != 9) {
            GameState.unusedT = keyCode;
            return;
        }
        GameState.unusedT = GameState.version;
    }

    /**
     * An action above 5 counts as a hit, graded by range. From 6 to 10 it adds 1 to tempP, from 11
     * to 15 it adds 2, and above 15 it adds 4 and vibrates. Each grade gets 2 more when hitCount
     * is 1 and mode is at least 3; for example, action 12 in mode 4 with hitCount 1 adds 4.
     * Anything else is treated as a miss.
     */
    private void handleAction(int action) {
        int gain = 0;
        int chance = 0;
        // In stage 13, and when hitCount is 1 with mode 4 or lower, only actions above 10 count as
        // hits, so an action of 8 there takes the miss branch.
        if (action > 5 && (GameState.stage != 13 || action > 10) && (GameState.hitCount != 1 || GameState.mode > 4 || action > 10)) {
            if (action <= 10) {
                int points = 1;
                if (GameState.hitCount == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                // animStep 5 withholds the points, but the layer, streak reset and tally below
                // still apply.
                if (GameState.animStep != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 2;
                // A hit sets the miss streak back to -1 and clears velocityY, the count of misses
                // since the last hit.
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.animStep == 1 && GameState.isAnimating) {
                    GameState.isAnimating = false;
                    GameState.animStep = 0;
                }
                // colors[1] to colors[3] count hits by grade; colors[0] counts misses.
                GameState.colors[1]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.animEnd <= 0) {
                    playSound((byte) 8, false);
                }
            } else if (action <= 15) {
                int points = 2;
                if (GameState.hitCount == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                if (GameState.animStep != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 3;
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.animStep == 1 && GameState.isAnimating) {
                    GameState.isAnimating = false;
                    GameState.animStep = 0;
                }
                GameState.colors[2]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.animEnd <= 0) {
                    playSound((byte) 8, false);
                }
            } else if (action > 15) {
                int points = 4;
                if (GameState.hitCount == 1 && GameState.mode >= 3) {
                    points += 2;
                }
                if (GameState.animStep != 5) {
                    GameState.tempP += points;
                }
                GameState.layer = 4;
                GameState.targetId = -1;
                GameState.velocityY = 0;
                if (GameState.animStep == 1 && GameState.isAnimating) {
                    GameState.isAnimating = false;
                    GameState.animStep = 0;
                }
                GameState.colors[3]++;
                if (GameState.stage != 16 && GameState.targetId < 5 && GameState.animEnd <= 0) {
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
            GameState.tempL = GameState.tempC;
            // Both scores are floored at -10, so long miss streaks cannot drive them lower.
            if (GameState.tempP < -10) {
                GameState.tempP = -10;
            }
            if (GameState.tempO < -10) {
                GameState.tempO = -10;
            }
            // isAtEventPoint also resets pageCount and pageIndex when it matches, so this check is
            // not free of side effects.
            if (GameState.animStep == 1 && isAtEventPoint()) {
                startEvent((byte) 11);
            } else if (GameState.isAnimating && GameState.animStep == 1 && GameState.tempM == GameState.tempB) {
                chooseRandomEvent();
            }
            GameState.colors[0]++;
            // The miss sound stops once the streak reaches five or while an event countdown is
            // running.
            if (GameState.stage != 16 && GameState.targetId < 5 && GameState.animEnd <= 0) {
                playSound((byte) 8, false);
            }
        }
        // Runs after every action, hit or miss, so a stage can end in the middle of a streak.
        checkStageEnd();
        // Event scheduling runs when stage 0 is idle or one step before the threshold.
        // isBeforeEventPoint plays sound 7 each time it returns true, and it can be evaluated
        // twice in this method.
        if (GameState.stage == 0 && GameState.animStep == 0 && !GameState.isAnimating || isBeforeEventPoint()) {
            prepareEvent();
            int roll;
            // Besides the mode, difficulty and armor rules, the random roll must be 1 or 2, or
            // worldX must sit one step before the threshold. worldX must also exceed 5 and must
            // not be two past the threshold.
            if (GameState.worldX - 2 != getThreshold(GameState.mode) && GameState.worldX > 5 && !GameState.isDebug
                    && (GameState.difficulty != 0 || GameState.mode != 7)
                    && (GameState.difficulty != 0 || GameState.difficulty == 0 && GameState.lives == 0)
                    && (GameState.armorLevel == 1 || GameState.armorLevel == 0 && GameState.mode < 3)
                    && ((roll = randomRange(1, 10)) <= 2 || isBeforeEventPoint())) {
                GameState.isAnimating = true;
                GameState.animStep = 1;
                GameState.animEnd = 10;
                beginEvent();
            }
            // The countdown of 10 set above lasts only through beginEvent; animEnd is cleared
            // again on every path through this block.
            GameState.animEnd = 0;
        }
    }

    /**
     * Only mode 2 can end early. Difficulties 0 and 1 need armorLevel 1 and cameraX at or past
     * priceTable[2]. Difficulty 2 ends 400 short of priceTable[10], so a value of 2000 ends it at
     * cameraX 1600.
     */
    private void checkStageEnd() {
        int unused = 0;
        if (GameState.mode == 2) {
            int reached = 0;
            switch (GameState.difficulty) {
                case 0:
                case 1:
                    if (GameState.armorLevel == 1 && GameState.cameraX >= GameState.priceTable[2]) {
                        reached = 1;
                    }
                    break;
                case 2:
                    if (GameState.cameraX >= GameState.priceTable[10] - 400) {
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
     * Starts event 11 and then overwrites the tempM, tempL and bufferMark values that startEvent's
     * case 11 just set. pageCount is set again afterwards so it ends as 1 whatever the event setup
     * did to it.
     */
    private void forceStageEnd() {
        GameState.pageCount = 1;
        startEvent((byte) 11);
        GameState.pageCount = 1;
        GameState.tempM = GameState.tempA;
        GameState.tempL = GameState.tempE;
        GameState.bufferMark = 2;
    }

    /**
     * mode must be a valid index into offsetTable when armorLevel is 1; any other armor level
     * gives a threshold of 0.
     */
    private static short getThreshold(byte mode) {
        if (GameState.armorLevel == 1) {
            return GameState.offsetTable[mode];
        }
        return 0;
    }

    /**
     * Never fires at difficulty 3. On a match it also restarts paging by zeroing pageCount and
     * pageIndex.
     */
    private boolean isAtEventPoint() {
        if (GameState.difficulty == 3) {
            return false;
        }
        if (GameState.worldX == getThreshold(GameState.mode)) {
            GameState.pageCount = 0;
            GameState.pageIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * True one step before the threshold: with threshold 8 it fires at worldX 7. Difficulty 3, and
     * mode 5 with difficulty 0 or hitCount 1, never fire.
     */
    private boolean isBeforeEventPoint() {
        if (GameState.difficulty == 3) {
            return false;
        }
        if (GameState.mode == 5 && (GameState.difficulty == 0 || GameState.hitCount == 1)) {
            return false;
        }
        if (GameState.worldX == getThreshold(GameState.mode) - 1) {
            playSound((byte) 7, false);
            return true;
        }
        return false;
    }

    /**
     * Draws the next event from a table in GameState.buffer holding ten entries per mode: mode 3
     * with roll 4 reads buffer[34]. At difficulty 0 only armorLevel 1 draws, and a drawn 6 becomes
     * 17. dirty records whether the chosen event is 12.
     */
    private void chooseRandomEvent() {
        int unused = 0;
        int roll = randomRange(0, 9);
        switch (GameState.difficulty) {
            case 0:
                if (GameState.mode < 7) {
                    if (GameState.armorLevel == 1) {
                        GameState.animStep = GameState.buffer[GameState.mode * 10 + roll];
                        if (GameState.animStep == 6) {
                            GameState.animStep = 17;
                        }
                    }
                    if (GameState.animStep == 12) {
                        dirty = true;
                        break;
                    }
                    dirty = false;
                    break;
                }
                // At difficulty 0, modes 7 and above cancel the event and return without starting
                // anything or playing a sound.
                GameState.animStep = 0;
                GameState.soundId = 0;
                return;
            case 1:
            case 2:
                GameState.animStep = GameState.buffer[GameState.mode * 10 + roll];
                if (GameState.animStep == 12) {
                    dirty = true;
                    break;
                }
                dirty = false;
                break;
            default:
                break;
        }
        // Difficulties other than 0 to 2 leave animStep as it was and restart that event.
        startEvent(GameState.animStep);
        switch (GameState.difficulty) {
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
     * Ignored in stage 16. Otherwise it saves the stage, clears the previous event, switches to
     * stage 1 with a countdown of 10 and applies per-event settings. Ids 0, 1, 4 and anything
     * above 19 fall to the default branch, which puts everything back to idle stage 0.
     */
    private void startEvent(byte eventId) {
        if (GameState.stage == 16) {
            return;
        }
        saveStage(GameState.stage);
        // Called before animStep is replaced, so clearEvent receives the outgoing event.
        clearEvent(GameState.animStep);
        GameState.stage = 1;
        GameState.isAnimating = true;
        GameState.animEnd = 10;
        GameState.soundId = 0;
        GameState.animStep = eventId;
        switch (GameState.animStep) {
            case 2:
                // Event 2 costs 3 from tempO and event 3 adds 2; neither is floored here.
                GameState.tempO -= 3;
                break;
            case 3:
                GameState.tempO += 2;
                break;
            case 5:
                GameState.soundId = 6;
                break;
            case 6:
                GameState.animStep = 6;
                GameState.musicId = 1;
                break;
            case 7:
                GameState.isLooping = false;
                GameState.isStopped = false;
                GameState.duration = 1;
                break;
            case 8:
                GameState.isLooping = false;
                GameState.isStopped = false;
                GameState.duration = 1;
                break;
            case 9:
                GameState.soundId = 6;
                break;
            case 10:
                GameState.soundId = 6;
                GameState.eventCounter = 0;
                GameState.eventStep = 0;
                break;
            case 11:
                GameState.soundId = 6;
                GameState.bank = 0;
                GameState.isEnabled = true;
                GameState.page = 0;
                resetPlayerState();
                GameState.tempL = GameState.tempC;
                GameState.tempM = GameState.tempB;
                GameState.bufferMark = 2;
                // Overwritten below: for event 11 subStep ends as 9, since every id above 1 sets
                // subStep to id minus 2.
                GameState.subStep = -1;
                break;
            case 12:
                GameState.soundId = 6;
                break;
            case 13:
            case 14:
            case 15:
                GameState.soundId = 6;
                break;
            case 16:
                GameState.soundId = 8;
                break;
            case 17:
                GameState.soundId = 6;
                break;
            case 18:
                GameState.soundId = 6;
                break;
            case 19:
                GameState.soundId = 6;
                break;
            default:
                GameState.isAnimating = false;
                GameState.soundId = 0;
                GameState.animStep = 0;
                GameState.stage = 0;
                break;
        }
        // Only real events reach applyEvent; the default branch leaves animStep at 0, so nothing
        // is applied.
        if (GameState.animStep > 1) {
            GameState.subStep = (byte) (GameState.animStep - 2);
            applyEvent(GameState.animStep);
        }
    }

    private void resetLogoFrame() {
        GameState.logoFrame = 0;
    }

    private void releaseLogo() {
        logoImage = null;
    }

    private void drawLogo(Graphics graphics) {
        int[] blink = new int[6];
        for (int index = 0; index < blink.length; index++) {
            if (GameState.logoFrame % 6 != index) {
                blink[index] = 0;
            } else {
                blink[index] = -1;
            }
        }
        // The black clear is two pixels taller than the screen; the logo is then centred on it.
        fillBox(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        drawImageAt(graphics, logoImage, centerX(logoImage), centerY(logoImage));
    }

    /**
     * Moves to state 10, the sound prompt, on the thirteenth update. The timer is reset so a later
     * visit starts counting from zero.
     */
    private void updateLogo() {
        logoTimer++;
        if (logoTimer > 12) {
            logoTimer = 0;
            changeState((byte) 10);
        }
    }

    /**
     * Prompt text 242 sits just above centre, with soft-key labels 244 at the bottom left and 243
     * at the bottom right.
     */
    private void drawSoundPrompt(Graphics graphics) {
        fillBox(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        font.setColor(255, 255, 255);
        drawTextCenter(getText(242), screenCenterX(), screenCenterY() - 18, 314);
        drawTextLeft(getText(244), 5, screenHeight() - 10, 314);
        drawTextRight(getText(243), screenWidth() - 5, screenHeight() - 10, 314);
    }

    private void updateSoundPrompt() {
        waitTimer++;
    }

    /**
     * Keys are ignored until updateSoundPrompt has run three times. Then -7 or -5 sets coinCount
     * to 1 and -6 sets it to 0; both reset the wait and go to state 1.
     */
    private void handleMenuKey(int key) {
        if (waitTimer > 2) {
            switch (key) {
                case -7:
                case -5:
                    GameState.coinCount = 1;
                    waitTimer = 0;
                    changeState((byte) 1);
                    break;
                case -6:
                    GameState.coinCount = 0;
                    waitTimer = 0;
                    changeState((byte) 1);
                    return;
                default:
                    break;
            }
        }
    }

    private void drawOutro(Graphics graphics) {
        fillBox(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        drawImageAnchored(graphics, outroImage, screenCenterX(), screenCenterY() - 12, 2);
        drawImageAnchored(graphics, copyrightOutroImage, screenCenterX(), screenHeight() - imageHeight(copyrightOutroImage), 2);
    }

    /**
     * Exits on the eleventh update after the wait counter was cleared.
     */
    private void updateOutro() {
        waitTimer++;
        if (waitTimer > 10) {
            exitApp();
        }
    }

    /**
     * Same layout as the sound prompt but with question text 246 and a four-pixel margin for the
     * labels.
     */
    private void drawExitConfirm(Graphics graphics) {
        fillBox(graphics, 0, 0, screenWidth(), screenHeight() + 2, 0);
        font.setColor(255, 255, 255);
        drawTextCenter(getText(246), screenCenterX(), screenCenterY() - 18, 314);
        drawTextLeft(getText(244), 4, screenHeight() - 10, 314);
        drawTextRight(getText(243), screenWidth() - 4, screenHeight() - 10, 314);
    }

    private void handleExitConfirmKey(int key) {
        switch (key) {
            case -7:
                waitTimer = 0;
                if (copyrightOutroImage == null) {
                    copyrightOutroImage = loadImage("/title/copyright_outro.png");
                }
                changeState((byte) 11);
                break;
            case -6:
                font.setColor(0, 0, 0);
                changeState((byte) 4);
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
        int barY = screenCenterY() + 10 - 3;
        drawBox(graphics, barX, barY, 102, 6, 7190016);
        int filled = 100 / loadSteps * step;
        if (step == loadSteps) {
            filled = 100;
        }
        // Clears using the canvas size stored by initScreen.
        fillBox(graphics, 0, 0, GameState.timer, GameState.frameCount, 0);
        font.setColor(255, 255, 255);
        drawTextCenter(getText(247), screenCenterX(), barY - 10, 314);
        // The bar is drawn in layers: a fill of the filled width, a one-pixel line along its top
        // and another along its bottom (both two short), a short one-pixel column at its left, and
        // the remaining 100 minus filled drawn in a separate colour to the right.
        fillBox(graphics, barX + 1, barY + 1, filled, 4, 9624320);
        fillBox(graphics, barX + 2, barY + 1, filled - 2, 1, 16777215);
        fillBox(graphics, barX + 1, barY + 2, 1, 2, 16777215);
        fillBox(graphics, barX + 2, barY + 4, filled - 2, 1, 9614848);
        fillBox(graphics, barX + 1 + filled, barY + 1, 100 - filled, 4, 2377984);
    }
}
