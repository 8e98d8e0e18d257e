/*
 * Deletes a saved waypoint from the database, matching it by id.
 */
package sa.ralrelin.ui

import sa.ralrelin.DesertApp
import sa.ralrelin.data.Waypoint

internal suspend fun deletePlace(app: DesertApp, p: Waypoint) {
    app.database.dao().deleteWaypoint(p.id)
}
