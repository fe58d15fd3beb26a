/*
 * Collects an email, a password and a password confirmation in a dialog and submits them to
 * WlwxRegister. The checks run in order: email non-empty, password non-empty, then password equal
 * to the confirmation. The first check that fails shows its toast and stops. On success the dialog
 * is closed, WlwxMain.UpdateUI is called statically, and a success toast follows.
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
import com.dratavik.WlwxMain;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxRegister;
import com.yylandroid.openvpn.R;

public class VipRegisterUI {

    /**
     * Bound on each showRegisterUI call and read by the register listener at click time.
     */
    private EditText nameView;
    private EditText psdView;
    private EditText psdConfirmView;

    public void showRegisterUI(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.wlwx_register, null);
        nameView = view.findViewById(R.id.register_email);
        psdView = view.findViewById(R.id.register_psd);
        psdConfirmView = view.findViewById(R.id.register_psd_confirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(view);
        builder.setTitle(R.string.register);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismissDialog(dialog);
            }
        });
        builder.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Runs before the checks, so it also runs on each early return below.
                Util.keepDialog(dialog);
                // The null test comes first so that the length call cannot run on a null Editable.
                if (nameView.getText() == null || nameView.getText().length() <= 0) {
                    Toast.makeText(context, R.string.toast_email, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (psdView.getText() == null || psdView.getText().length() <= 0) {
                    Toast.makeText(context, R.string.toast_psd, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The confirmation has no empty check of its own; an empty one fails here because
                // the password was already required to be non-empty. Example: abc against abd
                // shows the mismatch toast and sends nothing.
                if (!psdView.getText().toString().equals(psdConfirmView.getText().toString())) {
                    Toast.makeText(context, R.string.toast_register_psd, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The email text is passed twice, as the first and third arguments; doRegister
                // decides what each parameter means.
                new WlwxRegister(context).doRegister(nameView.getText().toString(), psdView.getText().toString()
                        , nameView.getText().toString(), new WlwxHttpResult() {

                            @Override
                            public void onReturnCode(int returnCode) {

                            }

                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    Util.dismissDialog(dialog);
                                    // Static call made only on success, after the dialog has been
                                    // dismissed.
                                    WlwxMain.UpdateUI();
                                    Toast.makeText(context, R.string.toast_register_succss, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, R.string.toast_register_fail, Toast.LENGTH_SHORT).show();
                                }
                            }

                        });
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
