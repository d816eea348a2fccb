// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the shared EGL context
// that renderers, capturers and codec factories use. The stand-in's context is a plain token; no
// EGL display or surface is made.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return new EglBaseStandIn();
  }

  Context getEglBaseContext();

  void release();
}

/** The one EglBase the stand-in makes: a context token and a released flag. */
final class EglBaseStandIn implements EglBase {
  private static final java.util.concurrent.atomic.AtomicLong NEXT =
      new java.util.concurrent.atomic.AtomicLong(1);
  private final long handle = NEXT.getAndIncrement();
  private final Context context = () -> handle;
  private volatile boolean released;

  @Override
  public Context getEglBaseContext() {
    return context;
  }

  @Override
  public void release() {
    released = true;
  }

  @Override
  public String toString() {
    return "EglBase#" + handle + (released ? " (released)" : "");
  }
}
