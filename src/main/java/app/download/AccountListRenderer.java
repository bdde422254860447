/*
 * Turns an account API response into rows inside the given container, choosing between a message
 * inbox and a login-session list by mode. Both branches first drop the response if the activity
 * reports the account is no longer current. They then show an error with a retry action, or clear
 * the container and rebuild it from the JSON body. Message rows open through
 * MailItemClickListener. Session cards get per-device and all-other-devices logout buttons wired
 * to their own listeners.
 */
package app.download;

import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.obdador.player.AccountActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import style.ButtonStyle;

// Renders account messages/sessions list responses
public final class AccountListRenderer implements ResponseCallback {
    public final AccountActivity activity;
    /**
     * accountIndex and accountName are checked with isStillCurrent before anything is drawn, so a
     * late response for an account the screen has moved away from changes nothing.
     */
    public final int accountIndex;
    public final String accountName;
    public final LinearLayout container;
    public final int mode; // 0 messages, other: sessions

    public AccountListRenderer(AccountActivity activity, int accountIndex, String accountName, LinearLayout container, int mode) {
        this.activity = activity;
        this.accountIndex = accountIndex;
        this.accountName = accountName;
        this.container = container;
        this.mode = mode;
    }

    @Override
    public final void onResponse(JSONObject body, String error, int code) {
        // Mode 0 renders messages and every other value renders sessions; both branches repeat the
        // same stale-account guard and error step before building views.
        switch (mode) {
            case 0: {
                AccountActivity activity = this.activity;
                String accountName = this.accountName;
                int accountIndex = this.accountIndex;
                if (!activity.isStillCurrent(accountName, accountIndex)) return;
                LinearLayout container = this.container;
                if (error != null) {
                    // On error the branch returns after showError, so nothing below clears or
                    // refills the container.
                    activity.showError(container, error, new RetryListener(activity, 11));
                    return;
                }
                // The container is cleared only after a successful response, so each response
                // fully replaces the previous rows rather than appending to them.
                container.removeAllViews();
                // A null body and a body without a "messages" array are both treated as an empty
                // list and lead to the empty-state card.
                JSONArray messages = body == null ? null : body.optJSONArray("messages");
                // Despite its name, this list holds every non-null message, read or not; only
                // unreadCount is limited to messages isMessageRead rejects. For example, four
                // messages with one unread give a list of 4 and a count of 1.
                ArrayList<JSONObject> unread = new ArrayList<>();
                int unreadCount = 0;
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.optJSONObject(i);
                        if (message != null) {
                            unread.add(message);
                            if (!AccountActivity.isMessageRead(message)) unreadCount++;
                        }
                    }
                }
                // With no usable messages the branch shows an info card and stops, so neither the
                // summary label nor the bordered card is added.
                if (unread.isEmpty()) {
                    activity.addInfoCard(container, "mail", "暂无站内信", "收到新通知后，会显示在这里。");
                    return;
                }
                // The summary uses the accent colour and an unread count when any message is
                // unread, and the hint colour with an all-read text otherwise.
                TextView summary = UiHelper.createLabel(activity, unreadCount > 0 ? unreadCount + " 条未读" : "消息已全部读过", 13, unreadCount > 0 ? activity.accentColor : activity.hintColor);
                summary.setPadding(activity.dp(3f), activity.dp(4f), activity.dp(3f), activity.dp(14f));
                container.addView(summary);
                LinearLayout group = UiHelper.createBorderedCard(activity);
                container.addView(group, new LinearLayout.LayoutParams(-1, -2));
                for (int i = 0; i < unread.size(); i++) {
                    JSONObject message = unread.get(i);
                    boolean read = AccountActivity.isMessageRead(message);
                    // Whitespace runs, including newlines, collapse to single spaces before
                    // trimming. A body over 90 characters keeps its first 90 plus an ellipsis, so
                    // a 120-character body becomes 91 characters.
                    String body2 = message.optString("body").replaceAll("\\s+", " ").trim();
                    if (body2.length() > 90) body2 = body2.substring(0, 90) + "…";
                    // The time comes from published_at, falls back to created_at, and becomes 0
                    // when neither field is present.
                    String time = AccountActivity.formatTime(message.optLong("published_at", message.optLong("created_at")));
                    String subtitle = time + (body2.isEmpty() ? "" : "\n" + body2);
                    group.addView(UiHelper.createAccountRow(activity, "mail", message.optString("title", "消息"), subtitle, read ? "已读" : "未读", new MailItemClickListener(activity, accountIndex, accountName, message)));
                    // Dividers go only between rows, so three messages get two dividers and a
                    // single message gets none.
                    if (i + 1 < unread.size()) UiHelper.addDivider(activity, group);
                }
                break;
            }
            default: {
                AccountActivity activity = this.activity;
                String accountName = this.accountName;
                int accountIndex = this.accountIndex;
                if (!activity.isStillCurrent(accountName, accountIndex)) return;
                LinearLayout container = this.container;
                if (error != null) {
                    activity.showError(container, error, new RetryListener(activity, 11));
                    return;
                }
                container.removeAllViews();
                // A missing body or "sessions" array leaves count at 0, which triggers the
                // empty-state card below.
                JSONArray sessions = body == null ? null : body.optJSONArray("sessions");
                int count = 0;
                int otherCount = 0;
                if (sessions != null) {
                    for (int i = 0; i < sessions.length(); i++) {
                        JSONObject session = sessions.optJSONObject(i);
                        // Non-object entries are skipped and not counted, so they neither produce
                        // a card nor affect the button state.
                        if (session == null) continue;
                        count++;
                        boolean current = session.optBoolean("current");
                        // otherCount counts sessions not flagged current and decides below whether
                        // the bulk logout button is enabled.
                        if (!current) otherCount++;
                        LinearLayout group = UiHelper.createBorderedCard(activity);
                        container.addView(group, new LinearLayout.LayoutParams(-1, -2));
                        ArrayList<String> facts = new ArrayList<>();
                        // Only non-empty system and browser values are kept and joined with " · ",
                        // so a session with neither gets an empty subtitle.
                        for (String field : new String[]{"system", "browser"}) {
                            if (!session.optString(field).isEmpty()) facts.add(session.optString(field));
                        }
                        group.addView(UiHelper.createAccountRow(
                                activity, "device", session.optString("device_label", "登录设备"),
                                TextUtils.join(" · ", facts), current ? "当前设备" : "", null));
                        UiHelper.addDivider(activity, group);
                        LinearLayout details = activity.createVerticalLayout();
                        details.setPadding(activity.dp(16f), activity.dp(11f), activity.dp(16f), activity.dp(14f));
                        group.addView(details);
                        activity.addInfoLine(details, "网络", session.optString("network", "未提供"));
                        activity.addInfoLine(details, "最近使用", AccountActivity.formatTime(session.optLong("last_seen_at")));
                        activity.addInfoLine(details, "登录时间", AccountActivity.formatTime(session.optLong("created_at")));
                        // Only sessions other than the current one get a per-device logout button;
                        // its listener receives the session object and the button itself.
                        if (!current) {
                            Button logout = activity.createButton("退出此设备", new ButtonStyle(1));
                            details.addView(logout, new LinearLayout.LayoutParams(-1, activity.dp(48f)));
                            logout.setOnClickListener(new DeviceLogoutClickListener(accountIndex, logout, activity, accountName, session));
                        }
                        container.addView(UiHelper.createSpacer(activity, 12));
                    }
                }
                // With no sessions an info card is shown, but the bulk logout button is still
                // added below, disabled because otherCount is 0.
                if (count == 0) activity.addInfoCard(container, "device", "暂无登录设备", "暂时未读取到设备记录，请稍后刷新。");
                Button logoutOthers = activity.createButton("退出其他所有设备", new ButtonStyle(1));
                // For example, three sessions with one marked current give otherCount 2, so the
                // button is enabled.
                logoutOthers.setEnabled(otherCount > 0);
                container.addView(logoutOthers, new LinearLayout.LayoutParams(-1, activity.dp(52f)));
                logoutOthers.setOnClickListener(new OtherDevicesLogoutListener(activity, accountIndex, accountName, logoutOthers));
                break;
            }
        }
    }
}
