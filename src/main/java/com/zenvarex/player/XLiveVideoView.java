package com.zenvarex.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XVideoView in live mode (always the ijk player). The player is built while the view is built,
 * so setStartOnPrepared, setDataSource and prepareAsync work before the first recreatePlayer.
 */
public class XLiveVideoView extends XVideoView {

	/** Set by recreatePlayer, which has already started preparing the new player. */
	private boolean mPrepareStarted;

	public XLiveVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(true, false);
	}

	/**
	 * Stops and releases the current player, then builds a new one on url that starts preparing at
	 * once. The caller's next prepareAsync is therefore skipped, so the stream restarts once.
	 */
	public void recreatePlayer(String url, boolean startOnPrepared) {
		setStartOnPrepared(startOnPrepared);
		recreatePlayer(url);
		mPrepareStarted = true;
	}

	@Override
	public void prepareAsync() {
		if (mPrepareStarted) {
			mPrepareStarted = false;
			return;
		}
		super.prepareAsync();
	}
}
