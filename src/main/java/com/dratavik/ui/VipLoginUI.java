/*
 * Presents a login dialog for an email and a password, with a button that switches to
 * registration. The login listener checks that both fields are non-empty and passes them to
 * WlwxLogin.StartLogin. On success it stores the same credentials in the static UserInfo, starts a
 * user info query and closes the dialog; on failure it shows a toast. The register button
 * dismisses this dialog before opening VipRegisterUI.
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
import com.dratavik.data.UserInfo;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxLogin;
import com.dratavik.http.WlwxUser;
import com.yylandroid.openvpn.R;

public class VipLoginUI {

    /**
     * Bound in showLoginUI and read by the login listener at click time.
     */
    private EditText nameView;
    private EditText psdView;

    public void showLoginUI(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.wlwx_login, null);
        nameView = view.findViewById(R.id.login_email);
        psdView = view.findViewById(R.id.login_psd);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.login);
        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismissDialog(dialog);
            }
        });

        builder.setNeutralButton(R.string.account_vip_register, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.dismissDialog(dialog);
                // Opened only after the dismiss call above, so the two dialogs are not shown
                // together.
                new VipRegisterUI().showRegisterUI(context);
            }
        });

        builder.setPositiveButton(R.string.account_vip_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Called ahead of both checks, so it also runs when a check fails and the listener
                // returns early.
                Util.keepDialog(dialog);
                if (nameView.getText().length() <= 0) {
                    Toast.makeText(context, R.string.toast_email, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (psdView.getText().length() <= 0) {
                    Toast.makeText(context, R.string.toast_psd, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Copied into final locals because the anonymous callback below can only capture
                // effectively final variables.
                final String account = nameView.getText().toString();
                final String psd = psdView.getText().toString();
                new WlwxLogin(context).StartLogin(new WlwxHttpResult() {

                    @Override
                    public void onReturnCode(int returnCode) {

                    }

                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // The values sent are stored, whatever the fields hold by now.
                            UserInfo.name = account;
                            UserInfo.psd = psd;
                            // Placed after the two assignments, so the query starts with UserInfo
                            // already holding the new name and password.
                            new WlwxUser(context).queryUserInf(null);
                            Toast.makeText(context, R.string.toast_login_succss, Toast.LENGTH_SHORT).show();
                            Util.dismissDialog(dialog);
                        } else {
                            // onReturnCode is left empty, so every failure shows this same toast
                            // whatever its cause.
                            Toast.makeText(context, R.string.toast_login_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, account, psd);

            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }
}
