/*
 * First start: create a new recovery phrase or restore one. The phrase is handed to onSave, which
 * stores it; a new phrase is shown once so it can be written down before saving.
 */
package network.unicrium.meet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import network.unicrium.meet.crypto.WalletCrypto

@Composable
internal fun Onboarding(onSave: (String) -> Unit) {
    // A non-null value means a freshly generated phrase is on screen; it lives only in remember,
    // so leaving composition before onSave loses it.
    var created by remember { mutableStateOf<String?>(null) }
    // This holds the raw typed text, which is checked again on every recomposition.
    var restore by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Unicrium Meet", color = Accent, fontSize = 24.sp)
        Text("Your wallet is your identity. Create a new recovery phrase or restore one.", color = Muted)
        // A local copy lets the delegated var smart-cast to non-null inside the else branch.
        val phrase = created
        if (phrase == null) {
            Button({ created = WalletCrypto.newMnemonic() }, Modifier.fillMaxWidth()) { Text("Create a new wallet") }
            OutlinedTextField(restore, { restore = it }, Modifier.fillMaxWidth(), label = { Text("Recovery phrase") })
            // valid drives both the Restore button's enabled state and the error line below.
            val valid = WalletCrypto.isValid(restore)
            // onSave gets WalletCrypto.normalize of the text rather than the raw input, so what is
            // stored is that function's form of the phrase.
            OutlinedButton({ onSave(WalletCrypto.normalize(restore)) }, Modifier.fillMaxWidth(), enabled = valid) {
                Text("Restore")
            }
            // The error appears only after something non-blank is typed, so an empty field shows
            // no warning, while Restore stays disabled in both cases.
            if (restore.isNotBlank() && !valid) Text("Not a valid recovery phrase", color = Flame, fontSize = 12.sp)
        } else {
            Text("Write these words down; they are the only way back into this wallet.", color = Muted)
            Text(phrase, fontFamily = FontFamily.Monospace)
            // The generated phrase is saved as it stands, without passing through normalize.
            Button({ onSave(phrase) }, Modifier.fillMaxWidth()) { Text("I wrote it down") }
            // Back drops the generated phrase, and tapping Create again calls newMnemonic for a
            // fresh one.
            OutlinedButton({ created = null }, Modifier.fillMaxWidth()) { Text("Back") }
        }
    }
}
