/*
 * Robolectric tests drive AccountActivity's pages (home, profile, messages, password, connections,
 * devices) against the stub server, for an account created fresh before each test. signIn signs
 * that account up through the app-wide ApiClient from DuskApp, so the screen finds the session
 * through the app's cookie and loads the profile itself. Tests open a page with the page extra and
 * wait for a text it shows. They then click views found by text, hint or content description, and
 * confirm dialogs by title. Effects are checked both on the screen and on the server, through call
 * with the same client.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The account screen's jobs on a fresh stub account signed in through the app's client. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest extends AccountTestSupport {
    /**
     * One stub server for the class; each test's fresh address keeps accounts apart.
     */
    @ClassRule public static final StubServerRule STUB = new StubServerRule();
    DuskApp app;
    ApiClient api;
    String email;
    JSONObject user;

    @Before
    public void signIn() throws Exception {
        // The app's shared client; signUp leaves its session cookie there, and the opened screens
        // then use it.
        app = (DuskApp) RuntimeEnvironment.getApplication();
        api = app.database();
        email = freshEmail("account");
        user = signUp(api, email, "first-pass-1");
    }

    /** Opens a page; the screen loads the session itself, the app's client holding only the cookie. */
    ActivityController<AccountActivity> open(String page, String shownText) throws Exception {
        // The page extra picks the page the screen opens on; setup runs create, start and resume.
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class,
                new Intent(app, AccountActivity.class).putExtra("page", page)).setup();
        // The page loads asynchronously, so the test waits for a text that page shows.
        awaitText(c.get(), shownText);
        return c;
    }

    static void confirm(String title) throws Exception {
        // Clicks the positive button of the newest dialog with that title, then idles the looper
        // so its click handler has run.
        latestDialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The status line is rebuilt with each render, so it is looked up again on every poll. */
    static void awaitStatus(AccountActivity a, String text) throws Exception {
        StubServerRule.await(() -> a.statusText.getText().toString().equals(text), 20_000);
    }

    static int count(View root, String text) {
        // Counts every TextView in the tree whose whole text equals the given text, root included;
        // the device and connection tests rely on this total.
        int n = root instanceof TextView && ((TextView) root).getText().toString().equals(text) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    void clickBackArrow(AccountActivity a) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The back arrow is found by its content description, not its text, and the first match is
        // clicked.
        a.rootLayout.findViewsWithText(found, "返回", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    // ---- jobs ----

    @Test
    public void homeShowsTheAccountAndReloadsTheSessionOnResume() throws Exception {
        ActivityController<AccountActivity> c = open("home", email);
        View root = root(c.get());
        // Each row of the home page must be shown, starting with the new account's display name.
        for (String text : new String[] {user.getString("display_name"), "社区成员", "编辑资料", "站内信", "修改密码",
                "登录方式", "登录设备", "服务条款", "隐私政策", "退出当前账号"}) {
            assertNotNull(text, findText(root, text));
        }
        // ownerKey is the user id of the loaded account.
        assertEquals(user.getString("id"), c.get().ownerKey);
        // While paused, the profile is changed on the server through the same client; resume must
        // reload the session and show the new name.
        c.pause();
        // The PATCH names the owner and sends the current profile_revision as baseRevision; the
        // profile test shows that a stale revision is refused.
        call(api, "PATCH", "/api/auth/profile", ApiClient.jsonOf("display_name", "别处改的昵称", "ownerId",
                user.getString("id")).put("baseRevision", user.getLong("profile_revision")));
        c.resume();
        awaitText(c.get(), "别处改的昵称");
    }

    @Test
    public void profileSaveChecksTheNameAndAStaleRevisionAsksForAReload() throws Exception {
        AccountActivity a = open("profile", "保存资料").get();
        a.nameInput.setText("新名字");
        a.bioInput.setText("喜欢纪录片");
        a.saveButton.performClick();
        // A successful save finishes the screen and updates the app-wide client's profile.
        StubServerRule.await(a::isFinishing, 20_000);
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("喜欢纪录片", api.profile.getString("bio"));

        AccountActivity b = open("profile", "保存资料").get();
        // Changing the profile elsewhere first raises the server revision, so b's save goes out
        // with an older base revision and is refused as a conflict.
        call(api, "PATCH", "/api/auth/profile", ApiClient.jsonOf("display_name", "别处的昵称", "ownerId",
                user.getString("id")).put("baseRevision", api.profile.getLong("profile_revision")));
        b.nameInput.setText("本机的昵称");
        b.saveButton.performClick();
        // After the conflict the form is marked stale, the reload button appears and save stays
        // disabled until a reload.
        StubServerRule.await(() -> b.formStale && b.reloadButton.getVisibility() == View.VISIBLE, 20_000);
        // The conflict note, or the one the session reload it starts puts in its place.
        assertTrue(b.statusText.getText().toString().matches("资料已在其他设备更新，请重新载入后再修改|资料已更新，请重新载入后再保存"));
        assertFalse(b.saveButton.isEnabled());
        b.reloadButton.performClick();
        // Confirming the reload dialog fills the form with the name set elsewhere, hides the
        // reload button and enables save again.
        confirm("重新载入资料？");
        StubServerRule.await(() -> b.nameInput.getText().toString().equals("别处的昵称"), 20_000);
        assertEquals(View.GONE, b.reloadButton.getVisibility());
        assertTrue(b.saveButton.isEnabled());
    }

    /**
     * Native graphics mode gives real pixel decoding and JPEG encoding, which cropping and
     * uploading the photo need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoIsCroppedUploadedAndRemoved() throws Exception {
        // The content resolver serves a 1200 by 800 striped JPEG for this URI, so the picker
        // result resolves to real image bytes.
        Uri photo = Uri.parse("content://cn.obdador.player.test.photo/photo.jpg");
        byte[] bytes = jpeg(1200, 800);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        AccountActivity a = open("profile", "更换头像").get();
        a.changeAvatarButton.performClick();
        // The picker is started for a result, and the test answers it with RESULT_OK and the photo
        // URI as data.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // Confirming the crop dialog starts the upload; the stored avatar must come back 512 by
        // 512.
        confirm("调整头像");
        // Up to 30 seconds: the photo is decoded, cropped, encoded and uploaded before the profile
        // gets an https avatar_url.
        StubServerRule.await(() -> api.profile.optString("avatar_url").startsWith("https://"), 30_000);
        awaitStatus(a, "头像已更新");
        try (Response r = browser().newCall(new Request.Builder().url(api.profile.getString("avatar_url")).build()).execute()) {
            byte[] stored = r.body().bytes();
            Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
            assertEquals(512, avatar.getWidth());
            assertEquals(512, avatar.getHeight());
        }
        StubServerRule.await(() -> a.removeAvatarButton.getVisibility() == View.VISIBLE, 20_000);
        a.removeAvatarButton.performClick();
        confirm("移除头像？");
        // optString returns an empty string when the key is absent, so this passes whether removal
        // empties avatar_url or drops it.
        StubServerRule.await(() -> api.profile.optString("avatar_url").isEmpty(), 20_000);
    }

    @Test
    public void inboxCountsUnreadAndOpeningAMessageMarksItRead() throws Exception {
        // A fresh account starts with two unread messages on the stub.
        AccountActivity a = open("messages", "2 条未读").get();
        findText(root(a), "欢迎使用").performClick();
        awaitText(a, "收藏和历史会在登录后同步到云端。");
        // Opening the message must show its body and sender and mark the screen's copy read; the
        // server list then also reports the first message as read.
        StubServerRule.await(() -> findText(root(a), "运营团队") != null
                && a.messageJson != null && AccountActivity.isMessageRead(a.messageJson), 20_000);
        JSONArray messages = call(api, "GET", "/api/auth/messages", null).getJSONArray("messages");
        assertTrue(messages.getJSONObject(0).getBoolean("is_read"));
        findText(root(a), "查看相关内容").performClick();
        // The related-content button opens the message's link in a view intent.
        assertEquals("https://media-service.example/apps/obdador/help", nextStarted(a).getDataString());
        // Going back to the list lowers the unread count to one.
        clickBackArrow(a);
        awaitText(a, "1 条未读");
    }

    @Test
    public void passwordChangeChecksTheFieldsAndTheCurrentPassword() throws Exception {
        AccountActivity a = open("password", "更新密码").get();
        View update = findText(root(a), "更新密码");
        EditText current = (EditText) hint(root(a), "输入当前密码");
        EditText fresh = (EditText) hint(root(a), "8–128 位");
        EditText again = (EditText) hint(root(a), "再次输入新密码");
        // Local checks run in order and stop at the first failure: empty current password, a new
        // password under 8 characters, then a mismatched confirmation, each shown as that field's
        // error.
        update.performClick();
        assertEquals("请输入当前密码", current.getError().toString());
        current.setText("wrong-pass-0");
        fresh.setText("short");
        update.performClick();
        assertEquals("新密码至少 8 位", fresh.getError().toString());
        fresh.setText("second-pass-2");
        again.setText("second-pass-x");
        update.performClick();
        assertEquals("两次输入的密码不一致", again.getError().toString());
        again.setText("second-pass-2");
        update.performClick();
        // Once the local checks pass, the wrong current password reaches the server, and its
        // refusal appears on the status line.
        awaitStatus(a, "当前密码不正确");
        current.setText("first-pass-1");
        update.performClick();
        StubServerRule.await(a::isFinishing, 20_000);
        assertEquals("密码已更新", ShadowToast.getTextOfLatestToast());
        // The session call must still return a user, so changing the password keeps this client
        // signed in.
        call(api, "GET", "/api/auth/session", null).getJSONObject("user");
    }

    @Test
    public void loginMethodsShowTheBindingsAndRefresh() throws Exception {
        AccountActivity a = open("connections", "刷新登录方式").get();
        // A fresh email account shows one verified binding and two unbound providers.
        assertNotNull(findText(root(a), "已验证"));
        assertEquals(2, count(root(a), "未绑定"));
        findText(root(a), "刷新登录方式").performClick();
        awaitStatus(a, "登录方式已更新");
    }

    @Test
    public void devicesSignOutOneThenAllOthers() throws Exception {
        // Two extra sign-ins through separate clients create two other sessions, so the device
        // list shows two sign-out buttons besides the current device.
        for (int i = 0; i < 2; i++) {
            call(new ApiClient(app), "POST", "/api/auth/login", ApiClient.jsonOf("email", email, "password", "first-pass-1"));
        }
        AccountActivity a = open("devices", "退出其他所有设备").get();
        assertEquals(2, count(root(a), "退出此设备"));
        assertEquals(1, count(root(a), "当前设备"));
        findText(root(a), "退出此设备").performClick();
        confirm("退出此设备？");
        // Signing one out leaves one sign-out button; signing out all others leaves none, with the
        // all-others button still shown but disabled.
        StubServerRule.await(() -> "设备已退出".equals(ShadowToast.getTextOfLatestToast())
                && count(root(a), "退出此设备") == 1, 20_000);
        findText(root(a), "退出其他所有设备").performClick();
        confirm("退出其他设备？");
        StubServerRule.await(() -> "其他设备已退出".equals(ShadowToast.getTextOfLatestToast())
                && count(root(a), "退出此设备") == 0 && findText(root(a), "退出其他所有设备") != null, 20_000);
        assertFalse(findText(root(a), "退出其他所有设备").isEnabled());
    }

    @Test
    public void legalRowsOpenTheDocumentsAndLogOutReturnsToLogin() throws Exception {
        AccountActivity a = open("home", "退出当前账号").get();
        findText(root(a), "服务条款").performClick();
        // Each legal row starts an activity carrying the matching document extra.
        assertEquals("terms", nextStarted(a).getStringExtra("document"));
        findText(root(a), "隐私政策").performClick();
        assertEquals("privacy", nextStarted(a).getStringExtra("document"));
        findText(root(a), "退出当前账号").performClick();
        confirm("退出当前账号？");
        // Logging out finishes the screen, clears the client's profile and opens the login screen;
        // the server then reports the cookie as unauthenticated.
        StubServerRule.await(a::isFinishing, 20_000);
        assertNull(api.profile);
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        assertFalse(call(api, "GET", "/api/auth/session", null).getBoolean("authenticated"));
    }

    // ---- rules ----

    @Test
    public void profileFieldsKeepTheirLimits() throws Exception {
        AccountActivity a = open("profile", "保存资料").get();
        // Each field caps its length: 40 name characters become 32, 300 of bio become 240, 100 of
        // location become 64, and 300 of website become 200.
        a.nameInput.setText("名".repeat(40));
        a.bioInput.setText("b".repeat(300));
        a.locationInput.setText("l".repeat(100));
        a.websiteInput.setText("w".repeat(300));
        assertEquals(32, a.nameInput.length());
        assertEquals(240, a.bioInput.length());
        assertEquals(64, a.locationInput.length());
        assertEquals(200, a.websiteInput.length());
        // Both names are refused as too short. The emoji is two UTF-16 chars but one code point,
        // and the padded name is one character once trimmed. So length is counted after trimming,
        // and not in UTF-16 units.
        for (String name : new String[] {"\uD83D\uDE00", "  甲  "}) {
            a.nameInput.setText(name);
            a.saveButton.performClick();
            assertEquals("昵称至少需要 2 个字符", a.nameInput.getError().toString());
        }
        // Refused saves never start a sync.
        assertFalse(a.profileViewModel.syncing);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropIsASquareInsideThePhotoEncodedAt512() throws Exception {
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Worked example: the 800 by 600 photo's short side 600 divided by zoom 2 gives a 300
        // square. Centred at x 760 it would span 610 to 910, so it is pushed back inside to
        // 500–800; around the vertical middle it spans 150–450.
        assertEquals(new RectF(500, 150, 800, 450), AvatarEditorViewModel.computeCropRect(photo, 0.95f, 0.5f, 2f));
        // Zoom 10 would give 60, but the side stays at 150; zoom 0.2 would give 3000, but it is
        // capped at the short side, 600.
        assertEquals(150f, AvatarEditorViewModel.computeCropRect(photo, 0.5f, 0.5f, 10f).width(), 0.01f);
        assertEquals(600f, AvatarEditorViewModel.computeCropRect(photo, 0.5f, 0.5f, 0.2f).width(), 0.01f);
        // A 2000 by 1500 source at zoom 1.5 must encode to at most 524288 bytes, start with the FF
        // D8 JPEG start-of-image marker and decode to 512 by 512.
        byte[] source = jpeg(2000, 1500);
        byte[] jpeg = AvatarEditorViewModel.encodeAvatar(BitmapFactory.decodeByteArray(source, 0, source.length),
                0.5f, 0.5f, 1.5f);
        assertTrue(jpeg.length <= 524288 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        Bitmap out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(512, out.getWidth());
        assertEquals(512, out.getHeight());
    }

    @Test
    public void backAsksBeforeDroppingProfileEdits() throws Exception {
        AccountActivity a = open("home", "编辑资料").get();
        findText(root(a), "编辑资料").performClick();
        assertEquals("profile", a.page);
        // An unchanged profile page goes back to home without a prompt.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("home", a.page);
        findText(root(a), "编辑资料").performClick();
        a.nameInput.setText("没保存的名字");
        // With an unsaved name, the back arrow asks first and the page stays on profile until the
        // positive button; discarding returns to home without finishing the activity.
        clickBackArrow(a);
        AlertDialog prompt = latestDialog("放弃修改？");
        assertEquals("profile", a.page);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("home", a.page);
        assertFalse(a.isFinishing());
    }

    static View hint(View root, String hint) {
        // String.valueOf turns a missing hint into text, so an EditText without a hint is compared
        // without throwing.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = hint(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A striped photo, so the encoder has detail to compress. */
    static byte[] jpeg(int width, int height) {
        // Draws 20-pixel stripes every 40 pixels over a blue fill, their colour changing with x,
        // and compresses the result at quality 92.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 90, 160));
        android.graphics.Paint paint = new android.graphics.Paint();
        for (int x = 0; x < width; x += 40) {
            paint.setColor(Color.rgb(x % 255, 200, 255 - x % 255));
            canvas.drawRect(x, 0, x + 20, height, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        return out.toByteArray();
    }
}
