/*
 * Runs a four-player parachute-drop game on MIDP. Each run method handles one frame of one screen:
 * it draws, reads input through KeyInput and, through setScreen, stores the next screen number in
 * engine.state.screen. engine.state.isNew works as a first-frame flag: a handler does its setup
 * while it is true and then clears it, so setScreen(n, false) resumes a screen without repeating
 * that setup. All handlers share the play state: four Bubble sprites, where index chosenBubble is
 * the player, plus gameLevel, tries, and the timers gameTime and phaseStart, which leave out
 * paused time through pausedTime. Each flight frame runs dropBubbles, updateWind, fallBubbles,
 * moveBubbles, updateBubble for new landings, updateHeights and then the drawing steps, while
 * saveRecord and loadRecord keep the sound settings in an RMS record.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

	/**
	 * Shared helper for drawing, image slots, text, random numbers and frame delay. The slots used
	 * here are 1 and 2 for intro and title art, 3 background, 4 arrow, 5 countdown strip, 6 to 9
	 * season markers, 10 to 13 bubbles, 14 to 16 HUD and medikit, 20 and 21 parachutes, 30 to 36
	 * season backgrounds and 60 the explosion.
	 */
	public GameEngine engine;
	public SoundPlayer sound;
	private KeyInput input;
	/**
	 * Frame counter that many screens use for blinking and timeouts. drawArrows and wobbleY also
	 * advance it and wrap it at 18, so a screen that calls them shares this count with its own
	 * blinking.
	 */
	private int frameCounter = 0;
	/**
	 * Text table that engine.readText fills from the selected menu file. Screens look up fixed
	 * indices, such as labels[5] for a footer or labels[20] for the ready text.
	 */
	private String[] labels;
	private String helpFile;
	/**
	 * Milliseconds passed to engine.delay each frame. computeTimes also uses it (t2 = 8 × 100 =
	 * 800 ms), and a player's chute starts braking frameDelay ms after the press.
	 */
	private int frameDelay = 100;
	/**
	 * Animation frame ranges {first, last}, both inclusive, picked by index 0 to 2 through
	 * setParams. Range 0 serves idle bots from a random start, 1 the highlighted or winning
	 * bubble, and 2 the watching or losing player.
	 */
	private int ranges[][] = { { 0, 9 }, { 10, 13 }, { 14, 23 } };
	/**
	 * Layout class 0 to 4 from pickScreenTier; most position and size constants switch on it.
	 */
	private short screenTier;
	/**
	 * The four racers, created in initBubbles. The entry at chosenBubble belongs to the player;
	 * dropBubbles and fallBubbles drive the others.
	 */
	private Bubble sprites[];
	private int startY;
	private int groundY;
	private int groundOffset;
	/**
	 * Index of the player's bubble, copied from sel when the player confirms in runPlayerSelect.
	 */
	private short chosenBubble = 1;
	private int chuteGap;
	/**
	 * Current level, starting at 1. It sets the bot drop and chute odds, the season and marker
	 * art, and a level above 40 leads to screen 17.
	 */
	private int gameLevel;
	/**
	 * Number of bubbles that have landed in this try. updateBubble reads it before and after
	 * incrementing it, for score and placing.
	 */
	private int landedCount;
	private boolean playerLost;
	private boolean showLevel;
	/**
	 * Tries played in the current set, 0 to 2; runResults changes the level when the count reaches
	 * 3.
	 */
	private int tries;
	/**
	 * Sprite indices ordered by score, highest first, filled by sort.
	 */
	private int[] listOrder;
	/**
	 * Value 0 makes drawSky paint plain white; 1 to 4 select a season's colour, background image
	 * and marker.
	 */
	private int season = 0;
	/**
	 * Cursor row, 0 to 3, on the bubble selection screen.
	 */
	private int sel = 0;
	/**
	 * Pixels each bubble's floating damage number has risen: 2 more per frame after landing, until
	 * damageRiseMax.
	 */
	private int[] damageRise = new int[4];
	/**
	 * Health each bubble had just before its last landing, which drawDamage subtracts to show the
	 * loss.
	 */
	private int[] lastLife = new int[4];
	private int damageRiseMax;
	private int explFrame = 0;
	private int cursorIndex;
	private int backIndex;
	/**
	 * Start of the current timed phase (level banner, countdown or go marker) on the
	 * pause-adjusted clock; 0 means no phase is running.
	 */
	private long phaseStart;
	private long prevTime;
	/**
	 * Current time minus pausedTime. prevTime keeps the previous frame's value, so movement uses
	 * the real frame interval.
	 */
	private long gameTime;
	/**
	 * Ends of the countdown phases in ms after phaseStart, checked in order by drawPlayers.
	 */
	private int readyEnd;
	private int threeEnd;
	private int twoEnd;
	private int goEnd;
	private int timeLimit;
	private int targetY;
	/**
	 * Sprite index of the first bubble to jump this try, or -1 before any has. Bots time their
	 * drop from its dropTime.
	 */
	private int firstJumper;
	/**
	 * Coin count shown on the HUD. It climbs 5 per frame toward the player's meter, so a bonus
	 * counts up visibly.
	 */
	private int shownMeter;
	/**
	 * Set once the player chooses to watch during the intro. The player's bubble then parks at
	 * targetY, and the camera follows the lowest bot.
	 */
	private boolean spectating;
	public long pauseStart;
	/**
	 * Total ms spent paused since the try began. Subtracting it keeps gameTime continuous across
	 * the in-game menu and runPause.
	 */
	public long pausedTime;
	/**
	 * Mode 0 plays tune 0 on menus. Mode 1 plays tune 1 and enables tunes 4 and 5 and the drop and
	 * landing sounds, all of which check musicMode == 1.
	 */
	private int musicMode;
	/**
	 * Indexed by menu number starting at 1, so index 0 stays unused.
	 */
	private int menuRow[] = new int[10];
	private String menuLabel[] = new String[10];
	public int scroll = 0;
	public int swayOffset = 0;
	public int swayDirection = 1;
	public int bubbleImage;
	public int parachuteImage;
	private Bubble mySprite;
	private int pick;
	private int currentFrame;
	private int startFrame;
	private int endFrame;
	/**
	 * Menu wheel values: numbering is the menu count, angleStep the degrees between icons, and
	 * rotateStep the degrees turned per frame.
	 */
	private int numbering;
	private int rotateStep;
	private int angleStep;
	private int[] itemX;
	private int[] itemY;
	/**
	 * Right shift applied to engine.cos and engine.sin to set the wheel radius: 2 on tiers 0 and
	 * 1, 0 on tier 4, otherwise 1.
	 */
	private int screenSize = 1;
	/**
	 * Wheel angle in degrees, 0 to 359; the icon drawn at 90 degrees is the selection.
	 */
	private int heading = 90;
	/**
	 * Degrees added to heading each frame; 0 while the wheel is at rest.
	 */
	private int rotation;
	/**
	 * Heading at which the current turn began; the turn stops a multiple of angleStep away from
	 * it.
	 */
	private int oldSelected;
	private boolean flash;
	private boolean loadingDone;
	private int loadStage;
	private int[] bubbleImages = new int[4];
	private int[] parachuteImages = new int[4];
	private boolean launchStart;
	private boolean launchOver;
	private boolean countdownOver;
	/**
	 * Set at game start, so the first losing set of tries passes without a level drop; each later
	 * loss toggles it (see runResults).
	 */
	private boolean repeatLevel;
	/**
	 * Time launchOver was first seen this try, or 0 before that; blinkStart waits 5 s from it.
	 */
	private long timeNow;
	/**
	 * Vertical scroll of the world: 0 at the top, falling to height - backgroundHeight. Sprite
	 * posY is in screen coordinates, so a bubble's world height is posY - backgroundY.
	 */
	public int backgroundY;
	/**
	 * Speed of the bubble the camera follows, in the same units as Bubble.speed.
	 */
	public int fallSpeed;
	public int backgroundHeight;
	/**
	 * Scroll distance from the top of the world to its bottom, backgroundHeight - screen height;
	 * drawHud compares -backgroundY with fractions of it.
	 */
	public int fallHeight;
	/**
	 * Pixels scrolled this frame. moveBubbles subtracts it from every sprite so that each keeps
	 * its place in the world.
	 */
	public int scrollDelta;
	public boolean scrolling = false;
	public boolean freeMusicOn = false;
	public boolean startMusicOn = false;
	public int shakerStep = 0;
	public int shakerDir = 1;
	private int t2;
	private int openingLimit;
	/**
	 * Ms a bot may fall before it is forced to open, from h = ½·100·t² over the drop height.
	 */
	private int freefallTime;
	/**
	 * Top landing speed that updateBubble uses to grade damage.
	 */
	private int maxSpeed;
	private int scrollIndex;
	private int visibleRows;
	private int scrollY;
	private int lineHeight;
	private boolean menuDone;
	private String[] textLines;
	private boolean isCredits;
	public String version;
	public String recordName = "galmenix";
	public int recordSize = 1024;
	/**
	 * ID of the settings record: loadRecord takes the highest ID, and saveRecord overwrites it.
	 */
	public int currentRMS;
	/**
	 * Read offset into the record bytes, advanced by 4 on each readInt.
	 */
	public int rmsPointer = 0;
	private int pageCount = 4;
	/**
	 * Number of rows on each menu page in choices; rows[page] bounds the row cursor in runTitle
	 * and runSettings.
	 */
	private int rows[] = { 5, 3, 2, 4, 1 };
	/**
	 * Label indices per menu page: page 0 is the title menu, page 1 the sound settings and page 3
	 * the in-game menu.
	 */
	private int choices[][] = { { 1, 2, 3, 4, 7 }, { 15, 16, 17 }, { -1, -1 },
			{ 11, 2, 3, 7 }, { -1 } };
	private int page;
	private int prevMenu;
	private int row;

	public GameScreen() {

	}

	/**
	 * Builds the engine and sound player for the app and shares the app's KeyInput. The engine
	 * must exist first, because SoundPlayer, setupFonts and pickScreenTier all use it.
	 */
	public GameScreen(GameMidlet app) {

		System.out.println("Init Game....");

		engine = new GameEngine(app);
		sound = new SoundPlayer(engine);
		input = app.input;
		labels = new String[150];
		setupFonts();
		pickScreenTier();
	}

	/**
	 * Switches to screen 2 as a new screen and paints the display black. The clip is reset first,
	 * so an earlier clip cannot limit the fill.
	 */
	public final void clearToBlack() {

		engine.state.screen = 2;
		engine.state.isNew = true;
		engine.graphics.setClip(0, 0, engine.width, engine.height);// to clear screen
		engine.graphics.setColor(0, 0, 0);
		engine.graphics.fillRect(0, 0, engine.width, engine.height);
	}

	/**
	 * Intro: a logo falls from the top on a swaying path; then a parachute opens with a bubble
	 * hanging below and sinks off screen. After 150 frames, or once scroll passes the screen
	 * height, it moves to screen 3 and frees its images.
	 */
	public final void runIntro() {

		if (engine.state.isNew) {
			engine.state.isNew = false;

			mySprite = new Bubble();
			// The first frame picks animation range 0 or 2 for the intro bubble and one of the
			// four bubble images.
			pick = pickOneOf(0, 2);
			setParams(pick);
			mySprite.animFrame = currentFrame;
			mySprite.animStart = startFrame;
			mySprite.animEnd = endFrame;

			mySprite.chuteFrame = 0;
			mySprite.animTick = 0;

			bubbleImage = engine.random(4) + 1;
			parachuteImage = 1;
		}

		engine.clear();

		// Moves 2 px per frame until three quarters of centerY, then 4 px; for example, centerY 80
		// gives 2 px steps up to scroll 60.
		scroll += (scroll < (engine.centerY - (engine.centerY >> 2))) ? 2 : 4;

		// animTick cycles from 0 to 20 and paces every stepAnim call.
		if (++mySprite.animTick > 20) {
			mySprite.animTick = 0;
		}

		// swayOffset swings between about -6 and 6 for a side-to-side sway.
		swayOffset += swayDirection;
		if (swayOffset > 5) {
			swayDirection = -1;
		}
		if (swayOffset < -5) {
			swayDirection = 1;
		}

		if (engine.images[1] == null) {
			engine.loadImage(1, "/microforum.png", 0);
		}

		// The size is read only when the image is first loaded. Bubble strips have square frames,
		// so width equals height.
		if (engine.images[10 + bubbleImage] == null) {
			engine.loadImage(10 + bubbleImage, "/bubble" + bubbleImage + ".png", 0);
			mySprite.spriteHeight = engine.imageHeight(10 + bubbleImage);
			mySprite.spriteWidth = mySprite.spriteHeight;
		}

		if (engine.images[20 + parachuteImage] == null) {
			engine.loadImage(20 + parachuteImage, "/parachute" + parachuteImage + ".png", 0);
			// Parachute frames are a fixed 24 px wide; the height comes from the image.
			mySprite.chuteWidth = 24;
			mySprite.chuteHeight = engine.imageHeight(20 + parachuteImage);
		}

		drawBackground();

		int chuteX = (engine.centerX + swayOffset) - (mySprite.chuteWidth >> 1);
		// Above seven eighths of centerY only the falling logo shows. Below that, the logo stays
		// at that height and the parachute appears.
		if (scroll < (engine.centerY - (engine.centerY >> 3))) {
			engine.drawImage(1, engine.centerX + swayOffset, scroll, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			// The state goes 0 to 1 here and 1 to 2 just below in the same frame, so the switch to
			// range 1 happens once.
			if (mySprite.state == 0) {
				mySprite.state = 1;
			}

			drawClipped(20 + parachuteImage, mySprite.chuteFrame, mySprite.chuteWidth,
					mySprite.chuteHeight, chuteX, scroll);

			// Plays chute frames 0 to 4 once, then loops 3 and 4 while it stays open.
			mySprite.chuteFrame = stepAnim(mySprite.chuteFrame, 3, 4,
					mySprite.animTick, 2);
			engine.drawImage(1, engine.centerX, engine.centerY - (engine.centerY >> 3),
					Graphics.HCENTER | Graphics.VCENTER);
		}

		if (mySprite.state == 1) {
			mySprite.state = 2;
			setParams(1);
			mySprite.animFrame = currentFrame;
			mySprite.animStart = startFrame;
			mySprite.animEnd = endFrame;
		}

		int bubbleX = (engine.centerX + swayOffset) - (mySprite.spriteHeight >> 1);
		// The bubble hangs one sprite height below the top of the parachute.
		int bubbleY = scroll + mySprite.spriteHeight;
		drawClipped(10 + bubbleImage, mySprite.animFrame, mySprite.spriteWidth,
				mySprite.spriteHeight, bubbleX, bubbleY);
		mySprite.animFrame = stepAnim(mySprite.animFrame, mySprite.animStart, mySprite.animEnd,
				mySprite.animTick, 5);

		engine.delay(frameDelay);
		frameCounter++;

		// The images are dropped and System.gc called, so their memory is free before the next
		// screen loads its own.
		if (frameCounter > 150 || scroll > engine.height) {
			setScreen(3, false);

			frameCounter = 0;
			engine.images[1] = null;
			engine.images[10 + bubbleImage] = null;
			engine.images[20 + parachuteImage] = null;
			System.gc();
		}
	}

	/**
	 * Shows the splash image full screen for 26 frames, then moves to screen 4 as a new screen and
	 * frees the image.
	 */
	public final void runSplash() {

		engine.clear();
		engine.beginFrame();

		if (engine.images[2] == null) {
			engine.loadImage(2, "/splash.png", 0);
		}

		engine.drawImage(2, 0, 0, Graphics.TOP | Graphics.LEFT);

		engine.delay(frameDelay);
		frameCounter++;

		if (frameCounter > 25) {
			setScreen(4, true);

			frameCounter = 0;
			engine.images[2] = null;
			System.gc();
		}
	}

	/**
	 * Counts the menu files and reads each one's label and row value; this must run before runMenu
	 * uses menuCount.
	 */
	private void loadMenus() {

		// count the menu files present, starting at /menu01.txt
		boolean found = true;
		// menuCount is probed upward until a file is missing, which leaves it one past the last
		// file. The decrement below corrects that, and if no file exists the method returns early.
		for (engine.menuCount = 1; found;) {

			found = engine.resourceExists("/menu0" + engine.menuCount + ".txt");
			if (found) {
				engine.closeResource();
				engine.menuCount++;
			}
		}

		if (--engine.menuCount < 1) {
			return;
		}

		engine.selectedMenu = 1;
		if (engine.selectedMenu > engine.menuCount) {
			engine.selectedMenu = 1;
		}

		// Each file is read twice: once for its label and once for a number parsed by
		// GameEngine.parseInt. labels serves as scratch space until runMenu reloads it.
		for (int num = 1; num <= engine.menuCount; num++) {
			menuLabel[num] = engine.readText(
					"/menu0" + num + ".txt", 0, 1, labels, 0, 3200);
			menuRow[num] = GameEngine.parseInt(engine.readText(
					"/menu0" + num + ".txt", 0, 2, labels, 0, 3200));
		}
	}

	/**
	 * Menu wheel: the icons of the menu files sit on a circle that turns one angleStep per press.
	 * The icon at 90 degrees is selected, and fire loads that menu's texts, tunes and saved
	 * settings.
	 */
	public final void runMenu() {

		if (engine.state.isNew) {
			loadMenus();

			engine.state.isNew = false;

			// rotateStep becomes the largest value up to the menu count that divides angleStep.
			// For example, 4 menus give angleStep 90; 4 does not divide it but 3 does, so a turn
			// takes 30 frames.
			numbering = engine.menuCount;
			rotateStep = numbering;
			angleStep = 360 / numbering;
			while (angleStep % rotateStep != 0) {
				rotateStep--;
			}
			itemX = new int[numbering];
			itemY = new int[numbering];

			oldSelected = heading;

			frameCounter = 0;

			if (screenTier == 0 || screenTier == 1) {
				screenSize = 2;
			} else if (screenTier == 4) {
				screenSize = 0;
			}

			engine.clear();
		}

		engine.beginFrame();

		// Adding 360 keeps the sum non-negative when rotation is negative, so % gives 0 to 359.
		heading = (heading + 360 + rotation) % 360;
		if (rotation != 0) {
			// The rotation stops when heading is a whole number of steps from where it started.
			// rotateStep, the largest divisor of angleStep up to the menu count, makes sure the
			// stop is hit.
			int diff = (heading + angleStep - oldSelected) % angleStep;
			if (diff == 0) {
				rotation = 0;
			}
		}

		// Maps the heading to the 1-based menu whose icon sits at 90 degrees, in the box. Example
		// with 3 menus: angleStep 120, heading 90 gives 3 + 2 + 0 - 1 = 4, and 4 % 3 = 1. A
		// remainder of 0 stands for the last menu.
		int selected = numbering + 2 + 90 / angleStep - (1 + heading / angleStep);
		selected %= numbering;
		if (selected == 0) {
			selected = numbering;
		}

		engine.selectedMenu = selected;

		drawBackground();

		for (int counter = 0; counter < numbering; counter++) {
			// Icons are spaced angleStep apart, starting at heading; the radius comes from
			// engine.cos and engine.sin shifted by screenSize.
			int angle = (heading + counter * angleStep) % 360;
			itemX[counter] = engine.centerX - 10
					+ (engine.cos(angle) >> screenSize);
			itemY[counter] = engine.centerY - 5
					+ (engine.sin(angle) >> screenSize);
			engine.drawMenuIcon(counter + 1, itemX[counter],
					itemY[counter], 1);
		}

		// A press is ignored while a turn is under way. Actions 3 and 1 turn one way, actions 4
		// and 2 the other.
		if (input.isAction(3, true)
				|| input.isAction(1, true)) {
			if (rotation == 0) {
				rotation = -rotateStep;
				oldSelected = heading;
			}
		}
		if (input.isAction(4, true)
				|| input.isAction(2, true)) {
			if (rotation == 0) {
				rotation = rotateStep;
				oldSelected = heading;
			}
		}
		if (input.isAction(5, true)
				|| input.isKeyDown(-6)) {
			// Key -6 is cleared so the next screen does not read the same press again.
			input.setKey(-6, false);
			setScreen(5, true);
			// Loads the full text of the chosen menu file into labels, then its two tunes, then
			// restores musicMode, the sound flag and the volume from the record.
			engine.readText("/menu0" + engine.selectedMenu + ".txt", -1, -1,
					labels, 0, 640);

			sound.load(0, "/menu.ott", 0);
			sound.load(1, "/level.ott", 0);

			loadRecord();
		}

		engine.graphics.setColor(0xbe, 0x1e, 0x1e);

		frameCounter++;
		// Blink of the selection box: it is drawn while the counter is 1, 2, 3 or 5 and hidden at
		// 4 and 6, and 6 restarts the count.
		if (flash && frameCounter > 3) {
			flash = false;
			if (frameCounter == 6) {
				frameCounter = 0;
			}
		} else {
			// The box sits at the wheel centre plus 128 >> screenSize, the same shift the icon
			// offsets use.
			engine.graphics.drawRect(engine.centerX - 10, engine.centerY - 5 + (128 >> screenSize), 15, 10);
			flash = true;
		}

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString(menuLabel[selected],
				engine.centerX, engine.centerY, Graphics.HCENTER | Graphics.VCENTER);
		drawFooter("Ok", "");

		engine.delay(frameDelay);
	}

	/**
	 * Sound on/off screen: action 1 turns sound off and action 2 turns it on. Fire goes to title
	 * page 0 on screen 6, and key -7 requests screen -1.
	 */
	public final void runOptions() {

		if (engine.state.isNew) {
			engine.clear();
			engine.state.isNew = false;

			if (engine.images[4] == null) {

				engine.loadImage(4, "/cursor.png", 0);
			}
		}

		engine.beginFrame();
		drawBackground();

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString(labels[2], engine.centerX,
				engine.centerY - (engine.fontHeight + 3),
				Graphics.HCENTER | Graphics.VCENTER);

		if (input.isAction(1, true)) {
			if (sound.soundOn) {
				sound.soundOn = false;
			}
		} else if (input.isAction(2, true)) {
			if (!sound.soundOn) {
				sound.soundOn = true;
			}
		}

		else if (input.isAction(5, true)
				|| input.isKeyDown(-6)) {
			input.setKey(-6, false);
			page = 0;
			setScreen(6, true);
		}

		else if (input.isKeyDown(-7)) {
			setScreen(-1, false);
		}

		int y = engine.centerY;
		boolean p = false;
		boolean op = false;

		int tewidth;
		// Only the arrow for the possible change is drawn: the left one while sound is on, the
		// right one while it is off.
		if (sound.soundOn) {
			tewidth = engine.stringWidth(labels[13]);
			engine.drawString(labels[13], engine.centerX, y,
					Graphics.HCENTER | Graphics.VCENTER);
			p = true;
		} else {
			tewidth = engine.stringWidth(labels[14]);
			engine.drawString(labels[14], engine.centerX, y,
					Graphics.HCENTER | Graphics.VCENTER);
			op = true;
		}

		drawArrows(tewidth, y, p, op);

		engine.graphics.setClip(0, 0, engine.width, engine.height);

		drawFooter(labels[9], labels[7]);

		engine.delay(frameDelay);
	}

	/**
	 * Sound settings page. The row cursor wraps at both ends. Key -7 saves the settings and
	 * returns to prevMenu's page without a reset, and fire applies the row: 0 mutes, 1 selects
	 * music mode 0, 2 selects mode 1.
	 */
	public final void runSettings() {

		if (engine.state.isNew) {
			engine.state.isNew = false;
			row = 0;
			engine.clear();
		}

		engine.beginFrame();
		drawBackground();

		engine.graphics.setColor(0xbe, 0x1e, 0x1e);
		drawChoices(page);

		if (input.isAction(3, true)) {

			if (row <= 0) {
				row = rows[page] - 1;
			} else {
				row--;
			}

		} else if (input.isAction(4, true)) {

			if (row >= rows[page] - 1) {
				row = 0;
			} else {
				row++;
			}
		}

		else if (input.isKeyDown(-7)) {
			input.setKey(-7, false);

			saveRecord();

			page = prevMenu;
			setScreen(6, false);

		} else if (input.isKeyDown(-6)
				|| input.isAction(5, true)) {
			input.setKey(-6, false);
			input.setKey(5, false);

			// Row 0 clears soundOn and also stops both tunes.
			if (row == 0) {
				sound.soundOn = false;
				sound.stop(0);
				sound.stop(1);

			} else if (row == 1) {
				// Switching mode stops the other tune first so only one plays; choosing the mode
				// already in use does nothing.
				if (!sound.soundOn) {
					sound.soundOn = true;
					musicMode = 0;
					sound.stop(1);
					sound.play(0, 100);
				} else if (musicMode == 1) {
					musicMode = 0;
					sound.stop(1);

					sound.play(0, 100);
				}

			} else if (row == 2) {
				if (!sound.soundOn) {
					sound.soundOn = true;
					musicMode = 1;
					sound.stop(0);
					sound.play(1, 1);

				} else if (musicMode == 0) {
					musicMode = 1;
					sound.stop(0);
					sound.play(1, 1);
				}

			}
		}

		engine.graphics.setClip(0, 0, engine.width, engine.height);
		// The left caption shows only when fire would change something: muting while sound is on,
		// or picking the mode not in use. With sound off, every row except 0 would change it.
		if (sound.soundOn) {
			if (row == 0) {
				drawFooter(labels[5], labels[8]);

			} else if ((row == 1 && musicMode == 1)
					|| (row == 2 && musicMode == 0)) {
				drawFooter(labels[5], labels[8]);
			}

			else if (sound.loaded) {
				drawFooter("", labels[8]);
			}
		} else {

			if (row == 0) {
				drawFooter("", labels[8]);

			} else {
				drawFooter(labels[5], labels[8]);
			}
		}
		engine.delay(frameDelay);
	}

	/**
	 * Volume screen: actions 1 and 2 step by 10 within 0 to 100. Fire steps up and wraps, e.g. 90
	 * becomes 100 and 100 becomes 0. Key -7 returns to screen 7 as a new screen.
	 */
	public final void runDifficulty() {

		if (engine.state.isNew) {

			engine.clear();
		}

		engine.beginFrame();
		drawBackground();

		engine.graphics.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString(labels[2], engine.centerX, engine.centerY,
				Graphics.HCENTER | Graphics.VCENTER);

		if (input.isAction(1, true)) {
			if (sound.volume > 10) {
				sound.volume -= 10;
			} else {
				sound.volume = 0;
			}
		}

		else if (input.isAction(2, true)) {
			if (sound.volume <= 90) {
				sound.volume += 10;
			} else {
				sound.volume = 100;
			}

		} else if (input.isKeyDown(-7)) {

			input.setKey(-7, false);
			setScreen(7, true);
		} else if (input.isAction(5, true)) {
			input.setKey(5, false);

			if (sound.volume <= 90) {
				sound.volume += 10;
			} else {
				sound.volume = 0;
			}
		}

		int x = engine.centerX;
		int y = engine.centerY + engine.fontHeight + 3;
		int bac = engine.stringWidth("100");
		engine.drawString("" + sound.volume, x, y,
				Graphics.HCENTER | Graphics.VCENTER);

		// At 100 only the left arrow shows and at 0 only the right, so the arrows show which way
		// the value can still move.
		if (sound.volume > 0 && sound.volume < 100) {
			drawArrows(bac, y, true, true);
		} else if (sound.volume >= 100) {
			drawArrows(bac, y, true, false);
		} else if (sound.volume <= 0) {
			drawArrows(bac, y, false, true);
		}
		engine.graphics.setClip(0, 0, engine.width, engine.height);
		drawFooter("", labels[8]);

		engine.delay(frameDelay);
	}

	/**
	 * Title menu or in-game menu, depending on page, with rows that wrap. Fire acts on page 0 (new
	 * game, settings, help, credits, exit) or on page 3 (resume, settings, help, screen 16).
	 */
	public final void runTitle() {

		if (engine.state.isNew) {
			engine.clear();
			row = 0;
			engine.state.isNew = false;

			// Only page 0 needs the title image; the in-game menu on page 3 draws without it.
			if (engine.images[2] == null
					&& page == 0) {
				engine.loadImage(2, "/title.png", 0);
			}
		}

		// Restarts tune 0 whenever it has stopped, but only in music mode 0.
		if (sound.soundOn && !sound.isPlaying(0)
				&& musicMode == 0) {

			sound.play(0, 100);
		}

		engine.beginFrame();
		drawBackground();

		drawTitleLogo();

		drawChoices(page);

		if (input.isAction(3, true)) {

			if (row <= 0) {
				row = rows[page] - 1;
			} else {
				row--;
			}

		} else if (input.isAction(4, true)) {

			if (row >= rows[page] - 1) {
				row = 0;
			} else {
				row++;
			}
		}

		else if (input.isAction(5, true)
				|| input.isKeyDown(-6)) {
			input.setKey(-6, false);

			if (page == 0) {
				if (row == 0) {

					// loadingDone is cleared so runStage does not treat its loading as already
					// finished.
					loadingDone = false;
					setScreen(12, true);

				}

				else if (row == 1) {

					// prevMenu remembers the page so that key -7 in runSettings returns to it.
					prevMenu = page;
					page = 1;

					setScreen(7, true);
				}

				else if (row == 2) {

					// Help and credits files are chosen by menu number; for example, menu 2 gives
					// /help02.txt.
					helpFile = "/help0" + engine.selectedMenu + ".txt";

					setScreen(9, true);
				}

				else if (row == 3) {

					helpFile = "/credits0" + engine.selectedMenu + ".txt";
					isCredits = true;
					setScreen(9, true);
				} else if (row == 4) {

					setScreen(-1, false);
				}
			}

			else if (page == 3) {

				page = 3;

				if (row == 0) {
					if (musicMode == 1) {

						sound.stop(0);
					}

					// Resuming adds the time spent in the menu, counted from pauseStart, to
					// pausedTime, so the flight clock does not jump.
					pausedTime += System.currentTimeMillis() - pauseStart;

					// Resumes screen 10 without a reset, so the try carries on where it was
					// paused.
					setScreen(10, false);

				}

				else if (row == 1) {
					// Unlike on page 0, the row is reset here, so the settings page opens on its
					// first row.
					row = 0;
					prevMenu = page;
					page = 1;

					setScreen(7, true);
				} else if (row == 2) {

					helpFile = "/help0"
							+ engine.selectedMenu + ".txt";

					setScreen(9, true);
				} else if (row == 3) {
					setScreen(16, true);
				}

			}
		}

		drawFooter(labels[5], "");
		engine.delay(frameDelay);
	}

	/**
	 * Loads one image per frame through loadImages, with loadingDone reporting completion. Stage 0 then
	 * sets up a new game; stage 1 starts play.
	 */
	public final void runStage() {

		// On the first frame: frees the title image, starts at stage 0, picks a fresh image order
		// and loads the drop and landing sounds.
		if (engine.state.isNew) {
			engine.state.isNew = false;
			engine.images[2] = null;

			loadStage = 0;

			shuffleBubbleImages();
			shuffleParachuteImages();

			sound.load(2, "/drop.ott", 0);

			sound.load(3, "/land.ott", 0);
		}

		// Runs every frame and loads at most one image per call, so the loading bar redraws
		// between loads.
		loadImages(loadStage);

		if (loadingDone) {

			// initBubbles reads image heights from slots 10 to 13 and 20, so it must wait until
			// stage 0 has finished.
			if (loadStage == 0) {
				initData();
				initBubbles();
				chooseSeason();
				setScreen(14, true);
				// Cleared so that the loader runs again when runPlayerSelect comes back here with
				// stage 1.
				loadingDone = false;
				return;
			}
			// Stage 1 can be reached because runPlayerSelect re-enters with setScreen(12, false),
			// which skips the first-frame block that would reset loadStage to 0.
			if (loadStage == 1) {
				setScreen(10, true);
			}
		}

	}

	/**
	 * Picks the player's bubble from a column of four. The highlighted one plays range 1; the
	 * others play range 0 from random frames, so they are out of step. Fire confirms, and key -7
	 * returns to the title and frees the images.
	 */
	public final void runPlayerSelect() {

		if (engine.state.isNew) {
			engine.state.isNew = false;

			engine.clear();
			engine.beginFrame();

			for (int num = 0; num < 4; num++) {

				if (num == sel) {
					setParams(1);
					setBubble(num, currentFrame, startFrame, endFrame);
				} else {
					setParams(0);
					setBubble(num, engine.random(10), startFrame, endFrame);
				}
			}
		}

		drawBubbleRow();

		engine.setColor(0xbe, 0x1e, 0x1e);
		engine.setFont(cursorIndex);

		engine.drawString(labels[19], engine.centerX, (engine.fontHeights[cursorIndex] >> 1) + 2,
				Graphics.HCENTER | Graphics.VCENTER);

		if (input.isAction(3, true)) {
			int oldSel = sel;
			// The cursor wraps between 0 and 3. The new row gets range 1 and the old row returns
			// to idle range 0.
			sel = (sel <= 0) ? 3 : sel - 1;

			setParams(1);
			setBubble(sel, currentFrame, startFrame, endFrame);

			setParams(0);
			setBubble(oldSel, engine.random(10), startFrame, endFrame);
		} else if (input.isAction(4, true)) {
			int oldSel = sel;
			sel = (sel >= 3) ? 0 : sel + 1;

			setParams(1);
			setBubble(sel, currentFrame, startFrame, endFrame);

			setParams(0);
			setBubble(oldSel, engine.random(10), startFrame, endFrame);
		} else if (input.isAction(5, true)
				|| input.isKeyDown(-6)) {
			input.setKey(-6, false);

			chosenBubble = (short) sel;

			// The watching height is four sprite heights from the top, e.g. 80 for 20 px sprites.
			targetY = sprites[chosenBubble].spriteHeight << 2;

			if (musicMode == 1) {
				sound.stop(0);
			}

			// Stage 1 loads the flight images; setScreen(12, false) keeps runStage's first-frame
			// block from resetting it.
			loadStage = 1;

			setScreen(12, false);

		} else if (input.isKeyDown(-7)) {

			input.setKey(-7, false);
			setScreen(6, true);
			page = 0;

			// Frees the images loaded in stage 0, since a new game reloads them.
			unloadImages();
		}

		drawFooter(labels[5], labels[8]);

		engine.delay(frameDelay);

	}

	/**
	 * One frame of a try. The first frame only schedules the countdown and returns. Later frames
	 * run the flight and, once launchOver is set, fire ends the try.
	 */
	public final void runPlaying() {

		if (engine.state.isNew) {
			logMemory("Start game");
			engine.state.isNew = false;
			row = 0;

			launchStart = true;
			launchOver = false;
			countdownOver = false;

			readyEnd = 2000;
			threeEnd = 2500;
			// Countdown: the ready text until 2000 ms, then three frames of image 5 ending at
			// 2500, at 3500 plus engine.random(1000), and at twoEnd plus 1500 plus
			// engine.random(1500), so the go moment varies from try to try.
			twoEnd = 3500 + engine.random(1000);
			goEnd = twoEnd + 1500 + engine.random(1500);
			// After the countdown, the go marker stays on screen for 1500 ms.
			timeLimit = 1500;
			chuteGap = 15;

			mySprite.animFrame = 0;
			chooseSeason();
			return;
		} else {
			engine.clear();
			engine.beginFrame();

			if (launchOver && (input.isAction(5, true)
					|| input.isKeyDown(-6))) {

				input.setKey(-6, false);
				// Positions and flight state are reset before leaving. A gone player then goes to
				// screen 16 with page 0; otherwise the game goes to screen 11.
				resetData();
				resetBubbles();

				if (sprites[chosenBubble].gone) {
					page = 0;
					setScreen(16, true);
				} else {
					setScreen(11, true);
				}
				return;
			}

			runFlight();

			if (input.isKeyDown(-7)) {

				input.setKey(-7, false);
				setScreen(6, true);
				page = 3;

				// pauseStart is read on resume, from page 3 or from runPause, to extend
				// pausedTime.
				pauseStart = System.currentTimeMillis();

			}

			drawFooter(labels[31], labels[10]);
			engine.delay(frameDelay);
		}
	}

	/**
	 * Intro view before the drop. The timed phases readyEnd, threeEnd, twoEnd and goEnd show the
	 * countdown images. Pressing fire here switches to spectating with the player's idle animation.
	 */
	private void drawPlayers() {

		drawSky();
		drawHud();

		if (sound.soundOn && !sound.isPlaying(4)
				&& !startMusicOn && musicMode == 1) {
			sound.play(4, 1);
			startMusicOn = true;
		}

		// Every bubble's animation tick advances each frame; the player's bubble is drawn on 6 of
		// every 10 frames.
		for (int num = 0; num < 4; num++) {
			updtAnim(num);

			int bubbleY = sprites[num].posY;
			// Wobble only on levels whose gameLevel % 8 is 1 or 2, once the bubble has reached targetY.
			if (num == chosenBubble
					&& spectating && sprites[num].posY == targetY
					&& (gameLevel % 8 == 1 || gameLevel % 8 == 2)) {

				bubbleY = wobbleY(sprites[chosenBubble].posY);
			}

			// the player's bubble blinks
			if (num != chosenBubble || frameCounter % 10 < 6) {

				drawClipped(10 + num, sprites[num].animFrame,
						sprites[num].spriteWidth, sprites[num].spriteHeight,
						sprites[num].posX - (sprites[num].spriteHeight >> 1),
						bubbleY - (sprites[num].spriteHeight >> 1));
			}

			sprites[num].animFrame = stepAnim(sprites[num].animFrame,
					sprites[num].animStart, sprites[num].animEnd,
					sprites[num].animTick, 5);

			if (num == chosenBubble
					&& spectating) {

				if (sprites[num].posY == targetY) {
					drawPointer(gameLevel, bubbleY);
				} else {
					drawPointer(gameLevel, targetY);
				}
			}

			// The player's bubble slides down 4 px per frame until it reaches targetY, then snaps
			// to it.
			if (num == chosenBubble && spectating) {

				if (sprites[num].posY < targetY) {
					sprites[num].posY += 4;
				} else {
					sprites[num].posY = targetY;
				}
			}

		}

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		gameTime = System.currentTimeMillis() - pausedTime;
		// Image 5 is a strip of four frames, each a quarter of its width, so x centres one frame
		// on centerX.
		int x = engine.centerX - (engine.imageWidth(5) >> 3);
		int y = engine.centerY - (engine.imageHeight(5) >> 1);
		if ((gameTime - phaseStart) < readyEnd) {

			engine.drawString(labels[20], engine.centerX,
					engine.centerY, Graphics.HCENTER | Graphics.VCENTER);

		} else if ((gameTime - phaseStart) < threeEnd) {

			// Frames 2, 1 and 0 of image 5 form the countdown; runFlight uses frame 3 as the go
			// marker.
			drawClipped(5, 2, engine.imageWidth(5) >> 2, engine.imageHeight(5), x, y);

		} else if ((gameTime - phaseStart) < twoEnd) {

			drawClipped(5, 1, engine.imageWidth(5) >> 2, engine.imageHeight(5), x, y);

		} else if ((gameTime - phaseStart) < goEnd) {

			drawClipped(5, 0, engine.imageWidth(5) >> 2, engine.imageHeight(5), x, y);

		} else {
			countdownOver = true;
			// countdownOver ends the intro and restarts the phase clock on the paused-adjusted timeline.
			phaseStart = System.currentTimeMillis() - pausedTime;
		}

		// Pressing fire during the intro switches this try to watching, and the player's bubble
		// gets range 2.
		if ((input.isKeyDown(-6))
				|| input.isAction(5, true)) {
			input.setKey(-6, false);
			input.isAction(5, false);

			spectating = true;
			setParams(2);
			setBubble(chosenBubble, currentFrame, startFrame, endFrame);
		}
	}

	private void drawScore() {

		drawSky();

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		// Level banner, which runFlight shows for 2 s.
		engine.drawString(labels[21] + " " + gameLevel, engine.centerX,
				engine.centerY - 10, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawReady() {

		drawBackground();

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString(labels[28], engine.centerX, engine.centerY,
				Graphics.HCENTER | Graphics.VCENTER);

	}

	private void drawGameOver() {
		drawBackground();
		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString(labels[29], engine.centerX, engine.centerY - 15,
				Graphics.HCENTER | Graphics.VCENTER);

		engine.drawString(labels[30], engine.centerX, engine.centerY + 15,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Returns false, so runWin and runLose always take the screen 6 branch.
	 */
	private static boolean isDemoOver() {
		return false;
	}

	/**
	 * Draws the player's health bar with a heart icon at the top right, the coin count at the top
	 * left, and a height gauge on the right edge whose style follows how far the view has
	 * scrolled.
	 */
	private void drawHud() {

		engine.setFont(backIndex);

		engine.drawBar(1, engine.width - 40, 5,
				35, sprites[chosenBubble].health, 2, 1);
		engine.drawImage(14, engine.width - 40 - 5, 3,
				Graphics.TOP | Graphics.RIGHT);

		engine.drawImage(15, 5, 3, Graphics.TOP | Graphics.LEFT);
		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.drawString("" + shownMeter, engine.imageWidth(15) + 5 + 5, 3,
				Graphics.TOP | Graphics.LEFT);

		// Counts up in steps of 5 and then clamps, so a bonus of 80 takes 16 frames to show.
		if (sprites[chosenBubble].meter > shownMeter) {
			shownMeter += 5;
		}

		if (shownMeter > sprites[chosenBubble].meter) {
			shownMeter = sprites[chosenBubble].meter;
		}

		// height gauge, styled by how far the view has scrolled
		if (-backgroundY >= (fallHeight / 5) << 2) {
			// The gauge length is (fallHeight + backgroundY) >> 3, because >> binds looser than -;
			// fallHeight 280 gives 35 at the top and 0 fully scrolled. Style 2 covers the first
			// third, style 3 up to four fifths, style 1 beyond.
			engine.drawGauge(1, engine.width - 5, engine.centerY,
					fallHeight - -backgroundY >> 3, 1, 1);
		} else if (-backgroundY < fallHeight / 3) {
			engine.drawGauge(2, engine.width - 5, engine.centerY,
					fallHeight - -backgroundY >> 3, 1, 1);
		} else if (-backgroundY < (fallHeight / 5) << 2) {
			engine.drawGauge(3, engine.width - 5, engine.centerY,
					fallHeight - -backgroundY >> 3, 1, 1);
		}

		engine.setFont(cursorIndex);
	}

	/**
	 * A try is finished only when every unchuted bubble is on the ground and every chuted one
	 * has shown its damage rise. The view must also be fully scrolled (backgroundY ≤
	 * -fallHeight). The spectated player bubble is skipped in the first check.
	 */
	private boolean allBubblesDone() {

		for (int i = 0; i < 4; i++) {
			if (sprites[i].state == 0) {
				if (i != chosenBubble || !spectating) {
					if (sprites[i].onGround) {

					} else {
						return false;
					}
				}
			} else {
				if (damageRise[i] < damageRiseMax) {

					return false;
				}
				if (backgroundY > -fallHeight) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Results table: bubbles listed by score, each with score and health bar, and the player's row
	 * blinks. Fire ends the try: after three tries the level changes; otherwise a new try starts,
	 * or the title menu returns if the player is out.
	 */
	public final void runResults() {

		engine.graphics.setClip(0, 0, engine.width, engine.height);

		drawBackground();

		if (engine.state.isNew) {
			frameCounter = 0;

			launchStart = true;
			launchOver = false;
			countdownOver = false;

			engine.state.isNew = false;

			// sort fills listOrder, then restoreOrder gives each bubble the animation for its
			// place.
			sort();
			restoreOrder();
		}

		int xPos = engine.width >> 2;
		int sprtH;
		int sprWY;
		int space;

		// Per tier: sprtH is the header line and the base for the first row, sprWY the row spacing
		// and space the width of the health bar.
		if (screenTier == 0) {
			sprtH = 15;
			sprWY = 22;
			space = 25;
		} else if (screenTier == 1) {
			sprtH = 18;
			sprWY = 25;
			space = 25;
		} else if (screenTier == 2) {
			sprtH = 30;
			sprWY = 30;
			space = 30;
		} else if (screenTier == 3) {
			sprtH = 40;
			sprWY = 44;
			space = 40;
		} else {
			sprtH = 40;
			sprWY = 46;
			space = 40;
		}

		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);
		engine.drawString(labels[22], xPos << 1, sprtH, Graphics.BOTTOM | Graphics.HCENTER);
		engine.drawImage(14, (xPos << 1) + xPos, sprtH, Graphics.BOTTOM | Graphics.HCENTER);

		for (int n = 0; n < 4; n++) {

			// The first row sits at twice sprtH and each later row sprWY lower, so tier 0 gives
			// 30, 52, 74 and 96.
			sprtH = (n == 0) ? sprtH + sprtH : sprtH + sprWY;

			updtAnim(n);

			// the player's bubble blinks
			if (listOrder[n] != chosenBubble
					|| (frameCounter % 10 < 6)) {
				drawClipped(10 + listOrder[n], sprites[listOrder[n]].animFrame,
						sprites[listOrder[n]].spriteWidth,
						sprites[listOrder[n]].spriteHeight, xPos
								- (sprites[listOrder[n]].spriteHeight >> 1), sprtH
								- (sprites[listOrder[n]].spriteHeight >> 1));

				sprites[listOrder[n]].animFrame = stepAnim(sprites[listOrder[n]].animFrame,
						sprites[listOrder[n]].animStart, sprites[listOrder[n]].animEnd,
						sprites[listOrder[n]].animTick, 5);

				if (listOrder[n] == chosenBubble) {
					engine.setColor(0xbe, 0x1e, 0x1e);
					engine.drawString("" + sprites[listOrder[n]].score,
							xPos << 1, sprtH, Graphics.HCENTER
									| Graphics.VCENTER);

					engine.drawBar(1, (xPos << 1) + xPos
							- (space >> 1), sprtH, space,
							sprites[listOrder[n]].health, 2, 1);
				}
			}

			// Bot rows always get their text and bar; the player's row gets them only together
			// with its blinking bubble.
			if (listOrder[n] != chosenBubble) {

				engine.setColor(0xbe, 0x1e, 0x1e);
				engine.drawString("" + sprites[listOrder[n]].score, xPos << 1, sprtH,
						Graphics.HCENTER | Graphics.VCENTER);

				engine.drawBar(1, (xPos << 1) + xPos - (space >> 1),
						sprtH, space, sprites[listOrder[n]].health, 2, 1);
			}
		}

		// Cycles from 1 to 30, which keeps the 6-of-10 blink regular.
		frameCounter = (frameCounter < 30) ? frameCounter + 1 : 1;

		if ((input.isKeyDown(
				-6)) || input.isAction(5, true)) {
			input.setKey(-6, false);
			input.setKey(5, false);

			loadingDone = true;

			frameCounter = 0;

			// Every third try the level changes. Winning the set of tries goes up a level. A loss
			// goes down a level, but only on every other loss because of the repeatLevel toggle, and never
			// below 1. Beyond level 40 the game is won.
			tries++;
			if (tries == 3) {
				tries = 0;
				if (listOrder[0] == chosenBubble) {
					gameLevel++;
				} else if (repeatLevel) {
					repeatLevel = false;
				} else {
					gameLevel--;
					if (gameLevel < 1) {
						gameLevel = 1;
					}
					repeatLevel = true;
				}

				showLevel = true;
				// A level above 40 goes to screen 17. Otherwise the game goes to screen 13 with
				// showLevel set, so runFlight shows the banner again.
				if (gameLevel > 40) {
					setScreen(17, true);
				} else {

					setScreen(13, true);
				}
			} else {
				// A player who is out returns to the title page.
				if (playerLost) {

					page = 0;

					setScreen(6, true);
				} else {
					setScreen(10, true);

					// resetData has just zeroed pausedTime, so the raw clock is on the same
					// timeline as gameTime.
					phaseStart = System.currentTimeMillis();

					// Gives the bots idle animations from random frames for the next intro.
					setParams(0);
					for (int num = 0; num < 4; num++) {
						setBubble(num, engine.random(10),
								startFrame, endFrame);
					}

				}

			}
		}

		drawFooter(labels[11], "");

		engine.delay(frameDelay);
	}

	/**
	 * Coins by landing place: 80, 60, 40 and 20 for first to fourth; any other value adds nothing.
	 */
	private void addBonus(int turn1) {
		if (turn1 == 1) {
			sprites[chosenBubble].meter += 80;
		} else if (turn1 == 2) {
			sprites[chosenBubble].meter += 60;
		} else if (turn1 == 3) {
			sprites[chosenBubble].meter += 40;
		} else if (turn1 == 4) {
			sprites[chosenBubble].meter += 20;
		}

	}

	/**
	 * Selection sort of slot indices by score, highest first, into listOrder. On a tie the later
	 * position is taken when it holds the player's bubble chosenBubble, so the player wins ties.
	 */
	private void sort() {
		int[] scores = new int[4];
		for (int i = 0; i < 4; i++) {
			listOrder[i] = i;
			scores[i] = sprites[i].score;
		}

		// Example: scores {5, 9, 9, 2} with chosenBubble 2. At i = 0, slot 1 beats 5; then slot 2
		// ties at 9 and holds the player, so slots 0 and 2 swap, giving {2, 1, 0, 3}.
		for (int i = 0; i < 4; i++) {

			int max = scores[i];
			int temp = listOrder[i];
			int maxAt = -1;
			boolean isChanged = false;
			for (int t = i + 1; t < 4; t++) {
				if (max < scores[t]) {
					max = scores[t];
					maxAt = t;
					isChanged = true;
				} else if (max == scores[t] && listOrder[t] == chosenBubble) {
					maxAt = t;
					isChanged = true;
				}

			}
			// The score moves along with the index, so later passes compare the right values.
			if (isChanged) {
				listOrder[i] = listOrder[maxAt];
				listOrder[maxAt] = temp;

				int t = scores[i];
				scores[i] = scores[maxAt];
				scores[maxAt] = t;

			}
		}
	}

	/**
	 * Applies landing damage, score and the new animation once per bubble per try. The updated
	 * flag guards against applying it twice, and resetBubbles clears it.
	 */
	private void updateBubble(int n) {

		if (sprites[n].updated == false) {

			int lastLives = sprites[n].health;

			// speed / 1000 is pixels per second. The value read is from the previous frame,
			// because updateHeights zeroes it once onGround is set.
			int speedRemove = sprites[n].speed / 1000;

			// landing damage grows with the landing speed
			if (speedRemove > (maxSpeed * 6) / 10) {
				// The bands are tenths of maxSpeed. With maxSpeed 279 the cut-offs are 167, 139,
				// 111, 83 and 55, costing 12, 10, 8, 6, 4 or 2 health.
				sprites[n].health -= 12;

			} else if ((speedRemove > (maxSpeed * 5) / 10)
					&& (speedRemove <= (maxSpeed * 6) / 10)) {
				sprites[n].health -= 10;

			} else if ((speedRemove > (maxSpeed * 4) / 10)
					&& (speedRemove <= (maxSpeed * 5) / 10)) {
				sprites[n].health -= 8;

			} else if ((speedRemove > (maxSpeed * 3) / 10)
					&& (speedRemove <= (maxSpeed * 4) / 10)) {
				sprites[n].health -= 6;

			} else if ((speedRemove > (maxSpeed * 2) / 10)
					&& (speedRemove <= (maxSpeed * 3) / 10)) {
				sprites[n].health -= 4;

			} else if (speedRemove <= (maxSpeed * 2) / 10) {
				sprites[n].health -= 2;

			}

			// landing without a parachute
			if (sprites[n].state < 1) {
				sprites[n].health = 0;
			}

			// Health is clamped at 0 and the bubble marked gone, which for the player ends the
			// game.
			if (sprites[n].health <= 0) {
				sprites[n].health = 0;
				sprites[n].gone = true;
			}

			lastLife[n] = lastLives;

			if (n == chosenBubble && sprites[n].gone) {
				playerLost = true;
			}

			// Landing score is 10, 7, 4 and 1 for first to fourth, because landedCount is read
			// before it is incremented.
			sprites[n].score += 10 - landedCount * 3;
			landedCount++;

			// shownMeter is set to the meter before the bonus, so the HUD counts up through the
			// bonus.
			if (n == chosenBubble) {
				shownMeter = sprites[chosenBubble].meter;
				addBonus(landedCount);
			}

			// Once the player is out, its bubble takes range 2 and each bot takes the variant for
			// one place higher than its own.
			if (playerLost) {

				if (n == chosenBubble) {
					setParams(2);
					setBubble(chosenBubble, currentFrame, startFrame, endFrame);

				} else {
					applyVariant(n, landedCount - 1);
				}

			} else {
				applyVariant(n, landedCount);
			}

			sprites[n].updated = true;
		}
	}

	/**
	 * Once the try is over, waits 5 s from the first frame launchOver was seen. Then it blinks
	 * labels[33], with labels[34] below when present, on 8 of every 14 frames.
	 */
	private void blinkStart() {

		if (launchOver) {

			if (timeNow == 0) {
				timeNow = System.currentTimeMillis();
				frameCounter = 0;
			}

			if (System.currentTimeMillis() - timeNow > 5000) {
				engine.setColor(0xbe, 0x1e, 0x1e);
				if (frameCounter % 14 < 8) {
					if (labels[34] != null) {
						engine.drawString(labels[33], engine.centerX, engine.centerY - engine.fontHeight,
								Graphics.HCENTER | Graphics.VCENTER);
						engine.drawString(labels[34], engine.centerX, engine.centerY,
								Graphics.HCENTER | Graphics.VCENTER);
					} else {
						engine.drawString(labels[33], engine.centerX, engine.centerY,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				frameCounter = (frameCounter < 70) ? frameCounter + 1 : 1;
			}
		}
	}

	/**
	 * Player selection column: the top row position and the gap depend on the tier. A filled
	 * ellipse in colour 0xFF00FF pulses behind the selected bubble, and arrows mark its row.
	 */
	private void drawBubbleRow() {
		int top;
		int arrowTop;
		int gap;

		if (screenTier == 0) {
			top = 30;
			arrowTop = 30;
			gap = 5;
		} else if (screenTier == 1) {
			top = 40;
			arrowTop = 40;
			gap = 6;
		} else if (screenTier == 2) {
			top = 60;
			arrowTop = 60;
			gap = 7;
		} else if (screenTier == 3) {
			top = 70;
			arrowTop = 70;
			gap = 10;
		} else {
			top = 60;
			arrowTop = 60;
			gap = 10;
		}

		// shakerStep swings between 0 and 6, and each step grows the ellipse by 2 px in each
		// dimension.
		if (shakerStep > 5) {
			shakerDir = -1;
		}
		if (shakerStep <= 0) {
			shakerDir = 1;
		}
		shakerStep += shakerDir;

		drawBackground();

		for (int n = 0; n < 4; n++) {
			// Rows are spaced by each sprite's height plus the gap.
			int y = top + n * (sprites[n].spriteHeight + gap);
			updtAnim(n);

			// pulsing highlight behind the selected bubble
			if (sel == n) {
				engine.graphics.setClip(0, 0, engine.width, engine.height);
				engine.graphics.setColor(0xFF00FF);
				engine.graphics.fillArc(engine.centerX - (sprites[0].spriteWidth >> 1) - shakerStep + 1,
						y - (sprites[0].spriteHeight >> 1) - shakerStep + 1,
						sprites[0].spriteWidth + 2 * shakerStep - 2,
						sprites[0].spriteHeight + 2 * shakerStep - 2, 0, 360);
			}

			drawClipped(10 + n, sprites[n].animFrame, sprites[n].spriteWidth,
					sprites[n].spriteHeight, engine.centerX - (sprites[n].spriteHeight >> 1),
					y - (sprites[n].spriteHeight >> 1));

			sprites[n].animFrame = stepAnim(sprites[n].animFrame,
					sprites[n].animStart, sprites[n].animEnd,
					sprites[n].animTick, 5);
		}

		engine.graphics.setClip(0, 0, engine.width, engine.height);
		int arrowY = arrowTop + sel * (sprites[0].spriteHeight + gap);
		drawArrows(sprites[0].spriteWidth, arrowY, true, true);
	}

	/**
	 * Per-frame game logic. The steps are: a 2 s level banner, then the players' intro, then the
	 * flight. The order of drop, wind, fall, move, landing updates and heights matters because
	 * each step reads values the previous one set this frame.
	 */
	private void runFlight() {

		if (showLevel) {

			// phaseStart is 0 both at game start and after a go marker, so each new level banner
			// starts its own 2 s timer.
			if (phaseStart == 0) {
				phaseStart = System.currentTimeMillis()
						- pausedTime;
			}

			if (sound.soundOn && !sound.isPlaying(1)
					&& musicMode == 1) {
				sound.play(1, 1);
			}

			drawScore();

			gameTime = System.currentTimeMillis() - pausedTime;

			// Ending the banner restarts phaseStart for the countdown and gives the bots idle
			// animations.
			if (gameTime - phaseStart > 2000) {
				showLevel = false;
				frameCounter = 0;
				phaseStart = System.currentTimeMillis() - pausedTime;
				setParams(0);
				for (int num = 0; num < 4; num++) {
					setBubble(num, engine.random(10), startFrame, endFrame);
				}
			}

			return;
		} else {

			// The intro with its countdown runs until drawPlayers sets countdownOver; launchStart
			// is then cleared for the rest of the try.
			if (launchStart && !launchOver && !countdownOver) {
				drawPlayers();
				frameCounter++;
				return;
			}

			launchStart = false;
		}

		// Tune 5 starts once per try in mode 1; resetData clears freeMusicOn.
		if (sound.soundOn && sound.currentSound != 5 && !freeMusicOn
				&& musicMode == 1) {
			sound.play(5, 1);
			freeMusicOn = true;
			frameCounter = 0;
		}

		drawSky();

		drawHud();

		// update time factors
		prevTime = gameTime;

		// This value and prevTime, set just above, bound the frame interval that all motion uses.
		gameTime = System.currentTimeMillis() - pausedTime;

		// The go marker, frame 3 of image 5, shows for timeLimit ms after the countdown.
		if ((gameTime - phaseStart) < timeLimit) {
			drawClipped(5, 3, engine.imageWidth(5) >> 2, engine
					.imageHeight(5), engine.centerX
					- (engine.imageWidth(5) >> 3), engine.centerY - (engine.imageHeight(5) >> 1));

		} else {
			// phaseStart 0 marks the go-marker as finished. The level banner checks for 0 to
			// restart its timer.
			phaseStart = 0;
		}

		// dropBubbles decides launches and drop times first. updateWind then scrolls using last
		// frame's speeds, fallBubbles opens bot chutes, and moveBubbles moves every sprite, taking
		// that scroll into account.
		dropBubbles();

		updateWind();

		fallBubbles();

		moveBubbles();

		// update bubble scores
		for (int i = 0; i < 4; i++) {
			// Landings are graded before updateHeights runs, because it zeroes a grounded bubble's
			// speed, which updateBubble needs.
			if (sprites[i].onGround && !sprites[i].updated) {
				updateBubble(i);

				if (sound.soundOn && musicMode == 1) {
					sound.play(3, 1);
				}

			}
		}

		updateHeights();

		// RELATIVE DAMAGE
		drawDamage();

		// DRAW BUBBLES
		drawBubbles();

		// launchOver is recomputed every frame; once it is true, runPlaying accepts fire to end
		// the try.
		launchOver = allBubblesDone();

		blinkStart();

		// Actions 1 and 2 end the frame early, which skips the launch input check.
		if (input.isAction(1,
				false)) {
			return;
		}

		if (input.isAction(2,
				false)) {
			return;
		}

		// LAUNCH BUBBLE
		if ((input.isKeyDown(-6))
				|| input.isAction(5, true)) {

			input.setKey(-6, false);
			// While watching, fire does nothing here.
			if (spectating) {
				return;
			}
			// The first press launches the player. A second press, while the chute is still closed
			// and the bubble is not gone, opens its parachute.
			if (!sprites[chosenBubble].launched) {
				sprites[chosenBubble].launched = true;
				sprites[chosenBubble].dropTime = gameTime;
				sprites[chosenBubble].animTick = 0;

				pick = pickOneOf(0, 1, 2);
				setParams(pick);
				setBubble(chosenBubble, currentFrame, startFrame, endFrame);

				if (sound.soundOn && musicMode == 1) {
					sound.play(2, 1);
				}

			} else if (sprites[chosenBubble].state == 0 && !sprites[chosenBubble].gone) {
				sprites[chosenBubble].state = 1;
				// accelTime is set frameDelay ms ahead, so the motion code keeps the free-fall
				// acceleration until then.
				sprites[chosenBubble].accelTime = gameTime + frameDelay;
				sprites[chosenBubble].animTick = 0;
			}
		} else {
			input.isAction(6, true);
		}
	}

	/**
	 * Camera scroll: follows the player, or the lowest bot while watching, once that bubble
	 * reaches centerY and the world's bottom is not yet on screen. It moves the view by that
	 * bubble's fall this frame.
	 */
	private void updateWind() {

		scrolling = false;
		int n = -1;

		if (spectating) {
			int bottomY = 0;

			// follow the lowest of the other bubbles
			for (int i = 0; i < 4; i++) {
				if (i != chosenBubble) {
					if (sprites[i].posY > bottomY) {
						bottomY = sprites[i].posY;
						n = i;
					}
				}
			}
			if (sprites[n].posY >= engine.centerY) {
				if (backgroundY > engine.height - backgroundHeight) {
					scrolling = true;
					fallSpeed = sprites[n].speed;
				}
			}
		} else if (sprites[chosenBubble].posY >= engine.centerY) {
			if (backgroundY > engine.height - backgroundHeight) {
				scrolling = true;
				fallSpeed = sprites[chosenBubble].speed;
				n = chosenBubble;
			}
		}

		if (scrolling) {
			// Distance in px is speed × frame ms / 10⁶; for example, speed 150000 over 100 ms
			// gives 15 px.
			int d = (int) (fallSpeed
					* (gameTime - prevTime) / 1000000L);

			// The acceleration follows the bubble's phase: 100 before accelTime, -200 until
			// slowTime, then 10 while airborne. It shifts d by a·dt²/2 in the same units; a = -200
			// over 100 ms gives (-2) >> 1 = -1, so scrollDelta is d + 1.
			int a = 0;
			if (gameTime < sprites[n].accelTime) {
				a = 100;
			} else if (gameTime >= sprites[n].accelTime
					&& gameTime < sprites[n].slowTime) {
				a = (-200);
			} else if (gameTime >= sprites[n].slowTime
					&& !sprites[n].onGround) {
				a = (10);
			}
			scrollDelta = d - (int) (a * (gameTime - prevTime)
					* (gameTime - prevTime) / 1000000L >> 1);

			// backgroundY only decreases and is clamped at height - backgroundHeight. That makes
			// -backgroundY the scroll distance, capped at fallHeight.
			backgroundY -= scrollDelta;

			// Clamping stops the scroll exactly at the bottom of the world.
			if (backgroundY <= engine.height - backgroundHeight) {
				backgroundY = engine.height - backgroundHeight;
			}

		}
	}

	/**
	 * Bots jump either by a random roll, which gets likelier as gameLevel rises, or once enough time
	 * has passed since the first jumper. The first jumper is tracked in firstJumper, where -1 means
	 * none yet.
	 */
	private void dropBubbles() {

		for (int i = 0; i < 4; i++) {

			if (i == chosenBubble) {
			} else {

				if (!sprites[i].launched) {

					// This is a roll every frame: engine.random(100) must exceed 89 at level 1 and
					// 50 at level 40.
					boolean dropAt = engine.random(100) > 90 - gameLevel;

					boolean timeSolution = false;

					// The wait threshold is 200 + 20 × (40 - gameLevel) ms: 980 at level 1 and 200
					// at level 40.
					if (firstJumper >= 0) {
						// time since the first bubble jumped, shorter on higher levels
						timeSolution = gameTime
								- sprites[firstJumper].dropTime > 200
								+ 20
								* (40 - gameLevel);
					} else {

						// Setting firstJumper here only starts the timer; the dropAt roll can still
						// launch this bot in the same pass.
						if (sprites[chosenBubble].launched) {
							firstJumper = chosenBubble;
						}
					}
					if (dropAt || timeSolution) {

						sprites[i].launched = true;
						sprites[i].dropTime = gameTime;

						// If the player has not jumped yet, the first bot to drop becomes
						// firstJumper.
						if (firstJumper < 0) {
							firstJumper = i;
						}

						sprites[i].animTick = 0;

						pick = pickOneOf(0, 1, 2);
						setParams(pick);
						setBubble(i, currentFrame, startFrame, endFrame);

						if (sound.soundOn && musicMode == 1) {
							sound.play(2, 1);
						}

					}
				}
			}
		}
	}

	/**
	 * Bot parachutes: each frame, a falling bot with a closed chute opens it if it has fallen for
	 * more than half its free-fall time and a random roll passes, or if its time reaches
	 * freefallTime or the level-adjusted openingLimit.
	 */
	private void fallBubbles() {

		for (int i = 0; i < 4; i++) {

			if (i == chosenBubble) {

			} else {
				if (sprites[i].state != 0) {

				} else {

					if (!sprites[i].launched) {

					} else {

						if (sprites[i].onGround) {

						} else {

							// CHECK FOR PARACHUTE OPENING
							boolean dropAt = (((int) (gameTime - sprites[i].dropTime)) > GameEngine
									.abs(freefallTime * 100 / (-200)));

							boolean h2;

							// The roll threshold depends on the try: 94 + level/4 on the first,
							// then 67 or 73 plus the bot's health plus level/4, so a damaged bot
							// opens sooner. Health 20 at level 4 on try 1 needs a roll above 88.
							if (tries == 0) {
								h2 = engine.random(100) > 94
										+ gameLevel
										/ 4;
							} else if (tries == 1) {

								h2 = engine.random(100) > 67
										+ sprites[i].health
										+ gameLevel
										/ 4;
							} else {
								h2 = engine.random(100) > 73
										+ sprites[i].health
										+ gameLevel
										/ 4;
							}

							// FORCE OPEN
							boolean h3 = sprites[i].state == 0
									&& gameTime
											- sprites[i].dropTime >= freefallTime;

							boolean h4 = sprites[i].state == 0
									&& gameTime
											- sprites[i].dropTime >= openingLimit
											- (40 - gameLevel)
											* 10;

							// dropAt needs more than |freefallTime × 100 / -200| ms, half of
							// freefallTime (1396 for 2792). h3 and h4 open regardless of the roll;
							// with openingLimit 2315, h4 fires at 1925 ms on level 1.
							if ((dropAt && h2) || h3 || h4) {

								sprites[i].state = 1;
								// Setting accelTime to now starts braking in updateHeights and
								// moveBubbles.
								sprites[i].accelTime = gameTime;
								sprites[i].animTick = 0;
								pick = pickOneOf(0, 1, 2);
								setParams(pick);
								setBubble(i, currentFrame, startFrame, endFrame);

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Derives the fall timings from the drop height h, using acceleration 100 for free fall and
	 * -200 for braking. For tier 0, h = 390 gives freefallTime about 2792 ms and openingLimit
	 * about 2315 ms.
	 */
	private void computeTimes() {

		int h = 440 - startY - groundOffset;

		// The time to fall h at acceleration 100 px/s² is sqrt(2h/100) s; scaling by 10⁶ under the
		// root gives it in ms.
		freefallTime = GameEngine.sqrt((long) (2 * h * 1000000 / 100));

		// t2 is 8 frames, which is 800 ms at the default delay.
		t2 = frameDelay * 2 * 4;
		// The top landing speed used to grade damage is sqrt(200·(backgroundHeight - startY -
		// groundOffset)). For tier 0 that is sqrt(78000), about 279. The landing speed divided by
		// 1000 is compared against tenths of this value.
		maxSpeed = GameEngine.sqrt((long) (200 * (backgroundHeight - startY - groundOffset)));

		// Traced for tier 0 (h 390, t2 800): 200·800/1000 = 160, then × 160000 / 1000 gives 25600;
		// x2 = 400 × (-128 - 780) = -363200; sqrt(388800) is about 623, and × 1000 / 200 gives
		// about 3115.
		int x1 = 200 * t2 / 1000 * (200 * t2) / 1000;
		int x2 = 400 * (-200 * t2 / 1000 * t2 / 1000 - 2 * h);
		int x3 = GameEngine.sqrt((long) (x1 - x2)) * 1000 / 200;

		// openingLimit later lets bots open up to (40 - gameLevel)·10 ms earlier than this, so higher
		// levels open later.
		openingLimit = -t2 + x3;

		// Writes the derived timings to the console for debugging.
		logLine(" t2 = " + t2 + "  temp1 = " + x1 + "  temp2 = " + x2
				+ "  temp3 = " + x3 + "  timeOpenMax = " + openingLimit
				+ "  h = " + h + " tFreefall = " + freefallTime + "  vMax = "
				+ maxSpeed);

	}

	/**
	 * Sets each bubble's speed from its phase times rather than by adding up steps. Free fall
	 * gives 100 × ms since the drop; braking subtracts 200 × ms since opening, floored at 0; drift
	 * adds 10 × ms since slowTime. Grounded bubbles get 0.
	 */
	private void updateHeights() {
		for (int i = 0; i < 4; i++) {
			if (sprites[i].onGround) {
				sprites[i].speed = 0;
			} else if (sprites[i].launched) {
				if (sprites[i].state == 0) {
					sprites[i].speed = 100
							* (int) (gameTime - sprites[i].dropTime);
				} else if (sprites[i].state == 1) {
					// Example: opened 1500 ms after the drop and 300 ms ago gives 150000 - 60000 =
					// 90000.
					sprites[i].speed = 100
							* (int) (sprites[i].accelTime - sprites[i].dropTime)
							+ (-200) * (int) (gameTime - sprites[i].accelTime);
					if (sprites[i].speed < 0) {
						sprites[i].speed = 0;
					}
				} else if (sprites[i].state == 2) {

					int credit = (100)
							* (int) (sprites[i].accelTime - sprites[i].dropTime);
					int brake = (-200)
							* (int) (sprites[i].slowTime - sprites[i].accelTime);
					int drift = (10)
							* (int) (gameTime - sprites[i].slowTime);

					// When braking would have gone below 0, only the drift term counts, matching
					// the floor in state 1.
					if (credit + brake < 0) {
						sprites[i].speed = drift;
					} else {
						sprites[i].speed = credit + brake + drift;
					}

				}
			}
		}
	}

	/**
	 * Moves each bubble: first sideways, swaying around its start column, then down by this
	 * frame's fall. Bubbles not yet launched move only with the scroll.
	 */
	private void moveBubbles() {

		for (int i = 0; i < 4; i++) {
			// The sway reverses once the bubble is more than a quarter of its width from dX, e.g.
			// 5 px for a 20 px sprite.
			if (sprites[i].posX < sprites[i].dX - (sprites[i].spriteWidth >> 2)
					|| sprites[i].posX > sprites[i].dX
							+ (sprites[i].spriteWidth >> 2)) {
				sprites[i].swayStep *= -1;
			}

			if (!sprites[i].onGround) {
				// Ground contact is tested in world coordinates (posY - backgroundY), so it is right
				// even while the view has scrolled.
				sprites[i].onGround = (sprites[i].posY - backgroundY) >= (backgroundHeight - groundOffset);
			}

			if (sprites[i].launched) {

				if (!sprites[i].onGround) {

					sprites[i].posX += sprites[i].swayStep;

					// The same distance formula as in updateWind, giving this frame's pixels.
					int d = (int) (sprites[i].speed
							* (gameTime - prevTime) / 1000000L);

					int a = 0;
					if (gameTime < sprites[i].accelTime) {
						a = 100;
					} else if (gameTime >= sprites[i].accelTime
							&& gameTime < sprites[i].slowTime) {
						a = (-200);
					} else if (gameTime >= sprites[i].slowTime
							&& !sprites[i].onGround) {
						a = (10);
					}

					int fallBy = (int) (a * (gameTime - prevTime)
							* (gameTime - prevTime) / 1000000L >> 1);

					// While scrolling, the view's movement is subtracted so the bubble keeps its
					// world height.
					if (scrolling) {
						sprites[i].posY += d - fallBy - scrollDelta;
					} else {

						sprites[i].posY += d - fallBy;

						// Without scrolling, a bubble that overshoots the ground line is snapped
						// back onto it. The player snaps to groundY; bots snap to groundY or to
						// backgroundHeight - groundOffset.
						if ((sprites[i].posY - backgroundY) > (backgroundHeight - groundOffset)) {
							if (i == chosenBubble) {
								sprites[i].posY = groundY;
							} else {
								sprites[i].posY = (sprites[i].posY > (backgroundHeight - groundOffset)) ? backgroundHeight
										- groundOffset
										: groundY;
							}
						}
					}

				} else {
					// A grounded bubble is pinned: at groundY when the view has scrolled and
					// stopped, otherwise at backgroundHeight + backgroundY - startY +
					// groundOffset, which follows the scroll.
					sprites[i].posY = (!scrolling && backgroundY != 0) ? groundY
							: backgroundHeight + backgroundY - startY + groundOffset;
				}
			}

			// Bubbles still on the platform move up with the view.
			if (!sprites[i].launched && scrolling) {
				sprites[i].posY -= scrollDelta;
			}
		}

	}

	/**
	 * Floating damage text: each grounded bubble shows its health loss × 10, rising 2 px per frame
	 * above it until damageRise reaches damageRiseMax, which is 15 frames at max 30. Losing 4
	 * health shows 40.
	 */
	private void drawDamage() {
		// While watching, the player's rise is held at the maximum, so its text is never drawn and
		// allBubblesDone is not held up by it.
		if (spectating) {
			damageRise[chosenBubble] = damageRiseMax;
		}
		for (int i = 0; i < 4; i++) {
			if (sprites[i].onGround) {

				damageRise[i] += 2;
				if (damageRise[i] < damageRiseMax) {
					engine.setColor(255, 0, 0);
					engine.drawString("" + ((lastLife[i] - sprites[i].health) * 10),
							sprites[i].posX, sprites[i].posY
									- sprites[i].spriteHeight - damageRise[i],
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * animTick cycles from 0 to 20, so stepAnim with every = 5 advances on ticks 0, 5, 10, 15 and
	 * 20.
	 */
	private void updtAnim(int n) {

		if (++sprites[n].animTick > 20) {
			sprites[n].animTick = 0;
		}

	}

	/**
	 * Draws the bots first, then the player's parachute, bubble or explosion on top, while
	 * advancing each chute. Reaching frame 4 in the air sets state 2 and slowTime, which starts
	 * the drift phase. On the ground, chute frames run up past 7 and state is reset to 0, folding
	 * the chute.
	 */
	private void drawBubbles() {
		for (int i = 0; i < 4; i++) {

			updtAnim(i);

			if (i == chosenBubble) {
			} else {

				// Three rope lines from the bubble up to its chute are drawn only near the start:
				// before scrolling, with backgroundY above -10 and the bubble in the top quarter
				// of the screen.
				if (!scrolling && sprites[i].launched && backgroundY > -10
						&& sprites[i].posY < engine.centerY / 2) {
					engine.graphics.drawLine(sprites[i].posX
							- (sprites[i].spriteWidth >> 2), sprites[i].posY
							- sprites[i].spriteHeight, sprites[i].posX
							- (sprites[i].spriteWidth >> 2), sprites[i].posY);
					engine.graphics.drawLine(sprites[i].posX, sprites[i].posY
							- sprites[i].spriteHeight
							- (sprites[i].spriteHeight >> 1), sprites[i].posX,
							sprites[i].posY);
					engine.graphics.drawLine(sprites[i].posX
							+ (sprites[i].spriteWidth >> 2), sprites[i].posY
							- sprites[i].spriteHeight, sprites[i].posX
							+ (sprites[i].spriteWidth >> 2), sprites[i].posY);
				}

				if (sprites[i].state > 0) {
					drawClipped(20, sprites[i].chuteFrame,
							sprites[i].chuteWidth, sprites[i].chuteHeight,
							sprites[i].posX - (sprites[i].chuteWidth >> 1),
							sprites[i].posY + (sprites[i].spriteHeight >> 1)
									- sprites[i].chuteHeight);
					if (sprites[i].onGround) {
						sprites[i].chuteFrame = stepAnim(
								sprites[i].chuteFrame, 8, 7,
								sprites[i].animTick, 2);
						// The fold happens after updateBubble has graded this landing, so the
						// state < 1 check there still saw the open chute.
						if (sprites[i].chuteFrame > 7) {
							sprites[i].state = 0;
						}
					} else {
						sprites[i].chuteFrame = stepAnim(
								sprites[i].chuteFrame, 3, 4,
								sprites[i].animTick, 2);
						if (sprites[i].chuteFrame == 4) {
							if (sprites[i].state < 2) {
								sprites[i].state = 2;
								sprites[i].slowTime = gameTime;
							}
						}
					}
				}

				// MAIN SPRITES

				drawClipped(10 + i, sprites[i].animFrame,
						sprites[i].spriteWidth, sprites[i].spriteHeight,
						sprites[i].posX - (sprites[i].spriteHeight >> 1),
						sprites[i].posY - (sprites[i].spriteHeight >> 1));

				sprites[i].animFrame = stepAnim(sprites[i].animFrame,
						sprites[i].animStart, sprites[i].animEnd,
						sprites[i].animTick, 5);
			}
		}

		// While watching, the player's parachute is skipped; the bubble itself is still drawn
		// below.
		if (!spectating) {
			if (sprites[chosenBubble].state > 0) {

				drawClipped(20, sprites[chosenBubble].chuteFrame,
						sprites[chosenBubble].chuteWidth, sprites[chosenBubble].chuteHeight,
						sprites[chosenBubble].posX - (sprites[chosenBubble].chuteWidth >> 1),
						sprites[chosenBubble].posY + (sprites[chosenBubble].spriteHeight >> 1)
								- sprites[chosenBubble].chuteHeight);
				if (sprites[chosenBubble].onGround) {
					sprites[chosenBubble].chuteFrame = stepAnim(
							sprites[chosenBubble].chuteFrame, 8, 7,
							sprites[chosenBubble].animTick, 2);
					if (sprites[chosenBubble].chuteFrame > 7) {
						sprites[chosenBubble].state = 0;
					}
				} else {
					sprites[chosenBubble].chuteFrame = stepAnim(
							sprites[chosenBubble].chuteFrame, 3, 4,
							sprites[chosenBubble].animTick, 2);
					if (sprites[chosenBubble].chuteFrame == 4) {
						if (sprites[chosenBubble].state < 2) {
							sprites[chosenBubble].state = 2;
							sprites[chosenBubble].slowTime = gameTime;
						}
					}
				}
			}
		}

		// A gone player is drawn with the explosion over it. The explosion strip has square frames
		// and plays 0 to 6 once; then stepAnim parks it at 7 and drawing stops.
		if (sprites[chosenBubble].gone) {

			drawClipped(10 + chosenBubble, sprites[chosenBubble].animFrame,
					sprites[chosenBubble].spriteWidth, sprites[chosenBubble].spriteHeight,
					sprites[chosenBubble].posX - (sprites[chosenBubble].spriteHeight >> 1),
					sprites[chosenBubble].posY - (sprites[chosenBubble].spriteHeight >> 1));

			sprites[chosenBubble].animFrame = stepAnim(sprites[chosenBubble].animFrame,
					sprites[chosenBubble].animStart, sprites[chosenBubble].animEnd,
					sprites[chosenBubble].animTick, 5);

			// draw Explosion

			if (explFrame <= 6) {
				drawClipped(60, explFrame, engine.imageHeight(60), engine
						.imageHeight(60), sprites[chosenBubble].posX
						- (engine.imageHeight(60) >> 1), sprites[chosenBubble].posY
						- (engine.imageHeight(60) >> 1));

				explFrame = stepAnim(explFrame, 7, 6,
						sprites[chosenBubble].animTick, 2);
			}

		} else {
			if (!scrolling && sprites[chosenBubble].launched && backgroundY > -10
					&& sprites[chosenBubble].posY < engine.centerY / 2) {
				engine.graphics.drawLine(sprites[chosenBubble].posX
						- (sprites[chosenBubble].spriteWidth >> 2), sprites[chosenBubble].posY
						- sprites[chosenBubble].spriteHeight, sprites[chosenBubble].posX
						- (sprites[chosenBubble].spriteWidth >> 2), sprites[chosenBubble].posY);
				engine.graphics.drawLine(sprites[chosenBubble].posX, sprites[chosenBubble].posY
						- sprites[chosenBubble].spriteHeight
						- (sprites[chosenBubble].spriteHeight >> 1), sprites[chosenBubble].posX,
						sprites[chosenBubble].posY);
				engine.graphics.drawLine(sprites[chosenBubble].posX
						+ (sprites[chosenBubble].spriteWidth >> 2), sprites[chosenBubble].posY
						- sprites[chosenBubble].spriteHeight, sprites[chosenBubble].posX
						+ (sprites[chosenBubble].spriteWidth >> 2), sprites[chosenBubble].posY);
			}

			drawClipped(10 + chosenBubble, sprites[chosenBubble].animFrame,
					sprites[chosenBubble].spriteWidth, sprites[chosenBubble].spriteHeight,
					sprites[chosenBubble].posX - (sprites[chosenBubble].spriteHeight >> 1),
					sprites[chosenBubble].posY - (sprites[chosenBubble].spriteHeight >> 1));

			sprites[chosenBubble].animFrame = stepAnim(sprites[chosenBubble].animFrame,
					sprites[chosenBubble].animStart, sprites[chosenBubble].animEnd,
					sprites[chosenBubble].animTick, 5);
		}

		// While watching, the marker follows the player's bubble and wobbles on the same levels as
		// in drawPlayers.
		if (spectating) {

			int yOffset = sprites[chosenBubble].posY;
			if (sprites[chosenBubble].posY == targetY
					&& (gameLevel % 8 == 1 || gameLevel % 8 == 2)) {
				yOffset = wobbleY(sprites[chosenBubble].posY);
			}

			drawPointer(gameLevel, yOffset);
		}
	}

	/**
	 * Per-game reset. computeTimes must come last because it reads startY, groundOffset and
	 * backgroundHeight.
	 */
	private void initData() {

		System.out.println("...initData");

		// Layout per tier; for example, tier 1 at height 176 gives startY 30, groundY 156 and
		// fallHeight 264.
		if (screenTier == 0 || screenTier == 1) {
			startY = 30;
			groundOffset = 20;
		} else if (screenTier == 2) {
			startY = 40;
			groundOffset = 30;
		} else if (screenTier == 3) {
			startY = 50;
			groundOffset = 40;
		} else if (screenTier == 4) {
			startY = 60;
			groundOffset = 40;
		}

		groundY = engine.height - groundOffset;
		backgroundHeight = 440;

		// fallHeight is the total scroll distance from the top of the 440-px world to the bottom
		// of the screen.
		fallHeight = backgroundHeight - engine.height;
		backgroundY = 0;

		spectating = false;
		scrolling = false;
		freeMusicOn = false;
		startMusicOn = false;
		frameCounter = 0;
		gameLevel = 1;
		landedCount = 0;
		season = 1;
		playerLost = false;
		tries = 0;
		showLevel = true;

		listOrder = new int[4];

		damageRiseMax = 30;

		explFrame = 0;

		// firstJumper -1 means no one has jumped yet, and repeatLevel true forgives the first lost
		// set.
		firstJumper = -1;

		repeatLevel = true;

		shownMeter = 0;

		pausedTime = 0;
		timeNow = 0;
		phaseStart = 0;

		computeTimes();

	}

	private void initBubbles() {

		System.out.println("...initBubbles");

		// Creates the four sprites, sized from images 10 to 13 and 20, with full health 32, then
		// spreads them evenly across the width.
		sprites = new Bubble[4];
		int spriteMarginLeftRight = 0;
		for (int n = 0; n < 4; n++) {
			sprites[n] = new Bubble();
			sprites[n].spriteHeight = engine.imageHeight(10 + n);
			sprites[n].spriteWidth = sprites[n].spriteHeight;
			spriteMarginLeftRight += sprites[n].spriteWidth;
			sprites[n].swayStep = engine.random(3) - 1;
			sprites[n].speed = 0;
			sprites[n].state = 0;
			sprites[n].chuteFrame = 0;
			sprites[n].chuteWidth = 24;
			sprites[n].chuteHeight = engine.imageHeight(20);
			sprites[n].animTick = 0;

			sprites[n].health = 32;
			sprites[n].gone = false;
			sprites[n].updated = false;
			sprites[n].launched = false;
			sprites[n].slowTime = 0;
			sprites[n].accelTime = 0;
			sprites[n].dropTime = 0;

		}

		// Five equal gaps around the four sprites; for example, width 176 with 20 px sprites gives
		// margin 19 and centres 29, 68, 107 and 146.
		int spriteMargin = (engine.width - spriteMarginLeftRight) / 5;
		for (int n = 0; n < 4; n++) {
			sprites[n].posX = n == 0 ? spriteMargin
					+ (sprites[n].spriteWidth >> 1) : sprites[n - 1].posX
					+ spriteMargin + sprites[n].spriteWidth;
			sprites[n].dX = sprites[n].posX;

			sprites[n].posY = startY;
		}
	}

	/**
	 * Per-try reset of positions and flight state. Health, score and meter carry over between
	 * rounds.
	 */
	private void resetBubbles() {

		System.out.println("...resetBubbles");

		int spriteMarginLeftRight = 0;
		for (int n = 0; n < 4; n++) {
			spriteMarginLeftRight += sprites[n].spriteWidth;
		}
		int spriteMargin = (engine.width - spriteMarginLeftRight) / 5;

		for (int n = 0; n < 4; n++) {
			sprites[n].swayStep = engine.random(3) - 1;
			sprites[n].speed = 0;

			sprites[n].posX = n == 0 ? spriteMargin
					+ (sprites[n].spriteWidth >> 1) : sprites[n - 1].posX
					+ spriteMargin + sprites[n].spriteWidth;
			sprites[n].dX = sprites[n].posX;
			sprites[n].posY = startY;
		}

		for (int n = 0; n < 4; n++) {
			sprites[n].onGround = false;
			sprites[n].state = 0;
			sprites[n].chuteFrame = 0;
			sprites[n].launched = false;
			sprites[n].updated = false;
			sprites[n].slowTime = 0;
			sprites[n].accelTime = 0;
			sprites[n].dropTime = 0;
			sprites[n].animTick = 0;
		}
	}

	private void resetData() {

		System.out.println("...resetData");

		backgroundY = 0;

		spectating = false;
		scrolling = false;
		freeMusicOn = false;
		startMusicOn = false;
		frameCounter = 0;
		landedCount = 0;
		explFrame = 0;
		firstJumper = -1;

		pausedTime = 0;
		timeNow = 0;
		for (int l = 0; l < 4; l++) {
			damageRise[l] = 0;
		}
	}

	/**
	 * Seasons follow gameLevel % 8 in pairs: 1-2 spring, 3-4 summer, 5-6 autumn, 7 and 0 winter.
	 */
	private void chooseSeason() {
		int m = gameLevel % 8;
		if (m > 0 && m <= 2) {
			season = 1;
		} else if (m > 2 && m <= 4) {
			season = 2;
		} else if (m > 4 && m <= 6) {
			season = 3;
		} else if (m > 6 || m == 0) {
			season = 4;
		}
	}

	/**
	 * Clears scores for a new level and heals only the bots; the player keeps its damage.
	 */
	private void resetLife() {
		System.out.println("...resetLife");
		for (int i = 0; i < 4; i++) {
			sprites[i].score = 0;
			if (i != chosenBubble) {
				sprites[i].health = 32;
			}
		}
	}

	/**
	 * Loads at most one image per call and returns, so the loading bar redraws between loads.
	 * loadingDone is set only after every image for the stage is present.
	 */
	private void loadImages(int n) {
		// loads one image per frame so the progress bar can advance
		if (n == 0) {
			// Bubble images go into slots 10 to 13 in the shuffled bubbleImages order, one image
			// per call.
			for (int num = 0; num < 4; num++) {

				if (engine.images[10 + num] == null) {
					engine.loadImage(10 + num, "/bubble" + bubbleImages[num] + ".png", 0);
					drawLoading(6 + num * 3);
					return;
				}
			}
			if (engine.images[20] == null) {
				engine.loadImage(20, "/parachute1.png", 0);
				drawLoading(32);
				return;
			}

		} else if (n == 1) {

			// Stage 1 loads only season 1 art, which matches the season set by chooseSeason at
			// level 1; loadSeasonImages swaps it out for later levels.
			if (engine.images[30] == null
					&& season == 1) {
				engine.loadImage(30, "/spring_b.png",
						0);
				drawLoading(12);
				return;
			}
			// Loads that are not followed by a return happen in the same frame as the next image.
			if (engine.images[5] == null) {
				engine.loadImage(5, "/go.png", 0);
			}

			if (engine.images[6] == null
					&& season == 1) {
				engine.loadImage(6, "/web.png", 0);
			}

			if (engine.images[60] == null) {
				engine.loadImage(60, "/explosion.png", 0);
				drawLoading(24);
				return;
			}
			if (engine.images[14] == null) {
				engine.loadImage(14, "/heart.png", 0);
			}

			if (engine.images[15] == null) {
				engine.loadImage(15, "/coin.png", 0);
				drawLoading(32);
				return;
			}

		}

		loadingDone = true;

	}

	/**
	 * Frees every gameplay image slot, including any season background, then runs System.gc.
	 */
	private void unloadImages() {
		for (int s = 0; s < 4; s++) {
			engine.images[10 + s] = null;
		}

		engine.images[20] = null;
		engine.images[5] = null;
		engine.images[6] = null;

		engine.images[60] = null;
		engine.images[14] = null;
		engine.images[15] = null;

		if (engine.images[30] != null) {
			engine.images[30] = null;
		}
		if (engine.images[32] != null) {
			engine.images[32] = null;
		}
		if (engine.images[34] != null) {
			engine.images[34] = null;
		}
		if (engine.images[36] != null) {
			engine.images[36] = null;
		}

		System.gc();
	}

	/**
	 * Swaps the season art: first it drops the backgrounds and markers of other seasons, then it
	 * loads the current season's background (30, 32, 34 or 36) and marker (6 to 9), so only one
	 * season's pair stays cached.
	 */
	private void loadSeasonImages() {

		if (engine.images[30] != null
				&& season != 1) {
			engine.images[30] = null;
		}
		if (engine.images[32] != null
				&& season != 2) {
			engine.images[32] = null;
		}
		if (engine.images[34] != null
				&& season != 3) {
			engine.images[34] = null;
		}
		if (engine.images[36] != null
				&& season != 4) {
			engine.images[36] = null;
		}

		if (engine.images[6] != null
				&& season != 1) {
			engine.images[6] = null;
		}
		if (engine.images[7] != null
				&& season != 2) {
			engine.images[7] = null;
		}
		if (engine.images[8] != null
				&& season != 3) {
			engine.images[8] = null;
		}
		if (engine.images[9] != null
				&& season != 4) {
			engine.images[9] = null;
		}

		if (engine.images[30] == null
				&& season == 1) {
			engine.loadImage(30, "/spring_b.png",
					0);
		}
		if (engine.images[32] == null
				&& season == 2) {
			engine.loadImage(32, "/summer_b.png",
					0);
		}
		if (engine.images[34] == null
				&& season == 3) {
			engine.loadImage(34, "/autumn_b.png",
					0);
		}
		if (engine.images[36] == null
				&& season == 4) {
			engine.loadImage(36, "/winter_b.png",
					0);
		}

		if (engine.images[6] == null
				&& season == 1) {
			engine.loadImage(6, "/web.png", 0);
		}
		if (engine.images[7] == null
				&& season == 2) {
			engine.loadImage(7, "/glass.png", 0);
		}
		if (engine.images[8] == null
				&& season == 3) {
			engine.loadImage(8, "/jail.png", 0);
		}
		if (engine.images[9] == null
				&& season == 4) {
			engine.loadImage(9, "/ice.png", 0);
		}

	}

	/**
	 * Draws the loading screen: a progress bar of value i, 20 px in from each side, with
	 * labels[12] above it. s and h go to drawBar: 4 and 2 on tiers 0 to 2, otherwise 8 and 3.
	 */
	private void drawLoading(int i) {
		engine.clear();
		int indent = 20;
		int barWidth = engine.width - (indent << 1);
		int x = engine.width - barWidth >> 1;
		int y = engine.centerY;

		int s;
		int h;

		if (screenTier <= 2) {
			s = 4;
			h = 2;
		} else {
			s = 8;
			h = 3;
		}

		drawBackground();

		engine.drawBar(3, x, y, barWidth, i, s, h);

		engine.setFont(cursorIndex);
		engine.graphics.setColor(0xbe, 0x1e, 0x1e);
		engine.drawString(labels[12], engine.centerX, y - (s << 1) - 4,
				Graphics.BASELINE | Graphics.HCENTER);

	}

	/**
	 * Between levels the player can spend 50 coins for +5 health. Fire continues; the right soft
	 * key buys.
	 */
	public final void runMedikit() {

		if (engine.state.isNew) {
			engine.state.isNew = false;

			if (engine.images[16] == null) {
				engine.loadImage(16, "/medikit.png", 0);
			}
		}

		engine.graphics.setClip(0, 0, engine.width, engine.height);
		drawSky();
		drawHud();

		engine.drawImage(16, engine.centerX,
				engine.centerY + 8, Graphics.HCENTER | Graphics.VCENTER);

		engine.setColor(0xbe, 0x1e, 0x1e);
		engine.drawString(labels[25], engine.centerX,
				engine.centerY >> 1, Graphics.HCENTER | Graphics.VCENTER);

		// Price of one medikit, in coins.
		int extra = 50;
		engine.drawString(labels[26]
				+ " " + extra + " " + labels[27], engine.centerX,
				(engine.centerY >> 1) + engine.fontHeight + 2,
				Graphics.HCENTER | Graphics.VCENTER);

		// Key -6 continues: it resets the scores and bot health, swaps in the season art for the
		// new level and starts screen 10 as a new screen.
		if (input.isKeyDown(-6)) {

			input.setKey(-6, false);
			resetLife();
			engine.images[16] = null;
			chooseSeason();
			loadSeasonImages();
			setScreen(10, true);

		} else if ((input.isKeyDown(-7))) {

			input.setKey(-7, false);
			// Buying needs at least 50 coins; health rises by 5, capped at 32.
			if (sprites[chosenBubble].meter >= extra) {
				sprites[chosenBubble].health += 5;
				if (sprites[chosenBubble].health > 32) {
					sprites[chosenBubble].health = 32;
				}

				sprites[chosenBubble].meter -= extra;
			}
		}

		drawFooter(labels[11], labels[24]);

		engine.delay(frameDelay);
	}

	/**
	 * Win screen: white sky with labels[28]. Fire frees the game images and returns to the title
	 * page.
	 */
	public final void runWin() {

		if (engine.state.isNew) {
			engine.state.isNew = false;
			// Season 0 makes drawSky paint plain white, which needs no season image.
			season = 0;
			engine.clear();
			engine.beginFrame();
		}

		drawSky();
		drawReady();
		drawFooter(labels[6], "");

		if ((input.isKeyDown(-6))
				|| input.isAction(5, true)) {
			input.setKey(-6, false);

			unloadImages();

			if (isDemoOver()) {
				setScreen(15, true);
			} else {
				setScreen(6, true);
				page = 0;
			}
		}

		engine.delay(frameDelay);
	}

	/**
	 * Game-over screen, with the same flow as runWin but showing labels[29] and labels[30].
	 */
	public final void runLose() {

		if (engine.state.isNew) {
			engine.state.isNew = false;
			season = 0;
			engine.clear();
			engine.beginFrame();
		}

		drawSky();
		drawGameOver();
		drawFooter(labels[6], "");

		if ((input.isKeyDown(-6))
				|| input.isAction(5, true)) {
			input.setKey(-6, false);

			unloadImages();

			if (isDemoOver()) {
				setScreen(15, true);
			} else {
				setScreen(6, true);
				page = 0;
			}
		}

		engine.delay(frameDelay);
	}

	/**
	 * Generic pause: stops tune 0 on entry. On action 5 it returns to the previous screen without
	 * a reset and restarts tune 0 in mode 0.
	 */
	public final void runPause() {

		if (engine.state.isNew) {
			engine.state.isNew = false;

			sound.stop(0);
		}

		drawBackground();
		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		// Falls back to fixed strings when labels[32] was not loaded.
		if (labels[32] != null) {
			engine.drawString(labels[32], engine.centerX, engine.centerY - 15,
					Graphics.HCENTER | Graphics.VCENTER);
			engine.drawString(labels[33], engine.centerX, engine.centerY + 15,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			engine.drawString("Game paused", engine.centerX,
					engine.centerY - 15, Graphics.HCENTER | Graphics.VCENTER);
			engine.drawString("Press 5 to continue", engine.centerX, engine.centerY + 15,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		if (input.isAction(5, true)) {

			setScreen(engine.state.previous, false);

			if (sound.soundOn && !sound.isPlaying(0)
					&& musicMode == 0) {

				sound.play(0, 100);
			}

			// Only for screen 10 is the pause added to pausedTime and gameTime refreshed, so the
			// next frame's interval leaves out the pause.
			if (engine.state.previous == 10) {
				pausedTime += System.currentTimeMillis() - pauseStart;

				gameTime = System.currentTimeMillis() - pausedTime;
			}

		}

		engine.delay(frameDelay);

	}

	/**
	 * Reads the help or credits text wrapped to width - 15. For credits, version is appended to
	 * line 2. visibleRows has at least 3, so very small screens still scroll.
	 */
	private void initTextLines() {

		textLines = new String[150];

		engine.setFont(backIndex);
		engine.readText(helpFile, -1, -1, textLines, 0, engine.width - 15);

		if (isCredits) {

			StringBuffer sb = new StringBuffer();
			textLines[2] = sb.append(textLines[2]).append(" ").append(
					version).toString();
		}

		// Starting at -5 leaves five empty rows at the top, so the text scrolls in from below.
		scrollIndex = -5;
		scrollY = 0;

		menuDone = false;
		engine.graphics.setColor(255,
				255, 255);

		lineHeight = engine.fontHeight;

		// For example, height 160 and font height 15 give 10 rows; runCredits draws visibleRows -
		// 1 of them.
		visibleRows = (engine.height - 10)
				/ lineHeight;

		if (visibleRows < 3) {
			visibleRows = 3;
		}

		input.reset();
		engine.clear();
		engine.beginFrame();
	}

	/**
	 * Scrolling help or credits text, rising 1 px per frame: action 3 scrolls back and action 4
	 * speeds it up. It ends after the last line, or on key -7 or fire, and returns to screen 6
	 * without a reset.
	 */
	public final void runCredits() {

		if (engine.state.isNew) {
			initTextLines();
			engine.state.isNew = false;
		}

		engine.setFont(backIndex);
		drawBackground();
		engine.setColor(0xbe, 0x1e, 0x1e);

		engine.beginTextArea();

		int displayIndex = 0;
		// Clips to the area between the 10 px top margin and one line above the bottom, which
		// keeps the footer line clear.
		engine.graphics.setClip(0, 10, engine.width, engine.height - 10 - lineHeight);
		for (int idx = scrollIndex; idx < scrollIndex + visibleRows - 1; idx++) {
			displayIndex++;
			if (idx >= 0 & idx < engine.lineCount) {
				engine.drawString(
						textLines[idx],
						8,
						10 + displayIndex * engine.fontHeight
								- scrollY, Graphics.LEFT
								| Graphics.BASELINE);
			}
		}

		engine.endTextArea();

		drawFooter("", labels[8]);

		scrollY++;

		// scrollY stays within about two line heights either way. Each line height crossed moves
		// scrollIndex one row; at lineHeight 15, scrollY 30 becomes 15 with the next row on top.
		if (scrollY >= 2 * lineHeight) {
			scrollY -= lineHeight;
			scrollIndex++;
			if (scrollIndex > engine.lineCount + 2) {
				menuDone = true;
			}
		} else if (scrollY <= -2 * lineHeight) {
			scrollY += lineHeight;
			scrollIndex--;
		}

		// Against the automatic +1 above, action 3 nets -2 px per frame and action 4 nets +3.
		if (input.isAction(3,
				false)) {
			scrollY -= 3;
		} else if (input.isAction(4,
				false)) {
			scrollY += 2;
		} else if (input.isKeyDown(-7)
				|| input.isAction(5, true)) {
			menuDone = true;
		}

		// Drops the text array and restores the menu font before leaving.
		if (menuDone) {
			input.reset();
			textLines = null;

			isCredits = false;

			engine.setFont(cursorIndex);

			setScreen(6, false);
		}

		engine.delay(frameDelay);

	}

	private static void logLine(String string) {
		System.out.println("here " + string);
	}

	private static void logMemory(String text) {
		System.out.println("Memory " + text + "  total = "
				+ Runtime.getRuntime().totalMemory() + "  free = "
				+ Runtime.getRuntime().freeMemory() + "  used = "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()));
	}

	/**
	 * Fills the sky with the season colour and draws the season background with its bottom at
	 * backgroundHeight + backgroundY. That is 440, below the screen, in a fresh view, and the
	 * screen bottom once fully scrolled.
	 */
	private void drawSky() {// DRAW SKY

		if (season == 0) {

			engine.graphics.setColor(0xFFFFFF);
			engine.graphics.setClip(0, 0, engine.width, engine.height);
			engine.graphics.fillRect(0, 0, engine.width, engine.height);

		} else {
			if (season == 1) {
				engine.graphics.setColor(0x1ba7ff);
				engine.graphics.fillRect(0, 0, engine.width, engine.height);

				engine.drawImage(30, 0, backgroundHeight + backgroundY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (season == 2) {
				engine.graphics.setColor(0xffc307);
				engine.graphics.fillRect(0, 0, engine.width, engine.height);

				engine.drawImage(32, 0, backgroundHeight + backgroundY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			if (season == 3) {
				engine.graphics.setColor(0x3883ec);
				engine.graphics.fillRect(0, 0, engine.width, engine.height);

				engine.drawImage(34, 0, backgroundHeight + backgroundY,
						Graphics.BOTTOM | Graphics.LEFT);

			}
			if (season == 4) {
				engine.graphics.setColor(0x86b8e9);
				engine.graphics.fillRect(0, 0, engine.width, engine.height);

				engine.drawImage(36, 0, backgroundHeight + backgroundY,
						Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private void drawChoices(int menu) {

		// Rows start at y 40 on page 3 and at 56 otherwise, one font height plus 2 apart. Strings
		// are anchored at the bottom, so the arrows sit 6 px above each row's y.
		int y_ = (menu == 3) ? 40 : 56;
		int arrow_ = y_ - 6;
		engine.setFont(cursorIndex);
		engine.setColor(0xbe, 0x1e, 0x1e);

		for (int i = 0; i < rows[menu]; i++) {
			int y = y_ + i * (engine.fontHeight + 2);
			engine.drawString(labels[choices[menu][i]], engine.centerX, y,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		int wid = engine.stringWidth(labels[choices[menu][row]]);
		drawArrows(wid, arrow_ + row * (engine.fontHeight + 2), true, true);

	}

	/**
	 * Tier 0 uses a flat colour fill; the other tiers draw image 3 centred.
	 */
	private void drawBackground() {
		if (screenTier == 0) {

			engine.graphics.setColor(100, 190, 230);
			engine.graphics.fillRect(0, 0,
					engine.width, engine.height);
		} else {
			engine.drawImage(3, engine.centerX, engine.centerY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawTitleLogo() {
		if (page == 0) {
			// title image
			engine.drawImage(2, engine.centerX, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Returns level plus an offset of (20 × engine.sin(angle)) >> 9, with the angle stepping 10
	 * degrees per call from 0 to 180. It also advances the shared frameCounter.
	 */
	private int wobbleY(int level) {

		frameCounter++;
		if (frameCounter > 18) {
			frameCounter = 0;
		}

		return level + (20 * engine.sin(frameCounter * 10) >> 9);
	}

	/**
	 * Marker image 6 to 9 follows the same season pairs as chooseSeason. For example, level 3 gives
	 * 6 + 2/2 = 7.
	 */
	private void drawPointer(int gameLevel, int yOffset) {

		// season marker image for this level
		int f = 6 + ((gameLevel - 1) % 8) / 2;

		// Marker offset by season: 4 px below on winter levels, level with the bubble on autumn
		// levels, 7 px above otherwise.
		int letY;
		if (gameLevel % 8 == 0 || gameLevel % 8 == 7) {
			letY = yOffset + 4;
		} else if (gameLevel % 8 == 5 || gameLevel % 8 == 6) {
			letY = yOffset;
		} else {
			letY = yOffset - 7;
		}

		// Until the countdown ends, the marker is placed in world coordinates by adding
		// backgroundY; afterwards yOffset is used directly as a screen position.
		if (countdownOver) {
			engine.drawImage(f, sprites[chosenBubble].posX, letY,
					Graphics.HCENTER | Graphics.VCENTER);
		} else {
			engine.drawImage(f, sprites[chosenBubble].posX,
					backgroundY + letY, Graphics.HCENTER
							| Graphics.VCENTER);
		}
	}

	/**
	 * Draws image 4 on either side of centerX, half of w plus 10 px out, bobbing by (10 ×
	 * engine.sin(angle)) >> 8 as the angle steps 40 degrees per frame. Like wobbleY, it advances
	 * and wraps the shared frameCounter.
	 */
	private void drawArrows(int w, int y, boolean left, boolean right) {

		int offset = (w >> 1) + 10;

		frameCounter++;
		if (frameCounter > 18) {
			frameCounter = 0;
		}

		int arrow_y = y + (10 * engine.sin(frameCounter * 40) >> 8);

		if (left) {
			engine.drawImage(4, engine.centerX - offset,
					arrow_y, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (right) {
			engine.drawImage(4, engine.centerX + offset,
					arrow_y, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	/**
	 * Record layout: three little-endian ints (musicMode, sound flag, volume) at byte offsets 0, 4
	 * and 8 of a recordSize-byte record. The first save adds it; later saves overwrite the one
	 * loadRecord read.
	 */
	private void saveRecord() {
		RecordStore rs = null;
		byte[] data = new byte[recordSize];
		try {
			// The store is created when it does not exist, so the first save can work.
			rs = RecordStore.openRecordStore(recordName, true);
		} catch (Exception e) {
		}

		int pointer;

		pointer = writeInt(musicMode, data, 0);
		pointer = writeInt((sound.soundOn) ? 1 : 0,
				data, pointer);
		writeInt(sound.volume,
				data, pointer);

		try {
			// On an empty store the record is added, then also written again by setRecord under
			// the returned ID.
			if (rs.getNumRecords() == 0) {
				currentRMS = rs.addRecord(data, 0, recordSize);
			}
			// Exceptions from opening, writing and closing are each caught and ignored, so the
			// caller gets no result either way.
			rs.setRecord(currentRMS, data, 0, recordSize);
		} catch (Exception e) {
		}

		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads the settings in the order saveRecord wrote them: musicMode, the sound flag (1 means
	 * on) and the volume.
	 */
	private void loadRecord() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordName, false);
		} catch (Exception e) {
		}
		try {
			// Takes the record ID just below getNextRecordID. If the store cannot be opened, rs
			// stays null, this call throws, and the catch keeps the current settings.
			currentRMS = rs.getNextRecordID() - 1;
			byte data[] = rs.getRecord(currentRMS);
			rmsPointer = 0;

			musicMode = readInt(data);

			sound.soundOn = readInt(data) == 1;
			sound.volume = readInt(data);

		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds a little-endian int from four bytes at rmsPointer, adding 256 to negative bytes to
	 * get 0 to 255; bytes 1, 1, 0, 0 give 257. It then advances rmsPointer by 4.
	 */
	private int readInt(byte[] data) {

		int value = (data[rmsPointer + 3] < 0) ? 256 + data[rmsPointer + 3]
				: data[rmsPointer + 3];
		value <<= 8;
		value += (data[rmsPointer + 2] < 0) ? 256 + data[rmsPointer + 2]
				: data[rmsPointer + 2];
		value <<= 8;
		value += (data[rmsPointer + 1] < 0) ? 256 + data[rmsPointer + 1]
				: data[rmsPointer + 1];
		value <<= 8;
		value += (data[rmsPointer] < 0) ? 256 + data[rmsPointer] : data[rmsPointer];
		rmsPointer += 4;
		return value;
	}

	/**
	 * Stores value low byte first at dataIndex and returns the next free offset, so calls can
	 * chain; 257 is written as 1, 1, 0, 0.
	 */
	private static int writeInt(int value, byte[] data, int dataIndex) {

		data[dataIndex] = (byte) value;
		data[dataIndex + 1] = (byte) (value >> 8);
		data[dataIndex + 2] = (byte) (value >> 16);
		data[dataIndex + 3] = (byte) (value >> 24);
		return dataIndex + 4;
	}

	/**
	 * Draws captions at the two bottom corners in the small font, skipping an empty caption, then
	 * restores the menu font.
	 */
	private void drawFooter(String left, String right) {
		engine.setFont(backIndex);

		engine.setColor(0xbe, 0x1e, 0x1e);
		if (!left.equals("")) {

			engine.drawString(left, 2,
					engine.height - 2, Graphics.LEFT | Graphics.BOTTOM);

		}
		if (!right.equals("")) {

			engine.drawString(right, engine.width - 2,
					engine.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
		}

		engine.setFont(cursorIndex);
	}

	/**
	 * Registers six system fonts: 1 to 3 are plain medium, large and small, and 4 to 6 the bold
	 * versions. backIndex 3 (small plain) serves footers and text; cursorIndex 6 (small bold)
	 * serves menus.
	 */
	private void setupFonts() {
		engine.createFont(1, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		engine.createFont(2, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		engine.createFont(3, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		engine.createFont(4, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		engine.createFont(5, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		engine.createFont(6, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		backIndex = 3;

		cursorIndex = 6;
		engine.defaultFont = cursorIndex;
	}

	/**
	 * Tier by height first, then by width. For example, 176×208 is at least 180 high and under 240
	 * wide, so it is tier 2.
	 */
	private void pickScreenTier() {
		if (engine.height < 160)
			screenTier = 0;
		else if (engine.height < 180)
			screenTier = 1;
		else if (engine.width < 240)
			screenTier = 2;
		else if (engine.width < 352)
			screenTier = 3;
		else
			screenTier = 4;

	}

	/**
	 * Stores the next screen. clearImages becomes isNew: true runs that screen's first-frame
	 * setup, false resumes it.
	 */
	private void setScreen(int screen, boolean clearImages) {
		engine.state.screen = screen;
		engine.state.isNew = clearImages;
	}

	/**
	 * Fills bubbleImages with a random order of 1 to 4 by redrawing any number already used;
	 * parachuteImages is filled the same way below.
	 */
	private void shuffleBubbleImages() {
		for (int i = 0; i < 4; i++) {
			while (true) {
				boolean rep = false;
				int n = engine.random(4) + 1;
				for (int j = 0; j < i; j++) {
					if (bubbleImages[j] == n) {
						rep = true;
						break;
					}
				}
				if (!rep) {
					bubbleImages[i] = n;
				}
				if (!rep) {
					break;
				}
			}
		}
	}

	private void shuffleParachuteImages() {
		for (int i = 0; i < 4; i++) {
			while (true) {
				boolean rep = false;
				int n = engine.random(4) + 1;
				for (int j = 0; j < i; j++) {
					if (parachuteImages[j] == n) {
						rep = true;
						break;
					}
				}
				if (!rep) {
					parachuteImages[i] = n;
				}

				if (!rep) {
					break;
				}
			}
		}
	}

	/**
	 * Draws one frame of a horizontal strip: the clip is set to that frame's box and the image is
	 * shifted left by frameIndex × dstWidth, so frame 3 at width 20 is drawn at x - 60. A missing
	 * image draws nothing, and the clip is restored to full screen afterwards.
	 */
	private void drawClipped(int imageIndex, int frameIndex, int dstWidth,
			int dstHeight, int x, int y) {
		if (engine.images[imageIndex] == null) {
			return;
		}
		int frameStartX = frameIndex * dstWidth;

		engine.graphics.setClip(x, y, dstWidth,
				dstHeight);
		engine.drawImage(imageIndex, x - frameStartX, y, Graphics.TOP | Graphics.LEFT);
		engine.graphics.setClip(0, 0, engine.width, engine.height);

	}

	/**
	 * Advances frame when tick is a multiple of every and wraps to start after end; start 3, end 4
	 * from 0 gives 1, 2, 3, 4, 3, 4. With start above end, as in (8, 7), a frame past the end
	 * parks at start, which callers treat as finished.
	 */
	private static int stepAnim(int frame, int start, int end, int tick, int every) {
		if (every == 1 || tick % every == 0) {
			frame++;
		}
		if (frame > end) {
			frame = start;
		}
		return frame;
	}

	/**
	 * Copies the output of setParams to bubble n.
	 */
	private void setBubble(int n, int currentFrame, int startFrame, int endFrame) {
		sprites[n].animFrame = currentFrame;
		sprites[n].animStart = startFrame;
		sprites[n].animEnd = endFrame;

	}

	/**
	 * Gives each bubble the animation for its place in listOrder, with places numbered from 1.
	 */
	private void restoreOrder() {
		for (int n = 0; n < 4; n++) {
			applyVariant(listOrder[n], n + 1);
		}
	}

	/**
	 * Place 1 gets range 1, place 2 a random range, place 3 range 0 or 2, and place 4 range 2; any
	 * other value keeps the last output of setParams.
	 */
	private void applyVariant(int n, int skip) {

		switch (skip) {
		case 1:
			setParams(1);
			break;

		case 2:
			pick = engine.random(ranges.length);
			setParams(pick);
			break;

		case 3:
			pick = pickOneOf(0, 2);
			setParams(pick);
			break;

		case 4:
			setParams(2);
			break;

		default:
			break;
		}

		setBubble(n, currentFrame, startFrame, endFrame);
	}

	/**
	 * currentFrame and startFrame are both the range start, so the frame restarts at the beginning
	 * of the range.
	 */
	private void setParams(int pick) {

		currentFrame = ranges[pick][0];
		startFrame = ranges[pick][0];
		endFrame = ranges[pick][1];
	}

	// draws random range indices until one of the given ones comes up
	private int pickOneOf(int a, int b) {
		int pick;
		// Draws again until the result is a or b, so it ends only if engine.random(ranges.length)
		// can return one of them.
		while ((pick = engine.random(ranges.length)) != a && pick != b) {
		}
		return pick;
	}

	/**
	 * Same loop, but accepting any of three indices.
	 */
	private int pickOneOf(int a, int b, int c) {
		int pick;
		while ((pick = engine.random(ranges.length)) != a && pick != b && pick != c) {
		}
		return pick;
	}
}
