/*
 * Builds a sign-in screen entirely in code with three modes (email code, password, and password
 * reset) and optional Google and GitHub authorization. onCreate assembles the views, and applyMode
 * shows the fields that belong to the current mode. submit and startOAuthLogin check the input and
 * call sendRequest, which records the request in a LoginViewModel that survives activity
 * recreation. resumePendingAuth runs from onCreate and onResume, takes any ready result from that
 * ViewModel and passes it to handleAuthResult, which starts the resend countdown, opens the
 * authorization page or finishes after login. handleAuthCallback checks an authorization return
 * against an encrypted pending record and exchanges its code, or stashes the callback while
 * another request is running.
 */
package cn.obdador.player;

import app.tasks.DownloadRefresher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import app.download.LoginClickTask;

/**
 * Holds the form state in plain fields (mode, challenge, sentEmail, retryAt, busy) and keeps the
 * in-flight request in viewModel, so a request started before a configuration change can still be
 * finished by the recreated activity.
 */
public final class LoginActivity extends BaseActivity {
  public static final int DEFAULT_VALUE;

  /**
   * Keys for onSaveInstanceState. Passwords are never written under any of them, and the password
   * fields also have saving turned off.
   */
  private static final String STATE_MODE = "mode";
  private static final String STATE_CHALLENGE = "challenge";
  private static final String STATE_SENT_EMAIL = "sentEmail";
  private static final String STATE_RETRY_AT = "retryAt";
  private static final String STATE_STATUS = "status";
  private static final String STATE_STATUS_ERROR = "statusError";
  private static final String STATE_WAS_BUSY = "wasBusy";

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Holds one pending request: its action name, provider, verifier, busy flag and the result slots
   * that resumePendingAuth reads once resultReady is true.
   */
  public static final class LoginViewModel extends ViewModel {
    public String action = "";
    public String provider = "";
    public String verifier = "";
    /**
     * Authorization callback URL that handleAuthCallback stored while a request was busy.
     * resumePendingAuth replays it after the current result has been handled.
     */
    public String pendingCallback;
    public boolean busy;
    public long requestTime;
    public boolean resultReady;
    public JSONObject result;
    public String error;
    public LoginClickTask listener;

    /**
     * Drops the listener, the response and the verifier when the ViewModel is discarded, so that
     * none of them outlives the screen.
     */
    @Override
    public final void onCleared() {
      listener = null;
      result = null;
      verifier = "";
    }
  }

  public LinearLayout passwordRow, confirmRow, statusRow, agreementRow, oauthSection;
  public LinearLayout codeRow;
  public EditText emailField, codeField, passwordField, confirmField;
  public ImageButton passwordToggle, confirmToggle;
  public TextView passwordLabel, titleView, subtitleView, statusView;
  public CheckBox agreementBox;
  public Button codeModeButton, passwordModeButton, sendCodeButton, submitButton, forgotButton, backButton, googleButton,
      githubButton;
  public ProgressBar progressBar;
  /**
   * Runs on the main looper, so posted work touches views safely. onPause removes pollRunnable,
   * and onDestroy clears every pending message.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final DownloadRefresher pollRunnable = new DownloadRefresher(this, 5);
  /**
   * Wall-clock time in milliseconds before which the send-code button stays disabled. It is also
   * saved across recreation, so the countdown keeps going.
   */
  public long retryAt;
  public String mode = "code", challenge = "", sentEmail = "";
  public boolean busy, statusError, oauthEnabled, showGoogle, showGithub;
  public LoginViewModel viewModel;

  /**
   * A single instance that is stored in viewModel.listener. onDestroy compares against this
   * instance so that it only detaches its own listener.
   */
  public final LoginClickTask viewModelListener = new LoginClickTask(this, 1);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 初始化 ViewModel
    ViewModelProvider provider = new ViewModelProvider(this);
    String canonicalName = LoginViewModel.class.getCanonicalName();
    if (canonicalName == null)
      throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
    // Uses the same key string that ViewModelProvider builds for its default get, so the instance
    // is shared with any lookup by class.
    viewModel = provider.get("androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName),
        LoginViewModel.class);

    // The intent extra picks the first mode. A saved state then overrides it, so rotating the
    // screen keeps the mode the user switched to. Unknown values fall back to "code".
    mode = normalizeMode(getIntent().getStringExtra("mode"));
    if (savedInstanceState != null) {
      mode = normalizeMode(savedInstanceState.getString(STATE_MODE));
      challenge = savedInstanceState.getString(STATE_CHALLENGE, "");
      sentEmail = savedInstanceState.getString(STATE_SENT_EMAIL, "");
      retryAt = savedInstanceState.getLong(STATE_RETRY_AT);
    }

    initRoot();
    rootLayout.setBackgroundColor(darkMode ? bgColor : surfaceColor);
    rootLayout.setFocusableInTouchMode(true);
    getWindow().setStatusBarColor(darkMode ? bgColor : surfaceColor);
    getWindow().setNavigationBarColor(darkMode ? bgColor : surfaceColor);

