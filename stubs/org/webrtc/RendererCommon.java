// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): renderer types shared
// by SurfaceViewRenderer: how frames are scaled, and the renderer events interface (its type only;
// the stand-in renders nothing, so it never calls one).
package org.webrtc;

public class RendererCommon {
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  private RendererCommon() {}
}
