/*
 * Holds at most one music player: play calls stop first, and a failed load leaves player null, so
 * stop has nothing left to release.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music through javax.microedition.media.
 */
public class SoundPlayer {
	public Player player;

	/** Starts track number track (/sound/bgmN.wav), looping. */
	public void play(int track) {
		stop();
		try {
			InputStream in = getClass().getResourceAsStream("/sound/bgm" + track + ".wav");
			player = Manager.createPlayer(in, "audio/x-wav");
			// A loop count of -1 repeats the track without end.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}
}
