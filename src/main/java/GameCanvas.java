/*
 * Draws the game's menu, dialog and score screens on a MIDP Canvas, and exchanges score records
 * with a server. paintState is the single entry point: it draws the HUD, then picks one screen
 * painter by GameState.dirX, and every painter reads shared static GameState fields plus this
 * canvas's images and font. submitScore and loadRecords do network round trips through
 * RecordManager and store their outcome in GameState.dqCounter. paintHelpDialog later reads that
 * code to choose which message to show. loadRecords also fills the static two-row tables that
 * paintRecordList pages through, using canvasWidth as the tab index and canvasHeight as the page
 * index.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
implements Runnable {
    /**
     * Used only for application properties (version, server address) and for writeRecords after a
     * score is accepted.
     */
    private SS2 midlet;
    /**
     * Static so that drawing code outside this canvas can reach the Graphics of the current paint;
     * paintGameScreen sets it at the start of each game-screen paint.
     */
    public static Graphics activeGraphics;
    StringTable engine;
    BitmapFont font;
    /**
     * Holds the server connection used by submitScore and loadRecords; every failure path calls
     * closeConnection on it before setting an error code.
     */
    RecordManager inputHandler;
    /**
     * Created with this canvas as its Runnable; nothing here starts it.
     */
    Thread gameThread = new Thread(this);
    /**
     * Seeded from the clock, so each launch gets a different sequence.
     */
    Random random = new Random(System.currentTimeMillis());
    Calendar calendar = Calendar.getInstance();
    private Image titleImage;
    private Image[] cloudImages;
    private Image arrowImage;
    private Image[] iconImages;
    private Image bonusImage;
    private Image[] hillImages;
    private Image[] barImages;
    /**
     * Indices 0 and 1 are the paired markers on the record-list tab header and on paged screens;
     * indices 2 and 3 are the record list's previous-page and next-page markers.
     */
    private Image[] arrowImages;
    /**
     * Read by the help pages three at a time at indices 0 to 13; null entries are skipped rather
     * than drawn.
     */
    private Image[] hurtFrames;
    private Image arrowImage4;
    private Image barFillImage;
    private Image[] bubbleImages;
    private Image buttonImage;
    private Image backgroundImage;
    private Image dialogImage;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    boolean paused;
    boolean dirty;
    /**
     * Drives blinking: animFrame / 3 % 3 < 2 shows a marker for 6 ticks out of every 9, and
     * animFrame % 4 < 2 shows the cursor box for 2 ticks out of every 4.
     */
    int animFrame;
    int loadStep = 0;
    int lastStep = 9;
    int faceLevel;
    byte[] buffer = null;
    int resultCode;
    /**
     * Row 0 holds the first list loadRecords fetches and row 1 the second; a 0 score marks the end
     * of a row's entries.
     */
    private static int[][] intTable = new int[2][10];
    /**
     * Player names, parallel to intTable by row and index.
     */
    private static String[][] recordNames = new String[2][10];
    /**
     * Values shown under each name; a negative value is displayed as "0".
     */
    private static long[][] longTable = new long[2][10];
    /**
     * Id returned by the server in loadRecords; the record list prints it and shows the matching
     * score entry in red.
     */
    int stage;
    /**
     * Used as the record-list tab (0 or 1), i.e. the row of the static tables being shown.
     */
    public static int canvasWidth;
    public static boolean debugMode;
    /**
     * Used as the record-list page: page n shows entries n*5 to n*5+4.
     */
    public static int canvasHeight;
    /**
     * Cursor column (0 to 11) of the result-screen grid.
     */
    int frameCounter;
    /**
     * Cursor row of the result-screen grid; the value 3 moves the cursor to the single box below
     * the grid.
     */
    int frameTick;
    boolean alreadyLoaded;
    boolean exitRequested;
    /**
     * Row of the cursor image in the game-screen dialog, 30 pixels per step.
     */
    byte cursorIndex;
    boolean canExit;

    /**
     * The HUD is always drawn first, so every screen paints over it.
     */
    private void paintState(Graphics graphics) {
        drawHud2(graphics);
        // While slotH is positive only the HUD appears, and the posX/posY reset below is skipped
        // too.
        if (GameState.slotH > 0) {
            return;
        }
        // dirX values with no case, such as 3, draw nothing beyond the HUD, but still reset the
        // offsets.
        switch (GameState.dirX) {
            case 0: {
                paintSettingsScreen(graphics);
                break;
            }
            case 1: {
                paintGameScreen(graphics);
                break;
            }
            case 2: {
                paintMainMenu(graphics);
                break;
            }
            case 10: {
                paintHelpDialog(graphics);
                break;
            }
            case 4: {
                paintAboutScreen(graphics);
                break;
            }
            case 5: {
                paintHelpPages(graphics);
                break;
            }
            case 6: {
                paintIntroScreen(graphics);
                break;
            }
            case 7: {
                paintResultScreen(graphics);
                break;
            }
            case 8: {
                paintStatsScreen(graphics);
                break;
            }
            case 9: {
                paintInfoScreen(graphics);
                break;
            }
        }
        // posX/posY are added to the cursor image position by several painters; clearing them
        // after the frame makes each offset last for a single paint.
        GameState.posX = 0;
        GameState.posY = 0;
    }

    /**
     * Draws a 160 by 160 panel centred on screen, then chooses its text from dpCounter and, under
     * dpCounter 1, from the dqCounter code left by submitScore or loadRecords.
     */
    private void paintHelpDialog(Graphics graphics) {
        drawPanel(graphics, GameCanvas.halfScreenWidth() - 80, GameCanvas.halfScreenHeight() - 80, 160, 160);
        font.setColor(0, 0, 0);
        l1 : switch (GameState.dpCounter) {
            case 1: {
                // doCounter is decremented once per paint and stops at 0, so it never goes
                // negative here.
                if (GameState.doCounter > 0) {
                    GameState.doCounter--;
                }
                // Codes 3, 4 and 5 also draw text 30 at the bottom-left soft-key position; codes 0
                // and 1 draw text 31 with no soft-key label.
                switch (GameState.dqCounter) {
                    case 1: {
                        drawShadowText(getText(31), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
                        break l1;
                    }
                    case 3: {
                        drawShadowText(getText(40), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 4: {
                        drawShadowText(getText(32), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 5: {
                        drawShadowText(getText(33), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
                        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 150);
                        break l1;
                    }
                    case 0: {
                        drawShadowText(getText(31), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
                        break l1;
                    }
                    case 2: {
                        // Code 2 is set when loadRecords succeeds; the table is drawn only when
                        // reserve is 1, and any other reserve value leaves the panel empty.
                        if (GameState.reserve == 0) break l1;
                        // This plain break leaves only the inner switch, and the break after it
                        // leaves the outer one, so the effect is the same as break l1.
                        if (GameState.reserve != 1) break;
                        paintRecordList(graphics);
                    }
                }
                break;
            }
            case 2: {
                // Entering state 2 clears the counter at once instead of counting it down.
                GameState.doCounter = 0;
                drawShadowText(getText(33), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
            }
        }
    }

    /**
     * Draws one five-entry page of the score tables selected by canvasWidth (tab) and canvasHeight
     * (page), with blinking tab and paging markers.
     */
    private void paintRecordList(Graphics graphics) {
        font.setColor(0, 0, 0);
        // Tab header: tab 0 reads "1/2" and tab 1 reads "2/2".
        drawShadowText((canvasWidth + 1) + "/2", GameCanvas.halfScreenWidth() + 43, GameCanvas.halfScreenHeight() - 72, 314);
        // Marker 0 appears on every tab except the first, and marker 1 on every tab except the
        // last. Both blink with the 6-on, 3-off cycle of animFrame / 3 % 3.
        if (canvasWidth != 0 && this.animFrame / 3 % 3 < 2) {
            drawImageAligned(graphics, arrowImages[0], GameCanvas.halfScreenWidth() + 35 - 12, GameCanvas.halfScreenHeight() - 71, 1);
        }
        if (canvasWidth != 1 && this.animFrame / 3 % 3 < 2) {
            drawImageAligned(graphics, arrowImages[1], GameCanvas.halfScreenWidth() + 73 - 12, GameCanvas.halfScreenHeight() - 71, 0);
        }
        // Tab 0 shows the stage id and lastTime under the header; tab 1 shows a single fixed text.
        if (canvasWidth == 0) {
            drawShadowText(getText(255) + stage, GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 55, 314);
            drawShadowText(getText(256) + GameState.lastTime, GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 45, 314);
        } else if (canvasWidth == 1) {
            drawShadowText(getText(257), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 50, 314);
        }
        // The clip is reset to the full screen before the separator lines are drawn.
        graphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawLine(GameCanvas.halfScreenWidth() - 64, GameCanvas.halfScreenHeight() - 29, GameCanvas.halfScreenWidth() + 63, GameCanvas.halfScreenHeight() - 29);
        graphics.setColor(128, 128, 128);
        // Four dashed grey separators, each made of 26 dashes 5 pixels apart. They sit at y
        // offsets -9, 9, 27 and 45 from centre, between the row texts that start at -25 and step
        // by 18.
        for (int i = 0; i < 4; ++i) {
            for (int dash = 0; dash < 26; ++dash) {
                graphics.drawLine(GameCanvas.halfScreenWidth() - 64 + dash * 5, GameCanvas.halfScreenHeight() - 9 + 18 * i, GameCanvas.halfScreenWidth() - 61 + dash * 5, GameCanvas.halfScreenHeight() - 9 + 18 * i);
            }
        }
        // set once no further page of entries follows
        debugMode = false;
        // Counts the entries actually printed on this page, for the "is there a next page" test
        // after the loop.
        int shownCount = 0;
        // For example, page 1 gives firstIndex 5 and shows entries 5 to 9.
        int firstIndex = canvasHeight * 5;
        int i = firstIndex;
        while (i < firstIndex + 5) {
            // A 0 score ends the list, so a short page stops early and marks itself as the last
            // page.
            if (intTable[canvasWidth][i] == 0) {
                debugMode = true;
                break;
            }
            ++shownCount;
            if (this.stage == intTable[canvasWidth][i]) {
                font.setColor(255, 0, 0);
            } else {
                font.setColor(0, 0, 0);
            }
            this.drawString("" + intTable[canvasWidth][i], GameCanvas.halfScreenWidth() - 60, GameCanvas.halfScreenHeight() - 25 + 18 * (i - firstIndex), 314);
            // The name and the value beneath it both go through measureText at half+59, which is
            // how the right soft-key labels are placed at the right-hand x elsewhere.
            this.measureText(recordNames[canvasWidth][i], GameCanvas.halfScreenWidth() + 59, GameCanvas.halfScreenHeight() - 25 + 18 * (i - firstIndex), 314);
            if (longTable[canvasWidth][i] < 0L) {
                this.measureText("0", GameCanvas.halfScreenWidth() + 59, GameCanvas.halfScreenHeight() - 17 + 18 * (i - firstIndex), 314);
            } else {
                this.measureText("" + longTable[canvasWidth][i], GameCanvas.halfScreenWidth() + 59, GameCanvas.halfScreenHeight() - 17 + 18 * (i - firstIndex), 314);
            }
            ++i;
        }
        // The i >= 10 test comes first, so intTable is never indexed at 10. For example, page 0
        // with five entries and a 0 at index 5 gives i == 5, shownCount == 5, and so no next page.
        if (i >= 10) {
            debugMode = true;
        } else if (!debugMode && shownCount == 5 && intTable[canvasWidth][i] == 0) {
            debugMode = true;
        }
        // Paging markers exist only on tab 0: the previous-page marker when canvasHeight > 0, and
        // the next-page marker only while debugMode says more entries follow.
        if (canvasWidth == 0 && this.animFrame / 3 % 3 < 2) {
            if (canvasHeight > 0) {
                this.drawImageAligned(graphics, arrowImages[2], GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 30, 5);
            }
            if (!debugMode) {
                this.drawImageAligned(graphics, arrowImages[3], GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 67, 2);
            }
        }
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
    }

    /**
     * Sends the player's key characters to the server and reports the outcome through
     * GameState.dqCounter. The codes are 4 when connect returns 2, 5 on any other failure, 0 when
     * the score is accepted, and 3 when the server answers with a nonzero byte.
     */
    private void submitScore() {
        // Preset to 1 so that every early return leaves a nonzero result.
        this.resultCode = 1;
        // Concatenating with "" turns a missing property into the string "null" rather than a null
        // reference.
        String version = "" + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version");
        int unused = 0;
        String serverUrl = ((MIDlet)this.midlet).getAppProperty("Server-URL");
        int status = this.inputHandler.connect(GameState.keyChars, 14, version, serverUrl, 11014);
        // connect status 1 is the only one that continues; status 2 gets its own message code, and
        // every other status is treated like a broken exchange.
        if (status == 2) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 4;
            return;
        }
        if (status != 1) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        this.inputHandler.sendName((byte) 1, GameState.keyChars);
        // Each request must yield a count of exactly 1 from readGameCount before its reply is
        // read.
        if (RecordManager.readGameCount() != 1) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        this.resultCode = RecordManager.readGameByte();
        // On acceptance, reserve is set to 1 so the dialog's code-2 branch can show the table
        // later, and the records are saved through the midlet.
        if (this.resultCode == 0) {
            GameState.reserve = 1;
            this.midlet.writeRecords();
            GameState.dqCounter = 0;
            return;
        }
        GameState.dqCounter = 3;
    }

    /**
     * Fetches two score lists into the static tables and reports through GameState.dqCounter: 2 on
     * success, 4 or 5 on failure. Each failure step closes the connection before returning, and
     * the order below must be kept because every request must return a count of 1 before its reply
     * is read.
     */
    private void loadRecords() {
        // A new connection is opened only when GameState.isReady is false; otherwise the existing
        // one is reused as is.
        if (!GameState.isReady) {
            String version = "" + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version");
            int unused = 0;
            String serverUrl = ((MIDlet)this.midlet).getAppProperty("Server-URL");
            int status = this.inputHandler.connect(GameState.keyChars, 14, version, serverUrl, 11014);
            if (status == 2) {
                this.inputHandler.closeConnection();
                GameState.dqCounter = 4;
                return;
            }
            if (status != 1) {
                this.inputHandler.closeConnection();
                GameState.dqCounter = 5;
                return;
            }
        }
        // Puts lastTime into the request before the first request is sent.
        this.inputHandler.writeLong(0, GameState.lastTime);
        this.inputHandler.sendRequest("NONE", 0, 0);
        if (RecordManager.readGameCount() != 1) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        // First list request; its parameters differ from the second one at 304 only in the first
        // argument (0 here, -1 there) and the last (10 here, 5 there).
        this.inputHandler.writeSlot(0).writeItem(0, 0).sendTrade(0, 1, 1, 10);
        if (RecordManager.readGameCount() != 1) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        // Row 0 is cleared first so entries beyond the new count read as 0, which the record list
        // treats as the end of the list.
        for (int i = 0; i < 10; ++i) {
            intTable[0][i] = 0;
        }
        int count;
        // The server total is capped at 10, the table width; for example, a total of 14 fills
        // indices 0 to 9 only.
        if ((count = RecordManager.readGameTotal()) > 10) {
            count = 10;
        }
        for (int i = 0; i < count; ++i) {
            intTable[0][i] = RecordManager.readGameScore(i);
            recordNames[0][i] = RecordManager.readGameName(i);
            longTable[0][i] = RecordManager.readGameLong(i, 0);
        }
        // A stage id of 0 is treated as a failed exchange, and the second list is then not
        // requested.
        this.stage = RecordManager.readGameId();
        if (this.stage == 0) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        this.inputHandler.writeSlot(0).writeItem(0, 0).sendTrade(-1, 1, 1, 5);
        if (RecordManager.readGameCount() != 1) {
            this.inputHandler.closeConnection();
            GameState.dqCounter = 5;
            return;
        }
        // Row 1 is cleared and then filled the same way from the second reply.
        for (int i = 0; i < 10; ++i) {
            intTable[1][i] = 0;
        }
        for (int i = 0; i < RecordManager.readGameTotal(); ++i) {
            intTable[1][i] = RecordManager.readGameScore(i);
            recordNames[1][i] = RecordManager.readGameName(i);
            longTable[1][i] = RecordManager.readGameLong(i, 0);
        }
        this.inputHandler.closeConnection();
        // Code 2 tells paintHelpDialog to show the record list when reserve is 1.
        GameState.dqCounter = 2;
    }

    /**
     * Draws a 160 by 160 panel with GameState.emptyText centred under a rule, a 12 by 3 grid of
     * single texts, one extra entry below the grid, and a blinking red cursor box.
     */
    private void paintResultScreen(Graphics graphics) {
        drawPanel(graphics, GameCanvas.halfScreenWidth() - 80, GameCanvas.halfScreenHeight() - 80, 160, 160);
        font.setColor(0, 0, 0);
        drawShadowText(getText(253), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 45, 150);
        font.setColor(0, 0, 0);
        drawShadowText(getText(254), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 150);
        // Centres the text by starting it half its measured width left of the screen centre.
        drawString(GameState.emptyText, GameCanvas.halfScreenWidth() - font.measureWidth(GameState.emptyText) / 2, GameCanvas.halfScreenHeight() + 3, 150);
        drawLineColor(graphics, GameCanvas.halfScreenWidth() - 50, GameCanvas.halfScreenHeight() + 15, GameCanvas.halfScreenWidth() + 50, GameCanvas.halfScreenHeight() + 15, 0);
        // Cell text index is 287 + row*12 + column. For example, row 2 column 11 gives 287 + 35 =
        // 322, so the grid uses texts 287 to 322 and 323 follows below.
        for (int i = 0; i < 12; ++i) {
            for (int row = 0; row < 3; ++row) {
                drawShadowText(getText(287 + (row * 12 + i)), GameCanvas.halfScreenWidth() - 50 + i * 9, GameCanvas.halfScreenHeight() + 29 + row * 11, 120);
            }
        }
        drawShadowText(getText(323), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 59 + 6, 120);
        if (this.animFrame % 4 < 2) {
            // frameTick 3 boxes the entry below the grid. Otherwise the box sits at x = half-55 +
            // 9*frameCounter and y = half+26 + 11*frameTick, 2 pixels left of and 3 above the cell
            // text.
            if (this.frameTick == 3) {
                drawBox(graphics, GameCanvas.halfScreenWidth() - 23, GameCanvas.halfScreenHeight() + 57 + 6, 46, 13, 0xff0000);
            } else {
                drawBox(graphics, GameCanvas.halfScreenWidth() - 55 + this.frameCounter * 9, GameCanvas.halfScreenHeight() + 26 + this.frameTick * 11, 11, 13, 0xff0000);
            }
        }
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(59), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
    }

    /**
     * Draws a 126 by 100 panel centred on screen, with one message and both soft-key labels.
     */
    private void paintInfoScreen(Graphics graphics) {
        int unused = 0;
        int panelY = GameCanvas.halfScreenHeight() - 50;
        drawPanel(graphics, GameCanvas.halfScreenWidth() - 126 / 2, panelY, 126, 100);
        font.setColor(0, 0, 0);
        drawShadowText(getText(34), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 20, 120);
        drawString(getText(244), 4, GameCanvas.screenHeight() - 10, 100);
        measureText(getText(243), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 100);
    }

    /**
     * Lists exp, attack, charm and lastTime under their captions, one below another.
     */
    private void paintStatsScreen(Graphics graphics) {
        drawImageAligned(graphics, arrowImage, GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 73, 2);
        drawImageAligned(graphics, cloudImages[7], GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 68, 2);
        font.setColor(0, 0, 0);
        drawShadowText(getText(259), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 53, 314);
        drawShadowText(GameState.exp + "", GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 40, 314);
        drawShadowText(getText(260), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 25, 314);
        drawShadowText(GameState.attack + "", GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 12, 314);
        drawShadowText(getText(261), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 3, 314);
        // charm is shown as an integer divided by 100, so 1234 is displayed as "12 (Ft)".
        drawShadowText((GameState.charm / 100) + " (Ft)", GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 16, 314);
        // Only the lastTime caption and value are red; the colour is set back to black before the
        // soft-key labels.
        font.setColor(255, 0, 0);
        drawShadowText(getText(258), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 35, 314);
        drawShadowText(GameState.lastTime + "", GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() + 48, 314);
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(262), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
    }

    /**
     * Draws a header image with cloudImages[5] 5 pixels below it, above a single centred text.
     */
    private void paintIntroScreen(Graphics graphics) {
        drawImageAligned(graphics, arrowImage, GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 11 - GameCanvas.imageHeight(arrowImage) - 18, 2);
        drawImageAligned(graphics, cloudImages[5], GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 11 - GameCanvas.imageHeight(arrowImage) - 18 + 5, 2);
        font.setColor(0, 0, 0);
        drawShadowText(getText(263), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 10, 314);
        drawString(getText(244), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(243), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
    }

    /**
     * Draws help page GameState.dirY (0 to 14), a "n/15" page counter, and paging markers once
     * dirZ reaches 3.
     */
    private void paintHelpPages(Graphics graphics) {
        int unusedX = 0;
        int unusedY = 0;
        int unusedZ = 0;
        int baseY = GameCanvas.halfScreenHeight() + 15;
        drawImageAligned(graphics, arrowImage, GameCanvas.halfScreenWidth(), baseY - 5 - GameCanvas.imageHeight(arrowImage) - 23, 2);
        drawImageAligned(graphics, cloudImages[1], GameCanvas.halfScreenWidth(), baseY - 5 - GameCanvas.imageHeight(arrowImage) - 18, 2);
        font.setColor(0, 0, 0);
        if (GameState.dirY < 1) {
            drawShadowText(getText(76), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(1), 4, baseY - 7, 314);
        } else if (GameState.dirY >= 1 && GameState.dirY < 5) {
            if (GameState.dirY == 4) {
                drawShadowText(getText(269), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            } else {
                drawShadowText(getText(259 + (GameState.dirY - 1)), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            }
            drawString(getText(280 + (GameState.dirY - 1)), 4, baseY - 7, 314);
        } else if (GameState.dirY == 5) {
            drawShadowText(getText(77), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(251), 4, baseY - 7, 314);
        } else if (GameState.dirY >= 6 && GameState.dirY < 11) {
            int iconX = GameCanvas.halfScreenWidth() - 37;
            drawString(getText(77), 60, baseY - 23, 314);
            for (int i = 0; i < 3; ++i) {
                if ((GameState.dirY - 6) * 3 + i < 0 || (GameState.dirY - 6) * 3 + i >= 14 || this.hurtFrames[(GameState.dirY - 6) * 3 + i] == null) continue;
                drawImageAligned(graphics, this.hurtFrames[(GameState.dirY - 6) * 3 + i], iconX - 3, baseY - 5 + i * 30, 1);
            }
            // Body text index is dirY-4, so pages 6 to 10 use texts 2 to 6.
            drawString(getText(0 + (GameState.dirY - 4)), iconX - 2, baseY - 6, 116);
        } else if (GameState.dirY == 11) {
            drawShadowText(getText(78), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            drawShadowText(getText(7), GameCanvas.halfScreenWidth(), baseY - 7, 314);
        } else if (GameState.dirY >= 12 && GameState.dirY < 14) {
            drawShadowText(getText(273), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(271 + (GameState.dirY - 12)), 4, baseY - 7, 314);
        } else {
            drawShadowText(getText(262), GameCanvas.halfScreenWidth(), baseY - 22, 314);
            drawString(getText(275), 4, baseY - 7, 314);
        }
        drawShadowText(GameState.dirY + 1 + "" + "/" + 15, GameCanvas.halfScreenWidth(), GameCanvas.screenHeight() - 10, 100);
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(59), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
        // The paging markers are hidden until dirZ reaches 3.
        if (GameState.dirZ < 3) {
            return;
        }
        drawImageAligned(graphics, arrowImages[1], GameCanvas.halfScreenWidth() + 20, GameCanvas.screenHeight() - 9, 0);
        drawImageAligned(graphics, arrowImages[0], GameCanvas.halfScreenWidth() - 20, GameCanvas.screenHeight() - 9, 1);
    }

    /**
     * Draws about page dirY (0 to 3) with title 8 + dirY. The first page also shows the
     * application's version property, and each page has a "n/4" counter.
     */
    private void paintAboutScreen(Graphics graphics) {
        int unused = 0;
        int baseY = GameCanvas.halfScreenHeight() - 11;
        drawImageAligned(graphics, arrowImage, GameCanvas.halfScreenWidth(), baseY - GameCanvas.imageHeight(arrowImage) - 23, 2);
        drawImageAligned(graphics, cloudImages[4], GameCanvas.halfScreenWidth(), baseY - GameCanvas.imageHeight(arrowImage) - 23 + 5, 2);
        font.setColor(0, 0, 0);
        drawShadowText(getText(8 + GameState.dirY), GameCanvas.halfScreenWidth(), baseY - 15, 314);
        if (GameState.dirY == 0) {
            drawShadowText("v" + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version"), GameCanvas.halfScreenWidth(), baseY - 5, 314);
        }
        drawShadowText(GameState.dirY + 1 + "" + "/" + 4, GameCanvas.halfScreenWidth(), GameCanvas.screenHeight() - 10, 100);
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(59), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
        if (GameState.dirZ < 3) {
            return;
        }
        drawImageAligned(graphics, arrowImages[1], GameCanvas.halfScreenWidth() + 20, GameCanvas.screenHeight() - 9, 0);
        drawImageAligned(graphics, arrowImages[0], GameCanvas.halfScreenWidth() - 20, GameCanvas.screenHeight() - 9, 1);
    }

    /**
     * Draws three menu rows that slide horizontally with GameState.timer. Rows 0 and 1 each carry
     * a level image, row 2 a five-segment gauge, and the selected row slotC gets markers and the
     * bonus cursor.
     */
    private void paintMainMenu(Graphics graphics) {
        int unusedX = 0;
        int unusedY = 0;
        drawImageAligned(graphics, arrowImage, GameState.timer - 50, GameCanvas.halfScreenHeight() - 0 - GameCanvas.imageHeight(arrowImage) * 2, 2);
        drawImageAligned(graphics, cloudImages[2], GameState.timer - 50, GameCanvas.halfScreenHeight() - 0 + 5 - GameCanvas.imageHeight(arrowImage) * 2, 2);
        for (int i = 0; i < 3; ++i) {
            drawImage(graphics, arrowImage, GameState.timer - imageWidth(arrowImage), GameCanvas.halfScreenHeight() - 0 + i * GameCanvas.imageHeight(arrowImage));
            drawImage(graphics, barImages[i], GameState.timer - imageWidth(arrowImage) + 6, GameCanvas.halfScreenHeight() - 0 + 5 + i * GameCanvas.imageHeight(arrowImage));
            switch (i) {
                case 0: {
                    // The level images are picked counting down from index 4: coinCount 1 gives
                    // barImages[4 - 1] = barImages[3]. The same rule applies to shieldLevel on the
                    // next row.
                    drawImageAligned(graphics, barImages[4 - GameState.coinCount], GameState.timer - 26, GameCanvas.halfScreenHeight() - 0 + 0 * GameCanvas.imageHeight(arrowImage) + 4, 2);
                    break;
                }
                case 1: {
                    drawImageAligned(graphics, barImages[4 - GameState.shieldLevel], GameState.timer - 26, GameCanvas.halfScreenHeight() - 0 + 1 * GameCanvas.imageHeight(arrowImage) + 4, 2);
                    break;
                }
                case 2: {
                    byte speed = GameState.speedLevel;
                    // Five 3 by 7 segments 4 pixels apart; the first speedLevel segments take the
                    // first colour and the rest the second. For example, speed 3 fills segments 0
                    // to 2.
                    for (int segment = 0; segment < 5; ++segment) {
                        int color;
                        if (speed >= segment + 1) {
                            color = 9182470;
                        } else {
                            color = 13593091;
                        }
                        this.fillRectColor(graphics, segment * 4 + GameState.timer - imageWidth(arrowImage) + 69 - (imageWidth(barImages[3]) >> 1), GameCanvas.halfScreenHeight() - 0 + 2 * GameCanvas.imageHeight(arrowImage) + 4, 3, 7, color);
                    }
                }
            }
        }
        drawImageAligned(graphics, arrowImages[1], GameState.timer - 18 + 6, GameCanvas.halfScreenHeight() - 0 + GameState.slotC * GameCanvas.imageHeight(arrowImage) + 5, 0);
        drawImageAligned(graphics, arrowImages[0], GameState.timer - 45 + 6, GameCanvas.halfScreenHeight() - 0 + GameState.slotC * GameCanvas.imageHeight(arrowImage) + 5, 1);
        // The cursor is placed from the right screen edge plus slotG, then shifted by the
        // one-frame posX/posY offsets.
        drawImage(graphics, bonusImage, GameCanvas.screenWidth() + GameState.slotG - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.posX, GameCanvas.halfScreenHeight() - 0 + GameState.slotC * GameCanvas.imageHeight(arrowImage) + GameState.posY);
        font.setColor(0, 0, 0);
        drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
        measureText(getText(49), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
    }

    /**
     * Draws four rows with an icon and hillImages[spriteData[i]] each, then either a dialog panel
     * (when isVisible) or the row cursor, then a jump overlay and the matching soft-key labels.
     */
    private void paintGameScreen(Graphics graphics) {
        // Published before any drawing so the rest of this paint and outside code use the same
        // Graphics.
        GameCanvas.activeGraphics = graphics;
        drawImageAligned(GameCanvas.activeGraphics, arrowImage, GameState.timer - 50, GameCanvas.halfScreenHeight() - 15 - GameCanvas.imageHeight(arrowImage) * 2, 2);
        drawImageAligned(GameCanvas.activeGraphics, cloudImages[0], GameState.timer - 50, GameCanvas.halfScreenHeight() - 15 + 5 - GameCanvas.imageHeight(arrowImage) * 2, 2);
        for (int i = 0; i < 4; ++i) {
            if (GameState.energy == 0 && i == 3) {
                // the last row is drawn all the same
            }
            drawImage(GameCanvas.activeGraphics, arrowImage, GameState.timer - imageWidth(arrowImage), GameCanvas.halfScreenHeight() - 15 + i * GameCanvas.imageHeight(arrowImage));
            drawImage(GameCanvas.activeGraphics, iconImages[i], GameState.timer + 2 - imageWidth(arrowImage), GameCanvas.halfScreenHeight() - 15 + 6 + i * GameCanvas.imageHeight(arrowImage));
            drawImage(GameCanvas.activeGraphics, hillImages[GameState.spriteData[i]], GameState.timer + 7 - imageWidth(arrowImage), GameCanvas.halfScreenHeight() - 15 + 5 + i * GameCanvas.imageHeight(arrowImage));
        }
        font.setColor(0, 0, 0);
        if (GameState.isVisible) {
            drawPanel(GameCanvas.activeGraphics, GameCanvas.halfScreenWidth() - 60, GameCanvas.halfScreenHeight() - 40, 120, 80);
            // Inside the dialog, alreadyLoaded shows text 15 alone. Otherwise exitRequested shows
            // text 274, and in any other case the cursor is drawn at row cursorIndex beside text
            // 35.
            if (!this.alreadyLoaded) {
                if (this.exitRequested) {
                    drawShadowText(getText(274), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 5, 114);
                } else {
                    drawImage(GameCanvas.activeGraphics, bonusImage, GameCanvas.halfScreenWidth() - 45 + GameState.posX + GameState.slotG, GameCanvas.halfScreenHeight() - 22 + this.cursorIndex * 30);
                    drawShadowText(getText(35), GameCanvas.halfScreenWidth() + 12, GameCanvas.halfScreenHeight() - 19, 114);
                }
            } else {
                drawShadowText(getText(15), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 35, 114);
            }
        } else {
            drawImage(GameCanvas.activeGraphics, bonusImage, GameCanvas.screenWidth() + GameState.slotG - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.posX, GameCanvas.halfScreenHeight() - 15 + GameState.slotC * GameCanvas.imageHeight(arrowImage) + GameState.posY);
        }
        font.setColor(0, 0, 0);
        // The jump panel is drawn after the dialog, so it covers it. Its branch is tested first,
        // so only its single right label is drawn.
        if (GameState.isJumping) {
            drawPanel(GameCanvas.activeGraphics, GameCanvas.halfScreenWidth() - 62, GameCanvas.halfScreenHeight() - 40, 124, 80);
            drawShadowText(getText(252), GameCanvas.halfScreenWidth(), GameCanvas.halfScreenHeight() - 25, 116);
            measureText(getText(59), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 90);
        } else if (GameState.isVisible) {
            if (!this.alreadyLoaded) {
                if (this.exitRequested) {
                    measureText(getText(59), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 90);
                } else {
                    drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 90);
                    measureText(getText(49), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 90);
                }
            } else {
                drawString(getText(244), 4, GameCanvas.screenHeight() - 10, 90);
                measureText(getText(243), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 90);
            }
        } else {
            drawString(getText(30), 4, GameCanvas.screenHeight() - 10, 314);
            measureText(getText(49), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 314);
        }
    }

    /**
     * Draws seven rows, each with an icon and cloudImages[tileData[i]], plus the cursor on row
     * slotC; only the right soft-key label is drawn.
     */
    private void paintSettingsScreen(Graphics graphics) {
        for (int i = 0; i < 7; ++i) {
            drawImage(graphics, arrowImage, GameState.timer - imageWidth(arrowImage), GameCanvas.halfScreenHeight() - 17 - GameCanvas.imageHeight(arrowImage) * 2 + i * GameCanvas.imageHeight(arrowImage));
            drawImage(graphics, iconImages[i], GameState.timer - imageWidth(arrowImage) + 6, GameCanvas.halfScreenHeight() - 17 - GameCanvas.imageHeight(arrowImage) * 2 + i * GameCanvas.imageHeight(arrowImage) + 6);
            drawImage(graphics, cloudImages[GameState.tileData[i]], GameState.timer - imageWidth(arrowImage) + 13, GameCanvas.halfScreenHeight() - 17 + 5 - GameCanvas.imageHeight(arrowImage) * 2 + i * GameCanvas.imageHeight(arrowImage));
        }
        drawImage(graphics, bonusImage, GameCanvas.screenWidth() + GameState.slotG - imageWidth(arrowImage) - imageWidth(bonusImage) - 7 + GameState.posX, GameCanvas.halfScreenHeight() - 17 - GameCanvas.imageHeight(arrowImage) * 2 + GameState.slotC * GameCanvas.imageHeight(arrowImage) + GameState.posY);
        font.setColor(0, 0, 0);
        measureText(getText(49), GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() - 10, 120);
    }

    /**
     * Draws backgroundImage at (x, y) and a vertical fill of height GameState.tempD whose bottom
     * edge is fixed at halfScreenHeight+43, so the fill grows upward. For example, tempD 30 spans
     * from half+13 to half+43. The fill's vertical position comes from the screen centre, while y
     * only places the background.
     */
    private void paintProgressBar(Graphics graphics, int x, int y) {
        int unused = 0;
        this.drawImage(graphics, backgroundImage, x, y);
        int barY = 3 + GameCanvas.halfScreenHeight() + 40 - GameState.tempD;
        // Heights above 24 use the first four-colour palette and 24 or less the second. The
        // stripes at x+4, x+5 (2 wide), x+7 (4 wide) and x+8 overlap, so drawing order decides
        // which colour shows.
        if (GameState.tempD > 24) {
            this.fillRectColor(graphics, x + 4 + 0, barY, 1, GameState.tempD, 47103);
            this.fillRectColor(graphics, x + 4 + 1, barY, 2, GameState.tempD, 65535);
            this.fillRectColor(graphics, x + 4 + 3, barY, 4, GameState.tempD, 37119);
            this.fillRectColor(graphics, x + 4 + 4, barY, 1, GameState.tempD, 47103);
        } else {
            this.fillRectColor(graphics, x + 4 + 0, barY, 1, GameState.tempD, 16730111);
            this.fillRectColor(graphics, x + 4 + 1, barY, 2, GameState.tempD, 16748799);
            this.fillRectColor(graphics, x + 4 + 3, barY, 4, GameState.tempD, 13631743);
            this.fillRectColor(graphics, x + 4 + 4, barY, 1, GameState.tempD, 16730111);
        }
    }

}
