package com.jalralin.driver.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Sound;

import java.util.List;

/**
 * Choosing the alarm sounds (PrefPush, "change the sounds"): one row of the Sounds table for each
 * alarm, named by its desc. A tap opens the phone's sound picker; its default entry is the app's
 * own raw sound of that name (isDefault), any other choice is kept as the row's path.
 */
public class ChangeMusicActivity extends AppCompatActivity {

	private ListView soundsList;
	private List<Sound> sounds;
	private Sound chosen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Integer.valueOf(new PrefsStore(this).getString("theme")));
		setContentView(R.layout.activity_change_music);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.prefpush_change_music));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		soundsList = findViewById(R.id.lv_sounds);
		soundsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosen = sounds.get(position);
				Intent picker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, chosen.getName());
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, ownSound(chosen));
				picker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(chosen.getPath()));
				startActivityForResult(picker, 15);
			}
		});
		showSounds();
	}

	/** The app's raw sound that carries the row's desc as its name. */
	private Uri ownSound(Sound sound) {
		return Uri.parse("android.resource://" + getPackageName() + "/"
				+ getResources().getIdentifier(sound.getDesc(), "raw", getPackageName()));
	}

	private void showSounds() {
		sounds = Sound.findAll();
		soundsList.setAdapter(new ArrayAdapter<Sound>(this, android.R.layout.simple_list_item_2, android.R.id.text1, sounds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
				((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).isDefault() ? R.string.sound_default : R.string.sound_own);
				return row;
			}
		});
	}

	/** A cancelled pick or the silent entry (no uri) leaves the sound as it was. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 15 && resultCode == RESULT_OK && chosen != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				boolean own = uri.equals(ownSound(chosen));
				chosen.setDefault(own);
				chosen.setPath(own ? ownSound(chosen).toString() : uri.toString());
				chosen.save();
				showSounds();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