    LinearLayout topBar = createRow();
    topBar.setPadding(dp(12), dp(6), dp(20), dp(6));
    topBar.setMinimumHeight(dp(60));
    View back = createIconButton("back", "返回", new LoginClickTask(this, 2));
    back.setBackground(new RippleDrawable(ColorStateList.valueOf(575377896), null, null));
    topBar.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));

    LinearLayout brand = createRow();
    brand.setGravity(Gravity.CENTER);
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.brand);
    brand.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(28)));
    TextView brandText = createTextView(17, textColor, "Moonbeam");
    brandText.setTypeface(null, Typeface.BOLD);
    brandText.setPadding(dp(8), 0, 0, 0);
    brand.addView(brandText);
    topBar.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
    topBar.addView(createSpacer(1), new LinearLayout.LayoutParams(dp(36), 1));
    rootLayout.addView(topBar);

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    scrollView.setClipToPadding(false);
    scrollView.setVerticalScrollBarEnabled(false);
    scrollView.setTag("login-scroll");
    FrameLayout scrollHost = new FrameLayout(this);
    LinearLayout content = createColumn();
    // Uses 20dp side padding on screens narrower than 360dp and 28dp otherwise. At 520dp and
    // wider, the form is capped at 480dp and centred; below that, -1 lets it fill the width.
    int horizontalPadding = getResources().getConfiguration().screenWidthDp < 360 ? 20 : 28;
    content.setPadding(dp(horizontalPadding), dp(16), dp(horizontalPadding), dp(28));
    int maxWidth = getResources().getConfiguration().screenWidthDp >= 520 ? dp(480) : -1;
    scrollHost.addView(content, new FrameLayout.LayoutParams(maxWidth, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    scrollView.addView(scrollHost);
    rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

    titleView = createTextView(28, textColor, "");
    titleView.setTypeface(null, Typeface.BOLD);
    // 将标题标记为无障碍标题，旧版本系统通过委托与标签实现
    Boolean heading = Boolean.TRUE;
    // From API 28 the platform heading flag is used. On older releases the heading is kept in a
    // view tag and a compat delegate, and accessibility services are told about the change by
    // hand.
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= 28) {
      titleView.setAccessibilityHeading(true);
    } else {
      Object headingTag;
      if (sdk >= 28) {
        headingTag = titleView.isAccessibilityHeading();
      } else {
        headingTag = titleView.getTag(R.id.tag_accessibility_heading);
        if (!Boolean.class.isInstance(headingTag))
          headingTag = null;
      }
      Boolean currentHeading = (Boolean) headingTag;
      // Does nothing further when the tag already marks the view as a heading, which avoids
      // sending repeated accessibility notifications.
      if (!(currentHeading != null && currentHeading)) {
        AccessibilityDelegateCompat delegateCompat = ViewCompat.getAccessibilityDelegate(titleView);
        ViewCompat.setAccessibilityDelegate(titleView, delegateCompat == null ? new AccessibilityDelegateCompat() : delegateCompat);
        titleView.setTag(R.id.tag_accessibility_heading, heading);
        // Notifications go out only while an accessibility service is enabled. A view with a
        // visible pane title sends a window-state event (32); a live region sends a content-change
        // event (2048); any other view asks its parent to refresh the subtree.
        if (((AccessibilityManager) titleView.getContext().getSystemService("accessibility")).isEnabled()) {
          boolean paneVisible = ViewCompat.getAccessibilityPaneTitle(titleView) != null && titleView.isShown()
              && titleView.getWindowVisibility() == View.VISIBLE;
          if (titleView.getAccessibilityLiveRegion() == 0 && !paneVisible) {
            if (titleView.getParent() != null) {
              ViewParent parent = titleView.getParent();
              try {
                parent.notifySubtreeAccessibilityStateChanged(titleView, titleView, 0);
              } catch (AbstractMethodError e) {
                Log.e("ViewCompat",
                    titleView.getParent().getClass().getSimpleName().concat(" does not fully implement ViewParent"), e);
              }
            }
          } else {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(paneVisible ? 32 : 2048);
            event.setContentChangeTypes(0);
            if (paneVisible) {
              event.getText().add(ViewCompat.getAccessibilityPaneTitle(titleView));
              if (titleView.getImportantForAccessibility() == 0)
                titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            titleView.sendAccessibilityEventUnchecked(event);
          }
        }
      }
    }
    content.addView(titleView);
    subtitleView = createTextView(14, hintColor, "");
    subtitleView.setPadding(0, dp(10), 0, dp(24));
    subtitleView.setLineSpacing(dp(3), 1);
    content.addView(subtitleView);

    LinearLayout switcher = createRow();
    switcher.setPadding(dp(4), dp(4), dp(4), dp(4));
    switcher.setBackground(roundedBackground(darkMode ? surfaceColor : bgColor, 12));
    codeModeButton = createTabButton("验证码登录", new LoginClickTask(this, 3));
    passwordModeButton = createTabButton("密码登录", new LoginClickTask(this, 9));
    switcher.addView(codeModeButton, new LinearLayout.LayoutParams(0, -2, 1));
    switcher.addView(passwordModeButton, new LinearLayout.LayoutParams(0, -2, 1));
    content.addView(switcher);
    content.addView(createSpacer(22));

    TextView emailLabel = createLabel("邮箱地址");
    content.addView(emailLabel);
    emailField = createEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        R.id.login_email, "name@example.com");
    emailLabel.setLabelFor(emailField.getId());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      emailField.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
    emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // An email passed in the intent has priority. Otherwise the restored sentEmail is used, so
    // after recreation the field matches the address the code was sent to.
    emailField
        .setText(getIntent().getStringExtra("email") != null ? getIntent().getStringExtra("email") : sentEmail);
    content.addView(emailField, new LinearLayout.LayoutParams(-1, -2));
    emailField.setOnEditorActionListener(new EditorActionHandler(this, 3));

    codeRow = createColumn();
    codeRow.addView(createSpacer(18));
    TextView codeLabel = createLabel("邮箱验证码");
    codeRow.addView(codeLabel);
    codeField = createEditText(InputType.TYPE_CLASS_NUMBER, R.id.login_code, "6 位数字");
    codeLabel.setLabelFor(codeField.getId());
    // Limits input to six characters, which matches the [0-9]{6} check in submit.
    codeField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    codeField.setLetterSpacing(0.12f);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      codeField.setAutofillHints("emailOTPCode");

    sendCodeButton = createPrimaryButton("获取验证码", new LoginClickTask(this, 0));
    sendCodeButton.setTextSize(13);
    sendCodeButton.setTextColor(dividerColor);
    sendCodeButton.setTag("login-send-code");
    // When the font scale is above 1.2 or the screen is narrower than 350dp, the code field and
    // send button are stacked at full width. Otherwise they sit in one row, with a fixed 120dp
    // button.
    boolean stackCode = getResources().getConfiguration().fontScale > 1.2f
        || getResources().getConfiguration().screenWidthDp < 350;
    LinearLayout codeInput = stackCode ? createColumn() : createRow();
    codeInput.setGravity(Gravity.CENTER_VERTICAL);
    codeInput.addView(codeField, stackCode ? new LinearLayout.LayoutParams(-1, -2)
        : new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams sendButtonParams = new LinearLayout.LayoutParams(
        stackCode ? -1 : dp(120), -2);
    if (stackCode)
      sendButtonParams.topMargin = dp(8);
    else
      sendButtonParams.leftMargin = dp(10);
    codeInput.addView(sendCodeButton, sendButtonParams);
    codeRow.addView(codeInput);
    content.addView(codeRow);
    codeField.setOnEditorActionListener(new EditorActionHandler(this, 0));

    passwordRow = createColumn();
    passwordRow.addView(createSpacer(18));
    passwordLabel = createLabel("密码");
    passwordRow.addView(passwordLabel);
    passwordField = createEditText(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        R.id.login_password, "输入密码");
    // Keeps the typed password out of the view's saved state, in line with onSaveInstanceState,
    // which saves no password either.
    passwordField.setSaveEnabled(false);
    passwordLabel.setLabelFor(passwordField.getId());
    FrameLayout passwordFrame = wrapWithToggle(passwordField);
    passwordToggle = createVisibilityToggle(passwordField, "login-password-visibility");
    FrameLayout.LayoutParams pwToggleParams = new FrameLayout.LayoutParams(dp(48), dp(48),
        Gravity.END | Gravity.CENTER_VERTICAL);
    pwToggleParams.rightMargin = dp(3);
    passwordFrame.addView(passwordToggle, pwToggleParams);
    passwordRow.addView(passwordFrame);
    content.addView(passwordRow);
    passwordField.setOnEditorActionListener(new EditorActionHandler(this, 1));

    confirmRow = createColumn();
    confirmRow.addView(createSpacer(18));
    TextView confirmLabel = createLabel("确认新密码");
    confirmRow.addView(confirmLabel);
    confirmField = createEditText(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
        R.id.login_confirm, "再次输入新密码");
    confirmField.setSaveEnabled(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      confirmField.setAutofillHints("newPassword");
    confirmLabel.setLabelFor(confirmField.getId());
    confirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    FrameLayout confirmFrame = wrapWithToggle(confirmField);
    confirmToggle = createVisibilityToggle(confirmField, "login-confirm-visibility");
    FrameLayout.LayoutParams confirmToggleParams = new FrameLayout.LayoutParams(dp(48), dp(48),
        Gravity.END | Gravity.CENTER_VERTICAL);
    confirmToggleParams.rightMargin = dp(3);
    confirmFrame.addView(confirmToggle, confirmToggleParams);
    confirmRow.addView(confirmFrame);
    content.addView(confirmRow);
    confirmField.setOnEditorActionListener(new EditorActionHandler(this, 2));

    agreementRow = createRow();
    agreementRow.setGravity(Gravity.CENTER_VERTICAL);
    agreementRow.setPadding(0, dp(12), 0, dp(6));
    agreementBox = new CheckBox(this);
    agreementBox.setId(R.id.login_agreement);
    agreementBox.setContentDescription("同意服务条款与隐私政策");
    // Two-state tint: accent when checked, hint colour for any other state, because the empty
    // state array matches everything not matched first.
    agreementBox.setButtonTintList(new ColorStateList(
        new int[][] {
            new int[] { android.R.attr.state_checked },
            new int[] {}
        },
        new int[] { accentColor, hintColor }));
    agreementBox.setPadding(0, 0, 0, 0);
    agreementRow.addView(agreementBox, new LinearLayout.LayoutParams(dp(40), dp(48)));
    TextView agreementText = createLinkText("我已阅读并同意服务条款与隐私政策", 13);
    agreementText.setLineSpacing(dp(3), 1);
    agreementRow.addView(agreementText, new LinearLayout.LayoutParams(0, -2, 1));
    content.addView(agreementRow);

    statusRow = createRow();
    statusRow.setGravity(Gravity.TOP);
    statusRow.setPadding(dp(12), dp(12), dp(12), dp(12));
    // Hidden until showStatus receives a non-empty message.
    statusRow.setVisibility(View.GONE);
    progressBar = new ProgressBar(this);
    progressBar.setIndeterminateTintList(ColorStateList.valueOf(dividerColor));
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(18), dp(18));
    progressParams.rightMargin = dp(10);
    progressParams.topMargin = dp(1);
    statusRow.addView(progressBar, progressParams);
    statusView = createTextView(13, hintColor, "");
    statusView.setTag("login-status");
    statusView.setLineSpacing(dp(2), 1);
    // A polite live region, so screen readers announce each status change without cutting off
    // current speech.
    statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    statusRow.addView(statusView, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
    statusParams.topMargin = dp(12);
    statusParams.bottomMargin = dp(2);
    content.addView(statusRow, statusParams);

    submitButton = createPrimaryButton("登录 / 注册", new LoginClickTask(this, 4));
    submitButton.setTextColor(0xffffffff);
    submitButton.setTypeface(null, Typeface.BOLD);
    submitButton.setTextSize(15);
    submitButton.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF),
        roundedBackground(accentColor, 10), null));
    submitButton.setTag("login-submit");
    LinearLayout.LayoutParams submitButtonParams = new LinearLayout.LayoutParams(-1, -2);
    submitButtonParams.topMargin = dp(18);
    content.addView(submitButton, submitButtonParams);

    forgotButton = createTextButton("忘记密码 / 设置密码", new LoginClickTask(this, 5));
    forgotButton.setGravity(Gravity.CENTER);
    content.addView(forgotButton, new LinearLayout.LayoutParams(-1, -2));
    backButton = createTextButton("返回登录", new LoginClickTask(this, 6));
    backButton.setGravity(Gravity.CENTER);
    content.addView(backButton, new LinearLayout.LayoutParams(-1, -2));

    oauthSection = createColumn();
    // Stays hidden until updateOAuthButtons finds OAuth enabled, at least one provider shown, and
    // a mode other than reset.
    oauthSection.setVisibility(View.GONE);
    LinearLayout divider = createRow();
    divider.setPadding(0, dp(17), 0, dp(17));
    View leftDivider = new View(this);
    leftDivider.setBackgroundColor(strokeColor);
    divider.addView(leftDivider, new LinearLayout.LayoutParams(0, dp(1), 1));
    TextView dividerText = createTextView(12, hintColor, "其他登录方式");
    dividerText.setPadding(dp(14), 0, dp(14), 0);
    divider.addView(dividerText);
    View rightDivider = new View(this);
    rightDivider.setBackgroundColor(strokeColor);
    divider.addView(rightDivider, new LinearLayout.LayoutParams(0, dp(1), 1));
    oauthSection.addView(divider);
    googleButton = createSocialButton("使用 Google 继续", R.drawable.login_google,
        new LoginClickTask(this, 7));
    githubButton = createSocialButton("使用 GitHub 继续", R.drawable.login_github,
        new LoginClickTask(this, 8));
    oauthSection.addView(googleButton, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams githubButtonParams = new LinearLayout.LayoutParams(-1, -2);
    githubButtonParams.topMargin = dp(10);
    oauthSection.addView(githubButton, githubButtonParams);
    TextView oauthHint = createTextView(12, hintColor, "完成官方授权后，将自动返回 App");
    oauthHint.setGravity(Gravity.CENTER);
    oauthHint.setPadding(0, dp(13), 0, 0);
    oauthSection.addView(oauthHint);
    content.addView(oauthSection);

    TextView footerText = createLinkText("服务条款  ·  隐私政策", 12);
    footerText.setGravity(Gravity.CENTER);
    footerText.setPadding(0, dp(24), 0, 0);
    content.addView(footerText);

    // Must run after every view above exists, because applyMode touches all the rows and buttons.
    // It also clears the status, so a saved status is restored only after this call.
    applyMode(mode);
    if (savedInstanceState != null && !savedInstanceState.getString(STATE_STATUS, "").isEmpty())
      showStatus(savedInstanceState.getString(STATE_STATUS), savedInstanceState.getBoolean(STATE_STATUS_ERROR));
    // Loads the auth configuration. The OAuth flags read by updateOAuthButtons keep their false
    // defaults until this response is handled.
    session.get("/api/auth/config", null, new CallbackDispatcher(this, 3));

    // 绑定 UI 监听器
    viewModel.listener = viewModelListener;

    // --- 授权续接逻辑 ---
    resumePendingAuth();

    // The previous instance was busy, but no request is running now and no result is waiting,
    // while the restored text is still a progress message (every progressMessage value starts with
    // "正在"). The stale spinner text is replaced with a prompt to submit again.
    if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_WAS_BUSY)
        && !busy && !viewModel.resultReady && statusView.getText().toString().startsWith("正在"))
      showStatus("请重新提交，继续完成登录", false);

    rootLayout.requestFocus();
    // Runs last, after the views and the ViewModel listener are in place, so an authorization
    // return that started this activity is handled at once.
    handleAuthCallback(getIntent());
  }

  @Override
  public final void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    // After recreation a newer instance may already have installed its own listener, so the field
    // is cleared only if it still points to this activity's listener.
    if (viewModel != null && viewModel.listener == viewModelListener)
      viewModel.listener = null;
    super.onDestroy();
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so that a later getIntent sees the new callback, whose extra
    // handleAuthCallback removes once it has been read.
    setIntent(intent);
    handleAuthCallback(intent);
  }

  @Override
  public final void onPause() {
    handler.removeCallbacks(pollRunnable);
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // When the theme recorded at creation differs from the current dark-mode setting, polling and
    // result handling are skipped in this instance.
    if (darkMode != PlayerAppUtils.isDarkMode(this))
      return;
    // Removing the callback before posting ensures that only one copy of the poll runnable is ever
    // queued.
    handler.removeCallbacks(pollRunnable);
    handler.post(pollRunnable);
    resumePendingAuth();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    outState.putString(STATE_MODE, mode);
    outState.putString(STATE_CHALLENGE, challenge);
    outState.putString(STATE_SENT_EMAIL, sentEmail);
    outState.putLong(STATE_RETRY_AT, retryAt);
    outState.putString(STATE_STATUS, statusView.getText().toString());
    outState.putBoolean(STATE_STATUS_ERROR, statusError);
    // Lets the next instance detect that a request was running when it was destroyed. See the
    // wasBusy check in onCreate.
    outState.putBoolean(STATE_WAS_BUSY, busy);
    super.onSaveInstanceState(outState);
  }

  /**
   * Does nothing while busy, so the mode cannot change under an in-flight request. Code mode shows
   * the code row and agreement; password mode shows only the password; reset shows the code, the
   * new password and the confirmation.
   */
  public final void applyMode(String requestedMode) {
    if (busy)
      return;
    mode = normalizeMode(requestedMode);
    boolean password = mode.equals("password");
    boolean reset = mode.equals("reset");
    codeRow.setVisibility(password ? View.GONE : View.VISIBLE);
    codeField.setVisibility(password ? View.GONE : View.VISIBLE);
    sendCodeButton.setVisibility(password ? View.GONE : View.VISIBLE);
    passwordRow.setVisibility(password || reset ? View.VISIBLE : View.GONE);
    passwordField.setVisibility(password || reset ? View.VISIBLE : View.GONE);
    confirmRow.setVisibility(reset ? View.VISIBLE : View.GONE);
    confirmField.setVisibility(reset ? View.VISIBLE : View.GONE);
    agreementRow.setVisibility(mode.equals("code") ? View.VISIBLE : View.GONE);
    agreementBox.setVisibility(mode.equals("code") ? View.VISIBLE : View.GONE);
    passwordLabel.setText(reset ? "新密码" : "密码");
    passwordField.setHint(reset ? "至少 8 位字符" : "输入密码");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      passwordField.setAutofillHints(reset ? "newPassword"
          : View.AUTOFILL_HINT_PASSWORD);
    // In reset mode, the code and first password fields move to the next field instead of
    // submitting, because the confirmation field still follows.
    codeField.setImeOptions(reset ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    passwordField.setImeOptions(reset ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    submitButton.setText(reset ? "验证并设置密码" : password ? "登录" : "登录 / 注册");
    titleView.setText(reset ? "重设密码" : password ? "登录 Moonbeam" : "登录或创建账号");
    subtitleView.setText(
        reset ? "验证邮箱后设置新密码，其他设备将退出登录。"
            : password ? "使用与网站相同的邮箱和密码。"
                : "使用邮箱验证码继续，未注册的邮箱将自动创建账号。");
    forgotButton.setVisibility(reset ? View.GONE : View.VISIBLE);
    backButton.setVisibility(reset ? View.VISIBLE : View.GONE);
    setTabSelected(codeModeButton, !password && !reset);
    setTabSelected(passwordModeButton, password);
    // Clears the errors and status from the previous mode, then refreshes the send button and the
    // OAuth buttons, whose visibility depends on the mode.
    clearErrors();
    showStatus("", false);
    updateSendCodeButton();
    updateOAuthButtons();
  }

  public final void setTabSelected(Button button, boolean selected) {
    button.setSelected(selected);
    button.setTextColor(selected ? textColor : hintColor);
    button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    // Only the selected tab gets a rounded fill under the ripple; the other tab has a ripple with
    // no background.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(575377896),
        selected ? roundedBackground(darkMode ? selectedColor : surfaceColor, 9) : null,
        null));
  }

  /**
   * Returns early during onCreate, before the button exists.
   */
  public final void updateSendCodeButton() {
    if (sendCodeButton == null)
      return;
    // Rounds the remaining time up to whole seconds. For example, 1500 ms left gives
    // (1500+999)/1000 = 2, so the button reads "2 秒后重发". 400 ms already past gives 599/1000 = 0,
    // and larger negatives are raised to 0 by max.
    long remaining = Math.max(0, (retryAt - System.currentTimeMillis() + 999) / 1000);
    sendCodeButton.setEnabled(!busy && remaining == 0);
    sendCodeButton.setAlpha(sendCodeButton.isEnabled() ? 1 : 0.55f);
    sendCodeButton.setText(remaining > 0 ? remaining + " 秒后重发" : "获取验证码");
    sendCodeButton.setContentDescription(remaining > 0 ? "验证码已发送，" + remaining + "秒后可重新获取" : "获取邮箱验证码");
  }

  /**
   * Returns early before the OAuth buttons are built.
   */
  public final void updateOAuthButtons() {
    if (googleButton == null)
      return;
    googleButton.setVisibility(showGoogle ? View.VISIBLE : View.GONE);
    githubButton.setVisibility(showGithub ? View.VISIBLE : View.GONE);
    // The GitHub button's top margin is only needed as a gap below the Google button, so it is set
    // to 0 when Google is hidden.
    LinearLayout.LayoutParams githubButtonParams = (LinearLayout.LayoutParams) githubButton.getLayoutParams();
    githubButtonParams.topMargin = showGoogle ? dp(10) : 0;
    githubButton.setLayoutParams(githubButtonParams);
    oauthSection
        .setVisibility(!mode.equals("reset") && oauthEnabled && (showGoogle || showGithub) ? View.VISIBLE : View.GONE);
    googleButton.setEnabled(!busy && oauthEnabled);
    githubButton.setEnabled(!busy && oauthEnabled);
    googleButton.setAlpha(busy ? 0.55f : 1f);
    githubButton.setAlpha(busy ? 0.55f : 1f);
  }

  /**
   * Checks the fields in order and stops at the first failure, so only one error shows at a time.
   * Both code and reset modes need a challenge issued for exactly the address now in the field,
   * together with a six-digit code.
   */
  public final void submit() {
    if (busy)
      return;
    clearErrors();
    if (!Patterns.EMAIL_ADDRESS.matcher(currentEmail()).matches()) {
      showFieldError(emailField, "请输入有效邮箱");
      return;
    }
    boolean password = mode.equals("password");
    boolean reset = mode.equals("reset");
    // Compares with the normalised address, so changing the email after requesting a code forces a
    // new code.
    if (!password && (challenge.isEmpty() || !sentEmail.equals(currentEmail()))) {
      showFieldError(emailField, "请先为当前邮箱获取验证码");
      return;
    }
    if (!password && !codeField.getText().toString().matches("[0-9]{6}")) {
      showFieldError(codeField, "请输入 6 位验证码");
      return;
    }
    if (mode.equals("code") && !agreementBox.isChecked()) {
      showStatus("请先阅读并同意服务条款与隐私政策", true);
      agreementBox.requestFocus();
      return;
    }
    if ((password || reset) && passwordField.length() == 0) {
      showFieldError(passwordField, "请输入密码");
      return;
    }
    // Reset needs at least 8 characters and a matching confirmation. The error goes to the
    // password field when it is too short, otherwise to the confirmation field.
    if (reset && (passwordField.length() < 8
        || !passwordField.getText().toString().equals(confirmField.getText()
            .toString()))) {
      showFieldError(passwordField.length() < 8 ? passwordField : confirmField,
          "新密码至少 8 位，且两次输入一致");
      return;
    }
    // The body always carries email, challenge, code and password, whatever the mode; the endpoint
    // chosen below decides which of them matter.
    JSONObject body = ApiClient.jsonOf("email", currentEmail(), "challenge", challenge, "code",
        codeField.getText().toString(), "password", passwordField.getText().toString());
    try {
      // JSONObject.put throws only on invalid values, so a failure here is ignored and the body is
      // sent without the extra flags.
      body.put("remember", true)
          .put("agreement", agreementBox.isChecked());
    } catch (Exception ignored) {
    }
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
    // Code mode and password mode both use the action "login", so handleAuthResult treats them the
    // same on success. Only the endpoint path differs.
    sendRequest(password ? "login" : reset ? "reset" : "login",
        password ? "/api/auth/login"
            : reset ? "/api/auth/native-login/password-reset"
                : "/api/auth/email-code/verify",
        "", "", body);
  }

  /**
   * Uses PKCE: 32 random bytes become a 43-character unpadded URL-safe Base64 verifier, and the
   * challenge sent is the URL-safe Base64 of its SHA-256 digest. The verifier travels only in the
   * ViewModel until handleAuthResult passes it to savePendingAuth.
   */
  public final void startOAuthLogin(String provider) {
    if (busy)
      return;
    try {
      byte[] verifierBytes = new byte[32];
      new SecureRandom().nextBytes(verifierBytes);
      String verifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      String calculatedChallenge = Base64.encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)),
          Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      sendRequest("oauth", "/api/auth/native-login/request", provider, verifier, ApiClient.jsonOf(
          "challenge", calculatedChallenge, "provider", provider));
    } catch (Exception e) {
      // Any failure while building the request ends busy mode and shows a retry message instead of
      // leaving the screen locked.
      setBusy(false);
      showStatus("无法准备登录，请重试", true);
    }
  }

  /**
   * Resets the result slots before posting, so a leftover result from an earlier request cannot be
   * mistaken for this one's answer.
   */
  public final void sendRequest(String action, String path, String provider, String verifier,
      JSONObject body) {
    // 将请求状态写入 ViewModel
    viewModel.action = action;
    viewModel.provider = provider;
    viewModel.verifier = verifier;
    viewModel.busy = true;
    viewModel.resultReady = false;
    viewModel.result = null;
    viewModel.error = null;

    // 执行网络请求，回调指向 ViewModel
    session.post(path, body, new CallbackDispatcher(viewModel, 4));

    // Turns on busy mode after the post is queued. progressMessage reads the action just stored,
    // so the status matches the request.
    setBusy(true);
    showStatus(progressMessage(), false);
  }

  /**
   * 恢复 ViewModel 中保存的请求状态，并处理已就绪的请求结果
   */
  public final void resumePendingAuth() {
    // Returns early when the activity is not active, leaving any result in the ViewModel for a
    // later call.
    if (!isActive())
      return;

    // 同步忙碌状态
    setBusy(viewModel.busy);

    // Results are consumed only once the activity is at least STARTED. Otherwise they stay in the
    // ViewModel until onResume calls again.
    if (viewModel.busy) {
      showStatus(progressMessage(), false);
    } else if (viewModel.resultReady
        && getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0) {
      // 1. 锁定并取出结果
      viewModel.resultReady = false;
      JSONObject res = viewModel.result;
      String err = viewModel.error;
      String act = viewModel.action;
      String prov = viewModel.provider;
      String ver = viewModel.verifier;

      // 2. 立即清空 ViewModel 里的引用
      viewModel.result = null;
      viewModel.verifier = "";

      // 3. 处理业务
      try {
        handleAuthResult(act, prov, ver, err, res);
      } finally {
        // 处理完了，最后检查有没有因忙碌而暂存的 OAuth 回调
        if (isActive() && !busy && viewModel.pendingCallback != null) {
          String cb = viewModel.pendingCallback;
          viewModel.pendingCallback = null;
          handleAuthCallback(new Intent().putExtra("auth_callback", cb));
        }
      }
    }
  }

  /**
   * Handles results in a fixed order: an error message first, then a missing body, then the
   * email-code and oauth actions, which stay on the screen. Every other action counts as a
   * completed login.
   */
  public final void handleAuthResult(String action, String value, String verifier, String error,
      JSONObject json) {
    if (error != null) {
      showStatus(error, true);
      return;
    }
    if (json == null) {
      showStatus("数据加载失败，请重试", true);
      return;
    }
    if (action.equals("email-code")) {
      challenge = json.optString("challenge");
      sentEmail = value;
      // 以发起请求时记录的时间戳计算倒计时
      retryAt = viewModel.requestTime + Math.max(0, json.optInt("retry_after", 60)) * 1000L;
      updateSendCodeButton();
      showStatus("验证码已发送，请查收邮箱", false);
      codeField.requestFocus();
      return;
    } else if (action.equals("oauth")) {
      try {
        String authUrl = json.getString("authorize_url");
        // Only relative paths under the OAuth prefix are accepted, and they are joined to a fixed
        // base URL, so the response cannot choose the page that opens.
        if (!authUrl.startsWith("/api/auth/oauth/"))
          throw new Exception();
        PlayerAppUtils.savePendingAuth(this, json.getString("flow"), verifier);
        showStatus("请在官方页面授权，完成后会返回 App", false);
        openUrl("https://media-service.example" + authUrl);
      } catch (Exception e) {
        // Any failure removes the saved flow, so a later callback cannot match a half-prepared
        // authorization.
        PlayerAppUtils.clearPendingAuth(this);
        showStatus("无法准备安全登录，请重试或使用邮箱登录", true);
      }
      return;
    }
    // A finished exchange removes the pending record, so the same callback cannot be exchanged
    // twice.
    if (action.equals("exchange"))
      PlayerAppUtils.clearPendingAuth(this);
    session.profile = json.optJSONObject("user");
    passwordField.setText("");
    confirmField.setText("");
    showToast(action.equals("reset") ? "密码已更新，已登录" : "登录成功");
    // When this screen is the only one in the task, MainActivity is started first, so finishing
    // does not leave the task empty.
    if (isTaskRoot())
      startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
  }

  /**
   * Disables the plain inputs and toggles directly. The send-code and OAuth buttons are refreshed
   * through their update methods, because they also depend on the countdown and the config flags.
   */
  public final void setBusy(boolean state) {
    this.busy = state;
    for (View view : new View[] {
        emailField, codeField, passwordField, confirmField, agreementBox,
        submitButton,
        codeModeButton, passwordModeButton, forgotButton, backButton,
        passwordToggle, confirmToggle
    })
      view.setEnabled(!busy);
    submitButton.setAlpha(busy ? 0.65f : 1);
    progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    updateSendCodeButton();
    updateOAuthButtons();
  }

  /**
   * The callback is checked in order: the URL shape, then the encrypted pending record, the
   * matching flow, a provider error, and finally the code format. Only after all of these does it
   * start the exchange.
   */
  public final void handleAuthCallback(Intent i) {
    String url = i.getStringExtra("auth_callback");
    if (url == null || !PlayerAppUtils.isAuthReturnUrl(url))
      return;
    // Removing the extra makes a repeated delivery of the same intent, for example after
    // recreation, a no-op.
    i.removeExtra("auth_callback");

    JSONObject pending = null;
    try {
      SharedPreferences sp = getSharedPreferences("auth-pending", MODE_PRIVATE);
      // The stored value is two Base64 parts split on ":", the GCM nonce and the ciphertext. A
      // missing value, a failed tag check or bad JSON all leave pending null.
      String[] parts = sp.getString("sealed", "").split(":");
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, PlayerAppUtils.getPendingAuthKey(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      pending = new JSONObject(new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
      // An expired record counts as absent, so an old flow cannot be completed.
      if (pending.optLong("expires") <= System.currentTimeMillis())
        pending = null;
    } catch (Exception ignored) {
    }

    if (pending == null)
      PlayerAppUtils.clearPendingAuth(this);

    Uri uri = Uri.parse(url);
    String currentFlow = uri.getQueryParameter("flow");
    // The flow in the URL must equal the one saved when authorization started, which ties the
    // callback to this device's own request.
    if (pending == null || currentFlow == null || !currentFlow.equals(pending.optString("flow"))) {
      showStatus("授权已失效或不属于当前登录，请重新开始", true);
      return;
    }
    if (uri.getQueryParameter("error") != null) {
      PlayerAppUtils.clearPendingAuth(this);
      showStatus("授权已取消，可以重新选择登录方式", false);
      return;
    }

    String code = uri.getQueryParameter("code");
    // Accepts exactly 43 URL-safe characters and rejects anything else before it is sent to the
    // server.
    if (code == null || !code.matches("[A-Za-z0-9_-]{43}")) {
      showStatus("授权返回无效，请重新登录", true);
      return;
    }

    // 正在处理其他请求时，先暂存回调，待结果处理完再继续
    if (busy) {
      viewModel.pendingCallback = url;
      return;
    }
    // Sends the stored verifier with the code, so the server can check it against the challenge
    // sent in startOAuthLogin.
    sendRequest("exchange", "/api/auth/native-login/exchange", "", "",
        ApiClient.jsonOf("flow", currentFlow, "verifier", pending.optString("verifier"), "code", code));
  }

  /**
   * Every message starts with "正在"; onCreate relies on that prefix to spot a stale progress
   * status. Any provider other than "github" is shown as Google.
   */
  public final String progressMessage() {
    switch (viewModel.action) {
      case "email-code":
        return "正在发送验证码…";
      case "oauth":
        return "正在连接 " + ("github".equals(viewModel.provider) ? "GitHub" : "Google") + "…";
      case "reset":
        return "正在验证并更新密码…";
      case "exchange":
        return "正在完成登录…";
      default:
        return "正在登录…";
    }
  }

  /**
   * Builds a single-line field with the shared styling. The focus listener gets the field so that
   * its border can follow focus.
   */
  public final EditText createEditText(int type, int id, String hint) {
    EditText field = new EditText(this);
    field.setId(id);
    field.setSingleLine(true);
    field.setInputType(type);
    field.setTextColor(textColor);
    field.setHintTextColor(hintColor);
    field.setTextSize(16);
    field.setHint(hint);
    field.setMinHeight(dp(54));
    field.setPadding(dp(15), dp(14), dp(15), dp(14));
    field.setBackground(fieldBackground(false));
    field.setSelectAllOnFocus(false);
    field.setOnFocusChangeListener(new FocusBackgroundListener(this, field));
    return field;
  }

  public final void clearErrors() {
    emailField.setError(null);
    codeField.setError(null);
    passwordField.setError(null);
    confirmField.setError(null);
  }

  public final void showFieldError(EditText field, String message) {
    showStatus(message, true);
    if (field != null) {
      field.setError(message);
      field.requestFocus();
    }
  }

  /**
   * The spinner follows the busy flag rather than the error argument, so a status shown while a
   * request runs keeps the spinner visible. An empty message hides the whole row.
   */
  public final void showStatus(String message, boolean error) {
    this.statusError = error;
    statusView.setText(message);
    statusView.setTextColor(error ? darkMode ? -23641 : -5036514 : hintColor);
    statusRow.setBackground(roundedBackground(
        error ? darkMode ? -13098199 : -3857 : darkMode ? surfaceColor : bgColor, 10));
    statusRow.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    progressBar.setVisibility(!busy ? View.GONE : View.VISIBLE);
  }

  /**
   * A focused field gets a 2dp accent border, any other field a 1dp stroke-coloured border.
   */
  public final GradientDrawable fieldBackground(boolean focused) {
    GradientDrawable drawable = roundedBackground(darkMode ? surfaceColor : -328707, 10);
    drawable.setStroke(dp(focused ? 2 : 1), focused ? accentColor : strokeColor);
    return drawable;
  }

  public final TextView createLabel(String text) {
    TextView label = createTextView(13, textColor, text);
    label.setTypeface(null, Typeface.BOLD);
    label.setPadding(0, 0, 0, dp(8));
    return label;
  }

  public final TextView createTextView(int size, int color, String text) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Both "服务条款" and "隐私政策" must appear in the text. A missing phrase gives indexOf -1 and setSpan
   * would throw.
   */
  public final TextView createLinkText(String text, int size) {
    TextView view = createTextView(size, hintColor, text);
    SpannableString spannable = new SpannableString(text);
    String[] links = { "服务条款", "隐私政策" };
    for (int index = 0; index < 2; index++) {
      String link = links[index];
      int start = text.indexOf(link);
      spannable.setSpan(new TermsLinkSpan(this, link), start, link.length() + start,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    view.setText(spannable);
    // Link spans respond to taps only when LinkMovementMethod is set.
    view.setMovementMethod(LinkMovementMethod.getInstance());
    view.setHighlightColor(selectedColor);
    return view;
  }

  public final Button createPrimaryButton(String text, Runnable action) {
    Button button = createButton(text, action);
    button.setMinHeight(dp(52));
    button.setMinimumHeight(dp(52));
    button.setPadding(dp(14), dp(12), dp(14), dp(12));
    GradientDrawable background = roundedBackground(darkMode ? bgColor : surfaceColor, 10);
    background.setStroke(dp(1), strokeColor);
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(575377896), background, null));
    return button;
  }

  /**
   * The 54dp end padding keeps text clear of the 48dp toggle placed with a 3dp end margin on top
   * of the field.
   */
  public final FrameLayout wrapWithToggle(EditText field) {
    FrameLayout frame = new FrameLayout(this);
    field.setPadding(dp(15), dp(14), dp(54), dp(14));
    frame.addView(field, new FrameLayout.LayoutParams(-1, -2));
    return frame;
  }

  public final Button createSocialButton(String text, int iconRes, Runnable action) {
    Button button = createPrimaryButton(text, action);
    button.setTextSize(14);
    Drawable icon = getDrawable(iconRes);
    // Only the GitHub icon is tinted with the text colour, so it stays visible in both themes.
    if (iconRes == R.drawable.login_github)
      icon.setTint(textColor);
    icon.setBounds(0, 0, dp(21), dp(21));
    button.setCompoundDrawablesRelative(icon, null, null, null);
    button.setCompoundDrawablePadding(dp(10));
    button.setContentDescription(text);
    return button;
  }

  public final View createSpacer(int height) {
    View spacer = new View(this);
    spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height)));
    return spacer;
  }

  public final Button createTabButton(String text, Runnable action) {
    Button button = createTextButton(text, action);
    button.setTextSize(13);
    button.setMinHeight(dp(42));
    button.setMinimumHeight(dp(42));
    button.setPadding(dp(6), dp(10), dp(6), dp(10));
    return button;
  }

  public final Button createTextButton(String text, Runnable action) {
    Button button = createButton(text, action);
    button.setTextColor(dividerColor);
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(4), dp(10), dp(4), dp(10));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(575377896), null, null));
    return button;
  }

  public final ImageButton createVisibilityToggle(EditText field, String tag) {
    ImageButton button = new ImageButton(this);
    button.setTag(tag);
    button.setImageResource(R.drawable.login_eye);
    button.setImageTintList(ColorStateList.valueOf(hintColor));
    button.setContentDescription("显示密码");
    button.setPadding(dp(12), dp(12), dp(12), dp(12));
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(575377896), roundedBackground(0, 22), null));
    button.setOnClickListener(new AccountClickListener(field, button, 2));
    return button;
  }

  /**
   * Returns "password" or "reset" unchanged and maps null or any other value to "code".
   */
  public static String normalizeMode(String value) {
    return "password".equals(value) || "reset".equals(value) ? value : "code";
  }

  /**
   * Trims and lower-cases with Locale.ROOT, so the comparison with sentEmail does not depend on
   * the device language.
   */
  public final String currentEmail() {
    return emailField
        .getText()
        .toString()
        .trim()
        .toLowerCase(Locale.ROOT);
  }

}
