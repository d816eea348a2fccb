// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a video capturer
// (camera or screen). The stand-in capturers capture nothing; they report start and stop to their
// CapturerObserver.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver);

  void startCapture(int width, int height, int framerate);

  void stopCapture() throws InterruptedException;

  void dispose();

  boolean isScreencast();
}
