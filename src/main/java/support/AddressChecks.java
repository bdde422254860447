package support;

import cn.obdador.player.ApiClient;
import cn.obdador.player.PlayerAppUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The addresses of a playback reply: first is the relay URL on the API host, second the direct URL
 * (a public http(s) address) and third the request headers that go only with the direct URL. An
 * address that fails its check is null.
 */
public final class AddressChecks {
    public final Object first;
    public final Object second;
    public final Object third;

    public AddressChecks(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static AddressChecks fromResponse(JSONObject response) {
        String relay = response.optString("relay_url");
        String direct = response.optString("direct_url");
        HashMap<String, String> headers = new HashMap<>();
        JSONObject raw = response.optJSONObject("headers");
        if (raw != null) {
            for (Iterator<String> keys = raw.keys(); keys.hasNext(); ) {
                String name = keys.next();
                headers.put(name, raw.optString(name));
            }
        }
        return new AddressChecks(relay.isEmpty() ? null : ApiClient.resolveMediaUrl(relay),
                PlayerAppUtils.isPublicHttpUrl(direct) ? direct : null, headers);
    }
}
