package hr.lanlelin.n52471778.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import hr.lanlelin.n52471778.HomeActivity;
import hr.lanlelin.n52471778.R;

import java.io.IOException;

/**
 * Service which controlls the streaming of internet radio. Used for playing,
 * pausing and stopping of stream.
 */
@SuppressWarnings("deprecation")
public class AudioPlayerService extends Service implements OnPreparedListener,
		OnInfoListener, OnErrorListener, OnCompletionListener,
		OnAudioFocusChangeListener {

	// notification id
	private static final int NOTIFICATION_ID = 10;

	private static final String TAG = AudioPlayerService.class.getName();

	/** Intent to play stream */
	public static final String INTENT_ACTION_PLAY = "com.shoutem.AudioPlayerService.ACTION_PLAY";
	/** Intent to stop stream */
	public static final String INTENT_ACTION_STOP = "com.shoutem.AudioPlayerService.ACTION_STOP";
	/** Intent to notify that an error occurred */
	public static final String INTENT_ACTION_ERROR = "com.shoutem.AudioPlayerService.ACTION_ERROR";

	/** State of player - no used, ready, stopping and streaming */
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_PREPARED = 3;
	public static final int STATE_IDLE = 3;

	public static final int STATE_ERROR = 4;

	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private ConnectivityManager connectivityManager;
	/**
	 * The receiver treats this initial value as idle and ignores network changes.
	 */
	private int state = STATE_PREPARED;
	private final IBinder binder = new LocalBinder();
	public String url;

	public class LocalBinder extends Binder {

		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	/**
	 * Listens for network changes
	 */
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			 * If there is no internet connection than stop playing stream. In
			 * case user switches between wi-fi and mobile network don't pause
			 * streaming
			 */
			if (state != STATE_PREPARED && state != STATE_STOP
					&& state != STATE_PREPARING) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity) {
					// The no-connectivity extra alone is not trusted; playback stops only if the
					// active network is also absent or not connecting.
					NetworkInfo networkInfo = connectivityManager
							.getActiveNetworkInfo();
					if (networkInfo == null
							|| !networkInfo.isConnectedOrConnecting()) {
						Log.d(TAG,
								"No network connection - stopping stream");
						AudioPlayerService.this.stop();
						// stop() can leave the state as STATE_STOP, so it is overwritten with
						// STATE_ERROR. The check above does not exclude STATE_ERROR, so a later
						// broadcast with connectivity restored re-prepares the stream.
						state = STATE_ERROR;
					}
				} else if (audioManager.requestAudioFocus(AudioPlayerService.this,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
						== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					// network type changed so try repleying song in case first
					// connection failed; focus is asked again, as a lost network abandoned it
					Log.d(TAG, "Network type changed - try to play stream again");
					if (initMediaPlayer(url)) {
						mediaPlayer.prepareAsync();
						state = STATE_PREPARING;
					}
				}

			}
		}
	};

	public int getState() {
		return state;
	}

	/**
	 * Instantiate local variables
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// register receiver to listen for network changes
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkStateReceiver, intentFilter);
	}

	/**
	 * Release playes when service is destroyed
	 */
	@Override
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// unregister receiver that listens for network changes
		unregisterReceiver(networkStateReceiver);
		audioManager.abandonAudioFocus(this);

		super.onDestroy();
	}

	/**
	 * Keep the service running until it is explicitly stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the system kills the service, it is recreated.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Requests audio focus and, if granted, prepares the player for the
	 * given stream
	 * 
	 * @param url
	 *            stream url
	 */
	public void playUrl(String url) {
		// Lasting focus for a stream that does not end; the result must be granted before the
		// player is prepared.
		int result = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.e(TAG, "Could not get audio focus: " + result);
		} else {
			// The existing player is reused only for the same url: it is already preparing or
			// prepared, and is resumed if paused. A different url replaces it through
			// initMediaPlayer.
			if (mediaPlayer == null || !url.equals(this.url)) {
				if (this.initMediaPlayer(url)) {
					mediaPlayer.prepareAsync();
					// set state
					state = STATE_PREPARING;
				}
			} else if (state == STATE_PLAY) {
				startPlayback(true);
			}
		}

	}

	/**
	 * Create new instance of media player, set url and listeners
	 * 
	 * @return false if the url can't be set, which is handled as a player error
	 */
	private boolean initMediaPlayer(String url) {
		this.url = url;
		// Any previous player is released before being replaced, so only one MediaPlayer holds the
		// stream at a time.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			state = STATE_PREPARED;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake during playback. This needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);

		// Data source failures are logged and then reported as a player error.
		try {
			mediaPlayer.setDataSource(
					getApplicationContext(), Uri.parse(url));
			return true;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		return false;
	}

	/**
	 * Start playback and notify that playback has started
	 */
	private void startPlayback(boolean triggerBrodcast) {
		if (!mediaPlayer.isPlaying()) {

			mediaPlayer.start();
			state = STATE_PLAY;

			if (triggerBrodcast) {
				sendBroadcast(new Intent().setAction(INTENT_ACTION_PLAY));
			}
		}
		// Runs even when already playing, so that regaining focus restores the full volume after
		// ducking to 0.3.
		mediaPlayer.setVolume(1.0f, 1.0f);
	}

	/**
	 * Stop playback and abandon audio focus
	 */
	public void stop() {
		stopPlayback(true);
		stopForeground(true);
		audioManager.abandonAudioFocus(this);
	}

	/**
	 * Stop playback and reset player
	 */
	private void stopPlayback(boolean triggerBrodcast) {
		// Also a player that is preparing or paused is reset and released. Does nothing, and
		// sends no stop broadcast, when there is no player.
		if (mediaPlayer != null) {
			state = STATE_STOP;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

			if (triggerBrodcast) {
				// stop broadcast
				sendBroadcast(new Intent().setAction(INTENT_ACTION_STOP));
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// This is only a transient value; startPlayback moves it to STATE_PLAY.
		state = STATE_PREPARED;
		// start playing
		startPlayback(true);
		// run the service in the foreground with a notification
		startForeground(url);
	}

	private void startForeground(String streamUrl) {
		// create notification
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, HomeActivity.class);
		notificationIntent.putExtra("url", streamUrl);
		// With request code 0 and FLAG_UPDATE_CURRENT, the existing pending intent is reused and
		// its url extra replaced.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String notificationTitle = getString(R.string.shoutem_app_name)
				+ " radio player";
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(notificationTitle).setContentText(streamUrl)
				.setOngoing(true).setContentIntent(pendingIntent).build();
		// The fixed id means repeated calls update the same notification.
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Stop playback and notify that error occurred and abandon audio focus
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Error while streaming " + this.url + ". What[" + what
				+ "] with extra[" + extra + "]");

		// The failed player is always released here, so the retry below must build a new one
		// before calling prepareAsync.
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;

		switch (what) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");
			if (initMediaPlayer(this.url)) {
				mediaPlayer.prepareAsync();
				state = STATE_PREPARING;
			}
			break;
		default:
			// set state
			state = STATE_ERROR;
			// notify that error happened
			sendBroadcast(new Intent().setAction(INTENT_ACTION_ERROR));
			// abandone audio focuse
			audioManager.abandonAudioFocus(this);
		}

		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Player completcation handlers. Radio streams don't have completcation so
	 * in here we try to pleay url again in case it did not stop sucessfully.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "Stream " + this.url + "completed - try to play stream again");
		// a completed player has to be stopped before it can be prepared again
		mediaPlayer.stop();
		mediaPlayer.prepareAsync();
		state = STATE_PREPARING;
	}

	/**
	 * Handle audio focuse changing
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Permanent loss of audio focus
		case AudioManager.AUDIOFOCUS_LOSS:
			stopPlayback(true);
			break;
		// Pause playback immediately
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			break;
		// Lower the volume, keep playing
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (mediaPlayer.isPlaying()) {
				// Ducks to 30% volume; startPlayback restores it to 1.0.
				mediaPlayer.setVolume(0.3f, 0.3f);
			}
			break;
		// Your app has been granted audio focus again
		case AudioManager.AUDIOFOCUS_GAIN:
			// After a permanent focus loss, stopPlayback released the player, so it has to be
			// rebuilt from the last url.
			if (mediaPlayer == null) {
				if (initMediaPlayer(this.url)) {
					mediaPlayer.prepareAsync();
					state = STATE_PREPARING;
				}
			} else {
				startPlayback(false);
			}
			break;
		}
	}

	/**
	 * Log info about the stream
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "Received info for stream " + this.url + ". What[" + what
				+ "] with extra[" + extra + "]");
		// False means the info event is not consumed.
		return false;
	}
}
