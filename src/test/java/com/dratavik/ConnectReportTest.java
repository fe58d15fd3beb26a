/*
 * Tests the connect report screen on its own: app shortcuts built from the chosen apps, the rating
 * bar, the rate, download and back buttons, and the stop of its hint animation when the screen is
 * destroyed. Two launchable apps are installed and chosen before the screen is built, so its
 * shortcuts have something to show.
 */
package com.dratavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ConnectReportTest extends AppTestBase {

    /**
     * Returns the first view in the report's window whose text contains the given text; throws if
     * none matches.
     */
    private static View byText(ConnectReport report, String text) {
        ArrayList<View> found = new ArrayList<>();
        report.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static android.content.Intent started() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shortcutsRatingRateBackAndDownloadButtons() {
        installApp("com.example.maps", "Maps");
        installApp("com.example.mail", "Mail");
        // Both apps are saved as one semicolon-separated list in the chosen-app preferences.
        chooseApps("com.example.maps;com.example.mail");
        // Its hint animation restarts itself at every end: the looper is never run to its end here.
        org.robolectric.android.controller.ActivityController<ConnectReport> screen =
                Robolectric.buildActivity(ConnectReport.class).create().start().resume();
        ConnectReport report = screen.get();
        // With two chosen apps the third shortcut stays invisible, and the second shortcut
        // launches the second app.
        assertEquals(View.INVISIBLE, report.findViewById(R.id.imageButton3).getVisibility());
        report.findViewById(R.id.imageButton2).performClick();
        assertEquals("com.example.mail", started().getPackage());

        RatingBar rating = report.findViewById(R.id.ratingBar);
        // A low rating opens the feedback dialog, while a five-star rating opens the store page
        // instead.
        rating.setRating(2);
        assertEquals(str(R.string.account_other_feedback), shadowOf(dialog()).getTitle().toString());
        rating.setRating(5);
        assertEquals("market://details?id=com.yylandroid.openvpn", started().getDataString());
        byText(report, "评分").performClick();
        assertEquals("market://details?id=com.yylandroid.openvpn", started().getDataString());

        report.findViewById(R.id.download_button).performClick();
        // Download copies the address to the clipboard instead of opening it.
        assertEquals("下载网址已经复制", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) report.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vpn-download.example", clip.getPrimaryClip().getItemAt(0).getText().toString());
        byText(report, "返回").performClick();
        assertTrue(report.isFinishing());
        // Closing the screen stops the hint animation for good.
        screen.pause().stop().destroy();
        assertFalse(report.aset.isStarted());
    }
}
