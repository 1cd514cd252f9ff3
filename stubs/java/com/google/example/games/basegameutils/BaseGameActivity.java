/*
 * Stand-in for the Play Games sample's sign-in helper activity (a service not rebuilt here): the
 * sign-in screen is requested for result 9001; its OK answer signs the player in.
 */
package com.google.example.games.basegameutils;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Sign-in starts an intent for result; an OK reply with data connects the client to a player built
 * from its extras.
 */
public abstract class BaseGameActivity extends FragmentActivity {
	public static final int RC_SIGN_IN = 9001;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
	public static final String EXTRA_PLAYER_ID = "playerId";
	public static final String EXTRA_DISPLAY_NAME = "displayName";

	private final GoogleApiClient client = new GoogleApiClient();

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
	}

	public void signOut() {
		client.disconnect();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RC_SIGN_IN) {
			return;
		}
		if (resultCode == RESULT_OK && data != null) {
			client.connect(new Person(data.getStringExtra(EXTRA_PLAYER_ID), data.getStringExtra(EXTRA_DISPLAY_NAME)));
			onSignInSucceeded();
		} else {
			onSignInFailed();
		}
	}
}
