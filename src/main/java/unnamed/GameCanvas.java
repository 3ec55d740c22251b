package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas: paints according to the current state, records key
 * presses and pauses the game when hidden.
 */
public final class GameCanvas extends Canvas{
	public int lastState;
	public int state;
	public boolean paused;
	public BubbleGame screen;
	public KeyInput input;
	public boolean[] keyFlags;
	public boolean[] negKeyFlags;
	public boolean[] actionDown;

	public GameCanvas(){
		lastState = 0;
		state = 0;
		paused = false;
		keyFlags = new boolean[300];
		negKeyFlags = new boolean[300];
		actionDown = new boolean[20];
		System.out.println("Init Canv....");
		setFullScreenMode(true);
		input = new KeyInput(this);
		screen = new BubbleGame(this);
		screen.loadMusic();
	}

	/**
	 * Repaints region of game.
	 */
	public final void repaintRegion(int x, int y, int drawW, int drawH){
		repaint(x, y, drawW, drawH);
		serviceRepaints();
	}

	/**
	 * Handles main game rendering.
	 * @param g
	 */
	public final void paint(Graphics g){
		if(screen.game == null){
			return;
		}

		screen.game.graphics = g;
		screen.game.graphics.translate(screen.game.offX, screen.game.offY);

		switch(state){
			case 0:
				screen.runPausedState();
				return;
			case 1:
				screen.initLoading();
				return;
			case 2:
				screen.runDropState();
				return;
			case 3:
				screen.runSplashState();
				return;
			case 4:
				screen.runMenuState();
				return;
			case 5:
				screen.runSettingsState();
				return;
			case 6:
				screen.runTitleState();
				return;
			case 7:
				screen.runOptionsState();
				return;
			case 8:
				screen.runScoreState();
				return;
			case 9:
				screen.runCreditsState();
				return;
			case 10:
				screen.runIntroState();
				return;
			case 11:
				screen.runSummaryState();
				return;
			case 12:
				screen.runHelpState();
				return;
			case 13:
				screen.runMedikitState();
				return;
			case 14:
				screen.runLevelSelect();
				return;
			case 15:
				return;
			case 16:
				screen.runGameOverState();
				return;
			case 17:
				screen.runVictoryState();
				return;
			default:
				return;
		}
	}

	/**
	 * Handles key release via keycode.
	 * @param keyCode Current key code.
	 */
	public final void keyReleased(int keyCode){
		try{
			input.setKeyState(keyCode, false);
			actionDown[getGameAction(keyCode)] = false;
		}catch(Exception e){
		}
	}

	/**
	 * Handles key pressing via a keycode.
	 * @param keyCode Current key code.
	 */
	public final void keyPressed(int keyCode){
		try{
			input.setKeyState(keyCode, true);
			actionDown[getGameAction(keyCode)] = true;
		}catch(Exception e){
		}
	}

	/**
	 * Event handler which is run when game window is shown.
	 */
	public final void showNotify(){
	}

	/**
	 * Event handler which is run when game window is hidden.
	 */
	public final void hideNotify(){
		if(state != 0){
			lastState = state;
			state = 0;
			paused = true;
			screen.sound.stop(0);
			screen.menuStartTime = System.currentTimeMillis();
		}
	}
}
