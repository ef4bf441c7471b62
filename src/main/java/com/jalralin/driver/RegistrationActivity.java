/*
 * Registers a driver account against a host the user types in. addService checks the network and
 * the form, looks up locally stored Driver and Service rows by callsign to refuse duplicates, then
 * hides the add button, shows progress and runs an AuthWorkerRequest through the spice manager
 * with a RegistrationListener. onEvent handles AuthResultEvent posts, which it receives only while
 * registered on the EventBus between onStart and onStop. On "OK" it saves the new Driver and
 * Service, seeds preferences and sounds, and opens WorkActivity. The edit texts are read again in
 * onEvent, so what is stored is their content when the answer arrives.
 */
package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.jalralin.driver.events.AuthResultEvent;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.NetworkUtils;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.Service;
import com.jalralin.driver.models.Sound;
import com.jalralin.driver.network.callbacks.RegistrationListener;
import com.jalralin.driver.network.request.AuthWorkerRequest;
import com.jalralin.driver.util.ToastUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RegistrationActivity extends BaseActivity {

	/**
	 * Created first in onCreate, before the theme is read, and used by both addService and
	 * onEvent.
	 */
	private PrefsStore prefs;

	/**
	 * Form fields; onEvent reads them again when the answer comes, so edits made while the request
	 * runs end up in the saved rows.
	 */
	EditText hostEdit, nicknameEdit, driverPassEdit, commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		// The "theme" preference must parse as an integer, or Integer.valueOf throws
		// NumberFormatException, e.g. on an empty string. setTheme comes before setContentView so
		// the layout is inflated with that theme.
		setTheme(Integer.valueOf(prefs.getString("theme")));
		setContentView(R.layout.activity_registration);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_registration));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		hostEdit = findViewById(R.id.edittext_host);
		nicknameEdit = findViewById(R.id.edittext_nickname);
		driverPassEdit = findViewById(R.id.edittext_passdriver);
		commentEdit = findViewById(R.id.edittext_commentdriver);
		hostEdit.requestFocus();

		// For the Persian locale code "fa" the host field is right-aligned.
		if (Locale.getDefault().getLanguage().equals("fa"))
			hostEdit.setGravity(Gravity.RIGHT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration in onStart and removal in onStop mean onEvent only receives events posted
		// while the activity is started.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Runs for the add-service view; without network it only shows a toast and does nothing else.
	 */
	public void addService(View view) {
		if (NetworkUtils.isNetworkAvailable(RegistrationActivity.this)) {
			// Each empty field is marked separately, so several errors can show at once before the
			// combined test below decides whether to continue.
			if (hostEdit.getText().toString().trim().length() == 0)
				hostEdit.setError(getString(R.string.edittext_valid_required));

			if (nicknameEdit.getText().toString().trim().length() == 0)
				nicknameEdit
						.setError(getString(R.string.edittext_valid_required));

			if (driverPassEdit.getText().toString().trim().length() == 0)
				driverPassEdit
						.setError(getString(R.string.edittext_valid_required));

			// The product of the trimmed lengths is positive only when all three are non-empty,
			// e.g. 4 * 0 * 6 = 0 stops here and no request is sent.
			if (hostEdit.getText().toString().trim().length()
					* nicknameEdit.getText().toString().trim().length()
					* driverPassEdit.getText().toString().trim().length() > 0) {

				Driver driver = null;
				Service service = null;
				Service foundService = null;

				// A driver with this callsign already stored for the same host blocks the registration
				try {
					driver = Driver.findByField("callsign", nicknameEdit
							.getText().toString().trim());
					if (driver != null) {
						foundService = Service.findByDriver(driver);
					}

					// Trace: an unknown callsign leaves foundService null, so getUri throws and
					// the catch sets service to null while driver is also null, and registration
					// goes ahead. A known driver whose service has another URI gets driver cleared
					// and also goes ahead. A matching URI sets service and is refused. If
					// findByDriver returns null for a known driver, the catch leaves driver set,
					// which is refused too. The input host is lowercased, matching how onEvent
					// stores it.
					if (!foundService.getUri().equals(
							hostEdit.getText().toString().trim().toLowerCase()))
						driver = null;
					else
						service = foundService;
				} catch (NullPointerException e) {
					e.printStackTrace();
					service = foundService;
				}

				if (driver == null && service == null) {

					// The button stays hidden while the request runs so it cannot be pressed
					// again; onEvent, or the missing-token branch just below, makes it visible
					// again.
					findViewById(R.id.button_addservice).setVisibility(View.GONE);
					findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);

					// Without a stored device token no request is sent. The same token is written
					// into the new Driver on success.
					if (prefs.getString("device_token").length() == 0) {
						ToastUtils.showToast(getApplicationContext(),
								getString(R.string.registration_fail_access_denied));
						findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
						findViewById(R.id.button_addservice).setVisibility(View.VISIBLE);
					} else {
						Log.d(getClass().getSimpleName(), "getting auth worker request");
						// The host is trimmed and lowercased, the same form onEvent saves as the
						// Service URI, so later duplicate checks compare like with like.
						getSpiceManager().execute(
								new AuthWorkerRequest(RegistrationActivity.this,
										hostEdit.getText().toString().trim().toLowerCase(),
										nicknameEdit.getText().toString().trim(),
										driverPassEdit.getText().toString().trim()),
								new RegistrationListener());
					}
				} else {
					// Reached when the callsign already belongs to a stored driver whose service
					// uses this host, or to a driver with no service found.
					ToastUtils.showToast(RegistrationActivity.this,
							getString(R.string.registration_driver_error));
				}
			}
		} else {
			ToastUtils.showToast(RegistrationActivity.this,
					getString(R.string.text_internet_access));
		}
	}

	@Subscribe
	public void onEvent(AuthResultEvent event) {
		switch (event.getResult()) {
			case "OK":
				// The Driver is saved before the Service that references it is built and saved.
				Driver driver = new Driver();
				driver.setSecretCode(event.getSecretCode());
				driver.setCallsign(nicknameEdit.getText().toString().trim());
				driver.setPassword(driverPassEdit.getText().toString().trim());
				driver.setToken(prefs.getString("device_token"));
				driver.save();

				Service service = new Service();
				service.setServiceName(event.getServiceName());
				service.setLogo(event.getLogo());
				service.setComment(commentEdit.getText().toString().trim());
				service.setDriver(driver);
				service.setUri(hostEdit.getText().toString().trim().toLowerCase());
				service.save();

				// These keys are reset unconditionally on each successful registration. driver_id
				// is blanked here and set to the new row's id further down.
				prefs.putString("car_id", "");
				prefs.putString("drivertariff_id", "");

				prefs.putString("city_id", "");
				prefs.putString("driver_id", "");
				prefs.putString("parking", "");
				prefs.putString("navigation", getString(R.string.dialog_nav_google));

				prefs.putString("step_1", "0");
				prefs.putString("step_2", "0");
				prefs.putString("step_3", "0");
				prefs.putString("step_4", "0");

				prefs.putString("fake_gps", "0");

				// From here on, keys get a default only when empty, so values already chosen
				// survive a new registration, e.g. a stored push_sound of "0" stays "0" while an
				// unset one becomes "1".
				if (prefs.getString("favorite_map").length() == 0)
					prefs.putString("favorite_map", AppConstants.codeAccepted);
				if (prefs.getString("push_balance").length() == 0)
					prefs.putString("push_balance", "1");
				if (prefs.getString("push_preorder").length() == 0)
					prefs.putString("push_preorder", "1");
				if (prefs.getString("push_sos").length() == 0)
					prefs.putString("push_sos", "1");
				if (prefs.getString("push_sound").length() == 0)
					prefs.putString("push_sound", "1");
				if (prefs.getString("favorite_lang").length() == 0)
					prefs.putString("favorite_lang", AppConstants.codeOffline);
				if (prefs.getString("far_navi").length() == 0)
					prefs.putString("far_navi", "0");
				if (prefs.getString("push_sound_freeorder").length() == 0)
                    prefs.putString("push_sound_freeorder", "1");

                if (prefs.getString("push_sound_preorder").length() == 0)
                    prefs.putString("push_sound_preorder", "1");

                if (prefs.getString("push_show_freeorder").length() == 0)
                    prefs.putString("push_show_freeorder", "1");

                if (prefs.getString("push_show_preorder").length() == 0)
                    prefs.putString("push_show_preorder", "1");

				if (prefs.getString("in_shift").length() == 0)
					prefs.putString("in_shift", "0");
				if (prefs.getString("gps").length() == 0)
					prefs.putString("gps", "0");
				if (prefs.getString("gps_server").length() == 0)
					prefs.putString("gps_server", "0");
				if (prefs.getString("allow_cancel_order").length() == 0)
					prefs.putString("allow_cancel_order", "0");
				if (prefs.getString("allow_cancel_order_after_time").length() == 0)
					prefs.putString("allow_cancel_order_after_time", "20");
				if (prefs.getString("show_chat_with_dispatcher_before_start_shift").length() == 0)
					prefs.putString("show_chat_with_dispatcher_before_start_shift", "1");
				if (prefs.getString("show_chat_with_dispatcher_on_shift").length() == 0)
					prefs.putString("show_chat_with_dispatcher_on_shift", "1");
				if (prefs.getString("show_general_chat_on_shift").length() == 0)
					prefs.putString("show_general_chat_on_shift", "1");
				if (prefs.getString("deny_fakegps").length() == 0)
					prefs.putString("deny_fakegps", "0");

				if (prefs.getString("allow_worker_to_create_order").length() == 0)
					prefs.putString("allow_worker_to_create_order", "1");

				if (prefs.getString("deny_setting_arrival_status_early").length() == 0)
					prefs.putString("deny_setting_arrival_status_early", "0");

				if (prefs.getString("min_distance_to_set_arrival_status").length() == 0)
					prefs.putString("min_distance_to_set_arrival_status", "500");

				if (prefs.getString("start_time_by_order").length() == 0)
					prefs.putString("start_time_by_order", "30");

				if (prefs.getString("require_password_every_time_log_in_application").length() == 0)
					prefs.putString("require_password_every_time_log_in_application", "0");


				if (prefs.getString("print_check").length() == 0)
					prefs.putString("print_check", "0");

				if (prefs.getString("control_own_car_mileage").length() == 0)
					prefs.putString("control_own_car_mileage", "0");

				if (prefs.getString("show_driver_privacy_policy").length() == 0)
					prefs.putString("show_driver_privacy_policy", "0");

				if (prefs.getString("confirm_taking_order").length() == 0)
					prefs.putString("confirm_taking_order", "1");

				// Sounds are seeded only when the table is empty, so a second registration does
				// not add duplicates. Each URI points at a raw resource in this package; only the
				// mirimba chord entry passes false as the last argument.
				if (Sound.findAll().size() == 0) {
					new Sound("ringtone_pop", "Pop", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_pop, true, true).save();
					new Sound("ringtone_cute_bells", "Cute bells", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_cute_bells, true, true).save();
					new Sound("ringtone_free_order", "Free order", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_free_order, true, true).save();
					new Sound("ringtone_mirimba_chord", "Mirimba chord", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_mirimba_chord, true, false).save();
					new Sound("ringtone_own", "Own", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_own, true, true).save();
					new Sound("ringtone_preorder", "Preorder", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_preorder, true, true).save();
					new Sound("ringtone_rejected", "Rejected", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_rejected, true, true).save();
					new Sound("ringtone_remind_preorder", "Remind preorder", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_remind_preorder, true, true).save();
					new Sound("ringtone_sos", "Sos", "android.resource://" + getPackageName() + "/" + R.raw.ringtone_sos, true, true).save();
				}

				Intent intent = new Intent(getApplicationContext(),
						WorkActivity.class);
				// The Service id is read after save(); WorkActivity gets it together with
				// end_workshift set to false.
				intent.putExtra("service_id", service.getId());
				intent.putExtra("end_workshift", false);

				App app = (App) getApplication();
				// The current driver and service are held in two places: the App object and the
				// driver_id and service_id preferences written just below.
				app.setDriver(driver);
				app.setService(service);

				prefs.putString("driver_id", String.valueOf(driver.getId()));
				prefs.putString("service_id", String.valueOf(service.getId()));

				startActivity(intent);
				// finish() takes this screen off the back stack, so pressing back in WorkActivity
				// does not return to the form.
				finish();

				break;
			// Known failure codes get their own toasts; any other result string falls to the
			// generic error toast.
			case "WORKER_NOT_EXIST":
				ToastUtils.showToast(RegistrationActivity.this,
						getString(R.string.registration_fail));
				break;
			case "ACCESS_DENIED":
				ToastUtils.showToast(RegistrationActivity.this,
						getString(R.string.registration_fail_access_denied));
				break;
			default:
				ToastUtils.showToast(RegistrationActivity.this,
						getString(R.string.error_click));
				break;
		}

		// Restores the button and hides the progress bar after every result, undoing what
		// addService did before sending.
		findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		findViewById(R.id.button_addservice).setVisibility(View.VISIBLE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				RegistrationActivity.this.onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(menuItem);
				break;
		}
		return result;
	}
}
