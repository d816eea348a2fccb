// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the type of a video
// encoder factory given to PeerConnectionFactory.Builder. The stand-in encodes nothing.
package org.webrtc;

public interface VideoEncoderFactory {}
