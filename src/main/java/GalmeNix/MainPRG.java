package GalmeNix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * MainPRG
 * Application class for Bubble Cute.
 */

public class MainPRG extends MIDlet implements Runnable
{
	public Display display;
	public static boolean debug = false;
	public Canv canvas;
	public Thread thread;

	/**
	 * Constructor. Handles initialization of game object and threads.
	 */
	public MainPRG() {
		System.out.println("MainPRG....");
		try {
			// *** INIT ***
			if (canvas == null) {
				// init the display
				display = Display.getDisplay(this);
				canvas = new Canv();
			}

			// *** START ***
			if (thread == null) {
				System.out.println("Creating Thread....");
				thread = new Thread(this);
				Thread.yield();
				System.out.println("Starting Thread....");
				thread.start();
			}
		}
		catch (Exception ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Shows the game canvas.
	 */
	public void startApp() {
		System.out.println("StartApp....");
		try {
			display.setCurrent(canvas);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Does nothing on pause.
	 */
	public void pauseApp() {
	}

	/**
	 * Terminates the game loop, the midlet and sound.
	 */
	public void destroyApp(boolean unconditional) {
		System.out.println("Destroy....");
		canvas.prgState = -1;
		canvas.lGam.lSnd.stopSound(0);
		notifyDestroyed();
	}

	/**
	 * Exits the midlet entirely.
	 */
	public void exitApp() {
		System.out.println("Exit....");
		notifyDestroyed();
	}

	/**
	 * Game thread. (Loop).
	 */
	public void run() {
		try {
			System.out.println("Thread Started....");
			canvas.lGam.versionNum = getAppProperty("MIDlet-Version");

			// set level to loading
			canvas.prgState = 1;

			// The loop runs until the state becomes -1
			while (canvas.prgState != -1) {
				Thread.yield();
				// Repaint the game region
				canvas.doPaint(canvas.lGam.lSer.x0, canvas.lGam.lSer.y0,
							   canvas.lGam.lSer.maxX, canvas.lGam.lSer.maxY);
			}
		}
		catch (Exception ie){
			ie.printStackTrace();
		}
		destroyApp(false);
	}
}
