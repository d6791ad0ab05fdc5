/*
 * Adapts one IjkMediaPlayer to IXMediaPlayer in the same shape as the Android wrapper: the
 * constructor sets the decoder option and routes every ijk callback into the XMediaPlayer notify
 * methods, and the other methods pass straight through. Unlike the Android wrapper, prepare()
 * returns before the player is ready, so readiness is known only through notifyOnPrepared.
 */
package com.zenvarex.player.thirdparty;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zenvarex.player.XMediaPlayer;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * XMediaPlayer over the ijk player.
 */
public class XIjkMediaPlayer extends XMediaPlayer {

	private final Context mContext;
	private final IjkMediaPlayer mIjkPlayer;

	/**
	 * @param useMediaCodec decode with the device's hardware decoder instead of in software
	 */
	public XIjkMediaPlayer(Context context, boolean useMediaCodec) {
		mContext = context;
		mIjkPlayer = new IjkMediaPlayer();
		// Set right after construction, before any data source or prepare call can reach this
		// player; true maps to 1 and false to 0.
		mIjkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", useMediaCodec ? 1 : 0);
		mIjkPlayer.setOnPreparedListener(mp -> notifyOnPrepared());
		mIjkPlayer.setOnCompletionListener(mp -> notifyOnCompletion());
		mIjkPlayer.setOnInfoListener((mp, what, extra) -> notifyOnInfo(what, extra));
		mIjkPlayer.setOnErrorListener((mp, what, extra) -> notifyOnError(what, extra));
		mIjkPlayer.setOnBufferingUpdateListener((mp, percent) -> notifyOnBufferingUpdate(percent));
		// The ijk callback carries the sample aspect ratio, which is passed on unchanged.
		mIjkPlayer.setOnVideoSizeChangedListener((mp, width, height, sarNum, sarDen) ->
				notifyOnVideoSizeChanged(width, height, sarNum, sarDen));
		mIjkPlayer.setOnSeekCompleteListener(mp -> notifyOnSeekComplete());
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		mIjkPlayer.setDisplay(sh);
	}

	@Override
	public void setSurface(Surface surface) {
		mIjkPlayer.setSurface(surface);
	}

	/**
	 * The ijk player prepares only asynchronously.
	 */
	@Override
	public void prepare() {
		// Callers must wait for the prepared callback, and the start-on-prepared flag, rather than
		// expect a ready player on return.
		mIjkPlayer.prepareAsync();
	}

	@Override
	public void prepareAsync() {
		mIjkPlayer.prepareAsync();
	}

	@Override
	public void play() {
		mIjkPlayer.start();
	}

	@Override
	public void pause() {
		mIjkPlayer.pause();
	}

	@Override
	public void stop() {
		mIjkPlayer.stop();
	}

	@Override
	public void reset() {
		mIjkPlayer.reset();
	}

	@Override
	public void release() {
		mIjkPlayer.release();
	}

	@Override
	public void seekTo(long msec) {
		// The long is passed as it is, with no narrowing.
		mIjkPlayer.seekTo(msec);
	}

	@Override
	public void setDataSource(Context context, Uri url) {
		// An IOException is printed and not rethrown, so the method returns normally either way.
		try {
			mIjkPlayer.setDataSource(context, url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDataSource(String path) {
		setDataSource(mContext, Uri.parse(path));
	}

	@Override
	public boolean isPlaying() {
		return mIjkPlayer.isPlaying();
	}

	@Override
	public int getVideoWidth() {
		return mIjkPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mIjkPlayer.getVideoHeight();
	}

	@Override
	public long getDuration() {
		return mIjkPlayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		return mIjkPlayer.getCurrentPosition();
	}
}
