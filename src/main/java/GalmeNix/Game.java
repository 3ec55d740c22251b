/*
 * Runs a bubble parachute game as a set of loop methods, each drawing one screen. changeState
 * writes the next state number into lSer.lCan.prgState and sets lSer.lCan.iniState; a loop that
 * finds iniState set does its one-time setup and clears it. Most loops draw a background, read
 * keys through lInp and end with lSer.sync(syncRate). In play, playGame runs the countdown, starts
 * rival bubbles, opens parachutes, moves bubbles, scrolls the world with fixed-point physics and
 * scores landings; pointsLoop then ranks the round and sets the level. Many methods share
 * frameCounter and the currentFrame, startFrame and endFrame out-fields, and sound options persist
 * in a record store.
 */
package GalmeNix;

import javax.microedition.rms.RecordStore;

/**
 * All screen, round and option state lives in instance fields. Serv draws images and text, Sound
 * plays audio and Input reports keys, so a new Game is only usable through the Canv-taking
 * constructor.
 */
public class Game
{

    /**
     * Image slots in lSer.bob are shared by number across methods, so a slot freed here, by
     * setting it to null, is reloaded lazily by the next loop that checks for null.
     */
    Serv lSer;
    Sound lSnd;
    private Input lInp;

    //temp
    private int frameCounter = 0;
    /**
     * Filled by lSer.initStrings from the chosen language file and read by fixed index, for
     * example [5] and [8] as soft-key labels. A missing index shows as null, which
     * checkPlayMessage and explicitPauseLoop test for.
     */
    private String[] messageString;
    private String viewFileName;
    /**
     * Passed to lSer.sync at the end of most loops. It also sets timeParachuteOpening (100 * 2 * 4
     * = 800 ms) and delays the player's parachute braking by one step.
     */
    private int syncRate = 100; //ms

    //game values
    private static final short SCREEN_SIZE_128x128 = 0;
    /**
     * setScreenSize picks one of these from lSer.maxX: below 176, below 240, below 352, or larger.
     * Layout offsets are then chosen per size.
     */
    private static final short SCREEN_SIZE_176x208 = 1;
    private static final short SCREEN_SIZE_240x320 = 2;
    private static final short SCREEN_SIZE_352x416 = 3;

    /**
     * Base slots in lSer.bob: bubble i uses slot START_BUBBLE + i and its parachute
     * START_PARACHUTE + i, so with four bubbles slots 10..13 and 20..23 are taken.
     */
    private static final int START_BUBBLE = 10;
    private static final int START_PARACHUTE = 20;
    /**
     * Number of distinct bubble and parachute image files that randomFourBubbles and
     * randomFourParachutes pick from, by file number starting at 1.
     */
    private static final int BUBBLE_AVAILABLE = 8;

    //number of bubbles
    private static final int BUBBLE_NUMBER = 4;

    private static final int Y_SPEED_INITIAL = 0;
    /**
     * Full life for every bubble; first aid adds FIRST_AID_LIFE up to this cap, and the life bars
     * are drawn against it.
     */
    private static final int FULL_LIFE = 32;
    private static final int MAX_LEVEL = 40;
    /**
     * Rounds played on one level before pointsLoop moves the level up or down.
     */
    private static final int MAX_TRIES = 3;
    private static final int FIRST_AID_PRICE = 50;
    private static final int FIRST_AID_LIFE = 5;
    private static final int MAX_HIGH_SCORES = 10;

    //local
    private static final int PARACHUTE_WIDTH = 45;
    /**
     * A frame advances when the bubble timer, cycling 0..20, is a multiple of the rate. With 5
     * that is timer 0, 5, 10, 15 and 20, so five steps per 21 calls.
     */
    private static final int BUBBLE_ANIMATION_RATE = 5;
    private static final int PARACHUTE_ANIMATION_RATE = 2;
    private static final int EXPLOSION_ANIMATION_RATE = 2;
    /**
     * Fixed-point scale: yVelocity holds px/s times 1000, so yVelocity / THOUSAND is px/s.
     * Displacement is velocity times elapsed ms divided by MILLION.
     */
    private static final int THOUSAND = 1000;
    private static final int MILLION = 1000000;
    //first and last frame of each expression
    private int[][] bubbleExpressions =
    {
	{  0,  9 },
	{ 10, 19 },
	{ 20, 23 },
	{ 24, 33 },
	{ 34, 43 },
	{ 44, 53 },
	{ 54, 63 },
	{ 64, 69 },
	{ 70, 81 },
    };
    /**
     * Parachute strip frames: 0..4 open the canopy, 3 and 4 then alternate in flight, and after
     * landing the strip runs up to PARACHUTE_CLOSE before it stops being drawn.
     */
    private static final int PARACHUTE_START = 0;
    private static final int PARACHUTE_FULL = 4;
    private static final int PARACHUTE_CLOSE = 7;
    /**
     * Explosion strip in slot 60 plays frames 0..6 once for a dead chosen bubble.
     */
    private static final int EXPLOSION_START = 0;
    private static final int EXPLOSION_END = 6;

    /**
     * Height in px of the scrolling world; backgroundY runs from 0 down to lSer.maxY -
     * backgroundHeight.
     */
    private static final int BACKGROUND_HEIGHT = 800;
    /**
     * Accelerations in px/s²: gravity before the canopy opens, strong braking while it opens, then
     * a slight pull once it is full.
     */
    private static final int ACCELERATION_GRAVITY = 100;
    private static final int ACCELERATION_OPEN = -200;
    private static final int ACCELERATION_FULL = 10;

    //typical screen dimensions
    private short screenSize;
    private byte[] imagePalette = new byte[768];

    //bubbles in play
    private Bubble[] bubble;

    //local
    private int yStart;  //from Y up to start the game
    /**
     * Screen y at which a landed bubble is drawn: lSer.maxY - hGround.
     */
    private int yGround; //Y on the ground
    private int hGround; //height of free space at the bottom

    /**
     * Index of the player's bubble in bubble[]; it is set from currentBubbleSelect when the player
     * confirms a choice.
     */
    private short nChosenBubble = 1;
    /**
     * Vertical gap from bubble to parachute anchor; set to 15 when a round starts and used for xp
     * and yp when a canopy opens.
     */
    private int distbp; //distance bubble - parachute

    /**
     * Starts at 1 in initData. It moves between 1 and MAX_LEVEL in pointsLoop, and going past
     * MAX_LEVEL ends the game with a win.
     */
    private int gameLevel; //level of the game
    /**
     * Count of bubbles landed this round; checkBubbleHealth uses it for points and money, and
     * resetData sets it back to 0.
     */
    private int orderGrounded;
    private boolean gameOver;
    private boolean isLevelShown;
    /**
     * Counts rounds on this level; after MAX_TRIES it resets and the level changes. It also picks
     * the random bar in checkOpenParachute.
     */
    private int nTries; //counter of tries performed on same level
    /**
     * Bubble indices sorted by points, best first, rebuilt by getListOrder when pointsLoop starts.
     */
    private int[] listOrder;

    /**
     * 0 shows the plain white backdrop; 1..4 pick one of the four season image pairs in slots
     * 30..37 and the matching obstacle image 6..9.
     */
    private int backgound_flag = 0;
    /**
     * Row highlighted in the bubble chooser, kept between visits so the last choice stays
     * selected.
     */
    private int currentBubbleSelect = 0; //current selected bubble
    /**
     * lifeLostRise, preLife, xCloud and yCloud are indexed by bubble or cloud number and must hold
     * at least BUBBLE_NUMBER entries.
     */
    private int[] lifeLostRise = new int[BUBBLE_NUMBER];
    /**
     * Life just before landing, so drawLifeLost can show (preLife - life) * 10 as the amount lost.
     */
    private int[] preLife = new int[BUBBLE_NUMBER];
    /**
     * Height in px that the life-lost text rises; set to 30 in initData, and checkLaunchOver waits
     * for it.
     */
    private int lifeLostH;
    private int currentScore;
    /**
     * Guards checkCurrentScore so a round adds its score once; resetData clears it.
     */
    private boolean isScoreChecked;
    /**
     * Row of drawHighScores that blinks; -1 leaves every row steady.
     */
    private int iNewHighScore = -1;
    /**
     * Current frame of the explosion; resetData returns it to 0 for the next death.
     */
    private int explosionFrame = 0;
    /**
     * Font indexes set by initFont; drawSoftKey and drawInformation switch to smallFont and back
     * to regularFont.
     */
    private int regularFont;
    private int smallFont;
    /**
     * Times in ms with the paused time removed (System.currentTimeMillis() - timePause), so a
     * pause does not move the countdown or the physics.
     */
    private long initTime; //ms
    private long previousTime; //ms
    private long currentTime; //ms
    /**
     * Countdown limits in ms after initTime: text until 2000, "three" until 2500, "two" until
     * twoToOne, "one" until oneToGo, then the "go" image shows for goTime.
     */
    private int readyToThree;
    private int threeToTwo;
    private int twoToOne;
    private int oneToGo;
    private int goTime;
    /**
     * Screen y where a false-started chosen bubble is held: four times its height.
     */
    private int falseStartPosition;
    private int firstStartFalling; //the 1st bubble started to fall
    /**
     * Money shown on screen; drawInformation raises it by 5 per call toward the real amount, so a
     * gain of 80 counts up over 16 calls.
     */
    private int previousMoney;
    private boolean falseStart;
    /**
     * Set when play leaves for the pause menu; the paused span is added to timePause on return.
     */
    public long pauseStart; //time the pause started
    public long timePause; //total paused time

    /**
     * Cloud x on screen and y in world coordinates; drawCloud adds backgroundY, so clouds scroll
     * with the world.
     */
    private int[] xCloud = new int[4];
    private int[] yCloud = new int[4];

    private int soundType; //0=music, 1=effects
    /**
     * Ten scores drawn by drawHighScores; initHighScores zeroes them.
     */
    int[] highScores = new int[MAX_HIGH_SCORES];
    /**
     * Per-language number read from each language file, stored from index 1 like langs.
     */
    private int[] nFlag = new int[10];
    private String[] langs = new String[10];  //language names

    public Game() {}
    /**
     * Builds the services in order: Serv from the canvas, Sound on top of Serv, then fonts and the
     * screen size class, which need Serv's metrics.
     */
    public Game(Canv canv)
    {

	System.out.println("Init Game....");

	lSer = new Serv(canv);
	lSnd = new Sound(lSer);
	lInp = canv.lInp; //lInp and canv.lInp are the SAME object

	// 150 slots for localised strings; initStrings fills them once the language is chosen.
	messageString = new String[150];

	initFont();
	setScreenSize(); //screenSize

    }
    /**intro stuff*/
    int introY = 0;
    /**
     * introX sways between -6 and 6 as introXVelocity flips past 5 and -5.
     */
    int introX = 0;
    int introXVelocity = 1;

    int randomBubbleImage; //loaded bubble images: 1-7;
    int randomParachuteImage; //loaded parachute images: 1-7;
    /** Bubble used for the intro */
    private Bubble randomBubble;
    /**
     * getBubbleExpression picks a row of bubbleExpressions, and getBubbleExpressionFrame copies
     * its first and last frame into currentFrame, startFrame and endFrame for initBubbleFrame to
     * store.
     */
    private int currentExpression;
    private int currentFrame;
    private int startFrame;
    private int endFrame;
    /**
     * Language wheel state: nLanguages flags, turnStep degrees turned per call, angStep degrees
     * between flags, and the screen positions of each flag.
     */
    private int nLanguages;
    private int turnStep;
    private int angStep;
    private int[] flagX;
    private int[] flagY;

    /** Init a black screen,*/
    void initScreenLoop() {
	// Sets state 2 with setup pending and clears the whole screen to black.
	lSer.lCan.prgState = 2;
	lSer.lCan.iniState = true;
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	lSer.lGra.setColor(0, 0, 0);
	lSer.lGra.fillRect(0, 0, lSer.maxX, lSer.maxY);
    }

    /** loop that runs the intro*/
    void introMForumLoop() {

	// One-time setup: an idle expression (0, 1, 4 or 6) and random bubble and parachute image
	// numbers for the falling logo.
	if (lSer.lCan.iniState) {
	    lSer.lCan.iniState = false;
	    randomBubble = new Bubble();
	    currentExpression = getBubbleExpression(0,  1,  4,  6);
	    getBubbleExpressionFrame(currentExpression);
	    randomBubble.frame = currentFrame;
	    randomBubble.startFrame = startFrame;
	    randomBubble.endFrame = endFrame;

	    randomBubble.parachuteFrame = PARACHUTE_START;
	    randomBubble.timer = 0;

	    randomBubbleImage = lSer.rand(7) + 1;
	    randomParachuteImage = lSer.rand(7) + 1;
	}

	// Marks the frame start that lSer.sync at the end waits against.
	lSer.initSync();

	// The logo falls 3 px per call until it passes maxYH minus a quarter of maxYH, then 6 px.
	if (introY < lSer.maxYH - (lSer.maxYH >> 2) )
	{
	    introY += 3;
	}
	else
	{
	    introY += 6;
	}
	// The timer cycles 0..20; updateAnimationFrame advances frames when it is a multiple of the
	// rate.
	if (++randomBubble.timer > 20)
	{
	    randomBubble.timer = 0;
	}

	introX += introXVelocity;
	if (introX > 5) introXVelocity = -1;
	if (introX < -5) introXVelocity = 1;

	// Images load lazily the first time their slot is null, so the intro works whether or not the
	// menu image was loaded earlier.
	if (lSer.bob[1] == null) { lSer.loadBob(1, "/microforum.png",0); }
	if (lSer.bob[3] == null) { lSer.loadBob(3, "/menu.png",0); }
	// Bubble strips hold square frames side by side, so the width is set equal to the image
	// height.
	if (lSer.bob[START_BUBBLE +  randomBubbleImage] == null)
	{
	    lSer.loadBob(START_BUBBLE + randomBubbleImage,
			 "/bubble" + randomBubbleImage + ".png",0);

	    randomBubble.h = lSer.bobH(START_BUBBLE + randomBubbleImage);
	    randomBubble.w = randomBubble.h;
	}
	if (lSer.bob[START_PARACHUTE + randomParachuteImage] == null)
	{
	    lSer.loadBob(START_PARACHUTE + randomParachuteImage,
			 "/parachute" + randomParachuteImage + ".png",0);

	    randomBubble.parachuteWidth   = PARACHUTE_WIDTH;
	    randomBubble.parachuteHeight  = lSer.bobH(START_PARACHUTE +
						       randomParachuteImage);
	}
	// The menu image is the backdrop and repaints the whole screen area it covers before the
	// sprites.
	drawMenuBackground();

	// Centres the 45 px parachute on the swaying x.
	int px =   lSer.maxXH + introX - (randomBubble.parachuteWidth >> 1);
	int py = introY;
	// Above seven-eighths of maxYH the logo falls with the bubble. Below it the logo is pinned
	// there and the parachute is drawn and animated over the bubble.
	if (introY < lSer.maxYH - (lSer.maxYH >> 3) )
	{
	    lSer.putBob(1, lSer.maxXH + introX, introY, Serv.ALIGN_HCVC);
	}
	else
	{
	    if (randomBubble.modeParachute == 0)
	    {
		randomBubble.modeParachute = 1;
	    }
	    drawImageAnimations(START_PARACHUTE + randomParachuteImage,
				randomBubble.parachuteFrame,
				randomBubble.parachuteWidth,
				randomBubble.parachuteHeight,
				px,
				py);

	    // Plays canopy frames 0..4 once, then loops 3 and 4 because the wrap start is
	    // PARACHUTE_FULL - 1.
	    randomBubble.parachuteFrame = updateAnimationFrame(randomBubble.parachuteFrame,
						      PARACHUTE_FULL - 1,
						      PARACHUTE_FULL,
						      randomBubble.timer,
						      PARACHUTE_ANIMATION_RATE);


	    lSer.putBob(1, lSer.maxXH, lSer.maxYH - (lSer.maxYH >> 3),
			Serv.ALIGN_HCVC);
	}

	// Mode 1 is a one-step flag: the first time the canopy appears, the bubble switches once to a
	// landing expression (2, 6 or 7) and the mode moves to 2.
	if (randomBubble.modeParachute == 1)
	{
	    randomBubble.modeParachute = 2;
	    currentExpression = getBubbleExpression(2,  6,  7);
	    getBubbleExpressionFrame(currentExpression);
	    randomBubble.frame = currentFrame;
	    randomBubble.startFrame = startFrame;
	    randomBubble.endFrame = endFrame;
	}
	// The bubble hangs one height below the logo or parachute and is centred on the swaying x.
	int x = lSer.maxXH  + introX - (randomBubble.h >> 1);
	int y =  introY + randomBubble.h;

	drawImageAnimations(START_BUBBLE + randomBubbleImage,
			    randomBubble.frame,
			    randomBubble.w,
			    randomBubble.h,
			    x,
			    y);

	//update frame
	randomBubble.frame = updateAnimationFrame(randomBubble.frame,
					     randomBubble.startFrame,
					     randomBubble.endFrame,
					     randomBubble.timer,
					     BUBBLE_ANIMATION_RATE);
	lSer.sync(syncRate);

	frameCounter++;
	// Leaves after 150 frames or once the logo falls below the screen. The logo, bubble and
	// parachute slots are freed; menu slot 3 is kept for the menus.
	if (frameCounter > 150||
	    introY > lSer.maxY )
	{
	    changeState(3, false);
	    frameCounter = 0;
	    lSer.bob[1] = null;
	    lSer.bob[START_BUBBLE + randomBubbleImage] = null;
	    lSer.bob[START_PARACHUTE + randomParachuteImage] = null;
	}
    }

