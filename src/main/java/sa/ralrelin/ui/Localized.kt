package sa.ralrelin.ui

import androidx.compose.runtime.MutableState
import sa.ralrelin.localization.Texts

/** A string resource in the app's language (not the device's), with %1$s-style arguments. */
fun localized(ar: Boolean, id: Int, vararg args: Any): String = Texts.get(ar, id, *args)

internal fun t(arabic: MutableState<Boolean>, id: Int): String = localized(arabic.value, id)
