/*
 * Drives the update flow end to end against the stub server's manifest, through UpdateManager's
 * shared state and the activities that show it. Each test starts with no manager singleton. It
 * then seeds the app_updates preferences or the shadow package manager to pick one path: a skipped
 * or due automatic check, a postponed prompt, an up-to-date app, a download with progress, a
 * cancel, a failed hash or size check, or an install with and without the unknown-sources
 * permission. Tests wait on state.status numbers as the manager sets them: 4 after a newer
 * manifest, 3 when current, 5 while downloading, 7 when a verified package is ready, 8 after a
 * failed check and 9 after a cancel.
 */
package cn.obdador.player;

import static cn.obdador.player.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The update flow: check, postpone, download and verify, install, against the stub's update manifest. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    @ClassRule public static final StubServerRule STUB = new StubServerRule();
    /**
     * One hour in milliseconds, used for the check and postpone windows.
     */
    private static final long HOUR = 3_600_000L;
    private Context app;

    /**
     * Clears the singleton before each test, so the first activity creates a manager for this
     * test's application rather than reusing one from an earlier test.
     */
    @Before
    public void setUp() {
        UpdateManager.instance = null;
        app = RuntimeEnvironment.getApplication();
    }

    /** The manager is a process-wide singleton; the next test gets a fresh one for its own app. */
    @After
    public void tearDown() {
        UpdateManager.instance = null;
    }

    /**
     * The preference file the manager shares with these tests; they seed and read last_check,
     * later_version and later_until in it.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    /**
     * Returns null until an activity has created the manager.
     */
    private static UpdateManager manager() {
        return UpdateManager.instance;
    }

    /** The stub's APK is a stand-in: the host's package manager reports it as signed 2.6.0 (260). */
    private void signedArchive() {
        // Gives the installed package the same signer as the archive, so the signature comparison
        // during verification matches.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "2.6.0";
        archive.setLongVersionCode(260);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 24;
        archive.signingInfo = signer();
        // Registers the same archive info for both the in-progress download path and the verified
        // path, so whichever file the manager inspects reports version 260 with minimum SDK 24.
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "updates/download.part").getAbsolutePath(), archive);
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "updates/verified/update.apk").getAbsolutePath(), archive);
    }

    /**
     * Makes a fresh SigningInfo on each call with identical signature bytes, so installed and
     * archive signers compare equal without sharing one object.
     */
    private static SigningInfo signer() {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature("30820104a0030201")});
        return info;
    }

    private static UpdateActivity open(ActivityController<UpdateActivity> c) throws Exception {
        UpdateActivity a = c.setup().get();
        // Waits up to 15 s for status 4, which needs the stub's manifest to have arrived and been
        // found newer.
        await(() -> a.updateManager.state.status == 4, 15_000);
        return a;
    }

    /**
     * Returned without setup, so a test can keep the controller to drive pause, resume and
     * destroy.
     */
    private static ActivityController<UpdateActivity> update() {
        return Robolectric.buildActivity(UpdateActivity.class);
    }

    /**
     * Searches depth-first with children in order and the root included, and returns the first
     * TextView (buttons too) whose text starts with the prefix, or null when none does.
     */
    static TextView findText(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void checkFromProfilePageShowsTheNewerVersionAndNotes() throws Exception {
        // A check recorded just now keeps the main screen's automatic check from running, so only
        // the explicit check runs here.
        prefs().edit().putLong("last_check", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchSection("我的");
        shadowOf(Looper.getMainLooper()).idle();
        findText(main.getWindow().getDecorView(), "检查更新").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // Builds the update screen from the started intent and waits for the manifest result.
        UpdateActivity a = open(Robolectric.buildActivity(UpdateActivity.class, next));
        // The title joins the app name with the manifest's version name, and the notes come from
        // the manifest.
        assertEquals("Velora 2.6.0", a.titleText.getText().toString());
        assertEquals("发现新版本", a.statusText.getText().toString());
        assertTrue(a.notesText.getText().toString().startsWith("片库加载更快\n\n修复了下载列表"));
        assertEquals("下载更新", a.actionButton.getText().toString());
    }

    @Test
    public void automaticCheckRunsOnlyTwelveHoursAfterTheLastAndPostponingHidesThePromptForADay() throws Exception {
        // Eleven hours is inside the twelve-hour window, so the launch leaves last_check untouched
        // and the manager stays at status 1.
        long recent = System.currentTimeMillis() - 11 * HOUR;
        prefs().edit().putLong("last_check", recent).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recent, prefs().getLong("last_check", 0));
        assertEquals(1, manager().state.status);

        prefs().edit().putLong("last_check", System.currentTimeMillis() - 13 * HOUR).commit();
        // At thirteen hours old, resuming runs the check and stores a new last_check later than
        // recent plus one hour.
        c.pause().resume();
        await(() -> manager().state.status == 4, 15_000);
        assertTrue(prefs().getLong("last_check", 0) > recent + HOUR);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // Postponing records the offered version code (260) and a deadline a day ahead; the
        // 23-to-24-hour window allows for the time the test itself takes.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(260, prefs().getLong("later_version", 0));
        long until = prefs().getLong("later_until", 0) - System.currentTimeMillis();
        assertTrue(until > 23 * HOUR && until <= 24 * HOUR);

        ShadowAlertDialog.reset();
        // Setting zero forces a check; waiting for both the status and the stored timestamp makes
        // sure the check finished before asserting that the postponed version showed no prompt.
        prefs().edit().putLong("last_check", 0).commit();
        c.pause().resume();
        await(() -> manager().state.status == 4 && prefs().getLong("last_check", 0) > 0, 15_000);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // With the postpone deadline already past, the same version prompts again.
        prefs().edit().putLong("last_check", 0).putLong("later_until", System.currentTimeMillis() - 1).commit();
        c.pause().resume();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15_000);
    }

    @Test
    public void anEqualOrOlderManifestSaysTheAppIsCurrent() throws Exception {
        // Installed 260 equals the manifest's 260, and 261 is newer, so both count as current.
        for (long installed : new long[] {260, 261}) {
            // Dropped on each round, so the next activity starts a new manager and a new check.
            UpdateManager.instance = null;
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(installed);
            UpdateActivity a = update().setup().get();
            await(() -> a.updateManager.state.status == 3, 15_000);
            assertEquals("已是最新版本", a.titleText.getText().toString());
            assertEquals("已是最新版本", a.statusText.getText().toString());
            // The notes are hidden when there is nothing to install.
            assertEquals(View.GONE, a.notesText.getVisibility());
            assertEquals("重新检查", a.actionButton.getText().toString());
        }
    }

    @Test
    public void downloadsWithProgressVerifiesAndFindsTheSavedApkOnTheNextOpen() throws Exception {
        signedArchive();
        ActivityController<UpdateActivity> c = update();
        UpdateActivity a = open(c);
        a.actionButton.performClick();
        // The click moves straight to status 5 on the main thread, before any download work has
        // run.
        assertEquals(5, a.updateManager.state.status);
        assertEquals(View.VISIBLE, a.cancelButton.getVisibility());
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 15_000;
        // Runs posted tasks one at a time and records the message after each, so short-lived
        // progress texts are not skipped by a full idle. It sleeps while the looper is empty to
        // wait for posts from the worker, and stops at status 7 or after 15 s.
        while (a.updateManager.state.status != 7 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen.add(a.updateManager.state.message);
            }
        }
        assertTrue(seen.toString(), seen.contains("正在下载安装包 99%"));
        assertTrue(seen.contains("正在验证安装包与签名…"));
        assertEquals("安装包已准备好", a.statusText.getText().toString());
        assertEquals("安装更新", a.actionButton.getText().toString());
        File apk = a.updateManager.apkFile;
        // The kept file has exactly the manifest's size, and the partial file no longer exists.
        assertEquals(a.updateManager.state.info.sizeBytes, apk.length());
        assertFalse(a.updateManager.partFile.exists());

        c.pause().stop().destroy();
        // A new activity with a new manager reaches status 7 by itself, which shows the saved
        // package is picked up again on open.
        UpdateManager.instance = null;
        UpdateActivity again = update().setup().get();
        await(() -> again.updateManager.state.status == 7, 15_000);
        assertEquals("安装包已准备好", again.statusText.getText().toString());
        assertEquals("Velora 2.6.0", again.titleText.getText().toString());
    }

    @Test
    public void cancelStopsTheDownloadAndAWrongSizeOrHashIsRefused() throws Exception {
        signedArchive();
        UpdateActivity a = open(update());
        UpdateManager m = a.updateManager;
        a.actionButton.performClick();
        // Cancels right after the download starts.
        a.cancelButton.performClick();
        // Waits for an empty task run through the same worker, then idles the main looper so
        // results posted by then are applied before the assertions.
        m.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, m.state.status);
        assertEquals("已取消，可稍后继续", a.statusText.getText().toString());
        // Cancelling leaves neither the partial file nor the final file.
        assertFalse(m.apkFile.exists() || m.partFile.exists());

        UpdateInfo good = m.state.info;
        // Each case replaces one manifest field, giving a hash the package does not have or a size
        // one byte too large, and pairs it with the message expected for it.
        String[][] cases = {{"sha256", "0".repeat(64), "安装包校验失败，请重新下载"},
                {"sizeBytes", String.valueOf(good.sizeBytes + 1), "安装包大小不符，请重新下载"}};
        for (String[] k : cases) {
            // Puts the manager back at status 4 with the altered manifest, so the next click
            // downloads against it.
            m.notifyState(4, UpdateInfo.parse(new JSONObject(good.json).put(k[0], k[1]).toString()), 0, "发现新版本");
            a.actionButton.performClick();
            // A failed check ends at status 8, and no package is kept.
            await(() -> m.state.status == 8, 15_000);
            assertEquals(k[2], a.statusText.getText().toString());
            assertFalse(m.apkFile.exists());
        }
    }

    @Test
    public void installAsksForThePermissionThenHandsTheVerifiedFileToTheInstaller() throws Exception {
        signedArchive();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Installs are not allowed at first, so the install click has to ask for the permission.
        pm.setCanRequestPackageInstalls(false);
        ActivityController<UpdateActivity> c = update();
        UpdateActivity a = open(c);
        a.actionButton.performClick();
        await(() -> a.updateManager.state.status == 7, 15_000);
        a.actionButton.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Agreeing opens the system screen for this package's unknown-sources setting.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:cn.obdador.player", settings.getDataString());

        pm.setCanRequestPackageInstalls(true);
        // After the permission is allowed, resuming lets the activity continue the install without
        // another click.
        c.pause().resume();
        Intent[] install = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null, 15_000);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer gets a content URI from the app's update provider rather than a file path,
        // together with read permission on it.
        assertEquals("content://cn.obdador.player.updates/updates/update.apk", install[0].getDataString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(a.installHintText.getText().toString().startsWith("请在系统界面确认安装"));
    }
}
