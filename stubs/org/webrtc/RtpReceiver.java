// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the receiving side of a
// remote track announced in the other peer's SDP. Its track is a plain VideoTrack or AudioTrack
// that carries no media.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public String id() {
    return track.idForSdp();
  }

  public MediaStreamTrack track() {
    return track;
  }
}
