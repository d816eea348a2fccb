/*
 * Shows an optional WebRTC video track inside Compose through one SurfaceViewRenderer created on
 * first composition. Three effects act on it with different keys: one releases it when it leaves
 * composition, one updates scaling when fit changes, and one moves the sink between tracks.
 * Because remember has no keys, the overlay flag is read only once, when the renderer is built.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import network.unicrium.meet.meet.MeetEngine
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * A Compose wrapper around a WebRTC [SurfaceViewRenderer].
 *
 * The renderer is remembered across recompositions and initialised with the
 * engine's EglBase context; the track is attached and detached as it changes.
 */
@Composable
fun VideoView(
    engine: MeetEngine,
    track: VideoTrack?,
    modifier: Modifier,
    mirror: Boolean,
    /** Place this renderer in the media overlay layer (the local PiP). */
    overlay: Boolean = false,
    /** Fit the whole frame (letterbox) instead of cropping to fill. */
    fit: Boolean = false,
) {
    val ctx = LocalContext.current
    val renderer = remember {
        SurfaceViewRenderer(ctx).apply {
            // The null second argument registers no renderer event callbacks; init must run before
            // any frames arrive through addSink below.
            init(engine.rtc.egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(true)
            // Draw above other SurfaceViews when used as an overlay.
            if (overlay) setZOrderMediaOverlay(true)
        }
    }
    DisposableEffect(renderer) {
        // Releasing when the renderer leaves composition frees its EGL resources; runCatching
        // keeps an error here from propagating out of disposal.
        onDispose { runCatching { renderer.release() } }
    }
    // Re-apply the scaling type whenever fit changes.
    DisposableEffect(fit) {
        renderer.setScalingType(
            if (fit) RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL,
        )
        onDispose { }
    }
    // When either track or mirror changes, onDispose first runs for the old pair, so the previous
    // track loses the sink before the new one gains it; toggling mirror alone detaches and
    // reattaches the same track.
    DisposableEffect(track, mirror) {
        renderer.setMirror(mirror)
        runCatching { track?.addSink(renderer) }
        onDispose {
            // Detach from the old track, then clear the renderer's image.
            runCatching { track?.removeSink(renderer) }
            runCatching { renderer.clearImage() }
        }
    }
    // factory returns the remembered renderer, so the hosted view is the same instance the effects
    // above configure.
    AndroidView(factory = { renderer }, modifier = modifier)
}
