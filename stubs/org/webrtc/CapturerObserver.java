// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): what a capturer
// reports to its VideoSource (started, stopped, frames).
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
