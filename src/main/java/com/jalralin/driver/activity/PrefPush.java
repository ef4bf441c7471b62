/*
 * Mirrors a set of notification and order-handling flags from PrefsStore onto checkboxes and
 * writes each change back. Every flag is a "1" or "0" string under its own key. In onCreate an
 * unset key both checks its box and persists "1", so the key holds a value from then on. Each
 * checkbox's click listener then stores "1" or "0" to match the new state. A text link opens
 * ChangeMusicActivity, and onActivityResult saves a ringtone URI returned under request code 15.
 */
package com.jalralin.driver.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;

/**
 * Configuring notification
 * balance notification
 * pre-order alert
 * sos alert
 * alarm switch
 * select alarm
 */

public class PrefPush extends AppCompatActivity
{

	/**
	 * Each checkbox is bound to exactly one key, once when seeded in onCreate and once in its
	 * click listener.
	 */
	private CheckBox balanceCheckBox;
	private CheckBox preorderCheckBox;
	private CheckBox sosCheckBox;
	private CheckBox soundCheckBox;
	private CheckBox freeorderSoundCheckBox;
	private CheckBox preorderSoundCheckBox;
	private CheckBox freeorderShowCheckBox;
	private CheckBox preorderShowCheckBox;
	private CheckBox chatSoundCheckBox;
	private CheckBox forcedVolumeCheckBox;
	private CheckBox confirmTakingOrderCheckBox;
	/**
	 * Not a setting itself; tapping it only launches ChangeMusicActivity.
	 */
	private TextView changeMusicText;

