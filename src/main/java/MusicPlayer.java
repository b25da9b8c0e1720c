/*
 * Plays numbered MIDI resources through one static Player shared by all instances: setTrack queues
 * a track and play loads and starts it, then clears the queue so further play calls do nothing
 * until another track is set.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	private byte volume = 65;
	private byte pendingTrack = -1;
	private byte currentTrack = -1;
	private static Player player = null;
	private boolean loaded;

	public final void setTrack(byte track) {
		pendingTrack = track;
	}

	public final void play(boolean loop) {
		if (pendingTrack != -1) {
			// A reload is skipped only when the queued track is already current and still started.
			if (pendingTrack != currentTrack || player == null || player.getState() != Player.STARTED) {
				loadTrack(pendingTrack);
				try {
					if (!loop) {
						player.setLoopCount(1);
					}

					if (loop) {
						player.setLoopCount(99);
					}

					player.start();
				} catch (Exception e) {
				}
			}
			pendingTrack = -1;
		}
	}

	protected static boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	public static void stopPlayback() {
		try {
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
				// The state is polled up to 10 times, 1 ms apart, before continuing.
				for (int i = 0; i < 10; i++) {
					if (player.getState() != Player.STARTED) {
						break;
					}
					Thread.sleep(1L);
				}
			}
		} catch (Exception e) {
		}
	}

	private boolean loadTrack(byte track) {
		try {
			stopPlayback();
			Thread.sleep(1L);
			// The player is rebuilt from "/<track>.mid" only when the track changes; volume and
			// currentTrack are set either way, and any exception returns false.
			if (track != currentTrack) {
				loaded = false;
				if (player != null) {
					player.close();
					player = null;
				}
				player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
				player.realize();
				for (int i = 0; i < 10 || player.getState() != Player.REALIZED; i++) {
					Thread.sleep(1L);
				}
			}

			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(volume);
			currentTrack = track;
			return true;
		} catch (Exception e) {
		}
		return false;
	}
}
