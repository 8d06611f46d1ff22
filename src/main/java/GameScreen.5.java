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
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private SS2 midlet;
    StringTable engine;
    BitmapFont font;
    InputStream input = null;
    Calendar calendar = Calendar.getInstance();
    private Image titleImage;
    private Image headerImage;
    private Image arrowImage;
    private Image[] iconImages;
    private Image[] bulletImages;
    private ImageSlots characterAnim;
    private Image characterImage;
    private Image arrowImage4;
    private Image[] bubbleImages;
    private Image bannerImage2;
    private Image backObject1;
    /**
     * Every event scene uses slot 2 of this animation's images as the backdrop behind the event
     * picture, so that slot must be loaded before any dialog opens.
     */
    private ImageSlots effectAnim;
    private Image dialogImage;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    private Image bgImage2;
    private Image boltImage;
    private Image[] counterImages;
    private Image[] mediumDigitImages;
    private Image[] labelImages;
    private Image badgeImage;
    private Image barFrameImage;
    private Image percentImage;
    private Image arrowLeftImage;
    private Image[] frameImages;
    private Image[] stoneImages;
    private Image developerImage;
    private Image eventNomImage;
    private Image cannonImage;
    boolean paused;
    int stage;
    public static int canvasWidth;
    public static int canvasHeight;
    int frameCounter;
    int frameTick;
    boolean canExit;
    int speedLevel = 1;
    // score needed per event to reach 100 percent
    int[] eventTargets = {20, 43, 33, 49, 59, 79, 99, 130};
    int offsetX;
    int offsetY;
    int offsetStep;

    /**
     * Paints the background first, then the layers on top of it: the clock, the event dialog and
     * the badge.
     */
    private void drawHud(Graphics graphics) {
        drawBackground(graphics);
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
            int i1 = 0;
            int i2 = 0;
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
        int unused = 0;
        // When the message flag is set, string 50 replaces the digits entirely and no measuring is
        // done.
        if (GameState.showTimeMessage) {
            font.setColor(0, 0, 0);
            drawText(getString(50), halfScreenWidth(), y, 314);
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
                    drawNumber(graphics, x, y, (long) value0, 3, 20);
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
                        drawNumber(graphics, numberX, y, (long) value1, 3, 20);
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
                        drawNumber(graphics, numberX, y, (long) value2, 3, 20);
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
                drawImage(graphics, percentImage, halfScreenWidth() + 60 - imageWidth(percentImage),
                        screenHeight() - slide + 3 - imageHeight(percentImage));
                break;
            default:
                break;
        }
    }

    private void drawBackgroundEvent(Graphics graphics) {
        int slide = GameState.dialogSlide * 6;
        // The load is guarded only by this null test, so it repeats on each paint for as long as
        // bgImage2 stays null.
        if (bgImage2 == null) {
            loadImages((byte) 7);
        }
        switch (GameState.dialogState) {
            case 1:
                drawImage(graphics, effectAnim.images[2], halfScreenWidth() - 50,
                        screenHeight() - slide + 3 - imageHeight(effectAnim.images[2]) - 20);
                drawImage(graphics, bgImage2, halfScreenWidth() + 60 - imageWidth(bgImage2) - 5,
                        screenHeight() - slide - imageHeight(bgImage2));
                break;
            default:
                break;
        }
    }

    private void drawDeveloperEvent(Graphics graphics) {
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
        int i1 = 0;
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
                        drawDeveloperEvent(graphics);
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
        int i1 = 0;
        int i2 = 0;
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
                        drawBox(graphics, halfScreenWidth() - 58, halfScreenHeight() - 32, 116, 65);
                        drawDialogText(halfScreenWidth(), halfScreenHeight() - 20, 112);
                        return;
                    }
                    drawSpeechBubble(graphics, halfScreenWidth() - 62, halfScreenHeight() - 70, 124);
                    drawDialogText(halfScreenWidth(), halfScreenHeight() - 65, 120);
                }
                break;
            case 2:
                // The countdown shows only after the dialog has slid away and while the count is
                // positive. It is anchored bottom-right, one digit width left of the cannon.
                if (GameState.dialogSlide <= 0 && GameState.countdown > 0) {
                    int x = screenWidth() - imageWidth(cannonImage) - 2 - imageWidth(counterImages[0]);
                    int y = screenHeight() - imageHeight(cannonImage) - 1;
                    // A two-digit count moves x one more digit width left. For example, a 240 px
                    // screen, a 20 px cannon and 10 px digits give x 208, or 198 for a count of
                    // 15, with the number at x + 21.
                    if (GameState.countdown >= 10) {
                        x -= imageWidth(counterImages[0]);
                    }
                    drawImage(graphics, cannonImage, x, y);
                    drawNumber(graphics, x + imageWidth(cannonImage) + 1, y, (long) GameState.countdown, 14, 20);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawSpeechBubble(Graphics graphics, int x, int y, int width) {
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
     * Picks the string index from mode, intro flag, chapter and event, always starting from black
     * text. Earlier checks win: mode 3, then intro, then chapter 8, then eventId.
     */
    private void drawDialogText(int x, int y, int width) {
        font.setColor(0, 0, 0);
        if (GameState.mode == 3) {
            // Mode 3 always wraps at 120, ignoring the width argument.
            drawText(getString(165 + GameState.dialogLine), x, y, 120);
            return;
        }
        if (GameState.introMode) {
            if (GameState.dialogLine < 7) {
                if (GameState.dialogLine == 1) {
                    drawText(getString(16 + GameState.dialogLine), x, y, 50);
                    return;
                }
                drawText(getString(16 + GameState.dialogLine), x, y, 106);
                return;
            }
            drawText(getString(16 + GameState.dialogLine), x, y, 92);
            return;
        }
        if (GameState.chapter == 8) {
            if (GameState.dialogLine > 15) {
                font.setColor(255, 255, 255);
            }
            if (GameState.dialogLine < 20) {
                drawText(getString(168 + GameState.dialogLine), x, y, width);
                return;
            }
            if (GameState.dialogLine >= 20 && GameState.dialogLine < 24) {
                drawText(getString(8 + (GameState.dialogLine - 20)), x, y - 45, width);
                return;
            }
            if (GameState.dialogLine == 24) {
                drawText(getString(268), x, y - 40, width);
                return;
            }
        } else {
            switch (GameState.eventId) {
                case 0:
                    drawText(getString(80 + GameState.dialogLine), x, y, width);
                    return;
                case 1:
                    drawText(getString(89 + GameState.dialogLine), x, y, width);
                    return;
                case 2:
                    drawText(getString(98 + GameState.dialogLine), x, y, width);
                    return;
                case 3:
                    drawText(getString(108 + GameState.dialogLine), x, y, width);
                    return;
                case 4:
                    drawText(getString(128 + GameState.dialogLine), x, y, width);
                    return;
                case 5:
                    drawText(getString(140 + GameState.dialogLine), x, y, width);
                    return;
                case 6:
                    drawText(getString(151 + GameState.dialogLine), x, y, width);
                    return;
                case 7:
                    drawText(getString(154 + GameState.dialogLine), x, y, width);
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
                            updateTimedEvent();
                            return;
                        }
                        return;
                    case 6:
                        updateDefenseEvent();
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
                                updateDefenseEvent();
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
                                updateDefaultEvent();
                                return;
                        }
                    default:
                        return;
                }
            default:
                updateDefaultEvent();
                break;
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
                            processEventKey(keyCode);
                            // Event 1 acts only inside its turn window, only while no action is
                            // pending, and only for a key different from the last one, so holding
                            // or repeating one key does nothing. It starts its own motion,
                            // alternating 7 and 8 by turn parity, and leaves eventTimer untouched.
                            if (keyCode != GameState.lastKey && GameState.eventTurn >= eventStart(GameState.eventId)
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
                            processEventKey(keyCode);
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
                            processEventKey(keyCode);
                            if (GameState.eventTurn >= eventStart(GameState.eventId)
                                    && GameState.eventTurn < eventEnd(GameState.eventId)
                                    && GameState.eventAction == 0) {
                                // Event 3 picks a random motion from randomInRange(13, 15), then
                                // uses the shared start below.
                                setMotion((byte) randomInRange(13, 15));
                                break;
                            }
                            break skipAction;
                        case 5:
                            processEventKey(keyCode);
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
                            processEventKey(keyCode);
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
                            processEventKey(keyCode);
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
                            // Turns 11 to 120 go through the shared start below, and motions 13 to
                            // 15 also promote a pending item. Turns 10 or less already started
                            // their own motion and skip it.
                            if (GameState.eventTurn > 10 && GameState.eventTurn <= 120) {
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
}
