/*
 * Matches offline places by handing the search to SaudiGazetteer. Each matched place then gets a
 * display subtitle and an icon chosen from its category.
 */
package sa.ralrelin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Terrain
import androidx.compose.ui.graphics.vector.ImageVector
import sa.ralrelin.data.GazetteerPlace
import sa.ralrelin.data.SaudiGazetteer
import sa.ralrelin.domain.Coordinate

/**
 * The argument order differs between the two calls: category comes before origin in search. Origin
 * may be null.
 */
internal fun offlineMatches(query: String, origin: Coordinate?, gazetteer: List<GazetteerPlace>, category: String) =
    SaudiGazetteer.search(gazetteer, query, category, origin)

/** The other-language name, the kind and the region id, as one line. */
internal fun offlineSubtitle(place: GazetteerPlace, arabic: Boolean): String =
    listOfNotNull(place.secondaryName(arabic), place.kind.replace('_', ' '), place.region)
        .filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Any category other than town, desert or water_fuel falls back to the generic place icon.
 */
internal fun iconFor(place: GazetteerPlace): ImageVector = when (place.cat) {
    "town" -> Icons.Outlined.LocationCity
    "desert" -> Icons.Outlined.Terrain
    "water_fuel" -> Icons.Outlined.LocalGasStation
    else -> Icons.Outlined.Place
}
