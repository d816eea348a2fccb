// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the base of audio and
// video sources; a source is live until disposed.
package org.webrtc;

public class MediaSource {
  public enum State { INITIALIZING, LIVE, ENDED, MUTED }

  private volatile boolean disposed;

  MediaSource() {}

  public State state() {
    return disposed ? State.ENDED : State.LIVE;
  }

  public void dispose() {
    disposed = true;
  }
}
