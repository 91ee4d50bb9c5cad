/*
 * Tracks the current section and category filter, and lets back return from activation to the
 * section it was opened from.
 */
package dev.garletia.sandbox.tv

class TvDemoNavigation {
    var section = TvSection.HOME
        private set
    var category = "Todos"
        private set
    private var beforeActivation = TvSection.HOME

    fun select(next: TvSection) {
        // Selecting ACTIVATION again keeps the earlier return point instead of overwriting it with
        // ACTIVATION.
        if (next == TvSection.ACTIVATION && section != TvSection.ACTIVATION) beforeActivation = section
        section = next
        category = "Todos"
    }

    fun filter(value: String) {
        val kind = when (section) {
            TvSection.FILMS -> DemoKind.FILM
            TvSection.SERIES -> DemoKind.SERIES
            TvSection.LIVE -> DemoKind.CHANNEL
            else -> null
        }
        // Throws IllegalArgumentException outside the film, series and live sections, or for an
        // unknown category.
        require(kind != null && TvDemoCatalog.categories(kind).contains(value))
        category = value
    }

    fun back(): Boolean {
        if (section == TvSection.HOME) return false
        select(if (section == TvSection.ACTIVATION) beforeActivation else TvSection.HOME)
        return true
    }
}
