/*
 * Compose UI for picking a region, managing that region's offline map package, and editing the map
 * and routing service URLs. RegionList lays out one card per entry of app.regions.downloads, and
 * each card embeds a PackageRow for the region's "map" package. PackageRow matches catalogue and
 * installed descriptors by region and kind, uses packageJob to pick the WorkManager job that
 * belongs to the exact package, and uses packageStatus, storageText and downloadError for its
 * text. Download state comes only from the lists passed in, so a row changes after the caller
 * supplies new installed and work lists. SettingsFields validates both URLs before storing them in
 * session preferences.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import java.util.Locale
import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.data.Region
import sa.ralrelin.maps.PackageDescriptor

/** Region selection and optional offline-map management. */
@Composable
fun RegionList(
    app: DesertApp,
    ar: Boolean,
    catalogue: List<PackageDescriptor>,
    installed: List<PackageDescriptor>,
    work: List<WorkInfo>,
    onPreview: (Region) -> Unit,
    onView: () -> Unit,
    onRemove: (PackageDescriptor) -> Unit,
    onRefresh: () -> Unit
) {
    Text(localized(ar, R.string.ui_select_a_region_to_see_its_coverage_before_downl_111), fontSize = UiType.status)
    TextButton(onClick = onRefresh) {
        Icon(Icons.Outlined.Refresh, null, Modifier.size(18.dp))
        Text(localized(ar, R.string.ui_refresh_112))
    }
    // Regions are keyed by id and composed lazily.
    val rows: LazyListScope.() -> Unit = remember(app, catalogue, installed, work, onPreview, onView, onRemove, ar) {
        {
            val regions = app.regions.downloads
            // The region id is the item key, so each row's composition follows its region if the
            // list changes order.
            items(regions.size, key = { regions[it].id }) { index ->
                val region = regions[index]
                // Only the "map" kind is looked up here, and its byte size takes precedence in the
                // label; with no catalogue entry the region's own bytes are shown.
                val map = catalogue.find { it.region == region.id && it.kind == "map" }
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            (regionName(region, ar) + " · " + storageText(map?.bytes ?: region.bytes, ar)).asDirectional(ar),
                            fontWeight = FontWeight.SemiBold, fontSize = UiType.status
                        )
                        Text(regionCoverage(region, ar), fontSize = UiType.status)
                        // The no-op onChanged means the row refreshes only when the caller passes
                        // new installed or work lists.
                        PackageRow(app, ar, region.id, "map", catalogue, installed, work, onChanged = {}, onRemove = onRemove, onView = onView)
                        OutlinedButton(onClick = { onPreview(region) }, modifier = Modifier) {
                            Text(localized(ar, R.string.ui_preview_coverage_113))
                        }
                    }
                }
            }
        }
    }
    // The height cap keeps the lazy list bounded at 400 dp, whatever container it sits in.
    LazyColumn(Modifier.heightIn(max = 400.dp), content = rows)
}

/**
 * Shows one package's status, its single action button, view and remove controls, a progress bar
 * and any storage or failure message.
 */
