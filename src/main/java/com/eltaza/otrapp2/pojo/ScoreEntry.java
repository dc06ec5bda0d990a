/*
 * Holds one score line for a user with a reason, point counts, months and decodings, and formats
 * it as text.
 */
package com.eltaza.otrapp2.pojo;

import android.support.annotation.NonNull;

public final class ScoreEntry {
    public String user = null;
    public String reason = null;
    public int points = 0;
    public int bonusPoints = 0;
    public int totalPoints = 0;
    public int months = 0;
    public int decodings = 0;

    @NonNull
    @Override
    public String toString() {
        // Only user, reason and points appear in the text; the bonus and total points, months and
        // decodings are left out.
        return user + ": " + reason + " for " + points + " points";
    }
}
