package dev.garletia.firetvupdates

import java.time.LocalDate
import java.time.LocalTime

internal object DemoGuide {
    val day: LocalDate = LocalDate.of(2026, 10, 29)

    val channels = listOf(
        DemoChannel("noticias", "GP Notícias", "Informação", "N"),
        DemoChannel("esportes", "GP Esportes", "Esportes", "E"),
        DemoChannel("cinema", "GP Cinema", "Cinema", "C"),
        DemoChannel("cultura", "GP Cultura", "Cultura", "U"),
        DemoChannel("natureza", "GP Natureza", "Natureza", "V"),
        DemoChannel("familia", "GP Família", "Família", "F"),
        DemoChannel("anime", "GP Animação", "Animação", "A"),
    )

    /**
     * distinct keeps the first occurrence in order, so the seven channels give eight entries.
     */
    fun categories(): List<String> = listOf("Todos") + channels.map(DemoChannel::category).distinct()

    fun channels(category: String): List<DemoChannel> =
        channels.filter { category == "Todos" || it.category == category }

    fun schedule(id: String): List<Programme> {
        // An unknown id throws rather than returning an empty schedule.
        val channel = channels.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown fixture channel")
        // Every channel gets the same three back-to-back slots from 18:00 to 22:00, and only the
        // first title depends on the category.
        return listOf(
            Programme(LocalTime.of(18, 0), LocalTime.of(19, 0), "Panorama ${channel.category}"),
            Programme(LocalTime.of(19, 0), LocalTime.of(20, 30), "Histórias em destaque"),
            Programme(LocalTime.of(20, 30), LocalTime.of(22, 0), "Noite de descobertas"),
        )
    }
}
