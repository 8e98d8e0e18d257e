/*
 * Leaves foreground mode, removing the notification, cancels the fixed-id notification and stops
 * the service.
 */
package sa.ralrelin.location

import android.app.NotificationManager
import android.app.Service

internal fun NavigationService.stopAndCancel() {
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    getSystemService(NotificationManager::class.java).cancel(7); stopSelf()
}
