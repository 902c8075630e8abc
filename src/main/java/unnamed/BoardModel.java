package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player. Plays one resource at a time by sound id: one-shot effects, or music that
 * loops until stopped. Without a working audio device the game goes on silently.
 */
public class BoardModel {
    /**
     * One resource per sound id: 0 the menu music, 1-10 the effects.
     */
    public static String[] entries = { "/s0.wav", "/s1.wav", "/s2.wav", "/s3.wav", "/s4.wav", "/s5.wav", "/s6.wav", "/s7.wav", "/s8.wav", "/s9.wav", "/s10.wav" };
    public boolean enabled;
    public boolean musicOn;
    private String[] paths;
    private int volume = 4;
    private Player player;

    public void init(int count) {
        paths = new String[count];
    }

    public void setEntry(int id, String path) {
        paths[id] = path;
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * Volume 0-4.
     */
    public void setValue(int value) {
        volume = value;
    }

    public void playSound(int id) {
        start(id, 1);
    }

    public void playMusic(int id) {
        start(id, -1);
    }

    /**
     * Stops a one-shot sound and leaves running music alone.
     */
    public void clear() {
        if (!musicOn) {
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        musicOn = false;
    }

    private void start(int id, int loops) {
        if (!enabled || !KeyCanvas.soundEnabled || volume <= 0 || paths == null || id >= paths.length || paths[id] == null) {
            return;
        }
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(paths[id]);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 25);
            }
            if (loops < 0) {
                player.setLoopCount(loops);
            }
            player.start();
            musicOn = loops < 0;
        } catch (Exception e) {
            // No audio device or a media error: the game goes on without this sound.
            stop();
        }
    }
}
