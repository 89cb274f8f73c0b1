import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	static final int KEY_OK = 328192; // fire, left softkey or 5
	static final int KEY_BACK = 131072; // right softkey
	static final int KEY_LEFT = 260; // left or 4
	static final int KEY_UP = 65; // up or 2
	static final int KEY_RIGHT = 1032; // right or 6
	static final int KEY_DOWN = 4098; // down or 8
	/**
	 * KEY_OK contains this bit as well, so the left softkey works as OK in menus. While a mission
	 * runs, screen 17 reads it as opening the pause menu.
	 */
	static final int KEY_MENU_OPEN = 65536; // left softkey

	static String[] texts; // text resources (UI labels, menus)

	static String[] levelNames; // level names and descriptions
	static boolean gameFinished; // true once every level may be picked from the main menu
	static byte screen; // current screen state id
	static int timer = 2 * 7; // frame countdown for the boot screens
	static Image[] spriteArray; // UI sprites
	static Image hudIcons; // HUD icon atlas
	static Image hudImage = Image.createImage(176, 24); // bottom HUD bar buffer
	static Image frameBuffer = Image.createImage(176, 196 + 24); // backbuffer for rendering
	static boolean repaintNeeded; // one-shot repaint request flag
	static String primaryLabel; // left softkey label
	static String secondaryLabel; // right softkey label
	static int menuCursor; // menu cursor
	static byte stageIndex; // selected stage
	static byte menuSubCursor = 0; // cursor of the help menus
	static byte subIndex; // selected mission within the stage
	static byte selectedRank; // -2 browsing scores, -1 no new score, >=0 rank of the new score
	static byte maxSubStage; // furthest mission reached in maxStage
	static byte maxStage; // furthest stage reached
	static StringBuffer playerName = new StringBuffer("AAA"); // player name buffer
	static boolean retryMission; // restart flag handed to the level loader
	static boolean gameWon; // result of the last mission
	static int frameCount = 0; // tick counter
	static boolean quitAsked; // quit confirmation shown
	static boolean fromPauseMenu = false; // help page was opened from the pause menu
	static int viewX; // camera X
	static int viewY; // camera Y
	static int[] hudValues; // HUD switches and camera position from GameMap
	static Image menuBuffer = Image.createImage(176, 196 + 24); // cached objective bars
	static Graphics menuGraphics = menuBuffer.getGraphics(); // graphics for menuBuffer
	static String[] lastMenuItems; // objectives drawn into menuBuffer
	static int scrollOffset; // first line shown of a paged text
	static int pageSize; // lines per page of a paged text
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // small UI font
	static int tickCount = 0; // game tick counter
	static long startTime = System.currentTimeMillis(); // last second boundary of the mission clock
	private static byte[] fontPng; // PNG bytes of the bitmap font
	static Image glyphImage; // bitmap font tinted with lastFontColor
	static int lastFontColor; // last used text color
	/**
	 * Entries 51..53 are -1 because drawBitmapText maps those glyph indices to other glyphs before
	 * it reads glyphX.
	 */
	public static final short[] glyphX = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38, 42, 46, 52, 57, 61, 65, 70, 74, 78, 82, 86, 90, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 150, 152, 154, 156, 158,
			164, 170, 176, 179, 182, 188, 191, 196, 202, -1, -1, -1, 208 }; // glyph positions in the font image
	public static final byte[] glyphWidth = { 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 6, 5, 4, 4, 5, 4, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 5, 5, 6, 2, 2, 6, 3, 5, 5, 2, 3, 3, 3, 5 }; // glyph pixel widths
	public static final byte[] glyphCodes = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
			0x38, 0x39, 0x30, 0x3a, 0x2c, 0x2e, 0x21, 0x27, 0x25, 0x2d, 0x40, 0x28, 0x29, 0x26, 0x3f, 0x2a, 0x2f, (byte) 0xa1, (byte) 0xdc, (byte) 0xd6, (byte) 0xc4, (byte) 0xbf }; // glyph codes
	static byte pulseState; // offset of the enemy aim lines
	static String[] menuLines; // lines of the current paged text
	int[] keySequence = { 1, 1, 1, 2, 2, 4, 8 }; // [0] = progress, then the key sequence up, up, down, down, left, right
	static byte[] hudTimers = new byte[5]; // per-slot timers for status messages
	static short[] hudStrings = new short[5]; // per-slot text IDs
	static int[] colorTable = { 0xFF0000, 0xFFFFFF, 0x00FF00, 0xFFFF00 }; // color table
	static boolean statusShown; // true while status messages are shown
	static int[] playerScores; // high score values
	static String[] playerNames; // high score names
	int scrollX; // first tile column in the map buffer
	int scrollXEnd; // last tile column in the map buffer
	int scrollY; // first tile row in the map buffer
	int scrollYEnd; // last tile row in the map buffer
	static boolean scrollDirty; // triggers full map redraw to offscreen
	static Image mapBuffer; // cached map offscreen image
	static Graphics mapBufferGraphics; // graphics for mapBuffer
	static boolean paused; // true when not active (app in background)
	static boolean running = true; // main loop active
	static boolean painting; // set while paint() runs
	static long lastFrameTime; // timestamp for frame pacing
	static int keyMask = 0; // currently active key bits
	static int keysPressed = 0; // keys pressed since the last tick
	static int keysReleased = 0; // keys released since the last tick
	static int keyHeld = 0; // key bits always added to keyMask
	static byte reservedByte = 0; // unused
	static int soundCount = 0; // number of sound players
	static Player[] players; // sound players array
	static int currentSound = -1; // currently playing sound index
	static boolean soundEnabled; // global sound enable
	static byte totalMissions; // total number of missions
	static short[] levelCount; // per-stage value read from /config
	static short[][] levelCells; // per-stage mission values
	static String[][] levelFiles; // per-mission resource names
	static short[] stageNameIds; // per-stage name id
	static short[] stageTextIds; // per-stage description id
	static short[][] levelX; // per-mission value read from /config
	public static short[][] protoTable; // actor prototype table
	static Image[][] imageSets; // actor images {normal, mirrored}
	static Image[] tileSheets; // tile sheet images {normal, mirrored}
	static String lastTileSheet = ""; // last tile sheet resource
	static int loadStep; // loading state machine step
	static int loadProgress; // 0..100 for load bar / 1000 done
	static DataInputStream dataStream; // stream of the resource being loaded
	static byte[] rawData; // raw loaded resource buffer
	public static int mapWidth; // map width in tiles
	public static int mapHeight; // map height in tiles
	public static int tileSize; // tile size in pixels
	public static int tileShift; // log2(tileSize)
	public static int tilesPerRow; // number of tiles per tileset row
	public static int mapPixelWidth; // offscreen map image width
	public static int mapPixelHeight; // offscreen map image height
	public static byte[] tileIndex; // tile indices per cell (-1 = empty)
	static int particleCount = 36; // number of weather particles
	private int[] sparkX = new int[particleCount]; // particle X positions
	private int[] sparkY = new int[particleCount]; // particle Y positions
	private int[] sparkSpeed = new int[particleCount]; // particle speed
	private int[] sparkDir = new int[particleCount]; // particle direction
	private byte[] sparkKind = new byte[particleCount]; // particle type
	private int sparkPhase; // shared particle direction
	private int sparkTimer; // frames until the direction changes
	private boolean starsPlaced = false; // star particles initialized
	private boolean rainPlaced = false; // rain particles initialized
	static boolean particlesMove = true; // particles move when true
	static int soundCounter = 1; // unused
	int unusedA = 0; // unused
	int rainSpeed = 6; // rain speed default
	int rainBase = 2; // base rain speed
	int sparkBase = 20; // base direction change period
	static Random rng = new Random(); // particle RNG
	static int rainCount = 12; // number of rain drops
	static int imageWidth = 0; // image width
	static int imageHeight = 0; // image height
	static int bitDepth = 0; // bits per pixel (4 or 8)
	static int paletteSize = 0; // palette size in bytes
	static int transparentFirst = 0; // 1 if the first palette colour is transparent
	static int pixelSize = 0; // size of the stored pixel rows
	static int trnsSize = 0; // size of the tRNS chunk
	static int outSize = 0; // size of the built PNG
	static int outOffset = 0; // offset of the IDAT chunk type
	static boolean oddWidth = true; // odd image width
	static int writePos = 0; // write position in outBuffer
	static int[] crcTable = new int[256]; // CRC-32 table
	static boolean crcReady = false; // crcTable built
	static byte[] outBuffer = null; // PNG being built
	static Command okCommand; // 'OK' button
	static Command backCommand; // 'Back' button
	static byte[] inBuffer; // compressed input buffer (LZMA)
	static int inLimit; // decompression input length limit
	static long rangeRange; // range for LZMA decompression
	static long rangeCode; // code for LZMA decompression
	static int streamEnd; // set when the input is exhausted
	static int inPos; // input position for LZMA decompression
	static byte[] decodedData; // decompressed resource data
	static short[] lzmaProbs; // LZMA probability model
	static int decodedLength; // decompressed output size
	static int reservedCounter = 0; // unused

	public GameCanvas() {
		this.setFullScreenMode(true); // Enable full screen mode
		screen = 40; // Start with the boot logos
		// The record is read before anything else so soundEnabled holds before the first playSound
		// call.
		byte[] soundRecord = readRecord("RainBowSix3_SOUND"); // Read saved sound toggle from record store
		if (soundRecord == null) { // First run? No record yet
			soundEnabled = true; // Default to sound enabled
		} else {
			// saveSound writes one byte; the 40-byte blank record of readRecord holds no choice yet.
			soundEnabled = (soundRecord.length != 1) || (soundRecord[0] == 1); // Use saved value when present
		}
		// The texts, level tables, scores and flags must be loaded before any screen draws.
		// loadProto must come before advanceLoad calls readActor.
		loadConfig(); // Load level/UI configuration resources
		loadProto(); // Load prototype actor data
		// Slots 0..5 are filled by loadUtilImages; slots 2..5 are set to null again after the boot
		// and splash screens.
		spriteArray = new Image[6]; // Allocate space for UI sprites
		loadUtilImages(); // Load UI images
		this.setCommandListener(this); // Handle softkeys (OK/Back) via commandAction
	}

	/*
	 * Open the pause menu when a mission is running.
	 */
	static void openPauseMenu() {
		// Acts only during a running mission. hideNotify followed by showNotify opens the pause
		// menu once, because the second call finds screen 20.
		if (screen == 17) {
			screen = 20; // Select pause menu screen
			menuCursor = 0; // 0 = Continue
			quitAsked = false; // no quit confirmation
			menuLines = split(levelNames[GameMap.missionActor.attrs[10]], "#"); // Mission objective text
			GameMap.setHint(0, 2);
		}
	}

	/*
	 * Called when a mission ends. won -> true when the player completed the
	 * mission. retry -> true when the mission should be loaded again.
	 */
	public static void endLevel(boolean won, boolean retry) {
		gameWon = won; // Remember win state for later screens
		retryMission = retry;
		// GameMap.unload runs before either branch, so a retry reloads the whole mission through
		// screen 16.
		GameMap.unload(); // Unload heavy map resources
		tileIndex = null;
		if (won) {
			GameMap.clearSelection();
			menuCursor = 0;
			// Last mission of the last stage → show the ending
			if ((subIndex == levelCells[stageIndex].length - 1) && (stageIndex == levelCount.length - 1)) {
				setMenu(texts[98], "#", 7); // Show final result text block
				screen = 21; // Go to final screen
				repaintNeeded = true; // Request repaint
			} else {
				// GameMap.allStagesOpen skips the summary and the score entry and goes straight to the
				// next mission.
				if (GameMap.allStagesOpen) {
					advanceStage(); // Move to next mission
				} else {
					screen = 18; // Show mission summary
					repaintNeeded = true; // Ask for repaint
				}
			}
		} else {
			if (retry) {
				showLevelIntro(); // Return to level intro
				screen = 16; // Load the mission again
				repaintNeeded = true; // Request repaint
			} else {
				showLevelIntro(); // Return to level intro
			}
		}
	}

	/*
	 * Shows the description of the selected stage (screen 15).
	 */
	static void showLevelIntro() {
		screen = 15; // Screen for level intro
		repaintNeeded = true; // Ask for repaint
		setMenu(levelNames[stageTextIds[stageIndex]], "#", 7); // Description
	}

	/*
	 * Main game tick. Called once per frame. Reads input, updates timers/state, and
	 * moves between screens. Rendering is done in render().
	 */
	public void tick() {
		frameCount++; // Increase global frame counter (used for flicker/animations)
		try {
			pollKeys(); // Convert raw key events to logical key bits
			switch (screen) { // Main state machine
			case 0: // Splash → after timeout go to the loading fade
				if (--timer <= 0) {
					setMenu(texts[124], "#", 16);
					// Free splash images
					spriteArray[2] = null;
					spriteArray[3] = null;
					System.gc(); // Ask GC to reclaim memory
					timer = 2;
					screen = 30;
				}
				break;
			case 1: // Loading screen → progress bar; then title
				advanceLoad(); // Load data step by step
				if (loadProgress == 1000) { // 1000 = done
					loadStep = 0; // Reset loading state
					loadProgress = 0; // Reset progress
					screen = 2; // Title screen
					playSound(2, 2);
				}
				break;
			case 2: // Title → on any key go to main menu
				if (takeAnyKey()) {
					quitAsked = false;
					menuCursor = 0;
					screen = 3; // Main menu
					playSound(3, 1);
				}
				break;
			case 3: // Main menu
				if (quitAsked) { // Quit confirmation open
					if (consumeKey(KEY_BACK, true)) {
						quitAsked = false;
						break;
					}
					if (consumeKey(KEY_OK, true)) {
						running = false; // Quit the game
					}
					break;
				}
				checkSequence(keyMask);
				if (consumeKey(KEY_OK, true)) { // Selection pressed
					// Cursor 0..6 maps to screens 4 level select, 5 unlocked level select, 6 sound
					// toggle, 7 high scores, 8 help, 9 about, 10 quit.
					screen = (byte) (3 + menuCursor + 1); // Jump to the screen of the selected item
					if (screen == 5) { // Unlocked level select: show its notice first
						screen = 11;
						setMenu(texts[128], "#", 6);
					} else if (screen == 6) { // Sound toggle item
						soundEnabled = !soundEnabled;
						saveSound(soundEnabled); // Persist sound setting
						screen = 3;
					} else if (screen == 10) { // Quit
						quitAsked = true;
						screen = 3;
					} else if ((screen != 7) && (screen != 5)) {
						if (screen == 4) { // Level select
							stageIndex = 0;
							selectedRank = -2;
							GameMap.allStagesOpen = false;
						} else if (screen == 8) { // Help
							stageIndex = 0;
							selectedRank = -2;
							GameMap.allStagesOpen = false;
						} else if (screen == 9) { // About
							setMenu(texts[109] + "##" + texts[110] + "#" + texts[111] + "##" + texts[120] + "#" + texts[119] + " " + CMIDlet.instance.getAppProperty("MIDlet-Version") + "#" + texts[122]
									+ "##" + texts[1] + "#" + texts[132] + texts[121] + "#" + texts[133] + texts[2] + "#" + texts[134] + texts[3] + "#" + texts[135] + texts[4] + "#" + texts[136] + texts[5] + "#" + texts[137]
									+ texts[6] + "#" + texts[138] + texts[7] + "#" + texts[139] + texts[8] + "#" + texts[140] + texts[9] + "#" + texts[141] + texts[10] + "#" + texts[142] + texts[143] + "##" + texts[144],
									"#", 9);
							repaintNeeded = true;
						}
					} else { // High scores
						stageIndex = 0;
						selectedRank = -2;
					}
					playSound(4, 1);
				} else if ((consumeKey(KEY_LEFT, true)) || (consumeKey(KEY_UP, true))) { // Move cursor up
					// The cursor wraps within 0..6. Item 1 is skipped in both directions until
					// gameFinished unlocks it.
					if (--menuCursor < 0) {
						menuCursor = 6;
					}
					if ((!gameFinished) && (menuCursor == 1)) { // Skip the locked item
						menuCursor = 0;
					}
				} else if ((consumeKey(KEY_RIGHT, true)) || (consumeKey(KEY_DOWN, true))) { // Move cursor down
					if (++menuCursor > 6) {
						menuCursor = 0;
					}
					if ((!gameFinished) && (menuCursor == 1)) { // Skip the locked item
						menuCursor = 2;
					}
				}
				keyMask = 0; // Clear all key bits after processing
				break;
			case 4: // Level select screen
				if (consumeKey(KEY_OK, true)) {
					subIndex = 0;
					showLevelIntro();
					playSound(4, 1);
					break;
				}
				if (consumeKey(KEY_BACK, true)) {
					menuCursor = 0;
					screen = 3;
					playSound(4, 1);
					break;
				}
				if ((consumeKey(KEY_LEFT, true)) || (consumeKey(KEY_UP, true))) { // Previous stage
					if (--stageIndex < 0) {
						// Wraps to the last stage reached. After the notice on screen 11,
						// GameMap.allStagesOpen allows every stage.
						stageIndex = (GameMap.allStagesOpen) ? (byte) (levelCells.length - 1) : maxStage;
					}
					break;
				}
				if ((consumeKey(KEY_RIGHT, true)) || (consumeKey(KEY_DOWN, true))) { // Next stage
					byte limit = GameMap.allStagesOpen ? (byte) (stageNameIds.length - 1) : maxStage;
					if (stageIndex >= limit) {
						stageIndex = 0;
					} else {
						stageIndex++;
					}
				}
				break;
			case 7: // High Score screen
				if (selectedRank == -2) { // Browsing
					if (consumeKey(KEY_BACK, true)) {
						screen = 3;
						break;
					}
					if (consumeKey(KEY_LEFT, true)) { // previous mission
						if (subIndex > 0) {
							subIndex--;
						} else if (stageIndex > 0) {
							stageIndex--;
							// Browsing wraps over all missions of all stages in order.
							subIndex = (byte) (levelCells[stageIndex].length - 1);
						} else {
							stageIndex = (byte) (levelCount.length - 1);
							subIndex = (byte) (levelCells[stageIndex].length - 1);
						}
						break;
					}
					if (consumeKey(KEY_RIGHT, true)) { // next mission
						if (subIndex < levelCells[stageIndex].length - 1) {
							subIndex++;
						} else if (stageIndex < levelCount.length - 1) {
							stageIndex++;
							subIndex = 0;
						} else {
							stageIndex = 0;
							subIndex = 0;
						}
					}
					break;
				}
				if (consumeKey(KEY_OK, true)) { // Proceed to next mission after entering a score
					advanceStage();
					System.gc();
				}
				break;
			case 8: // Help menu
				if (consumeKey(KEY_OK, true)) { // Open selected page
					screen = 41;
					if (menuSubCursor < 2) {
						setMenu(texts[155 + menuSubCursor], "#", 8);
					} else if (menuSubCursor == 2) {
						setMenu(texts[40] + "#" + texts[41] + "##" + texts[42] + "#" + texts[43] + "##" + texts[44] + "#" + texts[45] + "#" + texts[46] + "#" + texts[47] + "##" + texts[48] + "#" + texts[49] + "##" + texts[113] + "#" + texts[114] + "#",
								"#", 8);
					} else if (menuSubCursor == 3) {
						setMenu(texts[145] + "##" + texts[146] + "#" + texts[147] + "#" + texts[148] + "#" + texts[149] + "#" + texts[150], "#", 8);
					}
					repaintNeeded = true;
					playSound(4, 1);
					break;
				}
				if (consumeKey(KEY_BACK, true)) { // Back to main menu
					menuSubCursor = 0;
					screen = 3;
					break;
				}
				if ((consumeKey(KEY_LEFT, true)) || (consumeKey(KEY_UP, true))) { // Move cursor up with wrap
					if (menuSubCursor == 0) {
						// Setting 4 before the decrement wraps the cursor from 0 to 3. The down
						// branch does the same from 3 to 0 via -1.
						menuSubCursor = 4;
					}
					menuSubCursor--;
					break;
				}
				if ((consumeKey(KEY_RIGHT, true)) || (consumeKey(KEY_DOWN, true))) { // Move cursor down with wrap
					if (menuSubCursor == 3) {
						menuSubCursor = -1;
					}
					menuSubCursor++;
				}
				break;
			case 9: // Paged about text
				if (consumeKey(KEY_OK, true)) { // next page
					if ((pageSize + scrollOffset) < menuLines.length) {
						scrollOffset += pageSize;
						repaintNeeded = true;
					}
					break;
				}
				if (consumeKey(KEY_BACK, true)) {
					screen = 3; // Return to main menu
				}
				break;
			case 11: // Notice before the unlocked level select
				if (consumeKey(KEY_OK, true)) {
					screen = 4;
					GameMap.allStagesOpen = true; // every stage may be chosen
					break;
				}
				if (consumeKey(KEY_BACK, true)) {
					screen = 3;
				}
				break;
			case 15: // Stage description and mission choice
				if (consumeKey(KEY_OK, true)) { // Start the selected mission
					screen = 16;
					repaintNeeded = true;
					retryMission = false;
					playSound(4, 1);
					break;
				}
				if (consumeKey(KEY_BACK, true)) {
					screen = 4;
					stageIndex = 0;
					playSound(4, 1);
					break;
				}
				if (consumeKey(KEY_LEFT, true)) { // Previous mission
					if (--subIndex < 0) {
						if ((stageIndex == maxStage) && (!GameMap.allStagesOpen)) { // Only missions reached so far
							subIndex = maxSubStage;
							break;
						}
						subIndex = (byte) (levelCells[stageIndex].length - 1);
					}
					break;
				}
				if (consumeKey(KEY_RIGHT, true)) { // Next mission
					if ((stageIndex == maxStage) && (!GameMap.allStagesOpen)) { // Only missions reached so far
						if (++subIndex > maxSubStage) {
							subIndex = 0;
						}
						break;
					}
					if (++subIndex > (levelCells[stageIndex].length - 1)) {
						subIndex = 0;
					}
					break;
				}
				// Offsets only move in whole pageSize steps, so a positive offset never goes below
				// 0 here.
				if (consumeKey(KEY_UP, true)) { // Scroll description up
					if (scrollOffset > 0) {
						scrollOffset -= pageSize;
					}
					break;
				}
				if ((consumeKey(KEY_DOWN, true)) && ((pageSize + scrollOffset) < menuLines.length)) { // Scroll description down
					scrollOffset += pageSize;
				}
				break;
			case 16: // Mission loading screen
				loadStageStep(stageIndex, subIndex, retryMission);
				if (loadProgress == 1000) {
					loadStep = 0;
					loadProgress = 0;
					keyMask = 0;
					GameMap.tick();
					statusShown = false;
					// Slot 4 is cleared as well, so no message box from the last mission carries
					// over.
					for (int slot = 0; slot < 5; slot++) { // Clear status message timers
						hudTimers[slot] = 0;
					}
					scrollDirty = true;
					screen = 17; // Mission running
					// null never equals the new item list, so the objective bars get redrawn into
					// menuBuffer.
					lastMenuItems = null;
				}
				break;
			case 17: // Mission running
				GameMap.tick();
				updateTimers();
				if (consumeKey(KEY_MENU_OPEN, true)) { // Open pause menu
					menuSubCursor = 0;
					openPauseMenu();
				}
				break;
			case 18: // Mission summary
				if (consumeKey(KEY_OK, true)) {
					// -1 means the score is not in the top ten of this mission.
					selectedRank = rankScore(GameMap.playerStats[0], stageIndex, subIndex);
					menuCursor = 0;
					// While GameMap.allStagesOpen is set, no name is entered and saveScores is not
					// called.
					if ((selectedRank != -1) && (!GameMap.allStagesOpen)) { // New high score → enter name
						screen = 19;
						System.gc();
						break;
					}
					advanceStage();
					System.gc();
				}
				break;
			case 19: // Enter high-score name
				if (consumeKey(KEY_OK, true)) {
					setScoreName(stageIndex, subIndex, selectedRank, playerName.toString());
					saveScores(); // Persist scores
					menuCursor = 0;
					screen = 7; // Show high score list
					repaintNeeded = true;
					System.gc();
					break;
				}
				if (consumeKey(KEY_LEFT, true)) {
					if (menuCursor > 0) {
						menuCursor--;
					}
					break;
				}
				if (consumeKey(KEY_RIGHT, true)) {
					if (menuCursor < 2) {
						menuCursor++;
					}
					break;
				}
				if (consumeKey(KEY_UP, true)) { // Previous letter with A->Z wrap
					// Letters wrap between A and Z; menuCursor stays within 0..2 for the three
					// letters.
					char letter = (char) (playerName.charAt(menuCursor) - 1);
					if (letter < 'A') {
						letter = 'Z';
					}
					playerName.setCharAt(menuCursor, letter);
					break;
				}
				if (consumeKey(KEY_DOWN, true)) { // Next letter with Z->A wrap
					char letter = (char) (playerName.charAt(menuCursor) + 1);
					if (letter > 'Z') {
						letter = 'A';
					}
					playerName.setCharAt(menuCursor, letter);
				}
				break;
			case 20: // Pause menu
				if (quitAsked) { // Quit confirmation
					if (consumeKey(KEY_BACK, true)) {
						quitAsked = false;
						break;
					}
					if (consumeKey(KEY_OK, true)) {
						running = false; // Quit the game
					}
					break;
				}
				checkSequence(keyMask);
				if (consumeKey(KEY_BACK, true)) { // Continue game
					screen = 17;
					GameMap.setHint(1, 7);
					lastMenuItems = null;
				} else if (consumeKey(KEY_OK, true)) {
					// Cursor 0..5 matches the item texts 18..23 drawn on screen 20.
					switch (menuCursor) {
					case 0: // Continue game
						screen = 17;
						GameMap.setHint(1, 7);
						lastMenuItems = null;
						break;
					case 1: // Restart mission
						GameMap.closeMessage(null, 0);
						// retry = true sends endLevel to screen 16, and retryMission then reaches
						// loadStageStep.
						endLevel(false, true);
						break;
					case 2: // Help
						screen = 42;
						break;
					case 3: // Back to main menu
						GameMap.closeMessage(null, 0);
						// endLevel shows the stage intro first; this line replaces that with the
						// main menu.
						endLevel(false, false);
						menuCursor = 0;
						screen = 3;
						playSound(3, 1);
						break;
					case 4: // Sound On/Off toggle
						soundEnabled = !soundEnabled;
						saveSound(soundEnabled);
						break;
					case 5: // Quit
						quitAsked = true;
						break;
					default:
						break;
					}
					playSound(4, 1);
				} else if ((consumeKey(KEY_LEFT, true)) || (consumeKey(KEY_UP, true))) { // Move cursor up with wrap
					if (--menuCursor < 0) {
						menuCursor = 5;
					}
				} else if (((consumeKey(KEY_RIGHT, true)) || (consumeKey(KEY_DOWN, true))) && (++menuCursor > 5)) { // Move cursor down with wrap
					menuCursor = 0;
				}
				keyMask = 0; // Clear all input keys
				break;
			case 21: // Ending screen
				if (consumeKey(KEY_OK, true)) {
					if (GameMap.allStagesOpen) {
						advanceStage();
						System.gc();
						break;
					}
					screen = 18;
					repaintNeeded = true;
					System.gc();
				}
				break;
			case 30: // Short pause, then start loading
				if (--timer <= 0) {
					timer = 0;
					// endLevel runs GameMap.unload and clears tileIndex before the first load. The
					// screen it sets is replaced by 1 right after.
					endLevel(false, false);
					screen = 1; // Loading
				}
				break;
			case 40: // Boot logos → after timer, go to splash
				if (--timer <= 0) {
					// Free boot resources
					spriteArray[4] = null;
					spriteArray[5] = null;
					System.gc();
					// 14 ticks at 80 ms each is about 1.1 s per boot screen.
					timer = 2 * 7;
					screen = 0; // Go to splash screen
				}
				break;
			case 41: // Paged help text
				if (consumeKey(KEY_OK, true)) { // next page
					if ((pageSize + scrollOffset) < menuLines.length) {
						scrollOffset += pageSize;
						repaintNeeded = true;
					}
					break;
				}
				if (consumeKey(KEY_BACK, true)) {
					if (fromPauseMenu) { // Back to the help list of the pause menu
						screen = 42;
						fromPauseMenu = false;
						// Splitting "" gives an empty menuLines, so screen 42 draws no objective
						// lines under the help list.
						setMenu("", "#", 8);
						break;
					}
					screen = 8; // Back to help menu
				}
				break;
			case 42: // Help list in the pause menu
				if (consumeKey(KEY_BACK, true)) {
					screen = 20;
					menuLines = split(levelNames[GameMap.missionActor.attrs[10]], "#"); // Mission objective text
					menuSubCursor = 0;
				} else if (consumeKey(KEY_OK, true)) { // Open selected page
					screen = 41;
					if (menuSubCursor < 2) {
						setMenu(texts[155 + menuSubCursor], "#", 8);
					} else if (menuSubCursor == 2) {
						setMenu(texts[40] + "#" + texts[41] + "##" + texts[42] + "#" + texts[43] + "##" + texts[44] + "#" + texts[45] + "#" + texts[46] + "#" + texts[47] + "##" + texts[48] + "#" + texts[49] + "##" + texts[113]
								+ "#" + texts[114] + "#", "#", 8);
					} else if (menuSubCursor == 3) {
						setMenu(texts[145] + "##" + texts[146] + "#" + texts[147] + "#" + texts[148] + "#" + texts[149] + "#" + texts[150], "#", 8);
					}
					repaintNeeded = true;
					fromPauseMenu = true;
					playSound(4, 1);
				} else if ((consumeKey(KEY_LEFT, true)) || (consumeKey(KEY_UP, true))) { // Navigate up with wrap
					if (menuSubCursor == 0) {
						menuSubCursor = 4;
					}
					menuSubCursor--;
				} else if ((consumeKey(KEY_RIGHT, true)) || (consumeKey(KEY_DOWN, true))) { // Navigate down with wrap
					if (menuSubCursor == 3) {
						menuSubCursor = -1;
					}
					menuSubCursor++;
				}
				keyMask = 0; // Clear all input keys
				break;
			default:
				break;
			}
			setSoftLabels(screen); // Apply softkey labels per screen
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Move to the next mission. After the last stage go back to the main menu
	 * (screen 3). Also updates and saves the progress.
	 */
	static void advanceStage() {
		// Past the last mission of a stage, the first mission of the next stage follows.
		if (++subIndex >= levelCells[stageIndex].length) { // Roll over to the next stage
			stageIndex++;
			subIndex = 0;
		}
		if (stageIndex >= levelCount.length) { // All stages done → main menu
			screen = 3;
			stageIndex = 0;
		} else {
			showLevelIntro();
			// Progress only grows. A newly reached stage starts its reachable missions at 0.
			if (maxStage < stageIndex) { // New stage reached
				maxStage = stageIndex;
				maxSubStage = 0;
			} else if ((maxStage == stageIndex) && (maxSubStage < subIndex)) {
				maxSubStage = subIndex;
			}
		}
		// Progress is saved on every call, including the return to the main menu.
		saveFlags(); // Save overall progress
	}

	/*
	 * Draw a striped box, clipped to (x, y, w, h).
	 */
	public static void drawMarkerBox(Graphics graphics, int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(0x585973); // Background color
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0x282943); // Stripe color
		for (int line = y + h; line > y; line -= 2) {
			graphics.drawLine(x, line, x + w, line); // Stripe on every second scanline
		}
	}

	/*
	 * Draws one element of the bottom HUD bar into hudImage. value packs two
	 * numbers (high 16 bits / low 16 bits) for the gauges.
	 */
	public static void drawHudItem(int barType, int barIndex, int value) {
		Graphics graphics = hudImage.getGraphics();
		switch (barType) {
		case 0: // Empty bar
			drawMarkerBox(graphics, 38, 0, 157, 24);
			break;
		// No break here: after the icon, this case also draws the gauge of case 1.
		case 3: { // Icon, then the gauge of case 1
			int x = 68 + barIndex * 24;
			graphics.setClip(x, 2, 14, 20);
			graphics.drawImage(hudIcons, x - 15, 2, Graphics.TOP | Graphics.LEFT);
			x++;
			graphics.setClip(x + 1, 3, 12, 18);
			if ((value >> 16) > 0) {
				graphics.drawImage(hudIcons, x - 30, 2, Graphics.TOP | Graphics.LEFT); // Highlighted icon
			}
		}
		case 1: // Gauge: current in high 16 bits, maximum in low 16 bits
			// Example: current 3 of maximum 5 is passed as (3 << 16) | 5.
			drawGauge(graphics, 84 + barIndex * 24, 3, value >> 16, value & 0xffff, false);
			break;
		case 2: {
			int x = 38;
			if (barIndex == 2) {
				drawMarkerBox(graphics, x, 0, 14, 24);
				graphics.setClip(x, 7, 12, 14);
				graphics.drawImage(hudIcons, x - 75, 1, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(x + 9, 18, 4, 5);
				// Digit glyphs are 4 px wide in hudIcons, so value 3 shifts the source 12 px.
				graphics.drawImage(hudIcons, x + 9 - value * 4, -3, Graphics.TOP | Graphics.LEFT); // Digit for value
				break;
			}
			drawMarkerBox(graphics, x + 13, 0, 15, 24);
			graphics.setClip(x + 13, 7, 12, 14);
			graphics.drawImage(hudIcons, x + 13 - 87, 1, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + 24, 18, 4, 5);
			graphics.drawImage(hudIcons, x + 24 - value * 4 - 40, -3, Graphics.TOP | Graphics.LEFT); // Digit for value
			break;
		}
		default:
			break;
		}
		GameMap.setHint(1, 7);
	}

	/*
	 * Draw loading bar and percent number.
	 */
	static void drawLoadBar(Graphics graphics, int y, int outlineColor, int fillColor) {
		int x = 43;
		graphics.setColor(fillColor);
		graphics.fillRect(x, y + 4, 90, 8); // Bar background
		graphics.setColor(outlineColor);
		graphics.drawRect(x, y + 4, 90, 8); // Bar border
		// The fill is 70 px at 100 percent, 35 px at 50.
		graphics.fillRect(x + 20, y + 6, loadProgress * 70 / 100, 5); // Bar fill progress
		drawBitmapText(graphics, loadProgress + "%", x + 2, y + 6, outlineColor, Graphics.TOP | Graphics.LEFT); // Percent label
	}

	/*
	 * Render the current screen into frameBuffer.
	 */
	public void render() {
		Graphics graphics = frameBuffer.getGraphics();
		switch (screen) {
		case 0: // Splash screen
			fillScreen(graphics, 0xffffff, false);
			graphics.drawImage(spriteArray[3], 88, 70, Graphics.VCENTER | Graphics.HCENTER);
			drawText(graphics, texts[145], 88, 110, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(spriteArray[2], 88, 150, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 1: // Loading screen with progress bar
			drawTitle(graphics);
			drawLoadBar(graphics, 140, 0xff0000, 0xffffff);
			break;
		case 2: // Title screen (wait for any key to continue)
			drawTitle(graphics);
			if ((frameCount & 4) == 0) { // blinking prompt
				drawText(graphics, texts[24], 88, 140, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3: { // Main menu item name
			drawTitle(graphics);
			String menuItemText = texts[menuCursor + 11]; // Selected item text
			if ((menuCursor + 3 + 1) == 6) { // Sound item: append On/Off
				menuItemText += (soundEnabled ? texts[25] : texts[26]);
			}
			int arrowFlickerOffset = ((frameCount & 4) == 0) ? 4 : 0; // Arrow flicker
			drawMark(graphics, 30 + arrowFlickerOffset, 148, 3, 0xff0000);
			drawMark(graphics, 146 - arrowFlickerOffset, 148, 1, 0xff0000);
			drawText(graphics, menuItemText, 88, 140, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			if (quitAsked) {
				drawConfirm(graphics); // Quit confirmation
			}
			drawSoftKeys(graphics);
			break;
		}
		case 4: { // Level select: show stage name and arrows
			drawTitle(graphics);
			drawText(graphics, levelNames[stageNameIds[stageIndex]], 88, 140, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			int arrowOffset = ((frameCount & 4) == 0) ? 4 : 0;
			drawMark(graphics, 30 + arrowOffset, 148, 3, 0xff0000);
			drawMark(graphics, 146 - arrowOffset, 148, 1, 0xff0000);
			drawSoftKeys(graphics);
			break;
		}
		case 7: // High score screen
			// Redraws every fourth frame for the blinking row, or at once when repaintNeeded is
			// set.
			if (((frameCount & 3) == 0) || repaintNeeded) {
				drawDialog(graphics, texts[14], false);
				// Adds the mission counts of the earlier stages, the same numbering rankScore
				// uses. Only the first five of the ten stored entries are listed.
				int rowBase = subIndex; // mission number over all stages
				for (int i = 0; i < stageIndex; i++) {
					rowBase += levelCells[i].length;
				}
				int scoreBase = rowBase * 10; // 10 entries per mission
				int rowY = 60;
				for (int i = 0; i < 5; i++) {
					int color = ((selectedRank == i) && ((frameCount & 4) == 0)) ? 0xffffff : 0xcccccc; // Blink the new entry
					drawText(graphics, (i + 1) + "", 20, rowY, color, Graphics.TOP | Graphics.LEFT);
					drawText(graphics, playerNames[i + scoreBase], 40, rowY, color, Graphics.TOP | Graphics.LEFT);
					drawText(graphics, playerScores[i + scoreBase] + "", 106, rowY, color, Graphics.TOP | Graphics.LEFT);
					rowY += 20;
				}
				if ((selectedRank == -2) && ((frameCount & 4) == 0)) { // Browsing: blink arrows
					drawMark(graphics, 166, 42, 1, 0xffffff);
					drawMark(graphics, 10, 42, 3, 0xffffff);
				}
				drawText(graphics, levelNames[stageNameIds[stageIndex]] + ": " + texts[27] + " " + (subIndex + 1), 88, 34, 0xf0f0f0, Graphics.TOP | Graphics.HCENTER);
			}
			drawSoftKeys(graphics);
			break;
		case 8: { // Help menu
			drawTitle(graphics);
			drawText(graphics, texts[151 + menuSubCursor], 88, 140, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			int arrowFlicker2 = ((frameCount & 4) == 0) ? 4 : 0;
			drawMark(graphics, 30 + arrowFlicker2, 148, 3, 0xff0000);
			drawMark(graphics, 146 - arrowFlicker2, 148, 1, 0xff0000);
			drawSoftKeys(graphics);
			break;
		}
		case 9: // About text
			if (repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, texts[16], false);
				drawMenuList(graphics, 88, 24, 0, Graphics.TOP | Graphics.HCENTER, false);
			}
			drawSoftKeys(graphics);
			break;
		case 11: // Notice before the unlocked level select
			drawDialog(graphics, texts[12], false);
			drawMenuList(graphics, 88, 40, 125, Graphics.TOP | Graphics.HCENTER, false);
			break;
		case 15: // Stage description
			if (((frameCount & 3) == 0) || repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, levelNames[stageNameIds[stageIndex]], true);
				drawMenuList(graphics, 10, 30, 138, Graphics.TOP | Graphics.LEFT, true);
				graphics.setClip(0, 0, 176, 220);
				drawText(graphics, texts[27] + " " + (subIndex + 1), 88, 196, 0xffffff, Graphics.TOP | Graphics.HCENTER);
				int arrowOffset = ((frameCount & 4) == 0) ? 4 : 0;
				drawMark(graphics, 50 + arrowOffset, 204, 3, 0xffffff);
				drawMark(graphics, 126 - arrowOffset, 204, 1, 0xffffff);
			}
			drawSoftKeys(graphics);
			break;
		case 16: // Mission loading
			if (repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, levelNames[stageNameIds[stageIndex]], true);
				drawMenuList(graphics, 10, 30, 138, Graphics.TOP | Graphics.LEFT, true);
			}
			graphics.setClip(0, 0, 176, 220);
			drawLoadBar(graphics, 197, 0x67819a, 0x585973);
			break;
		case 17: // Mission running
			drawWorld(graphics);
			break;
		case 18: // Mission summary
			if (repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, texts[29], false);
				drawText(graphics, texts[30], 10, 26, 0xcdf1f1, Graphics.TOP | Graphics.LEFT); // Time label
				drawText(graphics, formatTime(GameMap.playerStats[1]), 124, 26, 0xffffff, 0);
				drawText(graphics, texts[31], 10, 44, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, "" + GameMap.playerStats[2], 124, 44, 0xffffff, 0);
				drawText(graphics, texts[33] + "/" + texts[34] + "/" + texts[35], 10, 64, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, "" + (GameMap.playerStats[2] - GameMap.playerStats[3] - GameMap.playerStats[4]) + "/" + GameMap.playerStats[3] + "/" + GameMap.playerStats[4], 124, 64, 0xffffff, 0);
				drawText(graphics, texts[77], 10, 82, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, "" + GameMap.playerStats[8], 124, 82, 0xffffff, 0);
				drawText(graphics, texts[32], 10, 100, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, texts[36], 10, 120, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, "" + GameMap.playerStats[9], 124, 120, 0xffffff, 0);
				drawText(graphics, texts[37], 10, 138, 0xcdf1f1, Graphics.TOP | Graphics.LEFT);
				drawText(graphics, "" + GameMap.playerStats[10], 124, 138, 0xffffff, 0);
				drawText(graphics, texts[91], 10, 160, 0xf68156, Graphics.TOP | Graphics.LEFT); // Score label
				drawText(graphics, "" + GameMap.playerStats[0], 124, 160, 0xf68156, 0); // Score value
				graphics.setClip(0, 0, 176, 196 + 24);
				graphics.setColor(0xf0f0f0);
				graphics.drawLine(10, 62, 166, 62); // Section separator
				graphics.drawLine(10, 118, 166, 118); // Section separator
			}
			drawSoftKeys(graphics);
			break;
		case 19: { // Name entry screen for score
			drawDialog(graphics, texts[92], false);
			drawText(graphics, texts[93], 88, 30, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, texts[94] + (selectedRank + 1), 88, 50, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, texts[95], 88, 70, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			String letter1Display = "" + playerName.toString().charAt(0);
			String letter2Display = "" + playerName.toString().charAt(1);
			String letter3Display = "" + playerName.toString().charAt(2);
			drawText(graphics, letter1Display, 78, 100, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, letter2Display, 88, 100, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			drawText(graphics, letter3Display, 98, 100, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			graphics.setClip(0, 0, 176, 196 + 24);
			graphics.setColor(0xffffff);
			int cursorX = 75 + menuCursor * 10;
			graphics.drawLine(cursorX, 120, cursorX + 6, 120); // Cursor under the selected letter
			drawSoftKeys(graphics);
			break;
		}
		case 20: { // Pause menu over the world
			drawWorld(graphics);
			drawChrome(graphics);
			graphics.setClip(0, 0, 176, 196 + 24);
			for (int i = 0; i < 6; i++) {
				String item = texts[i + 18];
				if (i == 4) { // Sound item: append On/Off
					item += (soundEnabled ? texts[25] : texts[26]);
				}
				drawSmallText(graphics, item, 88, 39 + i * 18, i == menuCursor ? 0xffffff : 0x888888, smallFont, Graphics.TOP | Graphics.HCENTER, true);
			}
			if (!quitAsked) { // Objective text in the bottom bar
				// Centres n lines of 19 px in the 40 px band above the bottom edge. One line
				// starts at y 10 + 181 = 191, two lines at 1 + 181 = 182.
				int menuItemY = ((40 - menuLines.length * 19) >> 1) + 220 - 40 + 1;
				for (int i = 0; i < menuLines.length; i++) {
					drawText(graphics, menuLines[i], 88, menuItemY, 0xffffff, Graphics.TOP | Graphics.HCENTER);
					menuItemY += 19;
				}
			} else {
				drawConfirm(graphics);
			}
			drawSoftKeys(graphics);
			break;
		}
		case 21: // Ending screen
			if (((frameCount & 3) == 0) || repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, texts[97], false);
				drawMenuList(graphics, 88, 38, 0, Graphics.TOP | Graphics.HCENTER, false);
			}
			drawSoftKeys(graphics);
			break;
		case 30: // Black screen with text before loading
			fillScreen(graphics, 0, false);
			drawMenuList(graphics, 88, 8, 0, Graphics.TOP | Graphics.HCENTER, false);
			break;
		case 40: // Boot logos
			fillScreen(graphics, 0xffffff, false);
			graphics.drawImage(spriteArray[4], 88, 80, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(spriteArray[5], 88, 140, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 41: // Paged help text
			if (repaintNeeded) {
				repaintNeeded = false;
				drawDialog(graphics, texts[151 + menuSubCursor], false);
				drawMenuList(graphics, 88, 24, 0, Graphics.TOP | Graphics.HCENTER, false);
			}
			drawSoftKeys(graphics);
			break;
		case 42: { // Help list over the world
			drawWorld(graphics);
			drawChrome(graphics);
			graphics.setClip(0, 0, 176, 196 + 24);
			for (int i = 0; i < 4; i++) {
				int color = i == menuSubCursor ? 0xffffff : 0x888888;
				drawSmallText(graphics, texts[151 + i], 88, 59 + i * 18, color, smallFont, Graphics.TOP | Graphics.HCENTER, true);
			}
			int lineY = ((40 - menuLines.length * 19) >> 1) + 220 - 40 + 1;
			for (int i = 0; i < menuLines.length; i++) {
				drawText(graphics, menuLines[i], 88, lineY, 0xffffff, Graphics.TOP | Graphics.HCENTER);
				lineY += 19;
			}
			drawSoftKeys(graphics);
			break;
		}
		default:
			break;
		}
	}

	/*
	 * Blit frameBuffer to the screen.
	 */
	public void paint(Graphics graphics) {
		// painting is read by run() to skip frames while this copy runs.
		painting = true;
		graphics.setClip(0, 0, 176, 196 + 24);
		graphics.drawImage(frameBuffer, 0, 0, 0); // blit assembled frame to display
		painting = false;
	}

	/*
	 * Draw the mission view: map tiles, units, black blocks, player and
	 * overlays.
	 */
	public void drawWorld(Graphics graphics) {
		hudValues = GameMap.viewBounds();
		viewX = hudValues[0]; // Set viewport X
		viewY = hudValues[1]; // Set viewport Y
		drawMap(graphics);
		// slotLinks chains slots from firstSlot; a negative link ends the list.
		for (short slot = GameMap.firstSlot; slot >= 0; slot = GameMap.slotLinks[slot]) { // Walk the drawing list
			GameMap.slots[slot].draw(graphics);
		}
		graphics.setClip(0, 0, 176, 196);
		graphics.setColor(0);
		for (int i = 0; i < GameMap.doorCount; i++) {
			short[] bounds = GameMap.actors[GameMap.doors[i]].getBounds();
			// Bounds are inclusive, hence the + 1 on width and height.
			graphics.fillRect(bounds[0] - viewX, bounds[1] - viewY, bounds[2] - bounds[0] + 1, bounds[3] - bounds[1] + 1); // Fill the bounding box
		}
		if (Unit.controlEnabled && (screen != 20)) {
			if (Unit.cursor != null) {
				drawActor(graphics, Unit.cursor);
			}
			drawActor(graphics, Unit.player);
		}
		drawOverlay(graphics);
		GameMap.refresh();
	}

	/*
	 * Draw black top/bottom bars with accent lines for menus over the world.
	 */
	void drawChrome(Graphics graphics) {
		int bar = 24; // Bar height
		graphics.setClip(0, 0, 176, 196 + 24);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, bar);
		// The bottom bar covers y 183..219; the accent lines sit at 23 and 182.
		graphics.fillRect(0, 220 - bar - 13, 176, bar + 13);
		graphics.setColor(0x67819A); // Accent color
		graphics.drawLine(0, bar - 1, 176, bar - 1);
		graphics.drawLine(0, 220 - bar - 14, 176, 220 - bar - 14);
	}

	/*
	 * Format seconds as MM:SS. Example: 125 → "02:05"
	 */
	static String formatTime(int seconds) {
		String text = "";
		// 125 gives "02:05" and 600 gives "10:00". Minutes are not limited, so 6000 gives
		// "100:00".
		int minutes = seconds / 60;
		if (minutes <= 9) {
			text += "0"; // Pad with leading zero
		}
		text += minutes + ":";
		int rest = seconds % 60;
		if (rest <= 9) {
			text += "0"; // Pad with leading zero
		}
		text += rest;
		return text;
	}

	/*
	 * Small 5 pixel arrow. direction: 0 up, 1 right, 2 down, 3 left.
	 */
	static void drawMark(Graphics graphics, int x, int y, int direction, int color) {
		// Resets the clip to the whole screen, since callers may leave a small clip.
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(color);
		switch (direction) {
		case 0: // Arrow up
			graphics.drawLine(x, y - 2, x, y - 2);
			graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
			graphics.drawLine(x - 2, y, x + 2, y);
			break;
		case 1: // Arrow right
			graphics.drawLine(x, y - 2, x, y + 2);
			graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
			graphics.drawLine(x + 2, y, x + 2, y);
			break;
		case 2: // Arrow down
			graphics.drawLine(x, y + 2, x, y + 2);
			graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
			graphics.drawLine(x - 2, y, x + 2, y);
			break;
		case 3: // Arrow left
			graphics.drawLine(x, y - 2, x, y + 2);
			graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
			graphics.drawLine(x - 2, y, x - 2, y);
			break;
		default:
			break;
		}
	}

	/*
	 * Sets up a paged text: the text is split at the separator, rows lines per
	 * page.
	 */
	static void setMenu(String text, String separator, int rows) {
		scrollOffset = 0;
		menuLines = split(text, separator);
		pageSize = rows;
	}

	/*
	 * Draws the current page of the paged text, 19 px per line, with optional
	 * arrows when more text is above or below.
	 */
	static void drawMenuList(Graphics graphics, int x, int y, int height, int anchor, boolean showArrows) {
		graphics.setColor(0xffffff);
		int upArrowY = y;
		int downArrowY = y + height - 2;
		graphics.setClip(0, 0, 176, 220);
		if (showArrows) {
			if (scrollOffset != 0) {
				drawMark(graphics, 88, upArrowY, 0, 0xffffff);
			}
			if ((scrollOffset + pageSize) < menuLines.length) {
				drawMark(graphics, 88, downArrowY, 2, 0xffffff);
			}
		}
		// Lines are 19 px apart. A short last page just stops early.
		for (int row = 0; row < pageSize; row++) {
			int index = scrollOffset + row;
			if (index >= menuLines.length) { // Stop at the end of the text
				break;
			}
			drawText(graphics, menuLines[index], x, y + 3 + row * 19, 0xffffff, anchor);
		}
	}

	/*
	 * Full screen panel with a title box; optionally a second panel at the
	 * bottom.
	 */
	public static void drawDialog(Graphics graphics, String title, boolean showCenterSubPanel) {
		int bottomPaddingHeight = showCenterSubPanel ? 30 : 3; // Height of the bottom panel
		fillScreen(graphics, 0x0B566D, false); // Fill background
		graphics.setColor(0x3E52);
		for (int y = 0; y < 220; y += 2) { // Background stripes
			graphics.drawLine(0, y, 176, y);
		}
		graphics.setColor(0x1f2036);
		graphics.fillRect(5, 13, 166, 220 - bottomPaddingHeight - 13); // Main panel
		graphics.setColor(0x585973);
		graphics.drawRect(5, 13, 166, 220 - bottomPaddingHeight - 13);
		for (int y = 15; y < 220 - bottomPaddingHeight - 1; y += 2) { // Panel stripes
			graphics.drawLine(6, y, 176 - 6, y);
		}
		graphics.setColor(0x000000);
		graphics.drawRect(6, 14, 164, 220 - bottomPaddingHeight - 15);
		if (showCenterSubPanel) { // Bottom panel
			graphics.setColor(0x1f2036);
			graphics.fillRect(5, 220 - bottomPaddingHeight + 3, 166, bottomPaddingHeight - 6);
			graphics.setColor(0x585973);
			graphics.drawRect(5, 220 - bottomPaddingHeight + 3, 166, bottomPaddingHeight - 6);
			for (int y = 220 - bottomPaddingHeight + 4; y <= 220 - 3; y += 2) {
				graphics.drawLine(6, y, 176 - 6, y);
			}
			graphics.setColor(0x000000);
			graphics.drawRect(6, 220 - bottomPaddingHeight + 4, 164, bottomPaddingHeight - 8);
		}
		int titleWidth = 100; // Width of the title box
		graphics.setColor(0x1f2036);
		graphics.fillRect((176 - titleWidth) / 2, 3, titleWidth, 21);
		graphics.setColor(0x585973);
		for (int y = 4; y < 23; y += 2) { // Title stripes
			graphics.drawLine((176 - titleWidth) / 2, y, (176 + titleWidth) / 2, y);
		}
		graphics.drawRect((176 - titleWidth) / 2 - 1, 2, titleWidth + 2, 22);
		graphics.setColor(0x000000);
		graphics.drawRect((176 - titleWidth) / 2, 3, titleWidth, 20);
		drawText(graphics, title, 88, 4, 0xffffff, Graphics.TOP | Graphics.HCENTER);
	}

	/*
	 * Fills the screen with a color; halfPart=true limits drawing to the map area.
	 */
	static void fillScreen(Graphics graphics, int color, boolean halfPart) {
		graphics.setColor(color);
		if (halfPart) {
			// The map area is 196 px high; the HUD bar takes the last 24 px.
			graphics.setClip(0, 0, 176, 196);
			graphics.fillRect(0, 0, 176, 196);
		} else {
			graphics.setClip(0, 0, 176, 220);
			graphics.fillRect(0, 0, 176, 220);
		}
	}

	/*
	 * Quit confirmation box in the middle of the screen.
	 */
	void drawConfirm(Graphics graphics) {
		int boxW = 56; // Half width
		int boxH = 28; // Height
		graphics.setClip(88 - boxW, 110 - boxH / 2, boxW * 2, boxH);
		graphics.setColor(0x67819A); // Border color
		graphics.fillRect(88 - boxW, 110 - boxH / 2, boxW * 2, boxH);
		graphics.setColor(0x000000);
		graphics.fillRect(88 - boxW + 1, 110 - boxH / 2 + 1, boxW * 2 - 2, boxH - 2);
		drawText(graphics, texts[54], 88, 101, 0xffffff, Graphics.TOP | Graphics.HCENTER);
	}

	/*
	 * Small 4 px high meter: green fill of 'fill' pixels inside a grey frame of
	 * 'width' pixels.
	 */
	static void drawMeter(Graphics graphics, int x, int y, int width, int fill) {
		graphics.setClip(0, 0, 176, 196);
		graphics.setColor(0x00FF00);
		graphics.fillRect(x, y, fill, 4);
		graphics.setColor(0x888888);
		graphics.drawRect(x, y, width, 4);
	}

	/*
	 * Vertical HUD gauge: an empty or full marker icon and a bar of height
	 * 17 * value / max.
	 */
	static void drawGauge(Graphics graphics, int x, int y, int value, int max, boolean showIcon) {
		int offA = 50; // empty marker source X
		int offB = 43; // full marker source X
		int offC = 57; // bar source X
		int height = 17; // Bar height in pixels
		int barW = 4;
		int barH = 19;
		int pad = 6;
		graphics.setClip(x, y, pad, barH);
		if (value <= 0) {
			graphics.drawImage(hudIcons, x - offA, y - 1, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(hudIcons, x - offB, y - 1, Graphics.TOP | Graphics.LEFT);
		}
		// value 50 with max 100 fills 8 of 17 px. max must not be 0.
		int fill = value * height / max; // Bar fill height
		int barX = x + 1;
		graphics.setClip(barX, y + height + 1 - fill, barW, fill);
		graphics.drawImage(hudIcons, barX - offC, y - 1, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Once per second: counts the mission time and the countdown.
	 */
	void updateTimers() {
		tickCount++;
		// A counted second is more than 1000 ms and can be up to one 80 ms frame longer, because
		// the boundary resets to the current time.
		if ((System.currentTimeMillis() - startTime) > 1000) {
			startTime = System.currentTimeMillis();
			// While stunTimer runs, neither the mission time nor the countdown advance.
			if (GameMap.stunTimer <= 0) {
				GameMap.playerStats[1]++;
				// timeLeft 0 means no countdown. The hint and the target change fire once, on the
				// step from 1 to 0.
				if (GameMap.timeLeft > 0 && --GameMap.timeLeft == 0) { // Countdown ran out
					GameMap.setHint(0, 17);
					GameMap.endMission(Unit.unitHead, -1);
				}
			}
		}
	}

	/*
	 * Recolours the font PNG: writes the color into the second palette entry
	 * and updates the CRC of the PLTE chunk.
	 */
	public static Image tintFont(int color) {
		fontPng[44] = (byte) (color >> 16);
		fontPng[45] = (byte) ((color >> 8) & 0xFF);
		fontPng[46] = (byte) (color & 0xFF);
		int crc = crc32(-1, fontPng, 37, 10);
		fontPng[47] = (byte) ((crc >> 24) & 0xFF); // PLTE CRC
		fontPng[48] = (byte) ((crc >> 16) & 0xFF);
		fontPng[49] = (byte) ((crc >> 8) & 0xFF);
		fontPng[50] = (byte) (crc & 0xFF);
		return Image.createImage(fontPng, 0, fontPng.length); // Create image from modified bytes
	}

	/*
	 * Draw uppercased text in the given font, optionally with a dark shadow
	 * shifted by one pixel.
	 */
	static void drawSmallText(Graphics graphics, String text, int x, int y, int color, Font font, int baseline, boolean shadow) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setFont(font);
		// The shadow is drawn first, 1 px down and right, so the text covers it.
		if (shadow) {
			graphics.setColor(0x101000); // Dark shadow color
			graphics.drawString(text.toUpperCase(), x + 1, y + 1, baseline);
		}
		graphics.setColor(color);
		graphics.drawString(text.toUpperCase(), x, y, baseline);
	}

	/*
	 * Draw text with the bitmap font. The font is tinted (tintFont) when the
	 * color changes. Unknown characters are skipped with a small gap.
	 */
	static void drawBitmapText(Graphics graphics, String text, int x, int y, int color, int align) {
		// The font image is rebuilt only when the colour changes. Alternating colours rebuild it
		// on every call.
		if ((color != lastFontColor) || (glyphImage == null)) {
			glyphImage = tintFont(color);
			lastFontColor = color;
		}
		String upper = text.toUpperCase();
		int length = upper.length();
		byte[] codes = new byte[length];
		int totalWidth = 0;
		for (int i = 0; i < length; i++) { // First pass: glyph indices and total width
			char ch = upper.charAt(i);
			if (ch == ' ') {
				totalWidth += 2;
				codes[i] = -1;
			} else {
				if ((ch == '\u00fc') || (ch == '\u00f6') || (ch == '\u00e4')) { // Lowercase umlauts to uppercase
					ch -= 32;
				}
				int code;
				// A..Z are glyphs 0..25 and '1'..'9' are 26..34. Every other character is searched
				// from index 35 on.
				if ((ch >= 'A') && (ch <= 'Z')) {
					code = ch - 'A';
				} else if ((ch >= '1') && (ch <= '9')) {
					code = 26 + ch - '1';
				} else {
					for (code = 35; code < glyphCodes.length; code++) {
						if ((byte) ch == glyphCodes[code]) {
							break;
						}
					}
				}
				// Unknown characters, like spaces, take 2 px, so the total width stays right for
				// centring.
				if (code >= glyphCodes.length) { // No glyph for this character
					System.out.println("no charactor: " + ch);
					totalWidth += 2;
					codes[i] = -1;
				} else {
					totalWidth += glyphWidth[code];
					codes[i] = (byte) code;
				}
			}
		}
		int penX = x; // Start X position
		if (align == (Graphics.TOP | Graphics.HCENTER)) { // Center
			// Centring uses the width of the first pass. Right alignment ignores x and ends at the
			// screen edge.
			penX = x - (totalWidth >> 1);
		} else if (align == (Graphics.TOP | Graphics.RIGHT)) { // Right screen edge
			penX = 176 - totalWidth;
		}
		for (int i = 0; i < length; i++) { // Second pass: draw glyphs
			byte glyph = codes[i];
			int extra = 0;
			if (glyph == -1) {
				penX += 2; // Skip space
			} else {
				// Indices 51..53 never reach glyphX. They are drawn as glyphs 20, 14 and 0 with
				// the dots from x 152.
				if (glyph == 51) { // Umlauts: base letter plus dots
					glyph = 20;
					extra = 1;
				} else if (glyph == 52) {
					glyph = 14;
					extra = 1;
				} else if (glyph == 53) {
					glyph = 0;
					extra = 1;
				}
				// Glyphs are 6 px high; the clip cuts one glyph out of the strip.
				graphics.setClip(penX, y, glyphWidth[glyph], 6);
				graphics.drawImage(glyphImage, penX - glyphX[glyph], y, Graphics.TOP | Graphics.LEFT);
				if (extra != 0) { // Dots above the letter
					graphics.setClip(penX, y - 2, glyphWidth[glyph], 1);
					graphics.drawImage(glyphImage, penX - 152, y - 2 - 4, Graphics.TOP | Graphics.LEFT);
				}
				penX += glyphWidth[glyph];
			}
		}
	}

	/*
	 * Draw text with the small system font.
	 */
	static void drawText(Graphics graphics, String text, int x, int y, int color, int anchor) {
		graphics.setColor(color);
		graphics.setFont(smallFont);
		graphics.drawString(text, x, y, anchor);
	}

	/*
	 * Clear to black, then draw the title image.
	 */
	static void drawTitle(Graphics graphics) {
		fillScreen(graphics, 0x000000, false);
		graphics.drawImage(spriteArray[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/*
	 * kind 0: green name from levelNames[value] at a map position; otherwise a
	 * red circle of diameter value.
	 */
	public static void drawActorMark(Graphics graphics, int x, int y, int value, int kind) {
		if (kind == 0) {
			if ((y - viewY) < 190) { // Only draw when on-screen
				graphics.setClip(0, 0, 186, 196);
				if ((value == 52) || (value == 54)) {
					x += 10;
				}
				drawText(graphics, levelNames[value], x - viewX, (y - viewY) + 6, 0x00ff00, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			graphics.setClip(0, 0, 176, 196);
			graphics.setColor(0xff0000);
			graphics.drawArc(x, y, value, value, 0, 360);
		}
	}

	/*
	 * Draw everything on top of the map, switched by the hudValues entries:
	 * effects, weather, target circles, enemy aim lines, scope, timers, HUD bars,
	 * messages, radar and objective bars.
	 */
	public void drawOverlay(Graphics graphics) {
		try {
			if (hudValues[14] > 0) {
				for (int i = 0; i < GameMap.hitCount; i++) {
					GameMap.hitEffect.posX = GameMap.hitX[i];
					GameMap.hitEffect.posY = GameMap.hitY[i];
					drawActor(graphics, GameMap.hitEffect);
				}
				if (GameMap.hitEffect.effectDone) {
					GameMap.hitCount = 0;
					GameMap.hitEffect.act((byte) 0);
					GameMap.setHint(0, 14);
				}
				GameMap.hitEffect.resolve();
			}
			// Weather effect
			int weather = hudValues[13];
			if (weather > 0 && GameMap.cellKind(Unit.unitHead.posX, Unit.unitHead.posY, true, 55) == 1) {
				graphics.setClip(0, 0, 176, 196);
				if (weather == 1) {
					drawStars(graphics);
				} else if (weather == 2) {
					drawRain(graphics);
				}
			}
			// Projectile circles with crosshair
			graphics.setClip(0, 0, 176, 196);
			for (int i = 0; i < Projectile.count; i++) {
				short radius = Projectile.radii[i];
				if (radius > 0) {
					int left = (Projectile.xs[i] - viewX) - radius;
					int top = (Projectile.ys[i] - viewY) - radius;
					if (radius > 12) { // green circle with its own crosshair
						graphics.setColor(0x00ff00);
						graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
						graphics.drawLine(left, top + radius, left + radius + radius, top + radius);
						graphics.drawLine(left + radius, top, left + radius, top + radius + radius);
					} else { // red circle with a fixed size crosshair
						graphics.setColor(0xff0000);
						graphics.drawArc(left, top, radius + radius, radius + radius, 0, 360);
						int size = 24;
						int cx = (Projectile.xs[i] - viewX) - size;
						int cy = (Projectile.ys[i] - viewY) - size;
						graphics.drawLine(cx, cy + size, cx + size + size, cy + size);
						graphics.drawLine(cx + size, cy, cx + size, cy + size + size);
					}
				}
			}
			// Aim lines from units in state 16 toward their target
			graphics.setClip(0, 0, 176, 196);
			graphics.setColor(0xaacccc);
			// Alternates 2 and 5 every frame, so each aim segment starts 36 or 90 px along the
			// line toward the target.
			if (pulseState == 2) {
				pulseState = 5;
			} else {
				pulseState = 2;
			}
			for (Unit unit = Unit.unitHead; unit != null; unit = unit.nextUnit) {
				// A unit is drawn only on ticks where tickCount & 3 matches its slot, one tick in
				// four.
				if ((unit.state == 16) && ((tickCount & 3) == unit.slot) && (Unit.target != null)) {
					int dx = Unit.target.posX - unit.posX;
					int dy = Unit.target.posY - unit.posY;
					int absX = Math.abs(dx);
					int absY = Math.abs(dy);
					int minXY = Math.min(absX, absY);
					// Approximates the length as max + 0.3125 * min. For dx 30, dy 40: 70 - 15 - 7
					// + 1 = 49, against an exact 50.
					int dist = (absX + absY) - (minXY >> 1) - (minXY >> 2) + (minXY >> 4); // Approximate distance
					if (dist != 0) {
						int sx = dx * 18;
						int sy = dy * 18;
						// Each segment is 18 px long along the direction. For dx 30 and dist 49,
						// it starts 1080 / 49 = 22 px right of the unit at pulse 2 and spans 11 px
						// in x.
						int lx = (unit.posX + ((sx * pulseState) / dist)) - viewX;
						int lx2 = lx + sx / dist;
						int ly = ((unit.posY + ((sy * pulseState) / dist)) - viewY) - 24;
						graphics.drawLine(lx, ly, lx2, ly + sy / dist);
					}
				}
			}
			// Scope view around the player; everything else black
			if ((hudValues[6] > 0) && (GameMap.stunTimer <= 0)) {
				graphics.setClip(0, 0, 176, 196);
				graphics.setColor(0x000000);
				// The scope sprite stays at the player, and four black rectangles cover the area
				// above, left of, right of and below it.
				int halfW = spriteArray[1].getWidth() / 2;
				int halfH = spriteArray[1].getHeight() / 2;
				int px = Unit.player.posX - viewX;
				int py = Unit.player.posY - viewY;
				graphics.drawImage(spriteArray[1], px - halfW, py - halfH, Graphics.TOP | Graphics.LEFT);
				graphics.fillRect(0, 0, 176, py - halfH);
				graphics.fillRect(0, py - halfH, px - halfW, halfH << 1);
				graphics.fillRect(px + halfW, py - halfH, 176 - px - halfW, halfH << 1);
				graphics.fillRect(0, py + halfH, 176, 196 - py - halfH);
			}
			// Charge meter or blinking warning
			if (hudValues[8] > 0) {
				if (Projectile.charge >= 0) {
					Projectile.aim(GameMap.meterIcon, 0, (byte) Projectile.charge, viewX + 9, viewY + 16);
					GameMap.meterIcon.draw(graphics);
					// charge 0 gives the full 25 px, charge 30 gives 12 px.
					drawMeter(graphics, 19, 8, 25, 25 * (60 - Projectile.charge) / 60);
				} else if ((Projectile.charge == Projectile.NO_THROW) && ((frameCount & 4) == 0)) {
					graphics.setClip(0, 0, 176, 196);
					drawText(graphics, texts[102], 8, 6, 0xff0000, Graphics.TOP | Graphics.LEFT);
				}
				Projectile.charge = Projectile.impactFrames;
			}
			if (hudValues[18] > 0) {
				drawText(graphics, Actor.fallenName + texts[101], 8, 6, 0xffffff, Graphics.TOP | Graphics.LEFT);
			}
			// One icon with a gauge per picked up item
			int pickupCount;
			// Icons go right to left, 25 px apart from x 151, one per picked-up item.
			if ((hudValues[9] > 0) && ((pickupCount = Actor.pickups.size()) > 0)) {
				int iconX = 151;
				for (int i = 0; i < pickupCount; i++) {
					graphics.setClip(iconX, 3, 14, 20);
					graphics.drawImage(hudIcons, iconX - 61, 3, Graphics.TOP | Graphics.LEFT);
					drawGauge(graphics, iconX + 15, 4, ((Actor) Actor.pickups.elementAt(i)).attrs[8], 100, true);
					iconX -= 25;
				}
			}
			// Progress meter above the grabbed target
			if (hudValues[10] > 0) {
				if (Unit.grabTarget == null) {
					GameMap.setHint(0, 10);
				} else if (Unit.pathTimer != 0) {
					drawMeter(graphics, Unit.grabTarget.posX - viewX - 20, (Unit.grabTarget.posY - viewY) - 35, 40, 40 * Unit.pathTimer / Unit.pathTimerMax);
				}
			}
			// Countdown at the top
			if (hudValues[17] > 0) {
				drawText(graphics, formatTime(GameMap.timeLeft), 88, 10, 0xffffff, Graphics.TOP | Graphics.HCENTER);
			}
			if (hudValues[12] > 0) {
				GameMap.doorPanel.posX = (short) (GameMap.focusX + 88);
				GameMap.doorPanel.posY = (short) (GameMap.focusY + 98);
				drawActor(graphics, GameMap.doorPanel);
			}
			// Full-screen red flash
			if (hudValues[3] > 0) {
				fillScreen(graphics, 0xff0000, true);
			}
			// Full-screen white flash
			if (hudValues[2] > 0) {
				fillScreen(graphics, 0xffffff, true);
			}
			// Centered message box
			if ((hudValues[4] > 0) && (screen != 20)) {
				String message;
				// Text ids 82 and 81 are replaced by a count plus the plural or singular text.
				if (hudStrings[4] == 82) { // intel files, plural or single
					int textId = (Actor.intelCount > 1) ? 82 : 106;
					message = Actor.intelCount + " " + texts[textId];
				} else if (hudStrings[4] == 81) { // keys, plural or single
					int textId = (Actor.keyCount > 1) ? 81 : 105;
					message = Actor.keyCount + " " + texts[textId];
				} else {
					message = texts[hudStrings[4]];
					if ((hudStrings[4] == 79) && GameMap.allStagesOpen) {
						message = message.replace('2', '4');
					}
				}
				String[] lines = split(message, "^");
				// 18 px per '^'-separated line plus 4. Two lines make a 40 px box at y 78.
				int boxH = lines.length * 18 + 4;
				int boxY = (196 - boxH) / 2;
				drawMarkerBox(graphics, 0, boxY, 176, boxH);
				for (int i = 0; i < lines.length; i++) {
					drawText(graphics, lines[i], 88, boxY + i * 18 + 2, 0xffffff, Graphics.TOP | Graphics.HCENTER);
				}
			}
			// Status messages slide in from the right while their timers run out
			if (statusShown && (screen != 20)) {
				int toastY = 182;
				statusShown = false;
				for (int slot = 0; slot < 5; slot++) {
					// Slot 4 is the message box. Its timer is not counted down here.
					if ((hudTimers[slot] > 0) && (slot != 4)) {
						statusShown = true;
						// A timer starts at 14 + extra, and a message shows only for values 13..0
						// after the decrement. So extra delays its appearance, and a hidden
						// message still takes up its 18 px line.
						if (--hudTimers[slot] < 14) {
							int restX = 176 - smallFont.stringWidth(texts[hudStrings[slot]]);
							// The message moves 1 + |restX| / 13 px per frame from its
							// right-aligned position. restX 100 moves 8 px a frame and ends at 100
							// - 104 = -4.
							int toastX = restX - (1 + ((restX < 0 ? 0 : restX) - (restX < 0 ? restX : 0)) / 13) * (13 - hudTimers[slot]);
							graphics.setClip(0, 0, 176, 220);
							graphics.setFont(smallFont);
							graphics.setColor(0xff0000);
							drawSmallText(graphics, texts[hudStrings[slot]], toastX, toastY - 5, 0xff0000, smallFont, Graphics.TOP | Graphics.LEFT, false);
						}
						toastY -= 18;
					}
				}
			}
			// Bottom HUD bar
			if (hudValues[7] > 0) {
				graphics.setClip(0, 196, 176, 24);
				graphics.drawImage(hudImage, 0, 196, Graphics.TOP | Graphics.LEFT);
			}
			// Radar in the bottom left corner
			if (hudValues[11] > 0) {
				drawMarkerBox(graphics, 0, 196, 38, 24);
				graphics.setColor(0x000000);
				graphics.setClip(0, 182, 38, 38);
				graphics.fillArc(0, 182, 38, 38, 0, 360);
				int[] marks = new int[20]; // positions of pulsing dots
				byte markCount = 0;
				for (int i = 0; i < GameMap.radarCount; i++) {
					// Positions relative to the view centre (88, 98) are scaled by 19/176 into a
					// radius-19 circle centred at (19, 201). A point 88 px right of centre lands
					// at x 28.
					int mx = (GameMap.radarDots[i][0] - viewX - 88) * 19 / 176 + 19;
					int my = (GameMap.radarDots[i][1] - viewY - 98) * 19 / 176 + 220 - 19;
					// 361 = 19^2, the square of the radar radius.
					if ((mx - 19) * (mx - 19) + (220 - my - 19) * (220 - my - 19) < 361) { // inside the radar circle
						// The low byte is the dot kind: 0 green, 1 yellow, 2 red with a facing
						// line, 3 the same plus a pulsing ring. Other kinds are skipped.
						switch (GameMap.radarDots[i][2] & 0xff) {
						case 0:
							graphics.setColor(0x00ff00);
							graphics.fillRect(mx - 1, my - 1, 3, 3);
							continue;
						case 1:
							graphics.setColor(0xffff00);
							graphics.fillRect(mx - 1, my - 1, 3, 3);
							continue;
						case 2:
							break;
						case 3:
							// marks has room for 10 pulsing dots.
							marks[markCount << 1] = mx;
							marks[(markCount << 1) + 1] = my;
							markCount++;
							break;
						default:
							continue;
						}
						// red dot with facing direction
						graphics.setColor(0xff0000);
						// The bits above the low byte index Actor.dirX/dirY. The second line is a
						// short crossbar perpendicular to the facing line.
						int dirIndex = GameMap.radarDots[i][2] >> 8;
						int dxv = Actor.dirX[dirIndex] << 1;
						int dyv = Actor.dirY[dirIndex] << 1;
						graphics.drawLine(mx, my, mx + dxv, my + dyv);
						int half = dyv >> 1;
						int negHalf = -(dxv >> 1);
						graphics.drawLine(mx + half, my + negHalf, mx - half, my - negHalf);
					}
				}
				graphics.setColor(0x343449);
				graphics.drawArc(0, 182, 38, 38, 0, 360);
				graphics.drawArc(1, 183, 36, 36, 0, 360);
				graphics.setColor(0xffffff);
				graphics.drawArc(1, 183, 35, 35, 0, 360);
				if (markCount > 0) {
					graphics.setColor(0xff0000);
					GameMap.setHint(1, 7);
					for (int i = 0; i < markCount; i++) {
						int size = (((tickCount & 7) / 2) + 1) << 1;
						int idx = i << 1;
						int half = size >> 1;
						graphics.drawArc(marks[idx] - half, marks[idx + 1] - half, size, size, 0, 360);
					}
				}
				graphics.setClip(0, 0, 5, 213);
				drawMark(graphics, 3, 215, 2, 0xff0000);
			}
			// Banner in the middle of the screen, wiped in while flashTimer runs
			if ((hudValues[15] > 0) && (screen != 20)) {
				String banner;
				int bannerH;
				if (hudValues[15] == 1) {
					banner = texts[59];
					bannerH = 22;
				} else {
					banner = texts[58];
					bannerH = 42;
				}
				int bannerY = (196 - bannerH) / 2;
				if (GameMap.flashTimer <= 0) {
					drawMarkerBox(graphics, 0, bannerY, 176, bannerH);
					drawText(graphics, banner, 88, bannerY + 2, 0xffffff, Graphics.TOP | Graphics.HCENTER);
					if (hudValues[15] != 1) {
						drawText(graphics, texts[60], 88, bannerY + 22, 0xffffff, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (GameMap.flashTimer < 20) {
					graphics.setClip(0, 0, 176, 220);
					// The stripes grow 8 px per frame from both sides. flashTimer 10 gives 80 px.
					int wipe = (20 - GameMap.flashTimer) * 8;
					for (int i = 0; i < bannerH; i += 2) {
						graphics.setColor(0x373449);
						graphics.drawLine(0, bannerY + i, wipe, bannerY + i);
						graphics.setColor(0x1F1F36);
						graphics.drawLine(176 - wipe, bannerY + i + 1, 176, bannerY + i + 1);
					}
					// With the 22 px banner (bannerY 87), the text goes from y 8 at flashTimer 19
					// to y 91 at flashTimer 1, dropping into place.
					drawText(graphics, banner, 88, bannerY + (bannerH - 6) / 2 - GameMap.flashTimer * bannerY / 19, 0xffffff, Graphics.TOP | Graphics.HCENTER);
				}
			}
			// Objective bars, redrawn into menuBuffer only when the items change
			if ((hudValues[5] > 0) || (hudValues[16] > 0)) {
				// menuBuffer is redrawn only when the item list changes. Setting lastMenuItems to
				// null elsewhere forces a redraw.
				if (!sameItems(GameMap.menuItems, lastMenuItems)) {
					lastMenuItems = GameMap.menuItems;
					drawChrome(menuGraphics);
					menuGraphics.setColor(0xffffff);
					menuGraphics.setFont(smallFont);
					menuGraphics.drawString(texts[107], 88, 3, Graphics.TOP | Graphics.HCENTER);
					int lineY = ((40 - GameMap.menuItems.length * 19) >> 1) + 220 - 40 + 1;
					for (int i = 0; i < GameMap.menuItems.length; i++) {
						drawText(menuGraphics, GameMap.menuItems[i], 88, lineY, 0xffffff, Graphics.TOP | Graphics.HCENTER);
						lineY += 19;
					}
				}
				// Only the top 24 px and the bottom 38 px bands of menuBuffer are copied, and the
				// world stays visible in between.
				graphics.setClip(0, 0, 176, 24);
				graphics.drawImage(menuBuffer, 0, 0, 0);
				graphics.setClip(0, 182, 176, 38);
				graphics.drawImage(menuBuffer, 0, 0, 0);
			}
			if (GameMap.stunTimer == 5) { // Black bottom bar with the softkeys
				int barH = 38;
				graphics.setClip(0, 220 - barH, 176, barH);
				graphics.setColor(0x000000);
				graphics.fillRect(0, 220 - barH, 176, barH);
				graphics.setColor(0x67819A);
				graphics.drawLine(0, 220 - barH, 176, 220 - barH);
				drawSoftKeys(graphics);
			}
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Compare two String arrays for equality. Returns true if both are null or both
	 * have the same length and identical items.
	 */
	static boolean sameItems(String[] first, String[] second) {
		if ((first == null) && (second == null)) {
			return true;
		}
		if ((first == null) || (second == null)) {
			return false;
		}
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < first.length; i++) {
			// Items compare with equals, so entries of a non-null array must not be null.
			if (!first[i].equals(second[i])) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Key sequence detector: keySequence[0] is the position in the sequence stored
	 * in keySequence[1..]. A sound plays when the whole sequence was entered.
	 */
	public void checkSequence(int mask) {
		// The sequence uses the direction bits 1, 2, 4 and 8. Number keys map to other bits and
		// restart the sequence.
		if (mask == 0) {
			return;
		}
		int step = keySequence[0];
		// A wrong key resets to position 1 without counting itself as the first step. Up, up, up
		// fails on the third up, and the next up starts again at the beginning.
		if ((mask & keySequence[step]) != 0) {
			step++;
			// After six matching keys the position reaches 7, the array length; this only plays a
			// sound and starts over.
			if (step == keySequence.length) { // sequence complete
				step = 1;
				playSound(3, 1);
			}
		} else {
			step = 1;
		}
		keySequence[0] = step;
	}

	/*
	 * Show a status message in a slot for 14 + extra frames. Slot 4 is the
	 * centered message box.
	 */
	public static void showStatus(short text, byte slot, int extra) {
		if (slot == 4) {
			hudValues = GameMap.viewBounds();
			// A message box that is showing with its timer running is not replaced.
			if ((hudValues[4] > 0) && (hudTimers[slot] > 0)) {
				return;
			}
			GameMap.setHint(1, 4);
			GameMap.setAlert((byte) 2, 200);
			playSound(3, 1);
		} else {
			// A status slot that is still busy keeps its current message.
			if (statusShown && (hudTimers[slot] > 0)) {
				return;
			}
			statusShown = true;
		}
		// 14 frames visible plus extra frames of delay, at most 127 in total since the timer is a
		// byte.
		hudTimers[slot] = (byte) (14 + extra);
		hudStrings[slot] = text;
	}

	/*
	 * Read high scores from the record store. Missing or too short data gives
	 * the defaults (1000, "AAA"). Scores are 4 bytes little-endian, names 3 bytes.
	 */
	static void loadScores(int count) {
		byte[] scores = readRecord("RainBowSix3_SCORE");
		byte[] names = readRecord("RainBowSix3_NAME");
		playerScores = new int[count];
		playerNames = new String[count];
		int scoreOffset = 0;
		int nameOffset = 0;
		byte[] nameBytes = new byte[3];
		// If either record is missing or too short, every entry gets the defaults, never a mix.
		boolean emptyData = (((scores == null) || (names == null)) || (scores.length < count * 4)) || (names.length < count * 3);
		for (int i = 0; i < playerScores.length; i++) {
			if (emptyData) {
				playerScores[i] = 1000;
				playerNames[i] = "AAA";
			} else {
				playerScores[i] = readIntLE(scores, scoreOffset);
				scoreOffset += 4;
				System.arraycopy(names, nameOffset, nameBytes, 0, 3);
				playerNames[i] = new String(nameBytes);
				nameOffset += 3;
			}
		}
	}

	/*
	 * Writes the sound on/off state to the record store.
	 */
	void saveSound(boolean sound) {
		byte[] data = new byte[1];
		if (sound) {
			data[0] = 1;
		} else {
			data[0] = 0;
		}
		writeRecord("RainBowSix3_SOUND", data, 0, 1);
	}

	/*
	 * Save high scores: SCORE holds 4 bytes little-endian per entry, NAME 3 bytes
	 * per entry.
	 */
	static void saveScores() {
		if ((playerScores == null) || (playerNames == null)) {
			return;
		}
		if (playerScores.length != playerNames.length) {
			return;
		}
		byte[] scoreBytes = new byte[playerScores.length * 4];
		byte[] nameBytes = new byte[playerNames.length * 3];
		for (int i = 0; i < playerScores.length; i++) {
			int o = i << 2;
			// Little-endian, the order readIntLE reads back.
			scoreBytes[o] = (byte) (playerScores[i] & 255);
			scoreBytes[o + 1] = (byte) ((playerScores[i] & 65280) >> 8);
			scoreBytes[o + 2] = (byte) ((playerScores[i] & 16711680) >> (8 * 2));
			scoreBytes[o + 3] = (byte) ((playerScores[i] & -16777216) >> (8 * 3));
			int n = i * 3;
			// Each character is stored as one byte, which is enough for the letters A..Z the name
			// entry produces.
			nameBytes[n] = (byte) playerNames[i].charAt(0);
			nameBytes[n + 1] = (byte) playerNames[i].charAt(1);
			nameBytes[n + 2] = (byte) playerNames[i].charAt(2);
		}
		writeRecord("RainBowSix3_SCORE", scoreBytes, 0, scoreBytes.length);
		writeRecord("RainBowSix3_NAME", nameBytes, 0, nameBytes.length);
	}

	/*
	 * Insert a score into the 10 entries of a mission. Returns -1 if it does not
	 * make the list, else its rank.
	 */
	static byte rankScore(int value, int stage, int sub) {
		// sub becomes the mission number over all stages. If stage 0 has 3 missions, stage 1
		// mission 2 is number 5, whose entries are 50..59.
		for (byte i = 0; i < stage; i++) {
			sub += levelCells[i].length;
		}
		int baseIndex = sub * 10; // Each mission stores 10 entries
		byte pos;
		// Each list is sorted highest first. Walking up from the bottom, every entry <= value
		// moves down one slot and entry 9 falls off. A new score lands above equal scores.
		for (pos = 9; (pos > -1) && (playerScores[baseIndex + pos] <= value); pos--) {
			// Move lower entries down one slot
			if (pos > 0) {
				playerScores[baseIndex + pos] = playerScores[(baseIndex + pos) - 1];
				playerNames[baseIndex + pos] = playerNames[(baseIndex + pos) - 1];
			}
		}
		byte rank;
		// pos 9 means the last entry already beats value, so nothing moved.
		if (pos == 9) {
			rank = -1;
		} else {
			// Scores 900, 800, ... with value 850 stop at pos 0 and give rank 1. The name at the
			// rank still holds the shifted copy until setScoreName writes it.
			rank = (byte) (pos + 1);
			playerScores[baseIndex + rank] = value;
		}
		return rank;
	}

	/*
	 * Store the entered name at the rank of the new score.
	 */
	static void setScoreName(int stage, int sub, int rank, String name) {
		// Same mission numbering as rankScore, with 10 entries per mission.
		for (int i = 0; i < stage; i++) {
			sub += levelCells[i].length;
		}
		playerNames[sub * 10 + rank] = name;
	}

	/*
	 * Load gameFinished, maxStage and maxSubStage.
	 */
	static void loadFlags() {
		byte[] data = readRecord("RainBowSix3_FLAG");
		boolean missing = data == null;
		int pos = 0;
		// The order gameFinished, maxStage, maxSubStage matches saveFlags. A 40-byte zero record
		// reads the same as the defaults.
		gameFinished = ((!missing) && (data[pos++] != 0));
		maxStage = missing ? (byte) 0 : data[pos++];
		maxSubStage = missing ? (byte) 0 : data[pos++];
	}

	/*
	 * Write gameFinished, maxStage and maxSubStage.
	 */
	static void saveFlags() {
		byte[] data = new byte[10];
		int pos = 0;
		data[pos++] = gameFinished ? (byte) 1 : (byte) 0;
		data[pos++] = maxStage;
		data[pos++] = maxSubStage;
		// Only the first pos = 3 bytes of data are stored.
		writeRecord("RainBowSix3_FLAG", data, 0, pos);
	}

	/*
	 * Writes record 1 of a record store, creating it if missing.
	 */
	static void writeRecord(String name, byte[] data, int offset, int length) {
		if (name == null) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1, so the first addRecord in a new store creates record 1.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, offset, length);
			} else {
				store.addRecord(data, offset, length);
				store.setRecord(1, data, offset, length);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		closeStore(store);
	}

	/*
	 * Closes a record store, also after a failed open or write.
	 */
	static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception e1) {
		}
	}

	/*
	 * Read record 1, or null when the store was empty (it then gets a
	 * 40 byte record).
	 */
	static byte[] readRecord(String name) {
		if (name == null) {
			return null;
		}
		byte[] result = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				result = store.getRecord(1);
			} else {
				// Only a store without records returns null. It then holds 40 zero bytes, which
				// later calls return.
				byte[] blank = new byte[40];
				store.addRecord(blank, 0, 40);
				store.setRecord(1, blank, 0, 40);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		closeStore(store);
		return result;
	}

	/*
	 * Draws an actor frame. Each part has 4 bytes: image rectangle index,
	 * transform bits (1 mirror X, 2 mirror Y, 4 transposed), offset x, offset y.
	 */
	public static void drawActor(Graphics graphics, Actor actor) {
		int baseX = actor.posX - viewX; // Screen pos minus view offset
		int baseY = actor.posY - viewY;
		byte[] image = Actor.frameData[actor.typeId][actor.frame];
		byte[] pixels = Actor.sourceRects[actor.typeId];
		Image[] images = imageSets[Actor.frameImageIds[actor.typeId]];
		int width = images[0].getWidth();
		int height = images[0].getHeight();
		for (int i = 0; i < image.length; i += 4) {
			// Each part selects a 4-byte source rectangle (x, y, w, h, unsigned) in sourceRects.
			int pixelIndex = (image[i] & 0xff) << 2;
			int flipBits = image[i + 1] & 0xff;
			int srcX = pixels[pixelIndex] & 0xff;
			int srcY = pixels[pixelIndex + 1] & 0xff;
			int srcW = pixels[pixelIndex + 2] & 0xff;
			int srcH = pixels[pixelIndex + 3] & 0xff;
			int px = baseX;
			int py = baseY;
			int dstX;
			// Mirroring the actor negates the part offset and toggles the part's own mirror bit,
			// so a mirrored part on a mirrored actor is drawn unmirrored.
			if ((actor.flags & 1) != 0) { // Actor mirrored horizontally
				dstX = px - image[i + 2];
				flipBits ^= 1;
			} else {
				dstX = px + image[i + 2];
			}
			int dstY;
			if ((actor.flags & 2) != 0) { // Actor mirrored vertically
				dstY = py - image[i + 3];
				flipBits ^= 2;
			} else {
				dstY = py + image[i + 3];
			}
			int clipW;
			int clipH;
			// Transposed parts swap width and height for the clip box.
			if ((flipBits & 4) != 0) { // Transposed part: swap axes
				if ((flipBits & 1) == 0) {
					dstX -= srcH;
				}
				if ((flipBits & 2) != 0) {
					dstY -= srcW;
				}
				clipW = srcH;
				clipH = srcW;
			} else {
				if ((flipBits & 1) != 0) {
					dstX -= srcW;
				}
				if ((flipBits & 2) != 0) {
					dstY -= srcH;
				}
				clipW = srcW;
				clipH = srcH;
			}
			int imageX = 0;
			switch (flipBits) {
			case 1: // mirrored horizontally: use the mirrored image
				// Only a plain horizontal mirror uses the mirrored image. There x becomes width -
				// w - x: width 64, x 10 and w 16 give 38.
				srcX = width - srcW - srcX;
				imageX = 1;
				break;
			default:
				break;
			}
			if ((srcX + srcW) > width) {
				srcW = width - srcX;
			}
			if ((srcY + srcH) > height) {
				srcH = height - srcY;
			}
			if ((srcW > 0) && (srcH > 0) && ((dstY + clipH) >= 0) && (dstY < 196) && ((dstX + clipW) >= 0) && (dstX < 176)) { // On screen?
				// Parts are cut off at the bottom of the 196 px map area so they never cover the
				// HUD bar.
				if ((dstY + clipH) > 196) {
					clipH = 196 - dstY;
				}
				graphics.setClip(dstX, dstY, clipW, clipH);
				graphics.drawImage(images[imageX], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/*
	 * Render the map view using a ring buffer in mapBuffer (one tile larger
	 * than the view). Only newly exposed tile rows/columns are redrawn.
	 */
	void drawMap(Graphics graphics) {
		int tileLeft = viewX / tileSize;
		// The tile range is inclusive. 176 / 16 + 1 = 12 gives 13 columns, or 208 px, which is
		// exactly mapPixelWidth, so every visible tile has its own ring slot.
		int tileRight = tileLeft + (176 / tileSize) + 1;
		int tileTop = viewY / tileSize;
		int tileBottom = tileTop + (196 / tileSize) + 1;
		// Set after a mission loads, so the first frame fills the whole ring. The shift checks
		// below then find nothing to draw.
		if (scrollDirty) { // Full redraw
			scrollDirty = false;
			drawTiles(mapBufferGraphics, tileLeft, tileTop, tileRight, tileBottom);
			scrollX = tileLeft;
			scrollY = tileTop;
			scrollXEnd = tileRight;
			scrollYEnd = tileBottom;
		}
		if (scrollX != tileLeft) { // Horizontal shift: draw only newly exposed columns
			int fromX;
			int toX;
			// Moving right draws from the old last column + 1 to the new last. Moving left draws
			// from the new first column to the old first - 1. Every other column is already in the
			// ring.
			if (scrollX < tileLeft) {
				fromX = (scrollXEnd + 1);
				toX = tileRight;
			} else {
				fromX = tileLeft;
				toX = (scrollX - 1);
			}
			drawTiles(mapBufferGraphics, fromX, tileTop, toX, tileBottom);
			scrollX = tileLeft;
			scrollXEnd = tileRight;
		}
		if (scrollY != tileTop) { // Vertical shift: draw only newly exposed rows
			int fromY;
			int toY;
			if (scrollY < tileTop) {
				fromY = (scrollYEnd + 1);
				toY = tileBottom;
			} else {
				fromY = tileTop;
				toY = (scrollY - 1);
			}
			drawTiles(mapBufferGraphics, tileLeft, fromY, tileRight, toY);
			scrollY = tileTop;
			scrollYEnd = tileBottom;
		}
		// Blit the ring buffer (handle wrap-around at edges)
		int sx = viewX % mapPixelWidth;
		int sy = viewY % mapPixelHeight;
		int ex = (viewX + 176) % mapPixelWidth;
		int ey = (viewY + 196) % mapPixelHeight;
		// ex <= sx means the view crosses the ring edge. With width 208 and viewX 100: sx = 100
		// and ex = 68, so a 108 px piece is taken from x 100..207 and a 68 px piece from x 0.
		if (ex > sx) { // No horizontal wrap
			if (ey > sy) {
				drawRegion(graphics, sx, sy, 176, 196, 0, 0);
			} else { // Wrap vertically
				drawRegion(graphics, sx, sy, 176, 196 - ey, 0, 0);
				drawRegion(graphics, sx, 0, 176, ey, 0, 196 - ey);
			}
		} else { // Wrap horizontally
			if (ey > sy) {
				drawRegion(graphics, sx, sy, 176 - ex, 196, 0, 0);
				drawRegion(graphics, 0, sy, ex, 196, 176 - ex, 0);
			} else { // Wrap both directions: 4 blit chunks
				drawRegion(graphics, sx, sy, 176 - ex, 196 - ey, 0, 0);
				drawRegion(graphics, sx, 0, 176 - ex, ey, 0, 196 - ey);
				drawRegion(graphics, 0, sy, ex, 196 - ey, 176 - ex, 0);
				drawRegion(graphics, 0, 0, ex, ey, 176 - ex, 196 - ey);
			}
		}
	}

	/*
	 * Draw an inclusive range of tiles to the ring buffer. Cells outside the map
	 * are black.
	 */
	void drawTiles(Graphics graphics, int fromX, int fromY, int toX, int toY) {
		int startPx = (fromX * tileSize) % mapPixelWidth;
		int py = (fromY * tileSize) % mapPixelHeight;
		byte[] flags = GameMap.tileFlags;
		for (int ty = fromY; ty <= toY; ty++) {
			int px = startPx;
			for (int tx = fromX; tx <= toX; tx++) {
				int cell;
				if ((((tx >= 0) && (tx < mapWidth)) && (ty >= 0)) && (ty < mapHeight)) {
					cell = ty * mapWidth + tx;
				} else {
					cell = -1;
				}
				graphics.setClip(px, py, tileSize, tileSize);
				byte tile;
				// Cells outside the map and empty cells (-1) are filled black.
				if ((cell >= 0) && ((tile = tileIndex[cell]) != -1)) {
					byte tileFlag = flags[cell];
					int tileNum = (tile & 0xff);
					int srcY = (tileNum / tilesPerRow) * tileSize;
					int srcX = (tileNum % tilesPerRow) * tileSize;
					int imageIdx = 0;
					// Mirrored tiles come from the mirrored sheet at mirrored x. On a 128 px wide
					// sheet, srcX 32 with tile 16 becomes 80.
					if ((tileFlag & 128) != 0) { // Mirrored tile from the mirrored sheet
						srcX = (tileSheets[0].getWidth() - srcX) - tileSize;
						imageIdx = 1;
					}
					graphics.setClip(px, py, tileSize, tileSize);
					graphics.drawImage(tileSheets[imageIdx], px - srcX, py - srcY, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(0);
					graphics.fillRect(px, py, tileSize, tileSize);
				}
				px += tileSize;
				if (px >= mapPixelWidth) {
					px -= mapPixelWidth; // X wrap around ring
				}
			}
			py += tileSize;
			if (py >= mapPixelHeight) {
				py -= mapPixelHeight; // Y wrap around ring
			}
		}
	}

	/*
	 * Draw a rectangle of the ring buffer. (srcX,srcY) is the top-left in the
	 * ring, (dstX,dstY) is the destination.
	 */
	void drawRegion(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 * Main loop with 80 ms frames: tick(), render(), then repaint. While paused
	 * it just yields.
	 */
	public void run() {
		lastFrameTime = System.currentTimeMillis();
		while (running) {
			try {
				if (paused) {
					// While paused the loop only yields and runs no ticks.
					Thread.yield();
					continue;
				}
				// Ticks are spaced at least 80 ms apart, about 12.5 frames per second.
				long elapsed = System.currentTimeMillis() - lastFrameTime;
				if (elapsed < 80) {
					Thread.sleep(80 - elapsed);
				}
				// tick and render write frameBuffer, so they wait while paint() copies it.
				if (!painting) { // Skip the frame while paint() runs
					tick();
					render();
					this.repaint();
					lastFrameTime = System.currentTimeMillis();
				}
			} catch (Exception e1) {
			}
		}
		// Leaving the loop, through running = false from a quit confirmation, ends the
		// application.
		CMIDlet.instance.destroyApp(true);
	}

	protected synchronized void keyPressed(int keyCode) {
		keysPressed |= mapKey(keyCode);
	}

	protected synchronized void keyRepeated(final int keyCode) {
		this.keysPressed |= this.mapKey(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		keysReleased |= mapKey(keyCode);
	}

	/*
	 * Merges the key events since the last tick into keyMask. Keys pressed and
	 * released within one tick stay set for this tick.
	 */
	synchronized void pollKeys() {
		// A key pressed and released between two ticks still counts for one tick. pressedNow sets
		// it again after the release mask, and storing it in keysReleased clears it on the next
		// tick.
		int pressedNow = keysPressed & keysReleased;
		// Held keys stay in keyMask until released. Since consumeKey removes a handled key, a held
		// key acts once, and keyRepeated adds it back at the device repeat rate.
		keyMask |= keysPressed | keyHeld;
		keyMask &= ~keysReleased;
		keyMask |= pressedNow;
		keysPressed = 0;
		keysReleased = pressedNow;
	}

	public static boolean consumeKey(int button, boolean clearFlag) {
		boolean set = (keyMask & button) != 0;
		if (set && clearFlag) {
			keyMask &= ~button;
		}
		return set;
	}

	public static boolean takeAnyKey() {
		if (keyMask != 0) {
			keyMask = 0;
			return true;
		}
		return false;
	}

	/*
	 * Map key codes to key bits.
	 */
	int mapKey(int keyCode) {
		switch (keyCode) {
		// Negative values are device key codes. 1, 2, 5, 6 and 8 are the Canvas game action values
		// UP, LEFT, RIGHT, DOWN and FIRE. The KEY_ constants combine these bits, e.g. KEY_OK =
		// 262144 | 65536 | 512.
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
		case 8:
			return 262144;
		case -4:
		case 5:
			return 8;
		case -3:
		case 2:
			return 4;
		case -2:
		case 6:
			return 2;
		case -1:
		case 1:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 64;
		case 51:
			return 128;
		case 52:
			return 256;
		case 53:
			return 512;
		case 54:
			return 1024;
		case 55:
			return 2048;
		case 56:
			return 4096;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	/*
	 * Create all MIDI players from /sound.bin.
	 */
	private static void loadSounds() {
		try {
			DataInputStream stream = openStream("/sound.bin", 4200);
			// The stored value is one more than the number of sounds. The big-endian int after it
			// is skipped.
			soundCount = readIntLE(readBytes(stream, 4), 0) - 1;
			players = new Player[soundCount];
			stream.readInt();
			// The offsets are cumulative end positions. Offsets 100 and 250 give clips of 100 and
			// 150 bytes.
			byte[] offsets = readBytes(stream, 4 * soundCount);
			int previous = 0;
			for (int i = 0; i < soundCount; i++) {
				int current = readIntLE(offsets, 4 * i);
				int size = current - previous;
				previous = current;
				byte[] clip = readBytes(stream, size);
				players[i] = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/midi");
			}
			stream.close();
			System.gc();
		} catch (MediaException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			System.out.println("Sound Init Error");
			e1.printStackTrace();
		}
	}

	/*
	 * Stops the game thread: run() leaves its loop.
	 */
	static void shutdown() {
		running = false;
	}

	static void closePlayers() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				// stopSound acts on currentSound, so it is pointed at each player before closing
				// it.
				currentSound = i;
				stopSound();
				players[i].close();
			}
		}
		players = null;
		System.gc();
	}

	/*
	 * Play a sound by index; the second argument is not used.
	 */
	public static void playSound(int index, int volume) {
		if ((!soundEnabled) || index < 0 || index >= soundCount) {
			return;
		}
		if (players == null || players[index] == null) {
			return;
		}
		try {
			// Only one clip plays at a time; the previous one is stopped first.
			stopSound(); // Stop previous playback before starting new clip
			currentSound = index;

			// Realize when UNREALIZED or CLOSED
			if (players[index].getState() == Player.UNREALIZED
					|| players[index].getState() == Player.CLOSED) {
				players[index].realize();
			}
			players[index].prefetch();
			players[index].start();
		} catch (Exception ignore) {
		}
	}

	/*
	 * Stop the current sound and release its resources.
	 */
	public static void stopSound() {
		if (currentSound < 0 || currentSound >= soundCount) {
			return;
		}

		if (players == null || players[currentSound] == null) {
			return;
		}

		try {
			if (players[currentSound].getState() == Player.STARTED) {
				players[currentSound].stop();
			}
			// stop() leaves a player prefetched, so deallocate then releases its resources.
			if (players[currentSound].getState() == Player.PREFETCHED) {
				players[currentSound].deallocate();
			}
		} catch (Exception ex) {
		}
		currentSound = -1;
	}

	/*
	 * Read 'count' bytes from a stream.
	 */
	public static byte[] readBytes(DataInputStream stream, int count) throws Exception {
		byte[] bytes = new byte[count];
		stream.readFully(bytes);
		return bytes;
	}

	/*
	 * Skip a short, then read a UTF string.
	 */
	public static String readString(DataInputStream stream) throws Exception {
		// readUTF reads its own length, so the short before it is skipped.
		stream.readShort();
		return stream.readUTF();
	}

	/*
	 * Split a string at a separator. Returns null if inputs are null.
	 */
	static String[] split(String line, String separator) {
		if ((line == null) || (separator == null)) {
			return null;
		}
		// "a#b#" gives ["a", "b"], because a trailing separator adds no empty part. "a##b" gives
		// ["a", "", "b"], and "" gives an empty array.
		int count = 0;
		int length = line.length();
		int sepLength = separator.length();
		int pos = 0;
		while (pos < length) {
			int found = line.indexOf(separator, pos);
			count++;
			if (found == -1) {
				break;
			}
			pos = found + sepLength;
		}
		String[] parts = new String[count];
		pos = 0;
		for (int partIndex = 0; pos < length; partIndex++) {
			int next = line.indexOf(separator, pos);
			if (next == -1) {
				next = length; // No more separators: take the rest
			}
			parts[partIndex] = line.substring(pos, next);
			pos = next + sepLength;
		}
		return parts;
	}

	/*
	 * Read /config: per stage three values and its missions (two values and a
	 * resource name each), then the "~" separated texts and names.
	 */
	public static void loadConfig() {
		try {
			// Resources are looked up from the jar root with the absolute name.
			InputStream resourceAsStream = "/config".getClass().getResourceAsStream("/config");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			stream.readShort();
			short levelTotal = stream.readShort();
			levelCount = new short[levelTotal];
			stageNameIds = new short[levelTotal];
			stageTextIds = new short[levelTotal];
			levelCells = new short[levelTotal][];
			levelX = new short[levelTotal][];
			levelFiles = new String[levelTotal][];
			totalMissions = 0;
			for (int i = 0; i < levelTotal; i++) {
				levelCount[i] = stream.readShort();
				stageNameIds[i] = stream.readShort();
				stageTextIds[i] = stream.readShort();
				short cellCount = stream.readShort();
				// totalMissions is a byte, so the total number of missions must stay at or below
				// 127.
				totalMissions += cellCount;
				levelCells[i] = new short[cellCount];
				levelX[i] = new short[cellCount];
				levelFiles[i] = new String[cellCount];
				for (int j = 0; j < cellCount; j++) {
					levelCells[i][j] = stream.readShort();
					levelX[i][j] = stream.readShort();
					levelFiles[i][j] = "/" + readString(stream);
				}
			}
			stream.readShort();
			byte[] textBytes = readBytes(stream, stream.readShort());
			stream.readShort();
			byte[] namesBytes = readBytes(stream, stream.readShort());
			// Both text blocks are UTF-8, with "~" between entries, so an index into texts or
			// levelNames is the entry's position in its block.
			texts = split(new String(textBytes, "UTF-8"), "~");
			levelNames = split(new String(namesBytes, "UTF-8"), "~");
			stream.close();
			// 10 score entries per mission, the layout rankScore indexes.
			loadScores(totalMissions * 10); // 10 score entries per mission
			loadFlags();
			System.gc();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Read /proto: actor prototypes used as defaults by readActor().
	 */
	public static void loadProto() {
		try {
			InputStream resourceAsStream = "/proto".getClass().getResourceAsStream("/proto");
			DataInputStream stream = new DataInputStream(resourceAsStream);
			byte count = stream.readByte();
			protoTable = new short[count][];
			for (int i = 0; i < count; i++) {
				byte fields = stream.readByte();
				protoTable[i] = new short[fields];
				for (int j = 0; j < fields; j++) {
					protoTable[i][j] = stream.readShort();
				}
			}
			stream.close();
			System.gc();
		} catch (IOException e1) {
		}
	}

	/*
	 * Loads the common resources, one step per call.
	 */
	static void advanceLoad() {
		try {
			switch (loadStep) {
			// One step per tick lets the screen repaint the progress bar between steps.
			case 0:
				loadStep++;
				loadProgress = 10;
				break;
			case 1:
				dataStream = openStream("/common", 20000);
				loadStep++;
				loadProgress = 40;
				break;
			case 2: { // Shared actors
				GameMap.heroes = new Actor[4];
				short actorCount = dataStream.readShort();
				for (int i = 0; i < actorCount; i++) {
					byte recordSize = dataStream.readByte();
					Actor actor = readActor(-1, dataStream, recordSize);
					short kind = actor.kind;
					if (kind == 14) {
						GameMap.hitEffect = actor;
					} else if (kind == 16) {
						Unit.player = actor;
					} else if (kind == 17) {
						GameMap.pointerActor = actor;
					} else if (kind == 19) {
						GameMap.doorPanel = actor;
					} else if (kind == 18) {
						GameMap.meterIcon = actor;
					} else if (kind == 20) {
						GameMap.overlayTemplate = actor;
					} else if (kind == 21) {
						GameMap.thrownType = actor.typeId;
					} else if (kind == 15) {
						// attrs[1] picks the hero slot; values 4 and above are ignored.
						short slot = actor.attrs[1];
						if (slot < 4) {
							GameMap.heroes[slot] = actor;
						}
					}
				}
				loadStep++;
				loadProgress = 50;
				break;
			}
			case 3: { // Sprite rectangles and frames per actor type
				short typeCount = dataStream.readShort();
				Actor.frameImageIds = new int[typeCount];
				Actor.sourceRects = new byte[typeCount][];
				Actor.frameData = new byte[typeCount][][];
				Actor.animations = new byte[typeCount][][];
				for (int i = 0; i < typeCount; i++) {
					dataStream.readShort();
					Actor.frameImageIds[i] = dataStream.readShort();
					byte pixelCount = dataStream.readByte();
					Actor.sourceRects[i] = readBytes(dataStream, pixelCount * 4);
					byte frameTotal = dataStream.readByte();
					Actor.frameData[i] = new byte[frameTotal][];
					for (int j = 0; j < frameTotal; j++) {
						byte frameSize = dataStream.readByte();
						Actor.frameData[i][j] = readBytes(dataStream, frameSize * 4);
					}
					byte metaCount = dataStream.readByte();
					Actor.animations[i] = new byte[metaCount][];
					for (int j = 0; j < metaCount; j++) {
						Actor.animations[i][j] = readBytes(dataStream, dataStream.readByte());
					}
				}
				loadStep++;
				loadProgress = 70;
				break;
			}
			case 4: { // Actor images, each also mirrored
				short imageTotal = dataStream.readShort();
				imageSets = new Image[imageTotal][2];
				for (int i = 0; i < imageTotal; i++) {
					// The stored size includes 8 bytes that are skipped before the image data.
					int size = dataStream.readInt() - 8;
					readBytes(dataStream, 8);
					byte[] imageBytes = readBytes(dataStream, size);
					imageSets[i][0] = decodeImage(imageBytes);
					imageSets[i][1] = decodeMirroredImage(imageBytes);
					System.gc();
				}
				loadStep++;
				loadProgress = 80;
				break;
			}
			case 5:
				dataStream.close();
				dataStream = null;
				System.gc();
				loadStep++;
				loadProgress = 90;
				break;
			case 6:
				loadSounds();
				loadStep++;
				loadProgress = 100;
				break;
			case 7:
				loadProgress = 1000;
				// Holding 100 percent for 200 ms keeps the full bar visible before the screen
				// changes.
				Thread.sleep(200);
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Loads a mission, one step per call: tile sheet, map size, tiles, actors
	 * and tile areas.
	 */
	public static void loadStageStep(int stage, int mission, boolean retry) {
		try {
			switch (loadStep) {
			case 0: // Free sound players before decompressing
				closePlayers();
				loadStep++;
				loadProgress = 10;
				break;
			case 1:
				// levelFiles were read with a leading "/" so the names resolve from the jar root.
				dataStream = openStream(levelFiles[stage][mission], 6000);
				loadStep++;
				loadProgress = 50;
				break;
			case 2: { // Tile sheet, loaded only when it changes
				dataStream.readByte();
				String sheetName = "/" + readString(dataStream);
				// The tile sheet is cached by name and decoded again only when a mission uses
				// another one.
				if (!sheetName.equals(lastTileSheet)) {
					lastTileSheet = sheetName;
					// Only decodedData is needed, so the stream is closed at once. dataStream
					// still reads the mission data, because each decode allocates a new array.
					openStream(sheetName, 4000).close();
					// The first 12 bytes of the tile sheet resource come before the packed image.
					byte[] imageBytes = new byte[decodedData.length - 12];
					System.arraycopy(decodedData, 12, imageBytes, 0, imageBytes.length);
					tileSheets = new Image[2];
					tileSheets[0] = decodeImage(imageBytes);
					tileSheets[1] = decodeMirroredImage(imageBytes);
				}
				loadStep++;
				loadProgress = 60;
				break;
			}
			case 3: { // Map size
				mapWidth = dataStream.readShort();
				mapHeight = dataStream.readShort();
				short size = dataStream.readShort();
				dataStream.readShort();
				tileSize = size;
				tileShift = 0;
				// Example: tileSize 16 gives tileShift 4. A tileSize that is not a power of two
				// never equals bit, so this loop needs a power-of-two size.
				for (int bit = 1; bit != tileSize; bit <<= 1) {
					tileShift++;
				}
				// Map offscreen buffer: view plus two tiles, aligned to tile size
				if (mapBuffer == null) {
					// The buffer is the view plus two tiles, rounded down to a multiple of the
					// tile size. For tileSize 16 that is 208 x 224. The mask only works for a
					// power-of-two tileSize. The buffer is created once and reused for every later
					// mission.
					mapPixelWidth = (176 + tileSize * 2) & ~(tileSize - 1);
					mapPixelHeight = (196 + tileSize * 2) & ~(tileSize - 1);
					mapBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
					mapBufferGraphics = mapBuffer.getGraphics();
					System.gc();
				}
				// Tiles per sheet row; 128 px with 16 px tiles gives 8.
				tilesPerRow = tileSheets[0].getWidth() >> tileShift;
				// The largest scroll position is the map's pixel size minus the 176 x 196 view.
				GameMap.scrollMaxX = (short) ((mapWidth << tileShift) - 176);
				GameMap.scrollMaxY = (short) ((mapHeight << tileShift) - 196);
				GameMap.mapCols = mapWidth;
				GameMap.mapRows = mapHeight;
				GameMap.tileSize = tileSize;
				GameMap.tileShift = tileShift;
				loadStep++;
				loadProgress = 65;
				break;
			}
			case 4: { // Tiles; 127 = empty, bit 7 = mirrored
				int cellTotal = mapWidth * mapHeight;
				tileIndex = readBytes(dataStream, cellTotal);
				boolean flagBit = dataStream.readByte() == 1;
				GameMap.tileFlags = new byte[cellTotal];
				short tableSize = dataStream.readShort();
				byte[] flagTable = readBytes(dataStream, tableSize);
				for (int i = 0; i < tileIndex.length; i++) {
					// Bit 7 marks a mirrored tile and moves into tileFlags bit 7, which drawTiles
					// reads. The low 7 bits select the tile; 127 means empty.
					int high = tileIndex[i] & 128;
					tileIndex[i] &= 127;
					if (tileIndex[i] == 127) {
						tileIndex[i] = -1;
						GameMap.tileFlags[i] = 7;
					} else {
						// Per-tile flags come from flagTable by tile number, so tile numbers must
						// be below tableSize.
						GameMap.tileFlags[i] = (byte) (flagTable[tileIndex[i]] | high);
					}
				}
				loadStep++;
				loadProgress = 70;
				break;
			}
			case 5: { // Actors and area records
				short actorTotal = dataStream.readShort();
				GameMap.actors = new Actor[actorTotal];
				short frameTotal = dataStream.readShort();
				short boundTotal = dataStream.readShort();
				dataStream.readShort();
				short tileTotal = dataStream.readShort();
				GameMap.areas = new short[frameTotal][4];
				GameMap.areaLinkCounts = new byte[frameTotal];
				GameMap.areaLinks = new byte[frameTotal][];
				GameMap.linkClosed = new boolean[boundTotal];
				GameMap.linkX = new short[boundTotal];
				GameMap.linkY = new short[boundTotal];
				GameMap.linkAreaA = new byte[boundTotal];
				GameMap.linkAreaB = new byte[boundTotal];
				GameMap.recordLinks = new byte[tileTotal + 1];
				byte frameIdx = 0;
				byte boundIdx = 0;
				for (int i = 0; i < actorTotal; i++) {
					byte kindByte = dataStream.readByte();
					if (kindByte < 0) { // Not an actor
						// Negative kinds are not actors: -128 is an area rectangle and the other
						// negative kinds are links. Their slots in GameMap.actors stay null.
						if (kindByte == -128) { // Area rectangle
							byte listSize = dataStream.readByte();
							GameMap.areaLinks[frameIdx] = new byte[listSize];
							GameMap.areas[frameIdx][0] = dataStream.readShort();
							GameMap.areas[frameIdx][1] = dataStream.readShort();
							GameMap.areas[frameIdx][2] = dataStream.readShort();
							GameMap.areas[frameIdx][3] = dataStream.readShort();
							frameIdx++;
						} else { // Link between two areas
							GameMap.linkX[boundIdx] = dataStream.readShort();
							GameMap.linkY[boundIdx] = dataStream.readShort();
							GameMap.linkAreaA[boundIdx] = dataStream.readByte();
							GameMap.linkAreaB[boundIdx] = dataStream.readByte();
							if (kindByte == -127) {
								GameMap.linkClosed[boundIdx] = true;
							}
							// recordLinks is indexed by record position, not by link number.
							GameMap.recordLinks[i] = boundIdx;
							boundIdx++;
						}
						GameMap.actors[i] = null;
					} else {
						GameMap.actors[i] = readActor(i, dataStream, kindByte);
					}
				}
				// Each link is entered in the lists of both areas it joins. An area's listSize
				// must equal the number of links that touch it.
				for (byte k = 0; k < boundTotal; k++) { // Register each link with both of its areas
					byte first = GameMap.linkAreaA[k];
					GameMap.areaLinks[first][GameMap.areaLinkCounts[first]] = k;
					GameMap.areaLinkCounts[first]++;
					byte second = GameMap.linkAreaB[k];
					GameMap.areaLinks[second][GameMap.areaLinkCounts[second]] = k;
					GameMap.areaLinkCounts[second]++;
				}
				loadStep++;
				loadProgress = 90;
				break;
			}
			case 6:
				GameMap.startMission(retry);
				dataStream.close();
				dataStream = null;
				System.gc();
				loadSounds();
				loadStep++;
				loadProgress = 100;
				break;
			case 7:
				loadProgress = 1000;
				Thread.sleep(200);
				break;
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Read one actor from dataStream. Values not present in the record are taken
	 * from protoTable; size is the record length in bytes, the remaining bytes are
	 * (index, value) attribute overrides.
	 */
	public static Actor readActor(int id, DataInputStream stream, int size) throws Exception {
		// Record layout after the length byte: type, flags, kind (only if flag bit 7), pose (bit
		// 6), four bounds (bit 5), x, y, then packed attribute overrides. The protoTable row
		// supplies what is missing: [0] flags, [1] type id, [2] pose, [3..6] bounds, [7..]
		// attribute defaults.
		byte typeByte = dataStream.readByte();
		byte flagByte = dataStream.readByte();
		// size counts the record bytes still unread. Whatever remains after the fixed fields is
		// the overrides, at 2 bytes each. Size 12 with flags 0 leaves 12 - 2 - 4 = 6 bytes, so 3
		// overrides.
		size -= 2;
		short flagValue;
		// flagByte is signed, so this tests bit 7, which means a negative flagByte.
		if ((flagByte & ~0x7f) != 0) {
			flagValue = dataStream.readShort();
			size -= 2;
		} else {
			flagValue = protoTable[typeByte][0];
		}
		Actor actor;
		// 4096 is tested before 256, so flags with both bits make a Unit.
		if ((flagValue & 4096) != 0) { // Subclass chosen by flags
			actor = new Unit();
		} else if ((flagValue & 256) != 0) {
			actor = new Projectile();
		} else {
			actor = new Actor();
		}
		actor.id = (short) id;
		actor.flags = flagValue;
		actor.typeId = (byte) protoTable[typeByte][1];
		if ((flagByte & 64) != 0) {
			actor.pose = dataStream.readByte();
			size--;
		} else {
			actor.pose = (byte) protoTable[typeByte][2];
		}
		actor.bounds = new short[4];
		if ((flagByte & 32) != 0) {
			actor.bounds[0] = dataStream.readShort();
			actor.bounds[1] = dataStream.readShort();
			actor.bounds[2] = dataStream.readShort();
			actor.bounds[3] = dataStream.readShort();
			size -= 8;
		} else {
			actor.bounds[0] = protoTable[typeByte][3];
			actor.bounds[1] = protoTable[typeByte][4];
			actor.bounds[2] = protoTable[typeByte][5];
			actor.bounds[3] = protoTable[typeByte][6];
		}
		actor.posX = dataStream.readShort();
		actor.posY = dataStream.readShort();
		size -= 4;
		int attrCount = protoTable[typeByte].length - 7;
		actor.attrs = new short[attrCount];
		// The defaults are copied, so overrides never change protoTable.
		System.arraycopy(protoTable[typeByte], 7, actor.attrs, 0, attrCount);
		int pairs = size >> 1;
		for (int i = 0; i < pairs; i++) { // bits 11..14 index, bits 0..10 value, bit 15 sign
			short packed = dataStream.readShort();
			// 0x8805 gives index 1, value 5, and the sign bit makes it -5. The index (0..15) must
			// be within the type's attrs.
			int index = (packed & 30720) >> 11;
			actor.attrs[index] = (short) (packed & 2047);
			if ((packed & -32768) != 0) {
				actor.attrs[index] = (short) -actor.attrs[index];
			}
		}
		// The kind comes from attribute 0 after the overrides are applied.
		actor.kind = actor.attrs[0];
		return actor;
	}

	/*
	 * /util holds 8 images: 0..5 UI sprites, 6 HUD atlas, 7 bitmap font (kept as
	 * PNG bytes for tinting).
	 */
	static void loadUtilImages() {
		int index = 0;
		try {
			dataStream = openStream("/util", 8000);
			for (index = 0; index < 8; index++) {
				readBytes(dataStream, 8);
				int length = dataStream.readInt();
				byte[] imageBytes = readBytes(dataStream, length);
				// The font PNG is kept as bytes, because tintFont edits its palette to make each
				// colour.
				if (index == 7) {
					buildPng(imageBytes, 1);
					fontPng = new byte[outBuffer.length];
					System.arraycopy(outBuffer, 0, fontPng, 0, outBuffer.length);
				} else if (index == 6) {
					hudIcons = decodeImage(imageBytes);
				} else {
					spriteArray[index] = decodeImage(imageBytes);
				}
			}
			dataStream.close();
			dataStream = null;
			System.gc();
		} catch (Exception e1) {
			System.out.println("can't create image " + index);
			e1.printStackTrace();
		}
	}

	/*
	 * Drifting white dots weather effect.
	 */
	private void drawStars(Graphics graphics) {
		if (!starsPlaced) { // First call only places the particles
			for (int i = 0; i < particleCount; i++) {
				// nextInt() % 100 is -99..99, so the first positions scatter on both sides of the
				// view. The wrap below brings them into range.
				sparkX[i] = ((((rng.nextInt()) % 100) * 176) / 100) + GameMap.focusX;
				sparkY[i] = ((((rng.nextInt()) % 100) * 196) / 100) + GameMap.focusY;
				sparkDir[i] = (rng.nextInt()) % 2;
				sparkKind[i] = (byte) ((rng.nextInt()) % 2);
			}
			starsPlaced = true;
			return;
		}
		graphics.setColor(255, 255, 255);
		if (particlesMove) { // Pick a new shared direction when the timer runs out
			if (sparkTimer <= 1) {
				sparkTimer = sparkBase + ((rng.nextInt()) % 8);
				sparkPhase = (rng.nextInt()) % 2;
				// nextInt() % 2 is -1, 0 or 1; the loop rejects 0, leaving -1 or 1.
				while (sparkPhase == 0) {
					sparkPhase = (rng.nextInt()) % 2;
				}
			} else {
				sparkTimer--;
			}
		}
		for (int i = 0; i < particleCount; i++) {
			if (particlesMove) {
				sparkX[i] += sparkDir[i];
				sparkY[i]++;
				// Adding the view size before the modulo keeps small negative offsets inside
				// 0..175.
				sparkX[i] = (((sparkX[i] - GameMap.focusX) + 176) % 176) + GameMap.focusX; // Wrap in view
				sparkY[i] = (((sparkY[i] - GameMap.focusY) + 196) % 196) + GameMap.focusY;
				if (sparkTimer <= 1) {
					// nextInt() % 10 is -9..9, so roughly 3 of 19 particles take a random
					// direction instead of the shared one.
					if ((rng.nextInt()) % 10 < -6) {
						sparkDir[i] = (rng.nextInt()) % 2;
						while (sparkDir[i] == 0) {
							sparkDir[i] = (rng.nextInt()) % 2;
						}
					} else {
						sparkDir[i] = sparkPhase;
					}
				}
			}
			if (sparkKind[i] != 0) { // single pixel
				graphics.drawLine(sparkX[i] - GameMap.focusX, sparkY[i] - GameMap.focusY, sparkX[i] - GameMap.focusX, sparkY[i] - GameMap.focusY);
			} else { // 2x2 dot
				graphics.drawRect(sparkX[i] - GameMap.focusX, sparkY[i] - GameMap.focusY, 1, 1);
			}
		}
	}

	/*
	 * Rain weather effect.
	 */
	private void drawRain(Graphics graphics) {
		if (!rainPlaced) {
			for (int i = 0; i < rainCount; i++) {
				// Drops start 8 px apart across the view width.
				sparkX[i] = i * 8;
				sparkY[i] = ((((rng.nextInt()) % 100) * 196) / 100) + GameMap.focusY;
				sparkSpeed[i] = rainSpeed + ((rng.nextInt()) % 6);
				sparkDir[i] = Math.abs(rainBase + ((rng.nextInt()) % 5));
				sparkKind[i] = (byte) ((rng.nextInt()) % 6);
			}
			rainPlaced = true;
			return;
		}
		graphics.setColor(167, 167, 167);
		if (particlesMove && (sparkTimer <= 1)) {
			sparkTimer = sparkBase + ((rng.nextInt()) % 80);
			sparkPhase = Math.abs((rng.nextInt()) % 5);
		}
		for (int i = 0; i < rainCount; i++) {
			if (particlesMove) {
				if (sparkKind[i] == 0) {
					sparkY[i] += 5;
					sparkX[i] -= 3;
				} else {
					sparkY[i] += 7;
					sparkX[i] -= 5;
				}
				sparkY[i] = (((sparkY[i] - GameMap.focusY) + 196) % 196) + GameMap.focusY;
				sparkX[i] = (((sparkX[i] - GameMap.focusX) + 176) % 176) + GameMap.focusX;
				int roll = (rng.nextInt()) % 10;
				if (roll > 8) {
					sparkDir[i]++;
				}
				if (roll < 2) {
					sparkDir[i]--;
				}
				if (sparkDir[i] < 0) {
					sparkDir[i] = 0;
				}
				if (sparkDir[i] > 5) {
					sparkDir[i] = 4;
				}
			}
			if (sparkKind[i] == 0) { // short drop
				graphics.drawLine(sparkX[i] - GameMap.focusX, sparkY[i] - GameMap.focusY, (sparkX[i] - GameMap.focusX) - 1, (sparkY[i] - GameMap.focusY) + 1);
			} else { // long streak
				graphics.drawLine(sparkX[i] - GameMap.focusX, sparkY[i] - GameMap.focusY, (sparkX[i] - GameMap.focusX) - 7, (sparkY[i] - GameMap.focusY) + 13);
			}
		}
	}

	/*
	 * Read a 32-bit little-endian integer from a byte array.
	 */
	public static int readIntLE(byte[] bytes, int offset) {
		// Bytes are masked to 0..255 so sign extension does not spread into higher bits.
		return ((((bytes[offset + 3] & 255) << 24) | ((bytes[offset + 2] & 255) << 16)) | ((bytes[offset + 1] & 255) << 8)) | (bytes[offset] & 255);
	}

	public static Image decodeImage(byte[] bytes) {
		System.gc();
		buildPng(bytes, 1);
		// The built PNG is dropped right after decoding.
		Image image = Image.createImage(outBuffer, 0, outBuffer.length);
		outBuffer = null;
		System.gc();
		return image;
	}

	/*
	 * Builds the horizontally mirrored image of a packed image.
	 */
	public static Image decodeMirroredImage(byte[] bytes) {
		// The previous buffer is released before a second full-size one is built.
		outBuffer = null;
		System.gc();
		buildMirroredPng(bytes, 1);
		Image image = Image.createImage(outBuffer, 0, outBuffer.length);
		outBuffer = null;
		System.gc();
		return image;
	}

	/*
	 * Write 'size' bytes (1..4) of value big-endian into outBuffer.
	 */
	private static void putBytes(int value, int size) {
		// Values are written big-endian. A size other than 1..4 writes nothing.
		switch (size) {
		case 1:
			outBuffer[writePos++] = (byte) value;
			break;
		case 2:
			outBuffer[writePos++] = (byte) (value >> 8);
			outBuffer[writePos++] = (byte) value;
			break;
		case 3:
			outBuffer[writePos++] = (byte) (value >> 16);
			outBuffer[writePos++] = (byte) (value >> 8);
			outBuffer[writePos++] = (byte) value;
			break;
		case 4:
			outBuffer[writePos++] = (byte) (value >> 24);
			outBuffer[writePos++] = (byte) (value >> 16);
			outBuffer[writePos++] = (byte) (value >> 8);
			outBuffer[writePos++] = (byte) value;
			break;
		default:
			break;
		}
	}

	/*
	 * Read a 32-bit big-endian integer from a byte array.
	 */
	private static int readIntBE(byte[] bytes, int offset) {
		return (((((bytes[offset++] & 0xff) << 24) | ((bytes[offset++] & 0xff) << 16)) | ((bytes[offset++] & 0xff) << 8)) | (bytes[offset++] & 0xff));
	}

	/*
	 * Build the CRC-32 table (polynomial 0xedb88320).
	 */
	private static void initCrcTable() {
		crcReady = true;
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// unsigned shift right by one
				if ((c & 1) != 0) {
					// For a negative c, c >> 1 keeps the sign bit set. XOR with 0x80000000 clears
					// it, which gives the same value as an unsigned shift by one.
					c = 0xedb88320 ^ ((c >> 1 >= 0) ? c >> 1 : (c >> 1 ^ 0x80000000));
				} else {
					c = (c >> 1 >= 0) ? c >> 1 : (c >> 1 ^ 0x80000000);
				}
			}
			crcTable[n] = c;
		}
	}

	/*
	 * Table-driven CRC-32 over count bytes.
	 */
	private static int crc32(int seed, byte[] bytes, int offset, int count) {
		// A seed of -1 and the final inversion give the CRC-32 that PNG chunks use.
		int crc = seed;
		if (!crcReady) {
			initCrcTable();
		}
		for (int i = 0; i < count; i++) {
			int shifted;
			// For a negative crc, bit 31 is cleared before the shift and then put back at bit 23
			// with 0x800000, which matches an unsigned shift by 8.
			if (crc >= 0) { // unsigned shift right by 8
				shifted = crc >> 8;
			} else {
				shifted = ((crc ^ 0x80000000) >> 8) | (0x800000);
			}
			int index = (crc ^ bytes[offset + i]) & 0xff;
			crc = crcTable[index] ^ shifted;
		}
		return ~crc;
	}

	/*
	 * Compute Adler-32 checksum.
	 */
	private static int adler32(byte[] bytes, int offset, int count) {
		int s1 = 1;
		int s2 = 0;
		for (int i = 0; i < count; i++) {
			int value = bytes[i + offset];
			if (value < 0) {
				value = 256 + value; // convert signed byte to unsigned
			}
			// 65521 is the Adler-32 modulus. Taking it every byte keeps s2 from overflowing
			// however long the input is.
			s1 = (s1 + value) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		return (s2 << 16) + s1;
	}

	/*
	 * Write a tRNS chunk: length - 1 opaque entries and one transparent entry.
	 */
	private static void writeTrns(int length) {
		// The CRC starts at the type bytes and covers type + length entries.
		putBytes(length, 4);
		int start = writePos;
		putBytes(0x74524E53, 4); // "tRNS"
		for (int i = 0; i < length - 1; i++) {
			putBytes(255, 1);
		}
		putBytes(0, 1);
		putBytes(crc32(-1, outBuffer, start, length + 4), 4);
	}

	/*
	 * Parse the 4 byte image header (big-endian): bit31 first palette colour
	 * transparent, bit30 4 or 8 bits per pixel, bits 0..7 palette entries - 1,
	 * bits 8..18 height, bits 19..29 width.
	 */
	private static void readHeader(byte[] bytes, int offset) {
		int header = readIntBE(bytes, offset);
		// Bit 31 is the transparency flag, bit 30 the depth. Width and height are 11 bits each, so
		// 2047 is the largest of either.
		transparentFirst = (header >> 31) & 1;
		if (((header >> 30) & 1) == 0) {
			bitDepth = 4;
		} else {
			bitDepth = 8;
		}
		// The low byte is the palette size minus 1, at 3 bytes per entry. A low byte of 15 means
		// 16 entries and 48 bytes.
		paletteSize = (((header & 255) + 1)) * 3; // palette bytes
		imageHeight = (header >> 8) & 2047;
		imageWidth = (header >> 19) & 2047;
	}

	/*
	 * Compute the sizes of the PNG to build. Returns the bytes per pixel row.
	 */
	private static int computeSizes(int width, int height, int depth, int palette, int transparent) {
		int rowBytes = width;
		// oddWidth is also set for 8-bit images, where buildMirroredPng reads it for the middle pixel.
		if ((width % 2) == 0) {
			oddWidth = false;
		} else {
			oddWidth = true;
		}
		// With 4 bits per pixel two pixels share a byte and odd widths round up, so width 9 needs
		// 5 bytes.
		if (depth == 4) { // two pixels per byte
			if (oddWidth) {
				rowBytes = (width >> 1) + 1;
			} else {
				rowBytes = width >> 1;
			}
		}
		trnsSize = transparent == 0 ? 0 : 13;
		// Every row starts with one PNG filter byte, so the height rows take rowBytes + 1 bytes each.
		// Width 9 at 4 bits and height 10 gives 60 bytes.
		pixelSize = (rowBytes + 1) * height;
		// Byte budget of the built PNG: 33 for the signature (8) and IHDR (25); 12 + palette for
		// PLTE; 13 for the optional one-entry tRNS; IDAT 8 + 11 (2 zlib header, 5 stored block
		// header, 4 Adler) + rows + 4 CRC; IEND 12. An 8-bit image 10 wide and 4 high with 16
		// colours and no transparency needs 33 + 60 + 0 + 67 + 12 = 172 bytes.
		outSize = 33 + (palette + 12) + trnsSize + (pixelSize + 11 + 12) + 12;
		// outOffset points at the IDAT type bytes, where the IDAT CRC starts: after the signature,
		// IHDR, PLTE, optional tRNS and the IDAT length field.
		outOffset = 33 + palette + 12 + trnsSize + 4;
		return rowBytes;
	}

	/*
	 * Allocate outBuffer and write signature, IHDR, PLTE, optional tRNS and the
	 * IDAT header of a stored deflate block.
	 */
	private static void writeHeader(byte[] bytes, int width, int height, int depth, int palette, int offset, int transparent, int pixels) {
		outBuffer = new byte[outSize];
		writePos = 0;
		// The two putBytes write the 8-byte PNG signature.
		putBytes((137 << 24) | (80 << 16) | (78 << 8) | (71), 4);
		putBytes((13 << 24) | (10 << 16) | (26 << 8) | (10), 4);
		putBytes(13, 4);
		putBytes((73 << 24) | (72 << 16) | (68 << 8) | (82), 4);
		putBytes(width, 4);
		putBytes(height, 4);
		// readHeader only yields 4 or 8. The bit depth byte is the last IHDR byte that depends on
		// the input.
		switch (depth) {
		case 4:
			putBytes(4, 1);
			break;
		case 8:
			putBytes(8, 1);
			break;
		default:
			break;
		}
		// Colour type 3 (indexed palette), then compression, filter and interlace method 0.
		putBytes((3 << 24), 4);
		// The chunk CRC covers the IHDR type and its 13 data bytes, offsets 12..28.
		putBytes(crc32(-1, outBuffer, 12, 17), 4);
		putBytes(palette, 4);
		putBytes((80 << 24) | (76 << 16) | (84 << 8) | (69), 4);
		// The palette bytes follow the 4-byte packed header and are copied into PLTE unchanged.
		System.arraycopy(bytes, offset, outBuffer, writePos, palette);
		writePos += palette;
		// The PLTE type always starts at offset 37, after the fixed-size IHDR.
		putBytes(crc32(-1, outBuffer, 37, palette + 4), 4);
		// One tRNS entry makes palette index 0 transparent. It is written after PLTE, so the PLTE
		// offsets stay fixed.
		if (transparent != 0) {
			writeTrns(1);
		}
		// IDAT data = 2 zlib header bytes + 1 block header + 4 LEN/NLEN + pixels row bytes + 4 Adler =
		// 11 + pixels.
		putBytes(11 + pixels, 4);
		putBytes((73 << 24) | (68 << 16) | (65 << 8) | (84), 4);
		// 0x78 0x9C is the zlib header, and 0x01 starts a final stored deflate block, so the rows
		// go in uncompressed. A stored block holds at most 65535 bytes, which limits pixels.
		putBytes(0x789C01, 3); // zlib header, final stored block
		// Stored block lengths are little-endian. pixels = 300 (0x012C) gives 0x2C01, written as 0x2C
		// 0x01; NLEN is its complement.
		int check = ((pixels << 8) | ((pixels >> 8) & 255)) & 65535; // block length, little-endian
		putBytes(check, 2);
		putBytes(~check, 2);
	}

	/*
	 * Write the Adler-32, the IDAT CRC and the IEND chunk.
	 */
	private static void writeTrailer(int start, int length) {
		// The rows are already at writePos, so the Adler-32 is computed in place before writePos
		// moves past them.
		int sum = adler32(outBuffer, writePos, length);
		writePos += length;
		putBytes(sum, 4);
		// The IDAT CRC runs from the type bytes at start to the end of the Adler-32.
		int from = writePos - start;
		putBytes(crc32(-1, outBuffer, start, from), 4);
		// IEND: zero length, the type, and the fixed CRC of an empty IEND chunk.
		putBytes(0, 4);
		putBytes((73 << 24) | (69 << 16) | (78 << 8) | (68), 4);
		putBytes((174 << 24) | (66 << 16) | (96 << 8) | (130), 4);
	}

	/*
	 * Build a PNG in outBuffer from a packed image.
	 */
	private static void buildPng(byte[] bytes, int unusedFlag) {
		int offset = 0;
		readHeader(bytes, offset);
		computeSizes(imageWidth, imageHeight, bitDepth, paletteSize, transparentFirst);
		offset += 4; // Skip the 4-byte header
		writeHeader(bytes, imageWidth, imageHeight, bitDepth, paletteSize, offset, transparentFirst, pixelSize);
		// The pixel rows, filter bytes included, follow the palette in the packed image and are
		// copied unchanged.
		System.arraycopy(bytes, offset + paletteSize, outBuffer, writePos, pixelSize); // Pixel rows
		writeTrailer(outOffset, pixelSize);
	}

	/*
	 * Build a PNG in outBuffer from a packed image, mirroring every pixel row.
	 */
	private static void buildMirroredPng(byte[] bytes, int unusedFlag) {
		int offset = 0;
		readHeader(bytes, offset);
		int rowCount = computeSizes(imageWidth, imageHeight, bitDepth, paletteSize, transparentFirst);
		offset += 4;
		writeHeader(bytes, imageWidth, imageHeight, bitDepth, paletteSize, offset, transparentFirst, pixelSize);
		int pixelStart = offset + paletteSize;
		int row = 0;
		// half is width / 2. Pixels k and width - k - 1 trade places, and an odd width leaves the
		// middle pixel in place.
		int half = imageWidth >> 1;
		switch (bitDepth) {
		case 4: // two pixels per byte
			for (int r = 0; r < imageHeight; r++) {
				// The filter byte is copied unchanged. The reversed bytes decode to mirrored
				// pixels only when that row's filter does not depend on left neighbours.
				outBuffer[writePos + row] = bytes[pixelStart + row]; // filter byte
				row++;
				for (int k = 0; k < half; k++) {
					int dst = writePos + row + k;
					int src = pixelStart + row + half - k - 1;
					int value;
					// At an even width, bytes are reversed and their nibbles swapped: [ab][cd]
					// becomes [dc][ba].
					if (!oddWidth) { // swap the two nibbles
						value = bytes[src] << 4 & 0xf0 | bytes[src] >> 4 & 0xf;
					} else { // take nibbles from neighbouring bytes
						// At an odd width the padding nibble shifts by one pixel. [ab][cd][e_]
						// becomes [ed][cb][a_]: each output byte takes the high nibble of the next
						// source byte and the low nibble of this one.
						value = bytes[src + 1] & 0xf0 | bytes[src] & 0xf;
					}
					outBuffer[dst] = (byte) value;
				}
				if (oddWidth) {
					int last = bytes[pixelStart + row] & 0xf0;
					outBuffer[writePos + row + half] = (byte) last;
				}
				// Moves past this row's count data bytes; the filter byte was already counted by
				// row++.
				row += rowCount;
			}
			break;
		case 8: // one pixel per byte
			for (int r = 0; r < imageHeight; r++) {
				outBuffer[writePos + row] = bytes[pixelStart + row]; // filter byte
				row++;
				// These offsets assume the PNG layout from writeHeader with exactly 2 palette
				// entries. PLTE data is at 41..46, entry 1 at 44..46, and the PLTE CRC at 47..50.
				// The CRC covers offsets 37..46: the type plus 6 data bytes.
				for (int k = 0; k < half; k++) {
					// Swaps pixel k with its mirror pixel, writing both ends in one pass.
					int mirror = imageWidth - k - 1;
					outBuffer[writePos + row + k] = bytes[pixelStart + row + mirror];
					outBuffer[writePos + row + mirror] = bytes[pixelStart + row + k];
				}
				if (oddWidth) {
					outBuffer[writePos + row + half] = bytes[pixelStart + row + half];
				}
				// Every call creates a new Image, so drawBitmapText caches the result per colour.
				row += rowCount;
			}
			break;
		default:
			break;
		}
		writeTrailer(outOffset, pixelSize);
	}

	/*
	 * Softkey commands are handled like the matching key presses.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// Softkey commands become the key codes mapKey gives to the left and right softkeys.
			keyPressed(-6);
		} else if (command == backCommand) {
			keyPressed(-7);
		}
	}

	/*
	 * Draw the softkey labels at the bottom corners.
	 */
	public static void drawSoftKeys(Graphics graphics) {
		if (primaryLabel != null) {
			graphics.setClip(8, 196, 40, 20);
			drawText(graphics, primaryLabel, 8, 196, 0xff0000, Graphics.TOP | Graphics.LEFT);
		}
		if (secondaryLabel != null) {
			graphics.setClip(139, 196, 40, 20);
			drawText(graphics, secondaryLabel, 139, 196, 0xff0000, Graphics.TOP | Graphics.LEFT);
		}
	}

	/*
	 * Choose the softkey labels for the current screen.
	 */
	public void setSoftLabels(int screenId) {
		switch (screenId) {
		case 3: // main menu
			if (quitAsked) {
				primaryLabel = texts[55];
				secondaryLabel = texts[56];
				break;
			}
			primaryLabel = texts[52];
			secondaryLabel = null;
			break;
		case 4:
		case 8:
		case 11:
		case 15:
			primaryLabel = texts[52];
			secondaryLabel = texts[51];
			break;
		case 7: // High score screen
			if (selectedRank != -2) {
				primaryLabel = texts[130];
				secondaryLabel = null;
				break;
			}
			primaryLabel = null;
			secondaryLabel = texts[56];
			break;
		case 9:
		case 41: // paged text
			// OK is offered only while more pages follow.
			if ((scrollOffset + pageSize) < menuLines.length) {
				primaryLabel = texts[130];
				secondaryLabel = texts[56];
				break;
			}
			primaryLabel = null;
			secondaryLabel = texts[56];
			break;
		case 17: // mission running
			if ((GameMap.scrollDir == 1) && (GameMap.flashTimer <= 0)) {
				primaryLabel = texts[130];
				secondaryLabel = null;
				break;
			}
			if ((GameMap.scrollDir == -1) && (GameMap.flashTimer <= 0)) {
				primaryLabel = texts[55];
				secondaryLabel = texts[56];
				break;
			}
			primaryLabel = texts[129];
			secondaryLabel = null;
			break;
		case 18:
		case 21:
			primaryLabel = texts[130];
			secondaryLabel = null;
			break;
		case 19: // name entry screen
			primaryLabel = texts[52];
			secondaryLabel = null;
			break;
		case 20:
		case 42: // pause menu and its help list
			if (quitAsked) {
				primaryLabel = texts[55];
				secondaryLabel = texts[56];
				break;
			}
			primaryLabel = texts[52];
			secondaryLabel = texts[51];
			break;
		default:
			primaryLabel = null;
			secondaryLabel = null;
			break;
		}
	}

	/*
	 * Read a compressed resource and return a stream over the decompressed
	 * bytes (decodedData). size is the read buffer size.
	 */
	static DataInputStream openStream(String name, int size) {
		try {
			InputStream resourceAsStream = name.getClass().getResourceAsStream(name);
			// The resource is read in chunks of up to size bytes until its end, then decompressed.
			byte[] buffer = new byte[size];
			ByteArrayOutputStream compressed = new ByteArrayOutputStream(size);
			for (int n; (n = resourceAsStream.read(buffer)) > 0;) {
				compressed.write(buffer, 0, n);
			}
			byte[] trimmed = compressed.toByteArray();
			resourceAsStream.close();
			System.gc();
			decodeLzma(trimmed);
			rawData = null;
			System.gc();
			// Each decode allocates a new decodedData, so a stream returned earlier keeps reading
			// its own array.
			return new DataInputStream(new ByteArrayInputStream(decodedData));
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/*
	 * Next input byte of the range decoder, or 255 at the end of the input.
	 */
	private static int rcReadByte() {
		if (inPos == inLimit) {
			streamEnd = 1;
			return 255;
		}
		return inBuffer[inPos++] & 255;
	}

	/*
	 * Initialize the range decoder with the first 5 input bytes.
	 */
	private static void rcInit(byte[] buffer, int limit) {
		inBuffer = buffer;
		inLimit = limit;
		inPos = 0;
		streamEnd = 0;
		rangeCode = 0;
		rangeRange = 0xffffffffL;
		// The first five input bytes fill rangeCode, while the range starts at 2^32 - 1.
		// rangeRange and rangeCode are longs so that these 32-bit values stay unsigned.
		for (int i = 0; i < 5; i++) {
			rangeCode = (rangeCode << 8) | rcReadByte();
		}
	}

	/*
	 * Decode one bit with the probability lzmaProbs[probIndex].
	 */
	private static int rcBit(int probIndex) {
		// Probabilities are 11-bit, with 0x800 meaning certainty. A 0 bit narrows the range to
		// bound and moves the probability 1/32 of the way toward 0x800. A 1 bit takes the upper
		// part and lowers the probability by 1/32 of its value.
		long bound = (rangeRange >> 11) * lzmaProbs[probIndex];
		if (rangeCode < bound) {
			rangeRange = bound;
			int delta = 0x800 - lzmaProbs[probIndex];
			lzmaProbs[probIndex] += delta >> 5;
			// Normalization keeps the range at or above 2^24 by shifting in one more input byte.
			if (rangeRange < 16777216L) {
				rangeCode = (rangeCode << 8) | rcReadByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		lzmaProbs[probIndex] -= lzmaProbs[probIndex] >> 5;
		if (rangeRange < 16777216L) {
			rangeCode = (rangeCode << 8) | rcReadByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	/*
	 * Decode a literal after a match, using the byte at the match distance.
	 */
	private static int decodeLiteral(int baseIndex, byte matchByte) {
		int symbol = 1;
		do {
			// Match bits are taken MSB first from the byte at rep0. Each match bit selects the
			// probability block at +0x100 or +0x200.
			int matchBit = (matchByte >> 7) & 1;
			matchByte <<= 1;
			int bit = rcBit(baseIndex + ((1 + matchBit) << 8) + symbol);
			symbol = (symbol << 1) | bit;
			// Once a decoded bit differs from the match bit, the remaining bits use the plain
			// literal tree at baseIndex. The result is 256..511, and callers mask it with 255.
			if (matchBit != bit) { // Mismatch: decode the rest as a plain literal
				while (symbol < 256) {
					symbol = (symbol << 1) | rcBit(baseIndex + symbol);
				}
				return symbol;
			}
		} while (symbol < 256);
		return symbol;
	}

	/*
	 * Decode a plain 8-bit literal; the result keeps the leading 1 bit.
	 */
	private static int decodeTree(int baseIndex) {
		// The symbol starts at 1 and ends at 256..511. For example, 0x141 stands for byte 0x41.
		int symbol = 1;
		do {
			symbol = (symbol << 1) | rcBit(baseIndex + symbol);
		} while (symbol < 256);
		return symbol;
	}

	/*
	 * Decode 'count' bits (MSB first) with a bit tree.
	 */
	private static int decodeBits(int baseIndex, int count) {
		int symbol = 1;
		for (int i = count; i > 0; i--) {
			symbol = (symbol << 1) + rcBit(baseIndex + symbol);
		}
		// Removes the leading marker bit. With count 3 the result is 0..7.
		return symbol - (1 << count);
	}

	/*
	 * Decode a match length (0..271, before adding 2).
	 */
	private static int decodeLen(int baseIndex, int posState) {
		// The first choice bit 0 gives 0..7 from a low tree of 8 entries per position state. A
		// second choice bit 0 gives 8..15 from a mid tree. Otherwise the result is 16..271 from
		// one 256-entry tree.
		if (rcBit(baseIndex + 0) == 0) {
			return decodeBits(baseIndex + 2 + (posState << 3), 3);
		}
		if (rcBit(baseIndex + 1) == 0) {
			return 8 + decodeBits(baseIndex + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(baseIndex + 258, 8);
	}

	/*
	 * Decode 'count' bits LSB first with a bit tree.
	 */
	private static int decodeReverse(int baseIndex, int count) {
		int symbol = 1;
		int result = 0;
		for (int i = 0; i < count; i++) {
			// The tree still walks MSB-style, but bit i of the result is the i-th bit decoded, so
			// the value comes out LSB first.
			int bit = rcBit(baseIndex + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/*
	 * Decode 'count' bits with fixed probability 1/2.
	 */
	private static int decodeDirectBits(int count) {
		// Works on local copies of the range and code, then writes both back once at the end.
		long localRange = rangeRange;
		long localCode = rangeCode;
		int result = 0;
		for (int i = count; i > 0; i--) {
			localRange >>= 1;
			result <<= 1;
			if (localCode >= localRange) {
				localCode -= localRange;
				result |= 1;
			}
			if (localRange < 16777216L) {
				localRange <<= 8;
				localCode = (localCode << 8) | rcReadByte();
			}
		}
		rangeRange = localRange;
		rangeCode = localCode;
		return result;
	}

	/*
	 * LZMA decoder: decodes outLength bytes into decodedData. Returns 2 if the
	 * probability table is too small, else 0.
	 */
	private static int lzmaDecode(int probBytes, int lc, int lp, int pb, byte[] buffer, int inLength, int outLength) {
		// The probability table has 0x736 fixed entries plus 0x300 per literal coder, with
		// 2^(lc+lp) literal coders. For lc = 3 and lp = 0 that is 1846 + 6144 = 7990 entries. The
		// offsets used below follow the standard LZMA layout: 0 is-match flags, 192..239 rep
		// flags, 240 rep0-long flags, 0x1b0 distance slots, 0x2b0 special distances, 0x322 align
		// bits, 0x332 match lengths, 0x534 rep lengths, and 0x736 literals.
		int probCount = 0x736 + (0x300 << (lc + lp));
		short[] probs = lzmaProbs;
		int state = 0;
		int matchFlag = 0;
		int lastByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int litMask = (1 << lp) - 1;
		// probBytes receives the byte size of the probability table from decodeProps, at two
		// bytes per entry. Returning 2 leaves decodedData untouched.
		if (probBytes < (probCount * 2)) {
			return 2;
		}
		for (int i = 0; i < probCount; i++) {
			probs[i] = 0x400;
		}
		// inLength is passed to rcInit as the input length, so decoding always starts at input
		// byte 0.
		rcInit(buffer, inLength);
		decodedLength = 0;
		// Decoding stops only when outLength output bytes exist, and no end marker is read, so
		// the size in the header must be exact. After the input runs out, rcReadByte supplies 255
		// for every further byte.
		while (outPos < outLength) {
			// The low pb bits of the output position select the position state. With pb = 2 it is
			// 0..3.
			int posState = outPos & posMask;
			if (rcBit(0 + (state << 4) + posState) == 0) { // literal
				// The literal coder comes from the low lp bits of the position and the top lc bits
				// of the previous byte. With lc = 3, lp = 0 and a previous byte of 0xE5, 0xE5 >> 5
				// = 7, so the coder starts at 0x736 + 0x300 * 7.
				int litBase = 0x736 + 0x300 * (((outPos & litMask) << lc) + ((lastByte & 255) >> (8 - lc)));
				// State after a literal: 0..3 become 0, 4..9 drop by 3, and 10..11 drop by 6.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				// matchFlag is set by every kind of match. The first literal after a match is
				// decoded against the byte at distance rep0.
				if (matchFlag != 0) {
					lastByte = decodeLiteral(litBase, decodedData[outPos - rep0]) & 255;
					matchFlag = 0;
				} else {
					lastByte = decodeTree(litBase) & 255;
				}
				decodedData[outPos++] = (byte) lastByte;
				continue;
			}
			matchFlag = 1;
			int length;
			if (rcBit(192 + state) == 1) { // repeated match
				if (rcBit(204 + state) == 0) {
					// Short rep copies one byte from distance rep0 and reads no length.
					if (rcBit(240 + (state << 4) + posState) == 0) { // single byte at rep0
						state = (state < 7) ? 9 : 11;
						lastByte = decodedData[outPos - rep0] & 255;
						decodedData[outPos++] = (byte) lastByte;
						continue;
					}
				} else {
					// A rep match using rep1, rep2 or rep3 moves that distance to the front and
					// shifts the others back, so the four recent distances stay ordered by
					// recency.
					int chosen;
					if (rcBit(216 + state) == 0) {
						chosen = rep1;
					} else {
						if (rcBit(228 + state) == 0) {
							chosen = rep2;
						} else {
							chosen = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = chosen;
				}
				length = decodeLen(0x534, posState);
				state = (state < 7) ? 8 : 11;
			} else { // new match
				// A new match pushes the old rep0..rep2 back; the new distance becomes rep0 below.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = (state < 7) ? 7 : 10;
				length = decodeLen(0x332, posState);
				// The distance slot model depends on the length. length is still without its +2
				// here, so all matches of 5 bytes and longer share model 3.
				int distSlot = decodeBits(0x1b0 + ((length < 4 ? length : 3) << 6), 6);
				// Slots 0..3 are the distance itself. From slot 4 on, the base is (2 or 3) <<
				// numDirect, with numDirect = slot / 2 - 1 extra bits. Slot 9 gives numDirect 3
				// and base 3 << 3 = 24, so distances 24..31.
				if (distSlot >= 4) {
					int numDirect = (distSlot >> 1) - 1;
					int dist = (2 | (distSlot & 1)) << numDirect;
					if (distSlot < 14) {
						// Slots 4..13 read their extra bits LSB first from the special-distance
						// trees at 0x2b0 + base - slot - 1.
						rep0 = dist + decodeReverse(0x2b0 + dist - distSlot - 1, numDirect);
					} else {
						// Slots 14 and up read numDirect - 4 bits at probability 1/2, then 4 align
						// bits LSB first.
						rep0 = dist + (decodeDirectBits(numDirect - 4) << 4) + decodeReverse(0x322, 4);
					}
				} else {
					rep0 = distSlot;
				}
				// rep0 is kept one-based so that outPos - rep0 is the source byte. A decoded
				// distance of 0 means the previous byte.
				rep0++;
			}
			// Match lengths run from 2 to 273.
			length += 2;
			// The byte-by-byte copy lets a match overlap its own output. rep0 = 1 with length 5
			// repeats the previous byte five times. The copy ends at outLength even in the
			// middle of a match.
			do {
				lastByte = decodedData[outPos - rep0] & 255;
				decodedData[outPos++] = (byte) lastByte;
			} while (--length > 0 && outPos < outLength);
		}
		decodedLength = outPos;
		return 0;
	}

	/*
	 * Decompress a resource: 13 byte header followed by the LZMA data.
	 */
	public static void decodeLzma(byte[] bytes) {
		// Header layout: 1 properties byte, 4 bytes dictionary size, 8 bytes uncompressed size.
		// Everything after those 13 bytes is range-coded data.
		byte[] props = new byte[0xd];
		byte[] payload = new byte[bytes.length - 0xd];
		System.arraycopy(bytes, 0, props, 0, 0xd);
		System.arraycopy(bytes, 0xd, payload, 0, payload.length);
		decodeProps(props, payload);
		// The probability table is dropped after each resource. decodedData keeps the output until
		// the next decode replaces it.
		lzmaProbs = null;
		System.gc();
	}

	/*
	 * Parse the header: byte 0 = (pb * 5 + lp) * 9 + lc, bytes 5..8 =
	 * uncompressed size (little-endian). Then run the decoder.
	 */
	private static void decodeProps(byte[] props, byte[] payload) {
		try {
			int[] header = new int[5];
			for (int i = 0; i < 5; i++) {
				header[i] = (props[i] & 255);
			}
			// Only the low 4 size bytes (5..8) are read, little-endian. The dictionary size in
			// bytes 1..4 is not needed because decodedData holds the whole output.
			int size = 0;
			for (int i = 0; i < 4; i++) {
				size += (props[i + 5] & 255) << (i * 8);
			}
			int value = header[0];
			int pbCount = 0;
			// The properties byte is (pb * 5 + lp) * 9 + lc. 0x5D = 93 gives pb 2 (93 - 90 = 3),
			// lp 0, lc 3.
			while (value >= 45) {
				pbCount++;
				value -= 45;
			}
			int lpCount = 0;
			while (value >= 9) {
				lpCount++;
				value -= 9;
			}
			int lc = value;
			// probTotal is in bytes, two per short entry, so lzmaProbs gets probTotal / 2 entries.
			int probTotal = (0x736 + (0x300 << (lc + lpCount))) * 2;
			decodedData = new byte[size];
			lzmaProbs = new short[probTotal / 2];
			// Exceptions during decoding are swallowed, so decodedData may be only partly filled.
			lzmaDecode(probTotal, lc, lpCount, pbCount, payload, payload.length, size);
			System.gc();
		} catch (Exception e) {
		}
	}

	/*
	 * Resume; a running mission opens the pause menu.
	 */
	protected void showNotify() {
		paused = false;
		if (screen == 17) {
			openPauseMenu();
		}
	}

	/*
	 * Pause the loop and the sound; a running mission opens the pause menu.
	 */
	protected void hideNotify() {
		paused = true;
		// hideNotify stops playback, and the mission pauses through openPauseMenu.
		stopSound();
		if (screen == 17) {
			openPauseMenu();
		}
	}
}
