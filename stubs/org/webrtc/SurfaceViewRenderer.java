// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a SurfaceView that
// shows a video track. It is a real android.view.SurfaceView (so Compose's AndroidView can host it)
// and a VideoSink; it keeps its settings (scaling, mirror, hardware scaler) but draws nothing.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private volatile boolean initialized;
  private volatile RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
  private volatile boolean mirror;
  private volatile boolean hardwareScaler;
  private volatile int framesReceived;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Must run before frames arrive; a second init without release throws, as in WebRTC. */
  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    if (initialized) throw new IllegalStateException("Already initialized");
    initialized = true;
    framesReceived = 0;
  }

  public void release() {
    initialized = false;
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    this.scalingType = scalingType;
  }

  public void setEnableHardwareScaler(boolean enabled) {
    hardwareScaler = enabled;
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  /** Would blank the surface; the stand-in has nothing drawn. */
  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {
    if (initialized) framesReceived++;
  }
}
