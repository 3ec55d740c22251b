/*
 * Runs a parachute-drop arcade game as a set of screen states, one frame per call. Each public run
 * method draws one frame of one screen, reads KeyInput, and moves to another screen by writing a
 * state number and an init flag through setState. On its first call after a switch, each screen
 * does its setup once, guarded by game.game.initPending. During a round, updateLevel calls a fixed
 * sequence of steps each frame: launch, camera, parachutes, movement, landing and scoring, speed
 * update, then drawing. These steps share the clock fields (elapsedTime, prevTime, timeOffset) and
 * the scroll fields (cameraY, scrollDelta). Four Bubble objects use indexes 0 to 3, with
 * playerIndex marking the player's bubble, and image slots 10+k and 20+k hold that bubble's sprite
 * strip and parachute strip.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class BubbleGame
{
	/**
	 * Holds the screen size, the canvas, the image slots and the image loaders; game.game stores
	 * the current state number and the init flag that setState writes.
	 */
	public DeviceConfig game;
	public SoundManager sound;
	private KeyInput input;
	/**
	 * Frame counter shared by many screens: the drop timeout, splash length, blink cycles, and the
	 * bobbing in wobbleY and drawArrows all read and reset it.
	 */
	private int frameCount = 0;
	/**
	 * Strings from the chosen language file; each screen picks its lines by fixed index, for
	 * example 2 for a prompt and 5 to 11 for soft key labels.
	 */
	private String[] texts;
	/**
	 * Resource path of the help or credits text, built from game.language before switching to the
	 * scrolling screen.
	 */
	private String textFile;
	/**
	 * Passed to endFrame on every screen; computeTimings and the player's parachute-open timestamp
	 * also use it.
	 */
	private int frameDelay = 100;
	// animation frame ranges: {first, last}
	private int[][] slotRanges = {{0, 9}, {10, 19}, {20, 23}, {24, 33}, {34, 43}, {44, 53}, {54, 63}, {64, 69}, {70, 81}};
	/**
	 * Screen size bucket from 0 to 4, set once by chooseSizeClass; layout code branches on it for
	 * margins, row heights and ring radius.
	 */
	private short sizeClass;
	private Bubble[] bubbles;
	private int startY;
	private int floorY;
	private int floorMargin;
	/**
	 * Index into bubbles of the player's bubble; copied from selectedBubble when the choice is
	 * confirmed.
	 */
	private short playerIndex = 1;
	private int chuteGap;
	/**
	 * Current level, starting at 1; runPausedState raises or lowers it after every third round,
	 * and a value above 40 ends the game.
	 */
	private int level;
	/**
	 * Number of bubbles landed this round, so 0 to 4; it gives each landing its order for points,
	 * the rank bonus and the animation.
	 */
	private int landedCount;
	private boolean playerLost;
	private boolean levelIntro;
	/**
	 * Rounds played at the current level, 0 to 2; the third confirm on the results screen resets
	 * it and settles the level change.
	 */
	private int tries;
	/**
	 * Bubble indexes sorted by points, highest first, filled by sortByPoints for the results
	 * screen and the level decision.
	 */
	private int[] order;
	private int season = 0;
	private int selectedBubble = 0;
	/**
	 * Per-bubble counters that lift the damage text 2 px per frame after landing; reaching
	 * hitTimerLimit hides the text and lets allBubblesDone finish.
	 */
	private int[] hitTimers = new int[4];
	/**
	 * Life each bubble had before its landing, so drawHitScores can show the damage taken.
	 */
	private int[] previousLife = new int[4];
	private int hitTimerLimit;
	private int explosionFrame = 0;
	private int mainFont;
	private int smallFont;
	/**
	 * startTime and elapsedTime are level-clock values, wall clock minus timeOffset; prevTime
	 * holds the previous frame's elapsedTime so movement can use the frame's time step.
	 */
	private long startTime;
	private long prevTime;
	private long elapsedTime;
	/**
	 * Countdown phase ends in ms after startTime; runLevelState sets them, with random spread in
	 * the last two.
	 */
	private int phase1End;
	private int phase2End;
	private int phase3End;
	private int phase4End;
	private int showDuration;
	/**
	 * Y the trapped player slides to after a false start, set to four times its bubble height.
	 */
	private int targetY;
	/**
	 * First bubble to drop this round, or -1 before any drop; the others' cascade delay is
	 * measured from its dropTime.
	 */
	private int leaderIndex;
	private int displayedScore;
	/**
	 * Set by pressing fire during the countdown; for the rest of the round the player cannot drop
	 * and is drawn inside the season hazard.
	 */
	private boolean falseStart;
	/**
	 * pauseStart is stamped when play is paused, and the length of the pause is later added to
	 * timeOffset, so the level clock skips paused time.
	 */
	public long pauseStart;
	public long timeOffset;
	private int[] cloudX = new int[4];
	private int[] cloudY = new int[4];
	/**
	 * 0 plays sound slot 0 with count 100; 1 plays slot 1 and enables the in-game sounds 2 to 5.
	 * saveRecord keeps this value.
	 */
	private int musicChoice;
	/**
	 * Both arrays are filled from index 1 upward, one entry per language file found by
	 * loadMenuFiles.
	 */
	private int[] menuValues = new int[10];
	private String[] menuTexts = new String[10];
	/**
	 * Logo drop animation state: dropY is the logo's y, and bobOffset swings left and right by
	 * bobDirection each frame.
	 */
	public int dropY = 0;
	public int bobOffset = 0;
	public int bobDirection = 1;
	/**
	 * Random image numbers 1 to 7 for the intro sprite and parachute strips.
	 */
	public int bubbleImageIndex;
	public int parachuteImageIndex;
	private Bubble introBubble;
	/**
	 * expression is a row index into slotRanges; setExpressionRange copies that row into
	 * animStart, animFrom and animTo, and setAnim reads them.
	 */
	private int expression;
	private int animStart;
	private int animFrom;
	private int animTo;
	/**
	 * Language ring state: number of buttons, degrees per spin step, degrees between buttons, and
	 * each button's screen position.
	 */
	private int menuCount;
	private int rotateSpeed;
	private int angleStep;
	private int[] buttonX;
	private int[] buttonY;
	/**
	 * Right shift applied to cos and sin for the ring radius; a larger shift draws a smaller ring.
	 */
	private int scaleShift = 1;
	/**
	 * Current ring rotation in degrees, 0 to 359, with button 0 drawn at this angle.
	 */
	private int angle = 90;
	/**
	 * Signed degrees the ring turns per frame, zero when still; spinStartAngle stores the angle
	 * where the current spin began.
	 */
	private int spinSpeed;
	private int spinStartAngle;
	private boolean blinkOn;
	private boolean loadingDone;
	/**
	 * 0 loads sprite and parachute strips; 1 loads scenery once a bubble has been chosen.
	 */
	private int loadPhase;
	/**
	 * Image file numbers, four distinct values from 1 to 8, chosen once per game by the pick
	 * methods.
	 */
	private int[] bubbleImages = new int[4];
	private int[] parachuteImages = new int[4];
	/**
	 * Round flow flags: launchStart routes updateLevel to the countdown, countdownOver ends it,
	 * and allSettled marks that every bubble is done.
	 */
	private boolean launchStart;
	private boolean allSettled;
	private boolean countdownOver;
	/**
	 * Toggled on each level lost, so the level drops only on every second loss.
	 */
	private boolean repeatLevel;
	/**
	 * Wall-clock time when all bubbles first counted as settled; 0 means not yet stamped.
	 */
	private long settledTime;
	/**
	 * Vertical scroll, 0 at the top and falling to game.height - groundLevel; a bubble's y minus
	 * cameraY gives its position in the world.
	 */
	public int cameraY;
	public int fallSpeed;
	/**
	 * World y of the ground; initData sets it to 440, and maxDrop is how far the camera can scroll
	 * to reach it.
	 */
	public int groundLevel;
	public int maxDrop;
	/**
	 * Camera shift for this frame, worked out in updateCamera and subtracted from bubble y in
	 * moveBubbles so bubbles keep their screen place.
	 */
	public int scrollDelta;
	/**
	 * Per-round flags: followCamera is true while the camera tracks a bubble, and the other three
	 * ensure their sound plays only once per round.
	 */
	public boolean followCamera = false;
	public boolean finaleShown = false;
	public boolean dangerWarned = false;
	/**
	 * Pulse radius of the highlight behind the chosen bubble, moving between 0 and 6.
	 */
	public int arcPulse = 0;
	public int arcPulseDirection = 1;
	/**
	 * Set by computeTimings: free-fall and forced-open times in ms, and the speed that sets
	 * landing damage.
	 */
	private int fallTimeBase;
	private int openTimeMax;
	private int freeFallTime;
	private int maxVelocity;
	/**
	 * Text scroller state: first row index, rows shown, pixel offset within a row, and row height.
	 */
	private int scrollRow;
	private int visibleRows;
	private int scrollOffset;
	private int lineHeight;
	private boolean menuFinished;
	private String[] lines;
	private boolean showCredits;
	public String version;
	/**
	 * Record store name and the size of the settings record; recordId is the id to overwrite, and
	 * readOffset is readInt's cursor.
	 */
	public String recordName = "galmenix";
	public int recordSize = 1024;
	public int recordId;
	public int readOffset = 0;
	private int bubbleCount = 4;
	private int[] optionCounts = {5, 3, 2, 4, 1}; // size of each menu
	/**
	 * One row per menuState and one column per option, giving the texts index drawMenuOptions
	 * prints for each line.
	 */
	private int[][] optionTextIds = {{1, 2, 3, 4, 7}, {15, 16, 17}, {-1, -1}, {11, 2, 3, 7}, {-1}};
	/**
	 * Which option list the title screen shows: 0 is the main menu, 1 is sound options, 3 is the
	 * in-game menu.
	 */
	private int menuState;
	/**
	 * menuState to return to when the options screen exits.
	 */
	private int previousState;
	private int selectedOption;

	public BubbleGame()
	{
	}

	public BubbleGame(GameCanvas canvas)
	{
		System.out.println("Init Game....");
		game = new DeviceConfig(canvas);
		sound = new SoundManager();
		input = canvas.input;
		texts = new String[150];
		initFonts();
		chooseSizeClass();
	}

	public final void initLoading()
	{
		// Switches to state 2 with setup pending and paints the whole screen black under a
		// full-screen clip.
		game.game.state = 2;
		game.game.initPending = true;
		game.canvas.setClip(0, 0, game.width, game.height);
		game.canvas.setColor(0, 0, 0);
		game.canvas.fillRect(0, 0, game.width, game.height);
	}

	public final void runDropState()
	{	// logo drops in on a parachute
		// First frame only: makes the intro sprite with a random idle expression and picks image
		// numbers 1 to 7 for its strips.
		if (game.game.initPending)
		{
			game.game.initPending = false;
			introBubble = new Bubble();
			expression = pickOneOf(0, 1, 4, 6);
			setExpressionRange(expression);
			introBubble.frame = animStart;
			introBubble.firstFrame = animFrom;
			introBubble.lastFrame = animTo;
			introBubble.chuteFrame = 0;
			introBubble.tick = 0;
			bubbleImageIndex = game.random(7) + 1;
			parachuteImageIndex = game.random(7) + 1;
		}
		game.prepareFrame();
		// Falls 3 px per frame until three quarters of centerY, then 6 px; with centerY 100 the
		// speed doubles once dropY reaches 75.
		dropY = (dropY < game.centerY - (game.centerY >> 2))?dropY + 3:dropY + 6;
		introBubble.tick++;
		// tick runs 0 to 20 and wraps; advanceFrame tests it for divisibility to slow the
		// animations.
		if (introBubble.tick > 20)	introBubble.tick = 0;
		// The sway turns at +6 and -6, because the direction flips only after the offset passes 5.
		bobOffset += bobDirection;
		if (bobOffset > 5)	bobDirection = -1;
		if (bobOffset < -5)	bobDirection = 1;
		// Each image loads only while its slot is empty, so the files load on the first frame and
		// are reused after that.
		if (game.images[1] == null)
			game.loadImage(1, "/microforum.png", 0);
		if (game.images[3] == null)
			game.loadImage(3, "/menu.png", 0);
		if (game.images[10 + bubbleImageIndex] == null)
		{
			game.loadImage(10 + bubbleImageIndex, "/bubble"+bubbleImageIndex+".png", 0);
			// Sprite strips use square frames, so frame width is the strip height.
			introBubble.height = game.imageHeight(10 + bubbleImageIndex);
			introBubble.width = introBubble.height;
		}
		if (game.images[20 + parachuteImageIndex] == null)
		{
			game.loadImage(20 + parachuteImageIndex, "/parachute"+parachuteImageIndex+".png", 0);
			introBubble.chuteWidth = 24;
			introBubble.chuteHeight = game.imageHeight(20 + parachuteImageIndex);
		}
		game.drawImage(3, 0, 0, 20);
		int baseX = game.centerX + bobOffset - (introBubble.chuteWidth >> 1);
		int baseY = dropY;
		// Above seven eighths of centerY the logo follows the drop; below it the logo is pinned
		// there and the parachute strip opens over the logo.
		if (dropY < game.centerY - (game.centerY >> 3))	game.drawImage(1, game.centerX + bobOffset, dropY, 3);
		else
		{
			// chuteState goes from 0 to 1 on the first frame past that point, and the block below
			// turns it into 2 in the same frame, so the happy expression is chosen once.
			if (introBubble.chuteState == 0)	introBubble.chuteState = 1;
			drawFrame(20 + parachuteImageIndex, introBubble.chuteFrame, introBubble.chuteWidth, introBubble.chuteHeight, baseX, baseY);
			// Frames 0 to 2 open the canopy, then it loops 3 and 4, advancing on even ticks.
			introBubble.chuteFrame = advanceFrame(introBubble.chuteFrame, 3, 4, introBubble.tick, 2);
			game.drawImage(1, game.centerX, game.centerY - (game.centerY >> 3), 3);
		}
		if (introBubble.chuteState == 1)	// parachute just opened
		{
			introBubble.chuteState = 2;
			expression = pickOneOf(2, 6, 7);
			setExpressionRange(expression);
			introBubble.frame = animStart;
			introBubble.firstFrame = animFrom;
			introBubble.lastFrame = animTo;
		}
		// The sprite hangs one body height below dropY, under the canopy.
		int x = game.centerX + bobOffset - (introBubble.height >> 1);
		int y = dropY + introBubble.height;
		drawFrame(10 + bubbleImageIndex, introBubble.frame, introBubble.width, introBubble.height, x, y);
		introBubble.frame = advanceFrame(introBubble.frame, introBubble.firstFrame, introBubble.lastFrame, introBubble.tick, 5);
		game.endFrame(frameDelay);
		++frameCount;
		// Ends after 151 frames or when the logo leaves the bottom, then frees the logo and sprite
		// slots; the menu background in slot 3 stays loaded.
		if (frameCount > 150 || dropY > game.height)
		{
			setState(3, false);
			frameCount = 0;
			game.images[1] = null;
			game.images[10 + bubbleImageIndex] = null;
		}
	}

	public final void runSplashState()
	{
		// Shows the splash for 26 frames, then opens state 4 with setup and frees slot 2.
		game.prepareFrame();
		game.clearFrame();
		if (game.images[2] == null)	game.loadImage(2, "/splash.png", 0);
		game.drawImage(2, 0, 0, 20);
		game.endFrame(frameDelay);
		frameCount++;
		if (frameCount > 25)
		{
			setState(4, true);
			frameCount = 0;
			game.images[2] = null;
			System.gc();
		}
	}

	private void loadMenuFiles()
	{
		boolean more = true;
		// Checks /menu01.txt, /menu02.txt and so on until one is missing; if 1 to 3 exist the loop
		// stops at 4, and the decrement below gives a count of 3.
		game.fileCount = 1;
		while (more)
		{	// count the menu text files
			more = game.fileExists("/menu0"+game.fileCount+".txt");
			if (more)
			{
				game.closeFile();
				game.fileCount = game.fileCount + 1;
			}
		}
		game.fileCount--;
		// Without any menu file the arrays stay empty and the language is left unchanged.
		if (game.fileCount < 1)
			return;
		game.language = 1;
		if (game.language > game.fileCount)	game.language = 1;
		for (int k = 1; k <= game.fileCount; k++)
		{ // fill menu button labels
			menuTexts[k] = game.readText("/menu0"+k+".txt", 0, 1, texts, 0, 3200);
			menuValues[k] = DeviceConfig.parseInt(game.readText("/menu0"+k+".txt", 0, 2, texts, 0, 3200));
		}
	}

	public final void runMenuState()
	{	// rotating ring of language buttons
		if (game.game.initPending)
		{
			// One-time ring layout; the ring needs at least one menu file, because menuCount is
			// used as a divisor.
			loadMenuFiles();
			game.game.initPending = false;
			menuCount = game.fileCount;
			// The spin speed becomes the largest divisor of angleStep that is not above menuCount,
			// so a spin of whole steps lands exactly on the next button; with 3 languages the step
			// is 120 and the speed 3 degrees per frame.
			rotateSpeed = menuCount;
			angleStep = 360 / menuCount; // degrees between buttons on circle
			while (angleStep % rotateSpeed != 0)	rotateSpeed--; // the spin must stop on a button
			buttonX = new int[menuCount];
			buttonY = new int[menuCount];
			spinStartAngle = angle;
			frameCount = 0;
			// Small screens shift the radius by 2 and the largest class by 0; other classes keep
			// the default 1.
			if (sizeClass == 0 || sizeClass == 1)	scaleShift = 2;
			else if (sizeClass == 4)	scaleShift = 0;
			game.prepareFrame();
		}
		game.clearFrame();
		// Adding 360 before the modulo keeps the angle non-negative while spinning backwards.
		angle = (angle + 360 + spinSpeed) % 360;
		// Stops once the ring has turned a whole multiple of angleStep since the spin began; from
		// 90 with step 120 and speed 3 it stops at 210, after 40 frames.
		if (spinSpeed != 0 && (angle + angleStep - spinStartAngle) % angleStep == 0)
		{
			spinSpeed = 0;
		}
		// With 3 buttons at angle 90 this gives (3+2+0-1)%3 = 1, and button 0 (label 1) sits at
		// 90; at angle 210 it gives 0, mapped to 3, and button 2 sits at 90.
		int menuIndex = (menuCount + 2 + 90 / angleStep - (angle / angleStep + 1)) % menuCount; // the button at 90 degrees, in the box
		if (menuIndex == 0)	menuIndex = menuCount;
		game.language = menuIndex;
		game.drawImage(3, 0, 0, 20);
		for (int k = 0; k < menuCount; k++)
		{
			int menuAngle = (angle + k * angleStep) % 360;
			// Button k is drawn at angle plus k steps around a point offset 10 left and 5 up from
			// the centre.
			buttonX[k] = (game.centerX - 10) + (game.cos(menuAngle) >> scaleShift);
			buttonY[k] = (game.centerY - 5) + (game.sin(menuAngle) >> scaleShift);
			game.drawMenuImage(k + 1, buttonX[k], buttonY[k], 1);
		}
		// Keys 3 and 1 spin one way, keys 4 and 2 the other; a press is ignored mid-spin, so each
		// press moves exactly one button.
		if (input.isPressed(3, true) || input.isPressed(1, true))
		{
			if (spinSpeed == 0)
			{ // not spinning already
				spinSpeed = -rotateSpeed;
				spinStartAngle = angle;
			}
		}
		if (input.isPressed(4, true) || input.isPressed(2, true))
		{
			if (spinSpeed == 0)
			{
				spinSpeed = rotateSpeed;
				spinStartAngle = angle;
			}
		}
		// Confirms the language: reads the chosen file into texts for all later screens, then
		// loads the sound files and the saved sound settings.
		if (input.isPressed(5, true) || input.isKeyDown(-6))
		{
			input.setKey(-6, false);
			setState(5, true);
			game.readText("/menu0"+game.language+".txt", -1, -1, texts, 0, 640);
			loadMusic();
			loadRecord();
		}
		game.canvas.setColor(190, 30, 30);
		frameCount++;
		// Blink cycle for the selection box: with frameCount counting up from 1, the box is
		// skipped on frames 4 and 6, and frame 6 resets the count.
		if (blinkOn && frameCount > 3)
		{
			blinkOn = false;
			if (frameCount == 6)	frameCount = 0;
		}
		else
		{
			game.canvas.drawRect(game.centerX - 10, game.centerY - 5 + (128 >> scaleShift), 15, 10);
			blinkOn = true;
		}
		game.setFont(mainFont);
		game.drawString(menuTexts[menuIndex], game.centerX, game.centerY, 3);
		drawSideLabels("Ok", "");
		game.endFrame(frameDelay);
	}

	public final void runSettingsState()
	{	// sound on/off prompt
		// Makes sure the menu background and the arrow cursor image are loaded.
		if (game.game.initPending)
		{
			game.prepareFrame();
			game.game.initPending = false;
			if (game.images[3] == null)
				game.loadImage(3, "/menu.png", 0);
			if (game.images[4] == null)
				game.loadImage(4, "/cursor.png", 0);
		}
		game.clearFrame();
		drawMenuBackground();
		game.drawString(texts[2], game.centerX, game.centerY - (game.fontHeight + 3), 3);
		// Key 1 turns sound off and key 2 turns it on; confirm goes to the main menu and key -7
		// sets state -1.
		if (input.isPressed(1, true))
		{
			if (sound.enabled)	sound.enabled = false;
		}
		else if (input.isPressed(2, true))
		{
			if (!sound.enabled)	sound.enabled = true;
		}
		else if (input.isPressed(5, true) || input.isKeyDown(-6))
		{
			input.setKey(-6, false);
			menuState = 0;
			setState(6, true); // go to menu
		}
		else if (input.isKeyDown(-7))
		{
			setState(-1, false); // exit
		}
		int y = game.centerY;
		int w = 0;
		boolean left = false;
		boolean right = false;
		// Shows the current setting with one arrow, on the side whose key changes it: the left
		// arrow while sound is on, the right while it is off.
		if (sound.enabled)
		{
			w = game.stringWidth(texts[13]);
			game.drawString(texts[13], game.centerX, y, 3);
			left = true;
		}
		else
		{
			w = game.stringWidth(texts[14]);
			game.drawString(texts[14], game.centerX, y, 3);
			right = true;
		}
		drawArrows(w, y, left, right);
		game.canvas.setClip(0, 0, game.width, game.height);
		drawSideLabels(texts[9], texts[7]);
		game.endFrame(frameDelay);
	}

	public final void runOptionsState()
	{	// sound options menu
		if (game.game.initPending)
		{
			// Starts on the first option; menuState is already 1 when this screen is entered.
			game.game.initPending = false;
			selectedOption = 0;
			game.prepareFrame();
		}
		game.clearFrame();
		drawMenuBackground();
		game.canvas.setColor(190, 30, 30);
		drawMenuOptions(menuState);
		// Up and down wrap around the optionCounts entry for the current menu.
		if (input.isPressed(3, true))
		{ // up
			if (selectedOption <= 0)
				selectedOption = optionCounts[menuState] - 1;
			else
				selectedOption--;
		}
		else if (input.isPressed(4, true))
		{ // down
			if (selectedOption >= optionCounts[menuState] - 1)
				selectedOption = 0;
			else
				selectedOption++;
		}
		else if (input.isKeyDown(-7))
		{ // back
			// Back saves the sound settings, restores the menu the options came from, and returns
			// to the title without redoing its setup.
			input.setKey(-7, false);
			saveRecord();
			menuState = previousState;
			setState(6, false);
		}
		else if (input.isKeyDown(-6) || input.isPressed(5, true))
		{
			input.setKey(-6, false);
			input.setKey(5, false);
			// Option 0 mutes sound and stops both music slots; options 1 and 2 turn sound on with
			// slot 0 or slot 1, and switch tracks only when the other one is current.
			if (selectedOption == 0)
			{ // sound off
				sound.enabled = false;
				sound.stop(0);
				sound.stop(1);
			}
			else if (selectedOption == 1)
			{
				if (!sound.enabled)
				{
					sound.enabled = true;
					musicChoice = 0;
					sound.stop(1);
					sound.play(0, sound.volume, 100);
				}
				else if (musicChoice == 1)	// need to change music type
				{
					sound.stop(1);
					musicChoice = 0;
					sound.play(0, sound.volume, 100);
				}
			}
			else if (selectedOption == 2)
			{
				if (!sound.enabled)
				{
					sound.enabled = true;
					musicChoice = 1;
					sound.stop(0);
					sound.play(1, sound.volume, 1);
				}
				else if (musicChoice == 0)
				{
					sound.stop(0);
					musicChoice = 1;
					sound.play(1, sound.volume, 1);
				}
			}
		}
		game.canvas.setClip(0, 0, game.width, game.height);
		// The confirm label appears only when confirming would change something: option 0 while
		// sound is on, or the track that is not current.
		if (sound.enabled)
		{
			if (selectedOption == 0)
				drawSideLabels(texts[5], texts[8]);
			else if (selectedOption == 1 && musicChoice == 1 || selectedOption == 2 && musicChoice == 0)
			{
				drawSideLabels(texts[5], texts[8]);
			}
			else if (sound.playing)
			{
				drawSideLabels("", texts[8]);
			}
		}
		else
		{
			// With sound off, option 0 would change nothing, so its confirm label is blank.
			drawSideLabels(selectedOption == 0?"":texts[5], texts[8]);
		}
		game.endFrame(frameDelay);
	}

	public final void runScoreState()
	{	// volume setting
		// The setup block here never clears initPending, so prepareFrame runs on every frame of
		// this screen.
		if (game.game.initPending)
		{
			game.prepareFrame();
		}
		game.clearFrame();

		drawMenuBackground();
		game.canvas.setColor(190, 30, 30);
		game.drawString(texts[2], game.centerX, game.centerY, 3);

		if (input.isPressed(1, true))
		{
			// Left and right step the volume by 10, clamped to the range 0 to 100; 5 goes to 0 and
			// 95 goes to 100.
			sound.volume = sound.volume > 10 ? sound.volume - 10 : 0;
			sound.setVolume(0, sound.volume);
		}
		else if (input.isPressed(2, true))
		{
			sound.volume = sound.volume <= 90 ? sound.volume + 10 : 100;
			sound.setVolume(0, sound.volume);
		}
		else if (input.isKeyDown(-7))
		{
			input.setKey(-7, false);
			// Back returns to state 7, the options list, with setup.
			setState(7, true);
		}
		else if (input.isPressed(5, true))
		{
			input.setKey(5, false);
			// Fire steps up by 10 and wraps to 0 from above 90, so 90 goes to 100 and 100 goes to
			// 0.
			sound.volume = sound.volume <= 90 ? sound.volume + 10 : 0;
			sound.setVolume(0, sound.volume);
		}

		int y = game.centerY + game.fontHeight + 3;
		int w = game.stringWidth("100");
		game.drawString("" + sound.volume, game.centerX, y, 3);

		// Arrows are drawn only for directions that can still change the value.
		if (sound.volume > 0 && sound.volume < 100)
			drawArrows(w, y, true, true);
		else if (sound.volume >= 100)
			drawArrows(w, y, true, false);
		else if (sound.volume <= 0)
			drawArrows(w, y, false, true);

		game.canvas.setClip(0, 0, game.width, game.height);
		drawSideLabels("", texts[8]);
		game.endFrame(frameDelay);
	}

	public final void runTitleState()
	{	// title screen with main and in-game menus
		if (game.game.initPending)
		{
			// One-time setup loads the menu background and the title image into slots 3 and 2.
			game.prepareFrame();
			selectedOption = 0;
			game.game.initPending = false;
			if (game.images[3] == null)
				game.loadImage(3, "/menu.png", 0);
			if (game.images[2] == null)
				game.loadImage(2, "/title.png", 0);
		}
		// Restarts slot 0 music whenever it has stopped while menu music is chosen.
		if (sound.enabled && !sound.isPlaying(0) && musicChoice == 0)
		{
			sound.play(0, sound.volume, 100);
		}
		game.clearFrame();
		drawMenuBackground();
		drawTitleImage();
		drawMenuOptions(menuState);
		if (input.isPressed(3, true))
		{
			if (selectedOption <= 0)
				selectedOption = optionCounts[menuState] - 1;
			else
				selectedOption--;
		}
		else if (input.isPressed(4, true))
		{
			if (selectedOption >= optionCounts[menuState] - 1)
				selectedOption = 0;
			else
				selectedOption++;
		}
		else if (input.isPressed(5, true) || input.isKeyDown(-6))
		{
			input.setKey(-6, false);
			// In the main menu, play clears loadingDone and opens state 12; help and credits build
			// a file path from the language and open state 9.
			if (menuState == 0)
			{
				if (selectedOption == 0)
				{		// play
					loadingDone = false;
					setState(12, true);
				}
				else if (selectedOption == 1)
				{		// options
					// Stores which menu to return to after the options screen.
					previousState = menuState;
					menuState = 1;
					setState(7, true);
				}
				else if (selectedOption == 2)
				{		// help
					textFile = "/help0"+game.language + ".txt";
					setState(9, true);
				}
				else if (selectedOption == 3)
				{		// credits
					textFile = "/credits0"+game.language + ".txt";
					showCredits = true;
					setState(9, true);
				}
				else if (selectedOption == 4)
				{		// exit
					setState(-1, false);
				}
			}
			else if (menuState == 3)
			{
				menuState = 3;
				if (selectedOption == 0)
				{		// continue game
					if (musicChoice == 1)
					{
						sound.stop(0);
					}
					timeOffset = timeOffset + (System.currentTimeMillis() - pauseStart);
					setState(10, false);
				}
				else if (selectedOption == 1)
				{
					selectedOption = 0;
					previousState = menuState;
					menuState = 1;
					setState(7, true);
				}
				else if (selectedOption == 2)
				{		// help
					textFile = "/help0"+game.language + ".txt";
					setState(9, true);
				}
				else if (selectedOption == 3)
				{
					setState(16, true);
				}
			}
		}
		drawSideLabels(texts[5], "");
		game.endFrame(frameDelay);
	}

	public final void runLoadingState()
	{	// loads images one per frame, then starts the game
		// Setup runs only on the first entry, so the four distinct image numbers stay the same
		// through both load phases.
		if (game.game.initPending)
		{
			game.game.initPending = false;
			game.images[2] = null;
			loadPhase = 0;
			pickBubbleImages();
			pickParachuteImages();
		}
		// Loads one group per frame and shows progress; loadingDone becomes true once the phase
		// has nothing left to load.
		loadPhaseImages(loadPhase);
		if (loadingDone)
		{
			// After phase 0, the game data and bubbles are built from the loaded strips and bubble
			// selection opens; loadingDone is cleared so phase 1 can load from scratch.
			if (loadPhase == 0)
			{
				initData();
				initBubbles();
				computeSeason();
				setState(14, true);
				loadingDone = false;
				return;
			}
			// Phase 1 is entered from bubble selection with setup off; when it finishes, the level
			// starts with setup.
			if (loadPhase == 1)
			{
				setState(10, true);
			}
		}
	}

	public final void runBubbleSelectState()
	{
		if (game.game.initPending)
		{
			game.game.initPending = false;
			game.prepareFrame();
			game.clearFrame();
			// The highlighted bubble plays expression 6 from its first frame; the others idle on
			// expression 0 from random frames 0 to 9, so they are out of step.
			for (int k = 0; k < 4; k++)
			{
				if (k == selectedBubble)
				{
					setExpressionRange(6);
					setAnim(k, animStart, animFrom, animTo);
				}
				else
				{
					setExpressionRange(0);
					setAnim(k, game.random(10), animFrom, animTo);
				}
			}
		}
		drawBubbleChoice();
		game.drawString(texts[19], game.centerX, game.fontTops[mainFont], 3);
		// Moving the highlight wraps from 0 to 3 and back, and swaps the two expressions between
		// the old and the new choice.
		if (input.isPressed(3, true))
		{
			int previous = selectedBubble;
			selectedBubble = selectedBubble <= 0 ? 3 : selectedBubble - 1;
			setExpressionRange(6);
			setAnim(selectedBubble, animStart, animFrom, animTo);
			setExpressionRange(0);
			setAnim(previous, game.random(10), animFrom, animTo);
		}
		else if (input.isPressed(4, true))
		{
			int previous = selectedBubble;
			selectedBubble = selectedBubble >= 3 ? 0 : selectedBubble + 1;
			setExpressionRange(6);
			setAnim(selectedBubble, animStart, animFrom, animTo);
			setExpressionRange(0);
			setAnim(previous, game.random(10), animFrom, animTo);
		}
		else if (input.isPressed(5, true) || input.isKeyDown(-6))
		{
			input.setKey(-6, false);
			// Confirm fixes the player index, sets the trap depth from that bubble's height, and
			// resumes loading at phase 1 without setup.
			playerIndex = (short) selectedBubble;
			targetY = bubbles[playerIndex].height << 2;
			if (musicChoice == 1)
			{
				sound.stop(0);
			}
			loadPhase = 1;
			setState(12, false);
		}
		else if (input.isKeyDown(-7))
		{
			// Back returns to the main menu and frees every gameplay image.
			input.setKey(-7, false);
			setState(6, true);
			menuState = 0;
			unloadImages();
		}
		drawSideLabels(texts[5], texts[8]);
		game.endFrame(frameDelay);
	}

	public final void runLevelState()
	{
		if (game.game.initPending)
		{
			// Setup: phase1End 2000 ms, phase2End 2500 ms, phase3End 3500 to 4499 ms, and
			// phase4End 1500 to 2999 ms after that, all measured from startTime.
			game.game.initPending = false;
			selectedOption = 0;
			launchStart = true;
			allSettled = false;
			countdownOver = false;
			phase1End = 2000;
			phase2End = 2500;
			phase3End = 3500 + game.random(1000);
			phase4End = phase3End + 1500 + game.random(1500);
			showDuration = 1500;
			chuteGap = 15;
			introBubble.frame = 0;
			computeSeason();
			layoutClouds();
			// Returns before drawing, so the first gameplay frame comes on the next call.
			return;
		}
		game.prepareFrame();
		game.clearFrame();
		// Once all bubbles are settled, fire resets the round; a dead player goes to state 16,
		// otherwise to state 11.
		if (allSettled && input.isPressed(5, true))
		{
			resetData();
			resetBubbles();
			if (bubbles[playerIndex].dead)
			{
				menuState = 0;
				setState(16, true);
				return;
			}
			setState(11, true);
			return;
		}
		updateLevel();
		// Pausing opens the title in its in-game menu and stamps pauseStart so the clock can skip
		// the pause later.
		if (input.isKeyDown(-7))
		{ // pause
			input.setKey(-7, false);
			setState(6, true);
			menuState = 3;
			pauseStart = System.currentTimeMillis();
		}
		drawSideLabels("", texts[10]);
		game.endFrame(frameDelay);
	}

	private void runCountdown()
	{	// countdown before the drop; the player may fire early
		drawBackground();
		drawHud();
		// dangerWarned keeps sound 4 to one play per round.
		if (sound.enabled && !sound.isPlaying(4) && !dangerWarned && musicChoice == 1)
		{
			sound.play(4, sound.volume, 1);
			dangerWarned = true;
		}
		for (int k = 0; k < 4; ++k)
		{
			updateBubbleAnim(k);
			int drawY = bubbles[k].y;
			// The trapped player wobbles only on levels whose remainder mod 8 is 1 or 2, once it
			// has reached targetY.
			if (k == playerIndex && falseStart && bubbles[k].y == targetY && (level % 8 == 1 || level % 8 == 2))
			{
				drawY = wobbleY(bubbles[playerIndex].y);
			}
			// The player blinks, drawn on 6 of every 10 frames.
			if (k != playerIndex || frameCount % 10 < 6)
			{
				drawFrame(10 + k, bubbles[k].frame, bubbles[k].width, bubbles[k].height, bubbles[k].x - (bubbles[k].height >> 1), drawY - (bubbles[k].height >> 1));
			}
			bubbles[k].frame = advanceFrame(bubbles[k].frame, bubbles[k].firstFrame, bubbles[k].lastFrame, bubbles[k].tick, 5);
			if (k == playerIndex && falseStart)
			{
				drawTrap(level, bubbles[k].y == targetY ? drawY : targetY);
			}
			if (k == playerIndex && falseStart)
			{
				// The trapped player slides down 4 px per frame and is clamped at targetY.
				bubbles[k].y = bubbles[k].y >= targetY ? targetY : bubbles[k].y + 4;
			}
		}
		elapsedTime = System.currentTimeMillis() - timeOffset;
		int x = game.centerX - (game.imageWidth(5) >> 3);
		int y = game.centerY - (game.imageHeight(5) >> 1);
		// Text 20 shows until phase1End; after that, frames 2, 1 and 0 of the go.png strip follow,
		// each a quarter of its width.
		if (elapsedTime - startTime < phase1End)
		{
			game.drawString(texts[20], game.centerX, game.centerY, 3);
		}
		else if (elapsedTime - startTime < phase2End)
		{
			drawFrame(5, 2, game.imageWidth(5) >> 2, game.imageHeight(5), x, y);
		}
		else if (elapsedTime - startTime < phase3End)
		{
			drawFrame(5, 1, game.imageWidth(5) >> 2, game.imageHeight(5), x, y);
		}
		else if (elapsedTime - startTime < phase4End)
		{
			drawFrame(5, 0, game.imageWidth(5) >> 2, game.imageHeight(5), x, y);
		}
		else
		{
			// At the end, startTime is reset so the frame-3 display in updateLevel is timed from
			// this moment.
			countdownOver = true;
			startTime = System.currentTimeMillis() - timeOffset;
		}
		// Firing before the countdown ends is a false start; the player gets an unhappy expression
		// and is trapped for the round.
		if (input.isPressed(5, true))
		{
			input.isPressed(5, false);
			falseStart = true;
			expression = pickOneOf(3, 4, 5);
			setExpressionRange(expression);
			setAnim(playerIndex, animStart, animFrom, animTo);
		}
	}

	private void drawLevelLabel()
	{
		drawBackground();
		// Draws text 21 followed by the level number.
		game.drawString(new StringBuffer().append(texts[21]).append(" ").append(level).toString(), game.centerX, game.centerY - 10, 3);
	}

	private void drawGameOverText()
	{
		drawMenuBackground();
		game.setColor(190, 30, 30);
		game.drawString(texts[28], game.centerX, game.centerY, 3);
	}

	private void drawCompleteText()
	{
		drawMenuBackground();
		game.setColor(190, 30, 30);
		game.drawString(texts[29], game.centerX, game.centerY - 15, 3);
		game.drawString(texts[30], game.centerX, game.centerY + 15, 3);
	}

	private static boolean hasNextLevel()
	{
		// Returns false, so the victory and credits screens always take the branch that goes back
		// to the menu.
		return false;
	}

	private void drawHud()
	{
		game.setFont(smallFont);
		// Life bar at the top right, heart and coin icons, and the score.
		game.drawBar(1, (game.width - 40), 5, 35, bubbles[playerIndex].life, 2, 1);
		game.drawImage(14, (game.width - 40) - 5, 3, 24);
		game.drawImage(15, 5, 3, 20);
		game.drawString(new StringBuffer().append("").append(displayedScore).toString(), game.imageWidth(15) + 5 + 5, 3, 20);
		// The shown score climbs toward the real coin count by 5 per frame and is clamped when it
		// passes it.
		if (bubbles[playerIndex].coins > displayedScore)		displayedScore += 5;
		if (displayedScore > bubbles[playerIndex].coins)		displayedScore = bubbles[playerIndex].coins;
		// height gauge, colour by how far the camera has travelled
		if (-cameraY >= (maxDrop / 5) << 2)		game.drawGauge(1, game.width - 5, game.centerY, (maxDrop - -cameraY) >> 3, 1, 1);
		else if (-cameraY < maxDrop / 3)		game.drawGauge(2, game.width - 5, game.centerY, (maxDrop - -cameraY) >> 3, 1, 1);
		else		game.drawGauge(3, game.width - 5, game.centerY, (maxDrop - -cameraY) >> 3, 1, 1);
		game.setFont(mainFont);
	}

	private boolean allBubblesDone()
	{
		// A bubble with no canopy (never opened, or collapsed after landing) must have landed,
		// though a trapped player is exempt; a bubble with a canopy must have finished its damage
		// text and the camera must be at the bottom.
		for (int k = 0; k < 4; k++)
		{
			if (bubbles[k].chuteState == 0)
			{
				if (k != playerIndex || !falseStart)
				{
					if (!bubbles[k].landed)		return false;
				}
			}
			else
			{
				if (hitTimers[k] < hitTimerLimit)		return false;
				if (cameraY > -maxDrop)		return false;
			}
		}
		return true;
	}

	public final void runPausedState()
	{	// round results
		game.canvas.setClip(0, 0, game.width, game.height);
		drawMenuBackground();
		// Setup ranks the bubbles by points and gives each bubble an expression for its rank.
		if (game.game.initPending)
		{
			frameCount = 0;
			launchStart = true;
			allSettled = false;
			countdownOver = false;
			game.game.initPending = false;
			sortByPoints();
			applyRankAnims();
		}
		int cx = game.width >> 2;
		int cy;
		int barH;
		int rowH;
		// Per size class: cy is the title row, rowH the row spacing, and barH the life bar width.
		if (sizeClass == 0)
		{
			cy = 15;
			rowH = 22;
			barH = 25;
		}
		else if (sizeClass == 1)
		{
			cy = 18;
			rowH = 25;
			barH = 25;
		}
		else if (sizeClass == 2)
		{
			cy = 30;
			rowH = 30;
			barH = 30;
		}
		else if (sizeClass == 3)
		{
			cy = 40;
			rowH = 44;
			barH = 40;
		}
		else
		{
			cy = 40;
			rowH = 46;
			barH = 40;
		}
		game.drawString(texts[22], cx << 1, cy, 33);
		game.drawImage(14, (cx << 1) + cx, cy, 33);
		int barHalf = barH >> 1;
		for (int row = 0; row < 4; row++)
		{
			cy += rowH;
			updateBubbleAnim(row);
			// The player's row blinks, its score and bar drawn only with the sprite; the other
			// rows always show their score and bar.
			if (order[row] != playerIndex || frameCount % 10 < 6)
			{
				drawFrame(10 + order[row], bubbles[order[row]].frame, bubbles[order[row]].width, bubbles[order[row]].height, cx - (bubbles[order[row]].height >> 1), cy - (bubbles[order[row]].height >> 1));
				bubbles[order[row]].frame = advanceFrame(bubbles[order[row]].frame, bubbles[order[row]].firstFrame, bubbles[order[row]].lastFrame, bubbles[order[row]].tick, 5);
				if (order[row] == playerIndex)
				{
					game.setColor(190, 30, 30);
					game.drawString(new StringBuffer().append("").append(bubbles[order[row]].points).toString(), cx << 1, cy, 3);
					game.drawBar(1, (cx << 1) + cx - barHalf, cy, barH, bubbles[order[row]].life, 2, 1);
				}
			}
			if (order[row] != playerIndex)
			{
				game.setColor(190, 30, 30);
				game.drawString(new StringBuffer().append("").append(bubbles[order[row]].points).toString(), cx << 1, cy, 3);
				game.drawBar(1, (cx << 1) + cx - barHalf, cy, barH, bubbles[order[row]].life, 2, 1);
			}
		}
		// frameCount cycles from 1 to 30.
		frameCount = frameCount < 30 ? frameCount + 1 : 1;
		if (input.isKeyDown(-6) || input.isPressed(5, true))
		{
			input.setKey(-6, false);
			input.setKey(5, false);
			loadingDone = true;
			frameCount = 0;
			// After the third round the points leader decides the level: a player win goes up one
			// level, while a loss lowers it only when repeatLevel was false, so from level 5 a
			// loss keeps 5 and the next loss gives 4.
			tries++;
			if (tries == 3)
			{
				tries = 0;
				if (order[0] == playerIndex)
				{
					level++;
				}
				else
				{ // a level is lost only on every second defeat
					if (repeatLevel)
					{
						repeatLevel = false;
					}
					else
					{
						level--;
						if (level < 1)
						{
							level = 1;
						}
						repeatLevel = true;
					}
				}
				levelIntro = true;
				// Levels above 40 go to state 17, others to state 13, both with setup.
				if (level > 40)	setState(17, true);
				else	setState(13, true);
			}
			else if (playerLost)
			{
				menuState = 0;
				setState(6, true);
			}
			else
			{
				setState(10, true);
				startTime = System.currentTimeMillis();
				setExpressionRange(0);
				for (int i = 0; i < 4; i++)
				{
					setAnim(i, game.random(10), animFrom, animTo);
				}
			}
		}
		drawSideLabels(texts[11], "");
		game.endFrame(frameDelay);
	}

	private void addRankBonus(int rank)
	{
		// Coins for the player's landing order: 80, 60, 40 and 20 for first to fourth.
		if (rank == 1)		bubbles[playerIndex].coins += 80;
		else if (rank == 2)		bubbles[playerIndex].coins += 60;
		else if (rank == 3)		bubbles[playerIndex].coins += 40;
		else if (rank == 4)	bubbles[playerIndex].coins += 20;
	}

	private void sortByPoints()
	{
		// Selection sort, highest first, on a copy of the points, keeping order aligned with it.
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
		{
			order[i] = i;
			k[i] = bubbles[i].points;
		}
		for (int i = 0; i < 4; i++)
		{
			int m = k[i];
			int n1 = order[i];
			int n2 = -1;
			boolean xf = false;
			for (int j = i + 1; j < 4; j++)
			{
				// A later bubble with equal points replaces the candidate only if it is the
				// player, so the player wins ties.
				if (m < k[j])
				{
					m = k[j];
					n2 = j;
					xf = true;
				}
				else if (m == k[j] && order[j] == playerIndex)
				{ // the player wins ties
					n2 = j;
					xf = true;
				}
			}
			// Example: points {5,7,7,3} with player 2; at i=0, index 1 is first picked with 7, the
			// tie then picks index 2, and order becomes {2,1,0,3}.
			if (xf)
			{
				order[i] = order[n2];
				order[n2] = n1;
				int t = k[i];
				k[i] = k[n2];
				k[n2] = t;
			}
		}
	}

	private void landBubble(int i)
	{
		// scored makes each bubble's landing count only once.
		if (!bubbles[i].scored)
		{
			int temp = bubbles[i].life;
			// Damage grows with landing speed in bands of tenths of maxVelocity, from 2 below 20%
			// to 12 above 60%; with maxVelocity 300, x = 200 exceeds 180 and costs 12.
			int x = bubbles[i].speed / 1000;
			// damage depends on landing speed
			if (x > maxVelocity * 6 / 10)
			{
				bubbles[i].life -= 12;
			}
			else if (x > maxVelocity * 5 / 10 && x <= maxVelocity * 6 / 10)
			{
				bubbles[i].life -= 10;
			}
			else if (x > maxVelocity * 4 / 10 && x <= maxVelocity * 5 / 10)
			{
				bubbles[i].life -= 8;
			}
			else if (x > maxVelocity * 3 / 10 && x <= maxVelocity * 4 / 10)
			{
				bubbles[i].life -= 6;
			}
			else if (x > maxVelocity * 2 / 10 && x <= maxVelocity * 3 / 10)
			{
				bubbles[i].life -= 4;
			}
			else if (x <= maxVelocity * 2 / 10)		bubbles[i].life -= 2;
			// Landing without an opened parachute sets life to 0, and any life at or below 0 marks
			// the bubble dead.
			if (bubbles[i].chuteState < 1)		bubbles[i].life = 0;
			if (bubbles[i].life <= 0)
			{
				bubbles[i].life = 0;
				bubbles[i].dead = true;
			}
			previousLife[i] = temp;
			if (i == playerIndex && bubbles[i].dead)		playerLost = true;
			// Landing order gives points 10, 7, 4 and 1.
			bubbles[i].points = bubbles[i].points + (10 - landedCount * 3);
			landedCount++;
			if (i == playerIndex)
			{
				displayedScore = bubbles[playerIndex].coins;
				addRankBonus(landedCount);
			}
			// Once the player is dead, later landers are ranked one place higher; a rank of 0
			// reuses the last chosen animation range.
			if (playerLost)
			{
				if (i == playerIndex)
				{
					expression = pickOneOf(3, 4, 5);
					setExpressionRange(expression);
					setAnim(playerIndex, animStart, animFrom, animTo);
				}
				else		applyBubbleRule(i, landedCount - 1);
			}
			else		applyBubbleRule(i, landedCount);
			bubbles[i].scored = true;
		}
	}

	private void drawContinuePrompt()
	{ // blinking prompt once everyone has landed
		if (allSettled)
		{
			// Stamps the settle time on the first settled frame; resetData clears it for the next
			// round.
			if (settledTime == 0L)
			{
				settledTime = System.currentTimeMillis();
				frameCount = 0;
			}
			// After 5 s the prompt blinks, shown on 8 of every 14 frames; frameCount cycles from 1
			// to 70.
			if (System.currentTimeMillis() - settledTime > 5000L)
			{
				if (frameCount % 14 < 8)
				{
					if (texts[34] != null)
					{
						game.drawString(texts[33], game.centerX, game.centerY - game.fontHeight, 3);
						game.drawString(texts[34], game.centerX, game.centerY, 3);
					}
					else
						game.drawString(texts[33], game.centerX, game.centerY, 3);
				}
				frameCount = frameCount < 70 ? frameCount + 1 : 1;
			}
		}
	}

	private void drawBubbleChoice()
	{
		int startY2;
		int barH;
		int gap;
		// In every class startY2 equals barH, so the arrows drawn below line up with the centre of
		// the selected row.
		if (sizeClass == 0)
		{
			startY2 = 30;
			barH = 30;
			gap = 5;
		}
		else if (sizeClass == 1)
		{
			startY2 = 40;
			barH = 40;
			gap = 6;
		}
		else if (sizeClass == 2)
		{
			startY2 = 60;
			barH = 60;
			gap = 7;
		}
		else if (sizeClass == 3)
		{
			startY2 = 70;
			barH = 70;
			gap = 10;
		}
		else
		{
			startY2 = 60;
			barH = 60;
			gap = 10;
		}
		// The pulse radius rises to 6, then falls to 0, and repeats.
		if (arcPulse > 5)	arcPulseDirection = -1;
		if (arcPulse <= 0)	arcPulseDirection = 1;
		arcPulse += arcPulseDirection;
		drawMenuBackground();
		for (int row = 0; row < 4; row++)
		{
			int cy = startY2 + row * (bubbles[row].height + gap);
			updateBubbleAnim(row);
			if (selectedBubble == row)
			{ // pulsing highlight behind the chosen bubble
				game.canvas.setClip(0, 0, game.width, game.height);
				game.canvas.setColor(0xff00ff);
				// The highlight and the arrows use bubble 0's size for every row.
				game.canvas.fillArc(game.centerX - (bubbles[0].width >> 1) - arcPulse, cy - (bubbles[0].height >> 1) - arcPulse, bubbles[0].width + 2 * arcPulse, bubbles[0].height + 2 * arcPulse, 0, 360);
			}
			drawFrame(10 + row, bubbles[row].frame, bubbles[row].width, bubbles[row].height, game.centerX - (bubbles[row].height >> 1), cy - (bubbles[row].height >> 1));
			bubbles[row].frame = advanceFrame(bubbles[row].frame, bubbles[row].firstFrame, bubbles[row].lastFrame, bubbles[row].tick, 5);
		}
		game.canvas.setClip(0, 0, game.width, game.height);
		int h = barH + selectedBubble * (bubbles[0].height + gap);
		drawArrows(bubbles[0].width, h, true, true);
	}

	private void updateLevel()
	{
		if (levelIntro)
		{ // show the level number for two seconds
			// The intro stamps its start on the first frame, shows the level for 2 s, then starts
			// the countdown clock and gives every bubble a random idle frame.
			if (startTime == 0L)
			{
				startTime = System.currentTimeMillis() - timeOffset;
			}
			if (sound.enabled && !sound.isPlaying(1) && musicChoice == 1)
			{
				sound.play(1, sound.volume, 1);
			}
			drawLevelLabel();
			elapsedTime = System.currentTimeMillis() - timeOffset;
			if (elapsedTime - startTime > 2000L)
			{
				levelIntro = false;
				frameCount = 0;
				startTime = System.currentTimeMillis() - timeOffset;
				setExpressionRange(0);
				for (int k = 0; k < 4; k++)
					setAnim(k, game.random(10), animFrom, animTo);
			}
			return;
		}
		// launchStart sends each new round through runCountdown until countdownOver is set; after
		// that it stays false, so this branch runs.
		if (!launchStart || allSettled || countdownOver)
		{
			launchStart = false;
			if (sound.enabled && sound.currentSound != 5 && !finaleShown && musicChoice == 1)
			{
				sound.play(5, sound.volume, 1);
				finaleShown = true;
				frameCount = 0;
			}
			drawBackground();
			drawHud();
			prevTime = elapsedTime;
			elapsedTime = System.currentTimeMillis() - timeOffset;
			// Frame 3 of go.png shows for showDuration after the countdown; zeroing startTime also
			// lets the next intro stamp a fresh start.
			if (elapsedTime - startTime < showDuration)
			{
				drawFrame(5, 3, game.imageWidth(5) >> 2, game.imageHeight(5), game.centerX - (game.imageWidth(5) >> 3), game.centerY - (game.imageHeight(5) >> 1));
			}
			else
			{
				startTime = 0L;
			}
			// Order matters: the camera needs this frame's time step, moveBubbles uses the
			// camera's scrollDelta and the speeds from the previous frame, and updateSpeeds then
			// prepares the next frame.
			launchBubbles();
			updateCamera();
			openParachutes();
			moveBubbles();
			for (int k = 0; k < 4; k++)
			{
				if (bubbles[k].landed && !bubbles[k].scored)
				{
					landBubble(k);
					if (sound.enabled && musicChoice == 1)		sound.play(3, sound.volume, 1);
				}
			}
			updateSpeeds();
			drawHitScores();
			drawBubbles();
			allSettled = allBubblesDone();
			drawContinuePrompt();

			if (input.isPressed(1, false))
			{
			}
			else if (input.isPressed(2, false))
			{
			}
			else if (input.isPressed(5, true))
			{
				// Fire does nothing once trapped; otherwise the first press drops the player and
				// the second opens the parachute, unless the player is dead.
				if (!falseStart)
				{
					if (!bubbles[playerIndex].dropped)
					{ // first press drops the player
						bubbles[playerIndex].dropped = true;
						bubbles[playerIndex].dropTime = elapsedTime;
						bubbles[playerIndex].tick = 0;
						expression = pickRandomExcept(8);
						setExpressionRange(expression);
						setAnim(playerIndex, animStart, animFrom, animTo);
						if (sound.enabled && !sound.isPlaying(2) && musicChoice == 1)
						{
							sound.play(2, sound.volume, 1);
						}
					}
					else if (bubbles[playerIndex].chuteState == 0 && !bubbles[playerIndex].dead)
					{ // second press opens the parachute
						bubbles[playerIndex].chuteState = 1;
						// The player's open time is set one frameDelay ahead of now.
						bubbles[playerIndex].openTime = elapsedTime + frameDelay;
						bubbles[playerIndex].tick = 0;
						expression = pickOneOf(2, 6, 7);
						setExpressionRange(expression);
						setAnim(playerIndex, animStart, animFrom, animTo);
					}
				}
			}
			else	input.isPressed(6, true);
		}
		else
		{
			runCountdown();
			frameCount++;
		}
	}

	private void updateCamera()
	{
		followCamera = false;
		int highestBubbleIndex = -1;
		// After a false start the camera tracks the non-player bubble with the largest y;
		// otherwise it tracks the player once past centerY and while the camera can still scroll.
		if (falseStart)
		{
			int highestBubble = 0;
			for (int k = 0; k < 4; k++)
			{
				if (k != playerIndex && bubbles[k].y > highestBubble)
				{
					highestBubble = bubbles[k].y;
					highestBubbleIndex = k;
				}
			}
			if (bubbles[highestBubbleIndex].y >= game.centerY && cameraY > game.height - groundLevel)
			{
				followCamera = true;
				fallSpeed = bubbles[highestBubbleIndex].speed;
			}
		}
		else
		{
			if (bubbles[playerIndex].y >= game.centerY && cameraY > game.height - groundLevel)
			{
				followCamera = true;
				fallSpeed = bubbles[playerIndex].speed;
				highestBubbleIndex = playerIndex;
			}
		}
		if (followCamera)
		{
			// Shift is speed × dt / 1e6 minus gravity × dt² / 2e6: with speed 50000 and dt 100 ms
			// this is 5 px minus 0.
			int deltaCam = (int)(fallSpeed * (elapsedTime - prevTime) / 1000000L);
			int gravity = 0;
			// The gravity term is 100 before the open time, -200 while opening, and 10 while
			// floating until landing.
			if (elapsedTime < bubbles[highestBubbleIndex].openTime)			gravity = 100;
			else if (elapsedTime >= bubbles[highestBubbleIndex].openTime && elapsedTime < bubbles[highestBubbleIndex].floatTime)			gravity = -200;
			else if (elapsedTime >= bubbles[highestBubbleIndex].floatTime && !bubbles[highestBubbleIndex].landed)			gravity = 10;
			scrollDelta = deltaCam - (int)(gravity * (elapsedTime - prevTime) * (elapsedTime - prevTime) / 1000000L >> 1);
			cameraY -= scrollDelta;
			// Clamps at the bottom so the ground stops at the screen's lower edge.
			if (cameraY <= game.height - groundLevel)			cameraY = game.height - groundLevel;
		}
	}

	private void launchBubbles()
	{
		// Each frame, each waiting non-player bubble drops when random(100) exceeds 90 - level, or
		// when the leader dropped more than 200 + 20×(40-level) ms ago: 980 ms at level 1, 200 ms
		// at level 40.
		for (int k = 0; k < 4; k++)
		{
			if (k != playerIndex && !bubbles[k].dropped)
			{
				boolean shouldLaunch = game.random(100) > 90 - level;
				boolean cascade = false;
				// Without a leader yet, a dropped player becomes the leader so the others cascade
				// after it.
				if (leaderIndex >= 0)		cascade = elapsedTime - bubbles[leaderIndex].dropTime > 200 + 20 * (40 - level);
				else if (bubbles[playerIndex].dropped)			leaderIndex = playerIndex;
				if (shouldLaunch || cascade)
				{
					bubbles[k].dropped = true;
					bubbles[k].dropTime = elapsedTime;
					if (leaderIndex < 0)		leaderIndex = k;
					bubbles[k].tick = 0;
					expression = pickRandomExcept(8);
					setExpressionRange(expression);
					setAnim(k, animStart, animFrom, animTo);
					if (sound.enabled && !sound.isPlaying(2) && musicChoice == 1)
					{
						sound.play(2, sound.volume, 1);
					}
				}
			}
		}
	}

	private void openParachutes()
	{
		for (int k = 0; k < 4; k++)
		{
			// Only falling non-player bubbles without a canopy are checked.
			if (k != playerIndex && bubbles[k].chuteState == 0 && bubbles[k].dropped && !bubbles[k].landed)
			{
				// A random open is allowed after half the free-fall time; with freeFallTime 2000
				// that is after 1000 ms.
				boolean canDeploy = (int)(elapsedTime - bubbles[k].dropTime) > DeviceConfig.abs(freeFallTime * 100 / -200);
				boolean check;
				// The open chance depends on the round and the level: in the first round
				// random(100) must exceed 94 + level/4, and in later rounds the bubble's life is
				// added to the threshold, so bubbles with more life open later.
				if (tries == 0)		check = game.random(100) > 94 + level / 4;
				else if (tries == 1)	check = game.random(100) > 67 + bubbles[k].life + level / 4;
				else	check = game.random(100) > 73 + bubbles[k].life + level / 4;
				// Opening is forced at freeFallTime, or at openTimeMax minus 10 ms per level below
				// 40, whichever comes first.
				boolean timeFreeFall = bubbles[k].chuteState == 0 && elapsedTime - bubbles[k].dropTime >= freeFallTime;
				boolean openTimeOut = bubbles[k].chuteState == 0 && elapsedTime - bubbles[k].dropTime >= openTimeMax - (40 - level) * 10;
				if ((canDeploy && check) || timeFreeFall || openTimeOut)
				{
					bubbles[k].chuteState = 1;
					bubbles[k].openTime = elapsedTime;
					bubbles[k].tick = 0;
					expression = pickRandomExcept(8);
					setExpressionRange(expression);
					setAnim(k, animStart, animFrom, animTo);
				}
			}
		}
	}

	private void computeTimings()
	{
		// Fall height from start to floor; with startY 30 and floorMargin 20 it is 390, giving
		// freeFallTime of about 2792 ms and maxVelocity of about 279.
		int h = 440 - startY - floorMargin;
		freeFallTime = DeviceConfig.sqrt((long)(2 * h * 1000000 / 100));
		// The base time is 8 frame delays, 800 ms at the default delay.
		fallTimeBase = frameDelay * 2 * 4;
		maxVelocity = DeviceConfig.sqrt((long)(200 * (groundLevel - startY - floorMargin)));
		int t2 = fallTimeBase;
		// Integer steps run left to right; with h 390 and t2 800: temp1 = 25600 and temp2 =
		// 400×(-128-780) = -363200.
		int temp1 = 200 * t2 / 1000 * (200 * t2) / 1000;
		int temp2 = 400 * (-200 * t2 / 1000 * t2 / 1000 - 2 * h);
		// The root of 388800 is about 623, scaled to about 3115, giving openTimeMax of about 2315
		// ms.
		int temp3 = DeviceConfig.sqrt((long)(temp1 - temp2)) * 1000 / 200;
		openTimeMax = -t2 + temp3;
		logMessage(" t2 = " + t2 + "  temp1 = " + temp1 + "  temp2 = " + temp2 + "  temp3 = " + temp3 + "  timeOpenMax = " + openTimeMax + "  h = " + h + " tFreefall = " + freeFallTime + "  vMax = " + maxVelocity);
	}

	private void updateSpeeds()
	{
		// Speeds are 100 × ms of acceleration: free fall grows 100 per ms, opening loses 200 per
		// ms down to 0, and floating adds 10 per ms.
		for (int k = 0; k < 4; k++)
		{
			if (bubbles[k].landed)
			{
				bubbles[k].speed = 0;
			}
			else if (bubbles[k].dropped)
			{
				if (bubbles[k].chuteState == 0)
				{ // free fall
					bubbles[k].speed = 100 * (int)(elapsedTime - bubbles[k].dropTime);
				}
				else if (bubbles[k].chuteState == 1)
				{ // parachute opening
					// Example: opened after 1000 ms of free fall and 300 ms into opening, 100000 -
					// 60000 = 40000.
					bubbles[k].speed = 100 * (int)(bubbles[k].openTime - bubbles[k].dropTime)+ -200 * (int)(elapsedTime - bubbles[k].openTime);
					if (bubbles[k].speed < 0)		bubbles[k].speed = 0;
				}
				else if (bubbles[k].chuteState == 2)
				{ // floating
					int vel1 = 100 * (int)(bubbles[k].openTime - bubbles[k].dropTime);
					int vel2 = -200 * (int)(bubbles[k].floatTime - bubbles[k].openTime);
					int vel3 = 10 * (int)(elapsedTime - bubbles[k].floatTime);
					// If braking had already reached zero by floatTime, only the float term
					// counts.
					if (vel1 + vel2 < 0)	bubbles[k].speed = vel3;
					else	bubbles[k].speed = vel1 + vel2 + vel3;
				}
			}
		}
	}

	private void moveBubbles()
	{
		for (int k = 0; k < 4; k++)
		{
			// Sideways sway reverses once x leaves homeX plus or minus a quarter of the width.
			if (bubbles[k].x < bubbles[k].homeX - (bubbles[k].width >> 2) || bubbles[k].x > bubbles[k].homeX + (bubbles[k].width >> 2))
			{
				bubbles[k].dx = -bubbles[k].dx;
			}
			if (!bubbles[k].landed)
			{
				// Landing is tested in world terms, y - cameraY, against the floor line.
				bubbles[k].landed = bubbles[k].y - cameraY >= groundLevel - floorMargin;
			}
			if (bubbles[k].dropped)
			{
				if (!bubbles[k].landed)
				{
					bubbles[k].x = bubbles[k].x + bubbles[k].dx;
					// Same displacement formula as updateCamera, per bubble.
					int deltaY = (int)(bubbles[k].speed * (elapsedTime - prevTime) / 1000000L);
					int gravity = 0;
					if (elapsedTime < bubbles[k].openTime)			gravity = 100;
					else if (elapsedTime >= bubbles[k].openTime && elapsedTime < bubbles[k].floatTime)			gravity = -200;
					else if (elapsedTime >= bubbles[k].floatTime && !bubbles[k].landed)			gravity = 10;
					int accel = (int)(gravity * (elapsedTime - prevTime) * (elapsedTime - prevTime) / 1000000L >> 1);
					// While the camera follows, the scroll is subtracted so the bubbles keep their
					// screen place.
					if (followCamera)		bubbles[k].y = bubbles[k].y + (deltaY - accel - scrollDelta);
					else
					{
						bubbles[k].y = bubbles[k].y + (deltaY - accel);
						// Without camera follow, overshooting the floor snaps the player to floorY
						// and the others to the floor line or floorY.
						if (bubbles[k].y - cameraY > groundLevel - floorMargin)
						{
							if (k == playerIndex)
							{
								bubbles[k].y = floorY;
							}
							else
							{
								bubbles[k].y = bubbles[k].y > groundLevel - floorMargin ? groundLevel - floorMargin : floorY;
							}
						}
					}
				}
				else
				{	// already on the ground
					// A landed bubble is pinned to floorY when the camera has moved and is not
					// following, else to groundLevel + cameraY - startY + floorMargin.
					bubbles[k].y = !followCamera && cameraY != 0 ? floorY : groundLevel + cameraY - startY + floorMargin;
				}
			}
			// Bubbles still waiting at the top scroll off with the camera.
			if (!bubbles[k].dropped && followCamera)
			{
				bubbles[k].y -= scrollDelta;
			}
		}
	}

	private void drawHitScores()
	{
		if (falseStart)
		{
			// The trapped player's timer is set to the limit, so no damage text is shown for it.
			hitTimers[playerIndex] = hitTimerLimit;
		}
		for (int k = 0; k < 4; k++)
		{
			if (bubbles[k].landed)
			{
				// Text rises 2 px per frame and shows for 15 frames at the limit of 30; damage is
				// shown as lost life × 10.
				hitTimers[k] += 2;
				if (hitTimers[k] < hitTimerLimit)
				{ // damage text floats up above the bubble
					game.setColor(255, 0, 0);
					game.drawString((new StringBuffer()).append("").append((previousLife[k] - bubbles[k].life) * 10).toString(), bubbles[k].x, (bubbles[k].y - bubbles[k].height) - hitTimers[k], 3);
				}
			}
		}
	}

	private void updateBubbleAnim(int k)
	{
		// Ticks cycle from 0 to 20; each draw path calls this once per bubble per frame.
		bubbles[k].tick++;
		if (bubbles[k].tick > 20)		bubbles[k].tick = 0;
	}

	private void drawBubbles()
	{
		for (int k = 0; k < 4; k++)
		{
			updateBubbleAnim(k);
			if (k != playerIndex)
			{
				// Speed lines appear above bubbles that are high on screen before the camera
				// starts following.
				if (!followCamera && bubbles[k].dropped && cameraY > -10 && bubbles[k].y < game.centerY / 2)
				{ // speed lines
					game.canvas.drawLine(bubbles[k].x - (bubbles[k].width >> 2), bubbles[k].y - bubbles[k].height, bubbles[k].x - (bubbles[k].width >> 2), bubbles[k].y);
					game.canvas.drawLine(bubbles[k].x, bubbles[k].y - bubbles[k].height - (bubbles[k].height >> 1), bubbles[k].x, bubbles[k].y);
					game.canvas.drawLine(bubbles[k].x + (bubbles[k].width >> 2), bubbles[k].y - bubbles[k].height, bubbles[k].x + (bubbles[k].width >> 2), bubbles[k].y);
				}
				if (bubbles[k].chuteState > 0)
				{
					drawFrame(20 + k, bubbles[k].chuteFrame, bubbles[k].chuteWidth, bubbles[k].chuteHeight, bubbles[k].x - (bubbles[k].chuteWidth >> 1), (bubbles[k].y + (bubbles[k].height >> 1)) - bubbles[k].chuteHeight + 0);
					// On the ground the canopy plays on to frame 7; advanceFrame then parks it at
					// 8, which sets chuteState 0 and hides it.
					if (bubbles[k].landed)
					{ // collapse parachute on the ground
						bubbles[k].chuteFrame = advanceFrame(bubbles[k].chuteFrame, 8, 7, bubbles[k].tick, 2);
						if (bubbles[k].chuteFrame > 7)			bubbles[k].chuteState = 0;
					}
					else
					{
						bubbles[k].chuteFrame = advanceFrame(bubbles[k].chuteFrame, 3, 4, bubbles[k].tick, 2);
						// The first time the canopy reaches frame 4, chuteState becomes 2 and
						// floatTime is stamped, switching speed and gravity to floating.
						if (bubbles[k].chuteFrame == 4 && bubbles[k].chuteState < 2)
						{
							bubbles[k].chuteState = 2;
							bubbles[k].floatTime = elapsedTime;
						}
					}
				}
				drawFrame(10 + k, bubbles[k].frame, bubbles[k].width, bubbles[k].height, bubbles[k].x - (bubbles[k].height >> 1), bubbles[k].y - (bubbles[k].height >> 1));
				bubbles[k].frame = advanceFrame(bubbles[k].frame, bubbles[k].firstFrame, bubbles[k].lastFrame, bubbles[k].tick, 5);
			}
		}
		// The player is drawn after the others so it appears on top; a trapped player shows no
		// canopy.
		if (!falseStart)
		{
			if (bubbles[playerIndex].chuteState > 0)
			{
				drawFrame(20 + playerIndex, bubbles[playerIndex].chuteFrame, bubbles[playerIndex].chuteWidth, bubbles[playerIndex].chuteHeight, bubbles[playerIndex].x - (bubbles[playerIndex].chuteWidth >> 1), (bubbles[playerIndex].y + (bubbles[playerIndex].height >> 1)) - bubbles[playerIndex].chuteHeight + 0);
				if (bubbles[playerIndex].landed)
				{
					bubbles[playerIndex].chuteFrame = advanceFrame(bubbles[playerIndex].chuteFrame, 8, 7, bubbles[playerIndex].tick, 2);
					if (bubbles[playerIndex].chuteFrame > 7)		bubbles[playerIndex].chuteState = 0;
				}
				else
				{
					bubbles[playerIndex].chuteFrame = advanceFrame(bubbles[playerIndex].chuteFrame, 3, 4, bubbles[playerIndex].tick, 2);
					if (bubbles[playerIndex].chuteFrame == 4 && bubbles[playerIndex].chuteState < 2)
					{
						bubbles[playerIndex].chuteState = 2;
						bubbles[playerIndex].floatTime = elapsedTime;
					}
				}
			}
		}
		if (!bubbles[playerIndex].dead)
		{
			if (!followCamera && bubbles[playerIndex].dropped && cameraY > -10 && bubbles[playerIndex].y < game.centerY / 2)
			{
				game.canvas.drawLine(bubbles[playerIndex].x - (bubbles[playerIndex].width >> 2), bubbles[playerIndex].y - bubbles[playerIndex].height, bubbles[playerIndex].x - (bubbles[playerIndex].width >> 2), bubbles[playerIndex].y);
				game.canvas.drawLine(bubbles[playerIndex].x, bubbles[playerIndex].y - bubbles[playerIndex].height - (bubbles[playerIndex].height >> 1), bubbles[playerIndex].x, bubbles[playerIndex].y);
				game.canvas.drawLine(bubbles[playerIndex].x + (bubbles[playerIndex].width >> 2), bubbles[playerIndex].y - bubbles[playerIndex].height, bubbles[playerIndex].x + (bubbles[playerIndex].width >> 2), bubbles[playerIndex].y);
			}
			drawFrame(10 + playerIndex, bubbles[playerIndex].frame, bubbles[playerIndex].width, bubbles[playerIndex].height, bubbles[playerIndex].x - (bubbles[playerIndex].height >> 1), bubbles[playerIndex].y - (bubbles[playerIndex].height >> 1));
			bubbles[playerIndex].frame = advanceFrame(bubbles[playerIndex].frame, bubbles[playerIndex].firstFrame, bubbles[playerIndex].lastFrame, bubbles[playerIndex].tick, 5);
		}
		else
		{ // player is dead: play the explosion once
			drawFrame(10 + playerIndex, bubbles[playerIndex].frame, bubbles[playerIndex].width, bubbles[playerIndex].height, bubbles[playerIndex].x - (bubbles[playerIndex].height >> 1), bubbles[playerIndex].y - (bubbles[playerIndex].height >> 1));
			bubbles[playerIndex].frame = advanceFrame(bubbles[playerIndex].frame, bubbles[playerIndex].firstFrame, bubbles[playerIndex].lastFrame, bubbles[playerIndex].tick, 5);
			// The explosion plays frames 0 to 6 of slot 60 once; advanceFrame then parks it at 7,
			// which fails the test.
			if (explosionFrame <= 6)
			{
				drawFrame(60, explosionFrame, game.imageHeight(60), game.imageHeight(60), bubbles[playerIndex].x - (game.imageHeight(60) >> 1), bubbles[playerIndex].y - (game.imageHeight(60) >> 1));
				explosionFrame = advanceFrame(explosionFrame, 7, 6, bubbles[playerIndex].tick, 2);
			}
		}
		// The hazard image is drawn last, over the player.
		if (falseStart)
		{
			int k = bubbles[playerIndex].y;
			if (bubbles[playerIndex].y == targetY && (level % 8 == 1 || level % 8 == 2))
			{
				k = wobbleY(bubbles[playerIndex].y);
			}
			drawTrap(level, k);
		}
	}

	private void initData()
	{
		System.out.println("...initData");
		// Start height and floor margin per size class; computeTimings at the end depends on them
		// and on groundLevel.
		if (sizeClass == 0 || sizeClass == 1)
		{
			startY = 30;
			floorMargin = 20;
		}
		else if (sizeClass == 2)
		{
			startY = 40;
			floorMargin = 30;
		}
		else if (sizeClass == 3)
		{
			startY = 50;
			floorMargin = 40;
		}
		else if (sizeClass == 4)
		{
			startY = 60;
			floorMargin = 40;
		}
		floorY = game.height - floorMargin;
		groundLevel = 440;
		maxDrop = groundLevel - game.height;
		cameraY = 0;
		falseStart = false;
		followCamera = false;
		finaleShown = false;
		dangerWarned = false;
		frameCount = 0;
		// New game: level 1, first round, intro pending, and repeatLevel true, so the first lost
		// level is not dropped.
		level = 1;
		landedCount = 0;
		season = 1;
		playerLost = false;
		tries = 0;
		levelIntro = true;
		order = new int[4];
		hitTimerLimit = 30;
		explosionFrame = 0;
		// No leader yet, and the clocks start from zero offsets.
		leaderIndex = -1;
		repeatLevel = true;
		displayedScore = 0;
		timeOffset = 0L;
		settledTime = 0L;
		startTime = 0L;
		computeTimings();
	}

	private void initBubbles()
	{
		System.out.println("...initBubbles");
		bubbles = new Bubble[4];
		int w = 0;
		for (int k = 0; k < 4; k++)
		{
			bubbles[k] = new Bubble();
			// Sprite and parachute strips must already be in slots 10 to 13 and 20 to 23, which
			// loading phase 0 guarantees.
			bubbles[k].height = game.imageHeight(10 + k);
			bubbles[k].width = bubbles[k].height;
			w += bubbles[k].width;
			// dx is -1, 0 or 1 px per frame of sway.
			bubbles[k].dx = game.random(3) - 1;
			bubbles[k].speed = 0;
			bubbles[k].chuteState = 0;
			bubbles[k].chuteFrame = 0;
			bubbles[k].chuteWidth = 24;
			bubbles[k].chuteHeight = game.imageHeight(20 + k);
			bubbles[k].tick = 0;
			// Each life starts at 32, which is also the shop's cap.
			bubbles[k].life = 32;
			bubbles[k].dead = false;
			bubbles[k].scored = false;
			bubbles[k].dropped = false;
			bubbles[k].floatTime = bubbles[k].openTime = bubbles[k].dropTime = 0L;
		}
		// Equal gaps around and between bubbles: width 176 with four 30-px bubbles gives gap 11
		// and centres 26, 67, 108 and 149.
		int x = (game.width - w) / (bubbles.length + 1);		// leave gaps around and between bubbles
		for (int k = 0; k < 4; k++)
		{
			bubbles[k].x = (k == 0 ? x : bubbles[k - 1].x + x) + (k == 0 ? bubbles[k].width >> 1 : bubbles[k].width);
			bubbles[k].homeX = bubbles[k].x;
			bubbles[k].y = startY;
		}
	}

	private void resetBubbles()
	{
		// Puts bubbles back at the top for a new round; life, points and coins carry over.
		System.out.println("...resetBubbles");
		int w = 0;
		for (int k = 0; k < 4; k++)
			w += bubbles[k].width;
		int x = (game.width - w) / (bubbles.length + 1);		// leave gaps around and between bubbles
		for (int k = 0; k < 4; k++)
		{
			bubbles[k].dx = game.random(3) - 1;
			bubbles[k].speed = 0;
			bubbles[k].x = (k == 0 ? x : bubbles[k - 1].x + x) + (k == 0 ? bubbles[k].width >> 1 : bubbles[k].width);
			bubbles[k].homeX = bubbles[k].x;
			bubbles[k].y = startY;
		}
		for (int k = 0; k < 4; k++)
		{
			bubbles[k].landed = false;
			bubbles[k].chuteState = 0;
			bubbles[k].chuteFrame = 0;
			bubbles[k].dropped = false;
			bubbles[k].scored = false;
			bubbles[k].floatTime = bubbles[k].openTime = bubbles[k].dropTime = 0L;
			bubbles[k].tick = 0;
		}
	}

	private void resetData()
	{
		// Per-round reset; level, tries, season and lives are kept.
		System.out.println("...resetData");
		cameraY = 0;
		falseStart = false;
		followCamera = false;
		finaleShown = false;
		dangerWarned = false;
		frameCount = 0;
		landedCount = 0;
		explosionFrame = 0;
		leaderIndex = -1;
		timeOffset = 0L;
		settledTime = 0L;
		for (int k = 0; k < 4; k++)
			hitTimers[k] = 0;
	}

	private void computeSeason()
	{	// two levels per season
		// Level 9 gives remainder 1 and season 1; level 5 gives season 3; level 8 gives 0, which
		// maps to season 4.
		int remainder = level % 8;
		if (remainder > 0 && remainder <= 2)		season = 1;
		else if (remainder > 2 && remainder <= 4)		season = 2;
		else if (remainder > 4 && remainder <= 6)		season = 3;
		else if (remainder > 6 || remainder == 0)		season = 4;
	}

	private void resetLife()
	{
		// Clears all points and restores the others' lives; the player keeps its reduced life
		// unless it is bought back in the shop.
		System.out.println("...resetLife");
		for (int k = 0; k < 4; k++)
		{
			bubbles[k].points = 0;
			if (k != playerIndex)		bubbles[k].life = 32;
		}
	}

	private void loadPhaseImages(int phase)
	{ // loads one group of images per call
		// Each call loads at most one group, draws the progress bar and returns; the next frame
		// goes on with the next empty slot.
		if (phase == 0)
		{
			for (int k = 0; k < 4; k++)
			{
				if (game.images[10 + k] == null)
				{
					// Progress values in phase 0: 0, 6, 12 and 18 for the sprite strips, then 24
					// to 30 for the canopies.
					game.loadImage(10 + k, "/bubble" + bubbleImages[k] + ".png", 0);
					drawBanner(6 * k);
					return;
				}
			}
			for (int k = 0; k < 4; k++)
			{
				if (game.images[20 + k] == null)
				{
					game.loadImage(20 + k, "/parachute" + parachuteImages[k] + ".png", 0);
					drawBanner(24 + 2 * k);
					return;
				}
			}
		}
		else if (phase == 1)
		{
			// Spring scenery is loaded here only in season 1; other seasons are loaded by
			// updateSeasonImages.
			if (game.images[30] == null && season == 1)
			{
				game.loadImage(30, "/spring_b.png", 0);
				game.loadImage(31, "/spring_f.png", 0);
				drawBanner(6);
				return;
			}
			if (game.images[38] == null)
			{
				game.loadImage(38, "/cloud1.png", 0);
				game.loadImage(39, "/cloud2.png", 0);
				game.loadImage(40, "/cloud3.png", 0);
				drawBanner(16);
				return;
			}
			if (game.images[5] == null)			game.loadImage(5, "/go.png", 0);
			if (game.images[6] == null && season == 1)			game.loadImage(6, "/web.png", 0);
			if (game.images[60] == null)
			{
				game.loadImage(60, "/explosion.png", 0);
				drawBanner(26);
				return;
			}
			if (game.images[14] == null)			game.loadImage(14, "/heart.png", 0);
			if (game.images[15] == null)
			{
				game.loadImage(15, "/coin.png", 0);
				drawBanner(32);
				return;
			}
		}
		// Reached only when no group in the phase was loaded on this call.
		loadingDone = true;
	}

	private void unloadImages()
	{
		// Frees every gameplay slot, including whichever season pairs are loaded, before the
		// menus.
		for (int k = 0; k < 4; k++)
		{
			game.images[10 + k] = null;
			game.images[20 + k] = null;
		}
		game.images[38] = null;
		game.images[39] = null;
		game.images[40] = null;
		game.images[5] = null;
		game.images[6] = null;
		game.images[60] = null;
		game.images[14] = null;
		game.images[15] = null;
		if (game.images[30] != null)
		{
			game.images[30] = null;
			game.images[31] = null;
		}
		if (game.images[32] != null)
		{
			game.images[32] = null;
			game.images[33] = null;
		}
		if (game.images[34] != null)
		{
			game.images[34] = null;
			game.images[35] = null;
		}
		if (game.images[36] != null)
		{
			game.images[36] = null;
			game.images[37] = null;
		}
		System.gc();
	}

	private void updateSeasonImages()
	{	// drop other seasons' images, load the current ones
		// Frees other seasons' backgrounds and hazards first so memory is released before the new
		// ones load.
		if (game.images[30] != null && season != 1)
		{
			game.images[30] = null;
			game.images[31] = null;
		}
		if (game.images[32] != null && season != 2)
		{
			game.images[32] = null;
			game.images[33] = null;
		}
		if (game.images[34] != null && season != 3)
		{
			game.images[34] = null;
			game.images[35] = null;
		}
		if (game.images[36] != null && season != 4)
		{
			game.images[36] = null;
			game.images[37] = null;
		}
		if (game.images[6] != null && season != 1)			game.images[6] = null;
		if (game.images[7] != null && season != 2)			game.images[7] = null;
		if (game.images[8] != null && season != 3)			game.images[8] = null;
		if (game.images[9] != null && season != 4)			game.images[9] = null;
		// Then loads the back and front layers and the hazard for the current season.
		if (game.images[30] == null && season == 1)
		{
			game.loadImage(30, "/spring_b.png", 0);
			game.loadImage(31, "/spring_f.png", 0);
		}
		if (game.images[32] == null && season == 2)
		{
			game.loadImage(32, "/summer_b.png", 0);
			game.loadImage(33, "/summer_f.png", 0);
		}
		if (game.images[34] == null && season == 3)
		{
			game.loadImage(34, "/autumn_b.png", 0);
			game.loadImage(35, "/autumn_f.png", 0);
		}
		if (game.images[36] == null && season == 4)
		{
			game.loadImage(36, "/winter_b.png", 0);
			game.loadImage(37, "/winter_f.png", 0);
		}
		if (game.images[6] == null && season == 1)			game.loadImage(6, "/web.png", 0);
		if (game.images[7] == null && season == 2)			game.loadImage(7, "/glass.png", 0);
		if (game.images[8] == null && season == 3)			game.loadImage(8, "/jail.png", 0);
		if (game.images[9] == null && season == 4)			game.loadImage(9, "/ice.png", 0);
	}

	private void drawBanner(int progress)
	{	// loading bar
		game.prepareFrame();
		// A bar 40 px narrower than the screen, centred at mid-height, thinner on size classes 0
		// to 2; text 12 sits above it.
		int w = game.width - 40;
		int x = (game.width - w) >> 1;
		int k = game.centerY;
		int h = sizeClass <= 2 ? 4 : 8;
		int z = sizeClass <= 2 ? 2 : 3;
		drawMenuBackground();
		game.drawBar(3, x, k, w, progress, h, z);
		game.canvas.setColor(0xffffff);
		game.drawString(texts[12], game.centerX, k - (h << 1) - 4, 65);
	}

	public final void runGameOverState()
	{		// shop between rounds: buy life with coins
		// Between levels: key -7 buys 5 life for 50 coins, capped at 32 (30 becomes 32), and key
		// -6 continues.
		if (game.game.initPending)
		{
			game.game.initPending = false;
			if (game.images[16] == null)		game.loadImage(16, "/medikit.png", 0);
		}
		game.canvas.setClip(0, 0, game.width, game.height);
		drawBackground();
		drawHud();
		game.drawImage(16, game.centerX, game.centerY + 8, 3);
		game.setColor(0xffffff);
		game.drawString(texts[25], game.centerX, game.centerY >> 1, 3);
		game.drawString(new StringBuffer().append(texts[26]).append(" ").append(50).append(" ").append(texts[27]).toString(), game.centerX, (game.centerY >> 1) + game.fontHeight + 2, 3);
		if (input.isKeyDown(-6))
		{
			// Continuing clears points and restores the others' life, frees the medikit image,
			// loads the new season and starts the level with setup.
			input.setKey(-6, false);
			resetLife();
			game.images[16] = null;
			computeSeason();
			updateSeasonImages();
			setState(10, true);
		}
		else if (input.isKeyDown(-7))
		{
			input.setKey(-7, false);
			if (bubbles[playerIndex].coins >= 50)
			{
				bubbles[playerIndex].life = bubbles[playerIndex].life + 5 > 32 ? 32 : bubbles[playerIndex].life + 5;
				bubbles[playerIndex].coins -= 50;
			}
		}
		drawSideLabels(texts[11], texts[24]);
		game.endFrame(frameDelay);
	}

	public final void runVictoryState()
	{
		if (game.game.initPending)
		{
			game.game.initPending = false;
			// Season 0 makes drawBackground paint plain white.
			season = 0;
			game.prepareFrame();
			game.clearFrame();
		}
		drawBackground();
		drawGameOverText();
		drawSideLabels(texts[6], "");
		if (input.isKeyDown(-6) || input.isPressed(5, true))
		{
			input.setKey(-6, false);
			unloadImages();
			if (hasNextLevel())			setState(15, true);
			else
			{
				setState(6, true);
				menuState = 0;
			}
		}
		game.endFrame(frameDelay);
	}

	public final void runCreditsState()
	{
		if (game.game.initPending)
		{
			game.game.initPending = false;
			season = 0;
			game.prepareFrame();
			game.clearFrame();
		}
		drawBackground();
		drawCompleteText();
		drawSideLabels(texts[6], "");
		if (input.isKeyDown(-6) || input.isPressed(5, true))
		{
			input.setKey(-6, false);
			unloadImages();
			if (hasNextLevel())			setState(15, true);
			else
			{
				setState(6, true);
				menuState = 0;
			}
		}
		game.endFrame(frameDelay);
	}

	public final void runSummaryState()
	{	// pause screen
		if (game.game.initPending)
		{
			// Stops slot 0 music on entry.
			game.game.initPending = false;
			sound.stop(0);
		}
		drawMenuBackground();
		game.setFont(mainFont);
		game.setColor(190, 30, 30);
		if (texts[32] != null)
		{
			game.drawString(texts[32], game.centerX, game.centerY - 15, 3);
			game.drawString(texts[33], game.centerX, game.centerY + 15, 3);
		}
		else
		{
			game.drawString("Game paused", game.centerX, game.centerY - 15, 3);
			game.drawString("Press 5 to continue", game.centerX, game.centerY + 15, 3);
		}
		// Fire returns to the stored state without setup, reloads the sounds and restarts menu
		// music if chosen.
		if (input.isPressed(5, true))
		{
			setState(game.game.lastState, false);
			loadMusic();
			if (sound.enabled && !sound.isPlaying(0) && musicChoice == 0)
			{
				sound.play(0, sound.volume, 100);
			}
			// Returning to play moves the level clock past the pause so timed events do not jump.
			if (game.game.lastState == 10)
			{ // shift the level clock past the pause
				timeOffset = timeOffset + (System.currentTimeMillis() - pauseStart);
				elapsedTime = System.currentTimeMillis() - timeOffset;
			}
		}
		game.endFrame(frameDelay);
	}

	private void initCreditsText()
	{
		lines = new String[150];
		game.setFont(smallFont);
		// Reads the help or credits file into lines, wrapped to the screen width minus 15.
		game.readText(textFile, -1, -1, lines, 0, game.width - 15);
		if (showCredits)
		{
			// Credits add the version string to their third line.
			lines[2] = new StringBuffer().append(lines[2]).append(" ").append(version).toString();
		}
		// Starting at row -5 leaves blank rows above the first line, since negative rows are
		// skipped.
		scrollRow = -5;
		scrollOffset = 0;
		menuFinished = false;
		game.canvas.setColor(255, 255, 255);
		lineHeight = game.fontHeight;
		// Rows that fit below the 20 px margin, with at least 3.
		visibleRows = (game.height - 20) / lineHeight;
		if (visibleRows < 3)
			visibleRows = 3;
		input.clear();
		game.prepareFrame();
		game.clearFrame();
	}

	public final void runCreditsScroll()
	{	// scrolling text (help or credits)
		if (game.game.initPending)
		{
			initCreditsText();
			game.game.initPending = false;
		}
		game.setFont(smallFont);
		drawMenuBackground();
		game.beginScroll();
		int k = 0;
		boolean flag;
		// Clips text between the top band and the two label lines at the bottom.
		game.canvas.setClip(0, 30, game.width, game.height - 30 - (lineHeight << 1));
		for (int k2 = scrollRow; k2 < scrollRow + visibleRows - 1; k2++)
		{
			k++;
			flag = k2 >= 0 & k2 < game.lineCount;
			if (flag)
			{
				game.drawString(lines[k2], 8, 30 + k * game.fontHeight - scrollOffset, 68);
			}
		}
		game.endScroll();
		drawSideLabels("", texts[8]);
		// Scrolls 1 px per frame; each lineHeight step moves the first row, keeping the offset
		// within two lines either way.
		scrollOffset++;
		if (scrollOffset >= 2 * lineHeight)
		{
			scrollOffset -= lineHeight;
			scrollRow++;
			// Ends two rows after the last line has passed.
			if (scrollRow > game.lineCount + 2)			menuFinished = true;
		}
		else if (scrollOffset <= -2 * lineHeight)
		{
			scrollOffset += lineHeight;
			scrollRow--;
		}
		// Up gives a net -2 px per frame and down a net +3, counting the automatic +1.
		if (input.isPressed(3, false))	scrollOffset -= 3;
		else if (input.isPressed(4, false))	scrollOffset += 2;
		else if (input.isKeyDown(-7) || input.isPressed(5, true))			menuFinished = true;
		// On exit, drops the text, resets the credits flag and the font, and returns to the title
		// without setup.
		if (menuFinished)
		{
			input.clear();
			lines = null;
			showCredits = false;
			game.setFont(mainFont);
			setState(6, false);			// go to menu
		}
		game.endFrame(frameDelay);
	}

	private static void logMessage(String s)
	{
		System.out.println(new StringBuffer().append("here ").append(s).toString());
	}

	private void drawBackground()
	{
		// Season 0 paints white and returns; seasons 1 to 4 paint a sky colour, draw the back
		// layer, the clouds, then the front layer.
		if (season == 0)
		{		// blank background
			game.canvas.setColor(0xffffff);
			game.canvas.setClip(0, 0, game.width, game.height);
			game.canvas.fillRect(0, 0, game.width, game.height);
			return;
		}
		if (season == 1)
		{
			game.canvas.setColor(27, 167, 255);
			game.canvas.fillRect(0, 0, game.width, game.height);
			// The ground layers sit at world y groundLevel, shifted by cameraY, so they rise into
			// view as the camera scrolls.
			game.drawImage(30, 0, groundLevel + cameraY, 36);
			drawClouds();
			game.drawImage(31, 0, groundLevel + cameraY, 36);
		}
		if (season == 2)
		{
			game.canvas.setColor(255, 195, 7);
			game.canvas.fillRect(0, 0, game.width, game.height);
			game.drawImage(32, 0, groundLevel + cameraY, 36);
			drawClouds();
			game.drawImage(33, 0, groundLevel + cameraY, 36);
		}
		if (season == 3)
		{
			game.canvas.setColor(56, 131, 236);
			game.canvas.fillRect(0, 0, game.width, game.height);
			game.drawImage(34, 0, groundLevel + cameraY, 36);
			drawClouds();
			game.drawImage(35, 0, groundLevel + cameraY, 36);
		}
		if (season == 4)
		{
			game.canvas.setColor(134, 184, 233);
			game.canvas.fillRect(0, 0, game.width, game.height);
			game.drawImage(36, 0, groundLevel + cameraY, 36);
			drawClouds();
			game.drawImage(37, 0, groundLevel + cameraY, 36);
		}
	}

	private void layoutClouds()
	{
		// Four columns at 0, a quarter, a half and three quarters of the width; cloud 0 takes a
		// random one and the others spread from it.
		int[] xPosition = {0, game.centerX >> 1, game.centerX, (game.centerX >> 1) + game.centerX};
		this.cloudX[0] = xPosition[game.random(4)];
		if (this.cloudX[0] == xPosition[0])
		{
			this.cloudX[1] = this.cloudX[0] + (game.centerX >> 1);
			this.cloudX[2] = this.cloudX[0] + game.centerX;
			this.cloudX[3] = this.cloudX[2];
			this.cloudX[0] = (game.centerX >> 1) + game.centerX;
		}
		else if (this.cloudX[0] == xPosition[1])
		{
			this.cloudX[1] = this.cloudX[0] + (game.centerX >> 1);
			this.cloudX[2] = this.cloudX[0] + game.centerX;
			this.cloudX[3] = this.cloudX[1];
		}
		else if (this.cloudX[0] == xPosition[2])
		{
			this.cloudX[1] = this.cloudX[0] + (game.centerX >> 1);
			this.cloudX[2] = this.cloudX[0] - (game.centerX >> 1);
			this.cloudX[3] = this.cloudX[0];
		}
		else
		{
			this.cloudX[1] = this.cloudX[0] - (game.centerX >> 1);
			this.cloudX[2] = this.cloudX[0] - game.centerX;
			this.cloudX[3] = this.cloudX[1];
		}
		int backImage;
		if (season == 2)		backImage = 32;
		else if (season == 3)		backImage = 34;
		else if (season == 4)		backImage = 36;
		else		backImage = 30;
		// Cloud 0 sits at the top of the back layer and the others are spaced equally above it;
		// with groundLevel 440, back height 100, screen 208 and cloud height 30, the step is 30,
		// giving 340, 310, 280 and 250.
		this.cloudY[0] = groundLevel - game.imageHeight(backImage);
		int yFrameSize = (this.cloudY[0] - game.height - game.imageHeight(40) - 10) / 3;
		this.cloudY[1] = this.cloudY[0] - yFrameSize;
		this.cloudY[2] = this.cloudY[1] - yFrameSize;
		this.cloudY[3] = this.cloudY[2] - yFrameSize;
	}

	private void drawClouds()
	{
		// Cloud y is in world space, so adding cameraY scrolls the clouds with the ground.
		game.drawImage(40, this.cloudX[3], this.cameraY + this.cloudY[3], 33);
		game.drawImage(38, this.cloudX[2], this.cameraY + this.cloudY[2], 33);
		game.drawImage(39, this.cloudX[1], this.cameraY + this.cloudY[1], 33);
		game.drawImage(40, this.cloudX[0], this.cameraY + this.cloudY[0], 33);
	}

	private void drawMenuOptions(int mode)
	{
		// Without the title image (mode 3), the list starts right under its height; otherwise 18
		// px lower, with rows fontHeight + 5 apart.
		int startY2 = mode == 3 ? game.imageHeight(2) : (game.imageHeight(2) + 18);
		int hilightY = startY2 - 8;
		for (int k = 0; k < optionCounts[mode]; k++)
		{
			int y = startY2 + k * (game.fontHeight + 5);
			game.drawString(texts[optionTextIds[mode][k]], game.centerX, y, 33);
		}
		// Arrows are spaced by the selected label's width and drawn 8 px above its row.
		drawArrows(game.stringWidth(texts[optionTextIds[mode][selectedOption]]), hilightY + selectedOption * (game.fontHeight + 5), true, true);
	}

	private void drawMenuBackground()
	{
		game.drawImage(3, game.centerX, game.centerY, 3);
	}

	private void drawTitleImage()
	{
		// The title image appears only in the main menu, leaving room for the in-game menu.
		if (menuState == 0)
		{
			game.drawImage(2, game.centerX, 0, 17);
		}
	}

	private int wobbleY(int y)
	{
		// Advances the shared frameCount from 0 to 18; the offset is 20 × sin(frameCount × 10)
		// shifted right by 9.
		frameCount++;
		if (frameCount > 18)
		{
			frameCount = 0;
		}
		return y + ((20 * game.sin(frameCount * 10)) >> 9);
	}

	private void drawTrap(int k, int y)
	{	// season hazard drawn over the player
		// Hazard slot 6 + ((level - 1) % 8) / 2 gives slots 6 to 9, two levels each; level 3 gives
		// slot 7.
		int s = 6 + (k - 1) % 8 / 2;
		// Offset against y by level: +4 when the remainder mod 8 is 0 or 7, 0 when it is 5 or 6,
		// and -7 otherwise.
		int k2 = k % 8 == 0 || k % 8 == 7 ? y + 4 : k % 8 == 5 || k % 8 == 6 ? y : y - 7;
		if (countdownOver)
		{
			game.drawImage(s, bubbles[playerIndex].x, k2, 3);
		}
		else
		{
			game.drawImage(s, bubbles[playerIndex].x, cameraY + k2, 3);
		}
	}

	private void drawArrows(int w, int y, boolean left, boolean right)
	{
		// Arrows sit 10 px beyond each end of a width w centred on the screen, bobbing with
		// frameCount from 0 to 18 in 40-degree steps.
		int x = (w >> 1) + 10;
		frameCount++;
		if (frameCount > 18)
		{
			frameCount = 0;
		}
		y += (10 * game.sin(frameCount * 40)) >> 8;
		if (left)
		{
			game.drawImage(4, game.centerX - x, y, 3);
		}
		if (right)
		{
			game.drawImage(4, game.centerX + x, y, 3);
		}
	}

	public final void loadMusic()
	{
		// Slots 0 and 1 hold the two music choices; 2 and 3 hold the drop and landing sounds.
		sound.load(0, "/menu.mid", 0);
		sound.load(1, "/level.mid", 0);
		sound.load(2, "/drop.mid", 0);
		sound.load(3, "/land.wav", 0);
	}

	private void saveRecord()
	{
		RecordStore musicInfo = null;

		// The record is a fixed 1024-byte buffer: musicChoice, the enabled flag (1 or 0) and the
		// volume, each four bytes at offsets 0, 4 and 8.
		byte buffer[] = new byte[recordSize];
		try
		{
			musicInfo = RecordStore.openRecordStore(recordName, true);
		}
		catch (Exception e1)
		{}
		int x = 0; // start address

		x = BubbleGame.writeInt(musicChoice, buffer, x);
		x = BubbleGame.writeInt(sound.enabled?1:0, buffer, x);
		x = BubbleGame.writeInt(sound.volume, buffer, x);

		try
		{
			// The first save into an empty store adds the record and keeps its id; after that the
			// same id is overwritten, including the id found by loadRecord.
			if (musicInfo.getNumRecords() == 0)	recordId = musicInfo.addRecord(buffer, 0, recordSize); // later saves overwrite it
			musicInfo.setRecord(recordId, buffer, 0, recordSize);
		}
		catch (Exception e1)
		{}
		try
		{
			musicInfo.closeRecordStore();
		}
		catch (Exception e1)
		{}
	}

	private void loadRecord()
	{
		RecordStore musicInfo = null;
		try
		{
			// Opens without creating; if the store is missing, the failure is caught and the
			// settings stay as they are.
			musicInfo = RecordStore.openRecordStore(recordName, false);
		}
		catch (Exception e1)
		{}
		try
		{
			// Takes the id just below the next free id, the latest added record, and reads the
			// three ints in the order saveRecord wrote them.
			recordId = musicInfo.getNextRecordID() - 1;
			byte buffer[] = musicInfo.getRecord(recordId);
			readOffset = 0;
			musicChoice = readInt(buffer);
			sound.enabled = readInt(buffer) == 1?true:false;
			sound.volume = readInt(buffer);
		}
		catch (Exception e1)
		{}
		try
		{
			musicInfo.closeRecordStore();
		}
		catch (Exception e1)
		{}
	}

	private int readInt(byte buffer[])
	{	// little-endian
		// Little-endian with bytes made unsigned: bytes 0x5A, 0, 0, 0 give 90; each call advances
		// readOffset by 4.
		int k = buffer[readOffset + 3] < 0?buffer[readOffset + 3] + 0x100:buffer[readOffset + 3];
		int a = (k <<= 8) + (buffer[readOffset + 2] < 0?buffer[readOffset + 2] + 0x100:buffer[readOffset + 2]);
		int b = (a <<= 8) + (buffer[readOffset + 1] < 0?buffer[readOffset + 1] + 0x100:buffer[readOffset + 1]);
		int c = (b <<= 8) + (buffer[readOffset] < 0?buffer[readOffset] + 0x100:buffer[readOffset]);
		readOffset += 4;
		return c;
	}

	private static int writeInt(int x, byte buffer[], int address)
	{
		// Writes the low byte first, matching readInt, and returns the next free offset.
		buffer[address] = (byte)x;
		buffer[address + 1] = (byte)(x >> 8);
		buffer[address + 2] = (byte)(x >> 16);
		buffer[address + 3] = (byte)(x >> 24);
		return address + 4;
	}

	private void drawSideLabels(String left, String right)
	{	// soft key labels
		// An empty string means no label on that side; the main font is restored after.
		game.setFont(smallFont);
		game.setColor(190, 30, 30);
		if (!left.equals(""))
		{
			game.drawString(left, 2, game.height, 36);
		}
		if (!right.equals(""))
		{
			game.drawString(right, game.width - 2, game.height, 40);
		}
		game.setFont(mainFont);
	}

	private void initFonts()
	{
		// Font indexes 2 and 3 are used after loadFonts has run.
		game.loadFonts();
		smallFont = 2;
		mainFont = 3;
	}

	private void chooseSizeClass()
	{
		// Height is tested first and width after: 176×208 is not under 180 high, so width 176
		// gives class 2.
		if (game.height < 160)		sizeClass = 0;
		else if (game.height < 180)		sizeClass = 1;
		else if (game.width < 240)		sizeClass = 2;
		else if (game.width < 352)		sizeClass = 3;
		else
			sizeClass = 4;
	}

	private void setState(int state, boolean redraw)
	{
		// With redraw true the next state method runs its setup block; false resumes it as it was.
		game.game.state = state;
		game.game.initPending = redraw;
	}

	private void pickBubbleImages()
	{	// four different images out of 1-8
		// Rejection sampling: redraws until a number from 1 to 8 differs from those already taken,
		// and k moves on only when it does.
		for (int k = 0; k < 4;)
		{
			boolean dup = false;
			int imgNum = game.random(8) + 1;
			for (int l = 0; l < k; l++)
			{
				if (bubbleImages[l] == imgNum)
				{
					dup = true;
					break;
				}
			}
			if (!dup)
			{
				bubbleImages[k] = imgNum;
			}
			if (!dup)
				k++;
		}
	}

	private void pickParachuteImages()
	{
		// Same method as for the bubble strips, for the parachute strips.
		for (int k = 0; k < 4;)
		{
			boolean dup = false;
			int imgNum = game.random(8)+1;
			for (int l = 0; l < k; l++)
			{
				if (parachuteImages[l] == imgNum)
				{
					dup = true;
					break;
				}
			}
			if (!dup)
			{
				parachuteImages[k] = imgNum;
			}
			if (!dup)
				k++;
		}
	}

	// draws one frame of a horizontal sprite strip
	private void drawFrame(int i, int n, int animWidth, int animHeight, int x, int y)
	{
		// Clips to one frame cell and draws the whole strip shifted left: frame 3 with width 24
		// draws the strip 72 px left of x, then the full clip is restored.
		if (game.images[i] == null)			return;
		n *= animWidth;
		game.canvas.setClip(x, y, animWidth, animHeight);
		game.drawImage(i, x - n, y, 20);
		game.canvas.setClip(0, 0, game.width, game.height);
	}

	private static int advanceFrame(int frame, int firstFrame, int lastFrame, int frameBuffer, int delayBeats)
	{
		// Advances only on ticks divisible by delayBeats; with delay 5 tick 10 advances and tick
		// 11 does not.
		if (delayBeats == 1 || frameBuffer % delayBeats == 0)
		{
			frame++;
		}
		// Past lastFrame it wraps to firstFrame; with firstFrame above lastFrame, as in (8, 7),
		// the frame is parked past the end, which callers use to stop.
		if (frame > lastFrame)
		{
			frame = firstFrame;
		}
		return frame;
	}

	private void setAnim(int k, int frame, int first, int last)
	{
		// Writes the bubble's current frame and loop range; callers fill these from
		// setExpressionRange.
		bubbles[k].frame = frame;
		bubbles[k].firstFrame = first;
		bubbles[k].lastFrame = last;
	}

	private void applyRankAnims()
	{
		// Gives each bubble the expression for its place, 1 for order[0].
		for (int k = 0; k < 4; k++)
		{
			applyBubbleRule(order[k], k + 1);
		}
	}

	private void applyBubbleRule(int k, int rank)
	{	// choose an animation for the bubble's finishing place
		// Rank 1 picks a happy expression, 2 any expression 0 to 8, and 3 or 4 an unhappy one; any
		// other rank reuses the last range chosen.
		switch (rank)
		{
		case 1:
			expression = pickOneOf(2, 6, 7, 8);
			break;
		case 2:
			expression = game.random(9);
			break;
		case 3:
			expression = pickOneOf(0, 3, 4, 5);
			break;
		case 4:
			expression = pickOneOf(0, 3, 4, 5);
			break;
		default:
			setAnim(k, animStart, animFrom, animTo);
			return;
		}
		setExpressionRange(expression);
		setAnim(k, animStart, animFrom, animTo);
	}

	private void setExpressionRange(int idx)
	{
		// The animation starts on the first frame of the row.
		animStart = slotRanges[idx][0];
		animFrom = slotRanges[idx][0];
		animTo = slotRanges[idx][1];
	}

	// returns a random value in 0..8 that is one of the given ones
	private int pickOneOf(int choice1, int choice2, int choice3)
	{
		// Keeps drawing random(9) until it matches a choice, so each choice must be in 0 to 8 for
		// the loop to end.
		for (; ; )
		{
			int value = game.random(9);
			if (value == choice1 || value == choice2 || value == choice3)
				return value;
		}
	}

	private int pickOneOf(int choice1, int choice2, int choice3, int choice4)
	{
		// Four-choice form of the same rejection loop.
		for (; ; )
		{
			int value = game.random(9);
			if (value == choice1 || value == choice2 || value == choice3 || value == choice4)
				return value;
		}
	}

	private int pickRandomExcept(int excluded)
	{
		// Returns any of 0 to 8 other than excluded, by redrawing on a match.
		for (; ; )
		{
			int value = game.random(9);
			if (value != excluded)
				return value;
		}
	}
}
