// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the pairing of a media
// section (mid) with the receiver of the remote track, as PeerConnection.Observer.onTrack hands it
// over.
package org.webrtc;

public class RtpTransceiver {
  private final String mid;
  private final RtpReceiver receiver;

  RtpTransceiver(String mid, RtpReceiver receiver) {
    this.mid = mid;
    this.receiver = receiver;
  }

  public String getMid() {
    return mid;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
