/*
 * Exercises three media players over Robolectric shadows: BGMPlayer on a MediaPlayer, SEPlayer on
 * a SoundPool and MovieView on a surface added to the SGE's current view. Private fields are read
 * by reflection to reach the shadows. Asynchronous steps are waited for with Native.await, and
 * what the movie reports is read back as recorded calls on its handle.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Native.calls matches the low half, 7, against a call's first int and the high half, 5,
	 * against its second.
	 */
	private static final long MOVIE = 0x0000000500000007L;

	private SGE sge;

	private String directory;

	@Before
	public void launch() {
		sge = Native.launch().get().getSgeApp().getSGE();
		directory = sge.getFilePath() + "/";
		// Every source is given a 1000 ms length and no preparation delay, so the movie test can
		// run playback to completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void bgmPlaysPausesResumesAndStops() throws Exception {
		// Players take paths without an extension and open that path plus .ogg, so an empty b.ogg
		// is enough for the file to exist.
		new File(directory + "b.ogg").createNewFile();
		BGMPlayer bgm = new BGMPlayer(sge);
		bgm.play(directory + "b", true, .5f);
		MediaPlayer player = (MediaPlayer) field(bgm, "player");
		assertTrue(bgm.isPlaying() && player.isLooping() && shadowOf(player).getLeftVolume() == .5f);
		bgm.pause();
		bgm.resume();
		assertTrue(bgm.isPlaying());
		bgm.pause();
		// Pauses nest: after two pauses, one resume is expected to leave the music stopped.
		bgm.pause();
		bgm.resume();
		assertFalse(bgm.isPlaying());
		bgm.setVolume(.2f);
		assertEquals(.2f, shadowOf(player).getLeftVolume(), 0);
		bgm.play(directory + "b", false, 1);
		bgm.stop();
		// The MediaPlayer read earlier is still the one checked, so play is expected to reuse it.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		bgm.play("b", false, 1); // assets/sound/b.ogg
		assertTrue(bgm.isPlaying());
		bgm.play("title", false, 1);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		bgm.term();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void soundEffectsLoadPlayAndUnload() throws Exception {
		SEPlayer effects = new SEPlayer(sge, 4);
		effects.load(new String[] { directory + "a", directory + "b" });
		assertFalse(effects.isLoaded());
		// Ids appear asynchronously, so the test waits for both before telling the pool that the
		// .ogg paths finished, which is what makes isLoaded true.
		Native.await(() -> ((List<?>) field(effects, "ids")).size() == 2);
		ShadowSoundPool pool = shadowOf((SoundPool) field(effects, "player"));
		pool.notifyPathLoaded(directory + "a.ogg", true);
		pool.notifyPathLoaded(directory + "b.ogg", true);
		assertTrue(effects.isLoaded());
		int playId = effects.play(directory + "a", false, 1, 1);
		effects.pause(playId);
		effects.resume(playId);
		effects.setVolume(playId, .5f);
		effects.stop(playId);
		// Index 1 is the second loaded entry, b, and looping maps to SoundPool's loop count -1.
		effects.play(1, true, 1, .3f);
		assertTrue(pool.wasPathPlayed(directory + "a.ogg"));
		assertEquals(-1, pool.getPathPlaybacks(directory + "b.ogg").get(0).loop);
		assertEquals(-1, effects.play("x", false, 1, 1));
		effects.unload(directory + "a");
		assertEquals(-1, effects.play(directory + "a", false, 1, 1));
		pool.clearPlayed();
		effects.play(1, false, 1, 1);
		assertTrue(pool.wasPathPlayed(directory + "b.ogg"));
		effects.unload(null);
		assertNull(field(effects, "player"));
		assertEquals(-1, effects.play(directory + "b", false, 1, 1));
		effects.load(new String[] { "none", directory + "c" }); // no such asset; c fails to load
		// Only c is expected to get an id, since none has no asset; c's failed load still lets
		// isLoaded become true.
		Native.await(() -> ((List<?>) field(effects, "ids")).size() == 1);
		shadowOf((SoundPool) field(effects, "player")).notifyPathLoaded(directory + "c.ogg", false);
		Native.await(effects::isLoaded);
		effects.load(new String[] { "se" }); // assets/sound/se.ogg
		// c's entry is kept, so loading se brings the list to two.
		Native.await(() -> ((List<?>) field(effects, "ids")).size() == 2);
		assertNotEquals(-1, effects.play("se", false, 1, 1));
	}

	private MovieView.MovieSurfaceView show(MovieView movie, String path, boolean fill) throws Exception {
		// show runs on its own thread so that this one stays free to idle the main looper until
		// the movie's container is the root's second child.
		new Thread(() -> movie.show(path, fill, .5f)).start();
		ViewGroup root = sge.getCurrentView();
		Native.await(() -> root.getChildCount() == 2);
		MovieView.MovieSurfaceView surface = (MovieView.MovieSurfaceView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
		surface.surfaceChanged(surface.getHolder(), 0, 1280, 720);
		((MediaPlayer.OnVideoSizeChangedListener) field(field(surface, "player"), "mOnVideoSizeChangedListener"))
				.onVideoSizeChanged(null, 640, 480);
		return surface;
	}

	@Test
	public void movieFitsPlaysReportsTouchesAndHides() throws Exception {
		new File(directory + "m.mp4").createNewFile();
		MovieView movie = new MovieView(sge, MOVIE);
		MovieView.MovieSurfaceView surface = show(movie, directory + "m.mp4", false);
		// Fit keeps the whole video: scaling 640×480 to the 720-pixel height gives 720×640/480 =
		// 960 wide.
		assertEquals(960, surface.getLayoutParams().width);
		MediaPlayer player = (MediaPlayer) field(surface, "player");
		Native.await(() -> player.isPlaying());
		movie.setVolume(.2f);
		assertEquals(.2f, shadowOf(player).getLeftVolume(), 0);
		// Two seconds pass the 1000 ms length, so playback completes and one call of type 1
		// reaches the movie handle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, Native.calls(MOVIE, 1).size());
		shadowOf(player).invokeErrorListener(1, 0);
		assertEquals(1, Native.calls(MOVIE, 0).size());
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			surface.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 20, 0));
		}
		for (int kind = 3; kind < 6; kind++) {
			// Down, move and up are expected as types 3, 4 and 5 on the system handle, each with 1
			// in its fourth int.
			assertEquals(1, Native.calls(Native.HANDLE, kind).get(0).ints[3]);
		}
		movie.hide();
		assertEquals(1, sge.getCurrentView().getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void movieFillsFromAssetsAndReportsAFailedPlay() throws Exception {
		MovieView.MovieSurfaceView surface = show(new MovieView(sge, MOVIE), "m.mp4", true);
		// Fill covers the surface: scaling 640×480 to the 1280-pixel width gives 1280×480/640 =
		// 960 high.
		assertEquals(960, surface.getLayoutParams().height);
		MediaPlayer player = (MediaPlayer) field(surface, "player");
		Native.await(() -> player.isPlaying());
		surface.play(directory + "none");
		assertEquals(1, Native.calls(MOVIE, 0).size());
	}
}
