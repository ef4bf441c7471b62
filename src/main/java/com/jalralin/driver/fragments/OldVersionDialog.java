/*
 * Builds a two-button alert asking the driver to update. Update first tries a market link for this
 * package and, when no activity can handle it, falls back to the web page of the same listing;
 * either button then dismisses the dialog.
 */
package com.jalralin.driver.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.jalralin.driver.R;

/**
 * Shown by WorkFragment when the server refuses to start a shift with OLD_APP_VERSION: the app
 * must be updated. "Update" opens the app's page in the store.
 */
public class OldVersionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.text_oldversion_title))
                .setMessage(getString(R.string.text_oldversion_message))
                .setPositiveButton(getString(R.string.button_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The running app's own package name, so the link always points at this
                        // app's listing.
                        String app = getActivity().getPackageName();
                        try {
                            // A market URI is handled only by an installed store app; without one,
                            // startActivity throws ActivityNotFoundException.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
                        } catch (ActivityNotFoundException e) {
                            // The https link can open in a browser, so it is the fallback; if it
                            // also finds no handler, that exception is not caught.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
