/*
 * Robolectric tests that take the application's ApiClient (from database()) and MediaLibrarySync
 * (from downloadController()) straight from DuskApp and run them against the stub server the class
 * rule provides. Each request is handed a Result callback, and a test blocks on Result.await until
 * that callback has fired, so its assertions see the delivered values. The cases cover login and
 * the session cookie, error mapping for network and HTTP failures, the write queue and its account
 * check, cancellation through Owner, the cookie jar's filtering, the sync epoch re-send path, and
 * the sync switch following started activities.
 */
package cn.obdador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP layer, cookie jar and library sync as DuskApp builds them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BaseApiClientTest {
    @ClassRule public static final StubServerRule STUB = new StubServerRule();

    /** Records the one response a request delivers. */
    static final class Result implements ApiCallback {
        JSONObject json;
        String error;
        int code = -1;
        /**
         * Counts deliveries, so a test can prove a callback never fired (cancellation) as well as
         * wait for one.
         */
        int calls;

        @Override
        public void onResponse(JSONObject json, String error, int errorCode) {
            this.json = json;
            this.error = error;
            this.code = errorCode;
            calls++;
        }

        /**
         * Polls for up to 20 s for the first delivery, then returns this so a call chains, as in
         * session.await().json.
         */
        Result await() throws InterruptedException {
            StubServerRule.await(() -> calls > 0, 20_000);
            return this;
        }
    }

    DuskApp app;
    ApiClient api;

    @Before
    public void setUp() {
        app = (DuskApp) RuntimeEnvironment.getApplication();
        api = app.database();
    }

    /**
     * Logs in with the stub's demo account. The session cookie from the reply stays in the shared
     * client's jar, so later requests in the same test are authenticated.
     */
    Result signIn() throws Exception {
        Result login = new Result();
        api.post("/api/auth/login", ApiClient.jsonOf("email", "demo@example.com", "password", "demo-pass-1"), login);
        return login.await();
    }

    @Test
    public void writeGetsCsrfTokenFirstAndIsAccepted() throws Exception {
        Result login = signIn();
        assertNull(login.error);
        assertEquals(200, login.code);
    }

    @Test
    public void getCarriesTheSessionCookie() throws Exception {
        signIn();
        Result session = new Result();
        api.get("/api/auth/session", null, session);
        session.await();
        assertNull(session.error);
        assertTrue(session.json.optBoolean("authenticated"));
        assertEquals("demo@example.com", session.json.getJSONObject("user").optString("email"));
    }

    @Test
    public void favoriteIsSyncedAndHeldByTheServer() throws Exception {
        signIn();
        Result session = new Result();
        api.get("/api/auth/session", null, session);
        // The profile must be set so that resolveUserId picks this user's store and the
        // media-library query has an owner id.
        api.profile = session.await().json.getJSONObject("user");
        Result catalog = new Result();
        api.get("/mp4player/api/catalog?category=anime&source=all&page=1", null, catalog);
        JSONObject card = catalog.await().json.getJSONArray("items").getJSONObject(0);

        MediaLibrarySync sync = app.downloadController();
        sync.setEnabled(true);
        JsonStore store = new JsonStore(app, JsonStore.resolveUserId(api));
        // Waits until the initial sync has finished and recorded the server's epoch; saving before
        // then would race that first fetch.
        StubServerRule.await(() -> !sync.syncInFlight && !store.prefs.getString("sync-epoch", "").isEmpty(), 20_000);
        store.saveItem("favorites", card, false);
        // Saving a favorite must leave a queued change that the enabled sync then sends.
        assertTrue(store.hasPendingSync());
        StubServerRule.await(() -> !sync.syncInFlight && !store.hasPendingSync(), 20_000);
        assertEquals("已同步", sync.getSyncStatusText());
        String workKey = PlayerAppUtils.computeWorkKey(card);
        assertTrue(serverHoldsFavorite(workKey));

        // A removal is out as "sent" when the user adds the favorite again, and the server has
        // since started a new epoch: the newest change is the one sent again.
        String queueKey = "sync-queue:" + PlayerAppUtils.joinKey("favorite", workKey);
        SharedPreferences.Editor edit = store.prefs.edit();
        store.enqueueSync(edit, "favorites", card, true);
        edit.commit();
        JSONObject entry = store.readJsonPref(queueKey);
        // Moving "next" to "sent" makes the removal look posted but unacknowledged. The "stale"
        // epoch then differs from the server's.
        entry.put("sent", entry.remove("next"));
        store.prefs.edit().putString(queueKey, entry.toString()).putString("sync-epoch", "stale").commit();
        edit = store.prefs.edit();
        // Re-adding the favorite puts the add in the same entry as the newest change, beside the
        // "sent" removal.
        store.enqueueSync(edit, "favorites", card, false);
        edit.commit();
        // A forced fetch meets the changed epoch and re-sends. The favorite must still be held
        // afterwards, so it is the add, not the removal, that reaches the server.
        sync.fetchLibrary(true);
        StubServerRule.await(() -> !sync.syncInFlight && !store.hasPendingSync(), 20_000);
        assertTrue(serverHoldsFavorite(workKey));
    }

    /**
     * Ors over all items, so any live favorite with this work key counts and entries marked
     * deleted never do.
     */
    boolean serverHoldsFavorite(String workKey) throws Exception {
        Result library = new Result();
        api.get("/api/auth/media-library?ownerId=" + api.profile.getString("id"), null, library);
        JSONArray items = library.await().json.getJSONArray("items");
        boolean held = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            held |= item.optString("kind").equals("favorite") && item.optString("workKey").equals(workKey)
                    && !item.optBoolean("deleted");
        }
        return held;
    }

    @Test
    public void networkFailureGivesTheConnectionMessage() throws Exception {
        Result result = new Result();
        // An .example host never resolves, so the request fails before any HTTP reply. The
        // expected outcome is no JSON, the fixed connection message and code 0.
        api.execute(new Request.Builder().url("https://unreachable.example/api/auth/session").build(), result, null);
        result.await();
        assertNull(result.json);
        assertEquals("连接失败，请检查网络后重试", result.error);
        assertEquals(0, result.code);
    }

    @Test
    public void httpErrorStillHandsOnTheJsonBody() throws Exception {
        Result result = new Result();
        // An owner query without a session gets 401. The client still parses the body and uses its
        // "message" field as the error text.
        api.get("/api/auth/media-library?ownerId=nobody", null, result);
        result.await();
        assertEquals(401, result.code);
        assertNotNull(result.json);
        assertFalse(result.json.optString("error").isEmpty());
        assertEquals(result.json.optString("message"), result.error);
    }

    @Test
    public void queuedWritesEachFinishAndFreeTheQueue() throws Exception {
        Result first = new Result();
        Result second = new Result();
        // Two logins are queued back to back, the first with a wrong password. Waiting only on the
        // second suffices because the test relies on queued writes finishing in order; the first
        // must already hold its 400, and the busy flag must be cleared once both are done.
        api.post("/api/auth/login", ApiClient.jsonOf("email", "demo@example.com", "password", "wrong"), first);
        api.post("/api/auth/login", ApiClient.jsonOf("email", "demo@example.com", "password", "demo-pass-1"), second);
        second.await();
        assertEquals(400, first.code);
        assertEquals(200, second.code);
        assertFalse(api.busy);
    }

    @Test
    public void writeQueuedForAnotherAccountIsRefused() throws Exception {
        // The write is queued while profile names another account, and profile is cleared right
        // after. The account differs by the time the write goes out, and the request must be
        // refused with 409 and the fixed account-changed message.
        api.profile = new JSONObject().put("id", "someone-else");
        Result result = new Result();
        api.post("/api/auth/logout", new JSONObject(), result);
        api.profile = null;
        result.await();
        assertEquals(409, result.code);
        assertEquals("账号已变化，请重新操作", result.error);
    }

    @Test
    public void cancelledRequestsDeliverNothing() throws Exception {
        Owner owner = new Owner(4);
        Result cancelled = new Result();
        Result other = new Result();
        api.get("/api/auth/session", owner, cancelled);
        // After cancelAll, the second request's delivery plus 300 ms more gives a late callback
        // time to arrive; the cancelled Result must still show zero calls.
        owner.cancelAll();
        api.get("/api/auth/session", null, other);
        other.await();
        Thread.sleep(300);
        assertEquals(0, cancelled.calls);
        assertTrue(owner.i.isEmpty());
    }

    @Test
    public void cookieJarKeepsOnlyTheHostsSecureSessionCookies() {
        HttpUrl host = HttpUrl.get("https://media-service.example/api/auth/login");
        HttpUrl other = HttpUrl.get("https://other.example/");
        // Of the four cookies offered, only the Secure __Host-dr_session set by the API host
        // survives. The other host's cookie, the tracker and the non-Secure csrf cookie are all
        // dropped.
        api.session.saveFromResponse(other, List.of(Cookie.parse(other, "__Host-dr_session=x; Path=/; Secure")));
        api.session.saveFromResponse(host, List.of(
                Cookie.parse(host, "__Host-dr_session=a; Path=/; Secure"),
                Cookie.parse(host, "tracker=b; Path=/; Secure"),
                Cookie.parse(host, "__Host-dr_csrf=c; Path=/")));
        List cookies = api.session.loadForRequest(host);
        assertEquals(1, cookies.size());
        assertEquals("a", ((Cookie) cookies.get(0)).value());
        assertTrue(api.session.loadForRequest(other).isEmpty());
    }

    @Test
    public void startedActivitiesTurnTheSyncOn() {
        MediaLibrarySync sync = app.downloadController();
        // Sync starts disabled and follows activity lifecycle: starting any activity turns it on,
        // and stopping that activity turns it off again.
        assertFalse(sync.syncEnabled);
        org.robolectric.android.controller.ActivityController<Activity> activity =
                Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(sync.syncEnabled);
        activity.stop();
        assertFalse(sync.syncEnabled);
    }
}