	private PrefsStore prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		// Parsed as a style resource id and applied before setContentView so the layout picks up
		// the stored theme.
		setTheme(Integer.valueOf(prefs.getString("theme")));
		setContentView(R.layout.activity_prefpush);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_prefpush));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		balanceCheckBox = findViewById(R.id.checkbox_profile_prefpush_balance);
		preorderCheckBox = findViewById(R.id.checkbox_profile_prefpush_preorder);
		sosCheckBox = findViewById(R.id.checkbox_profile_prefpush_sos);
		soundCheckBox = findViewById(R.id.checkbox_profile_prefpush_sound);
		freeorderSoundCheckBox = findViewById(R.id.checkbox_freeorder);
		preorderSoundCheckBox = findViewById(R.id.checkbox_preorder);
		forcedVolumeCheckBox = findViewById(R.id.checkbox_forced_volume);
		confirmTakingOrderCheckBox = findViewById(R.id.checkbox_confirm_taking_order);
		chatSoundCheckBox = findViewById(R.id.checkbox_chat);
		freeorderShowCheckBox = findViewById(R.id.checkbox_freeorder_show);
		preorderShowCheckBox = findViewById(R.id.checkbox_preorder_show);
		changeMusicText = findViewById(R.id.tv_change_music);

		// An unset value counts as enabled and is stored as "1"
		if (prefs.getString("push_balance").equals("1") || prefs.getString("push_balance").equals("")) {
			// Only "1" or an empty string enable the box; any other stored value, such as "0",
			// unchecks it and is left unchanged in the store.
			balanceCheckBox.setChecked(true);
			prefs.putString("push_balance", "1");
		}
		else balanceCheckBox.setChecked(false);

		if (prefs.getString("push_preorder").equals("1") || prefs.getString("push_preorder").equals("")) {
			preorderCheckBox.setChecked(true);
			prefs.putString("push_preorder", "1");
		}
		else preorderCheckBox.setChecked(false);

		if (prefs.getString("push_sos").equals("1") || prefs.getString("push_sos").equals("")) {
			sosCheckBox.setChecked(true);
			prefs.putString("push_sos", "1");
		}
		else sosCheckBox.setChecked(false);

		if (prefs.getString("push_sound").equals("1") || prefs.getString("push_sound").equals("")) {
			soundCheckBox.setChecked(true);
			prefs.putString("push_sound", "1");
		}
		else soundCheckBox.setChecked(false);

		if (prefs.getString("push_sound_freeorder").equals("1") || prefs.getString("push_sound_freeorder").equals("")) {
			freeorderSoundCheckBox.setChecked(true);
			prefs.putString("push_sound_freeorder", "1");
		}
		else freeorderSoundCheckBox.setChecked(false);

		if (prefs.getString("push_sound_preorder").equals("1") || prefs.getString("push_sound_preorder").equals("")) {
			preorderSoundCheckBox.setChecked(true);
			prefs.putString("push_sound_preorder", "1");
		}
		else preorderSoundCheckBox.setChecked(false);

		if (prefs.getString("push_show_freeorder").equals("1") || prefs.getString("push_show_freeorder").equals("")) {
			freeorderShowCheckBox.setChecked(true);
			prefs.putString("push_show_freeorder", "1");
		}
		else freeorderShowCheckBox.setChecked(false);

		if (prefs.getString("push_show_preorder").equals("1") || prefs.getString("push_show_preorder").equals("")) {
			preorderShowCheckBox.setChecked(true);
			prefs.putString("push_show_preorder", "1");
		}
		else preorderShowCheckBox.setChecked(false);

		// max_volume and confirm_taking_order follow the same default-on rule as the push keys.
		if (prefs.getString("max_volume").equals("1") || prefs.getString("max_volume").equals("")) {
			forcedVolumeCheckBox.setChecked(true);
			prefs.putString("max_volume", "1");
		}
		else forcedVolumeCheckBox.setChecked(false);

		if (prefs.getString("confirm_taking_order").equals("1") || prefs.getString("confirm_taking_order").equals("")) {
			confirmTakingOrderCheckBox.setChecked(true);
			prefs.putString("confirm_taking_order", "1");
		}
		else confirmTakingOrderCheckBox.setChecked(false);

		if (prefs.getString("push_chat_sound").equals("1") || prefs.getString("push_chat_sound").equals("")) {
			chatSoundCheckBox.setChecked(true);
			prefs.putString("push_chat_sound", "1");
		}
		else chatSoundCheckBox.setChecked(false);

		// These are click listeners, not checked-change listeners, so the setChecked calls above
		// never write anything; only a user tap does, and by then the box has already toggled, so
		// isChecked reports the new state.
		balanceCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (balanceCheckBox.isChecked())
					prefs.putString("push_balance", "1");
				else
					prefs.putString("push_balance", "0");
			}
		});

		preorderCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (preorderCheckBox.isChecked())
					prefs.putString("push_preorder", "1");
				else
					prefs.putString("push_preorder", "0");
			}
		});

		sosCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (sosCheckBox.isChecked())
					prefs.putString("push_sos", "1");
				else
					prefs.putString("push_sos", "0");
			}
		});



		// push_sound is stored independently of the per-type sound flags below; nothing in this
		// screen disables those boxes when it is off.
		soundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (soundCheckBox.isChecked())
					prefs.putString("push_sound", "1");
				else
					prefs.putString("push_sound", "0");
			}
		});

		freeorderSoundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (freeorderSoundCheckBox.isChecked())
					prefs.putString("push_sound_freeorder", "1");
				else
					prefs.putString("push_sound_freeorder", "0");
			}
		});
		preorderSoundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (preorderSoundCheckBox.isChecked())
					prefs.putString("push_sound_preorder", "1");
				else
					prefs.putString("push_sound_preorder", "0");
			}
		});
		freeorderShowCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (freeorderShowCheckBox.isChecked())
					prefs.putString("push_show_freeorder", "1");
				else
					prefs.putString("push_show_freeorder", "0");
			}
		});

		preorderShowCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (preorderShowCheckBox.isChecked())
					prefs.putString("push_show_preorder", "1");
				else
					prefs.putString("push_show_preorder", "0");
			}
		});

		chatSoundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (chatSoundCheckBox.isChecked())
					prefs.putString("push_chat_sound", "1");
				else
					prefs.putString("push_chat_sound", "0");
			}
		});

		forcedVolumeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (forcedVolumeCheckBox.isChecked())
					prefs.putString("max_volume", "1");
				else
					prefs.putString("max_volume", "0");
			}
		});

		confirmTakingOrderCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (confirmTakingOrderCheckBox.isChecked())
					prefs.putString("confirm_taking_order", "1");
				else
					prefs.putString("confirm_taking_order", "0");
			}
		});

		changeMusicText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Started without a request code, so nothing from this activity comes back through
				// onActivityResult.
				startActivity(new Intent(getApplicationContext(), ChangeMusicActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK; a cancelled or failed result leaves the stored ringtone as it
		// was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

				case 15:
					// The picker returns the choice under EXTRA_RINGTONE_PICKED_URI, and
					// RingtoneManager gives null when "Silent" is picked; a null URI is skipped,
					// so the previous ringtone is kept.
					Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						Log.d("RINGTONE", uri.toString());
						// Stored as the URI string under "ringtone"; readers need Uri.parse to
						// turn it back into a Uri.
						prefs.putString("ringtone", uri.toString());
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

			// The toolbar's up arrow acts like Back; returning true consumes the event.
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
