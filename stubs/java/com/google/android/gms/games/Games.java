/*
 * Stand-in for Google Play Games (a service not rebuilt here): keeps the scores submitted and the
 * achievements unlocked; its screens are intents naming the screen and the id.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records scores and unlocks in public collections instead of sending them.
 */
public final class Games {
	public static final String EXTRA_ID = "id";
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	public static final class LeaderboardsApi {
		public final Map<String, Long> scores = new LinkedHashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			// Keeps the last score even if lower; Play Games keeps the best.
			scores.put(leaderboardId, score);
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra(EXTRA_ID, leaderboardId);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}
	}

	public static final class AchievementsApi {
		public final List<String> unlocked = new ArrayList<String>();

		public void unlock(GoogleApiClient client, String achievementId) {
			unlocked.add(achievementId);
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}
}
