/*
 * Fixed set of eight TV sections, each carrying its Portuguese display label.
 */
package dev.garletia.firetvupdates

enum class TvArea(val label: String) {
    LIVE("TV ao Vivo"),
    GAMES("Jogos"),
    HIGHLIGHTS("Destaques"),
    FILMS("Filmes"),
    SERIES("Séries"),
    KIDS("Kids"),
    ANIME("Anime"),
    EXPLORE("Explorar")
}
