/*
 * Screen sections of the demo, each with its display label.
 */
package dev.garletia.sandbox.tv

enum class TvSection(val label: String) { HOME("Início"), LIVE("TV ao Vivo"), FILMS("Filmes"), SERIES("Séries"), SETTINGS("Configurações"), ACTIVATION("Ativação demonstrativa") }
