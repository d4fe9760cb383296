package hr.lanlelin.n52471778;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import hr.lanlelin.n52471778.service.AudioPlayerService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: opens HomeActivity under Robolectric, which stands in for the
 * phone, and taps its buttons. Run as
 * mvn test -Dtest=Launcher -Durl=URL -Dtap=play,stop
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * Plays Android's part: the media player takes any url as a live stream
	 * (one that does not end, prepared in half a second) and, as a phone's
	 * does, refuses calls made in the wrong state; the service is created and
	 * handed to HomeActivity's bindService, and HomeActivity is opened with
	 * the url.
	 */
	static HomeActivity open(String url) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource source) {
				return new MediaInfo(Integer.MAX_VALUE, 500);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AudioPlayerService> service = Robolectric
				.buildService(AudioPlayerService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioPlayerService.class),
				service.get().onBind(null));
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class).putExtra("url", url))
				.setup().get();
		service.withIntent(shadowOf(app).peekNextStartedService())
				.startCommand(0, 1);
		return activity;
	}

	/**
	 * Lets a second pass and returns what the status line shows
	 */
	static String status(HomeActivity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((TextView) activity.findViewById(R.id.status)).getText()
				.toString();
	}

	/**
	 * Taps the button with the given id name and returns the status line
	 */
	static String tap(HomeActivity activity, String button) {
		activity.findViewById(activity.getResources().getIdentifier(button,
				"id", activity.getPackageName())).performClick();
		return status(activity);
	}

	@Test
	public void run() {
		HomeActivity activity = open(System.getProperty("url"));
		for (String button : System.getProperty("tap", "").split(",")) {
			System.out.println(button + ": " + tap(activity, button));
		}
	}
}
