/*
 * Reads and writes AccountResult as XML for the TikXml library through binders registered by
 * element name. Construction fills a map from child element name to binder; fromXml rejects or
 * skips attributes, then routes each child element to its binder along with a fresh ParsedValues,
 * and finally builds the AccountResult from that holder. toXml goes the other way, emitting one
 * child per field under the given or default element name. The element names here must match the
 * PropertyElement names on AccountResult for both directions to agree.
 */
package com.eltaza.otrapp2.api

import app.xml.api.adapter.CentsBinder
import app.xml.api.adapter.DateTimeConverter
import app.xml.api.adapter.DecimalConverter
import app.xml.api.adapter.DecodingsBinder
import app.xml.api.adapter.DecodingsLeftBinder
import app.xml.api.adapter.EmailBinder
import app.xml.api.adapter.FreeStreamUntilBinder
import app.xml.api.adapter.FreeStreamUntilNiceBinder
import app.xml.api.adapter.IdBinder
import app.xml.api.adapter.StatusBinder
import app.xml.api.adapter.StatusNiceBinder
import app.xml.api.adapter.UntilBinder
import app.xml.api.adapter.UntilNiceBinder
import com.tickaroo.tikxml.TikXmlConfig
import com.tickaroo.tikxml.TypeConverterNotFoundException
import com.tickaroo.tikxml.XmlReader
import com.tickaroo.tikxml.XmlWriter
import com.tickaroo.tikxml.typeadapter.ChildElementBinder
import com.tickaroo.tikxml.typeadapter.TypeAdapter
import m.c.a.b_2
import java.io.IOException
import java.math.BigDecimal
import java.util.HashMap

class `AccountResult$$TypeAdapter` : TypeAdapter<AccountResult> {

    /**
     * Keyed by exact, case-sensitive element name; a child whose name is not a key here counts as
     * unread XML in fromXml.
     */
    @JvmField
    var childElementBinders: MutableMap<String, ChildElementBinder<ParsedValues>> = HashMap()
    /**
     * Turns the cents BigDecimal into GWP text in toXml; any exception it throws other than
     * TypeConverterNotFoundException reaches the caller wrapped in IOException.
     */
    @JvmField
    var typeConverter1 = DecimalConverter()
    /**
     * Does the same for the UNTIL value, with the same wrapping of its exceptions.
     */
    @JvmField
    var typeConverter2 = DateTimeConverter()

    /**
     * Every binder receives this adapter, and the map is filled here in the constructor, so it is
     * complete before fromXml can run. Registration order has no effect on lookup.
     */
    init {
        childElementBinders["STATUSNICE"] = StatusNiceBinder(this)
        childElementBinders["GWP"] = CentsBinder(this)
        childElementBinders["STATUS"] = StatusBinder(this)
        childElementBinders["FREESTREAMUNTILNICE"] = FreeStreamUntilNiceBinder(this)
        childElementBinders["FREESTREAMUNTIL"] = FreeStreamUntilBinder(this)
        childElementBinders["DECODINGS_LEFT"] = DecodingsLeftBinder(this)
        childElementBinders["DECODINGS"] = DecodingsBinder(this)
        childElementBinders["ID"] = IdBinder(this)
        childElementBinders["EMAIL"] = EmailBinder(this)
        childElementBinders["UNTIL"] = UntilBinder(this)
        childElementBinders["UNTILNICE"] = UntilNiceBinder(this)
    }

    /**
     * Reads one AccountResult from the element the reader is inside: attributes first, then
     * children and text, until neither remains. In strict mode (exceptionOnUnreadXml) any unmapped
     * attribute, element or text throws IOException instead of being skipped.
     */
    @Throws(IOException::class)
    override fun fromXml(reader: XmlReader, config: TikXmlConfig): AccountResult {
        // Created fresh for each call, so the adapter keeps no parse state from one document to
        // the next.
        val parsedValues = ParsedValues()

        while (reader.hasAttribute()) {

            val attributeName = reader.nextAttributeName()

            // namespace declarations are ignored even in strict mode
            if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
                val errorMessage = "Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.path + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                throw IOException(errorMessage)
            } else {
                reader.skipAttributeValue()
            }
        }

        // Loops until the element has neither another child nor text content left, which marks the
        // end of its body.
        while (true) {
            if (reader.hasElement()) {
                reader.beginElement()
                val elementName = reader.nextElementName()
                // Null for any name not registered in the init block, for example a lowercase
                // <id>, since the keys are case-sensitive.
                val childElementBinder = childElementBinders[elementName]

                if (childElementBinder != null) {
                    childElementBinder.fromXml(reader, config, parsedValues)
                    // The binder handles only the child's content; closing the child here lets the
                    // next hasElement call look at its sibling.
                    reader.endElement()
                } else {
                    if (config.exceptionOnUnreadXml()) {
                        val errorMessage = "Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.path + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                        throw IOException(errorMessage)
                    } else {
                        // skipRemainingElement consumes the rest of the unknown child, so unlike
                        // the mapped branch no endElement follows.
                        reader.skipRemainingElement()
                    }
                }
            } else {
                // Bare text between the child tags is never mapped to any field.
                if (reader.hasTextContent()) {
                    if (config.exceptionOnUnreadXml()) {
                        val errorMessage = "Could not map the xml element's text content at path '" + reader.path + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build()."
                        throw IOException(errorMessage)
                    } else {
                        reader.skipTextContent()
                    }
                } else {
                    break
                }
            }
        }


