/*
 * Holds one bubble's state as plain fields with no behaviour: position, size, velocity, parachute
 * mode, points, money, animation frames, timestamps and status flags.
 */
package GalmeNix;

class Bubble {

	int x0;
	int y0;
	int x;
	int y;
	int w;
	int h;

	int xp;
	int yp;

	int life;

	int xVelocity;
	int yVelocity;

	short modeParachute;
	final static short MAX_MODE_PARACHUTE = 2;
	int parachuteWidth;
	int parachuteHeight;
	int parachuteFrame;

	int points;
	int money;

	int frame;
	int startFrame;
	int endFrame;
	long tStart;
	long tOpen;
	long tFull;
	long tEnd;
	int timer;

	boolean isGrounded;
	boolean isDead = false;
	boolean startFalling;

	boolean isHealthChecked = false;

	public Bubble() {
	}
}
