/*
 * Plays a video in a SurfaceView laid over the current view and reports errors and completion to a
 * native listener, identified by two ints taken from a 64-bit handle. show builds the view on the
 * UI thread and blocks its caller until the surface reports a size. It then starts playback from a
 * local file, a packaged asset or a URL. A surface state records whether a size is known and
 * whether the surface was lost, so playback can resume at the saved position when the surface
 * comes back. hide releases the player and removes the layout on the UI thread.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

class MovieView {
	private static final int OnError = 0;
	private static final int OnComplete = 1;
	private SGE sge;
	/**
	 * Volatile because show polls it from its calling thread while the UI thread assigns it.
	 */
	private volatile MovieSurfaceView movieSurfaceView;
	private int nativeClassL;
	private int nativeClassH;

	public MovieView(SGE sge, long listener) {
		this.sge = sge;
		this.nativeClassL = (int) (listener & 0xFFFFFFFF);
		this.nativeClassH = (int) (listener >> 32 & 0xFFFFFFFF);
	}

	class MovieSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * 0 until the first size is known, 1 once it is, and -1 after the surface was destroyed
		 * while a player existed.
		 */
		private volatile int surfaceState;
		private MediaPlayer player;
		private int position;
		private boolean isPlaying;
		int surfaceWidth;
		int surfaceHeight;
		private Context context;
		private String path;
		private float volume;
		private SGE sge;
		LinearLayout layout;

		public MovieSurfaceView(final SGE sge, final boolean fill,
				final float volume) {
			super(sge.getContext());

			context = sge.getContext();
			this.sge = sge;
			this.volume = volume;

			setZOrderMediaOverlay(true);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER);
			layout.addView(this);
			// The view is wrapped in a centering layout, so a video scaled smaller than the
			// surface sits in the middle of it.
			sge.getCurrentView().addView(layout);

			player = new MediaPlayer();
			player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
					Debug.logI("MovieSurfaceView#onVideoSizeChanged width:" + width + " / height:" + height);
					// Fill takes the larger scale so the video covers the surface; otherwise the
					// smaller scale is used so it fits. Example: a 1280x720 surface and a 640x480
					// video give scales of 2.0 and 1.5, so fit yields 960x720 and fill yields
					// 1280x960.
					float scaleW = (float) surfaceWidth / width;
					float scaleH = (float) surfaceHeight / height;
					float scale;
					if (fill) {
						scale = (scaleW < scaleH) ? scaleH : scaleW;
					} else {
						scale = (scaleW < scaleH) ? scaleW : scaleH;
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * scale), (int) (height * scale));
					MovieSurfaceView.this.setLayoutParams(params);
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					Debug.logI("MovieSurfaceView#onError what:" + what + " / extra:" + extra);
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError });
					// handled: the player then does not report completion as well
					return true;
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					Debug.logI("MovieSurfaceView#onCompletion");
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnComplete });
				}
			});
		}

		private void play(String path, int position) {
			try {
				player.reset();
				// A path without a scheme separator is local: under the engine's file path it is
				// opened as a file, and anywhere else as a packaged asset.
				if (path.indexOf("://") < 0) {
					Debug.logI("MovieSurfaceView#play ローカル: " + path);
					if (path.startsWith(sge.getFilePath())) {
						FileInputStream inputStream = new FileInputStream(path);
						try {
							player.setDataSource(inputStream.getFD());
						} finally {
							inputStream.close();
						}
					} else {
						AssetFileDescriptor afd = context.getAssets().openFd(path);
						try {
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} finally {
							afd.close();
						}
					}
				} else {
					Debug.logI("MovieSurfaceView#play ネット: " + path);
					player.setDataSource(path);
				}
				// prepare is synchronous, so the seek, volume and start calls below run on a ready
				// player; position is in milliseconds.
				player.prepare();
				player.seekTo(position);
				player.setVolume(volume, volume);
				player.start();
			} catch (Exception e) {
				Debug.printStackTrace(e);
				JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError });
			}
		}

		public void dispose(SGE sge) {
			Debug.logI("MovieSurfaceView#dispose");
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
			// The layout was added to the current view, not this view, so the layout is what gets
			// removed.
			sge.getCurrentView().removeView(layout);
		}

		public boolean isActive() {
			return surfaceState != 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return Touch.onTouchEvent(event, sge);
		}

		public void play(String path) {
			this.path = path;
			play(path, 0);
		}

		public void setVolume(float volume) {
			Debug.logI("MovieSurfaceView#setVolume: " + volume);
			this.volume = volume;
			player.setVolume(volume, volume);
		}

		public void stop() {
			Debug.logI("MovieSurfaceView#stop");
			player.stop();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Only the first size is recorded; later size changes keep the original dimensions
			// used for scaling.
			if (surfaceState == 0) {
				Debug.logI("MovieSurfaceView#surfaceChanged: width=" + width + " / height=" + height);
				this.surfaceWidth = width;
				this.surfaceHeight = height;
			}
			surfaceState = 1;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Debug.logI("MovieSurfaceView#surfaceCreated");
			player.setDisplay(holder);
			// State -1 means the surface was lost while a player existed; playback restarts from
			// the saved position only if it was playing at that moment.
			if (surfaceState == -1) {
				/* アプリが復帰したときの処理 */
				if (isPlaying) {
					play(path, position);
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Debug.logI("MovieSurfaceView#surfaceDestroyed");
			if (player != null) {
				// Saves the position and playing state for surfaceCreated to restore; with no
				// player, the state goes back to 0.
				position = player.getCurrentPosition();
				isPlaying = player.isPlaying();
				if (isPlaying) {
					player.pause();
				}
				surfaceState = -1;
			} else {
				surfaceState = 0;
			}
		}
	}

	public void hide() {
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				movieSurfaceView.dispose(sge);
				movieSurfaceView = null;
			}
		});
	}

	public void setVolume(float volume) {
		movieSurfaceView.setVolume(volume);
	}

	/**
	 * Blocks the calling thread, polling every 100 ms, until the view exists and its surface has
	 * reported a size; an interrupt ends the wait early.
	 */
	public void show(final String path, final boolean fill, final float volume) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sge.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						movieSurfaceView = new MovieSurfaceView(sge, fill, volume);
					}
				});
			}
		}).start();
		try {
			while (movieSurfaceView == null || !movieSurfaceView.isActive()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Debug.printStackTrace(e);
		}
		sge.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				movieSurfaceView.play(path);
			}
		});
	}
}
