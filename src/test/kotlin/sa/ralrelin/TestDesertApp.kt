package sa.ralrelin

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl

/**
 * The host's part (Robolectric picks Test<AppName> by itself): Robolectric 4.18 does not create the
 * manifest's providers, so they are attached here as Android's runtime would before onCreate, after
 * forgetting the previous test's androidx.startup and WorkManager singletons.
 */
class TestDesertApp : DesertApp() {
    override fun onCreate() {
        resetStatic(AppInitializer::class.java, "sInstance")
        resetStatic(WorkManagerImpl::class.java, "sDefaultInstance", "sDelegatedInstance")
        val pkg = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (info in pkg.providers.orEmpty()) {
            val provider = Class.forName(info.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(this, info)
        }
        super.onCreate()
    }

    private fun resetStatic(c: Class<*>, vararg fields: String) =
        fields.forEach { c.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
}
