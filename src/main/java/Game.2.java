/*
 * Holds the game's level and menu state in static fields and moves it between loaded and released.
 * advanceStep is a staged loader: each call runs one numbered step and returns false, and it
 * returns true once the final step is reached, so a level loads over many calls. unloadLevel and
 * unloadMenu drop the references those steps created, keeping one menu sprite alive. The menu
 * methods keep a stack of menu ids in choiceLimits, with animIndex as its depth. handleMenuInput
 * cycles the current item's choice and advances the animations of the visible list entries.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods share one copy of this state; Engine supplies the pack,
 * image, input and drawing helpers used here.
 */
public final class Game extends Engine {
	/**
	 * Released by unloadMenu.
	 */
	private static int[] keyActions = null;
	/**
	 * Set by load step 4 from stageOrder, indexed by stageIndex.
	 */
	private static int selectedA;
	/**
	 * Computed once at class initialisation by passing 400, 300 and 200 through scaleTime, giving
	 * three entries.
	 */
	public static final int[] difficultyTimes = {scaleTime(400), scaleTime(300), scaleTime(200)};
	/**
	 * Set to true whenever menu state changes: going back, confirming, or changing a choice.
	 */
	private static boolean dirty;
	private static Image backgroundImage;
	private static Image[] menuIcons;
	private static String languageCode;
	/**
	 * Current choice index of each menu item, for up to 10 items; openMenu zeroes it and
	 * handleMenuInput keeps each entry within 0..count-1.
	 */
	private static int[] animFrames;
	private static boolean hasChoices;
	private static boolean[] choiceFlags;
	/**
	 * Stack of parent menu ids used by the menu code; entries 0..animIndex-1 are live, and
	 * menuBack pops from it.
	 */
	private static int[] choiceLimits;
	/**
	 * Depth of the menu stack in choiceLimits; zero means menuBack has nowhere to return to.
	 */
	private static int animIndex;
	private static int currentMenuId;
	private static int[] bounds;
	private static StringBuffer textBuffer = new StringBuffer();
	static int frameIndex;
	private static int[][][] curveData;
	static boolean soundOn;
	/**
	 * Set to 1 when menuBack returns to a parent menu.
	 */
	private static int exitTimer;
	static byte[][] levelData;
	static SpriteSheet[] sprites;
	private static SpriteSheet[] cachedLayers;
	/**
	 * Scratch buffer for the greyscale icon pass; its length sets how many rows are processed at
	 * once, so it must hold at least one full icon row.
	 */
	private static int[] pixelBuffer;
	private static Image titleImage;
	private static Image subtitleImage;
	static int[][][] costTable;
	private static int[][] fallbackPixels;
	private static byte[][][] animFrames2;
	private static int[][][] animationFrames;
	private static int[][][] altPalettes;
	private static int[] frameBankIndex;
	private static boolean[] frameIsAlt;
	static SpriteSheet activeLayer;
	/**
	 * Index of the next load step that advanceStep will run; each call that does not finish
	 * increments it once.
	 */
	private static int stepIndex;
	/**
	 * Sub-position shared by several load steps: an offset into headerValues in steps 21–22, and
	 * the slot scan position in steps 59–63.
	 */
	private static int subCounter;
	private static String statusText;
	static int rowCursor;
	static int gridHeight;
	static int ammoCount;
	static int cursorX2;
	static int activeIndex;
	static int stageIndex;
	/**
	 * Read at indices 2, 3, 9, 10, 11 and 13 by the load steps, and released first by unloadLevel.
	 */
	private static int[] headerValues;
	static int levelCount;
	private static int[] paletteData;
	private static Image loadedImage;
	private static int shadeTableA;
	private static int scoreLimit;
	private static Image[][] frameImages;
	private static int clipTop;
	static int[] hitCounts;
	static int[] hitTables;
	static byte[] itemFlags;
	static long randomSeed;
	static int comboCount;
	static int bonusPoints;
	static int missionCount;
	private static short[] frameCmdCounts;
	private static short[][][] frameCommands;
	static short[][] frameExtra;
	private static boolean[] frameLoaded;
	static short[] objectParams;
	private static short[] objectParamsB;
	private static int[] eventTimes;
	private static int[][] eventPairs;
	private static byte[] byteBuffer;
	private static byte[] flagBytes;
	private static short[] attrShorts;
	static int[] objectIds;
	private static byte[] itemLayerA;
	private static byte[] colorBytes;
	static int[] enemyCounts;
	static int[] levelStats;
	static int[] bestTimes;
	static int[] ammoCounts;
	static int[] healthValues;
	static int[] energyValues;
	static int[] bonusCounts;
	static int[] hitPoints;
	private static int[] segmentScale;
	private static int[] clipTops;
	private static int[] clipYs;
	private static int[] clipHeights;
	private static short[] queueCounts;
	private static Entity[][] carQueues;
	private static SoundManager[][] effectObjects;
	private static int[][][] effectFrames;
	private static int[] effectTimers;
	private static int[] effectStates;
	private static int[] effectDelays;
	private static int[] projX;
	private static int[] projY;
	private static int[] projW;
	private static int[] projH;
	private static int currentSprite;
	private static int firstTrack;
	private static int hudLayerIndex;
	private static int hudValue;
	private static int hudCount;
	private static int hudOffset;
	private static int barColor;
	private static int scaleY;
	private static int mapLayerIndex;
	private static int startY;
	static int startX;
	static int currentLevel;
	static boolean levelLoaded;
	private static byte[] levelCodes;
	private static byte[] levelFlagsB;
	static int activeIndex2;
	static Entity[] actors;
	static Entity player;
	static Entity backdropA;
	static Entity backdropB;
	static Entity backdropC;
	private static int[] slotsA;
	private static int[] slotsB;
	private static boolean[] slotUsed;
	/**
	 * One flag per cached layer slot, 93 in all; allocated in load step 1 and dropped in step 69.
	 */
	private static boolean[] flaggedFrames = null;
	/**
	 * Set to 2 right before each createSprite call in load steps 59–63.
	 */
	private static int loadMode = -1;
	/**
	 * Three rows chosen by activeIndex2, with row 1 used when activeIndex2 is negative; column 1
	 * names the sprite that survives unloadLevel and unloadMenu.
	 */
	private static int[][] menuData = {{233, 71, 279, 6}, {234, 73, 280, 14}, {235, 72, 281, 20}};
	private static int[] itemStats;
	static int[][] cropTable;
	private static int[] listItems;
	private static int pendingChoice;
	private static int ringStart;
	private static int itemCount;
	private static int ringCapacity;
	private static SpriteSheet[] bgSprites;
	private static short[][] auxTableA;
	private static SoundManager[] anims;
	private static boolean initialized;
	private static byte[] channelMap;
	private static byte[][] levelFlags;
	static int[][] attrTable;
	private static int[] stageOrder;
	private static byte[] bossTable;

