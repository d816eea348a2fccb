/*
 * Picks the top-level screen from two inputs: a mnemonic read once from SecureStore and the
 * engine's collected state. Saving a phrase in onboarding sets the mnemonic, which restarts the
 * unlock effect.
 */
package network.unicrium.meet.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import network.unicrium.meet.meet.MeetEngine
import network.unicrium.meet.store.SecureStore

@Composable
/**
 * Route between onboarding, the contact list, the chat, the call and group
 * screens, and an incoming-call screen.
 */
internal fun MeetAppContent(engine: MeetEngine) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val s by engine.state.collectAsState()
    var mnemonic by remember {
        // runCatching turns a failed load into null, so a read error sends the user to onboarding.
        mutableStateOf(runCatching { SecureStore.loadMnemonic(ctx) }.getOrNull())
    }
    // Once a mnemonic is known and the engine has no address yet, unlock it.
    LaunchedEffect(mnemonic) {
        mnemonic?.let { if (s.address.isEmpty()) engine.unlock(it) }
    }
    val m = mnemonic
    // Branch order sets priority: without a mnemonic onboarding wins, an incoming call outranks
    // call and group screens, and an open chat peer beats home.
    when {
        m == null -> Onboarding { phrase ->
            SecureStore.saveMnemonic(ctx, phrase)
            mnemonic = phrase
        }
        s.screen == MeetEngine.Screen.INCOMING -> Incoming(engine, s)
        s.screen == MeetEngine.Screen.CALL -> CallScreen(engine, s)
        s.screen == MeetEngine.Screen.GROUP -> GroupScreen(engine, s)
        s.chatPeer != null -> ChatScreen(engine, s)
        else -> Home(engine, s, m)
    }
}
