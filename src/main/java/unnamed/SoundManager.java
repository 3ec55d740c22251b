package unnamed;

import GalmeNix.MainPRG;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager{
	public boolean volumeSupported = true;
	public int masterVolume = 50;
	public boolean soundEnabled = true;
	public boolean locked = false;
	public int currentSound = 0; // 0 = none is playing, others are sound indexes.
	public Player[] players;
	private byte[] volumes;
	private VolumeControl[] volumeControls;

	public SoundManager(){
		volumes = new byte[10];
		volumeControls = new VolumeControl[10];
		players = new Player[10];
	}

	public final void setSoundLevel(int i, int vol){
		if(volumeSupported == true && volumeControls[i] != null){
			volumeControls[i].setLevel(vol);
		}
	}

	/**
	 * Loads a sound and associates the given volume to it.
	 * The content type is guessed from the first bytes of the file.
	 */
	public final void load(int i, String filename, int vol){
		// release if already loaded
		if(players[i] != null){
			release (i);
		}
		// load sound
		try{
			String type = "audio/midi";
			int[] header;
			InputStream headerStream = getClass().getResourceAsStream(filename.toLowerCase());
			header = new int[6];
			for (int k = 0; k < 6; ++k) {
				header[k] = headerStream.read();
			}
			headerStream.close();
			if (header[0] == 82) {
				if (header[1] == 73 && header[2] == 70 && header[3] == 70) {
					type = "audio/x-wav";
				}
			}
			else if (header[2] == 65 && header[3] == 77 && header[4] == 82) {
				type = "audio/amr";
			}
			InputStream soundStream = getClass().getResourceAsStream (filename.toLowerCase());
			// make player
			System.out.println("sound in");
			try{
				players[i] = Manager.createPlayer(soundStream, type);
			}
            catch(Exception e){
				e.printStackTrace();
            }
			System.out.println("sound nBuffer");
			players[i].realize();
			try{
				volumeControls[i] = (VolumeControl)(((Controllable)players[i]).getControl("VolumeControl"));
			}catch(Exception e){
				volumeControls[i] = null;
			}
			if(volumeControls[i] == null){
				volumeSupported = false;
			}

			players[i].prefetch();
			System.out.println("Load Sound Successful - " + i);
		}catch(Exception e){
			System.out.println("NoSound " + filename + " " + e.toString() + " >> " + players[i]);
			return;
		}
		volumes[i] = (byte)vol;
	}

	/**
	 * Returns true if the given sound is the current one and is started.
	 */
	public final boolean isPlaying(int i){
		if(i != currentSound){
			return false;
		}
		if(players[i] == null){
			return false;
		}else{
			if(players[i].getState() == Player.STARTED){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if a current sound is set and playing.
	 */
	private boolean isCurrentPlaying(){
		if(currentSound != 0){
			return isPlaying(currentSound);
		}
		return false;
	}

	/**
	 * Removes a sound from the available pool.
	 * @param i
	 */
	private void release(int i){
		Player nPlayer;
		if((nPlayer = players[i]) != null){
			stop(i);
			nPlayer.deallocate();
			nPlayer.close();
			players[i] = null;
		}
	}

	/**
	 * Stops a sound
	 * @param i
	 */
	public final void stop(int i){
		Player nPlayer;
		if((nPlayer = players[i]) != null){
			if(currentSound == i){
				currentSound = 0;
			}
			try {
				nPlayer.stop();
			}
			catch(MediaException me){
				me.printStackTrace();
			}
		}
	}

	/**
	 * Plays a loaded sound with the given volume and loop count.
	 * Returns true when muted or when playback started.
	 */
	public final boolean play(int i, int vol, int loop){
		if(masterVolume == 0){
			return true;
		}
		Player nPlayer; 
		if((nPlayer = players[i]) == null){
			return false;
		}
		if(masterVolume == 0){
			if(isCurrentPlaying()){
				stop(currentSound);
			}
			currentSound = 0;
			return false;
		}
		try{
			setSoundLevel(i, vol);
			// A started player takes no loop count, so it is stopped first.
			nPlayer.stop();
			nPlayer.setLoopCount(loop);
			nPlayer.start();
			currentSound = i;
			if(MainPRG.debug == true){
				System.out.println("Play Successful - " + i);
			}
			return true;
		}catch(Exception e){
			currentSound = 0;
			System.out.println("Play Exception - " + i);
			return false;
		}
	}
}
