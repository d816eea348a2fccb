// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a screen capturer built
// from a media-projection permission result. It captures nothing; like the real one, stopping it
// ends the projection, which calls the given MediaProjection.Callback's onStop (once).
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Lifecycle flags: initialize stores the observer, startCapture reports a start, stopCapture
 * reports a stop and ends the projection at most once.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private volatile CapturerObserver observer;
  private volatile boolean initialized;
  private volatile boolean capturing;
  private volatile boolean projectionStopped;
  private volatile boolean disposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
      MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper helper, Context context,
      CapturerObserver capturerObserver) {
    if (disposed) throw new RuntimeException("capturer is disposed.");
    if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
    if (helper == null) throw new RuntimeException("surfaceTextureHelper not set.");
    observer = capturerObserver;
    initialized = true;
  }

  /**
   * Width, height and framerate are ignored here, unlike WebRTC, which sizes its virtual display
   * from them.
   */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (disposed) throw new RuntimeException("capturer is disposed.");
    if (!initialized) throw new RuntimeException("capturer is not initialized.");
    capturing = true;
    observer.onCapturerStarted(true);
  }

  @Override
  public void stopCapture() {
    boolean endProjection;
    synchronized (this) {
      if (!capturing) return;
      capturing = false;
      endProjection = !projectionStopped;
      projectionStopped = true;
      observer.onCapturerStopped();
    }
    if (endProjection && mediaProjectionCallback != null) mediaProjectionCallback.onStop();
  }

  @Override
  public synchronized void dispose() {
    disposed = true;
  }

  @Override
  public boolean isScreencast() {
    return true;
  }
}
