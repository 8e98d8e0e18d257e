/*
 * Builds one region row. It takes the region's package from the catalogue, the installed map
 * package for the same region id, and the package's background job. It also reads the length of
 * packages.part for that package, which is 0 when there is no package. packageStatus turns all of
 * these into the subtitle.
 */
package sa.ralrelin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.runtime.Composable
import androidx.work.WorkInfo
import sa.ralrelin.DesertApp
import sa.ralrelin.data.Region
import sa.ralrelin.maps.PackageDescriptor

/** One row of the offline-region list: the region's name and its package state; a tap previews it. */
@Composable
fun DesertRegionListItem(
    region: Region,
    installed: List<PackageDescriptor>,
    ar: Boolean,
    onPreview: (Region) -> Unit,
    app: DesertApp,
    allWork: List<WorkInfo>,
    catalogue: List<PackageDescriptor>,
) {
    val pkg = app.packages.forRegion(region.id, catalogue)
    val active = installed.firstOrNull { it.region == region.id && it.kind == "map" }
    // The job id is read from preferences under "package-job-" plus the package key. Without a
    // package, null is passed.
    val job = packageJob(allWork, pkg, pkg?.let { app.session.preferences.getString("package-job-${it.key}", null) })
    ActionRow(
        regionName(region, ar),
        packageStatus(ar, pkg, active, job, pkg?.let { app.packages.part(it).length() } ?: 0L),
        Icons.Outlined.Map,
    ) { onPreview(region) }
}