@Composable
fun PackageRow(
    app: DesertApp,
    ar: Boolean,
    region: String,
    kind: String,
    catalogue: List<PackageDescriptor>,
    installed: List<PackageDescriptor>,
    work: List<WorkInfo>,
    onChanged: () -> Unit,
    onRemove: (PackageDescriptor) -> Unit,
    onView: () -> Unit = {}
) {
    // The catalogue entry is the version on offer and the installed entry is the version on disk;
    // differing sha256 values mean an update is available.
    val descriptor = catalogue.find { it.region == region && it.kind == kind }
    val active = installed.find { it.region == region && it.kind == kind }
    // Resume by the exact package identity; an exact checksum miss never
    // promotes a different version for the same kind and region.
    val jobId = descriptor?.let { app.session.preferences.getString("package-job-${it.key}", null) }
    val item = packageJob(work, descriptor, jobId)
    // Enqueued and blocked jobs count as running, so the button offers Pause while the job is
    // still waiting for its constraints.
    val running = item?.state == WorkInfo.State.RUNNING || item?.state == WorkInfo.State.ENQUEUED || item?.state == WorkInfo.State.BLOCKED
    val partial = descriptor?.let { app.packages.part(it).length() } ?: 0L
    // The space needed is the bytes still to fetch plus a 64 MiB margin; for example a 500 MiB
    // package with 200 MiB already saved needs 364 MiB free.
    val requiredSpace = descriptor?.let { it.bytes - partial + 64L * 1024L * 1024L } ?: 0L
    // The worker's reported "bytes" progress is preferred, with the saved partial length as the
    // fallback.
    val downloaded = item?.progress?.getLong("bytes", partial) ?: partial
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(localized(ar, R.string.ui_offline_map_114), fontWeight = FontWeight.SemiBold, fontSize = UiType.status)
            Text(packageStatus(ar, descriptor, active, item, partial), fontSize = UiType.status)
        }
        // The button appears only when a catalogue version exists and the installed copy is
        // missing or has a different checksum.
        if (descriptor != null && active?.sha256 != descriptor.sha256) {
            // Pausing stays available even when the filesystem reports low space.
            val enabled = running || app.filesDir.usableSpace >= requiredSpace
            // The label is chosen in priority order: Pause while a job runs, then Resume if
            // partial bytes exist, then Update over an installed copy, otherwise Download. Free
            // space is checked again at click time before installing.
            TextButton(
                onClick = {
                    if (running) app.packages.pause(descriptor)
                    else if (app.filesDir.usableSpace >= requiredSpace) app.packages.install(descriptor)
                    onChanged()
                },
                enabled = enabled
            ) { Text(if (running) localized(ar, R.string.ui_pause_115) else if (partial > 0) localized(ar, R.string.ui_resume_116) else if (active != null) localized(ar, R.string.ui_update_117) else localized(ar, R.string.ui_download_118)) }
        }
        // An installed map can be opened even while a different version downloads.
        if (active != null) TextButton(onClick = onView) { Text(localized(ar, R.string.ui_view_map_119)) }
        if (active != null) IconButton(onClick = { onRemove(active) }) {
            Icon(Icons.Outlined.DeleteOutline, localized(ar, R.string.ui_remove_download_120), Modifier.size(20.dp))
        }
    }
    // The bar is hidden when no job runs and nothing is partially saved, or when the installed
    // copy already matches the catalogue checksum.
    descriptor?.let {
        if (!running && partial <= 0L) return@let
        if (active?.sha256 == it.sha256) return@let
        // Deterministic progress is the download fraction, not the verification
        // phase after the final byte.
        val progress = (downloaded.toFloat() / it.bytes).coerceIn(0f, 1f)
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        val percent = (progress * 100).toInt()
        Text("$percent% · ${storageText(downloaded, ar)} / ${storageText(it.bytes, ar)}" +
            if (item?.state == WorkInfo.State.ENQUEUED) localized(ar, R.string.ui_queued_waiting_for_work_constraints_121) else "", fontSize = UiType.status)
    }
    // The shortage warning is suppressed while a job runs, matching the button, which stays
    // enabled for pausing.
    if (descriptor != null && app.filesDir.usableSpace < requiredSpace && !running) {
        Text(localized(ar, R.string.ui_storage_required_1_s_available_2_s_122, storageText(requiredSpace, ar), storageText(app.filesDir.usableSpace, ar)), color = MaterialTheme.colorScheme.error, fontSize = UiType.status)
    }
    // A failed job's "reason" output is translated into a user-facing message.
    item?.takeIf { it.state == WorkInfo.State.FAILED }?.let {
        Text(downloadError(ar, it.outputData.getString("reason")), color = MaterialTheme.colorScheme.error, fontSize = UiType.status)
    }
}

@Composable
fun SettingsFields(app: DesertApp, ar: Boolean, onSaved: () -> Unit) {
    var advanced by remember { mutableStateOf(false) }
    // The text fields start from the stored URLs, or from the defaults when none are stored, and
    // keep edits across recompositions until saved.
    var map by remember { mutableStateOf(app.session.preferences.getString("mapUrl", "https://maps.service.example/api/tiles/osmand/{z}/{x}/{y}.png") ?: "") }
    var routing by remember { mutableStateOf(app.session.preferences.getString("routingUrl", "https://routing.service.example/v2/route") ?: "") }
    var invalid by remember { mutableStateOf(false) }
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(localized(ar, R.string.ui_offline_maps_compass_and_recording_work_without__131), fontSize = UiType.status)
        OutlinedButton(onClick = { advanced = !advanced }) { Text(localized(ar, R.string.ui_advanced_service_settings_132)) }
        if (advanced) {
            OutlinedTextField(map, { map = it }, Modifier.fillMaxWidth(), label = { Text(localized(ar, R.string.ui_desert_map_source_133)) })
            OutlinedTextField(routing, { routing = it }, Modifier.fillMaxWidth(), label = { Text(localized(ar, R.string.ui_road_routing_service_135)) })
            if (invalid) Text(localized(ar, R.string.ui_use_valid_https_service_urls_and_a_z_x_y_map_tem_136), color = MaterialTheme.colorScheme.error, fontSize = UiType.status)
            Button(onClick = {
                if (map.startsWith("https://") && listOf("{z}", "{x}", "{y}").all(map::contains) && routing.startsWith("https://")) {
                    app.session.preferences.edit().putString("mapUrl", map.trim()).putString("routingUrl", routing.trim()).apply()
                    invalid = false
                    onSaved()
                } else invalid = true
            }) { Text(localized(ar, R.string.ui_save_25)) }
        }
    }
}

