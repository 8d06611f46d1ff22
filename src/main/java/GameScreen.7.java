/*
 * Drives the per-tick game logic of a Canvas that implements Runnable, keeping nearly all of its
 * state in static GameState fields shared by every method. Each stage-specific update (message,
 * slide, page, target, walker, animation, bounce) adjusts its own counters, and most then fall
 * through to updateWorld. updateWorld calls checkProgress first, so a mode change takes effect
 * before that tick's warnings, scrolling and stepping. It then moves a step counter along mpTable
 * in phases chosen by bufferMark (0 → 1 → 2 → 0). When a pass ends, finishRound or endRound either
 * freezes the round in stage 18 or hands off through changeScreen.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    StringTable strings;
    InputStream resourceStream = null;
    /**
     * Built with this object as its Runnable, so once started it runs this class's run method.
     */
    Thread gameThread = new Thread(this);
    /**
     * Seeded from the clock so each launch gives a different sequence of random puzzles, levels
     * and loading rolls.
     */
    Random random = new Random(System.currentTimeMillis());
    private Image backdropImage;
    private Image[] digitImages;
    private Image[] iconImages;
    private Image titleImage;
    private Image[] buttonImages;
    private Image[] arrowImages;
    private Image[] starImages;
    private Image frameImage;
    private Image panelImage;
    private Image cursorImage;
    private Image[] numberImages;
    private ImageSlots menuSprite;
    private ImageSlots cursorSprite;
    private Image logoImage;
    private Image splashImage;
    private Image barImage;
    private Image[] gaugeImages;
    private Image badgeImage;
    private Image tokenImage;
    private Image dialImage;
    private Image shadowImage;
    /**
     * Its width sets where updateWorld wraps driftX in modes that slide it left.
     */
    private Image driftImage;
    private Image groundImage;
    private Image skyImage;
    private Image cloudImage;
    /**
     * May be null; updateWorld skips horizontal scrolling entirely in that case.
     */
    private Image scrollImage;
    private Image tileImage;
    private Image stripImage;
    private Image borderImage;
    private Image edgeImage;
    /**
     * updatePlayerFrame picks its frame on every world tick; updateAnimation clears active while a
     * countdown runs and the default case sets it again.
     */
    private ImageSlots playerSprite;
    /**
     * Re-armed (visible, active, frame 0, not finished) each time a bounce lands and when an
     * animation countdown ends.
     */
    private ImageSlots effectSprite;
    private Image boxImage;
    private Image signImage;
    private Image flagImage;
    private Image bubbleImage;
    private Image dialogImage;
    private Image markerImage;
    private ImageSlots companionSprite;
    private Image plateImage;
    private Image cardImage;
    private Image chipImage;
    /**
     * Half its width is the offset updateWalker uses to measure the walker's centre against the
     * screen quarters.
     */
    private Image walkerImage;
    private Image patchImage;
    private Image labelImage;
    private Image pointerImage;
    /**
     * pageImage and pageAltImage supply the scroll height in updatePage; pageCount 0 selects the
     * first one.
     */
    private Image pageImage;
    private Image pageAltImage;
    private Image knobImage;
    private Image tabImage;
    private Image shadeImage;
    private Image glowImage;
    private Image sparkImage;
    private Image flashImage;
    private Image haloImage;
    /**
     * Only the height of the first image is used, as the travel distance in updateSlide.
     */
    private Image[] slideImages;
    private ImageSlots bonusSprite;
    private Image bonusImage;
    private ImageSlots ballSprite;
    private ImageSlots orbSprite;
    private Image outlineImage;
    private Image[] ribbonImages;
    private Image sealImage;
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
     * Reset to 0 whenever a step pass in updateWorld ends early because tempI is positive.
     */
    int idleTicks;
    int frameCount = 0;
    /**
     * Static, so the 2 x 10 table is shared by every instance of the class.
     */
    private static int[][] scoreTable = new int[2][10];
    int menuIndex;
    public static boolean soundOn;
    int keyCode;
    int lastKey;
    /**
     * Starts at 1; finishRound sets it to 0 after a difficulty-0 round reaches its goal.
     */
    int hintEnabled = 1;
    int pendingScreen;
    /**
     * Set to 5 by checkProgress when stage 16 reaches its cameraX target, alongside rewardId.
     */
    int rewardCode;

    /**
     * Clears the item and goal fields, then builds a random comparison for kind 2 or 3. startX
     * records the direction of the difference (0 when itemCount is larger, 1 when smaller, random
     * on a tie) and goalX its size. Any other kind only resets the fields and sets playerCount.
     */
    private void setupComparison(int kind) {
        int expected = 0;
        GameState.itemTotal = 0;
        GameState.goalX = 0;
        GameState.goalY = 0;
        GameState.startX = 0;
        GameState.startY = 0;
        GameState.itemCount = 0;
        // playerCount takes the kind even when the switch below recognises none of its cases.
        GameState.playerCount = kind;
        switch (kind) {
            case 2:
                {
                    GameState.itemCount = (byte) randomBetween(1, 9);
                    GameState.itemTotal = (byte) randomBetween(0, 20);
                    int difference;
                    // Example: itemCount 7 and itemTotal 12 give difference -5, so startX is 1 and
                    // goalX is 5.
                    if ((difference = GameState.itemCount - GameState.itemTotal) > 0) {
                        GameState.startX = 0;
                    } else if (difference < 0) {
                        GameState.startX = 1;
                    } else {
                        GameState.startX = randomBetween(0, 1);
                    }
                    GameState.goalX = abs(difference);
                    return;
                }
            case 3:
                {
                    GameState.itemCount = (byte) randomBetween(1, 9);
                    GameState.itemTotal = (byte) randomBetween(0, 20);
                    GameState.goalY = (byte) randomBetween(0, 20);
                    // startY chooses whether goalY is added to or taken from itemTotal. Example:
                    // itemTotal 4, goalY 6, startY 1 gives expected -2; with itemCount 3 the
                    // difference is 5, so startX 0 and goalX 5.
                    GameState.startY = (byte) randomBetween(0, 1);
                    switch (GameState.startY) {
                        case 0:
                            expected = GameState.itemTotal + GameState.goalY;
                            break;
                        case 1:
                            expected = GameState.itemTotal - GameState.goalY;
                            break;
                        default:
                            break;
                    }
                    int difference;
                    if ((difference = GameState.itemCount - expected) > 0) {
                        GameState.startX = 0;
                    } else if (difference < 0) {
                        GameState.startX = 1;
                    } else {
                        GameState.startX = randomBetween(0, 1);
                    }
                    GameState.goalX = abs(difference);
                    break;
                }
            default:
                break;
        }
    }

    private void updateDefault() {
        updateWorld();
    }

    /**
     * Only runs while a message is open and pageIndex is 0. A non-confirm message counts
     * confirmIndex up from 0 to 10, playing a sound on its first tick. A confirm message counts it
     * back down and calls closeMessage when it reaches 0.
     */
    private void updateMessage() {
        if (GameState.isMessage && GameState.pageIndex == 0) {
            // A confirm message whose index is already 0 closes at once without the countdown.
            if (GameState.isConfirm && GameState.confirmIndex == 0) {
                GameState.isMessage = false;
                GameState.isDirty = false;
                GameState.unusedT = GameState.version;
                return;
            }
            if (!GameState.isConfirm) {
                if (GameState.confirmIndex == 0) {
                    // With no columns left, the sound depends on lives (2 for lives 0 or 1, 3 for
                    // lives 2); otherwise sound 3 always plays.
                    if (GameState.colCount <= 0) {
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
                if (GameState.confirmIndex < 10) {
                    GameState.confirmIndex++;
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
                        if (GameState.confirmIndex > 0) {
                            GameState.confirmIndex--;
                            // Any countdown tick clears isAuto, so an automatically opened message
                            // stops being treated as automatic once it starts closing.
                            GameState.isAuto = false;
                            if (GameState.confirmIndex == 0) {
                                closeMessage();
                            }
                        }
                        break;
                }
            }
        }
    }

    private void updatePlain() {
        updateWorld();
    }

    private void updateBasic() {
        updateWorld();
    }

    /**
     * Slides touchY by the first slide image's height divided by |tempA| each tick. Example:
     * height 40 and tempA 4 give 10 px per tick. soundId above 1 moves it up until it is within 5
     * px of fully off the top; otherwise it moves down until it reaches the image height.
     */
    private void updateSlide() {
        if (GameState.soundId > 1) {
            if (GameState.touchY > -1 * imageHeight(slideImages[0]) + 5) {
                GameState.touchY -= imageHeight(slideImages[0]) / abs(GameState.tempA);
            }
        } else if (GameState.touchY < imageHeight(slideImages[0])) {
            GameState.touchY += imageHeight(slideImages[0]) / abs(GameState.tempA);
        }
        updateWorld();
    }

    private void updateIdle() {
        updateWorld();
    }

    private void updateWaiting() {
        updateWorld();
    }

    /**
     * Scrolls a page through bank and moves tempL. Once tempL passes the screen height plus bank,
     * the round either finishes as a win or changes to screen 6.
     */
    private void updatePage() {
        int step = 0;
        // page rises by 2 on every call, so from a reset to 0 this check matches on the fourth
        // call (0, 2, 4, 6).
        if (GameState.soundId == 0 && GameState.pageCount == 1 && GameState.page == 6) {
            advanceMode();
            GameState.stage = 0;
            GameState.pageCount = 0;
            GameState.page = 0;
            return;
        }
        int pageHeight;
        if (GameState.pageCount == 0) {
            pageHeight = imageHeight(pageImage);
        } else {
            pageHeight = imageHeight(pageAltImage);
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
            applyAction((byte) 11);
            GameState.animStep = 0;
            GameState.stage = 0;
            GameState.tempI = 0;
            GameState.tempL = GameState.tempE;
            GameState.bufferMark = 2;
            GameState.layer = 0;
            GameState.chapter = 0;
            GameState.page = 0;
        }
        // tempL falls for the first five calls (page below 10), then rises by 2 when soundId is
        // positive or by 1 otherwise.
        if (GameState.page < 10) {
            GameState.tempL--;
        } else if (GameState.soundId > 0) {
            GameState.tempL += 2;
        } else {
            GameState.tempL++;
        }
        GameState.page += 2;
        if (GameState.tempL > screenHeight() + GameState.bank) {
            if (hasReachedGoal()) {
                GameState.tempP = 40;
                GameState.tempO = 0;
                updateStatus();
                finishRound();
                return;
            }
            changeScreen((byte) 6);
            return;
        }
        updateWorld();
    }

    /**
     * Difficulty 0 needs retryCount at or above goalScore with fadeIn under 5. Difficulties 1 and
     * 2 only count in attackState 3, comparing worldX and worldY respectively. Any other
     * difficulty never reaches the goal.
     */
    private boolean hasReachedGoal() {
        int reached = 0;
        switch (GameState.difficulty) {
            case 0:
                if (GameState.retryCount >= goalScore() && GameState.fadeIn < 5) {
                    reached = 1;
                }
                break;
            case 1:
                switch (GameState.attackState) {
                    case 3:
                        if (GameState.worldX >= goalScore()) {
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
                        if (GameState.worldY >= goalScore()) {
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
     * channel is a cooldown: while it is positive the tick only decrements it and skips the rest,
     * including updateWorld.
     */
    private void updateTarget() {
        if (GameState.channel > 0) {
            GameState.channel--;
            return;
        }
        // When tempM lands on a positive priority with tempD still positive, sound 10 plays and a
        // 5-tick cooldown starts.
        if (GameState.priority > 0 && GameState.priority == GameState.tempM && GameState.tempD > 0) {
            GameState.channel = 5;
            playSound((byte) 10, false);
        }
        // Once tempM is back at tempA, a new priority is drawn between tempA + 1 and tempB - 2.
        // The clamps keep the bounds ordered; example: tempA 3, tempB 4 give low 4 and high 2, so
        // low becomes 2 and randomBetween(2, 2) is used.
        if (GameState.tempM == GameState.tempA) {
            int low = GameState.tempA + 1;
            int high = GameState.tempB - 2;
            if (low < 0) {
                low = 0;
            }
            if (high <= 0) {
                high = 1;
            }
            if (low > high) {
                low = high;
            }
            GameState.priority = (byte) randomBetween(low, high);
            if (GameState.priority < 0) {
                GameState.priority = 0;
            }
        }
        updateWorld();
    }

    private void updateSimple() {
        updateWorld();
    }

    /**
     * Moves the walker's x position (pitch) across the screen. Stage 3 moves left from the right
     * edge and stage 4 moves right from -30. On arrival the walker state is reset and tempC is
     * restored from tempK.
     */
    private void updateWalker() {
        int start = 0;
        int end = 0;
        // Example: a 240 px screen gives quarterWidth 60.
        int quarterWidth = screenWidth() >> 2;
        int gap = abs(GameState.tempA - GameState.tempB);
        if (!GameState.isStopped) {
            // && binds tighter than ||, so this is true while a stage-3 walker is still in the
            // right-hand quarter it started from, or a stage-4 walker in the left-hand quarter.
            // Example: quarterWidth 60 and gap 2 give a step of 20 there and 10 elsewhere.
            if (GameState.stage == 3 && GameState.pitch + (imageWidth(walkerImage) >> 1) > GameState.timer - quarterWidth || GameState.stage == 4 && GameState.pitch + (imageWidth(walkerImage) >> 1) < quarterWidth) {
                GameState.duration = quarterWidth / (gap + 1);
            } else {
                GameState.duration = (quarterWidth >> 1) / (gap + 1);
            }
        } else {
            // Once updateWalkerLoop has set isStopped, the step comes from quarterWidth / gap * 3
            // + 1 instead.
            GameState.duration = quarterWidth / gap * 3 + 1;
        }
        // The step is kept at least 1, so a moving walker always advances.
        if (GameState.duration <= 0) {
            GameState.duration = 1;
        }
        // Stage 3 continues until the walker is fully off the left edge; stage 4 until pitch
        // reaches timer.
        if (GameState.stage == 3 && GameState.pitch > 0 - imageWidth(walkerImage) || GameState.stage == 4 && GameState.pitch < GameState.timer) {
            if (GameState.stage == 3) {
                GameState.pitch -= GameState.duration;
            } else {
                GameState.pitch += GameState.duration;
            }
        } else {
            // On difficulty 0 with lives 2, arriving while cameraX is still below the mode's limit
            // (priceTable[1] in mode 1, 10 in mode 7) triggers applyEffect(5).
            if (GameState.difficulty == 0 && GameState.lives == 2 && GameState.stage != 0) {
                switch (GameState.mode) {
                    case 1:
                        if (GameState.cameraX < GameState.priceTable[1]) {
                            applyEffect(5);
                        }
                        break;
                    case 7:
                        if (GameState.cameraX < 10) {
                            applyEffect(5);
                        }
                        break;
                    default:
                        break;
                }
            }
            GameState.stage = 0;
            GameState.isLooping = false;
            GameState.isStopped = false;
            GameState.duration = 0;
            GameState.tempC = GameState.tempK;
        }
        updateWorld();
    }

    /**
     * Counts animEnd down while it is positive, keeping the player sprite inactive. When it
     * reaches 0, animStep selects which stage comes next. Most steps clear animStep and
     * isAnimating and return straight away.
     */
    private void updateAnimation() {
        if (GameState.animEnd > 0) {
            playerSprite.active = false;
            GameState.animEnd--;
            GameState.lastEvent = GameState.mpTable[GameState.tempB];
            if (GameState.animEnd == 0) {
                // Skipped only in the difficulty-0, mode-4, debug combination.
                if (GameState.difficulty != 0 || GameState.mode != 4 || !GameState.isDebug) {
                    finishAnimation();
                }
                // Checked again after finishAnimation, so the effect sprite is only re-armed if
                // animEnd is still not positive at that point.
                if (GameState.animEnd <= 0 && (GameState.difficulty != 0 || !GameState.isDebug)) {
                    effectSprite.visible = true;
                    effectSprite.active = true;
                    effectSprite.finished = false;
                    GameState.isDirty = false;
                }
                switch (GameState.animStep) {
                    case 6:
                        GameState.soundId = 0;
                        // Stage 2 runs with animEnd 82 and soundId -1. updateBounce's landing
                        // branch stays idle while soundId is negative, and it sets soundId to 0
                        // when it counts animEnd to zero.
                        GameState.animEnd = 82;
                        GameState.musicId = 1;
                        GameState.isDirty = true;
                        GameState.isMusicOn = true;
                        GameState.effectId = 0;
                        GameState.effectTimer = 0;
                        GameState.stage = 2;
                        GameState.volume = 0;
                        GameState.soundId = -1;
                        // slotA and slotB gate tutorials 2 and 3 so each is shown only the first
                        // time its step runs.
                        if (GameState.slotA == 0) {
                            GameState.slotA = 1;
                            showTutorial((byte) 2);
                            return;
                        }
                        break;
                    case 7:
                        GameState.stage = 3;
                        // Step 7 starts the walker at the right edge for stage 3; step 8 starts it
                        // at -30 for stage 4.
                        GameState.pitch = GameState.timer;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 8:
                        GameState.stage = 4;
                        GameState.pitch = -30;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 9:
                        GameState.stage = 5;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 10:
                        GameState.stage = 6;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        GameState.soundId = 6;
                        return;
                    case 11:
                        GameState.stage = 7;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        GameState.soundId = 6;
                        // Stage 7 restarts stepping in phase 2 from tempA. updateWorld returns
                        // before its stepping code while the stage is 7, and endRound goes
                        // straight to screen 6 in that stage.
                        resetRound();
                        GameState.tempL = GameState.tempE;
                        GameState.tempM = GameState.tempA;
                        GameState.bufferMark = 2;
                        updateStatus();
                        GameState.lastChoice = -1;
                        playSound((byte) 8, false);
                        return;
                    case 12:
                        GameState.stage = 8;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        GameState.itemCount = (byte) randomBetween(1, 9);
                        GameState.itemIndex = 0;
                        if (GameState.slotB == 0) {
                            GameState.slotB = 1;
                            showTutorial((byte) 3);
                            return;
                        }
                        break;
                    case 13:
                        // A negative pendingId means no level change is pending. Only then is the
                        // old bufferLen kept before it moves by 5, clamped to 0..18.
                        if (GameState.pendingId < 0) {
                            GameState.pendingId = GameState.bufferLen;
                            GameState.bufferLen += 5;
                            if (GameState.bufferLen > 18) {
                                GameState.bufferLen = 18;
                            }
                        }
                        GameState.soundId = 6;
                        GameState.stage = 9;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 14:
                        if (GameState.pendingId < 0) {
                            GameState.pendingId = GameState.bufferLen;
                            GameState.bufferLen -= 5;
                            if (GameState.bufferLen < 0) {
                                GameState.bufferLen = 0;
                            }
                        }
                        GameState.soundId = 6;
                        GameState.stage = 10;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 15:
                        shiftLevelRandomly();
                        GameState.soundId = 6;
                        GameState.stage = 11;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 16:
                        GameState.soundId = 8;
                        // soundId 8 is above 1, so updateSlide moves touchY upward from 0 in stage
                        // 12.
                        GameState.touchY = 0;
                        GameState.stage = 12;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 17:
                        // The bonus sprite's animation counters are zeroed before stage 13 so it
                        // always plays from its first frame.
                        bonusSprite.tick = 0;
                        bonusSprite.frame = 0;
                        bonusSprite.counter = 0;
                        bonusSprite.active = true;
                        GameState.soundId = 6;
                        GameState.stage = 13;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        return;
                    case 18:
                        GameState.soundId = 6;
                        GameState.stage = 14;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        GameState.gridD = 1;
                        return;
                    case 19:
                        GameState.soundId = 6;
                        GameState.stage = 15;
                        GameState.animStep = 0;
                        GameState.isAnimating = false;
                        GameState.isLoading = true;
                        return;
                    default:
                        // Unlisted steps are passed to applyAction only when soundId is 0, then
                        // the player returns to stage 0.
                        if (GameState.soundId == 0) {
                            applyAction(GameState.animStep);
                            GameState.animStep = 0;
                        }
                        GameState.isAnimating = false;
                        playerSprite.active = true;
                        GameState.stage = 0;
                        break;
                }
            }
        }
    }

    /**
     * Moves bufferLen by randomBetween(-5, 5) and clamps it to 0..18. As with steps 13 and 14, it
     * keeps the old value in pendingId only when no change is already pending.
     */
    private void shiftLevelRandomly() {
        if (GameState.pendingId < 0) {
            GameState.pendingId = GameState.bufferLen;
            GameState.bufferLen += randomBetween(-5, 5);
            if (GameState.bufferLen < 0) {
                GameState.bufferLen = 0;
            }
            if (GameState.bufferLen > 18) {
                GameState.bufferLen = 18;
            }
        }
    }

    /**
     * soundId counts remaining bounces. At 0 the stage ends after a half-second pause of the
     * calling thread. Otherwise effectId swings between -12 and 12 in steps of 12, and a bounce
     * lands each time it reaches 12 with isMusicOn false.
     */
    private void updateBounce() {
        switch (GameState.soundId) {
            case 0:
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    System.err.println(e);
                }
                GameState.animStep = 0;
                GameState.isAnimating = false;
                effectSprite.visible = false;
                GameState.stage = 0;
                if (GameState.isDebug) {
                    effectSprite.visible = true;
                    effectSprite.finished = false;
                    effectSprite.frame = 0;
                    effectSprite.active = true;
                    GameState.isDirty = false;
                }
                break;
            default:
                if (GameState.soundId >= 0) {
                    // Trace from effectId 12 with isMusicOn true: 0, -12, flip off, 0, 12, then
                    // land. That is six ticks per bounce.
                    if (GameState.isMusicOn) {
                        if (GameState.effectId > -12) {
                            GameState.effectId -= 12;
                            break;
                        }
                        GameState.isMusicOn = false;
                        break;
                    }
                    if (GameState.effectId < 12) {
                        GameState.effectId += 12;
                        break;
                    }
                    GameState.isMusicOn = true;
                    GameState.soundId--;
                    GameState.worldX++;
                    // Difficulties 0 and 1 add 1 to effectTimer and cameraX per landing.
                    // Difficulty 2, and difficulty 0 in debug mode 4, instead set cameraX to 160
                    // and add 160 to effectTimer and worldY. Other difficulties score nothing.
                    scoring: {
                        switch (GameState.difficulty) {
                            case 0:
                                if (GameState.mode == 4 && GameState.isDebug) {
                                    break;
                                }
                                GameState.effectTimer++;
                                GameState.cameraX++;
                                break scoring;
                            case 1:
                                GameState.effectTimer++;
                                GameState.cameraX++;
                                break scoring;
                            case 2:
                                break;
                            default:
                                break scoring;
                        }
                        GameState.worldZ = 160;
                        GameState.cameraX = GameState.worldZ;
                        GameState.effectTimer += GameState.worldZ;
                        GameState.worldY += GameState.worldZ;
                    }
                    effectSprite.visible = true;
                    effectSprite.finished = false;
                    effectSprite.frame = 0;
                    effectSprite.active = true;
                    GameState.isDirty = false;
                    playSound((byte) 8, false);
                }
                break;
        }
        // musicId cycles 1..27 and wraps back to 1 after 27.
        if (GameState.musicId < 27) {
            GameState.musicId++;
        } else {
            GameState.musicId = 1;
        }
        // When animEnd expires here, soundId becomes 0, so the next call takes the ending branch.
        if (GameState.animEnd > 0) {
            GameState.animEnd--;
            if (GameState.animEnd == 0) {
                GameState.soundId = 0;
            }
        }
    }

    /**
     * Stage 16 waits only for cameraX to reach 200, then grants reward 5 and leaves for screen 6.
     * It never reaches the mode checks below.
     */
    private void checkProgress() {
        if (GameState.stage == 16) {
            if (GameState.cameraX >= 200) {
                rewardCode = 5;
                showTutorial((byte) 5);
                GameState.isRewarded = true;
                GameState.rewardId = 5;
                applyUnlock(GameState.rewardId);
                changeScreen((byte) 6);
            }
            return;
        }
        // Mode checks only apply up to mode 6 and while pageCount is not 1.
        if (GameState.mode <= 6 && GameState.pageCount != 1) {
            if (GameState.difficulty == 0 && GameState.mode == 4 && GameState.isDebug && GameState.lives == 0) {
                // In difficulty-0 debug mode 4 with no lives, worldY above priceTable[15] restarts
                // the stage with cameraX set to mode 4's threshold.
                if (GameState.worldY > GameState.priceTable[15]) {
                    resetStage();
                    GameState.cameraX = modeThreshold(4);
                    GameState.worldY = 0;
                    return;
                }
            } else if (((GameState.difficulty == 0 || GameState.difficulty == 1) && GameState.cameraX > modeThreshold(GameState.mode) || GameState.difficulty == 2 && GameState.cameraX > modeThreshold(GameState.mode)) && GameState.pageIndex == 0) {
                advanceMode();
            }
        }
    }

    /**
     * Only modes up to 6 advance, so mode stops at 7. bufferLen gains 1 per advance up to 18, with
     * a copy kept in savedBufferLen.
     */
    private void advanceMode() {
        if (GameState.mode <= 6) {
            setMode((byte) (GameState.mode + 1));
            if (GameState.bufferLen < 18) {
                GameState.bufferLen++;
                GameState.savedBufferLen = (byte) GameState.bufferLen;
            }
        }
        // Ends the special sequence on reaching mode 4 past its threshold. pageIndex 20 then
        // blocks further advances in checkProgress and keeps updateMessage idle.
        if (GameState.specialPending && GameState.mode == 4 && GameState.cameraX >= modeThreshold(GameState.mode) && GameState.tempM >= GameState.tempB) {
            GameState.specialPending = false;
            GameState.pageIndex = 20;
            GameState.isDebug = false;
            GameState.specialCount = 0;
            GameState.lives = 0;
        }
    }

    /**
     * Shared tail of every stage update: progress and warning checks, timers, background offsets,
     * then the mpTable stepping driven by bufferMark.
     */
    private void updateWorld() {
        checkProgress();
        if (GameState.mode <= 6) {
            for (int slot = 0; slot < 3; slot++) {
                // Each of the three warning slots with a positive offset can raise alertTimer to
                // 3.
                if (warningOffset(slot) > 0) {
                    switch (GameState.difficulty) {
                        case 0:
                        case 1:
                            // Difficulties 0 and 1 alert only when cameraX equals the threshold
                            // minus the offset exactly. Difficulty 2 uses a window; example:
                            // threshold 1000 and offset 200 alert for cameraX 700 through 1200.
                            if (GameState.cameraX == modeThreshold(GameState.mode) - warningOffset(slot)) {
                                GameState.alertTimer = 3;
                            }
                            break;
                        case 2:
                            if (GameState.cameraX >= modeThreshold(GameState.mode) - warningOffset(slot) - 100 && GameState.cameraX <= modeThreshold(GameState.mode) - warningOffset(slot) + 400) {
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
        if (GameState.chapter > 0) {
            GameState.chapter--;
        }
        if (GameState.delayTimer > 0) {
            GameState.delayTimer--;
            // On difficulty 0, if the delay expires before any bounce has landed (worldX 0), an
            // automatic non-confirm message opens once. updateMessage then counts it open.
            if (GameState.delayTimer == 0 && GameState.difficulty == 0 && GameState.firstRunPending && GameState.worldX == 0) {
                GameState.lives = 1;
                GameState.firstRunPending = false;
                GameState.isMessage = true;
                GameState.isConfirm = false;
                GameState.confirmIndex = 0;
                GameState.isDirty = true;
                GameState.isAuto = true;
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
                if (GameState.driftX > 0 - imageWidth(driftImage)) {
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
        // Phase 0 starts a new pass and moves to phase 1. Because the next switch reads bufferMark
        // again, phase 1 runs in the same tick.
        switch (GameState.bufferMark) {
            case 0:
                GameState.tempI = 0;
                GameState.bufferMark = 1;
                GameState.roundFlag = false;
                switch (GameState.difficulty) {
                    case 0:
                        // On difficulty 0, unless already loading or lives is 2, isLoading is
                        // switched on when randomBetween(1, 10) gives 5 or less.
                        if (!GameState.isLoading && GameState.lives != 2 && randomBetween(1, 10) <= 5) {
                            GameState.isLoading = true;
                        }
                        break;
                    default:
                        break;
                }
                updateStatus();
                break;
            default:
                break;
        }
        switch (GameState.bufferMark) {
            case 1:
                // Phase 1 copies mpTable[tempM] into tempL and moves tempM on by one per tick.
                // Example: tempA 4 steps tempM 0 to 3; at 3 it switches to phase 2 and tempM ends
                // at 4.
                GameState.tempL = GameState.mpTable[GameState.tempM];
                if (GameState.tempA - 1 <= GameState.tempM) {
                    GameState.bufferMark = 2;
                    GameState.lastChoice = -1;
                    GameState.chapter = 0;
                    GameState.layer = 0;
                    GameState.pathFlag = false;
                }
                GameState.tempM++;
                return;
            case 2:
                GameState.tempL = GameState.mpTable[GameState.tempM];
                // Phase 2 tracks the gap to tempC. A positive tempI ends the pass early back to
                // phase 0 and stops tempM advancing.
                GameState.distance = GameState.tempC - GameState.tempL;
                if (0 < GameState.tempI) {
                    GameState.bufferMark = 0;
                    GameState.lastEvent = GameState.tempL;
                    GameState.chapter = 5;
                    idleTicks = 0;
                }
                if (GameState.tempI == 0) {
                    GameState.tempM++;
                }
                // The path ends when tempM reaches pathLength - 1.
                if (GameState.pathLength - 1 <= GameState.tempM) {
                    GameState.bufferMark = 0;
                    // With no tempD left, a round already ended through endRound (isActive set)
                    // goes to screen 6. Otherwise finishRound decides between a win and endRound.
                    if (GameState.tempD <= 0) {
                        if (GameState.isActive) {
                            GameState.isActive = false;
                            GameState.tempP = 40;
                            GameState.tempO = 0;
                            updateStatus();
                            changeScreen((byte) 6);
                        } else {
                            finishRound();
                        }
                    }
                    int retry = 0;
                    int maxMode = 0;
                    // Difficulty 3 repeats while missCount is 0. Others repeat while the mode is
                    // at most maxMode: 1 in attackState 1, otherwise 0.
                    switch (GameState.difficulty) {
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
                    if (retry != 0 && !GameState.isActive) {
                        GameState.delayTimer = 5;
                        if (GameState.missCount < 5) {
                            GameState.missCount++;
                            return;
                        }
                        break;
                    }
                    // The end-of-path reward and effect apply only while pageIndex is not
                    // positive.
                    if (GameState.pageIndex <= 0) {
                        applyReward(20);
                        applyEffect(20);
                    }
                    if (GameState.difficulty == 3) {
                        GameState.missCount = 0;
                        advanceChallenge();
                    }
                    // soundId counts completed paths down, and endEffect runs when it reaches 0.
                    if (GameState.soundId > 0) {
                        GameState.soundId--;
                        if (GameState.soundId == 0) {
                            endEffect();
                        }
                    }
                    if (GameState.mode == 1 && GameState.lives != 2 && GameState.hintPending && GameState.stage != 18 && GameState.tempD > 0 && GameState.pageIndex <= 0 && GameState.attackState != 3) {
                        showTutorial((byte) 4);
                        GameState.hintPending = false;
                    }
                    // Called once per completed path, so a walker run lasts two paths before
                    // updateWalker switches to its stopped speed.
                    updateWalkerLoop();
                    if (GameState.attackState == 3) {
                        GameState.tempO = 0;
                        updateStatus();
                    }
                    if (GameState.difficulty == 0 && GameState.mode == 4 && GameState.isDebug) {
                        addBonusPoints();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds 500 bonus points; updateWorld calls it on each completed path in difficulty-0 debug
     * mode 4.
     */
    private static void addBonusPoints() {
        GameState.bonusTotal += 500;
    }

    /**
     * During walker stages 3 and 4, the first completed path lowers tempC by 20 and sets
     * isLooping. The second sets isStopped and restores tempC from tempK. updateWalker clears both
     * flags when the walker arrives.
     */
    private static void updateWalkerLoop() {
        switch (GameState.stage) {
            case 3:
            case 4:
                if (GameState.isLooping) {
                    GameState.isStopped = true;
                    GameState.isLooping = false;
                    GameState.tempC = GameState.tempK;
                    return;
                }
                if (!GameState.isStopped) {
                    GameState.tempC = GameState.tempK - 20;
                    GameState.isLooping = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A reached goal records resultType (3 for difficulty 0, which also turns off hints; 4 for
     * difficulties 1 and 2). It stores stage, lives and soundId in winner, loser and draw, then
     * parks the round in stage 18. Otherwise endRound runs.
     */
    private void finishRound() {
        if (hasReachedGoal()) {
            switch (GameState.difficulty) {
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
            GameState.winner = GameState.stage;
            GameState.loser = GameState.lives;
            GameState.draw = GameState.soundId;
            GameState.stage = 18;
            GameState.lives = 0;
            GameState.soundId = 0;
            return;
        }
        endRound();
    }

    /**
     * Outside stage 7, sets isActive and layer 4 (player frame 4) and clears the round's counters.
     * With isActive set, the next path end with no tempD left goes to screen 6 instead of back
     * here.
     */
    private void endRound() {
        if (GameState.stage == 7) {
            changeScreen((byte) 6);
            return;
        }
        GameState.isActive = true;
        GameState.layer = 4;
        GameState.isAnimating = false;
        GameState.soundId = 0;
        GameState.stage = 0;
        GameState.hintPending = false;
        GameState.colCount = 0;
        GameState.lives = 0;
        GameState.tempP = 40;
        updateStatus();
    }

    /**
     * Layers 0..4 map to base frames 2, 0, 1, 3, 4; any other layer leaves the frame unchanged.
     * Phase 1 of the stepping adds 5, and mode 2 adds 10. Example: layer 1, phase 1, mode 2 gives
     * 0 + 5 + 10 = 15.
     */
    private void updatePlayerFrame() {
        switch (GameState.layer) {
            case 0:
                playerSprite.frame = 2;
                break;
            case 1:
                playerSprite.frame = 0;
                break;
            case 2:
                playerSprite.frame = 1;
                break;
            case 3:
                playerSprite.frame = 3;
                break;
            case 4:
                playerSprite.frame = 4;
                break;
            default:
                break;
        }
        if (GameState.bufferMark == 1) {
            playerSprite.frame += 5;
        }
        switch (GameState.mode) {
            // Modes 0 and 6 show frame 20 except during phase 1, which keeps the offset frame
            // computed above.
            case 0:
            case 6:
                if (GameState.bufferMark == 1) {
                    return;
                }
                playerSprite.frame = 20;
                return;
            case 2:
                playerSprite.frame += 10;
                break;
            default:
                break;
        }
    }
}
