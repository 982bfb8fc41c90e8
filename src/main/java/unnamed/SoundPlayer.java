package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the looping music of play. Media failures (a phone or a machine without an audio device)
 * are only printed: the game goes on without sound.
 */
public class SoundPlayer {
	public Player player;
	public int volume;

	public SoundPlayer(SharkGame game) {
		// Volume steps 0..5 map to 0..100, as the Volume option sets it.
		volume = SharkGame.optionLevel * 20;
	}

	/**
	 * Starts track from its file "/music" + track + ".mid", looping.
	 */
	public void play(int track) {
		try {
			if (player == null) {
				player = Manager.createPlayer(getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
				player.setLoopCount(-1);
				player.realize();
			}
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			System.out.println("Sound: " + e);
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			System.out.println("Sound: " + e);
		}
	}

	public void release() {
		try {
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Exception e) {
			System.out.println("Sound: " + e);
		}
	}

	public void setVolume(int level) {
		volume = level;
		try {
			if (player != null) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
			}
		} catch (Exception e) {
			System.out.println("Sound: " + e);
		}
	}
}
