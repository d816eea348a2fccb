// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the default (hardware
// with software fallback) encoder factory; the stand-in keeps its settings only.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  private final boolean enableIntelVp8Encoder;
  private final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }

  @Override
  public String toString() {
    return "DefaultVideoEncoderFactory(vp8Intel=" + enableIntelVp8Encoder + ", h264High="
        + enableH264HighProfile + ")";
  }
}
