// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the source a capturer
// feeds and a VideoTrack is made from. Its capturer observer only records whether capture runs;
// frames are dropped.
package org.webrtc;

public class VideoSource extends MediaSource {
  private final boolean isScreencast;
  private volatile boolean capturing;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      capturing = success;
    }

    @Override
    public void onCapturerStopped() {
      capturing = false;
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource(boolean isScreencast) {
    this.isScreencast = isScreencast;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  boolean isScreencast() {
    return isScreencast;
  }

  boolean isCapturing() {
    return capturing;
  }
}