    /** Splash screen */
    void splashLoop()
    {

	// Clears and shows the splash image for 26 calls, then frees it and moves to state 4 with
	// setup pending.
	lSer.initSync();
	lSer.clearIMC();
	if (lSer.bob[2] == null) { lSer.loadBob(2, "/splash.png",0); }

	lSer.putBob(2, 0, 0, Serv.ALIGN_HLVT);

	lSer.sync(syncRate);

	frameCounter++;

	if (frameCounter > 25)	{

	    changeState(4, true);
	    frameCounter = 0;
	    lSer.bob[2] = null;
	    System.gc();
	}
    }

/**
   Initialization language loop: finds external language files
*/
    private void initLanguageLoop()
    {
	boolean found = true;

	// Probes /menu01.txt, /menu02.txt and so on until a file fails to open. The count ends one
	// past the last found, hence the decrement: with two files numOfLang ends at 2.
	lSer.numOfLang = 1;
	while (found)
	{
	    found = lSer.openFile("/menu0" + lSer.numOfLang + ".txt");
	    if (found)
	    {
		lSer.closeFile();
		lSer.numOfLang ++;
	    }
	}
	lSer.numOfLang --;
	// With no language file, langs and nFlag stay empty and currLang is left as it was.
	if (lSer.numOfLang < 1) return;

	lSer.currLang = 1;
	 if (lSer.currLang > lSer.numOfLang) lSer.currLang = 1;

	//get String language and int native
	for (int iLanguage = 1; iLanguage <= lSer.numOfLang; iLanguage++)
	{
	    // Language n fills langs[n] and nFlag[n], so both arrays are used from index 1; their
	    // length of 10 allows languages 1..9.
	    langs[iLanguage] = lSer.initStrings ("/menu0" + iLanguage + ".txt",
						  0, 1, messageString, 0,
						  3200);

	    nFlag[iLanguage] = lSer.toInt(lSer.initStrings
				 ("/menu0" + iLanguage + ".txt",
				  0, 2, messageString, 0,
				  3200));

	}

    }

     private int  bit_shift=1;
     private int  ang = 90;
     private int  incr,old_ang;
     private boolean flashFlag;
     private boolean isLoadingDone;
     private int currentPercentage;
     private int loadingFlag;

    /**Language selection loop*/
    void languageLoop()

    {
	// Setup counts the languages, spaces them evenly round the wheel and finds a turn step that
	// divides that spacing.
	if (lSer.lCan.iniState)
	{
	    initLanguageLoop();
	    lSer.lCan.iniState = false;
	    nLanguages = lSer.numOfLang;
	    turnStep = nLanguages;
	    angStep = 360 / nLanguages;
	    // The turn stops on a whole step only if turnStep divides angStep: 4 languages turn
	    // by 3 degrees a frame.
	    while (angStep % turnStep != 0) turnStep--;
	    flagX = new int[nLanguages];
	    flagY = new int[nLanguages];
	    old_ang = ang;
	    frameCounter = 0;
            // On the smallest screen the wheel radius, and the rectangle offset that matches it,
            // is halved once more.
            if (screenSize == SCREEN_SIZE_128x128) {bit_shift=2;}
	    lSer.initSync();

	}

	lSer.clearIMC();
	// incr is ±turnStep degrees per frame. It is cleared once ang has moved a whole multiple
	// of angStep from old_ang; with 3 languages that takes 40 frames.
	ang = (ang + 360 + incr) % 360;
	if (incr != 0) {
	    if (((ang + angStep - old_ang) % angStep) == 0) incr = 0;
	}
	// Maps the wheel angle to the language whose flag sits at 90 degrees, in the rectangle. With 3
	// languages and ang = 90: 90/120 + 1 = 1, (5 - 1) % 3 = 1, so language 1. At ang = 210 the
	// same formula gives language 3.
	int currSelLang  = ((ang / angStep) + 1);
	currSelLang = (nLanguages + 2 + 90 / angStep - currSelLang) % nLanguages;
	if (currSelLang == 0) currSelLang = nLanguages;

	// The language under the rectangle becomes current at once, so the later string load uses it.
	lSer.currLang = currSelLang;

	drawMenuBackground();

	for (int i = 0; i  < nLanguages; i++)
	{
	    // Flag i sits i * angStep degrees further round the wheel, offset 10 px left and 5 px up
	    // so the flag is centred on the point.
	    int ag = (ang + i*angStep) % 360;
	    flagX[i] = lSer.maxXH - 10 +(lSer.cos(ag) >> bit_shift);
	    flagY[i] = lSer.maxYH - 5  + (lSer.sin(ag) >> bit_shift);
	    lSer.putFlag(i+1,flagX[i],flagY[i],1);
	}

	// A new turn is accepted only when the last one has finished (incr == 0); old_ang records
	// where it started so the stop test works.
	if ((lInp.isActActivated(Input.ACT_UP, true) ||
	     lInp.isActActivated(Input.ACT_LEFT, true)) && (incr == 0))
	{
	    incr = -turnStep;
	    old_ang = ang;
	}
	if ((lInp.isActActivated(Input.ACT_DOWN, true) ||
	     lInp.isActActivated(Input.ACT_RIGHT, true)) && (incr == 0))
	{
	    incr = turnStep;
	    old_ang = ang;
	}

	// Confirming moves to state 5, reloads all strings in the chosen language, loads sounds and
	// then the saved options, so the saved volume is the one applied.
	if (lInp.isActActivated(Input.ACT_FIRE, true) ||
	    lInp.keyStateGet(Input.SOFTKEY_LEFT))
	{
	    lInp.keyStateSet(Input.SOFTKEY_LEFT,false);

	    //go to next loop
	    changeState(5, true);
	    //reload strings in the chosen language

	    lSer.initStrings ("/menu0" + lSer.currLang +
			      ".txt",-1 , -1, messageString, 0, 640);

	    loadAllSound();
	    loadOptions();
	    lSnd.setVolume(0,lSnd.soundVol);

	}

	//flashing rectangle
	lSer.lGra.setColor(190, 30, 30);
	// Shares frameCounter with the other blinking effects. The rectangle is hidden while flashFlag is
	// set, from frame 3, and the counter wraps at 6.
	frameCounter++;
	if (flashFlag && (frameCounter > 3))
	{
	    flashFlag = false;
	    if (frameCounter == 6) frameCounter = 0;
	}
	else
	{
	    lSer.lGra.drawRect(lSer.maxXH - 10,lSer.maxYH - 5 + (128 >> bit_shift), 15, 10 );
	    flashFlag = true;
	}

	lSer.setFont(regularFont);
	// Shows the name of the language under the rectangle in the centre of the wheel.
	lSer.text(langs[currSelLang],lSer.maxXH,lSer.maxYH,
		  Serv.ALIGN_HCVC);
	drawSoftKey("Ok","");
	lSer.sync(syncRate);
    }

    /**
     * First sound screen: left turns sound off, right turns it on, confirm goes to the main menu
     * (state 6, menu 0), and the right soft key goes to state -1.
     */
    void initSoundLoop()
    {
      if (lSer.lCan.iniState)
      {
	// Loads the menu backdrop and the cursor image in slot 4, used by drawSelectors.
	lSer.initSync();
	lSer.lCan.iniState = false;
	//load menu images
	if (lSer.bob[3] == null) lSer.loadBob(3, "/menu.png",0);
	if (lSer.bob[4] == null) lSer.loadBob(4, "/cursor.png",0);
	}
	lSer.clearIMC();
	drawMenuBackground();
	lSer.text(messageString[2], lSer.maxXH , lSer.maxYH -(lSer.currTextHeight + 3),Serv.ALIGN_HCVC);
	//system preferences

	if (lInp.isActActivated(Input.ACT_LEFT, true))
	{
	    if (lSnd.soundOn == true)
		lSnd.soundOn = false;
	}
	else
	    if (lInp.isActActivated(Input.ACT_RIGHT, true))
	    {
		if (lSnd.soundOn == false)
		    lSnd.soundOn = true;
	    }
	    else
		if (lInp.isActActivated(Input.ACT_FIRE, true) ||
		    lInp.keyStateGet(Input.SOFTKEY_LEFT))
		{
		    lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
		    currentMenuIndex = 0;
		    changeState(6, true);
		}
		else
		  if (lInp.keyStateGet(Input.SOFTKEY_RIGHT))
		  {
		      changeState(-1, false);
		  }

	int y = lSer.maxYH ;

	// The arrow is shown only on the side that still changes the setting: with sound on only the
	// left arrow, toward off.
	if (lSnd.soundOn){

	    int textW = (lSer.textWidth( messageString[13]));
	    lSer.text(messageString[13], lSer.maxXH,y ,Serv.ALIGN_HCVC );
	    drawSelectors(textW, y, true, false);
	}
	else
	{
	    int textW = (lSer.textWidth( messageString[14]));
	    lSer.text(messageString[14],lSer.maxXH,y,Serv.ALIGN_HCVC);
	    drawSelectors(textW, y, false, true);
	}
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	drawSoftKey(messageString[9],messageString[7]);
	lSer.sync(syncRate);
    }
    /**
     * Sound menu (menu index 1): item 0 is off, 1 is music (soundType 0) and 2 is effects
     * (soundType 1). The right soft key saves the options and returns to the menu in
     * preCurrentMenuIndex.
     */
    void soundLoop()
    {
      if (lSer.lCan.iniState)
      {
	lSer.lCan.iniState = false;
	currentMenuItem = 0;
	lSer.initSync();

	}
	lSer.clearIMC();
	drawMenuBackground();
	lSer.lGra.setColor(190, 30, 30);

	drawMenuItems(currentMenuIndex);

	// Up and down wrap: up from the first item goes to the last, down from the last goes to the
	// first.
	if (lInp.isActActivated(Input.ACT_UP, true))
	{
	    if (currentMenuItem <= 0 )
	    {
		currentMenuItem = numMenuItems[currentMenuIndex] - 1;
	    }
	    else
	    {
		currentMenuItem--;
	    }
	}
	else if (lInp.isActActivated(Input.ACT_DOWN, true))
	{
	    if (currentMenuItem >= numMenuItems[currentMenuIndex] - 1)
	    {
		currentMenuItem = 0;
	    }
	    else
	    {
		currentMenuItem++;
	    }
	}
	else if (lInp.keyStateGet(Input.SOFTKEY_RIGHT))
	{
	    lInp.keyStateSet(Input.SOFTKEY_RIGHT,false);
	    saveOptions();
	    currentMenuIndex  = preCurrentMenuIndex;
	    changeState(6, false);
	}
	else
	    if (lInp.keyStateGet(Input.SOFTKEY_LEFT) ||
		lInp.isActActivated(Input.ACT_FIRE, true))
	    {
		lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
		lInp.keyStateSet(5,false);
		//selecting the active sound type opens the volume control
		if (((currentMenuItem == 1) && (soundType  == 0)) ||
		    ((currentMenuItem == 2) && (soundType == 1)))
		    if (lSnd.volumeControl && lSnd.soundOn)
			changeState(8, true);

		// Off stops both sound buffers. Music and effects each start their own buffer and stop the
		// other's, but only when that choice is not already active.
		if (currentMenuItem == 0)
		{
		    lSnd.soundOn = false;
		    lSnd.stopSound(0);
		    lSnd.stopSound(1);
		}
		else
		if (currentMenuItem ==1)
		{
		    if (lSnd.soundOn == false)
		    {
			lSnd.soundOn = true;
			soundType = 0;
			lSnd.stopSound(1);
			lSnd.playSound(0,lSnd.soundVol,100);
		    }
		    else if (soundType ==1)
		    {
			lSnd.stopSound(1);
			soundType = 0;
			lSnd.playSound(0,lSnd.soundVol,100);
		    }
		}
		else
		if (currentMenuItem ==2)
		{
		    if (lSnd.soundOn == false)
		    {
			lSnd.soundOn = true;
			soundType = 1;
			lSnd.stopSound(0);
			lSnd.playSound(1,lSnd.soundVol,1);

		    }
		    else if (soundType ==0)
		    {
			lSnd.stopSound(0);
			soundType = 1;
			lSnd.playSound(1,lSnd.soundVol,1);
		    }
		}
	    }
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	// The left soft key label says what confirming does: the volume label [18] when the
	// highlighted item is the active type and volume control exists, [5] otherwise, and nothing
	// for "off" while sound is already off.
	if (lSnd.soundOn == true)
	  {
	    if (currentMenuItem == 0) drawSoftKey(messageString[5],messageString[8]);
	    else
	      if (((currentMenuItem ==1)  && soundType == 1) || ((currentMenuItem==2)
		  && (soundType == 0)))  drawSoftKey(messageString[5],messageString[8]);
	      else
		  if (lSnd.volumeControl)
		   drawSoftKey(messageString[18],messageString[8]);
	  }
	  else
	  {
	    if (currentMenuItem != 0) drawSoftKey(messageString[5],messageString[8]);
	    else drawSoftKey("",messageString[8]);
	  }
	lSer.sync(syncRate);
    }
    /**
     * Volume in steps of 10: left stops at 0, right stops at 100, and confirm adds 10 but wraps
     * 100 to 0, so 90 becomes 100 and then 0.
     */
    void volumeLoop()
    {
      if (lSer.lCan.iniState)
      {
	lSer.initSync();
	}
	lSer.clearIMC();
	drawMenuBackground();
	lSer.text(messageString[2], lSer.maxXH , lSer.maxYH ,Serv.ALIGN_HCVC);
	if (lInp.isActActivated(Input.ACT_LEFT, true))
	{
	    if (lSnd.soundVol > 10 )
	    {
		lSnd.soundVol -= 10;
	    }
	    else
	    {
		lSnd.soundVol = 0;
	    }
	    lSnd.setVolume(0,lSnd.soundVol);
	}
	else
	    if (lInp.isActActivated(Input.ACT_RIGHT, true))
	    {

		if (lSnd.soundVol  <= 90 )
		{
		    lSnd.soundVol += 10;
		}
		else
		{
		    lSnd.soundVol = 100;
		}
		lSnd.setVolume(0,lSnd.soundVol);
	    }
	    else
	       if(lInp.keyStateGet(Input.SOFTKEY_RIGHT))
		{
		    lInp.keyStateSet(Input.SOFTKEY_RIGHT,false);
		    //go to next state
		    lSnd.resetVolume(lSnd.soundVol);
		    changeState(7, true);
		}
		else
		if(lInp.isActActivated(Input.ACT_FIRE, true))
		{
		    lInp.keyStateSet(5,false);
		     if (lSnd.soundVol  <= 90 )
		    {
			lSnd.soundVol += 10;
		    }
		    else
		    {
			lSnd.soundVol = 0;
		    }
		    lSnd.setVolume(0,lSnd.soundVol);
		}
	int y = lSer.maxYH + lSer.currTextHeight + 3;
	int textW = (lSer.textWidth( "100"));

	lSer.text( ""+lSnd.soundVol , lSer.maxXH,y,
		    Serv.ALIGN_HCVC );
	// Arrows show which ways still change the level: both between 0 and 100, only left at 100,
	// only right at 0.
	if ((lSnd.soundVol > 0) && (lSnd.soundVol < 100))
	{
	    drawSelectors(textW, y, true , true);
	}
	else
	{
	    if (lSnd.soundVol >= 100)  drawSelectors(textW, y, true, false);
	    else if (lSnd.soundVol <= 0) { drawSelectors(textW, y, false, true);}
	}
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);