        // A field whose element the response lacks gets the default declared on AccountResult.
        val userInfoBean = AccountResult(
            parsedValues.id,
            parsedValues.email ?: "",
            parsedValues.freeStreamUntil ?: "-",
            parsedValues.freeStreamUntilNice ?: "-",
            parsedValues.status ?: "",
            parsedValues.statusNice ?: "",
            parsedValues.until ?: b_2(0L),
            parsedValues.untilNice ?: "",
            parsedValues.cents ?: BigDecimal.ZERO,
            parsedValues.decodings,
            parsedValues.decodingsLeft
        )

        // Example: with ID and DECODINGS read into parsedValues as 7 and 3 and nothing else
        // present, the result has id 7, decodings 3, decodingsLeft 0, email "", both
        // FREESTREAMUNTIL fields "-", until b_2(0L) and cents zero.
        return userInfoBean
    }

    /**
     * Writes nothing at all for a null value, not even an empty element. Children come out in a
     * fixed order, STATUSNICE first and UNTILNICE last, which differs from the order of
     * AccountResult's constructor.
     */
    @Throws(IOException::class)
    override fun toXml(writer: XmlWriter, config: TikXmlConfig, value: AccountResult?, elementName: String?) {
        if (value == null) {
            return
        }

        // Example: a null elementName opens <accountResult>, while passing "ACCOUNT" opens
        // <ACCOUNT>.
        if (elementName == null) {
            writer.beginElement("accountResult")
        } else {
            writer.beginElement(elementName)
        }

        if (value.statusNice != null) {
            writer.beginElement("STATUSNICE")
            if (value.statusNice != null) {
                writer.textContent(value.statusNice)
            }
            writer.endElement()
        }

        if (value.cents != null) {
            writer.beginElement("GWP")
            if (value.cents != null) {
                // Only converter failures are wrapped here; TypeConverterNotFoundException passes
                // through unchanged, so the caller still sees its own type.
                try {
                    writer.textContent(typeConverter1.write(value.cents))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }

            }
            writer.endElement()
        }

        if (value.status != null) {
            writer.beginElement("STATUS")
            if (value.status != null) {
                writer.textContent(value.status)
            }
            writer.endElement()
        }

        if (value.freeStreamUntilNice != null) {
            writer.beginElement("FREESTREAMUNTILNICE")
            if (value.freeStreamUntilNice != null) {
                writer.textContent(value.freeStreamUntilNice)
            }
            writer.endElement()
        }

        if (value.freeStreamUntil != null) {
            writer.beginElement("FREESTREAMUNTIL")
            if (value.freeStreamUntil != null) {
                writer.textContent(value.freeStreamUntil)
            }
            writer.endElement()
        }

        // Int and Long fields have no null case and are always written, so a count of zero still
        // produces an element.
        writer.beginElement("DECODINGS_LEFT")
        writer.textContent(value.decodingsLeft)
        writer.endElement()

        writer.beginElement("DECODINGS")
        writer.textContent(value.decodings)
        writer.endElement()

        writer.beginElement("ID")
        writer.textContent(value.id)
        writer.endElement()

        if (value.email != null) {
            writer.beginElement("EMAIL")
            if (value.email != null) {
                writer.textContent(value.email)
            }
            writer.endElement()
        }

        if (value.until != null) {
            writer.beginElement("UNTIL")
            if (value.until != null) {
                // Same wrapping rule as for GWP; the text written depends entirely on
                // DateTimeConverter.
                try {
                    writer.textContent(typeConverter2.write(value.until))
                } catch (e: TypeConverterNotFoundException) {
                    throw e
                } catch (e: Exception) {
                    throw IOException(e)
                }

            }
            writer.endElement()
        }

        if (value.untilNice != null) {
            writer.beginElement("UNTILNICE")
            if (value.untilNice != null) {
                writer.textContent(value.untilNice)
            }
            writer.endElement()
        }

        // Closes the outer element opened above, after the last child.
        writer.endElement()
    }

    /**
     * Holds values while the children are read. Object fields start as null until their element
     * is read, while ID, DECODINGS and DECODINGS_LEFT stay 0 when absent.
     */
    class ParsedValues {
        /**
         * A zero here cannot be told apart from an explicit <ID>0</ID>, because primitive fields
         * have no unread marker.
         */
        var id: Long = 0
        var email: String? = null
        var freeStreamUntil: String? = null
        var freeStreamUntilNice: String? = null
        var status: String? = null
        var statusNice: String? = null
        /**
         * Null until UNTIL is read; fromXml then falls back to b_2(0L).
         */
        var until: b_2? = null
        var untilNice: String? = null
        /**
         * Null until GWP is read; fromXml then falls back to BigDecimal.ZERO.
         */
        var cents: BigDecimal? = null
        var decodings: Int = 0
        var decodingsLeft: Int = 0
    }
}
