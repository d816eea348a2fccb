// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): constraints passed to
// createOffer/createAnswer and createAudioSource. The callers pass empty ones; the stand-in reads
// none.
package org.webrtc;

public class MediaConstraints {
  public MediaConstraints() {}
}
