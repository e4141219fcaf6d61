/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: a plain
 * replacement, written for this project, with only the members the app calls. It sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instancia;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instancia == null) {
			instancia = new GoogleAnalytics();
		}
		return instancia;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
