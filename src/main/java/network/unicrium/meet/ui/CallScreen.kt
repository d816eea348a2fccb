/*
 * A one-to-one call: the remote video full screen (whole frame while it is a shared screen), our
 * own video as a small mirrored overlay, the peer and status, and the call controls.
 */
package network.unicrium.meet.ui

import android.app.Activity
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.MeetEngine

@Composable
internal fun CallScreen(engine: MeetEngine, s: MeetEngine.UiState) {
    Box(Modifier.fillMaxSize()) {
        VideoView(engine, s.remoteVideo, Modifier.fillMaxSize(), mirror = false, fit = s.sharer != null)
        VideoView(
            engine, s.localVideo, Modifier.align(Alignment.TopEnd).padding(12.dp).size(110.dp, 160.dp),
            mirror = true, overlay = true,
        )
        Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Text(nameOf(engine, s.callPeer), color = Accent, fontSize = 18.sp)
            Text(s.callStatus, color = Muted, fontSize = 12.sp)
        }
        CallControls(engine, s, Modifier.align(Alignment.BottomCenter)) { engine.hangup() }
    }
}

/** Mic, camera, flip, screen share and the end button shared by the call and group screens. */
@Composable
internal fun CallControls(engine: MeetEngine, s: MeetEngine.UiState, modifier: Modifier, endLabel: String = "Hang up", onEnd: () -> Unit) {
    val ctx = LocalContext.current
    val share = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == Activity.RESULT_OK && data != null) engine.startScreenShare(data)
    }
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        chip(if (s.micOn) "Mute" else "Unmute", { engine.toggleMic() })
        chip(if (s.camOn) "Camera off" else "Camera on", { engine.toggleCam() })
        chip("Flip", { engine.flipCamera() }, enabled = s.camOn)
        chip(if (s.sharing) "Stop sharing" else "Share screen", {
            if (s.sharing) engine.stopScreenShare()
            else share.launch((ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
        })
        chip(endLabel, onEnd)
    }
}
