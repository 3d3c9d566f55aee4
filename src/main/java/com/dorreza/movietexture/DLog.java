/*
 * Routes plugin log messages, each prefixed with its level tag, either to Android logcat under the
 * tag SMovieTexture or to a Unity GameObject method through UnitySendMessage. Nothing is emitted
 * until Enable(true) is called. Unity routing takes over only once both a GameObject name and a
 * method name are non-empty; until then logcat is used.
 */
package com.dorreza.movietexture;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class DLog {
    /**
     * Off by default, so every logging call is a no-op until Enable(true) is called.
     */
    private static Boolean _enableLogging = false;
    private static String _gameObjectName = "";
    private static String _logMethodName = "";

    public static void Log(String message) {
        if (_enableLogging) {
            // Falls back to logcat while either name is empty; for example, a registered method
            // with no registered object name still goes to logcat.
            if (_gameObjectName.isEmpty() || _logMethodName.isEmpty()) {
                android.util.Log.d("SMovieTexture", Prefix.LOG + message);
            } else {
                UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.LOG + message);
            }
        }
    }

    public static void Warning(String message) {
        if (_enableLogging) {
            if (_gameObjectName.isEmpty() || _logMethodName.isEmpty()) {
                android.util.Log.w("SMovieTexture", Prefix.WARNING + message);
            } else {
                UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.WARNING + message);
            }
        }
    }

    public static void Error(String message) {
        if (_enableLogging) {
            if (_gameObjectName.isEmpty() || _logMethodName.isEmpty()) {
                android.util.Log.e("SMovieTexture", Prefix.ERROR + message);
            } else {
                UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.ERROR + message);
            }
        }
    }

    public static void Exception(Exception ex) {
        if (_enableLogging) {
            // Writes the full stack trace into memory so it can travel as one string to either
            // destination.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(baos));
            if (_gameObjectName.isEmpty() || _logMethodName.isEmpty()) {
                android.util.Log.e("SMovieTexture", Prefix.EXCEPTION + baos.toString());
            } else {
                UnityPlayer.UnitySendMessage(_gameObjectName, _logMethodName, Prefix.EXCEPTION + baos.toString());
            }
        }
    }

    public static void RegisterUnityListenerGameObjectName(String gameObjectName) {
        _gameObjectName = gameObjectName;
    }

    public static void RegisterLogCallback(String methodName) {
        _logMethodName = methodName;
    }

    public static void Enable(Boolean enable) {
        _enableLogging = enable;
    }

    /**
     * Tags are prepended with no separator, so Log("x") emits "[LOG]x".
     */
    public class Prefix {
        public static final String ERROR = "[ERROR]";
        public static final String EXCEPTION = "[EXCEPTION]";
        public static final String LOG = "[LOG]";
        public static final String WARNING = "[WARNING]";

        public Prefix() {
        }
    }
}
