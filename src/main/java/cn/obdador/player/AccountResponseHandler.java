/*
 * Renders one tab of the account screen from a JSON API reply: mode 0 builds the message inbox and
 * any other mode builds the list of signed-in devices. Each reply is first checked against the
 * activity's current tab and account, so a late reply for a tab the user has left is dropped.
 * Errors go to the activity's error view with a retry action; otherwise the container is cleared
 * and rebuilt. Rows, dividers and buttons come from PlayerAppUtils and activity helpers, and row
 * taps and logout buttons hand off to separate runnables and click listeners.
 */
package cn.obdador.player;

import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountResponseHandler implements ApiCallback {
    /**
     * Chooses which reply this handler parses: 0 for messages, anything else for sessions.
     */
    public final int mode;
    public final AccountActivity activity;
    public final int accountId;
    public final String tabKey;
    public final LinearLayout container;

    public AccountResponseHandler(AccountActivity activity, int accountId, String tabKey, LinearLayout container, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.accountId = accountId;
        this.tabKey = tabKey;
        this.container = container;
    }

    @Override
    public final void onResponse(JSONObject json, String error, int code) {
        JSONObject relation;
        LinearLayout details;
        JSONArray sessions;
        JSONArray messages;
        long timestamp;
        int unreadCount;
        switch (this.mode) {
            case 0:
            // Both branches start with this guard, so a response for a tab or account that is no
            // longer shown leaves the screen untouched.
            if (!activity.isCurrentRequest(tabKey, accountId)) {
               return;
            } else if (error != null) {
               activity.showError(container, error, new AccountActionRunnable(activity, 14));
               return;
            } else {
               container.removeAllViews();
               // A null body is treated like a reply with no "messages" array and ends in the
               // empty state.
               messages = json == null?null:json.optJSONArray("messages");
               List<JSONObject> messageList = new ArrayList<>();
               // Null array entries are skipped, so unreadCount and messageList only cover real
               // message objects.
               unreadCount = 0;
               if (messages != null) {
                  for(int index = 0;index < messages.length();++index) {
                     relation = messages.optJSONObject(index);
                     if (relation != null) {
                        messageList.add(relation);
                        if (!AccountActivity.isMessageRead(relation)) {
                           ++unreadCount;
                        }
                     }
                  }
               }

               // With no usable messages, only the empty-state placeholder is added, after the
               // views were cleared.
               if (messageList.isEmpty()) {
                  activity.addEmptyState(container, "mail", "暂无站内信", "收到新通知后，会显示在这里。");
                  return;
               } else {
                  // The summary reads "N unread" in the divider colour when any are unread, else
                  // an all-read line in the hint colour.
                  TextView summaryView = PlayerAppUtils.createTextView(
                        activity,
                        unreadCount > 0?unreadCount + " 条未读":"消息已全部读过",
                        13,
                        unreadCount > 0?activity.dividerColor:activity.hintColor
                     );
                  summaryView.setPadding(activity.dp(3.0f), activity.dp(4.0f), activity.dp(3.0f), activity.dp(14.0f));
                  container.addView(summaryView);
                  LinearLayout mailView = activity.createColumn();
                  container.addView(mailView, new LinearLayout.LayoutParams(-1, -2));

                  for(int msgIndex = 0;msgIndex < messageList.size();++msgIndex) {
                     JSONObject message = messageList.get(msgIndex);
                     boolean message_read = AccountActivity.isMessageRead(message);
                     String body = message.optString("body");
                     // Runs of whitespace, newlines included, become single spaces, so "Hi\n\n
                     // there" previews as "Hi there"; longer than 90 chars keeps the first 90 plus
                     // an ellipsis.
                     String preview = body.replaceAll("\\s+", " ").trim();
                     if (preview.length() > 90) {
                        preview = preview.substring(0, 90) + "…";
                     }

                     // Uses published_at and falls back to created_at; with neither, optLong
                     // yields 0.
                     long msgTime = message.optLong("published_at", message.optLong("created_at"));

                     String timeText = AccountActivity.formatTime(msgTime);
                     // The subtitle is the time alone when the body is blank, else the time, a
                     // newline and the preview.
                     String subtitle = timeText + (preview.isEmpty()?"":"\n" + preview);
                     String title = message.optString("title", "消息");
                     String state = message_read?"已读":"未读";
                     // Each row carries its message object into TaskRunnable2, which runs when the
                     // row is tapped.
                     mailView.addView(
                        PlayerAppUtils.createAccountRow(
                           activity,
                           "mail",
                           title,
                           subtitle,
                           state,
                           new TaskRunnable2(activity, accountId, tabKey, message, 0)
                        )
                     );
                     // Dividers go only between rows, so three messages get two dividers.
                     if (msgIndex + 1 < messageList.size()) {
                        PlayerAppUtils.addDivider(activity, mailView);
                     }
                  }

                  return;
               }
            }
         // Case 0 returns on every path, so only non-zero modes reach this sessions branch.
         default:
            if (!this.activity.isCurrentRequest(this.tabKey, this.accountId)) {
               return;
            } else if (error != null) {
               this.activity.showError(this.container, error, new AccountActionRunnable(this.activity, 14));
               return;
            } else {
               this.container.removeAllViews();
               // As with messages, a null body or missing array leads to the "no devices" empty
               // state.
               sessions = json == null?null:json.optJSONArray("sessions");
               int otherSessionCount = 0;
               int sessionCount = 0;
               if (sessions != null) {
                  for(int sessionIndex = 0;sessionIndex < sessions.length();++sessionIndex) {
                     relation = sessions.optJSONObject(sessionIndex);
                     if (relation != null) {
                        ++sessionCount;
                        // A missing "current" flag reads as false, so that session counts as
                        // another device and gets its own logout button.
                        boolean currentSession = relation.optBoolean("current");
                        if (!currentSession) {
                           ++otherSessionCount;
                        }

                        LinearLayout session = this.activity.createColumn();
                        this.container.addView(session, new LinearLayout.LayoutParams(-1, -2));
                        ArrayList<String> deviceParts = new ArrayList<>();
                        // System and browser are joined only when non-empty: system "Android" with
                        // no browser gives "Android", both give "Android · Chrome".
                        String[] deviceInfo = new String[]{
                           "system", "browser", };

                        for(int infoIndex = 0;infoIndex < 2;++infoIndex) {
                           String key = deviceInfo[infoIndex];
                           if (!relation.optString(key).isEmpty()) {
                              deviceParts.add(relation.optString(key));
                           }
                        }

                        String sessionName = relation.optString("device_label", "登录设备");
                        String deviceSummary = TextUtils.join(" · ", deviceParts);
                        String status = "";
                        if (currentSession) {
                           status = "当前设备";
                        }

                        session.addView(
                           PlayerAppUtils.createAccountRow(this.activity, "device", sessionName, deviceSummary, status, null)
                        );
                        PlayerAppUtils.addDivider(this.activity, session);
                        details = this.activity.createColumn();
                        details.setPadding(this.activity.dp(16.0F), this.activity.dp(11.0F), this.activity.dp(16.0F), this.activity.dp(14.0F));
                        session.addView(details);
                        this.activity.addInfoRow(details, "网络", relation.optString("network", "未提供"));
                        // Missing timestamps become 0 before formatTime is called.
                        timestamp = relation.optLong("last_seen_at");
                        this.activity.addInfoRow(details, "最近使用", AccountActivity.formatTime(timestamp));
                        timestamp = relation.optLong("created_at");
                        this.activity.addInfoRow(details, "登录时间", AccountActivity.formatTime(timestamp));
                        // The device running this app cannot be logged out from its own card.
                        if (!currentSession) {
                           // The button is built with a placeholder action and then given the real
                           // listener, which gets the button, tab and session.
                           Button logoutData = this.activity.createButton("退出此设备", new PlaceholderAction(0));
                           details.addView(logoutData, new LinearLayout.LayoutParams(-1, this.activity.dp(48.0F)));
                           logoutData.setOnClickListener(new DeviceLogoutClickListener(this.accountId, logoutData, this.activity, this.tabKey, relation));
                        }

                        // A 12dp spacer follows every session card.
                        this.container.addView(PlayerAppUtils.createSpacer(this.activity, 12));
                     }
                  }
               }

               // The empty state is shown but the "log out all other devices" button below is
               // still added.
               if (sessionCount == 0) {
                  this.activity
                     .addEmptyState(this.container, "device", "暂无登录设备", "暂时未读取到设备记录，请稍后刷新。");
               }

               Button logoutOthersData = this.activity.createButton("退出其他所有设备", new PlaceholderAction(0));
               // The bulk logout stays disabled unless at least one non-current session was
               // listed.
               logoutOthersData.setEnabled(otherSessionCount > 0);
               this.container.addView(logoutOthersData, new LinearLayout.LayoutParams(-1, this.activity.dp(52.0F)));
               logoutOthersData.setOnClickListener(
                  new LogoutOthersClickListener(this.activity, this.accountId, this.tabKey, logoutOthersData)
               );
               return;
            }
      }
   }
}
