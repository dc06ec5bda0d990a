/*
 * Maps User objects to and from XML through TikXml's reader and writer. The constructor fills a
 * tag-name-to-binder map, and every binder is handed this adapter. fromXml reads attributes first,
 * then child elements: each known tag goes to its binder, which fills one fresh User, and unknown
 * content is either rejected or skipped depending on the config's exceptionOnUnreadXml flag. toXml
 * writes one enclosing element with children in a fixed order. It skips null object fields but
 * always writes the three numeric ones, and it routes GWP and UNTIL through the two converters.
 */
package com.eltaza.otrapp2.database.entities;

import app.base.core.converter.BigDecimalConverter;
import app.base.core.converter.DateTimeConverter;
import app.base.core.database.binder.UserDecodingsBinder;
import app.base.core.database.binder.UserDecodingsLeftBinder;
import app.base.core.database.binder.UserEmailBinder;
import app.base.core.database.binder.UserFreeStreamUntilBinder;
import app.base.core.database.binder.UserFreeStreamUntilNiceBinder;
import app.base.core.database.binder.UserGwpBinder;
import app.base.core.database.binder.UserIdBinder;
import app.base.core.database.binder.UserStatusBinder;
import app.base.core.database.binder.UserStatusNiceBinder;
import app.base.core.database.binder.UserUntilBinder;
import app.base.core.database.binder.UserUntilNiceBinder;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.TypeConverterNotFoundException;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import m.c.a.b_2;

// XMLTypeAdapter
public class User$$TypeAdapter implements TypeAdapter<User> {

	/**
	 * Keys are exact, case-sensitive tag names; a child tag not in this map is treated as unread
	 * XML, so a tag "email" in lower case finds no binder.
	 */
	public Map<String, ChildElementBinder<User>> childElementBinders = new HashMap<>();

	// Type Adapters for custom Converters
	public BigDecimalConverter typeConverter1;
	/**
	 * Used by toXml to turn the UNTIL value into element text; typeConverter1 does the same for
	 * GWP.
	 */
	public DateTimeConverter typeConverter2;

	public User$$TypeAdapter() {
		typeConverter1 = new BigDecimalConverter();
		typeConverter2 = new DateTimeConverter();

		childElementBinders.put("STATUSNICE", new UserStatusNiceBinder(this));
		childElementBinders.put("GWP", new UserGwpBinder(this));
		childElementBinders.put("STATUS", new UserStatusBinder(this));
		childElementBinders.put("FREESTREAMUNTILNICE", new UserFreeStreamUntilNiceBinder(this));
		childElementBinders.put("FREESTREAMUNTIL", new UserFreeStreamUntilBinder(this));
		childElementBinders.put("DECODINGS_LEFT", new UserDecodingsLeftBinder(this));
		childElementBinders.put("DECODINGS", new UserDecodingsBinder(this));
		childElementBinders.put("ID", new UserIdBinder(this));
		childElementBinders.put("EMAIL", new UserEmailBinder(this));
		childElementBinders.put("UNTIL", new UserUntilBinder(this));
		childElementBinders.put("UNTILNICE", new UserUntilNiceBinder(this));
	}

	@Override
	public User fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
		// Starts from the User field defaults, so any tag missing from the XML leaves its default,
		// e.g. freeStreamUntil stays "-" and gwp stays zero.
		User result = new User();

