/*
 * Checked exception that adds no fields or messages beyond Exception.
 */
package com.eltaza.otrapp2.http;

public class UserNotFoundException extends Exception {
}
