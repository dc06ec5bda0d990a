/*
 * Holds a signup reply read from XML, where OK, MESSAGE and PASSWORD arrive as text, and turns it
 * into a success flag and a message for the user.
 */
package com.eltaza.otrapp2.api

import android.content.Context
import androidx.annotation.Keep
import com.eltaza.otrapp2.R
import com.tickaroo.tikxml.annotation.PropertyElement
import com.tickaroo.tikxml.annotation.Xml

@Xml
@Keep
data class SignupResult(
        @PropertyElement(name="OK") var success: String = "",
        @PropertyElement(name="MESSAGE") var message: String = "",
        @PropertyElement(name="PASSWORD") var password: String = ""
){
    /**
     * Only the exact lowercase text "true" counts as success, so "TRUE", "1" or an empty value all
     * give false.
     */
    fun ok(): Boolean {
        return success == "true"
    }
    fun localizedMessage(context: Context): String {
        return when(message){
            "EMAIL_NOT_VALID", "EMAIL_MISSING" -> context.getString(R.string.email_invalid)
            "EMAIL_ALREADY_SIGNED_UP","ACCOUNT_ALREADY_EXISTS" -> context.getString(R.string.email_exists)
            "ACCOUNT_CREATED" -> context.getString(R.string.account_created_x, password)
            else -> context.getString(R.string.oops_x, "$success - $message")
        }

    }
}
