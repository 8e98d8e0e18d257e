@file:JvmName("AppUpdatesKt")

package sa.ralrelin

import android.app.AlertDialog
import android.view.View

fun AlertDialog.Builder.showLocalized(arabic: Boolean): AlertDialog {
    val dialog = show()
    // Layout direction follows the app language, not the device locale.
    dialog.window?.decorView?.layoutDirection = if (arabic) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    return dialog
}
