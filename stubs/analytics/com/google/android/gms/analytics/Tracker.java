/*
 * Stand-in for Google Analytics' Tracker, written for this project: a plain replacement that
 * records nothing and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void send(Map<String, String> hit) {
	}
}
