/*
 * Drives a canvas game screen whose handlers all read and write the static fields of GameState, so
 * each one's effect depends on what the others left behind. A result screen runs on two counters:
 * updateCountdown moves fadeOut up to 20 and back down to 0, then steps shakeX up to 10, and
 * drawResultPanel uses both to slide the panel, blink new records and sweep an animation across
 * them. initState must run before the result screen is drawn or ticked, because it allocates the
 * flag and counter arrays that updateBestRecords and drawResultPanel index. Other methods handle
 * an intro, a developer event, an end-of-level dialog and per-stage cleanup.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
// Game main canvas
public final class GameScreen extends Canvas implements Runnable
{
    // ---- Controller refs + subsystems ----
    private SS2           midlet;
    StringTable           engine;
    BitmapFont            font;            // text rendering

    /**
     * Seeded with the current time, so randomRange gives a different sequence on each run.
     */
    Random random = new Random(System.currentTimeMillis());
    /**
     * Calendar.getInstance fixes the instance at the moment of creation, and nothing shown updates
     * it, so currentMonth reports the month in which this screen was built.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Image and sprite fields are filled by loading code and set back to null by the clear and
     * release methods, so any draw method that uses them must only run while its group is loaded.
     */
    private AnimSprite cursorSprite;
    private AnimSprite markerSprite;
    private Image logoImage;
    private Image titleImage;
    private Image titleBackImage;
    private Image menuBackImage;
    private Image menuFrameImage;
    private Image menuCursorImage;
    private Image[] menuItemImages;
    private Image panelImage;
    private Image panelFrameImage;
    private Image softKeyLeftImage;
    private Image softKeyRightImage;
    private Image helpImage;
    private Image helpFrameImage;
    private AnimSprite playerSprite;
    private AnimSprite effectSprite;
    private Image[] stoneImages;
    private Image boardImage;
    private Image[] digitImages;
    private Image[] smallDigitImages;
    private Image[] iconImages;
    private Image gaugeImage;
    private Image[] gaugeImages;
    private Image scoreFrameImage;
    private Image timeFrameImage;
    private Image levelFrameImage;
    private Image comboImage;
    private Image pauseImage;
    private Image arrowImage;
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
    private AnimSprite chainImages;
    /**
     * Background strips drawn one under another and tiled across the full width by
     * drawResultPanel; the array length sets how many rows appear.
     */
    private Image[] resultBacks;
    /**
     * Index 0 and index 1 are the two circle sizes used by the rising splash while fadeOut is
     * between 12 and 16.
     */
    private Image[] splashCircles;
    private Image newRecordText;
    private Image gameOverText;
    private Image[] markerImages;
    /**
     * Images from here through fishAnim, plus GameState.flags and GameState.counters, are released
     * together by clearCaches.
     */
    private Image[] pointTexts;
    private Image[] bonusImages;
    private Image[] calcTexts;
    private AnimSprite fishAnim;

    // ---- Prologue ----
    private Image stone1Image;
    private Image stone2Image;
    private Image prologueImage2;
    private Image stoneBackImage;
    private Image nameBox;
    private Image prologueImage1;
    /**
     * Indices 0 and 1 are the two poses of the first intro page; index 2 is used on pages 1 and 2.
     */
    private Image[] prologueFrames;
    private Image[] prologueTextImages;
    private Image[] prologueEffectImages;

    // ---- Developer event ----
    private Image stoneSmallImage;
    private Image stone1SmallImage;
    private Image stone2SmallImage;
    private Image stone4SmallImage;
    private Image developerEventImage;

    // ---- Loop state ----
    boolean paused;
    /**
     * Cleared by finishStage when a stage ends.
     */
    boolean dirty;
    int animFrame;
    int nextScreen;
    /**
     * Two rows of ten cached strings, static so they are shared by every instance of this screen.
     */
    private static String[][] textCache = new String[2][10];
    public static int tickCount;
    boolean soundOn;
    /**
     * Starts at 1.
     */
    int soundVolume = 1;
    int scrollOffset;
    int levelIndex;

    // In stage 14 only the keys belonging to the current column are accepted.
    private static boolean isKeyAccepted(int keyCode)
    {
        // Starts false, so a gridW outside 0 to 2 leaves it false and the key is refused.
        boolean matched = false;
        switch (GameState.stage)
        {
            case 14:
                switch (GameState.gridW)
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
     * Ends the current stage. handleSceneD and handleSceneC get the stage and animStep before they
     * are reset at the bottom, so this order must be kept.
     */
    private void finishStage()
    {
        handleSceneD(GameState.stage);
        handleSceneC(GameState.animStep);
        // Per-stage post-finish state changes.
        switch (GameState.stage)
        {
            case 7:
                GameState.menuPage = 0;
                break;

            case 8:
                // A selection of -1 means no lab entry is chosen.
                GameState.labSelection = -1;
                // On difficulty 1 or 2, running out of energy leaves exactly 1 and opens the end
                // dialog with levelIndex 1.
                if (GameState.difficulty == 1 || GameState.difficulty == 2)
                {
                    if (GameState.energy == 0)
                    {
                        GameState.energy = 1;
                        setLevelIndex((byte) 1);
                    }
                }
                break;

            case 9:
            case 10:
            case 11:
                // A non-negative pendingId is committed into bufferLen; in every case it is then
                // set back to -1, so a second finish commits nothing.
                if (GameState.pendingId >= 0)
                {
                    GameState.bufferLen = GameState.pendingId;
                }
                GameState.pendingId = -1;
                break;

            case 12:
                GameState.tempC = GameState.tempK;
                break;

            case 14:
                // Sets both grid fields back to 1, which is the middle key column in
                // isKeyAccepted.
                GameState.gridH = 1;
                GameState.gridW = 1;
                break;
        }

        // Zeroing stage also turns off the stage-14 key filter in isKeyAccepted.
        GameState.animStep   = 0;
        GameState.stage  = 0;
        GameState.soundId = 0;
        dirty = false;
    }

    /**
     * Any of the three listed keys stops the sound, but the animation is only cut short when it is
     * running, has a positive animEnd and a positive musicId.
     */
    private void handleSelectKey(int keyCode)
    {

        switch (keyCode)
        {
            case -7:
            case -5:
            case 103:
                stopSound();
                if ((GameState.isAnimating)
                        && (GameState.animEnd > 0) && (GameState.musicId > 0))
                {
                    GameState.isAnimating = false;
                    GameState.animEnd = 0;
                    GameState.soundId = 0;
                    GameState.animStep = 0;
                    GameState.isDirty = false;
                    GameState.isMusicOn = true;
                    GameState.effectId = 0;
                    // A musicId of 18 or more only sets soundId 5 and leaves music on; a lower id
                    // turns music off, runs action 20, moves to layer 4 and clears the target and
                    // the last choice to -1.
                    if (18 <= GameState.musicId)
                    {
                        GameState.soundId = 5;
                    }
                    else
                    {
                        GameState.soundId = 0;
                        GameState.isMusicOn = false;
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
        if (GameState.flags == null)
        {
            GameState.flags = new boolean[2];
        }
        if (GameState.counters == null)
        {
            GameState.counters = new int[6];
        }
        GameState.isSwapped = false;
        // Must come after the arrays are created, because a new record writes into
        // GameState.flags.
        updateBestRecords();
        // Resets the two result counters so updateCountdown starts the slide-in from zero.
        GameState.fadeOut = 0;
        GameState.isFading = false;
        GameState.shakeX = 0;
    }

    private void clearCaches()
    {
        chainImages = null;
        resultBacks = null;
        splashCircles = null;
        newRecordText = null;
        gameOverText = null;
        markerImages = null;
        pointTexts = null;
        bonusImages = null;
        calcTexts = null;
        fishAnim = null;
        // Nulling these makes the next initState allocate fresh arrays, which clears any record
        // flags left from the last game.
        GameState.flags = null;
        GameState.counters = null;
    }

    /**
     * Draws the result screen from fadeOut and shakeX. While fadeOut is at most 10 the panel
     * content slides; shakeX then drives the blink and sweep of any new record.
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
        // level is fadeOut capped at 10; for example fadeOut 4 gives level 4, and fadeOut 15 gives
        // 10.
        if (GameState.fadeOut <= 10)
        {
            level = GameState.fadeOut;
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
        // fadeOut 10, the moment the content starts to slide.
        if (!GameState.isFading || GameState.isFading && GameState.fadeOut >= 10)
        {
            level = 0;
            if (GameState.fadeOut > 10)
            {
                level = GameState.fadeOut - 10;
            }
            if (GameState.fadeOut > 20 || GameState.isFading)
            {
                level = 10;
            }
            int animY = 10 + level * 10 + (screenHeight() - 142);
            drawAnim(g, chainImages, -5 + centerXForAnim(chainImages), animY);
        }
        // Panel content shows only in the falling phase once fadeOut is 10 or less. level here is
        // 10 at fadeOut 10 and otherwise equals fadeOut, so baseY starts 100 pixels low and rises
        // to 10 + (h - 180) / 2 at fadeOut 0.
        if (GameState.isFading && GameState.fadeOut <= 10)
        {
            int baseY = 10 + level * 10 + (screenHeight() - 180 >> 1);
            // isSwapped is set only by updateBestRecords on a new record, so it picks the
            // new-record heading over the game-over heading.
            if (GameState.isSwapped)
            {
                drawImage(g, newRecordText, centerXForImage(newRecordText), baseY - 8);
            }
            else
            {
                drawImage(g, gameOverText, centerXForImage(gameOverText), baseY - 8);
            }
            baseY -= 10;
            switch (GameState.difficulty)
            {
                case 0:
                    // While a record flag is set, the label hides at shakeX 2 and 3 (4 and 5 in
                    // the other modes) and the numbers hide from shakeX 8 on, so the old value
                    // blinks and then vanishes.
                    if (!GameState.flags[0] || GameState.shakeX < 2 || GameState.shakeX > 3)
                    {
                        drawImageAligned(g, bonusImages[0], halfScreenWidth() - 5, baseY + 42 - 10, 1);
                        drawImageAligned(g, markerImages[0], halfScreenWidth() - 3, baseY + 42 - 10, 0);
                    }
                    if (!GameState.flags[0] || GameState.shakeX < 8)
                    {
                        drawNumber(g, halfScreenWidth(), baseY + 59 - 10, GameState.maxMp + 1, 8, 17);
                        drawNumber(g, halfScreenWidth(), baseY + 75 - 10, GameState.exp, 10, 17);
                    }
                    if (GameState.flags[0] && GameState.shakeX <= 10)
                    {
                        // Sweeps the animation across at screenWidth / 10 * shakeX; on a 176-pixel
                        // screen each step moves it 17 pixels, reaching 170 at shakeX 10.
                        drawAnimAligned(g, fishAnim, screenWidth() / 10 * GameState.shakeX, 3 + baseY + 59 - 10, 4);
                    }
                    drawImageAligned(g, bonusImages[1], halfScreenWidth(), baseY + 100 - 10, 2);
                    drawNumber(g, halfScreenWidth(), baseY + 117 - 10, GameState.mode + 1, 9, 17);
                    drawNumber(g, halfScreenWidth(), baseY + 133 - 10, GameState.retryCount, 11, 17);
                    break;
                case 1:
                case 2:
                    // Chooses which stored fields fill the best, monthly and current rows. The
                    // second values are read only when hitCount is not 1, and difficulty 2 has
                    // none of them, so its block moves down 15 pixels.
                    switch (GameState.difficulty)
                    {
                        case 1:
                            // numberStyle selects the number style of the best row; the monthly
                            // and current rows use numberStyle + 1.
                            numberStyle = 4;
                            bestValue = GameState.attack;
                            if (GameState.hitCount != 1)
                            {
                                bestExtra = GameState.defense;
                            }
                            monthValue = GameState.agility;
                            if (GameState.hitCount != 1)
                            {
                                monthExtra = GameState.luck;
                            }
                            currentValue = GameState.worldX;
                            if (GameState.hitCount != 1)
                            {
                                currentExtra = GameState.velocityX;
                            }
                            break;
                        case 2:
                            numberStyle = 6;
                            bestValue = GameState.charm;
                            monthValue = GameState.kills;
                            currentValue = GameState.worldY;
                            if (GameState.hitCount != 1)
                            {
                                currentExtra = GameState.velocityX;
                            }
                            baseY += 15;
                            break;
                        default:
                            break;
                    }
                    if (!GameState.flags[0] || GameState.shakeX < 4 || GameState.shakeX > 5)
                    {
                        drawImageAligned(g, bonusImages[0], left + 8, baseY + 30, 1);
                        drawImageAligned(g, markerImages[0], left + 11, baseY + 30, 0);
                        if (GameState.hitCount != 1 && GameState.difficulty != 2)
                        {
                            drawImage(g, markerImages[1], left + 10, baseY + 43);
                        }
                    }
                    if (!GameState.flags[0] || GameState.shakeX < 8)
                    {
                        drawNumber(g, left + 125, baseY + 31, bestValue, numberStyle, 24);
                        if (GameState.hitCount != 1 && GameState.difficulty != 2)
                        {
                            drawNumber(g, left + 125, baseY + 45, bestExtra, 4, 24);
                        }
                    }
                    if (GameState.flags[0] && GameState.shakeX <= 10)
                    {
                        drawAnimAligned(g, fishAnim, screenWidth() / 10 * GameState.shakeX, 3 + baseY + 45, 4);
                    }
                    if (!GameState.flags[1] || GameState.shakeX < 4 || GameState.shakeX > 5)
                    {
                        drawImageAligned(g, markerImages[2], left - 14, baseY + 63, 0);
                        if (GameState.hitCount != 1 && GameState.difficulty != 2)
                        {
                            drawImage(g, markerImages[3], left + 10, baseY + 78);
                        }
                    }
                    if (!GameState.flags[1] || GameState.shakeX < 8)
                    {
                        drawNumber(g, left + 125, baseY + 65, monthValue, numberStyle + 1, 24);
                        if (GameState.hitCount != 1 && GameState.difficulty != 2)
                        {
                            drawNumber(g, left + 125, baseY + 79, monthExtra, 5, 24);
                        }
                    }
                    if (GameState.flags[1] && GameState.shakeX <= 10)
                    {
                        // Draws one fixed frame, taken from fishAnim at its lockState, rather than
                        // running the animation for the monthly row.
                        drawImageAligned(g,
                            fishAnim.images[fishAnim.lockState],
                            screenWidth() / 10 * GameState.shakeX, 3 + baseY + 79, 4);
                    }
                    drawImageAligned(g, bonusImages[1], left - 7 + 14, baseY + 99, 0);
                    if (GameState.hitCount != 1 && GameState.difficulty != 2)
                    {
                        drawImage(g, markerImages[3], left + 10, baseY + 113);
                    }
                    drawNumber(g, left + 125, baseY + 100, currentValue, numberStyle + 1, 24);
                    if (GameState.hitCount != 1 && GameState.difficulty != 2)
                    {
                        drawNumber(g, left + 125, baseY + 114, currentExtra, 5, 24);
                    }
                    break;
                case 3:
                    if (!GameState.flags[0] || GameState.shakeX < 4 || GameState.shakeX > 5)
                    {
                        drawImageAligned(g, bonusImages[0], left + 34, baseY + 50, 1);
                        drawImageAligned(g, calcTexts[0], left + 36, baseY + 50, 0);
                    }
                    if (!GameState.flags[0] || GameState.shakeX < 8)
                    {
                        drawNumber(g, left + 90, baseY + 50, GameState.money, 14, 20);
                    }
                    if (GameState.flags[0] && GameState.shakeX <= 10)
                    {
                        drawAnimAligned(g, fishAnim, screenWidth() / 10 * GameState.shakeX, 3 + baseY + 51, 4);
                    }
                    drawImageAligned(g, bonusImages[1], left + 34, baseY + 91, 1);
                    drawImageAligned(g, calcTexts[1], left + 36, baseY + 91, 0);
                    drawNumber(g, left + 90, baseY + 91, GameState.cameraX, 15, 20);
                    break;
                default:
                    break;
            }
            // The key prompts appear under the same condition that lets handleResultKey act:
            // fadeOut back at 0 and shakeX at 10.
            if (GameState.fadeOut == 0 && GameState.shakeX >= 10)
            {
                font.setColor(0xff, 0xff, 0xff);
                drawString(getText(210), 3, screenHeight() - 10, 314);
                measureText(getText(211), screenWidth() - 3, screenHeight() - 10, 314);
            }
        }
        if (GameState.fadeOut >= 12 && GameState.fadeOut <= 16 && !GameState.isFading)
        {
            // Rises 5 pixels per step, so at fadeOut 14 each circle sits 10 pixels above its
            // start; it only shows while rising, for fadeOut 12 to 16.
            int rise = (GameState.fadeOut - 12) * 5;
            drawImage(g, splashCircles[1], halfScreenWidth() - 20, 35 - rise);
            drawImage(g, splashCircles[1], halfScreenWidth() - 23, 25 - rise);
            drawImage(g, splashCircles[0], halfScreenWidth() + 30, 25 - rise);
            drawImage(g, splashCircles[0], halfScreenWidth() + 35, 40 - rise);
            drawImage(g, splashCircles[1], halfScreenWidth() + 20, 32 - rise);
            drawImage(g, splashCircles[1], halfScreenWidth() + 23, 45 - rise);
        }
    }

    /**
     * Steps the result timeline once per call: fadeOut rises to 20, isFading is set, fadeOut falls
     * to 0, then shakeX counts to 10. The sounds play at fadeOut 2 going up and at 10 coming down.
     */
    private void updateCountdown()
    {
        if (!GameState.isFading)
        {
            if (GameState.fadeOut < 20)
            {
                GameState.fadeOut++;
                if (GameState.fadeOut == 2)
                {
                    playSound((byte) 6, false);
                }
            }
            else
            {
                // Switches to the falling phase on the call after fadeOut reaches 20, so 20 is
                // held for one tick.
                GameState.isFading = true;
            }
        }
        else if (GameState.fadeOut > 0)
        {
            GameState.fadeOut--;
            if (GameState.fadeOut == 10)
            {
                // Sound 5 marks a new record and sound 4 marks a game over, matching the heading
                // drawn by drawResultPanel.
                if (GameState.isSwapped)
                {
                    playSound((byte) 5, false);
                }
                else
                {
                    playSound((byte) 4, false);
                }
            }
        }
        if (GameState.isFading && GameState.fadeOut == 0)
        {
            // Once shakeX has reached 10 the flags are cleared on each later tick, which stops the
            // record blink.
            if (GameState.shakeX >= 10)
            {
                boolean[] zbFlag = GameState.flags;
                for (int idx = 0; idx < zbFlag.length; idx++)
                {
                    zbFlag[idx] = false;
                }
            }
            if (GameState.shakeX < 10)
            {
                GameState.shakeX++;
                // On reaching 10, the records are compared once more and then written through the
                // midlet; with the records already raised by initState, this call mostly just
                // persists them.
                if (GameState.shakeX == 10)
                {
                    updateBestRecords();
                    midlet.saveRecords();
                }
            }
        }
    }

    /**
     * Raises the stored best values from this game's values for the current difficulty. A new
     * record sets isSwapped and flag 0 (all-time row) or flag 1 (monthly row), but only when
     * dialogOpen is 6.
     */
    private void updateBestRecords()
    {
        switch (GameState.difficulty)
        {
            case 0:
                // The second value (exp against retryCount) is kept only when mode ties or beats
                // the stored best; for example with a best of 3 and mode 5, maxMp becomes 5 and
                // exp then takes retryCount if it is larger.
                if (GameState.maxMp < GameState.mode)
                {
                    GameState.maxMp = GameState.mode;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
                    }
                }
                if (GameState.maxMp <= GameState.mode && GameState.exp < GameState.retryCount)
                {
                    GameState.exp = GameState.retryCount;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
                        return;
                    }
                }
                break;

            case 1:
                if (GameState.attack < GameState.worldX)
                {
                    GameState.attack = GameState.worldX;
                    GameState.willpower = GameState.mode;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
                    }
                }
                if (GameState.defense < GameState.velocityX && GameState.hitCount != 1)
                {
                    GameState.defense = GameState.velocityX;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
                    }
                }
                // Monthly records restart when the month changes.
                if (GameState.agility < GameState.worldX && GameState.magic == currentMonth() || GameState.magic != currentMonth())
                {
                    GameState.agility = GameState.worldX;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[1] = true;
                    }
                }
                // The monthly second value follows the same rule but is never written when
                // hitCount is 1.
                if (GameState.luck < GameState.velocityX && GameState.hitCount != 1 && GameState.magic == currentMonth() || GameState.hitCount != 1 && GameState.magic != currentMonth())
                {
                    GameState.luck = GameState.velocityX;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[1] = true;
                    }
                }
                // Saves the month after the checks, so the next game in the same month compares
                // normally.
                GameState.magic = (byte) currentMonth();
                return;

            case 2:
                if (GameState.charm < GameState.worldY)
                {
                    GameState.charm = GameState.worldY;
                    GameState.fortune = GameState.mode;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
                    }
                }
                // The same monthly reset as difficulty 1, using rank as the stored month and kills
                // as the monthly best.
                if (GameState.kills < GameState.worldY && GameState.rank == currentMonth() || GameState.rank != currentMonth())
                {
                    GameState.kills = GameState.worldY;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[1] = true;
                    }
                }
                GameState.rank = (byte) currentMonth();
                return;

            case 3:
                if (GameState.money < GameState.cameraX)
                {
                    GameState.money = GameState.cameraX;
                    if (GameState.dialogOpen == 6)
                    {
                        GameState.isSwapped = true;
                        GameState.flags[0] = true;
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

        if (GameState.shakeX < 10)
        {
            return;
        }
        switch (keyCode)
        {
            case -7:
                font.setColor(0, 0, 0);
                nextScreen = 0;
                setPendingScreen((byte) 9);
                break;

            case -6:
                stopSound();
                font.setColor(0, 0, 0);
                // Difficulty 3 returns straight to the menu. Every other difficulty clears stage,
                // lives, sound and event progress and copies these zeroed values into the saved
                // fields before moving to pending screen 9 with nextScreen 1.
                switch (GameState.difficulty)
                {
                    case 3:
                        returnToMenu();
                        return;

                    default:
                        handleSceneC((byte) 11);
                        GameState.soundId = 0;
                        GameState.isAnimating = false;
                        GameState.animStep = 0;
                        GameState.stage = 0;
                        GameState.lives = 0;
                        // Runs after stage and lives are zeroed, so the saved copies are always 0
                        // here.
                        GameState.savedStage = GameState.stage;
                        GameState.savedLives = GameState.lives;
                        GameState.savedSoundId = GameState.soundId;
                        GameState.eventStep = 0;
                        GameState.weapon = 0;

                        nextScreen = 1;
                        setPendingScreen((byte) 9);
                        return;
                }

            case -5:
            case 103:
                // isLocal is consumed once: the first press opens the end dialog for connState,
                // and later presses do nothing.
                if (GameState.isLocal)
                {
                    GameState.isLocal = false;
                    setLevelIndex(GameState.connState);
                    return;
                }
                break;

            default:
                break;
        }
    }

    // ================================================================
    private void resetStageState()
    {
        GameState.hitCount   = 0;
        GameState.shakeY     = 0;
        GameState.pulse       = 0;
        GameState.glow       = 0;
        GameState.maxHp        = 0;
        GameState.hp       = 0;
        GameState.gold   = 0;
        GameState.spirit       = 0;
        GameState.weapon         = 1;
        playSound((byte) 1, true);
    }

    // ================================================================
    private void clearPrologueImages()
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
        int spareA = 0;
        int baseX = 0;

        if (GameState.shakeY > 2)
        {
            return;
        }
        drawHud2(g);
        spareA = 0;
        // Drifts right with the timer at a quarter of its rate; for example timer 40 gives baseX
        // 75.
        baseX = 65 + (GameState.timer >> 2);
        switch (GameState.shakeY)
        {
            case 0:
                drawImageAligned(g, stoneBackImage, baseX + 8, 100, 5);
                drawImageAligned(g, stone1Image, baseX, 95, 5);
                drawImageAligned(g, stoneBackImage, baseX + 35 + 12, 100, 5);
                drawImageAligned(g, stone2Image, baseX + 35, 95, 5);
                // glow cycles 0 to 6, so the first pose shows for glow 0 to 2 and the second for 3
                // to 6; pulse adds a 0 to 3 pixel bob.
                if (GameState.glow < 3)
                {
                    drawImageAligned(g, prologueImage1, baseX + 8, 90 + GameState.pulse - 15, 5);
                    drawImageAligned(g, prologueFrames[0], baseX + 8, 83 + GameState.pulse - 15, 5);
                } else
                {
                    drawImageAligned(g, nameBox, baseX + 5 + 12, (89 + (GameState.pulse - 3)) - 15, 5);
                    drawImageAligned(g, prologueFrames[1], baseX + 16, (81 + (GameState.pulse - 3)) - 15, 5);
                }
                break;

            case 1:
            case 2:
                drawImageAligned(g, stoneBackImage, baseX + 8, 100, 5);
                drawImageAligned(g, prologueImage2, baseX, 95, 5);
                drawImageAligned(g, prologueImage1, baseX + 8, 90 + GameState.pulse - 15, 5);
                drawImageAligned(g, prologueFrames[2], baseX + 8, 83 + GameState.pulse - 15, 5);
                break;
        }
        font.setColor(0, 0, 0);
        // Page text uses strings 12, 13 and 14 for shakeY 0, 1 and 2.
        drawString(getText(12 + GameState.shakeY), 5, halfScreenHeight() + 20, 314);
        drawString(getText(79), 4, screenHeight() - 10, 314);
        measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
    }

    // ================================================================

    private void advanceIntroFrames()
    {
        updateSimpleTimerIntro();
        if (GameState.pulse < 3)
        {
            GameState.pulse++;
            return;
        }
        GameState.pulse = 0;
        if (GameState.glow < 6)
        {
            GameState.glow++;
            return;
        }
        GameState.glow = 0;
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
                // once from any page. Both exits set nextScreen 1 and pending screen 9.
                if (GameState.shakeY < 2)
                {
                    GameState.shakeY++;
                    return;
                }
                nextScreen = 1;
                setPendingScreen((byte) 9);
                return;

            case -6:
                nextScreen = 1;
                setPendingScreen((byte) 9);
                break;
        }
    }

    // ================================================================

    private void initDeveloperEvent()
    {
        // Loads the images before the step and frame counters are reset, so the first draw finds
        // them in place.
        loadEventImages();
        GameState.eventStep = 0;
        GameState.eventFrame = 0;
        GameState.eventCounter = 0;
        playSound((byte) 1, true);
    }

    private void loadEventImages()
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

    private void drawDeveloperEvent(Graphics g)
    {
        drawHud2(g);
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
        measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
        drawEventText(halfScreenWidth(), halfScreenHeight() + 20, 120);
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
        updateSimpleTimerIntro();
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
                drawShadowText(getText(284 + levelIndex),
                    halfScreenWidth(), halfScreenHeight() - 30, 32 | 0x40);
                drawShadowText(getText(70), halfScreenWidth(),
                    halfScreenHeight() - 5, 32 | 0x40);
            }
            else
            {
                drawShadowText(getText(284 + (levelIndex - 5)),
                    halfScreenWidth(), halfScreenHeight() - 30, 32 | 0x40);
                drawShadowText(getText(70), halfScreenWidth(),
                    halfScreenHeight() - 5, 32 | 0x40);
            }
        }
        else
        {
            drawShadowText(getText(70 + levelIndex),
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
                GameState.isOnline = false;
                GameState.isDirty = false;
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
        GameState.isDirty = true;
        GameState.isOnline = true;
        levelIndex = index;
    }

    // Random value in [min, max].
    private int randomRange(int min, int max)
    {
        // The modulus has max - min + 1 values, so min 2 and max 5 give 2 plus a remainder of 0 to
        // 3, which is 2 to 5.
        return absValue(random.nextInt()) % (max + 1 - min) + min;
    }
}
