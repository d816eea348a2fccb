/*
 * Wraps one WebRTC peer connection with a pre-negotiated, ordered data channel and, when media is
 * requested, the local audio and video tracks. Callbacks from the connection observer and the data
 * channel observer are forwarded to the Listener, which receives open and close events, text and
 * binary messages, remote video and connection state. Negotiation is non-trickle: createOffer or
 * createAnswer sets the local description, waits for ICE gathering or a short grace after the
 * first relay candidate, and returns the SDP with its candidates as JSON. The open and closed
 * flags are volatile because observer callbacks and callers share them, and close reports onClose
 * only if the channel had opened.
 */
package network.unicrium.meet.meet

import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * One WebRTC connection to one remote peer, with a negotiated data channel and optional media tracks.
 */
class PeerConn(
  val session: String,
  val peer: String,
  val kind: String,
  val gid: String?,
  rtc: Rtc,
  iceServers: List<PeerConnection.IceServer>,
  media: Boolean,
  private val listener: Listener,
) {

  interface Listener {
    fun onOpen(c: PeerConn)
    fun onClose(c: PeerConn)
    fun onMessage(c: PeerConn, text: String)
    fun onBinary(c: PeerConn, bytes: ByteArray)
    fun onRemoteVideo(c: PeerConn, track: VideoTrack)
    fun onState(c: PeerConn, state: PeerConnection.PeerConnectionState)
  }

  val created = System.currentTimeMillis()
  @Volatile var open = false; private set
  @Volatile private var closed = false
  @Volatile var openedAt = 0L
  @Volatile var sig = false
  @Volatile var pq: Boolean? = null

  // Time the first relay candidate was gathered; 0 until one is seen.
  @Volatile private var relayAt = 0L

  /**
   * Completed when ICE gathering reports COMPLETE; localAfterGathering polls it instead of
   * awaiting, so it can also stop early on the relay grace period.
   */
  private val gathered = CompletableDeferred<Unit>()
  private val observer = object : PeerConnection.Observer {
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
      if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
    }
    override fun onIceCandidate(c: IceCandidate?) {
      // Only the first relay candidate stamps relayAt, so the 300 ms grace counts from the first
      // relay candidate, not from later ones.
      if (relayAt == 0L && c?.sdp?.contains(" typ relay ") == true)
        relayAt = System.currentTimeMillis()
    }
    override fun onTrack(t: RtpTransceiver?) {
      (t?.receiver?.track() as? VideoTrack)?.let { listener.onRemoteVideo(this@PeerConn, it) }
    }
    override fun onConnectionChange(s: PeerConnection.PeerConnectionState?) {
      if (s != null) listener.onState(this@PeerConn, s)
    }
    override fun onAddStream(s: MediaStream?) {}
    override fun onAddTrack(r: RtpReceiver?, arr: Array<MediaStream>?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onIceCandidatesRemoved(c: Array<IceCandidate>?) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onRemoveStream(s: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
  }

  val pc: PeerConnection = rtc.factory.createPeerConnection(
    PeerConnection.RTCConfiguration(iceServers).apply {
      sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
      // GATHER_ONCE lets gathering finish and report COMPLETE, which the gathered deferred waits
      // for.
      continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
    }, observer
  ) ?: error("Could not create PeerConnection")

  /**
   * With negotiated set and id 0, each side creates the channel itself instead of announcing it
   * in-band, so both peers must use the same id and onDataChannel stays empty.
   */
  private val dc: DataChannel = pc.createDataChannel(Protocol.CHANNEL_LABEL, DataChannel.Init().apply {
    negotiated = true; id = 0; ordered = true
  })

  private var videoSender: RtpSender? = null

  init {
    dc.registerObserver(object : DataChannel.Observer {
      override fun onBufferedAmountChange(previous: Long) {}
      override fun onStateChange() {
        when (dc.state()) {
          DataChannel.State.OPEN -> { open = true; listener.onOpen(this@PeerConn) }
          // onClose fires only if the channel had been open; close() clears open before closing
          // the channel, so a close it triggers is not reported twice.
          DataChannel.State.CLOSED -> if (open) { open = false; listener.onClose(this@PeerConn) }
          else -> {}
        }
      }
      override fun onMessage(buffer: DataChannel.Buffer) {
        // Copies the remaining bytes out of the buffer, so the listener gets its own array; text
        // frames are decoded as UTF-8.
        val b = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        if (buffer.binary) listener.onBinary(this@PeerConn, b)
        else listener.onMessage(this@PeerConn, String(b, Charsets.UTF_8))
      }
    })
    if (media) {
      // Both tracks join stream id "s"; only the video sender is kept, so setVideo can later swap
      // or tune it.
      rtc.localAudio?.let { pc.addTrack(it, listOf("s")) }
      rtc.localVideo?.let { videoSender = pc.addTrack(it, listOf("s")) }
    }
  }

  /**
   * Does nothing without a video sender or after close. The track swap and the parameter update
   * are wrapped separately, so a swapped track stays even if the parameters fail. Screen share
   * keeps resolution at 10 fps, capped at 800 kbps with groupLink or 2.5 Mbps without; camera uses
   * BALANCED and removes both caps.
   */
  fun setVideo(track: VideoTrack?, screen: Boolean, groupLink: Boolean) {
    val s = videoSender ?: return
    if (closed) return
    runCatching { s.setTrack(track, false) }
    runCatching {
      val p = s.parameters
      p.degradationPreference = if (screen) RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
      else RtpParameters.DegradationPreference.BALANCED

      p.encodings.firstOrNull()?.apply {
        maxFramerate = if (screen) 10 else null
        maxBitrateBps = when {
          screen -> if (groupLink) 800_000 else 2_500_000
          else -> null                         // camera: no bitrate cap
        }
      }
      s.parameters = p
    }
  }


  /**
   * Returns false before the channel opens or after close; otherwise it passes on the data
   * channel's own send result.
   */
  fun send(text: String): Boolean =
    if (closed || !open) false else dc.send(DataChannel.Buffer(
      ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))

  fun sendBinary(bytes: ByteArray): Boolean =
    if (closed || !open) false else dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), true))

  // DataChannel send-buffer fill; 0 when closed or when it cannot be read.
  fun bufferedAmount(): Long = if (closed) 0L else runCatching { dc.bufferedAmount() }.getOrDefault(0L)

  // ─── SDP negotiation: the gathered candidates are embedded into the SDP ───

  suspend fun createOffer(): JSONObject {
    val d = createSdp { pc.createOffer(it, MediaConstraints()) }
    setSdp { pc.setLocalDescription(it, d) }
    return localAfterGathering()
  }

  suspend fun createAnswer(offer: JSONObject): JSONObject {
    // The remote offer must be applied first, since an answer is created against it.
    setRemote(offer)
    val d = createSdp { pc.createAnswer(it, MediaConstraints()) }
    setSdp { pc.setLocalDescription(it, d) }
    return localAfterGathering()
  }

  /**
   * The JSON needs "type" and "sdp" strings; getString throws if either is missing.
   */
  suspend fun setRemote(sdp: JSONObject) {
    val desc = SessionDescription(
      SessionDescription.Type.fromCanonicalForm(sdp.getString("type")), sdp.getString("sdp"))
    setSdp { pc.setRemoteDescription(it, desc) }
  }

  // True while the local offer is still waiting for an answer (`have-local-offer`).
  fun hasLocalOffer(): Boolean =
    pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER

  /**
   * Example: a relay candidate at 100 ms lets the loop break at the first 25 ms poll at or after
   * 400 ms. With no relay candidate and no completion, the timeout ends the wait after 5 s and the
   * SDP is read anyway, holding whatever candidates were gathered by then.
   */
  private suspend fun localAfterGathering(): JSONObject {
    // Wait until gathering completes or 300 ms have passed since the first relay candidate,
    // at most 5 s in total.
    withTimeoutOrNull(5_000) {
      while (!gathered.isCompleted) {
        if (relayAt > 0 && System.currentTimeMillis() - relayAt >= 300) break
        delay(25)
      }
    }
    val local = pc.localDescription!!
    return Protocol.sdp(local.type.canonicalForm(), local.description!!)
  }

  /**
   * Runs only once; later calls return at once, and failures from closing the channel or the
   * connection are swallowed.
   */
  fun close() {
    if (closed) return
    closed = true
    val wasOpen = open
    open = false
    runCatching { dc.unregisterObserver(); dc.close() }
    runCatching { pc.close() }
    if (wasOpen) listener.onClose(this)
  }

  /**
   * Turns the callback-based create call into a suspend call that resumes with the description or
   * throws on failure; set callbacks are ignored.
   */
  private suspend fun createSdp(f: (SdpObserver) -> Unit): SessionDescription =
    suspendCoroutine { k ->
      f(object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) = k.resume(d)
        override fun onCreateFailure(e: String?) =
          k.resumeWithException(IllegalStateException(e ?: "Could not create SDP"))
        override fun onSetSuccess() {}; override fun onSetFailure(e: String?) {}
      })
    }

  /**
   * Same bridge for applying a description, so each set completes before the next negotiation step
   * runs.
   */
  private suspend fun setSdp(f: (SdpObserver) -> Unit) =
    suspendCoroutine { k ->
      f(object : SdpObserver {
        override fun onSetSuccess() = k.resume(Unit)
        override fun onSetFailure(e: String?) =
          k.resumeWithException(IllegalStateException(e ?: "Could not apply SDP"))
        override fun onCreateSuccess(d: SessionDescription) {}; override fun onCreateFailure(e: String?) {}
      })
    }
}
