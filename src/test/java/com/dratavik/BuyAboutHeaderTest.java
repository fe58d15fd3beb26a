/*
 * Tests of the buy, about and header controls and of the back button. With no store billing
 * service in Robolectric, the buy button reports an init failure, and a purchase fed straight into
 * the buy fragment's private listener still leaves the user free because the backend refuses it.
 * Other tests click each FAQ and tutorial entry and check dialog texts and opened pages, try the
 * header's service button with and without a QQ key, and check that back needs two presses within
 * two seconds unless no lines are loaded.
 */
package com.dratavik;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BuyAboutHeaderTest extends AppTestBase {

    @Test
    public void buyWithoutStoreShowsInitFailedAndBackendRefusesAPurchase() throws Exception {
        WlwxMain main = startMain();
        main.findViewById(R.id.buy_year).performClick();
        // Without a store on the device, billing setup fails and the click shows only the
        // init-failure toast.
        assertEquals("内购初始化失败，", ShadowToast.getTextOfLatestToast());

        // A purchase as the store would report it (test code only): the backend still answers unpaid.
        WlwxBuyFragment buy = null;
        // The buy fragment is found among the activity's fragments; the last match wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WlwxBuyFragment) buy = (WlwxBuyFragment) f;
        }
        // The listener is a private field, so it is read by reflection to play the store's
        // callback.
        Field field = WlwxBuyFragment.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.yylandroid.openvpn\","
                + "\"productId\":\"huaren_vpn_12_month_cn\",\"purchaseState\":0,\"purchaseToken\":\"t1\","
                + "\"acknowledged\":true}", "sig");
        ((PurchasesUpdatedListener) field.get(buy)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // The backend's refusal arrives asynchronously, and the group stays free afterwards.
        waitFor(() -> "购买验证失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("free", UserInfo.group);
    }

    @Test
    public void aboutTabFaqDialogsAndTutorialPages() {
        WlwxMain main = startMain();
        // Each row holds the clicked view, the expected dialog title and the expected message.
        int[][] faqs = {{R.id.more_faq_vip, R.string.question_1, R.string.question_1_msg},
                {R.id.more_faq_time, R.string.question_2, R.string.question_2_msg},
                {R.id.more_faq_win, R.string.question_3, R.string.question_3_msg}};
        for (int[] faq : faqs) {
            main.findViewById(faq[0]).performClick();
            assertEquals(str(faq[1]), shadowOf(dialog()).getTitle().toString());
            assertEquals(str(faq[2]), shadowOf(dialog()).getMessage().toString());
        }
        // Each row holds the clicked view and the name that completes the tutorial page address.
        Object[][] pages = {{R.id.more_tutorial_ios, "ios"}, {R.id.more_tutorial_mac, "mac"},
                {R.id.more_tutorial_win7, "win7"}, {R.id.more_tutorial_win10, "win10"},
                {R.id.more_tutorial_ubuntu, "ubuntu"}};
        for (Object[] page : pages) {
            main.findViewById((Integer) page[0]).performClick();
            assertEquals("http://www.vpnhelp.example/help/tutorial-" + page[1] + ".html", nextStarted().getDataString());
        }
    }

    @Test
    public void headerServiceOpensQqGroupOrPageAndShareSends() {
        // Set before the start, so the fetched config carries this key.
        backend.config.put("qqKey", "K123");
        WlwxMain main = startMain();
        main.findViewById(R.id.main_kefu).performClick();
        Intent qq = nextStarted();
        assertEquals("mqqopensdkapi", qq.getData().getScheme());
        // The key ends the link URL-encoded: k=K123 becomes k%3DK123.
        assertTrue(qq.getDataString().endsWith("k%3DK123"));
        // An empty key switches the same button to the service web page.
        WlwxAppConfig.qqKey = "";
        main.findViewById(R.id.main_kefu).performClick();
        assertEquals("http://127.0.0.1/kefu", nextStarted().getDataString());

        main.findViewById(R.id.main_web).performClick();
        // The share dialog's positive button sends a chooser that wraps an ACTION_SEND titled with
        // the app name.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(str(R.string.app_name), share.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        WlwxMain main = startMain();
        main.onBackPressed();
        assertEquals(str(R.string.toast_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2.1 s is past the 2 s window, so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A second press within the window finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithNoLinesFinishesAtOnce() {
        WlwxMain main = startMain();
        // With the line list empty, a single back press finishes at once.
        VpnConfig.regionItems.clear();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
