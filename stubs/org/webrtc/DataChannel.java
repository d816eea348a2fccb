// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a data channel that
// really carries messages. Its PeerConnection's loopback link (see PeerConnection) takes each sent
// buffer, in order, to the channel with the same id on the other side, whose Observer.onMessage
// gets it on that connection's background thread. bufferedAmount counts bytes handed to send and
// not yet written to the link; state changes (CONNECTING, OPEN, CLOSING, CLOSED) and the buffered
// amount going down are reported to the Observer as WebRTC does.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public boolean negotiated = false;
    public int id = -1;

    public Init() {}
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  /** WebRTC refuses a send that would queue more than this many bytes. */
  static final long MAX_BUFFERED = 16L * 1024 * 1024;

  private final PeerConnection pc;
  private final String label;
  private final boolean ordered;
  private final boolean negotiated;
  private volatile int id;
  private volatile State state = State.CONNECTING;
  private final AtomicLong buffered = new AtomicLong();
  private volatile Observer observer;
  private volatile boolean disposed;
  /** Messages that arrived while no observer was registered (touched on pc's thread only). */
  private final ArrayDeque<Buffer> early = new ArrayDeque<>();

  DataChannel(PeerConnection pc, String label, boolean ordered, boolean negotiated, int id) {
    this.pc = pc;
    this.label = label;
    this.ordered = ordered;
    this.negotiated = negotiated;
    this.id = id;
  }

  /** Messages that arrived before registration are delivered to the new observer first. */
  public void registerObserver(Observer observer) {
    checkDataChannelExists();
    this.observer = observer;
    pc.post(this::drainEarly);
  }

  public void unregisterObserver() {
    checkDataChannelExists();
    observer = null;
  }

  public String label() {
    checkDataChannelExists();
    return label;
  }

  /** -1 until an in-band channel gets its id when the connection is up. */
  public int id() {
    checkDataChannelExists();
    return id;
  }

  public State state() {
    checkDataChannelExists();
    return state;
  }

  public long bufferedAmount() {
    checkDataChannelExists();
    return buffered.get();
  }

  /**
   * Queues the buffer's remaining bytes (its position is left as it was). False unless the channel
   * is OPEN, or when more than 16 MiB would be waiting.
   */
  public boolean send(Buffer buffer) {
    checkDataChannelExists();
    if (state != State.OPEN) return false;
    ByteBuffer d = buffer.data.duplicate();
    byte[] bytes = new byte[d.remaining()];
    d.get(bytes);
    if (buffered.get() + bytes.length > MAX_BUFFERED) return false;
    return pc.sendOnChannel(this, bytes, buffer.binary);
  }

  /** Goes CLOSING, then CLOSED once the other side has been told (both reported to the observer). */
  public void close() {
    checkDataChannelExists();
    pc.post(() -> pc.closeChannel(this));
  }

  public void dispose() {
    checkDataChannelExists();
    observer = null;
    disposed = true;
    pc.post(() -> pc.closeChannel(this));
  }

  // ─── used by PeerConnection, on its background thread ───

  boolean negotiated() {
    return negotiated;
  }

  boolean ordered() {
    return ordered;
  }

  String labelForLink() {
    return label;
  }

  int idForLink() {
    return id;
  }

  void assignId(int id) {
    this.id = id;
  }

  State stateForLink() {
    return state;
  }

  AtomicLong buffered() {
    return buffered;
  }

  void setState(State s) {
    if (state == s) return;
    state = s;
    Observer o = observer;
    if (o != null) o.onStateChange();
  }

  /** Sets the state without a callback (a channel the other side opened starts OPEN). */
  void initState(State s) {
    state = s;
  }

  void bufferedAmountWentDown(long previous) {
    Observer o = observer;
    if (o != null) o.onBufferedAmountChange(previous);
  }

  void deliver(Buffer b) {
    early.add(b);
    drainEarly();
  }

  private void drainEarly() {
    Observer o;
    while ((o = observer) != null && !early.isEmpty()) o.onMessage(early.poll());
  }

  private void checkDataChannelExists() {
    if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
  }
}
