/*
 * Keeps the current TV route, an area plus an optional auxiliary screen, and a stack of earlier
 * routes. Opening an auxiliary screen pushes the current route, and choosing a tab clears the
 * stack. Back unwinds the stack, then drops the auxiliary, then returns to the LIVE tab. snapshot
 * turns the stack and current route into strings, and restore rebuilds them.
 */
package dev.garletia.firetvupdates

class TvNavigation {
    var route = Route()
        private set
    private val history = ArrayList<Route>()

    fun tab(area: TvArea) {
        route = Route(area)
        history.clear()
    }

    fun activation() {
        history += route
        route = Route(route.area, Auxiliary.ACTIVATION)
    }

    fun lab() {
        if (route.auxiliary == Auxiliary.LAB) return
        history += route
        route = Route(route.area, Auxiliary.LAB)
    }

    fun settings() {
        if (route.auxiliary == Auxiliary.SETTINGS) return
        history += route
        route = Route(route.area, Auxiliary.SETTINGS)
    }

    fun updates() {
        if (route.auxiliary == Auxiliary.UPDATES) return
        history += route
        route = Route(route.area, Auxiliary.UPDATES)
    }

    fun playback() {
        if (route.auxiliary == Auxiliary.PLAYBACK) return
        history += route
        route = Route(route.area, Auxiliary.PLAYBACK)
    }

    /**
     * Returns false only when the stack is empty and the route is LIVE with no auxiliary, leaving
     * the caller to handle the key.
     */
    fun back(): Boolean {
        if (history.isNotEmpty()) {
            route = history.removeAt(history.lastIndex)
            return true
        }
        if (route.auxiliary != null) {
            route = Route(route.area)
            return true
        }
        if (route.area != TvArea.LIVE) {
            tab(TvArea.LIVE)
            return true
        }
        return false
    }

    fun snapshot(): List<String> = (history + route).map { it.key() }

    fun restore(values: List<String>) {
        // Entries that fail to parse are skipped
        val restored = values.mapNotNull { value ->
            runCatching {
                // An entry must read area:auxiliary, with ROOT meaning no auxiliary. An unknown
                // name or a wrong number of parts drops the entry.
                val parts = value.split(':')
                require(parts.size == 2)
                Route(TvArea.valueOf(parts[0]), if (parts[1] == "ROOT") null else Auxiliary.valueOf(parts[1]))
            }.getOrNull()
        }
        // If nothing parses, the state is kept. ["LIVE:ROOT", "LIVE:SETTINGS"] leaves LIVE:ROOT on
        // the stack and LIVE:SETTINGS current.
        if (restored.isNotEmpty()) {
            history.clear()
            history += restored.dropLast(1)
            route = restored.last()
        }
    }
}
