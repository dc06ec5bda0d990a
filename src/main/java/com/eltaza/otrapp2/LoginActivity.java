/*
 * Collects an e-mail and password, then either creates an account or signs in through the API
 * client, and reports the outcome to the calling activity with a result code. The e-mail field is
 * prefilled from saved settings. It can also be filled from a device account, either through the
 * system chooser or through a dialog of local accounts once the accounts permission is granted.
 * Sign-up and login each run one network call on a new thread, post the outcome back to the main
 * looper and keep their button disabled meanwhile. Messages arriving over the event bus are shown
 * as snackbars while the activity is resumed.
 */
package com.eltaza.otrapp2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.UserNotFoundException;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends AppCompatActivity {

    TextInputLayout emailLayout = null;
    TextInputLayout passwordLayout = null;
    EditText emailInput = null;
    EditText passwordInput = null;
    Button loginButton = null;
    Button signupButton = null;
    SmoothProgressBar progressBar = null;
    private RelativeLayout snackbarContainer = null;

    private final Pattern emailPattern = Pattern.compile("^[-a-zA-Z0-9#_~!$&'()*+,;=:.\"<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$");

    @Override
    protected void onCreate (@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyForcedLanguage(this);
        setContentView(R.layout.activity_login);

        FloatingActionButton accountSearchBtn = (FloatingActionButton) findViewById(R.id.account_search);
        emailLayout = (TextInputLayout) findViewById(R.id.input_layout_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.input_layout_password);
        emailInput = (EditText) findViewById(R.id.email);
        passwordInput = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        signupButton = (Button) findViewById(R.id.signup);
        Button signupLater = (Button) findViewById(R.id.signup_later);
        progressBar = (SmoothProgressBar) findViewById(R.id.progress);
        snackbarContainer = (RelativeLayout) findViewById(R.id.snackbarPosition);

        // restore last input
        AppSettings settings = AppSettings.getInstance(this).load();
        // Only the saved e-mail is restored here; the password field always starts empty.
        emailInput.setText(settings.getEmail());

        emailInput.addTextChangedListener(new TextWatcher () {
            public void afterTextChanged (Editable editable) {
                // This runs after every edit on the whole field, so the error follows each
                // keystroke, and an empty field fails the pattern and shows the error. The check
                // only marks the field: neither sign-up nor login consults the pattern.
                if (emailPattern.matcher(emailInput.getText()).matches()) {
                    emailLayout.setError("");
                }
                else {
                    emailLayout.setError(getText(R.string.email_invalid));
                }
            }
            public void beforeTextChanged (CharSequence s, int start, int count, int after) { }
            public void onTextChanged (CharSequence s, int start, int before, int count) { }
        });

        accountSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                chooseAccount();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                onLoginButtonClicked();
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Both errors are cleared and the button is disabled so one sign-up request runs
                // at a time. The button is re-enabled on the early return below or once the reply
                // is handled.
                emailLayout.setError("");
                passwordLayout.setError("");
                signupButton.setEnabled(false);
                final String email = emailInput.getText().toString().replaceAll(" ", "");
                if (TextUtils.isEmpty(email)) {
                    emailLayout.setError(getText(R.string.email_invalid));
                    signupButton.setEnabled(true);
                    return;
                }
                // switch to async
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run () {
                        // This is a blocking call on the worker thread; its raw reply is handed
                        // unchanged to the main-thread runnable below.
                        final String result = OtrApiClient.getInstance(LoginActivity.this).signUp(email);
                        // fire back to main thread
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run () {
                                // This runs on the main looper, as view updates must. The button
                                // is re-enabled before the reply is parsed, so every return path
                                // below leaves it usable.
                                signupButton.setEnabled(true);
                                progressBar.setVisibility(View.INVISIBLE);
                                // A null or empty reply skips all parsing and gives no message to
                                // the user.
                                if (!TextUtils.isEmpty(result)) {
                                    // Only the first <MESSAGE> and <PASSWORD> pairs are read. A
                                    // reply without a message is ignored; a missing password is
                                    // empty. The groups are non-greedy and '.' does not cross line
                                    // breaks, so a value spanning lines is not found.
                                    Pattern messageP = Pattern.compile("<MESSAGE>(.*?)</MESSAGE>");
                                    Matcher messageM = messageP.matcher(result);
                                    Pattern passwordP = Pattern.compile("<PASSWORD>(.*?)</PASSWORD>");
                                    Matcher passwordM = passwordP.matcher(result);
                                    if (!messageM.find()) {
                                        return;
                                    }
                                    String message = messageM.group(1);
                                    String password = passwordM.find() ? passwordM.group(1) : "";
                                    // On ACCOUNT_CREATED the returned password is put in the
                                    // field, so the login started when the dialog closes uses it.
                                    // If the activity is already finishing, the field is still
                                    // filled but neither the dialog nor the tracking happens.
                                    if ("ACCOUNT_CREATED".equals(message)) {
                                        passwordInput.setText(password);

                                        if (!isFinishing()) {
                                            new AlertDialog.Builder(LoginActivity.this)
                                                    .setTitle(R.string.signup)
                                                    .setMessage(R.string.account_created)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick (DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss (DialogInterface dialog) {
                                                            // Any dismissal, through OK or by cancelling the
                                                            // dialog, starts the login with the filled-in
                                                            // fields.
                                                            onLoginButtonClicked();
                                                        }
                                                    })
                                                    .create()
                                                    .show();

                                            Analytics.getInstance(getApplicationContext()).trackSignUp(true);
                                        }
                                    }
                                    else {
                                        // A message other than the three handled codes gives no
                                        // feedback beyond the re-enabled button and sends no
                                        // tracking event.
                                        if ("EMAIL_ALREADY_SIGNED_UP".equals(message)) {
                                            emailLayout.setError(getText(R.string.email_exists));

                                            Analytics.getInstance(getApplicationContext()).trackSignUp(false);

                                        } else if ("EMAIL_NOT_VALID".equals(message) || "EMAIL_MISSING".equals(message)) {
                                            emailLayout.setError(getText(R.string.email_invalid));

                                            Analytics.getInstance(getApplicationContext()).trackSignUp(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                t.start();
            }
        });

        signupLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // possibility to sign up later
                AppSettings.saveCredentials(LoginActivity.this, "", "");
                LoginActivity.this.setResult(102);
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * Without the accounts permission this only requests it under code 111.
     * onRequestPermissionsResult calls back into this method when the permission is granted, so
     * the chooser opens without a second tap.
     */
    private void chooseAccount() {
        if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 111);
            return;
        }

        AccountManager accountManager = AccountManager.get(LoginActivity.this);

        // after API level 23 we may use a more modern way to choose an account
        if ( Build.VERSION.SDK_INT >= 23 ) {
            // On API 23 and later the system chooser opens with no filters, and the pick arrives
            // in onActivityResult under code 5000. This path returns before the focus move at the
            // end.
            Intent chooseAccount = AccountManager.newChooseAccountIntent (null, null, null, null, null, null, null);
            startActivityForResult(chooseAccount, 5000);
            return;
        }

        // Older versions list the accounts directly, and only names containing '@' are offered.
        // The HashSet drops duplicates, so the same address under two account types appears once,
        // and the order is not fixed.
        Account[] accounts = accountManager.getAccounts();
        HashSet<String> nicks = new HashSet<>();
        for (Account a : accounts) {
            if (a.name.contains("@")) {
                nicks.add(a.name);
            }
        }
        final CharSequence[] names = nicks.toArray(new CharSequence[nicks.size()]);
        // When no name qualifies, a short timed message is shown instead of an empty dialog.
        if (names.length > 0) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.account)
                    .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            emailInput.setText(names[which]);
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
        else {
            AppUtils.postMessageTimed(LoginActivity.this, R.string.no_login, Snackbar.LENGTH_SHORT);
        }
        // This runs right after the dialog is shown, not after a pick, so the password field gets
        // focus and the keyboard opens while the choice is still open. It also runs when no
        // account was found.
        passwordInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordInput, 0);
    }

    @Override
    public void onBackPressed () {
        // Result code 50 is set before finishing, so the caller sees it rather than 100 from a
        // login or 102 from skipping sign-up.
        setResult(50);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Registration follows the resumed state, so onSnack only receives events while this
        // screen is in front. The isRegistered guards prevent EventBus from rejecting a second
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 111:
                // An empty grant array counts as refused; only a grant retries chooseAccount, and
                // a refusal does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseAccount();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 5000:
                // The result code is tested first, so a cancelled chooser, which may return no
                // data, never reaches the data lookup. Only the account name is put in the field.
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    String email = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    emailInput.setText(email);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the fields, stores them as credentials and checks them on a worker thread. It is
     * called by the login button and after the sign-up success dialog closes. The login button
     * stays disabled from here until an error path or the main-thread result re-enables it.
     */
    private void onLoginButtonClicked() {
        emailLayout.setError("");
        passwordLayout.setError("");
        loginButton.setEnabled(false);
        String email = emailInput.getText().toString().replaceAll(" ", "");
        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getText(R.string.email_invalid));
            loginButton.setEnabled(true);
            return;
        }
        String password = passwordInput.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            new StringBuilder("Attempt login with ").append(email);
            AppUtils.logDebug();

            // Credentials are stored before the network call, which takes no arguments and so
            // works from the stored values. Every failure path ends in showLoginError, which
            // clears them again.
            AppSettings.getInstance(LoginActivity.this).saveCredentials(LoginActivity.this, email, password);
            // switch to async
            Thread t = new Thread(new Runnable() {

                // This is written on the worker and read in the runnable posted afterwards through
                // the main looper's queue. It stays false when the call throws
                // UserNotFoundException.
                boolean success = false;

                @Override
                public void run () {
                    try {
                        String logged_in = OtrApiClient.getInstance(LoginActivity.this).loginWithSavedCredentials();
                        // These three codes end the worker early through showLoginError, which
                        // does its own main-thread reset, so the result runnable below is never
                        // posted.
                        if ("LOGIN_LOCKED".equals(logged_in)) {
                            showLoginError(R.string.user_login_locked);
                            return;
                        } else if ("PASSWORD_WRONG".equals(logged_in)) {
                            showLoginError(R.string.failed_login);
                            return;
                        } else if ("ACCOUNT_NOT_ACTIVE".equals(logged_in)) {
                            showLoginError(R.string.user_login_not_active);
                            return;
                        }
                        new StringBuilder("Login: ").append(logged_in).append(" (len=").append(logged_in.length()).append(")");
                        AppUtils.logDebug();
                        // Any other reply counts as success only if the whole string is 22 to 40
                        // letters, digits, commas or hyphens. A 30-character token passes; a
                        // 21-character reply, or one containing a space, fails and is reported as
                        // a generic login failure.
                        String pattern = "^[a-zA-Z0-9,-]{22,40}$";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(logged_in);
                        success = m.find();
                    } catch (UserNotFoundException unfe) {
                        new StringBuilder("E::").append(unfe.toString());
                        AppUtils.logError();
                    }
                    // fire back to main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run () {
                            loginButton.setEnabled(true);
                            progressBar.setVisibility(View.INVISIBLE);
                            if (success) {
                                Analytics.getInstance(getApplicationContext()).trackLogin(true);

                                AppUtils.saveBooleanPreference(LoginActivity.this, "seen.login.activity", true);

                                AppUtils.postMessageWithDuration(LoginActivity.this, R.string.user_login_success, Snackbar.LENGTH_SHORT);
                                // Result code 100 is the one that marks a successful login to the
                                // caller; the success snackbar is posted before the activity
                                // finishes.
                                LoginActivity.this.setResult(100);
                                LoginActivity.this.finish();
                            }
                            else {
                                Analytics.getInstance(getApplicationContext()).trackLogin(false);

                                showLoginError(R.string.user_login_failure);
                            }
                        }
                    });
                }
            });
            t.start();
        } else {
            passwordLayout.setError(getText(R.string.pwd_empty));
            loginButton.setEnabled(true);
        }
    }

    /**
     * Clears the stored credentials at once on the calling thread. It then posts the snackbar and
     * the button and progress-bar reset through snackbarContainer, so it can be called from the
     * worker thread as well as the main thread.
     */
    final void showLoginError (@StringRes final int errorId) {
        AppSettings.getInstance(LoginActivity.this).saveCredentials(LoginActivity.this, "", "");
        snackbarContainer.post(new Runnable() {
            @Override
            public void run () {
                AppUtils.postMessageWithDuration(LoginActivity.this, errorId, Snackbar.LENGTH_SHORT);
                loginButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    // event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack (@NonNull TextIconSpec textIconSpec) {

        // prepare span
        SpannableStringBuilder messageSpan = new SpannableStringBuilder();
        // A zero or negative icon id means no icon. With an icon, one space is appended and
        // covered by an ImageSpan over the range length-1 to length, which is 0 to 1, so the
        // picture sits before the text.
        if (textIconSpec.iconRes > 0) {
            messageSpan.append(" ");
            messageSpan.setSpan(
                    new ImageSpan(this, textIconSpec.iconRes),
                    messageSpan.length()-1,
                    messageSpan.length(),
                    0
            );
        }
        messageSpan.append(textIconSpec.text);

        Snackbar.make(snackbarContainer, messageSpan, textIconSpec.duration).show();
    }
}
