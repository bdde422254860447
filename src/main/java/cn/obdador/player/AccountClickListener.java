package cn.obdador.player;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shared click handler: session refresh on the account page (0), episode sort toggle on the
 * detail page (1), and password visibility toggle on the login page (other).
 */
public final class AccountClickListener implements View.OnClickListener {
  public final int action;
  public final KeyEvent.Callback target;
  public final View anchor;

  public AccountClickListener(KeyEvent.Callback target, View anchor, int action) {
    this.action = action;
    this.target = target;
    this.anchor = anchor;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0:
        AccountActivity activity = (AccountActivity) target;
        Button submit = (Button) anchor;
        // If the page no longer belongs to the current owner, it leaves instead of refreshing.
        if (!activity.isCurrentOwner(activity.ownerKey))
          activity.exitAccount();
        else {
          // The request id and owner key are captured at send time and passed to the callback with
          // the button disabled here.
          int requestId = activity.requestSeq;
          String ownerKey = activity.ownerKey;
          submit.setEnabled(false);
          activity.showStatus("正在刷新…", false);
          activity.session.get("/api/auth/session", null,
              new AccountResultCallback(activity, requestId, ownerKey, submit, 0));
        }
        break;
      case 1:
        DetailActivity detailActivity = (DetailActivity) target;
        TextView sort = (TextView) anchor;
        detailActivity.reverse = !detailActivity.reverse;
        // Flipping the order goes back to the first page, so an old page index does not carry over
        // into the reversed list.
        detailActivity.episodePage = 0;
        // The label names the order that the next tap switches to.
        sort.setText(detailActivity.reverse ? "正序 ↑" : "倒序 ↓");
        detailActivity.buildEpisodeList();
        break;
      default:
        EditText field = (EditText) target;
        ImageButton eye = (ImageButton) anchor;
        boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
        // The cursor is read before swapping the transformation method and restored after, clamped
        // to the text length; -1 means no selection and is skipped.
        int cursor = field.getSelectionStart();
        field.setTransformationMethod(hidden
            ? HideReturnsTransformationMethod.getInstance()
            : PasswordTransformationMethod.getInstance());
        if (cursor >= 0)
          field.setSelection(Math.min(cursor, field.length()));
        eye.setImageResource(hidden ? R.drawable.login_eye_off : R.drawable.login_eye);
        eye.setContentDescription(hidden ? "隐藏密码" : "显示密码");
        break;
    }
  }
}
