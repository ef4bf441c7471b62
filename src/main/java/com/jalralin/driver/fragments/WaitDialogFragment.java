/*
 * Shows a wait dialog that pauses the taximeter and shows its running wait time. Building the
 * dialog posts a TaximeterPauseEvent, and the negative button posts a TaximeterResumeEvent before
 * dismissing. The fragment is subscribed to the default EventBus from onCreate until onDestroy.
 * Each WaitTimeTickEvent in that span copies the activity's wait-time text into the dialog.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.events.WaitTimeTickEvent;
import com.jalralin.driver.events.taximeter.TaximeterResumeEvent;
import com.jalralin.driver.events.taximeter.TaximeterPauseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WaitDialogFragment extends DialogFragment {

    View dialogView;
    TextView waitTimeView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_wait, null);
        waitTimeView = dialogView.findViewById(R.id.tv_dialog_wait);

        // The pause is posted every time the dialog is built.
        EventBus.getDefault().post(new TaximeterPauseEvent());

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.text_taximeter_status_wait))
                .setNegativeButton(getString(R.string.text_button_pauseworknext), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        EventBus.getDefault().post(new TaximeterResumeEvent());

                        dialog.dismiss();
                    }
                })
                .setView(dialogView)
                .create();
    }

    @Subscribe
    public void onEvent(WaitTimeTickEvent event) {

        try {

            // Registration happens in onCreate, before onCreateDialog assigns this view, so a tick
            // can arrive while it is still null.
            if(waitTimeView != null) {

                // Mirror the wait time shown on the activity's taximeter
                waitTimeView.setText(((TextView) getActivity().findViewById(R.id.textview_taximeter_timewait)).getText());
            }

        } catch(Exception e) {
            // Any failure during a tick is only printed, such as no activity or no wait-time view.
            // The next tick simply tries again.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus holds no reference to a destroyed
        // fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
