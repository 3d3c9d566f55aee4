/*
 * Plays a video asset through Android's MediaPlayer into a SurfaceTexture backed by an external
 * OES texture. On each RenderObject call it copies the newest frame into the caller's
 * GL_TEXTURE_2D by drawing a full-viewport quad into a framebuffer that uses that texture as its
 * color attachment. LoadAsync opens the asset, builds the player and starts asynchronous
 * preparation; onPrepared or onError then reports to the load listener. BindTexture and LoadAsync
 * may come in either order, because whichever runs second connects the player to the surface.
 * onFrameAvailable and RenderObject share a flag under this object's lock, and the _state field
 * records the player's lifecycle and gates the playback calls. The GL work in BindTexture,
 * UnbindTexture and RenderObject needs the GL context current on the calling thread.
 */
package com.dorreza.movietexture;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

@SuppressLint({ "DefaultLocale", "NewApi" })
public class RenderToTexturePlayer implements SurfaceTexture.OnFrameAvailableListener, IPlayer,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnPreparedListener {
  // Positions pass through unchanged because the quad is already in clip space. Each texture
  // coordinate becomes vec4(s, t, 1, 1) and is multiplied by textureMatrix, the SurfaceTexture
  // transform uploaded in RenderObject, and only xy is kept.
  private static final String VERTEX_SHADER_CODE = "attribute vec4 position;"
          + "attribute mediump vec4 textureCoordinate;"
          + "varying mediump vec2 coordinate;"
          + "uniform mat4 textureMatrix;"
          + "void main() {"
          + "  vec4 temp = vec4(textureCoordinate.x, textureCoordinate.y, 1, 1);"
          + "  coordinate = (textureMatrix * temp).xy; "
          + "  gl_Position = position;"
          + "}"; 

  // The #extension directive must sit on its own line, hence the newline. Sampling goes through
  // samplerExternalOES, the only sampler type that can read the SurfaceTexture's external texture.
  private static final String FRAGMENT_SHADER_CODE = "#extension GL_OES_EGL_image_external : require\n"
          + "varying highp vec2 coordinate;" 
          + "uniform samplerExternalOES texture;"
          + "void main () {" 
          + "    gl_FragColor = texture2D(texture, coordinate);" 
          + "}"; 

  // With half-size 1 the quad spans -1..1 on both axes, which covers the whole viewport that
  // RenderObject sets to the video size.
  private static float SQUARE_SIZE = 1.0F;
  private static float[] SQUARE_COORDS    = { 
    -SQUARE_SIZE, -SQUARE_SIZE, 
     SQUARE_SIZE, -SQUARE_SIZE, 
     SQUARE_SIZE,  SQUARE_SIZE, 
    -SQUARE_SIZE,  SQUARE_SIZE 
  };

  // One 0..1 texture corner per vertex, in the same order as SQUARE_COORDS, so corner 0 (-1,-1)
  // samples (0,0).
  private float[] TEXTURE_COORDS          = { 
    0.0F, 0.0F, 
    1.0F, 0.0F, 
    1.0F, 1.0F, 
    0.0F, 1.0F  
  };

  // Two triangles that share the 0–2 diagonal make up the quad, giving six indices for
  // glDrawElements.
  private short[] SQUARE_INDICES = {
    0, 1, 2, 
    2, 3, 0
  };

  // loadShaders fills these three handles and _UnloadShaders deletes them and resets them to 0,
  // where 0 means nothing to delete.
  private int _vertexShaderHandle;
  private int _fragmentShaderHandle;
  private int _shaderProgramHandle;

  // Attribute and uniform locations from the linked program. A name the linker drops gives -1.
  private int _positionHandle;
  private int _textureParamHandle;
  private int _textureCoordinateHandle;
  private int _textureTransformHandle;

  // Direct, native-order copies of the three arrays above. RenderObject passes them as client-side
  // pointers after binding the GL buffer objects to 0.
  private ShortBuffer _squareIndiceBuffer;
  private FloatBuffer _squareVertexCoordsBuffer;
  private FloatBuffer _squareTextureCoordsBuffer;

  private String    _relativeFilePathFromAssets = "";
  private int       _videoWidth   = 0;
  private int       _videoHeight  = 0;
  // The caller's 2D texture that receives the frames. It is also the id passed to both listeners,
  // and it is 0 after UnbindTexture.
  private int       _nativeTextureID              = 0;
  // Holds the external texture name that the SurfaceTexture writes into. A value of 0 means there
  // is none to delete.
  private int[]     _surfaceTextureHandleArray    = new int[1];
  // Holds the framebuffer name. A value of 0 or less makes the next drawn frame create the
  // framebuffer at the current video size.
  private int[]     _frameBufferHandleArray       = new int[1];
  // Refilled from the SurfaceTexture on every drawn frame.
  private float[]   _videoTextureMatrix           = new float[16];

