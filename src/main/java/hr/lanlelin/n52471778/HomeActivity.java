/*
 * Lets the user play or stop a stream url through AudioPlayerService and shows the service's state
 * as text. onCreate wires the two buttons and registers a receiver for the service's play, stop
 * and error broadcasts. It then starts and binds the service, and the binder callback fills the
 * service field that the button handlers call into. onDestroy unbinds and unregisters the receiver
 * but does not stop the started service.
 */
package hr.lanlelin.n52471778;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import hr.lanlelin.n52471778.service.AudioPlayerService;

/**
 * Player screen. Starts and binds AudioPlayerService, plays the url in its
 * field and shows what the service broadcasts.
 */
public class HomeActivity extends Activity {

	/**
	 * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
	 */
	private AudioPlayerService service;
	private EditText urlField;
	private TextView status;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast relies on onBind returning the service's in-process LocalBinder.
			service = ((AudioPlayerService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * Shows the service's play, stop and error broadcasts in the status line
	 */
	private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioPlayerService.INTENT_ACTION_PLAY.equals(action)) {
				status.setText(R.string.status_play);
			} else if (AudioPlayerService.INTENT_ACTION_STOP.equals(action)) {
				status.setText(R.string.status_stop);
			} else {
				status.setText(R.string.status_error);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		urlField = findViewById(R.id.url);
		status = findViewById(R.id.status);
		// the notification opens this screen with the url it plays
		urlField.setText(getIntent().getStringExtra("url"));

		findViewById(R.id.play).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at tap time, so an edited url is the one played.
				service.playUrl(urlField.getText().toString());
			}
		});
		findViewById(R.id.stop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				service.stop();
			}
		});

		IntentFilter filter = new IntentFilter(
				AudioPlayerService.INTENT_ACTION_PLAY);
		filter.addAction(AudioPlayerService.INTENT_ACTION_STOP);
		filter.addAction(AudioPlayerService.INTENT_ACTION_ERROR);
		// Registered before the service is started, so broadcasts it sends after starting reach
		// the status line.
		registerReceiver(playerReceiver, filter);

		// started, so that the stream outlives this screen; bound to control it
		Intent intent = new Intent(this, AudioPlayerService.class);
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Only the binding ends here; the started service keeps running.
		unbindService(connection);
		unregisterReceiver(playerReceiver);
		super.onDestroy();
	}
}
