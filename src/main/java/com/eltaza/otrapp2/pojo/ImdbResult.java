/*
 * Only declares NoImdbResultException, a checked exception with no fields or messages of its own.
 */
package com.eltaza.otrapp2.pojo;

public final class ImdbResult {
    public static class NoImdbResultException extends Exception {
    }
}
