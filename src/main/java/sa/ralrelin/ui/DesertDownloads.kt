/*
 * Builds the Compose screens for offline map downloads: a scrollable region list and a per-region
 * panel that shows, starts, pauses and removes one map package. Both screens read WorkManager job
 * state on the IO dispatcher and poll it in a LaunchedEffect until every job has finished, so
 * progress bars and buttons redraw while downloads run. The per-region panel works out its status
 * from the installed package list, the partial file on disk and the job's progress data. A tick
 * counter, bumped after each user action, restarts its polling and rereads the installed list.
 */
package sa.ralrelin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sa.ralrelin.DesertApp
import sa.ralrelin.R
import sa.ralrelin.data.Region
import sa.ralrelin.maps.DesertDownload
import sa.ralrelin.maps.PackageDescriptor

/**
 * Lists downloadable regions under a hint line, with a fixed first row for downloading the visible
 * map area; every region row receives the same polled job list.
 */
@Composable
fun DesertRegionList(
    app: DesertApp,
    ar: Boolean,
    catalogue: List<PackageDescriptor>,
    installed: List<PackageDescriptor>,
    onPreview: (Region) -> Unit,
    onVisibleArea: () -> Unit = {},
) {
    Text(
        localized(ar, R.string.ui_select_a_region_to_see_its_coverage_before_downl_111),
        modifier = Modifier.padding(bottom = 6.dp),
        fontSize = UiType.status,
    )
    // Holds the latest snapshot of all jobs; it starts empty, so rows first render before any job
    // state is known.
    var allWork by remember { mutableStateOf<List<WorkInfo>>(emptyList()) }
    // Keyed on Unit, the effect runs once per entry into composition: it loads once, then polls
    // again every 600 ms only while some job is unfinished. If the first load finds no unfinished
    // job, no polling happens, and jobs enqueued later are not picked up until this list leaves
    // and re-enters composition.
    LaunchedEffect(Unit) {
        allWork = withContext(Dispatchers.IO) { loadAllWork(app) }
        while (allWork.any { !it.state.isFinished }) {
            kotlinx.coroutines.delay(600)
            allWork = withContext(Dispatchers.IO) { loadAllWork(app) }
        }
    }
    // Height is capped at 460 dp, so the rows scroll within that limit instead of growing with the
    // region count.
    LazyColumn(Modifier.heightIn(max = 460.dp)) {
        // The fixed string key keeps this row apart from the region rows, which are keyed by
        // region id.
        item("visible-area") {
            ActionRow(
                localized(ar, R.string.revamp_download_visible),
                localized(ar, R.string.revamp_download_visible_hint),
                Icons.Outlined.CropFree,
            ) { onVisibleArea() }
        }
        val regions = app.regions.downloads
        items(regions, key = { it.id }) { region ->
            DesertRegionListItem(region, installed, ar, onPreview, app, allWork, catalogue)
        }
    }
}

/**
 * Shows the offline-map state of one region and the actions that apply to it; nothing below the
 * descriptor lookup renders when the region has no package descriptor.
 */
