package sa.ralrelin.ui

import androidx.work.WorkInfo
import androidx.work.WorkManager
import sa.ralrelin.DesertApp
import sa.ralrelin.maps.PackageDescriptor

/** Every package job PackageStore enqueued (tagged "map-packages"); blocks, so call off the main thread. */
internal fun loadAllWork(app: DesertApp): List<WorkInfo> =
    WorkManager.getInstance(app).getWorkInfosByTag("map-packages").get()

/** The jobs of one package, tagged with its key. */
internal fun loadPackageWork(app: DesertApp, pkg: PackageDescriptor): List<WorkInfo> =
    WorkManager.getInstance(app).getWorkInfosByTag(pkg.key).get()
