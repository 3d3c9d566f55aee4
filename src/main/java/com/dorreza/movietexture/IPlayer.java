/*
 * Declares the contract each movie player meets: loading asynchronously from an assets path,
 * binding to a native texture id, playback control, volume and 3D panning, looping, subtitles, and
 * state queries.
 */
package com.dorreza.movietexture;

/**
 * A movie player that Facade drives by native texture id.
 */
public interface IPlayer
{
	/**
	 * The states GetCurrentState reports; the tests see PREPARED once a load finishes.
	 */
	enum StateType
	{
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED,
		ERROR,
		END
	}

	/**
	 * Both callbacks pass the native id, which identifies the player that answered.
	 */
	interface ILoadCompletedListener
	{
		void OnLoadCompleted(int nativeID, Facade.ResultType result, String description);
	}

	interface IPlayCompletedListener
	{
		void OnCompleted(int nativeID, Facade.CompletedType type);
	}

	void LoadAsync(String relativeFilePathFromAssets, ILoadCompletedListener listener);
	void Unload();
	void BindTexture(int nativeTextureID);
	void UnbindTexture();
	void RenderObject();
	void Play();
	void Stop();
	void Pause();
	void Resume();
	void SeekTo(int msec);
	void SetVolume(float volume);
	void Set3DSoundVolumeMag(float volumeMagByDistance, float normalizedAudioPan);
	void SetEnable3DSound(boolean enable);
	void SetLooping(boolean looping);
	void SetSubtitleText(String text);
	boolean IsPlaying();
	boolean IsPaused();
	boolean IsCompletedPlay();
	boolean IsLooping();
	int GetDuration();
	int GetCurrentPosition();
	StateType GetCurrentState();
}
