/*
 * Keeps session cookies for one fixed HTTPS host in memory and seals them into private
 * SharedPreferences with AES-GCM under a key held in the Android Keystore. The Context constructor
 * decrypts the blob and keeps only unexpired cookies. saveFromResponse filters incoming cookies,
 * replaces matches and re-seals the whole list through persistCookies, and loadForRequest returns
 * unexpired matching cookies for that host. A read or write failure removes the blob instead of
 * leaving a partial one.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public final class PersistentCookieStore implements okhttp3.CookieJar {
    public List cookies;
    public SharedPreferences prefs;

    /** Empty jar; ApiClient fills cookies and prefs from the sealed blob itself. */
    public PersistentCookieStore() {
    }

    public PersistentCookieStore(Context context) {
        ArrayList stored = new ArrayList();
        this.cookies = stored;
        SharedPreferences sharedPreferences = context.getSharedPreferences("secure-session", Context.MODE_PRIVATE);
        this.prefs = sharedPreferences;
        try {
            String sealed = sharedPreferences.getString("sealed", null);
            if (sealed != null) {
                // Stored as "<iv>:<ciphertext>", both Base64
                String[] parts = sealed.split(":");
                Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 2 is DECRYPT_MODE and Base64 flag 2 is NO_WRAP, matching persistCookies.
                // The IV comes from the part before ':' with a 128-bit tag, so a blob that was
                // altered or sealed under another key fails in doFinal.
                instance.init(2, loadSessionKey(), new GCMParameterSpec(128, Base64.decode(parts[0], 2)));
                JSONArray array = new JSONArray(new String(instance.doFinal(Base64.decode(parts[1], 2)), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); ++i) {
                    okhttp3.HttpUrl url = okhttp3.HttpUrl.get("https://media-service.example");
                    String line = array.getString(i);
                    okhttp3.Cookie cookie = okhttp3.Cookie.parse(url, line);
                    // Cookies that are already expired are dropped here, so the next
                    // persistCookies call does not write them back.
                    if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                        this.cookies.add(cookie);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any Base64, decryption or JSON error discards the stored blob, including a blob with
            // no ':' part. Cookies added before the error stay in memory.
            this.prefs.edit().remove("sealed").apply();
        }
    }

    /**
     * Returns the AES key under the fixed alias and generates it on first use with purposes 3
     * (encrypt and decrypt), GCM and no padding. A newly generated key cannot open an older blob,
     * so the constructor then discards that blob.
     */
    public static SecretKey loadSessionKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        if (!instance.containsAlias("obdador.session.v2")) {
            KeyGenerator instance2 = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            instance2.init(new KeyGenParameterSpec.Builder("obdador.session.v2", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            instance2.generateKey();
        }
        return (SecretKey)instance.getKey("obdador.session.v2", null);
    }

    @Override
    public final synchronized void saveFromResponse(okhttp3.HttpUrl url, List list) {
        // Only HTTPS on the fixed host at port 443 is accepted; other responses leave both the jar
        // and the stored blob untouched.
        if (!(url.isHttps() && url.host().equals("media-service.example") && url.port() == 443)) {
            return;
        }
        // Only secure, host-only, root-path session cookies are kept
        for (okhttp3.Cookie cookie : (List<okhttp3.Cookie>) list) {
            if ((cookie.name().equals("__Host-dr_session") || cookie.name().equals("__Host-dr_csrf")) && cookie.secure() && cookie.hostOnly() && cookie.path().equals("/")) {
                // Stored cookies that MatchFilter matches against the new one are removed first.
                // The new one is added back only if unexpired, so a cookie sent with a past expiry
                // clears the stored one.
                this.cookies.removeIf(new cn.obdador.player.MatchFilter(cookie, 1));
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    this.cookies.add(cookie);
                }
            }
        }
        persistCookies();
    }

    @Override
    public final synchronized List loadForRequest(okhttp3.HttpUrl url) {
        ArrayList arrayList = new ArrayList();
        if (!(url.isHttps() && url.host().equals("media-service.example") && url.port() == 443)) {
            return arrayList;
        }
        for (okhttp3.Cookie cookie : (List<okhttp3.Cookie>) this.cookies) {
            if (cookie.expiresAt() <= System.currentTimeMillis() || !cookie.matches(url)) {
                continue;
            }
            arrayList.add(cookie);
        }
        return arrayList;
    }

    public final synchronized void clearAll() {
        this.cookies.clear();
        this.prefs.edit().clear().apply();
    }

    public final void persistCookies() {
        SharedPreferences prefs = this.prefs;
        try {
            JSONArray array = new JSONArray();
            for (Object cookie : this.cookies) {
                array.put(((okhttp3.Cookie) cookie).toString());
            }
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is ENCRYPT_MODE. No IV is given, so the cipher makes a fresh one, which getIV
            // reads back to store before the ':'.
            instance.init(1, loadSessionKey());
            byte[] encrypted = instance.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("sealed", Base64.encodeToString(instance.getIV(), 2) + ":" + Base64.encodeToString(encrypted, 2)).apply();
        } catch (Exception e) {
            prefs.edit().remove("sealed").apply();
        }
    }
}
