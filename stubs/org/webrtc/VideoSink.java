// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a consumer of video
// frames, such as SurfaceViewRenderer. The stand-in never produces frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
