package com.dravetro.travelguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallenor.payments.components.GothamGreekBoldTextView;
import com.tallenor.payments.components.GothamGreekBookTextView;
import com.tallenor.payments.components.GothamGreekMediumTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

/** Legacy graphics, whose typefaces tell the font file they were made from. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FontsPaymentsTest extends GuideTestBase {

    /**
     * The Robolectric application of the current test, used as context, asset source and package
     * manager owner.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Under legacy graphics the shadow's family name is the asset path the typeface came from,
     * such as "fonts/GothamGRBold.otf", not a family like "sans-serif".
     */
    private static String font(TextView view) {
        Typeface typeface = view.getTypeface();
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    public void theGothamViewsDrawInTheirBundledFonts() {
        assertEquals("fonts/GothamGRBold.otf", font(new GothamGreekBoldTextView(app)));
        assertEquals("fonts/GothamGRBook.otf", font(new GothamGreekBookTextView(app)));
        // The Medium view is built through its (context, attrs) constructor with null attributes,
        // so this also covers that construction path.
        assertEquals("fonts/GothamGRMedium.otf", font(new GothamGreekMediumTextView(app, null)));
    }

    @Test
    public void screensUseTheGuidesFonts() throws Exception {
        // Waits for a synced start, so the entry and search views exist as on a real launch.
        MainActivity activity = syncedMainActivity();
        assertEquals("fonts/PFBeauSansPro-SemiBold.otf", font(activity.findViewById(R.id.entry_title)));
        assertEquals("fonts/PFFuturaNeu-Light.otf", font(activity.findViewById(R.id.search_keyword)));
    }

    @Test
    public void thePaymentsPageIsLoadedHiddenAndTheSponsorLogoStaysHidden() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        // The page's last loaded URL proves the web view was pointed at the bundled asset, not a
        // remote page.
        assertEquals("file:///android_asset/payments_placeholder/index.html", shadowOf(page).getLastLoadedUrl());
        // read() returns -1 on an empty file, so a positive first byte shows the asset exists and
        // has content.
        try (InputStream html = app.getAssets().open("payments_placeholder/index.html")) {
            assertTrue(html.read() > 0);
        }
        // GONE hides the page even though it has loaded; INVISIBLE on the logo below still keeps
        // its layout space.
        assertEquals(View.GONE, activity.findViewById(R.id.webview_root).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sponsor_logo).getVisibility());
    }

    @Test
    public void paymentsOpenThePaymentsAppWhenOneIsInstalled() throws Exception {
        ResolveInfo paymentsApp = new ResolveInfo();
        paymentsApp.activityInfo = new ActivityInfo();
        paymentsApp.activityInfo.packageName = "payments.app";
        paymentsApp.activityInfo.name = "Open";
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("phileas_payment://open"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(open, paymentsApp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("travelguide://payments"))).setup().get();
        // nextViewIntent skips non-VIEW starts such as the notification permission request.
        assertEquals("phileas_payment://open", nextViewIntent(activity).getDataString());
    }
}
