/*
 * Loads a game screen's images in stages and handles a few scene and counter changes around that
 * loading. advanceSceneStep is called repeatedly. Each call loads one slice of images for the mode
 * held in faceLevel and advances loadStep from 0 to lastStep. At lastStep it requests the next
 * screen through setPendingScreen and wraps loadStep back to 0. Loaded images live in the many
 * Image and ImageSlots fields, and releaseSceneImages and clearTitleImages drop groups of them
 * again, while shared counters and flags sit in static GameState fields that tickFrame,
 * paintTitle, resetCounters and resetGameState read and rewrite.
 */
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable, so the thread held in gameThread runs this object's run
 * method once that thread is started.
 */
public final class GameScreen extends Canvas implements Runnable {

    SoundPlayer soundPlayer;
    BitmapFont font;
    InputStream input = null;
    /**
     * Built with this canvas as its Runnable target; constructing a Thread does not start it.
     */
    Thread gameThread = new Thread(this);
    Calendar calendar = Calendar.getInstance();
    /**
     * Filled at stage 6 of both the faceLevel 0/3 path and the faceLevel 1 path, and each of those
     * stages replaces the previous ImageSlots object.
     */
    private ImageSlots handSlots1;
    private ImageSlots handSlots2;
    private Image titleBack;
    private Image bgImage;
    private Image copyrightImage;
    private Image titleImage;
    private Image menuBackImage;
    private Image beachImage;
    /**
     * Holds seven slices of menu.dat at indices 0 to 6 and one separate PNG at index 7.
     */
    private Image[] cloudImages;
    private Image groundImage;
    private Image[] iconImages;
    private Image bonusImage;
    /**
     * Contents depend on which path loaded it last: the faceLevel 0/3 path stores two menu.dat
     * slices plus one PNG, and the faceLevel 1 path stores three PNG files.
     */
    private Image[] digitImages;
    private Image[] hillImages;
    private Image[] barImages;
    private Image[] arrowImages;
    /**
     * Fourteen images, each read from its own /play/item_*.png file at stage 5 of the faceLevel
     * 0/3 path.
     */
    private Image[] hurtFrames;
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
    private Image[] splashCircles;
    private Image gaugeBackImage;
    private Image gaugeImage;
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
    private ImageSlots itemSlots;
    private Image effectImage;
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
    private Image[] stageAlarmIcons;
    private Image stageAlarmBack;
    private Image[] popupIcons;
    private Image[] storyFilmIcons;
    private ImageSlots stoneFaceSlots;
    private Image[] resultBacks;
    private Image[] bubbleImages;
    private Image newRecordImage;
    private Image gameOverImage;
    private Image[] resultTexts;
    private Image[] pointTexts;
    private Image[] storyTexts;
    private Image[] calcTexts;
    private ImageSlots fishSlots;
    private Image stone1Image;
    private Image stone2Image;
    private Image prologueImage2;
    private Image stoneSelectBack;
    private Image stoneNameBox;
    private Image prologueImage1;
    private Image[] prologueFrames;
    private Image[] talkBoxes;
    private Image percentText;
    private Image mPercentText;
    private Image nyangText;
    private Image missionText;
    boolean paused;
    /**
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
     */
    int faceLevel;
    /**
     * Scratch bytes from loadDataFile; images are cut from it by offset and length. On the
     * faceLevel 0/3 path it must stay alive from stage 2 through stage 4, because stages 3 and 4
     * read the same data.
     */
    byte[] buffer = null;
    public static boolean debugMode;
    public static int canvasHeight;
    int frameCounter;
    int frameTick;
    boolean alreadyLoaded;
    boolean exitRequested;

