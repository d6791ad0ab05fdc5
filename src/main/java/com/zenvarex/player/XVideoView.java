/*
 * A video view that embeds a SurfaceView and drives one of two media player implementations
 * through IXMediaPlayer, forwarding playback calls to it and relaying its events to listeners set
 * by the caller. The expected order is: construct with an Activity context, call init to choose
 * and create the player, then either setDataSource and prepareAsync or recreatePlayer, and finally
 * release. Because the view registers itself as every player listener, each player event passes
 * through this class, which updates mHasPrepared and the play/stop listeners before handing the
 * event on. A sensor listener and the portrait/landscape callbacks share mPortrait and
 * mHeightOnPortrait to resize the view as the device rotates.
 */
package com.zenvarex.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvarex.player.thirdparty.XAndroidMediaPlayer;
import com.zenvarex.player.thirdparty.XIjkMediaPlayer;
import com.zenvarex.player.util.Util;

import java.util.List;

public class XVideoView extends RelativeLayout 
	implements IOrientationChanged, SurfaceHolder.Callback, IXMediaPlayer, 
	IXMediaPlayer.OnPreparedListener, IXMediaPlayer.OnCompletionListener, IXMediaPlayer.OnInfoListener, IXMediaPlayer.OnErrorListener,
	IXMediaPlayer.OnBufferingUpdateListener, IXMediaPlayer.OnVideoSizeChangedListener, IXMediaPlayer.OnSeekCompleteListener 
{
	private final String TAG = XVideoView.class.getSimpleName();
	
	/**
	 * Caller-supplied listeners; they are held here rather than on the player, so they survive
	 * recreatePlayer and are reached through this view's own callbacks.
	 */
	private IXMediaPlayer.OnPreparedListener mUserOnPreparedListener;
	private IXMediaPlayer.OnCompletionListener mUserOnCompletionListener ;
	private IXMediaPlayer.OnBufferingUpdateListener mUserOnBufferingUpdateListener;
	private IXMediaPlayer.OnSeekCompleteListener mUserOnSeekCompleteListener;
	private IXMediaPlayer.OnVideoSizeChangedListener mUserOnVideoSizeChangedListener;
	private IXMediaPlayer.OnErrorListener mUserOnErrorListener;
	private IXMediaPlayer.OnInfoListener mUserOnInfoListener;
	
	private boolean mUseAndroidPlayer;
	private boolean mIsLive;

	private SurfaceView			mSurfaceView;
	private View 				mContentView;
	private XMediaPlayer		mVideoPlayer;
	
	private Context				mContext;
	private Activity			mActivity;
	
	/**
	 * True while the view has its portrait size; it makes each orientation callback run only once
	 * per switch.
	 */
	private boolean				mPortrait = true;

	private OrientationEventListener mOrientationEventListener;

	/**
	 * Last nonzero portrait height, restored when returning from landscape; 0 means unknown.
	 */
	private int 				mHeightOnPortrait;

	/**
	 * Last bucketed sensor angle (0, 90, 180, 270 or ORIENTATION_UNKNOWN), compared against the
	 * next reading to detect a change.
	 */
	private int 				mCurrentOrientation;

	private OnStopListener 		mOnStopListener;
	private OnPlayListener 		mOnPlayListener;

	private Uri 				mUri;

	/**
	 * Set only by onPrepared and cleared by recreatePlayer; play() refuses to act while it is
	 * false.
	 */
	private boolean 			mHasPrepared;

	/**
	 * Defaults to true and is copied onto each player that recreatePlayer builds.
	 */
	private boolean 			mStartOnPrepared = true;
	
	public interface OnStopListener {
		void onStop();
	}

	public interface OnPlayListener {
		void onPlay();
	}
	

	public XVideoView(Context context) {
		super(context);
		initViews(context);
	}

	public XVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public XVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		// The cast requires the view to be created with an Activity context, otherwise it throws
		// ClassCastException; the application context is what the players receive.
		mActivity = (Activity)context;
		mContext = context.getApplicationContext();
		mContentView = View.inflate(context, R.layout.view_player, this);
	
		mSurfaceView = mContentView.findViewById(R.id.video_surface);
		mOrientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_FASTEST) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				if (mActivity == null || mActivity.isFinishing()) {
					return;
				}
				
				int previousOrientation = mCurrentOrientation;
		        // ORIENTATION_UNKNOWN means the device lies flat. Storing it makes the next real
		        // reading count as a change.
		        if(orientation == ORIENTATION_UNKNOWN){
		            mCurrentOrientation = ORIENTATION_UNKNOWN;
		            return;
		        }
		        
		        // Readings from 10 to 350 are mapped only inside ±10-degree windows, so 95 gives
		        // 90 while 45 leaves mCurrentOrientation unchanged; readings of 0 to 9 or 351 to
		        // 359 all count as 0.
		        if(orientation<=350 && orientation >=10){
		        	if(orientation >80 && orientation<100){
		        		mCurrentOrientation = 90;
		        	} else if(orientation >170 && orientation<190){
		        		mCurrentOrientation = 180;
		        	} else if(orientation >260 && orientation<280){
		        		mCurrentOrientation = 270;
		        	}
		        } else {
		        	mCurrentOrientation = 0;
		        }
		        
		        // 检查设置里面的自动旋转是否开启
		        try {
					// If auto-rotate is off, the bucket is still recorded but the forced
					// orientation stays in place.
					if (Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
						return;
					}
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}	        

		        // previousOrientation was read before bucketing, so the forced orientation is
		        // handed back to the sensor only when the bucket actually changes, not on every
		        // sensor event.
		        if (previousOrientation != mCurrentOrientation) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		};
	}
	
	private void initPlayer() {
		// A live stream always uses the ijk player, even when the Android player was requested.
		if (mUseAndroidPlayer && !mIsLive) {
			Log.i(TAG, "use android mediaplayer!");
			mVideoPlayer = new XAndroidMediaPlayer(mContext);
		} else {
			Log.i(TAG, "use xijk mediaplayer!");
			mVideoPlayer = new XIjkMediaPlayer(mContext, false);
		}
		
		// Registering this view for every event is what lets the callbacks below update state
		// before reaching the caller's listeners.
		mVideoPlayer.setOnPreparedListener(this);
		mVideoPlayer.setOnCompletionListener(this);
		mVideoPlayer.setOnInfoListener(this);
		mVideoPlayer.setOnErrorListener(this);
		mVideoPlayer.setOnBufferingUpdateListener(this);
		mVideoPlayer.setOnVideoSizeChangedListener(this);
		mVideoPlayer.setOnSeekCompleteListener(this);
	}
	
	
	
	public void init(boolean isLive, boolean useAndroidPlayer) {
		mIsLive = isLive;
		mUseAndroidPlayer = useAndroidPlayer;
		
		// If the device model equals any entry in Util.getModelList, the Android player request is
		// dropped and the ijk player is used.
		if (mUseAndroidPlayer) {
			List<String> modelList = Util.getModelList();
			int size = modelList.size();
			for (int i = 0; i < size; i++) {
				if (modelList.get(i).equals(Util.getSystemModel())) {
					mUseAndroidPlayer = false;
				}
			}
		}
		// Surface callbacks start only after init, and surfaceChanged and surfaceDestroyed call
		// into mVideoPlayer while it exists. The orientation listener runs until release().
		initPlayer();
		mSurfaceView.getHolder().addCallback(this);	
		mOrientationEventListener.enable();
	}

	public void recreatePlayer(String url) {
		// The new player is not prepared until its own onPrepared.
		mHasPrepared = false;
		// The old player is stopped and released before the new one is built, so only one player
		// holds the surface at a time.
		if (mVideoPlayer != null) {
	        mVideoPlayer.stop();
	        mVideoPlayer.release();
			mVideoPlayer = null;
		}
		initPlayer();
        mUri = Uri.parse(url);
        mVideoPlayer.setStartOnPrepared(mStartOnPrepared);
        // The display is attached before setDataSource and prepareAsync, so the new player has the
        // surface by the time it prepares.
        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
        mVideoPlayer.setDataSource(mContext, mUri);
        mVideoPlayer.prepareAsync();
	}
	
	private void notifyPlayListener() {
		if (mOnPlayListener != null) {
			mOnPlayListener.onPlay();
		}
	}
	
	private void notifyStopListener() {
		if (mOnStopListener != null) {
			mOnStopListener.onStop();
		}
	}
	
	private void seek(long positionInSeconds) {
		if (!mHasPrepared) {
			return;
		}
		
		mVideoPlayer.seekTo(positionInSeconds * 1000);
	}

	private void forceSetLandscapeOrientation() {
		 mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	private void forceSetPortraitOrientation() {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void onLandscapeOrientation() {
		if (!mPortrait) {
			return;
		}
		
		// A height of 0 is skipped so an unmeasured view does not wipe the saved portrait height.
		if (getHeight() != 0) {
			mHeightOnPortrait = getHeight();
		}	
		Log.e(TAG, "mHeightOnPortrait = " + mHeightOnPortrait);
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		getLayoutParams().height = LayoutParams.MATCH_PARENT;
		setLayoutParams(getLayoutParams());
		mPortrait = false;
	}

	@Override
	public void onPortraitOrientation() {
		if (mPortrait) {
			return;
		}
		
		getLayoutParams().width = LayoutParams.MATCH_PARENT;
		if (mHeightOnPortrait == 0) {
			// With no saved height, a 16:9 height is derived from the screen width; for example a
			// width of 1080 gives 1080 * 9 / 16 = 607 after integer division.
			mHeightOnPortrait = mContext.getResources().getDisplayMetrics().widthPixels * 9 / 16;
		}
		getLayoutParams().height = mHeightOnPortrait;
		setLayoutParams(getLayoutParams());
		mPortrait = true;
	}

	/**
	 * @return true if onBackPressed was consumed
	 */
	public boolean onBackPressed() {
		// In landscape, Back forces sensor portrait instead of leaving; the orientation listener
		// later hands control back to the sensor once the bucketed angle changes and auto-rotate
		// is on.
		if (!mPortrait) {
			forceSetPortraitOrientation();
			return true;
		}
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The holder is passed on every surface change so the player always renders into the
		// current surface.
		if (mVideoPlayer != null) {
			mVideoPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// After release() there is no player left to detach.
		if (mVideoPlayer != null) {
			mVideoPlayer.setDisplay(null);
		}
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
        
	}

	@Override
	public void setSurface(Surface surface) {
        
	}
	@Override
	public void prepare() {
		mVideoPlayer.prepare();
	}

	@Override
	public void prepareAsync() {
		mVideoPlayer.prepareAsync();
	}


	public void setStartOnPrepared(boolean isStart) {
		// Stored so that recreatePlayer applies the same setting to the next player, also when no
		// player exists yet.
		mStartOnPrepared = isStart;
		if (mVideoPlayer != null) {
			mVideoPlayer.setStartOnPrepared(isStart);
		}
	}
	
	@Override
	public void play() {
		// Play is ignored until onPrepared has run, and the play listener hears about it before
		// the player starts.
		if (mVideoPlayer != null && mHasPrepared) {
			notifyPlayListener();
	        mVideoPlayer.play();
		}
	}

	@Override
	public void pause() {
		if (mVideoPlayer != null) {
			// Pause, stop and reset each tell the stop listener before the player call, so a
			// listener sees the event even if the call throws.
			notifyStopListener();
			mVideoPlayer.pause();
		}
	}

	@Override
	public void stop() {
		if (mVideoPlayer != null) {
			notifyStopListener();
	        mVideoPlayer.stop();
		}
	}

	@Override
	public void reset() {
		if (mVideoPlayer != null) {
			notifyStopListener();
	        mVideoPlayer.reset();
	        // The view's own surface holder is attached again after reset so the same player keeps
	        // drawing into this view.
	        mVideoPlayer.setDisplay(mSurfaceView.getHolder());
		}
	}

	@Override
	public void release() {
		// The stop listener is told even when no player exists.
		notifyStopListener();
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }
        
        // Disabling the sensor listener and clearing mActivity ends orientation handling; the
        // listener also returns early once mActivity is null.
        mOrientationEventListener.disable();
        mContext = null;
        mActivity = null;
	}

	@Override
	public void seekTo(long msec) {
        mVideoPlayer.seekTo(msec);
	}

	@Override
	public void setDataSource(Context context, Uri url) {
		mUri = url;
		// The Context argument is not used; the stored application context goes to the player,
		// which is why setDataSource(String) can pass null.
		mVideoPlayer.setDataSource(mContext, mUri);
	}

	@Override
	public void setDataSource(String path) {
		setDataSource(null, Uri.parse(path));
	}

	@Override
	public boolean isPlaying() {

		return mVideoPlayer.isPlaying();
	}

	@Override
	public int getVideoWidth() {

		return mVideoPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {

		return mVideoPlayer.getVideoHeight();
	}

	@Override
	public long getDuration() {

		return mVideoPlayer.getDuration();
	}

	@Override
	public long getCurrentPosition() {

		return mVideoPlayer.getCurrentPosition();
	}

	@Override
	public void setOnPreparedListener(IXMediaPlayer.OnPreparedListener listener) {
		mUserOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(IXMediaPlayer.OnCompletionListener listener) {
		mUserOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(IXMediaPlayer.OnBufferingUpdateListener listener) {
		mUserOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(IXMediaPlayer.OnSeekCompleteListener listener) {
		mUserOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(IXMediaPlayer.OnVideoSizeChangedListener listener) {
		mUserOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(IXMediaPlayer.OnErrorListener listener) {
		mUserOnErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(IXMediaPlayer.OnInfoListener listener) {
		mUserOnInfoListener = listener;
	}

	public void setOnStopListener(OnStopListener stopListener) {
		mOnStopListener = stopListener;
	}

	public void setOnPlayListener(OnPlayListener playListener) {
		mOnPlayListener = playListener;
	}


	@Override
	public void onPrepared(IXMediaPlayer mp) {

		// The play listener fires here only when the player will start on its own, matching what
		// play() would have reported.
		mHasPrepared = true;
		if (mVideoPlayer.isStartOnPrepared()) {
			notifyPlayListener();
		}
		
		if (mUserOnPreparedListener != null) {
			mUserOnPreparedListener.onPrepared(mp);
		}
	}

	@Override
	public void onCompletion(IXMediaPlayer mp) {

		notifyStopListener();
		if (mUserOnCompletionListener != null) {
			mUserOnCompletionListener.onCompletion(mp);
		} 
	}

	@Override
	public boolean onInfo(IXMediaPlayer mp, int what, int extra) {

		if (mUserOnInfoListener != null) {
			// The caller's listener decides the return value; with none set, the event counts as
			// handled.
			return mUserOnInfoListener.onInfo(mp, what, extra);
		}

		return true;
	}

	@Override
	public boolean onError(IXMediaPlayer mp, int what, int extra) {

		Log.e(TAG, "Error info : what = " + what + ", extra = " + extra);

		// Any error is reported to the stop listener first, and true is returned whether or not
		// the caller's error listener is set.
		notifyStopListener();
		
		// For what == 1, the ijk branch logs only when the player is not playing; the Android
		// branch always logs.
		if (what == 1) {
			if (mUseAndroidPlayer) { 
				Log.w(TAG, "播放失败(Android),正在重试...");
			} else {
				if (!isPlaying()) {
					Log.w(TAG, "播放失败(IJKPlayer)");
				}
			}
		}

		if (mUserOnErrorListener != null) {
			mUserOnErrorListener.onError(mp, what, extra);
		} 
	
		return true;
	}

	@Override
	public void onBufferingUpdate(IXMediaPlayer mp, int percent) {
		
		if (mUserOnBufferingUpdateListener != null) {
			mUserOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
	}

	@Override
	public void onVideoSizeChanged(IXMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
		if (mUserOnVideoSizeChangedListener != null) {
			mUserOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
		}
	}

	@Override
	public void onSeekComplete(IXMediaPlayer mp) {

		if (mUserOnSeekCompleteListener != null) {
			mUserOnSeekCompleteListener.onSeekComplete(mp);
		}
	}
	
	/**
	 * These public methods invoke the stop and play listeners directly, the same way
	 * notifyStopListener and notifyPlayListener do.
	 */
	public void onStop() {
		if (mOnStopListener != null) {
			mOnStopListener.onStop();
	    }
	}


	public void onPlay() {
		if (mOnPlayListener != null) {
			mOnPlayListener.onPlay();
	    }
	}


	/**
	 * Clears only the IXMediaPlayer listeners; the stop and play listeners are kept.
	 */
	public void resetListeners() {
		mUserOnSeekCompleteListener = null;
		mUserOnVideoSizeChangedListener = null;
		mUserOnBufferingUpdateListener = null;
		mUserOnCompletionListener = null;
		mUserOnErrorListener = null;
		mUserOnInfoListener = null;
		mUserOnPreparedListener = null;
	}
	private String formatTime(long msec)
	{
		// Hours are not wrapped and appear only when nonzero; for example 3,725,000 ms is 3725 s,
		// giving 01:02:05, while 125,000 ms gives 02:05.
		int sec = (int) (msec / 1000);
		int second = sec % 60;
		int minute = (sec / 60) % 60;
		int hour = sec / 3600;

		if ( hour > 0 )
			return String.format("%02d:%02d:%02d", hour, minute, second );
		else
			return String.format("%02d:%02d", minute, second );	
	}
}
