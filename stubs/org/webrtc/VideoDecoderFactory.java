// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the type of a video
// decoder factory given to PeerConnectionFactory.Builder. The stand-in decodes nothing.
package org.webrtc;

public interface VideoDecoderFactory {}
