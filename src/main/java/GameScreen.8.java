/*
 * Drives a set of full-screen result and menu screens, each drawn once per frame from static state
 * shared across the whole class. The score list animates per-row totals. The final-score screen
 * slides in a bonus banner, counts up experience and luck, and may show a level-up. The selection
 * page scrolls through packed entries on five pages. finishRound picks the next screen from
 * level-completion flags. A screen's one-time setup runs while sInitState is true, and a confirm
 * press (key 5 or 18) moves to the next step or screen through changeScreen.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	private static boolean sHasPrivilegedLogin;
	private static int sStateTime;
	private static int currentRow;
	/**
	 * Starts true so the first frame of drawScoreList or drawFinalScore runs its setup. Both clear
	 * it and set it back to true when the screen is confirmed, so the next visit sets up again.
	 */
	private static boolean sInitState = true;

	static int currentScreen;

	private static int previousScreen;

	private static boolean sRedraw;

	static int screenParam;

	private static Image sArrow;
	private static Image[] sEffectImages;

	private static String sMessage;
	private static String languageCode;

	/**
	 * -1 means no row is highlighted. rollSlot always replaces it with a real value.
	 */
	private static int sHighlightRow = -1;

	private static boolean detailDirty;

	static boolean activeFlag;

	private static boolean sAltMenu;

	private static boolean sUseLocale;

	static boolean sHasSound;

	private static boolean sPrivilegedLogin;

	private static int sEndTime;

	private static int[][][] sCategoryItems;

	static byte[][] byteTables;

	static int baseValue;
	static int maxValue;

	static SpriteSheet[] sprites;

	private static SpriteSheet[] sPages;

	private static int sCentreX;

	private static int nextAvailableHole;

	static byte modeByte;

	static int startValue;
	static int endValue;
	static int stepValue;
	static int limitValue;
	static int offsetValue;

	static int comboCount;

	static int extraValue;

	static String pendingText;

	private static int sLevel;

	private static int activeColor;

	private static byte[][] sSelectLevelFlag2;

	private static boolean sLevelUpPending;

	private static boolean messageFinished;

	static int activeMode;

	static int animTick;

	private static int sViewWidth = 240;

	private static int sViewHeight = 300;

	private static int[][] sRewardInfo = { { 233, 71, 279, 6 }, { 234, 73, 280, 14 }, { 235, 72, 281, 20 } };

	private static int[][] sEffectInfo;

	private static int[][] sUpgradeInfo;

	static final int[][] CROP_INFO;

	private static int sUpgradeIndex;

	private static SpriteSheet[] sMapAssets;

	private static int[] idsA;

	private static int[][] sCategoryInfo;

	private static int[] sLevelSpawnList;

	private static byte[][] sSelectLevelFlag;

	private static int[][] sMenuItems;

	private static int sPageIndexTabIndex2;

	/**
	 * Scroll offset of the first of the three visible entries in drawSelectionPage. It is reset to
	 * 0 on every page change and before screen 43 is entered.
	 */
	private static int levelObjectLimit;

	private static int sExperienceTarget;

	private static int sExperience;

	private static int sLevelLuck;

	private static int sLevelSumInds;

	/**
	 * Experience already earned above the threshold of the current level, set up from sExperience
	 * - sLevelSpawnList[sLevel - 1]. drawFinalScore adds it back to the capped level's threshold
	 * to get the displayed value.
	 */
	private static int levelObjectLimit2;

	private static boolean messageOn;

	/**
	 * X position of the sprite 0x48 banner. drawScoreList places it off the right edge
	 * (canvasWidth plus the frame width), and drawFinalScore slides it left until it reaches 162 -
	 * boundsX.
	 */
	private static int levelObjectLimit3;

	static int[][] attrTable;

	private static boolean sAllRowsShown;

	private static int rowLast;

	private static boolean sResultFlag;

	/**
	 * Draws the border strips and areas selected by the bits of the mask.
	 */
	private static void drawFrameBorders(int mask) {
		// Each bit is tested on its own, so any mix can be drawn in one call. For example, mask 2
		// stacks 26 copies from y 65 down to y 240. Mask 0x200 covers the full height with 300 / 7
		// + 1 = 43 copies.
		if ((mask & 4) != 0) {
			drawImageColumn(65, 8);
		}
		if ((mask & 1) != 0) {
			drawImageColumn(65, 18);
		}
		if ((mask & 0x400) != 0) {
			drawImageColumn(81, 12);
		}
		if ((mask & 2) != 0) {
			drawImageColumn(65, 26);
		}
		if ((mask & 0x100) != 0) {
			drawImageColumn(85, 14);
		}
		if ((mask & 8) != 0) {
			drawImageColumn(217, 10);
		}
		if ((mask & 0x10) != 0) {
			drawImageColumn(234, 6);
		}
		if ((mask & 0x20) != 0) {
			drawImageColumn(255, 4);
		}
		if ((mask & 0x40) != 0) {
			drawImageColumn(sViewHeight - 7, 1);
		}
		if ((mask & 0x200) != 0) {
			drawImageColumn(0, sViewHeight / 7 + 1);
		}
		if ((mask & 0x80) != 0) {
			// Bit 0x80 sets the colour to white and fills a band 70 pixels high, starting at y
			// 121, across the view width.
			canvasGraphics.setColor(16777215);
			fillArea(0, 121, sViewWidth, 70);
		}
	}

	private static void drawImageColumn(int y, int count) {
		// Stacks sArrow count times at x 0 with a 7-pixel pitch. Anchor 20 is TOP|LEFT, and a
		// count of 0 draws nothing.
		for (int i = 0; i < count; i++) {
			canvasGraphics.drawImage(sArrow, 0, y + i * 7, 20);
		}
	}

	/**
	 * Toggles the option at the given index.
	 * @param i
	 * @return
	 */
	private static boolean onMenuAction(int i) {
			// Index 0 toggles sound and index 1 toggles sUseLocale. Any other index changes
			// nothing, yet still requests a redraw and returns true.
			switch(i) {
				case 0:
					if (sHasSound) {
						// Exceptions from applySound are caught here, so the toggle below still
						// happens.
						try {
							applySound();
						} catch (Exception e) {
							(new StringBuffer()).append("[!!] cGame.Menu_updateOptions: ").append(e).toString();
						}
					}
					sHasSound = !sHasSound;
					if (sHasSound) {
						// On screen 18 turning sound on sends command 0,0, and on other screens it
						// sends command 1,13. Turning sound off stops every sound through
						// SoundManager.
						if (18 ==  currentScreen) {
							sendCommand(0, 0, true);
						} else {
							sendCommand(1, 13, true);
						}
					} else {
						SoundManager.stopAll();
					}
					break;
				case 1:
					sUseLocale = !sUseLocale;
					if (sHasSound) {
						sendCommand(1, 13, true);
					}
					break;
			}
			sRedraw = true;
		return true;
	}
	
	private static void rollSlot() {
		sHighlightRow = -1;
		// sStateTime counts the calls. The call made when it is 1 always picks 0xfd, and every
		// other call picks 0xee offset by randomInt(0, 6).
		if (sStateTime == 1) {
			sHighlightRow = 0xfd;
		} else {
		sHighlightRow = 0xee + randomInt(0, 6);
		}
		sStateTime++; 
	}

	private static void drawRankPanel(int number) {
		// runTable(1) always runs. The panel itself is drawn only once sPages is loaded.
		runTable(1);
		
		if (sPages != null && sPages[0] != null) {
			if (26 == currentScreen || (12 == currentScreen && previousScreen == 27)) {
				sPages[0].setFrame(0);
				sPages[2].setFrame(1);
				if (26 == currentScreen) {
					sMapAssets[2].setFrame(1);
					sMapAssets[2].draw(canvasGraphics, 0x4d, 0x00, 0x38, 0x00, 0x00, 0x00);
					sMapAssets[2].draw(canvasGraphics, 0x4c, 0x00, 0xda, 0x00, 0x00, 0x00);
					sMapAssets[2].setFrame(0);
					drawImageColumn(0x39, 0x17);
					// Column 3 of the sUpgradeInfo row selected by upgradeRow is the body string
					// id, and the id just after it is drawn as the title.
					drawTextStyled(loadString(sUpgradeInfo[upgradeRow(sUpgradeIndex)][3] + 1), 0x02, 0x0d, 0x3c, 220, -1, 20, true);
					drawTextStyled(loadString(sUpgradeInfo[upgradeRow(sUpgradeIndex)][3]), 0x00, 0x78, 0x78, 220, -1, 3, true);
					if (number >= 238) {
						drawTextStyled(loadString(number), 0x00, 0xe6, 0xa0, 225, -1, 24, true);
					}
				} else if (12 == currentScreen && previousScreen == 27) {
					// Reached from screen 27, the panel appears only when number is at least 238.
					if (number >= 238) {
						sMapAssets[2].setFrame(1);
						sMapAssets[2].draw(canvasGraphics, 0x4d, 0x00, 0x38, 0x00, 0x00, 0x00);
						sMapAssets[2].draw(canvasGraphics, 0x4c, 0x00, 0xda, 0x00, 0x00, 0x00);
						sMapAssets[2].setFrame(0);
						drawImageColumn(0x39, 0x17);
						drawTextStyled(loadString(number), 0x00, 0x78, 0x91, 220, -1, 3, true);
					}
				}
			}
		}
	}
	
	private static void drawProgressBar(int currentRows, int totalRows) {
		sPages[0].setFrame(0);
		// No text is drawn when the previous screen was 2.
		if (previousScreen != 2 && sPages != null && sPages[0] != null) {
			if ((26 == currentScreen) && (currentRows == totalRows)) {
				// On screen 26 with the bar full, the prompt blinks: it is visible for 8 of every
				// 16 ticks of animTick.
				if ((animTick % 16) < 8) {
					drawText(loadString(0x214), 0x0, 0xeb, 0xe6, 0x18);
				}
			} else {
				drawText(sMessage, 0x0, 0xeb, 0xe6, 0x18);
			}
		}
		
		// A negative currentRows hides the bar. totalRows must be non-zero because it divides the
		// fill width.
		if (currentRows >= 0) {
			// Sprite 78 is loaded from resource "/10" on first use only. A load failure is printed
			// and drawing continues.
			if (sprites[78] == null) {
				try {
					loadResource("/10");
					loadSpriteSlot(78, true);
					releaseResource();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			int progressFullWidth = sprites[78].frameWidth(0);
			if (progressFullWidth > canvasWidth) {
				progressFullWidth = canvasWidth;
			}
			int progressWidth = (canvasWidth - progressFullWidth) >> 1;

			sprites[78].draw(canvasGraphics, 0x0, progressWidth, 0xf5, 0x0, 0, 0);

			// Frame 1 is clipped to the filled fraction. For example, a 200-pixel frame on a
			// 240-pixel canvas starts at x 20, and 3 of 4 rows gives a clip width of 150. The clip
			// is then restored to the full canvas.
			int width = progressFullWidth * currentRows / totalRows;

			canvasGraphics.setClip(progressWidth, 0x0, width, canvasHeight);
			sprites[78].draw(canvasGraphics, 0x1, progressWidth, 0xf5, 0x0, 0, 0);
			canvasGraphics.setClip(0x0, 0x0, canvasWidth, canvasHeight);
		}
	}

	private static void drawScoreList() {
		int totalScore = 0;
		if (sInitState) {
			sInitState = false;
			sAllRowsShown = false;

			// Column 0 of each attrTable row is the animated display value and column 1 is its
			// target, so the setup starts every display value at 0.
			for (int i = 0; i < 10; i++) {
				attrTable[i][0] = 0;
			}
		}
		if (sHasSound) {
			sendCommand(0, 10, true);
		}

		showOptions(loadString(0x97), (String) null, loadString(0x0));

		int titleStr = 0xfc;
		int titleY = 0x3c;
		if (sAltMenu) {
			titleStr = 0xfb;
			if (!isTopActive(4, false) && !isTopActive(5, false)) {
				// With options 4 and 5 both inactive, a line based on comboCount is drawn,
				// mirrored to 3 - comboCount when option 2 is active. For example, comboCount 1
				// becomes 2. Counts 1 and 2 use frame 0 and any other count uses frame 1, and the
				// title moves up to y 40.
				int matchCount = comboCount;
				if (isTopActive(2, false)) {
					matchCount = 3 - comboCount;
				}
				int frameCount = (matchCount == 1 || matchCount == 2) ? 0 : 1;
				sPages[1].setFrame(frameCount);
				drawText(loadString(matchCount + 0x130), 1, 0x78, 68, 17);
				titleY = 40;
			}
		}
		sPages[1].setFrame(0);
		drawText(loadString(titleStr), 0x1, 0x78, titleY, 0x11);
		sPages[1].setFrame(0);
		for (int i = 0; i < 10; i++) {
			// the last row is only shown in the alternative mode when option 5 is active
			if (i != 9 || (isTopActive(5, false) && sAltMenu)) {
				// totalScore sums only the rows reached on this frame, using their targets.
				totalScore += attrTable[i][1];
				int posId = idsA[i];
				
				sPages[1].setFrame(0);
				drawText(loadString(posId), 0x1, 0x14, 0x64 + i * 0xf, 0x14);
				sPages[1].setFrame(1);
				drawText(formatMoney((long) attrTable[i][0], true), 0x1, 220, 0x64 + i * 0xf, 0x18);

				// The step is a twentieth of the target, so a target of 400 grows by 20 per call.
				// The loop stops at the first row whose advanceClamped returns false, so later
				// rows wait for later frames.
				if (!advanceClamped(attrTable[i], attrTable[i][1] / 20)) {
					break;
				}
			}
			// Reaching index 9 without a break means every row was processed on this frame.
			if (i == 9) {
				sAllRowsShown = true;
			}
		}
		sPages[1].setFrame(0);
		if (sAllRowsShown) {
			drawText(loadString(220), 0x1, 0x14, 0xff,0x14);
			sPages[1].setFrame(1);
			drawText(formatMoney((long) totalScore, true), 0x1, 220, 0xff, 0x18);
		}
		// A first press while rows are still animating calls advanceClamped with step 0 on all
		// rows and marks them shown. A second press records the level as done and chooses the next
		// screen.
		if (wasPressed(5) || wasPressed(18)) {
			if (sAllRowsShown) {
				if (sAltMenu) {
					levelObjectLimit = 0;
				} else {
					changeScreen(38);
				}
				sSelectLevelFlag[sCentreX][nextAvailableHole] = 1;
				// Positive luck sends the game to screen 44 with the banner just off the right
				// edge. Otherwise, a privileged login goes to screen 43 in the alternative mode
				// while rowLast is below 9, or calls finishRound once rowLast reaches 9.
				if (sLevelLuck > 0) {
					levelObjectLimit3 = canvasWidth + sprites[0x48].frameWidth(0);
					changeScreen(44);
				} else if (sHasPrivilegedLogin) {
					if (rowLast < 9) {
						if (sAltMenu) {
							changeScreen(43);
							levelObjectLimit = 0;
						}
					} else {
						finishRound();
					}
				}
				sInitState = true;
			} else {
				for (int i = 0; i < 10; ++i) {
					advanceClamped(attrTable[i], 0);
				}
				sAllRowsShown = true;
			}
			sendCommand(1, 13, true);
		}
	}

	private static void drawFinalScore() {
		boolean levelUpDone = false;
		if (sInitState) {
			levelObjectLimit2 = sExperience - sLevelSpawnList[sLevel - 1];
			sLevelUpPending = false;
			sInitState = false;
			messageFinished = false;
			// In mode 2 the count-up waits until the banner has finished sliding in. In every
			// other mode it starts at once.
			messageOn = activeMode != 2;
		}

		if (sHasSound) {
			sendCommand(0, 10, true);
		}

		showOptions(loadString(0x97), (String) null, loadString(0x0));

		int[] fill = new int[4];
		sprites[0x48].fillBounds(fill, 0, 0, 0, 0, false);
		// The left bound of banner frame 0 fixes the rest position 162 - boundsX, which all the
		// checks below compare against.
		int boundsX = fill[0];
		if (activeMode != 2 || levelObjectLimit3 > 162 - boundsX) {
			int titleStr = 0xfc;
			int titleY = 0x3c;

			if (sAltMenu) {
				titleStr = 0xfb;

				if (!isTopActive(4, false) && !isTopActive(5, false)) {
					int matchCount = comboCount;
					if (isTopActive(2, false)) {
						matchCount = 3 - matchCount;
					}
					int iconId = matchCount != 1 && matchCount != 2 ? 1 : 0;

					sPages[1].setFrame(iconId);
					drawText(loadString(matchCount + 0x130), 1, 0x78, 0x44, 0x11);
					titleY = 40;
				}
			}

			sPages[1].setFrame(0);
			drawText(loadString(titleStr), 1, 0x78, titleY, 0x11);
		}

		if (activeMode == 2) {
			// Once the banner rests in mode 2, the title is replaced by a filled disc 47 pixels
			// wide at (96, 195) and a localised "+20%" label.
			if (levelObjectLimit3 <= 162 - boundsX) {
				sPages[0].setFrame(0);
				drawTextStyled(loadString(0x11c), 0, 0x78, 0x3c, 220, -1, 0x11, true);
				canvasGraphics.setColor(0xff7200);
				canvasGraphics.fillArc(96, 195, 47, 47, 0, 360);
				sPages[0].setFrame(0);
				if (languageCode.equals("TR")) {
					drawText("+%20", 0, 120, 217, 3);
				} else if (languageCode.equals("FR")) {
					drawText("+ 20 %", 0, 120, 217, 3);
				} else {
					drawText("+20%", 0, 120, 217, 3);
				}
			}

			sprites[0x48].setFrame(0);
			sprites[0x48].draw(canvasGraphics, 0, levelObjectLimit3, 0xc0, 0, 0, 0);
			canvasGraphics.setClip(0, 0, 240, 300);
		}

		sPages[0].setFrame(0);
		drawText(loadString(0x11a), 0, 0x78, 0x7d, 0x11);
		// sLevelLuck is split into digits drawn from sprite 0x52 frames and centred with 6-pixel
		// gaps. For example, 125 uses the widths of frames 1, 2 and 5 plus 12, and halves what
		// remains of 240.
		int hundreds = sLevelLuck / 100;
		int tens = sLevelLuck % 100 / 10;
		int ones = sLevelLuck % 10;
		int hundredsWidth = sprites[0x52].frameWidth(hundreds + 0);
		int tensWidth = sprites[0x52].frameWidth(tens + 0);
		int onesWidth = sprites[0x52].frameWidth(ones + 0);
		int startX;
		int tensX;
		if (hundreds > 0) {
			startX = 240 - (hundredsWidth + tensWidth + onesWidth + 12);
			startX >>= 1;
			sprites[0x52].draw(canvasGraphics, 0 + hundreds, startX, 0x9b, 0, 0, 0);
		} else {
			startX = 240 - (tensWidth + onesWidth + 6);
			startX >>= 1;
			// With no hundreds digit, a width of -6 cancels the following gap, so the tens digit
			// starts at startX.
			hundredsWidth = -6;
		}

		tensX = startX + hundredsWidth + 6;
		int onesX = tensX + tensWidth + 6;
		sprites[0x52].draw(canvasGraphics, 0 + tens, tensX, 0x9b, 0, 0, 0);
		sprites[0x52].draw(canvasGraphics, 0 + ones, onesX, 0x9b, 0, 0, 0);
		drawText("+", 1, startX - 6, 0xa5, 0x18);
		sPages[0].setFrame(0);

		// The level is capped at 29 so sLevelSpawnList[cappedLevel] can be read as the next
		// threshold. For example, at level 5 the display shows list[4] + levelObjectLimit2 out of
		// list[5], and never less than sExperience.
		int cappedLevel = sLevel < 30 ? sLevel : 29;
		int current = sLevelSpawnList[cappedLevel - 1] + levelObjectLimit2;
		int next = sLevelSpawnList[cappedLevel];
		if (current < sExperience) {
			current = sExperience;
		}

		// The French format puts a space before the colon.
		if (languageCode.equals("FR")) {
			drawText((new StringBuffer()).append(loadString(0x11a)).append(" : ").append(formatMoney((long) current, false)).append("/").append(formatMoney((long) next, false)).toString(), 0, 0x78, 0x104, 0x11);
		} else {
			drawText((new StringBuffer()).append(loadString(0x11a)).append(": ").append(formatMoney((long) current, false)).append("/").append(formatMoney((long) next, false)).toString(), 0, 0x78, 0x104, 0x11);
		}

		if (messageFinished) {
			drawFrameBorders(2);
			drawFrameBorders(2);
			drawLabels(1, 0, 0x78, 0x7a);
			int levelX;
			// After the level-up, the new level is centred. Two digits get a 2-pixel gap, so level
			// 12 uses frames 1 and 2, and stepProgress decides whether a confirm press may leave.
			if (sLevel >= 10) {
				int tensFrame = 0 + sLevel / 10;
				int tensFrameWidth = sprites[0x52].frameWidth(tensFrame);
				int onesFrame = 0 + sLevel % 10;
				levelX = 240 - sprites[0x52].frameWidth(onesFrame) - tensFrameWidth - 2;
				levelX >>= 1;
				sprites[0x52].draw(canvasGraphics, tensFrame, levelX, 0x93, 0, 0, 0);
				levelX += tensFrameWidth + 2;
				sprites[0x52].draw(canvasGraphics, onesFrame, levelX, 0x93, 0, 0, 0);
			} else {
				int onesFrame = 0 + sLevel;
				levelX = 240 - sprites[0x52].frameWidth(onesFrame);
				levelX >>= 1;
				sprites[0x52].draw(canvasGraphics, onesFrame, levelX, 0x93, 0, 0, 0);
			}

			levelUpDone = stepProgress();
		}

		// slide the bonus banner in until it reaches its resting position
		if (activeMode == 2 && levelObjectLimit3 > 162 - boundsX) {
			levelObjectLimit3 -= 3;
			// The position is clamped to the exact rest spot before the experience count-up
			// begins.
			if (levelObjectLimit3 <= 162 - boundsX) {
				levelObjectLimit3 = 162 - boundsX;
				messageOn = true;
			}
		}

		if (messageOn) {
			// updateExperience runs every frame while counting. When it returns true with a
			// level-up pending, text curve 283 is built and the screen switches to the level-up
			// phase.
			if (updateExperience() && sLevelUpPending) {
				buildTextCurve(283, 1);
				detailDirty = true;
				messageFinished = true;
				messageOn = false;
			}

			// Banked luck moves into sLevelLuck one point every third frame.
			if (sLevelSumInds > 0 && frameCounter % 3 == 0) {
				sLevelLuck += 1;
				sLevelSumInds -= 1;
			}
		}

		if (wasPressed(5) || wasPressed(18)) {
			// A press applies the level and experience changes at once and recomputes the offset
			// from sExperienceTarget.
			advanceLevel();
			updateExperience();
			sendCommand(1, 13, true);
			levelObjectLimit2 = sExperienceTarget - sLevelSpawnList[sLevel - 1];
			// When counting has stopped and the banner has settled, a finished level-up saves and
			// goes to screen 43. Otherwise, in mode 2, moving the banner one pixel past its rest
			// spot restarts the counting.
			if (!messageOn && (activeMode != 2 || levelObjectLimit3 >= 162 - boundsX)) {
				if (levelUpDone) {
					saveGame();
					changeScreen(43);
					sPageIndexTabIndex2 = 0;
					levelObjectLimit = 0;
				} else if (activeMode == 2 && levelObjectLimit3 >= 162 - boundsX) {
					levelObjectLimit3 = 162 - boundsX - 1;
					messageOn = true;
				}
			} else {
				// If counting or the slide was still running, the press skips to the end: it shows
				// the level-up if one is pending, and otherwise saves and leaves.
				levelObjectLimit3 = 162 - boundsX;
				messageOn = false;
				if (sLevelUpPending) {
					buildTextCurve(283, 1);
					detailDirty = true;
					messageFinished = true;
				} else {
					saveGame();
					changeScreen(43);
					sPageIndexTabIndex2 = 0;
					levelObjectLimit = 0;
				}
			}

			sInitState = true;
		}
	}

	private static void enterMenuState() {
		changeScreen(16);
		// A privileged login picks the menu from the held keys: A and C give 0, A alone gives 24,
		// and anything else gives 1.
		if (sHasPrivilegedLogin) {
			if (KeyState.keyA() && KeyState.keyC()) {
				enterMenu(0);
			} else if (KeyState.keyA()) {
				enterMenu(24);
			} else {
				enterMenu(1);
			}
			followRoute(1, true);
			sInitState = true;
			sEndTime = 1;
		} else {
			if (sHasSound) {
				sendCommand(0, 0, true);
			}
			sPrivilegedLogin = true;
		}

	}

	private static void drawSelectionPage() {
		// A missing table ends the round. An empty page is skipped, unless it is page 4, which
		// ends the round.
		if (sMenuItems == null) {
			finishRound();
		} else if (sMenuItems[sPageIndexTabIndex2] == null) {
			if (sPageIndexTabIndex2 == 4) {
				finishRound();
			} else {
				++sPageIndexTabIndex2;
				levelObjectLimit = 0;
			}
		} else {
			showOptions(loadString(0xec), (String) null, loadString(0x0));
			sPages[1].setFrame(0);
			drawText(loadString(0xf5), 0x1, 0x78, 0x32, 0x11);
			sPages[1].setFrame(1);
			drawTextStyled(loadString(246 + sPageIndexTabIndex2), 0x1, 0x78, 0x46, 0x78, -1, 17, true);
			String text = null;
			int textX = 0;
			int posY = 0;
			int spriteIndex = 0;
			int spriteFrame = 0;
			int imageX = 0;
			int imageY = 0;
			int anchor = 6;
			int drawnRows = 0;
			int itemCount = 0;

			// Entries end at -1 or at the end of the array.
			for (int index = 0; index < sMenuItems[sPageIndexTabIndex2].length && sMenuItems[sPageIndexTabIndex2][index] != -1; ++index) {
				// only three entries are visible at a time, starting at the scroll offset
				if (index >= levelObjectLimit && index < levelObjectLimit + 3) {
					Image image = null;
					// Each entry packs the group into the high 16 bits and the item into the low
					// 16. For example, 0x00020005 is group 2, item 5.
					int group = sMenuItems[sPageIndexTabIndex2][index] >> 16;
					int item = sMenuItems[sPageIndexTabIndex2][index] & 0xffff;
					int clipHeight = 252;
					if (sPageIndexTabIndex2 == 0) {
						text = loadString(sEffectInfo[item][2]);
						image = sEffectImages[item];
						textX = canvasWidth >> 1;
						posY = 125;
						// Subtraction binds tighter than the shift, so this is (240 - width) / 2,
						// which centres the image.
						imageX = 240 - image.getWidth() >> 1;
						imageY = 150;
						anchor = 3;
					} else if (sPageIndexTabIndex2 == 1) {
						String title = loadString(sEffectInfo[group][0]);
						text = (new StringBuffer()).append(title).append("\n").append(loadString(sUpgradeInfo[item][0])).toString();
						textX = 80;
						// Pages 1 and 3 stack their visible rows 55 pixels apart. The other pages
						// use fixed positions.
						posY = 125 + drawnRows * 55;
						spriteIndex = 74;
						spriteFrame = sUpgradeInfo[item][2];
						imageX = 50;
						imageY = posY - 15;
					} else if (sPageIndexTabIndex2 == 2) {
						text = loadString(CROP_INFO[item][0]);
						textX = canvasWidth >> 1;
						posY = 125;
						spriteIndex = CROP_INFO[item][2];
						spriteFrame = 0;
						imageX = 120;
						imageY = 210;
						anchor = 3;
					} else if (sPageIndexTabIndex2 == 3) {
						String title = loadString(sCategoryInfo[group][0]);
						text = (new StringBuffer()).append(title).append("\n").append(loadString(sCategoryItems[group][item][0])).toString();
						textX = 80;
						posY = 125 + drawnRows * 55;
						spriteIndex = 74;
						spriteFrame = sCategoryInfo[group][2];
						imageX = 50;
						imageY = posY - 15;
					} else if (sPageIndexTabIndex2 == 4) {
						text = loadString(sRewardInfo[item][0]);
						textX = canvasWidth >> 1;
						posY = 125;
						spriteIndex = sRewardInfo[item][1];
						spriteFrame = 0;
						imageX = 120;
						imageY = 150;
						clipHeight = 280;
						anchor = 3;
					}

					sPages[1].setFrame(0);
					drawTextStyled(text, 1, textX, posY, 160, -1, anchor, true);
					canvasGraphics.setClip(0, 0, 240, clipHeight);
					if (image != null) {
						canvasGraphics.drawImage(image, imageX, imageY, 0);
					} else if (sPageIndexTabIndex2 == 2) {
						// Crop sprites are drawn mirrored and animated, with their index offset by
						// 38.
						drawSpriteMirrored(0 + (spriteIndex - 38), animFrame, imageX, imageY, 0, 0);
					} else if (spriteIndex >= 0 && spriteFrame >= 0) {
						sprites[spriteIndex].draw(canvasGraphics, spriteFrame, imageX, imageY, 0, 0, 0);
					}

					canvasGraphics.setClip(0, 0, 240, 300);
					++drawnRows;
				}

				++itemCount;
			}

			if (wasPressed(5) || wasPressed(18)) {
				if (sPageIndexTabIndex2 == 4) {
					finishRound();
				} else {
					++sPageIndexTabIndex2;
					levelObjectLimit = 0;
				}

				sendCommand(1, 13, true);
			}

			// itemCount counts every entry, so the offset stays between 0 and itemCount - 3. For
			// example, 5 entries allow offsets 0 to 2.
			if (wasPressed(1)) {
				if (levelObjectLimit > 0) {
					--levelObjectLimit;
				}
			} else if (wasPressed(2) && levelObjectLimit + 3 < itemCount) {
				++levelObjectLimit;
			}

		}
	}

	private static void finishRound() {
		if (activeColor >= 100) {
			activeColor = 100;
		}

		// The level table is counted only while currentRow is -1 or -2.
		if (currentRow == -2 || currentRow == -1) {
			int completedCount = 0;
			int emptyCount = 0;
			int totalCount = 0;

			for (int i = 0; i < sSelectLevelFlag.length; ++i) {
				int j = 0;
				// Entries that are neither 0 nor 3 count as completed, and a row stops at its
				// first gap. For example, [1, 2, 3, 1] counts 2.
				while (j < sSelectLevelFlag[i].length && sSelectLevelFlag[i][j] != 3 && sSelectLevelFlag[i][j] != 0) {
					++completedCount;
					++j;
				}

				// The outer loop stops after the first row that is not full, so the count only
				// covers a fully completed run of rows.
				if (completedCount != (i + 1) * sSelectLevelFlag[i].length) {
					break;
				}
			}

			for (int i = 0; i < sSelectLevelFlag2.length; ++i) {
				for (int j = 0; j < sSelectLevelFlag2[i].length; ++j) {
					++totalCount;
					if (sSelectLevelFlag2[i][j] == 0) {
						++emptyCount;
					}
				}
			}

			// If every sSelectLevelFlag2 entry is 0, currentRow becomes 1. That value then blocks
			// the completion check below, which requires -1.
			if (emptyCount == totalCount) {
				currentRow = 1;
			}

			if (completedCount == sSelectLevelFlag.length * sSelectLevelFlag[0].length && currentRow == -1) {
				currentRow = 0;
			}
		}

		// With sResultFlag set, a non-negative currentRow leads to screen 45 and a negative one to
		// screen 38. Without it, loadScript runs for sCentreX before screen 62.
		if (sResultFlag) {
			if (currentRow >= 0) {
				changeScreen(45);
			} else {
				changeScreen(38);
			}
		} else {
			loadScript(sCentreX, 4, sResultFlag);
			changeScreen(62);
		}

	}
}
