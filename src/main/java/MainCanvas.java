/*
 * Paints the play screen for the current stage and game mode, reading almost all of its input from
 * static GameState fields. drawFrame always paints the backdrop first. It then draws either the
 * ground-level scene through drawHills, drawClouds and drawPlayfield, or, once launchTimer is
 * non-negative or a bonus round is on, the flight view with motion lines, the flying sprite, the
 * charge gauge and the score, and ends with the skill icon. drawBackdrop can and drawGround always
 * does paint into GameState.backBuffer instead of the screen. drawFrame also adds to
 * GameState.streakLength, so each call moves the streak animation on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing routines for the play screen: the power bar, the frame and its motion lines,
// the backdrop, the ground and the playfield, with the image and animation fields they use.
public final class MainCanvas extends Canvas implements Runnable
{
    Game game;
    private Image[] frameImages;
    private Image titleImage;
    private Image[] playerFrames;
    private Image[] landingFrames;
    private Image[] effectFrames;
    private Image[] itemFrames;
    private Image logoImage;
    private Image panelImage;
    private Image groundTile;
    private Image sceneryImage;
    private Image sceneryImage2;
    private Image sceneryImage3;
    private Image driftImage;
    private Image groundTile2;
    private Image groundTile3;
    private Image overlayImage;
    private Image overlayImage2;
    private Image overlayImage3;
    private Image skyTile;
    private Image anchorImage;
    private Image flockImage;
    private Image arrowImage;
    private Image cursorImage;
    private Image boxImage;
    private Image flyingImage;
    private Image trailImage;
    /**
     * Drawn twenty-seven times per call of drawMotionLines: nine positions repeated in three
     * horizontal passes.
     */
    private Animation bigStar;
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
    private Image edgeImage;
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
    private Image cloud;
    private Image bushImage;
    private Image foregroundImage2;
    private Image moon;
    private Animation sparkleAnim;
    private Animation smallStarAnim;
    private Animation badgeSprite2;
    private Image recordMarker;
    boolean running;
    int frameCount;

    private void drawPowerBar(Graphics gfx, int barX, int barY)
    {
        int barWidth = 79;
        int barHeight = 3;
        int shift = 1;
        int maxFill = barWidth;
        int fill = 0;
        int value = 0;
        // The bar is skipped while the compact HUD is still counting up to 10 and whenever
        // displayMode is 2; in compact mode only the icon, track and markers are drawn, without
        // the frame.
        if ((!GameState.compactHud || GameState.hudDelay >= 10) && GameState.displayMode != 2)
        {
            if (!GameState.compactHud)
            {
                drawImage(gfx, powerBarFrame, barX, barY);
            }

            // Right-aligns the icon 7 px inside the frame and centres it vertically by subtracting
            // half the icon height from half the frame height.
            drawImage(gfx, powerBarIcon, barX + imageWidth(powerBarFrame) - imageWidth(powerBarIcon) - 7, barY + (imageHeight(powerBarFrame) >> shift) - (imageHeight(powerBarIcon) >> shift));
            // Full-width empty track; the filled part is painted over it later at the same
            // position and height.
            fillRectColor(gfx, barX + 6, barY + 14, barWidth, barHeight, 16684293);

            // The bonus round on stage 4 of mode 0 scales against stageLimits[15] instead of the
            // per-stage distance, and shows the recorded mark once hudDelay has run out.
            if (GameState.gameMode == 0 && GameState.stage == 4 && GameState.bonusRound)
            {
                if (GameState.hudDelay <= 0)
                {
                    value = GameState.bonusMark;
                    // Integer scaling onto the 79 px bar: a bonusMark of 300 against a limit of
                    // 600 gives 79 * 300 / 600 = 39 px.
                    fill = value * barWidth / GameState.stageLimits[15];
                    drawImage(gfx, recordMarker, barX + 6 - (imageWidth(recordMarker) >> shift) + fill, barY + 5);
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
                                fill = maxFill * GameState.targetDistance / getLevelOffset(GameState.stage);
                                drawImage(gfx, targetMarker, barX + 6 - (imageWidth(targetMarker) >> shift) + fill, barY + 5);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

            // Only modes 0 to 2 feed the distance in; any other mode leaves value at 0, so the
            // computed fill is 0 too.
            switch (GameState.gameMode)
            {
                case 0:
                case 1:
                case 2:
                    value = GameState.distance;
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
                            fill = maxFill * value / GameState.stageLimits[16 + GameState.stage];
                        }

                        break;

                    default:
                        // For example, a distance of 500 over a level offset of 1000 gives 79 *
                        // 500 / 1000 = 39 px.
                        fill = maxFill * value / getLevelOffset(GameState.stage);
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
                        drawAnimAligned(gfx, sparkleAnim, barX + 9 - (imageWidth(powerMarker) >> shift) + fill, barY + 5 + 5, 5);
                        drawAnimAligned(gfx, smallStarAnim, barX + 9 - (imageWidth(powerMarker) >> shift) + fill - 12, barY + 5 + 7, 4);
                        drawAnimAligned(gfx, smallStarAnim, barX + 9 - (imageWidth(powerMarker) >> shift) + fill + 12, barY + 5 + 7, 3);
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
            drawHills(gfx);
            drawClouds(gfx);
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
                drawImage(gfx, flyingImage, halfScreenWidth() - (imageWidth(flyingImage) >> 1), GameState.playerY + GameState.playerYOffset - 15);
                // Three trail copies are stacked left of the sprite: one flush with it, one 5 px
                // further left and 8 px down, and one flush and 15 px down.
                drawImage(gfx, trailImage, halfScreenWidth() - (imageWidth(flyingImage) >> 1) - imageWidth(trailImage), GameState.playerY + GameState.playerYOffset - 15);
                drawImage(gfx, trailImage, halfScreenWidth() - (imageWidth(flyingImage) >> 1) - imageWidth(trailImage) - 5, GameState.playerY + GameState.playerYOffset - 15 + 8);
                drawImage(gfx, trailImage, halfScreenWidth() - (imageWidth(flyingImage) >> 1) - imageWidth(trailImage), GameState.playerY + GameState.playerYOffset - 15 + 15);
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

            drawNumber(gfx, halfScreenWidth(), 5, (long)GameState.score, numberStyle, 17);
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
            drawImage(gfx, horizonTile, tile * imageWidth(horizonTile), halfScreenHeight());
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

            drawAnim(gfx, bigStar, baseX + 21, baseY + 47);
            drawAnim(gfx, bigStar, baseX + 46, baseY + 17);
            drawAnim(gfx, bigStar, baseX + 84, baseY + 30);
            drawAnim(gfx, bigStar, baseX + 100, baseY + 5);
            drawAnim(gfx, bigStar, baseX + 104, baseY + 57);
            drawAnim(gfx, bigStar, baseX + 67, baseY + 91);
            drawAnim(gfx, bigStar, baseX + 10, baseY + 113);
            drawAnim(gfx, bigStar, baseX + 50, baseY + 122);
            drawAnim(gfx, bigStar, baseX + 96, baseY + 134);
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
        if (GameState.stage != 7)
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
                drawImage(ground, edgeImage, screenWidth() - imageWidth(edgeImage) + 10, halfScreenHeight() - imageHeight(edgeImage) - 28);
                break;

            case 1:
                drawImage(ground, sceneryImage, 0, halfScreenHeight() - imageHeight(sceneryImage) - 28);
                drawImage(ground, sceneryImage2, screenWidth() - imageWidth(sceneryImage2) - 10, halfScreenHeight() - imageHeight(sceneryImage2) - 28);
                drawImage(ground, edgeImage, screenWidth() - imageWidth(edgeImage), halfScreenHeight() - imageHeight(edgeImage) - 28);
                break;

            case 2:
                drawImageAligned(ground, borderImages[0], 0, halfScreenHeight() - 28, 3);
                drawImageAligned(ground, borderImages[1], screenWidth(), halfScreenHeight() - 28, 4);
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
                    drawImage(ground, cloud, offset + 0 + 2, 26);
                    drawImage(ground, cloud, offset + 0 + 63, 37);
                    drawImage(ground, cloud, offset + 0 + 103, 16);
                    drawImage(ground, cloud, offset + 0 + 97, 58);
                    drawImage(ground, bushImage, offset + 0 + 1, 48);
                    drawImage(ground, bushImage, offset + 0 + 36, 67);
                    drawImage(ground, bushImage, offset + 0 + 114, 41);
                }

                break;

            case 5:
                drawImage(ground, sceneryImage, 5, halfScreenHeight() - imageHeight(sceneryImage) - 26);
                // Only the left half of the second image fits on screen, because it starts half
                // its width before the right edge.
                drawImage(ground, sceneryImage2, screenWidth() - (imageWidth(sceneryImage2) >> 1), halfScreenHeight() - imageHeight(sceneryImage2) - 26);
                break;

            case 6:
                // Stage 6 stands its images on row 75, the 45 + 30 offset, and tiles the first
                // scenery image across the width with the same edge guard as the sky tiles.
                drawImage(ground, sceneryImage2, 0, 45 - imageHeight(sceneryImage2) + 30);

                for (index = 0; index <= screenWidth() / imageWidth(sceneryImage); ++index)
                {
                    if (screenWidth() > index * imageWidth(sceneryImage))
                    {
                        drawImage(ground, sceneryImage, index * imageWidth(sceneryImage), 45 - imageHeight(sceneryImage) + 30);
                    }
                }

                drawImage(ground, sceneryImage3, screenWidth() - imageWidth(sceneryImage3), 45 - imageHeight(sceneryImage3) + 30);
                break;

            case 7:
                fillRectColor(ground, 0, halfScreenHeight() + 4 - 18, 0, 18, 0);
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
                drawImage(ground, skyDecoration, 29, 16);
        }

        if (this.groundStrip != null)
        {
            for (index = 0; index <= screenWidth() / imageWidth(this.groundStrip); ++index)
            {
                if (screenWidth() > index * imageWidth(this.groundStrip))
                {
                    // The strip sits 2 px below mid-screen, just under the stage's ground line.
                    drawImage(ground, this.groundStrip, index * imageWidth(this.groundStrip), halfScreenHeight() + 2);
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
                                    topImage = overlayImage;
                                    variant = 0;
                                }
                                else if (GameState.scroll < 6)
                                {
                                    baseImage = groundTile2;
                                    topImage = overlayImage2;
                                    variant = 1;
                                }
                                else
                                {
                                    baseImage = groundTile3;
                                    topImage = overlayImage3;
                                    variant = 2;
                                }
                            }
                            else if (GameState.scroll > 6)
                            {
                                baseImage = groundTile;
                                topImage = overlayImage;
                            }
                            else if (GameState.scroll > 3)
                            {
                                baseImage = groundTile2;
                                topImage = overlayImage2;
                            }
                            else
                            {
                                baseImage = groundTile3;
                                topImage = overlayImage3;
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
                                drawImageAligned(gfx, this.accentImages[variant], leftX - (imageWidth(topImage) >> 1) - 2, leftY - 3, 2);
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
                                    drawImageAligned(gfx, this.accentImages[variant], rightX + (imageWidth(topImage) >> 1), rightY - 3, 2);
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
                                drawImage(gfx, groundPatch, 10 + GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() + 19);
                                drawImage(gfx, groundPatch, 60 + GameState.scroll + column * imageWidth(groundTile), halfScreenHeight() + 52);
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
                drawImage(gfx, driftImage, GameState.driftX, halfScreenHeight() + 23 - imageHeight(driftImage));
                break;

            case 3:
            case 4:
                drawImage(gfx, driftImage, GameState.driftX * 3, halfScreenHeight() + 22 - imageHeight(driftImage) - 45);

                if (GameState.stage == 3)
                {
                    drawImage(gfx, foregroundImage, GameState.driftX, halfScreenHeight() + 22 - imageHeight(foregroundImage));
                }
                else
                {
                    drawImage(gfx, foregroundImage2, GameState.driftX, halfScreenHeight() + 22 - imageHeight(foregroundImage2));
                }

                drawImage(gfx, driftImage, -20 + GameState.driftX * 2, screenHeight() - imageHeight(driftImage) - 5);
                break;

            case 6:
                drawImage(gfx, driftImage, GameState.driftX, halfScreenHeight() - 60);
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
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 25 + offsetX, GameState.flockY - 9 + offsetY);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 10 + offsetX, GameState.flockY + 20 + offsetY);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) - 42 + offsetX, GameState.flockY - 2 + offsetY);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 25 + offsetX - 100, GameState.flockY - 9 + offsetY - 35);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 10 + offsetX - 100, GameState.flockY + 20 + offsetY - 35);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 10 + offsetX - 120, GameState.flockY + 20 + offsetY);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) - 42 + offsetX - 100, GameState.flockY - 2 + offsetY - 35);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 25 + offsetX + 85, GameState.flockY - 9 + offsetY - 30);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) + 10 + offsetX + 85, GameState.flockY + 20 + offsetY - 30);
                drawImage(gfx, flockImage, centerXForImage(anchorImage) - 42 + offsetX + 85, GameState.flockY - 2 + offsetY - 30);
        }
    }
}
