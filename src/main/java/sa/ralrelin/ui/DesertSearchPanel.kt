/*
 * Shows one scrollable place search that merges a direct coordinate jump, saved waypoints, offline
 * gazetteer matches and online search results. The query is owned by the caller, while the chosen
 * category and each result list are remembered here and refreshed by effects keyed on the inputs
 * they read. Offline matching runs on a background dispatcher; online search runs after a short
 * pause in typing and is skipped under the "saved" category and for coordinate queries. Online
 * hits that repeat a nearby local place are dropped before display. Every row reports a name and
 * coordinate through onSelect, and deletion and out-of-region coordinates go to their own
 * callbacks.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.TravelExplore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import sa.ralrelin.R
import sa.ralrelin.data.GazetteerPlace
import sa.ralrelin.data.Waypoint
import sa.ralrelin.domain.Coordinate
import sa.ralrelin.domain.CoordinateInput
import sa.ralrelin.domain.Geo
import sa.ralrelin.DesertApp
import sa.ralrelin.routing.OnlinePlaceResult

/**
 * The query text is hoisted to the caller and only changed through onQueryChange; str resolves
 * string resource ids, and distanceLabel and coordLabel format a coordinate for display.
 */
@Composable
fun SaudiPlaceSearchContent(
  app: DesertApp,
  arabic: Boolean,
  online: Boolean,
  origin: Coordinate?,
  waypoints: List<Waypoint>,
  query: String,
  onQueryChange: (String) -> Unit,
  maxHeight: Dp,
  str: (Int) -> String,
  distanceLabel: (Coordinate) -> String,
  coordLabel: (Coordinate) -> String,
  onSelect: (String, Coordinate) -> Unit,
  onDeleteSaved: (Waypoint) -> Unit,
  onOutsideSaudi: () -> Unit,
) {
  // Holds one of the ids from the categories list below; starts at "all".
  var category by remember { mutableStateOf("all") }
  // Seeds from the cached gazetteer when one exists, so matches can appear on the first frame
  // without waiting for a load.
  var gazetteer by remember { mutableStateOf<List<GazetteerPlace>>(app.gazetteer.cachedOrNull() ?: emptyList()) }
  var offlineResults by remember { mutableStateOf<List<GazetteerPlace>>(emptyList()) }
  var onlineResults by remember { mutableStateOf<List<OnlinePlaceResult>>(emptyList()) }
  var onlineLoading by remember { mutableStateOf(false) }

  LaunchedEffect(Unit) {
    // Keyed on Unit, so it runs once when the panel enters composition and loads only if no cached
    // copy was available.
    if (gazetteer.isEmpty()) gazetteer = app.gazetteer.load()
  }

  // Recomputed only when the query text changes; a non-null value means the query was read as a
  // coordinate.
  val directPoint = remember(query) { CoordinateInput.extractCoordinate(query) }
  val directInSaudi = remember(directPoint) {
    directPoint != null && app.regions.contains(directPoint)
  }

  // Any change to these keys cancels the running matcher and starts a new one, so a slow earlier
  // search cannot overwrite results for a newer query.
  LaunchedEffect(gazetteer, query, category, origin) {
    offlineResults =
      if (category == "saved" || gazetteer.isEmpty()) {
        emptyList()
      } else {
        withContext(Dispatchers.Default) {
          offlineMatches(query, origin, gazetteer, category)
        }
      }
  }

  // Each keystroke restarts this effect and cancels a pending delay, so only a query left
  // unchanged for 220 ms reaches the online search.
  LaunchedEffect(query, online, category, directPoint) {
    val q = query.trim()
    // For example "ab" is searched but "a" is not, and a query parsed as a coordinate never goes
    // online.
    val shouldSearchOnline =
      online && q.length >= 2 && directPoint == null && category != "saved"
    // Clears old results and the spinner so nothing from an earlier query stays visible once
    // online search no longer applies.
    if (!shouldSearchOnline) {
      onlineResults = emptyList()
      onlineLoading = false
      return@LaunchedEffect
    }
    onlineLoading = true
    // Debounce typing before querying online.
    delay(220)
    onlineResults = app.onlineSearch.search(q, origin)
    onlineLoading = false
  }

  // The clear button exists only while there is text to clear.
  val searchTrailing: (@Composable () -> Unit)? = if (query.isEmpty()) null else {
    {
      IconButton(onClick = { onQueryChange("") }) {
        Icon(Icons.Outlined.Close, str(R.string.ui_clear_search))
      }
    }
  }
  OutlinedTextField(
    value = query,
    onValueChange = onQueryChange,
    modifier = Modifier.fillMaxWidth(),
    label = { Text(str(R.string.ui_search_saved_and_local_places_97)) },
    placeholder = { Text(str(R.string.ui_search_all_places)) },
    trailingIcon = searchTrailing,
    singleLine = true,
  )

  // Pairs each category id with its label resource; the ids are the same strings compared against
  // category in the effects and filters.
  val categories = remember {
    listOf(
      "all" to R.string.ui_cat_all,
      "desert" to R.string.ui_cat_desert,
      "water_fuel" to R.string.ui_cat_water_fuel,
      "town" to R.string.ui_cat_town,
      "saved" to R.string.ui_cat_saved,
    )
  }
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .padding(vertical = 8.dp)
        .horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Tapping a chip sets category, which restarts the effects and recomputes the filters keyed on
    // it.
    categories.forEach { (id, labelRes) ->
      val selected = category == id
      Surface(
        modifier = Modifier.clickable { category = id },
        shape = RoundedCornerShape(16.dp),
        color = if (selected) Color(0xFF284B3C) else Color(0xFFECE3D3),
      ) {
        Text(
          str(labelRes),
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          color = if (selected) Color.White else Color(0xFF2B241B),
          fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    }
  }

  // Saved waypoints appear only under "all" or "saved", and are ordered nearest first when an
  // origin is known, otherwise in list order.
  val savedFiltered =
    remember(waypoints, query, category, origin) {
      if (category != "all" && category != "saved") emptyList()
      else {
        val matches = waypoints.filter { CoordinateInput.matchesTokens(query, it.name) }
        if (origin == null) matches
        else matches.sortedBy {
          Geo.distance(origin, Coordinate(it.lat, it.lon))
        }
      }
    }

  // Drop online results that duplicate a nearby local place with the same normalized name.
  val onlineFiltered =
    remember(onlineResults, offlineResults, category, arabic) {
      // The "saved" category shows only waypoints, so online results are hidden.
      if (category == "saved") return@remember emptyList()
      onlineResults.filter { online ->
        offlineResults.none { local ->
          val onlineName = CoordinateInput.search(online.displayName(arabic))
          // The local name uses the stored normalized field for the current language, while the
          // online name is normalized here with CoordinateInput.search so that both sides compare
          // alike.
          val localName = if (arabic) local.arNorm else local.enNorm
          // Both tests must hold: a result with the same normalized name at distance 80 is
          // dropped, but one at 150 is kept.
          onlineName == localName && Geo.distance(online.point, local.point) < 120
        }
      }
    }

  // Shown through both the debounce delay and the fetch, because onlineLoading is set before the
  // delay.
  if (onlineLoading) {
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
  }

  // Keeps the coordinate left-to-right and unbroken inside bidirectional text.
  fun isoCoord(p: Coordinate): String = "\u2066" + coordLabel(p).replace(" ", "\u00a0") + "\u2069"

  Column {
    // The list is capped at maxHeight and scrolls beyond it.
    LazyColumn(modifier = Modifier.heightIn(max = maxHeight)) {
      // A parsed coordinate is offered first, above every search result.
      if (directPoint != null) {
        item(key = "direct-coord") {
          ActionRow(
            str(R.string.ui_jump_to_coordinates),
            if (directInSaudi) {
              "${distanceLabel(directPoint)}\n${isoCoord(directPoint)}"
            } else {
              str(R.string.ui_outside_saudi_query)
            },
            Icons.Outlined.MyLocation,
            enabled = directInSaudi,
          ) {
            // A coordinate inside the region is selected using its formatted label as the name;
            // any other coordinate goes to onOutsideSaudi.
            if (directInSaudi) onSelect(coordLabel(directPoint), directPoint) else onOutsideSaudi()
          }
        }
      }
      // The empty message needs all four sources empty, so it can show while an online search is
      // still loading.
      if (
        savedFiltered.isEmpty() &&
          offlineResults.isEmpty() &&
          onlineFiltered.isEmpty() &&
          directPoint == null
      ) {
        item(key = "empty") {
          Text(
            str(R.string.ui_no_places_found_try_another_name_or_enter_coordi_98),
            modifier = Modifier.padding(vertical = 12.dp),
          )
        }
      }
      if (savedFiltered.isNotEmpty()) {
        item(key = "hdr-saved") {
          Text(
            str(R.string.ui_saved_places_99),
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
          )
        }
        // Keys use the waypoint id, so a row keeps its state when sorting by distance reorders the
        // list.
        items(savedFiltered, key = { "saved-${it.id}" }) { w ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            ActionRow(
              w.name,
              "${distanceLabel(Coordinate(w.lat, w.lon))}\n${coordLabel(Coordinate(w.lat, w.lon))}",
              Icons.Outlined.Place,
              modifier = Modifier.weight(1f),
            ) {
              onSelect(w.name, Coordinate(w.lat, w.lon))
            }
            IconButton(onClick = { onDeleteSaved(w) }) {
              Icon(Icons.Outlined.Close, str(R.string.ui_delete_108))
            }
          }
        }
      }
      if (offlineResults.isNotEmpty()) {
        item(key = "hdr-local") {
          Text(
            str(R.string.ui_local_destinations_100),
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
          )
        }
        // The index is part of the key so that two results sharing an id still get distinct keys.
        itemsIndexed(offlineResults, key = { idx, p -> "gaz-$idx-${p.id}" }) { _, place ->
          ActionRow(
            place.displayName(arabic),
            "${distanceLabel(place.point)}\n${offlineSubtitle(place, arabic)}\n${isoCoord(place.point)}",
            iconFor(place),
          ) {
            onSelect(place.displayName(arabic), place.point)
          }
        }
      }
      if (onlineFiltered.isNotEmpty()) {
        item(key = "hdr-online") {
          Text(
            str(R.string.ui_online_results),
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
          )
        }
        // Same index-plus-id keying as the local rows, with its own prefix so online keys cannot
        // collide with local ones.
        itemsIndexed(onlineFiltered, key = { idx, p -> "on-$idx-${p.id}" }) { _, place ->
          val title = place.displayName(arabic)
          val subtitle =
            buildString {
              if (place.cat.isNotBlank()) append(place.cat)
              place.subtitle.ifBlank { null }?.let {
                if (isNotEmpty()) append(" - ")
                append(it)
              }
              if (isNotEmpty()) append("\n")
              append(distanceLabel(place.point))
              append("\n")
              append(isoCoord(place.point))
            }
          // The localized title is passed as the selected name, matching what the row shows.
          ActionRow(title, subtitle, Icons.Outlined.TravelExplore) {
            onSelect(title, place.point)
          }
        }
      }
    }
  }
}
