/*
 * Full-screen canvas that owns the shared key-state arrays and drives the game: it builds Input
 * and Game, and each paint runs the Game loop method chosen by prgState. Key callbacks record raw
 * codes and game actions, and hiding the canvas switches to the pause state.
 */
package GalmeNix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Canv extends Canvas {

	boolean resetKeyFlag = true;

	int ex_prgState = -1;
	int prgState = 0;
	int fadState = 0;

	boolean iniState = false;
	int iniLoadState = 0;

	/**
	 * Positive key codes index keyStatePos and negative codes index keyStateNeg by their
	 * magnitude, so usable codes run from -299 to 299.
	 */
	static final int KEY_STATE_ARRAY_SIZE = 300;
	static final int GAME_STATE_ARRAY_SIZE = 20;
	boolean[] keyStatePos = new boolean[KEY_STATE_ARRAY_SIZE];
	boolean[] keyStateNeg = new boolean[KEY_STATE_ARRAY_SIZE];
	boolean[] gameState = new boolean[GAME_STATE_ARRAY_SIZE];

	Game lGam;
	Input lInp;

	Canv() {
		System.out.println("Init Canv....");

		setFullScreenMode(true);

		lInp = new Input(this);
		lGam = new Game(this);
		lGam.loadAllSound();
	}

	public void doPaint(int x, int y, int w, int h) {
		// serviceRepaints blocks until the requested paint has run, so the loop for the current
		// prgState finishes before doPaint returns.
		repaint(x, y, w, h);
		serviceRepaints();
	}

	protected void paint(Graphics in_LGra) {
		if (lGam.lSer == null)
			return;
		lGam.lSer.lGra = in_LGra;
		lGam.lSer.lGra.translate(lGam.lSer.x0, lGam.lSer.y0);

		// States -1 and 15, and any value not listed, draw nothing.
		switch (prgState) {
		case -1:
			break;
		case 0:
			lGam.explicitPauseLoop();
			break;
		case 1:
			lGam.initScreenLoop();
			break;
		case 2:
			lGam.introMForumLoop();
			break;
		case 3:
			lGam.splashLoop();
			break;
		case 4:
			lGam.languageLoop();
			break;
		case 5:
			lGam.initSoundLoop();
			break;
		case 6:
			lGam.menuLoop();
			break;
		case 7:
			lGam.soundLoop();
			break;
		case 8:
			lGam.volumeLoop();
			break;
		case 9:
			lGam.viewTextLoop();
			break;
		case 10:
			lGam.startGameLoop();
			break;
		case 11:
			lGam.pointsLoop();
			break;
		case 12:
			lGam.loadingLoop();
			break;
		case 13:
			lGam.firstAidLoop();
			break;
		case 14:
			lGam.selectingBubbleLoop();
			break;
		case 15:
			break;
		case 16:
			lGam.gameOverLoop();
			break;
		case 17:
			lGam.gameWinLoop();
			break;
		}
	}

	protected void keyReleased(int keyCode) {
		try {
			lInp.keyStateSet(keyCode, false);
			// An out-of-range key code makes the array access throw, and the empty catch drops
			// that key. The raw flag is stored before the game action, so a failure in
			// getGameAction still leaves the raw key recorded.
			gameState[getGameAction(keyCode)] = false;
		} catch (Exception e) {
		}
	}

	protected void keyPressed(int keyCode) {
		try {
			lInp.keyStateSet(keyCode, true);
			gameState[getGameAction(keyCode)] = true;
		} catch (Exception e) {
		}
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
		// The guard keeps a second hide during the pause from overwriting ex_prgState with 0.
		if (prgState != 0) {
			ex_prgState = prgState;
			prgState = 0;
			iniState = true;

			// Stop the music
			lGam.lSnd.stopSound(0);
			// Note when the pause happened
			lGam.pauseStart = System.currentTimeMillis();
		}
	}
}
