/*
 * Local media and the WebRTC factory shared by every connection. One EGL context serves the
 * capturers, the codec factories and every SurfaceViewRenderer (VideoView renders with rtc.egl).
 * startMedia opens the microphone and the front camera (the back one if there is no front one;
 * audio only without a camera) and stopMedia releases them; both may be called again. startScreen
 * captures the screen from a media-projection permission result into its own track, which PeerConn
 * swaps onto its video sender; onStop runs when Android ends the projection, but not when
 * stopScreen ends it.
 */
package network.unicrium.meet.meet

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Owns the PeerConnectionFactory, the EGL context and the local audio, camera and screen tracks. */
class Rtc(app: Context) {

  private val ctx: Context = app.applicationContext ?: app

  /** Shared EGL context: capturers and codecs use it, and every renderer is initialised with it. */
  val egl: EglBase = EglBase.create()

  val factory: PeerConnectionFactory

  init {
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
    )
    factory = PeerConnectionFactory.builder()
      .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
      .createPeerConnectionFactory()
  }

  /** Microphone track while media runs; null before startMedia and after stopMedia. */
  @Volatile var localAudio: AudioTrack? = null; private set
  /** Camera track while media runs; null without media or without a usable camera. */
  @Volatile var localVideo: VideoTrack? = null; private set
  /** Screen track while the screen is shared; null otherwise. */
  @Volatile var screenTrack: VideoTrack? = null; private set

  private var audioSource: AudioSource? = null
  private var camera: CameraVideoCapturer? = null
  private var cameraSource: VideoSource? = null
  private var cameraHelper: SurfaceTextureHelper? = null
  private var cameraCapturing = false

  private var screenCapturer: VideoCapturer? = null
  private var screenSource: VideoSource? = null
  private var screenHelper: SurfaceTextureHelper? = null
  /** The running share's onStop; cleared before stopScreen stops capture, so it is not called then. */
  private var screenOnStop: AtomicReference<(() -> Unit)?>? = null

  /** Opens microphone and camera; does nothing for what already runs. */
  @Synchronized
  fun startMedia() {
    if (localAudio == null) {
      val src = factory.createAudioSource(MediaConstraints())
      audioSource = src
      localAudio = factory.createAudioTrack(AUDIO_ID, src).also { it.setEnabled(true) }
    }
    if (localVideo == null) startCamera()
  }

  /**
   * Camera failures leave the call audio-only rather than failing it; whatever was made before the
   * failure is released.
   */
  private fun startCamera() {
    try {
      val enumerator = Camera2Enumerator(ctx)
      val names = enumerator.deviceNames
      val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return
      val cap = enumerator.createCapturer(name, null) ?: return
      camera = cap
      val helper = SurfaceTextureHelper.create("CameraCapture", egl.eglBaseContext)
      cameraHelper = helper
      val src = factory.createVideoSource(cap.isScreencast)
      cameraSource = src
      cap.initialize(helper, ctx, src.capturerObserver)
      cap.startCapture(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS)
      cameraCapturing = true
      localVideo = factory.createVideoTrack(VIDEO_ID, src).also { it.setEnabled(true) }
    } catch (e: Exception) {
      releaseCamera()
    }
  }

  /** Ends screen sharing, then releases camera and microphone. */
  @Synchronized
  fun stopMedia() {
    stopScreen()
    releaseCamera()
    localAudio?.let { t -> runCatching { t.dispose() } }
    localAudio = null
    audioSource?.let { s -> runCatching { s.dispose() } }
    audioSource = null
  }

  private fun releaseCamera() {
    camera?.let { c ->
      if (cameraCapturing) runCatching { c.stopCapture() }
      runCatching { c.dispose() }
    }
    camera = null
    cameraCapturing = false
    localVideo?.let { t -> runCatching { t.dispose() } }
    localVideo = null
    cameraSource?.let { s -> runCatching { s.dispose() } }
    cameraSource = null
    cameraHelper?.let { h -> runCatching { h.dispose() } }
    cameraHelper = null
  }

  @Synchronized
  fun setMicEnabled(on: Boolean) {
    localAudio?.setEnabled(on)
  }

  /** Disables the camera track and also stops capture, so the camera is released while off. */
  @Synchronized
  fun setCameraEnabled(on: Boolean) {
    val track = localVideo ?: return
    track.setEnabled(on)
    val cap = camera ?: return
    if (!on && cameraCapturing) {
      runCatching { cap.stopCapture() }
      cameraCapturing = false
    } else if (on && !cameraCapturing) {
      runCatching { cap.startCapture(CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_FPS) }
        .onSuccess { cameraCapturing = true }
    }
  }

  /** Switches between front and back camera; does nothing without a camera. */
  @Synchronized
  fun switchCamera() {
    camera?.switchCamera(null)
  }

  /**
   * Starts capturing the screen with the projection permission in [data] (the result intent of
   * MediaProjectionManager.createScreenCaptureIntent) and returns the new screen track. A share
   * that is running is stopped first. [onStop] runs, on a capture thread, when Android ends the
   * projection by itself (for example from the system's stop control). On failure everything made
   * is released and the exception is thrown.
   */
  @Synchronized
  fun startScreen(data: Intent, onStop: () -> Unit): VideoTrack {
    stopScreen()
    val stopRef = AtomicReference<(() -> Unit)?>(onStop)
    screenOnStop = stopRef
    try {
      val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
        // Runs without the lock: stopScreen may be waiting for this thread while holding it.
        override fun onStop() {
          stopRef.getAndSet(null)?.invoke()
        }
      })
      screenCapturer = cap
      val helper = SurfaceTextureHelper.create("ScreenCapture", egl.eglBaseContext)
      screenHelper = helper
      val src = factory.createVideoSource(cap.isScreencast)
      screenSource = src
      cap.initialize(helper, ctx, src.capturerObserver)
      val (w, h) = screenSize()
      cap.startCapture(w, h, SCREEN_FPS)
      val track = factory.createVideoTrack(SCREEN_ID, src)
      screenTrack = track
      return track
    } catch (e: Exception) {
      stopScreen()
      throw e
    }
  }

  /** Stops screen capture and releases its track; safe to call when nothing is shared. */
  @Synchronized
  fun stopScreen() {
    screenOnStop?.set(null)
    screenOnStop = null
    screenCapturer?.let { c ->
      runCatching { c.stopCapture() }
      runCatching { c.dispose() }
    }
    screenCapturer = null
    screenTrack?.let { t -> runCatching { t.dispose() } }
    screenTrack = null
    screenSource?.let { s -> runCatching { s.dispose() } }
    screenSource = null
    screenHelper?.let { h -> runCatching { h.dispose() } }
    screenHelper = null
  }

  /**
   * The display size scaled down so its longer side is at most SCREEN_MAX_SIDE, both sides even,
   * keeping the aspect ratio (for example 1080x2400 becomes 576x1280). 720x1280 when the display
   * size cannot be read.
   */
  private fun screenSize(): Pair<Int, Int> {
    val dm = runCatching { ctx.resources.displayMetrics }.getOrNull()
    val w = (dm?.widthPixels ?: 720).coerceAtLeast(2)
    val h = (dm?.heightPixels ?: 1280).coerceAtLeast(2)
    val scale = minOf(1.0, SCREEN_MAX_SIDE.toDouble() / maxOf(w, h))
    fun even(v: Double) = (v.toInt() / 2 * 2).coerceAtLeast(2)
    return even(w * scale) to even(h * scale)
  }

  private companion object {
    const val AUDIO_ID = "audio0"
    const val VIDEO_ID = "video0"
    const val SCREEN_ID = "screen0"
    const val CAMERA_WIDTH = 1280
    const val CAMERA_HEIGHT = 720
    const val CAMERA_FPS = 30
    const val SCREEN_FPS = 15
    const val SCREEN_MAX_SIDE = 1280
  }
}