		// User maps no attributes, so every attribute is either rejected or skipped; names
		// starting with "xmlns" are namespace declarations and are never rejected.
		while (reader.hasAttribute()) {
			String attributeName = reader.nextAttributeName();

			if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
				throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
			}
			// The value must be consumed to move the reader on to the next attribute.
			reader.skipAttributeValue();
		}

		// Runs until neither a child element nor text content remains; the caller, not this
		// method, closes the user element itself.
		while (true) {
			if (reader.hasElement()) {
				reader.beginElement();

				String qName = reader.nextElementName();
				ChildElementBinder<User> childElementBinder = childElementBinders.get(qName);
				if (childElementBinder != null) {
					childElementBinder.fromXml(reader, config, result);
					// Closed here after the binder returns, so a binder reads only the inside of
					// its own child element.
					reader.endElement();
				} else if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element with the tag name <" + qName + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					// Consumes the unknown child together with all of its nested content, so
					// parsing resumes at the next sibling.
					reader.skipRemainingElement();
				}
			} else if (reader.hasTextContent()) {
				if (config.exceptionOnUnreadXml()) {
					throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
				} else {
					// Text placed directly inside the user element has no field, so it is dropped
					// when exceptions are off.
					reader.skipTextContent();
				}
			} else {
				break;
			}
		}

		return result;
	}

	@Override
	public void toXml(XmlWriter writer, TikXmlConfig config, User value, String elementName) throws IOException {

		if (value != null) {
			if (elementName == null) {
				elementName = "user";
			}

			writer.beginElement(elementName);

			// Elements
			if (value.getStatusNice() != null) {
				// Only a non-null string produces the element; an empty string still writes an
				// empty STATUSNICE element.
				writer.beginElement("STATUSNICE");
				String _STATUSCE = value.getStatusNice();

				if (value.getStatusNice() != null) {
					writer.textContent(_STATUSCE);
				}
				writer.endElement();
			}

			// BigDecimal, written through its converter
			if (value.getGwp() != null) {
				writer.beginElement("GWP");
				BigDecimal _GWP = value.getGwp();

				if (value.getGwp() != null) {
					try {
						// TypeConverterNotFoundException is rethrown unchanged, and any other
						// exception from the converter is wrapped in an IOException.
						String _GWPAsString = typeConverter1.write(_GWP);
						writer.textContent(_GWPAsString);
					} catch (TypeConverterNotFoundException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				writer.endElement();
			}

			if (value.getStatus() != null) {
				writer.beginElement("STATUS");
				String _STATUS = value.getStatus();

				if (value.getStatus() != null) {
					writer.textContent(_STATUS);
				}
				writer.endElement();
			}

			if (value.getFreeStreamUntilNice() != null) {
				writer.beginElement("FREESTREAMUNTILNICE");
				String _FREESTREAMUNTILNICE = value.getFreeStreamUntilNice();

				if (value.getFreeStreamUntilNice() != null) {
					writer.textContent(_FREESTREAMUNTILNICE);
				}
				writer.endElement();
			}

			if (value.getFreeStreamUntil() != null) {
				writer.beginElement("FREESTREAMUNTIL");
				String _FREESTREAMUNTIL = value.getFreeStreamUntil();

				if (value.getFreeStreamUntil() != null) {
					writer.textContent(_FREESTREAMUNTIL);
				}
				writer.endElement();
			}

			// Primitive int and long fields have no null state, so DECODINGS_LEFT, DECODINGS and
			// ID are always written, e.g. 0 for a fresh User.
			writer.beginElement("DECODINGS_LEFT");
			int _DECODINGS_LEFT = value.getDecodingsLeft();
			writer.textContent(_DECODINGS_LEFT);
			writer.endElement();

			writer.beginElement("DECODINGS");
			int _DECODINGS = value.getDecodings();
			writer.textContent(_DECODINGS);

			writer.endElement();

			writer.beginElement("ID");
			long _ID = value.getUserId();
			writer.textContent(_ID);

			writer.endElement();

			if (value.getEmail() != null) {
				writer.beginElement("EMAIL");
				String _EMAIL = value.getEmail();

				if (value.getEmail() != null) {
					writer.textContent(_EMAIL);
				}
				writer.endElement();
			}

			if (value.getUntil() != null) {
				writer.beginElement("UNTIL");
				b_2 _UNTIL = value.getUntil();

				if (value.getUntil() != null) {
					try {
						// Same exception handling as GWP, using typeConverter2 for the UNTIL
						// value.
						String _UNTILAsString = typeConverter2.write(_UNTIL);
						writer.textContent(_UNTILAsString);
					} catch (TypeConverterNotFoundException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				writer.endElement();
			}

			if (value.getUntilNice() != null) {
				writer.beginElement("UNTILNICE");
				String _UNTILNICE = value.getUntilNice();

				if (value.getUntilNice() != null) {
					writer.textContent(_UNTILNICE);
				}
				writer.endElement();
			}

			// Closes the enclosing element opened with elementName.
			writer.endElement();
		}
	}
}
