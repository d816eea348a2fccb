/*
 * Encrypts and decrypts bytes with AES-256-GCM keys held in the Android Keystore, creating each
 * alias's key on first use. seal and open are inverses over base64(IV + ciphertext + tag). The
 * wallet mnemonic is stored sealed in private preferences, so loadMnemonic returns null until
 * saveMnemonic has run.
 */
package network.unicrium.meet.store

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Device-only encryption primitives backed by the Android Keystore (AES-GCM).
 * Used for the wallet mnemonic and for encrypting stored rows.
 */
object SecureStore {

    private const val KEYSTORE = "AndroidKeyStore"

    /** Key alias for the wallet mnemonic. */
    const val WALLET_KEY = "unicrium-meet-wallet"

    /** Key alias for encrypted store rows. */
    const val CHAT_KEY = "unicrium-meet-chat"

    /**
     * The existing key is reused, so every seal and open under one alias shares a key.
     */
    private fun key(alias: String): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        kg.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return kg.generateKey()
    }

    /** Encrypt → base64(iv + ciphertext). */
    fun seal(alias: String, plain: ByteArray): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(alias))
        // open reads the first 12 bytes as IV, so a 5-byte plaintext gives 12 + 5 + 16 tag = 33
        // bytes before base64.
        val blob = c.iv + c.doFinal(plain)
        return Base64.encodeToString(blob, Base64.NO_WRAP)
    }

    /** Decrypt base64(iv + ciphertext) with a 12-byte IV and 128-bit tag. */
    fun open(alias: String, sealed: String): ByteArray {
        val blob = Base64.decode(sealed, Base64.NO_WRAP)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(alias), GCMParameterSpec(128, blob, 0, 12))
        // doFinal checks the tag, so a wrong key or altered blob throws instead of returning
        // bytes; ContactStore.all catches that with runCatching.
        return c.doFinal(blob, 12, blob.size - 12)
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("wallet", Context.MODE_PRIVATE)

    fun saveMnemonic(ctx: Context, phrase: String) {
        prefs(ctx).edit()
            .putString("mnemonic", seal(WALLET_KEY, phrase.toByteArray(Charsets.UTF_8)))
            .apply()
    }

    fun loadMnemonic(ctx: Context): String? =
        prefs(ctx).getString("mnemonic", null)
            ?.let { String(open(WALLET_KEY, it), Charsets.UTF_8) }

    fun clearWallet(ctx: Context) {
        // Clears every entry in the wallet preferences; the Keystore key itself is not deleted.
        prefs(ctx).edit().clear().apply()
    }
}
