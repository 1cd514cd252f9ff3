/*
 * Stand-in for Google Play services' InstanceID (a service not rebuilt here): one random id per
 * install, and a token made of that id, the sender and the scope.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final String id;

	private InstanceID(String id) {
		this.id = id;
	}

	public static InstanceID getInstance(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("gms.iid", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new InstanceID(id);
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		// Play services' tokens have another form and need the network.
		return id + ":" + scope + ":" + authorizedEntity;
	}
}
