/*
 * Loads every sound once into a Player and plays at most one at a time by stopping all the others
 * first. The static block fixes the file names, MIME types and defaults. The constructor must run
 * before play or stop, since until then every sound slot is null. Of the flags, only soundOn is
 * checked, and only by play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds one Player per entry of soundFiles. An index passed to play or stop is a position in that
 * array.
 */
public final class SoundManager
{
    
    static String[] soundFiles;
    static String[] mimeTypes;
    static Player[] sound;
    static boolean soundOn;
    static boolean musicOn;
    static int volume;
     
    
    static {
        SoundManager.soundFiles = new String[] { "att.wav", "defend.wav", "menu.mid", "drop.wav" };
        SoundManager.mimeTypes = new String[] { "audio/x-wav", "audio/x-wav", "audio/midi", "audio/x-wav" };
        SoundManager.sound = new Player[SoundManager.soundFiles.length];
        SoundManager.soundOn = true;
        SoundManager.musicOn = true;
        SoundManager.volume = 100;
    }
    
    
    public SoundManager() {
        super();
        for (int i = 0; i < SoundManager.sound.length; ++i) {
            // Each file is read from /sound/ and paired with the MIME type at the same index.
            final InputStream stream = this.getClass().getResourceAsStream("/sound/" + SoundManager.soundFiles[i]);
            try {
                SoundManager.sound[i] = Manager.createPlayer(stream, SoundManager.mimeTypes[i]);
                SoundManager.sound[i].realize();
                SoundManager.sound[i].prefetch();
                // Index 2 is the midi track, looped without end by a loop count of -1; the others
                // play once.
                if (i == 2) {
                    SoundManager.sound[i].setLoopCount(-1);
                }
                else {
                    SoundManager.sound[i].setLoopCount(1);
                }
            }
            catch (Exception exception) {
                // A failed load leaves that slot null; play and stop then catch the resulting
                // error on that slot and print it.
                exception.printStackTrace();
            }
        }
    }
    
    public static void play(final int index) {
        if (SoundManager.soundOn) {
            // Stopping every player first means a new sound cuts off whatever is playing,
            // including the looping music.
            stopAll();
            try {
                // stop only pauses, so the clip is rewound to play from its start
                SoundManager.sound[index].setMediaTime(0);
                SoundManager.sound[index].start();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
    
    public static final void stop(final int index) {
        try {
            SoundManager.sound[index].stop();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    public static final void stopAll() {
        for (int i = 0; i < SoundManager.sound.length; ++i) {
            stop(i);
        }
    }
}
