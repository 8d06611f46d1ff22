/*
 * Draws and drives a timing mini-game on a vertical bar, and routes painting for the other game
 * screens. Almost all game state lives in static GameState fields that the methods here read and
 * write; this canvas itself holds mostly images and sprites. Each tick, updateMoveState slides a
 * marker through the bar and counts down timers. handleSelectKey reads the marker position to
 * score a press and switch GameState.lastKey, stageMode and speed. The drawing methods then render
 * whatever those fields describe. initStageState must run before a stage starts, and paintState
 * loads and unloads the new-game scene once before it dispatches on GameState.stage.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Used here only to save records when the player confirms out of stageMode 4.
   */
  private SS2 midlet;
  GameEngine engine;
  BitmapFont font;
  InputStream input = null;
  private AnimSprite handAnim1;
  private AnimSprite cursorSprite;
  private Image logoImage;
  private Image titleBack;
  private Image bgImage;
  private Image copyrightImage;
  private Image titleImage;
  private Image groundImage;
  private Image pendingImage;
  private Image[] cloudImages;
  private Image[] digitImages;
  private Image[] bulletImages;
  private AnimSprite characterAnim;
  private AnimSprite enemyGauge;
  private Image menuImage;
  private Image arrowImage4;
  private Image barFillImage;
  private Image[] bubbleImages;
  private Image bannerImage2;
  private Image pauseImage;
  private Image buttonImage;
  private Image arrowImage5;
  private AnimSprite effectAnim;
  private Image backgroundImage;
  private Image dialogImage;
  private Image emblemImage;
  private Image frameImage;
  private Image barBackImage;
  private Image flashImage;
  private Image octopusImage4;
  private AnimSprite badgeSprite;
  private Image[] counterImages;
  private Image kmTextImage;
  private Image hookImage;
  private Image[] popupIcons;
  private Image[] frameImages;
  private Image mPercentText;
  /**
   * Of the flags below, initStageState clears dirty, alreadyLoaded, exitRequested, animFrame and
   * animFrameB when a stage starts.
   */
  boolean paused;
  boolean dirty;
  int animFrame;
  /**
   * Set to 2 just before the pending screen 9 is requested once the stage is finished.
   */
  int faceLevel;
  int resultCode;
  public static int canvasHeight;
  int frameCounter;
  int frameTick;
  boolean alreadyLoaded;
  boolean exitRequested;
  byte cursorIndex;
  boolean canExit;
  /**
   * Row of the yellow highlight in drawModeMenu; it starts at 1, so the bar is first drawn at n +
   * 58.
   */
  int speedLevel = 1;
  int animFrameB;
  int levelIndex;

  /**
   * Drops the images and sprites that the stage view and its marker logic use, so they can be
   * garbage collected. effectAnim, badgeSprite, mPercentText and the title images are kept.
   * drawStageView, updateMoveState and handleSelectKey use these fields directly, so none of them
   * may run again until the fields are reloaded.
   */
  private void releaseSceneRefs()
  {
    this.bulletImages = null;
    this.digitImages = null;
    this.characterAnim = null;
    this.enemyGauge = null;
    this.menuImage = null;
    this.arrowImage4 = null;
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
    this.counterImages = null;
    this.kmTextImage = null;
    this.hookImage = null;
    this.arrowImage5 = null;
  }

  /**
   * Paints the whole bar mini-game in layers: the backdrop and decorations, the character, the bar
   * and marker chosen by GameState.lastKey, the fading message images, the status panel, the
   * soft-key labels, an optional stat number and finally the dialog overlay. Because later calls
   * paint over earlier ones, this order sets what appears on top.
   */
  private void drawStageView(Graphics graphics)
  {
    int i = 0;
    int barY;

    // The fill starts below the header image's height, so the header drawn next covers only the
    // top strip.
    fillRectColor(graphics, 0, 0 + imageHeight(this.bulletImages[0]), screenWidth(), screenHeight(), 15459545);
    drawImage(graphics, this.bulletImages[0], 0, 0);
    // The x shift is GameState.rotation, which updateMoveState swings between 0 and 16 in steps of
    // 2, so this image sways sideways.
    drawImage(graphics, this.bulletImages[1], screenWidth() - imageWidth(this.bulletImages[1]) + GameState.rotation, 0 + imageHeight(this.bulletImages[0]));
    drawImageAligned(graphics, this.digitImages[0], 20, screenHeight() - 15, 5);
    drawImageAligned(graphics, this.digitImages[1], halfScreenWidth() - 60, screenHeight() - 70, 2);
    drawImageAligned(graphics, this.digitImages[2], halfScreenWidth() + 50, screenHeight() - 40, 2);
    drawImageAligned(graphics, this.digitImages[1], halfScreenWidth() + 80, screenHeight() - 80, 2);
    paintProgressBar(graphics, 3, centerYForImage(this.backgroundImage));
    // i is reused as an x coordinate. The character's feet rest 20 px above the screen bottom.
    i = halfScreenWidth() - 38;
    drawImageAligned(graphics, this.arrowImage5, 20 + i, screenHeight() - 20 - 7, 2);
    drawAnim(graphics, this.characterAnim, i, screenHeight() - 20 - animHeight(this.characterAnim));

    // The bar sits 5 px from the right edge and is centred vertically. For example, on a 176 px
    // wide screen with a 20 px bar it starts at x = 151.
    i = screenWidth() - imageWidth(this.barFillImage) - 5;
    barY = centerYForImage(this.barFillImage);
    // The bar is hidden only in states 3 and 5 and up, that is, after the second press has
    // resolved.
    switch (GameState.lastKey)
    {
    case 0:
    case 1:
    case 2:
    case 4:
      drawImage(graphics, this.barFillImage, i, barY);
      break;
    default:
      break;
    }

    // In state 2 the banner marks the bar centre and the bubble rides with the marker. Otherwise
    // the bubble sits 4 px above the bar's bottom, which is the target zone that handleSelectKey
    // tests in state 1.
    switch (GameState.lastKey)
    {
    case 2:
      drawImageAligned(graphics, this.bannerImage2, i + (imageWidth(this.barFillImage) >> 1), barY + (imageHeight(this.barFillImage) >> 1), 2);
      drawImageAligned(graphics, this.bubbleImages[GameState.colorIndex], i + (imageWidth(this.barFillImage) >> 1), barY + 1 + GameState.tickCount + 2, 2);
      break;
    case 3:
      break;
    default:
      drawImageAligned(graphics, this.bubbleImages[GameState.colorIndex], i + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.bubbleImages[GameState.colorIndex]) - 4, 2);
      break;
    }

    switch (GameState.lastKey)
    {
    case 1:
    case 2:
      // The frame index is lastKey - 1, so state 1 uses marker frame 0 and state 2 uses frame 1.
      // The y position follows tickCount.
      drawImage(graphics, this.handAnim1.images[(GameState.lastKey - 1)], i + 1, barY + 1 + GameState.tickCount);
      // the highlight frame blinks every other call
      if (GameState.scaleX != 0)
        drawImage(graphics, this.cursorSprite.images[(GameState.lastKey - 1)], i + 0, barY + 0 + GameState.tickCount);
      GameState.scaleX ^= 1;
      break;
    case 4:
      // In state 4, the miss state, the pause image and text 191 are stacked directly above the
      // bottom bubble.
      drawImageAligned(graphics, this.pauseImage, i + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.pauseImage) - imageHeight(this.bubbleImages[GameState.colorIndex]) - 5, 2);
      this.font.setColor(0, 0, 0);
      drawShadowText(getText(191), i - 5 + (imageWidth(this.barFillImage) >> 1), barY + imageHeight(this.barFillImage) - imageHeight(this.pauseImage) - imageHeight(this.bubbleImages[GameState.colorIndex]) - 1, 314);
      break;
    default:
      break;
    }

    // alpha counts down once per tick in updateMoveState. From 25 it shows menuImage for 15 ticks
    // (values 25 to 10), then arrowImage4 for 9 ticks. At 0 the gauge appears only while the
    // character's colorCode is 4.
    if (GameState.alpha >= 10)
    {
      drawImage(graphics, this.menuImage, centerXForImage(this.menuImage), centerYForImage(this.menuImage) - 30);
    }
    else
      if (GameState.alpha > 0)
      {
        drawImage(graphics, this.arrowImage4, centerXForImage(this.arrowImage4), centerYForImage(this.arrowImage4) - 30);
      }
      else if (this.characterAnim.colorCode == 4) {
        drawAnimAligned(graphics, this.enemyGauge, screenWidth() - 20, halfScreenHeight() - 15, 5);
      }

    drawStatusPanel(graphics);
    this.font.setColor(0, 0, 0);
    // In difficulty 0 the soft-key labels depend on stageMode, and isDialog is checked only in
    // stageMode 0. Other difficulties choose by isDialog alone. The left label starts at x = 4,
    // and the right label is placed at screenWidth() - 4.
    switch (GameState.difficulty)
    {
    case 0:
      if (GameState.stageMode == 0)
      {
        if (GameState.isDialog)
        {
          drawString(getText(250), 4, screenHeight() - 10, 314);
          measureText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
        }
        else
        {
          drawString(getText(189), 4, screenHeight() - 10, 314);
          measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
        }
      }
      else if (GameState.stageMode == 4)
      {
        drawString(getText(244), 4, screenHeight() - 10, 314);
        measureText(getText(243), screenWidth() - 4, screenHeight() - 10, 314);
      }
      else
      {
        drawString(getText(79), 4, screenHeight() - 10, 314);
        measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
      }
      break;

    default:
      if (GameState.isDialog)
      {
        drawString(getText(250), 4, screenHeight() - 10, 314);
        measureText(getText(49), screenWidth() - 4, screenHeight() - 10, 314);
      }
      else
      {
        drawString(getText(189), 4, screenHeight() - 10, 314);
        measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
      }
      break;
    }

    // Difficulty 1 shows the attack stat and difficulty 2 the charm stat, centred at the top.
    switch (GameState.difficulty)
    {
    case 1:
      drawNumber(graphics, halfScreenWidth(), 5, GameState.attack, 16, 17);
      break;
    case 2:
      drawNumber(graphics, halfScreenWidth(), 5, GameState.charm, 17, 17);
      break;
    default:
      break;
    }

    // Painted last, so an open dialog covers everything above.
    drawOverlay(graphics);
  }

  /**
   * Draws a framed message only in stageModes 1 to 4. In modes 1 to 3 it appears only while
   * lastKey is 0, between marker rounds, and its position and width depend on GameState.speed. The
   * text centre is always the frame's x plus half its width; for example, with speed 10 the width
   * becomes 100 and the text centres at x = 60.
   */
  private void drawStatusPanel(Graphics graphics)
  {
    switch (GameState.stageMode)
    {
    case 1:
    case 2:
    case 3:
      if (GameState.lastKey != 0)
        return;
      switch (GameState.speed)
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
        if (GameState.speed == 10)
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
   * Advances one tick of the mini-game; it does nothing while a dialog is open. First it
   * ping-pongs rotation, and then it runs the timer or motion for the current lastKey state.
   */
  private void updateMoveState()
  {
    if (GameState.isDialog)
      return;
    // scaleY holds the direction. Going up from 14, the value becomes 16; on the next call it is
    // no longer below 16, so it is pinned and the direction flips. Each end is therefore held for
    // one extra tick.
    if (GameState.scaleY == 1)
    {
      if (GameState.rotation < 16)
        GameState.rotation += 2;
      else
      {
        GameState.rotation = 16;
        GameState.scaleY ^= 1;
      }
    }
    else if (GameState.rotation > 0)
      GameState.rotation -= 2;
    else
    {
      GameState.rotation = 0;
      GameState.scaleY ^= 1;
    }
    switch (GameState.lastKey)
    {
    case 0:
      // The message fade ends by starting the marker, state 1.
      if (GameState.alpha > 0)
      {
        GameState.alpha -= 1;
        if (GameState.alpha == 0)
          GameState.lastKey = 1; 
      }
      break;
    case 1:
    case 2:
      // the marker moves up and down inside the bar
      if (!GameState.isPressed)
      {
        // isPressed is the direction flag: false moves the marker down and true moves it up. The
        // travel range is 0 to barHeight - markerHeight - 2. For example, with a 60 px bar and a
        // 10 px marker the limit is 48, and a step from 46 is clamped to 48.
        if (GameState.tickCount < imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2)
        {
          GameState.tickCount += 4;
          if (GameState.tickCount > imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2)
          {
            GameState.tickCount = (imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2);
            return;
          }
        }
        else
        {
          GameState.isPressed = true;
          GameState.tickCount = (imageHeight(this.barFillImage) - animHeight(this.handAnim1) - 2);
          return;
        }
      }
      else if (GameState.tickCount > 0)
      {
        GameState.tickCount -= 4;
        if (GameState.tickCount < 0)
        {
          GameState.tickCount = 0;
          return;
        }
      }
      else
      {
        GameState.isPressed = false;
        GameState.tickCount = 0;
        return;
      }
      break;
    case 3:
      // While the gauge's colorCode is 1, sound 8 is requested on every tick. Otherwise, the stage
      // ends once the character reaches colorCode 4 and its lockState equals priority[4].
      if (this.enemyGauge.colorCode == 1)
        playSound((byte)8, false);
      else if ((this.characterAnim.colorCode == 4) && (this.characterAnim.lockState == this.characterAnim.priority[this.characterAnim.colorCode]))
      {
        this.faceLevel = 2;
        setPendingScreen((byte)9);
      }
      break;
    case 4:
      // Countdown started by a miss (keyCode = 10). At 0 the round restarts in state 1 with the
      // first bubble and the marker at the top.
      if (GameState.keyCode > 0)
      {
        GameState.keyCode -= 1;
        if (GameState.keyCode == 0)
        {
          GameState.colorIndex = 0;
          GameState.tickCount = 0;
          GameState.isPressed = false;
          GameState.lastKey = 1;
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
  private void handleSelectKey(int key)
  {
    if (!GameState.isDialog)
    {
      switch (key)
      {
      case -7:
      case -5:
      case 103:
        if (GameState.stageMode == 4)
        {
          // alpha = 25 starts the menuImage and arrow fade that updateMoveState counts down. The
          // marker is reset and records are saved through the midlet.
          GameState.alpha = 25;
          GameState.stageMode = 0;
          GameState.lives = 0;
          GameState.isTouchEnabled = false;
          GameState.colorIndex = 0;
          GameState.tickCount = 0;
          GameState.isPressed = false;
          GameState.resumeFlag = 1;
          this.midlet.saveRecords();
        }
        else
        {
          switch (GameState.lastKey)
          {
          case 1:
            // hit when the marker is inside the target zone at the bottom of the bar
            if ((GameState.tickCount + (animHeight(this.handAnim1) >> 1) >= imageHeight(this.barFillImage) - imageHeight(this.bubbleImages[GameState.colorIndex]) - 4) && (GameState.tickCount + (animHeight(this.handAnim1) >> 1) <= imageHeight(this.barFillImage) - 4))
            {
              GameState.lastKey = 2;
              GameState.colorIndex = 1;
              if (GameState.stageMode == 0)
              {
                // colorIndex was just set to 1, so this precision test measures bubbleImages[1]. A
                // centre within 5 px of the bubble's middle earns 40% of screenHeight, otherwise
                // 20%; for example, 83 or 41 when screenHeight is 208.
                if (5 >= absValue(GameState.tickCount + (animHeight(this.handAnim1) >> 1) - (imageHeight(this.barFillImage) - (imageHeight(this.bubbleImages[GameState.colorIndex]) >> 1) - 4)))
                  GameState.tempD = GameState.screenHeight * 40 / 100;
                else
                  GameState.tempD = GameState.screenHeight * 20 / 100;
              }
              switch (GameState.stageMode)
              {
              case 2:
                // These stageMode 2 branches return so that the speed step at the end of the
                // confirm case does not apply.
                GameState.lastKey = 0;
                GameState.speed = 9;
                GameState.waitTicks = 23;
                return;
              default:
                break;
              }
            }
            else {
              switch (GameState.stageMode)
              {
              case 2:
                GameState.lastKey = 0;
                GameState.waitTicks = 21;
                GameState.speed = 7;
                return;
              default:
                // A miss outside stageMode 2 shows the miss state for 10 ticks and clears the
                // earned tempD.
                GameState.lastKey = 4;
                GameState.colorIndex = 2;
                GameState.keyCode = 10;
                GameState.tempD = 0;
                break;
              }
            }
            break;
          case 2:
          {
            int i = 0;
            // j is the distance from the marker centre to barHeight/2 + bannerHeight/2, the
            // reference point for the second press.
            int j = absValue(GameState.tickCount + (animHeight(this.handAnim1) >> 1) - ((imageHeight(this.barFillImage) >> 1) + (imageHeight(this.bannerImage2) >> 1)));

            switch (GameState.stageMode)
            {
            case 0:
              // The bonuses are tiered by j: 5 or less adds 60%, 10 or less 40%, 15 or less 30%,
              // and anything larger 10% of screenHeight. One more is then added, and the total is
              // capped at screenHeight. For example, 83 + 124 + 1 = 208 stays at 208 when
              // screenHeight is 208.
              if (5 >= j)
                GameState.tempD += GameState.screenHeight * 60 / 100;
              else if (10 >= j)
                GameState.tempD += GameState.screenHeight * 40 / 100;
              else if (15 >= j)
                GameState.tempD += GameState.screenHeight * 30 / 100;
              else if (15 <= j) {
                GameState.tempD += GameState.screenHeight * 10 / 100;
              }
              this.characterAnim.enabled = true;
              GameState.lastKey = 3;
              GameState.tempD += 1;
              if (GameState.tempD > GameState.screenHeight) GameState.tempD = GameState.screenHeight;
              break;
            default:
              if (5 >= j)
              {
                // This path breaks instead of returning, so the speed step below raises speed from
                // 12 to 13 and plays sound 1. The looser path returns with speed 11.
                GameState.stageMode = 2;
                GameState.lastKey = 0;
                GameState.colorIndex = 1;
                GameState.speed = 12;
                GameState.waitTicks = 28;
              }
              else
              {
                GameState.stageMode = 2;
                GameState.lastKey = 0;
                GameState.colorIndex = 2;
                GameState.speed = 11;
                GameState.waitTicks = 27;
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

        // On each confirm press that did not return early in stageModes 1 to 3, speed moves one
        // step. It restarts the marker at 8, snaps 11 or 12 back to 10 in state 2, plays a sound
        // at 13, and enters stageMode 4 at 14. For example, after a stage-2 miss set speed to 7,
        // the next press gives 8 and a new marker round.
        if ((GameState.stageMode == 1) || (GameState.stageMode == 2) || (GameState.stageMode == 3))
        {
          GameState.speed += 1;
          if (GameState.speed == 8)
          {
            GameState.stageMode = 2;
            GameState.lastKey = 1;
          }
          else if ((GameState.speed == 11) || (GameState.speed == 12))
          {
            GameState.stageMode = 2;
            GameState.lastKey = 2;
            GameState.colorIndex = 1;
            GameState.speed = 10;
            GameState.waitTicks = 24;
          }
          else if (GameState.speed == 13) {
            playSound((byte)1, true);
          }
          else if (GameState.speed == 14)
          {
            GameState.stageMode = 4;
            GameState.lastKey = 0;
            GameState.colorIndex = 1;
            GameState.speed = 12;
            GameState.waitTicks = 29;
          }
        }

        break;
      case -6:
        // Back from stageMode 4 returns to stageMode 2 at speed 7. In difficulty 0, back from any
        // mode except 0 jumps to stageMode 4 with the same values as the speed-14 path.
        if (GameState.stageMode == 4)
        {
          GameState.stageMode = 2;
          GameState.lastKey = 0;
          GameState.speed = 7;
          GameState.waitTicks = 18;
          playSound((byte)1, true);
        }
        else if ((GameState.difficulty == 0) && (GameState.stageMode != 0))
        {
          GameState.stageMode = 4;
          GameState.lastKey = 0;
          GameState.colorIndex = 1;
          GameState.speed = 12;
          GameState.waitTicks = 29;
        }
        break;
      default:
        break;
      }

    }
    handleSoftKey(key);
  }

  /**
   * Resets GameState for a fresh stage, then branches on difficulty to choose the starting stage
   * and load it through enterStage. Finally it allocates an off-screen image.
   */
  private void initStageState()
  {
    resetDelay();
    this.animFrame = 0;
    this.alreadyLoaded = false;
    this.exitRequested = false;
    this.dirty = false;
    GameState.soundId = 0;
    GameState.isAnimating = false;
    GameState.animStep = 0;
    GameState.stage = 0;
    GameState.lives = 0;
    GameState.winner = 0;
    GameState.loser = 0;
    GameState.draw = 0;
    GameState.pageCount = 0;
    // For example, frameCount 200 gives bufferPos 130, tempK 160 and tempC 160.
    GameState.bufferPos = GameState.frameCount - 70;
    GameState.tempJ = 30;
    GameState.tempK = GameState.bufferPos + GameState.tempJ;
    GameState.bufferMark = 0;
    GameState.tempC = GameState.tempK;
    GameState.cursor = 3;
    GameState.bufferLen = GameState.width;
    GameState.layer = 0;
    GameState.rank = 0;
    GameState.worldX = 0;
    GameState.cameraX = 0;
    GameState.worldY = 0;
    GameState.worldZ = 0;
    GameState.targetId = -1;
    GameState.velocityX = 0;
    GameState.offsetX = screenWidth();
    GameState.offsetY = 3;
    GameState.isActive = false;
    GameState.isAnimating = false;
    GameState.animStep = 0;
    GameState.soundId = 0;
    GameState.itemCount = -1;
    GameState.stage = 0;
    GameState.lastChoice = -1;
    GameState.menuIndex = 0;
    GameState.gridW = 1;
    GameState.gridH = 1;
    GameState.pendingId = -1;
    GameState.isEnabled = false;
    GameState.bank = 0;
    GameState.buttonState = 0;
    GameState.isDialog = false;
    GameState.dialogIndex = 0;
    GameState.messageIndex = 0;
    GameState.isMessage = false;
    GameState.isConfirm = false;
    GameState.confirmIndex = 0;
    GameState.isDirty = false;
    GameState.isVisibleMenu = true;
    GameState.waitTicks = 0;
    GameState.totalTicks = 0;

    // rank and worldX were just set to 0, so this test reduces to difficulty == 0.
    if ((GameState.difficulty == 0) && (GameState.rank == 0) && (GameState.worldX == 0)) {
      GameState.isRepeat = true;
    } else {
      GameState.isRepeat = false;
    }

    this.animFrameB = 0;
    GameState.isAuto = false;
    GameState.isDebug = false;
    GameState.colCount = 0;
    // Integer form of (H - W) * (1 - tempD / H). For example, H = 208, W = 176 and tempD = 83 give
    // 32 - 2656/208 = 32 - 12 = 20.
    GameState.tempP = (GameState.screenHeight - GameState.screenWidth - GameState.tempD * (GameState.screenHeight - GameState.screenWidth) / GameState.screenHeight);
    GameState.tempL = GameState.tempC;
    GameState.tempM = GameState.tempB;
    updateScrollLayout();
    GameState.isSaving = false;
    GameState.isLoading = false;
    GameState.isError = false;

    for (int i = 0; i < GameState.colors.length; i++) {
      GameState.colors[i] = 0;
    }

    GameState.cameraX = 0;
    GameState.worldX = GameState.cameraX;
    GameState.buttonState = 0;
    GameState.lives = 0;
    GameState.stageMode = 0;
    GameState.buttonState = 0;

    // lastMenu and lastEvent keep the starting willpower/attack or fortune/charm, and are 0 for
    // the other difficulties.
    switch (GameState.difficulty)
    {
    case 1:
      GameState.lastMenu = GameState.willpower;
      GameState.lastEvent = GameState.attack;
      break;
    case 2:
      GameState.lastMenu = GameState.fortune;
      GameState.lastEvent = GameState.charm;
      break;
    default:
      GameState.lastMenu = 0;
      GameState.lastEvent = 0;
    }

    switch (GameState.difficulty)
    {
    case 0:
      GameState.totalTicks = 0;
      GameState.isRepeat = true;
      GameState.isSkipped = false;
      GameState.isAuto = false;
      GameState.isManual = false;
      GameState.speed = 0;
      GameState.speedLevel = 0;
      GameState.isGrid = true;
      GameState.isDebug = false;
      GameState.rowCount = 0;
      GameState.colCount = 0;
      GameState.mapSize = 0;
      GameState.tileType = 0;
      // Saved progress, meaning a non-zero maxHp or hp, resumes at stage maxHp; otherwise the game
      // starts at stage 0. Both paths reset the camera.
      if ((GameState.maxHp == 0) && (GameState.hp == 0))
      {
        enterStage((byte)0);
        GameState.cameraX = 0;
        GameState.worldX = 0;
      }
      else
      {
        enterStage((byte)GameState.maxHp);
        GameState.cameraX = 0;
        GameState.worldX = 0;
      }
      GameState.retryCount = GameState.hp;
      GameState.fadeIn = GameState.gold;
      break;
    case 3:
      // Difficulty 3 opens on stage 16, which paintState draws with drawCountScene. The player
      // reset and digit images come before configureLevel and enterStage.
      GameState.stage = 16;
      GameState.timerTicks = 0;
      GameState.moveTick = 0;
      GameState.comboCount = 0;
      GameState.podium = 0;
      GameState.itemTotal = 0;
      GameState.isMessage = true;
      GameState.isConfirm = false;
      GameState.confirmIndex = 0;
      GameState.isDirty = true;
      GameState.isTwoPlayer = false;

      resetPlayerState();
      initDigitImages();

      configureLevel(GameState.playerCount);
      enterStage((byte)0);
      GameState.bufferLen = 0;
      GameState.cameraX = 80;
      break;
    default:
      enterStage((byte)0);
      GameState.bufferLen = 0;

      // With hitCount 3, difficulty 1 starts at worldX 150 and the other difficulties at worldY
      // 20000.
      if (GameState.hitCount == 3) {
        if (GameState.difficulty == 1) GameState.worldX = 150; else
          GameState.worldY = 20000;
      }
    }
    // The off-screen image is viewWidth wide and half of frameCount plus 10 high.
    GameState.logoImage = Image.createImage(GameState.viewWidth, (GameState.frameCount >> 1) + 10);
    GameState.logoImage.getGraphics();
  }

  /**
   * Paints one frame of the current screen. The new-game scene is loaded, drawn and unloaded once,
   * because the flag is cleared right after. The base scene is then chosen by GameState.stage;
   * stages with no case draw no base. The shared overlays follow: the bonus, the status, the top
   * counter, the top bar except on stages 17 and 18, and the dialog last.
   */
  private void paintState(Graphics graphics)
  {
    if (GameState.isNewGame)
    {
      initStageSprites(GameState.level);
      drawAndUnloadScene(graphics);
      GameState.isNewGame = false;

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
      drawPlayfield(graphics);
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
      drawMenuScene(graphics);
      break;
    case 16:
      drawCountScene(graphics);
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
    if (GameState.isDialog)
      drawDialog(graphics);
  }

  /**
   * Returns the target shown on the tileType 3 menu. Difficulty 0 gives (rank + 1) * 20 only when
   * armorLevel is 1, for example 60 at rank 2, and 0 otherwise. Difficulty 1 gives 100, difficulty
   * 2 gives 15000 and any other gives 99999.
   */
  private static int getScoreTarget()
  {
    int i = 0;
    switch (GameState.difficulty)
    {
    case 0:
      if (GameState.armorLevel == 1)
        i = (GameState.rank + 1) * 20;
      break;
    case 1:
      i = 100;
      break;
    case 2:
      i = 15000;
      break;
    default:
      i = 99999;
    }

    return i;
  }

  /**
   * Draws a centred menu box over a background scene. Its title, row count, width and subtitle all
   * depend on GameState.tileType.
   */
  private void drawModeMenu(Graphics graphics)
  {
    int i = 0;
    int j = 0;
    int k = 0;

    switch (GameState.tileType)
    {
    case 3:
    case 4:
      break;
    case 0:
    case 1:
    case 2:
    default:
      if (!GameState.isActive)
      {
        drawCounterPanel(graphics);
        // k records that the counter panel is the background. tileTypes 3 and 4 leave it at 0 and
        // use the playfield.
        k = 1;
      }
      else
      {
        drawPlayfield(graphics);
      }
    }

    if (k != 0)
      drawCounterPanel(graphics);
    else
      drawPlayfield(graphics);
    // i selects the title text 41 + i, and j is the number of 15 px rows used to size the box.
    switch (GameState.tileType)
    {
    case 0:
      i = 0;
      j = 4;
      break;
    case 1:
      i = 1;
      j = 3;
      break;
    case 2:
      i = 2;
      j = 2;
      break;
    case 3:
      i = 3;
      j = 4;
      break;
    case 4:
      i = 4;
      j = 4;
    }

    int m = halfScreenWidth() - 54;
    // The box top rises 7 px per row to stay near the centre. For example, j = 4 gives n =
    // halfScreenHeight() - 40 and a height of 81. tileType 2 is narrower (108 instead of 126) and
    // 5 px shorter.
    int n = halfScreenHeight() - 12 - 7 * j;
    if (GameState.tileType == 2)
      drawPanelBox(graphics, m, n, 54 * 2, 21 + j * 15 - 5);
    else {
      drawPanelBox(graphics, halfScreenWidth() - 63, n, 63 * 2, 21 + j * 15);
    }
    if ((GameState.tileType == 0) || (GameState.tileType == 3) || (GameState.tileType == 4))
    {
      fillRectColor(graphics, halfScreenWidth() - 30, n + 38 + this.speedLevel * 20, 60, 12, 16776960);
    }
    this.font.setColor(0, 0, 0);
    drawShadowText(getText(41 + i), halfScreenWidth(), n + 11, 116);
    if (GameState.tileType == 3)
    {
      // The subtitle shows the getScoreTarget value between "(" and text 48.
      drawShadowText(new StringBuffer().append("(").append(getScoreTarget()).append(" ").append(getText(48)).toString(), halfScreenWidth(), n + 21, 122);
    }
    else if (GameState.tileType == 4)
    {
      if (GameState.difficulty == 1)
        drawShadowText(getText(46), halfScreenWidth(), n + 21, 102);
      else if (GameState.difficulty == 2) {
        drawShadowText(getText(47), halfScreenWidth(), n + 21, 102);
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

    int j = halfScreenWidth() - 52;
    int k = halfScreenHeight() - 58;
    drawPlayfield(graphics);

    drawPanelBox(graphics, j, k, 52 * 2, 64 * 2);

    for (i = 0; i < 4; i++)
    {
      drawImage(graphics, this.effectAnim.images[i], j + 24, k + 6 + i * 15);
      int m;
      if (i < 2)
        m = 4;
      else {
        m = 5;
      }
      // The number's fourth argument is 4 for the first two rows and 5 for the others.
      drawNumber(graphics, j + 57, k + 8 + i * 15, GameState.colors[i], m, 20);
    }

    // dotted separator line
    for (i = 0; i < 13; i++) {
      // 13 dashes, each 5 px long and 7 px apart, starting at j + 9, so the line spans 89 px at y
      // = k + 68.
      fillRectColor(graphics, j + 9 + i * 7, k + 34 * 2, 5, 1, 16684293);
    }
    drawImageAligned(graphics, this.mPercentText, halfScreenWidth(), k + 73, 2);
    drawNumber(graphics, halfScreenWidth(), k + 76 + 15, GameState.colorCount, 13, 17);

    drawImage(graphics, this.badgeSprite.images[2], j + 27, k + 90 + 20);
    // The displayed total is retryCount + enemyCount. enemyCount rises by one per paint until it
    // reaches spawnCount, so the number counts up; for example, from 0 to 5 it takes five frames.
    drawNumber(graphics, j + 40, k + 91 + 20, GameState.retryCount + GameState.enemyCount, 12, 20);
    if (GameState.enemyCount < GameState.spawnCount)
      GameState.enemyCount += 1;
  }
}
