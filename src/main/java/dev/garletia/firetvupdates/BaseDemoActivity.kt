/*
 * Forces Brazilian Portuguese on every activity that extends this class.
 */
package dev.garletia.firetvupdates

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

open class BaseDemoActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        // The copy leaves the incoming context's configuration unchanged.
        val config = Configuration(newBase.resources.configuration)
        val locale = Locale.forLanguageTag("pt-BR")
        config.setLocale(locale); config.setLayoutDirection(locale)
        // This runs before resources load, so strings and layout direction follow the forced
        // locale.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
