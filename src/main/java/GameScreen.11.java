/*
 * Manages the images a Canvas game screen needs, plus a few drawing and text helpers. Most image
 * groups come as a load/unload pair. The load method fills a field only while it is null, so
 * repeated calls reuse what is already in memory. The unload method sets the field back to null,
 * often followed by a System.gc() request. Packed resources are read whole into a byte array and
 * cut into images by offset and length: GameState.hitCount picks which stone-face file is read,
 * and faceLevel picks which images are cut from it. Text is looked up through engine and drawn
 * through font.
 */
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps every loaded image in a field so the load methods can tell what is already present by a
 * null check.
 */
public final class GameScreen extends Canvas implements Runnable {
    private Image titleImage;
    /**
     * Three stone-face images, filled by loadStoneFaces when faceLevel is 1.
     */
    private Image[] bubbleImages;
    /**
     * Twenty-two stone-face frames, filled by loadStoneFaces when faceLevel is 2.
     */
    private ImageSlots effectAnim;
    private Image barBackImage;
    private Image bubbleImage;
    private Image bombImage;
    private Image gaugeImage;
    private Image frameImage;
    private Image shadowImage;
    private ImageSlots enemySprite;
    private Image aimImage;
    private Image arrowImage2;
    private Image boosterGaugeImage;
    private Image boosterFireImage;
    /**
     * Two star frames, loaded from item_booster_star1 and item_booster_star2.
     */
    private ImageSlots boosterStars;
    private Image boosterBackwater;
    private Image cloudImage;
    private Image octopusImage2;
    private Image octopusImage4;
    private Image faceImage;
    private Image backgroundImage;
    private Image stoneImage;
    /**
     * Two cloud images whose priority entries are set to 1 and 20 when the slots are first
     * created.
     */
    private ImageSlots cloudSprites;
    /**
     * Wing images stone_wing1 and stone_wing2; sweatSpriteB holds stone_wing3 and stone_wing4.
     */
    private ImageSlots sweatSprite;
    private ImageSlots sweatSpriteB;
    /**
     * Ten images from num_km_0 to num_km_9, so the array index equals the digit shown.
     */
    private Image[] counterImages;
    private Image kmTextImage;
    private Image hookImage;
    /**
     * Ten images cut from num_calc.dat; labelImages holds the four slices that follow them in the
     * same file.
     */
    private Image[] mediumDigitImages;
    private Image[] labelImages;
    /**
     * Four images, popup_icon1 to popup_icon4.
     */
    private Image[] popupIcons;
    boolean paused;
    boolean active;
    /**
     * Selects what loadStoneFaces cuts from the chosen file: 0 nothing, 1 the three bubbleImages,
     * 2 the 22 effectAnim frames.
     */
    int faceLevel;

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
            loadResourceSet((byte) resourceId);
            collectGarbage();
        }
    }

    private void loadBoosterImages() {
        // Only aimImage is tested, so while it is non-null the other three booster images are left
        // as they are.
        if (aimImage == null) {
            aimImage = loadImage("/play/item_booster.png");
            arrowImage2 = loadImage("/play/item_booster_fly.png");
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
        arrowImage2 = null;
        boosterGaugeImage = null;
        boosterFireImage = null;
        boosterStars = null;
        boosterBackwater = null;
    }

    /**
     * loadPopupIcons already requests a collection when it actually loads, so this path can
     * request it twice.
     */
    private void preparePopupIcons() {
        loadPopupIcons();
        collectGarbage();
    }

    /**
     * unloadPopupIcons already calls collectGarbage, so each release requests collection twice.
     */
    private void releasePopupIcons() {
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
     * Returns 5 when hitCount is 1 or 2 and 0 for every other value. For example, hitCount 2 gives
     * 5 and hitCount 3 gives 0.
     */
    private static int getLevelOffset() {
        switch (GameState.hitCount) {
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
     * counterImages is cached behind its null check, while kmTextImage and hookImage are loaded
     * again on every call.
     */
    private void loadKmImages() {
        if (counterImages == null) {
            counterImages = new Image[10];

            for (int i = 0; i < 10; i++) {
                counterImages[i] = loadImage("/play/num_km_" + i + ".png");
            }
        }

        kmTextImage = loadImage("/result/text_6.png");
        hookImage = loadImage("/play/text_km_point.png");
    }

    private void loadCloudImages() {
        if (cloudSprites == null) {
            cloudSprites = new ImageSlots(2);

            for (int i = 0; i < cloudSprites.slotCount; i++) {
                cloudSprites.images[i] = loadImage(
                    "/play/item_cloud" + (i + 1) + ".png"
                );
            }

            cloudSprites.priority[0] = 1;
            cloudSprites.priority[1] = 20;
        }

        // A collection is requested on every call, even when the clouds were already loaded.
        collectGarbage();
    }

    private void unloadCloudImages() {
        cloudSprites = null;
        collectGarbage();
    }

    private void loadWingImages() {
        // sweatSpriteB has no check of its own; both wing sets are created together only when
        // sweatSprite is null.
        if (sweatSprite == null) {
            sweatSprite = new ImageSlots(2);
            sweatSpriteB = new ImageSlots(2);

            for (int i = 0; i < sweatSprite.slotCount; i++) {
                // With i = 0 the loop loads stone_wing1 and stone_wing3, and with i = 1 it loads
                // stone_wing2 and stone_wing4. Every priority entry is set to 1.
                sweatSprite.images[i] = loadImage(
                    "/play/stone_wing" + (i + 1) + ".png"
                );
                sweatSpriteB.images[i] = loadImage(
                    "/play/stone_wing" + (i + 3) + ".png"
                );
                sweatSprite.priority[i] = 1;
                sweatSpriteB.priority[i] = 1;
            }
        }
    }

    private void unloadWingImages() {
        sweatSprite = null;
        sweatSpriteB = null;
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
     * Stream field shared with loadDataFile, which sets it back to null after closing.
     */
    InputStream input = null;
    /**
     * Byte buffer shared with loadNumberImages, which sets it to null once all slices are cut.
     */
    byte[] buffer = null;
    Calendar calendar = Calendar.getInstance();
    StringTable engine;
    BitmapFont font;

    /**
     * Looks the index up in engine; how out-of-range indexes behave depends on StringTable.
     */
    private String getText(int index) {
        return engine.getString(index);
    }

    private void drawString(
        String text, int x, int y, int align
    ) {
        // Any exception from drawText is swallowed, so a failed draw simply shows nothing.
        try {
            font.drawText(text, x, y, align, 10, 16);
        } catch (Exception e) {
        }
    }

    /**
     * Same as drawString except for the final argument, 17 instead of 16.
     */
    private void drawShadowText(
        String text, int x, int y, int align
    ) {
        try {
            font.drawText(text, x, y, align, 10, 17);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whatever drawText returns when its final argument is 18. Unlike the two draw
     * helpers, exceptions from this call are not caught.
     */
    private int measureText(
        String text, int boxWidth, int direction, int fallback
    ) {
        return font.drawText(
            text, boxWidth, direction, fallback, 10, 18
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
            // The array is sized from available(), and a single read call fills it.
            data = new byte[input.available()];
            input.read(data);
            input.close();
            input = null;
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Reads one of four packed stone-face files, chosen by GameState.hitCount, then cuts the
     * images that faceLevel asks for. All four cases share the same structure and differ only in
     * file name and slice offsets.
     */
    private void loadStoneFaces() {
        byte[] data = null;

        // hitCount 0 to 3 selects stone_face1 to stone_face4; any other value leaves every field
        // unchanged.
        switch (GameState.hitCount) {
            case 0:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face1.dat"
                    );
                    // The file is read in full even when faceLevel is 0 and no image is cut.
                    data = new byte[stream.available()];
                    stream.read(data);
                    stream.close();

                    if (faceLevel == 0) {
                        // nothing to load at this level
                    } else if (faceLevel == 1) {
                        // The three bubble images are the same slices as effectAnim frames 2, 0
                        // and 4, so both levels show matching pictures.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 4149, 276);
                        bubbleImages[1] = Image.createImage(data, 0, 294);
                        bubbleImages[2] = Image.createImage(data, 4708, 274);
                    } else if (faceLevel == 2) {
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
                    stream.read(data);
                    stream.close();

                    if (faceLevel == 0) {
                        // nothing to load at this level
                    } else if (faceLevel == 1) {
                        // Again matches effectAnim frames 2, 0 and 4 of the same file.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3532, 249);
                        bubbleImages[1] = Image.createImage(data, 0, 259);
                        bubbleImages[2] = Image.createImage(data, 4030, 257);
                    } else if (faceLevel == 2) {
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
                    stream.read(data);
                    stream.close();

                    if (faceLevel == 0) {
                        // nothing to load at this level
                    } else if (faceLevel == 1) {
                        // Slices 3596, 0 and 4085 are again frames 2, 0 and 4.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3596, 251);
                        bubbleImages[1] = Image.createImage(data, 0, 255);
                        bubbleImages[2] = Image.createImage(data, 4085, 254);
                    } else if (faceLevel == 2) {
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

            // Same layout using stone_face4, the last value hitCount can select here.
            case 3:
                try {
                    InputStream stream = getClass().getResourceAsStream(
                        "/image/dat/stone_face4.dat"
                    );
                    data = new byte[stream.available()];
                    stream.read(data);
                    stream.close();

                    if (faceLevel == 0) {
                        // nothing to load at this level
                    } else if (faceLevel == 1) {
                        // Slices 3132, 0 and 3567 are again frames 2, 0 and 4.
                        bubbleImages = new Image[3];
                        bubbleImages[0] = Image.createImage(data, 3132, 211);
                        bubbleImages[1] = Image.createImage(data, 0, 222);
                        bubbleImages[2] = Image.createImage(data, 3567, 216);
                    } else if (faceLevel == 2) {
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
}
