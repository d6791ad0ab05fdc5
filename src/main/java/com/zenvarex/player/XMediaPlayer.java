/*
 * Base for the player wrappers: it keeps one listener of each callback kind and a
 * start-on-prepared flag, and subclasses forward their player's callbacks into the protected
 * notify methods. Each notify method hands its listener this wrapper rather than the wrapped
 * player, and does nothing when that listener is unset. The flag is checked when the prepared
 * callback arrives, not when prepare is called, so clearing it after prepareAsync still takes
 * effect if the callback has not come yet.
 */
package com.zenvarex.player;

/**
 * What every wrapped player shares: the listeners and the start-on-prepared switch. Subclasses
 * report their player's callbacks through the notify methods.
 */
public abstract class XMediaPlayer implements IXMediaPlayer {

	/**
	 * Each listener may be null; a setter replaces the previous one, and the notify methods check
	 * for null before calling.
	 */
	private IXMediaPlayer.OnPreparedListener mOnPreparedListener;
	private IXMediaPlayer.OnCompletionListener mOnCompletionListener;
	private IXMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private IXMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private IXMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private IXMediaPlayer.OnErrorListener mOnErrorListener;
	private IXMediaPlayer.OnInfoListener mOnInfoListener;

	/**
	 * True by default, so a new wrapper plays as soon as it is prepared unless the flag is cleared
	 * first.
	 */
	private boolean mStartOnPrepared = true;

	/**
	 * When set, playback starts by itself as soon as the player is prepared.
	 */
	public void setStartOnPrepared(boolean isStart) {
		mStartOnPrepared = isStart;
	}

	public boolean isStartOnPrepared() {
		return mStartOnPrepared;
	}

	@Override
	public void setOnPreparedListener(IXMediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(IXMediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(IXMediaPlayer.OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(IXMediaPlayer.OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(IXMediaPlayer.OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(IXMediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(IXMediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	/**
	 * Playback is started before the listener hears of it.
	 */
	protected void notifyOnPrepared() {
		if (mStartOnPrepared) {
			play();
		}
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
	}

	protected void notifyOnCompletion() {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(this);
		}
	}

	/**
	 * Returns false when no info listener is set, so the wrapped player sees the event as
	 * unhandled.
	 */
	protected boolean notifyOnInfo(int what, int extra) {
		return mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra);
	}

	protected boolean notifyOnError(int what, int extra) {
		return mOnErrorListener != null && mOnErrorListener.onError(this, what, extra);
	}

	protected void notifyOnBufferingUpdate(int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	/**
	 * Width and height come with the sample aspect ratio as numerator and denominator; the Android
	 * wrapper always passes 1 and 1.
	 */
	protected void notifyOnVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
		if (mOnVideoSizeChangedListener != null) {
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
		}
	}

	protected void notifyOnSeekComplete() {
		if (mOnSeekCompleteListener != null) {
			mOnSeekCompleteListener.onSeekComplete(this);
		}
	}
}
