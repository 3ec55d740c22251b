/*
 * Holds up to fifteen media players in slots indexed by buffer number. Each is loaded from a
 * resource, with its format picked from its first header bytes. There are two play paths: a
 * whole-clip play with a loop count and a slot-priority check, and a piece play that seeks to a
 * start time and relies on handleSound being polled to loop back or stop at the piece's end. Both
 * share currBuffer, currPiece, currPriority and the timing fields, where currBuffer 0 means no
 * sound is tracked. Piece play notifies the Serv instance once tracking is set.
 */
package GalmeNix;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {


	static final boolean IS_SOUND_ALLOWED = true;
	
	/**
	 * Set by handleSound once the media time is seen strictly between startBuffer and endBuffer;
	 * until then cTime is held at startBuffer.
	 */
	boolean started = false;

	/**
	 * Cleared by loadSound when any player lacks a volume control, after which setVolume and
	 * resetVolume change no slot.
	 */
	boolean isVolumeVariable = true; // Check Volume Control

	/**
	 * Both playSound variants return true without playing anything while this is 0.
	 */
	int soundVol = 50;

	boolean volumeControl = true;

	boolean soundOn = false;

	private Serv srv;

	int currBuffer = 0;

	/**
	 * Non-zero while a piece play is tracked; handleSound does nothing otherwise.
	 */
	private int currPiece = 0;

	private int currPriority = 0;

	/**
	 * Media times are in microseconds, as setMediaTime and getMediaTime use; cTime is set to -1
	 * whenever tracking is reset.
	 */
	long cTime = 0L;

	long endBuffer = 0L;

	long startBuffer = 0L;

	/**
	 * Passes left for a piece; handleSound decrements it each time it seeks back to startBuffer.
	 */
	long loopBuffer = 0L;

	public static final short MAX_PLAYER = 15;

	private static final boolean USE_SIMPLE_PREFETCH = false;

	/**
	 * Per-slot priorities, compared only by the whole-clip playSound.
	 */
	private byte dBufferPriority[] = new byte[MAX_PLAYER];

	private VolumeControl VolCon[] = new VolumeControl[MAX_PLAYER];

	// Using more players:
	public Player dBuffer[] = new Player[MAX_PLAYER];

	Sound(Serv _srv) {
		this.srv = _srv;
		if(MainPRG.debug)
		System.out.println("Init Sound....");
	}

	public void setVolume(int nBuffer, int value) {

		if (isVolumeVariable && (VolCon[nBuffer] != null)) {

			VolCon[nBuffer].setLevel(value);

		} // end check volume

	}

	public void resetVolume(int value) {

		for (int i = 0; i < MAX_PLAYER; i++) {
			if (isVolumeVariable && (VolCon[i] != null)) {

				VolCon[i].setLevel(value);

			} // end check volume

		}

	}

	public void setPriority(int nBuffer, int Value) {

		dBufferPriority[nBuffer] = (byte) Value;

	}

	/**
	 * Any player already in the slot is freed first; the slot's priority is stored only if loading
	 * succeeds, since the catch returns early.
	 */
	public void loadSound(int nBuffer, String filename, int priority) {
		if (dBuffer[nBuffer] != null)
			freeSound(nBuffer);

		String file_format = "audio/midi";
		int temp[] = new int[6];

		try {

			InputStream in = this.getClass().getResourceAsStream(
					filename.toLowerCase());

			for (int i = 0; i < 6; i++)
				temp[i] = in.read();

			in.close();

			// MIDI is the default. The first four bytes select WAV, and bytes two to four select
			// AMR, so each header is matched against fixed byte values.
			if (temp[0] == 0x52) {
				if (temp[1] == 0x49 && temp[2] == 0x46 && temp[3] == 0x46) {
					file_format = "audio/x-wav";
				}
			} else {
				if (temp[2] == 0x41 && temp[3] == 0x4d && temp[4] == 0x52) {
					file_format = "audio/amr";
				} // end else

			} // end if

			System.out
					.println("sound: " + filename + "  sound format = "
							+ file_format);

			in = this.getClass()
					.getResourceAsStream(filename.toLowerCase());

			dBuffer[nBuffer] = Manager.createPlayer(in, file_format);

			dBuffer[nBuffer].realize();

			/*** Added to control volume ***/
			try {

				VolCon[nBuffer] = (VolumeControl) (((Controllable) dBuffer[nBuffer])
						.getControl("VolumeControl"));

			} catch (Exception ex) {
				VolCon[nBuffer] = null; // Some VC didnt support Volume Control

			}

			if (VolCon[nBuffer] == null) {
				isVolumeVariable = false;
			} // end if
			/*** End control volume ***/

			dBuffer[nBuffer].prefetch();
			System.out.println("Load Sound Successful - " + nBuffer);

		} catch (Exception e) {
			System.out.println("NoSound " + filename + " " + e.toString()
					+ " >> " + dBuffer[nBuffer]);
			return;
		}
		temp = null;
		dBufferPriority[nBuffer] = (byte) priority;

	}

	/**
	 * True only for the tracked slot, and only while its player is in STARTED state.
	 */
	public boolean isSoundPlaying(int nBuffer) {
		if (nBuffer != currBuffer)
			return false;

		if (dBuffer[nBuffer] == null)
			return false;

		return (dBuffer[nBuffer].getState() == Player.STARTED);
	}

	public boolean isSoundPlaying() {
		return (currBuffer != 0) ? isSoundPlaying(currBuffer) : false;
	}

	/**
	 * Stops, deallocates and closes the player, then empties the slot so loadSound can reuse it.
	 */
	public void freeSound(int nBuffer) {
		Player p = dBuffer[nBuffer];
		if (p != null) {
			stopSound(nBuffer);
			p.deallocate();
			p.close();
			dBuffer[nBuffer] = null;

		}

	}

	public void stopSound(int nBuffer) {
		Player p = dBuffer[nBuffer];

		if (p != null) {
			// Tracking is reset only when the stopped slot is the current one; stopping another
			// slot leaves it alone.
			if (currBuffer == nBuffer) {
				currPiece = 0;
				currBuffer = 0;
				currPriority = 0;
				started = false;
				cTime = -1;
			} // end check

			try {
				p.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}

		}

	}

	public void releaseVarible(){
		currPiece = 0;
		currBuffer = 0;
		currPriority = 0;
		started = false;
		cTime = -1;

	}
	
	/**
	 * Returns true without playing while another piece is tracked. It refuses when the current
	 * priority is at least the new one: current 3 and new 3 gives false, new 4 proceeds. The same
	 * slot is only seeked, not restarted, and its loop count is 1 because handleSound does the
	 * looping.
	 */
	public boolean playSound(int nBuffer, int nPiece, int locPriority, int Vol,
			int nloop, long start, long end) {

		if (soundVol == 0) {
			return true;
		} // end if

		if ((currBuffer != 0) && (currPiece != 0))
			return true;
		System.out.println("priority curr:" + currPriority + "/" + locPriority);

		if ((currBuffer > 0) && (currPriority >= locPriority)) {
			System.out.println("no priority for " + currPriority + "/"
					+ locPriority);
			return false;
		}

		System.out.println("reach 1 position: nBuffer:" + nBuffer + " nPiece"
				+ nPiece);
		Player n_player = dBuffer[nBuffer];
		if (n_player == null) {

			return false;
		}

		if (soundVol == 0) { // if current sound is playing, must stop it
			if (currBuffer != 0)
				stopSound(currBuffer);

			return false;
		} // end else sound

		try {

			n_player.setMediaTime(start);
			if (currBuffer != nBuffer) {
				n_player.setLoopCount(1);
				n_player.start();
			}
			started = false;
			startBuffer = start;
			endBuffer = end;
			loopBuffer = nloop;
			currPriority = locPriority;
			cTime = start;
			currBuffer = nBuffer;
			currPiece = nPiece;

			srv.initSync();
			return true;
		} catch (Exception e) {
			currBuffer = 0;
			currPriority = 0;
			cTime = -1;
			System.out.println("Play Exception B - " + nBuffer);
			return false;
		} // end try

	}
	
	/**
	 * Must be polled repeatedly. Example: start 0, end 2,000,000 and loop 2. Once the time exceeds
	 * 1,999,900, loopBuffer drops to 1 and playback seeks to 0; on the next pass past that point,
	 * stopSound ends playback and resets tracking.
	 */
	public void handleSound() {
		if ((currBuffer != 0) && (currPiece != 0)) {
			long tempcTime = dBuffer[currBuffer].getMediaTime();
			if (!started) {

				started = ((tempcTime > startBuffer) && (tempcTime < endBuffer));
				cTime = startBuffer;

			} else {
				cTime = tempcTime;
				if (cTime > (endBuffer - 100)) {
					if (loopBuffer > 1) {
						loopBuffer--;
						try {
							dBuffer[currBuffer].setMediaTime(startBuffer);
						} catch (Exception e) {
							this.releaseVarible();
							e.printStackTrace();
						}
					}else{
						stopSound(currBuffer);
					}
				}
			}
		} // end if

	} // end handleSound
	
	/**
	 * Priority is taken from the per-slot bytes. A lower-priority sound is refused only while the
	 * current slot is actually playing; an equal or higher one stops it first.
	 */
	public boolean playSound(int nBuffer, int vol, int nloop) {

		if (soundVol == 0) {
			return true;
		} // end if

		Player n_player = dBuffer[nBuffer];
		if (n_player == null) {

			return false;
		}

		// If sound volume is zero, this sound MUST be turned off
		if (soundVol == 0) {

			// if current sound is playing, must stop it
			if (this.isSoundPlaying()) {
				stopSound(currBuffer);
			}

			currBuffer = 0;
			currPriority = 0;
			cTime = -1;

			return (false);

		} // end else sound

		// if priority of new sound is lower than current sound then don't play
		// new sound
		if ((currBuffer > 0) && (currBuffer != nBuffer)) {
			if (this.isSoundPlaying(currBuffer)) {
				if (dBufferPriority[currBuffer] > dBufferPriority[nBuffer])
					return false;

				stopSound(currBuffer);
				currBuffer = 0;
				currPriority = 0;
				cTime = -1;

			}

		}

		try {

			setVolume(nBuffer, vol);

			// If seeking or reading the duration fails, endBuffer keeps its previous value and
			// play continues.
			try {
				n_player.setMediaTime(0);
				endBuffer = n_player.getDuration();
			} catch (Exception ex) {
				// Do nothing
			}
			startBuffer = 0L;
			loopBuffer = nloop;
			// A started player takes no loop count, so it is stopped first.
			n_player.stop();
			n_player.setLoopCount(nloop);
			n_player.start();
			currBuffer = nBuffer;
			if(MainPRG.debug)
			System.out.println("Play Successful - " + nBuffer);

			return true;
		} catch (Exception e) {

			currBuffer = 0;
			currPriority = 0;
			cTime = -1;
			System.out.println("Play Exception - " + nBuffer);
			return false;
		} // end try

	} // end playSound
	
	/**
	 * Compares only the tracking fields, not the player's state.
	 */
	boolean isSoundPlaying(int nBuffer, int nPiece){
		return ((currPiece == nPiece) && (currBuffer == nBuffer));
	}
	
	

}
