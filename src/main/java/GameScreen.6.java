/*
 * Draws the game's scenes, menus and dialogs onto a canvas and starts scripted rounds from the
 * shared static GameState. Most scene methods first call drawScene, which layers backdrop, middle
 * layer, playfield and overlays, and then add their own objects on top. checkStageEvents reads the
 * mode and camera position and calls beginRound, which resets the round and switches drawing into
 * the letterbox transition by setting isMessage and isAuto. Nearly all state lives in GameState,
 * so the draw and event methods talk to each other only through those fields and a few counters on
 * this class. Popup corner icons and wing images load the first time they are needed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
	private SS2 midlet;
    StringTable engine;
	BitmapFont font;
	
	
	private ImageSlots handAnim1;
	
	private ImageSlots cursorSprite;
	
    private Image logoImage;
    private Image titleBack;
    private Image bgImage;
    private Image copyrightImage;
    private Image titleImage;
    private Image groundImage;
    private Image spareImage;
	private Image[] cloudImages;
	private Image arrowImage;
    private Image[] iconImages;
	private Image bonusImage;
    private Image[] digitImages;
	private Image[] hillImages;
	private Image[] arrowImages;
	private Image[] hurtFrames;
    private Image[] coinImages;
	private Image bannerImage;
	private Image arrowImage3;
    private Image cursorImage;
    private ImageSlots characterAnim;
	private Image menuImage;
	private Image coinImage;
	private Image groundImage2;
    private Image arrowImage6;
	private Image seaBack1;
    private Image seaBack2;
    private ImageSlots effectAnim;
	private Image dialogImage;
    private Image emblemImage;
    private Image frameImage;
    private Image barBackImage;
    private ImageSlots enemySprite;
	private Image octopusImage2;
    private Image bgImage2;
    private Image octopusImage4;
    private Image buttonImage2;
    private Image platformImage;
    private Image ladderImage;
    private Image coinSprite;
	private Image sparkImage;
    private Image[] jamsuObjectImages;
	private ImageSlots sweatSprite;
    private ImageSlots sweatSpriteB;
	private Image boltImage;
    private Image badgeImage;
    private Image barFrameImage;
    private ImageSlots spriteA;
	private ImageSlots spriteB;
	private Image bat;
	
	private Image[] popupIcons;
	private Image[] storyFilmIcons;
	/**
	 * Set to 3 when the last mode's camera passes its end position, just before the pending screen
	 * switch.
	 */
	boolean paused;
	int faceLevel;
	public static int canvasHeight;
    int frameCounter;
    /**
     * Row of the YES/NO highlight in the option dialog: each step moves the bar 20 pixels, the
     * same gap as between the YES and NO lines.
     */
    int speedLevel = 1;
    /**
     * Page of the option list's sub-dialog: 0 hides it, 1 shows one message, 2 shows a question
     * with YES and NO.
     */
    int animFrameA;
    /**
     * Counts frames of the transition overlay; beginRound sets it back to 0.
     */
    int animFrameB;
    
	
	/**
	 * Only stage 17 sets the spawn count, as a percentage of twice the colour count; for example
	 * colorCount 5 and a price of 30 give 2*5*30/100 = 3, and integer division drops any fraction.
	 */
	private static void updateSpawnCount() {	
		if (GameState.stage == 17) GameState.spawnCount = 2 * GameState.colorCount * GameState.priceTable[GameState.mode] / 100;
	}
	
	/**
	 * Starts a scripted round when the camera reaches a listed position for the current mode. It
	 * runs only while isSkipped is false and tempM is exactly one less than tempA.
	 */
	private void checkStageEvents() {
		if (GameState.isSkipped) return;
		if (GameState.tempM != GameState.tempA - 1) return;
		// The label lets the inner switches leave the whole mode switch, which skips the shared
		// beginRound call after them.
		stageEvents: switch (GameState.mode) {
		case 0:
			if (GameState.armorLevel != 1) break;
			switch (GameState.cameraX) {
			case 20:
				beginRound();
				GameState.colCount = 0;
				break;
			default:
				break;
			}
			break;
		case 1:
			if (GameState.armorLevel != 1) break;
			switch (GameState.cameraX) {
			case 20:
				// At position 20 a round starts only if none is active yet (lives is 0).
				if (GameState.lives != 0) break;
				beginRound();
				// colCount becomes the gap between the two per-mode values, and drawItemBadge
				// raises the badge 32 pixels while it is positive.
				GameState.colCount = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			case 30:
				beginRound();
				break;
			default:
				break;
			}
			break;
		case 2:
			if (GameState.armorLevel != 1) break;
			// only the listed positions start a round
			switch (GameState.cameraX) {
			case 25:
				GameState.colCount = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			case 40:
				break;
			default:
				break stageEvents;
			}
			beginRound();
			break;
		case 3:
			if (GameState.armorLevel != 1) break;
			switch (GameState.cameraX) {
			// Positions 1 and 50 start a plain round; 20 also sets colCount; any other position
			// leaves without starting one.
			case 1:
			case 50:
				break;
			case 20:
				GameState.colCount = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			default:
				break stageEvents;
			}
			beginRound();
			break;
			
		case 4:
			if (GameState.velocityY == 3 && GameState.isGrid)
				beginRound();
			break;
			
		case 5:
			// The cases fall through. A position goes on to beginRound only if every check it
			// matches on the way down agrees with mapSize. For example, at 60 with a table value
			// of 60 and mapSize 1, the check at 60 passes, the check at 80 fails only if the state
			// value is also 60 and mapSize is not 2, and otherwise the round starts and mapSize
			// becomes 2.
			switch (GameState.cameraX) {
			case 50:
				if (GameState.cameraX == getTableValue(GameState.mode) - 10) {
					if (GameState.mapSize != 0)
						break;
				}
			case 60:
				if (GameState.cameraX == getTableValue(GameState.mode)) {
					if (GameState.mapSize != 1)
						break;
				}
			case 80:
				if (GameState.cameraX == getStateValue(GameState.mode)) {
					if (GameState.mapSize != 2)
						break;
				}
				beginRound();
				// mapSize stops at 3.
				if (GameState.mapSize < 3)
					GameState.mapSize++;
				break;
			default:
				break;
			}
			break;
		case 6:
			switch (GameState.cameraX) {
			case 70:
				beginRound();
				GameState.colCount = getStateValue(GameState.mode) - getTableValue(GameState.mode);
				break;
			default:
				break;
			}
			
			break;
		case 7:
			switch (GameState.cameraX) {
			case 0:
				if (GameState.lives == 0)
					beginRound();
				break;
			case 120:
				beginRound();
				break;
			default:
				break;
			}
			// Once the camera reaches the mode's end value, the game saves its records and queues
			// screen 9, with a shake of 10.
			if (GameState.cameraX >= getStateValue(GameState.mode)) {
				faceLevel = 3;
				setPendingScreen((byte) 9);
				GameState.shakeX = 10;
				clearEffects();
				midlet.saveRecords();
			}
			break;
		default:
			break;
		}
		// While a round is active this flag makes later calls return at once, so an event cannot
		// start a second round.
		if (GameState.lives != 0)
			GameState.isSkipped = true;
		else
			GameState.isSkipped = false;
	}
	
	
	
	/**
	 * Resets the round and puts the canvas into message mode: drawScene then draws the letterbox
	 * transition instead of the gameplay overlays, with bars starting at zero height because
	 * confirmIndex is 0.
	 */
	private void beginRound() {
		resetRound();
		GameState.lives = 1;
		animFrameB = 0;
		GameState.isAuto = true;
		GameState.isMessage = true;
		GameState.isConfirm = false;
		GameState.confirmIndex = 0;
        GameState.isDirty = true;
	}

	private void drawBridgeScene(Graphics g) {
        int unusedCount = 0;

		// Only modes 3 and 4 use this scene, and only while pageIndex is positive.
		if ((GameState.mode >= 3) && (GameState.mode <= 4)) {
			if (GameState.pageIndex > 0) {
				// step is 20 minus pageIndex, negated in mode 4, so the tiles slide 7 pixels per
				// page, downward in mode 3 and upward in mode 4. For example, pageIndex 5 moves
				// them by +105 in mode 3 and -105 in mode 4.
				int step = 15 - GameState.pageIndex;
                step += 5;
				if (GameState.mode != 3)
					step *= -1;

				fillRectColor(g, 0, 0, screenWidth(), screenHeight() + 2, 14151925);
				// Mode 3 adds an extra row of tiles 50 pixels higher, and mode 4 adds one 100
				// pixels lower, so the column fills the screen in the direction it scrolls.
				if (GameState.mode == 3) {
					drawImage(g, groundImage2, 15, -30 + step * 7 - 50);
					drawImage(g, groundImage2, 90, -5 + step * 7 - 50);
					drawImage(g, groundImage2, 100, -50 + step * 7 - 50);
				}
				drawImage(g, groundImage2, 15, -30 + step * 7);
				drawImage(g, groundImage2, 90, -5 + step * 7);
				drawImage(g, groundImage2, 100, -50 + step * 7);

				drawImage(g, groundImage2, 5, 45 + step * 7);
				drawImage(g, groundImage2, 35, 5 + step * 7);
				drawImage(g, groundImage2, 57, 25 + step * 7);
				drawImage(g, groundImage2, 100, 80 + step * 7);
				if (GameState.mode == 4) {
					drawImage(g, groundImage2, 5, 45 + step * 7 + 100);
					drawImage(g, groundImage2, 35, 5 + step * 7 + 100);
					drawImage(g, groundImage2, 57, 25 + step * 7 + 100);
					drawImage(g, groundImage2, 100, 80 + step * 7 + 100);
				}
				if (GameState.mode == 3) {
					drawImage(g, groundImage2, 185, -30 + step * 7 - 50);
					drawImage(g, groundImage2, 260, -5 + step * 7 - 50);
					drawImage(g, groundImage2, 270, -50 + step * 7 - 50);
				}
				drawImage(g, groundImage2, 185, -30 + step * 7);
				drawImage(g, groundImage2, 260, -5 + step * 7);
				drawImage(g, groundImage2, 270, -50 + step * 7);
				drawImage(g, groundImage2, 175, 45 + step * 7);
				drawImage(g, groundImage2, 205, 5 + step * 7);
				drawImage(g, groundImage2, 227, 25 + step * 7);
				drawImage(g, groundImage2, 270, 80 + step * 7);
				if (GameState.mode == 4) {
					drawImage(g, groundImage2, 175, 45 + step * 7 + 100);
					drawImage(g, groundImage2, 205, 5 + step * 7 + 100);
					drawImage(g, groundImage2, 227, 25 + step * 7 + 100);
					drawImage(g, groundImage2, 270, 80 + step * 7 + 100);
				}
				GameState.layer = 0;
				effectAnim.colorCode = 2;
				if (GameState.mode == 3) {
					// The wing sprites load the first time they are needed. They are drawn behind
					// and in front of the effect animation, offset from its centre.
					if (sweatSprite == null) loadWingImages();
					drawAnim(g, sweatSpriteB,
							centerXForAnim(effectAnim)
									+ (animWidth(effectAnim) >> 1),
							GameState.tempC - step * 5 - 3);
					drawAnim(g, effectAnim, centerXForAnim(effectAnim), GameState.tempC - step * 5);
					drawAnim(g, sweatSprite, centerXForAnim(effectAnim) - 9,
							GameState.tempC - step * 5 - 4);
				} else {
					drawAnim(g, effectAnim, centerXForAnim(effectAnim), GameState.tempC);
				}
				// Clears the animation, sound and stage counters every frame this scene draws.
				GameState.animStep = 0;
				GameState.soundId = 0;
				GameState.stage = 0;
				GameState.isAnimating = false;
				if ((GameState.pageIndex == 0) && (GameState.mode == 4)) {
					GameState.isMessage = false;

					GameState.isConfirm = false;
					GameState.confirmIndex = 0;
                    GameState.isDirty = false;
					advanceStage();
					GameState.tempL = GameState.tempE;
					GameState.tempM = GameState.tempA;
					GameState.bufferMark = 2;
					GameState.chapter = 0;
					GameState.tempI = 0;
				} else if ((GameState.pageIndex == 1) && (GameState.mode == 3)) {
					GameState.tempP = 0;
					GameState.tempO = 0;
					GameState.tempL = GameState.tempE;
					GameState.tempM = GameState.tempA;
					GameState.bufferMark = 1;
					GameState.chapter = 0;
					GameState.tempI = 0;
				}
				drawMoveBar(g);
			}
		}
	}

	private void drawOptionList(Graphics g) {
        int unusedA = 0;
		// The panel is centred. Each of the five rows is 18 pixels below the last, so row 4 starts
		// 72 pixels below the top.
		int panelX = halfScreenWidth() - 48;
		int panelY = halfScreenHeight() - 45;
		drawWindow(g, panelX, panelY, 100, 90);
 
		font.setColor(0, 0, 0);
		for (int row = 0; row < 5; row++) {
			if (GameState.dialogIndex == row) {
				// The highlight's x is offset by slotG, which cycles 0, 1, 2 below, so the
				// selected row jitters sideways each frame.
				fillRectColor(g, halfScreenWidth() - 48 + GameState.slotG, panelY + 6 + row * 18, 96, 16, 16776960);
			}
			if (row == 0) {
				drawShadowText(getText(250), halfScreenWidth(), panelY + 11 + row * 18,
						314);
			} else if ((row == 1) || (row == 2)) {
				drawShadowText(getText(51 + (row - 1)), halfScreenWidth() - 18, panelY + 11 + row * 18,
						314);
			} else {
				drawShadowText(getText(51 + (row - 1)), halfScreenWidth(), panelY + 11 + row * 18,
						314);
			}
			// Rows 1 and 2 also show their current option value between "<" and ">" markers to the
			// right of the label.
			if ((row == 1) || (row == 2)) {
				if (row == 1) {
					drawShadowText(getText(57 + GameState.firstOption), halfScreenWidth() + 22, panelY + 11 + row * 18,
							314);
				} else if (row == 2) {
					drawShadowText(getText(57 + GameState.secondOption), halfScreenWidth() + 22, panelY + 11 + row * 18,
							314);
				}
                drawString("<", halfScreenWidth() + 7, panelY + 11 + row * 18, 314);
                measureText(">", halfScreenWidth() + 38, panelY + 11 + row * 18, 314);
			}
		}
		// The cheat line appears only when the application property reads ON; isGameOver decides
		// whether it says ON or OFF.
		if (((MIDlet) midlet).getAppProperty("Cheat-OnOff").equals("ON")) {
			if (GameState.isGameOver) {
				drawShadowText("CHEAT:ON (0 Key)", halfScreenWidth(), halfScreenHeight() + 52,
						100);
			} else {
				drawShadowText("CHEAT:OFF(0 Key)", halfScreenWidth(), halfScreenHeight() + 52,
						100);
			}
		}
		if (GameState.slotG < 2)
			GameState.slotG++;
		else {
			GameState.slotG = 0;
		}
		// A sub-dialog is drawn on top of the list whenever animFrameA is positive.
		if (animFrameA > 0) {
			drawWindow(g, halfScreenWidth() - 62, halfScreenHeight() - 30, 124, 60);
			fillRectColor(g, halfScreenWidth() - 25,
					halfScreenHeight() + 8 + speedLevel * 20, 50, 11, 16776960);
			if (animFrameA == 1) {
				drawShadowText(getText(55), halfScreenWidth(),
						halfScreenHeight() - 20, 110);
			} else if (animFrameA == 2) {
				drawShadowText(getText(246), halfScreenWidth(),
						halfScreenHeight() - 20, 110);
				drawShadowText("YES", halfScreenWidth(),
						halfScreenHeight() + 10, 110);
				drawShadowText("NO", halfScreenWidth(),
						halfScreenHeight() + 30, 110);
			}
		}
	}

	/**
	 * Draws a bordered popup. Windows narrower than 110 grow by 10 and move 5 pixels left, so 100
	 * wide at x becomes 110 wide at x-5. Under the cursor conditions the window grows 20 pixels
	 * taller and moves 5 pixels up.
	 */
	private void drawWindow(Graphics g, int x, int y, int w, int h) {
		if (w < 110) {
			w += 10;
			x -= 5;
		}
		if ((GameState.cursor == 3) && (GameState.stage != 17) && (GameState.stage != 18) && ((GameState.mode != 4) || (GameState.waitTicks != 26)) && ((w != 114) || (h != 108))) {
			h += 20;
			y -= 5;
		} else if (GameState.cursor == 2) {
			h += 20;
			y -= 5;
		}
		// Fills the body first and then draws two outline passes of lines one pixel wide. The
		// corner icons go on top of that, and the inner edge line last.
		fillRectColor(g, x + 2, y + 2, w - 4, h - 4, 16777215);
		fillRectColor(g, x, y - 1, w - 2, 1, 16771430);
		fillRectColor(g, x - 1, y + 1, 1, h - 2, 16771430);
		fillRectColor(g, x + w, y + 1, 1, h - 2, 16771430);
		fillRectColor(g, x + 1, y + h, w - 2, 1, 16771430);
		fillRectColor(g, x + 2, y + 1, w - 4, 1, 16771430);
		fillRectColor(g, x + 1, y + 1, 1, h - 4, 16771430);
		fillRectColor(g, x + w - 2, y + 1, 1, h - 4, 16771430);
		fillRectColor(g, x + 3, y + h - 2, w - 4, 1, 16771430);
		// The corner icons load the first time a window is drawn; each corner uses its own anchor.
		if (popupIcons == null) loadPopupIcons();
		drawImageAligned(g, popupIcons[0], x - 1, y - 1, 0);
		drawImageAligned(g, popupIcons[1], x + 1 + w, y - 1, 1);
		drawImageAligned(g, popupIcons[2], x - 1, y + 1 + h, 3);
		drawImageAligned(g, popupIcons[3], x + 1 + w, y + 1 + h, 4);
		fillRectColor(g, x + 3, y, w - 6, 1, 16684293);
		fillRectColor(g, x, y + 3, 1, h - 6, 16684293);
		fillRectColor(g, x + w - 1, y + 3, 1, h - 6, 16684293);
		fillRectColor(g, x + 3, y + h - 1, w - 6, 1, 16684293);
	}

	private void drawIntroScene(Graphics g) {
		drawScene(g);
	}

	private void drawLoadScene(Graphics g) {
		drawScene(g);
	}

	private void drawTitleLayer(Graphics g) {
		drawScene(g);
		if (!GameState.isMessage) {
            int menuY = screenHeight() + GameState.touchY - 2;
			if (jamsuObjectImages != null) {
				// When soundId is outside 2 to 7, the top piece rests on the bottom edge.
				// Otherwise it hangs at tempC, and copies of piece 2 are tiled below it, one more
				// than fit in the distance down to the bottom edge. Tiles whose top falls below
				// the midpoint of the resting piece are skipped.
				if ((GameState.soundId > 7) || (GameState.soundId <= 1)) {
                    drawImage(g, jamsuObjectImages[1], centerXForImage(jamsuObjectImages[1]), screenHeight() + GameState.touchY - imageHeight(jamsuObjectImages[1]) - 2);
				} else if (GameState.soundId > 1) {
                    drawImage(g, jamsuObjectImages[1], centerXForImage(jamsuObjectImages[1]), GameState.tempC + 10 - 2);
                    for (int slot = 0; slot <= absValue(GameState.tempC - ((screenHeight() + GameState.touchY))) / imageHeight(jamsuObjectImages[2]); slot++) {
                        int pieceY = GameState.tempC + slot * imageHeight(jamsuObjectImages[2]) + imageHeight(jamsuObjectImages[1]) + 10 - 2;
						if (menuY + (imageHeight(jamsuObjectImages[1]) >> 1) >= pieceY) {
                            drawImage(g, jamsuObjectImages[2], centerXForImage(jamsuObjectImages[1]) + imageWidth(jamsuObjectImages[1])
 - imageWidth(jamsuObjectImages[2]), pieceY);
						}
					}
				}
                // Piece 0 is always drawn at the bottom position, 9 pixels left of piece 1's
                // centred x.
                drawImage(g, jamsuObjectImages[0], centerXForImage(jamsuObjectImages[1]) - 9, menuY);
			}
		}
		drawAttackAnimation(g);
		drawCharacterSprite(g);
	}

	private void drawTimerBadge(Graphics g) {
		drawScene(g);
		// The badge is shown only outside message mode and only while itemCount is a single digit,
		// from 0 to 9.
		if (!GameState.isMessage && (GameState.itemCount >= 0) && (GameState.itemCount <= 9))
            drawItemBadge(g, screenWidth() - (imageWidth(boltImage) >> 1) - 2, screenHeight() - imageHeight(badgeImage)
                    - imageHeight(boltImage) - 2 - 10);
	}

	private void drawItemBadge(Graphics g, int x, int y) {
        if (GameState.colCount > 0)
			y -= 32;
		// The bolt is skipped only when difficulty is 0 or 3 and lives is exactly 1. Difficulty 3
		// shows text 191 instead of the count, and only in two-player mode.
		if (((GameState.difficulty != 0) && (GameState.difficulty != 3)) || (GameState.lives != 1)) {
			switch (GameState.difficulty) {
			default:
				drawImage(g, boltImage, x - 32, y);
	            drawNumber(g, x - 32 + (imageWidth(boltImage) >> 1), y + 3, GameState.itemCount, 3, 17);
				break;
			case 3:
				if (GameState.isTwoPlayer) {
					drawImage(g, boltImage, x - 32, y);
					font.setColor(0, 0, 0);
	                drawShadowText(getText(191), x - 32 + (imageWidth(boltImage) >> 1), y + 3,
							314);
				}
			}
		}
		// The badge is always drawn one pixel below the bolt's height, whether or not the bolt
		// itself was drawn.
		drawImage(g, badgeImage, x, y + imageHeight(boltImage) + 1);
	}

	private void drawTownScene(Graphics g) {
		drawScene(g);
		if (!GameState.isMessage) {
			// bank picks the platform or the ladder, centred 8 pixels right of the screen's middle
			// at a height set by pitch.
			if (GameState.bank == 0)
                drawImage(g, platformImage, halfScreenWidth() - (imageWidth(platformImage) >> 1) + 8, screenHeight() + GameState.pitch);
			else
                drawImage(g, ladderImage, halfScreenWidth() - (imageWidth(ladderImage) >> 1) + 8, screenHeight() + GameState.pitch);
			// Below page 10, a coin hangs at tempL and spark tiles stack downward from 22 pixels
			// below it to just past the platform's top.
			if (GameState.page < 10) {
				drawImage(g, coinSprite, halfScreenWidth() - (imageWidth(coinSprite) >> 1) + 2, GameState.tempL - 8);
				for (int tileY = GameState.tempL - 8 + 30; tileY <= screenHeight() + GameState.pitch + 3 + 2; tileY += imageHeight(sparkImage)) {
					drawImage(g, sparkImage, halfScreenWidth() - (imageWidth(sparkImage) >> 1), tileY);
				}
			}
			drawCharacterSprite(g);
		}
		drawMoveBar(g);
	}

	private void drawGroundScene(Graphics g) {
		drawScene(g);
		if (GameState.isMessage) {
			return;
		}
        // The base height moves down by half of any screen height above 146. For example, a height
        // of 208 gives 104 + 20 + 31 = 155.
        int baseY = halfScreenHeight() + 20 + (screenHeight() - 146 >> 1);
		// The alternate object image is used only when the menu is visible on layer 1.
		if (GameState.isVisibleMenu && (GameState.layer == 1)) {
			drawImage(g, octopusImage4, GameState.objectX, baseY);
		} else {
			drawImage(g, bgImage2, GameState.objectX, baseY);
		}
		switch (GameState.stage) {
		case 4:
			drawImage(g, buttonImage2, GameState.objectX + 6, baseY + 8);
			break;
		default:
			break;
		}
		drawAttackAnimation(g);
		drawCharacterSprite(g);
	}

	/**
	 * Common base for every scene. Any exception drops the rest of that frame's drawing, and
	 * nothing is reported.
	 */
	private void drawScene(Graphics g) {
        
		try {
			// In debug mode motion lines replace all four backdrop layers.
			if (GameState.isDebug) {
				drawMotionLines(g);
			} else {
				drawBackdrop(g, false);
				drawBackdropImage(g);
				drawMidLayer(g);
				drawPlayfield(g);
			}
			if (!GameState.isMessage) {
				if (GameState.stage != 12)
					drawAttackAnimation(g);
				// Modes 0, 2 and 6 draw the gauge before the character so the character covers it;
				// all other modes draw the gauge on top.
				switch (GameState.mode) {
				default:
					drawCharacterSprite(g);
					drawChargeGauge(g);
					break;
				case 0:
				case 2:
				case 6:
					drawChargeGauge(g);
					drawCharacterSprite(g);
					break;
				}
				drawAimIndicator(g);
				drawDamageNumbers(g);
				drawSkillIcon(g);
				drawWarnBanner(g);
			} else {
				drawTransition(g);
			}
		} catch (Exception ex) {
		}
	}

	private void drawMidLayer(Graphics g) {
        int unusedA = 0;
        int unusedB = 0;

		switch (GameState.mode) {
		case 3:
			for (int k = 0; k < 3; k++) {
                // Layer 0 stays still while layers 1 and 2 drift with the timer. For example,
                // timer 40 shifts layer 2 by 2*10 + 2*10 = 40 pixels.
                int offsetX = k * (GameState.timer >> 2) + k * 10;
                drawAnim(g, spriteA, offsetX +  0 + 64, 42);
                drawAnim(g, spriteA, offsetX +  0  + 2, 60);
                drawAnim(g, spriteA, offsetX +  0 + 97, 19);
                drawAnim(g, spriteA, offsetX +  0 +  117, 70);
                drawAnim(g, spriteA, offsetX +  0 +  30, 65);
			}
			break;
		case 4:
			for (int k = 0; k < 3; k++) {
                int offsetX = k * (GameState.timer >> 2) + k * 10;
                drawAnim(g, spriteB, offsetX + 0 +  2, 58);
                drawAnim(g, spriteB, offsetX + 0 + 27, 19);
                drawAnim(g, spriteB, offsetX + 0 +  62, 59);
                drawAnim(g, spriteB, offsetX + 0 +  93, 24);
                drawAnim(g, spriteB, offsetX + 0 + 101, 51);
                drawAnim(g, spriteB, offsetX + 0 + 118, 74);
                drawAnim(g, spriteB, offsetX + 0 + 118, 74);
			}
			break;
		case 7:
                // The bats bob 2 pixels in opposite directions on alternate ticks.
                int flip = (GameState.tickCount) % 2 == 0 ? 2 : 0;
                drawImage(g, bat, 47,  21 - flip);
                drawImage(g, bat, 54,  26 + flip);
                drawImage(g, bat, 110, 15 - flip);
			break;
		case 0:
		case 1:
		case 2:
		case 6:
			// The loop runs once more than the number of whole tiles that fit, so a partial last
			// column is still covered.
			for (int col = 0; col <= screenWidth() / imageWidth(seaBack1); col++) {
                int rowY = halfScreenHeight() - 28;
				// Mode 6 raises the upper strip 11 pixels. Mode 1 has no lower strip, and in the
				// other modes the lower strip bobs 2 pixels with the parity of tempM.
				if (GameState.mode == 6)
					rowY -= 11;
                drawImage(g, seaBack1, col * imageWidth(seaBack1), rowY);
				if (GameState.mode != 1) {
                    int bottomY = screenHeight() - (screenHeight() >> 2) - imageHeight(seaBack2);
                    if (screenWidth() > col * imageWidth(seaBack2))
                        if (GameState.tempM % 2 == 0)
                            drawImage(g, seaBack2, col * imageWidth(seaBack2), bottomY);
						else
                            drawImage(g, seaBack2, col * imageWidth(seaBack2), bottomY + 2);
				}
			}
			break;
		default:
			break;
		}
	}
	 
	private void drawBackdropImage(Graphics g) {
		drawImage(g, GameState.backdropImage, 0, 0);
	}
	
	private void drawTransition(Graphics g) {
	    // Taken together, these tests let the overlay draw only when difficulty is 0 or 3.
	    if ((GameState.difficulty == 0)
                || (GameState.difficulty == 3)
                || (GameState.stage != 16)) {
			if ((GameState.difficulty != 0) && (GameState.difficulty != 3))
				return;
		} else
			return;
        int unusedA = 0;
        int unusedB = 0;
        if (!GameState.isAuto) {
            // The bars grow 6 pixels per confirmIndex step, so a value of 10 gives bars 60 pixels
            // tall. Film icons are tiled every icon width plus 3 along their inner edges.
            int barH = GameState.confirmIndex * 6;
            int footH = GameState.confirmIndex * 6;
            fillRectColor(g, 0, 0, screenWidth(), barH, 0);
            fillRectColor(g, 0, screenHeight() - footH, screenWidth(), footH + 10, 0);
            for (int tile = 0; tile <= (screenWidth() - 3) / (imageWidth(storyFilmIcons[0]) + 3); tile++) {
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), barH - 3, 3);
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), screenHeight() - footH + 3, 0);
            }
		} else {
            int barH = GameState.confirmIndex * 6;
            int footH = GameState.confirmIndex * 6;
            fillRectColor(g, 0, 0, screenWidth(), barH, 0);
            fillRectColor(g, 0, screenHeight() - footH, screenWidth(), footH + 10, 0);
            for (int tile = 0; tile <= (screenWidth() - 3) / (imageWidth(storyFilmIcons[0]) + 3); tile++) {
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), barH - 3, 3);
                drawImageAligned(g, storyFilmIcons[0], 3 + tile * (imageWidth(storyFilmIcons[0]) + 3), screenHeight() - footH + 3, 0);
			}
			// In auto mode, text 59 is added at the bottom right once the bars reach full height.
			if (GameState.confirmIndex >= 10) {
				font.setColor(255, 255, 255);
                measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
			}
		}
		int showLabel = 0;
		// The stage name, stage number and power bar appear in stages 17 and 18. Elsewhere they
		// appear only once the bars are full in manual mode with no confirmation pending.
		switch (GameState.stage) {
		case 17:
		case 18:
			showLabel = 1;
			break;
		default:
			if ((GameState.confirmIndex >= 10) && (!GameState.isConfirm) && (!GameState.isAuto))
				showLabel = 1;
			break;
		}
		if (showLabel != 0) {
			font.setColor(255, 255, 255);
			drawString(getText(60 + GameState.mode), 20, 18, 314);
            drawImage(g, storyFilmIcons[1], screenWidth() - 10 - imageWidth(storyFilmIcons[1]), 16);
            // Stage numbers shown to the player start at 1, so mode 0 reads "Stage 1".
            drawShadowText(new StringBuffer().append("Stage ").append(GameState.mode + 1)
                    .toString(), screenWidth() - 10
                    - (imageWidth(storyFilmIcons[1]) >> 1), 18, 314);
			if (GameState.difficulty != 3)
                drawPowerBar(g, centerXForImage(barFrameImage),screenHeight() - imageHeight(barFrameImage) - 10);
			font.setColor(255, 255, 255);
            measureText(getText(59), screenWidth() - 4, screenHeight() - 10, 314);
		}
		animFrameB++;
	}

	private void drawWarnBanner(Graphics g) {
		if (GameState.stage == 16)
			return;
		// With difficulty 0 the bar is always requested.
		if (GameState.difficulty == 0)
			GameState.menuIndex = 1;
		// The bar is drawn at the top centre below mode 7 and outside stage 7. In any other case
		// menuIndex goes back to 0.
		if ((GameState.menuIndex > 0) && (GameState.mode < 7) && (GameState.stage != 7))
            drawPowerBar(g, halfScreenWidth() - (imageWidth(barFrameImage) >> 1),1);
		else
			GameState.menuIndex = 0;
	}
}
