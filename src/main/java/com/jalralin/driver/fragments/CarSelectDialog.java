/*
 * Lets the driver pick one of their cars from a radio list and reports the choice. onCreateDialog
 * builds one radio button per car of the driver held by the host WorkActivity, checks the one
 * whose id matches the stored car_id preference, and wraps the list in an alert dialog. On OK it
 * looks up the tariff for the chosen car's class, stores that tariff's id, rewrites the tariff and
 * car text views of the host activity, and delivers the car id and company flag to the target
 * fragment through onActivityResult. The host must be a WorkActivity holding textview_work_tariff
 * and textview_work_auto, and a target fragment must be set before the dialog is shown.
 */
package com.jalralin.driver.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.WorkActivity;
import com.jalralin.driver.helper.AppConstants;
import com.jalralin.driver.helper.PrefsStore;
import com.jalralin.driver.models.Car;
import com.jalralin.driver.models.Driver;
import com.jalralin.driver.models.DriverTariff;

import java.util.List;

public class CarSelectDialog extends android.support.v4.app.DialogFragment {
    View dialogView;
    RadioGroup carGroup;
    Driver driver;
    List<Car> cars;
    Car selectedCar;
    PrefsStore prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_theme, null);

        prefs = new PrefsStore(getActivity().getApplicationContext());
        carGroup = dialogView.findViewById(R.id.radiogroup_theme);
        driver = ((WorkActivity) getActivity()).getDriver();
        // Null when no car matches the stored id; in that case no button is pre-checked.
        selectedCar = Car.findByField("carId", prefs.getString("car_id"));
        int i = 0;
        cars = Driver.findCarsByDriver(driver);
        for (Car car : cars) {

            RadioButton b = new RadioButton(getActivity().getApplicationContext());
            // Each button carries its car's data in tags so the OK handler can read it back from
            // the checked view; the company flag is stored as the string "true" or "false".
            b.setTag(R.id.tag_car_id, car.getCarId());
            b.setTag(R.id.tag_car_desc, car.getDescription());
            b.setTag(R.id.tag_car_class, car.getType());
            b.setTag(R.id.tag_car_company, "" + car.isCompanyCar());
            // Position in cars, in list order; the OK handler uses it to get the Car object back,
            // so cars must not change while the dialog is open.
            b.setTag(R.id.tag_car_index, i);
            b.setText(car.getDescription());
            b.setTextColor(getResources().getColor(R.color.black));
            carGroup.addView(b);
            i++;
        }
        for (int d = 0; d < carGroup.getChildCount(); d++) {
            // Compares as strings, the tag's toString against String.valueOf of the stored car's
            // id, and stops at the first match.
            if (selectedCar != null && carGroup.getChildAt(d).getTag(R.id.tag_car_id).toString().equals(String.valueOf(selectedCar.getCarId()))) {
                ((RadioButton) carGroup.getChildAt(d)).setChecked(true);
                break;
            }
        }
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.text_workactivity_dialogtitle))
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int b) {
                        // -1 means no button is checked; the dialog closes without storing
                        // anything or notifying the target.
                        if (carGroup.getCheckedRadioButtonId() == -1) {
                            dialogInterface.dismiss();
                            return;
                        }


                        List<DriverTariff> dTariffList = Driver.findTariffsByDriver(driver);
                        Car pCar =cars.get(Integer.valueOf(carGroup.findViewById(carGroup.getCheckedRadioButtonId()).getTag(R.id.tag_car_index).toString()));

                        DriverTariff pTariff=null;
                        // Takes the first tariff whose car class equals the car's type; for
                        // example, a car of type "comfort" with tariffs of classes "economy" and
                        // "comfort" gets the second one.
                        for (DriverTariff t : dTariffList) {
                            if(pCar.getType().equals(t.getCarClass())) {
                                pTariff=t;
                                break;
                            }
                        }
                        if(null!=pTariff) {
                            Log.d("DRIVER_TARIFF", "1");
                            prefs.putString("drivertariff_id", String.valueOf(pTariff.getTariffId()));
                            ((TextView) getActivity().findViewById(R.id.textview_work_tariff))
                                .setText(Html.fromHtml("<big><font color='black'>"+getString(R.string.text_workactivity_tariff)+"</font></big><br>" +
                                    "<small><font color='"+ AppConstants.getGreyColorHex(getActivity().getApplicationContext())+"'>" +pTariff.getTariffName() + "</font></small>"));
                        }else{
                            Log.d("DRIVER_TARIFF", "2");
                            // With no tariff for this class the stored id becomes an empty string
                            // and the label shows only the heading, with no tariff name.
                            prefs.putString("drivertariff_id","");
                            ((TextView) getActivity().findViewById(R.id.textview_work_tariff))
                                 .setText(Html.fromHtml("<font color='black'>"+getString(R.string.text_workactivity_tariff)+"</font><br>"));
                        }
                        ((TextView) getActivity().findViewById(R.id.textview_work_auto))
                                .setText(Html.fromHtml("<big><font color='black'>"+getString(R.string.text_workactivity_auto)+"</font></big><br>" +
                                        "<small><font color='"+ AppConstants.getGreyColorHex(getActivity().getApplicationContext())+"'>" + carGroup.findViewById(carGroup.getCheckedRadioButtonId()).getTag(R.id.tag_car_desc).toString() + "</font></small>"));

                        // The result goes to the target fragment with RESULT_OK and the request
                        // code it was registered with, not to the activity.
                        Intent data = new Intent();
                        data.putExtra("car_id", carGroup.findViewById(carGroup.getCheckedRadioButtonId()).getTag(R.id.tag_car_id).toString());
                        data.putExtra("car_company", carGroup.findViewById(carGroup.getCheckedRadioButtonId()).getTag(R.id.tag_car_company).toString());
                        getTargetFragment().onActivityResult(
                                getTargetRequestCode(), Activity.RESULT_OK, data);

                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setView(dialogView)
                .create();
    }
}