	drawSoftKey("",messageString[8]);
	lSer.sync(syncRate);
    }

    /** Main Menu loop */
    void menuLoop()
    {
      // Menu 0 is the main menu with the title image; menu 3 is the in-game pause menu without it.
      // Setup puts the cursor on the first item.
      if (lSer.lCan.iniState)
      {
	lSer.initSync();
	currentMenuItem = 0;
	lSer.lCan.iniState = false;
	if (lSer.bob[3] == null) lSer.loadBob(3, "/menu.png",0);
	if (lSer.bob[2] == null) lSer.loadBob(2, "/title.png",0);

	}

	// Restarts the menu music when music is the chosen type and it has stopped.
	if (lSnd.soundOn && !lSnd.isSoundPlaying(0) &&
					   soundType == 0)
	{
	    lSnd.playSound(0,lSnd.soundVol,100);
	}

	lSer.clearIMC();
	drawMenuBackground();
	drawMenuTitle();
	drawMenuItems(currentMenuIndex);

	//keyboard interaction
	if (lInp.isActActivated(Input.ACT_UP, true))
	{
	    if (currentMenuItem <= 0 )
	    {
		currentMenuItem = numMenuItems[currentMenuIndex] - 1;
	    }
	    else
	    {
		currentMenuItem--;
	    }
	}
	else if (lInp.isActActivated(Input.ACT_DOWN, true))
	{
	    if (currentMenuItem >= numMenuItems[currentMenuIndex] - 1)
	    {
		currentMenuItem = 0;
	    }
	    else
	    {
		currentMenuItem++;
	    }
	}
	else if (lInp.isActActivated(Input.ACT_FIRE, true)||
		 lInp.keyStateGet(Input.SOFTKEY_LEFT) )
	{
	    lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
	    // Main menu: play loads the bubble images (state 12), sound remembers this menu in
	    // preCurrentMenuIndex before opening menu 1, help and credits open the text viewer with a
	    // per-language file, and exit goes to state -1.
	    if (currentMenuIndex == 0)
	    {
		if (currentMenuItem == 0)
		{
		    isLoadingDone = false;
		    changeState(12, true);
		}
		else if (currentMenuItem == 1)
		{
		    //select sound/music preference
		    preCurrentMenuIndex = currentMenuIndex;
		    currentMenuIndex = 1;
		    changeState(7, true);
		}
		else if (currentMenuItem == 2)
		{
		    //select help
		    viewFileName = "/help0" + lSer.currLang + ".txt";
		    changeState(9, true);
		}
		else if (currentMenuItem == 3)
		{
		    //select credits
		    viewFileName = "/credits0" + lSer.currLang + ".txt";
		    // Makes initViewTextLoop append versionNum to the third line of the credits.
		    viewVersion = true;
		    changeState(9, true);
		}
		else if (currentMenuItem == 4)
		{
		    //exit thru system menu
		    changeState(-1, false);
		}
	    }
	    else if (currentMenuIndex == 3)
	    {
		//game menu pause
		currentMenuIndex = 3;
		// Pause menu: continue adds the paused span to timePause and resumes play in state 10
		// without setup, so the round continues where it was; quit goes to state 16.
		if (currentMenuItem == 0) //continue
		{
		    if (soundType == 1)
		     lSnd.stopSound(0);

		     timePause += System.currentTimeMillis() - pauseStart;
		    changeState(10, false);
		}
		else if (currentMenuItem == 1) //sound
		{
		    currentMenuItem = 0;
		    preCurrentMenuIndex = currentMenuIndex;
		    currentMenuIndex = 1;
		    changeState(7, true);
		}
		else if (currentMenuItem == 2) //help
		{
		    //select help
		    viewFileName = "/help0" + lSer.currLang + ".txt";
		    changeState(9, true);
		}
		else if (currentMenuItem == 3) //quit
		{
		    //quit the game
		    changeState(16,true);
		}
	    }
	}

	drawSoftKey(messageString[5],"");
	lSer.sync(syncRate);
    }

    /**
     * Image file numbers picked for the four bubble and parachute slots before loading.
     */
    private int[] randomBubbles = new int[BUBBLE_NUMBER];
    private int[] randomParachutes = new int[BUBBLE_NUMBER];
    private boolean isLaunchStart;
    private boolean isLaunchOver;
    private boolean isReadyOver;
    private boolean repeatLevel;
    private long timeOfLaunchOver; //ms
    /**
     * backgroundY is 0 at the top of the world and goes negative as it scrolls. fallHeight is how
     * far it can scroll, and yIncrement is the scroll applied this call.
     */
    int backgroundY;
    int freefallVelocity;
    int backgroundHeight;
    int fallHeight;
    int yIncrement;
    /**
     * Enter loading system.
     */
    void loadingLoop()
    {
	// Setup runs only when coming from the main menu; the chooser returns here without setup, so
	// the picked images stay and loadingFlag stays 1.
	if (lSer.lCan.iniState)
	{
	    lSer.lCan.iniState = false;

	    lSer.bob[2] = null; //free memory

	    loadingFlag = 0 ;
	    randomFourBubbles();
	    randomFourParachutes();
	}

	// loadImages loads at most one step per call and draws the bar, so the screen updates while
	// the images load.
	loadImages(loadingFlag);

	if(isLoadingDone)
	{
	    // Stage 0 has bubbles and parachutes loaded: it builds the round data and bubbles and
	    // opens the chooser (state 14). Stage 1 has the level images and starts play (state 10).
	    if (loadingFlag == 0)
	    {
		initData();
		initBubbles();
		checkBackgroundImage();
		changeState(14, true);
		isLoadingDone = false;
	    }
	    else if (loadingFlag == 1)
	    {
		changeState(10, true);
	    }
	}
    }

    /**
     * Select a bubble.
     */
    void selectingBubbleLoop()
    {
	// Setup gives the selected bubble expression 6 from its first frame and the others expression
	// 0 from a random frame, so they do not animate in step.
	if (lSer.lCan.iniState)
	{
	    lSer.lCan.iniState = false;
	    lSer.initSync();
	    lSer.clearIMC();
	    for (int i = 0; i < BUBBLE_NUMBER; i++)
	    {
		if (i == currentBubbleSelect)
		{
		    getBubbleExpressionFrame(6);
		    initBubbleFrame(i, currentFrame, startFrame, endFrame);
		}
		else
		{
		    getBubbleExpressionFrame(0);
		    initBubbleFrame(i, lSer.rand(10), startFrame, endFrame);
		}
	    }
	}

	drawChooseBubble();
	
	lSer.text(messageString[19],
		     lSer.maxXH,  //x
		     lSer.fontHeight[regularFont], //y
		      Serv.ALIGN_HCVC);

	//iteract with keypad
	//select bubble
	if (lInp.isActActivated(Input.ACT_UP, true))
	{
	    // Moving the cursor swaps the two animations: the new row gets expression 6, the old row
	    // goes back to idle.
	    int prev = currentBubbleSelect;
	    if (currentBubbleSelect <= 0)
	    {
		currentBubbleSelect = BUBBLE_NUMBER-1;
	    }
	    else
	    {
		currentBubbleSelect--;
	    }
	    //animate selected bubble
	    getBubbleExpressionFrame(6);
	    initBubbleFrame(currentBubbleSelect, currentFrame, startFrame, endFrame);
	    //animate prev bubble: use random frame
	    getBubbleExpressionFrame(0);
	    initBubbleFrame(prev, lSer.rand(10), startFrame, endFrame);
	}
	else if (lInp.isActActivated(Input.ACT_DOWN, true))
	{
	    int prev = currentBubbleSelect;
	    if (currentBubbleSelect >= BUBBLE_NUMBER-1 )
	    {
		currentBubbleSelect = 0;
	    }
	    else
	    {
		currentBubbleSelect++;
	    }
	    //animate selected bubble
	    getBubbleExpressionFrame(6);
	    initBubbleFrame(currentBubbleSelect, currentFrame, startFrame, endFrame);
	    //animate prev bubble: use random frame
	    getBubbleExpressionFrame(0);
	    initBubbleFrame(prev, lSer.rand(10), startFrame, endFrame);
	}
	//confirm selection
	else if (lInp.isActActivated(Input.ACT_FIRE, true) ||
		 lInp.keyStateGet(Input.SOFTKEY_LEFT) )
	{
	    lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
	    nChosenBubble = (short)currentBubbleSelect;
	    // falseStartPosition depends on the chosen bubble's height, so it is set here once the
	    // choice is known.
	    falseStartPosition = bubble[nChosenBubble].h << 2 ;
	    if (soundType == 1)
	    {
		lSnd.stopSound(0);
	    }
	    // Moves to loading stage 1 without setup, keeping the stage-0 images.
	    loadingFlag = 1 ;
	    changeState(12, false);
	}
	//back to main menu
	else if (lInp.keyStateGet(Input.SOFTKEY_RIGHT))
	{
	    lInp.keyStateSet(Input.SOFTKEY_RIGHT,false);
	    changeState(6, true);
	    currentMenuIndex = 0;
	    // Going back to the menu frees the bubble and level images, so the next play loads a fresh
	    // random set.
	    unloadImages();
	}

	drawSoftKey(messageString[5],messageString[8]);
	lSer.sync(syncRate);
    }

    /** Game loop */
    void startGameLoop()
    {
      // Setup sets the countdown limits and cloud layout. twoToOne and oneToGo get random extra
      // time, so "go" comes at a different moment each round.
      if (lSer.lCan.iniState)
      {

	lSer.lCan.iniState = false;
	currentMenuItem = 0;
	isLaunchStart = true;
	isLaunchOver = false;
	isReadyOver = false;
	readyToThree = 2000;
	threeToTwo = 2500;
	twoToOne = 3500 + lSer.rand(1000);
	oneToGo = twoToOne + 1500 + lSer.rand(1500);
	goTime = 1500;
	distbp = 15;
	randomBubble.frame = 0;
	checkBackgroundImage();
	initCloudPosition();

	}
	else
	{
	      lSer.initSync();
	      lSer.clearIMC();
	      // After the launch ends, confirming resets positions and round flags. A dead chosen
	      // bubble goes to state 16; otherwise play moves on to state 11.
	      if (isLaunchOver)
	      {
		  if (lInp.isActActivated(Input.ACT_FIRE, true))
		  {
		      resetData();
		      resetBubbles();
		      if (bubble[nChosenBubble].isDead )
		      {
			  currentMenuIndex = 0;
			  changeState(16, true);
		      }
		      else
		      {
			  changeState(11, true);
		      }
		      return;
		  }
	      }

	      playGame();

	       // Opens the pause menu (menu 3) and notes pauseStart so the pause can be removed from
	       // the game clock.
	       if (lInp.keyStateGet(Input.SOFTKEY_RIGHT))
	       {
		  lInp.keyStateSet(Input.SOFTKEY_RIGHT,false);
		  changeState(6, true);
		  currentMenuIndex = 3;
		  //timer to pause all time related stuff
		  pauseStart =   System.currentTimeMillis();
	       }

	      drawSoftKey("",messageString[10]);

	      lSer.sync(syncRate);
	  }

    }

    /**
     * Draws the countdown frame: scene, information, the bubbles waiting at the top with the
     * chosen one blinking, then the countdown.
     */
    private void getReady()
    {
      drawBackGround();
      drawInformation();

      //start up falling
      if (lSnd.soundOn && !lSnd.isSoundPlaying(4)
	  && !soundGetReadyPlayed && soundType == 1)
	{
	  lSnd.playSound(4,lSnd.soundVol,1);
	  soundGetReadyPlayed = true;
	}
      //get Ready
      int tempY = 0;
      for (int i = 0; i < BUBBLE_NUMBER; i++)
      {
	  updateBubbleTimer(i);
	  tempY = bubble[i].y;

	  // On the web levels (level % 8 is 1 or 2) a bubble held at falseStartPosition wobbles
	  // through webOscillation.
	  if ((i == nChosenBubble) && falseStart && (bubble[i].y == falseStartPosition) &&
	     ((gameLevel % 8 == 1) || (gameLevel % 8 == 2)))
	  {

	      tempY = webOscillation(bubble[nChosenBubble].y);
	  }

	  // The chosen bubble blinks: it is drawn while frameCounter % 10 is below 6.
	  if ((i != nChosenBubble) || ((i == nChosenBubble) && (frameCounter % 10 < 6)))
	  {
	      drawImageAnimations(START_BUBBLE + i,
				  bubble[i].frame,
				  bubble[i].w,
				  bubble[i].h,
				  bubble[i].x - (bubble[i].h >> 1),
				  tempY - (bubble[i].h >> 1));
	  }

	  //update frame
	  bubble[i].frame = updateAnimationFrame(bubble[i].frame,
						 bubble[i].startFrame,
						 bubble[i].endFrame,
						 bubble[i].timer,
						 BUBBLE_ANIMATION_RATE);

	  //false Start on nChosenBubble
	   if ((i == nChosenBubble) && falseStart)
	   {
	       if (bubble[i].y == falseStartPosition)
	       {
		 drawFalseStart(gameLevel, tempY);
	       }
	       else drawFalseStart(gameLevel, falseStartPosition);
	   }

	   // After a false start the chosen bubble slides down 4 px per call and is then snapped to
	   // exactly falseStartPosition, so the equality tests above can match.
	   if ((i == nChosenBubble) && falseStart)
	   {
	       if (bubble[i].y < falseStartPosition) bubble[i].y+=4;
	       else  bubble[i].y = falseStartPosition;
	   }
      }

      currentTime = System.currentTimeMillis() - timePause;
      // Image 5 holds four equal frames side by side: the frame width is bobW / 4, and x subtracts
      // half of it (bobW / 8) to centre one frame.
      int x = lSer.maxXH -(lSer.bobW(5) >> 3);
      int y = lSer.maxYH - (lSer.bobH(5) >> 1);

      if (currentTime - initTime < readyToThree)
      {
	  //draw ready
	  lSer.text(messageString[20],
		    lSer.maxXH,
		    lSer.maxYH,
		    Serv.ALIGN_HCVC);
      }
      else if (currentTime - initTime < threeToTwo)
      {
	  //draw three
	  drawImageAnimations(5,
			      2,
			      lSer.bobW(5) >> 2,
			      lSer.bobH(5),
			      x ,
			      y);
      }
      else if (currentTime - initTime < twoToOne)
      {
	  //draw two
	  drawImageAnimations(5,
			      1,
			      lSer.bobW(5) >> 2,
			      lSer.bobH(5),
			      x ,
			      y);
      }
      else if (currentTime - initTime < oneToGo)
      {
	  //draw one
	  drawImageAnimations(5,
			      0,
			      lSer.bobW(5) >> 2,
			      lSer.bobH(5),
			      x ,
			      y);
      }
      else
      {
          // The countdown ends here; initTime restarts so playGame shows "go" for goTime ms.
          isReadyOver = true;
	  initTime = System.currentTimeMillis() - timePause;
      }

	//false start
      if (lInp.isActActivated(Input.ACT_FIRE, true))
      {
	  lInp.isActActivated(Input.ACT_FIRE, false);
	  falseStart = true;
	  currentExpression = getBubbleExpression(3,  4,  5);
	  getBubbleExpressionFrame(currentExpression);
	  initBubbleFrame(nChosenBubble, currentFrame, startFrame, endFrame);
      }
      else  if (lInp.keyStateGet(57))
      {
      }
    }

    /**
     * Draws the level number over the current background.
     */
    private void drawLevel()
    {
      drawBackGround();
      lSer.setColor(190, 30, 30);
      lSer.text(messageString[21] + " " + gameLevel,
		lSer.maxXH,
		lSer.maxYH - 10,
		Serv.ALIGN_HCVC);
    }
    private void drawGameOver()
    {
      drawMenuBackground();
      lSer.text(messageString[28],
		lSer.maxXH,
		lSer.maxYH,
		Serv.ALIGN_HCVC);

    }
    private void drawGameWin()
    {
	int offset = 15;
      drawMenuBackground();
      lSer.text(messageString[29],
		lSer.maxXH,
		lSer.maxYH - offset,
		Serv.ALIGN_HCVC);

      lSer.text(messageString[30],
		lSer.maxXH,
		lSer.maxYH + offset,
		Serv.ALIGN_HCVC);

    }
    /**
     * With false returned, gameOverLoop and gameWinLoop take the menu branch.
     */
    private boolean updateHighScores()
    {
	//high scores are not recorded
	return false;
    }
    /**
     * Draws the life bar, heart and coin with the counting money, and a height bar whose style
     * depends on how far the world has scrolled.
     */
    private void  drawInformation()
    {
	int y = 3;
	int offset =40;
	int offset2 = 5;


	lSer.setFont(smallFont);

	lSer.drawProgressiveBar(1,
				lSer.maxX - offset,
				offset2,
				35,
				bubble[nChosenBubble].life,
				2,
				1);
	lSer.putBob(14, lSer.maxX - offset - offset2, y , Serv.ALIGN_HRVT);
	//money in top left corner
	lSer.putBob(15, offset2, y,  Serv.ALIGN_HLVT );
	lSer.text(previousMoney + "",
		  lSer.bobW(15) + offset2 + offset2,
		  y,
		  Serv.ALIGN_HLVT );

	//temporary growing money
	if (bubble[nChosenBubble].money > previousMoney) previousMoney+=5;
	if (previousMoney > bubble[nChosenBubble].money)
	     previousMoney = bubble[nChosenBubble].money;

	//height progressive bar
	if (-backgroundY >= (fallHeight/5) << 2)
	    lSer.drawFallHeightBar(1,
				   lSer.maxX - 5,
				   lSer.maxYH,
				   lSer.maxYH >> 2,
				   (fallHeight - -backgroundY ) >> 3,
				   1,
				   1);
	else if (-backgroundY < (fallHeight/3))
	    lSer.drawFallHeightBar(2,
				   lSer.maxX - 5,
				   lSer.maxYH,
				   lSer.maxYH >> 2,
				   (fallHeight - -backgroundY ) >> 3,
				   1,
				   1);

	else if (-backgroundY < (fallHeight/5) << 2)
	    lSer.drawFallHeightBar(3,
				   lSer.maxX - 5,
				   lSer.maxYH,
				   lSer.maxYH >> 2,
				   (fallHeight - -backgroundY ) >> 3,
				   1,
				   1);

	lSer.setFont(regularFont);
    }

    /**
     * The launch is over once every bubble without a canopy has landed (a false-started chosen
     * bubble is skipped) and every bubble with one has shown its life-lost text while the world
     * has finished scrolling. drawBubbles sets modeParachute back to 0 once a canopy has closed.
     */
    private boolean checkLaunchOver()
    {
	for(int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    if (bubble[i].modeParachute == 0) //if no parachute
	    {
		//a chosen bubble that made a false start is not waited for
		if (!(i == nChosenBubble && falseStart))
		{
		    if (bubble[i].isGrounded == false)
		    {
			//game not finished
			return false;
		    }
		}
	    }
	    else
	    {
		// lifeLostRise climbs by 2 per frame up to lifeLostH (30), so the text holds the result for
		// about 15 frames.
		if (lifeLostRise[i] < lifeLostH)  //lost life counter still visible
		{
		    return false;
		}
		if (backgroundY > -fallHeight) //bck not finished falling
		{
		    return false;
		}
	    }
	}
	return true;
    }
    /**
     * Results screen: bubbles are listed in rank order with points and life bars, and the chosen
     * bubble's row blinks.
     */
    void pointsLoop()
    {
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	drawMenuBackground();
	if (lSer.lCan.iniState)
	{

	  frameCounter = 0;

	  isLaunchStart = true;
	  isLaunchOver = false;
	  isReadyOver = false;
	  lSer.lCan.iniState = false;
	  // Ranks once on entry, then gives each bubble the expression for its place.
	  getListOrder();
	  setBubbleFrame();

	  }

	int x = lSer.maxX >> 2;
	int y;
	int offset,length;
	// Per-size layout: first row y, row spacing and life bar length; the smallest screens use the
	// last set.
	if (screenSize == SCREEN_SIZE_176x208)
	{
	    y = 30;
	    offset = 30;
	    length =  30;
	}
	else
	if (screenSize == SCREEN_SIZE_240x320)
	{
	  y = 40;
	  offset = 44;
	  length =  40;
	}
	else
	if (screenSize == SCREEN_SIZE_352x416)
	{
	  y = 70;
	  offset = 56;
	  length =  60;
	}
	else
	{
	    y = 40;
	    offset = 46;
	    length = 40;
	}

	lSer.text(messageString[22],
		  x << 1,  //x
		  y,
		  Serv.ALIGN_HCVB);
	lSer.putBob(14,
		    (x << 1) + x,
		    y ,
		    Serv.ALIGN_HCVB);
	int lengthH = length >>1;

	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    y += offset;

	    updateBubbleTimer(i);
	    if ((listOrder[i] != nChosenBubble) || ((listOrder[i] == nChosenBubble)
						 && (frameCounter % 10 < 6)))
	    {
		drawImageAnimations(START_BUBBLE + listOrder[i], //bubbles already in their order position
				    bubble[listOrder[i]].frame,
				    bubble[listOrder[i]].w,
				    bubble[listOrder[i]].h,
				    x - (bubble[listOrder[i]].h >> 1),
				    y - (bubble[listOrder[i]].h >> 1));
		//update frame
		bubble[listOrder[i]].frame = updateAnimationFrame(bubble[listOrder[i]].frame,
						   bubble[listOrder[i]].startFrame,
						   bubble[listOrder[i]].endFrame,
						   bubble[listOrder[i]].timer,
						   BUBBLE_ANIMATION_RATE);
		if (listOrder[i] == nChosenBubble)
		{
		    lSer.setColor(190, 30, 30);
		  lSer.text( bubble[listOrder[i]].points + "" ,
			     x << 1,  //x
			     y,
			     Serv.ALIGN_HCVC);


		  lSer.drawProgressiveBar(1,
					  (x << 1) + x - lengthH,
					  y,
					  length,
					  bubble[listOrder[i]].life,
					  2,
					  1);
		}
	    }

	    if (listOrder[i] != nChosenBubble)
	    {
		lSer.setColor(190, 30, 30);
	      lSer.text( bubble[listOrder[i]].points + ""  ,
			 x << 1,  //x
			 y,
			 Serv.ALIGN_HCVC);

	      lSer.drawProgressiveBar(1,
				      (x << 1) + x - lengthH,
				      y,
				      length,
				      bubble[listOrder[i]].life,
				      2,
				      1);
	    }

	  }
	  //only to show cursor blinking
	if (frameCounter < 30)  frameCounter++; else frameCounter = 1;

	if ((lInp.keyStateGet(Input.SOFTKEY_LEFT) ||
	     lInp.isActActivated(Input.ACT_FIRE, true)))
	{

	    lInp.keyStateSet(Input.SOFTKEY_LEFT, false);
	    lInp.keyStateSet(5, false);
	    isLoadingDone = true;
	    frameCounter = 0;

	  // A round ends after MAX_TRIES: the level rises if the chosen bubble ranked first. Otherwise
	  // repeatLevel alternates, so the first loss repeats the level and the next drops it by one
	  // (not below 1).
	  nTries++;
	  //number of tries is finished: change level
	  if (nTries == MAX_TRIES)
	  {
	      nTries = 0;

	      //increase level
	      if (listOrder[0] == nChosenBubble)
	      {
		  gameLevel++;
	      }
	      else
	      {
		  //decrease level
		  if (repeatLevel) repeatLevel = false;
		  else
		  {
		      gameLevel--;
		      if (gameLevel < 1) gameLevel = 1;
		      repeatLevel = true;
		  }
	      }

	      // Level number and state 13 follow; beyond MAX_LEVEL the game is won (state 17).
	      isLevelShown = true;
	      if (gameLevel > MAX_LEVEL)
	       {
		   changeState(17, true);
	      }
	      else
	      {
		   changeState(13, true);
	      }
	  }
	  else
	  {

	      // Within a level the next round starts (state 10) with new random idle frames, unless
	      // the chosen bubble died, which returns to the main menu.
	      if (gameOver) //chosen bubble is dead
	      {
		  currentMenuIndex = 0;
		  changeState(6, true);
	      }
	      else
	      {
		  changeState(10, true);
		  initTime = System.currentTimeMillis() ;
		  getBubbleExpressionFrame(0);
		  for (int i = 0; i < BUBBLE_NUMBER; i++)
		  {
		      initBubbleFrame(i, lSer.rand(10), startFrame, endFrame);
		  }
	      }
	  }
	}

	 drawSoftKey(messageString[11], "");
	lSer.sync(syncRate);
    }


    /**
     * Rewards the chosen bubble by landing place at 8/10 of the score: 1st 80, 2nd 60, 3rd 40, 4th
     * 20, any other place nothing.
     */
    private void updateMoney(int order)
    {
	int ratio1 = 8;
	int ratio2 = 10;
	if (order == 1)
	{
	    bubble[nChosenBubble].money += (100 * ratio1) / ratio2;
	}
	else if (order == 2)
	{
	    bubble[nChosenBubble].money += (75 * ratio1) / ratio2;
	}
	else if (order == 3)
	{
	    bubble[nChosenBubble].money += (50 * ratio1) / ratio2;
	}
	else if (order == 4)
	{
	    bubble[nChosenBubble].money += (25 * ratio1) / ratio2;
	}
    }
    /**
     * Sorts bubble indices by points, highest first, with a selection sort that keeps tempArray in
     * step with listOrder. An equal value held by the chosen bubble also counts as a swap, so the
     * chosen bubble wins ties.
     */
    private void getListOrder()
    {
	int[] tempArray = new int[BUBBLE_NUMBER];

	// tempArray holds the points in the same order as listOrder, so every swap moves both.
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    listOrder[i] = i;
	    tempArray[i] = bubble[i].points;
	}

	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{

	    int temp = tempArray[i];
	    int order = listOrder[i];
	    int n = -1;
	    boolean isChanged = false;
	    // Example: points 10, 30, 30, 5 with chosen bubble 2. For i = 0 the 30 at j = 1 is found,
	    // then the equal 30 at j = 2 is the chosen one and replaces it. Swapping 0 and 2 gives
	    // order 2, 1, 0, 3.
	    for (int j = i+1; j < BUBBLE_NUMBER; j++)
	    {
		if (temp < tempArray[j])
		{
		    temp = tempArray[j];
		    n = j;
		    isChanged = true;
		}
		else if (temp == tempArray[j] && listOrder[j] == nChosenBubble) //duplicated chosen bubble
		{
		    n = j;
		    isChanged = true;
		}
	    }

	    if (isChanged) //if no swap needed it would falsify the switches
	    {
		listOrder[i] = listOrder[n];
		listOrder[n] = order;
		temp=tempArray[i];
		tempArray[i] = tempArray[n];
		tempArray[n] = temp;
	    }
	}
    }

    /**
     * Runs once per landing. Life loss grows with impact speed against vMax: over 60% costs 12,
     * then 10, 8, 6 and 4 per 10% band, and 20% or less costs 2. Landing without a canopy sets
     * life to 0.
     */
    private void checkBubbleHealth(int i)
    {
	if (!bubble[i].isHealthChecked )
	{

	    int temp = bubble[i].life;
	    // yVelocity is in thousandths, so vTemp is px/s, the unit of vMax.
	    int vTemp = bubble[i].yVelocity / THOUSAND;
	    int rTemp = 6;
	    if (vTemp > (vMax * rTemp)/ 10 )
	    {
		bubble[i].life -= 12;
	    }
	    else
	    if ((vTemp > (vMax * (rTemp-1))/ 10) &&
		  (vTemp <= (vMax * rTemp)/ 10))
	    {
		bubble[i].life -= 10;
	    }
	    else
	    if ((vTemp > (vMax * (rTemp-2))/ 10) &&
		(vTemp <= (vMax * (rTemp-1))/ 10))
	    {
		bubble[i].life -= 8;
	    }
	    else
	    if ((vTemp > (vMax * (rTemp-3))/ 10) &&
		(vTemp <= (vMax * (rTemp-2))/ 10))
	    {
		bubble[i].life -= 6;
	    }
	    else
	    if ((vTemp > (vMax * (rTemp-4))/ 10) &&
		(vTemp <= (vMax * (rTemp-3))/ 10))
	    {
		bubble[i].life -= 4;
	    }
	    else
	    if  (vTemp <= (vMax * (rTemp-4))/ 10)
	    {
		bubble[i].life -= 2;
	    }

	    if (bubble[i].modeParachute < 1)
		bubble[i].life = 0;

	    if (bubble[i].life <= 0)
	    {
		bubble[i].life = 0;
		bubble[i].isDead = true;
	    }

	    // preLife keeps the pre-landing life for drawLifeLost.
	    preLife[i] = temp;

	    if ((i == nChosenBubble) && bubble[i].isDead )
	    {
		gameOver = true;
	    }

	    // Points by landing order: 10, 7, 4, then 1. orderGrounded is incremented after, so
	    // updateMoney gets the 1-based place.
	    bubble[i].points += (10 - (orderGrounded * 3));
	    orderGrounded++;

	    if (i == nChosenBubble)
	    {
	      previousMoney = bubble[nChosenBubble].money;
	      updateMoney(orderGrounded);
	    }

	    // Once the chosen bubble is dead, it gets an upset face and the others get the expression
	    // for one place higher.
	    if (gameOver)
	    {
		if (i == nChosenBubble)
		{
		    currentExpression = getBubbleExpression(3,  4,  5);
		    getBubbleExpressionFrame(currentExpression);
		    initBubbleFrame(nChosenBubble, currentFrame, startFrame, endFrame);
		}
		else setBubbleFrame(i, orderGrounded-1);
	    }
	    else
	    {
		setBubbleFrame(i, orderGrounded);
	    }
	    bubble[i].isHealthChecked = true;
	}
    }
    /**
     * Adds 100, 75, 50 or 25 to currentScore for the chosen bubble's place, once per round and
     * only after it has landed.
     */
    private void checkCurrentScore(int order)
    {
      int score = 0;
      //add score to total
      if (isScoreChecked) return;
      if (!bubble[nChosenBubble].isGrounded) return;

      if (order == 1)
      {
	score = 100;
      }
      else  if (order == 2)
      {
	score = 75;
      }
      else  if (order == 3)
      {
	score = 50;
      }
      else
      {
	score = 25;
      }

      currentScore += score;

      isScoreChecked = true;
    }

    /**
     * Five seconds after the launch ends, shows a blinking prompt (on while frameCounter % 14 < 8).
     * If messageString[34] is missing, one line is shown instead of two.
     */
    private void checkPlayMessage()
    {
	if (isLaunchOver)
	{
	    // A timeOfLaunchOver of 0 means the end time is not yet recorded; resetData sets it back
	    // to 0.
	    if (timeOfLaunchOver == 0)
	    {
		timeOfLaunchOver = System.currentTimeMillis();
		frameCounter = 0;
	    }
	    if (System.currentTimeMillis() - timeOfLaunchOver > 5000)
	    {
		if (frameCounter % 14 < 8)
		{
		    if (messageString[34] != null)
		    {
			lSer.text(messageString[33],
				  lSer.maxXH,
				  lSer.maxYH - lSer.currTextHeight,
				  Serv.ALIGN_HCVC);

			lSer.text(messageString[34],
				  lSer.maxXH,
				  lSer.maxYH,
				  Serv.ALIGN_HCVC);
		    }
		    else
		    {
			lSer.text(messageString[33],
				  lSer.maxXH,
				  lSer.maxYH,
				  Serv.ALIGN_HCVC);
		    }
		}

	       	// frameCounter wraps 1..70 while the prompt blinks.
	       	if (frameCounter < 70)
		    frameCounter ++;
		else
		    frameCounter = 1;
	    }
	}
    }

    boolean freefall = false;
    boolean soundDropPlayed = false;
    boolean soundGetReadyPlayed = false;
    /**
     * Busy-waits on the clock for duration ms, holding the calling thread the whole time.
     */
    private void sleep(int duration)
    {
      long initT = System.currentTimeMillis();
      while (System.currentTimeMillis() - initT < duration)
      { }
    }
    /**
     * glow rises to 6 and falls to 0, one step per drawChooseBubble call, sizing the halo.
     */
    int glow=0;
    int glowValueMod=1;
    private int timeParachuteOpening;
    /**
     * Estimated maximum time to open the parachute
     */
    private int timeOpenMax;
    private int timeFreefall; /** t1 is the time for freeFall without parachute (until bubble is Grounded)*/
    /**
     * Impact speed in px/s after falling the whole drop, from getGameParameters; checkBubbleHealth
     * bands are tenths of it.
     */
    private int vMax;

    /**
     * Text viewer state: firstLine is the top line index (it can go negative to start below the
     * view), maxLine the lines shown, and yScroll the pixel offset within a line.
     */
    private int firstLine;
    private int maxLine;
    private int xScroll;
    private int yScroll;
    private int textHeight;
    private boolean exitFlag;
    private String[] locString;
    private boolean viewVersion;

    String versionNum;

    /**
     * Draws the four bubbles in a column, a pulsing magenta halo behind the selected one, and
     * cursor arrows beside it.
     */
    private void drawChooseBubble()
    {
	int offset1;
	int offset2;
	int offset3;
	if (screenSize == SCREEN_SIZE_176x208)
	{
	    offset1 = 60;
	    offset2 = 60;
	    offset3 = 7;
	}
	else
	if (screenSize == SCREEN_SIZE_240x320)
	{
	    offset1 = 70;
	    offset2 = 70;
	    offset3 = 10;
	}
	else
	if (screenSize == SCREEN_SIZE_352x416)
	{
	    offset1 = 100;
	    offset2 = 100;
	    offset3 = 20;
	}
	else
	{
	    offset1 = 60;
	    offset2 = 60;
	    offset3 = 10;
	}
	if (glow > 5 ) glowValueMod=-1;
	if ( glow <= 0) glowValueMod=1;

	glow+=glowValueMod;

	drawMenuBackground();
	int y;
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	  // Row y steps by bubble height plus offset3, and the arrows use bubble[0]'s size, so rows
	  // line up when the heights match.
	  y = offset1 +  i * (bubble[i].h + offset3);
	  updateBubbleTimer(i);
	  if (currentBubbleSelect == i)
	  {
	    lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	    lSer.lGra.setColor(0x00FF00FF);
	    lSer.lGra.fillArc(
			      (lSer.maxXH - (bubble[0].w >> 1) - glow), //x
			      (y - (bubble[0].h >> 1) - glow), //y
			      (bubble[0].w + (glow << 1)),  //w
			      (bubble[0].h + (glow << 1)),  //h
			      0,
			      360 );
	  }

	  drawImageAnimations(START_BUBBLE + i,
			      bubble[i].frame,
			      bubble[i].w,
			      bubble[i].h,
			      lSer.maxXH -( bubble[i].h>>1),
			      y - (bubble[i].h >> 1));

	  if (currentBubbleSelect == i)
	  {
	      bubble[i].frame = updateAnimationFrame(bubble[i].frame,
							bubble[i].startFrame,
							bubble[i].endFrame,
							bubble[i].timer,
							BUBBLE_ANIMATION_RATE);
	  }
	  else
	  {
	      //update frame
	      bubble[i].frame = updateAnimationFrame(bubble[i].frame,
							bubble[i].startFrame,
							bubble[i].endFrame,
							bubble[i].timer,
							BUBBLE_ANIMATION_RATE);
	  }

	}

	 lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	 y = offset2 +
	     currentBubbleSelect * (bubble[0].h + offset3);
	 drawSelectors(bubble[0].w, y, true, true);
    }

