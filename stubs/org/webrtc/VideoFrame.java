// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): the type of a video
// frame, with its size, rotation and timestamp only; it carries no pixels.
package org.webrtc;

public class VideoFrame {
  private final int width;
  private final int height;
  private final int rotation;
  private final long timestampNs;

  public VideoFrame(int width, int height, int rotation, long timestampNs) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? width : height;
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? height : width;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }
}
