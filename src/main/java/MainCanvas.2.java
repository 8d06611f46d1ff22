/*
 * Draws the gameplay layers of a MIDP canvas (character, attack frames, gauges, hint bubbles,
 * icons and numbers) and runs the per-stage update step, all driven by static fields on GameState.
 * Each draw method checks stage, mode, difficulty and other flags to decide whether and where it
 * paints, and several of them also write state back. drawAttackAnimation advances animFrame,
 * drawCharacterSprite flips GameState.gridD, drawAimIndicator clears isSaving, and drawSkillIcon
 * can force the stage to 7. addDamage computes worldZ and adds it to worldY, and the hint and
 * number passes later display those values. drawCurrentState picks one update routine per frame
 * and then always calls tickTimer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

   StringTable engine;
   BitmapFont font;
   private Image titleImage;
   private Image arrowImage;
   private Image bonusImage;
   private Image[] hillImages;
   private Image[] barImages;
   private Image[] arrowImages;
   private Image[] hurtFrames;
   private Image[] coinImages;
   private Image bannerImage;
   private Image arrowImage3;
   private Image cursorImage;
   private Image[] bulletImages;
   private AnimSprite characterAnim;
   private AnimSprite enemyGauge;
   private Image menuImage;
   private Image arrowImage4;
   private Image barFillImage;
   private Image[] bubbleImages;
   private Image bannerImage2;
   private Image buttonImage;
   private Image coinImage;
   private Image backObject1;
   private Image arrowImage6;
   private AnimSprite effectAnim;
   private AnimSprite chargeGauge;
   private Image bodyImage;
   private Image[] stoneJumpFrames1;
   private Image[] stoneJumpFrames2;
   private Image[] slashFrames;
   private Image handImage;
   private Image backgroundImage;
   private Image dialogImage;
   private Image emblemImage;
   private Image frameImage;
   private Image barBackImage;
   private Image flashImage;
   private Image endImage;
   private Image bubbleImage;
   private Image failImage;
   private Image bombImage;
   private AnimSprite enemySprite;
   private Image aimImage;
   private Image boosterGaugeImage;
   private Image boosterFireImage;
   private Image boosterBackwater;
   private Image cloudImage;
   private Image octopusImage2;
   private Image eraseImage;
   private Image cameraImage;
   private Image chestImage;
   private Image capImage;
   private Image smokeSprite;
   private Image faceImage;
   private Image bootImage;
   private Image cloudSprite;
   private Image axeImage;
   private Image bigTargetImage;
   private Image orbImage;
   private AnimSprite bossSprite;
   private Image alertSprite;
   private AnimSprite badgeSprite;
   private AnimSprite cloudSprites;
   private AnimSprite sweatSprite;
   private AnimSprite sweatSpriteB;
   private Image[] arrowFrames;
   private Image boltImage;
   private Image percentImage;
   private Image sealFace;
   private Image arrowLeftImage;
   private Image arrowRightImage;
   private Image[] frameImages;
   boolean paused;
   /**
    * Index into slashFrames, stoneJumpFrames1 and stoneJumpFrames2, shared across paints.
    * drawAttackAnimation moves it 0,1,2,3,4 and then back to 0, so each of those arrays needs at
    * least five entries.
    */
   int animFrame;
   public static boolean debugMode;
   public static int canvasHeight;
   int frameCounter;


   /**
    * Paints the body (or the boss sprite), the hand and the current stroke frame, then may add the
    * badge. Positions are measured from halfScreenWidth and from GameState.tempC or
    * GameState.elapsed. Nothing is drawn while a message is up.
    */
   private void drawAttackAnimation(Graphics g) {
      int offsetX = 0;
      int offsetY = 0;
      if(GameState.isMessage) {
         return;
      }

      if(GameState.stage != 7) {
         if(GameState.stage == 14) {
            // On stage 14 each shift is -w-2 + n*(w+2), where w is the effectAnim width and n is
            // gridW for offsetX or gridH for offsetY. With w=20 this gives -22, 0 and 22 for n =
            // 0, 1, 2, so column 1 stays centred. offsetY is also a horizontal shift.
            offsetX = -1 * animWidth(this.effectAnim) - 2 + GameState.gridW * animWidth(this.effectAnim) + GameState.gridW * 2;
            offsetY = -1 * animWidth(this.effectAnim) - 2 + GameState.gridH * animWidth(this.effectAnim) + GameState.gridH * 2;
         }

         // The boss sprite replaces the plain body image when hitCount is 1 in modes up to 4, and
         // always on stage 13. Both versions share the same vertical anchor, which is built from
         // the body image height.
         if(GameState.hitCount == 1 && GameState.mode <= 4 || GameState.stage == 13) {
            drawAnimAligned(g, this.bossSprite, halfScreenWidth() + offsetX, GameState.tempC + (imageHeight(this.bodyImage) >> 1), 8);
         } else {
            drawImageAligned(g, this.bodyImage, halfScreenWidth() + offsetX, 0 + GameState.tempC + (imageHeight(this.bodyImage) >> 1), 8);
         }

         if(GameState.chapter > 0) {
            if(GameState.stage != 13) {
               drawImageAligned(g, this.handImage, halfScreenWidth() + offsetY, GameState.elapsed - 1 + (imageHeight(this.handImage) >> 1), 8);
            }

            // The stroke frame depends on mode: slashFrames for mode 6, stoneJumpFrames2 for mode
            // 2, and stoneJumpFrames1 otherwise. The frame index advances once per call, so the
            // animation runs at the paint rate and only when chapter > 0 and the stage is not 12.
            if(GameState.stage != 12) {
               if(GameState.mode == 6) {
                  drawImageAligned(g, this.slashFrames[this.animFrame], halfScreenWidth() + offsetY, GameState.elapsed + (imageHeight(this.bodyImage) >> 1), 8);
               } else if(GameState.mode == 2) {
                  drawImageAligned(g, this.stoneJumpFrames2[this.animFrame], halfScreenWidth() + offsetY, GameState.elapsed + (imageHeight(this.bodyImage) >> 1), 8);
               } else {
                  drawImageAligned(g, this.stoneJumpFrames1[this.animFrame], halfScreenWidth() + offsetY, GameState.elapsed + (imageHeight(this.bodyImage) >> 1), 8);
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
      if(this.bossSprite.lockState >= 1 && this.bossSprite.colorCode >= 1) {
         this.bossSprite.enabled = false;
      }

      // The badge appears only on difficulty 0, only while loading, and only when confirmIndex is
      // not positive.
      if(GameState.difficulty == 0 && (GameState.stage == 15 || GameState.isLoading) && GameState.isLoading && GameState.confirmIndex <= 0) {
         drawAnimAligned(g, this.badgeSprite, halfScreenWidth(), GameState.tempC + 6, 8);
      }

   }

   /**
    * Paints the character layer from back to front: percent plate, label, rear sweat sprite, the
    * stage-specific character, front sweat sprite, and then the hint bubbles. baseY, picked once,
    * is the vertical reference for all of these.
    */
   private void drawCharacterSprite(Graphics g) {
      int spare = 0;
      int offsetX = 0;
      boolean showPercent = false;
      // The percent plate is skipped on stage 7 and while isActive. Difficulty 3 shows it when
      // branch is 0 or episode is not positive. Other difficulties show it in mode 0, or in mode 1
      // with hitCount 1.
      if(GameState.stage != 7 && !GameState.isActive) {
         switch(GameState.difficulty) {
         case 3:
            if(GameState.branch != 0 && GameState.episode <= 0) {
               break;
            }
            showPercent = true;
            break;
         default:
            if(GameState.mode != 0 && (GameState.hitCount != 1 || GameState.mode > 1)) {
               break;
            }
            showPercent = true;
            break;
         }
      }

      if(showPercent) {
         int gridOffset = 0;
         if(GameState.stage == 14) {
            gridOffset = -1 * animWidth(this.effectAnim) - 2 + GameState.gridW * animWidth(this.effectAnim) + GameState.gridW * 2;
         }

         // From episode 4 on, the plate sits 14 pixels lower on screen (the -10 offset instead of
         // -24). The seal face is drawn 4 right and 3 down from the plate once branch reaches 5.
         if(GameState.episode >= 4) {
            drawImage(g, this.percentImage, centerXForImage(this.percentImage) + gridOffset, screenHeight() - (imageHeight(this.percentImage) - 10));
            if(GameState.branch >= 5) {
               drawImage(g, this.sealFace, centerXForImage(this.percentImage) + gridOffset + 4, screenHeight() - (imageHeight(this.percentImage) - 10) + 3);
            }
         } else {
            drawImage(g, this.percentImage, centerXForImage(this.percentImage) + gridOffset, screenHeight() - (imageHeight(this.percentImage) - 24));
            if(GameState.branch >= 5) {
               drawImage(g, this.sealFace, centerXForImage(this.percentImage) + gridOffset + 4, screenHeight() - (imageHeight(this.percentImage) - 24) + 3);
            }
         }
      }

      switch(GameState.difficulty) {
      case 3:
         break;
      default:
         if(GameState.episode <= 0 && GameState.worldX < 5 && GameState.mode == 0 && GameState.hitCount <= 1) {
            this.drawLabel(g, halfScreenWidth() + 25, GameState.tempC - 55);
         }
      }

      int baseY;
      // baseY normally comes from mpTable[tempM], so tempM must be a valid index there. Difficulty
      // 0 on episode 5 instead pins the character 12 pixels above the percent plate's position.
      if(GameState.difficulty == 0 && GameState.episode == 5) {
         baseY = screenHeight() - (imageHeight(this.percentImage) - 24) - 12;
      } else {
         baseY = GameState.mpTable[GameState.tempM];
      }

      if(GameState.hitCount == 1 && GameState.mode != 0 && GameState.mode != 2 && GameState.mode != 6) {
         baseY -= 2;
      }

      // This early return hides the character and all hints when tempM lies strictly inside
      // tempA+1 .. tempB-1 and bufferMark is not 1, for the listed hitCount and mode combinations.
      // With tempA=2 and tempB=8, only tempM from 4 to 6 hides it.
      if(GameState.channel <= 0 && (GameState.hitCount == 3 && (GameState.mode == 4 || GameState.mode == 5) || GameState.hitCount == 2 && GameState.mode == 7
            || GameState.difficulty == 0 && GameState.mode == 7 && GameState.cameraX > 100 && GameState.cameraX <= 120)
            && GameState.tempM > GameState.tempA + 1 && GameState.tempM < GameState.tempB - 1 && GameState.bufferMark != 1) {
         return;
      }

      // The same condition guards the front sweat sprite further down, so both halves always
      // appear together. Sprites load on first use. sweatSpriteB is drawn before the character so
      // it ends up behind it.
      if(GameState.channel <= 0 && (GameState.difficulty != 0 || !GameState.isDebug) && (GameState.mode == 3 || GameState.mode == 4)
            && (GameState.stage != 7 && GameState.stage != 14 || GameState.animEnd > 0 && GameState.stage == 7)) {
         if(this.sweatSprite == null) {
            loadWingImages();
         }

         // Both sweat sprites are disabled when bufferMark is 0, when animEnd is positive, or on
         // stage 6 with a positive channel. Disabled sprites are still passed to drawAnim.
         if(GameState.bufferMark == 0 || GameState.animEnd > 0 || GameState.stage == 6 && GameState.channel > 0) {
            this.sweatSprite.enabled = false;
            this.sweatSpriteB.enabled = false;
         } else {
            this.sweatSprite.enabled = true;
            this.sweatSpriteB.enabled = true;
         }

         drawAnim(g, this.sweatSpriteB, centerXForAnim(this.effectAnim) + (animWidth(this.effectAnim) >> 1), baseY - 3);
      }

      switch(GameState.stage) {
      case 0:
         // On stage 0 with animStep 5, the enemy sprite is drawn first so the character drawn next
         // covers it. This happens only when not animating and soundId is positive.
         if(!GameState.isAnimating && GameState.soundId > 0) {
            switch(GameState.animStep) {
            case 5:
               switch(GameState.hitCount) {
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
         // Stage 5 applies the same tempA/tempB/bufferMark hiding rule as the early return above,
         // but only to the character itself. The hints after the switch still draw.
         if(GameState.channel <= 0) {
            if(GameState.tempM > GameState.tempA + 1 && GameState.tempM < GameState.tempB - 1) {
               if(GameState.bufferMark != 1) {
                  break;
               }
            }
         }

         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
         break;
      case 6:
         // With a positive channel, stage 6 shows the chest plus two flash images placed to its
         // left and right, both 4 pixels above baseY.
         if(GameState.channel > 0) {
            drawImage(g, this.chestImage, centerXForImage(this.chestImage), baseY);
            drawImage(g, this.flashImage, centerXForImage(this.chestImage) - (imageWidth(this.flashImage) >> 1) - 3, baseY - 4);
            drawImage(g, this.flashImage, centerXForImage(this.chestImage) + (imageWidth(this.flashImage) << 1) - 3, baseY - 4);
         } else {
            drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
         }
         break;
      case 7:
         // Stage 7 ignores baseY and uses GameState.tempL for height.
         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), GameState.tempL);
         break;
      case 14:
         // three columns; the selected one follows its own height
         for(int column = 0; column < 3; ++column) {
            // Three copies are drawn at shifts -w-2, 0 and w+2. The copy whose index matches gridW
            // uses tempL for height and the others use tempC. offsetX keeps the selected column's
            // shift so that later hint bubbles follow that column.
            int columnX = -1 * animWidth(this.effectAnim) - 2 + animWidth(this.effectAnim) * column + column * 2;
            int columnY;
            if(GameState.gridW == column) {
               offsetX = columnX;
               columnY = GameState.tempL;
            } else {
               columnY = GameState.tempC;
            }

            drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim) + columnX, columnY);
         }

         for(int column = 0; column < 3; ++column) {
            // Markers for unselected columns draw on every frame. The selected column's marker
            // draws only while gridD is non-zero, and because gridD is flipped after this loop,
            // that marker blinks on alternate paints.
            if(column != GameState.gridW || GameState.gridD != 0) {
               switch(column) {
               case 0:
                  drawImageAligned(g, this.arrowLeftImage, halfScreenWidth() - 22, GameState.tempC + 16, 1);
                  break;
               case 1:
                  this.font.setColor(255, 255, 255);
                  this.drawShadowText(this.getText(59), halfScreenWidth(), GameState.tempC + 18, 314);
                  break;
               case 2:
                  drawImageAligned(g, this.arrowRightImage, halfScreenWidth() + 22, GameState.tempC + 16, 0);
               }
            }
         }

         // XOR with 1 toggles gridD between 0 and 1. Because this runs on every stage-14 paint,
         // the blink rate is tied to the paint rate.
         GameState.gridD ^= 1;
         break;
      default:
         drawAnim(g, this.effectAnim, centerXForAnim(this.effectAnim), baseY);
      }

      if(GameState.channel <= 0 && (GameState.difficulty != 0 || !GameState.isDebug) && (GameState.mode == 3 || GameState.mode == 4)
            && (GameState.stage != 7 && GameState.stage != 14 || GameState.animEnd > 0 && GameState.stage == 7)) {
         if(this.sweatSprite == null) {
            loadWingImages();
         }

         drawAnim(g, this.sweatSprite, centerXForAnim(this.effectAnim) - 9, baseY - 4);
      }

      switch(GameState.mode) {
      case 3:
      case 4:
         // The hint text index is touchX-10, reset to 0 when it falls outside 0..7. For example,
         // touchX 13 gives index 3, which is text 235. Layer 1 uses texts 232..239 and any other
         // non-zero layer uses text 240.
         if(GameState.layer != 0 && GameState.bufferMark == 1 && GameState.lastChoice < 0) {
            int hintIndex;
            if((hintIndex = GameState.touchX - 10) < 0 || hintIndex > 7) {
               hintIndex = 0;
            }

            drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
            this.font.setColor(255, 0, 0);
            if(GameState.layer == 1) {
               this.drawShadowText(this.getText(232 + hintIndex), centerXForImage(this.boltImage) + 32 + offsetX, baseY - 15, 314);
            } else {
               this.drawShadowText(this.getText(240), centerXForImage(this.boltImage) + 32 + offsetX, baseY - 15, 314);
            }
         }
         break;
      default:
         break;
      }

      // Difficulty 1 and 2 hints appear only for a non-zero layer with bufferMark 1. A
      // non-negative lastChoice shows text 213+lastChoice. Otherwise difficulty 1 shows text 193 +
      // hitCount*4 + layer-1: hitCount 1 and layer 2 give 198.
      switch(GameState.difficulty) {
      case 1:
      case 2:
         if(GameState.layer != 0) {
            if(GameState.bufferMark == 1) {
               if(GameState.lastChoice >= 0) {
                  drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
                  this.font.setColor(0, 0, 0);
                  this.drawShadowText(this.getText(213 + GameState.lastChoice), centerXForImage(this.boltImage) + (imageWidth(this.boltImage) >> 1) + offsetX, baseY - 15, 314);
               } else {
                  switch(GameState.difficulty) {
                  case 1:
                     drawImage(g, this.boltImage, centerXForImage(this.boltImage) + offsetX, baseY - 18);
                     this.font.setColor(0, 0, 0);
                     this.drawShadowText(this.getText(193 + GameState.hitCount * 4 + (GameState.layer - 1)), centerXForImage(this.boltImage) + 30 + offsetX + 3, baseY - 15, 314);
                     break;
                  case 2:
                     switch(GameState.mode) {
                     case 3:
                     case 4:
                        break;
                     default:
                        // Difficulty 2 outside modes 3 and 4 shows worldZ, the last amount
                        // computed by addDamage, but only when it is positive.
                        if(GameState.worldZ > 0) {
                           drawNumber(g, halfScreenWidth() + offsetX, baseY - 15, (long)GameState.worldZ, 2, 17);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * x-5+5 makes left equal to x. The panel frame starts 5 pixels up and left of (x, y), with the
    * corner image and text 249 placed inside it.
    */
   private void drawLabel(Graphics g, int x, int y) {
      int shiftedX = x - 5;
      int left = shiftedX + 5;
      int top = y;
      drawPanelFrame(g, left - 5, top - 5, 40);
      drawImage(g, this.frameImages[6], left + 10 - 15, top + imageHeight(this.frameImages[0]) - 3 - 5);
      this.font.setColor(0, 0, 0);
      this.drawShadowText(this.getText(249), left + 15, top + 6, 40);
   }

   /**
    * Places and draws chargeGauge, which tracks the character. Stage 12 and mode 3 draw nothing.
    */
   private void drawChargeGauge(Graphics g) {
      int spare = 0;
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
         // Mode 4 returns unless isDebug is set on difficulty 0. When it passes, it falls through
         // into the default placement code.
         case 4:
            if(!GameState.isDebug || GameState.difficulty != 0) {
               return;
            }
         default:
            int baseY;
            if(GameState.stage == 2) {
               baseY = GameState.tempC;
            } else {
               baseY = GameState.elapsed;
            }

            // Modes 0 and 6 put the gauge below the character and lower it 3 pixels per colorCode
            // step. Mode 2 starts 5 pixels down and raises it 4 pixels per step. For example,
            // colorCode 2 gives baseY+26 in mode 0 and baseY-3 in mode 2.
            switch(GameState.mode) {
            case 0:
            case 6:
               gaugeX = halfScreenWidth();
               gaugeY = baseY + 20 + this.chargeGauge.colorCode * 3;
               anchor = 5;
               break;
            case 2:
               gaugeX = halfScreenWidth();
               gaugeY = baseY + 5 - this.chargeGauge.colorCode * 4;
               anchor = 5;
            }

            // Those mode-specific positions are kept except on stage 2. Stage 2 and all other
            // modes use the left-side placement below, which moves further left by
            // usageCounts[colorCode] plus 5 pixels per colorCode.
            if(GameState.mode == 0 || GameState.mode == 2 || GameState.mode == 6) {
               if(GameState.stage != 2) {
                  break;
               }
            }

            gaugeX = centerXForAnim(this.effectAnim) - 10 - this.chargeGauge.usageCounts[this.chargeGauge.colorCode] - this.chargeGauge.colorCode * 5;
            gaugeY = baseY + 15;
            anchor = 3;
         }

         switch(GameState.stage) {
         // Stage 14 adds the column shift for gridH, then falls through to the shared draw call.
         // Other stages draw with no extra shift.
         case 14:
            gridOffset = -1 * animWidth(this.effectAnim) - 2 + GameState.gridH * animWidth(this.effectAnim) + GameState.gridH * 2;
         default:
            drawAnimAligned(g, this.chargeGauge, gaugeX + gridOffset, gaugeY, anchor);
         }
      }
   }

   /**
    * Shows the save badge and, in modes 3 and 4, the aim arrow.
    */
   private void drawAimIndicator(Graphics g) {
      int spareX = 0;
      int spareY = 0;
      // The badge inset is (5-chapter)*5, so chapter 1 draws it 20 pixels up-left and chapter 4
      // draws it 5. When any condition fails, isSaving is cleared, so the badge will not return
      // until other code sets the flag again.
      if(GameState.isSaving && GameState.layer == 1 && GameState.chapter > 0) {
         int inset = (5 - GameState.chapter) * 5;
         drawAnimAligned(g, this.badgeSprite, halfScreenWidth() - inset, GameState.tempC + 6 - inset, 8);
      } else {
         GameState.isSaving = false;
      }

      switch(GameState.mode) {
      case 3:
      case 4:
         if(GameState.mode == 4 && GameState.isDebug) {
            return;
         }
         // The arrow is drawn only while tempM does not exceed tempA and chapter is positive. Mode
         // 4 in debug skips it completely.
         if(GameState.tempM > GameState.tempA || GameState.chapter <= 0) {
            return;
         }

         int arrowY = GameState.tempC;
         if(GameState.chapter >= 2 && GameState.chapter <= 3) {
            arrowY -= 7;
         }

         // The arrow sits left of the body image and moves 5 pixels further left for each unit of
         // tempM. buttonCount picks the frame and must be a valid index into arrowFrames.
         drawImage(g, this.arrowFrames[GameState.buttonCount], centerXForImage(this.bodyImage) - imageWidth(this.arrowFrames[GameState.buttonCount]) - GameState.tempM * 5 + 5, arrowY);
      default:
      }
   }

   private void drawSkillIcon(Graphics g) {
      int spare = 0;
      Image icon = null;
      if(GameState.isMessage) {
         return;
      }

      // When pageCount is 1 outside stage 18, the animation is stopped, animEnd is cleared and the
      // stage is forced to 7. This frame draws nothing more.
      if(GameState.pageCount == 1 && GameState.stage != 18) {
         GameState.isAnimating = false;
         GameState.animEnd = 0;
         GameState.stage = 7;
         return;
      }

      if(GameState.isAnimating) {
         // animStep chooses which single icon to draw. Step 6 instead builds a composite of an aim
         // image, three fire images and an optional gauge.
         switch(GameState.animStep) {
         case 1:
            icon = this.endImage;
            break;
         case 2:
            icon = this.bubbleImage;
            break;
         case 3:
            icon = this.failImage;
            break;
         case 5:
            icon = this.bombImage;
            break;
         case 6:
            drawImage(g, this.aimImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1), halfScreenHeight() - (imageHeight(this.aimImage) >> 1));
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage), halfScreenHeight() - (imageHeight(this.aimImage) >> 1));
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage) - 5, halfScreenHeight() - (imageHeight(this.aimImage) >> 1) + 8);
            drawImage(g, this.boosterFireImage, halfScreenWidth() + 30 - (imageWidth(this.aimImage) >> 1) - imageWidth(this.boosterFireImage), halfScreenHeight() - (imageHeight(this.aimImage) >> 1) + 15);
            if(GameState.animEnd > 0) {
               drawImage(g, this.boosterGaugeImage, halfScreenWidth(), halfScreenHeight() - (imageHeight(this.boosterGaugeImage) >> 1));

               int barColor;
               if(18 <= GameState.musicId) {
                  barColor = 16764928;
               } else {
                  barColor = 16711680;
               }

               // The bar is 2 pixels wide and musicId pixels tall, and its bottom is fixed at
               // gauge top + 29. musicId 10 fills from top+19 to top+29. Once musicId reaches 18
               // the fill switches to the other colour.
               fillRectColor(g, halfScreenWidth() + 2, halfScreenHeight() - (imageHeight(this.boosterGaugeImage) >> 1) + 2 + 27 - GameState.musicId, 2, GameState.musicId, barColor);
            }
            break;
         case 7:
            icon = this.cloudImage;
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
            icon = this.capImage;
            break;
         case 12:
            icon = this.cloudSprite;
            break;
         case 13:
            icon = this.smokeSprite;
            break;
         case 14:
            icon = this.faceImage;
            break;
         case 15:
            icon = this.bootImage;
            break;
         case 16:
            icon = this.axeImage;
            break;
         case 17:
            icon = this.bigTargetImage;
            break;
         case 18:
            icon = this.orbImage;
            break;
         case 19:
            icon = this.alertSprite;
         }

         // Icons are centred 80 pixels in from the right edge at mid-height. The coin badge is
         // drawn on top whenever isAnimating holds.
         if(GameState.animStep != 6) {
            drawImage(g, icon, screenWidth() - 30 - (imageWidth(icon) >> 1) - 50, halfScreenHeight() - (imageHeight(icon) >> 1));
         }

         this.drawCoinBadge(g);
      }
   }

   /**
    * Draws only on stage 1 after animEnd reaches 5, loading cloudSprites on first use. colorCode 0
    * draws one copy. Any other value draws four copies at ±8 pixels around the same centre.
    * Difficulty 0 in debug returns before drawing.
    */
   private void drawCoinBadge(Graphics g) {
      if(GameState.stage == 1) {
         if(GameState.animEnd >= 5) {
            if(this.cloudSprites == null) {
               loadCloudImages();
            }

            if(GameState.difficulty == 0) {
               if(GameState.isDebug) {
                  return;
               }
            }

            if(this.cloudSprites.colorCode == 0) {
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
      if(GameState.isOnline || GameState.stage == 17 || GameState.stage == 18) {
         return;
      }

      if(GameState.isDialog) {
         drawImageAligned(g, this.frameImage, 2, screenHeight() - imageHeight(this.emblemImage) - 1, 0);
         drawImageAligned(g, this.barBackImage, screenWidth() - 2, screenHeight() - imageHeight(this.barBackImage) - 1, 1);
      } else {
         drawImageAligned(g, this.emblemImage, 2, screenHeight() - imageHeight(this.emblemImage) - 1, 0);
      }
   }

   private void drawTopBar(Graphics g) {
      if(GameState.isMessage) {
         return;
      }

      this.drawMoveBar(g);
      // The move bar is drawn before the progress bar. On animStep 5 the bomb rises as tempD grows
      // and falls by one pixel for every two frameCount steps.
      this.paintProgressBar(g, 3, centerYForImage(this.backgroundImage));

      if(GameState.animStep == 5) {
         drawImage(g, this.bombImage, 12 - (imageWidth(this.bombImage) >> 1), 3 + (GameState.frameCount >> 1) + 40 - GameState.tempD - (imageHeight(this.bombImage) >> 1));
      }

   }

   private void drawDamageNumbers(Graphics g) {
      if(GameState.stage == 16) {
         return;
      }

      // The top number appears only while menuIndex is not positive. Difficulty 1 and 3 show
      // worldX. Difficulty 2 shows worldY, the running total that addDamage adds to.
      if(GameState.menuIndex <= 0) {
         switch(GameState.difficulty) {
         case 1:
            drawNumber(g, halfScreenWidth(), 5, (long)GameState.worldX, 0, 17);
            break;
         case 2:
            drawNumber(g, halfScreenWidth(), 5, (long)GameState.worldY, 2, 17);
            break;
         case 3:
            drawNumber(g, halfScreenWidth(), 5, (long)GameState.worldX, 0, 17);
         }
      }

      switch(GameState.difficulty) {
      case 0:
         // On difficulty 0, retryCount is drawn 15 pixels above the mpTable height for tempM. This
         // requires isError, tempM below tempA, a mode outside 3..4, and a stage other than 7.
         if(GameState.isError && GameState.tempM < GameState.tempA) {
            if(GameState.mode < 3 || GameState.mode > 4) {
               if(GameState.stage != 7) {
                  drawNumber(g, halfScreenWidth(), GameState.mpTable[GameState.tempM] - 15, (long)GameState.retryCount, 12, 17);
               }
            }
         }
      default:
      }
   }

   private void drawExpBonus(Graphics g) {
      switch(GameState.difficulty) {
      case 1:
         // targetId is shown plus one, only on difficulty 1 and only for positive targetId and
         // chapter.
         if(GameState.targetId > 0 && GameState.chapter > 0) {
            drawNumber(g, halfScreenWidth(), halfScreenHeight(), (long)(GameState.targetId + 1), 1, 17);
         }
      default:
      }
   }

   /**
    * Stores one hit's amount in worldZ and adds it to worldY. The base value from delayTable drops
    * with range: full up to 5, 70% up to 10, 40% up to 15, and 20% beyond that.
    */
   private static void addDamage(byte index, int range) {
      int baseDamage = 0;
      int bonusLevel = 0;
      int scaled = 0;
      int bonus = 0;
      // base value falls off with range
      if(range <= 5) {
         baseDamage = GameState.delayTable[index];
      } else if(range <= 10) {
         baseDamage = GameState.delayTable[index] * 70 / 100;
      } else if(range <= 15) {
         baseDamage = GameState.delayTable[index] * 40 / 100;
      } else {
         baseDamage = GameState.delayTable[index] * 20 / 100;
      }

      // targetId gives up to 3% extra per level, clamped to 0..30, so the bonus never exceeds 90%.
      bonusLevel = GameState.targetId;
      if(GameState.targetId > 30) {
         bonusLevel = 30;
      } else if(GameState.targetId <= 0) {
         bonusLevel = 0;
      }

      // The base is scaled by tempD/screenHeight, and a zero screenHeight throws
      // ArithmeticException. Example: base 100 at range 8 gives 70. With tempD 40 and screenHeight
      // 320, scaled is 8. targetId 10 makes bonus 8*30/100 = 2, so worldZ is 10.
      scaled = GameState.tempD * baseDamage / GameState.screenHeight;
      bonus = scaled * bonusLevel * 3 / 100;
      GameState.worldZ = scaled + bonus + 0;
      GameState.worldY += GameState.worldZ;
   }

   private static int getLevelValue(int index) {
      return GameState.codeTable[index];
   }

   private static int getTableValue(int index) {
      // Reads from offset 16, which lies past both eight-entry rows that getStateValue uses when
      // its index is below 8.
      return GameState.priceTable[16 + index];
   }

   /**
    * priceTable is treated as rows of eight. Difficulty 2 reads row 1, and every other difficulty,
    * including 3, reads row 0. For example, difficulty 2 with index 3 reads priceTable[11].
    */
   private static int getStateValue(int index) {
      int row = 0;
      switch(GameState.difficulty) {
      case 0:
      case 1:
         row = 0;
         break;
      case 2:
         row = 1;
      }

      return GameState.priceTable[row * 8 + index];
   }

   /**
    * Runs one update step per call. A new game or an open dialog returns before anything runs,
    * including tickTimer.
    */
   private void drawCurrentState() {
      if(GameState.isNewGame) {
         return;
      }

      if(GameState.isDialog) {
         return;
      }

      // On difficulty 0 or 3, an active message runs only the countdown. Otherwise difficulty 0
      // refreshes the status bar first. While lives is non-zero it uses the screen-state update in
      // place of the per-stage routine.
      if((GameState.difficulty == 0 || GameState.difficulty == 3) && GameState.isMessage) {
         this.updateCountdown();
      } else {
         if(GameState.difficulty == 0) {
            this.updateStatusBar();
         }

         if(GameState.difficulty == 0 && GameState.lives != 0) {
            this.updateScreenState();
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
               this.tickClimb();
               break;
            case 6:
               this.updateSpawns();
               break;
            case 7:
               this.updateJump();
               break;
            case 8:
               this.tickHurt();
               break;
            case 9:
            case 10:
            case 11:
               this.tickSwim();
               break;
            case 12:
               this.updateScroll();
               break;
            case 13:
               this.tickRun();
               break;
            case 14:
               this.tickFall();
               break;
            case 15:
               this.tickIdle();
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
      // In modes 3 and 4, a positive pageIndex counts down by one per update. When it reaches
      // zero, the sweat state is reset, and in mode 4 the stage also advances. Starting from 3,
      // this happens on the third update.
      if(GameState.mode >= 3 && GameState.mode <= 4 && GameState.pageIndex > 0) {
         --GameState.pageIndex;
         if(GameState.pageIndex <= 0) {
            resetSweatState();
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
         this.updateCountdown();
      }
   }

}
