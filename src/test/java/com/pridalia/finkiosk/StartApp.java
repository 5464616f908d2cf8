package com.pridalia.finkiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app under Robolectric with the stand-ins (reader on USB, payment host on
 * 127.0.0.1), opens the settings screen, or the screen the manifest routes -Duri to, prints what
 * it shows and writes target/screen.png. Not part of the test run (surefire's default includes
 * skip this name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class StartApp {
    @Rule
    public final Kiosk kiosk = new Kiosk();

    @Test
    public void start() throws Exception {
        // An empty default means no -D option, so only the settings screen is printed and drawn.
        String uri = System.getProperty("uri", "");
        // Passing true registers the device with permission already granted, so the grant step
        // that permissionIsAskedAndTheGrantConnects goes through is skipped here.
        kiosk.reader.plugIn(kiosk.context, true);
        Activity shown = kiosk.settings();
        // The wait keeps the run from moving on before the reader's identity has reached the
        // screen.
        Kiosk.waitForToast("리더기 정보 받아오기 완료");
        // The dashboard again, now that the server setting points at the host stand-in.
        shown.findViewById(R.id.dash_board_btn).performClick();
        if (!uri.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // The package manager picks the activity whose manifest filter matches the uri, as a
            // launched VIEW intent would be routed.
            ResolveInfo target = kiosk.context.getPackageManager().resolveActivity(intent, 0);
            if (target.activityInfo.name.equals(PayActivity.class.getName())) {
                // A payment needs a registered merchant: register one through the settings screen.
                MerchantTest.save((SetFragmentActivity) shown, "1234567890", "P000000001");
                Kiosk.waitForToast("키교환 완료~!!");
            }
            // setup() takes the activity through create, start and resume with the intent, so the
            // activity reads the uri as its data.
            shown = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        }
        // Ten steps of 300 ms give the screen about three seconds of timers and replies before
        // anything is printed.
        for (int i = 0; i < 10; i++) {
            Kiosk.pass(Duration.ofMillis(300));
        }
        System.out.println("== " + shown.getClass().getSimpleName() + (uri.isEmpty() ? "" : " for " + uri));
        print(shown.getWindow().getDecorView(), "  ");
        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        // Reports where a screen sent the user next; null means it started nothing.
        Intent started = shadowOf(shown).getNextStartedActivity();
        if (started != null) {
            System.out.println("  opened: " + started.getData());
        }
        View root = shown.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // FileOutputStream fails if the target folder is missing, so the run expects it to exist.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** The texts of the visible views, in layout order. */
    static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing, and line breaks become " / " so each view stays on one
        // output line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, giving depth-first layout order; the indent is
            // passed on unchanged, so every line shares it.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
