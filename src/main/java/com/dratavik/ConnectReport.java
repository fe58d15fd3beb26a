/*
 * Post-connection screen that asks for a rating, shows shortcuts to up to three chosen apps, and
 * copies a download link. onCreate builds a looping animation, wires the rating bar, and then
 * fills the app shortcut buttons from saved preferences. The rating bar and the rate button both
 * pass their value to rateOrFeedback, which opens either feedback or the store rating page.
 * onDestroy must stop the looping animation, which otherwise restarts itself.
 */
package com.dratavik;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.yylandroid.openvpn.R;


public class ConnectReport extends AppCompatActivity {
    static final String TAG = "ConnectReport";
    private ImageView imageCycle;
    private ImageView imageDot;
    /**
     * A single set is reused for every loop of the animation, and onDestroy tears it down.
     */
    AnimatorSet aset = new AnimatorSet();

    private RatingBar ratingBar;

    private FrameLayout rateAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wlwx_connect_report);

        ratingBar = findViewById(R.id.ratingBar);
        rateAnimation = findViewById(R.id.rate_animation);



        imageCycle = findViewById(R.id.rate_image_cycle);
        imageDot = findViewById(R.id.rate_image_dot);

        // The rate panel slides from 200 px right and 80 px down back to its laid-out position
        // over 1.5 s.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 200f, 0f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 80f, 0f);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(rateAnimation, pvhX, pvhY);
        animator.setDuration(1500);

        // The cycle image then grows from 60% to 120% in 0.5 s and does not shrink back, so each
        // new loop jumps back to 60%.
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1.2f);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1.2f);
        ValueAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(imageCycle, pvhScaleX, pvhScaleY);
        animator2.setDuration(500);
        aset.playSequentially(animator, animator2);
        // Starting again from onAnimationEnd makes the 2 s sequence repeat until the activity is
        // destroyed.
        aset.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                aset.start();
            }
        });
        aset.start();


        // fromUser is not checked, so rating changes made in code also lead to rateOrFeedback.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.i(TAG, "onRatingChanged   " + rating);
                rateOrFeedback(rating);
            }
        });

        // The click handlers read each button's tag only when clicked, so they launch whatever
        // packages loadChoosedAppicon stores afterwards.
        setupAppIcon();
        loadChoosedAppicon();
        setupDownloadButton();
    }

    private void setupDownloadButton() {
        RelativeLayout btn = findViewById(R.id.download_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fixed download URL replaces the current clipboard content, and a short toast
                // confirms the copy.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("http", "https://vpn-download.example");
                clipboard.setPrimaryClip(clip);

                Toast.makeText(ConnectReport.this, "下载网址已经复制", Toast.LENGTH_SHORT).show();
            }
        });
    }

    void launchChoosedApp(String pkgName) {
        try {
            // Any exception from the lookup or from starting the activity, including a package
            // with no launch intent, is caught and logged.
            Intent intent = getPackageManager().getLaunchIntentForPackage(pkgName);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    void setupAppIcon() {
        final ImageButton btn = findViewById(R.id.imageButton1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag stays unset if no saved package was assigned to this button.
                String pkgName = (String) btn.getTag();
                launchChoosedApp(pkgName);
            }
        });

        final ImageButton btn2 = findViewById(R.id.imageButton2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkgName = (String) btn2.getTag();
                launchChoosedApp(pkgName);
            }
        });

        final ImageButton btn3 = findViewById(R.id.imageButton3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pkgName = (String) btn3.getTag();
                launchChoosedApp(pkgName);
            }
        });

    }

    void loadChoosedAppicon() {
        Log.d(TAG, "loadChoosedAppicon start");
        PackageManager pm = getPackageManager();
        pm.getInstalledPackages(0);

        // The saved value is a semicolon-separated list of package names, and an empty value
        // leaves all three buttons as the layout defines them.
        SharedPreferences sharedPref = getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, Context.MODE_PRIVATE);
        String selectedPkgs = sharedPref.getString(CommonStaticVar.KEY_SELECTED_PKGS, "");
        if (!selectedPkgs.isEmpty()) {

            // split drops trailing empty entries, so "a;b;" gives two items and the third button
            // is hidden.
            String[] items = selectedPkgs.split(";");
            if (items.length > 0) {
                try {
                    // If any listed package is not installed, the exception ends this block, and
                    // later buttons keep their previous icon, tag and visibility.
                    PackageInfo pi = pm.getPackageInfo(items[0], 0);
                    Drawable d = pi.applicationInfo.loadIcon(pm);

                    ImageButton img1 = findViewById(R.id.imageButton1);
                    img1.setImageDrawable(d);
                    img1.setTag(pi.packageName);

                    ImageButton img2 = findViewById(R.id.imageButton2);
                    // Only the first three entries are used, and a missing second or third entry
                    // hides that button while keeping its space in the layout.
                    if (items.length >= 2) {
                        img2.setVisibility(View.VISIBLE);
                        PackageInfo pi2 = pm.getPackageInfo(items[1], 0);
                        d = pi2.applicationInfo.loadIcon(pm);
                        img2.setImageDrawable(d);
                        img2.setTag(pi2.packageName);
                    } else {
                        img2.setVisibility(View.INVISIBLE);
                    }

                    ImageButton img3 = findViewById(R.id.imageButton3);
                    if (items.length >= 3) {
                        img3.setVisibility(View.VISIBLE);
                        PackageInfo pi3 = pm.getPackageInfo(items[2], 0);
                        d = pi3.applicationInfo.loadIcon(pm);
                        img3.setImageDrawable(d);
                        img3.setTag(pi3.packageName);
                    } else {
                        img3.setVisibility(View.INVISIBLE);
                    }


                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "loadChoosedAppicon end");
    }


    public void onBack(View view) {
        this.finish();
    }

    public void onRateButton(View view) {
        // This reads the bar's current value and applies the same threshold as a live rating
        // change.
        float rating = ratingBar.getRating();
        Log.i(TAG, "onRateButton   " + rating);
        rateOrFeedback(rating);

    }

    /**
     * Example: a rating of 3.5 opens feedback, while 4.0 or higher opens the rating page.
     */
    public void rateOrFeedback(float rating) {
        if (rating < 4) {
            Util.feedBack(this);
        } else {
            Util.rateApp(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise start the set again.
        aset.removeAllListeners();
        aset.cancel();
        super.onDestroy();
    }
}
