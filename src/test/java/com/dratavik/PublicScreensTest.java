/*
 * Calls screens and HTTP helpers directly on a started WlwxMain and checks what each gives: the
 * invite fragment, the web view fragment, the version check, receipt verification, the user update
 * calls, daily login and the notice and loading dialogs. host attaches fragments to the activity's
 * content view. Asynchronous calls report into a Result, whose fields a test polls until they
 * leave their starting values.
 */
package com.dratavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratavik.data.UserInfo;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxCheckVersion;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxUser;
import com.dratavik.http.WlwxVerify;
import com.dratavik.ui.DialogUtil;
import com.dratavik.ui.MyProgressDialog;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** Screens and calls that no start reaches; each works when a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class PublicScreensTest extends AppTestBase {

    /** Collects what a call reports. */
    static class Result implements WlwxHttpResult {
        /**
         * -2 and -1 mean nothing has been reported yet; atomic fields let a report from another
         * thread be read by the test thread.
         */
        final AtomicInteger code = new AtomicInteger(-2), success = new AtomicInteger(-1);

        public void onResult(boolean ok) {
            success.set(ok ? 1 : 0);
        }

        public void onReturnCode(int c) {
            code.set(c);
        }
    }

    private <F extends androidx.fragment.app.Fragment> F host(WlwxMain main, F fragment) {
        // commitNow attaches the fragment at once, so its view exists when host returns.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void shareFragmentShowsInviteValuesSharesAndHidesInputOnceInvited() {
        WlwxMain main = startMain();
        WlwxAppConfig.invitationCode = "A1B2C3";
        WlwxShareFragment share = host(main, new WlwxShareFragment());
        View view = share.getView();
        // No friend has accepted yet, and the code shown is the one set in WlwxAppConfig.
        assertEquals("已有0好友接受你的邀请", ((TextView) view.findViewById(R.id.my_invite_count)).getText().toString());
        assertEquals("A1B2C3", ((TextView) view.findViewById(R.id.my_invite_code)).getText().toString());
        view.findViewById(R.id.my_invite_button).performClick();
        // The invite button starts a chooser; its EXTRA_INTENT holds the share text carrying the
        // code.
        Intent sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("我的邀请码：A1B2C3"));
        view.findViewById(R.id.my_invite_input_button).performClick();
        // The input button opens the invite dialog; once hasInvited is set, update hides that
        // button.
        assertEquals(str(R.string.account_invite_title), shadowOf(dialog()).getTitle().toString());
        WlwxAppConfig.hasInvited = true;
        share.update();
        assertEquals(View.GONE, view.findViewById(R.id.my_invite_input_button).getVisibility());
    }

    @Test
    public void webViewFragmentLoadsPage() {
        WlwxMain main = startMain();
        WlwxWebView web = host(main, new WlwxWebView());
        web.loadUrl(baseUrl + "help");
        WebView view = web.getView().findViewById(R.id.wlwx_webview);
        assertEquals(baseUrl + "help", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void checkVersionShowsUpdateAndVerifyAnswersUnpaid() {
        WlwxMain main = startMain();
        backend.config.put("latestVersion", "12");
        // 12 is above the app's version, so the check shows the update dialog.
        new WlwxCheckVersion(main).getVersionFromWWW();
        waitFor(() -> dialog() != null);
        assertEquals("版本更新", shadowOf(dialog()).getTitle().toString());
        Result verify = new Result();
        // The backend answers this receipt with code 402 through onReturnCode.
        new WlwxVerify(main).doVerify("receipt=r1", verify);
        waitFor(() -> verify.code.get() != -2);
        assertEquals(402, verify.code.get());
    }

    @Test
    public void userUpdatesChangeTheBackendsUser() throws Exception {
        WlwxMain main = startMain();
        WlwxUser user = new WlwxUser(main);
        Result r = new Result();
        // Setting a date with 1 also moves the group to vip_1_m; updateTime(2) then adds two days,
        // 2030-05-01 to 2030-05-03.
        user.updateTime("2030-05-01 00:00:00", 1, r);
        waitFor(() -> "2030-05-01 00:00:00".equals(UserInfo.expirationdate));
        assertEquals("vip_1_m", UserInfo.group);
        user.updateTime(2, r);
        waitFor(() -> "2030-05-03 00:00:00".equals(UserInfo.expirationdate));
        user.updateEmail("me@mail.test", r);
        waitFor(() -> "me@mail.test".equals(UserInfo.email));
        String name = UserInfo.name;
        user.updatePsd("newpass", r);
        waitFor(() -> "newpass".equals(UserInfo.psd));
        // The new password is proven by logging in on the backend with it.
        assertTrue(call("login?username=" + name + "&password=newpass").getBoolean("result"));

        Result first = new Result(), second = new Result();
        user.dailyLogin(first);
        waitFor(() -> first.code.get() != -2);
        user.dailyLogin(second);
        waitFor(() -> second.code.get() != -2);
        // The first daily login gives 200, and a repeat gives 201.
        assertEquals(200, first.code.get());
        assertEquals(201, second.code.get());
    }

    @Test
    public void noticeAndProgressDialogsOpen() {
        WlwxMain main = startMain();
        DialogUtil.showNotice(main, "通知", "维护中");
        assertEquals("维护中", shadowOf(dialog()).getMessage().toString());
        // Each of the three loading dialogs must show and dismiss.
        Dialog[] dialogs = {MyProgressDialog.createLoadingDialog(main),
                MyProgressDialog.createSmallLoadingDialog(main), MyProgressDialog.createNormalLoadingDialog(main)};
        for (Dialog d : dialogs) {
            d.show();
            assertTrue(d.isShowing());
            d.dismiss();
        }
    }
}
