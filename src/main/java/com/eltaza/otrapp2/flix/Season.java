package com.eltaza.otrapp2.flix;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a season of a series.
 */
public final class Season extends Item {
	public int seasonNumber = 0;

	String title = null;

	public int episodeCount = 0;

	public long airDate = 0L;

	/**
	 * Series the season is part of.
	 */
	public Series series = null;

	/**
	 * Final and created empty in the constructor, so it is never null.
	 */
	public final List<Episode> episodes;

	public Season() {
		episodes = new ArrayList<Episode>();
	}

	@Override
	public String toString() {
		return "s" + seasonNumber;
	}

	/**
	 * Location of the season's image, built from the cover base and the title.
	 *
	 * @return the key.
	 */
	public String seasonKey() {
		// A null title is appended as the text "null".
		return FlixManager.coverUrl + title;
	}

}