    // Runs one step of level loading; returns true once all steps are done.
    private static boolean advanceStep() {
        // Runs on every call, so memory freed by the previous step is reclaimed before the next
        // step allocates.
        System.gc();
        // Step numbers with no case, such as 2, 3 and 5, fall to default and only advance
        // stepIndex, so those calls do no work.
        switch (stepIndex) {
        	case 0:
        		stopAudio(0);
        		Engine.closePack();
        		resetLayout();
        		break;
        	case 1:
        		saveGame();
        		bgSprites[1] = null;
        		bgSprites[4] = null;
        		// The 93 entries match the slot loops in steps 59–69.
        		flaggedFrames = new boolean[93];
        		break;
        	case 4:
        		selectedA = stageOrder[stageIndex];
        		break;
        	case 8:
        		Engine.closePack();
        		break;
        	case 10:
        		// Per-level arrays are sized 8 or 9 here, and unloadLevel nulls each of them
        		// again.
        		levelStats = new int[8];
        		bestTimes = new int[9];
        		ammoCounts = new int[9];
        		healthValues = new int[9];
        		energyValues = new int[8];
        		enemyCounts = new int[8];
        		bonusCounts = new int[8];
        		hitPoints = new int[8];
        		segmentScale = new int[9];
        		clipTops = new int[8];
        		clipYs = new int[9];
        		clipHeights = new int[9];
        		queueCounts = new short[8];
        		carQueues = new Entity[8][10];
        		projX = new int[9];
        		projY = new int[9];
        		projW = new int[9];
        		projH = new int[9];
        		effectTimers = new int[9];
        		effectStates = new int[8];
        		effectDelays = new int[8];
        		effectObjects = new SoundManager[8][];
        		effectFrames = new int[8][][];
        		bounds = new int[4];
        		textBuffer = new StringBuffer();
        		attrTable = new int[10][3];
        		levelLoaded = false;
        		break;        
        	case 12:
        		// Reuses an existing bgSprites[3] if there is one, otherwise creates it; ownership
        		// then passes to sprites[76] and the bgSprites slot is cleared.
        		if (bgSprites[3] == null) {
        			bgSprites[3] = createSlot(3, 1, true, false);
        		}
        		sprites[76] = bgSprites[3];
        		bgSprites[3] = null;
        		anims = null;
        		sprites[74] = bgSprites[2];
        		ensureSpriteLoaded(5);
        		break;
        	case 13:
        		loadTrack2();
        		loadFrames();
        		break;
        	case 14:
        		// headerValues must already hold at least 14 entries by this step, because index
        		// 13 is read.
        		barColor = headerValues[9];
        		scaleY = headerValues[10];
        		shadeTableA = headerValues[11];
        		scoreLimit = headerValues[13];
        		break;
        	case 15:
        		// itemStats holds 15 values per stage, read at stageIndex*15 plus an offset; for
        		// stageIndex 2 the base is 30, so this step reads 30 and step 16 reads 34 and 33.
        		sprites[firstTrack].selectPalette(itemStats[stageIndex * 15]);
        		break;
        	case 16:
        		sprites[hudLayerIndex].selectPalette(itemStats[stageIndex * 15 + 4]);
        		// A frame count of 0 or 1 is replaced by Engine.defaultFrames, so hudCount is
        		// never below 2 unless that default is.
        		if ((hudCount = sprites[hudLayerIndex].countFrames(itemStats[stageIndex * 15 + 3])) <= 1) {
        			hudCount = Engine.defaultFrames;
        		}
        		hudValue = sprites[firstTrack].getFrameWidth(0);
        		break;
        	case 17:
        		// A levelCount of exactly 1 selects the palette at offset 11; any other count uses
        		// offset 9.
        		if (levelCount == 1) {
        			sprites[currentSprite].selectPalette(itemStats[stageIndex * 15 + 11]);
        		} else {
        			sprites[currentSprite].selectPalette(itemStats[stageIndex * 15 + 9]);
        		}
        		sprites[currentSprite].buildImages(levelCount, 0, -1, -1);
        		sprites[currentSprite].setCached(true);
        		break;
        	case 19:
        		// Stores hudCount shifted left by 12 bits, the fixed-point form; hudCount 3 gives
        		// 12288.
        		hudOffset = hudCount << 12;
        		// 1024-int scratch array that lives only until step 23 releases it.
        		paletteData = new int[1024];
        		frameImages = new Image[2][39];
        		subCounter = 0;
        		break;
        	case 20:
        		ensureSpriteLoaded(67);
        		break;
        	case 21:
        		// Pack /11 stays open through step 22, which closes it. subCounter was reset in
        		// step 19, so headerValues[2] and headerValues[3] are read.
        		Engine.openPack("/11");
        		loadedImage = loadImage(headerValues[2 + subCounter]);
        		setScreenDirect(0);
        		break;
        	case 22:
        		// A value of -1 means there is no second image, so setScreenDirect(1) is skipped,
        		// while the pack is still closed.
        		if (headerValues[3 + subCounter] != -1) {
        			loadedImage = loadImage(headerValues[3 + subCounter]);
        			setScreenDirect(1);
        		}
        		Engine.closePack();
        		break;
        	case 23:
        		paletteData = null;
        		System.gc();
        		break;
        	case 24:
        		// Both images stay referenced until steps 43 and 44 hand them to new sprite sheets
        		// and clear the fields.
        		titleImage = loadImage(24);
        		subtitleImage = loadImage(25);
        		Engine.closePack();
        		break;
        	case 26:
        		buildKeyTable();
        		// Each bossTable entry is mapped through findSpriteIndex(…, 8) to a cropTable row;
        		// this step loads that row's column 5 sprite and step 27 loads its column 4
        		// sprite.
        		for (int idx = 0; idx < bossTable.length; idx++) {
        			ensureSpriteLoaded(cropTable[findSpriteIndex(bossTable[idx], 8)][5]);
        		}
        		break;
        	case 27:
        		for (int idx = 0; idx < bossTable.length; idx++) {
        			ensureSpriteLoaded(cropTable[findSpriteIndex(bossTable[idx], 8)][4]);
        		}
        		break;
        	case 28:
        		player = new Entity(0);
        		// The player's data comes from column 8 of the current level's cropTable row, and
        		// the map layer from column 4.
        		loadCarData(cropTable[currentLevel][8], player);
        		mapLayerIndex = cropTable[currentLevel][4];
        		// These per-level values are later used as palette indices for the two map layers
        		// in step 55.
        		startX = levelCodes[currentLevel];
        		startY = levelFlagsB[currentLevel];
        		break;
        	case 29:
        		backdropA = new Entity(2);
        		backdropA.hitOffsets = new int[12];
        		// Fills indices 0–4 and 6–10 with 60; indices 5 and 11 are set separately right
        		// after the loop.
        		for (int idx = 0; idx < 12; idx++) {
        			if (idx >= 0 && idx <= 4) {
        				backdropA.hitOffsets[idx] = 60;
        			} else if (idx >= 6 && idx <= 10) {
        				backdropA.hitOffsets[idx] = 60;
        			}
        		}
        		backdropA.hitOffsets[5] = 82;
        		backdropA.hitOffsets[11] = 250;
        		backdropA.active = false;
        		ensureSpriteLoaded(7);
        		break;
        	case 30:
        		backdropB = new Entity(3);
        		loadCarData(15, backdropB);
        		// Halves the last hit offset with an arithmetic shift. This relies on loadCarData
        		// having filled hitOffsets with at least 12 entries.
        		backdropB.hitOffsets[11] >>= 1;
        		ensureSpriteLoaded(20);
        		break;
        	case 32:
        		backdropC = new Entity(4);
        		backdropC.hitOffsets = new int[12];
        		for (int idx = 0; idx < 12; idx++) {
        			backdropC.hitOffsets[idx] = 150;
        		}
        		ensureSpriteLoaded(6);
        		break;
        	case 33:
        		ensureSpriteLoaded(0);
        		ensureSpriteLoaded(1);
        		ensureSpriteLoaded(cropTable[currentLevel][4]);
        		ensureSpriteLoaded(cropTable[currentLevel][5]);
        		ensureSpriteLoaded(2);
        		break;
        	case 34:
        		ensureSpriteLoaded(70);
        		ensureSpriteLoaded(68);
        		ensureSpriteLoaded(69);
        		ensureSpriteLoaded(77);
        		subCounter = 0;
        		System.gc();
        		// Pack /10 opened here stays open through steps 43 and 44, which read entries 3
        		// and 4 from it, because no step before 55 closes it.
        		Engine.openPack("/10");
        		break;
        	case 36:
        		// Tint every non-transparent pixel with the clip colour at fixed alpha
        		int[] pixels = (int[]) sprites[2].getPixels(0);
        		for (int idx = 0; idx < pixels.length; idx++) {
        			// ~0xFFFFFF keeps only the top byte, so this test is true for any pixel whose
        			// alpha is not zero.
        			if ((pixels[idx] & ~0xFFFFFF) != 0) {
        				// Because | binds more loosely than &, this keeps clipTop's RGB and
        				// replaces the pixel's alpha byte with the constant's top byte.
        				pixels[idx] = -872415232 | clipTop & 0xFFFFFF;
        			}
        		}
        		// Images are rebuilt from the edited pixel array so the tint appears when the
        		// sheet is drawn.
        		sprites[2].buildImages(0, 0, -1, -1);
        		break;
        	case 43:
        		sprites[3] = new SpriteSheet();
        		sprites[3].init(Engine.readEntry(3), 0, titleImage);
        		// Cleared right after init so the sheet becomes the only holder of the image
        		// before collection.
        		titleImage = null;
        		System.gc();
        		break;
        	case 44:
        		sprites[4] = new SpriteSheet();
        		sprites[4].init(Engine.readEntry(4), 0, subtitleImage);
        		subtitleImage = null;
        		System.gc();
        		break;
        	case 45:
        		sprites[5].copyPalette(0, 1);
        		sprites[5].buildImages(0, 0, -1, -1);
        		sprites[5].setCached(true);
        		System.gc();
        		break;
        	case 46:
        		sprites[67].buildImages(0, 0, -1, -1);
        		sprites[67].setCached(true);
        		break;
        	case 47:
        		activeLayer = sprites[70];
        		Entity.shadowSprite = sprites[0];
        		break;
        	case 48:
        		// 180 frame slots, 83 animation entries and 93 alternate palettes; the 93 matches
        		// the cached-layer slots scanned later.
        		fallbackPixels = new int[180][];
        		costTable = new int[180][][];
        		animFrames2 = new byte[180][][];
        		animationFrames = new int[83][][];
        		altPalettes = new int[93][][];
        		frameBankIndex = new int[180];
        		frameIsAlt = new boolean[180];
        		break;
        	case 49:
        		registerFrame(83, 70, 10);
        		registerFrame(84, 70, 11);
        		registerFrame(85, 70, 12);
        		// Frames 80–82 are registered only for the language codes IT and BR.
        		if (languageCode.equals("IT") || languageCode.equals("BR")) {
        			registerFrame(80, 70, 13);
        			registerFrame(81, 70, 14);
        			registerFrame(82, 70, 15);
        		}
        		break;
        	case 50:
        		registerFrame(50, 1, 0);
        		registerFrame(51, 1, 1);
        		registerFrame(52, 1, 2);
        		registerFrame(53, 1, 3);
        		registerFrame(54, 1, 4);
        		registerFrame(55, 1, 5);
        		registerFrame(56, 1, 6);
        		registerFrame(57, 1, 7);
        		registerFrame(58, 1, 8);
        		registerFrame(59, 1, 9);
        		registerFrame(60, 1, 10);
        		registerFrame(61, 1, 11);
        		break;
        	case 51:
        		// Each set bit idx among the low 15 bits of the key mask registers frames 2*idx,
        		// 2*idx+1 and idx+35; idx 3 gives frames 6, 7 and 38, and idx 14 gives 28, 29 and
        		// 49, staying below the 50–61 range filled in step 50.
        		int keyMask = getKeyMask();
        		for (int idx = 0; idx < 15; idx++) {
        			if ((keyMask & 1 << idx) != 0) {
        				int cropValue = cropTable[findSpriteIndex(idx, 8)][4];
        				registerFrame(0 + (idx << 1), cropValue, 4);
        				registerFrame(1 + (idx << 1), cropValue, 0);
        				registerFrame(idx + 35, cropValue, 9);
        			}
        		}
        		registerFrame(34, 0, 27);
        		System.gc();
        		subCounter = 0;
        		break;
        	case 52:
        		sprites[7].selectPalette(0);
        		registerFrame(62, 7, 4);
        		registerFrame(63, 7, 13);
        		break;
        	case 53:
        		sprites[20].selectPalette(0);
        		registerFrame(66, 20, 4);
        		registerFrame(67, 3, 87);
        		registerFrame(68, 20, 2);
        		registerFrame(69, 3, 85);
        		registerFrame(71, 2, 2);
        		registerFrame(70, 20, 9);
        		break;
        	case 54:
        		registerFrame(73, 3, 0);
        		registerFrame(74, 3, 1);
        		registerFrame(75, 3, 4);
        		registerFrame(76, 3, 3);
        		registerFrame(77, 3, 2);
        		registerFrame(78, 3, 5);
        		break;
        	case 55:
        		int otherLayer = cropTable[currentLevel][5];
        		Engine.openPack("/10");
        		loadSpriteSlot(mapLayerIndex, false);
        		loadSpriteSlot(otherLayer, false);
        		sprites[mapLayerIndex].selectPalette(startX);
        		sprites[otherLayer].selectPalette(startY);
        		Entity.segmentSprite = sprites[mapLayerIndex];
        		Entity.frontSprite = sprites[otherLayer];
        		byte levelFlag;
        		// A positive first byte in the level's data adds a third layer from cropTable
        		// column 6, used as Entity.cordSprite.
        		if ((levelFlag = levelData[currentLevel][0]) > 0) {
        			int carLayer;
        			loadSpriteSlot(carLayer = cropTable[currentLevel][6], false);
        			Entity.cordSprite = sprites[carLayer];
        		}
        		Engine.closePack();
        		break;
        	case 56:
        		registerFrame(72, 6, 0);
        		break;
        	case 57:
        		Entity.wheelSprite = sprites[2];
        		break;
        	case 58:
        		subCounter = 0;
        		Engine.openPack("/35");
        		break;
        	case 59:
        	// These five steps split the 93 slots by index mod 5, so step 59 handles slots 0, 5,
        	// 10, … and slot 17 falls to step 61. Each step rescans from subCounter and resets it
        	// to 0 at the end.
        	case 60:
        	case 61:
        	case 62:
        	case 63:
        		// Each of these steps handles the flagged slots whose index falls in its residue class mod 5
        		while (subCounter < 93) {
        			if (flaggedFrames[subCounter] && stepIndex - 59 == subCounter % 5) {
        				int frameNo = subCounter;
        				int zeroOffset = 0;
        				int slot = frameNo;
        				loadMode = 2;
        				cachedLayers[slot] = createSprite(slot, 0, -1);
        			}
        			subCounter++;
        		}
        		subCounter = 0;
        		break;
        	// Uses the same mod-5 split to draw every frame of each flagged cached layer into
        	// frame index slot+87. The pack from step 58 is closed before drawing.
        	case 64:
        	case 65:
        	case 66:
        	case 67:
        	case 68:
        		Engine.closePack();
        		for (int idx = 0; idx < 93; idx++) {
        			if (flaggedFrames[idx] && stepIndex - 64 == idx % 5) {
        				for (int j = 0; j < cachedLayers[idx].frameTotal(); j++) {
        					drawFrame(idx + 87, idx, j, null, true);
        				}
        			}
        		}
        		break;
        	case 69:
        		// Any cached layer that never built images is dropped, leaving only the layers
        		// that produced output.
        		for (int idx = 0; idx < 93; idx++) {
        			int slot = idx;
        			if (cachedLayers[slot] != null && cachedLayers[slot].images == null) {
        				cachedLayers[slot] = null;
        			}
        		}
        		flaggedFrames = null;
        		System.gc();
        		break;
        	case 70:
        		initEnemies();
        		break;
        	case 72:
        		System.gc();
        		break;
        	case 73:
        		// Returns without incrementing stepIndex, so later calls keep landing on step 73
        		// and returning true.
        		return true;
        	default:
        		break;
        }
        stepIndex++;
        return false;
	}

