/*
 * Handles key input for the game canvas. onKeyPress routes each key by GameState.stage to a
 * handler, then always passes it to handleSoftKey, which opens and closes the option dialog.
 * Nearly all state lives in static GameState fields that these handlers read and write. The
 * instance fields speedLevel and animFrameA drive the two-choice prompts and the option
 * sub-prompts. handlePlayKey accepts a timed input, then calls updateGameTick, which moves worldX
 * and cameraX forward and checks the goal distances. Images used by later screens are loaded
 * lazily, only when their field is still null.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
	private SS2 midlet;
	MessageWindow messageWindow;
	InputStream inputStream = null;
	Random random = new Random(System.currentTimeMillis());
	Calendar calendar = Calendar.getInstance();
	private Image introImage;
	private Image copyrightImage;
	private Image titleImage;
	private Image[] frameImages;
	private Image[] iconImages;
	private Image panelImage;
	private Image coinImage;
	private Image eventImage;
	private Image aimImage;
	private Image gaugeImage;
	private Image popupImage;
	private Image menuImage;
	private Image menuCursorImage;
	private Image numberImage;
	private ImageSlots effectAnim;
	private ImageSlots chargeGauge;
	private Image digitImage;
	private Image comboImage;
	private Image scoreImage;
	private Image boosterImage;
	private Image pauseImage;
	private Image resumeImage;
	private Image resultImage;
	private ImageSlots carSprite;
	private ImageSlots effectSprites;
	private Image eventNomImage;
	private ImageSlots badgeSprite2;
	private Image endMarkerImage;
	boolean isPaused;
	boolean isDirty;
	int levelIndex;
	int animFrameB;
	int tickCount;
	int scrollOffset;
	int blinkTimer;
	boolean isShaking;
	boolean isFlashing;
	byte screenState;
	boolean isReady;
	/**
	 * Cursor for the two-choice prompts: 0 picks the first choice and 1 the second. It starts at 1
	 * and is set back to 1 after each confirm, so every prompt opens on the second choice.
	 */
	int speedLevel = 1;
	int[] levelThresholds = {20, 43, 33, 49, 59, 79, 99, 130};
	/**
	 * 0 while the option list is shown; 1 or 2 while a confirm sub-prompt is open for dialog item
	 * 3 or 4.
	 */
	int animFrameA;
	int cursorX;
	int cursorY;

	/**
	 * Key -6 toggles the option dialog in every stage except 17 and 18, where it is ignored. Every
	 * other key, and -6 itself once the switch is left, goes to handleScreenKey while the dialog
	 * is open.
	 */
	private void handleSoftKey(int keyCode) {
		switch (keyCode) {
		case -6:
			if (GameState.stage != 17 && GameState.stage != 18) {
				if (GameState.isDialog) {
					animFrameA = 0;
					GameState.isDialog = false;
					if (GameState.cursor == 2) {
						playSound((byte) 1, true);
					}
					break;
				}
				switch (GameState.difficulty) {
				case 0:
				case 3:
					// In difficulty 0 and 3, -6 does nothing while confirmIndex is above zero, so
					// the dialog cannot open over that pending confirmation.
					if (GameState.confirmIndex > 0) {
						return;
					}
					break;
				default:
					break;
				}
				if (GameState.cursor == 2 && GameState.prevKey != 0) {
					break;
				}
				if (GameState.isDialog) {
					GameState.isDialog = false;
					if (GameState.cursor == 2) {
						playSound((byte) 1, true);
					}
					hidePopup();
					break;
				}
				if (!GameState.isDialog) {
					// Opening the dialog stops the sound and always starts on the first item.
					GameState.isDialog = true;
					stopSound();
					showPopup();
					GameState.dialogIndex = 0;
				}
				break;
			}
			return;
		default:
			break;
		}
		if (GameState.isDialog && GameState.isDialog) {
			handleScreenKey(keyCode);
		}
	}

	/**
	 * handleSoftKey runs at the end of every path, so the dialog key works on every screen. While
	 * the dialog is open, only handleSoftKey sees the key.
	 */
	private void onKeyPress(int keyCode) {
		if (!GameState.isDialog) {
			// In difficulty 0 or 3 with lives left, processTick takes the key instead of the stage
			// handlers.
			if ((GameState.difficulty == 0 || GameState.difficulty == 3) && GameState.lives != 0) {
				processTick(keyCode);
				handleSoftKey(keyCode);
				return;
			}
			switch (GameState.stage) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				handlePlayKey(keyCode);
				break;
			case 2:
				handleOverlayKey(keyCode);
				break;
			case 7:
				handleTapAction(keyCode);
				break;
			case 17:
				enterRestState(keyCode);
				break;
			case 18:
				handleContinueKey(keyCode);
				break;
			default:
				break;
			}
		}
		handleSoftKey(keyCode);
	}

	/**
	 * Handles the continue screen of stage 18. tileType picks the sub-screen: 0 is an offer paid
	 * from retryCount, 1 and 2 are end notices, 3 is a continue paid through canContinue, and 4 is
	 * a continue paid from worldX or worldY. Setting finished leaves play through the common exit
	 * at the bottom.
	 */
	private void handleContinueKey(int keyCode) {
		int finished = 0;
		switch (GameState.tileType) {
		case 0:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// Choice 0 pays 100 from retryCount when at least 100 is banked. For example, 250
				// becomes 150, the state is copied into maxHp, hp and gold, and the records are
				// saved. Otherwise the screen moves to notice 2.
				if (speedLevel == 0) {
					speedLevel = 1;
					if (GameState.retryCount >= 100) {
						GameState.tileType = 1;
						deductRetryCount(100);
						GameState.maxHp = GameState.mode + 1;
						GameState.hp = GameState.retryCount;
						GameState.gold = GameState.fadeIn;
						midlet.saveRecords();
						break;
					}
					GameState.tileType = 2;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					GameState.stage = 0;
					finished = 1;
				}
				break;
			// With speedLevel only ever 0 or 1, both -2 and -1 toggle between the two choices: 1
			// goes to 0 and 0 goes to 1.
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				GameState.stage = 0;
				finished = 1;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// isActive is set when a paid continue was refused for lack of funds. In that case
				// the notice leads to screen 6 instead of leaving.
				if (GameState.isActive) {
					setPendingScreen((byte) 6);
					break;
				}
				GameState.stage = 0;
				finished = 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				if (speedLevel == 0) {
					speedLevel = 1;
					if (canContinue()) {
						deductRetryCount(getStageCost());
						GameState.fadeIn++;
						// The stage, lives and soundId saved in winner, loser and draw are
						// restored, and the saved copies are cleared to -1.
						GameState.stage = GameState.winner;
						GameState.lives = GameState.loser;
						GameState.soundId = GameState.draw;
						GameState.winner = -1;
						GameState.loser = -1;
						GameState.draw = -1;
						resetPlayerState();
						GameState.tempL = GameState.tempE;
						GameState.tempM = GameState.tempA;
						GameState.bufferMark = 1;
						switch (GameState.difficulty) {
						case 0:
							// In difficulty 0, mode 4, already in the isDebug phase, the continue
							// restarts that phase with the camera 20 short of the stage end.
							if (GameState.mode == 4 && GameState.isDebug) {
								GameState.waitTicks = 5;
								GameState.waitPhase = 0;
								prepareStage();
								GameState.isDebug = true;
								GameState.rowCount = 0;
								GameState.buttonState = 0;
								GameState.worldY = 0;
								GameState.cameraX = getStageLength(GameState.mode) - 20;
							}
							break;
						default:
							break;
						}
						break;
					}
					// Without enough funds, the screen falls back to notice 2 and marks isActive
					// so that its confirm goes to screen 6.
					GameState.tileType = 2;
					GameState.isActive = true;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					setPendingScreen((byte) 6);
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				if (speedLevel == 0) {
					speedLevel = 1;
					int available;
					// Only difficulty 1 (worldX) and 2 (worldY) hold a balance. Any other
					// difficulty counts as 0, so the continue succeeds only when the cost is 0 or
					// less. For example, worldX 30 and cost 10 leave 20.
					switch (GameState.difficulty) {
					case 1:
						available = GameState.worldX;
						break;
					case 2:
						available = GameState.worldY;
						break;
					default:
						available = 0;
						break;
					}
					int cost = getStageCost();
					if (available >= cost) {
						switch (GameState.difficulty) {
						case 1:
							GameState.worldX -= cost;
							if (GameState.worldX < 0) {
								GameState.worldX = 0;
							}
							break;
						case 2:
							GameState.worldY -= cost;
							if (GameState.worldY < 0) {
								GameState.worldY = 0;
							}
							break;
						default:
							break;
						}
						GameState.stage = GameState.winner;
						GameState.lives = GameState.loser;
						GameState.soundId = GameState.draw;
						GameState.winner = -1;
						GameState.loser = -1;
						GameState.draw = -1;
						resetPlayerState();
						break;
					}
					GameState.tileType = 2;
					GameState.isActive = true;
					break;
				}
				if (speedLevel == 1) {
					speedLevel = 1;
					setPendingScreen((byte) 6);
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					break;
				}
				speedLevel++;
				break;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					break;
				}
				speedLevel--;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// On leaving, modes 2 and 4 reset to stage 0 and return. Every other mode also calls
		// advanceStage.
		if (finished == 1) {
			clearEffects();
			switch (GameState.mode) {
			case 2:
				GameState.lives = 0;
				GameState.soundId = 0;
				GameState.stage = 0;
				return;
			case 4:
				GameState.isDebug = false;
				GameState.stage = 0;
				GameState.isAuto = false;
				GameState.lives = 0;
				return;
			default:
				GameState.lives = 0;
				GameState.soundId = 0;
				GameState.stage = 0;
				advanceStage();
				break;
			}
		}
	}

	/**
	 * Subtracts amount and floors the balance at zero, so 50 minus 100 leaves 0.
	 */
	private static void deductRetryCount(int amount) {
		GameState.retryCount -= amount;
		if (GameState.retryCount < 0) {
			GameState.retryCount = 0;
		}
	}

	/**
	 * A confirm on stage 17 moves to stage 18. It banks spawnCount into retryCount, zeroes the
	 * counters and opens the continue screen on sub-screen 0.
	 */
	private static void enterRestState(int keyCode) {
		switch (keyCode) {
		case -7:
		case -5:
		case 103:
			GameState.stage = 18;
			GameState.retryCount += GameState.spawnCount;
			GameState.spawnCount = 0;
			GameState.enemyCount = 0;
			GameState.tileType = 0;
			GameState.speed = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * While animFrameA is 0 it runs the five-item option list selected by dialogIndex. Otherwise
	 * it runs the yes/no sub-prompt opened from item 3 or 4.
	 */
	private void handleScreenKey(int keyCode) {
		if (animFrameA == 0) {
			switch (keyCode) {
			case -7:
			case -5:
				switch (GameState.dialogIndex) {
				case 0:
					GameState.isDialog = false;
					if (GameState.cursor == 2) {
						playSound((byte) 1, true);
						return;
					}
					break;
				// Item 1 cycles coinCount between 0 and 1. Going to 1 plays sound 7; going past 1
				// stops the sound and wraps to 0.
				case 1:
					GameState.coinCount++;
					if (GameState.coinCount > 1) {
						stopSound();
						GameState.coinCount = 0;
						return;
					}
					playSound((byte) 7, false);
					return;
				case 2:
					// Item 2 flips shieldLevel between 0 and 1 and vibrates only when it turns on.
					GameState.shieldLevel ^= 1;
					if (GameState.shieldLevel == 1) {
						vibrate2(100);
						return;
					}
					break;
				case 3:
					animFrameA = 1;
					return;
				case 4:
					animFrameA = 2;
					return;
				default:
					return;
				}
				break;
			// Keys -3 and -4 change items 1 and 2 the same way a confirm does, but never close the
			// dialog or open a sub-prompt.
			case -4:
			case -3:
				if (GameState.dialogIndex == 1) {
					GameState.coinCount++;
					if (GameState.coinCount > 1) {
						stopSound();
						GameState.coinCount = 0;
						return;
					}
					playSound((byte) 7, false);
					return;
				}
				if (GameState.dialogIndex == 2) {
					GameState.shieldLevel ^= 1;
					if (GameState.shieldLevel == 1) {
						vibrate2(100);
						return;
					}
				}
				break;
			// The list wraps: -2 on item 4 goes to 0, and -1 on item 0 goes to 4.
			case -2:
				if (GameState.dialogIndex < 4) {
					GameState.dialogIndex++;
					return;
				}
				GameState.dialogIndex = 0;
				return;
			case -1:
				if (GameState.dialogIndex > 0) {
					GameState.dialogIndex--;
					return;
				}
				GameState.dialogIndex = 4;
				return;
			case 109:
				// cheat toggle, enabled only through the application property
				if ("ON".equals(((MIDlet) midlet).getAppProperty("Cheat-OnOff"))) {
					if (GameState.isGameOver) {
						GameState.isGameOver = false;
						return;
					}
					GameState.isGameOver = true;
					return;
				}
				break;
			default:
				return;
			}
		} else {
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				// Choice 0 in sub-prompt 1 wipes and saves the game data, then leaves for screen
				// 9. In sub-prompt 2 it loads the outro images if they are not loaded yet and
				// leaves for screen 11.
				if (speedLevel == 0) {
					if (animFrameA == 1) {
						speedLevel = 1;
						animFrameA = 0;
						GameState.dialogIndex = 4;
						animFrameB = 0;
						setPendingScreen((byte) 9);
						GameState.slotD = 0;
						GameState.slotE = 0;
						resetGameData();
						midlet.saveRecords();
						GameState.isDialog = false;
						return;
					}
					if (animFrameA == 2) {
						speedLevel = 1;
						animFrameA = 0;
						levelIndex = 0;
						if (copyrightImage == null) {
							copyrightImage = loadImage("/title/copyright_outro.png");
						}
						if (titleImage == null) {
							titleImage = loadImage("/title/gamevil_url.png");
						}
						setPendingScreen((byte) 11);
						return;
					}
					break;
				}
				// Choice 1 just returns to the option list.
				if (speedLevel == 1) {
					speedLevel = 1;
					if (animFrameA == 1) {
						animFrameA = 0;
						return;
					}
					if (animFrameA == 2) {
						animFrameA = 0;
					}
				}
				break;
			case -2:
				if (speedLevel == 1) {
					speedLevel = 0;
					return;
				}
				speedLevel++;
				return;
			case -1:
				if (speedLevel == 0) {
					speedLevel = 1;
					return;
				}
				speedLevel--;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * In stage 7, while page is above 5 and soundId above 0, each press uses one soundId, moves
	 * worldX and cameraX forward by 1 and sets page back to 0.
	 */
	private void handleTapAction(int keyCode) {
		switch (keyCode) {
		case -5:
		case 98:
		case 102:
		case 103:
		case 104:
		case 110:
		case 114:
		case 116:
		case 118:
		case 121:
			if (GameState.page > 5 && GameState.soundId > 0) {
				resetPlayerState();
				GameState.worldX++;
				GameState.cameraX++;
				GameState.tempL = GameState.tempE - 20;
				GameState.tempM = GameState.tempA;
				GameState.page = 0;
				GameState.soundId--;
				if (GameState.soundId == 0) {
					GameState.tempL = GameState.tempE - 20;
					GameState.isEnabled = false;
					// pageIndex 20 makes handlePlayKey ignore input while pageIndex stays above
					// zero.
					if (GameState.pageCount == 1) {
						GameState.pageIndex = 20;
					}
				}
				playSound((byte) 8, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * In stage play, an input counts only when bufferMark is 2, tempD is above zero and the
	 * mpTable distance between tempB and tempM is at most 40. A counted input scores through
	 * handleAction, moves forward through updateGameTick and then updates the per-stage and
	 * per-mode state. In difficulty 0 or 3 with isMessage set, keys go instead to the message
	 * branch at the end.
	 */
	private void handlePlayKey(int keyCode) {
		int handled = 0;
		if (GameState.difficulty != 0 && GameState.difficulty != 3 || !GameState.isMessage) {
			if (GameState.difficulty == 0 && GameState.mode == 0 && GameState.worldX == 0 && GameState.isRepeat
					|| GameState.pageIndex > 0) {
				return;
			}
			switch (keyCode) {
			case -5:
			case 98:
			case 102:
			case 103:
			case 104:
			case 110:
			case 114:
			case 116:
			case 118:
			case 121: {
				switch (GameState.difficulty) {
				case 3:
					if (!GameState.isGameOver) {
						// In difficulty 3, key -5 is ignored unless isGameOver is set.
						if (keyCode == -5) {
							return;
						}
						GameState.branch = 0;
						break;
					}
					GameState.branch = 0;
					break;
				default:
					break;
				}
				if (!GameState.isGameOver && isDirty && keyCode == -5) {
					return;
				}
				int distance = absValue(GameState.mpTable[GameState.tempB] - GameState.mpTable[GameState.tempM]);
				if (GameState.bufferMark == 2 && GameState.tempD > 0 && distance <= 40
						&& (GameState.stage != 6 || GameState.channel <= 0)) {
					// Unless isGameOver is set, any key that isFireKey rejects is scored as
					// distance 20. updateGameTick also checks for the value 20.
					if (!GameState.isGameOver && !isFireKey(keyCode)) {
						distance = 20;
					}
					// The charge gauge is re-armed only once the current animation has reached its
					// end frame.
					if (GameState.animStep == 0 && GameState.animEnd <= 0
							|| GameState.animStep != 0 && GameState.animEnd <= 1) {
						chargeGauge.visible = true;
						chargeGauge.dirty = false;
						chargeGauge.enabled = true;
						GameState.isGaugeReady = false;
					}
					handleAction(distance);
					GameState.tempI = 1;
					GameState.elapsed = GameState.tempL;
					updateGameTick(distance);
					if (GameState.stage == 8) {
						GameState.itemCount = (byte) randomRange(1, 9);
					}
					// soundId counts accepted inputs down; clearSpawn runs once, when it reaches
					// zero.
					if (GameState.soundId > 0) {
						GameState.soundId--;
						if (GameState.soundId == 0) {
							clearSpawn();
						}
					}
					switch (GameState.stage) {
					case 3:
					case 4:
						updateAttackWindow();
						break;
					case 12:
						if (GameState.soundId > 1) {
							GameState.tempC = GameState.tempK - randomRange(0, 20);
							break;
						}
						GameState.tempC = GameState.tempK;
						break;
					case 14:
						if (GameState.soundId > 0) {
							GameState.gridH = GameState.gridW;
							GameState.gridW = (byte) randomRange(0, 2);
						}
						break;
					case 15:
						if (GameState.soundId > 1) {
							GameState.isLoading = true;
						}
						break;
					case 16:
						chooseEffect();
						break;
					default:
						break;
					}
					if (GameState.animEnd == 0) {
						if (GameState.mode != 3 && GameState.mode != 4 || GameState.isDebug) {
							if (GameState.targetId >= 5) {
								playSound((byte) 8, false);
							}
						} else if (GameState.difficulty == 0 && GameState.mode == 4) {
							// In difficulty 0, mode 4, before the isDebug phase, stepTable is read
							// 40 entries ahead of buttonState.
							if (GameState.buttonState + 40 < GameState.stepTable.length - 1) {
								if (GameState.layer == 1) {
									GameState.touchX = (byte) (10 + GameState.stepTable[GameState.buttonState + 40]);
									if (GameState.targetId >= 5) {
										playSound((byte) 8, false);
									}
									GameState.buttonState++;
								} else {
									// With layer other than 1, buttonState snaps back to a
									// multiple of 8 (21 becomes 16) and the camera is moved back
									// to it.
									GameState.touchX = 18;
									GameState.buttonState -= GameState.buttonState % 8;
									if (GameState.buttonState < 0) {
										GameState.buttonState = 0;
									}
									GameState.isFinished = false;
									GameState.cameraX = GameState.buttonState;
								}
								// Reaching the end of stepTable ends this run: stage 13, 10 more
								// inputs, and the booster images are loaded.
								if (GameState.buttonState + 40 >= GameState.stepTable.length - 1) {
									GameState.stage = 13;
									GameState.soundId = 10;
									loadBoosterImages();
								}
							} else if (!GameState.isDebug && GameState.mode == 4) {
								GameState.buttonState = (byte) (GameState.stepTable.length - 1);
								if (!GameState.isDebug) {
									GameState.cameraX = getStageLength(4) - 20;
								}
								GameState.stage = 13;
								GameState.soundId = 1;
							} else {
								GameState.buttonState = 0;
							}
							// tempC is tempK minus twice the current step. For example, tempK 100
							// and step 15 give 70.
							GameState.tempC = GameState.tempK - GameState.stepTable[GameState.buttonState] * 2;
						} else {
							// In the other modes, reaching index 40 or the last index while
							// isFinished is set starts the intro scene, once, for difficulty 1 and
							// 2.
							if (GameState.isFinished && (GameState.buttonState == 40
									|| GameState.buttonState == GameState.stepTable.length - 1)) {
								GameState.isFinished = false;
								switch (GameState.difficulty) {
								case 1:
								case 2:
									if (GameState.introShown == 0) {
										GameState.introShown = 1;
										GameState.isLocal = true;
										GameState.connState = 0;
										handleSceneA(GameState.connState);
									}
									break;
								default:
									break;
								}
							}
							if (GameState.buttonState < GameState.stepTable.length - 1) {
								if (GameState.layer == 1) {
									GameState.touchX = (byte) (10 + GameState.stepTable[GameState.buttonState]);
									if (GameState.targetId >= 5) {
										playSound((byte) 8, false);
									}
								} else {
									GameState.touchX = 18;
									GameState.buttonState -= GameState.buttonState % 8;
									if (GameState.buttonState < 0) {
										GameState.buttonState = 0;
									}
									if (GameState.buttonState > 7) {
										GameState.isFinished = false;
									}
								}
							} else {
								// At the last index buttonState wraps to 0. The increment below
								// makes it 1, so the wrap never lands on index 0.
								GameState.buttonState = 0;
							}
							GameState.buttonState++;
							GameState.tempC = GameState.tempK - GameState.stepTable[GameState.buttonState] * 2;
						}
					}
					// At the end of the steps, with the camera within 20 of the stage end, mode 4
					// switches to its isDebug phase. The step index is reset and the camera is set
					// to 40.
					if (GameState.difficulty == 0 && GameState.mode == 4 && !GameState.isDebug
							&& GameState.buttonState >= GameState.stepTable.length - 1
							&& GameState.cameraX >= getStageLength(GameState.mode) - 20) {
						prepareStage();
						GameState.isDebug = true;
						GameState.rowCount = 0;
						GameState.buttonState = 0;
						GameState.cameraX = 40;
						GameState.tempL = GameState.tempE;
						GameState.tempM = GameState.tempA;
						GameState.bufferMark = 1;
						loadEventImages();
					}
					if (GameState.menuIndex > 0) {
						GameState.menuIndex--;
					}
					// In the mode that matches lastMenu, worldX at lastEvent minus 2 starts a
					// 5-input menuIndex countdown. cameraX at lastEvent plus 1 sets subState 20
					// and reloads both sprite sets from the text_new and effect_new images.
					if (GameState.mode == GameState.lastMenu) {
						if (GameState.worldX == GameState.lastEvent - 2) {
							GameState.menuIndex = 5;
						} else if (GameState.cameraX == GameState.lastEvent + 1) {
							GameState.subState = 20;
							carSprite = null;
							carSprite = new ImageSlots(2);
							for (int n = 0; n < carSprite.slotCount; n++) {
								carSprite.images[n] = loadImage(new StringBuffer().append("/play/text_new").append(n + 1)
										.append(".png").toString());
							}
							effectSprites = null;
							effectSprites = new ImageSlots(4);
							for (int n = 0; n < effectSprites.slotCount; n++) {
								effectSprites.images[n] = loadImage(new StringBuffer().append("/play/effect_new")
										.append(n + 1).append(".png").toString());
							}
						}
					}
					switch (GameState.mode) {
					case 3:
					case 4:
						if (GameState.difficulty == 0 && GameState.mode == 4 && GameState.isDebug) {
							// In the isDebug phase, once rowCount passes priceTable[15], the run
							// either continues through canContinue or goes to screen 6.
							if (GameState.rowCount > GameState.priceTable[15]) {
								if (canContinue()) {
									GameState.tempP = 40;
									GameState.tempO = 0;
									updateScrollLayout();
									handleDeath();
								} else {
									setPendingScreen((byte) 6);
								}
							}
							if (chargeGauge.colorCode == 0 && GameState.tempM == GameState.tempB
									&& GameState.stage != 2) {
								startMove((byte) 6);
							}
							addBonusScore();
							return;
						}
						GameState.buttonCount = (byte) randomRange(0, 2);
						return;
					// Mode 6 falls through only in difficulty 0 with hitCount 3, and the check
					// below needs difficulty other than 0. So randomizeCannon is reached only from
					// mode 7.
					case 6:
						if (GameState.difficulty == 0) {
							if (GameState.hitCount != 3) {
								return;
							}
							break;
						}
						return;
					case 7:
						break;
					default:
						return;
					}
					if (GameState.difficulty != 0 && GameState.hitCount != 2) {
						randomizeCannon();
					}
				}
				break;
			}
			default:
				break;
			}
			return;
		}
		// The message window is shown once, on the first confirm after confirmIndex reaches 10.
		if (!GameState.messageHandled && GameState.confirmIndex >= 10) {
			switch (keyCode) {
			case -7:
			case -5:
			case 103:
				messageWindow.show(0, 0, 0);
				GameState.messageHandled = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each field is loaded only while it is still null, so repeated calls reuse what is already
	 * loaded. It runs when mode 4 enters its isDebug phase.
	 */
	private void loadEventImages() {
		if (eventNomImage == null) {
			eventNomImage = loadImage("/play/event_nom.png");
		}
		if (badgeSprite2 == null) {
			badgeSprite2 = new ImageSlots(3);
			for (int n = 0; n < badgeSprite2.images.length; n++) {
				badgeSprite2.images[n] = loadImage(new StringBuffer().append("/play/event_nom_ani").append(n + 1)
						.append(".png").toString());
			}
		}
		if (endMarkerImage == null) {
			endMarkerImage = loadImage("/play/event_nom_icon.png");
		}
	}

	/**
	 * Difficulty 0 always uses level 2. The other difficulties use level 2 up to cameraX 140 and
	 * level 3 beyond it, so 141 gives 3.
	 */
	private void chooseEffect() {
		switch (GameState.difficulty) {
		case 0:
			configureLevel(2);
			return;
		default:
			if (GameState.cameraX <= 140) {
				configureLevel(2);
				return;
			}
			configureLevel(3);
			return;
		}
	}

	/**
	 * Moves the run forward by one accepted input. worldX always goes up by 1. cameraX goes up by
	 * 1, or by worldZ when useStep is set. Early returns hold the position for a wrong answer or a
	 * held state.
	 */
	private void updateGameTick(int step) {
		int useStep = 0;
		if (GameState.tempD <= 0) {
			return;
		}
		switch (GameState.difficulty) {
		case 0:
			// A loading input on layer 1 adds 1 to retryCount and sets the error and saving flags.
			// isLoading is cleared after every input.
			if (GameState.isLoading && GameState.layer == 1) {
				GameState.retryCount++;
				GameState.isError = true;
				GameState.isSaving = true;
			} else {
				GameState.isError = false;
			}
			GameState.isLoading = false;
			break;
		default:
			break;
		}
		switch (GameState.stage) {
		case 8:
		case 16:
			// In stages 8 and 16, the answer matches when itemCount equals answerKey minus 109
			// (112 expects 3). A miss plays sound 9, adds to tempP and returns without moving
			// forward.
			if (GameState.itemCount != GameState.answerKey - 109) {
				GameState.isTwoPlayer = true;
				playSound((byte) 9, false);
				GameState.itemIndex = 0;
				GameState.tempP++;
				GameState.targetId = -1;
				return;
			}
			GameState.isTwoPlayer = false;
			if (GameState.targetId < 5) {
				playSound((byte) 8, false);
			}
			if (GameState.stage == 8) {
				GameState.itemIndex++;
			}
			break;
		default:
			break;
		}
		if (GameState.difficulty == 0) {
			switch (GameState.mode) {
			case 1:
			case 7:
				// With 2 lives in modes 1 and 7, stages 3 and 4 and inputs scored as 20 do not
				// move forward.
				if (GameState.lives == 2 && (GameState.stage == 3 || GameState.stage == 4 || step == 20)) {
					return;
				}
				break;
			case 5:
				// While cameraX is from 50 to 79 in mode 5, moving forward uses up colCount.
				// Without any left the input is held. Using the last one resets lives, soundId and
				// stage to 0.
				if (GameState.cameraX >= 50 && GameState.cameraX < 80) {
					if (GameState.colCount > 0) {
						if (GameState.colCount - 1 == 0) {
							GameState.lives = 0;
							GameState.soundId = 0;
							GameState.stage = 0;
						}
						break;
					}
					return;
				}
				break;
			default:
				break;
			}
		}
		switch (GameState.difficulty) {
		case 0:
			if (GameState.mode == 4 && GameState.isDebug) {
				useStep = 1;
			} else {
				useStep = 0;
			}
			if (GameState.colCount > 0) {
				GameState.colCount--;
			}
			break;
		case 1:
		case 3:
			useStep = 0;
			break;
		case 2:
			useStep = 1;
			break;
		default:
			break;
		}
		GameState.worldX++;
		if (useStep == 0) {
			GameState.cameraX++;
		} else {
			randomRange(GameState.mode, step);
			GameState.cameraX += GameState.worldZ;
		}
		// The health flag makes the goal scene fire once: difficulty 1 at worldX 300, and
		// difficulty 2 at worldY 40000.
		if (GameState.health == 0) {
			int reached = 0;
			switch (GameState.difficulty) {
			case 1:
				if (GameState.worldX >= 300) {
					reached = 1;
					GameState.connState = 6;
				}
				break;
			case 2:
				if (GameState.worldY >= 40000) {
					reached = 1;
					GameState.connState = 7;
				}
				break;
			default:
				break;
			}
			if (reached == 1) {
				GameState.health = 1;
				GameState.isLocal = true;
				handleSceneA(GameState.connState);
			}
		}
	}
}
