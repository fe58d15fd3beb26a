/*
 * Starts WlwxMain under Robolectric, waits for the expiry text and the line list, prints the tab
 * titles, connect label, line and expiry, then draws the window into a PNG. The Config qualifiers
 * give a 360 by 640 dp window at xhdpi, and NATIVE graphics mode draws real pixels, so the decor
 * view has a size and content to draw.
 */
package com.dratavik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dratavik.data.VpnConfig;
import com.google.android.material.tabs.TabLayout;
import com.yylandroid.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches WlwxMain under Robolectric against the backend stand-in, prints what the
 * main screen shows and saves it as target/main-screen.png.
 * Run: mvn -q test -Dtest=StartMain
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMain extends AppTestBase {
    @Test
    public void start() throws Exception {
        WlwxMain main = startMain();
        TextView time = main.findViewById(R.id.wlwx_wpn_time);
        // The expiry and the lines both come from the backend after start, so the prints wait for
        // them.
        waitFor(() -> time.getText().length() > 0 && VpnConfig.regionItems != null);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(i < tabs.getTabCount() - 1 ? " | " : "");
        }
        System.out.println("tabs:    " + titles);
        System.out.println("connect: " + ((TextView) main.findViewById(R.id.wlwx_connect_text)).getText());
        System.out.println("line:    " + ((TextView) main.findViewById(R.id.wlwx_choosed_vpn_text)).getText());
        System.out.println("expiry:  " + time.getText());
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which at xhdpi is twice the dp size in pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:  target/main-screen.png");
    }
}
