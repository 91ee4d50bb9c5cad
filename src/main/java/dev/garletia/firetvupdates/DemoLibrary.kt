package dev.garletia.firetvupdates

import java.text.Normalizer

object DemoLibrary {
    /**
     * Interpolated into `QR_TEXT` at compile time, so changing it also changes the QR payload.
     */
    const val CODE = "DEMO-TV-010"
    const val QR_TEXT = "GUINHO PLAY TV - DEMONSTRACAO - NAO ATIVA SERVICOS - $CODE"

    /**
     * The order here is the order every query returns. Titles of one area are not contiguous (more
     * FILMS entries follow the ANIME ones), so per-area lists must come from filtering, never from
     * slicing by index.
     */
    val titles: List<DemoTitle> = listOf(
        DemoTitle("f.orbita", "Além da Órbita", TvArea.FILMS, "Ficção científica", "hero", 2026, 112, "Uma expedição imaginária cruza o limite de um eclipse. História original de demonstração, sem vídeo."),
        DemoTitle("f.estacao", "A Última Estação", TvArea.FILMS, "Mistério", "estacao", 2026, 98, "Uma cidade inventada reencontra suas histórias na última viagem da noite."),
        DemoTitle("f.horizonte", "Horizonte Azul", TvArea.FILMS, "Aventura", "horizonte", 2025, 105, "Ilhas imaginárias guardam mapas para um novo começo."),
        DemoTitle("f.luzes", "Luzes do Amanhã", TvArea.FILMS, "Família", "jardim", 2026, 92, "Um jardim fictício desperta a curiosidade de uma pequena comunidade."),
        DemoTitle("f.atlas", "Atlas do Infinito", TvArea.FILMS, "Ficção científica", "hero", 2025, 118, "Cartógrafos inventados procuram o caminho de volta sob um céu desconhecido."),
        DemoTitle("f.ponte", "A Ponte de Âmbar", TvArea.FILMS, "Aventura", "fantasia", 2026, 104, "Uma ponte suspensa conecta duas cidades que só existem na imaginação."),
        DemoTitle("s.passagem", "Passagem Noturna", TvArea.SERIES, "Mistério", "estacao", 2026, 45, "Encontros fictícios se cruzam em uma estação iluminada. Série sem episódios reproduzíveis."),
        DemoTitle("s.mares", "Marés do Amanhã", TvArea.SERIES, "Aventura", "horizonte", 2026, 42, "Cada maré revela uma nova história em um litoral imaginário."),
        DemoTitle("s.jardim", "Jardim de Estrelas", TvArea.SERIES, "Família", "jardim", 2025, 32, "A curiosidade transforma as noites de um bairro inventado."),
        DemoTitle("s.eclipse", "Depois do Eclipse", TvArea.SERIES, "Ficção científica", "hero", 2026, 48, "Uma equipe fictícia reconstrói seu observatório em um mundo distante."),
        DemoTitle("k.nuvens", "Correio das Nuvens", TvArea.KIDS, "Aventura", "fantasia", 2026, 24, "Entregas imaginárias conectam jardins suspensos. Personagens e história fictícios."),
        DemoTitle("k.sementes", "Pequenas Sementes", TvArea.KIDS, "Descobertas", "jardim", 2026, 18, "Descobertas sobre um jardim de fantasia, sem conteúdo audiovisual disponível."),
        DemoTitle("k.ilhas", "Ilhas de Brincar", TvArea.KIDS, "Aventura", "horizonte", 2025, 22, "Um mapa inventado transforma ilhas em lugares para aprender e imaginar."),
        DemoTitle("k.lanternas", "Clube das Lanternas", TvArea.KIDS, "Descobertas", "jardim", 2026, 20, "Um clube fictício observa as cores do céu e da natureza."),
        DemoTitle("a.jardins", "Jardins do Céu", TvArea.ANIME, "Fantasia", "fantasia", 2026, 25, "Uma aventura de animação inventada entre cidades flutuantes. Sem referência a franquias existentes."),
        DemoTitle("a.trilhos", "Trilhos de Luz", TvArea.ANIME, "Mistério", "estacao", 2025, 24, "Uma linha de trem imaginária transporta memórias entre as estrelas."),
        DemoTitle("a.guardioes", "Guardiões do Horizonte", TvArea.ANIME, "Aventura", "horizonte", 2026, 26, "Exploradores fictícios protegem os jardins de um arquipélago inventado."),
        DemoTitle("a.sinal", "O Último Sinal", TvArea.ANIME, "Ficção científica", "hero", 2026, 23, "Uma estação de pesquisa de fantasia encontra um sinal que muda sua jornada."),
        DemoTitle("f.veleiro", "O Veleiro de Vidro", TvArea.FILMS, "Aventura", "horizonte", 2026, 101, "Uma jornada marítima inventada para explorar a interface."),
        DemoTitle("f.aurora", "Aurora Distante", TvArea.FILMS, "Ficção científica", "hero", 2025, 109, "Um observatório de fantasia busca novas luzes no horizonte."),
        DemoTitle("f.relogio", "O Relógio da Praça", TvArea.FILMS, "Mistério", "estacao", 2026, 94, "Relatos imaginários se encontram em uma praça que não existe."),
        DemoTitle("f.parque", "Parque das Constelações", TvArea.FILMS, "Família", "jardim", 2026, 88, "Um parque fictício se transforma em uma janela para o céu."),
        DemoTitle("f.cartas", "Cartas da Neblina", TvArea.FILMS, "Mistério", "estacao", 2025, 96, "Cartas inventadas conduzem uma história de descobertas."),
        DemoTitle("f.cidade", "Cidade Suspensa", TvArea.FILMS, "Aventura", "fantasia", 2026, 107, "Jardins e pontes flutuantes formam uma cidade imaginária."),
        DemoTitle("s.farol", "Farol do Amanhã", TvArea.SERIES, "Aventura", "horizonte", 2026, 39, "Uma série fictícia em um litoral de fantasia."),
        DemoTitle("s.ceu", "O Céu em Silêncio", TvArea.SERIES, "Ficção científica", "hero", 2025, 44, "Uma equipe imaginária observa o espaço sem fronteiras."),
        DemoTitle("s.vila", "Vila das Flores", TvArea.SERIES, "Família", "jardim", 2026, 28, "Histórias locais inteiramente inventadas."),
        DemoTitle("s.plataforma", "Plataforma Sete", TvArea.SERIES, "Mistério", "estacao", 2026, 41, "Uma estação fictícia reúne passageiros e novos caminhos."),
        DemoTitle("k.baloes", "Balões de Âmbar", TvArea.KIDS, "Aventura", "fantasia", 2026, 21, "Balões de fantasia viajam entre jardins suspensos."),
        DemoTitle("k.bussola", "A Pequena Bússola", TvArea.KIDS, "Descobertas", "jardim", 2026, 19, "Uma bússola imaginária inspira curiosidade pela natureza."),
        DemoTitle("a.ponte", "Ponte das Estrelas", TvArea.ANIME, "Fantasia", "fantasia", 2026, 24, "Uma história original de fantasia, sem animação disponível."),
        DemoTitle("a.arquipelago", "Arquipélago Celeste", TvArea.ANIME, "Aventura", "horizonte", 2025, 25, "Ilhas inventadas conectam aventuras originais."),
    )

    fun forArea(area: TvArea, category: String = "Todos") =
        titles.filter { it.area == area && (category == "Todos" || it.category == category) }

    fun categories(area: TvArea) = listOf("Todos") + forArea(area).map { it.category }.distinct()

    /**
     * Covers all areas at once. A blank query (empty or only whitespace) matches every title.
     * Otherwise both sides are folded and compared as substrings, e.g. query "ORBITA" folds to
     * "orbita", which is contained in "além da órbita" folded to "alem da orbita". The query is
     * not trimmed, so surrounding spaces must also be present in the title.
     */
    fun explore(query: String, category: String = "Todos") = titles.filter {
        (category == "Todos" || it.category == category) &&
            (query.isBlank() || fold(it.title).contains(fold(query)))
    }

    /**
     * Same first-seen ordering as `categories`, but over the whole catalogue, so categories from
     * every area are merged into one list.
     */
    fun exploreCategories() = listOf("Todos") + titles.map { it.category }.distinct()

    /** Remove acentos e passa para minúsculas, para comparar textos na busca. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
}
