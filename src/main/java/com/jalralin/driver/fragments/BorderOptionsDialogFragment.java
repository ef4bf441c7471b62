/*
 * Shows a dialog with a hand-built black title bar and a scrolling list of the supplied choice
 * items, and hands that list back to a listener when the confirm button is pressed. Callers must
 * call setOptions, setTitle and setListener before the dialog is created, because onCreateDialog
 * reads all three fields while building it. The listener receives the same list reference the
 * caller passed in, not a copy.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.jalralin.driver.R;
import com.jalralin.driver.adapters.OptionsAdapter;
import com.jalralin.driver.models.ChoiceItem;

import java.util.List;

public class BorderOptionsDialogFragment extends DialogFragment {
    private String title;
    protected List<ChoiceItem> options;
    private TypedValue mainTextValue;
    private TypedValue subscribeTextValue;
    private OptionsConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.activity_border_options, null);
        // Resolves the theme's text_main and text_subscribe attributes into these values; the true
        // argument follows attribute references down to the final resource.
        mainTextValue = new TypedValue();
        subscribeTextValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.text_main, mainTextValue, true);
        getActivity().getTheme().resolveAttribute(R.attr.text_subscribe, subscribeTextValue, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title view is styled in code rather than from the theme: setTextSize(22) is in
        // scaled pixels, while the padding of 16 on each side is in raw pixels.
        TextView titleView = new TextView(getActivity().getApplicationContext());
        titleView.setText(title);
        titleView.setBackgroundColor(Color.BLACK);
        titleView.setPadding(16, 16, 16, 16);
        titleView.setGravity(Gravity.START);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        builder.setCustomTitle(titleView);

        RecyclerView opt_list = dialogLayout.findViewById(R.id.opt_list);
        // The adapter is given the options field as it stands, so setOptions has to have run
        // before the dialog is created.
        OptionsAdapter optionsAdapter = new OptionsAdapter(getActivity().getApplicationContext(), options);
        LinearLayoutManager layoutManager = new LinearLayoutManager((getActivity()));
        // Declares that item changes never resize the list itself, which lets the RecyclerView
        // skip relayout of its own bounds.
        opt_list.setHasFixedSize(true);
        opt_list.setLayoutManager(layoutManager);
        opt_list.setAdapter(optionsAdapter);
        builder.setView(dialogLayout)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // A null listener here would throw on confirm, so setListener must be
                        // called before the user can press the button.
                        listener.onConfirm(options);
                        arg0.dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.dismiss();
    }


    /**
     * Receives the options list when the user confirms.
     */
    public interface OptionsConfirmListener {
        void onConfirm(List<ChoiceItem> options);
    }

    public void setOptions(List<ChoiceItem> newOptions) {
        options = newOptions;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public void setListener(OptionsConfirmListener optionsConfirmListener) {
        listener = optionsConfirmListener;
    }
}
