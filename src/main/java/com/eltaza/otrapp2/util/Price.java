package com.eltaza.otrapp2.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

/**
 * Preis(angabe)
 */
public final class Price {

    /**
     * W&auml;hrung
     */
    private Currency currency = null;

    /**
     * Betrag/Summe
     */
    public BigDecimal amount = null;

    /**
     * Konstruktor
     *
     * @param amount Betrag als String
     */
    public Price(String amount) {
        if (TextUtils.isEmpty(amount)) {
            // Null or empty input is treated as 0. Any other non-numeric text makes BigDecimal
            // throw NumberFormatException.
            amount = "0";
        }
        // The currency is always the one for Locale.GERMANY and is not used in toString.
        this.currency = Currency.getInstance(Locale.GERMANY);
        this.amount = new BigDecimal(amount);
    }

    /**
     * als String (Betrag auf 2 Nachkommastellen gerundet)
     *
     * @return String
     */
    @NonNull
    @Override
    public final String toString() {
        // Rounds to two decimal places, with ties going to the even digit, and drops trailing
        // zeros: 12.345 gives "12.34", 0.125 gives "0.12", 30 gives "30" and 123 gives "123".
        return amount.setScale(2, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString();
    }
}
