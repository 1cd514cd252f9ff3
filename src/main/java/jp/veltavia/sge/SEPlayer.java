/*
 * Loads short .ogg sounds into a SoundPool in the background and plays them by index or by name.
 * names and ids are parallel lists, and a position in them is the index that play takes. loadCount
 * lets callers wait until every requested load has finished or failed. The pool is created by the
 * first load call and released by unload(null).
 */
package jp.veltavia.sge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

public class SEPlayer {
	/**
	 * Raised by the number of requested names and lowered as each one loads, fails to load or
	 * cannot be opened, so waitLoaded returns once every name is done.
	 */
	private volatile int loadCount;
	private int maxStreams;
	/**
	 * Stored paths are either under the engine's file path or prefixed with sound/, matching the
	 * form getPlayID builds.
	 */
	private ArrayList<String> names;
	private SoundPool player;
	private SGE sge;
	private ArrayList<Integer> ids;

	public SEPlayer(final SGE sge, final int maxStreams) {
		names = new ArrayList<String>();
		ids = new ArrayList<Integer>();
		this.sge = sge;
		this.maxStreams = maxStreams;
	}

	/**
	 * Rebuilds the stored form of a name, so jump becomes sound/jump.ogg. It searches from the end
	 * so the latest load of a duplicate wins, and returns -1 when the name is absent.
	 */
	private int getPlayID(String name) {
		name += ".ogg";
		if (!name.startsWith(sge.getFilePath())) {
			name = "sound/" + name;
		}
		for (int i = names.size(); --i >= 0;) {
			if (names.get(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private void load(String path) {
		try {
			int soundId;
			if (path.startsWith(sge.getFilePath())) {
				soundId = player.load(path, 1);
			} else {
				path = "sound/" + path;
				AssetFileDescriptor afd = sge.getContext().getAssets().openFd(path);
				soundId = player.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
				afd.close();
			}
			// Only successful opens are recorded, so a name that fails gets no index.
			names.add(path);
			ids.add(soundId);
		} catch (Exception e) {
			// A failed open gets no completion callback, so the count is lowered here instead.
			synchronized (this) {
				loadCount--;
			}
		}
	}

	public boolean isLoaded() {
		return loadCount == 0;
	}

	public void load(final String[] names) {
		if (player == null) {
			player = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int id, int status) {
					synchronized (SEPlayer.this) {
						// Lowered whatever the status is, so a failed decode also counts as done.
						loadCount--;
					}
				}
			});
		}
		// Raised before the thread starts, so isLoaded is already false when this call returns.
		loadCount += names.length;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < names.length; i++) {
					load(names[i] + ".ogg");
				}
			}
		}).start();
	}

	public void pause(int playID) {
		player.pause(playID);
	}

	public int play(int index, boolean loop, int priority, float volume) {
		// SoundPool treats -1 as loop forever and 0 as play once.
		int loopCount = loop ? -1 : 0;
		return player.play(ids.get(index), volume, volume, priority, loopCount, 1.0f);
	}

	public int play(String name, boolean loop, int priority, float volume) {
		int playID = getPlayID(name);
		if (playID >= 0) {
			playID = play(playID, loop, priority, volume);
		}
		// -1 for an unknown name; otherwise the stream ID returned by SoundPool.
		return playID;
	}

	public void resume(int playID) {
		player.resume(playID);
	}

	public void setVolume(int playID, float volume) {
		player.setVolume(playID, volume, volume);
	}

	public void stop(int playID) {
		player.stop(playID);
	}

	public void unload(String name) {
		if (player != null) {
			if (name == null) {
				for (int i = ids.size(); --i >= 0;) {
					int soundId = ids.get(i);
					player.unload(soundId);
				}
				// Once the pool is released, the next load call creates a new one.
				player.release();
				player = null;
				ids.clear();
				names.clear();
			} else {
				int playID = getPlayID(name);
				if (playID >= 0) {
					// Waits for pending loads before unloading; the slot is blanked rather than
					// removed so later indices still point at their sounds.
					waitLoaded();
					int soundId = ids.get(playID);
					player.unload(soundId);
					ids.set(playID, -1);
					names.set(playID, "");
				}
			}
		}
	}

	public void waitLoaded() {
		// Polls every 10 ms and keeps waiting through interrupts.
		while (loadCount > 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
	}
}