/**
 * Runs one frame of the game
 */
    private void playGame()
    {
	// For 2 s the level number shows and the effects tune plays. Then the countdown clock restarts
	// and the bubbles get random idle frames.
	if (isLevelShown)
	{
	    if (initTime == 0)
		initTime = System.currentTimeMillis()-timePause;

	    //show the level for 2s
	    if (lSnd.soundOn && !lSnd.isSoundPlaying(1) && soundType == 1)
	    {
		lSnd.playSound(1, lSnd.soundVol, 1);
	    }
	    drawLevel();
	    currentTime = System.currentTimeMillis() - timePause;
	    if (currentTime - initTime > 2000)
	    {
		isLevelShown = false;
		frameCounter = 0;
		initTime = System.currentTimeMillis()-timePause;
		//initialize bubble animation
		getBubbleExpressionFrame(0);

		for (int i = 0; i < BUBBLE_NUMBER; i++)
		{
		    initBubbleFrame(i, lSer.rand(10), startFrame, endFrame);
		}
	    }
	    return;
	}


	// Until the countdown ends, getReady draws the frame; afterwards isLaunchStart is cleared so
	// the countdown is not reentered.
	if (isLaunchStart && !isLaunchOver && !isReadyOver)
	{
	  getReady();
	  frameCounter++;
	  return;
	}
	else
	{
	    isLaunchStart = false;
	}

	if ( lSnd.soundOn &&
	     lSnd.currBuffer != 5 &&
	     !soundDropPlayed && soundType == 1)
	{
	    lSnd.playSound(5,lSnd.soundVol,1);
	    soundDropPlayed = true;
	    frameCounter = 0;
	}
	    drawBackGround();
	    drawInformation();

	    // previousTime to currentTime is the step that updateBubblePosition and checkFreefall
	    // integrate over.
	    previousTime = currentTime;
	    currentTime = System.currentTimeMillis() - timePause;

	      if (currentTime - initTime < goTime)
	      {
		  //draw go
		  drawImageAnimations(5,
				      3,
				      lSer.bobW(5) >> 2,
				      lSer.bobH(5),
				      lSer.maxXH - (lSer.bobW(5) >> 3) ,
				      lSer.maxYH - (lSer.bobH(5) >> 1));
	      }
	      else
	      {
		    // Clearing initTime makes the "go" test fail from now on and lets the level screen
		    // reset it next round.
		    initTime = 0;
	      }

	    // Order matters: checkFreefall sets freefall and yIncrement before updateBubblePosition
	    // uses them. Positions use the speeds from the previous call, and updateBubbleSpeed then
	    // computes the new ones.
	    checkStartFalling();

	    checkFreefall();
	    checkOpenParachute();
	    updateBubblePosition();

	    //check for each bubble... update trajectoty and life
	    for (int i = 0; i < BUBBLE_NUMBER; i++)
	    {
		if (bubble[i].isGrounded)
		{
		    if (!bubble[i].isHealthChecked)
		    {
			checkBubbleHealth(i);
			if (lSnd.soundOn && soundType == 1)
			   lSnd.playSound(3,lSnd.soundVol,1);
		    }
		}
	    }

		updateBubbleSpeed();


		//show life lost
		drawLifeLost();

		//draw bubbles in right position;
		//draw parachutes,if exist
		drawBubbles();


		isLaunchOver = checkLaunchOver();

		checkPlayMessage();

		// Fire is ignored while left or right is held.
		if (!(lInp.isActActivated(Input.ACT_LEFT, false) ||
		      lInp.isActActivated(Input.ACT_RIGHT, false)))
		{

		    // start falling or open a parachute
		    if ( lInp.isActActivated(Input.ACT_FIRE, true) )
		    {

			// After a false start fire does nothing, and this frame's input handling ends here.
			if (falseStart) { return; }
			else
			if (!bubble[nChosenBubble].startFalling)
			{
			    bubble[nChosenBubble].startFalling = true;
			    bubble[nChosenBubble].tStart = currentTime;
			    bubble[nChosenBubble].timer = 0;
			    //change bubble expression
			    currentExpression = excludeBubbleExpression(8);
			    getBubbleExpressionFrame(currentExpression);
			    initBubbleFrame(nChosenBubble,
					    currentFrame,
					    startFrame,
					    endFrame);
			    if (lSnd.soundOn && soundType == 1) lSnd.playSound(2,lSnd.soundVol,1);
			}
			else
			if (bubble[nChosenBubble].modeParachute == 0 &&
				!bubble[nChosenBubble].isDead)
			{
			    bubble[nChosenBubble].modeParachute = 1;
			    // Player braking starts one step later than for the rival bubbles, which use
			    // currentTime.
			    bubble[nChosenBubble].tOpen = currentTime + syncRate;
			    bubble[nChosenBubble].timer = 0;
			    bubble[nChosenBubble].xp = bubble[nChosenBubble].x;
			    bubble[nChosenBubble].yp = bubble[nChosenBubble].y - distbp;
			    currentExpression = getBubbleExpression(2,  6,  7);
			    getBubbleExpressionFrame(currentExpression);
			    initBubbleFrame(nChosenBubble, currentFrame, startFrame, endFrame);
			}

		    }
		    else if (lInp.isActActivated(Input.ACT_JUMP, true))
		    {
		    }
		    else
		    if (lInp.keyStateGet(57))
		    {
		    }
		}

	    }

	/**
	 * Scrolls the world once the followed bubble passes mid-screen. After a false start it follows
	 * the lowest other bubble, the first other one while all stand at the same height. The scroll
	 * uses the same motion formula as the bubbles, and backgroundY stops at maxY -
	 * backgroundHeight.
	 */
	private void checkFreefall()
	{
	  freefall = false;
	  int ib = -1;
	  if (falseStart)
	  {
	      int yFar = 0;
	      for (int i = 0; i < BUBBLE_NUMBER; i++) {
		if (i == nChosenBubble) {continue;}
		if (ib < 0 || bubble[i].y > yFar) {yFar = bubble[i].y; ib=i;}
	     }

	      if ((bubble[ib].y >= lSer.maxYH) && (backgroundY > lSer.maxY - backgroundHeight) )
	      {
		  freefall = true;
		  freefallVelocity = bubble[ib].yVelocity;
	      }
	  }
	else
	{
	  if ((bubble[nChosenBubble].y >= lSer.maxYH) && (backgroundY > lSer.maxY - backgroundHeight))
		{
		    freefall = true;
		  freefallVelocity = bubble[nChosenBubble].yVelocity;
		    ib=nChosenBubble;
		}
	}

	 if (freefall == true)
	 {
	   // Same step as updateBubblePosition: with freefallVelocity 200000 (200 px/s) over 100 ms,
	   // temp1 = 20 and temp2 = (100 * 100 * 100 / 1000000) >> 1 = 0, so the world scrolls 20 px.
	   int temp1 = (int)(freefallVelocity * (currentTime - previousTime) / MILLION);
	   int tempA = 0;
	   if (currentTime < bubble[ib].tOpen)  tempA = ACCELERATION_GRAVITY;
	   else if ((currentTime >= bubble[ib].tOpen) &&
		  (currentTime < bubble[ib].tFull))  tempA = ACCELERATION_OPEN;
	   else if ((currentTime >= bubble[ib].tFull) && !bubble[ib].isGrounded)  tempA = ACCELERATION_FULL;
	   int temp2 = (int)((tempA * (currentTime - previousTime) * (currentTime - previousTime)/MILLION) >> 1);

	   yIncrement =   temp1 - temp2;
	   backgroundY -= yIncrement;

	   if (backgroundY <= lSer.maxY - backgroundHeight)
	    backgroundY = lSer.maxY - backgroundHeight;
	 }
    }
    /**
     * Starts rival bubbles: one starts when rand(100) exceeds 90 - gameLevel, or once 200 + 20 *
     * (40 - gameLevel) ms have passed since the first starter, which is 980 ms at level 1 and 200
     * ms at level 40.
     */
    private void checkStartFalling()
    {
//select an other bubble to start falling if the current still did not

for (int i = 0; i < BUBBLE_NUMBER; i++)
	{

			if (i == nChosenBubble) continue;

			if (!bubble[i].startFalling)
			{

			    boolean condition1 = lSer.rand(100) > 90 - gameLevel;
			    boolean condition2 = false;
			    // When no rival has started but the player has, the player becomes the reference
			    // for the delay, which applies from the next call.
			    if (firstStartFalling >= 0)
			    {
				condition2 = (currentTime - bubble[firstStartFalling].tStart) > 200 + (20 * (MAX_LEVEL - gameLevel));
			    }
			    else if (bubble[nChosenBubble].startFalling) //if nChosenBubble falls
			        firstStartFalling = nChosenBubble;

			    if (condition1 || condition2)
			    {
				bubble[i].startFalling = true;
				bubble[i].tStart = currentTime;

				if (firstStartFalling < 0) firstStartFalling = i;
				bubble[i].timer = 0;

				//change bubble expression
				currentExpression = excludeBubbleExpression(8);
				getBubbleExpressionFrame(currentExpression);
				initBubbleFrame(i, currentFrame, startFrame, endFrame);
			       if (lSnd.soundOn && soundType == 1) lSnd.playSound(2,lSnd.soundVol,1);
			    }
			}
		    }

    }
    /**
     * Opens rival canopies: past half the free-fall time (timeFreefall * 100 / 200) with a random
     * check that gets stricter on later rounds and with higher life, or unconditionally at the
     * free-fall time or at timeOpenMax minus (40 - level) * 10 ms.
     */
    private void checkOpenParachute()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{

	    if ((i != nChosenBubble) && (bubble[i].modeParachute == 0) &&
		(bubble[i].startFalling) && !bubble[i].isGrounded)
			{

			    int bubbleLife = FULL_LIFE - bubble[i].life;

                    boolean condition1 = (int)(currentTime - bubble[i].tStart) >  lSer.abs((timeFreefall * 100)/ACCELERATION_OPEN);

				 boolean condition2 = false;
				 if (nTries == 0)
				 {
				     condition2 = lSer.rand(100) > 94 + gameLevel/4;
				 }
				 else if (nTries == 1)
				 {
				     condition2 = lSer.rand(100) > 67 + bubble[i].life + gameLevel/4;
				 }
				 else
				 {
				     condition2 = lSer.rand(100) > 73 + bubble[i].life + gameLevel/4;
				 }

			    boolean condition3 = (bubble[i].modeParachute == 0)
				&& ((currentTime - bubble[i].tStart) >= timeFreefall);
			    boolean condition4 = (bubble[i].modeParachute == 0)
				&& ((currentTime - bubble[i].tStart) >= timeOpenMax - ((MAX_LEVEL-gameLevel) * 10));
			    if ((condition1 && condition2) || condition3 || condition4)
			    {
				bubble[i].modeParachute = 1;
				 bubble[i].xp = bubble[i].x;
				 bubble[i].yp = bubble[i].y - distbp;
				bubble[i].tOpen = currentTime;
				bubble[i].timer = 0;
				//change bubble expression
				currentExpression = excludeBubbleExpression(8);
				getBubbleExpressionFrame(currentExpression);
				initBubbleFrame(i, currentFrame, startFrame, endFrame);

			    }
			}
		    }

    }
    /**
     * Needs yStart, hGround and backgroundHeight set first. For h = 710, timeFreefall = sqrt(2 *
     * 710 * 1000000 / 100), about 3768 ms, and vMax = sqrt(142000), about 376 px/s.
     */
    private void getGameParameters()
    {
        int h = BACKGROUND_HEIGHT - yStart - hGround;
	timeFreefall = lSer.sqrt((2 * h *MILLION) / ACCELERATION_GRAVITY);
	timeParachuteOpening = syncRate * 2 *  (PARACHUTE_FULL);

	vMax = lSer.sqrt(2 * ACCELERATION_GRAVITY * (backgroundHeight - yStart - hGround));

	int t2 = timeParachuteOpening;
	// t1 (t^) = [ -b + sqrt(b^2 - 4*a*c) ] / 2a;

	// b^2
	int temp1 = ((( -ACCELERATION_OPEN * t2) / THOUSAND ) *
		     (-ACCELERATION_OPEN * t2)) / THOUSAND;
	// 4*a*c
	int temp2 = ( 4 * ACCELERATION_GRAVITY * ((( ACCELERATION_OPEN * t2)/THOUSAND * t2 /THOUSAND) -
						  (2 * h)) );
	//sqrt(b*b-4*a*c)
	int temp3 = (lSer.sqrt(temp1 -temp2) * THOUSAND) / (2 * ACCELERATION_GRAVITY);

        // For t2 = 800 and h = 710: temp1 = 25600, temp2 = -619200, and sqrt(644800) is about 803,
        // giving temp3 = 4015 and timeOpenMax = 3215 ms.
        timeOpenMax = -t2 + temp3;

    }
    /**
     * Speeds in thousandths of px/s from the stored times: free fall g * t (1500 ms gives 150000),
     * opening braking from tOpen (held at 0 or more), then the full-canopy pull from tFull.
     */
    private void updateBubbleSpeed()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	   if (bubble[i].isGrounded)
	   {
	     bubble[i].yVelocity = 0;
	   }
	   else if (bubble[i].startFalling)
	   {

		  if (bubble[i].modeParachute == 0)
		  {
		      // dv = a * (t-t*)      v= dv+v0^ = (t-t*)*a           v0^=0
		      bubble[i].yVelocity = (ACCELERATION_GRAVITY  * (int)(currentTime - bubble[i].tStart));

		    }
//     modeParachute==1 opening parachute
		     else
			  if (bubble[i].modeParachute == 1)
			  {
			      // v= (g*(Tto - t*^) + (Tfo-Tto)*A)
			      bubble[i].yVelocity =
		    (ACCELERATION_GRAVITY * (int)( bubble[i].tOpen - bubble[i].tStart)) +
		    (ACCELERATION_OPEN * (int)(currentTime - bubble[i].tOpen));
			      if (bubble[i].yVelocity < 0) bubble[i].yVelocity = 0;
			  }
		    else

			  if (bubble[i].modeParachute == 2)
			  {
			      // v= (g*(Tto - t*^)
			      int v1 = (ACCELERATION_GRAVITY * ((int)(bubble[i].tOpen -
								      bubble[i].tStart)));
			      // + (acceleration_open) * (Tfo-Tto)
			      int v2 = (ACCELERATION_OPEN * ((int)(bubble[i].tFull-
								   bubble[i].tOpen)));
			      int v3 = ACCELERATION_FULL * ((int)(currentTime-
								   bubble[i].tFull));

				// If braking had already stopped the bubble, only the full-canopy term is used.
				if (v1+v2 < 0)
					bubble[i].yVelocity = v3;
				else
					bubble[i].yVelocity = v1 + v2 + v3;
			  }

	   }
	}
    }
    private void updateBubblePosition()
    {
		for (int i = 0; i < BUBBLE_NUMBER; i++)
		{
		    // Horizontal sway reverses once x leaves x0 plus or minus a quarter of the width.
		    if ((bubble[i].x < bubble[i].x0 - (bubble[i].w >> 2)) ||
		       (bubble[i].x > bubble[i].x0 + (bubble[i].w >> 2)))
		    {
			bubble[i].xVelocity = - bubble[i].xVelocity;
		    }

		    if (bubble[i].isGrounded == false)
		    {
			// Landing is tested in world coordinates: screen y minus backgroundY reaching
			// backgroundHeight - hGround.
			bubble[i].isGrounded = (bubble[i].y) - backgroundY >=  backgroundHeight - hGround;
		    }
		    if (bubble[i].startFalling)
		    {
			if (!bubble[i].isGrounded)
			{
			    bubble[i].x += bubble[i].xVelocity;
			    int temp1 = (int)(bubble[i].yVelocity * (currentTime - previousTime) / MILLION);

			    int tempA = 0;
			    if (currentTime < bubble[i].tOpen)
			    {
				tempA = ACCELERATION_GRAVITY ;
			    }
			    else if ((currentTime >= bubble[i].tOpen) &&
				   (currentTime < bubble[i].tFull))
			    {
				tempA = ACCELERATION_OPEN;
			    }

			    else if ((currentTime >= bubble[i].tFull) && !bubble[i].isGrounded)
			    {
				tempA = ACCELERATION_FULL;
			    }

			    int temp2 = (int)((tempA * (currentTime - previousTime) * (currentTime - previousTime)/MILLION) >> 1);

			    // While the world scrolls, a falling bubble also moves up by the scroll, so its
			    // screen y stays relative to the view.
			    if (freefall)
			    {
				  bubble[i].y += temp1 - temp2 - yIncrement;
			    }
			    else
			    {
				bubble[i].y += temp1 - temp2;
				// Without scrolling, a bubble past the ground is clamped: the chosen one to
				// yGround, a rival to the ground height or yGround.
				if (bubble[i].y - backgroundY > backgroundHeight - hGround )
				{

				    if (i == nChosenBubble )
				    {
					bubble[i].y = yGround;
				    }
				    else
				    {
					bubble[i].y = (bubble[i].y > backgroundHeight - hGround) ?  backgroundHeight - hGround : yGround;
				    }
				}

			    }
			}
			else
			{
			    // A landed bubble sits at yGround once the world has scrolled. Otherwise it is
			    // placed relative to backgroundY, so it moves with the ground as it scrolls.
			    if (!freefall && (backgroundY != 0)) bubble[i].y = yGround;
			    else
			    {
				//just to have bubble fall smooth after ground
				bubble[i].y = backgroundHeight + backgroundY - yStart + hGround;
			    }
			}

		    }
		    // Bubbles still waiting at the top scroll up with the world.
		    if (!bubble[i].startFalling && freefall)
		    {
			bubble[i].y -= yIncrement;
		    }
		}
    }
    /**
     * For each pair above ground whose centres are within the first bubble's width, sway
     * directions are reversed, and a bubble without sway takes the other's. When both sway the
     * same way and i is higher, i's two flips cancel and only j turns.
     */
    private void handleCollision()
    {
	boolean isCollided = false;
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{

		  for (int j = i+1; j < BUBBLE_NUMBER; j++)
		  {
		      if (i == j) continue;

		      if ((bubble[i].y <  yGround) && (bubble[j].y <  yGround))
		      {
		 isCollided = checkCollision(bubble[i].x, bubble[i].y,
							bubble[i].w, bubble[i].h,
							bubble[j].x, bubble[j].y,
							bubble[j].w, bubble[j].h);
		     System.out.println(".........isCollided:"+isCollided);
			    }
			    if (isCollided)
			    {
			      int tempV = bubble[i].xVelocity;
			      if ( (bubble[i].xVelocity == bubble[j].xVelocity) && (bubble[i].y < bubble[j].y) )
			      {
				bubble[i].xVelocity = -bubble[i].xVelocity;
			      }
				if (bubble[i].xVelocity != 0)
					bubble[i].xVelocity = - bubble[i].xVelocity;
				else
					bubble[i].xVelocity = bubble[j].xVelocity;
				if (bubble[j].xVelocity != 0)
					bubble[j].xVelocity = - bubble[j].xVelocity;
				else
					bubble[j].xVelocity = tempV;

				isCollided =false;
			    }
		  }
	    }
    }
    private boolean checkCollision(int x1, int y1, int w1, int h1,
				   int x2, int y2, int w2, int h2)
    {
	// Centre distance of the two bubbles, compared with w1 only.
	int r = lSer.sqrt((x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2));
	if (r <= w1)
	    debug("r = " + r + "  w1 = " + w1);
	return r <= w1;
    }
    /**
     * Landed bubbles show the life lost times 10 (a loss of 8 shows 80), rising 2 px per call
     * until lifeLostH. A false-started chosen bubble is set at the limit so it shows none.
     */
    private void drawLifeLost()
    {
      if (falseStart) lifeLostRise[nChosenBubble] = lifeLostH;
      for (int i = 0; i < BUBBLE_NUMBER; i++)
      {
	if (bubble[i].isGrounded)
	  {
	      lifeLostRise[i] += 2;
	      if (lifeLostRise[i] <  lifeLostH ) //an output to show life loss
		  lSer.text( (preLife[i] - bubble[i].life) * 10  + ""  ,
			     bubble[i].x,
			     bubble[i].y - bubble[i].h - ( lifeLostRise[i]) ,
			     Serv.ALIGN_HCVC);
	  }
	  }

    }
    private void updateBubbleTimer(int i)
    {
	// Keeps the timer in 0..20; updateAnimationFrame reads it modulo the rate.
	if (++bubble[i].timer > 20)   {   bubble[i].timer = 0;}
    }
    /**
     * Draws rivals first, then the chosen bubble's canopy and body on top, with ropes while near
     * the top of an unscrolled world.
     */
    private void drawBubbles()
    {
	int offset = 0;
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
			 updateBubbleTimer(i);

	    if (i != nChosenBubble)
	    {
		  if (!freefall && bubble[i].startFalling
		      && backgroundY > -10 && (bubble[i].y < lSer.maxYH/2))
		  {
		      lSer.lGra.drawLine(bubble[i].x - (bubble[i].w >> 2), bubble[i].y - bubble[i].h,
				      bubble[i].x - (bubble[i].w >> 2), bubble[i].y);

		      lSer.lGra.drawLine(bubble[i].x, bubble[i].y - bubble[i].h - (bubble[i].h >>1) ,
				      bubble[i].x, bubble[i].y);

		      lSer.lGra.drawLine(bubble[i].x + (bubble[i].w >> 2 ), bubble[i].y - bubble[i].h,
				      bubble[i].x  + (bubble[i].w >> 2), bubble[i].y);
		  }

		  if (bubble[i].modeParachute > 0)
		  {

		      drawImageAnimations(START_PARACHUTE + i,
					  bubble[i].parachuteFrame,
					  bubble[i].parachuteWidth,
					  bubble[i].parachuteHeight,
					  bubble[i].x  - (bubble[i].parachuteWidth >> 1),
					  bubble[i].y + (bubble[i].h >> 1) -
					  bubble[i].parachuteHeight + offset);

		      // After landing the canopy plays its closing frames. The wrap start is past the end,
		      // so it holds beyond PARACHUTE_CLOSE, which ends drawing by setting the mode to 0.
		      if (bubble[i].isGrounded )
		      {
			  //update frame
			  bubble[i].parachuteFrame = updateAnimationFrame(bubble[i].parachuteFrame,
							 PARACHUTE_CLOSE + 1,
							 PARACHUTE_CLOSE,
							 bubble[i].timer,
							 PARACHUTE_ANIMATION_RATE);
			  if (bubble[i].parachuteFrame > PARACHUTE_CLOSE) bubble[i].modeParachute = 0;
		      }
		      else
		      //update frame
		      {
			  bubble[i].parachuteFrame = updateAnimationFrame(bubble[i].parachuteFrame,
							 PARACHUTE_FULL - 1,
							 PARACHUTE_FULL,
							 bubble[i].timer,
							 PARACHUTE_ANIMATION_RATE);
			  // The first time the canopy is full, mode 2 starts and tFull is recorded, ending the
			  // braking phase in the physics.
			  if (bubble[i].parachuteFrame == PARACHUTE_FULL)
			  {
			      if ( bubble[i].modeParachute < 2)
			      {
				  bubble[i].modeParachute = 2;
				    bubble[i].tFull = currentTime;
			      }
			  }
		      }
		  }

		  //draw bubbles;
		  //update animations
		  drawImageAnimations(START_BUBBLE + i,
				      bubble[i].frame,
				      bubble[i].w,
				      bubble[i].h,
				      bubble[i].x - (bubble[i].h >> 1),
				      bubble[i].y - (bubble[i].h >> 1));
		  //update frame
		  bubble[i].frame = updateAnimationFrame(bubble[i].frame,
							 bubble[i].startFrame,
							 bubble[i].endFrame,
							 bubble[i].timer,
							 BUBBLE_ANIMATION_RATE);
	    }
	}

      // A false-started chosen bubble gets no canopy, since drawFalseStart draws its trap instead.
      if (!falseStart && (bubble[nChosenBubble].modeParachute > 0))
      {
	drawImageAnimations(START_PARACHUTE + nChosenBubble, //image No
			    bubble[nChosenBubble].parachuteFrame,
			    bubble[nChosenBubble].parachuteWidth,
			    bubble[nChosenBubble].parachuteHeight,
			    bubble[nChosenBubble].x -
			    (bubble[nChosenBubble].parachuteWidth >> 1),
			    bubble[nChosenBubble].y +
			    (bubble[nChosenBubble].h >> 1) -
			    (bubble[nChosenBubble].parachuteHeight) + offset);


	if (bubble[nChosenBubble].isGrounded )
	{
//update frame
    bubble[nChosenBubble].parachuteFrame =
	updateAnimationFrame(bubble[nChosenBubble].parachuteFrame,
			     PARACHUTE_CLOSE + 1,
			     PARACHUTE_CLOSE,
			     bubble[nChosenBubble].timer,
			     PARACHUTE_ANIMATION_RATE);
    if (bubble[nChosenBubble].parachuteFrame > PARACHUTE_CLOSE) bubble[nChosenBubble].modeParachute = 0;
	}
	else
	//update frame
	{
	    bubble[nChosenBubble].parachuteFrame =
		updateAnimationFrame(bubble[nChosenBubble].parachuteFrame,
				     PARACHUTE_FULL - 1,
				     PARACHUTE_FULL,
				     bubble[nChosenBubble].timer,
				     PARACHUTE_ANIMATION_RATE);
      if (bubble[nChosenBubble].parachuteFrame == PARACHUTE_FULL)
      {
	if ( bubble[nChosenBubble].modeParachute < 2)
	{
	    bubble[nChosenBubble].modeParachute = 2;
	    bubble[nChosenBubble].tFull = currentTime;
	}
      }
	}
      }

	//draw nChosenBubble
	if (!bubble[nChosenBubble].isDead )
	{
	    if (!freefall && bubble[nChosenBubble].startFalling
		&& backgroundY > -10 && (bubble[nChosenBubble].y < lSer.maxYH/2))
	    {
		lSer.lGra.drawLine(bubble[nChosenBubble].x - (bubble[nChosenBubble].w >> 2),
				bubble[nChosenBubble].y - bubble[nChosenBubble].h,
				bubble[nChosenBubble].x - (bubble[nChosenBubble].w >> 2),
				bubble[nChosenBubble].y);

		lSer.lGra.drawLine(bubble[nChosenBubble].x,
				bubble[nChosenBubble].y - bubble[nChosenBubble].h -
				(bubble[nChosenBubble].h >>1) ,
				bubble[nChosenBubble].x ,
				bubble[nChosenBubble].y);

		lSer.lGra.drawLine(bubble[nChosenBubble].x + (bubble[nChosenBubble].w >> 2),
				bubble[nChosenBubble].y - bubble[nChosenBubble].h,
				bubble[nChosenBubble].x + (bubble[nChosenBubble].w >> 2),
				bubble[nChosenBubble].y);

	    }

	    drawImageAnimations(START_BUBBLE + nChosenBubble, //image No
			    bubble[nChosenBubble].frame,
			    bubble[nChosenBubble].w,
			    bubble[nChosenBubble].h,
			    bubble[nChosenBubble].x -
			    (bubble[nChosenBubble].h >> 1),
			    bubble[nChosenBubble].y -
			    (bubble[nChosenBubble].h >> 1 ) );
	    //update frame
	     bubble[nChosenBubble].frame =  updateAnimationFrame(bubble[nChosenBubble].frame,
						     bubble[nChosenBubble].startFrame,
						     bubble[nChosenBubble].endFrame,
						     bubble[nChosenBubble].timer,
						     BUBBLE_ANIMATION_RATE);
	}
	else
	{
	    //draw bubble for exploded bubble
	    drawImageAnimations(START_BUBBLE + nChosenBubble, //image No
			    bubble[nChosenBubble].frame,
			    bubble[nChosenBubble].w,
			    bubble[nChosenBubble].h,
			    bubble[nChosenBubble].x -
			    (bubble[nChosenBubble].h >> 1),
			    bubble[nChosenBubble].y -
			    (bubble[nChosenBubble].h >> 1 ) );
	    //update frame
	    bubble[nChosenBubble].frame =  updateAnimationFrame(bubble[nChosenBubble].frame,
						bubble[nChosenBubble].startFrame,
						bubble[nChosenBubble].endFrame,
						bubble[nChosenBubble].timer,
						BUBBLE_ANIMATION_RATE);
	    // Explosion frames 0..6 play once over the dead bubble; the wrap start EXPLOSION_END + 1
	    // leaves explosionFrame past the end, which stops the drawing.
	    if (explosionFrame <= EXPLOSION_END)
	    {
		drawImageAnimations(60, //image No
		    explosionFrame,
		    lSer.bobH(60),
		    lSer.bobH(60),
		    bubble[nChosenBubble].x -
		    (lSer.bobH(60) >> 1),
		    bubble[nChosenBubble].y -
		    (lSer.bobH(60) >> 1 ) );
		      explosionFrame = updateAnimationFrame(explosionFrame,
						EXPLOSION_END +1,
						EXPLOSION_END,
						bubble[nChosenBubble].timer,
						EXPLOSION_ANIMATION_RATE);
	    }
	}

	// The trap is drawn on the chosen bubble's screen y after a false start, with the same wobble
	// as getReady on web levels.
	if (falseStart)
	{
	    int tempY = bubble[nChosenBubble].y;
	    if ((bubble[nChosenBubble].y == falseStartPosition) &&
		((gameLevel % 8 == 1) || (gameLevel % 8 == 2)))
	    {
		tempY = webOscillation(bubble[nChosenBubble].y);
	    }

	    drawFalseStart(gameLevel,
			   tempY);
	}
    }
    /**
     * New game: the smallest screen size sets no yStart or hGround here, so they keep their
     * earlier values (0 on first use). getGameParameters runs last because it reads them.
     */
    private void initData()
    {
	System.out.println("...initData");

    if (screenSize == SCREEN_SIZE_176x208)
    {
	yStart = 40;
	hGround = 30;
    }
    else
    if (screenSize == SCREEN_SIZE_240x320)
    {
	yStart = 50;
	hGround = 40;
    }
    else
    if (screenSize == SCREEN_SIZE_352x416)
    {
	yStart = 60;
	hGround = 40;
    }
    // World layout: the ground line is hGround above the screen bottom, and fallHeight is how far
    // the 800 px world scrolls on this screen.
    yGround = lSer.maxY - hGround;
    backgroundHeight = BACKGROUND_HEIGHT;
    fallHeight = backgroundHeight - lSer.maxY;
    backgroundY = 0;

    falseStart = false;
    freefall = false;
    soundDropPlayed = false;
    soundGetReadyPlayed = false;
    frameCounter = 0;
    gameLevel = 1; //level to attribute the strength of play
    orderGrounded = 0;
    backgound_flag = 1;
    gameOver = false;
    nTries = 0;
    isLevelShown = true;
    listOrder = new int[BUBBLE_NUMBER];
    lifeLostH = 30;
    isScoreChecked = false;
    currentScore = 0;
    iNewHighScore = -1;
    explosionFrame = 0;
    firstStartFalling = -1;
    // true makes the first lost level repeat rather than drop.
    repeatLevel = true;
    previousMoney = 0;
    timePause = 0;
    timeOfLaunchOver = 0; //ms
    initTime = 0;
    getGameParameters();

    }
    /**
     * Creates the bubbles with full life and random sway of rand(3) - 1, then spaces them evenly:
     * with maxX 240 and four 40 px bubbles, space = (240 - 160) / 5 = 16, and the centres fall at
     * 36, 92, 148 and 204.
     */
    private void initBubbles()
    {
      int wTemp = 0; //total width of all bubbles
      int space = 0;
	System.out.println("...initBubbles");
	bubble = new Bubble[BUBBLE_NUMBER];

	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    bubble[i] = new Bubble();

	    bubble[i].h = lSer.bobH(START_BUBBLE + i);
	    bubble[i].w = bubble[i].h;
	    wTemp += bubble[i].w;
	    bubble[i].xVelocity = lSer.rand(3)-1;
	    bubble[i].yVelocity = Y_SPEED_INITIAL;
	    bubble[i].modeParachute = 0;
	    bubble[i].parachuteFrame = PARACHUTE_START;
	    bubble[i].parachuteWidth = PARACHUTE_WIDTH;
	    bubble[i].parachuteHeight = lSer.bobH(START_PARACHUTE + i);
	    bubble[i].timer = 0;
	    bubble[i].life = FULL_LIFE;
	    bubble[i].isDead = false;
	    bubble[i].isHealthChecked = false;
	    bubble[i].startFalling = false;
	    bubble[i].tStart = 0;
	    bubble[i].tOpen = 0;
	    bubble[i].tFull = 0;
	    bubble[i].tEnd = 0;
	}
	space = (lSer.maxX - wTemp)/(BUBBLE_NUMBER+1);
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    if (i == 0)
	    {
		bubble[i].x = space + (bubble[i].w >> 1);
	    }
	    else
	    {
		 bubble[i].x = bubble[i - 1].x +
				space + (bubble[i].w);
	    }
		 bubble[i].x0 = bubble[i].x;
	    bubble[i].y = yStart;
	}
    }

    /**
     * Puts the bubbles back at their start positions for a new round, with new sway but keeping
     * life, points and money.
     */
    private void resetBubbles()
    {
	System.out.println("...resetBubbles");
	int wTemp = 0; //total width of all bubbles
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    wTemp += bubble[i].w;
	}
	int space = (lSer.maxX - wTemp)/(BUBBLE_NUMBER+1);
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	  bubble[i].xVelocity = lSer.rand(3)-1;
	  bubble[i].yVelocity = Y_SPEED_INITIAL;
	    if (i == 0)
	    {
		bubble[i].x = space + (bubble[i].w >> 1);
	    }
	    else
	    {
		 bubble[i].x = bubble[i - 1].x +
				space + (bubble[i].w);
	    }

		 bubble[i].x0 = bubble[i].x;
	     bubble[i].y = yStart;
	}


	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    bubble[i].isGrounded = false;
	    bubble[i].modeParachute = 0;
	    bubble[i].parachuteFrame = PARACHUTE_START;
	    bubble[i].startFalling = false;
	    bubble[i].isHealthChecked = false;
	    bubble[i].tStart = 0;
	    bubble[i].tOpen = 0;
	    bubble[i].tFull = 0;
	    bubble[i].tEnd = 0;
	    bubble[i].timer = 0;
	}
    }

    /**
     * Clears round flags and timers but keeps level, tries, gameOver and money.
     */
    private void resetData()
    {
	System.out.println("...resetData");

	backgroundY = 0;
	falseStart = false;
	freefall = false;
	soundDropPlayed = false;
	soundGetReadyPlayed = false;
	frameCounter = 0;
	orderGrounded = 0;
	isScoreChecked = false;
	explosionFrame = 0;
	firstStartFalling = -1;
	timePause = 0;
	timeOfLaunchOver = 0;
	for (int i = 0; i < BUBBLE_NUMBER; i++)
    {
	lifeLostRise[i] = 0;
    }
    }

    /**
     * Season by level % 8: 1-2 gives 1, 3-4 gives 2, 5-6 gives 3, and 7 or 0 gives 4; level 9
     * starts over at 1.
     */
    private void checkBackgroundImage()
    {
	int temp = gameLevel % 8;

	if ((temp > 0) && (temp <= 2))
	{
	    backgound_flag = 1;
	}
	else
	  if ((temp > 2) && (temp <= 4))
	  {
	      backgound_flag = 2;
	  }
	  else
	    if ((temp > 4) && (temp <= 6))
	    {
	      backgound_flag = 3;
	    }
	    else
	      if ((temp > 6) || (temp == 0))
	      {
		  backgound_flag = 4;
	      }
    }
    /**
     * Between levels: clears points for all bubbles and refills rivals' life, while the chosen
     * bubble keeps its life.
     */
    private void resetLife()
    {
	System.out.println("...resetLife");
	for (int i = 0; i < BUBBLE_NUMBER; i++)
    {
	bubble[i].points = 0;
	if (i != nChosenBubble) bubble[i].life = FULL_LIFE;
    }
    }

    /**
     * Loads one missing image per call and returns after drawing the bar; when nothing is missing
     * it sets isLoadingDone. Stage 0 bars read 0, 6, 12, 18, then 24..30.
     */
    private void loadImages(int flag)
    {
	//loads one step per call and updates the loading bar
	if (flag == 0)
	{
	    for (int i = 0; i < BUBBLE_NUMBER; i++)
	    {
		if (lSer.bob[START_BUBBLE + i] == null)
		{
		    lSer.loadBob(START_BUBBLE + i,
			 "/bubble" +
			 randomBubbles[i] +
			 ".png",0);
		     updateLoading(6*i);
		     return;
		}
	    }

	    for (int i = 0; i < BUBBLE_NUMBER; i++)
	    {
		if (lSer.bob[START_PARACHUTE + i] == null)
		{
		    lSer.loadBob(START_PARACHUTE + i,
			 "/parachute" +
			 randomParachutes[i] +
						       ".png",0);
		    updateLoading(24+(i*2));
		    return;
		}
	    }

	}
	else if (flag == 1)
	{
	    // Only spring images load here; other seasons are loaded by updateImages when the level
	    // changes.
	    if (lSer.bob[30] == null && backgound_flag == 1)
	    {
		lSer.loadBob(30, "/spring_b.png",0);
		lSer.loadBob(31, "/spring_f.png",0);
		updateLoading(6);
		return;
	    }

	    if (lSer.bob[38] == null)
	    {
		lSer.loadBob(38, "/cloud1.png",0);
		lSer.loadBob(39, "/cloud2.png",0);
		lSer.loadBob(40, "/cloud3.png",0);
		updateLoading(16);
		return;
	    }

	    if (lSer.bob[5] == null) { lSer.loadBob(5, "/go.png",0);}

	    if (lSer.bob[6] == null && backgound_flag == 1)
	    { lSer.loadBob(6, "/web.png",0);}

	    if (lSer.bob[60] == null)
	    {
		lSer.loadBob(60, "/explosion.png",0);
		updateLoading(26);
		return;
	    }

	    if (lSer.bob[14] == null) lSer.loadBob(14, "/heart.png",0);
	    if (lSer.bob[15] == null)
	    {
		lSer.loadBob(15, "/coin.png",0);
		updateLoading(32);
		return;
	    }
	}
	isLoadingDone = true;
    }
    /**
     * Frees every slot this game uses, then asks the VM to collect.
     */
    private void unloadImages()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    lSer.bob[START_BUBBLE + i] = null;
	    lSer.bob[START_PARACHUTE + i] = null;
	}
	//clouds
	lSer.bob[38] = null;
	lSer.bob[39] = null;
	lSer.bob[40] = null;
	lSer.bob[5] = null;
	lSer.bob[6] = null;
	lSer.bob[7] = null;
	lSer.bob[8] = null;
	lSer.bob[9] = null;
	lSer.bob[60] = null;
	lSer.bob[14] = null;
	lSer.bob[15] = null;

	if (lSer.bob[30] != null)
	{
	    lSer.bob[30] = null;
	    lSer.bob[31] = null;
	}
	    if (lSer.bob[32] != null)
	{
	    lSer.bob[32] = null;
	    lSer.bob[33] = null;
	}

	    if (lSer.bob[34] != null)
	{
	    lSer.bob[34] = null;
	    lSer.bob[35] = null;
	}

	    if (lSer.bob[36] != null)
	{
	    lSer.bob[36] = null;
	    lSer.bob[37] = null;
	}

	//release memory
	System.gc();
    }
    /**
     * Frees the season and obstacle images of other seasons before loading the current pair, so
     * two seasons are not held at once. The obstacle slots 6..9 match drawFalseStart's image
     * choice.
     */
    private void updateImages()
    {
	//free unused backgrounds images

	if ((lSer.bob[30] != null) && (backgound_flag != 1))
	{
	    lSer.bob[30] = null;
	    lSer.bob[31] = null;
	}
	if ((lSer.bob[32] != null) && (backgound_flag != 2))
	{
	    lSer.bob[32] = null;
	    lSer.bob[33] = null;
	}
	if ((lSer.bob[34] != null) && (backgound_flag != 3))
	{
	    lSer.bob[34] = null;
	    lSer.bob[35] = null;
	}
	if ((lSer.bob[36] != null) && (backgound_flag != 4))
	{
	    lSer.bob[36] = null;
	    lSer.bob[37] = null;
	}
	if ((lSer.bob[6] != null) && (backgound_flag != 1))
	{
	    lSer.bob[6] = null;
	}
	if ((lSer.bob[7] != null) && (backgound_flag != 2))
	{
	    lSer.bob[7] = null;
	}
	if ((lSer.bob[8] != null) && (backgound_flag != 3))
	{
	    lSer.bob[8] = null;
	}
	if ((lSer.bob[9] != null) && (backgound_flag != 4))
	{
	    lSer.bob[9] = null;
	}

	//release memory
	System.gc();

	//load new images if needed
	if ((lSer.bob[30] == null) && (backgound_flag == 1))
	{
	    lSer.loadBob(30, "/spring_b.png",0);
	    lSer.loadBob(31, "/spring_f.png",0);
	}
	if ((lSer.bob[32] == null) && (backgound_flag == 2))
	{
	    lSer.loadBob(32, "/summer_b.png",0);
	    lSer.loadBob(33, "/summer_f.png",0);
	}
	if ((lSer.bob[34] == null) && (backgound_flag == 3))
	{
	    lSer.loadBob(34, "/autumn_b.png",0);
	    lSer.loadBob(35, "/autumn_f.png",0);
	}
	if ((lSer.bob[36] == null) && (backgound_flag == 4))
	{
	    lSer.loadBob(36, "/winter_b.png",0);
	    lSer.loadBob(37, "/winter_f.png",0);
	}

	if ((lSer.bob[6] == null) && (backgound_flag == 1))
	{
	    lSer.loadBob(6, "/web.png",0);
	}
	if ((lSer.bob[7] == null) && (backgound_flag == 2))
	{
	    lSer.loadBob(7, "/glass.png",0);
	}
	if ((lSer.bob[8] == null) && (backgound_flag == 3))
	{
	    lSer.loadBob(8, "/jail.png",0);
	}
	if ((lSer.bob[9] == null) && (backgound_flag == 4))
	{
	    lSer.loadBob(9, "/ice.png",0);
	}
    }
    /**
     * Draws the loading bar at a percentage with 30 px margins each side; larger screens use
     * thicker lines.
     */
    private void updateLoading(int percentage)
    {
	lSer.initSync();
	int nLine,nBits;
	int length = lSer.maxX - 60;
	int x = (lSer.maxX - length) >> 1;
	int y = lSer.maxYH;
      if (screenSize <= SCREEN_SIZE_176x208)
      {
	  nLine=4;
	  nBits=2;
      }
      else
      {
	  nLine=8;
	  nBits=3;
      }

	  drawMenuBackground();

	lSer.drawProgressiveBar(3, x, y, length, percentage, nLine, nBits);

	lSer.text(messageString[12],
		lSer.maxXH, y - (nLine << 2) - 4, Serv.ALIGN_HCVL);

    }
    /**
     * Between levels: the left soft key continues (points cleared, season images swapped, play
     * state 10). The right soft key buys FIRST_AID_LIFE for FIRST_AID_PRICE when money allows,
     * capped at FULL_LIFE.
     */
    void firstAidLoop()
    {
	if (lSer.lCan.iniState)
	{
	     lSer.lCan.iniState = false;
	     if (lSer.bob[16] == null) lSer.loadBob(16, "/medikit.png",0);

	     }
	   int offset = 8;

	   lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	   drawBackGround();
	   drawInformation();

	   lSer.putBob(16,
		  lSer.maxXH,
		  lSer.maxYH + offset,
		  Serv.ALIGN_HCVC);

	   lSer.text(messageString[25],
		  lSer.maxXH,
		  lSer.maxYH >> 1,
		  Serv.ALIGN_HCVC);

	   lSer.text(messageString[26] +
		     " " + FIRST_AID_PRICE + " " +
		     messageString[27],
		  lSer.maxXH,
		  (lSer.maxYH >> 1) +
		  lSer.currTextHeight + 4,
		  Serv.ALIGN_HCVC) ;

	    if (lInp.keyStateGet(Input.SOFTKEY_LEFT))
	    {
		lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
		resetLife();
		lSer.bob[16] = null;
		checkBackgroundImage();
		updateImages();
		changeState(10, true);
	    }
	    else
		if (lInp.keyStateGet(Input.SOFTKEY_RIGHT))
		{
		    lInp.keyStateSet(Input.SOFTKEY_RIGHT,false);
		    if (bubble[nChosenBubble].money >= FIRST_AID_PRICE)
		    {
			bubble[nChosenBubble].life += FIRST_AID_LIFE;
			if (bubble[nChosenBubble].life > FULL_LIFE)
			    bubble[nChosenBubble].life = FULL_LIFE;
			bubble[nChosenBubble].money -= FIRST_AID_PRICE;
		    }
		}

	    drawSoftKey( messageString[11],
			 messageString[24]);

	    lSer.sync(syncRate);
    }

    /**
     * Shows the score table with blinking for the new entry; confirm returns to the main menu.
     */
    void highScoresLoop()
    {
      if (lSer.lCan.iniState)
      {
	lSer.lCan.iniState = false;
	backgound_flag = 0;
	frameCounter = 0;
	lSer.initSync();
	lSer.clearIMC();

	}

	drawMenuBackground();
	drawHighScores();

	if (frameCounter < 30)	frameCounter++;	else frameCounter = 1;

	drawSoftKey( messageString[6] ,"");

	if ((lInp.keyStateGet(Input.SOFTKEY_LEFT) ||
	     lInp.isActActivated(Input.ACT_FIRE, true)) )
	{
	   lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
	   changeState(6, false);
	   currentMenuIndex = 0;
	}
	lSer.sync(syncRate);
    }

    /**
     * Confirm frees game images and returns to the main menu, as updateHighScores returns false.
     */
    void gameOverLoop()
    {
      if (lSer.lCan.iniState)
      {
	lSer.lCan.iniState = false;
	backgound_flag = 0;
	lSer.initSync();
	lSer.clearIMC();

	}

	drawGameOver();

	drawSoftKey( messageString[6] ,"");

	if ((lInp.keyStateGet(Input.SOFTKEY_LEFT) ||
	     lInp.isActActivated(Input.ACT_FIRE, true)) )
	{
	   lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
	    unloadImages();
	    if (updateHighScores())
	    {
		changeState(15, true);
	    }
	    else
	    {
		changeState(6, true);
		currentMenuIndex = 0;
	    }
	}
	lSer.sync(syncRate);
    }
    void gameWinLoop()
    {
      if (lSer.lCan.iniState)
      {
	lSer.lCan.iniState = false;
	backgound_flag = 0;
	lSer.initSync();
	lSer.clearIMC();

	}

	drawGameWin();

	drawSoftKey( messageString[6] ,"");

	if ((lInp.keyStateGet(Input.SOFTKEY_LEFT) ||
	     lInp.isActActivated(Input.ACT_FIRE, true)) )
	{
	   lInp.keyStateSet(Input.SOFTKEY_LEFT,false);
	    unloadImages();
	    if (updateHighScores())
	    {
		changeState(15, true);
	    }
	    else
	    {
		changeState(6, true);
		currentMenuIndex = 0;
	    }
	}
	lSer.sync(syncRate);
    }
    /**
     * Returns to lSer.lCan.ex_prgState without setup; coming back to play adds the pause to
     * timePause and refreshes currentTime so the next step is not huge.
     */
    void explicitPauseLoop(){

	if (lSer.lCan.iniState)
      {
	lSer.lCan.iniState = false;
	lSnd.stopSound(0);
	}
      drawMenuBackground();

      int offset = 15;

	lSer.setFont(regularFont);
	lSer.setColor(190, 30, 30);
	// Built-in English text is used when the language file has no pause string.
	if (messageString[32] != null)
	{
	    lSer.text(messageString[32],
		      lSer.maxXH,
		      lSer.maxYH - offset,
		      Serv.ALIGN_HCVC);

	    lSer.text(messageString[33],
		      lSer.maxXH,
		      lSer.maxYH + offset,
		      Serv.ALIGN_HCVC);
	}
	else
	{
	    lSer.text("Game paused",
		      lSer.maxXH,
		      lSer.maxYH - offset,
		      Serv.ALIGN_HCVC);
	    lSer.text("Press 5 to continue",
		      lSer.maxXH,
		      lSer.maxYH + offset,
		      Serv.ALIGN_HCVC);
	}

	if (lInp.isActActivated(Input.ACT_FIRE, true) )
	{
	    changeState(lSer.lCan.ex_prgState, false);
	    loadAllSound();
	    if ((lSnd.soundOn) && !lSnd.isSoundPlaying(0) &&
					   soundType == 0)
	    {
		lSnd.playSound(0,lSnd.soundVol,100);
	    }


	    if (lSer.lCan.ex_prgState == 10)
	    {
		timePause += System.currentTimeMillis() - pauseStart;
		currentTime = System.currentTimeMillis() - timePause;
	    }

	}

	lSer.sync(syncRate);

    }


