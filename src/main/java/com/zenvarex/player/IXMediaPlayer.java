/*
 * A media player contract: callers give it a data source and an output surface, prepare it, then
 * drive playback and query video size, duration and position. Events come back through seven
 * single-method listener interfaces, each handed the player that raised it so one listener can
 * serve several players.
 */
package com.zenvarex.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The calls a player takes, and the callbacks it reports through the nested listeners.
 */
public interface IXMediaPlayer {

	/**
	 * One of two ways to attach video output: a SurfaceHolder here, or a bare Surface below.
	 */
	void setDisplay(SurfaceHolder sh);

	void setSurface(Surface surface);

	void prepare();

	void prepareAsync();

	void play();

	void pause();

	void stop();

	void reset();

	void release();

	void seekTo(long msec);

	/**
	 * A source can be named either as a Uri resolved with a Context or as a plain path string.
	 */
	void setDataSource(Context context, Uri url);

	void setDataSource(String path);

	boolean isPlaying();

	int getVideoWidth();

	int getVideoHeight();

	long getDuration();

	long getCurrentPosition();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);

	interface OnPreparedListener {
		void onPrepared(IXMediaPlayer mp);
	}

	interface OnCompletionListener {
		void onCompletion(IXMediaPlayer mp);
	}

	/**
	 * Info and error callbacks return a boolean so the listener can report whether it handled the
	 * event.
	 */
	interface OnInfoListener {
		boolean onInfo(IXMediaPlayer mp, int what, int extra);
	}

	interface OnErrorListener {
		boolean onError(IXMediaPlayer mp, int what, int extra);
	}

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IXMediaPlayer mp, int percent);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IXMediaPlayer mp, int width, int height, int sarNum, int sarDen);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IXMediaPlayer mp);
	}
}
