/*
 * Application subclass that builds the app-wide components once at process start and exposes them
 * through read-only lateinit properties. onCreate sets up texts and MapLibre first, then the Room
 * database, then the components, building regions before the three that take it. It ends by
 * starting the gazetteer load on a background scope, so callers may reach gazetteer before load()
 * has finished.
 */
package sa.ralrelin

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import sa.ralrelin.data.NavDatabase
import sa.ralrelin.data.Regions
import sa.ralrelin.data.SaudiGazetteer
import sa.ralrelin.localization.Texts
import sa.ralrelin.location.Session
import sa.ralrelin.maps.OfflineDesertMaps
import sa.ralrelin.maps.PackageStore
import sa.ralrelin.routing.OnlineSearch
import sa.ralrelin.routing.Routing

open class DesertApp : Application() {
    /**
     * Reading any of these properties before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: NavDatabase
        private set
    lateinit var offlineMaps: OfflineDesertMaps
        private set
    lateinit var regions: Regions
        private set
    lateinit var packages: PackageStore
        private set
    lateinit var session: Session
        private set
    lateinit var routing: Routing
        private set
    lateinit var gazetteer: SaudiGazetteer
        private set
    lateinit var onlineSearch: OnlineSearch
        private set
    /**
     * SupervisorJob keeps one failed background task from cancelling this scope's other children,
     * and Dispatchers.IO runs blocking loads off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Texts.initialize(this)
        MapLibre.getInstance(this)
        // Write-ahead logging lets reads go on while a write is in progress.
        database = Room.databaseBuilder(this, NavDatabase::class.java, "navigation.db")
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()
        regions = Regions(this)
        packages = PackageStore(this, regions)
        session = Session(this)
        routing = Routing(this)
        gazetteer = SaudiGazetteer(this, regions)
        onlineSearch = OnlineSearch(regions)
        offlineMaps = OfflineDesertMaps(this)
        // Load the gazetteer in the background so startup is not blocked
        appScope.launch { gazetteer.load() }
    }
}
