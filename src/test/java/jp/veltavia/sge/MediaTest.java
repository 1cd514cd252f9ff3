package jp.veltavia.sge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	static final long H = 0x0000000500000007L;
	SGE sge;
	String d;

	@Before
	public void start() {
		sge = Native.launch().get().getSgeApp().getSGE();
		d = sge.getFilePath() + "/";
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static Object f(Object o, String n) throws Exception {
		java.lang.reflect.Field x = o.getClass().getDeclaredField(n);
		x.setAccessible(true);
		return x.get(o);
	}

	@Test
	public void bgmPlaysPausesResumesAndStops() throws Exception {
		new File(d + "b.ogg").createNewFile();
		BGMPlayer b = new BGMPlayer(sge);
		b.play(d + "b", true, .5f);
		MediaPlayer p = (MediaPlayer) f(b, "player");
		assertTrue(b.isPlaying() && p.isLooping() && shadowOf(p).getLeftVolume() == .5f);
		b.pause();
		b.resume();
		assertTrue(b.isPlaying());
		b.pause();
		b.pause();
		b.resume();
		assertFalse(b.isPlaying());
		b.setVolume(.2f);
		assertEquals(.2f, shadowOf(p).getLeftVolume(), 0);
		b.play(d + "b", false, 1);
		b.stop();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(p).getState());
		b.play("b", false, 1); // assets/sound/b.ogg
		assertTrue(b.isPlaying());
		b.play("title", false, 1);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(p).getState());
		b.term();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void soundEffectsLoadPlayAndUnload() throws Exception {
		SEPlayer s = new SEPlayer(sge, 4);
		s.load(new String[] { d + "a", d + "b" });
		assertFalse(s.isLoaded());
		Native.await(() -> ((List<?>) f(s, "ids")).size() == 2);
		ShadowSoundPool p = shadowOf((SoundPool) f(s, "player"));
		p.notifyPathLoaded(d + "a.ogg", true);
		p.notifyPathLoaded(d + "b.ogg", true);
		assertTrue(s.isLoaded());
		int id = s.play(d + "a", false, 1, 1);
		s.pause(id);
		s.resume(id);
		s.setVolume(id, .5f);
		s.stop(id);
		s.play(1, true, 1, .3f);
		assertTrue(p.wasPathPlayed(d + "a.ogg"));
		assertEquals(-1, p.getPathPlaybacks(d + "b.ogg").get(0).loop);
		assertEquals(-1, s.play("x", false, 1, 1));
		s.unload(d + "a");
		assertEquals(-1, s.play(d + "a", false, 1, 1));
		p.clearPlayed();
		s.play(1, false, 1, 1);
		assertTrue(p.wasPathPlayed(d + "b.ogg"));
		s.unload(null);
		assertNull(f(s, "player"));
		assertEquals(-1, s.play(d + "b", false, 1, 1));
		s.load(new String[] { "se" }); // assets/sound/se.ogg
		Native.await(() -> ((List<?>) f(s, "ids")).size() == 1);
		assertNotEquals(-1, s.play("se", false, 1, 1));
	}

	private MovieView.MovieSurfaceView show(MovieView m, String path, boolean fill) throws Exception {
		new Thread(() -> m.show(path, fill, .5f)).start();
		ViewGroup g = sge.getCurrentView();
		Native.await(() -> g.getChildCount() == 2);
		MovieView.MovieSurfaceView v = (MovieView.MovieSurfaceView) ((ViewGroup) g.getChildAt(1)).getChildAt(0);
		v.surfaceChanged(v.getHolder(), 0, 1280, 720);
		((MediaPlayer.OnVideoSizeChangedListener) f(f(v, "player"), "mOnVideoSizeChangedListener"))
				.onVideoSizeChanged(null, 640, 480);
		return v;
	}

	@Test
	public void movieFitsPlaysReportsTouchesAndHides() throws Exception {
		new File(d + "m.mp4").createNewFile();
		MovieView m = new MovieView(sge, H);
		MovieView.MovieSurfaceView v = show(m, d + "m.mp4", false);
		assertEquals(960, v.getLayoutParams().width);
		MediaPlayer p = (MediaPlayer) f(v, "player");
		Native.await(() -> p.isPlaying());
		m.setVolume(.2f);
		assertEquals(.2f, shadowOf(p).getLeftVolume(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, Native.calls(H, 1).size());
		shadowOf(p).invokeErrorListener(1, 0);
		assertEquals(1, Native.calls(H, 0).size());
		for (int a : new int[] { 0, 2, 1 })
			v.onTouchEvent(MotionEvent.obtain(0, 0, a, 10, 20, 0));
		for (int c = 3; c < 6; c++)
			assertEquals(1, Native.calls(Native.HANDLE, c).get(0).ints[3]);
		m.hide();
		assertEquals(1, sge.getCurrentView().getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void movieFillsFromAssetsAndReportsAFailedPlay() throws Exception {
		MovieView.MovieSurfaceView v = show(new MovieView(sge, H), "m.mp4", true);
		assertEquals(960, v.getLayoutParams().height);
		MediaPlayer p = (MediaPlayer) f(v, "player");
		Native.await(() -> p.isPlaying());
		v.play(d + "none");
		assertEquals(1, Native.calls(H, 0).size());
	}
}
