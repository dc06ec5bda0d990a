package com.eltaza.otrapp2.flix;

/**
 * Represents an episode of a series or single movie.
 */
public final class Episode extends Item {
	public int episodeNumber = 0;
	public String title = null;
	private String subtitle = null;
	String imagePath = null;
	String url = null;
	String path = null;
	int position = 0;
	public int quality = 0;
	String info = null;
	private long lastModified = 0L;
	public long sizeBytes = 0L;
	public boolean downloaded = false;

	/**
	 * Season the episode is part of.
	 */
	Season season = null;

	/**
	 * Series or movie the episode is part of.
	 */
	public Series series = null;
	
	/**
	 * Without a season the prefix is dropped: season 2, episode 5 gives S2E5, while no season
	 * gives E5. Numbers are not zero-padded.
	 */
	public String episodeCode() {
		String s = season != null ? "S" + season.seasonNumber : "";
		return s + "E" + episodeNumber;
	}
	
	/**
	 * Location of the episode's image, built from the cover base and the image path.
	 *
	 * @return the key.
	 */
	public String imageKey() {
		// A null imagePath is appended as the text "null".
		return FlixManager.coverUrl + imagePath;
	}

	@Override
	public String toString() {
		return "e" + episodeNumber + " " + title;
	}

}
