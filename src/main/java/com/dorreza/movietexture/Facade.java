/*
 * Exposes per-ID video player control to Unity, keeping one IPlayer per native texture ID in a map
 * that BindTexture or BindFullScreen must fill before any other call has an effect. Calls with an
 * unregistered ID are ignored, and queries then return false or 0. Load results and playback
 * completions come back from the players through listener callbacks, are packed into JSON and sent
 * to the Unity object and method set by SetListener. Stop tears a player down, removes it from the
 * map and reports a forced stop, so the ID must be bound again before reuse.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint({"DefaultLocale"})
public class Facade {
    private String _unityListenerGameObjectName = "";
    private String _unityListenerResponseMethodName = "";
    // Keyed by native texture ID; entries are added only by BindTexture or BindFullScreen and
    // removed only by Stop.
    private Map<Integer, IPlayer> _playerMap = new TreeMap<>();

    // The explicit integer values, not the ordinals, go into the MethodIDType field of outgoing
    // JSON, letting Unity tell a load response (0) from a completion (1).
    public enum MethodIDType {
        AU_RESPONSE_LOAD_ASYNC(0),
        AU_PLAY_COMPLETED(1),
        NONE(999);
        
        private final int _intValue;

        MethodIDType(int value) {
            this._intValue = value;
        }

        public int GetINTValue() {
            return this._intValue;
        }

        public static int EnumToInt(MethodIDType methodIDType) {
            return methodIDType._intValue;
        }

        /**
         * Linear scan over the constants; an int with no matching constant, such as 2, yields null
         * rather than NONE.
         */
        public static MethodIDType IntToEnum(int value) {
            for (MethodIDType e : values()) {
                if (e._intValue == value) {
                    return e;
                }
            }
            return null;
        }
    }

    // Sent as the CompletedType field; FORCE_STOP also triggers full teardown in
    // _HandleOnPlayComplete.
    public enum CompletedType {
        PLAYBACK_COMPLETION(0),
        FORCE_STOP(1);
        
        private final int _intValue;

        CompletedType(int value) {
            this._intValue = value;
        }

        public int ToInt() {
            return this._intValue;
        }
    }

    // Integer codes written into the Result field of load responses, with SUCCESS as 0.
    public enum ResultType {
        SUCCESS(0),
        FAILED_FILE_NOT_EXIST(1),
        FAILED_UNAVAILABLE_MEDIA_FORMAT(2),
        FAILED_EXCEPTION(3);
        
        private final int _intValue;

        ResultType(int value) {
            this._intValue = value;
        }

        public int ToInt() {
            return this._intValue;
        }
    }

    // Keys written into the JSON messages.
    private static class JsonKey {
        public static final String METHOD_ID_TYPE = "MethodIDType";
        public static final String NATIVE_TEXTURE_ID = "NativeTextureID";

        public static class ResponseLoadAsync {
            public static final String RESULT = "Result";
            public static final String RESULT_DESC = "ResultDescription";
        }

        public static class PlayCompleted {
            public static final String COMPLETED_TYPE = "CompletedType";
        }
    }

    // Does nothing unless a player for nativeID was bound first. The player reports back through
    // the listener, which forwards the ID the player supplies to _HandleOnResponseLoadAsync.
    public void LoadAsync(int nativeID, String assetPath) {
        DLog.Log(String.format("Facade LoadAsync  : %s", assetPath));
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.LoadAsync(assetPath, new IPlayer.ILoadCompletedListener() {
                    @Override
                    public void OnLoadCompleted(int nativeID2, ResultType result, String description) {
                        Facade.this._HandleOnResponseLoadAsync(nativeID2, result, description);
                    }
                });
            }
        }
    }

    // For example, ID 5 with FAILED_FILE_NOT_EXIST produces MethodIDType 0, NativeTextureID 5,
    // Result 1 and the description text. A JSON failure is logged through DLog instead of being
    // thrown.
    private void _HandleOnResponseLoadAsync(int nativeID, ResultType result, String description) {
        DLog.Log(String.format("Facade _HandleOnResponseLoadAsync  : %d Result :%d %s", nativeID, result.ToInt(), description));
        try {
            JSONObject unityMsg = new JSONObject();
            unityMsg.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_RESPONSE_LOAD_ASYNC));
            unityMsg.put(JsonKey.NATIVE_TEXTURE_ID, nativeID);
            unityMsg.put(JsonKey.ResponseLoadAsync.RESULT, result.ToInt());
            unityMsg.put(JsonKey.ResponseLoadAsync.RESULT_DESC, description);
            UnityPlayer.UnitySendMessage(this._unityListenerGameObjectName, this._unityListenerResponseMethodName, unityMsg.toString());
        } catch (Exception exception) {
            DLog.Exception(exception);
        }
    }

    public void BindTexture(int nativeID) {
        DLog.Log(String.format("Facade BindTexture  : %d", nativeID));
        // Below Ice Cream Sandwich (API 14) binding is skipped entirely, so no player is created
        // and every later call for this ID is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        IPlayer player = null;
        // An existing player is rebound rather than replaced, which keeps a full-screen player
        // registered by BindFullScreen; otherwise a render-to-texture player is created and
        // registered.
        if (this._playerMap.containsKey(nativeID)) {
            player = this._playerMap.get(nativeID);
        } else {
            player = new RenderToTexturePlayer(new IPlayer.IPlayCompletedListener() {
                @Override
                public void OnCompleted(int nativeID2, CompletedType type) {
                    Facade.this._HandleOnPlayComplete(nativeID2, type);
                }
            });
            this._playerMap.put(nativeID, player);
        }
        player.BindTexture(nativeID);
    }

    // Registers a full-screen player for nativeID, then binds it as BindTexture does. An ID that
    // is already registered keeps its player.
    public void BindFullScreen(int nativeID) {
        DLog.Log(String.format("Facade BindFullScreen  : %d", nativeID));
        // The API level is checked here too, so on older devices no player is registered, matching
        // BindTexture's early return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !this._playerMap.containsKey(nativeID)) {
            this._playerMap.put(nativeID, new FullScreenPlayer(new IPlayer.IPlayCompletedListener() {
                @Override
                public void OnCompleted(int nativeID2, CompletedType type) {
                    Facade.this._HandleOnPlayComplete(nativeID2, type);
                }
            }));
        }
        BindTexture(nativeID);
    }

    public void Play(int nativeID) {
        DLog.Log(String.format("Facade Play  : %d", nativeID));
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.Play();
            }
        }
    }

    // A forced stop reported by the player runs the full Stop teardown, which itself sends the
    // FORCE_STOP message. A normal completion only notifies Unity and leaves the player
    // registered, so later calls for the ID still reach it.
    private void _HandleOnPlayComplete(int nativeID, CompletedType type) {
        DLog.Log(String.format("Facade _HandleOnPlayComplete  : %d CompletedType :%d ", nativeID, type.ToInt()));
        if (CompletedType.FORCE_STOP == type) {
            Stop(nativeID);
        } else {
            _SendCompletedMessage(nativeID, type);
        }
    }

    private void _SendCompletedMessage(int nativeID, CompletedType type) {
        DLog.Log(String.format("Facade _SendCompletedMessage  : %d CompletedType :%d ", nativeID, type.ToInt()));
        try {
            JSONObject unityMsg = new JSONObject();
            unityMsg.put(JsonKey.METHOD_ID_TYPE, MethodIDType.EnumToInt(MethodIDType.AU_PLAY_COMPLETED));
            unityMsg.put(JsonKey.NATIVE_TEXTURE_ID, nativeID);
            unityMsg.put(JsonKey.PlayCompleted.COMPLETED_TYPE, type.ToInt());
            UnityPlayer.UnitySendMessage(this._unityListenerGameObjectName, this._unityListenerResponseMethodName, unityMsg.toString());
        } catch (Exception exception) {
            DLog.Exception(exception);
        }
    }

    // The player is stopped, unloaded and unbound before its map entry is dropped. The FORCE_STOP
    // message is sent only when the ID was registered, so stopping an unknown ID sends nothing.
    public void Stop(int nativeID) {
        DLog.Log(String.format("Facade Stop  : %d", nativeID));
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.Stop();
                player.Unload();
                player.UnbindTexture();
            }
            this._playerMap.remove(nativeID);
            _SendCompletedMessage(nativeID, CompletedType.FORCE_STOP);
        }
    }

    public void Pause(int nativeID) {
        DLog.Log(String.format("Facade Pause  : %d", nativeID));
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.Pause();
            }
        }
    }

    public void Resume(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.Resume();
            }
        }
    }

    // msec is passed to the player unchanged; no range check is done here.
    public void SeekTo(int nativeID, int msec) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.SeekTo(msec);
            }
        }
    }

    public void SetVolume(int nativeID, float volume) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.SetVolume(volume);
            }
        }
    }

    // Both values go straight to the player; how it applies them depends on the IPlayer
    // implementation.
    public void Set3DSoundVolumeMag(int nativeID, float volumeMagByDistance, float normalizedAudioPan) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.Set3DSoundVolumeMag(volumeMagByDistance, normalizedAudioPan);
            }
        }
    }

    public void SetEnable3DSound(int nativeID, boolean enabled) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.SetEnable3DSound(enabled);
            }
        }
    }

    public void SetLooping(int nativeID, boolean looping) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.SetLooping(looping);
            }
        }
    }

    // Returns false both for an unknown ID and for a null map entry, indistinguishable from a
    // player that is simply not looping.
    public boolean IsLooping(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                return player.IsLooping();
            }
            return false;
        }
        return false;
    }

    public void UpdateRenderObject(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.RenderObject();
            }
        }
    }

    public boolean IsPlaying(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                return player.IsPlaying();
            }
            return false;
        }
        return false;
    }

    public boolean IsPaused(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                return player.IsPaused();
            }
            return false;
        }
        return false;
    }

    // An unknown ID yields 0, so callers cannot tell it apart from a player that reports a
    // duration of 0.
    public int GetDuration(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                return player.GetDuration();
            }
            return 0;
        }
        return 0;
    }

    public int GetCurrentPosition(int nativeID) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                return player.GetCurrentPosition();
            }
            return 0;
        }
        return 0;
    }

    public void SetSubtitle(int nativeID, String text) {
        if (this._playerMap.containsKey(nativeID)) {
            IPlayer player = this._playerMap.get(nativeID);
            if (player != null) {
                player.SetSubtitleText(text);
            }
        }
    }

    // Turns DLog on or off and sets its callback method name. DLog sends to Unity only once
    // SetListener has also supplied the object name, so both calls are needed for Unity-side
    // logging.
    public void SetLog(String unityGameObjectLogCallbackName, boolean enableLog) {
        DLog.Enable(enableLog);
        DLog.RegisterLogCallback(unityGameObjectLogCallbackName);
    }

    // The same GameObject receives both the JSON responses and, through DLog, log lines. Until
    // this runs, responses are sent with empty object and method names.
    public void SetListener(String gameObjectName, String responseMethodName) {
        this._unityListenerGameObjectName = gameObjectName;
        this._unityListenerResponseMethodName = responseMethodName;
        DLog.RegisterUnityListenerGameObjectName(this._unityListenerGameObjectName);
    }
}
