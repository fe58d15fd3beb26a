/*
 * Shows a dialog that sends an email address to WlwxFindPsd to start password recovery. The
 * confirm listener rejects an empty field with a toast. Otherwise it calls doFindPsd, and the
 * callback either closes the dialog with a success toast or shows a failure toast.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dratavik.Util;
import com.dratavik.http.WlwxFindPsd;
import com.dratavik.http.WlwxHttpResult;
import com.yylandroid.openvpn.R;

public class VipPsdUI {

    /**
     * Set on each showPsdUI call and read by the confirm listener when it is clicked.
     */
    EditText email;

    public void showPsdUI(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.wlwx_find_psd, null);
        email = view.findViewById(R.id.find_psd_email);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.find_psd);
        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismissDialog(dialog);
            }
        });

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                Util.keepDialog(dialog);
                // Only emptiness is checked here; no address format test is made.
                if (email.getText().length() <= 0) {
                    Toast.makeText(context, R.string.toast_email, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The text is read once at click time, so edits made while the request runs do not
                // change what is sent.
                new WlwxFindPsd(context).doFindPsd(email.getText().toString(), new WlwxHttpResult() {

                    @Override
                    public void onReturnCode(int returnCode) {

                    }

                    @Override
                    public void onResult(boolean result) {
                        // onReturnCode is empty, so the outcome shown depends only on this
                        // boolean.
                        if (result) {
                            Util.dismissDialog(dialog);
                            Toast.makeText(context, R.string.toast_find_psd_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.toast_find_psd_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        final AlertDialog dialog = builder.create();
        // Tapping outside does not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

}
