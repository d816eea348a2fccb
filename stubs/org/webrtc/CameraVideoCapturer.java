// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a camera capturer that
// can switch between front and back camera. The events handler type exists because
// Camera2Enumerator.createCapturer takes one (the app passes null).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);

    void onCameraSwitchError(String errorDescription);
  }

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}
