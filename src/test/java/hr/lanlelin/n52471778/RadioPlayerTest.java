/*
 * Drives the player end to end under Robolectric. Each test gets a fresh HomeActivity from
 * Launcher.open, the bound AudioPlayerService read from the activity's private field, and the
 * shadow AudioManager. Launcher.tap idles the main looper for a second, past the 500 ms prepare
 * time, so the player has started and broadcasts have arrived before the assertions run. Tests
 * then check the status text, the service state, the foreground notification and the service's
 * private mediaPlayer. They cover replacing the player for a new url, focus refusal and changes,
 * stop, errors including server death, connectivity loss and completion.
 */
package hr.lanlelin.n52471778;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import hr.lanlelin.n52471778.service.AudioPlayerService;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The player's jobs, through HomeActivity and the service it binds.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

	/**
	 * Launcher's media info provider accepts any url as an endless stream, so no server is
	 * contacted.
	 */
	private static final String URL = "http://localhost:8000/stream";

	private Application app;
	private HomeActivity activity;
	private AudioPlayerService service;
	private ShadowAudioManager audio;

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		activity = Launcher.open(URL);
		// Launcher hands the service's binder to bindService, so setup has already filled this
		// field.
		service = ReflectionHelpers.getField(activity, "service");
		audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
	}

	private MediaPlayer player() {
		// Null whenever the service holds no player, as after stop or a failed data source.
		return ReflectionHelpers.getField(service, "mediaPlayer");
	}

	@Test
	public void opensScreenWithStartedBoundServiceAndUrl() {
		// Launcher only peeked at the started-service queue, so the start is still there to be
		// taken here.
		assertEquals(AudioPlayerService.class.getName(), shadowOf(app)
				.getNextStartedService().getComponent().getClassName());
		assertNotNull(service);
		assertEquals(URL, ((EditText) activity.findViewById(R.id.url))
				.getText().toString());
	}

	@Test
	public void playsInForegroundAndReplacesPlayerForAnotherUrl() {
		// The one-second idle in tap outlasts the 500 ms prepare, so the player is started and the
		// play broadcast has set the text.
		assertEquals("Playing", Launcher.tap(activity, "play"));
		assertEquals(AudioPlayerService.STATE_PLAY, service.getState());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Radio radio player", shadowOf(notification).getContentTitle());
		assertEquals(URL, shadowOf(notification).getContentText());
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(URL, opened.getStringExtra("url"));

		MediaPlayer first = player();
		// A repeated play for the same url keeps the existing player.
		Launcher.tap(activity, "play");
		assertSame(first, player());
		String other = "http://localhost:8000/other";
		((EditText) activity.findViewById(R.id.url)).setText(other);
		Launcher.tap(activity, "play");
		// A different url releases the old player, putting it in END, and starts a new one.
		assertEquals(State.END, shadowOf(first).getState());
		assertTrue(player().isPlaying());
		assertEquals(other, shadowOf(shadowOf(service)
				.getLastForegroundNotification()).getContentText());
	}

	@Test
	public void playsNothingWithoutAudioFocus() {
		// With focus refused, the service makes no player, no notification and no broadcast, so
		// the status stays empty.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertEquals("", Launcher.tap(activity, "play"));
		assertNull(player());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void stopsAndLeavesForeground() {
		Launcher.tap(activity, "play");
		assertEquals("Stopped", Launcher.tap(activity, "stop"));
		assertEquals(AudioPlayerService.STATE_STOP, service.getState());
		assertNull(player());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Stop abandons the focus request the service made with itself as the listener.
		assertSame(service, audio.getLastAbandonedAudioFocusListener());

		// Stop is tapped before any idle, so it lands while the player is still preparing and must
		// still clear it.
		service.playUrl(URL);
		assertEquals("Stopped", Launcher.tap(activity, "stop"));
		assertNull(player());
	}

	@Test
	public void preparesAgainWhenServerDiedAndReportsOtherErrors() {
		String bad = "radio";
		// setDataSource for this uri throws IOException, which ends in an error broadcast with no
		// player kept.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(bad)),
				new IOException());
		((EditText) activity.findViewById(R.id.url)).setText(bad);
		assertEquals("Error", Launcher.tap(activity, "play"));
		assertNull(player());

		((EditText) activity.findViewById(R.id.url)).setText(URL);
		Launcher.tap(activity, "play");
		MediaPlayer died = player();
		// On a server-died error the service swaps in a new player and prepares it again; the idle
		// lets that prepare finish.
		shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		Launcher.status(activity);
		assertNotSame(died, player());
		assertTrue(player().isPlaying());

		// Any other error ends in STATE_ERROR and abandons focus.
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Error", Launcher.status(activity));
		assertEquals(AudioPlayerService.STATE_ERROR, service.getState());
		assertSame(service, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void stopsWhenNetworkIsGoneAndPlaysWhenItChanges() {
		Launcher.tap(activity, "play");
		MediaPlayer playing = player();
		Intent noConnectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		// Robolectric still reports an active network, so the extra alone leaves the same player
		// playing.
		app.sendBroadcast(noConnectivity);
		Launcher.status(activity);
		assertSame(playing, player());
		assertTrue(playing.isPlaying());

		shadowOf((ConnectivityManager) app.getSystemService(
				Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(noConnectivity);
		// With no active network the status reads Stopped while the state is STATE_ERROR.
		assertEquals("Stopped", Launcher.status(activity));
		assertEquals(AudioPlayerService.STATE_ERROR, service.getState());

		// A later connectivity broadcast without the extra makes the service play again.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("Playing", Launcher.status(activity));
		assertTrue(player().isPlaying());
	}

	@Test
	public void followsAudioFocus() {
		Launcher.tap(activity, "play");
		OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(player());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking sets the volume to 0.3; a transient loss pauses, and a gain resumes at full
		// volume 1.
		assertEquals(0.3f, player.getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(State.PAUSED, player.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(State.STARTED, player.getState());
		assertEquals(1f, player.getLeftVolume(), 0);

		// A permanent loss releases the player, putting it in END, and a later gain builds a new
		// playing player.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("Stopped", Launcher.status(activity));
		assertEquals(State.END, player.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("Playing", Launcher.status(activity));
		assertTrue(player().isPlaying());
	}

	@Test
	public void preparesCompletedStreamAgain() {
		Launcher.tap(activity, "play");
		// A completed stream is prepared and played again.
		shadowOf(player()).invokeCompletionListener();
		Launcher.status(activity);
		assertTrue(player().isPlaying());
	}
}
