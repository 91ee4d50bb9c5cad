/*
 * Hosts the whole TV interface in one activity. onCreate either restores a saved route and builds
 * home at once, or plays the opening by posting frame until endOpening swaps in the home layout.
 * render is the single rebuild point: it closes any update controller, clears body and rows, draws
 * the header, the area tabs and the route's content, then link turns rows into D-pad neighbours
 * and a tag picks the focus. Click handlers change navigation or the screen fields (category,
 * channel, day, details, query) and call render again. On the updates screen, controller snapshots
 * redraw only updateBox and the rows after updateRows.
 */
package dev.garletia.firetvupdates

import android.content.Intent
import android.net.Uri
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The launcher: the opening, then the home areas and the auxiliary routes, all driven by
 * TvNavigation. Every screen is rebuilt from the route; each row of focusable views becomes one
 * row of TvFocusGraph, so the D-pad moves between header, tabs and content.
 */
class MainActivity : BaseDemoActivity() {
    /**
     * Holds the route. It is saved as a string list in onSaveInstanceState and restored in
     * onCreate.
     */
    private val navigation = TvNavigation()
    /**
     * Bound to the main looper, so frame runs on the UI thread, and onDestroy can drop everything
     * still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the opening runs. endOpening asks it whether the opening has already
     * been finished.
     */
    private var session: CinematicSession? = null
    /**
     * Non-null only while the opening shows; dispatchKeyEvent reads art != null as "opening on
     * screen".
     */
    private var art: CinematicArt? = null
    /**
     * Assigned in showHome, so render and the row helpers must not run before it.
     */
    private lateinit var body: LinearLayout
    /**
     * Each entry holds the view ids of one focus row, top to bottom and left to right, in the
     * order the rows were added; render clears it and link hands it to TvFocusGraph.build.
     */
    private val rows = mutableListOf<List<Int>>()
    private var category = "Todos"
    /**
     * A null value, or an id missing from the current category, makes live() pick the category's
     * first channel.
     */
    private var channel: String? = null
    private var day = DemoSports.days.first()
    /**
     * When set, library() shows this title's detail screen instead of the grid.
     */
    private var details: DemoTitle? = null
    /**
     * Kept across renders, so the search field reopens with the last submitted text.
     */
    private var query = ""
    /**
     * At most one is live: render closes it, and the snapshot callback in updates() ignores a
     * controller that is no longer this one.
     */
    private var controller: UpdateController? = null
    private lateinit var updateBox: LinearLayout
    /**
     * Index in rows where the update buttons start; showUpdate trims rows back to this size before
     * adding its new row.
     */
    private var updateRows = 0
    private val gold = Color.rgb(221, 187, 117)
    /**
     * Formats a date as an abbreviated weekday plus day/month, with Brazilian Portuguese names.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("EEE dd/MM", Locale.forLanguageTag("pt-BR"))

    /**
     * One opening frame every FRAME_MS. Reduced motion shows the still brand frame
     * (STATIC_FRAME_MS) for the session's short duration instead of the animation.
     */
    private val frame = object : Runnable {
        // Returns without rescheduling once endOpening or onDestroy has cleared session or art.
        override fun run() {
            val current = session ?: return
            val view = art ?: return
            // With reduced motion the elapsed time stays fixed, so each tick redraws the same
            // still frame.
            view.elapsed = if (current.reduced) CinematicTimeline.STATIC_FRAME_MS else current.elapsed()
            view.invalidate()
            // Three exits: the session reports complete, the art reports a failure, or elapsed
            // time reaches the hard cap. Any one of them stops the loop and shows home; otherwise
            // the next frame is queued.
            if (current.complete() || view.failed || current.elapsed() >= CinematicTimeline.HARD_LIMIT_MS) endOpening()
            else handler.postDelayed(this, CinematicTimeline.FRAME_MS)
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which
     * becomes 5 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Makes a white text line with 8/5 dp padding; the size is in sp and defaults to 16.
     */
    private fun label(value: String, size: Float = 16f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(dp(8), dp(5), dp(8), dp(5))
    }

    /**
     * The rounded 8 dp background. A stroke of 0 means no outline, so 0 can never serve as an
     * outline colour.
     */
    private fun shape(color: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(8).toFloat(); if (stroke != 0) setStroke(dp(3), stroke)
    }

    /** A focusable button with the gold focused look of PlaybackActivity; selected marks the current choice. */
    private fun button(value: String, tag: String, selected: Boolean = false, onClick: () -> Unit) = Button(this).apply {
        // A generated id lets TvFocusGraph links point at the button. The tag lets render find it
        // again to restore focus.
        text = value; this.tag = tag; isAllCaps = false; isFocusable = true; id = View.generateViewId(); minHeight = dp(44)
        // StateListDrawable uses the first state that matches, so focused outranks selected: a
        // selected button looks gold while focused. The empty state set is the fallback.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(gold, Color.WHITE))
            addState(intArrayOf(android.R.attr.state_selected), shape(Color.WHITE, gold))
            addState(intArrayOf(), shape(Color.LTGRAY))
        }
        isSelected = selected
        setTextColor(Color.BLACK)
        setOnClickListener { onClick() }
    }

    /** Adds a horizontal row of buttons and records it as one focus row. */
    private fun row(buttons: List<Button>, parent: LinearLayout = body) {
        // An empty list adds neither a view nor an empty focus row.
        if (buttons.isEmpty()) return
        val line = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        buttons.forEach { line.addView(it, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) }) }
        // The horizontal scroller lets a row wider than the screen scroll as focus moves along it.
        parent.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(line) })
        rows += buttons.map { it.id }
    }

    /**
     * Puts the art above the title at 128x72 dp; if getDrawable returns null, only the text shows.
     */
    private fun card(image: String, title: String, tag: String, onClick: () -> Unit) = button(title, tag, onClick = onClick).apply {
        setCompoundDrawables(null, getDrawable(artId(image))?.apply { setBounds(0, 0, dp(128), dp(72)) }, null, null)
        compoundDrawablePadding = dp(4); setPadding(dp(6), dp(6), dp(6), dp(6)); maxLines = 2
    }

    /** DemoTitle.art names the drawable art_<art>; matches use art_esportes. */
    private fun artId(name: String) = when (name) {
        "hero" -> R.drawable.art_hero
        "estacao" -> R.drawable.art_estacao
        "horizonte" -> R.drawable.art_horizonte
        "jardim" -> R.drawable.art_jardim
        "fantasia" -> R.drawable.art_fantasia
        else -> R.drawable.art_esportes
    }

    /** Cards in TvFocusGraph.columns(width) columns, one focus row per grid row. */
    private fun grid(cards: List<Button>) {
        // The column count depends on the screen width in dp.
        val columns = TvFocusGraph.columns(resources.configuration.screenWidthDp)
        // The last chunk may be short. For example, 7 cards in 4 columns make rows of 4 and 3.
        cards.chunked(columns).forEach { chunk ->
            val line = LinearLayout(this)
            chunk.forEach { line.addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8); bottomMargin = dp(8) }) }
            // Fillers of equal weight keep the cards of a short last row as wide as those above.
            // They never enter rows.
            repeat(columns - chunk.size) { line.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f)) }
            body.addView(line)
            rows += chunk.map { it.id }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity goes back to where it was, without the opening.
        val saved = savedInstanceState?.getStringArrayList("route")
        // Skips the opening: session and art stay null, so key events pass through normally.
        if (saved != null) { navigation.restore(saved); showHome(); return }
        // Reduced motion means the system animator scale is exactly 0; an unset scale reads as 1.
        val reduced = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        session = CinematicSession({ SystemClock.uptimeMillis() }, reduced)
        art = CinematicArt(this).also { it.contentDescription = getString(R.string.app_name); setContentView(it) }
        // Posting the first frame starts the loop on the next looper pass.
        handler.post(frame)
    }

    /** Runs once: the session's finish() answers true only the first time. */
    private fun endOpening() {
        // Also returns when there is no session, as after a restored start. Both the frame loop
        // and a key press can call this.
        if (session?.finish() != true) return
        handler.removeCallbacks(frame)
        // Clearing art is what lets dispatchKeyEvent pass keys on to home.
        art?.release(); art = null
        showHome()
    }

    private fun showHome() {
        // A fresh body goes inside a ScrollView, so long content scrolls vertically.
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.gp102_navy)); setPadding(dp(32), dp(12), dp(32), dp(12))
            addView(body)
        })
        render()
    }

    private fun render(focus: String? = null) {
        // Closes the previous screen's controller first; updates() creates a new one if the route
        // is still UPDATES.
        controller?.close(); controller = null
        // Rows are cleared together with the views, so ids of removed views are never linked.
        body.removeAllViews(); rows.clear()
        val route = navigation.route
        // The header is built directly rather than through row() because the wordmark is not
        // focusable; only the two buttons form focus row 0.
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                setImageResource(R.drawable.gp102_wordmark); contentDescription = getString(R.string.app_name)
            }, LinearLayout.LayoutParams(dp(120), dp(24)).apply { rightMargin = dp(16) })
            val entries = listOf(
                button("Ativação", "aux:ACTIVATION", route.auxiliary == Auxiliary.ACTIVATION) { navigation.activation(); render("aux:ACTIVATION") },
                button("Configurações", "aux:SETTINGS", route.auxiliary == Auxiliary.SETTINGS) { navigation.settings(); render("aux:SETTINGS") },
            )
            entries.forEach { addView(it, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) }) }
            rows += entries.map { it.id }
        })
        // A tab shows as selected only when no auxiliary route covers the areas.
        row(TvArea.values().map { area ->
            button(area.label, "tab:${area.name}", route.auxiliary == null && route.area == area) {
                // Switching tabs resets category, channel and details, so the new area starts
                // fresh.
                navigation.tab(area); category = "Todos"; channel = null; details = null; render("tab:${area.name}")
            }
        })
        // The first content row index, normally 2, after the header row and the tab row.
        val contentStart = rows.size
        when (route.auxiliary) {
            null -> area(route.area)
            Auxiliary.ACTIVATION -> activation()
            Auxiliary.SETTINGS -> settings()
            // While the player is open the route is PLAYBACK, so the lab list stays underneath it.
            Auxiliary.LAB, Auxiliary.PLAYBACK -> lab()
            Auxiliary.UPDATES -> updates()
        }
        // Linking waits until every row exists, because neighbours are computed over the whole
        // list.
        link()
        // Focus order: the view with the given tag if found, else the first view of the first
        // content row, else the current area's tab. For example, render() on settings focuses
        // "Laboratório".
        val target = focus?.let { body.findViewWithTag<View>(it) } ?: rows.getOrNull(contentStart)?.firstOrNull()?.let { body.findViewById<View>(it) }
        (target ?: body.findViewWithTag("tab:${route.area.name}"))?.requestFocus()
    }

    /** Links D-pad focus over the rows of the current screen. */
    private fun link() {
        // Gives every id in rows its four D-pad neighbours. An id whose view is not found in body
        // is skipped.
        TvFocusGraph.build(rows).forEach { (id, links) ->
            body.findViewById<View>(id)?.apply {
                nextFocusLeftId = links.left; nextFocusRightId = links.right; nextFocusUpId = links.up; nextFocusDownId = links.down
            }
        }
    }

    private fun area(area: TvArea) {
        when (area) {
            TvArea.LIVE -> live()
            TvArea.GAMES -> games()
            // Highlights are plain labels with no focus rows, so focus falls back to the area tab.
            TvArea.HIGHLIGHTS -> {
                body.addView(label("Destaques · partidas encerradas", 20f))
                // DemoSports keeps the finished match off every game day; it is shown here.
                DemoSports.matches.filter { it.finished }.forEach { match ->
                    match("${match.date.format(dayFormat)} · ${match.home} ${match.homeScore} x ${match.awayScore} ${match.away}")
                }
            }
            TvArea.EXPLORE -> explore()
            else -> library(area)
        }
    }

    private fun live() {
        val categories = DemoGuide.categories()
        row(categories.map { name -> button(name, "cat:$name", name == category) { category = name; channel = null; render("cat:$name") } })
        val channels = DemoGuide.channels(category)
        // first() throws if the category has no channels.
        val chosen = channels.firstOrNull { it.id == channel } ?: channels.first()
        row(channels.map { item -> button("${item.symbol} · ${item.name}", "channel:${item.id}", item == chosen) { channel = item.id; render("channel:${item.id}") } })
        // The heading dates the schedule with DemoGuide.day.
        body.addView(label("Programação · ${chosen.name} · ${DemoGuide.day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}", 20f))
        DemoGuide.schedule(chosen.id).forEach { body.addView(label("${it.label}   ${it.title}")) }
    }

    private fun games() {
        // The day tag carries the date's ISO text, for example "day:2024-05-01"; matches and
        // standings below are labels, so this is the only content focus row.
        row(DemoSports.days.map { date -> button(date.format(dayFormat), "day:$date", date == day) { day = date; render("day:$date") } })
        body.addView(label("Partidas", 20f))
        DemoSports.onDay(day).forEach { match("${it.time} · ${it.home} x ${it.away}") }
        body.addView(label("Classificação", 20f))
        DemoSports.standings.forEachIndexed { index, team ->
            body.addView(label("${index + 1}. ${team.team} · ${team.played} jogos · ${team.points} pontos"))
        }
    }

    /**
     * Adds a non-focusable line with the sports art on its left at 96x54 dp.
     */
    private fun match(value: String) = body.addView(label(value).apply {
        setCompoundDrawables(getDrawable(R.drawable.art_esportes)?.apply { setBounds(0, 0, dp(96), dp(54)) }, null, null, null)
        compoundDrawablePadding = dp(12)
    })

    private fun library(area: TvArea) {
        // The detail screen replaces the category row and grid entirely.
        details?.let { title -> details(title); return }
        row(DemoLibrary.categories(area).map { name -> button(name, "cat:$name", name == category) { category = name; render("cat:$name") } })
        // The "details:back" tag makes render focus the Voltar button of the opened title.
        grid(DemoLibrary.forArea(area, category).map { title -> card(title.art, title.title, "title:${title.id}") { details = title; render("details:back") } })
    }

    private fun details(title: DemoTitle) {
        body.addView(ImageView(this).apply { setImageResource(artId(title.art)); contentDescription = title.title }, LinearLayout.LayoutParams(dp(256), dp(144)))
        body.addView(label(title.title, 24f))
        body.addView(label("${title.category} · ${title.year} · ${title.minutes} min"))
        body.addView(label(title.synopsis))
        body.addView(label("Título fictício de demonstração: não há vídeo para reproduzir.", 12f))
        // Clearing details brings back the grid, and the title:id tag refocuses the card that was
        // opened.
        row(listOf(button("Voltar", "details:back") { details = null; render("title:${title.id}") }))
    }

    private fun explore() {
        val field = EditText(this).apply {
            // The field gets an id and a focus row of its own, above the categories.
            id = View.generateViewId(); tag = "explore:field"; setText(query); hint = "Buscar títulos"; textSize = 18f
            setTextColor(Color.WHITE); setHintTextColor(Color.LTGRAY); isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT; imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Returning true consumes the search action; the field's tag keeps focus on it after
            // the rerender.
            setOnEditorActionListener { view, _, _ -> query = view.text.toString(); render("explore:field"); true }
        }
        body.addView(field, LinearLayout.LayoutParams(dp(420), -2))
        rows += listOf(field.id)
        // Also stores the field's current text, so unsubmitted typing survives the rerender.
        row(DemoLibrary.exploreCategories().map { name -> button(name, "cat:$name", name == category) { category = name; query = field.text.toString(); render("cat:$name") } })
        val results = DemoLibrary.explore(query, category)
        // For no results the grid adds nothing, and focus lands on the field as the first content
        // row.
        if (results.isEmpty()) body.addView(label("Nenhum título encontrado para esta busca."))
        grid(results.map { title ->
            card(title.art, title.title, "title:${title.id}") { navigation.tab(title.area); category = "Todos"; details = title; render("details:back") }
        })
    }

    private fun activation() {
        body.addView(label("Ativação demonstrativa", 24f))
        body.addView(label("Código: ${DemoLibrary.CODE}", 22f))
        body.addView(ImageView(this).apply { setImageResource(R.drawable.qr_demo010); contentDescription = DemoLibrary.QR_TEXT }, LinearLayout.LayoutParams(dp(160), dp(160)))
        body.addView(label("Demonstração: este código não ativa serviços.", 12f))
    }

    private fun settings() {
        body.addView(label("Configurações", 24f))
        body.addView(label("Versão ${BuildConfig.VERSION_NAME}"))
        // Each action calls render() without a tag, so focus goes to the new screen's first
        // content row.
        row(listOf(
            button("Laboratório", "settings:lab") { navigation.lab(); render() },
            button("Atualizações", "settings:updates") { navigation.updates(); render() },
            button("Ativação demonstrativa", "settings:activation") { navigation.activation(); render() },
        ))
    }

    private fun lab() {
        body.addView(label("Laboratório · amostras técnicas autorizadas", 24f))
        AuthorizedSamples.items.forEach { sample ->
            body.addView(label(sample.title, 20f))
            body.addView(label(sample.synopsis))
            body.addView(label(sample.attribution, 12f))
            row(listOf(button("Abrir amostra", "sample:${sample.id}") {
                // The PLAYBACK route is pushed before the player starts; onActivityResult pops it
                // on return.
                navigation.playback()
                @Suppress("DEPRECATION")
                startActivityForResult(Intent(this, PlaybackActivity::class.java).putExtra("sampleId", sample.id), PLAYBACK)
            }))
        }
    }

    /**
     * The engine refuses this build when its package or signer are not the pinned ones; the
     * refusal is shown and no controller starts.
     */
    private fun updates() {
        body.addView(label("Atualizações", 24f))
        body.addView(label("Versão instalada ${BuildConfig.VERSION_NAME}"))
        // Holds everything showUpdate redraws, so a snapshot never touches the rest of the screen.
        updateBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(updateBox)
        // Equals the rows size before any update button row exists.
        updateRows = rows.size
        val engine = try {
            UpdateRuntime.engine(this)
        } catch (failure: UpdateFailure) {
            updateBox.addView(label(UpdateMessages.error(failure.reason)))
            // On refusal controller stays null, so showUpdate and install do nothing.
            return
        }
        lateinit var created: UpdateController
        // lateinit lets the callback compare against its own controller. The callback switches to
        // the UI thread, and snapshots from a controller that render has closed or replaced are
        // dropped.
        created = UpdateController(engine) { snapshot -> runOnUiThread { if (controller === created) showUpdate(snapshot) } }
        controller = created
        // The initial snapshot is drawn before start so the box is never empty.
        showUpdate(created.snapshot)
        created.start()
    }

    private fun showUpdate(snapshot: UpdateSnapshot) {
        val active = controller ?: return
        // Read before the views are removed, because removing them drops the focus.
        val focused = updateBox.hasFocus()
        updateBox.removeAllViews()
        // Removes the previous snapshot's button row so its ids are not linked.
        while (rows.size > updateRows) rows.removeAt(rows.lastIndex)
        updateBox.addView(label("Estado: ${PHASES.getValue(snapshot.phase)}"))
        snapshot.release?.let { release ->
            updateBox.addView(label("Nova versão ${release.versionName}"))
            release.releaseNotes.forEach { updateBox.addView(label("• $it", 14f)) }
        }
        if (snapshot.phase == UpdatePhase.DOWNLOADING) updateBox.addView(label("Baixando: ${snapshot.percent}%"))
        snapshot.error?.let { updateBox.addView(label(UpdateMessages.error(it))) }
        val phase = snapshot.phase
        // Buttons depend on the phase. For example, AVAILABLE shows Verificar and Baixar,
        // DOWNLOADING shows Cancelar, and VERIFYING shows none, so row() adds nothing.
        row(buildList {
            if (phase in setOf(UpdatePhase.IDLE, UpdatePhase.CURRENT, UpdatePhase.AVAILABLE, UpdatePhase.READY, UpdatePhase.ERROR)) add(button("Verificar", "update:check") { active.check() })
            if (phase == UpdatePhase.AVAILABLE) add(button("Baixar", "update:download") { active.download() })
            if (phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING)) add(button("Cancelar", "update:cancel") { active.cancel() })
            // The install callback may arrive off the UI thread, so install is hopped back onto
            // it.
            if (phase == UpdatePhase.READY) add(button("Instalar", "update:install") { active.prepareInstall { runOnUiThread(::install) } })
        }, updateBox)
        // Relinks everything because the update row's ids changed.
        link()
        // Focus moves to the first update button only if it was inside the box or nowhere;
        // otherwise it stays where it was.
        if (focused || currentFocus == null) rows.getOrNull(updateRows)?.firstOrNull()?.let { findViewById<View>(it)?.requestFocus() }
    }

    /** Hands the verified APK to the system installer through UpdateApkProvider. */
    private fun install() {
        val active = controller ?: return
        // The read grant lets the installer open the content URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse("content://$packageName.updates/verified/update.apk"), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Resolving activities are ordered by ThenByPackageName(PriorityDescending()); the first
        // one is named explicitly, so only it receives the intent.
        val installer = packageManager.queryIntentActivities(intent, 0).sortedWith(ThenByPackageName(PriorityDescending())).firstOrNull()
        // No installer found and a failed launch both report installerFailed to the controller.
        if (installer == null) { active.installerFailed(); return }
        try {
            startActivity(intent.setClassName(installer.activityInfo.packageName, installer.activityInfo.name))
        } catch (_: Exception) {
            active.installerFailed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // Leaving the player returns to the lab that opened it.
        if (requestCode == PLAYBACK && navigation.route.auxiliary == Auxiliary.PLAYBACK) { navigation.back(); render() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Any key ends the opening; its release is swallowed too, so it does not act on home.
        if (art != null) { if (event.action == KeyEvent.ACTION_DOWN) endOpening(); return true }
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The area is captured before back so a change of area can be detected.
        val area = navigation.route.area
        when {
            // Back first closes the detail screen and refocuses that title's card.
            details != null -> { val id = details?.id; details = null; render("title:$id") }
            // A category belongs to its area: back into another area starts at "Todos".
            navigation.back() -> { if (navigation.route.area != area) category = "Todos"; render() }
            // At the LIVE root, back leaves the app.
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the route is saved; category, channel, day, details and query restart at their
        // defaults after recreation.
        outState.putStringArrayList("route", ArrayList(navigation.snapshot()))
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // A null token removes the frame and any other posted callbacks and messages.
        handler.removeCallbacksAndMessages(null)
        art?.release(); controller?.close()
        super.onDestroy()
    }

    private companion object {
        /**
         * The request code of the player launch, matched in onActivityResult.
         */
        const val PLAYBACK = 1
        /**
         * getValue throws for a phase missing from this map, so every phase a snapshot can carry
         * needs an entry here.
         */
        val PHASES = mapOf(
            UpdatePhase.IDLE to "aguardando verificação", UpdatePhase.CHECKING to "verificando…",
            UpdatePhase.CURRENT to "esta é a versão mais recente", UpdatePhase.AVAILABLE to "atualização disponível",
            UpdatePhase.DOWNLOADING to "baixando", UpdatePhase.VERIFYING to "verificando o arquivo",
            UpdatePhase.READY to "pronta para instalar", UpdatePhase.ERROR to "erro",
        )
    }
}