  private SurfaceTexture _videoSurfaceTexture     = null;
  private MediaPlayer    _mediaPlayer             = null;
  // Set by onFrameAvailable and cleared by RenderObject once the frame is consumed. Rebinding and
  // unbinding also clear it.
  private boolean        _frameAvailable          = false;
  private ILoadCompletedListener  _listenerLoadCompleted = null;
  private IPlayCompletedListener  _listenerPlayCompleted = null;
  private AssetFileDescriptor     _lastAssetFileDescriptor = null;
  // Records the player lifecycle as seen by this class. It is updated by the calls below and by
  // the MediaPlayer callbacks.
  private StateType _state                        = StateType.IDLE;
  private boolean   _isLooping                    = false;

  // The inputs that _ChangeVolume combines into left and right gains.
  private float     _normalizedVolume       = 1.0f;
  private boolean   _enable3DSound          = false;   
  private float     _volumeMagByDistance    = 1.0f;
  private float     _normalizedAudioPan     = 0f;

  // Two separate slot ranges share these values: 0..8 index prevBindings and 0..3 index
  // prevBooleans. IntToEnum returns the first match, so 0 to 3 map to the int-array members and
  // never to GL_BLEND, GL_CULL_FACE_MODE, GL_DEPTH_WRITEMASK or GL_DEPTH_TEST.
  private enum PrevBindingType {
    GL_FRAMEBUFFER_BINDING        (0),
    GL_CURRENT_PROGRAM            (1),
    GL_ARRAY_BUFFER_BINDING       (2),
    GL_ELEMENT_ARRAY_BUFFER_BINDING (3),
    GL_TEXTURE_BINDING_2D         (4),
    GL_VIEWPORT0                  (5),
    GL_VIEWPORT1                  (6),
    GL_VIEWPORT2                  (7),
    GL_VIEWPORT3                  (8),
    INT_MAX                       (9),
    GL_BLEND                      (0),
    GL_CULL_FACE_MODE             (1),
    GL_DEPTH_WRITEMASK            (2),
    GL_DEPTH_TEST                 (3),
    BOOL_MAX                      (4);

    /**
     * Returns the slot index that the member stands for inside its own array.
     */
    public final int GetINTValue() {
      return _intValue;
    }
    
    public static int EnumToInt(PrevBindingType ent) {
      return ent._intValue;
    }
    
    /**
     * Returns the first member with this value, or null when none matches, for example 10.
     */
    public static PrevBindingType IntToEnum(int val) {
      for (PrevBindingType en : values()) {
        if (en._intValue == val) {
          return en;
        }
      }
      return null;
    }

    private PrevBindingType(int value) {
      _intValue = value;
    }
    private final int _intValue;
  }

  // Stores only the playback listener. No player or GL objects exist until LoadAsync or
  // BindTexture.
  public RenderToTexturePlayer(IPlayCompletedListener completedListener) 
  {
    this._listenerPlayCompleted   = completedListener;
  }


