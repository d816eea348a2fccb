// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the microphone source
// behind an AudioTrack; nothing is recorded.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
