package fr.selnora.atelier

import android.net.Uri
import androidx.compose.runtime.MutableState

// Key files must stay under 2 MiB; the bytes are wiped once the vault has them.
fun importKeyBytes(
    activity: MainActivity,
    uri: Uri,
    relay: Relay,
    alias: MutableState<String>,
    storePw: MutableState<String>,
    keyPw: MutableState<String>,
) = activity.contentResolver.openInputStream(uri).use { it!!.readBytes() }.also { check(it.size < 2 * 1024 * 1024) }
    .also { try { relay.vault.importKey(it, alias.value, storePw.value, keyPw.value) } finally { it.fill(0) } }
