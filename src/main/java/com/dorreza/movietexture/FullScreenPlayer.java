/*
 * Plays a movie from the app's assets full screen through a MediaPlayer drawn into a SurfaceView
 * laid over the Unity activity, with _state following the MediaPlayer lifecycle. BindTexture
 * builds the overlay on the UI thread, and that supplies the SurfaceHolder that the loading thread
 * started by LoadAsync waits for. The loader opens the asset, creates or reuses the player, sets
 * the data source and prepares it asynchronously; onPrepared or onError then reports to the load
 * listener. Playback calls and queries check _state before touching the player, and completion or
 * the stop button reports to the play listener along with the bound texture id.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorreza.movietexture.Facade.CompletedType;
import com.dorreza.movietexture.Facade.ResultType;
import com.unity3d.player.UnityPlayer;

@SuppressLint("DefaultLocale")
public class FullScreenPlayer implements IPlayer, OnCompletionListener, OnErrorListener, OnSeekCompleteListener, OnPreparedListener, OnClickListener
{
	private String                   _relativeFilePathFromAssets       = "";
	/**
	 * Descriptor last given to setDataSource; its start offset is compared so that the data source
	 * is not set again when the next asset starts at the same offset.
	 */
	private AssetFileDescriptor      _lastAssetFileDescriptor          = null;
	/**
	 * Written from the caller's thread, the loader thread and MediaPlayer callbacks; END also
	 * tells a waiting loader thread to give up.
	 */
	private StateType                _state                            = IPlayer.StateType.IDLE;	
	private ILoadCompletedListener   _listenerLoadCompleted            = null;
	private IPlayCompletedListener   _listenerPlayCompleted            = null;
	private MediaPlayer              _mediaPlayer                      = null;
	/**
	 * Sent back in every listener callback so the receiver can tell which texture the event
	 * belongs to; 0 while nothing is bound.
	 */
	private int                      _nativeTextureID                  = 0;
	private FrameLayout              _frameLayout                      = null;
	/**
	 * Set on the UI thread by _CreateFrameLayout, polled by the loader thread and cleared by
	 * UnbindTexture.
	 */
	private SurfaceHolder            _surfaceHolder                    = null;
	private TextView                 _textView                         = null;
	private ImageButton              _stopImageButton                  = null;
	/**
	 * Holds the latest subtitle so _CreateFrameLayout can apply it when the text view only appears
	 * later.
	 */
	private String                   _subtitleString                   = "";
	/**
	 * Stored so that a player created after SetVolume still gets the same volume on both channels.
	 */
	private float                    _normalizeVolume                  = 1.0f;
	private boolean                  _isLooping                        = false;
	
	/**
	 * The play listener lasts for the object's lifetime, whereas the load listener is cleared by
	 * each Unload.
	 */
	public FullScreenPlayer(IPlayCompletedListener listener) 
	{
		_listenerPlayCompleted = listener;
	}
		
	@Override
	public void LoadAsync(String relativeFilePathFromAssets, ILoadCompletedListener completedListener) 
	{
		// Unload releases any current player and sets END, so state is put back to IDLE at once;
		// otherwise the new loader thread would see END and quit without loading.
		Unload();
		this._state = IPlayer.StateType.IDLE;
		this._relativeFilePathFromAssets = relativeFilePathFromAssets;
		this._listenerLoadCompleted = completedListener;
		
		// Wait until the surface holder has been created on the UI thread before loading, unless
		// Unload comes first
		new Thread(new Runnable()
		{
			public void run()
			{	
				// Polls every 100 ms; if BindTexture never provides a holder, the thread keeps
				// waiting until Unload sets END.
				while((null == _surfaceHolder) && (IPlayer.StateType.END != _state))
				{
					try 
					{
						Thread.sleep(100);
					} catch (Exception e) 
					{
						DLog.Exception(e);	
					}
				}
				
				if(IPlayer.StateType.END != _state)
				{
					_LoadAsync();
				}
				
			}}).start();		
	}
	
	/**
	 * Runs on the loader thread; each failure is reported once to the load listener and stops the
	 * load, and success is reported later by onPrepared.
	 */
	private void _LoadAsync()
	{
		final AssetFileDescriptor srcAssetFileDescriptor;
		try
		{
			srcAssetFileDescriptor = UnityPlayer.currentActivity.getAssets().openFd(_relativeFilePathFromAssets);
		}
		catch (Exception e) 
		{		
			if(null != _listenerLoadCompleted)
			{			
				_listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, ResultType.FAILED_FILE_NOT_EXIST, e.toString());
			}
            DLog.Exception(e);
            return;
		}
		
		// A player kept from an earlier load is reused with the display, volume and listeners it
		// was given when it was created.
		if(null == _mediaPlayer)
		{
			_mediaPlayer = new MediaPlayer();		
			_mediaPlayer.setDisplay(_surfaceHolder);				
			_mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
			_mediaPlayer.setOnCompletionListener(this);
			_mediaPlayer.setOnErrorListener(this);
			_mediaPlayer.setOnSeekCompleteListener(this);
			_mediaPlayer.setOnPreparedListener(this);
			_state = IPlayer.StateType.INITIALIZED;
		}			

		// For example, if the last asset started at offset 4096 and this one also does,
		// setDataSource is skipped and only prepareAsync runs.
		if((null == _lastAssetFileDescriptor) || (_lastAssetFileDescriptor.getStartOffset() != srcAssetFileDescriptor.getStartOffset()))
		{
			// The player keeps its own copy of the descriptor, so ours is closed when this block
			// ends, whether or not setDataSource succeeded.
			try (srcAssetFileDescriptor)
			{				
				_mediaPlayer.setDataSource(srcAssetFileDescriptor.getFileDescriptor(), srcAssetFileDescriptor.getStartOffset(), srcAssetFileDescriptor.getLength());
				_lastAssetFileDescriptor = srcAssetFileDescriptor;		
			}
			catch (Exception e) 
			{
				if(null != _listenerLoadCompleted)
				{			
					_listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, e.toString());
				}
	            DLog.Exception(e);
	            return;
			}
		}
			
		// PREPARING is what onPrepared and onError check for, so it must be set before
		// prepareAsync can call back.
		_state = IPlayer.StateType.PREPARING;
		_mediaPlayer.prepareAsync();
	}
		
	/**
	 * After this, every state-checked method does nothing until a new load, and the END state also
	 * ends any loader thread still waiting for a surface.
	 */
	public void Unload() 
	{
		DLog.Log("FullScreenPlayer Unload");
		if(null != _mediaPlayer)
		{
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		
		_listenerLoadCompleted = null;		
		_lastAssetFileDescriptor = null;	
		_state = IPlayer.StateType.END;
	}
	
	/**
	 * The id is stored before the UI work is queued, so callbacks that arrive meanwhile already
	 * carry it.
	 */
	public void BindTexture(int nativeTextureID)
	{	
		UnbindTexture();
		
		_nativeTextureID = nativeTextureID;
		
		if(null == _frameLayout)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{      
				public void run() 
	            {	
					_CreateFrameLayout();		
	            }});		
		}	
		
	}
	
	/**
	 * Removal is queued on the UI thread, but the fields are cleared at once, so a loader started
	 * after this waits for a new surface.
	 */
	public void UnbindTexture()
	{
		if(null != _frameLayout)
		{
			// Views are only touched on the UI thread; a later BindTexture's new layout is built
			// there after this removal.
			final FrameLayout frameLayout = _frameLayout;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ViewGroup viewGroup = (ViewGroup)frameLayout.getParent();
					if (null != viewGroup)
					{
						viewGroup.removeView(frameLayout);
					}
				}});
		
			_frameLayout = null;
		}
			
		_nativeTextureID = 0;
		_textView = null;
		_surfaceHolder = null;	
		_subtitleString = "";
	}	
	
	public void RenderObject()
	{
		
	}
	
	public void Set3DSoundVolumeMag(float volumeMagByDistance, float normalizedAudioPan)
	{
		
	}
	
	public void SetEnable3DSound(boolean enable)
	{
		
	}
	
	/**
	 * Accepted states are the ones from which MediaPlayer.start is allowed, STOPPED included once
	 * it has been prepared again; in any other state the call is ignored.
	 */
	public void Play()
	{
		DLog.Log("FullScreenPlayer Play : ");
		if((null != _mediaPlayer) && ((StateType.PREPARED == _state) || (StateType.STARTED == _state) || (StateType.PAUSED == _state) || (StateType.PLAYBACK_COMPLETED == _state) || (StateType.STOPPED == _state)))
		{		
			// A stopped player has to be prepared again before it can start.
			if(StateType.STOPPED == _state)
			{
				try
				{
					// Synchronous prepare; _state stays STOPPED here, so onPrepared does not
					// report a second load.
					_mediaPlayer.prepare();
				}
				catch (Exception e)
				{
					DLog.Exception(e);
					return;
				}
			}
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{      
				public void run() 
	            {	
					if(null != _frameLayout)
					{
						_frameLayout.setVisibility(FrameLayout.VISIBLE);
						_frameLayout.requestLayout();
					}
	            }});
			
			// Applies the looping set by SetLooping, which may have been called before the load.
			_mediaPlayer.setLooping(_isLooping);
			_mediaPlayer.start();
			_state = StateType.STARTED;

		}
	}
	
	/**
	 * The same state gate as Play; repeating Stop on a stopped player is allowed and leaves it
	 * STOPPED.
	 */
	public void Stop()
	{
		DLog.Log("FullScreenPlayer Stop");
		if((null != _mediaPlayer) && ((StateType.PREPARED == _state) || (StateType.STARTED == _state) || (StateType.PAUSED == _state) || (StateType.PLAYBACK_COMPLETED == _state) || (StateType.STOPPED == _state)))
		{		
			_mediaPlayer.stop();			
			_state = StateType.STOPPED;
		}
	}
	
	/**
	 * Looks up the layout and views by resource name at run time; a missing surface, text view or
	 * button is skipped, and any exception is logged rather than thrown.
	 */
	private void _CreateFrameLayout()
	{
		try
		{
			DLog.Log("FullScreenPlayer CreateFrameLayout");
			
			Activity activity = UnityPlayer.currentActivity;
			LayoutInflater inflater = activity.getLayoutInflater();
			if(null == inflater)
			{
				return;
			}
		
			if(null == _frameLayout)
			{			
				_frameLayout = (FrameLayout)inflater.inflate(activity.getResources().getIdentifier("movie_full_frame_layout", "layout", activity.getPackageName()), null);
				UnityPlayer.currentActivity.addContentView(_frameLayout,  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
			}
		
			_frameLayout.setFocusableInTouchMode(true);
			_frameLayout.setFocusable(true); 
			
			SurfaceView surfaceView = (SurfaceView) activity.findViewById(activity.getResources().getIdentifier("surfaceView_FullScreen", "id", activity.getPackageName()));			
			if(null != surfaceView)
			{
				// Places this surface above other ordinary surface views in the window, so the
				// video shows on top.
				surfaceView.setZOrderMediaOverlay(true); 
				_surfaceHolder = surfaceView.getHolder();
			}
			
			_textView = (TextView)activity.findViewById(activity.getResources().getIdentifier("textView_Subtitle", "id", activity.getPackageName()));
			if(null != _textView)
			{
				// Applies the subtitle stored before the text view existed.
				SetSubtitleText(_subtitleString);				
			}
			
			_stopImageButton =  (ImageButton)activity.findViewById(activity.getResources().getIdentifier("imageButton_Stop", "id", activity.getPackageName()));
			if(null != _stopImageButton)
			{
				_stopImageButton.setClickable(true);
				_stopImageButton.setOnClickListener(this);
				_stopImageButton.setFocusableInTouchMode(true);
			}	
			
			// Kept hidden until Play makes it visible.
			_frameLayout.setVisibility(FrameLayout.INVISIBLE);		
		}
		catch(Exception e)
		{
			DLog.Exception(e);
		}
	}	

	/**
	 * PLAYBACK_COMPLETED and PAUSED are accepted along with STARTED; the result is always PAUSED.
	 */
	public void Pause()
	{
		if((null != _mediaPlayer) && ((StateType.STARTED == _state) || (StateType.PAUSED == _state) || (StateType.PLAYBACK_COMPLETED == _state)))
		{		
			_mediaPlayer.pause();
			_state = StateType.PAUSED;
		}
	}
	
	/**
	 * Play accepts PAUSED, so resuming is the same call to start.
	 */
	public void Resume()
	{	
		Play();
	}
	
	/**
	 * The result only shows up as a log line in onSeekComplete; _state does not change.
	 */
	public void SeekTo(int msec)
	{
		if((null != _mediaPlayer) && ((StateType.PREPARED == _state) || (StateType.STARTED == _state) || (StateType.PAUSED == _state) || (StateType.PLAYBACK_COMPLETED == _state)))
		{
			_mediaPlayer.seekTo(msec);
		}	
	}
	
	/**
	 * The value is passed to both channels as given, with no range check.
	 */
	public void SetVolume(float volume)
	{
		_normalizeVolume = volume;
		if(null != _mediaPlayer)
		{
			_mediaPlayer.setVolume(_normalizeVolume, _normalizeVolume);
		}
	}
	
	public void SetLooping(boolean looping)
	{	
		_isLooping = looping;
		if(null != _mediaPlayer)
		{
			_mediaPlayer.setLooping(_isLooping);
		}
	}
	
	/**
	 * True only in STARTED; PREPARED, PAUSED and PLAYBACK_COMPLETED all count as not playing.
	 */
	public boolean IsPlaying()
	{
		if(IsPaused())
		{
			return false;
		}
		
		return (StateType.STARTED == _state);
	}
	
	public boolean IsPaused ()
	{
		return (StateType.PAUSED == _state);
	}
	
	public boolean IsCompletedPlay()
	{
		return (StateType.PLAYBACK_COMPLETED == _state);
	}
	
	public boolean IsLooping()
	{
		return _isLooping;
	}
	
	/**
	 * Returns 0 for states before PREPARED or after an error, instead of querying the player.
	 */
	public int GetDuration()
	{
		if((null != _mediaPlayer) && ((StateType.PREPARED == _state) || (StateType.STARTED == _state) || (StateType.PAUSED == _state) || (StateType.PLAYBACK_COMPLETED == _state) || (StateType.STOPPED == _state)))
		{	
			return _mediaPlayer.getDuration();
		}
		
		return 0;
	}
	
	/**
	 * Only ERROR is excluded, so this also queries a player that is still preparing.
	 */
	public int GetCurrentPosition()
	{
		if((null != _mediaPlayer) && (StateType.ERROR != _state))
		{	
			return _mediaPlayer.getCurrentPosition();
		}
		
		return 0;
	}
	
	public StateType GetCurrentState()
	{
		return _state;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		// Callbacks from any other player are ignored, for example one that has since been
		// replaced, and so is the one that follows Play preparing a stopped player again.
		if((mp == _mediaPlayer) && (IPlayer.StateType.PREPARING == _state))
		{
			_state = IPlayer.StateType.PREPARED;
			
			if(null != _listenerLoadCompleted)
			{			
				_listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, ResultType.SUCCESS, "");
			}
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not follow it with
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
        if(mp == _mediaPlayer)
        {
        	// An error while preparing ends the load, so the load listener hears of it.
        	boolean loading = (IPlayer.StateType.PREPARING == _state);
        	_state = IPlayer.StateType.ERROR;
 
        	String errorMessage;
            switch(what)
            {
	            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
	            	errorMessage = "The video is streamed and its container is not valid for progressive playback";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	            	errorMessage = "Unspecified media player error";
	            	break;
	            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	            	errorMessage = "Media server died";
	            	break;
	            default:
	            	errorMessage = "Unknown error " + what;
            }

            DLog.Error("Error while opening the file. Unloading the media player (" + errorMessage + ", " + extra +")"); 
            // Reported only when the error ends a load; an error during playback just moves the
            // state to ERROR.
            if(loading && (null != _listenerLoadCompleted))
            {
            	_listenerLoadCompleted.OnLoadCompleted(_nativeTextureID, ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, errorMessage);
            }
            return true;
        }
        
		return false;
	}

	/**
	 * With looping on, MediaPlayer restarts the media without calling this, so PLAYBACK_COMPLETED
	 * is reached only when looping is off.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
        if(mp == _mediaPlayer)
        {
			_state = IPlayer.StateType.PLAYBACK_COMPLETED;        	
        	DLog.Log("MediaPlayer onCompletion ");           
            if(_listenerPlayCompleted != null)
            {
            	_listenerPlayCompleted.OnCompleted(_nativeTextureID, CompletedType.PLAYBACK_COMPLETION);
    
            }
        }
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) 
	{
		if(mp == _mediaPlayer)
		{	
	    	DLog.Log(String.format("MediaPlayer onSeekComplete %d", _mediaPlayer.getCurrentPosition()));    		
		}
	}

	/**
	 * The button only reports FORCE_STOP; stopping or unloading is left to the listener.
	 */
	@Override
	public void onClick(View v) 
	{
		if(v == _stopImageButton)
		{
			if(_listenerPlayCompleted != null)
            {
            	_listenerPlayCompleted.OnCompleted(_nativeTextureID, CompletedType.FORCE_STOP);
            }			
		}
		
		
	}

	/**
	 * The field is read when the UI runnable runs, so after several quick calls the most recent
	 * text is the one shown.
	 */
	@Override
	public void SetSubtitleText(final String text) 
	{
		_subtitleString = text;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{    
			public void run() 
	        {	
				if(null != _textView)
				{
					_textView.setText(_subtitleString);
				}
	        }	
		});			
	}
}
