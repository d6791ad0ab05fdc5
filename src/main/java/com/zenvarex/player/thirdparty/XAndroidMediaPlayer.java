/*
 * Adapts one android.media.MediaPlayer, made in the constructor, to IXMediaPlayer: the constructor
 * routes every MediaPlayer callback into the XMediaPlayer notify methods, and the other methods
 * pass straight through. The synchronous prepare and both setDataSource calls catch IOException,
 * print it and return normally.
 */
package com.zenvarex.player.thirdparty;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zenvarex.player.XMediaPlayer;

import java.io.IOException;

/**
 * XMediaPlayer over android.media.MediaPlayer.
 */
public class XAndroidMediaPlayer extends XMediaPlayer {

	/**
	 * Kept for setDataSource(String), which has no context of its own.
	 */
	private final Context mContext;
	private final MediaPlayer mMediaPlayer;

	public XAndroidMediaPlayer(Context context) {
		mContext = context;
		mMediaPlayer = new MediaPlayer();
		// The lambdas drop the MediaPlayer argument; the notify methods pass this wrapper to the
		// listeners instead.
		mMediaPlayer.setOnPreparedListener(mp -> notifyOnPrepared());
		mMediaPlayer.setOnCompletionListener(mp -> notifyOnCompletion());
		mMediaPlayer.setOnInfoListener((mp, what, extra) -> notifyOnInfo(what, extra));
		// The boolean goes back to MediaPlayer: false, including when no error listener is set,
		// makes MediaPlayer call its completion listener too, so notifyOnCompletion follows an
		// unhandled error.
		mMediaPlayer.setOnErrorListener((mp, what, extra) -> notifyOnError(what, extra));
		mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> notifyOnBufferingUpdate(percent));
		// MediaPlayer reports the display size, so the sample aspect ratio is 1:1.
		mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> notifyOnVideoSizeChanged(width, height, 1, 1));
		mMediaPlayer.setOnSeekCompleteListener(mp -> notifyOnSeekComplete());
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mMediaPlayer.setDisplay(sh);
	}

	@Override
	public void setSurface(Surface surface) {
		mMediaPlayer.setSurface(surface);
	}

	@Override
	public void prepare() {
		try {
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void prepareAsync() {
		mMediaPlayer.prepareAsync();
	}

	@Override
	public void play() {
		mMediaPlayer.start();
	}

	@Override
	public void pause() {
		mMediaPlayer.pause();
	}

	@Override
	public void stop() {
		mMediaPlayer.stop();
	}

	@Override
	public void reset() {
		mMediaPlayer.reset();
	}

	@Override
	public void release() {
		mMediaPlayer.release();
	}

	@Override
	public void seekTo(long msec) {
		// The cast keeps the low 32 bits, so a position above Integer.MAX_VALUE milliseconds
		// (about 24.8 days) wraps to another, possibly negative, value.
		mMediaPlayer.seekTo((int) msec);
	}

	@Override
	public void setDataSource(Context context, Uri url) {
		try {
			mMediaPlayer.setDataSource(context, url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDataSource(String path) {
		// Parsed with Uri.parse and sent through the Context overload with the constructor's
		// context, so both forms share one error path.
		setDataSource(mContext, Uri.parse(path));
	}

	@Override
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	@Override
	public int getVideoWidth() {
		return mMediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mMediaPlayer.getVideoHeight();
	}

	@Override
	public long getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}
}
