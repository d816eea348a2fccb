// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a session description,
// an offer or answer type plus its SDP text. The stand-in's SDP names a loopback endpoint; see
// PeerConnection.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
  public enum Type {
    OFFER, PRANSWER, ANSWER, ROLLBACK;

    /** "offer", "pranswer", "answer" or "rollback", as SDP signalling spells it. */
    public String canonicalForm() {
      return name().toLowerCase(Locale.US);
    }

    public static Type fromCanonicalForm(String canonical) {
      return Type.valueOf(canonical.toUpperCase(Locale.US));
    }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