/** Inits loop for view static text file */
    private void initViewTextLoop()
    {
	// Loads the file wrapped to lSer.maxX - 15 px. firstLine -5 makes the text start five lines
	// below the top, and maxLine is the lines that fit in maxY - 40, at least 3.
	locString = new String[150];
	lSer.setFont(smallFont);
	lSer.initStrings(viewFileName, -1, -1, locString, 0,  lSer.maxX - 15);
        if (viewVersion ) locString[2] = locString[2] + " " +  versionNum;
	firstLine = -5;
	yScroll   = 0;
	xScroll   = lSer.maxX << 1;

	exitFlag = false;

	lSer.lGra.setColor(255, 255, 255);

	textHeight = lSer.currTextHeight;
	maxLine = (lSer.maxY - 40) / textHeight;
	if (maxLine < 3) maxLine = 3;

	lInp.resetAllKeys();

	lSer.initSync();
	lSer.clearIMC();
    }
    /** Loop for view static text file */
    void viewTextLoop(){
	if (lSer.lCan.iniState) {

	    initViewTextLoop();
	    lSer.lCan.iniState = false;
	}
	lSer.setFont(smallFont);
	drawMenuBackground();

	lSer.saveClipArea();
	int yTitle = 30;
	// Clips text between the 30 px title area and two lines above the bottom, so the soft key
	// stays clear.
	lSer.lGra.setClip(0,yTitle ,lSer.maxX,lSer.maxY - yTitle - (textHeight << 1));


	int iLin = 0;
	for (int nLin = firstLine ;nLin < firstLine + maxLine - 1; nLin++){
	    iLin++;
	    if ((nLin >= 0) &  (nLin < lSer.lastNLineRead)) {
		lSer.text(locString[nLin], 8, yTitle + iLin*lSer.currTextHeight -
		    yScroll,Serv.ALIGN_HLVL);
	    }
	}
	lSer.loadClipArea();
	drawSoftKey("",messageString[8] );

	//1st scroll
	yScroll++;
	if (yScroll >= (textHeight << 1) ) {
	    yScroll -= textHeight;
	    firstLine++;
	    // Leaves on its own two lines after the text has scrolled past.
	    if (firstLine > lSer.lastNLineRead + 2) {
		exitFlag = true;
	    }
	} else if (yScroll <= -(textHeight << 1) ) {
	    yScroll += textHeight;
	    firstLine--;
	}

	if (lInp.isActActivated(Input.ACT_UP, false)){
	    yScroll -= 3;
	} else if (lInp.isActActivated(Input.ACT_DOWN, false)){
	    yScroll += 2;
	}
	else if (lInp.keyStateGet(Input.SOFTKEY_RIGHT) ||
		 lInp.isActActivated(Input.ACT_FIRE, true) )
	{
	    exitFlag = true;
	}
	if (exitFlag) {

	    lInp.resetAllKeys();
	    locString = null;
            viewVersion = false;
	    lSer.setFont(regularFont);
	    changeState(6, false);
	}
	lSer.sync(syncRate);
    }

    void debug(String s){
	System.out.println("here " + s);
    }

    /**
     * The sky is filled with a season colour, then the back image bottom-aligned to the world
     * floor, the clouds, and the front image on top.
     */
    private void drawBackGround()
    {
      if (backgound_flag==0)
      {
	lSer.lGra.setColor(0xFFFFFF);
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
	lSer.lGra.fillRect(0, 0, lSer.maxX, lSer.maxY);
	}
	else
	{
	  if (backgound_flag == 1)
	  {
	    //spring
	    lSer.lGra.setColor(0x1BA7FF);
	    lSer.lGra.fillRect(0, 0,
			       lSer.maxX,
			       lSer.maxY);

	    //cloud background
	    lSer.putBob(30, 0,
			backgroundY + backgroundHeight,
			Serv.ALIGN_HLVB);

	    //clouds
	    drawCloud(1);

	    lSer.putBob(31, 0,
			backgroundY +backgroundHeight,
			Serv.ALIGN_HLVB);
	  }
	  if (backgound_flag == 2)
	  {
	    lSer.lGra.setColor(0xFFC307);
	    lSer.lGra.fillRect(0, 0,
				       lSer.maxX,
				       lSer.maxY);

	    //cloud background
	    lSer.putBob(32, 0,
			backgroundY + backgroundHeight,
			Serv.ALIGN_HLVB);

	    //clouds
	    drawCloud(2);


	       lSer.putBob(33, 0,
			   backgroundY + backgroundHeight,
			   Serv.ALIGN_HLVB);

	    }
	  if (backgound_flag == 3)
	  {
	      lSer.lGra.setColor(0x3883EC);
	      lSer.lGra.fillRect(0, 0,
					 lSer.maxX,
					 lSer.maxY);

	      //cloud background
	      lSer.putBob(34, 0,
			  backgroundY + backgroundHeight,
			  Serv.ALIGN_HLVB);

	      //clouds
	      drawCloud(3);

		lSer.putBob(35, 0,
			    backgroundY +backgroundHeight,
			    Serv.ALIGN_HLVB);
	      }
   if (backgound_flag == 4)
	      {
		  lSer.lGra.setColor(0x86B8E9);
		  lSer.lGra.fillRect(0, 0,
					     lSer.maxX,
					     lSer.maxY);

		  //cloud background
		  lSer.putBob(36, 0,
			      backgroundY + backgroundHeight,
			      Serv.ALIGN_HLVB);

		  //clouds
		  drawCloud(4);

		  lSer.putBob(37, 0,
			      backgroundY +backgroundHeight,
			      Serv.ALIGN_HLVB);
	      }

	  }
	}
    private void initCloudPosition()
    {
	// The first cloud's x is picked from four columns a quarter of the width apart, and the others
	// are placed relative to it in the same steps.
	int[] temp = {0 , lSer.maxXH >> 1 , lSer.maxXH, (lSer.maxXH >> 1) + lSer.maxXH};

	xCloud[0] = temp[lSer.rand(4)];

	if (xCloud[0] == temp[0])
	{
	    xCloud[1] = xCloud[0] + (lSer.maxXH >> 1);
	    xCloud[2] = xCloud[0] + lSer.maxXH;
	    xCloud[3] = xCloud[2];
	    xCloud[0] = (lSer.maxXH >> 1) + lSer.maxXH;
	}
	else
	if (xCloud[0] == temp[1])
	{
	    xCloud[1] = xCloud[0] + (lSer.maxXH >> 1);
	    xCloud[2] = xCloud[0] + lSer.maxXH;
	    xCloud[3] = xCloud[1];
	}
	else
	if (xCloud[0] == temp[2])
	{
	    xCloud[1] = xCloud[0] + (lSer.maxXH >> 1);
	    xCloud[2] = xCloud[0] - (lSer.maxXH >> 1);
	    xCloud[3] = xCloud[0];
	}
	else
	{
	    xCloud[1] = xCloud[0] - (lSer.maxXH >> 1);
	    xCloud[2] = xCloud[0] - lSer.maxXH;
	    xCloud[3] = xCloud[1];
	}

	// yCloud[0] is the top of the back image in world coordinates; the others step upward by a
	// third of the space above it less a screen, a cloud and 10 px. With 800, a 300 px back image,
	// maxY 320 and a 40 px cloud: 500, then 457, 414 and 371.
	if (backgound_flag == 2)
	   yCloud[0] = backgroundHeight - lSer.bobH(32);
	else
	   if (backgound_flag == 3)
	   yCloud[0] = backgroundHeight - lSer.bobH(34);
	else
	   if (backgound_flag == 4)
	   yCloud[0] = backgroundHeight - lSer.bobH(36);
	else
	   yCloud[0] = backgroundHeight - lSer.bobH(30);
	int ytemp = ((yCloud[0]- lSer.maxY - lSer.bobH(40) -10) / 3);

	yCloud[1] = yCloud[0] - ytemp;
	yCloud[2] = yCloud[1] - ytemp;
	yCloud[3] = yCloud[2] - ytemp;
    }

    private void drawCloud(int backgound_flag)
    {
	  // Clouds are bottom-aligned at world y plus backgroundY, so they scroll with the world.
	  lSer.putBob(40, xCloud[3],
		      backgroundY + yCloud[3],
		      Serv.ALIGN_HCVB);


	  lSer.putBob(38, xCloud[2],
		      backgroundY + yCloud[2],
		      Serv.ALIGN_HCVB);

	  lSer.putBob(39, xCloud[1],
		      backgroundY + yCloud[1],
		      Serv.ALIGN_HCVB);

	  lSer.putBob(40, xCloud[0],
		      backgroundY + yCloud[0],
		      Serv.ALIGN_HCVB);

    }
    /**
     * Rows start below the title image plus 40 px, or just below it in the pause menu. The cursor
     * y is 10 px above, since rows are bottom-aligned. With title 60 and text 14, rows sit at 100,
     * 119, 138 and item 2's arrows at 128.
     */
    private void drawMenuItems(int currentMenu)
    {
      int th = lSer.bobH(2);

      int offset1;
      if (currentMenu == 3)
      {
	  offset1 = th;
      }
      else
      {
	offset1 = th + 40;
      }
      int offset2 = offset1 - 10;

      for (int i = 0; i < numMenuItems[currentMenu]; i++)
      {
	  int y = offset1 + i * (lSer.currTextHeight + 5);
	  lSer.text(messageString[menuIndexes[currentMenu][i]],
		    lSer.maxXH,
		    y,
		    Serv.ALIGN_HCVB);
      }

      int textW = lSer.textWidth(messageString[menuIndexes[currentMenu][currentMenuItem]]);
      int y = offset2 + currentMenuItem * (lSer.currTextHeight + 5);
      drawSelectors(textW, y, true, true);
    }
    /**
     * The menu image is centred on the screen and serves as the backdrop.
     */
    private void drawMenuBackground()
    {
	lSer.putBob(3, lSer.maxXH, lSer.maxYH, Serv.ALIGN_HCVC);
    }
    private void drawMenuTitle()
    {
	if (currentMenuIndex == 0)
	{
	    lSer.putBob(2, lSer.maxXH, 0, Serv.ALIGN_HCVT);
	}
    }
    /**
     * Returns y shifted by a small sine wobble. It advances the shared frameCounter and wraps it at
     * 18, which also affects any blink that reads frameCounter.
     */
    private int webOscillation(int y)
    {
	// Angles frameCounter * 10 run 0..180, in degrees as the wheel uses, so the shift goes out one
	// way and back.
	int hi = 20,wi = 10,cycle=18;

	 frameCounter++;
	 if (frameCounter >cycle) frameCounter = 0;

	  y +=  (hi * (lSer.sin(frameCounter*wi))) >> 9;
	   return y;
    }
    private void drawFalseStart(int level,
				int y)
    {
      int tempY;
      // Obstacle image by level: 1-2 give 6, 3-4 give 7, 5-6 give 8, 7-8 give 9, and level 9 wraps
      // to 6.
      int image = 6 + ((level -1) % 8 )/ 2;

	 if (((level % 8) == 0) || ((level % 8) == 7))
      {
	  tempY = y + 5;
      }
	else
	tempY = y - 7;


      // During the countdown the trap is placed in world terms with backgroundY; after "go" it
      // uses screen y.
      if (isReadyOver) lSer.putBob(image, bubble[nChosenBubble].x, tempY, Serv.ALIGN_HCVC);
      else lSer.putBob(image, bubble[nChosenBubble].x, backgroundY + tempY, Serv.ALIGN_HCVC);
    }
 /**
  * Draws bobbing cursors on either side of centred text of width textW. It also advances the
  * shared frameCounter and wraps it at 18.
  */
 private void drawSelectors(int textW, int y,
					 boolean left, boolean right)
    {
	// Arrows sit 12 px outside half the text width. Angles frameCounter * 40 make two full waves
	// over 19 calls.
	int textWH = (textW >> 1) + 12;
	int hi = 14,wi = 40,cycle=18;

	frameCounter++;
	if (frameCounter > cycle) frameCounter = 0;

	y += (hi * (lSer.sin(frameCounter*wi))) >> 8;
	if (left)
	{
	    lSer.putBob(4,
			lSer.maxXH - textWH,
			y,
			Serv.ALIGN_HCVC);
	}
	if (right)
	{
	    lSer.putBob(4,
			lSer.maxXH + textWH,
			y,
			Serv.ALIGN_HCVC);
	}
    }



    /**
     * Ranks are right-aligned at a quarter width and scores at three quarters, with rows from
     * maxYH / 3 spaced evenly over the middle of the screen.
     */
    private void drawHighScores()
    {
	int y = 10;
	lSer.lGra.setColor(190, 30, 30);
	lSer.text(messageString[3], lSer.maxXH, y , Serv.ALIGN_HCVC);

	int baseY = lSer.maxYH / 3;
	int baseX = lSer.maxXH / 2;
	int yStep = (lSer.maxY - 2*baseY)/MAX_HIGH_SCORES;
	int rowY = 0;
	for (int i = 0; i < MAX_HIGH_SCORES; i++)
	{
	    String str = Integer.toString(i+1);
	    int lx = baseX - lSer.textWidth(str);
	    rowY = baseY+i*yStep;
	    if (i != iNewHighScore)
	    {
		lSer.text(str,lx,rowY,Serv.ALIGN_HLVT);
	    }
	    else
	    if (frameCounter % 10 < 6)
	    {
		lSer.text(str,lx,rowY,Serv.ALIGN_HLVT);
	    }
	    str=Integer.toString(highScores[i]);
	    lx = lSer.maxX - baseX-lSer.textWidth(str);
	    if (i != iNewHighScore)
	    {
		lSer.text(str,lx,rowY,Serv.ALIGN_HLVT);
	    }
	       else
	       if (frameCounter % 10 < 6)
	       {
		   lSer.text(str,lx,rowY,Serv.ALIGN_HLVT);
	    }
	}
    }

    private void initFont()
    {
	lSer.loadFontList();
	smallFont = 2;
	regularFont = 3;
    }
    private void setScreenSize()
    {

	// Sorts the screen by width alone into four size classes used for layout.
	if      (lSer.maxX < 176)  screenSize = SCREEN_SIZE_128x128;
	else if (lSer.maxX < 240)  screenSize = SCREEN_SIZE_176x208;
	else if (lSer.maxX < 352)  screenSize = SCREEN_SIZE_240x320;
	else                       screenSize = SCREEN_SIZE_352x416;
    }
    /**
     * With iniState true the next loop runs its setup; false resumes it with its fields as they
     * were.
     */
    private void changeState(int prgState, boolean iniState)
    {
	lSer.lCan.prgState = prgState;
	lSer.lCan.iniState = iniState;
    }

    /**
     * Draws until a file number not already taken is found, so the four bubbles get distinct
     * images; this ends because 8 choices exceed 4.
     */
    private void randomFourBubbles()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    while (true)
	    {
		boolean flag = false;
		int temp = lSer.rand(BUBBLE_AVAILABLE) + 1;
		for (int j = 0; j < i; j++)
		{
		    if (randomBubbles[j] == temp)
		    {
			flag = true;
			break;
		    }
		}
		if (!flag) randomBubbles[i] = temp;
		if (!flag) break;
	    }
	    //selected bubbles in randomBubbles[i]
	}
    }
    private void randomFourParachutes()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    while (true)
	    {
		boolean flag = false;
		int temp = lSer.rand(BUBBLE_AVAILABLE) + 1;
		for (int j = 0; j < i; j++)
		{
		    if (randomParachutes[j] == temp)
		    {
			flag = true;
			break;
		    }
		}
		if (!flag) randomParachutes[i] = temp;
		if (!flag) break;
	    }
	    //selected parachutes in randomParachutes[i]
	}
    }

    /**
     * Sprite strips: clips to one frame's rectangle and draws the whole strip shifted left by
     * frame * width. Frame 3 of a 40 px strip is drawn at x - 120. A missing image draws nothing,
     * and the full clip is restored afterwards.
     */
    private void drawImageAnimations(int image,
				     int frame,
				     int width,
				     int height,
				     int x,
				     int y)
    {
	if (lSer.bob[image] == null) return;

	int d = (frame * width);

	lSer.lGra.setClip(x,y,width,height);
	lSer.putBob(image,
		     x - d,
		     y,
		     Serv.ALIGN_HLVT);
	lSer.lGra.setClip(0, 0, lSer.maxX, lSer.maxY);
    }

	/**
	 * Rate 1 advances every call, otherwise when timer % rate is 0. Past endFrame the frame goes
	 * to startFrame. A startFrame above endFrame holds it past the end, which callers use to
	 * detect a finished one-shot.
	 */
	private int updateAnimationFrame(int frame,
			    int startFrame,
			    int endFrame,
			    int timer,
			    int rate)
    {
    if (rate == 1) frame++;
    else
    if (timer % rate == 0) frame++;

    if (frame > endFrame) frame = startFrame;
    return frame;
    }

    private void initBubbleFrame(int i,
				 int frame,
				 int startFrame,
				 int endFrame)
    {

	bubble[i].frame = frame;
	bubble[i].startFrame = startFrame;
	bubble[i].endFrame = endFrame;
    }
    /**
     * Gives ranked bubbles their faces: first a happy set (2, 6, 7, 8), second any, third and
     * fourth an upset set (0, 3, 4, 5).
     */
    private void setBubbleFrame()
    {
	for (int i = 0; i < BUBBLE_NUMBER; i++)
	{
	    setBubbleFrame(listOrder[i], i+1);
	}
    }
    private void setBubbleFrame(int i, int j)
    {
	switch(j)
	{
	    case 1:
		currentExpression = getBubbleExpression(2,  6,  7,  8);
		getBubbleExpressionFrame(currentExpression);
		break;
	    case 2:
		currentExpression = lSer.rand(bubbleExpressions.length);
		getBubbleExpressionFrame(currentExpression);
		break;
	    case 3:
		currentExpression = getBubbleExpression(0,  3,  4,  5);
		getBubbleExpressionFrame(currentExpression);
		break;
	    case 4:
		currentExpression = getBubbleExpression(0,  3,  4,  5);
		getBubbleExpressionFrame(currentExpression);
		break;
	}
	// A place outside 1..4 matches no case and reuses the last expression looked up.
	initBubbleFrame(i, currentFrame, startFrame, endFrame);
    }
    /**
     * Copies row i of bubbleExpressions into the shared out-fields; the frame starts at the first
     * of the range.
     */
    private void getBubbleExpressionFrame(int i)
    {
	currentFrame = bubbleExpressions[i][0];
	startFrame = bubbleExpressions[i][0];
	endFrame = bubbleExpressions[i][1];
    }
    /**
     * Draws random rows until one equals an argument; the loop ends only when an argument lies in
     * 0..8.
     */
    private int getBubbleExpression(int i, int j)
    {
	while(true)
	{

	    int num = lSer.rand(bubbleExpressions.length);
	    if ( num == i || num == j) return num;
	}
    }
   private int getBubbleExpression(int i, int j, int k)
    {
	while(true)
	{

	    int num = lSer.rand(bubbleExpressions.length);
	    if ( num == i || num == j || num == k ) return num;
	}
    }
   private int getBubbleExpression(int i, int j, int k, int l)
    {
	while(true)
	{

	    int num = lSer.rand(bubbleExpressions.length);
	    if ( num == i || num == j || num == k || num == l) return num;
	}
    }
   private int getBubbleExpression(int i, int j, int k, int l, int m)
    {
	while(true)
	{

	    int num = lSer.rand(bubbleExpressions.length);
	    if ( num == i || num == j || num == k || num == l || num == m) return num;
	}
    }
    /**
     * Draws random rows until one differs from i.
     */
    private int excludeBubbleExpression(int i)
    {
	while(true)
	{
	    int num = lSer.rand(bubbleExpressions.length);
	    if ( num != i ) return num;
	}
    }


 /**
  * Buffers 0..3: menu music, level music, the drop sound and the landing sound.
  */
 void loadAllSound()
 {

  lSnd.loadSound(0,"/menu.mid",0);
  lSnd.loadSound(1,"/level.mid",0);
  lSnd.loadSound(2,"/drop.mid",0);
  lSnd.loadSound(3,"/land.wav",0);

 }


    String recordStoreName = "galmenix";
    /**
     * Records are 1024 bytes, of which saveOptions fills the first 12 with three ints.
     */
    int GAME_RECORD_DIM = 1024;
    int gameRecordID;

    private void initHighScores()
    {
	for (int i = 0; i < MAX_HIGH_SCORES; i++)
	  highScores[i] = 0;
    }

    /**
     * Writes soundType, soundOn (1 or 0) and soundVol as little-endian ints in that order, which
     * loadOptions must match. If the store fails to open, the null handle throws in the later
     * calls and the empty catches swallow it, so nothing is saved.
     */
    private void saveOptions()
    {

      RecordStore gameRecordStore = null;
	byte[] gameRecord = new byte[GAME_RECORD_DIM];
	try
	{
	    gameRecordStore = RecordStore.openRecordStore(recordStoreName, true);
	}
	catch (Exception e) {}
	int lastIndex = 0;
	lastIndex = addIntToRecord(soundType            , gameRecord, lastIndex);
	lastIndex = addIntToRecord(lSnd.soundOn?1:0  , gameRecord, lastIndex);
	lastIndex = addIntToRecord(lSnd.soundVol      , gameRecord, lastIndex);

	int first = 0;
	try
	{
	   // The first save adds the record; later ones overwrite the one loadOptions read by id.
	   if (gameRecordStore.getNumRecords() == 0)
	       gameRecordID = gameRecordStore.addRecord(gameRecord,first, GAME_RECORD_DIM);
	   gameRecordStore.setRecord(gameRecordID,gameRecord,first,GAME_RECORD_DIM);
	}
	catch (Exception e) {}
	try
	{
	    gameRecordStore.closeRecordStore();
	}
	catch (Exception e) {}

    }
    /**
     * Reads the record numbered one below getNextRecordID, the last one added, and keeps its id
     * for saveOptions. With no store the open throws, the catches swallow it, and the current
     * settings stay.
     */
    private void loadOptions()
    {
	RecordStore gameRecordStore = null;
	byte[] gameRecord;
	try
	{
	    gameRecordStore = RecordStore.openRecordStore(recordStoreName, false);
	}
	catch (Exception e) {}

	gameRecord = null;
	try
	{
	    gameRecordID = gameRecordStore.getNextRecordID() - 1;
	    gameRecord = gameRecordStore.getRecord(gameRecordID);
	    gameLoaderIndex = 0;
	    soundType   = extractIntFromRecord(gameRecord);
	    lSnd.soundOn = extractIntFromRecord(gameRecord) == 1;

	    lSnd.soundVol   = extractIntFromRecord(gameRecord);
	}
	catch (Exception e) {}
	try
	{
	    gameRecordStore.closeRecordStore();
	}
	catch (Exception e) {}
    }

    int gameLoaderIndex = 0;

    //reads a little-endian int at gameLoaderIndex
    int extractIntFromRecord(byte[] record)
    {
	int i ;
	if (record[gameLoaderIndex + 3] < 0)
	    i = record[gameLoaderIndex + 3] + 256;
	else
	    i = record[gameLoaderIndex + 3];
	i <<= 8;
	if (record[gameLoaderIndex + 2] < 0)
	    i += record[gameLoaderIndex + 2] + 256;
	else
	     i +=  record[gameLoaderIndex + 2];
	i <<= 8;
	if (record[gameLoaderIndex + 1] < 0)
	    i += record[gameLoaderIndex + 1] + 256;
	else
	     i += record[gameLoaderIndex + 1];
	i <<= 8;
	if (record[gameLoaderIndex] < 0)
	    i += record[gameLoaderIndex] + 256;
	else
	    i += record[gameLoaderIndex];
	gameLoaderIndex += 4;
	return i;
    }


