/*
 * Displays the cached account fields from the static UserInfo in a dialog, then asks the server
 * for fresh values and redraws when they arrive. showUserInfo fills the four text views at once
 * through refreshView. It adds a copy-name button and, on request, a logout button, shows the
 * dialog, and only then starts refreshData. On a successful query, refreshView just rereads the
 * UserInfo fields and does not use any returned data.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.Util;
import com.dratavik.data.UserInfo;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxUser;
import com.yylandroid.openvpn.R;

public class UserInfoUI {
    /**
     * The views are instance fields so the asynchronous refresh callback can still reach them
     * after showUserInfo has returned.
     */
    private TextView nameView;
    private TextView emailView;
    private TextView groupView;
    private TextView timeView;

    public void showUserInfo(final Context context) {
        // Shorthand that builds the dialog without the logout button.
        showUserInfo(context, false);
    }

    public void showUserInfo(final Context context, boolean isNeedLoginOut) {
        final View view = LayoutInflater.from(context).inflate(R.layout.wlwx_user_info, null);
        nameView = view.findViewById(R.id.userinfo_name);
        emailView = view.findViewById(R.id.userinfo_email);
        groupView = view.findViewById(R.id.userinfo_group);
        timeView = view.findViewById(R.id.userinfo_time);

        // Fills the views before the network query, so the dialog opens showing the cached values.
        refreshView();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(view);
        builder.setTitle(R.string.user_info);
        if (isNeedLoginOut)
            builder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Order matters: logout runs first, so the user query and the login dialog
                        // that follow see the state it leaves. Any exception is only printed, and
                        // the dialog is dismissed regardless.
                        UserInfo.logout(context);
                        new WlwxUser(context).queryUserInf(null);
                        new VipLoginUI().showLoginUI(context);
                        Toast.makeText(context, R.string.toast_logout, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });

        builder.setPositiveButton(R.string.user_info_copy, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Only the name is copied, not the email, group or expiry.
                    cmb.setText(UserInfo.name);
                    Toast.makeText(context, R.string.toast_copy_name, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();


        refreshData(context);
    }

    private void refreshView() {
        // Guards against a call made before showUserInfo has bound the views.
        if (nameView == null)
            return;

        // A null or empty name is treated as no completed login, so a waiting message takes its
        // place.
        if (UserInfo.name != null && !"".equals(UserInfo.name)) {
            nameView.setText(UserInfo.name);
        } else {
            nameView.setText("登录中...，请稍后 或重启应用");
        }

        // The other three fields are shown as stored, with no empty check; only the expiry is
        // first converted by Util.UTCtoLocalTime.
        emailView.setText(UserInfo.email);
        groupView.setText(UserInfo.group);
        timeView.setText(Util.UTCtoLocalTime(UserInfo.expirationdate));
    }

    private void refreshData(final Context context) {
        new WlwxUser(context).queryUserInf(new WlwxHttpResult() {

            @Override
            public void onReturnCode(int returnCode) {

            }

            @Override
            public void onResult(boolean result) {
                // On failure the views keep the values already shown, and onReturnCode is ignored.
                if (result) {
                    refreshView();
                }
            }
        });
    }

}
