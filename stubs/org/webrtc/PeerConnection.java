// Stand-in for org.webrtc (WebRTC's native library cannot load on this JVM): a peer connection whose
// data channels really work between two PeerConnections on this machine (same JVM or two
// processes), negotiated through the SDP strings the app exchanges by its own signalling.
//
// Transport: createOffer opens a TCP listener on 127.0.0.1 and writes its port and a random offer
// token into the offer SDP ("a=x-standin-loopback:offer 127.0.0.1 <port> <token>"); the answer SDP
// carries the offer token and a random answer token ("a=x-standin-loopback:answer <offer> <answer>").
// Once the answerer has set its local answer it connects to that port and sends both tokens; the
// offerer takes that connection when it has set the same answer as remote description, replies, and
// both sides are CONNECTED. Data channels then run over that connection (see LoopbackLink).
// Media is announced in the SDP (one m= section per added track), so the other side gets onTrack
// with a plain remote track; no media flows. One host candidate is "gathered" per side. All
// observer and SdpObserver callbacks run on one background thread per connection, in order.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  /** A STUN/TURN server; the stand-in keeps it in the configuration but never contacts it. */
  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Collections.unmodifiableList(urls), username, password);
      }
    }

    @Override
    public String toString() {
      return urls + " [" + username + "]";
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    /**
     * Not read here: gather reports one candidate and then always goes COMPLETE, whereas WebRTC
     * under GATHER_CONTINUALLY keeps gathering and does not report COMPLETE.
     */
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  // ─── the stand-in's own state ───

  private static final String ENDPOINT = "a=x-standin-loopback:";
  private static final String HOST = "127.0.0.1";
  private static final String CRLF = "\r\n";
  /** How long the offerer waits, after applying the answer, for the answerer to connect. */
  private static final long LINK_WAIT_MS = 30_000;
  /** How long the answerer waits for the offerer to apply its answer. */
  private static final int ACK_WAIT_MS = 60_000;
  /** A connection whose link ended goes from DISCONNECTED to FAILED after this long. */
  private static final long FAIL_AFTER_DISCONNECT_MS = 10_000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final AtomicInteger COUNT = new AtomicInteger();

  private final RTCConfiguration config;
  private final Observer observer;
  private final ScheduledThreadPoolExecutor thread;
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  private int sdpVersion = 1;

  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
  private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private volatile boolean closed;

  private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
  private final Map<Integer, DataChannel> channelsById = new ConcurrentHashMap<>();
  private final List<RtpSender> senders = new CopyOnWriteArrayList<>();

  // Touched on this connection's thread only.
  private final Map<String, RtpTransceiver> remoteTransceivers = new HashMap<>();
  private Boolean offerer;                 // role, once a description fixed it
  private ServerSocket server;             // offerer: the listener named in the offer
  private String offerToken;               // offerer: the token in our offer
  private String expectedAnswerToken;      // offerer: the token in the answer we applied
  private String remoteOfferToken;         // answerer: the token in the offer we applied
  private String answerToken;              // answerer: the token in our answer
  private final Map<String, Socket> pending = new HashMap<>();  // offerer: connected answerers
  private String remoteHost;               // answerer: where the offerer listens
  private int remotePort;
  private boolean connecting;              // answerer: connect started
  private volatile LoopbackLink link;
  private boolean linkEnded;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
    int n = COUNT.incrementAndGet();
    this.thread = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, "webrtc-standin-signaling-" + n);
      t.setDaemon(true);
      return t;
    });
    thread.setKeepAliveTime(5, TimeUnit.SECONDS);
    thread.allowCoreThreadTimeOut(true);
    thread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }

  // ─── public API ───

  public SignalingState signalingState() {
    return signalingState;
  }

  public IceConnectionState iceConnectionState() {
    return iceConnectionState;
  }

  public PeerConnectionState connectionState() {
    return connectionState;
  }

  public IceGatheringState iceGatheringState() {
    return iceGatheringState;
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /**
   * A negotiated channel needs an id (0..65534) the connection does not use yet, else null; an
   * in-band one (negotiated false) is announced to the other side, which gets onDataChannel.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    if (closed) return null;
    DataChannel.Init i = init != null ? init : new DataChannel.Init();
    if (i.id > 65534 || (i.negotiated && i.id < 0)) return null;
    DataChannel dc = new DataChannel(this, label, i.ordered, i.negotiated, i.id);
    if (i.id >= 0 && channelsById.putIfAbsent(i.id, dc) != null) return null;
    channels.add(dc);
    post(() -> {
      if (link != null && !linkEnded) openChannel(dc);
    });
    return dc;
  }

  /** Adds a local track; it is announced in the next offer or answer this side creates. */
  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified.");
    if (closed) throw new IllegalStateException("PeerConnection is closed.");
    RtpSender s = new RtpSender(track, streamIds);
    senders.add(s);
    return s;
  }

  public List<RtpSender> getSenders() {
    return new ArrayList<>(senders);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    postAlways(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("CreateOffer failed: PeerConnection is closed.");
        return;
      }
      String endpoint;
      if (link != null) {
        endpoint = "offer " + HOST + " 0 linked";
      } else {
        try {
          ensureListener();
        } catch (IOException e) {
          sdpObserver.onCreateFailure("CreateOffer failed: cannot listen on " + HOST + ": " + e);
          return;
        }
        endpoint = "offer " + HOST + " " + server.getLocalPort() + " " + offerToken;
      }
      String candidate = server != null ? hostCandidate(true) : null;
      sdpObserver.onCreateSuccess(new SessionDescription(
          SessionDescription.Type.OFFER, buildSdp(endpoint, "actpass", candidate)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    postAlways(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("CreateAnswer failed: PeerConnection is closed.");
        return;
      }
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than "
            + "have-remote-offer or have-local-pranswer.");
        return;
      }
      if (answerToken == null) answerToken = newToken();
      String endpoint = "answer " + remoteOfferToken + " " + answerToken;
      sdpObserver.onCreateSuccess(new SessionDescription(
          SessionDescription.Type.ANSWER, buildSdp(endpoint, "active", hostCandidate(false))));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    postAlways(() -> {
      String error = closed ? "PeerConnection is closed." : applyLocal(sdp);
      if (error != null) {
        sdpObserver.onSetFailure("SetLocalDescription failed: " + error);
        return;
      }
      sdpObserver.onSetSuccess();
      gather();
      if (sdp.type == SessionDescription.Type.ANSWER) startConnect();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    postAlways(() -> {
      String error = closed ? "PeerConnection is closed." : applyRemote(sdp);
      if (error != null) {
        sdpObserver.onSetFailure("SetRemoteDescription failed: " + error);
        return;
      }
      announceRemoteTracks(sdp.description);
      sdpObserver.onSetSuccess();
      if (sdp.type == SessionDescription.Type.ANSWER) awaitAnswerer();
    });
  }

  /** Accepted and ignored: the candidates the stand-in needs travel inside the SDP. */
  public boolean addIceCandidate(IceCandidate candidate) {
    return !closed;
  }

  /**
   * Closes every data channel and the link; the observer hears CLOSED for the signaling, ICE and
   * connection states. State getters still answer afterwards.
   */
  public void close() {
    if (closed) return;
    closed = true;
    signalingState = SignalingState.CLOSED;
    iceConnectionState = IceConnectionState.CLOSED;
    connectionState = PeerConnectionState.CLOSED;
    postAlways(() -> {
      for (DataChannel dc : new ArrayList<>(channels)) {
        if (dc.stateForLink() != DataChannel.State.CLOSED) {
          LoopbackLink l = link;
          if (l != null && !linkEnded && dc.stateForLink() == DataChannel.State.OPEN)
            l.send(new LoopbackLink.Frame(LoopbackLink.CLOSE, dc.idForLink(), new byte[0], null, null));
          dc.setState(DataChannel.State.CLOSED);
        }
        forget(dc);
      }
      LoopbackLink l = link;
      if (l != null) l.shutdown();
      closeListener();
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  public void dispose() {
    // This only closes the connection. WebRTC's dispose also disposes the senders, receivers and
    // transceivers and frees the native connection, after which the object must not be used. Here
    // the getters keep answering.
    close();
  }

  // ─── called by DataChannel ───

  /** Runs r on this connection's thread unless the connection is closed by then. */
  void post(Runnable r) {
    postAlways(() -> {
      if (!closed) r.run();
    });
  }

  boolean sendOnChannel(DataChannel dc, byte[] bytes, boolean binary) {
    LoopbackLink l = link;
    if (l == null || closed) return false;
    dc.buffered().addAndGet(bytes.length);
    boolean queued = l.send(new LoopbackLink.Frame(
        binary ? LoopbackLink.BINARY : LoopbackLink.TEXT, dc.idForLink(), bytes, dc, null));
    if (!queued) dc.buffered().addAndGet(-bytes.length);
    return queued;
  }

  /** On this connection's thread. */
  void closeChannel(DataChannel dc) {
    DataChannel.State s = dc.stateForLink();
    if (s == DataChannel.State.CLOSED || s == DataChannel.State.CLOSING) return;
    LoopbackLink l = link;
    if (s == DataChannel.State.OPEN && l != null && !linkEnded) {
      dc.setState(DataChannel.State.CLOSING);
      boolean queued = l.send(new LoopbackLink.Frame(LoopbackLink.CLOSE, dc.idForLink(), new byte[0],
          null, () -> post(() -> {
            dc.setState(DataChannel.State.CLOSED);
            forget(dc);
          })));
      if (queued) return;
    }
    dc.setState(DataChannel.State.CLOSED);
    forget(dc);
  }

  // ─── internals (on this connection's thread unless said otherwise) ───

  private void postAlways(Runnable r) {
    thread.execute(() -> {
      try {
        r.run();
      } catch (RuntimeException e) {
        // A throwing app callback must not stop the connection's thread, as in WebRTC, where it
        // would surface on the signaling thread; print it so it is not lost.
        e.printStackTrace();
      }
    });
  }

  private void forget(DataChannel dc) {
    channels.remove(dc);
    int id = dc.idForLink();
    if (id >= 0) channelsById.remove(id, dc);
  }

  private static String newToken() {
    byte[] b = new byte[12];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x & 0xff));
    return sb.toString();
  }

  private void ensureListener() throws IOException {
    if (server != null) return;
    ServerSocket s = new ServerSocket();
    s.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0), 16);
    server = s;
    offerToken = newToken();
    Thread t = new Thread(() -> acceptLoop(s), "webrtc-standin-accept-" + s.getLocalPort());
    t.setDaemon(true);
    t.start();
  }

  /** On the accept thread: each incoming connection must first name our offer token. */
  private void acceptLoop(ServerSocket s) {
    while (!s.isClosed()) {
      Socket c;
      try {
        c = s.accept();
      } catch (IOException e) {
        return;
      }
      Thread t = new Thread(() -> readHello(c), "webrtc-standin-hello");
      t.setDaemon(true);
      t.start();
    }
  }

  private void readHello(Socket c) {
    try {
      c.setSoTimeout(10_000);
      LoopbackLink.Frame f = LoopbackLink.readFrame(new DataInputStream(c.getInputStream()));
      String[] tokens = new String(f.payload, StandardCharsets.UTF_8).split(" ");
      if (f.type != LoopbackLink.HELLO || tokens.length != 2) throw new IOException("bad hello");
      post(() -> incoming(c, tokens[0], tokens[1]));
    } catch (IOException e) {
      closeQuietly(c);
    }
  }

  private void incoming(Socket c, String theirOfferToken, String theirAnswerToken) {
    if (link != null || !theirOfferToken.equals(offerToken)) {
      closeQuietly(c);
      return;
    }
    Socket old = pending.put(theirAnswerToken, c);
    if (old != null) closeQuietly(old);
    tryPair();
  }

  /** Offerer: once the applied answer's answerer has connected, confirm and bring the link up. */
  private void tryPair() {
    if (link != null || closed || expectedAnswerToken == null) return;
    if (signalingState != SignalingState.STABLE) return;
    Socket c = pending.remove(expectedAnswerToken);
    if (c == null) return;
    try {
      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      LoopbackLink.writeFrame(out, LoopbackLink.ACK, 0, new byte[0]);
      out.flush();
      linkUp(c);
    } catch (IOException e) {
      closeQuietly(c);
      fail();
    }
  }

  /** Offerer, after applying an answer: wait for its answerer (up to LINK_WAIT_MS). */
  private void awaitAnswerer() {
    if (link != null) return;
    setIce(IceConnectionState.CHECKING);
    setConnection(PeerConnectionState.CONNECTING);
    tryPair();
    String token = expectedAnswerToken;
    thread.schedule(() -> post(() -> {
      if (link == null && token.equals(expectedAnswerToken)) fail();
    }), LINK_WAIT_MS, TimeUnit.MILLISECONDS);
  }

  /** Answerer, after applying its answer: connect to the offerer and wait for its ACK. */
  private void startConnect() {
    if (link != null || connecting) return;
    connecting = true;
    setIce(IceConnectionState.CHECKING);
    setConnection(PeerConnectionState.CONNECTING);
    String host = remoteHost;
    int port = remotePort;
    String hello = remoteOfferToken + " " + answerToken;
    Thread t = new Thread(() -> {
      Socket c = new Socket();
      try {
        c.connect(new InetSocketAddress(host, port), 5_000);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        LoopbackLink.writeFrame(out, LoopbackLink.HELLO, 0, hello.getBytes(StandardCharsets.UTF_8));
        out.flush();
        c.setSoTimeout(ACK_WAIT_MS);
        LoopbackLink.Frame f = LoopbackLink.readFrame(new DataInputStream(c.getInputStream()));
        if (f.type != LoopbackLink.ACK) throw new IOException("no ack");
        postAlways(() -> {
          if (closed) {
            closeQuietly(c);
            return;
          }
          try {
            linkUp(c);
          } catch (IOException e) {
            closeQuietly(c);
            fail();
          }
        });
      } catch (IOException e) {
        closeQuietly(c);
        post(this::fail);
      }
    }, "webrtc-standin-connect");
    t.setDaemon(true);
    t.start();
  }

  private void linkUp(Socket c) throws IOException {
    LoopbackLink l = new LoopbackLink(c, new LoopbackLink.Handler() {
      @Override
      public void onFrame(LoopbackLink from, LoopbackLink.Frame f) {
        post(() -> {
          if (from == link && !linkEnded) frame(f);
        });
      }

      @Override
      public void onLinkEnded(LoopbackLink from, IOException cause) {
        post(() -> {
          if (from == link) ended();
        });
      }

      @Override
      public void onWritten(LoopbackLink from, DataChannel owner, long previous) {
        post(() -> owner.bufferedAmountWentDown(previous));
      }
    });
    link = l;
    closeListener();
    l.start();
    setIce(IceConnectionState.CONNECTED);
    setConnection(PeerConnectionState.CONNECTED);
    for (DataChannel dc : new ArrayList<>(channels)) openChannel(dc);
  }

  /** Opens a local channel on the link; an in-band one gets an id and is announced first. */
  private void openChannel(DataChannel dc) {
    if (dc.stateForLink() != DataChannel.State.CONNECTING) return;
    if (!dc.negotiated()) {
      if (dc.idForLink() < 0) {
        int id = Boolean.TRUE.equals(offerer) ? 0 : 1;
        while (channelsById.putIfAbsent(id, dc) != null) id += 2;
        dc.assignId(id);
      }
      byte[] label = dc.labelForLink().getBytes(StandardCharsets.UTF_8);
      ByteBuffer b = ByteBuffer.allocate(1 + label.length);
      b.put((byte) (dc.ordered() ? 1 : 0)).put(label);
      link.send(new LoopbackLink.Frame(LoopbackLink.OPEN, dc.idForLink(), b.array(), null, null));
    }
    dc.setState(DataChannel.State.OPEN);
  }

  private void frame(LoopbackLink.Frame f) {
    DataChannel dc = channelsById.get(f.channel);
    switch (f.type) {
      case LoopbackLink.OPEN: {
        if (dc != null) return;
        boolean ordered = f.payload.length > 0 && f.payload[0] != 0;
        String label = f.payload.length > 0
            ? new String(f.payload, 1, f.payload.length - 1, StandardCharsets.UTF_8) : "";
        DataChannel remote = new DataChannel(this, label, ordered, false, f.channel);
        remote.initState(DataChannel.State.OPEN);
        channelsById.put(f.channel, remote);
        channels.add(remote);
        observer.onDataChannel(remote);
        return;
      }
      case LoopbackLink.TEXT:
      case LoopbackLink.BINARY:
        if (dc == null || dc.stateForLink() != DataChannel.State.OPEN) return;  // no such channel: dropped
        dc.deliver(new DataChannel.Buffer(ByteBuffer.wrap(f.payload), f.type == LoopbackLink.BINARY));
        return;
      case LoopbackLink.CLOSE:
        if (dc == null) return;
        if (dc.stateForLink() == DataChannel.State.OPEN) dc.setState(DataChannel.State.CLOSING);
        dc.setState(DataChannel.State.CLOSED);
        forget(dc);
        return;
      default:
    }
  }

  /** The other side went away: channels close, the connection is DISCONNECTED, later FAILED. */
  private void ended() {
    if (linkEnded) return;
    linkEnded = true;
    LoopbackLink l = link;
    if (l != null) l.abort();
    closeAllChannels();
    setIce(IceConnectionState.DISCONNECTED);
    setConnection(PeerConnectionState.DISCONNECTED);
    thread.schedule(() -> post(() -> {
      if (connectionState == PeerConnectionState.DISCONNECTED) {
        setIce(IceConnectionState.FAILED);
        setConnection(PeerConnectionState.FAILED);
      }
    }), FAIL_AFTER_DISCONNECT_MS, TimeUnit.MILLISECONDS);
  }

  private void fail() {
    if (link != null && !linkEnded) return;
    closeListener();
    closeAllChannels();
    setIce(IceConnectionState.FAILED);
    setConnection(PeerConnectionState.FAILED);
  }

  private void closeAllChannels() {
    for (DataChannel dc : new ArrayList<>(channels)) {
      dc.setState(DataChannel.State.CLOSED);
      forget(dc);
    }
  }

  private void closeListener() {
    ServerSocket s = server;
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignored) {
      }
    }
    for (Iterator<Socket> it = pending.values().iterator(); it.hasNext(); ) {
      closeQuietly(it.next());
      it.remove();
    }
  }

  private static void closeQuietly(Socket c) {
    try {
      c.close();
    } catch (IOException ignored) {
    }
  }

  private void setSignaling(SignalingState s) {
    if (closed || signalingState == s) return;
    signalingState = s;
    observer.onSignalingChange(s);
  }

  private void setIce(IceConnectionState s) {
    if (closed || iceConnectionState == s) return;
    iceConnectionState = s;
    observer.onIceConnectionChange(s);
  }

  private void setConnection(PeerConnectionState s) {
    if (closed || connectionState == s) return;
    connectionState = s;
    observer.onConnectionChange(s);
  }

  /** One host candidate per side, reported once; then gathering is COMPLETE. */
  private void gather() {
    if (iceGatheringState != IceGatheringState.NEW) return;
    iceGatheringState = IceGatheringState.GATHERING;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceCandidate(new IceCandidate("0", 0, hostCandidate(Boolean.TRUE.equals(offerer))));
    iceGatheringState = IceGatheringState.COMPLETE;
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  private String hostCandidate(boolean listening) {
    return listening && server != null
        ? "candidate:1 1 tcp 2122260223 " + HOST + " " + server.getLocalPort() + " typ host tcptype passive"
        : "candidate:2 1 tcp 1518280447 " + HOST + " 9 typ host tcptype active";
  }

  // ─── SDP ───

  private String buildSdp(String endpoint, String setup, String candidate) {
    StringBuilder sb = new StringBuilder();
    List<RtpSender> media = new ArrayList<>(senders);
    sb.append("v=0").append(CRLF);
    sb.append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 ").append(HOST).append(CRLF);
    sb.append("s=-").append(CRLF);
    sb.append("t=0 0").append(CRLF);
    sb.append("a=group:BUNDLE 0");
    for (int i = 0; i < media.size(); i++) sb.append(' ').append(i + 1);
    sb.append(CRLF);
    sb.append(ENDPOINT).append(endpoint).append(CRLF);
    sb.append("m=application 9 TCP/DTLS/SCTP webrtc-datachannel").append(CRLF);
    sb.append("c=IN IP4 ").append(HOST).append(CRLF);
    sb.append("a=mid:0").append(CRLF);
    sb.append("a=setup:").append(setup).append(CRLF);
    if (candidate != null) sb.append("a=").append(candidate).append(CRLF);
    sb.append("a=sctp-port:5000").append(CRLF);
    for (int i = 0; i < media.size(); i++) {
      RtpSender s = media.get(i);
      boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(s.kind());
      sb.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96" : "m=audio 9 UDP/TLS/RTP/SAVPF 111").append(CRLF);
      sb.append("c=IN IP4 0.0.0.0").append(CRLF);
      sb.append("a=mid:").append(i + 1).append(CRLF);
      sb.append("a=sendrecv").append(CRLF);
      String stream = s.streamIds().isEmpty() ? "-" : s.streamIds().get(0);
      sb.append("a=msid:").append(stream).append(' ').append(s.id()).append(CRLF);
      sb.append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append(CRLF);
    }
    return sb.toString();
  }

  /** The words after "a=x-standin-loopback:", or null when the SDP has no such line. */
  private static String[] endpointOf(String sdp) {
    if (sdp == null) return null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith(ENDPOINT)) return line.substring(ENDPOINT.length()).trim().split("\\s+");
    }
    return null;
  }

  /** Returns an error text, or null when applied. */
  private String applyLocal(SessionDescription sdp) {
    if (sdp == null || sdp.type == null) return "SessionDescription is NULL.";
    String[] ep = endpointOf(sdp.description);
    switch (sdp.type) {
      case OFFER:
        if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER)
          return "Called in wrong state: " + signalingState;
        if (ep == null || ep.length != 4 || !ep[0].equals("offer")
            || !(ep[3].equals(offerToken) || (link != null && ep[3].equals("linked"))))
          return "The offer was not created by this PeerConnection.";
        if (offerer == null) offerer = true;
        localDescription = sdp;
        setSignaling(SignalingState.HAVE_LOCAL_OFFER);
        return null;
      case ANSWER:
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER)
          return "Called in wrong state: " + signalingState;
        if (ep == null || ep.length != 3 || !ep[0].equals("answer") || !ep[2].equals(answerToken))
          return "The answer was not created by this PeerConnection.";
        localDescription = sdp;
        setSignaling(SignalingState.STABLE);
        return null;
      default:
        return "The stand-in supports offer and answer only, not " + sdp.type.canonicalForm() + ".";
    }
  }

  /** Returns an error text, or null when applied. */
  private String applyRemote(SessionDescription sdp) {
    if (sdp == null || sdp.type == null) return "SessionDescription is NULL.";
    String[] ep = endpointOf(sdp.description);
    switch (sdp.type) {
      case OFFER: {
        if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER)
          return "Called in wrong state: " + signalingState;
        if (ep == null || ep.length != 4 || !ep[0].equals("offer"))
          return "Failed to parse SessionDescription (no loopback endpoint).";
        if (link == null && !connecting) {
          int port;
          try {
            port = Integer.parseInt(ep[2]);
          } catch (NumberFormatException e) {
            return "Failed to parse SessionDescription (bad port).";
          }
          if (port <= 0 || port > 65535) return "Failed to parse SessionDescription (bad port).";
          if (offerer == null) offerer = false;
          remoteHost = ep[1];
          remotePort = port;
          remoteOfferToken = ep[3];
        }
        remoteDescription = sdp;
        setSignaling(SignalingState.HAVE_REMOTE_OFFER);
        return null;
      }
      case ANSWER:
        if (signalingState != SignalingState.HAVE_LOCAL_OFFER)
          return "Called in wrong state: " + signalingState;
        if (ep == null || ep.length != 3 || !ep[0].equals("answer"))
          return "Failed to parse SessionDescription (no loopback endpoint).";
        if (link == null) {
          if (!ep[1].equals(offerToken)) return "The answer does not answer this PeerConnection's offer.";
          expectedAnswerToken = ep[2];
        }
        remoteDescription = sdp;
        setSignaling(SignalingState.STABLE);
        return null;
      default:
        return "The stand-in supports offer and answer only, not " + sdp.type.canonicalForm() + ".";
    }
  }

  /** One remote track per audio or video section of the remote SDP, announced once per mid. */
  private void announceRemoteTracks(String sdp) {
    String kind = null;
    String mid = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        kind = line.startsWith("m=video") ? MediaStreamTrack.VIDEO_TRACK_KIND : line.startsWith("m=audio") ? MediaStreamTrack.AUDIO_TRACK_KIND : null;
        mid = null;
      } else if (line.startsWith("a=mid:")) {
        mid = line.substring(6).trim();
      } else if (kind != null && mid != null && line.startsWith("a=msid:")) {
        String[] parts = line.substring(7).trim().split("\\s+");
        if (parts.length < 2 || remoteTransceivers.containsKey(mid)) continue;
        MediaStreamTrack track = kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND) ? new VideoTrack(parts[1]) : new AudioTrack(parts[1]);
        MediaStream stream = new MediaStream(parts[0]);
        if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
        else stream.audioTracks.add((AudioTrack) track);
        RtpReceiver receiver = new RtpReceiver(track);
        RtpTransceiver transceiver = new RtpTransceiver(mid, receiver);
        remoteTransceivers.put(mid, transceiver);
        observer.onAddTrack(receiver, new MediaStream[] {stream});
        observer.onTrack(transceiver);
      }
    }
  }
}
