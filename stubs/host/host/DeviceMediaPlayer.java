// The host's part of the sound: on a device MediaPlayer.isPlaying() asks the native player each
// time, so a thread that waits for it sees the sound end. Robolectric's MediaPlayer keeps its
// state in a plain field that the main looper sets; this makes each call read it afresh.
package host;

import android.media.MediaPlayer;

import java.lang.invoke.VarHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
	@Override
	@Implementation
	protected boolean isPlaying() {
		VarHandle.fullFence();
		return super.isPlaying();
	}
}
