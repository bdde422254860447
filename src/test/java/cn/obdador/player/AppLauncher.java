/*
 * Boots the stub server, finds the package's launcher activity through the package manager's
 * launch intent and drives it to the resumed state under Robolectric. It then polls until some
 * RecyclerView in the window shows items and idles the main looper a little longer. Next it
 * renders the decor view into a bitmap saved as a PNG and prints every nonempty visible text in
 * view-tree order. Both private helpers are depth-first walks over that same decor view.
 */
package cn.obdador.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stub server, launches the manifest's launcher activity
 * under Robolectric through DuskApp, lets the first catalog page load, writes the screen to
 * target/screen.png and prints the screen's texts. Not a test (surefire runs it only by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StubServerRule.ensureStarted();
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity this intent is null, and the next
        // statement fails with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out before the wait begins.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // The first page has loaded once a list shows items (bounded wait; covers get a moment more).
        StubServerRule.await(() -> listShowsItems(root), 30_000);
        // Robolectric's paused main looper runs posted tasks only when idled, so this loop idles
        // it every 50 ms for two seconds of wall time; results posted from background threads are
        // applied before the drawing.
        long until = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The bitmap takes the decor view's laid-out size: 411 × 891 dp at xhdpi (2×) gives about
        // 822 × 1782 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launcher.getSimpleName() + " written to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * True at the first RecyclerView whose adapter reports items and that has laid out at least
     * one child. An adapter count alone would pass before any row is on screen.
     */
    private static boolean listShowsItems(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (listShowsItems(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // Returning on INVISIBLE or GONE also skips that view's whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
