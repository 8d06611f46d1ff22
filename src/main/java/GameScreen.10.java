/*
 * Renders game graphics from shared GameState values: it draws numbers from digit images with
 * symbols beside them, draws images and frame animations with anchoring and clipping, and loads
 * and releases item image groups on demand. The sizing and centering helpers read GameState.timer
 * as the screen width and GameState.frameCount as the screen height. Every call that draws an
 * animation also advances that animation by one tick. updateScrollLayout fills the row tables and
 * index fields in GameState. loadImages and releaseImages take matching order codes so each image
 * group is loaded and freed as a unit. Sound and vibration run only when GameState flags allow
 * them.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    private SS2 midlet;
    SoundPlayer controller;
    GameEngine engine;

    /**
     * When this is 2, drawNumber draws markerImages[5] after os 2 and os 17 numbers instead of
     * kmTextImage.
     */
    int faceLevel;

    // Draws value with digit images; os picks the digit set and the extra symbols, align is a Graphics anchor.
    private void drawNumber(Graphics g, int x, int y, long value, int os, int align) {
        int offset = 0;
        int width = 0;
        int num = 0;
        Image imageBuf = null;
        Image []letter = null;

        // Negative values return before anything is drawn. Zero draws a single 0, or 000 for the
        // padded kinds.
        if (value<0) return;

        String number;

        // Kinds 2, 6, 7 and 17 are padded to at least three digits: 7 becomes 007, 42 becomes 042,
        // and 1234 stays 1234.
        switch (os) {
            case 2:  case 6:    case 7: case 17:
                if (value<10) number = "00"+value;
                    else if (value < 100) number = "0"+value;
                    else number = ""+value; break;
            default:  number = ""+value; break;
        }

        // Each os from 0 to 17 picks a digit set here, and the chosen array is indexed by digit
        // value 0-9.
        switch (os) {
            case 0:
            case 5:
                case 7:  case 9:  case 11:  case 12:
                case 2:    case 15:
                case 16:  case 17:
                letter = counterImages;
                break;
            case 6:    case 10:  case 14: case 4:
                case 13:  case 8:
                case 1:
                letter = chainImages;
                break;
            case 3: letter = mediumDigitImages;
                break;
        }

        // Only the top-centre and top-right anchors shift x. Any other align leaves x as the left
        // edge.
        switch (align) {
            case Graphics.TOP|Graphics.HCENTER: case Graphics.TOP|Graphics.RIGHT:
                for (int k=0;k<number.length();k++) {
                    // Subtracting 48, the character code of '0', turns each character into its
                    // digit index.
                    num = (int)number.charAt(k) - 48;
                    width += imageWidth(letter[num]);
                }
                // add the width of the symbols drawn beside the digits
                switch (os) {
                    case 1:
                        width += imageWidth(comboText); break;
                    case 2:
                        width += 8;
                        width += imageWidth(kmTextImage);
                        width += imageWidth(hookImage); break;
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
                        width += imageWidth(hookImage);
                        width += imageWidth(buttonImage)+2; break;
                }
                // Example: if digits and symbols measure 60 px and x is 120, TOP|RIGHT starts
                // drawing at 60 and TOP|HCENTER starts at 90.
                if (align==(Graphics.TOP|Graphics.RIGHT)) x-= width;
                else x-= (width>>1);
                break;
        }

        // Prefix symbols for os 8-12, 16 and 17 are drawn first, so offset starts after them plus
        // a 2 px gap. The x+1 and y-1 values nudge single symbols into place.
        switch (os) {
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
            num = (int)number.charAt(k) - 48;
            drawImage(g,letter[num],x+offset,y);
            offset += imageWidth(letter[num]);
            // Index length-3 is the digit just before the last two, so the symbol lands between
            // them. For os 2, 1234 draws 12, the hook, then 34; 007 draws 0, the hook, then 07.
            if (k==number.length()-3) {
                switch (os) {
                    case 2: case 17:
                        // Cases 2 and 17 set hookImage and fall through to the shared draw. For os
                        // 6 and 7, pointTexts[|6-os|] is used instead: index 0 for 6 and index 1
                        // for 7. The symbol is drawn 5 px below the digit top.
                        imageBuf = hookImage; case 6:    case 7:
                            if (os==6 || os==7) imageBuf = pointTexts[absValue(6-os)];
                        drawImage(g,imageBuf,x+offset,y+5);
                        offset+= imageWidth(imageBuf);break;
                }
            }
            switch (os) {
                // Medium digits get 1 px of extra spacing after each digit.
                case 3: offset+= 1; break;
            }
        }

        // Suffix symbols are placed after the last digit at offset+1. Kinds 4 and 5 draw none.
        switch (os) {
            case 0:
                case 16:
                    // Frame 16 of effectAnim is added only while GameState.cursor is 3.
                    if (GameState.cursor==3)
                        drawImage(g,effectAnim.images[16],x+offset+2,y-2); break;
            case 1:  drawImage(g,comboText,x+offset+1,y); break;
                case 2:
                case 17:
                    if (faceLevel == 2)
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
     * Sound calls do nothing unless GameState.coinCount is positive. Vibration happens only when
     * GameState.shieldLevel is 1.
     */
    private void playSound(byte bgsIndex, boolean loop) {
        if (GameState.coinCount>0)
          controller.play(bgsIndex,loop);
    }
    private void stopSound() {
        if (GameState.coinCount>0) controller.stopPlayback(false);
    }
    private void vibrate2(int value) {
        if (GameState.shieldLevel==1) Display.getDisplay(midlet).vibrate(value);
    }

    
    /**
     * The image fields below are filled and cleared in groups by loadImages and releaseImages. A
     * null field means its group is not loaded, and drawImage and drawImageAligned skip null
     * images.
     */
    private Image titleBack;
    private Image bgImage;

    private Image copyrightImage;
    private Image buttonImage;
    private ImageSlots effectAnim;
    private Image backgroundImage;
    private Image dialogImage;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    private Image gaugeImage;
    private Image flashImage;
    private Image endImage;
    private Image bubbleImage;
    private ImageSlots enemySprite;
    private Image aimImage;
    private Image cloudImage;
    private Image octopusImage2;
    private Image bgImage2;
    private Image octopusImage4;
    private Image buttonImage2;
    private Image eraseImage;
    private Image cameraImage;
    private Image chestImage;
    private Image capImage;
    private Image platformImage;
    private Image ladderImage;
    private Image coinSprite;
    private Image sparkImage;

    private Image smokeSprite;
    private Image faceImage;
    private Image bootImage;

    private Image cloudSprite;

    private Image axeImage;

    private Image []jamsuObjectImages;

    private Image bigTargetImage;

     private Image orbImage;

    private Image []chainImages;

    private Image comboText;

    private Image []counterImages;
    private Image kmTextImage;
    private Image hookImage;
    private Image []mediumDigitImages;

    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image []markerImages;

    private Image []pointTexts;

    private Image []bonusImages;

    private Image percentText;
    private Image nyangText;

    Calendar calendar = Calendar.getInstance();

    boolean paused;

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
     * Measures the current frame, images[colorCode]. A null ImageSlots gives 0.
     */
    private static int animWidth(ImageSlots anim) {
        if (anim==null) return 0;
        return anim.images[anim.colorCode].getWidth();
    }

    private static int animHeight(ImageSlots anim) {
        if (anim==null) return 0;
        return anim.images[anim.colorCode].getHeight();
    }

    /**
     * Width comes from GameState.timer and height from GameState.frameCount. The halves use a
     * right shift, which rounds down.
     */
    private static int halfScreenWidth() {
        return GameState.timer>>1;
    }

    private static int halfScreenHeight() {
        return GameState.frameCount>>1;
    }

    private static int screenWidth() {
        return GameState.timer;
    }

    private static int screenHeight() {
        return GameState.frameCount;
    }

    /**
     * Example: a width of 240 and an image 40 px wide give 120 - 20 = 100.
     */
    private int centerXForImage(Image img) {
        return (GameState.timer>>1)-(imageWidth(img)>>1);
    }

    private int centerYForImage(Image img) {
        return (GameState.frameCount>>1)-(imageHeight(img)>>1);
    }

    private int centerXForAnim(ImageSlots anim) {
        return (GameState.timer>>1)-(animWidth(anim)>>1);
    }

    private int centerYForAnim(ImageSlots anim) {
        return (GameState.frameCount>>1)-(animHeight(anim)>>1);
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
     * Draws frame colorCode+styleCode, shifted by that frame's usageCounts value in x and lastUsed
     * value in y, with the clip placed as in drawImageAligned. Each call advances the animation
     * one tick, so drawing the same animation twice in one paint makes it run twice as fast.
     */
    private void drawAnimAligned(Graphics g, ImageSlots anim, int x, int y, int anchor) {
        if ((anim.visible)&&(anim.images[anim.colorCode]!=null)) {
            int flags = alignFlags(anchor);
            switch (anchor) {
                case 0: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode],anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 1: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth(),y+anim.lastUsed[anim.colorCode+anim.styleCode],anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 2: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth()/2,y+anim.lastUsed[anim.colorCode+anim.styleCode],anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 3: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight(),anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 4: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth(),y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight(),anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 5: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth()/2,y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight(),anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 6: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight()/2,anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 7: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth(),y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight()/2,anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
                case 8: setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getWidth()/2,y+anim.lastUsed[anim.colorCode+anim.styleCode]-anim.images[anim.colorCode+anim.styleCode].getHeight()/2,anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight()); break;
            }
            g.drawImage(anim.images[anim.colorCode+anim.styleCode],x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode],flags);
            advanceAnim(anim);
        }
    }

    /**
     * Top-left version of drawAnimAligned. It also advances the animation on every draw.
     */
    private void drawAnim(Graphics g, ImageSlots anim, int x, int y) {
        if (anim.visible && anim.images[anim.colorCode]!=null) {
            setClipRect(g,x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode],anim.images[anim.colorCode+anim.styleCode].getWidth(),anim.images[anim.colorCode+anim.styleCode].getHeight());
            g.drawImage(anim.images[anim.colorCode+anim.styleCode],x+anim.usageCounts[anim.colorCode+anim.styleCode],y+anim.lastUsed[anim.colorCode+anim.styleCode],Graphics.LEFT|Graphics.TOP);
            advanceAnim(anim);
        }
    }

    // Steps the animation to its next frame once the current frame's delay has run out.
    private static void advanceAnim(ImageSlots anim) {
        // Nothing advances while the animation is disabled or GameState.isDirty is set, so the
        // current frame stays frozen.
        if (!anim.enabled) return;
        if (GameState.isDirty) return;

        // priority[frame] is how many extra ticks a frame is held, counted in lockState. With
        // priority 2, tick 1 sets lockState to 1, tick 2 sets it to 2, and tick 3 resets it and
        // moves on, so the frame shows for three draws.
        if (anim.priority[anim.colorCode+anim.styleCode] > anim.lockState) {
            anim.lockState++;
        } else {
            anim.lockState = 0;
            anim.colorCode++;
            // After the last slot the frame wraps to 0 and visible takes the value of dirty. An
            // animation with dirty false therefore disappears after one pass.
            if (anim.colorCode>=anim.slotCount) {
                anim.colorCode = 0;
                anim.visible = anim.dirty;
            }
        }
    }

    private void fillRectColor(Graphics g, int x, int y, int w, int h, int c) {
        g.setColor(c);
        setClipRect(g,x,y,w,h);
        g.fillRect(x,y,w,h);
        // The colour is reset to 0, which is black, so the Graphics is not left with the fill
        // colour.
        g.setColor(0);
    }

    private static int absValue(int v) {
        if (v<0) v*=-1;
        return v;
    }

    /**
     * Ends the application through the MIDlet with destroyApp(true).
     */
    private void destroyGame() {
        midlet.destroyApp(true);
    }

    // Fills hpTable/mpTable with the step and position of each row down to the screen bottom, then works out the current row.
    private void updateScrollLayout() {
        int tmp = 0, tmp1 = 0, tmp2 = 0, tmp4 = 0, tmp5 = 0;
        boolean blocked = false;

        // Rows start at position tempK. levelTable[bufferLen] holds the step at index 0 and the
        // base at index 1.
        tmp = GameState.tempK;
        GameState.tempM = 0;
        GameState.tempN = 0;
        int base = GameState.levelTable[GameState.bufferLen][1];
        int step = GameState.levelTable[GameState.bufferLen][0];

        while (tmp<=GameState.frameCount) {
            // Row m's step is (base - step*m) / -100, truncated. Example: base 500 and step 100
            // give -5, -4, -3 and so on, reach 0 at m = 5, then give 1, 2. Steps rise by step/100
            // per row.
            tmp1 = ((base)-step*GameState.tempM)/-100;

            // tmp2 is a reserve set only on the first row. At difficulty 3 it is
            // dirTable[bufferLen] plus 10, 20 or 30 for turn 1, 2 or 3. Otherwise it is
            // dirTable[bufferLen] plus tempO and tempP.
            if (GameState.tempM==0) {
                if (GameState.difficulty==3) {
                    tmp2 = GameState.dirTable[GameState.bufferLen];
                    switch (GameState.turn) {
                        case 1: tmp2+= 10; break;
                        case 2: tmp2+= 20; break;
                        case 3: tmp2+= 30; break;
                    }
                } else {
                        tmp2 = GameState.tempO+GameState.tempP+GameState.dirTable[GameState.bufferLen];
                }
            }

            // While the reserve can cover a negative step, it absorbs the step, the step becomes
            // 0, and the row is counted in tempN. Once the reserve runs short, what is left of it
            // is added to the step and 10 more is subtracted. Example: with a reserve of 12, steps
            // -5 and -4 become 0 (reserve 7, then 3); step -3 then becomes -3 + 3 - 10 = -10.
            if (tmp1<0) {
                if (0<tmp1+tmp2) {
                    tmp2+=tmp1; tmp1=0; GameState.tempN++;
                } else if (0<tmp2) {
                    tmp1+=tmp2; tmp2=0; tmp1-=10;
                } else if (tmp2<0) {
                    tmp1+=tmp2; tmp2=0; tmp1-=10;
                } else  {
                    if (GameState.tempM==0) tmp1-=10;
                }
            }

            // tmp is the running position. For each row, mpTable keeps the position and hpTable
            // keeps the step.
            tmp+=tmp1;
            // The first positive step after a non-positive one marks the turning row: tempA gets
            // the previous row's index and tempE its position.
            if (0<GameState.tempM && GameState.hpTable[GameState.tempM-1]<=0 && 0<tmp1) {
                GameState.tempA = GameState.tempM-1;
                GameState.tempE = GameState.mpTable[GameState.tempM-1];
            }    

            // snap the row nearest to tempC onto it
            if (!blocked && 0<tmp1) {
                if (tmp==GameState.tempC) {
                    GameState.tempB = GameState.tempM;
                    blocked = true;
                } else if (GameState.tempC<tmp) {
                    tmp4 = absValue(GameState.tempC-GameState.mpTable[GameState.tempM-1]);
                    tmp5 = absValue(GameState.tempC-tmp);
                    if (tmp4<tmp5) {
                        // Moving the previous row forward also shifts tmp by the same amount, so
                        // later positions stay consistent.
                        GameState.hpTable[GameState.tempM-1]+=tmp4; GameState.mpTable[GameState.tempM-1]+=tmp4; tmp+=tmp4;
                        GameState.tempB = GameState.tempM-1;
                    } else {
                        GameState.tempB = GameState.tempM;
                        tmp1-=tmp5; tmp-=tmp5;
                    }
                    blocked = true;
                }
            }
            GameState.hpTable[GameState.tempM] = tmp1; GameState.mpTable[GameState.tempM] = tmp; GameState.tempM++;
        }

        // the last row ends at the screen bottom
        GameState.hpTable[GameState.tempM-1] = GameState.frameCount-GameState.mpTable[GameState.tempM-2];
        // Together with the line above, this stretches the final row from the second-last position
        // to frameCount. Both lines index tempM-2, so the loop must have written at least two
        // rows.
        GameState.mpTable[GameState.tempM-1] = GameState.frameCount;
        // tempH ends up equal to tempM, the number of rows written.
        GameState.tempH = GameState.tempM-1;
        GameState.tempH = GameState.tempM;

        // From here on, tempM is the index of the chosen current row.
        GameState.tempM = 0;

        // With a negative tempG and no zeroed rows, the walk continues while tempC+tempG is below
        // the row's position and not below tempE, then steps one row further. Otherwise it starts
        // from the first row after the zeroed ones, or from 0, and steps one row ahead only if it
        // is before the turning row tempA.
        if (GameState.tempG<0 && GameState.tempN==0) {
            while (GameState.tempM<GameState.tempH && GameState.tempC+GameState.tempG<GameState.mpTable[GameState.tempM] && GameState.tempC+GameState.tempG>=GameState.tempE) GameState.tempM++;
            GameState.tempM++;
            // The chosen row's step gains the previous row's step, folding the two into one.
            GameState.hpTable[GameState.tempM]+=GameState.hpTable[GameState.tempM-1];
        } else {
            if (GameState.tempN!=0) {
                GameState.tempM = GameState.tempN;
                if (GameState.tempM<GameState.tempA) {
                    GameState.tempM++;
                    GameState.hpTable[GameState.tempM]+=GameState.hpTable[GameState.tempM-1];
                }
                GameState.tempN=0;
            } else if (GameState.tempM<GameState.tempA) {
                GameState.tempM++;
                GameState.hpTable[GameState.tempM]+=GameState.hpTable[GameState.tempM-1];
            }
        }
        // tempN ends up holding the chosen row index.
        GameState.tempN=GameState.tempM;
        // tempD maps tempO+tempP linearly, from screenHeight at 0 down to 0 at 58-screenWidth,
        // then clamps the result to the range 0 to screenHeight. screenWidth must not be 58.
        // Example: screenWidth 18, screenHeight 100 and a sum of 20 give 20*100/40 = 50.
        GameState.tempD = (58-(GameState.tempP+GameState.tempO)-GameState.screenWidth)*GameState.screenHeight/(58-GameState.screenWidth);
        if (GameState.screenHeight<GameState.tempD) GameState.tempD=GameState.screenHeight;
            else if (GameState.tempD<0) GameState.tempD=0;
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
                if (cloudImage==null) {
                    cloudImage = loadImage("/play/item_octopus1.png");
                    octopusImage2 = loadImage("/play/item_octopus2.png");
                    bgImage2 = loadImage("/play/item_octopus3.png");
                    octopusImage4 = loadImage("/play/item_octopus4.png");
                    buttonImage2 = loadImage("/play/item_octopus_sunglass.png");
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
                // The stone image number comes from GameState.hitCount at load time. The image
                // stays the same until order 10 is released.
                if (chestImage==null)
                    chestImage = loadImage("/play/stone"+(GameState.hitCount+1)+"_25.png");
                break;

            case 11:
                if (coinSprite==null)
                    coinSprite = loadImage("/play/item_whale_water1.png");
                if (sparkImage==null)
                    sparkImage = loadImage("/play/item_whale_water2.png");
                if (capImage==null)
                    capImage = loadImage("/play/item_whale.png");
                // Only one whale object image is loaded, chosen by whether GameState.pageCount is
                // 0.
                if (GameState.pageCount==0) { if (platformImage==null) platformImage = loadImage("/play/item_whale_object1.png"); }
                else if (ladderImage==null) ladderImage = loadImage("/play/item_whale_object2.png");
                break;
            case 12:
                if (cloudSprite==null)
                    cloudSprite = loadImage("/play/item_number.png");
                break;

            case 13:
                // Orders 13-15 each load one speed image, but releasing any of those orders drops
                // all three.
                if (smokeSprite==null) smokeSprite = loadImage("/play/item_speedmax.png");
                break;
            case 14:
                if (faceImage==null) faceImage = loadImage("/play/item_speedmin.png");
                break;
            case 15:
                if (bootImage==null) bootImage = loadImage("/play/item_speedrand.png");
                break;

            case 16:
                if (axeImage==null)
                        axeImage = loadImage("/play/item_jamsu.png");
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
                if (orbImage==null)
                        orbImage = loadImage("/play/item_otherself.png");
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
        // Order 0 releases nothing and leaves animStep untouched.
        if (order == 0) return;

        switch (order) {
            case 5:
                enemySprite=null; break;
            case 6:
                unloadBoosterImages(); break;
            case 7:
            case 8:
                cloudImage=null;
                octopusImage2=null;
                bgImage2=null;
                octopusImage4=null;
                buttonImage2=null;
                break;
            case 9:
                eraseImage=null; break;
            case 10:
                cameraImage=null;
                flashImage=null;
                chestImage=null; break;
            case 11:
                capImage=null; platformImage=null;  
                ladderImage=null;
                coinSprite=null; sparkImage=null;
                break;
            case 12:
                cloudSprite=null;break;
            case 13:
            case 14:
            case 15:
                smokeSprite=null; faceImage=null; bootImage=null; break;
            case 16:
                axeImage=null; jamsuObjectImages=null; break;
            case 17:
                bigTargetImage=null; break;
            case 18:
                orbImage=null; arrowLeftImage=null; arrowRightImage=null; break;
        }

        // Every nonzero order, known or not, resets GameState.animStep to 0 before garbage
        // collection.
        GameState.animStep = 0;

        collectGarbage();
    }


}
