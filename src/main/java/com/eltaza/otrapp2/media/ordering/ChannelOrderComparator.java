/*
 * Sorts VideoOffer objects by the download format's rank. The constructor loads the media format
 * list once and turns it into a rank map. compare only reads that map, so one instance can be
 * reused for many sorts.
 */
package com.eltaza.otrapp2.media.ordering;

import android.content.Context;

import com.eltaza.otrapp2.pojo.MediaFormat;
import com.eltaza.otrapp2.pojo.VideoOffer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class ChannelOrderComparator implements Comparator {
	private final HashMap<String, Integer> priorityByKey = new HashMap<>();

	@Override
	public int compare(final Object vo1, final Object vo2) {
		// The comparator is raw, so any element that is not a VideoOffer throws ClassCastException
		// here.
		final VideoOffer videoOffer1 = (VideoOffer) vo1;
		final VideoOffer videoOffer2 = (VideoOffer) vo2;

		final Integer priority1 = priorityByKey.get(videoOffer1.downloadFormat);
		final Integer priority2 = priorityByKey.get(videoOffer2.downloadFormat);

		// An offer with an unlisted format ranks after every listed format.
		if (priority1 == null || priority2 == null) {
			return priority1 == null ? (priority2 == null ? 0 : 1) : -1;
		}
		return priority1.compareTo(priority2) * -1; // Higher priority first
	}

	/**
	 * Enabled formats get ranks 2, 3, 4 and so on in list order, so later enabled entries sort
	 * first. For example, [A on, B off, C on] gives A=2, B=1, C=3 and the order C, A, B, then
	 * unlisted formats. If a name appears twice, the later entry's rank wins.
	 */
	public ChannelOrderComparator(final Context context) {
		final List<MediaFormat> mediaFormatList = new ArrayList<>();
		MediaFormat.loadFormats(context, mediaFormatList);

		int priority = 1;
		for (final MediaFormat mediaFormat : mediaFormatList) {
			if (mediaFormat.enabled) {
				priority++;
				priorityByKey.put(mediaFormat.formatName, priority);
			} else {
				// Disabled formats all share the lowest priority.
				priorityByKey.put(mediaFormat.formatName, 1);
			}
		}
	}
}
