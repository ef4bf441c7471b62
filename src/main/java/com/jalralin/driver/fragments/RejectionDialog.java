/*
 * Shows a non-cancelable notice whose title depends on the "type" argument and, on OK, posts
 * CodeEvent(1) to the default EventBus before closing. The body uses the fragment_change layout,
 * and the theme attributes text_main and text_subscribe are resolved into fields.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import com.jalralin.driver.R;
import com.jalralin.driver.events.CodeEvent;

import org.greenrobot.eventbus.EventBus;

public class RejectionDialog extends android.support.v4.app.DialogFragment {

    private View dialogView;
    private TypedValue textMainValue;
    private TypedValue textSubscribeValue;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_change, null);
        textMainValue = new TypedValue();
        textSubscribeValue = new TypedValue();

        getActivity().getTheme().resolveAttribute(R.attr.text_main, textMainValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, textSubscribeValue, true);

        setCancelable(false);

        // Default title, kept when the type matches none of the cases.
        String text = getString(R.string.text_order_rejected);

        // Missing arguments or a null type throw inside the try, since a switch on a null String
        // throws NullPointerException, so the default title stays.
        try {
            switch (getArguments().getString("type")) {
                case "reject_worker_from_order":
                    text = getString(R.string.text_reject_worker_from_order);
                    break;
                case "complete_order":
                    text = getString(R.string.text_complete_worker_from_order);
                    break;
                case "order_is_rejected":
                    text = getString(R.string.text_order_rejected);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(text)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int b) {
                        // Subscribers receive code 1 before the dialog is dismissed.
                        EventBus.getDefault().post(new CodeEvent(1));
                        dialogInterface.dismiss();
                    }
                })
                .setView(dialogView)
                .create();
    }
}
