/*
 * Shared helpers for the login and account tests: an OkHttp client that acts as browser and
 * mailbox toward the stub server, a blocking wrapper around ApiClient callbacks, polling waits and
 * depth-first view lookup. A JCA provider named AndroidKeyStore keeps its keys in memory. call
 * starts a request through the app's client and polls until its callback fills the result,
 * throwing on error, so tests read server state in sequence. installKeyStore registers that
 * provider, whose key generator stores each new key in the map the key store reads.
 */
package cn.obdador.player;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Support for the login and account tests: the run's browser and mailbox (plain HTTP to the stub),
 * view lookup by text, and an in-memory "AndroidKeyStore" provider, which Robolectric lacks.
 */
public class AccountTestSupport {
    /** Built per use: a client made before the sandbox installs Conscrypt would fail its TLS setup. */
    static OkHttpClient browser() {
        // Redirects are not followed, so follow can read the Location header itself; each call is
        // limited to 20 seconds.
        return new OkHttpClient.Builder().followRedirects(false).callTimeout(20, TimeUnit.SECONDS).build();
    }

    /** A fresh address per call, since the stub throttles code mails per address. */
    static String freshEmail(String tag) {
        // nanoTime makes each address distinct within the run.
        return tag + "-" + System.nanoTime() + "@example.com";
    }

    /** The last code the stub mailed to the address (its test-only mailbox). */
    static String mailCode(String email) throws Exception {
        try (Response r = browser().newCall(new Request.Builder()
                .url("https://media-service.example/stub/mail?email=" + ApiClient.urlEncode(email)).build()).execute()) {
            return new JSONObject(r.body().string()).getString("code");
        }
    }

    /** Follows one hop as a browser does and returns where the page sends it. */
    static String follow(String url) throws Exception {
        try (Response r = browser().newCall(new Request.Builder().url(url).build()).execute()) {
            // Null when the page does not redirect.
            return r.header("Location");
        }
    }

    /** Signs a new account in through the app's client; the cookie then belongs to the app. */
    static JSONObject signUp(ApiClient api, String email, String password) throws Exception {
        // Sign-up takes two calls. The first requests a challenge for the address; the second
        // verifies it with the mailed code, the password, remember and agreement, and the verify
        // answer's user object is returned.
        JSONObject challenge = call(api, "POST", "/api/auth/email-code/request", ApiClient.jsonOf("email", email));
        JSONObject body = ApiClient.jsonOf("email", email, "challenge", challenge.getString("challenge"),
                "code", mailCode(email), "password", password).put("remember", true).put("agreement", true);
        return call(api, "POST", "/api/auth/email-code/verify", body).getJSONObject("user");
    }

    static JSONObject call(ApiClient api, String method, String path, JSONObject body) throws Exception {
        // result[1] stays null until the callback runs and then holds the error or an empty
        // string, so it marks completion for the poll.
        Object[] result = new Object[2];
        ApiCallback callback = (json, error, code) -> {
            result[0] = json;
            result[1] = error == null ? "" : error;
        };
        // With no body the request is a GET through api.get, whatever method was passed; method
        // then only labels the failure message.
        if (body == null) api.get(path, null, callback);
        else api.enqueue(method, path, body, callback);
        StubServerRule.await(() -> result[1] != null, 20_000);
        // Any error becomes an AssertionError naming the request, so a test stops at the first
        // failed server call.
        if (!"".equals(result[1])) throw new AssertionError(method + " " + path + ": " + result[1]);
        return (JSONObject) result[0];
    }

    static void idle() {
        // Runs the main looper's queued tasks, which is where click handlers and callbacks posted
        // to the main thread take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void awaitText(TextView view, String text) throws Exception {
        StubServerRule.await(() -> view.getText().toString().equals(text), 20_000);
    }

    static View findText(View root, String text) {
        // Searches depth-first in child order and returns the first TextView whose whole text
        // matches, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View awaitText(Activity activity, String text) throws Exception {
        View[] found = new View[1];
        // The whole window is searched again on each poll, since pages rebuild their views.
        StubServerRule.await(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null, 20_000);
        return found[0];
    }

    static AlertDialog latestDialog(String title) throws Exception {
        // Waits until the newest dialog has the given title; an older dialog with that title does
        // not count.
        StubServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 20_000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent nextStarted(Activity activity) {
        // Pops the next started intent from the shadow's queue and fails if none was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Installs the stand-in for the platform key store once per JVM. */
    static void installKeyStore() {
        // Providers are JVM-wide and stay registered across tests, so only the first call does the
        // work.
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Provider provider = new Provider("AndroidKeyStore", "1.0", "in-memory stand-in for tests") { };
        // Classes are registered by name and the JCA builds them by reflection, so they must stay
        // public with no-argument constructors.
        provider.put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
        provider.put("KeyGenerator.AES", MemoryKeyGenerator.class.getName());
        Security.addProvider(provider);
    }

    public static final class MemoryKeyStore extends KeyStoreSpi {
        /**
         * Static, so keys made by MemoryKeyGenerator are seen by every MemoryKeyStore instance for
         * the life of the JVM.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing, since keys exist only in KEYS.
         */
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    public static final class MemoryKeyGenerator extends KeyGeneratorSpi {
        String alias;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int size, SecureRandom random) { }
        /**
         * The alias comes from the parameter spec and names the entry the next generated key is
         * stored under.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // By name: a later sandbox may hand in a KeyGenParameterSpec from another class loader.
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key, stored under the alias set at init before it
            // is returned.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            MemoryKeyStore.KEYS.put(alias, key);
            return key;
        }
    }
}
