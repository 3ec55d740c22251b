/*
 * Holds up to 15 preloaded sounds for the Nokia UI sound API and plays them by slot. load checks
 * each file's header to pick the format, then builds the player from the full file bytes read
 * through BitmapFontRenderer. currentSound records the last slot started, with 0 meaning none.
 * isPlaying, stop and release all consult it, so slot 0 doubles as the empty marker.
 */
package unnamed;

import GalmeNix.MainPRG;

import java.io.InputStream;

/**
 * 游戏音效管理器
 */
public final class Sound
{
    public int volume = 50;
    public boolean soundOn = true;
    public boolean pending = false;

    private BitmapFontRenderer resources;
    public int currentSound = 0;

    /**
     * load fills a slot here only when a sound is created; a failed load leaves the previous value
     * in place.
     */
    private byte[] soundPriority = new byte[15];
    public static final int SOUND_COUNT = 15; // 音效槽数量

    // Nokia UI 音效 API：com.nokia.mid.sound
    public com.nokia.mid.sound.Sound[] sounds = new com.nokia.mid.sound.Sound[SOUND_COUNT];


    public Sound(BitmapFontRenderer bitmapFontRenderer)
    {
        this.resources = bitmapFontRenderer;
        if (MainPRG.debug)
        {
            System.out.println("Init Sound....");
        }
    }

    /**
     * 载入音效
     *
     * @param soundIndex 音效 0 ~ 14（共 15 个槽）
     * @param soundPath  音效文件
     */
    public final void load(int soundIndex, String soundPath, int priority)
    {
        // 先清理旧音效
        if (sounds[soundIndex] != null)
            release(soundIndex);

        int format = 1; // 默认格式类型 1（非 WAV）
        int[] header = new int[6];
        try
        {
            // The stream is opened only to read six header bytes. If the resource is missing, the
            // null stream throws inside the try and the slot stays empty.
            InputStream inputstream = getClass().getResourceAsStream(soundPath.toLowerCase());
            for (int j = 0; j < 6; j++)
                header[j] = inputstream.read();

            inputstream.close();

            // 文件头为 "RIFF" 时按 WAV 处理
            if (header[0] == (int) 'R' && header[1] == (int) 'I' && header[2] == (int) 'F' && header[3] == (int) 'F')
                format = 5; // Type index as WAV (Wave)

            byte[] data = resources.readFileBytes(soundPath);

            sounds[soundIndex] = new com.nokia.mid.sound.Sound(data, format);

            System.out.println("Load Sound Successful - " + soundIndex);
        }
        catch (Exception e)
        {
            System.out.println("NoSound " + soundPath + " " + e.toString() + " >> " + sounds[soundIndex]);
            return;
        }

        soundPriority[soundIndex] = (byte) priority;
    }

    /**
     * Check if sound is playing.
     * 检查指定的声音播放状态，参数是声音槽位置
     */
    public final boolean isPlaying(int playingSound)
    {
        // A slot other than the last one started reports false, even if its player is still
        // sounding.
        if (playingSound != currentSound)
        {
            return false;
        }
        else if (sounds[playingSound] == null)
        {
            return false;
        }
        else if (sounds[playingSound].getState() == com.nokia.mid.sound.Sound.SOUND_PLAYING)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isCurrentPlaying()
    {
        // Slot 0 is treated as nothing started, so a sound loaded into slot 0 is never seen as
        // playing here.
        if (currentSound != 0)
        {
            return isPlaying(currentSound);
        }
        else
        {
            return false;
        }
    }

    private void release(int j)
    {
        com.nokia.mid.sound.Sound sound = sounds[j];
        if (sound != null)
        {
            // Stopping first also clears currentSound if it pointed at this slot, before the
            // native player is released.
            stop(j);
            sound.release();
            sounds[j] = null;
        }
    }

    /**
     * 停止指定槽位的音效
     */
    public final void stop(int j)
    {
        com.nokia.mid.sound.Sound sound = sounds[j];
        if (sound != null)
        {
            // Resetting before stop keeps currentSound from naming a stopped slot.
            if (currentSound == j)
                currentSound = 0;
            sound.stop();
        }
    }

    /**
     * 播放音效
     *
     * @param soundIndex 槽位置
     * @param loopCount  循环参数（负数按 0 处理）
     * @return           音量为 0 时返回 true；否则返回播放是否成功
     */
    public final boolean play(int soundIndex, int loopCount)
    {
        // With volume 0 nothing is played, yet true is returned, so callers treat muted sound as a
        // success.
        if (volume == 0)
        {
            return true;
        }

        com.nokia.mid.sound.Sound sound = sounds[soundIndex];
        if (sound == null)
        {
            return false;
        }

        // 音量为 0 时停止当前音效（前面已返回，此分支不会执行）
        if (volume == 0)
        {
            if (isCurrentPlaying()) stop(currentSound);
            currentSound = 0;
            return false;
        }

        try
        {
            if (loopCount < 0)
            {
                loopCount = 0;
            }

            sound.play(loopCount); // loop count
            // This is recorded only after play returns without throwing; a failure resets it to 0.
            currentSound = soundIndex;

            if (MainPRG.debug)
            {
                System.out.println("Play Successful - " + soundIndex);
            }

            return true;
        }
        catch (Exception exception)
        {
            currentSound = 0;
            System.out.println("Play Exception - " + soundIndex);
            return false;
        }
    }
}
