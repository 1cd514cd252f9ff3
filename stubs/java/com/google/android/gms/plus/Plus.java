/*
 * Stand-in for Google+'s Plus API (a service not rebuilt here): the current person is the client's
 * signed-in player.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final People PeopleApi = new People();

	public static final class People {
		public Person getCurrentPerson(GoogleApiClient client) {
			return client.isConnected() ? client.getPlayer() : null;
		}
	}
}
