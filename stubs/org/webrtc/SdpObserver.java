// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the callbacks of
// createOffer/createAnswer and setLocalDescription/setRemoteDescription. The stand-in calls them on
// the connection's background thread.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
