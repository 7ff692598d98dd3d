/*
 * Runs two per-frame garage menus and a triangle-fill helper that clips to a 240x300 viewport.
 * updateEquipMenu draws the car, four stats and a sliding ring of slot icons. updateItemMenu works
 * one menu level deeper: it edits previewEquip, previewColor and previewPattern for the chosen
 * slot, compares them with equipped, and then commits, buys or cancels. The two menus share static
 * state. Each one reloads its preview copies on its first frame after menuNeedsInit is set back to
 * true.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen
{
	/**
	 * Set to true whenever a menu is left, so the next update call reloads its selection and
	 * preview copies.
	 */
	private static boolean menuNeedsInit = true;
	/**
	 * While true, updateItemMenu runs the purchase dialog instead of navigation and hides the
	 * soft-key labels.
	 */
	private static boolean confirmingPurchase;
	private static int dialogStep;
	private static String language;
	// frame of the blinking marker shown next to items that are not bought yet
	private static int newItemFrame = 44;
	/**
	 * Selected ring position for each menu level; -1 is checked for as a separate case.
	 */
	private static int menuSelection[];
	private static boolean dialogActive;
	private static int menuLevel;
	private static boolean statUnlocked;
	/**
	 * Per slot and item: column 0 is a text id and column 2 the price.
	 */
	private static int itemData[][][];
	/**
	 * Per car and slot: 0 means nothing fitted, n means item n - 1 of itemData for that slot.
	 */
	static byte equipped[][];
	/**
	 * Per-slot choice being browsed, copied from equipped on init and committed only on confirm or
	 * purchase.
	 */
	private static byte previewEquip[];
	/**
	 * Pixel offset of the slot strip while it slides; set to plus or minus 40 and eased back to 0.
	 */
	private static int menuScroll;
	static Sprite sprites[];
	static int dataTables[][][];
	private static Sprite fonts[];
	static int modeIndex;
	private static int dimThreshold;
	static int gridData[][][];
	static boolean enabledFlag;
	private static long money;
	private static long moneySpent;
	private static int currentCar;
	/**
	 * Per-car indexes into colorChoices for that car and into patternChoices.
	 */
	private static byte carColors[];
	private static byte carPatterns[];
	private static byte previewColor;
	private static byte previewPattern;
	/**
	 * Only its length is used, for the height of the swatch highlight.
	 */
	private static int swatchRows[];
	private static int colorChoices[][];
	private static int patternChoices[];
	/**
	 * Text ids of the four stat rows.
	 */
	private static int statLabels[];
	/**
	 * Indexed by carDefs column 7, then by the car's colour.
	 */
	static final int paletteOffsets[][];
	static final int carDefs[][];
	private static Sprite menuSprites[];
	static int carPanelY;
	static int panelX;
	private static int optionOffsetX;
	static int panelY;
	private static int optionOffsetY;
	static int statValueX;
	static int statY;
	static int statLabelX;
	static int slotIconsX;
	static int slotIconsY;
	static int carPreviewX;
	static int carPreviewY;
	/**
	 * Per slot: column 0 is a text id, 1 the normal icon frame, 2 the highlighted frame.
	 */
	private static int slotDefs[][];
	/**
	 * Holds clipped triangles as six ints each, three x,y pairs; clipCount counts the entries.
	 */
	private static int clipBuffer[];
	private static int clipCount;
	/**
	 * Per slot, item and car: 0 shows a price and a blinking marker and opens a purchase, 1 can be
	 * equipped, 3 is drawn with frame 21 and cannot be confirmed.
	 */
	private static byte itemStates[][][];
	private static int dialogX;
	private static int dialogY;

	private static void updateEquipMenu()
	{
		if (menuNeedsInit)
		{
			menuNeedsInit = false;
			// The car matched by findSpriteIndex(13, 8) has no slot 0 in its ring, so it starts on
			// ring position 0 (slot 1), while other cars start on slot 8.
			if (currentCar == findSpriteIndex(13 , 8))
				menuSelection[menuLevel] = 0;
			else
				menuSelection[menuLevel] = 8;
			menuScroll = 0;
			for (int i = 0; i < 8; i++)
				previewEquip[i] = equipped[currentCar][i];
		}

		// sel is the slot number and menuSelection the ring position; for that car they differ by
		// one, so position 2 is slot 3.
		int sel = menuSelection[menuLevel];
		if (currentCar == findSpriteIndex(13 , 8))
			sel = menuSelection[menuLevel] + 1;

		String caltxt = getText(0);
		showOptions(getText(148), ((confirmingPurchase) ? (null) : (getText(2))), caltxt);

		// draw the current car and the previous one
		for (int i = -1; i <= 0; i++)
		{
			int x = carPreviewX + i * menuSprites[4].getFrameWidth(0);
			menuSprites[4].drawFrame(graphics, 0, 0, carPanelY, 0, 0, 0);

			// Adding carDefs.length keeps the index non-negative: with 5 cars and currentCar 0, i
			// = -1 gives (5 + 0 - 1) % 5 = 4, the last car.
			int c = (carDefs.length + currentCar + i) % carDefs.length;

			int ammo1 = -1;
			int ammo1b = -1;
			int ammo1p = -1;

			// A positive slot 0 value turns on the overlay, with frame prc - 1 and a palette
			// offset chosen by the car's palette column and colour.
			int prc = equipped[c][0];
			if (prc > 0)
			{
				ammo1 = carDefs[c][6];
				ammo1b = prc - 1;
				ammo1p = paletteOffsets[carDefs[c][7]][carColors[c]];
			}

			drawLevelIcon(carDefs[c][2], carColors[c], carDefs[c][3], carPatterns[c], ammo1, ammo1b, ammo1p, x, carPreviewY);
		}

		// print options
		int srccood = statY;
		for (int i = 0; i < 4; i++)
		{
			int id = statLabels[i];
			// Row 2 shows text 206 instead of its label until statUnlocked is set.
			if ((i == 2) && (!statUnlocked))
				id = 206;

			fonts[0].setStyle(0);
			// French gets a space before the colon.
			if (language.equals("FR"))
				drawText(getText(id) + " :", 0, statLabelX, srccood, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(getText(id) + ":", 0, statLabelX, srccood, Graphics.TOP | Graphics.RIGHT);

			// Both values come from equipped, so this menu always shows the equipped stats and
			// drawStatBar gets no difference to draw.
			int pass_prc2 = calcPrice(currentCar, i, equipped[currentCar]);
			int pass_prc = pass_prc2;

			fonts[0].setStyle(0);
			drawText(formatPrice(currentCar, i, (pass_prc == pass_prc2) ? equipped[currentCar] : previewEquip), 0, statValueX, srccood, Graphics.TOP | Graphics.LEFT);
			drawStatBar(statLabelX + 1, srccood + 5, i, pass_prc2, pass_prc);
			srccood += 15;
		}

		int inc = slotDefs.length;
		if (currentCar == findSpriteIndex(13 , 8))
			inc = 7;

		// Drawing starts one icon left of the selection, 40 pixels per icon, and menuScroll shifts
		// the whole strip during a slide.
		int iconX = slotIconsX + menuScroll - 40;
		for (int i = menuSelection[menuLevel] - 1; i < menuSelection[menuLevel] - 1 + inc; i++)
		{
			// Adding inc before the modulo wraps the start position -1 round to the last slot.
			int c = (i + inc) % inc;
			if (currentCar == findSpriteIndex(13 , 8))
				c = 1 + ((i + inc) % inc);
			// The highlighted frame appears only after the slide has finished.
			int frame = ((sel == c) && (menuScroll == 0)) ? (slotDefs[c][2]) : (slotDefs[c][1]);
			sprites[74].drawFrame(graphics, frame, iconX, slotIconsY, 0, 0, 0);

			// blink a marker while the slot still has items that are not bought
			if (c < 8)
			{
				for (int j = 0; j < itemData[c].length; j++)
				{
					// frameCount % 10 < 5 shows the marker for five frames out of every ten; one
					// unbought item is enough.
					if ((itemStates[c][j][currentCar] == 0) && (frameCount % 10 < 5))
					{
						sprites[74].drawFrame(graphics, newItemFrame, iconX - 2, slotIconsY, 0, 0, 0);
						break;
					}
				}
			}
			iconX += 40;
		}

		fonts[1].setStyle(0);
		drawText(getText(slotDefs[sel][0]), 1, panelX, panelY, Graphics.TOP | Graphics.LEFT);

		int len = slotDefs.length;
		if (currentCar == findSpriteIndex(13 , 8))
			len = 7;
		// The ring size handed over is 7 for the special car; only a selection of -1 also saves
		// the game.
		if (getPressedItem(menuLevel, len, false, true, true))
		{
			try
			{
				if (menuSelection[menuLevel] == -1)
				{
					goBackMenu(0, true);
					menuNeedsInit = true;
					saveGame();
				}
				else
				{
					goBackMenu(0, true);
					menuNeedsInit = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Keys 3 and 4 start a 40-pixel slide from the opposite side and reset the previews of the
		// current slot and its neighbour to equipped; neighbours wrap within slots 0 to 7, so slot
		// 7 is followed by slot 0.
		if (isKeyPressed(3))
		{
			sel = menuSelection[menuLevel];
			menuScroll = -40;

			if (sel != -1 && sel != 8 && sel != 9)
			{
				int next = (sel + 1) % 8;
				previewEquip[sel] = equipped[currentCar][sel];
				previewEquip[next] = equipped[currentCar][next];
			}
			else
			{
				previewEquip[0] = equipped[currentCar][0];
			}
		}
		else if (isKeyPressed(4))
		{
			sel = menuSelection[menuLevel];
			menuScroll = 40;

			if (sel != -1 && sel != 8 && sel != 9)
			{
				int prev = (sel + 8 - 1) % 8;
				previewEquip[sel] = equipped[currentCar][sel];
				previewEquip[prev] = equipped[currentCar][prev];
			}
			else
			{
				previewEquip[7] = equipped[currentCar][7];
			}
		}

		// The offset moves 6 pixels per frame toward zero and is clamped there, so 40 takes seven
		// frames: 34, 28, ..., 4, then 0.
		if (menuScroll > 0)
		{
			menuScroll -= 6;
			if (menuScroll < 0)
				menuScroll = 0;
		}
		else if (menuScroll < 0)
		{
			menuScroll += 6;
			if (menuScroll > 0)
				menuScroll = 0;
		}

		// Key 19 closes the menu and forces a fresh init next time.
		if (isKeyPressed(19))
		{
			closeMenu();
			menuNeedsInit = true;
		}
	}

	private static void updateItemMenu()
	{
		if (menuNeedsInit)
		{
			menuNeedsInit = false;
			// Starts on the slot selected one level down and copies the current car's colour,
			// pattern and equipment into the preview fields that this menu edits.
			menuSelection[menuLevel] = menuSelection[menuLevel - 1];
			previewColor = carColors[currentCar];
			previewPattern = carPatterns[currentCar];
			for (int i = 0; i < 8; i++)
				previewEquip[i] = equipped[currentCar][i];
		}

		int sel = menuSelection[menuLevel];
		if (currentCar == findSpriteIndex(13 , 8))
			sel = menuSelection[menuLevel] + 1;

		String caltxt = getText(0);
		// A previewed item in state 3 cannot be confirmed, so the confirm label is hidden for it.
		if( (sel < 8 && previewEquip[sel] > 0) && (itemStates[sel][previewEquip[sel] - 1][currentCar] == 3) )
			caltxt = null;
		showOptions(getText(148), confirmingPurchase ? (null) : (getText(2)), confirmingPurchase ? (null) : (caltxt));

		// draw the current car and the previous one
		for (int i = -1; i <= 0; i++)
		{
			int x = carPreviewX + i * menuSprites[4].getFrameWidth(0);
			menuSprites[4].drawFrame(graphics, 0, 0, carPanelY, 0, 0, 0);

			int c = (carDefs.length + currentCar + i) % carDefs.length;

			int ammo1 = -1;
			int ammo1b = -1;
			int ammo1p = -1;

			// Only the current car shows the previewed colour and pattern.
			byte cfO = ( c == currentCar ? previewColor : carColors[c]);
			byte cfP = ( c == currentCar ? previewPattern : carPatterns[c]);

			int prc = previewEquip[0];
			if (prc > 0)
			{
				ammo1 = carDefs[c][6];
				ammo1b = prc - 1;
				ammo1p = paletteOffsets[carDefs[c][7]][cfO];
			}

			drawLevelIcon(carDefs[c][2], cfO, carDefs[c][3], cfP, ammo1, ammo1b, ammo1p, x, carPreviewY);
		}

		// print options
		int srccood = statY;
		for (int i = 0; i < 4; i++)
		{
			int id = statLabels[i];
			if ((i == 2) && (!statUnlocked))
				id = 206;

			fonts[0].setStyle(0);
			if (language.equals("FR"))
				drawText(getText(id) + " :", 0, statLabelX, srccood, Graphics.TOP | Graphics.RIGHT);
			else
				drawText(getText(id) + ":", 0, statLabelX, srccood, Graphics.TOP | Graphics.RIGHT);

			int pass_prc2 = calcPrice(currentCar, i, equipped[currentCar]);
			int pass_prc;
			// A state 3 preview counts as no change, so drawStatBar gets two equal values and the
			// equipped stats are shown.
			if( (sel < 8 && previewEquip[sel] > 0) && (itemStates[sel][previewEquip[sel] - 1][currentCar] == 3) )
				pass_prc = pass_prc2;
			else
				pass_prc = calcPrice(currentCar, i, previewEquip);

			fonts[0].setStyle(0);
			drawText(formatPrice(currentCar, i, (pass_prc == pass_prc2) ? equipped[currentCar] : previewEquip), 0, statValueX, srccood, Graphics.TOP | Graphics.LEFT);
			drawStatBar(statLabelX + 1, srccood + 5, i, pass_prc2, pass_prc);
			srccood += 15;
		}

		int inc = slotDefs.length;
		if (currentCar == findSpriteIndex(13 , 8))
			inc = 7;

		int iconX = slotIconsX + menuScroll - 40;
		for (int i = menuSelection[menuLevel] - 1; i < menuSelection[menuLevel] - 1 + inc; i++)
		{
			int c = (i + inc) % inc;
			if (currentCar == findSpriteIndex(13 , 8))
			  	c = 1 + ((i + inc) % inc);
			int frame = ((sel == c) && (menuScroll == 0)) ? (slotDefs[c][2]) : (slotDefs[c][1]);
			sprites[74].drawFrame(graphics, frame, iconX, slotIconsY, 0, 0, 0);

			// blink a marker while the slot still has items that are not bought
			if (c < 8)
			{
				for (int j = 0; j < itemData[c].length; j++)
				{
					if ((itemStates[c][j][currentCar] == 0) && (frameCount % 10 < 5))
					{
						sprites[74].drawFrame(graphics, newItemFrame, iconX - 2, slotIconsY, 0, 0, 0);
						break;
					}
				}
			}
			iconX += 40;
		}

		// The clip is reset to the whole 240x300 screen before the panel is drawn.
		graphics.setClip(0, 0, 240, 300);
		fonts[1].setStyle(0);
		drawText(getText(slotDefs[sel][0]), 1, panelX, panelY, Graphics.TOP | Graphics.LEFT);
		int prog = 0;

		// Slots 9 and 8 list patterns and colours, one 12-pixel row each; the previewed row sits
		// on a 64-pixel highlight that is swatchRows.length + 6 pixels high.
		if (sel == 9)
		{
			int y = panelY + optionOffsetY;
			prog = patternChoices.length;
			int hgt = swatchRows.length + 2;

			for (int i = 0; i < prog; i++)
			{
				if (previewPattern == i)
				{
					graphics.setColor(0x54D7FF);
					graphics.fillRect(panelX + optionOffsetX, y - 2, 64, hgt + 4);
				}
				drawBar(patternChoices[i], panelX + optionOffsetX + 2, y, 60);
				y += 12;
			}
		}
		else if (sel == 8)
		{
			int y = panelY + optionOffsetY;
			prog = colorChoices[currentCar].length;
			int hgt = swatchRows.length + 2;

			for (int i = 0; i < prog; i++)
			{
				if (previewColor == i)
				{
					graphics.setColor(0x54D7FF);
					graphics.fillRect(panelX + optionOffsetX, y - 2, 64, hgt + 4);
				}
				drawBar(colorChoices[currentCar][i], panelX + optionOffsetX + 2, y, 60);
				y += 12;
			}
		}
		else if (sel < 8)
		{
			// The black box inside the white one leaves a 1-pixel border.
			graphics.setColor(0xffffff);
			graphics.fillRect(panelX, panelY + 15, 222, 50 + 7);

			graphics.setColor(0x000000);
			graphics.fillRect(panelX + 1, panelY + 15 + 1, 220, 50 + 5);

			int y = panelY + 15 + 7;
			// Row 0 is text 231 with no item and row i is item i - 1, so prog is one more than the
			// item count and previewEquip values match row numbers.
			prog = itemData[sel].length + 1;
			for (int i = 0; i < prog; i++)
			{
				if( i > 0 )
				{
					// State 3 rows get frame 21, state 0 rows get the blinking marker and their
					// right-aligned price, and other states get nothing extra.
					if( itemStates[sel][i -1][currentCar] == 3 )
					{
						sprites[74].drawFrame(graphics, 21, panelX + 21 , y - 2, 0, 0, 0);
					}
					else if( itemStates[sel][i -1][currentCar] == 0 )
					{
						if (frameCount % 10 < 5)
							sprites[74].drawFrame(graphics, newItemFrame, panelX + 21, y, 0, 0, 0);
                        fonts[0].setStyle(0);
                        String p = formatMoney(itemData[sel][i - 1][2], true);
                        drawText(p, 0, panelX + 220 - 1, y - 5, Graphics.TOP | Graphics.RIGHT);
                    }
				}

				if (previewEquip[sel] == i)
				{
					sprites[76].drawFrame(graphics, 7, panelX + 3 + 3, y, 0, 0, 0);
				}

				int imgs = (i == 0) ? (231) : (itemData[sel][i - 1][0]);
				fonts[0].setStyle(0);
				drawText(getText(imgs), 0, panelX + 3 + 58, y - 5, Graphics.TOP | Graphics.LEFT);
				y += 12;
			}
		}

		// Navigation, confirm and cancel run only while no purchase dialog is open.
		if (!confirmingPurchase)
		{
			int len = slotDefs.length;
			if (currentCar == findSpriteIndex(13 , 8))
				len = 7;
			if (getPressedItem(menuLevel, len, false, true, true))
			{
				try
				{
					if (sel == -1)
					{
						goBackMenu(0, true);
						menuNeedsInit = true;
						saveGame();
					}
					else if( (sel != 8) && (sel != 9) )
					{
						int i;
						// An unbought item opens the purchase dialog at step 0. Nothing (0) or an
						// owned item (state 1) is equipped and saved, and the selection is copied
						// back so the level below stays on this slot. A state 3 item does nothing.
						if (((i = previewEquip[sel]) > 0) && (itemStates[sel][i - 1][currentCar] == 0))
						{
							confirmingPurchase = true;
							dialogActive = true;
							dialogStep = 0;
						}
						else if ((i == 0) || ((i > 0) && (itemStates[sel][i - 1][currentCar] == 1)))
						{
							equipped[currentCar][sel] = (byte) i;
							saveGame();
							menuSelection[menuLevel - 1] = menuSelection[menuLevel];
							closeMenu();
						}
					}
					else
					{
						// Colour and pattern cost nothing and are committed straight away.
						if( sel == 8 )
							carColors[currentCar] = previewColor;
						else if( sel == 9 )
							carPatterns[currentCar] = previewPattern;
						saveGame();
						menuSelection[menuLevel - 1] = menuSelection[menuLevel];	// memorize on which item player stopped
						closeMenu();
					}
				}
				catch (Exception e) {}
			}

			// Sliding to another slot throws away all unsaved previews, including colour and
			// pattern.
			if (isKeyPressed(3))
			{
				menuScroll = -40;

				previewColor = carColors[currentCar];
				previewPattern = carPatterns[currentCar];

				if (sel != -1 && sel != 8 && sel != 9)
				{
					int next = (sel + 1) % 8;
					previewEquip[sel] = equipped[currentCar][sel];
					previewEquip[next] = equipped[currentCar][next];
				}
				else
				{
					previewEquip[0] = equipped[currentCar][0];
				}
			}
			else if (isKeyPressed(4))
			{
				menuScroll = 40;

				previewColor = carColors[currentCar];
				previewPattern = carPatterns[currentCar];

				if (sel != -1 && sel != 8 && sel != 9)
				{
					int prev = (sel + 8 - 1) % 8;
					previewEquip[sel] = equipped[currentCar][sel];
					previewEquip[prev] = equipped[currentCar][prev];
				}
				else
				{
					previewEquip[7] = equipped[currentCar][7];
				}
			}

			// The same easing runs again after the up and down keys, so in this menu the offset
			// moves up to 12 pixels per frame.
			if (menuScroll > 0)
			{
				menuScroll -= 6;
				if (menuScroll < 0)
					menuScroll = 0;
			}
			else if (menuScroll < 0)
			{
				menuScroll += 6;
				if (menuScroll > 0)
					menuScroll = 0;
			}

			if( prog > 0 )
			{
				if (isKeyPressed(1))
				{
					if( sel == 8 )
					{
						int inc2 = colorChoices[currentCar].length;
						if( inc2 > 0 )
							previewColor = (byte)( (previewColor + inc2 - 1) % inc2);
					}
					else if( sel == 9 )
					{
						int inc2 = patternChoices.length;
						if( inc2 > 0 )
							previewPattern = (byte)( (previewPattern + inc2 - 1) % inc2);
					}
					else if (sel < 8)
						previewEquip[sel] = (byte) ((previewEquip[sel] + prog -1) % prog);

					sendCommand(1, 24, true);
				}
				else if (isKeyPressed(2))
				{
					if( sel == 8 )
					{
						int inc2 = colorChoices[currentCar].length;
						if( inc2 > 0 )
							previewColor = (byte)( (previewColor + inc2 + 1) % inc2);
					}
					else if( sel == 9 )
					{
						int inc2 = patternChoices.length;
						if( inc2 > 0 )
							previewPattern = (byte)( (previewPattern + inc2 + 1) % inc2);
					}
					else if (sel < 8)
						previewEquip[sel] = (byte) ((previewEquip[sel] + 1) % prog);

					sendCommand(1, 24, true);
				}
			}

			if (menuScroll > 0)
			{
				menuScroll -= 6;
				if (menuScroll < 0)
					menuScroll = 0;
			}
			else if (menuScroll < 0)
			{
				menuScroll += 6;
				if (menuScroll > 0)
					menuScroll = 0;
			}

			if ( isKeyPressed(19) )
			{
				// Key 19 cancels, dropping the previews and handing the selection back to the
				// level below.
				menuSelection[menuLevel - 1] = menuSelection[menuLevel];
				closeMenu();
			}
		}
		else
		{
			int sel2 = sel;
			// previewEquip holds item number plus one, so choix is the itemData index and column 2
			// of that entry is the price.
			int choix = previewEquip[sel2] - 1;
			int prc = itemData[sel2][choix][2];
			int msg = 7;

			// custom dialog drawer
			int id = slotDefs[sel2][0];
			boolean is_busy = false;
			// Without enough money the dialog uses text 3 and message 12, and runMenuChoice gets 1
			// instead of 0.
			if (money < prc)
			{
				id = 3;
				msg = 12;
				is_busy = true;
			}

			// A result of 1 marks the item bought (state 1), moves its price from money to
			// moneySpent, equips it and saves.
			if (runMenuChoice(id , is_busy ? 1 : 0) == 1)
			{
				try
				{
					itemStates[sel2][choix][currentCar] = 1;
					money -= prc;
					moneySpent += prc;
					equipped[currentCar][sel2] = previewEquip[sel2];
					saveGame();
				}
				catch (Exception e) {}
			}

			fonts[0].setStyle(0);
			fonts[0].lineHeight = fonts[0].getLineHeight() + 2;
			// The message is drawn below the dialog title with the line height raised by two
			// pixels.
			drawTextStyled(getText(msg), 0, dialogX, dialogY + fonts[2].getLineHeight(), 240, -1, Graphics.TOP | Graphics.HCENTER, true);
			fonts[0].resetStyle();

            // The price line sits under the message and is drawn only when the player can afford
            // it.
            if( money >= prc )
            {
                fonts[0].setStyle(0);
                String s = formatMoney(prc, true);
                drawText(s, 0, dialogX, dialogY + fonts[2].getLineHeight() + fonts[0].getLineHeight() + fonts[0].getLineGap() + 2, Graphics.TOP | Graphics.HCENTER);
            }
		}
	}

	private static int dimRatio(int hue)
	{
		// Maps a hue above dimThreshold linearly onto 0..256, reaching 256 at 8192, and returns 0
		// at or below the threshold; threshold 4096 and hue 6144 give (2048 << 8) / 4096 = 128.
		// dimThreshold must stay below 8192 so the divisor stays positive.
		return (hue > dimThreshold) ? (((hue - dimThreshold) << 8) / (8192 - dimThreshold)) : (0);
	}

	static void fillClippedTriangles(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Quick reject: drawing goes on if any single coordinate lies in the screen range, so only
		// triangles entirely outside are dropped here.
		if( (y1 > 0 && y1 < 300) || (y2 > 0 && y2 < 300) || (y3 > 0 && y3 < 300) || (x1 > 0 && x1 < 240) || (x2 > 0 && x2 < 240) || (x3 > 0 && x3 < 240))
		{
			/* when all points are on the same horizontal/vertical line, there is nothing to fill */
			if( ((x1 == x2) && (x2 == x3)) || ((y1 == y2) && (y2 == y3)) )
				return;

			/* when two corners nearly coincide, the triangle is drawn as lines */
			if ((x1 - x2 <= 2) && (x2 - x1 <= 2) && (y1 - y2 <= 2) && (y2 - y1 <= 2) )
			{
				// The three lines are the two long edges and the line from the midpoint of the
				// close corners, which covers a sliver that fillTriangle might leave empty.
				drawLine(graphics, x1, y1, x3, y3);
				drawLine(graphics, x2, y2, x3, y3);
				drawLine(graphics, (x1 + x2) >> 1, (y1 + y2) >> 1, x3, y3);
				return;
			}
			if ((x3 - x2 <= 2) && (x2 - x3 <= 2) && (y3 - y2 <= 2) && (y2 - y3 <= 2) )
			{
				drawLine(graphics, x3, y3, x1, y1);
				drawLine(graphics, x2, y2, x1, y1);
				drawLine(graphics, x2 + x3 >> 1, y2 + y3 >> 1, x1, y1);
				return;
			}
			if ((x3 - x1 <= 2) && (x1 - x3 <= 2) && (y3 - y1 <= 2) && (y1 - y3 <= 2) )
			{
				drawLine(graphics, x3, y3, x2, y2);
				drawLine(graphics, x1, y1, x2, y2);
				drawLine(graphics, x1 + x3 >> 1, y1 + y3 >> 1, x2, y2);
				return;
			}

			/* number of triangles in the clip buffer already handled, and read position in it */
			int max = 0;
			int index = 0;

			/* clip against the horizontal bounds of the viewport */
			clipCount = 0;
			// clipCount is reset so the shared buffer starts empty; the horizontal pass gets x
			// before y, and the vertical pass gets y before x with true.
			boolean visible = clipSegment(x1, y1, x2, y2, x3, y3, 0 - graphics.getTranslateX(), 240 + graphics.getTranslateX(), false);

			// true lets the whole triangle through to the vertical check; false means only the
			// pieces clipSegment left in clipBuffer are drawn.
			if (visible)
			{
				/* clip against the vertical bounds of the viewport */
				visible = clipSegment(y1, x1, y2, x2, y3, x3, 0, 300, true);

				if (visible)
					graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
			}
			else
			{
				// max marks where the horizontal pieces end, because the vertical pass appends its
				// own pieces after them.
				max = clipCount;
				for (int j = 0; j < max; j++)
				{
					int n1 = clipBuffer[index];
					int n2 = clipBuffer[index + 1];
					int n3 = clipBuffer[index + 2];
					int n4 = clipBuffer[index + 3];
					int n5 = clipBuffer[index + 4];
					int n6 = clipBuffer[index + 5];
					index += 6;

					/* clip against the vertical bounds of the viewport */
					visible = clipSegment(n2, n1, n4, n3, n6, n5, 0, 300, true);

					if (visible)
						graphics.fillTriangle(n1, n2, n3, n4, n5, n6);
				}
			}

			/* fill the triangles added by the vertical clipping */
			index = max * 6;
			// Vertical pieces start at max * 6 because each entry takes six ints; they are filled
			// as x,y pairs without further checks.
			for (int j = max; j < clipCount; j++)
			{
				int n1 = clipBuffer[index];
				int n2 = clipBuffer[index + 1];
				int n3 = clipBuffer[index + 2];
				int n4 = clipBuffer[index + 3];
				int n5 = clipBuffer[index + 4];
				int n6 = clipBuffer[index + 5];
				index += 6;

				graphics.fillTriangle(n1, n2, n3, n4, n5, n6);
			}
		}
	}
}