    // Loads one step of resources for the current loading mode per call
    private void advanceSceneStep()
    {
        // Stage 0 runs before the mode switch for every faceLevel; no case has a stage 0 branch,
        // so this call only does this setup and then increments loadStep.
        if (loadStep == 0)
        {
            // Copies GameState.version into GameState.unusedT before the sound is stopped and
            // updateScreenState2 runs.
            GameState.unusedT = GameState.version;
            stopSound();
            updateScreenState2();
        }
        // Values outside 0 to 3 fall to default and only advance loadStep, so such a load still
        // wraps after lastStep calls but never requests a screen.
        switch (faceLevel)
        {
        case 0:
        case 3:
            if (loadStep == 1)
            {
                // Releases sound player slot 0 before the first menu images are loaded.
                soundPlayer.releasePlayer(0);
                menuBackImage = loadImage("/menu/menu_back.png");
                beachImage = loadImage("/menu/beach.png");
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
                hurtFrames = new Image[14];
                hurtFrames[0] = loadImage("/play/item_jump_up.png");
                hurtFrames[1] = loadImage("/play/item_jump_down.png");
                hurtFrames[2] = loadImage("/play/item_speedmax.png");
                hurtFrames[3] = loadImage("/play/item_speedmin.png");
                hurtFrames[4] = loadImage("/play/item_speedrand.png");
                hurtFrames[5] = loadImage("/play/item_super.png");
                hurtFrames[6] = loadImage("/play/item_octopus1.png");
                hurtFrames[7] = loadImage("/play/item_octopus2.png");
                hurtFrames[8] = loadImage("/play/item_camera.png");
                hurtFrames[9] = loadImage("/play/item_erase.png");
                hurtFrames[10] = loadImage("/play/item_number.png");
                hurtFrames[11] = loadImage("/play/item_jamsu.png");
                hurtFrames[12] = loadImage("/play/item_bigtarget.png");
                hurtFrames[13] = loadImage("/play/item_otherself.png");
            } else
            if (loadStep == 6)
            {
                stoneEyeImage = loadImage("/stoneselect/stone_eye.png");
                hiddenStoneBack = loadImage("/stoneselect/hiddenstone_back.png");
                // Two slots each, filled from hand1_1/hand1_2 and hand2_1/hand2_2; the loop bounds
                // come from images.length.
                handSlots1 = new ImageSlots(2);
                for (int i = 0; i < handSlots1.images.length; i++)
                {
                    handSlots1.images[i] = loadImage((new StringBuffer()).append("/readygo/hand1_").append(i + 1).append(".png").toString());
                }
                // Both handSlots1 priorities are set to 2; handSlots2's priorities are not set
                // here.
                handSlots1.priority[0] = 2;
                handSlots1.priority[1] = 2;
                handSlots2 = new ImageSlots(2);
                for (int i = 0; i < handSlots2.images.length; i++)
                {
                    handSlots2.images[i] = loadImage((new StringBuffer()).append("/readygo/hand2_").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 7)
            {
                // Stage 8 reads these same two files again into stoneIcons[0] and stoneIcons[1].
                stone1Image = loadImage("/play/stone1_25.png");
                stone2Image = loadImage("/play/stone2_25.png");
                stoneSelectBack = loadImage("/stoneselect/stone_back.png");
                stoneNameBox = loadImage("/stoneselect/stone_namebox.png");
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
                stoneIcons = new Image[4];
                for (int i = 0; i < stoneIcons.length; i++)
                {
                    // Reads stone1_25.png through stone4_25.png.
                    stoneIcons[i] = loadImage((new StringBuffer()).append("/play/stone").append(i + 1).append("_25.png").toString());
                }
                stoneListBack = loadImage("/stoneselect/stone_back.png");
            } else
            if (loadStep == lastStep)
            {
                // Only faceLevel 0 and 3 reach this case, so exactly one branch applies: 0
                // requests screen 4 and 3 requests screen 8.
                if (faceLevel == 0)
                {
                    setPendingScreen((byte)4);
                } else
                if (faceLevel == 3)
                {
                    setPendingScreen((byte)8);
                }
            }
            break;

        case 1:
            if (loadStep == 1)
            {
                // The talk boxes loaded here are kept, and stage 4 of the faceLevel 2 path reuses
                // them while they are non-null.
                gaugeBackImage = loadImage("/play/gauge_back.png");
                talkBoxes = new Image[7];
                for (int i = 0; i < talkBoxes.length; i++)
                {
                    talkBoxes[i] = loadImage((new StringBuffer()).append("/play/talkbox").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 2)
            {
                loadKmImages();
            } else
            if (loadStep == 3)
            {
                readyBackImages = new Image[2];
                for (int i = 0; i < readyBackImages.length; i++)
                {
                    readyBackImages[i] = loadImage((new StringBuffer()).append("/readygo/back").append(i + 1).append(".png").toString());
                }
                // Replaces any digitImages array left by the faceLevel 0/3 path with three plain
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
                // off, and priority 8 on slot 4.
                charGraphics.phase = 0;
                charGraphics.moving = 0;
                charGraphics.animate = true;
                charGraphics.faceRight = false;
                charGraphics.priority[4] = 8;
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
                readyText = loadImage("/readygo/text_ready.png");
                goText = loadImage("/readygo/text_go.png");
            } else
            if (loadStep == 6)
            {
                // The same hand images as stage 6 of the faceLevel 0/3 path; these new ImageSlots
                // objects replace any left from that path.
                handSlots1 = new ImageSlots(2);
                for (int i = 0; i < handSlots1.images.length; i++)
                {
                    handSlots1.images[i] = loadImage((new StringBuffer()).append("/readygo/hand1_").append(i + 1).append(".png").toString());
                }
                handSlots1.priority[0] = 2;
                handSlots1.priority[1] = 2;
                handSlots2 = new ImageSlots(2);
                for (int i = 0; i < handSlots2.images.length; i++)
                {
                    handSlots2.images[i] = loadImage((new StringBuffer()).append("/readygo/hand2_").append(i + 1).append(".png").toString());
                }
            } else
            if (loadStep == 7)
            {
                zoomBackImage = loadImage("/readygo/zoom_back.png");
                loadStoneFaces();
            } else
            if (loadStep == 8)
            {
                readyTargetImage = loadImage("/play/stone_target.png");
                readyTextBox = loadImage("/play/stone_textbox.png");
                characterBackImage = loadImage("/readygo/character_back.png");
                highScoreText = loadImage("/readygo/text_highscore.png");
            } else
            if (loadStep == lastStep)
            {
                // The faceLevel 1 path requests screen 2 once all its stages have loaded.
                setPendingScreen((byte)2);
            }
            break;

        case 2:
            // Every loading stage on this path ends with collectGarbage.
            if (loadStep == 1)
            {
                stoneTextBox = loadImage("/play/stone_textbox.png");
                stoneTargetImage = loadImage("/play/stone_target.png");
                gaugeBackImage = loadImage("/play/gauge_back.png");
                comboText = loadImage("/play/text_combo.png");
                flogImage = loadImage("/play/flog.png");
                stageAlarmStone = loadImage("/play/stagealarm_stone.png");
                stageAlarmMaxStone = loadImage("/play/stagealarm_maxstone.png");
                stageAlarmBack = loadImage("/play/stagealarm_back.png");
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
                pauseText = loadImage("/play/text_pause.png");
                resumeText = loadImage("/play/text_resume.png");
                selectText = loadImage("/play/text_select.png");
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
                // Loads the talk boxes only if the faceLevel 1 path has not already left them in
                // the field.
                if (talkBoxes == null)
                {
                    talkBoxes = new Image[7];
                    for (int i = 0; i < talkBoxes.length; i++)
                    {
                        talkBoxes[i] = loadImage((new StringBuffer()).append("/play/talkbox").append(i + 1).append(".png").toString());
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
                jumpDownImage = loadImage("/play/item_jump_down.png");
                jumpUpImage = loadImage("/play/item_jump_up.png");
                superItemImage = loadImage("/play/item_super.png");
                itemBoxImage = loadImage("/play/item_box.png");
                loadStoneFaces();
                collectGarbage();
            } else
            if (loadStep == 6)
            {
                // Chooses which pair of result stone faces to load. A hitCount of 0 or 3 keeps
                // offset 0, 1 or 2 gives offset 2, and any other value keeps the initial 0. For
                // example, hitCount 1 loads stone_face3.png and stone_face4.png.
                int faceOffset = 0;
                switch (GameState.hitCount)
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
                storyTexts = new Image[6];
                for (int i = 0; i < storyTexts.length; i++)
                {
                    storyTexts[i] = loadImage((new StringBuffer()).append("/result/story_text_").append(i + 1).append(".png").toString());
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
                // Called here as well as at stage 2 of the faceLevel 1 path, so this path calls it
                // even when that path has not run.
                loadKmImages();
                loadNumberImages();
                // Only difficulty 0 or 3 gets story film icons; every other difficulty sets the
                // field to null.
                switch (GameState.difficulty)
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
                // Difficulty 0 to 2 loads coin, percent, result and mission images, 3 loads only
                // the two calc texts, and any other value loads neither. The big-target slots
                // below load for every difficulty.
                switch (GameState.difficulty)
                {
                case 0:
                case 1:
                case 2:
                    coinImage = loadImage("/play/item_coin.png");
                    coinSlots = new ImageSlots(4);
                    for (int i = 0; i < coinSlots.images.length; i++)
                    {
                        coinSlots.images[i] = loadImage((new StringBuffer()).append("/play/item_coin_ani").append(i + 1).append(".png").toString());
                    }
                    percentText = loadImage("/play/text_percent.png");
                    mPercentText = loadImage("/play/text_mpercent.png");
                    nyangText = loadImage("/play/text_nyang.png");
                    resultTexts = new Image[6];
                    for (int i = 0; i < resultTexts.length; i++)
                    {
                        resultTexts[i] = loadImage((new StringBuffer()).append("/result/text_").append(i + 1).append(".png").toString());
                    }
                    missionText = loadImage("/play/text_mission.png");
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
                bigTargetSlots.priority[0] = 5;
                bigTargetSlots.priority[1] = 2;
                collectGarbage();
            } else
            if (loadStep == lastStep)
            {
                // The faceLevel 2 path requests screen 3 after its last loading stage.
                setPendingScreen((byte)3);
            }
            break;

        default:
            break;
        }
        // Below lastStep the stage just advances. At lastStep it wraps to 0, so the next call
        // starts a fresh load at stage 0 for whatever faceLevel holds then.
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
     * Zeroes slotB, slotD and slotE, calls setFrameLimit(0, 5) and playSound(0, true). Zeroing
     * slotB restarts the 0 to 10 cycle that tickFrame drives.
     */
    private void resetCounters()
    {
        GameState.slotB = 0;
        setFrameLimit(0, 5);
        playSound((byte)0, true);
        GameState.slotD = 0;
        GameState.slotE = 0;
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
            drawImage(g, bgImage, halfScreenWidth() - imageWidth(bgImage) / 2, (screenHeight() - imageHeight(bgImage)) - 12);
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
            setFrameLimit(0, 5);
        }
    }

    /**
     * Acts only when the version differs: it forces faceLevel to 0, so the next load uses that
     * resource set, and requests screen 9. An equal version leaves everything unchanged.
     */
    private void switchScene(int newVersion)
    {
        if (newVersion != GameState.version)
        {
            faceLevel = 0;
            setPendingScreen((byte)9);
        }
    }

    /**
     * Clears several GameState counters, starts sound 1, then picks the scene from three flags
     * before rebuilding the tile and sprite arrays.
     */
    private void resetGameState()
    {
        GameState.slotC = 0;
        GameState.slotE = 0;
        GameState.dirX = 0;
        GameState.slotC = 0;
        GameState.dialogIndex = 0;
        GameState.slotH = 0;
        playSound((byte)1, true);
        // Flags are checked in the order isFacingLeft, isFacingRight, isBlocked. Only the first
        // one set is consumed and cleared, and the others stay for a later call. With none set,
        // the scene is 0.
        if (GameState.isFacingLeft)
        {
            GameState.isFacingLeft = false;
            GameState.dpCounter = 1;
            setScene((byte)10);
            GameState.doCounter = 5;
            GameState.slotH = 5;
        } else
        if (GameState.isFacingRight)
        {
            GameState.isFacingRight = false;
            setScene((byte)9);
            // On scene 9, slotE takes the current animFrame and slotD becomes 3.
            GameState.slotE = GameState.animFrame;
            GameState.slotD = 3;
        } else
        if (GameState.isBlocked)
        {
            GameState.isBlocked = false;
            setScene((byte)1);
            // On scene 1, slotC takes the current difficulty.
            GameState.slotC = GameState.difficulty;
        } else
        {
            setScene((byte)0);
        }
        // New byte arrays start zero-filled; only when armorLevel is 1 are they filled with 0 to 6
        // and 0 to 3, otherwise every entry stays 0.
        GameState.tileData = new byte[7];
        if (GameState.armorLevel == 1)
        {
            GameState.tileData[0] = 0;
            GameState.tileData[1] = 1;
            GameState.tileData[2] = 2;
            GameState.tileData[3] = 3;
            GameState.tileData[4] = 4;
            GameState.tileData[5] = 5;
            GameState.tileData[6] = 6;
        }
        GameState.spriteData = new byte[4];
        if (GameState.armorLevel == 1)
        {
            GameState.spriteData[0] = 0;
            GameState.spriteData[1] = 1;
            GameState.spriteData[2] = 2;
            GameState.spriteData[3] = 3;
        }
    }

    /**
     * Drops the images loaded by stages 1 to 5 of the faceLevel 0/3 path, plus the GameState tile
     * and sprite arrays that resetGameState builds; images from stages 6 to 8 stay referenced.
     */
    private void releaseSceneImages()
    {
        menuBackImage = null;
        beachImage = null;
        titleImage = null;
        groundImage = null;
        cloudImages = null;
        iconImages = null;
        bonusImage = null;
        digitImages = null;
        hillImages = null;
        barImages = null;
        arrowImages = null;
        hurtFrames = null;
        popupIcons = null;
        GameState.tileData = null;
        GameState.spriteData = null;
    }

}
