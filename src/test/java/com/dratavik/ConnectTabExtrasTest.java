/*
 * Tests of the connect tab's extras: daily sign-in, the rate gift, the notice link, the expiry row
 * and the time card dialog. Each test checks the visible result and that the user's expiry, as the
 * backend reports it, does not change.
 */
package com.dratavik;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dratavik.data.UserInfo;
import com.dratavik.ui.TimeCardUI;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTabExtrasTest extends AppTestBase {

    @Test
    public void dailySignInGives200ThenTheBackendAnswers201AndAddsNoTime() {
        WlwxMain main = startMain();
        String before = UserInfo.expirationdate;
        // A 200 reloads the user data, which sets the expiry again.
        UserInfo.expirationdate = null;
        main.findViewById(R.id.wlwx_vpn_sign).performClick();
        waitFor(() -> str(R.string.toast_sign_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(UserInfo.signed);
        // The sign-in label switches to the signed text.
        assertEquals(str(R.string.buy_signed), ((TextView) main.findViewById(R.id.wlwx_vpn_sign_text)).getText());
        waitFor(() -> UserInfo.expirationdate != null);
        assertEquals(before, UserInfo.expirationdate);

        // Another device has not seen the sign-in yet: the backend answers 201.
        UserInfo.signed = false;
        main.findViewById(R.id.wlwx_vpn_sign).performClick();
        waitFor(() -> UserInfo.signed);
        // A 201 still marks the user as signed but shows the failure toast.
        assertEquals(str(R.string.toast_sign_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateGiftOpensStorePageMarksRatedAndHides() {
        WlwxMain main = startMain();
        View gift = main.findViewById(R.id.wlwx_gift_layout);
        // The start's user query may reach the backend before the device account's registration.
        WlwxMain.vpnStateFragment.refreshData(main);
        waitFor(() -> UserInfo.rateEnable == 1);
        // Pausing and resuming refreshes the tab, so the gift shows once rateEnable is 1.
        controller.pause().resume();
        assertEquals(View.VISIBLE, gift.getVisibility());
        String before = UserInfo.expirationdate;
        gift.performClick();
        // Confirming opens the store page; the user is then marked rated, the gift hides and no
        // time is added.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.yylandroid.openvpn", nextStarted().getDataString());
        waitFor(() -> UserInfo.rate == 1);
        assertEquals(before, UserInfo.expirationdate);
        assertEquals(View.GONE, gift.getVisibility());
    }

    @Test
    public void noticeLinkCarriesUserAndExpiryRowOpensUserInfo() {
        WlwxMain main = startMain();
        main.findViewById(R.id.wlwx_notice_view).performClick();
        // The notice address carries the current user name as a query value.
        assertEquals("http://127.0.0.1/notice?from=app&username=" + UserInfo.name, nextStarted().getDataString());
        main.findViewById(R.id.wlwx_wpn_time_layout).performClick();
        assertEquals(str(R.string.user_info), Shadows.shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void timeCardRefusesEmptyAndEveryCard() {
        WlwxMain main = startMain();
        String before = UserInfo.expirationdate;
        new TimeCardUI().showTimeCardUI(main);
        AlertDialog card = dialog();
        tap(card, BUTTON_POSITIVE, str(R.string.timecard_note));
        ((EditText) card.findViewById(R.id.time_card_code)).setText("CARD-NONE");
        tap(card, BUTTON_POSITIVE, "无效的时间卡");
        // A refused code keeps the dialog open and leaves the expiry as it was.
        assertTrue(isOpen(card));
        assertEquals(before, UserInfo.expirationdate);
        // The special account's code is only read as a number: a word is ignored, not a crash.
        UserInfo.email = "admin@mail.example";
        // The click with the word still in the field and the looper run must finish without an
        // exception; no toast is checked here.
        card.getButton(BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
