/*
 * Stand-in for Metaps Analytics (an analytics service not rebuilt here): keeps what it is told,
 * in order, one line a call.
 */
package com.metaps.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends one text line per call to a shared list that getTold copies; nothing is sent.
 */
public class Analytics {
	private static final List<String> told = new ArrayList<String>();

	private static synchronized void tell(String line) {
		told.add(line);
	}

	public static synchronized List<String> getTold() {
		return new ArrayList<String>(told);
	}

	public static void start(Activity activity) {
		tell("start");
	}

	public static void stop(Activity activity) {
		tell("stop");
	}

	public static void trackEvent(String category, String name) {
		tell("event " + category + " " + name);
	}

	public static void trackEvent(String category, String name, int value) {
		tell("event " + category + " " + name + " " + value);
	}

	public static void trackSpend(String category, String name, int value) {
		tell("spend " + category + " " + name + " " + value);
	}

	public static void trackPurchase(String productId, double price, String currency) {
		tell("purchase " + productId + " " + price + " " + currency);
	}

	public static void setLogEnabled(boolean enabled) {
		tell("log " + enabled);
	}
}