/**
 * Units are binary: at 1 GiB or more the value is shown in GB, otherwise in MB, with one decimal
 * and a US-locale point. For example 1,610,612,736 bytes gives 1.5 GB and 52,428,800 bytes gives
 * 50.0 MB.
 */
fun storageText(bytes: Long, ar: Boolean = false): String = if (bytes >= 1L shl 30) "%.1f %s".format(Locale.US, bytes.toDouble() / (1L shl 30), localized(ar, R.string.unit_gb)) else "%.1f %s".format(Locale.US, bytes.toDouble() / (1L shl 20), localized(ar, R.string.unit_mb))

/**
 * A job belongs to the descriptor when it carries the descriptor's key tag and either its exact
 * sha256 tag or no 64-hex tag at all. Among matches, an unfinished job wins, then the job whose id
 * equals lastId, then the first match. A null descriptor yields null.
 */
fun packageJob(work: List<WorkInfo>, descriptor: PackageDescriptor?, lastId: String? = null): WorkInfo? {
    if (descriptor == null) return null
    // Matches lowercase 64-character hex tags, the form of a SHA-256 checksum tag.
    val checksums = Regex("[a-f0-9]{64}")
    val matches = work.filter {
        it.tags.contains(descriptor.key) && (descriptor.sha256 in it.tags ||
                it.tags.none { tag -> checksums.matches(tag) })
    }
    return matches.firstOrNull { !it.state.isFinished } ?: matches.find { it.id.toString() == lastId } ?: matches.firstOrNull()
}

/**
 * Cases are tested in order: a matching installed copy outranks any job state, and a running job
 * in its "verifying" phase outranks plain downloading. For example, a running job reporting 300
 * MiB of a 1200 MiB package reads "Downloading · 25%". A cancelled job, or saved partial bytes,
 * reads as paused; an installed copy with a different checksum and no job reads as an update.
 */
fun packageStatus(ar: Boolean, descriptor: PackageDescriptor?, active: PackageDescriptor?, item: WorkInfo?, partial: Long): String = when {
    active != null && (descriptor == null || active.sha256 == descriptor.sha256) -> localized(ar, R.string.ui_installed_view_map_137)
    item?.state == WorkInfo.State.RUNNING &&
        item.progress.getString("phase") == "verifying" -> localized(ar, R.string.ui_verifying_package_integrity_138)
    // The percentage uses integer division and is clamped to the range 0 to 100.
    item?.state == WorkInfo.State.RUNNING -> localized(ar, R.string.ui_downloading_139) + " · " + "${descriptor?.let { (item.progress.getLong("bytes", partial) * 100 / it.bytes).coerceIn(0L, 100L) } ?: 0L}%"
    item?.state == WorkInfo.State.ENQUEUED || item?.state == WorkInfo.State.BLOCKED -> localized(ar, R.string.ui_queued_waiting_for_work_constraints_140)
    item?.state == WorkInfo.State.FAILED -> downloadError(ar, item.outputData.getString("reason"))
    partial > 0 || item?.state == WorkInfo.State.CANCELLED -> localized(ar, R.string.ui_paused_resume_141)
    active != null -> localized(ar, R.string.ui_update_available_142)
    descriptor != null -> localized(ar, R.string.ui_available_143) + " · ${storageText(descriptor.bytes, ar)}"
    else -> localized(ar, R.string.ui_not_available_yet_144)
}

/**
 * Maps the worker's reason codes to messages; a null or unrecognised reason gets the generic retry
 * text.
 */
fun downloadError(ar: Boolean, reason: String?): String = when (reason) {
    "storage" -> localized(ar, R.string.ui_storage_shortage_free_space_and_retry_145)
    "integrity" -> localized(ar, R.string.ui_integrity_check_failed_download_again_146)
    "network" -> localized(ar, R.string.ui_network_error_reconnect_and_retry_147)
    else -> localized(ar, R.string.ui_package_failed_retry_148)
}
