/*
 * Sends each app event to three analytics backends at once: Firebase Analytics as a Bundle,
 * Crashlytics Answers as a typed event, and Google Analytics as a tracker hit map. A single shared
 * instance is created lazily. Every getInstance call reloads the last saved account, refreshes the
 * three backend handles and sets the Firebase user id, so callers must go through getInstance
 * before any track method. Purchases and content views turn a ScoreEntry into product data,
 * reading its points as hundredths of a price.
 */
package com.eltaza.otrapp2.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.pojo.ScoreEntry;
import com.eltaza.otrapp2.pojo.UserAccount;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public class Analytics {

    /**
     * Volatile, so that the double-checked creation below publishes a fully built instance to
     * other threads.
     */
    private static volatile Analytics instance;

    public Answers answers;
    public FirebaseAnalytics firebase;
    public Tracker tracker;
    private UserAccount account;

    public static Analytics getInstance(@NonNull final Context context) {

        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (Analytics.instance == null) synchronized (Analytics.class) {
            if (Analytics.instance == null) Analytics.instance = new Analytics();
        }

        // The account's userId is read below without a null check, so a last account must exist
        // whenever this runs.
        instance.account = UserAccount.loadLastAccount(context);
        instance.answers = Answers.getInstance();
        instance.firebase = FirebaseAnalytics.getInstance(context);
        instance.tracker = App.getTracker(App.TrackerType.APP_TRACKER);

        // Firebase expects a string id, so userId is passed through String.valueOf.
        instance.firebase.setUserId(String.valueOf(instance.account.userId));

        return Analytics.instance;
    }

    /**
     * The query is sent three ways: as the Firebase search term, as the Answers query, and as a
     * custom "string" field on a Search/Search GA event.
     */
    public final void trackSearch(@NonNull final String query) {

        Bundle firebaseSearch = new Bundle();
        {
            firebaseSearch.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        }
        this.firebase.logEvent(FirebaseAnalytics.Event.SEARCH, firebaseSearch);

        com.crashlytics.android.answers.SearchEvent answersSearch = new com.crashlytics.android.answers.SearchEvent();
        {
            answersSearch.putQuery(query);
        }
        this.answers.logSearch(answersSearch);

        // setNewSession makes each GA hit sent by these methods start a new session.
        Map<String, String> gaSearch = new HitBuilders.EventBuilder()
                .setCategory("Search").setAction("Search")
                .set("string", query)
                .setNewSession()
                .build();
        {

        }
        this.tracker.send(gaSearch);
    }

    /**
     * Firebase and GA receive the flag as the text "true" or "false". The login method is fixed to
     * Email.
     */
    public final void trackLogin(final boolean success) {

        Bundle firebaseLogin = new Bundle();
        {
            firebaseLogin.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Email");
            firebaseLogin.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(success));
        }
        this.firebase.logEvent(FirebaseAnalytics.Event.LOGIN, firebaseLogin);

        com.crashlytics.android.answers.LoginEvent answersLogin = new com.crashlytics.android.answers.LoginEvent();
        {
            answersLogin.putMethod("Email");
            answersLogin.putSuccess(true);
        }
        this.answers.logLogin(answersLogin);

        Map<String, String> gaLogin = new HitBuilders.EventBuilder()
                .setCategory("Login").setAction("Login")
                .set("success", String.valueOf(success))
                .setNewSession()
                .build();

        this.tracker.send(gaLogin);
    }

    /**
     * Uses the same three-backend layout as trackLogin, with sign-up events.
     */
    public final void trackSignUp(final boolean success) {

        Bundle firebaseSignUp = new Bundle();
        {
            firebaseSignUp.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Email");
            firebaseSignUp.putString(FirebaseAnalytics.Param.VALUE, String.valueOf(success));
        }
        this.firebase.logEvent(FirebaseAnalytics.Event.SIGN_UP, firebaseSignUp);

        SignUpEvent answersSignUp = new SignUpEvent();
        {
            answersSignUp.putMethod("Email");
            answersSignUp.putSuccess(false);
        }
        this.answers.logSignUp(answersSignUp);

        Map<String, String> gaSignUp = new HitBuilders.EventBuilder()
                .setCategory("Signup").setAction("Signup")
                .set("success", String.valueOf(success))
                .setNewSession()
                .build();

        this.tracker.send(gaSignUp);
    }

    /**
     * Carries no parameters: an empty Bundle, a bare Answers event and a Checkout/Start GA event.
     */
    public final void trackCheckout() {

        Bundle firebaseCheckout = new Bundle();
        {

        }
        this.firebase.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, firebaseCheckout);

        StartCheckoutEvent answersCheckout = new StartCheckoutEvent();
        {

        }
        this.answers.logStartCheckout(answersCheckout);

        Map<String, String> gaCheckout = new HitBuilders.EventBuilder()
                .setCategory("Checkout").setAction("Start")
                .setNewSession()
                .build();

        this.tracker.send(gaCheckout);
    }

    /**
     * Every backend gets score.user as the item id, score.reason as the item name and points /
     * 100.0 as the price. For example, 499 points become 4.99.
     */
    public final void trackPurchase(@NonNull final ScoreEntry score, @NonNull final String transactionId) {

        Product gaProduct = new Product()
                .setId(score.user)
                .setName(score.reason)
                .setPrice(score.points / 100.0);
        // Revenue equals the product's price, since one ScoreEntry is one item.
        ProductAction gaTransaction = new ProductAction("purchase")
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Demo Store")
                .setTransactionRevenue(score.points / 100.0);
        // The purchase action is set on the same builder as the product, so GA receives both in a
        // single screen-view hit.
        HitBuilders.ScreenViewBuilder gaBuilder = new HitBuilders.ScreenViewBuilder().addProduct(gaProduct);
        {
            gaBuilder.setProductAction(gaTransaction);
        }
        this.tracker.send(gaBuilder.build());

        com.crashlytics.android.answers.PurchaseEvent answersPurchase = new PurchaseEvent();
        {
            answersPurchase.putItemPrice(BigDecimal.valueOf(score.points / 100.0));
            // Answers always reports the price in euros.
            answersPurchase.putCurrency(Currency.getInstance("EUR"));
            answersPurchase.putItemName(score.reason);
            answersPurchase.putItemType("Premium");
            answersPurchase.putItemId(score.user);
            answersPurchase.putSuccess(true);
        }
        this.answers.logPurchase(answersPurchase);

        Bundle firebaseProduct = new Bundle();
        {
            firebaseProduct.putString("content", score.reason);
            firebaseProduct.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Premium");
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_ID, score.user);
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_NAME, score.reason);
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Premium");
            firebaseProduct.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
            // BigDecimal.valueOf keeps the double's shortest decimal text, and toPlainString
            // avoids exponent form. So 499 points are sent as "4.99".
            firebaseProduct.putString(FirebaseAnalytics.Param.PRICE, BigDecimal.valueOf(score.points / 100.0).toPlainString());
        }
        this.firebase.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, firebaseProduct);
    }

    /**
     * Reports a product detail view to all three backends. GA gets an impression in the "Premium
     * Dialog" list plus a detail action. Answers gets a content view keyed by transactionId.
     * Firebase gets a VIEW_ITEM event with the same keys as trackPurchase.
     */
    public final void trackContentView(@NonNull final ScoreEntry score, @NonNull final String transactionId) {

        Product gaProduct = new Product()
                .setId(score.user)
                .setName(score.reason)
                .setPrice(score.points / 100.0);
        ProductAction gaTransaction = new ProductAction("detail")
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Demo Store");
        HitBuilders.ScreenViewBuilder gaView = new HitBuilders.ScreenViewBuilder()
                .addImpression(gaProduct, "Premium Dialog")
                .addProduct(gaProduct);
        {
            gaView.setProductAction(gaTransaction);
        }
        this.tracker.send(gaView.build());

        ContentViewEvent answersProduct = new ContentViewEvent();
        {
            answersProduct.putContentName(score.reason);
            answersProduct.putContentType("Premium");
            answersProduct.putContentId(String.valueOf(transactionId));
        }
        this.answers.logContentView(answersProduct);

        Bundle firebaseProduct = new Bundle();
        {
            firebaseProduct.putString("content", score.reason);
            firebaseProduct.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Premium");
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_ID, score.user);
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_NAME, score.reason);
            firebaseProduct.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Premium");
            firebaseProduct.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
            firebaseProduct.putString(FirebaseAnalytics.Param.PRICE, BigDecimal.valueOf(score.points / 100.0).toPlainString());
        }
        this.firebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, firebaseProduct);
    }
} //-- Analytics --//
