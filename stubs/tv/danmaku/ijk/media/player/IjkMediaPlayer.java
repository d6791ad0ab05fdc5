// Stand-in for the native ijk player: it decodes nothing. prepareAsync reports prepared (posted on
// the main looper), start reports playing, and stop, reset and release end it.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Unlike the real ijk player, which loads its source and reports that media's size, duration and
 * position, this one ignores the source, options, surface and seeks, and always reports 0 for all
 * three.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private boolean mPlaying;

    public void setOption(int category, String name, long value) {
    }

    public void setDisplay(SurfaceHolder sh) {
    }

    public void setSurface(Surface surface) {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
    }

    public void prepareAsync() {
        mHandler.post(() -> {
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
        });
    }

    public void start() {
        mPlaying = true;
    }

    public void pause() {
        mPlaying = false;
    }

    /** Also drops a prepared report still pending. */
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
    }

    public void reset() {
        stop();
    }

    public void release() {
        stop();
        mOnPreparedListener = null;
    }

    public void seekTo(long msec) {
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return 0;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    // Nothing is decoded, so these never fire.

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }
}
