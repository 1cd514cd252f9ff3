/*
 * Wraps one MediaPlayer for background music, loading '<path>.ogg' either from the engine's data
 * directory or from the assets 'sound/' folder. pause records whether music was playing, so resume
 * restarts it only in that case. term releases the player and leaves the instance unusable.
 */
package jp.veltavia.sge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;

public class BGMPlayer {
	// ポーズの前はplayだったかどうかを記録しておく（ポーズ→再開で自動的にplayに戻す）
	private boolean wasPlaying;

	// インスタンス
	private MediaPlayer player = new MediaPlayer();
	private SGE sge;

	public BGMPlayer(SGE sge) {
		this.sge = sge;
	}

	// 状態取得
	public boolean isPlaying() {
		return player.isPlaying();
	}

	// ポーズ
	public void pause() {
		wasPlaying = player.isPlaying();
		player.pause();
	}

	// 再生(ファイルパス、リピートする/しないの指定、音量)
	public void play(String filePath, boolean isLoop, float volume) {
		try {
			// reset returns the player to the idle state, so setDataSource is allowed whatever was
			// playing before.
			player.reset();
			// Example: 'bgm/title' from assets becomes 'sound/bgm/title.ogg', while a path
			// beginning with sge.getFilePath() is opened from disk as given plus '.ogg'.
			String filePathRes = filePath + ".ogg";
			// データパス内かアセット内かで処理を変える
			if (filePathRes.startsWith(sge.getFilePath())) {
				// データパスからのファイルの読込
				FileInputStream inputStream = new FileInputStream(filePathRes);
				// The stream is closed once setDataSource has taken the descriptor, or has failed.
				try {
					player.setDataSource(inputStream.getFD());
				} finally {
					inputStream.close();
				}
			} else {
				// asset/soundからのファイル取得
				filePathRes = "sound/" + filePathRes;
				AssetFileDescriptor assetFileDescriptor = sge.getContext().getAssets().openFd(filePathRes);
				try {
					// The start offset and length confine playback to this asset inside the
					// package file.
					player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				} finally {
					assetFileDescriptor.close();
				}
			}
			// prepare loads synchronously, so this call blocks until the player is ready to start.
			player.prepare();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// ループ再生を設定
			player.setLooping(isLoop);
			// ボリューム
			player.setVolume(volume, volume);
			player.start();
		} catch (Exception e) {
		}
	}

	public void resume() {
		if (wasPlaying) {
			player.start();
		}
	}

	public void setVolume(float volume) {
		player.setVolume(volume, volume);
	}

	// 停止
	public void stop() {
		player.stop();
	}

	// 終了処理（破棄）
	public void term() {
		player.release();
		player = null;
	}
};
