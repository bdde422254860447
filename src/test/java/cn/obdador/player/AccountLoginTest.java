/*
 * Robolectric tests drive LoginActivity against the server that StubServerRule runs, covering
 * email-code sign-up, password sign-in, password reset, the OAuth round trip and the rules for
 * return links and codes. An OAuth test taps a provider button and reads the authorize address
 * from the view intent the screen starts. follow then fetches that page for its redirect, and the
 * resulting link goes through AuthCallbackActivity back into the same screen with newIntent.
 * assertSignedIn checks each success by waiting for the screen to finish and popping the next
 * started intent, so intents must be consumed in the order the screen starts them.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login screen's jobs against the stub, the run's browser being a plain HTTP client. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends AccountTestSupport {
    /**
     * One server for the whole class, so tests share its state; this is why each test that creates
     * an account takes a fresh address.
     */
    @ClassRule public static final StubServerRule STUB = new StubServerRule();
    /**
     * Saved as the pending flow's verifier; it has 43 characters, the same length as the
     * well-formed code used in the return-link test.
     */
    static final String VERIFIER = "A".repeat(43);

    @Before
    public void keyStore() {
        // The pending OAuth flow is sealed with a key from PlayerAppUtils, so the provider must
        // exist before each test; installKeyStore only does work on its first call in the JVM.
        installKeyStore();
    }

    static ActivityController<LoginActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and fields
        // exist when the test reads them.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    static String status(LoginActivity a) {
        return a.statusView.getText().toString();
    }

    /** The screen finished into the main screen, with the account in the app-wide client. */
    static JSONObject assertSignedIn(LoginActivity a, String toast) throws Exception {
        // Sign-in completes on network callbacks, so the test polls up to 20 seconds for the
        // screen to finish before checking what it left behind.
        StubServerRule.await(a::isFinishing, 20_000);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // nextStarted pops the oldest unconsumed started intent, so the main screen must be the
        // first activity started since the last pop.
        assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // A successful sign-in leaves the password field empty.
        assertEquals("", a.passwordField.getText().toString());
        assertNotNull(a.session.profile);
        return a.session.profile;
    }

    /** Taps a provider button and returns the authorize page the app opened in the browser. */
    static String startOAuth(LoginActivity a, View button) throws Exception {
        // The test waits until the button is shown before tapping it, then expects the status line
        // asking the user to authorize on the official page.
        StubServerRule.await(() -> button.getVisibility() == View.VISIBLE, 20_000);
        button.performClick();
        awaitText(a.statusView, "请在官方页面授权，完成后会返回 App");
        // The browser is reached through a view intent whose data string is the authorize page
        // address.
        Intent browser = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The browser's return link goes through AuthCallbackActivity, which hands it to the screen. */
    static void returnFromBrowser(ActivityController<LoginActivity> c, String link) {
        // Only create() runs: the callback activity must forward the link and finish at once,
        // which the next lines check.
        AuthCallbackActivity callback = Robolectric.buildActivity(AuthCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        assertTrue(callback.isFinishing());
        Intent forward = nextStarted(callback);
        assertEquals(LoginActivity.class.getName(), forward.getComponent().getClassName());
        // newIntent delivers the forwarded intent to the screen already open, the one whose flow
        // is pending.
        c.newIntent(forward);
    }

    static JSONObject oauthSignIn(String provider, String email) throws Exception {
        ActivityController<LoginActivity> c = open(new Intent());
        LoginActivity a = c.get();
        // Any provider value other than github taps the Google button.
        String page = startOAuth(a, provider.equals("github") ? a.githubButton : a.googleButton);
        // The email query parameter appended to the authorize page decides which account the stub
        // signs in, as oauthReturnLinkIsExchangedForASession checks; follow returns the page's
        // Location header, which is the app's return link.
        returnFromBrowser(c, follow(page + "&email=" + ApiClient.urlEncode(email)));
        return assertSignedIn(a, "登录成功");
    }

    // ---- jobs ----

    @Test
    public void emailCodeCreatesTheAccountAfterAgreementAndCountdown() throws Exception {
        // A fresh address avoids the stub's per-address throttling of code mails.
        String email = freshEmail("code");
        LoginActivity a = open(new Intent()).get();
        // An invalid address is reported before the unchecked agreement box, and only with both
        // fixed is a code requested.
        a.emailField.setText("not-an-email");
        a.sendCodeButton.performClick();
        assertEquals("请输入有效邮箱", status(a));
        a.emailField.setText(email);
        a.sendCodeButton.performClick();
        assertEquals("请先阅读并同意服务条款与隐私政策", status(a));
        a.agreementBox.setChecked(true);
        a.sendCodeButton.performClick();
        awaitText(a.statusView, "验证码已发送，请查收邮箱");
        String countdown = a.sendCodeButton.getText().toString();
        // Right after sending, the button shows a seconds countdown in the form "N 秒后重发" and is
        // disabled.
        assertTrue(countdown, countdown.matches("\\d+ 秒后重发"));
        assertFalse(a.sendCodeButton.isEnabled());
        // Real time passes and the main looper is advanced one second, after which the countdown
        // label must have changed.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(countdown, a.sendCodeButton.getText().toString());
        String code = mailCode(email);
        // Picks a code certain to differ from the mailed one (000001 when the real code is 000000,
        // else 000000), so the server answers with the wrong-code message.
        a.codeField.setText(code.equals("000000") ? "000001" : "000000");
        a.submitButton.performClick();
        awaitText(a.statusView, "验证码不正确");
        a.codeField.setText(code);
        a.submitButton.performClick();
        assertEquals(email, assertSignedIn(a, "登录成功").getString("email"));
    }

    @Test
    public void passwordSignInShowsTheServerErrorThenSignsIn() throws Exception {
        LoginActivity a = open(new Intent()).get();
        // Password mode hides the code row.
        a.passwordModeButton.performClick();
        assertEquals(View.GONE, a.codeRow.getVisibility());
        // This account must already exist on the stub with the password used two steps below.
        a.emailField.setText("demo@example.com");
        a.passwordField.setText("wrong-password");
        a.submitButton.performClick();
        awaitText(a.statusView, "邮箱或密码不正确");
        a.passwordField.setText("demo-pass-1");
        a.submitButton.performClick();
        assertEquals("演示用户", assertSignedIn(a, "登录成功").getString("display_name"));
    }

    @Test
    public void passwordResetWithCodeSetsTheNewPassword() throws Exception {
        String email = freshEmail("reset");
        // The account is first created through Google sign-in, so the reset targets an existing
        // address.
        oauthSignIn("google", email);
        // The mode and email extras open the screen straight into reset for that address.
        LoginActivity a = open(new Intent().putExtra("mode", "reset").putExtra("email", email)).get();
        a.sendCodeButton.performClick();
        awaitText(a.statusView, "验证码已发送，请查收邮箱");
        a.codeField.setText(mailCode(email));
        a.passwordField.setText("new-pass-123");
        // The confirmation differs by one character, so the local check rejects it before any
        // request.
        a.confirmField.setText("new-pass-12");
        a.submitButton.performClick();
        assertEquals("新密码至少 8 位，且两次输入一致", status(a));
        a.confirmField.setText("new-pass-123");
        a.submitButton.performClick();
        assertSignedIn(a, "密码已更新，已登录");
        // call throws an AssertionError if the server refuses the login, so this proves the new
        // password took effect.
        call(a.session, "POST", "/api/auth/login", ApiClient.jsonOf("email", email, "password", "new-pass-123"));
    }

    @Test
    public void oauthReturnLinkIsExchangedForASession() throws Exception {
        String email = freshEmail("oauth");
        JSONObject user = oauthSignIn("github", email);
        assertEquals(email, user.getString("email"));
        // The first connection of the user is the provider used to sign in.
        assertEquals("github", user.getJSONArray("connections").getJSONObject(0).getString("provider"));
    }

    @Test
    public void legalLinksOpenTheDocumentsAndTheEyeTogglesThePassword() throws Exception {
        LoginActivity a = open(new Intent()).get();
        TextView agreement = (TextView) findText(a.getWindow().getDecorView(), "我已阅读并同意服务条款与隐私政策");
        // The agreement text carries two TermsLinkSpan spans, terms then privacy, each starting
        // LegalActivity with the matching document extra.
        TermsLinkSpan[] spans = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), TermsLinkSpan.class);
        String[] documents = {"terms", "privacy"};
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(agreement);
            Intent legal = nextStarted(a);
            assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
            assertEquals(documents[i], legal.getStringExtra("document"));
        }
        a.passwordModeButton.performClick();
        // Each tap flips the field between shown and hidden text and sets the toggle's content
        // description to the next action.
        a.passwordToggle.performClick();
        assertTrue(a.passwordField.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals("隐藏密码", a.passwordToggle.getContentDescription());
        a.passwordToggle.performClick();
        assertTrue(a.passwordField.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("显示密码", a.passwordToggle.getContentDescription());
    }

    // ---- rules ----

    @Test
    public void returnLinksNeedALivePendingFlowAndAWellFormedCode() throws Exception {
        // Cases in order: no pending flow gives the stale message, and so does a differing flow
        // id, whose mismatch keeps the sealed record. A 42-character code and a 43-character one
        // ending in "+" are both rejected as malformed. An error return reports cancellation and
        // clears the record. An expired record is stale, gets cleared and leaves the screen not
        // busy. With nothing pending, a link on another host is stale too.
        ActivityController<LoginActivity> c = open(new Intent());
        LoginActivity a = c.get();
        String code = "c".repeat(43);
        String stale = "授权已失效或不属于当前登录，请重新开始";
        deliver(c, "exampleapp://auth/callback?flow=F1&code=" + code);
        assertEquals(stale, status(a));
        PlayerAppUtils.savePendingAuth(a, "F1", VERIFIER);
        deliver(c, "exampleapp://auth/callback?flow=F2&code=" + code);
        assertEquals(stale, status(a));
        assertTrue(sealedPending(a));
        deliver(c, "exampleapp://auth/callback?flow=F1&code=" + code.substring(1));
        assertEquals("授权返回无效，请重新登录", status(a));
        deliver(c, "exampleapp://auth/callback?flow=F1&code=" + code.substring(1) + "+");
        assertEquals("授权返回无效，请重新登录", status(a));
        deliver(c, "exampleapp://auth/callback?flow=F1&error=access_denied");
        assertEquals("授权已取消，可以重新选择登录方式", status(a));
        assertFalse(sealedPending(a));
        // Written directly so the record can carry an expiry one millisecond in the past.
        sealPending(a, new JSONObject().put("flow", "F1").put("verifier", VERIFIER)
                .put("expires", System.currentTimeMillis() - 1));
        deliver(c, "exampleapp://auth/callback?flow=F1&code=" + code);
        assertEquals(stale, status(a));
        assertFalse(sealedPending(a));
        // An expired flow must not leave the screen busy.
        assertFalse(a.busy);
        deliver(c, "https://elsewhere.example/apps/exampleapp/auth-return?flow=F1&code=" + code);
        assertEquals(stale, status(a));
    }

    @Test
    public void emailCodeMustBeSixDigitsForTheCurrentAddress() throws Exception {
        LoginActivity a = open(new Intent()).get();
        // No code has been requested for this address, so submit stops at the request-first
        // message.
        a.emailField.setText("someone@example.com");
        a.agreementBox.setChecked(true);
        a.codeField.setText("123456");
        a.submitButton.performClick();
        assertEquals("请先为当前邮箱获取验证码", status(a));
        // Setting the challenge and sent address directly gets past that check without a network
        // call, so only the code format is tested: five digits, and a letter among six characters,
        // are both rejected.
        a.challenge = "challenge";
        a.sentEmail = "someone@example.com";
        a.codeField.setText("12345");
        a.submitButton.performClick();
        assertEquals("请输入 6 位验证码", status(a));
        a.codeField.setText("12a456");
        a.submitButton.performClick();
        assertEquals("请输入 6 位验证码", status(a));
    }

    static void deliver(ActivityController<LoginActivity> c, String link) {
        // Skips AuthCallbackActivity and hands the link over in the auth_callback extra, then
        // idles the main looper so the screen's handling has run.
        c.newIntent(new Intent().putExtra("auth_callback", link));
        idle();
    }

    static boolean sealedPending(LoginActivity a) {
        // A pending flow counts as present when the auth-pending preferences hold the sealed
        // entry.
        return a.getSharedPreferences("auth-pending", Context.MODE_PRIVATE).contains("sealed");
    }

    static void sealPending(LoginActivity a, JSONObject pending) throws Exception {
        // Builds a sealed record from the base64 IV, a colon and the base64 AES-GCM ciphertext of
        // the JSON, both encoded without line wraps, using the key PlayerAppUtils exposes.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encrypt mode without parameters lets the cipher pick a fresh IV, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, PlayerAppUtils.getPendingAuthKey());
        String sealed = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(
                cipher.doFinal(pending.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously, so the record is stored before the next link is delivered.
        a.getSharedPreferences("auth-pending", Context.MODE_PRIVATE).edit().putString("sealed", sealed).commit();
    }
}