  @Override
  public void LoadAsync(String relativeFilePathFromAssets_, ILoadCompletedListener listener_) 
  {
    // Errors found before preparation starts are reported to the listener during this call.
    // Success comes later through onPrepared.
    DLog.Log(String.format("RenderToTexturePlayer LoadAsync  : %s", relativeFilePathFromAssets_));
    // After Unload both _mediaPlayer and _lastAssetFileDescriptor are null, so a new player is
    // built and the data source is set on every load.
    Unload();

    this._relativeFilePathFromAssets = relativeFilePathFromAssets_;
    this._listenerLoadCompleted = listener_;
    AssetFileDescriptor afd;
    try
    {
      // Any exception from opening the asset is reported as FAILED_FILE_NOT_EXIST, and _state
      // stays END from Unload.
      afd = UnityPlayer.currentActivity.getAssets().openFd(this._relativeFilePathFromAssets);
    }
    catch (Exception ex)
    {
      if (this._listenerLoadCompleted != null)
      {
        this._listenerLoadCompleted.OnLoadCompleted(this._nativeTextureID, Facade.ResultType.FAILED_FILE_NOT_EXIST, ex.toString());
      }
      DLog.Exception(ex);
      return;
    }

    if (this._mediaPlayer == null)
    {
      // A fresh MediaPlayer is in its idle state, which is recorded as INITIALIZED below.
      this._mediaPlayer = new MediaPlayer();
      // Without a SurfaceTexture yet, BindTexture hands the player its surface once it creates one.
      if (this._videoSurfaceTexture != null)
      {
        this._SetPlayerSurface();
      }
      this._mediaPlayer.setOnCompletionListener(this);
      this._mediaPlayer.setOnErrorListener(this);
      this._mediaPlayer.setOnSeekCompleteListener(this);
      this._mediaPlayer.setOnPreparedListener(this);
      this._state = StateType.INITIALIZED;
    }

    if (this._lastAssetFileDescriptor == null || this._lastAssetFileDescriptor.getStartOffset() != afd.getStartOffset())
    {
      // The player keeps its own copy of the descriptor, so ours is closed when this block ends,
      // whether or not setDataSource succeeded.
      try (AssetFileDescriptor opened = afd)
      {
        // reset returns the player to idle, which is the only state where setDataSource is
        // allowed.
        this._mediaPlayer.reset();
        // The offset and length select the asset's bytes inside the larger file that the
        // descriptor refers to.
        this._mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        this._lastAssetFileDescriptor = afd;
      }
      catch (Exception ex)
      {
        // On failure the new player is kept with _state INITIALIZED, and prepareAsync is skipped.
        if (this._listenerLoadCompleted != null)
        {
          this._listenerLoadCompleted.OnLoadCompleted(this._nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, ex.toString());
        }
        DLog.Exception(ex);
        return;
      }
    }

    // Returns at once. onPrepared or onError later moves _state out of PREPARING.
    this._mediaPlayer.prepareAsync();
    this._state = StateType.PREPARING;
  }

  // Frees only the player. The GL texture, SurfaceTexture, shaders and framebuffer stay until
  // UnbindTexture, and repeated calls are harmless.
  @Override
  public void Unload()
  {
    DLog.Log("RenderToTexturePlayer Unload");
    if (this._mediaPlayer != null)
    {
      this._mediaPlayer.release();
      this._mediaPlayer = null;
    }
    this._lastAssetFileDescriptor = null;
    this._state = StateType.END;
  }

  // The player keeps its own reference to the surface, so the wrapper is released at once.
  private void _SetPlayerSurface()
  {
    // Runs from LoadAsync or BindTexture, whichever finds both the player and the SurfaceTexture
    // in place.
    Surface surface = new Surface(this._videoSurfaceTexture);
    this._mediaPlayer.setSurface(surface);
    surface.release();
  }

