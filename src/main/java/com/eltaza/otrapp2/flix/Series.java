package com.eltaza.otrapp2.flix;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a (TV) series or a movie.
 */
public final class Series extends Item {

	public String name = null;

	public String title = null;

	String imageKey = null;

	public int count = 0;

	long updatedAt = 0L;

	public final List<Season> seasons;

	public Series() {
		seasons = new ArrayList<Season>();
	}
	
	/**
	 * True for a series with no seasons or only empty ones; a single episode that is not
	 * downloaded makes it false.
	 */
	public boolean isFullyDownloaded() {
		for (Season season : seasons)
			for (Episode episode : season.episodes)
				if (!episode.downloaded)
					return false;
		return true;
	}

	@Override
	public String toString() {
		// Returns null while name is unset.
		return name;
	}

	/**
	 * Location of the series' image, built from the common cover base and the image key.
	 *
	 * @return the key.
	 */
	public String imageUrlKey() {
		return FlixManager.commonCoverUrl + imageKey;
	}

}
