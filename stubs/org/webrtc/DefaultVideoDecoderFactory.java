// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the default (hardware
// with software fallback) decoder factory; the stand-in decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