  // textureID_ should name a GL_TEXTURE_2D. Its storage is replaced with RGB565 at the video size
  // on the first drawn frame.
  @Override
  public void BindTexture(int textureID_) 
  {
    // Releases the previous SurfaceTexture, shaders and framebuffer first. UnbindTexture nulls
    // _videoSurfaceTexture, so the block below always runs. A loaded player keeps its state.
    this.UnbindTexture();
    if (this._mediaPlayer == null)
    {
      this._state = StateType.IDLE;
    }
    DLog.Log(String.format("RenderToTexturePlayer BindTexture textureID_ : %d", textureID_));
    this._nativeTextureID = textureID_;

    if (this._videoSurfaceTexture == null) {
      // Each bind allocates new vertex, texture and index buffers.
      this._CreateBuffer();
      
      // This external texture, not textureID_, is what the decoder writes into.
      GLES20.glGenTextures(1, this._surfaceTextureHandleArray, 0);
      this._CheckGlError("Texture generate");
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _surfaceTextureHandleArray[0]);
      this._CheckGlError("Texture bind");
      // External textures have no mipmaps, so only NEAREST or LINEAR filtering applies here.
      GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

      // The SurfaceTexture is tied to this texture name in the current context, so updateTexImage
      // in RenderObject must run where that context is current.
      this._videoSurfaceTexture = new SurfaceTexture(this._surfaceTextureHandleArray[0]);
      this._videoSurfaceTexture.setOnFrameAvailableListener(this);
      // Any frame signalled for a previous surface is dropped.
      this._frameAvailable = false;
      // A player loaded before this bind is moved onto the new texture.
      if (this._mediaPlayer != null)
      {
        this._SetPlayerSurface();
      }

      DLog.Log("RenderToTexturePlayer create VideoSurfaceTexture");
      // A new program is built on every bind, because UnbindTexture deleted the previous one.
      this.loadShaders();
    } 
  }
  
  // Releases the SurfaceTexture before deleting the texture name it uses. Deleting the framebuffer
  // makes the next bind size it again. The player keeps running, and its frames have no
  // destination until BindTexture runs.
  @Override
  public void UnbindTexture()
  {
    if (this._videoSurfaceTexture != null)
    {
      this._videoSurfaceTexture.release();
      this._videoSurfaceTexture = null;
    }
    if (this._surfaceTextureHandleArray[0] > 0)
    {
      GLES20.glDeleteTextures(1, this._surfaceTextureHandleArray, 0);
      this._surfaceTextureHandleArray[0] = 0;
    }
    this._UnloadShaders();
    this._DeleteFrameBufferObject();
    this._frameAvailable = false;
    this._nativeTextureID = 0;
  }
  
  
  // Failures are only logged. Compile status is never queried, and after a failed link the handles
  // are still kept, so the lookups below may return -1.
  private void loadShaders()
  {
    this._vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
    GLES20.glShaderSource(this._vertexShaderHandle, VERTEX_SHADER_CODE);
    GLES20.glCompileShader(this._vertexShaderHandle);
    this._CheckGlError("Vertex shader compile");

    this._fragmentShaderHandle = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
    GLES20.glShaderSource(this._fragmentShaderHandle, FRAGMENT_SHADER_CODE);
    GLES20.glCompileShader(this._fragmentShaderHandle);
    this._CheckGlError("Pixel shader compile");

    this._shaderProgramHandle = GLES20.glCreateProgram();
    GLES20.glAttachShader(this._shaderProgramHandle, this._vertexShaderHandle);
    GLES20.glAttachShader(this._shaderProgramHandle, this._fragmentShaderHandle);
    GLES20.glLinkProgram(this._shaderProgramHandle);
    this._CheckGlError("Shader program compile");

    int[] status = new int[1];
    GLES20.glGetProgramiv(this._shaderProgramHandle, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] != GLES20.GL_TRUE) {
        String error = GLES20.glGetProgramInfoLog(this._shaderProgramHandle);
        DLog.Error("Error while linking program:\n" + error);
    }

    // GL ignores uniform uploads to location -1, so an unresolved uniform only logs no error and
    // draws nothing useful.
    this._textureParamHandle        = GLES20.glGetUniformLocation(this._shaderProgramHandle, "texture");
    this._textureCoordinateHandle   = GLES20.glGetAttribLocation(this._shaderProgramHandle, "textureCoordinate");
    this._positionHandle            = GLES20.glGetAttribLocation(this._shaderProgramHandle, "position");
    this._textureTransformHandle    = GLES20.glGetUniformLocation(this._shaderProgramHandle, "textureMatrix");
  }

  // Deletes the program before its shaders, and skips any handle already at 0.
  private void _UnloadShaders()
  {
    if (this._shaderProgramHandle > 0) {
        GLES20.glDeleteProgram(this._shaderProgramHandle);
        this._shaderProgramHandle = 0;
    }

    if (this._vertexShaderHandle > 0) {
        GLES20.glDeleteShader(this._vertexShaderHandle);
        this._vertexShaderHandle = 0;
    }

    if (this._fragmentShaderHandle > 0) {
        GLES20.glDeleteShader(this._fragmentShaderHandle);
        this._fragmentShaderHandle = 0;
    }
  }

  // Allocates 2 bytes per short and 4 per float. For example, 8 coordinates take 32 bytes. Native
  // byte order is needed because GL reads the raw memory, and each position is rewound to 0 so
  // reads start at the first element.
  private void _CreateBuffer()
  {
    //インデクスバッファの作成
    ByteBuffer bb = ByteBuffer.allocateDirect(SQUARE_INDICES.length * 2);  
    bb.order(ByteOrder.nativeOrder());  
    this._squareIndiceBuffer = bb.asShortBuffer();  
    this._squareIndiceBuffer.put(SQUARE_INDICES);
    ((Buffer) this._squareIndiceBuffer).position(0);

    //頂点座標バッファの作成
    ByteBuffer vb = ByteBuffer.allocateDirect(SQUARE_COORDS.length * 4);  
    vb.order(ByteOrder.nativeOrder());  
    this._squareVertexCoordsBuffer = vb.asFloatBuffer();
    this._squareVertexCoordsBuffer.put(SQUARE_COORDS);
    ((Buffer) this._squareVertexCoordsBuffer).position(0);

    //テクスチャ座標バッファの作成
    ByteBuffer tb = ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
    tb.order(ByteOrder.nativeOrder());
    this._squareTextureCoordsBuffer = tb.asFloatBuffer();
    this._squareTextureCoordsBuffer.put(TEXTURE_COORDS);
    ((Buffer) this._squareTextureCoordsBuffer).position(0);
  }


  // Reallocates textureID_ on texture unit 0 as RGB565 at width_ by height_, so 1280×720 takes
  // 1,843,200 bytes. It then attaches that texture to a new framebuffer and clears it once with
  // the context's current clear color. textureID_ is left bound to GL_TEXTURE_2D and the
  // framebuffer binding is left at 0.
  private void _CreateFrameBufferObject(int textureID_, int width_, int height_) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID_);

    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, width_, height_, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);

    GLES20.glGenFramebuffers(1, this._frameBufferHandleArray, 0);
    this._CheckGlError("_CreateTargetTextureFrameBufferObject glGenFramebuffers ");

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this._frameBufferHandleArray[0]);
    this._CheckGlError("_CreateTargetTextureFrameBufferObject glBindFramebuffer ");

    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureID_, 0);
    this._CheckGlError("_CreateTargetTextureFrameBufferObject glFramebufferTexture2D ");

    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    DLog.Log(String.format("CreateFrameBufferObject Texture:%d Width:%d Height:%d", textureID_, width_, height_));
  }

  // Only a positive handle is deleted, so repeated unbinds do nothing extra.
  private void _DeleteFrameBufferObject()
  {
    if (this._frameBufferHandleArray[0] > 0) {
        GLES20.glDeleteFramebuffers(1, this._frameBufferHandleArray, 0);
        this._frameBufferHandleArray[0] = 0;
    }
  }



  @Override
  public void RenderObject() 
  {
    // Nothing is drawn until the SurfaceTexture signals a new frame, so textureID_ keeps the last
    // copied image.
    if (!this._frameAvailable) {
        return;
    }
    // The framebuffer is created on the first frame after binding, when the player can report the
    // video size. Its size stays fixed until UnbindTexture deletes the handle; the next frame
    // after that sizes it again.
    if (this._frameBufferHandleArray[0] <=0) 
    {
       // These sizes come from the player. They fix both the texture allocation and the viewport
       // used on every later frame.
       this._videoWidth = this._mediaPlayer.getVideoWidth();
       this._videoHeight = this._mediaPlayer.getVideoHeight();
       this._CreateFrameBufferObject(this._nativeTextureID, this._videoWidth, this._videoHeight);
    }

    try {
        // Uses the same lock as onFrameAvailable. A frame signalled during updateTexImage waits
        // here and sets the flag after it is cleared, so that frame is not lost.
        synchronized (this) {
            this._videoSurfaceTexture.updateTexImage();
            this._CheckGlError("updateTexImage ");
            // The matrix corrects the orientation and cropping of the frame that updateTexImage
            // just latched.
            this._videoSurfaceTexture.getTransformMatrix(this._videoTextureMatrix);

            this._frameAvailable = false;
        }

        // The sentinel members size the arrays: 9 ints for the saved bindings and viewport, and 4
        // booleans for the saved switches.
        int[] prevBindings = new int[PrevBindingType.INT_MAX.GetINTValue()];
        boolean[] prevBooleans = new boolean[PrevBindingType.BOOL_MAX.GetINTValue()];

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevBindings, PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue());
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, prevBindings, PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue());
        // GL_VIEWPORT returns four ints, which fill slots 5 to 8 (x, y, width, height).
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, prevBindings, PrevBindingType.GL_VIEWPORT0.GetINTValue());
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, prevBindings, PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue());
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, prevBindings, PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue());
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, prevBindings, PrevBindingType.GL_TEXTURE_BINDING_2D.GetINTValue());
        GLES20.glGetBooleanv(GLES20.GL_BLEND, prevBooleans, PrevBindingType.GL_BLEND.GetINTValue());
        // Querying GL_CULL_FACE gives whether culling is enabled. The result is stored in the slot
        // named GL_CULL_FACE_MODE and is restored through glEnable or glDisable.
        GLES20.glGetBooleanv(GLES20.GL_CULL_FACE, prevBooleans, PrevBindingType.GL_CULL_FACE_MODE.GetINTValue());
        GLES20.glGetBooleanv(GLES20.GL_DEPTH_WRITEMASK, prevBooleans, PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue());
        GLES20.glGetBooleanv(GLES20.GL_DEPTH_TEST, prevBooleans, PrevBindingType.GL_DEPTH_TEST.GetINTValue());

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this._frameBufferHandleArray[0]);
        this._CheckGlError("glBindFramebuffer this._frameBufferIDArray[0]");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unit 0 matches the sampler value 0 uploaded below.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this._surfaceTextureHandleArray[0]);
        this._CheckGlError("glBindTexture this._surfaceTextureIDArray[0]");

        // Makes the -1..1 quad cover exactly the texture's width and height.
        GLES20.glViewport(0, 0, this._videoWidth, this._videoHeight);

        // Blending, depth and culling are turned off so the frame is copied unchanged, whatever
        // the host left enabled. Their saved values come back after the draw.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDepthMask(false);

        // With no buffer objects bound, the pointer arguments below are read from client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(this._shaderProgramHandle);
        this._CheckGlError("glUseProgram ");

        GLES20.glUniform1i(this._textureParamHandle, 0);
        this._CheckGlError("glUniform1i textureParamHandle");
        GLES20.glEnableVertexAttribArray(this._positionHandle);
        GLES20.glVertexAttribPointer(this._positionHandle, 2, GLES20.GL_FLOAT, false, 0, this._squareVertexCoordsBuffer);
        this._CheckGlError("glVertexAttribPointer glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(this._textureCoordinateHandle);
        GLES20.glVertexAttribPointer(this._textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, this._squareTextureCoordsBuffer);
        this._CheckGlError("glVertexAttribPointer textureCoordinateHandle");
        GLES20.glUniformMatrix4fv(this._textureTransformHandle, 1, false, this._videoTextureMatrix, 0);
            
        // Draws six indices, which are the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, SQUARE_INDICES.length, GLES20.GL_UNSIGNED_SHORT, this._squareIndiceBuffer);

        // Restores the saved state. The 2D texture binding is restored on unit 0, because unit 0
        // is still active from the glActiveTexture call above.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, prevBindings[PrevBindingType.GL_ARRAY_BUFFER_BINDING.GetINTValue()]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, prevBindings[PrevBindingType.GL_ELEMENT_ARRAY_BUFFER_BINDING.GetINTValue()]);

        GLES20.glViewport(prevBindings[PrevBindingType.GL_VIEWPORT0.GetINTValue()], 
        				  prevBindings[PrevBindingType.GL_VIEWPORT1.GetINTValue()], 
        				  prevBindings[PrevBindingType.GL_VIEWPORT2.GetINTValue()],
        				  prevBindings[PrevBindingType.GL_VIEWPORT3.GetINTValue()]);
        
        GLES20.glUseProgram(prevBindings[PrevBindingType.GL_CURRENT_PROGRAM.GetINTValue()]);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevBindings[PrevBindingType.GL_FRAMEBUFFER_BINDING.GetINTValue()]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prevBindings[PrevBindingType.GL_TEXTURE_BINDING_2D.GetINTValue()]);

        if (prevBooleans[PrevBindingType.GL_BLEND.GetINTValue()]) 	   { GLES20.glEnable(GLES20.GL_BLEND);}
        else                                                           { GLES20.glDisable(GLES20.GL_BLEND); }
        
        if (prevBooleans[PrevBindingType.GL_CULL_FACE_MODE.GetINTValue()])  { GLES20.glEnable(GLES20.GL_CULL_FACE);}
        else                                                           { GLES20.glDisable(GLES20.GL_CULL_FACE);}
        
        GLES20.glDepthMask(prevBooleans[PrevBindingType.GL_DEPTH_WRITEMASK.GetINTValue()]);

        if (prevBooleans[PrevBindingType.GL_DEPTH_TEST.GetINTValue()])  { GLES20.glEnable(GLES20.GL_DEPTH_TEST);}
        else                                                           { GLES20.glDisable(GLES20.GL_DEPTH_TEST);}
    }
    catch (Exception ex)
    {
      // An exception here is only logged. If it comes after the state changes, the restore steps
      // are skipped.
      DLog.Exception(ex);
    }
  }
  
  // STOPPED is accepted because Stop only pauses the player. Looping and volume are applied again
  // on every start, so settings changed while no player existed take effect here.
  @Override
  public void Play() {
    DLog.Log("RenderToTexturePlayer Play");
    if (this._mediaPlayer == null)
    {
      return;
    }

    if (StateType.PREPARED == this._state || StateType.STARTED == this._state ||
      StateType.PAUSED == this._state || StateType.PLAYBACK_COMPLETED == this._state || StateType.STOPPED == this._state)
    {
      this._mediaPlayer.setLooping(this._isLooping);
      this._ChangeVolume();
      this._mediaPlayer.start();
      this._state = StateType.STARTED;
    }
  }

  // Uses pause rather than MediaPlayer.stop, so the position is kept and Play can restart without
  // preparing again.
  @Override
  public void Stop()
  {
    DLog.Log("MediaPlayerHelper Stop");
    if (this._mediaPlayer == null)
    {
      return;
    }

    if (StateType.STARTED == this._state || StateType.PAUSED == this._state || StateType.PLAYBACK_COMPLETED == this._state || StateType.STOPPED == this._state)
    {
      this._mediaPlayer.pause();
      this._state = StateType.STOPPED;
    }
  }

  // From STOPPED this does nothing and the state stays STOPPED. In any other state outside the
  // allowed list, the call is also ignored.
  @Override
  public void Pause()
  {
    if (this._mediaPlayer == null)
    {
      return;
    }

    if (StateType.STARTED == this._state || StateType.PAUSED == this._state || StateType.PLAYBACK_COMPLETED == this._state)
    {
      this._mediaPlayer.pause();
      this._state = StateType.PAUSED;
    }
  }

  @Override
  public void Resume()
  {
    // Identical to Play, so it also starts a player that is only PREPARED.
    this.Play();
  }
  
  // Only raises the flag. The texture update and the copy happen in RenderObject on the GL thread.
  @Override 
  public void onFrameAvailable(SurfaceTexture surfaceTexture) 
  {
    synchronized (this) {
        this._frameAvailable = true;
    }
  }
  
  // glGetError returns one recorded error per call, so the loop drains and logs every pending
  // error. Afterwards no stale error is left to be blamed on a later operation.
  @SuppressLint("NewApi")
  public void _CheckGlError(String op) {
    int error;
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        DLog.Error("GL ERROR:" + op + ": glError " + GLUtils.getEGLErrorString(error));
    }
  }

  // STOPPED is excluded, so a stopped player ignores seeks. When a seek does run, its completion
  // is only logged in onSeekComplete.
  @Override
  public void SeekTo(int milSec)
  {
    if (this._mediaPlayer == null)
    {
      return;
    }

    if (StateType.PREPARED == this._state || StateType.STARTED == this._state ||
      StateType.PAUSED == this._state || StateType.PLAYBACK_COMPLETED == this._state)
    {
      this._mediaPlayer.seekTo(milSec);
    }
  }

  @Override
  public void SetVolume(float normalizedVolume_)
  {
    // Kept even when no player exists, and applied at the next Play.
    this._normalizedVolume = normalizedVolume_;
    this._ChangeVolume();
  }

  @Override
  public void Set3DSoundVolumeMag(float volumeMagByDistance_, float normalizedAudioPan_)
  {
    this._volumeMagByDistance = volumeMagByDistance_;
    this._normalizedAudioPan = normalizedAudioPan_;
    this._ChangeVolume();
  }

  // With 3D sound on, pan splits the gain between the channels. Pan is expected in -1..1; outside
  // that range one channel goes negative. For example, volume 1, magnitude 0.8 and pan 0.5 give L
  // = 0.8 × 0.25 = 0.2 and R = 0.8 × 0.75 = 0.6. At pan exactly 0 each channel gets half, as the
  // two sides give as pan nears 0.
  private void _ChangeVolume()
  {
    float intensityL = 0;
    float intensityR = 0;

    // Example with pan 0: volume 1 and magnitude 0.8 give 0.4 on each channel.
    if (this._enable3DSound) 
    {
		    if (this._normalizedAudioPan > 0.0f) {
            intensityL = this._normalizedVolume * this._volumeMagByDistance * (0.5f - (this._normalizedAudioPan) * 0.5f);
            intensityR = this._normalizedVolume * this._volumeMagByDistance * (0.5f + (this._normalizedAudioPan) * 0.5f);
        } 
        else if (this._normalizedAudioPan < 0.0f) {
            intensityL = this._normalizedVolume * this._volumeMagByDistance * (0.5f + (-this._normalizedAudioPan) * 0.5f);
            intensityR = this._normalizedVolume * this._volumeMagByDistance * (0.5f - (-this._normalizedAudioPan) * 0.5f);
        }
      	else {
            intensityL = this._normalizedVolume * this._volumeMagByDistance * 0.5f;
            intensityR = this._normalizedVolume * this._volumeMagByDistance * 0.5f;
        }
    }
    else {
        // Without 3D sound, distance magnitude and pan are ignored and both channels get the plain
        // volume.
        intensityL = this._normalizedVolume;
        intensityR = this._normalizedVolume;
    }

    if (this._mediaPlayer != null)
    {
      this._mediaPlayer.setVolume(intensityL, intensityR);
    }
  }

  @Override
  public void SetEnable3DSound(boolean enable_)
  {
    // Takes effect at the next Play, SetVolume or Set3DSoundVolumeMag call.
    this._enable3DSound = enable_;
  }

  @Override
  public void SetLooping(boolean looping_)
  {
    // Stored for later Play calls and, when a player exists, applied to it at once.
    this._isLooping = looping_;
    if (this._mediaPlayer != null)
    {
      this._mediaPlayer.setLooping(this._isLooping);
    }
  }

  @Override
  public void SetSubtitleText(String text)
  {
    // Android は非対応
  }

  // Reports only what this class recorded, so it is true just in STARTED. It does not ask
  // MediaPlayer.isPlaying.
  @Override
  public boolean IsPlaying() {
    if (this.IsPaused()) return false;
    return (StateType.STARTED == this._state);
  }

  @Override
  public boolean IsPaused() {
    return (StateType.PAUSED == this._state);
  }

  @Override
  public boolean IsCompletedPlay() {
    return (StateType.PLAYBACK_COMPLETED == this._state);
  }

  @Override
  public boolean IsLooping()
  {
    return this._isLooping;
  }

  // Returns 0 when no player exists or while idle, initialized, preparing, in error or ended.
  // Otherwise it returns the player's duration in milliseconds.
  @Override
  public int GetDuration()
  {
    if (this._mediaPlayer == null)
    {
      return 0;
    }
    if (StateType.PREPARED == this._state || StateType.STARTED == this._state || StateType.PAUSED == this._state ||
      StateType.PLAYBACK_COMPLETED == this._state || StateType.STOPPED == this._state)
    {
      return this._mediaPlayer.getDuration();
    }
    return 0;
  }

  @Override
  public int GetCurrentPosition()
  {
    // Only the error state is guarded here. In all other states with a player, the player is asked
    // directly.
    if (this._mediaPlayer == null || StateType.ERROR == this._state)
    {
      return 0;
    }
    return this._mediaPlayer.getCurrentPosition();
  }

  // Returning true marks the error as handled, so MediaPlayer does not go on to call onCompletion.
  // The player is not released, _state stays ERROR and every playback call does nothing until the
  // next LoadAsync. Callbacks from any other player instance are ignored.
  @Override
  public boolean onError(MediaPlayer player_, int what_, int extra_) 
  {
    if (player_ == this._mediaPlayer) 
    {
      // An error while preparing ends the load, so the load listener hears of it.
      boolean loading = (StateType.PREPARING == this._state);
      this._state = StateType.ERROR;
      String errorMessage = "";
      switch (what_)
      {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        errorMessage = "Media server died";
        break;

      case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        errorMessage = "The video is streamed and its container is not valid for progressive playback";
        break;

      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        errorMessage = "Unspecified media player error";
        break;

      default:
        errorMessage = "Unknown error " + what_;
      }
      DLog.Error("Error while opening the file. Unloading the media player (" + errorMessage + ", " + extra_ + ")");
      if (loading && this._listenerLoadCompleted != null)
      {
        this._listenerLoadCompleted.OnLoadCompleted(this._nativeTextureID, Facade.ResultType.FAILED_UNAVAILABLE_MEDIA_FORMAT, errorMessage);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onCompletion(MediaPlayer player_) 
  {
    // Sets PLAYBACK_COMPLETED, from which Play, Pause, SeekTo and GetDuration all remain allowed.
    if (player_ == this._mediaPlayer) 
    {
      this._state = StateType.PLAYBACK_COMPLETED;
      DLog.Log("MediaPlayer onCompletion ");
      if (this._listenerPlayCompleted != null)
      {
        this._listenerPlayCompleted.OnCompleted(this._nativeTextureID, Facade.CompletedType.PLAYBACK_COMPLETION);
      }
    }
  }

  // Only logs the position that the seek reached.
  @Override
  public void onSeekComplete(MediaPlayer player_)
  {
    if (player_ == this._mediaPlayer) 
    {
      DLog.Log(String.format("MediaPlayer onSeekComplete %d", this._mediaPlayer.getCurrentPosition()));
    }
  }

  @Override
  public StateType GetCurrentState()
  {
    return this._state;
  }

  @Override
  public void onPrepared(MediaPlayer player_)
  {
    if (player_ == this._mediaPlayer) 
    {
      // Reports success with the texture id current at this moment, which is 0 when BindTexture
      // has not run or UnbindTexture ran after it.
      this._state = StateType.PREPARED;
      DLog.Log("MediaPlayer onPrepared");
      if (this._listenerLoadCompleted != null)
      {
        this._listenerLoadCompleted.OnLoadCompleted(this._nativeTextureID, Facade.ResultType.SUCCESS, "");
      }
    }
  }
}
