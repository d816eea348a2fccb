// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): lists cameras and makes
// capturers. The stand-in reports two cameras as Android usually numbers them, "0" facing back and
// "1" facing front; its capturers capture nothing and switch between the two.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
  private static final String BACK = "0";
  private static final String FRONT = "1";

  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    return new String[] {BACK, FRONT};
  }

  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  public boolean isBackFacing(String deviceName) {
    return BACK.equals(deviceName);
  }

  /** Returns null for a name this enumerator did not list. */
  public CameraVideoCapturer createCapturer(
      String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    if (!BACK.equals(deviceName) && !FRONT.equals(deviceName)) return null;
    return new Capturer(deviceName);
  }

  private static final class Capturer implements CameraVideoCapturer {
    private volatile String device;
    private volatile CapturerObserver observer;
    private volatile boolean capturing;
    private volatile boolean disposed;

    Capturer(String device) {
      this.device = device;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver obs) {
      observer = obs;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
      if (disposed) throw new IllegalStateException("capturer is disposed");
      capturing = true;
      CapturerObserver o = observer;
      if (o != null) o.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
      if (!capturing) return;
      capturing = false;
      CapturerObserver o = observer;
      if (o != null) o.onCapturerStopped();
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
      device = FRONT.equals(device) ? BACK : FRONT;
      if (handler != null) handler.onCameraSwitchDone(FRONT.equals(device));
    }

    @Override
    public void dispose() {
      stopCapture();
      disposed = true;
    }

    @Override
    public boolean isScreencast() {
      return false;
    }
  }
}
