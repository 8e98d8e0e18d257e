/*
 * Loads English and Arabic resource sets once from a context, then formats strings in either
 * language; initialize must run before get, since both fields are lateinit.
 */
package sa.ralrelin.localization

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.core.text.BidiFormatter
import java.util.Locale

object Texts {
    private lateinit var english: Resources
    private lateinit var arabic: Resources
    private fun resources(context: Context, language: String) = context.createConfigurationContext(
        Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) }
    ).resources
    fun initialize(context: Context) {
        english = resources(context, "en")
        arabic = resources(context, "ar")
    }
    fun get(ar: Boolean, id: Int, vararg args: Any): String {
        // Each argument is wrapped for the target text direction, so numbers or Latin names cannot
        // reorder the surrounding text.
        val isolated = args.map { BidiFormatter.getInstance(ar).unicodeWrap(it.toString()) }.toTypedArray()
        return (if (ar) arabic else english).getString(id, *isolated)
    }
}
