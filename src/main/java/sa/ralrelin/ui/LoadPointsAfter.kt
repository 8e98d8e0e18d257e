package sa.ralrelin.ui

import androidx.compose.runtime.MutableState
import sa.ralrelin.DesertApp
import sa.ralrelin.data.TrackPoint

/** Points of [id] after the time of the last of [trackPoints], or all of them when it is empty. */
internal suspend fun loadPointsAfter(
    app: DesertApp,
    id: String,
    trackPoints: MutableState<List<TrackPoint>>,
): List<TrackPoint> =
    app.database.dao().pointsAfter(id, trackPoints.value.lastOrNull()?.time ?: Long.MIN_VALUE)
