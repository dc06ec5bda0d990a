/*
 * Holds a user's account data. fromXmlResponse builds it from the server's XML reply. For a
 * complete reply it stores the account at once through saveLocally, as JSON in the last_account
 * string preference. loadLastAccount later reads that JSON back into a new object. Defaults such
 * as userName Unknown and email na remain wherever a value is missing.
 */
package com.eltaza.otrapp2.pojo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.eltaza.otrapp2.App;
import com.eltaza.otrapp2.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class UserAccount {
    public long userId = 0;
    public String userName = "Unknown";
    public String photoUrl = "";
    public String email = "na";
    public String status = "na"; // e.g. premium
    public long paidUntil = 0; // stored in sec
    /**
     * Kept as BigDecimal and stored as a string in JSON so the decimal digits survive exactly,
     * e.g. 12.50 stays 12.50.
     */
    public BigDecimal points = new BigDecimal("0.00");

    @Override
    public final String toString() {
        // paidUntil is in seconds while DateFormat.format takes milliseconds, so 86400 becomes
        // 86400000 ms before formatting.
        return "id=" + userId + " name=" + userName + " email=" + email + " status=" + status
                + " until=" + paidUntil + "(" + DateFormat.format("yyyy-MM-dd HH:mm", paidUntil * 1000) + ")"
                + " points=" + points;
    }

    /**
     * Overwrites the last_account preference with all seven fields; if building the JSON fails,
     * whatever was put before the failure is still saved.
     */
    public final void saveLocally(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", userId);
            json.put("name", userName);
            json.put("photo", photoUrl);
            json.put("email", email);
            json.put("status", status);
            json.put("until", paidUntil);
            json.put("points", points.toString());
        } catch (JSONException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.log();
        }
        AppUtils.saveStringPreference(context, "last_account", json.toString());
    }

    public static @NonNull UserAccount loadLastAccount(Context context) {
        UserAccount user = new UserAccount();
        try {
            // With nothing saved, the default "{}" makes getLong("id") throw, so the defaults are
            // returned; a failure later keeps the fields read before it.
            JSONObject json = new JSONObject(AppUtils.getStringPreference(context, "last_account", "{}"));
            user.userId = json.getLong("id");
            user.userName = json.getString("name");
            user.photoUrl = json.getString("photo");
            user.email = json.getString("email");
            user.status = json.getString("status");
            user.paidUntil = json.getLong("until");
            user.points = new BigDecimal(json.getString("points"));
        } catch (JSONException e) {
            new StringBuilder("E::").append(e.toString());
            AppUtils.log();
        }
        return user;
    }

    public static @Nullable UserAccount fromXmlResponse(@NonNull String xml) {
        if (TextUtils.isEmpty(xml)) return null;
        // These plain-text server replies mean no usable account and return null before any XML
        // parsing.
        if ("USER_NOT_FOUND".equalsIgnoreCase(xml)) return null;
        if ("USER_DELETED".equalsIgnoreCase(xml)) return null;
        if ("ACCOUNT_NOT_ACTIVE".equalsIgnoreCase(xml)) return null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        UserAccount currentAccount = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            Element docEl = doc.getDocumentElement();
            if (docEl == null) return null;
            currentAccount = new UserAccount();
            // Without UNTIL or ID the account gets userId -1, keeps all other defaults and is not
            // saved.
            if (TextUtils.isEmpty(AppUtils.getElementText(docEl, "UNTIL")) || TextUtils.isEmpty(AppUtils.getElementText(docEl, "ID")))
                currentAccount.userId = -1;
            else {
                currentAccount.userId = Long.parseLong(AppUtils.getElementText(docEl, "ID"));
                currentAccount.email = AppUtils.getElementText(docEl, "EMAIL");
                currentAccount.status = AppUtils.getElementText(docEl, "STATUS");
                currentAccount.paidUntil = Long.parseLong(AppUtils.getElementText(docEl, "UNTIL"));
                currentAccount.points = new BigDecimal(AppUtils.getElementText(docEl, "GWP"));
                // Each complete account is saved right away, so loadLastAccount can return it
                // later.
                currentAccount.saveLocally(App.appContext.get());
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null if parsing failed before the account was created; otherwise the account, possibly
        // only the -1 placeholder.
        return currentAccount;
    }

    public final boolean isPremium() {
        // Case-insensitive, so PREMIUM also counts; the default na gives false.
        return "premium".equalsIgnoreCase(status);
    }
}
