/*
 * Records which sound index counts as current and wraps a single AudioClip. play only records the
 * index, and load must set the clip before playClip or stopClip do anything. Failures are printed,
 * not thrown.
 */
package unnamed;

import GalmeNix.MainPRG;

import com.samsung.util.AudioClip;

public final class SoundPlayer {
    public int volume     = 50;
    
    public  boolean enabled    = true;
    public  boolean paused     = false;
    // 0 = nenhum som tocando
    public  int     current    = 0;

    /**
     * Holds fifteen slots, so play with an index outside 0 to 14 throws before reaching its try
     * block.
     */
    public Object[] sounds = new Object[15];
    public AudioClip  clip;
    
    /**
     * The parent is not stored.
     */
    public SoundPlayer(GameMidlet parent) {
        if(MainPRG.debug)
        {
            System.out.println("Init Sound....");
        }
    }

    public final boolean isCurrent(int idx) {
        if (idx != current)
            return false;
        return true;
    }

    private boolean isCurrentActive() {
        // Returns false whenever current is 0.
        return current != 0 && isCurrent(current);
    }

    public final void onSoundEnd(int idx) {
    }

    public final boolean play(int idx) {
        // Zero volume reports success and leaves current unchanged.
        if (volume == 0) return true;
        Object sound = null;
        if ((sound = sounds[idx]) == null) {
            return false;
        }

        if (volume == 0) {
            if (isCurrentActive()) onSoundEnd(current);
            current = 0;
            return false;
        }

        try {
            // Only the index is recorded; the slot's object is checked for null and not used
            // further.
            current = idx;
            if(MainPRG.debug)
            System.out.println("Play Successful - " + idx);
            return true;
        } catch (Exception e) {
            current = 0;
            System.out.println("Play Exception - " + idx);
            return false;
        }
    }

    public final void load(String path) {
        // If clips are unsupported or construction fails, clip keeps its previous value, possibly
        // null.
        if (AudioClip.isSupported()) {
            try {
                clip = new AudioClip(1, path);
            } catch (Exception e) {
                System.out.println("loadSound: " + e.toString());
            }
        }
    }

    public final void playClip(int idx) {
        // Does nothing until a clip is loaded.
        if (clip == null)
            return;

        try{
            clip.play(idx, 2);
        }catch (Exception e) {
            System.out.println("playSound: " + e.toString());
        }
    }

    public final void stopClip() {
        if (clip == null)
            return;

        clip.stop();
    }

}
