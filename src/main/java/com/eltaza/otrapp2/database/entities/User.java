/*
 * Holds one user's account data. Fields marked with PropertyElement are read from and written to
 * XML tags by User$$TypeAdapter, while name, nickname and freeStream have no tag and change only
 * through their setters. Every field starts with a default ("Unknown", "", "-", zero, or an until
 * built from 0L), so a parsed User keeps these for missing tags; isPremium and toString are
 * derived from the fields.
 */
package com.eltaza.otrapp2.database.entities;

import app.base.core.converter.BigDecimalConverter;
import app.base.core.converter.DateTimeConverter;

import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.math.BigDecimal;

import m.c.a.b_2;

/**
 * Marks the class for TikXml, whose tag-to-field mapping for it is carried out by
 * User$$TypeAdapter.
 */
@Xml
public class User {

	@PropertyElement(name = "ID")
	public long userId;
	/**
	 * Has no XML tag, so parsing never changes it; it stays "Unknown" unless setName is called.
	 */
	public String name = "Unknown";
	public String nickname = "";
	@PropertyElement(name = "EMAIL")
	public String email = "";
	public String freeStream = "";
	/**
	 * The "-" default survives when the XML has no FREESTREAMUNTIL tag.
	 */
	@PropertyElement(name = "FREESTREAMUNTIL")
	public String freeStreamUntil = "-";
	@PropertyElement(name = "FREESTREAMUNTILNICE")
	public String freeStreamUntilNice = "-";
	@PropertyElement(name = "STATUS")
	public String status = "";
	@PropertyElement(name = "STATUSNICE")
	public String statusNice = "";
	/**
	 * The UNTIL text is converted by DateTimeConverter; the default is built from 0L, so getUntil
	 * is non-null until setUntil(null) is called.
	 */
	@PropertyElement(name = "UNTIL", converter = DateTimeConverter.class)
	public b_2 until = new b_2(0L);
	@PropertyElement(name = "UNTILNICE")
	public String untilNice = "";
	/**
	 * Defaults to BigDecimal.ZERO, so toXml writes a GWP element unless setGwp(null) has been
	 * called.
	 */
	@PropertyElement(name = "GWP", converter = BigDecimalConverter.class)
	public BigDecimal gwp = BigDecimal.ZERO;

	/**
	 * Both counters default to 0 and are always written to XML.
	 */
	@PropertyElement(name = "DECODINGS")
	public int decodings;
	@PropertyElement(name = "DECODINGS_LEFT")
	public int decodingsLeft;

	public final long getUserId() {
		return userId;
	}
	public final void setUserId(long userId) {
		this.userId = userId;
	}
	public final int getDecodingsLeft() {
		return decodingsLeft;
	}
	public final void setDecodingsLeft(int decodingsLeft) {
		this.decodingsLeft = decodingsLeft;
	}
	public final int getDecodings() {
		return decodings;
	}
	public final void setDecodings(int integer) {
		decodings = integer;
	}
	public final String getEmail() {
		return email;
	}
	public final void setEmail(String s) {
		email = s;
	}
	public final String getFreeStreamUntil() {
		return freeStreamUntil;
	}
	public final void setFreeStreamUntil(String freeStreamUntil) {
		this.freeStreamUntil = freeStreamUntil;
	}
	public final String getFreeStreamUntilNice() {
		return freeStreamUntilNice;
	}
	public final void setFreeStreamUntilNice(String freeStreamUntilNice) {
		this.freeStreamUntilNice = freeStreamUntilNice;
	}
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final String getFreeStream() {
		return freeStream;
	}
	public final void setFreeStream(String freeStream) {
		this.freeStream = freeStream;
	}
	public final String getNickname() {
		return nickname;
	}
	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public final BigDecimal getGwp() {
		return gwp;
	}
	public final String getStatus() {
		return status;
	}
	public final void setStatus(String status) {
		this.status = status;
	}
	public final String getStatusNice() {
		return statusNice;
	}
	public final void setStatusNice(String statusNice) {
		this.statusNice = statusNice;
	}
	public final b_2 getUntil() {
		return until;
	}
	public final void setUntil(b_2 until) {
		this.until = until;
	}
	public final String getUntilNice() {
		return untilNice;
	}
	public final void setUntilNice(String untilNice) {
		this.untilNice = untilNice;
	}
	public final void setGwp(BigDecimal gwp) {
		this.gwp = gwp;
	}

	@Override
	public String toString() {
		// Includes only id, name, email, status, until, untilNice and gwp, e.g. "id=7 name=Unknown
		// email= status=premium until=…(…) points=0"; nickname, freeStream and the counters are
		// left out.
		return "id=" + userId + ' ' +
				"name=" + name + ' ' +
				"email=" +  email + ' ' +
				"status=" + status + ' ' +
				"until=" + until + '(' + untilNice + ") " +
				"points=" + gwp;
	}

	public final boolean isPremium() {
		// Compares without regard to case, so "Premium" and "PREMIUM" both count; a null status
		// gives false, and "premium " with a trailing space does not match.
		return "premium".equalsIgnoreCase(status);
	}
}