@Composable
fun DesertRegionDownload(
    app: DesertApp,
    ar: Boolean,
    region: Region,
    item: DesertDownload? = null,
    online: Boolean,
    onChanged: () -> Unit = {},
    onView: () -> Unit,
) {
    // All local state is keyed on region.id, so switching to another region resets the dialog
    // flag, tick and job list instead of carrying them over.
    var confirmRemove by remember(region.id) { mutableStateOf(false) }
    val descriptor = remember(region.id) { app.packages.forRegion(region.id) }
    // Bumped after every install, pause or remove; it restarts the polling effect and forces the
    // installed list to be read again.
    var tick by remember(region.id) { mutableIntStateOf(0) }
    var work by remember(region.id) { mutableStateOf<List<WorkInfo>>(emptyList()) }
    // Read again whenever a poll yields a different job list, so a finished download shows as
    // active without a manual refresh.
    val installed = remember(region.id, tick, work) { app.packages.installed() }
    // Polls this package's jobs every 500 ms and calls onChanged on each pass once the package
    // shows as installed. It stops after a pass in which every job is finished, and an empty job
    // list stops it after the first pass.
    LaunchedEffect(descriptor?.key, tick) {
        val pkg = descriptor ?: return@LaunchedEffect
        fun refresh() {
            if (app.packages.installed().any { it.key == pkg.key }) onChanged()
        }
        work = withContext(Dispatchers.IO) { loadPackageWork(app, pkg) }
        while (true) {
            refresh()
            if (work.all { it.state.isFinished }) break
            kotlinx.coroutines.delay(500)
            work = withContext(Dispatchers.IO) { loadPackageWork(app, pkg) }
        }
    }
    // An active install must match this region, be of kind map and still have its file on disk; a
    // record whose file was deleted counts as not installed.
    descriptor?.let { pkg ->
        val active = installed.firstOrNull { it.region == pkg.region && it.kind == "map" && app.packages.file(it).exists() }
        // packageJob receives the polled jobs together with the string stored in preferences under
        // package-job-<key>.
        val job = packageJob(
            work,
            pkg,
            app.session.preferences.getString("package-job-${pkg.key}", null),
        )
        // ENQUEUED and BLOCKED count as running, so a queued download shows Pause and hides the
        // storage and offline warnings.
        val running =
            job?.state == WorkInfo.State.RUNNING ||
                job?.state == WorkInfo.State.ENQUEUED ||
                job?.state == WorkInfo.State.BLOCKED
        // Size of the partial file; a nonzero value means an interrupted download that can be
        // resumed.
        val persistedBytes = app.packages.part(pkg).length()
        // Example: a 500 MiB package with 200 MiB already on disk needs 300 MiB plus 64 MiB, that
        // is 364 MiB free.
        val requiredSpace = pkg.bytes - persistedBytes + (64L shl 20)
        // Live byte count from the job's progress data, falling back to the partial file size when
        // there is no job or no progress yet.
        val bytesRead = job?.progress?.getLong("bytes", persistedBytes) ?: persistedBytes
        Text(localized(ar, R.string.ui_offline_map_114), fontWeight = FontWeight.SemiBold, fontSize = UiType.body)
        Text(packageStatus(ar, pkg, active, job, persistedBytes), fontSize = UiType.status)
        Text(localized(ar, R.string.revamp_download_detail, pkg.maxZoom), fontSize = UiType.status)
        // The bar shows while downloading or when a partial file exists, unless the installed copy
        // already has the descriptor's hash. Example: 250 MiB read of 1000 MiB gives a progress of
        // 0.25, shown as 25%.
        if ((running || persistedBytes > 0) && active?.sha256 != pkg.sha256) {
            // requiredSpace = remaining bytes + 64 MiB buffer
            val progress = (bytesRead.toFloat() / pkg.bytes).coerceIn(0f, 1f)
            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            Text(
                "${(progress * 100).toInt()}% · ${storageText(bytesRead, ar)} / ${storageText(pkg.bytes, ar)}" +
                    if (job?.state == WorkInfo.State.ENQUEUED) localized(ar, R.string.ui_queued_waiting_for_work_constraints_121) else "",
                fontSize = UiType.status,
            )
        }
        // A storage shortfall is reported only when it would block a new download: not while a job
        // runs and not once a copy is installed.
        if (app.filesDir.usableSpace < requiredSpace && !running && active == null) {
            Text(
                localized(
                    ar,
                    R.string.ui_storage_required_1_s_available_2_s_122,
                    storageText(requiredSpace, ar),
                    storageText(app.filesDir.usableSpace, ar),
                ),
                color = MaterialTheme.colorScheme.error,
                fontSize = UiType.status,
            )
        }
        // The reason string from a failed job's output data is turned into a message by
        // downloadError.
        if (job?.state == WorkInfo.State.FAILED) {
            Text(
                downloadError(ar, job.outputData.getString("reason")),
                color = MaterialTheme.colorScheme.error,
                fontSize = UiType.status,
            )
        }
        if (!online && active == null && !running) {
            Text(localized(ar, R.string.revamp_download_connection), fontSize = UiType.status)
        }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The main button shows when nothing is installed or the installed hash differs from
            // the descriptor's, which covers fresh downloads, resumes and updates.
            if (active?.sha256 != pkg.sha256) {
                // Pausing stays possible offline or with low space, while starting needs both a
                // connection and enough free space.
                val enabled = running || (online && app.filesDir.usableSpace >= requiredSpace)
                Button(
                    {
                        // Free space is checked again at click time rather than relying on the
                        // value read during composition.
                        if (running) app.packages.pause(pkg) else if (app.filesDir.usableSpace >= requiredSpace) app.packages.install(pkg)
                        tick++
                        onChanged()
                    },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = enabled,
                ) {
                    if (!running) {
                        Icon(Icons.Outlined.Download, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        when {
                            running -> localized(ar, R.string.ui_pause_115)
                            persistedBytes > 0 -> localized(ar, R.string.ui_resume_116)
                            active != null -> localized(ar, R.string.ui_update_117)
                            else -> localized(ar, R.string.ui_download_118) + " · " + storageText(pkg.bytes, ar)
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // View and remove are offered only for an install whose file exists.
            if (active != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = onView,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                    ) {
                        Text(localized(ar, R.string.ui_view_map_119), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    OutlinedButton(
                        onClick = { confirmRemove = true },
                        modifier = Modifier.heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        Text(localized(ar, R.string.ui_remove_download_120), maxLines = 1)
                    }
                }
            }
        }
        // Confirming removes the installed package and, when an item was passed in, its entry in
        // offlineMaps, then bumps tick and calls onChanged so the panel reloads its state.
        if (confirmRemove && active != null) AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton({ app.packages.remove(active); item?.let(app.offlineMaps::remove); confirmRemove = false; tick++; onChanged() }) { Text(localized(ar, R.string.ui_remove_110)) } },
            dismissButton = { TextButton({ confirmRemove = false }) { Text(localized(ar, R.string.ui_cancel_41)) } },
            text = { Text(localized(ar, R.string.revamp_download_confirm_remove)) },
        )
    }
}
