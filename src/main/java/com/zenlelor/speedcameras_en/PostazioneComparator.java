/*
 * A comparator for camera lists that reads only distanza, so that field must be set before
 * sorting.
 */
package com.zenlelor.speedcameras_en;

import java.util.Comparator;

/** Orders the cameras nearest first. */
public class PostazioneComparator implements Comparator<Postazione> {
	@Override
	public int compare(Postazione p1, Postazione p2) {
		// Negative when p1 is closer: distances 120 and 450 give -330, so p1 sorts first.
		return p1.distanza - p2.distanza;
	}
}
