// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): not a WebRTC class but
// the stand-in's transport under PeerConnection and DataChannel. One TCP connection on 127.0.0.1
// joins two PeerConnections (in one JVM or two processes); it carries length-prefixed frames:
// [type:1][channel id:4][length:4][payload]. A writer thread sends queued frames in order (so one
// channel's messages arrive in the order they were sent) and a reader thread hands incoming frames
// to the PeerConnection.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class LoopbackLink {
  static final byte HELLO = 1;   // answerer → offerer: "<offer token> <answer token>"
  static final byte ACK = 2;     // offerer → answerer: the answer was applied, the link is up
  static final byte OPEN = 3;    // in-band channel announce: [ordered:1][label UTF-8]
  static final byte TEXT = 4;    // a text message on a channel
  static final byte BINARY = 5;  // a binary message on a channel
  static final byte CLOSE = 6;   // the sender closed the channel

  static final int MAX_PAYLOAD = 256 * 1024 * 1024;

  interface Handler {
    /** On the reader thread; the handler moves it to its own thread. */
    void onFrame(LoopbackLink link, Frame frame);

    /** The link ended (end of stream or an I/O error) while not shut down by this side. */
    void onLinkEnded(LoopbackLink link, IOException cause);

    /** A data frame of owner's was written; previous is owner's buffered amount before. */
    void onWritten(LoopbackLink link, DataChannel owner, long previous);
  }

  static final class Frame {
    final byte type;
    final int channel;
    final byte[] payload;
    final DataChannel owner;     // set for data frames, whose bytes count in its bufferedAmount
    final Runnable afterWrite;   // run on the writer thread once written (may be null)

    Frame(byte type, int channel, byte[] payload, DataChannel owner, Runnable afterWrite) {
      this.type = type;
      this.channel = channel;
      this.payload = payload;
      this.owner = owner;
      this.afterWrite = afterWrite;
    }
  }

  private static final Frame POISON = new Frame((byte) 0, 0, new byte[0], null, null);
  private static final AtomicInteger COUNT = new AtomicInteger();

  private final Socket socket;
  private final DataInputStream in;
  private final DataOutputStream out;
  private final Handler handler;
  private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
  private volatile boolean shutDown;
  private volatile boolean ended;

  LoopbackLink(Socket socket, Handler handler) throws IOException {
    this.socket = socket;
    this.handler = handler;
    socket.setTcpNoDelay(true);
    socket.setSoTimeout(0);
    this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 64 * 1024));
    this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 64 * 1024));
  }

  void start() {
    int n = COUNT.incrementAndGet();
    Thread w = new Thread(this::writeLoop, "webrtc-standin-link-writer-" + n);
    Thread r = new Thread(this::readLoop, "webrtc-standin-link-reader-" + n);
    w.setDaemon(true);
    r.setDaemon(true);
    w.start();
    r.start();
  }

  /** Queues a frame; frames are written in the order they were queued. False once the link is gone. */
  boolean send(Frame f) {
    if (shutDown || ended) return false;
    queue.add(f);
    return true;
  }

  /**
   * Writes what is queued, then half-closes and waits (up to 2 s) for the other side to close, so
   * the last frames are not lost; incoming frames are dropped meanwhile.
   */
  void shutdown() {
    if (shutDown) return;
    shutDown = true;
    queue.add(POISON);
    Thread t = new Thread(() -> {
      try {
        Thread.sleep(2_000);
      } catch (InterruptedException ignored) {
      }
      closeQuietly();
    }, "webrtc-standin-link-closer");
    t.setDaemon(true);
    t.start();
  }

  /** Closes the socket at once. */
  void abort() {
    shutDown = true;
    queue.add(POISON);
    closeQuietly();
  }

  private void closeQuietly() {
    try {
      socket.close();
    } catch (IOException ignored) {
    }
  }

  private void writeLoop() {
    try {
      while (true) {
        Frame f = queue.take();
        if (f == POISON) {
          out.flush();
          socket.shutdownOutput();
          return;
        }
        writeFrame(out, f.type, f.channel, f.payload);
        if (queue.isEmpty()) out.flush();
        if (f.owner != null) {
          long previous = f.owner.buffered().getAndAdd(-f.payload.length);
          handler.onWritten(this, f.owner, previous);
        }
        if (f.afterWrite != null) f.afterWrite.run();
      }
    } catch (InterruptedException e) {
      closeQuietly();
    } catch (IOException e) {
      linkEnded(e);
    }
  }

  private void readLoop() {
    try {
      while (true) {
        Frame f = readFrame(in);
        if (!shutDown) handler.onFrame(this, f);
      }
    } catch (EOFException e) {
      if (shutDown) closeQuietly();
      else linkEnded(e);
    } catch (IOException e) {
      linkEnded(e);
    }
  }

  private void linkEnded(IOException cause) {
    boolean report;
    synchronized (this) {
      report = !ended && !shutDown;
      ended = true;
    }
    closeQuietly();
    if (report) handler.onLinkEnded(this, cause);
  }

  static void writeFrame(DataOutputStream out, byte type, int channel, byte[] payload)
      throws IOException {
    out.writeByte(type);
    out.writeInt(channel);
    out.writeInt(payload.length);
    out.write(payload);
  }

  static Frame readFrame(DataInputStream in) throws IOException {
    byte type = in.readByte();
    int channel = in.readInt();
    int length = in.readInt();
    if (length < 0 || length > MAX_PAYLOAD) throw new IOException("bad frame length " + length);
    byte[] payload = new byte[length];
    in.readFully(payload);
    return new Frame(type, channel, payload, null, null);
  }
}
