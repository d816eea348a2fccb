// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the sending side of one
// added track. setTrack swaps the track; getParameters returns a copy and setParameters stores one,
// as WebRTC does. Nothing is sent: the media itself is not carried by the stand-in.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
  private final String id;
  private final String kind;
  private final List<String> streamIds;
  private volatile MediaStreamTrack track;
  private RtpParameters parameters;
  private volatile boolean disposed;

  RtpSender(MediaStreamTrack track, List<String> streamIds) {
    this.id = track.idForSdp();
    this.kind = track.kind();
    this.track = track;
    this.streamIds = new ArrayList<>(streamIds);
    List<RtpParameters.Encoding> encodings = new ArrayList<>();
    encodings.add(new RtpParameters.Encoding(null));
    this.parameters = new RtpParameters(
        MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
            ? RtpParameters.DegradationPreference.BALANCED : null,
        encodings);
  }

  public String id() {
    return id;
  }

  public MediaStreamTrack track() {
    return track;
  }

  /** Takes a track of the same kind, or null to send nothing; returns false otherwise. */
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (disposed) throw new IllegalStateException("RtpSender has been disposed.");
    if (track != null && !kind.equals(track.kind())) return false;
    this.track = track;
    return true;
  }

  public synchronized RtpParameters getParameters() {
    return parameters.copy();
  }

  /** Returns false when the parameters do not fit this sender (a different number of encodings). */
  public synchronized boolean setParameters(RtpParameters parameters) {
    if (disposed) throw new IllegalStateException("RtpSender has been disposed.");
    if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size())
      return false;
    for (RtpParameters.Encoding e : parameters.encodings) {
      if (e.scaleResolutionDownBy != null && e.scaleResolutionDownBy < 1.0) return false;
      if (e.maxBitrateBps != null && e.maxBitrateBps <= 0) return false;
      if (e.maxFramerate != null && e.maxFramerate < 0) return false;
    }
    this.parameters = parameters.copy();
    return true;
  }

  String kind() {
    return kind;
  }

  List<String> streamIds() {
    return streamIds;
  }

  public void dispose() {
    disposed = true;
  }
}
