/*
 * Plays a looping MIDI resource through one static Player shared by all instances. The player is
 * closed whenever sound is disabled or an error occurs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class BackgroundMusic {

	public boolean enabled=true;
	private static Player player;

	public final void play() {
		//sound turned off: make sure nothing is playing
		if (!enabled) {
			stop();
			return;
		}
		
		try {
			if (player!=null) {
				// A player that exists but has stopped is closed and cleared here, and a new one
				// is only created on the following play() call.
				if (player.getState()!=Player.STARTED) {
					player.close();
					player=null;
				}
			} else {
				InputStream stream = getClass().getResourceAsStream("/background.mid");
				player = Manager.createPlayer(stream, "audio/midi");
				player.realize();
				// A loop count of -1 repeats the track indefinitely.
				player.setLoopCount(-1);
				player.start();
			}

		} catch (Exception e) {
			System.out.println("sound error");
			stop();
		}

	}

	public final void stop() {
		try {
			if (player!=null) {
				player.close();
				player=null;
				System.gc();
			}
	    } catch (Exception e) {
	          System.out.println("MySound stopBackground() error");
	    }
	}
}
