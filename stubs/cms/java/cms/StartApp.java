// The start command (see README): starts the CMS stand-in, then the app in Robolectric from its
// launcher activity as Android starts it, through the first sync to the home screen; prints what
// the home screen shows and writes a landscape screenshot to target/home.png.
package cms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dravetro.travelguide.MainActivity;
import com.dravetro.travelguide.R;
import com.dravetro.travelguide.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("CMS stand-in at " + CmsServer.start().url());
        Host.onWifi();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ShadowActivity shadowSplash = shadowOf(splash);
        Host.await(() -> shadowSplash.peekNextStartedActivity() != null);
        Intent next = shadowSplash.getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final GridView grid = main.findViewById(R.id.main_menu_grid);
        Host.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        Thread.sleep(2000); // let the category art and photos finish downloading
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Home screen of " + main.getString(R.string.app_name) + ":");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println("  tile: " + grid.getAdapter().getItem(i));
        }
        LinearLayout menu = main.findViewById(R.id.side_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("  side menu: " + ((Button) menu.getChildAt(i)).getText());
        }

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
