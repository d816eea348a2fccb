// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the helper a capturer
// draws camera or screen frames into. The stand-in keeps only its name and whether it was disposed.
package org.webrtc;

public class SurfaceTextureHelper {
  private final String threadName;
  private volatile boolean disposed;

  private SurfaceTextureHelper(String threadName) {
    this.threadName = threadName;
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public void dispose() {
    disposed = true;
  }

  @Override
  public String toString() {
    return "SurfaceTextureHelper(" + threadName + (disposed ? ", disposed)" : ")");
  }
}
