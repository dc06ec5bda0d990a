/*
 * Shows the signed-in user's account. The locally cached account is drawn at once; loadProfile
 * then asks the API client for fresh data, stores points, status and paid-until in settings and
 * redraws. The display name and the rounded profile picture are fetched by e-mail address when
 * needed. Buttons start a premium upgrade check, open an external payment app to buy points, open
 * a website, or log out to the login screen, after which the activity is recreated. While resumed,
 * it listens on the event bus for snackbar messages and for premium-state changes, and a
 * premium-state change triggers another load.
 */
package com.eltaza.otrapp2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.eltaza.otrapp2.holder.ModelGroupPair;
import com.eltaza.otrapp2.helper.GravatarTask;
import com.eltaza.otrapp2.holder.TextIconSpec;
import com.eltaza.otrapp2.http.NamedItem;
import com.eltaza.otrapp2.http.OtrApiClient;
import com.eltaza.otrapp2.http.callback.MessageCallbackAdapter;
import com.eltaza.otrapp2.pojo.UserAccount;
import com.eltaza.otrapp2.settings.AppSettings;
import com.eltaza.otrapp2.util.Analytics;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.PremiumChecker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Each successful load replaces this wholesale. showProfile reads it, so it must be set before
     * any call to that method.
     */
    private UserAccount profile = null;

    private ConstraintLayout rootLayout = null;
    private ImageView profileImage = null;
    private TextView nameView = null;
    private TextView emailView = null;
    private TextView centsView = null;
    private TextView statusView = null;
    private TextView errorView = null;
    private Button buyCentsButton = null;
    private Button upgradeButton = null;
    private Button websiteButton = null;
    private Button logoutButton = null;

    @Override
    public void onCreate (@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Read from local storage so the screen has content before the network reply arrives.
        profile = UserAccount.loadLastAccount(this);

        rootLayout = (ConstraintLayout) findViewById(R.id.root_layout);
        nameView = (TextView) findViewById(R.id.name);
        emailView = (TextView) findViewById(R.id.email);
        centsView = (TextView) findViewById(R.id.cents);
        statusView = (TextView) findViewById(R.id.status);
        errorView = (TextView) findViewById(R.id.error);
        buyCentsButton = (Button) findViewById(R.id.buy_cents);
        upgradeButton = (Button) findViewById(R.id.upgrade);
        websiteButton = (Button) findViewById(R.id.website);
        logoutButton = (Button) findViewById(R.id.logout);
        profileImage = (ImageView) findViewById(R.id.profile_image);

        showProfile();

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The button is re-enabled only in loadProfile's callbacks, which run after the
                // load started in onCreate or after a premium-state event.
                upgradeButton.setEnabled(false);
                PremiumChecker.checkPremium(ProfileActivity.this);
            }
        });

        buyCentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    Intent paymentIntent = new Intent();
                    try {
                        // The activity's own ApplicationInfo is sent as the "target" extra of the
                        // payment screen. If the lookup throws, a different activity of the same
                        // app is started with no extra.
                        ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), 0);
                        paymentIntent.setComponent(new ComponentName("de.pritatra.chargeup", "de.pritatra.chargeup.PaymentOptionActivity"));
                        paymentIntent.putExtra("target", info);
                    }
                    catch (PackageManager.NameNotFoundException nnfe) {

                        // if not found check chargeup
                        paymentIntent.setComponent(new ComponentName("de.pritatra.chargeup", "de.pritatra.chargeup.TargetActivity"));
                    }

                    Analytics.getInstance(getApplicationContext()).trackCheckout();

                    // If the payment app is missing, this start throws ActivityNotFoundException.
                    // Both catch blocks below show the same launch-or-install prompt with the same
                    // texts.
                    startActivityForResult(paymentIntent, 1);
                }
                catch (IllegalArgumentException iae) {
                    String messageTitle = getString(R.string.install_chargeup_title);
                    String messageBody = getString(R.string.install_chargeup_why);
                    String messageLater = getString(R.string.install);
                    AppUtils.promptLaunchOrInstall(ProfileActivity.this, "de.pritatra.chargeup", messageTitle, messageBody, messageLater, new Bundle());
                }
                catch (ActivityNotFoundException anf) {
                    String messageTitle = getString(R.string.install_chargeup_title);
                    String messageBody = getString(R.string.install_chargeup_why);
                    String messageLater = getString(R.string.install);
                    AppUtils.promptLaunchOrInstall(ProfileActivity.this, "de.pritatra.chargeup", messageTitle, messageBody, messageLater, new Bundle());
                }
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                Uri webBrowsePage = Uri.parse("https://www.videoportal.example");
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(webBrowsePage);
                // Request code 1 is shared with the payment screen. onActivityResult acts only on
                // code 2, so returning from either screen changes nothing here.
                startActivityForResult(webIntent, 1);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                logout();
            }
        });

        loadProfile();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Registration follows the resumed state, so events posted while another screen is in
        // front are not received here.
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

    // event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSnack (@NonNull TextIconSpec textIconSpec) {

        // prepare span
        SpannableStringBuilder messageSpan = new SpannableStringBuilder();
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

        // Spans are built as on the login screen, with an ImageSpan on a leading space when the
        // icon id is positive. Here the snackbar is anchored to the root layout.
        Snackbar.make(rootLayout, messageSpan, textIconSpec.duration).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserPremiumStateChanged (@NonNull ModelGroupPair premiumPair) {
        // The message names the account's e-mail and its new group. The account is then reloaded
        // so points, status and the upgrade button reflect the change.
        AppUtils.postMessageWithDuration(getString(R.string.account_x_updated_to_y,
                premiumPair.model.email, premiumPair.group.user), Snackbar.LENGTH_LONG);
        loadProfile();
    }

    /**
     * Draws every field from profile and is called again after each successful load. Here the
     * error text and the upgrade button are only ever hidden, never shown, so a later call does
     * not bring them back.
     */
    private void showProfile() {
        // The name is hidden when empty or equal to the localized "unknown" text, until GravatarTask
        // brings it for the e-mail.
        if (!TextUtils.isEmpty(profile.userName) && !profile.userName.equals(getString(R.string.unknown))) {
            nameView.setText(profile.userName);
        }
        else {
            nameView.setVisibility(View.GONE);
            new GravatarTask(this, new GravatarTask.GravatarCallback() {
                @Override
                public void onProfileLoaded (@NonNull NamedItem item) {
                    // The name found is kept in profile and saved to settings; onNoProfile leaves
                    // the name view hidden.
                    profile.userName = item.label;
                    nameView.setText(profile.userName);
                    nameView.setVisibility(View.VISIBLE);
                    AppSettings settings = AppSettings.getInstance(ProfileActivity.this).load();
                    settings.userName = profile.userName;
                    settings.save(ProfileActivity.this);
                }
                @Override
                public void onNoProfile () { }
            }).execute(profile.email);
        }

        final String pointsString = profile.points.toString();
        final String pointsFull = getString(R.string.x_points, pointsString);
        final String statusFull = getString(R.string.status_x, profile.status);

        SpannableStringBuilder ssbPoints = new SpannableStringBuilder(pointsFull);
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent));
        // Only the first occurrence of the number in the formatted text is coloured. For example,
        // 250 in "You have 250 points" gets the span from 9 to 12.
        ssbPoints.setSpan(fcsRed, pointsFull.indexOf(pointsString), pointsFull.indexOf(pointsString) + pointsString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder ssbStatus = new SpannableStringBuilder(statusFull);
        // The status follows the same rule: the first place its text appears in the formatted line
        // is coloured.
        ssbStatus.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), statusFull.indexOf(profile.status), statusFull.indexOf(profile.status) + profile.status.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        emailView.setText(profile.email);
        centsView.setText(ssbPoints);
        statusView.setText(ssbStatus);
        // A userId of -1 keeps the error line visible; in that case loadProfile gives it the
        // reactivation text.
        if (profile.userId != -1L) {
            errorView.setVisibility(View.GONE);
        }
        if (profile.isPremium()) {
            upgradeButton.setVisibility(View.GONE);
        }

        // setup image view
        profileImage.post(new Runnable() {
            @Override
            public void run () {
                RoundedTransformationBuilder builder = new RoundedTransformationBuilder ()
                        .borderColor (Color.argb(100, 0,0,0))
                        .borderWidthDp (5.0f)
                        .cornerRadiusDp ((float) (profileImage.getHeight () / 2));
                builder.oval (false);
                Transformation transformation = builder.build ();

                String profileImageUrl = OtrApiClient.getInstance(ProfileActivity.this).getGravatarUrl(profile.email, 256);
                Picasso
                        .with(ProfileActivity.this)
                        .load(profileImageUrl)
                        .transform(transformation)
                        .resize(profileImage.getHeight(), profileImage.getHeight())
                        .tag(ProfileActivity.this)
                        .into(profileImage);
            }
        });
    }

    /**
     * Fetches the account for the e-mail in settings and sorts the reply into three cases. A
     * userId of -1 shows the reactivation text, a paidUntil of 0 opens the login screen, and any
     * other reply hides the error and caches points, status and paid-until in settings. In each
     * case the reply becomes profile, the upgrade button is re-enabled and the screen is redrawn.
     * On failure the previous profile stays on screen with an error text.
     */
    private void loadProfile() {
        final AppSettings settings = AppSettings.getInstance(this).load();
        OtrApiClient.getInstance(this).loadUserInfo(settings.getEmail(), new MessageCallbackAdapter() {
            @Override
            public void handleMessage (@NonNull UserAccount userAccount) {
                profile = userAccount;
                if (profile.userId == -1L) {
                    errorView.setText(R.string.reactivate);
                    errorView.setVisibility(View.VISIBLE);
                }
                else if (profile.paidUntil == 0L) {
                    Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
                    startActivity(i);
                }
                else {
                    errorView.setVisibility(View.GONE);
                    settings.points = profile.points;
                    settings.status = profile.status;
                    settings.until = profile.paidUntil;
                    settings.save(ProfileActivity.this);
                }
                upgradeButton.setEnabled(true);
                showProfile();
            }
            @Override
            public void handleFailure () {
                errorView.setText(R.string.error_get_account);
                errorView.setVisibility(View.VISIBLE);
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Stores empty credentials and overwrites the cached account with an empty one, then opens the
     * login screen. This activity is not finished: back from the login it shows the account then
     * stored.
     */
    private void logout () {
        AppSettings.getInstance(this).saveCredentials(this, "", "");
        // remove stuff
        new UserAccount().saveLocally(this);

        Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
        startActivityForResult(i, 2);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Recreating reruns onCreate, which reads the locally stored account again and starts a
        // new load.
        if (requestCode == 2) {
            recreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only logout is handled here; every item, including the up button, is also passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_logout:
                logout();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
