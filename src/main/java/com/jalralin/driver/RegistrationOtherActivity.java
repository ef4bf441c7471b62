/*
 * Registers a driver account against the fixed service URI used throughout this class, with no
 * host input. addService checks the network, the callsign and the password, looks up stored Driver
 * and Service rows to refuse duplicates, then runs an AuthWorkerRequest through the spice manager.
 * onEvent, registered on the EventBus only between onStart and onStop, turns an "OK"
 * AuthResultEvent into saved Driver and Service rows, seeded preferences and sounds, and a switch
 * to WorkActivity. The callsign, password and comment fields are read again in onEvent, so their
 * content at answer time is what gets saved.
 */
package com.jalralin.driver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Same flow as RegistrationActivity but with no host field. The host is always "jalralin".
 */
public class RegistrationOtherActivity extends BaseActivity {

	/**
	 * Created in onCreate before the theme lookup and shared by addService and onEvent.
	 */
	private PrefsStore prefs;

	/**
	 * Read both when sending the request and again in onEvent when saving the rows.
	 */
	EditText nicknameEdit, driverPassEdit, commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = new PrefsStore(this);
		// The stored theme must be an integer string or Integer.valueOf throws. It is applied
		// before setContentView so the layout picks it up.
		setTheme(Integer.valueOf(prefs.getString("theme")));
		setContentView(R.layout.activity_registration_other);
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("  " + getString(R.string.title_toolbar_registration));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nicknameEdit = findViewById(R.id.edittext_nickname);
		driverPassEdit = findViewById(R.id.edittext_passdriver);
		commentEdit = findViewById(R.id.edittext_commentdriver);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onEvent is only delivered while the activity sits between onStart and onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void addService(View view) {
		// Without network the method only shows a toast.
		if (NetworkUtils.isNetworkAvailable(RegistrationOtherActivity.this)) {

			// Both fields are flagged independently, so an empty callsign and an empty password
			// show two errors at once.
			if (nicknameEdit.getText().toString().trim().length() == 0)
				nicknameEdit
						.setError(getString(R.string.edittext_valid_required));

			if (driverPassEdit.getText().toString().trim().length() == 0)
				driverPassEdit
						.setError(getString(R.string.edittext_valid_required));

			// The product of the two trimmed lengths is positive only if both are non-empty, e.g.
			// 0 * 7 = 0 sends nothing.
			if (nicknameEdit.getText().toString().trim().length()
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

					// Trace: an unknown callsign leaves foundService null, getUri throws, and the
					// catch leaves both driver and service null, so the request is sent. A stored
					// driver whose service has a different URI gets driver cleared and may
					// register here. A matching URI sets service and is refused. A known driver
					// for which findByDriver returns null keeps driver set and is refused.
					if (!foundService.getUri().equals("jalralin"))
						driver = null;
					else
						service = foundService;
				} catch (NullPointerException e) {
					e.printStackTrace();
					service = foundService;
				}

				if (driver == null && service == null) {

					// The button is hidden until onEvent, or a missing token, restores it.
					findViewById(R.id.button_addservice).setVisibility(View.GONE);
					findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);

					// No request goes out without a device token; the token is also stored on the
					// new Driver in onEvent.
					if (prefs.getString("device_token").length() == 0) {
						ToastUtils.showToast(getApplicationContext(),
								getString(R.string.registration_fail_access_denied));
						findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
						findViewById(R.id.button_addservice).setVisibility(View.VISIBLE);
					} else {
						// The URI sent here is the same constant that onEvent saves and that the
						// duplicate check compares against.
						getSpiceManager().execute(
								new AuthWorkerRequest(RegistrationOtherActivity.this,
										"jalralin",
										nicknameEdit.getText().toString().trim(),
										driverPassEdit.getText().toString().trim()),
								new RegistrationListener());
					}
				} else {
					// Shown when the callsign is already registered for this URI or its driver has
					// no service found.
					ToastUtils.showToast(RegistrationOtherActivity.this,
							getString(R.string.registration_driver_error));
				}
			}
		} else {
			ToastUtils.showToast(RegistrationOtherActivity.this,
					getString(R.string.text_internet_access));
		}
	}

	@Subscribe
	public void onEvent(AuthResultEvent event) {

		switch (event.getResult()) {
			case "OK":
				// The Driver is saved first, then the Service that points to it.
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
				service.setUri("jalralin");
				service.save();

				// These keys are overwritten on every successful registration, unlike the defaults
				// below.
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

				// Each following key is set only when currently empty, e.g. far_navi already "1"
				// stays "1", an empty one becomes "0".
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

				// Sounds are inserted only into an empty table, so repeated registrations do not
				// duplicate them.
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
				// The saved Service's id is passed on to WorkActivity, and end_workshift is false.
				intent.putExtra("service_id", service.getId());
				intent.putExtra("end_workshift", false);

				App app = (App) getApplication();
				// The App object and the driver_id and service_id preferences below both hold the
				// new account; driver_id, blanked earlier, now gets the new id.
				app.setDriver(driver);
				app.setService(service);

				prefs.putString("driver_id", String.valueOf(driver.getId()));
				prefs.putString("service_id", String.valueOf(service.getId()));

				startActivity(intent);
				// finish() removes this screen so back from WorkActivity does not land on the
				// form.
				finish();

				break;
			// Each known failure code has its own toast; any other result shows the generic error.
			case "WORKER_NOT_EXIST":
				ToastUtils.showToast(RegistrationOtherActivity.this,
						getString(R.string.registration_fail));
				break;
			case "ACCESS_DENIED":
				ToastUtils.showToast(RegistrationOtherActivity.this,
						getString(R.string.registration_fail_access_denied));
				break;
			default:
				ToastUtils.showToast(RegistrationOtherActivity.this,
						getString(R.string.error_click));
				break;
		}

		// Undoes the button hiding and progress display from addService after any result.
		findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		findViewById(R.id.button_addservice).setVisibility(View.VISIBLE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				RegistrationOtherActivity.this.onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(menuItem);
				break;
		}
		return result;
	}
}
