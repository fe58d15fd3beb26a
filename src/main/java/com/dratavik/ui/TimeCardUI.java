/*
 * Shows a dialog where the signed-in user enters a time card code and redeems it with an HTTP
 * POST. The confirm listener reads the code from the shared timecard field. It builds a query URL
 * from the server address, the user name in UserInfo, the code and Util.getAppInfo, then sends it
 * through HttpHelper. A JSON reply with result true refreshes the user info and closes the dialog,
 * false shows the server's message, and a request failure shows a fixed retry toast.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;
import com.dratavik.http.HttpHelper;
import com.dratavik.http.WlwxUser;
import com.yylandroid.openvpn.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class TimeCardUI {

    /**
     * Bound on each showTimeCardUI call and read later by the confirm listener, so it always
     * refers to the field of the most recently built dialog.
     */
    EditText timecard;

    public void showTimeCardUI(final Context context) {

        final View view = LayoutInflater.from(context).inflate(R.layout.wlwx_timecard, null);
        timecard = (EditText) view.findViewById(R.id.time_card_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.timecard_title);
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

                // For this account the input is only parsed as a number and nothing is sent
                if ("admin@mail.example".equals(UserInfo.email)) {
                    try {
                        // The parsed value is discarded, and a non-numeric entry only prints a
                        // stack trace; the method returns either way without calling
                        // Util.keepDialog or building a request.
                        Integer.parseInt(timecard.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Runs before the empty check, so it is reached on every path past the account
                // test, including the early return below.
                Util.keepDialog(dialog);
                // An empty code shows a hint toast and returns before any URL is built.
                if (timecard.getText().length() <= 0) {
                    Toast.makeText(context, R.string.timecard_note, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Name and code are URI-encoded so spaces or & cannot break the query; for
                // example, name a b and code 12&3 give timecard?username=a%20b&time_card=12%263.
                // The Util.getAppInfo text is appended directly after the code, with no separator
                // added here.
                String path = Config.getHttpServer(context) + "timecard?username=" + Uri.encode(UserInfo.name) + "&time_card=" + Uri.encode(timecard.getText().toString())+ Util.getAppInfo(context);

                HttpHelper.doPostRequest(path, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // getBoolean and getString throw if the key is missing or has the
                            // wrong type; the catch below only prints the trace, so no toast
                            // appears.
                            boolean result = response.getBoolean("result");
                            String status = response.getString("message");
                            Log.i("TimeCardUI", status);
                            if (result) {
                                // Starts a user info query with no callback, so its outcome is not
                                // reported here.
                                new WlwxUser(context).queryUserInf(null);
                                Toast.makeText(context, "兑换成功", Toast.LENGTH_SHORT).show();
                                Util.dismissDialog(dialog);
                            } else {
                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String throwable,
                            Throwable arg3) {
                        // This overload handles a non-JSON error body and the next handles a JSON
                        // one; both show the same toast.
                        Toast.makeText(context, "兑换失败，请稍后在试", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable e, JSONObject errorResponse) {
                        Toast.makeText(context, "兑换失败，请稍后在试", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
