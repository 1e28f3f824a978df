/*
 * Plays a bundled video asset in a SurfaceView added to a parent view, keeping MediaPlayer and
 * surface in step through a small state machine. play tears down any earlier playback, adds a new
 * surface and player and moves to REQUESTED. Surface creation then opens the asset and prepares it
 * asynchronously (PREPARING), and onPrepared starts it (STARTED). Surface loss pauses and its
 * return resumes, while completion or any failure goes through onCompletion, which resets
 * everything and posts the caller's runnable.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class VideoViewController implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = "VideoViewController";

	private Context context;
	private ViewGroup parentView;
	private ViewGroup.LayoutParams layoutParams;
	/**
	 * Each callback checks this first, so late events from an earlier step do nothing.
	 */
	private State state;

	private String requestedFile;
	private Runnable requestedCompletionCallback;

	/**
	 * Kept here so the level survives player recreation; each new player gets it.
	 */
	private float volume = 0.5f;

	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private Handler handler = new Handler();

	enum State {
		STOPPED,
		REQUESTED,
		PREPARING,
		STARTED,
		PAUSED,
	}
	
	public interface Callback{
	    void videoViewVisibleChanged(boolean isVisible);
	}

	Callback callback;

	public VideoViewController(Context context, ViewGroup parentView,
			ViewGroup.LayoutParams layoutParams, Callback callback) {
		this.context = context;
		this.parentView = parentView;
		this.layoutParams = layoutParams;
		this.callback = callback;
		this.state = State.STOPPED;
	}

	/**
	 * Any earlier video is torn down first, which drops its completion runnable without running
	 * it.
	 */
	public void play(String file, Runnable completionCallback) {
		DotCrittercism.enterFunction();
		safeReset();

		requestedFile = file;
		requestedCompletionCallback = completionCallback;
		state = State.REQUESTED;
		createSurfaceView();
		createMediaPlayer();
		notifyVideoViewVisibleChanged(true);
	}

    /**
     * Posted, so the listener is told after the current call returns.
     */
    private void notifyVideoViewVisibleChanged(final boolean isVisible) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                     callback.videoViewVisibleChanged(isVisible);
                }
            });
        }
    }
	private void createSurfaceView() {
		DotCrittercism.enterFunction();
		surfaceView = new SurfaceView(context);
		surfaceView.setLayoutParams(layoutParams);
		// Older platform versions require this surface type for media playback; newer ones ignore
		// it.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(this);

		// Adding the view leads to surfaceCreated, which is where loading starts.
		parentView.addView(surfaceView);
	}

	private void createMediaPlayer() {
		DotCrittercism.enterFunction();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setVolume(volume, volume);
	}

	private void startIfRequested() {
		DotCrittercism.enterFunction();
		// Only the first surface creation after play loads the file; a surface recreated during
		// preparation does not load it again.
		if (this.state != State.REQUESTED) {
			return;
		}

		try {
			// E.g. file intro maps to the asset path video/intro.m4v.
			String path = "video/" + requestedFile + ".m4v";
			AssetFileDescriptor fd = context.getAssets().openFd(path);
			mediaPlayer.setDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength());
			// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
			fd.close();
			mediaPlayer.prepareAsync();
			state = State.PREPARING;
		} catch (Exception e) {
			// Any failure finishes as if the video ended, so the caller's runnable still runs.
			e.printStackTrace();
			// XXX Make it complete correctly
			onCompletion(mediaPlayer);
		}
	}

	private void safeReset() {
		DotCrittercism.enterFunction();
		if (mediaPlayer != null) {
			// Listeners are detached first so that stopping and releasing cannot reach onPrepared
			// or onCompletion during teardown.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (surfaceView != null) {
			surfaceView.getHolder().removeCallback(this);
			parentView.removeView(surfaceView);
			surfaceView = null;
			// Reported only when a surface existed, so a reset with nothing shown sends no hidden
			// event.
			notifyVideoViewVisibleChanged(false);
		}

		requestedFile = null;
		requestedCompletionCallback = null;
		state = State.STOPPED;
	}

	public void stop() {
		DotCrittercism.enterFunction();
		safeReset();
	}

	public void release() {
		DotCrittercism.enterFunction();
		safeReset();
	}

	/**
	 * Restarts the current file from the beginning; once stopped, file and runnable are cleared,
	 * so it does nothing.
	 */
	public void replay() {
		DotCrittercism.enterFunction();
		if (state != State.STOPPED) {
			play(requestedFile, requestedCompletionCallback);
		}
	}

	public void pause() {
		DotCrittercism.enterFunction();
		if (state == State.STARTED) {
			mediaPlayer.pause();
			state = State.PAUSED;
		}
	}

	/* SurfaceHolder.Callback (Begin) */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		DotCrittercism.enterFunction();
		try {
			mediaPlayer.setDisplay(holder);
		} catch (Exception e) {
			DotCrittercism.Log.d(TAG, e.toString());
			// XXX Make it complete correctly
			onCompletion(mediaPlayer);
			return;
		}

		// A surface that returns resumes a paused video, whether it was paused by surface loss or
		// by pause(); in any other state it may start loading.
		if (state == State.PAUSED) {
			mediaPlayer.start();
			state = State.STARTED;
		} else {
			startIfRequested();
		}
	}

	/**
	 * Pausing here lets surfaceCreated resume playback when the surface comes back.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		DotCrittercism.enterFunction();
		if (state == State.STARTED) {
			mediaPlayer.pause();
			state = State.PAUSED;
		}
	}

	/* SurfaceHolder.Callback (End) */

	/* MediaPlayer.OnPreparedListener (Begin) */
	public void onPrepared(MediaPlayer mp) {
		DotCrittercism.enterFunction();
		// Ignores a prepared event once the state has moved on, e.g. after stop.
		if (this.state != State.PREPARING) {
			return;
		}

		try {
			mp.start();
			state = State.STARTED;
		} catch (Exception e) {
			e.printStackTrace();
			// XXX Make it complete correctly
			onCompletion(mp);
		}
	}

	/* MediaPlayer.OnPreparedListener (End) */

	/* MediaPlayer.OnCompletionListener (Begin) */
	public void onCompletion(MediaPlayer mp) {
		DotCrittercism.enterFunction();
		// Captured before safeReset clears it; posting it means the callback runs after teardown
		// has finished, so it can start another video.
		Runnable callback = requestedCompletionCallback;
		safeReset();

		if (callback != null) {
			handler.post(callback);
		}
	}

	/* MediaPlayer.OnCompletionListener (End) */

	public void setVolume(final float vol) {
	    DotCrittercism.enterFunction();
	    this.volume = vol;
	    // While STOPPED there is no player; the stored volume is applied when the next one is
	    // created.
	    if (this.state != State.STOPPED) {
	        this.mediaPlayer.setVolume(volume, volume);
	    }
	}
}
