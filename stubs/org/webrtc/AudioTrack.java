// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): an audio track that
// can be enabled and disabled; nothing is recorded or played.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
