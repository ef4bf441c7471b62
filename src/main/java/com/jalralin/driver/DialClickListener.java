/*
 * Opens the phone dialer for the number stored under "phone" in the reminder activity's data, but
 * only when the SIM reports it is ready.
 */
package com.jalralin.driver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jalralin.driver.util.ToastUtils;

import org.json.JSONException;

class DialClickListener implements View.OnClickListener
{

    /**
     * Owning activity, used for the telephony service, its data, its strings and starting the
     * dialer.
     */
    final RemindPreOrderActivity activity;

    DialClickListener(RemindPreOrderActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state but ready only shows a toast.
        if(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            Intent intent = new Intent("android.intent.action.DIAL");
            try
            {
                // The stored value gets a "+" prefix, so "123" becomes "tel:+123"; if reading it
                // throws, the trace is printed and the intent is started without data.
                intent.setData(Uri.parse("tel:+" + activity.data.getString("phone")));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            activity.startActivity(intent);
        }
        else
        {
            ToastUtils.showToast(activity.getApplicationContext(), activity.getString(R.string.toast_absent_sim));
        }
    }
}