	/**
	 * Undoes the level load. It relies on currentSprite, firstTrack, hudLayerIndex, mapLayerIndex
	 * and currentLevel still holding the values the load used, so it must run before those change.
	 */
	private static void unloadLevel() {
		headerValues = null;
		stopAudio(0);
		levelStats = null;
		bestTimes = null;
		ammoCounts = null;
		healthValues = null;
		energyValues = null;
		enemyCounts = null;
		bonusCounts = null;
		hitPoints = null;
		segmentScale = null;
		clipTops = null;
		clipYs = null;
		clipHeights = null;
		queueCounts = null;
		effectObjects = null;
		effectFrames = null;
		effectTimers = null;
		// Inner rows are cleared before the outer array is dropped.
		if (carQueues != null) {
			for (int idx = 0; idx < carQueues.length; idx++) {
				carQueues[idx] = null;
			}
			carQueues = null;
		}
		projX = null;
		projY = null;
		projW = null;
		projH = null;
		bounds = null;
		textBuffer = null;
		hitCounts = null;
		hitTables = null;
		itemFlags = null;
		int spriteA = currentSprite;
		sprites[spriteA] = null;
		int trackA = firstTrack;
		sprites[trackA] = null;
		int layerB = hudLayerIndex;
		sprites[layerB] = null;
		flagBytes = null;
		attrShorts = null;
		objectIds = null;
		frameLoaded = null;
		objectParams = null;
		objectParamsB = null;
		itemLayerA = null;
		colorBytes = null;
		if (frameImages != null) {
			for (int idx = 0; idx < frameImages.length; idx++) {
				if (frameImages[idx] != null) {
					for (int j = 0; j < frameImages[idx].length; j++) {
						frameImages[idx][j] = null;
					}
					frameImages[idx] = null;
				}
			}
			frameImages = null;
		}
		frameCmdCounts = null;
		frameExtra = null;
		if (frameCommands != null) {
			for (int idx = 0; idx < frameCommands.length; idx++) {
				if (frameCommands[idx] != null) {
					for (int j = 0; j < frameCommands[idx].length; j++) {
						frameCommands[idx][j] = null;
					}
					frameCommands[idx] = null;
				}
			}
			frameCommands = null;
		}
		channelMap = null;
		// The second map layer index is read again from cropTable for the current level, matching
		// the index used in load step 55.
		int otherLayer = cropTable[currentLevel][5];
		int layerK = mapLayerIndex;
		sprites[layerK] = null;
		sprites[otherLayer] = null;
		activeLayer = null;
		Entity.segmentSprite = null;
		Entity.frontSprite = null;
		Entity.cordSprite = null;
		Entity.shadowSprite = null;
		Entity.wheelSprite = null;
		// Each entity is disposed before its reference is cleared; the player and the three
		// backdrops follow the same pattern.
		if (actors != null) {
			for (int j = 0; j < actors.length; j++) {
				if (actors[j] != null) {
					actors[j].dispose();
					actors[j] = null;
				}
			}
		}
		if (player != null) {
			player.dispose();
			player = null;
		}
		if (backdropA != null) {
			backdropA.dispose();
			backdropA = null;
		}
		if (backdropC != null) {
			backdropC.dispose();
			backdropC = null;
		}
		if (backdropB != null) {
			backdropB.dispose();
			backdropB = null;
		}
		slotsA = null;
		slotsB = null;
		slotUsed = null;
		if (costTable != null) {
			for (int j = 0; j < costTable.length; j++) {
				if (costTable[j] != null) {
					for (int n = 0; n < costTable[j].length; n++) {
						costTable[j][n] = null;
					}
					costTable[j] = null;
				}
			}
			costTable = null;
		}
		if (animFrames2 != null) {
			animFrames2 = null;
		}
		if (animationFrames != null) {
			animationFrames = null;
		}
		if (altPalettes != null) {
			altPalettes = null;
		}
		if (frameBankIndex != null) {
			frameBankIndex = null;
		}
		if (frameIsAlt != null) {
			frameIsAlt = null;
		}
		if (fallbackPixels != null) {
			for (int j = 0; j < fallbackPixels.length; j++) {
				fallbackPixels[j] = null;
			}
			fallbackPixels = null;
		}
		// Of the first 83 sprites, only the one named by column 1 of the chosen menuData row
		// survives, trimmed by keepFrames(1, -1); with activeIndex2 at -1 that is sprite 73. That
		// sprite must be loaded, because its slot is not checked for null.
		for (int j = 0; j < 83; j++) {
			if (j == menuData[activeIndex2 > -1 ? activeIndex2 : 1][1]) {
				sprites[j].keepFrames(1, -1);
			} else {
				sprites[j] = null;
			}
		}
		eventTimes = null;
		byteBuffer = null;
		eventPairs = null;
		bossTable = null;
		resetLayout();
		System.gc();
	}

