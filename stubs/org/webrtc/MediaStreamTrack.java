// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the base of audio and
// video tracks. A track has an id and a kind and can be enabled, disabled and disposed; it carries
// no media. After dispose, calls that change it throw IllegalStateException.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  public enum State { LIVE, ENDED }

  private final String id;
  private final String kind;
  private volatile boolean enabled = true;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    checkTrackExists();
    return id;
  }

  public String kind() {
    checkTrackExists();
    return kind;
  }

  public boolean enabled() {
    checkTrackExists();
    return enabled;
  }

  /** Returns true when the value was applied. */
  public boolean setEnabled(boolean enable) {
    checkTrackExists();
    enabled = enable;
    return true;
  }

  public State state() {
    checkTrackExists();
    return State.LIVE;
  }

  public void dispose() {
    checkTrackExists();
    disposed = true;
  }

  /** The id without the disposed check, for the stand-in's own SDP text. */
  String idForSdp() {
    return id;
  }

  void checkTrackExists() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