/**
 * Stores arg low byte first at first..first+3 and returns the next free offset.
 */
int addIntToRecord(int arg, byte[] record, int first){
      record[first] = (byte)arg;
      record[first + 1] = (byte)(arg >> 8);
      record[first + 2] = (byte)(arg >> 16);
      record[first + 3] = (byte)(arg >> 24);
      return first + 4;
}
    /**
     * True only when the store opens and holds at least one record.
     */
    boolean doesRecordStoreExist()
    {
	RecordStore gameRecordStore = null;
	int numRecords =0;
	try
	{
	    gameRecordStore = RecordStore.openRecordStore(recordStoreName, false);
	    numRecords = gameRecordStore.getNumRecords();
	}
	catch (Exception e) {}
	// The store is closed whenever it was opened.
	if (gameRecordStore != null)
	{
	    try
	    {
		gameRecordStore.closeRecordStore();
	    }
	    catch (Exception e) {}
	}
	return numRecords > 0;
    }

    private int numMenus = 4;
    /**
     * Per menu index: item count and message indexes. Menu 0 is main, 1 sound and 3 pause; the -1
     * rows are not drawn by drawMenuItems here.
     */
    private int[] numMenuItems = {5, 3, 2, 4, 1};
    private int[][] menuIndexes = {{1, 2, 3, 4, 7}, //menu0
				   {15, 16, 17}, //menu1
				   {-1, -1},
				   {11, 2, 3, 7},
				   {-1}
    };
    private int[][] menuY = new int[numMenus][];
    private int currentMenuIndex;
    private int preCurrentMenuIndex;
    /**
     * currentMenuItem is the cursor row; preCurrentMenuIndex is the menu the sound screen returns
     * to.
     */
    private int currentMenuItem;
    private int[] selectedOption = new int[numMenus];
    /**
     * Empty labels are skipped. Labels use the small font at the bottom corners, and the regular
     * font is restored for callers.
     */
    private void drawSoftKey(String lSoft, String rSoft)
    {
	lSer.setFont(smallFont);
	lSer.setColor(190, 30, 30);

	if (!lSoft.equals(""))
	{
	  lSer.text(lSoft, 2,lSer.maxY - 2,Serv.ALIGN_HLVB);
	}
	if  (!rSoft.equals(""))
	{
	   lSer.text(rSoft, lSer.maxX-2,lSer.maxY - 2,Serv.ALIGN_HRVB);
	}

	lSer.setFont(regularFont);

    }


}
