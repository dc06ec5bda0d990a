package com.eltaza.otrapp2.http;

import android.support.annotation.NonNull;

/**
 * Simple item that is shown as its name followed by its label
 */
public final class NamedItem
{
	private String id;
	private String type;
	private String host;
	private String token;
	private String name;
	public String label;

	/**
	 * All fields stay null here.
	 */
	public NamedItem()
	{
	}

	public NamedItem(String id, String type, String host, String token, String name, String label)
	{
		this.id = id;
		this.type = type;
		this.host = host;
		this.token = token;
		this.name = name;
		this.label = label;
	}

	@Override
	@NonNull
	public String toString()
	{
		// Null fields print as "null", e.g. "Foo (null)". The other fields are not shown.
		return name + " (" + label + ")";
	}
}
