/*
 * The ringing screen: who calls and how, with answer and decline.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.meet.MeetEngine

@Composable
internal fun Incoming(engine: MeetEngine, s: MeetEngine.UiState) {
    // spacedBy with CenterVertically keeps the label, the name and the button row 16dp apart and
    // centres that group vertically inside the 24dp padding.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label comes from the state as given; this screen builds no text about the call type
        // itself.
        Text(s.incomingLabel, color = Muted)
        // The caller's line goes through nameOf, which hands the address to engine.displayName.
        Text(nameOf(engine, s.incomingFrom), color = Accent, fontSize = 22.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Neither button changes anything locally; each only calls the engine, so what
            // replaces this screen depends on MeetEngine.
            Button({ engine.declineInvite() }, colors = ButtonDefaults.buttonColors(containerColor = Flame)) {
                Text("Decline", color = Color.Black)
            }
            // The green is a literal here, not one of the shared colours in MeetApp.kt.
            Button({ engine.acceptInvite() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))) {
                Text("Answer", color = Color.Black)
            }
        }
    }
}
