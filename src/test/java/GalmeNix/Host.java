package GalmeNix;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's headless host does and plays it through its keys.
 */
class Host {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	final MainPRG midlet;
	final Canv canv;

	private Host(MainPRG midlet) {
		this.midlet = midlet;
		this.canv = midlet.canvas;
	}

	private static Host last;

	/**
	 * Starts a new MainPRG, once the one before has ended; rms is "memory" or "file", and device
	 * may name another screen, as "--resizableDevice", "128", "128".
	 */
	static Host start(String rms, String... device) throws Exception {
		if (last != null)
			last.stop();
		System.setProperty("java.awt.headless", "true");
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		String[] main = { "--rms", rms, "--appclassloader", "system", "GalmeNix.MainPRG",
				"--propertiesjad", "target/GalmeNix.jad" };
		final String[] args = new String[device.length + main.length];
		System.arraycopy(device, 0, args, 0, device.length);
		System.arraycopy(main, 0, args, device.length, main.length);
		Thread t = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m instanceof MainPRG && m != before && ((MainPRG) m).canvas != null)
				return last = new Host((MainPRG) m);
			Thread.sleep(20);
		}
		throw new AssertionError("MainPRG did not start");
	}

	/** Starts over an in-memory record store and waits for the language wheel. */
	static Host toLanguage(String... device) throws Exception {
		Host h = start("memory", device);
		h.waitState(4);
		return h;
	}

	/** Ends the game loop as state -1 does, and waits for the MIDlet to end. */
	void stop() throws InterruptedException {
		canv.prgState = -1;
		waitEnded();
	}

	void waitEnded() throws InterruptedException {
		midlet.thread.join(10000);
		if (midlet.thread.isAlive() || MIDletBridge.getCurrentMIDlet() == midlet)
			throw new AssertionError("the MIDlet did not end");
	}

	/** Starts over memory, confirms English and sound off, and waits for the main menu. */
	static Host toMenu(String... device) throws Exception {
		Host h = toLanguage(device);
		h.fire();
		h.waitState(5);
		h.fire();
		h.waitState(6);
		return h;
	}

	/** From the main menu: Play, the first bubble, and on into play. */
	static Host toPlay(String... device) throws Exception {
		Host h = toMenu(device);
		h.fire();
		h.waitState(14);
		h.fire();
		h.waitState(10);
		return h;
	}

	Bubble[] bubbles() throws Exception {
		return (Bubble[]) game("bubble");
	}

	Bubble chosen() throws Exception {
		return bubbles()[((Short) game("nChosenBubble")).intValue()];
	}

	/** Waits until a boolean field of the game has the value. */
	void waitGame(String name, boolean value, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (((Boolean) game(name)).booleanValue() != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " did not become " + value + ", state " + canv.prgState);
			Thread.sleep(10);
		}
	}

	int state() {
		return canv.prgState;
	}

	void waitState(int state) throws InterruptedException {
		waitState(state, 20000);
	}

	/** Waits for the state, then for its loop's one-time set-up where it has one. */
	void waitState(int state, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (canv.prgState != state) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached, at " + canv.prgState);
			Thread.sleep(10);
		}
		end = System.currentTimeMillis() + 2000;
		while (canv.iniState && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Thread.sleep(50);
	}

	/** Holds a key for longer than one frame, then lets it go. */
	void press(int keyCode) throws InterruptedException {
		hold(keyCode, 250);
	}

	void hold(int keyCode, long ms) throws InterruptedException {
		canv.keyPressed(keyCode);
		Thread.sleep(ms);
		canv.keyReleased(keyCode);
		Thread.sleep(150);
	}

	void fire() throws InterruptedException {
		press(Canvas.KEY_NUM5);
	}

	/** Reads a field of the running game. */
	Object game(String name) throws Exception {
		return field(name).get(canv.lGam);
	}

	/** Sets a field of the running game that many launches would take to reach. */
	void setGame(String name, Object value) throws Exception {
		field(name).set(canv.lGam, value);
	}

	static Field field(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	String message(int n) throws Exception {
		return ((String[]) game("messageString"))[n];
	}
}
