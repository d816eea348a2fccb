// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the send parameters of
// an RtpSender: degradation preference and per-encoding limits. The stand-in stores them; nothing
// is encoded.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    Encoding(String rid) {
      this.rid = rid;
    }

    Encoding copy() {
      Encoding e = new Encoding(rid);
      e.active = active;
      e.maxBitrateBps = maxBitrateBps;
      e.minBitrateBps = minBitrateBps;
      e.maxFramerate = maxFramerate;
      e.scaleResolutionDownBy = scaleResolutionDownBy;
      return e;
    }
  }

  /** Null when the sender has none set (video senders start with BALANCED). */
  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;

  RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings) {
    this.degradationPreference = degradationPreference;
    this.encodings = encodings;
  }

  RtpParameters copy() {
    List<Encoding> list = new ArrayList<>();
    for (Encoding e : encodings) list.add(e.copy());
    return new RtpParameters(degradationPreference, list);
  }
}