	/**
	 * Releases menu resources, keeping the same single menuData sprite as unloadLevel. menuIcons
	 * must be non-null here, because its length is read without a check.
	 */
	private static void unloadMenu() {
		for (int idx = 0; idx < 83; idx++) {
			if (idx == menuData[activeIndex2 > -1 ? activeIndex2 : 1][1]) {
				sprites[idx].keepFrames(1, -1);
			} else {
				sprites[idx] = null;
			}
		}
		resetLayout();
		keyActions = null;
		curveData = null;
		statusText = null;
		textBuffer = null;
		bounds = null;
		backgroundImage = null;
		for (int idx = 0; idx < menuIcons.length; idx++) {
			menuIcons[idx] = null;
		}
		menuIcons = null;
		attrTable = null;
		resetLayout();
		System.gc();
	}

	/**
	 * Releases any previous icons, then loads 10 icons from pack entries 14–23 of /11. Entries
	 * whose levelFlags first value is 3 get a greyscale copy instead of the plain image.
	 */
	private static void loadMenuIcons() {
		if (menuIcons != null) {
			for (int idx = 0; idx < 10; idx++) {
				menuIcons[idx] = null;
			}
			menuIcons = null;
		}
		menuIcons = new Image[10];
		Engine.openPack("/11");
		for (int idx = 0; idx < 10; idx++) {
			int slot = idx;
			if (menuIcons == null) {
				menuIcons = new Image[10];
			}
			if (levelFlags[slot][0] == 3) {
				// Locked entries get a greyscale copy of their icon
				Image source = loadImage(slot + 14);
				menuIcons[slot] = Image.createImage(source.getWidth(), source.getHeight());
				Graphics iconGraphics;
				(iconGraphics = menuIcons[slot].getGraphics()).drawImage(source, 0, 0, 0);
				Image copy = menuIcons[slot];
				int gain = Engine.brightness;
				Image target = copy;
				Graphics targetGraphics = copy.getGraphics();
				// Processes the icon in horizontal strips that fit pixelBuffer. With a buffer of
				// 4096 and a width of 64 a strip is 64 rows, so a 100-row icon is done as rows
				// 0–64, then 64–100.
				int rowsPerBlock = pixelBuffer.length / target.getWidth();
				int width = target.getWidth();
				int height = target.getHeight();
				int blockEnd = 0;
				for (int blockStart = 0; blockStart < height; blockStart = blockEnd) {
					// The last strip is clamped to the image height so it never reads past the
					// bottom.
					if ((blockEnd += rowsPerBlock) > height) {
						blockEnd = height;
					}
					readPixels(target, pixelBuffer, 0, width, 0, blockStart, width, blockEnd - blockStart);
					for (int p = 0; p < (blockEnd - blockStart) * width; p++) {
						int avg;
						// Averages the red, green and blue bytes, scales the average by
						// Engine.brightness through fixedToInt, and writes that level into all
						// three channels. The top byte of each pixel becomes zero.
						int level = Engine.fixedToInt((avg = ((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 3) * gain);
						pixelBuffer[p] = level + (level << 8) + (level << 16);
					}
					int[] rowBuffer = pixelBuffer;
					int blockHeight = blockEnd - blockStart;
					int rowWidth = width;
					int rowStart = blockStart;
					int drawWidth = width;
					int[] pixels = rowBuffer;
					Graphics gfx = targetGraphics;
					int pixelHeight = blockHeight;
					int pixelWidth = drawWidth;
					int pixelY = rowStart;
					int[] pixelsCopy = pixels;
					Graphics gfx3 = targetGraphics;
					int drawHeight = pixelHeight;
					int drawY = pixelY;
					int rowLen = rowWidth;
					int[] finalPixels = pixelsCopy;
					Graphics gfx4 = targetGraphics;
					// Writes the processed strip back onto the same image at its starting row, so
					// the icon is greyed in place.
					Engine.drawRgb(targetGraphics, finalPixels, 0, pixelWidth, 0, drawY, rowLen, drawHeight, false, true, 0, -1, true);
				}
			} else {
				menuIcons[slot] = loadImage(slot + 14);
			}
		}
		Engine.closePack();
	}

	/**
	 * Zeroes the choice and changed flag of all 10 items, empties the menu stack and clears
	 * pending input, so the new menu starts with no back history.
	 */
	private static void openMenu(int menuId) {
		for (int idx = 0; idx < 10; idx++) {
			animFrames[idx] = 0;
			choiceFlags[idx] = false;
		}
		animIndex = 0;
		currentMenuId = menuId;
		Engine.clearInput();
	}

	/**
	 * menuTree rows hold the screen id in column 0 and child menu ids from column 1; a child of -1
	 * acts as back. With push, the current id goes onto the stack and the depth grows; without
	 * push, the stack depth is unchanged, so a later menuBack skips the replaced menu.
	 */
	private static void selectMenuItem(int item, boolean push) {
		int next;
		if ((next = menuTree[currentMenuId][item + 1]) == -1) {
			menuBack();
			return;
		}
		int screen = menuTree[next][0];
		if (push) {
			// Remember the current menu so that menuBack can return to it
			choiceLimits[animIndex] = currentMenuId;
			showScreen(screen);
			currentMenuId = next;
			animIndex++;
			return;
		}
		choiceLimits[animIndex] = currentMenuId;
		replaceScreen(screen);
		currentMenuId = next;
	}

	/**
	 * At depth 0 it only marks the menu dirty. Otherwise it pops the parent id, shows that
	 * parent's screen and sends the back sound command.
	 */
	private static void menuBack() {
		dirty = true;
		if (animIndex > 0) {
			animIndex--;
			currentMenuId = choiceLimits[animIndex];
			showScreen(menuTree[currentMenuId][0]);
			exitTimer = 1;
			sendCommand(1, 12, true);
		}
	}

    private static boolean handleMenuInput(int item, int count, boolean horizontal, boolean repeat, boolean confirmExit) {
        // Key 5 or 18 confirms only when the menu has choices; it returns true at once, and any
        // exception from the sound calls is swallowed so confirming still works.
        if (hasChoices && (Engine.isKeyPressed(5) || Engine.isKeyPressed(18))) {
            try {
                if (confirmExit && soundOn) {
                    try {
                        applySound();
                    } catch (Exception ignored) {
                    }

                    sendCommand(1, 13, true);
                }
            } catch (Exception e) {
                new StringBuffer().append("Menu_update: ").append(e).toString();
            }

            dirty = true;
            return true;
        }

        int[] choices = animFrames;

        // Keys 1 and 2 move the choice on horizontal menus, keys 3 and 4 on vertical ones. Moving
        // down from 0 wraps to count-1, so with count 3 the choice goes 0 to 2.
        if (Engine.isKeyPressed(horizontal ? 1 : 3)) {
            if (choices[item] == 0) {
                choices[item] = count - 1;
            } else {
                choices[item]--;
            }

            choiceFlags[item] = true;
            dirty = true;
            sendCommand(1, 24, true);
        }

        if (Engine.isKeyPressed(horizontal ? 2 : 4)) {
            // Moving up from count-1 wraps to 0; both directions mark the item as changed and send
            // command 24.
            if (choices[item] == count - 1) {
                choices[item] = 0;
            } else {
                choices[item]++;
            }

            choiceFlags[item] = true;
            dirty = true;
            sendCommand(1, 24, true);
        }

        pendingChoice = choices[item];
        animFrames = choices;

        int cur = pendingChoice;

        // When initialized, each of the itemCount entries has its animation at the even slot
        // 2*index, and only non-null slots are advanced by the frame time.
        if (initialized) {
            int countA = itemCount;
            int choiceA = pendingChoice;
            int curA = cur;
            int choiceB = choiceA;
            int countB = countA;

            for (int slotIdx = 0; slotIdx < countB; slotIdx++) {
                int animIdx = slotIdx << 1;

                if (anims[animIdx] != null) {
                    if (curA != choiceB && (slotIdx == curA || slotIdx == choiceB)) {
                        initAnim(animIdx, auxTableA[animIdx]);
                    }

                    anims[animIdx].update(Engine.frameTime);
                }
            }
        } else {
            int[] listA = listItems;
            int countC = itemCount;
            int capacity = ringCapacity;
            int startA = ringStart;
            int choiceC = pendingChoice;
            int curB = cur;
            int choiceD = choiceC;
            int startB = startA;
            int capB = capacity;
            int countD = countC;
            int[] listB = listA;
            
            // Otherwise, it visits min(itemCount, ringCapacity) entries starting at ringStart and
            // wrapping mod itemCount. With 5 items, capacity 3 and start 4, it visits positions 4,
            // 0 and 1.
            for (int k2 = 0; k2 < (countD < capB ? countD : capB); k2++) {
                int pos = (startB + k2) % countD;
                int animSlot;

                // Selected entries use the second bank, flagged entries the third
                if (choiceD == pos) {
                    // The anims array holds three banks of itemCount slots each; with 5 items, a
                    // selected position 1 uses slot 6 and a flagged position 1 uses slot 11.
                    animSlot = pos + countD;
                } else if ((listB[pos] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    animSlot = pos + (countD << 1);
                } else {
                    animSlot = pos + 0;
                }

                // anims may be null here, so both the array and the slot are checked before
                // updating.
                if (anims != null && anims[animSlot] != null) {
                    if (curB != choiceD && (pos == curB || pos == choiceD)) {
                        initAnim(animSlot, auxTableA[animSlot]);
                    }

                    anims[animSlot].update(Engine.frameTime);
                }
            }
        }

        // Reached whenever no confirm key was pressed, so a choice change alone never ends the
        // menu.
        return false;
    }
}
