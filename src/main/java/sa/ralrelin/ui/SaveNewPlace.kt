/*
 * Saves a new waypoint at a coordinate, named by the trimmed text, then updates the form state
 * from the outcome.
 */
package sa.ralrelin.ui

import androidx.compose.runtime.MutableState
import sa.ralrelin.R
import sa.ralrelin.data.Waypoint
import sa.ralrelin.domain.Coordinate
import java.util.UUID

internal suspend fun saveNewPlace(
    savePlace: suspend (Waypoint) -> Unit,
    coordinate: Coordinate,
    name: MutableState<String>,
    namePoint: MutableState<Coordinate?>,
    saveError: MutableState<Boolean>,
    savingPlace: MutableState<Boolean>,
    t: (Int) -> String,
    inform: (String) -> Unit,
) {
    // Exceptions from savePlace are caught here and set saveError instead of propagating.
    runCatching {
        savePlace(
            Waypoint(
                id = UUID.randomUUID().toString(),
                name = name.value.trim(),
                lat = coordinate.lat,
                lon = coordinate.lon,
            )
        )
    }.onSuccess {
        // namePoint is cleared only on success, so it is kept for a retry after a failure.
        namePoint.value = null
        saveError.value = false
        inform(t(R.string.ui_place_saved_106))
    }.onFailure {
        saveError.value = true
    }
    // Cleared after either outcome of the save.
    savingPlace.value = false
}
