/*
 * Fetches all stored points of the track with the given id.
 */
package sa.ralrelin.ui

import sa.ralrelin.DesertApp

internal suspend fun loadPoints(app: DesertApp, id: String) =
    app.database.dao().points(id)
