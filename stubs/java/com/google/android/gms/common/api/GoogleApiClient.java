/*
 * Stand-in for Google Play services' GoogleApiClient (a service not rebuilt here): connected while
 * a player is signed in.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.plus.model.people.Person;

public class GoogleApiClient {
	private Person player;

	public boolean isConnected() {
		return player != null;
	}

	/**
	 * Play services' connect takes no argument.
	 */
	public void connect(Person player) {
		this.player = player;
	}

	public void disconnect() {
		player = null;
	}

	public Person getPlayer() {
		return player;
	}
}
