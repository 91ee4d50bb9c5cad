/*
 * Turns an IntegratedView plus connection, busy, foreground and secure-storage flags into a
 * DevicePresentation: message, fields, actions, loading flag, poll delay and notice. Missing
 * secure storage and a lost connection return early, before any view data is read. Otherwise each
 * shown value is checked against a fixed pattern or value set, and a single failure switches the
 * screen to ERROR and drops every field. layout separately chooses a compact flag and a padding
 * from screen width and font scale.
 */
package dev.garletia.sandbox.device

import java.time.Instant

object IntegrationPresentation {

    fun layout(widthDp: Int, fontScale: Float): IntegrationLayout {
        // Throws IllegalArgumentException for a width of zero or less, or a font scale that is
        // NaN, infinite, zero or negative.
        require(widthDp > 0 && fontScale.isFinite() && fontScale > 0f)
        // Compact when narrower than 480 or scaled above 1.3; for example width 400 at scale 1.0
        // gives (true, 24), and width 320 gives (true, 16).
        return IntegrationLayout(widthDp < 480 || fontScale > 1.3f, if (widthDp < 360) 16 else 24)
    }

    /**
     * Every action is disabled while busy; only LOGOUT and RESET are marked destructive.
     */
    private fun presentAction(busy: Boolean, action: DeviceUiAction): PresentationAction =
        PresentationAction(action, enabled = !busy, destructive = action in setOf(DeviceUiAction.LOGOUT, DeviceUiAction.RESET))

    fun present(
        view: IntegratedView,
        connected: Boolean = true,
        busy: Boolean = false,
        foreground: Boolean = true,
        secureStorageAvailable: Boolean = true,
    ): DevicePresentation {
        // Checked before connectivity, so an offline device without secure storage still gets
        // SECURITY_ERROR, offering RESET alone.
        if (!secureStorageAvailable) return DevicePresentation(PresentationMessage.SECURITY_ERROR, emptyList(), listOf(presentAction(busy, DeviceUiAction.RESET)), busy, null, null)
        // Offline maps to the WELCOME message, not OFFLINE, with no notice and no polling.
        if (!connected) return DevicePresentation(PresentationMessage.WELCOME, emptyList(), listOf(presentAction(busy, DeviceUiAction.REFRESH), presentAction(busy, DeviceUiAction.RESET)), busy, null, null)

        // Any field that fails validation turns the whole screen into ERROR.
        val fields = mutableListOf<PresentationField>()
        var invalid = false
        // A null or rejected value marks the screen invalid and is left out; accepted values are
        // appended in call order, which fixes their display order.
        fun add(label: PresentationLabel, value: String?, valid: (String) -> Boolean) {
            if (value == null || !valid(value)) invalid = true
            else fields += PresentationField(label, value)
        }
        // Only text that Instant.parse accepts counts as valid; any parse exception yields false.
        fun validDate(v: String): Boolean = runCatching { Instant.parse(v); true }.getOrDefault(false)

        if (view.screen == IntegrationScreen.PAIRING) {
            val pairing = view.pairing
            if (pairing == null) invalid = true else {
                // Two groups of four characters drawn from uppercase letters and digits, excluding
                // I, O, 0 and 1, joined by a hyphen.
                add(PresentationLabel.CODE, pairing.userCode) { it.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")) }
                // Exactly 43 URL-safe base64 characters, with no padding.
                add(PresentationLabel.KEY, pairing.thumbprint) { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
                // A negative expiry invalidates the screen; otherwise it is shown as an ISO
                // instant string without going through add.
                if (pairing.expiresAt >= 0) fields += PresentationField(PresentationLabel.EXPIRY, Instant.ofEpochMilli(pairing.expiresAt).toString()) else invalid = true
            }
        }
        if (view.screen in setOf(IntegrationScreen.ACTIVE, IntegrationScreen.ACTIVATION_REQUIRED, IntegrationScreen.PLAN_EXPIRED, IntegrationScreen.BLOCKED)) {
            // A null device adds nothing here, so BLOCKED stays valid without one; the other
            // screens fail on the null check below.
            view.device?.let { add(PresentationLabel.DEVICE_ID, it.deviceId) { id -> id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) } }
            if (view.screen != IntegrationScreen.BLOCKED) {
                val dash = view.dashboard
                if (dash == null || view.device == null) invalid = true else {
                    add(PresentationLabel.COUNTRY, dash.country) { it in setOf("BR", "PT", "US") }
                    // Exact string matches: any other client or device status invalidates the
                    // screen without adding a field.
                    if (dash.clientStatus != "Ativo" || view.device?.status != "paired") invalid = true
                    when (view.screen) {
                        // The activation state must agree with the screen; ACTIVATION_REQUIRED
                        // accepts only a missing activation.
                        IntegrationScreen.ACTIVE -> if (dash.activation?.state != "Vigente") invalid = true
                        IntegrationScreen.PLAN_EXPIRED -> if (dash.activation?.state != "Vencida") invalid = true
                        IntegrationScreen.ACTIVATION_REQUIRED -> if (dash.activation != null) invalid = true
                        else -> Unit
                    }
                    dash.activation?.let { activation ->
                        add(PresentationLabel.PLAN, activation.kind) { it in setOf("paid", "trial") }
                        add(PresentationLabel.VALID_UNTIL, activation.endsAt) { validDate(it) }
                    }
                }
            }
        }

        val screen = if (invalid) IntegrationScreen.ERROR else view.screen
        // ACTIVE maps to PresentationMessage.ACTIVE; valueOf throws if no constant matches the
        // screen name.
        val message = PresentationMessage.valueOf(if (screen == IntegrationScreen.PAIRING) "PAIR_TITLE" else screen.name)
        val actions = when (screen) {
            // ERROR, OFFLINE, TLS_ERROR and the account screens fall to the last branch.
            IntegrationScreen.WELCOME, IntegrationScreen.SESSION_INVALID, IntegrationScreen.PAIR_EXPIRED ->
                listOf(DeviceUiAction.PAIR, DeviceUiAction.REFRESH, DeviceUiAction.RESET)
            IntegrationScreen.PAIRING -> listOf(DeviceUiAction.POLL, DeviceUiAction.LOGOUT, DeviceUiAction.RESET)
            else -> listOf(DeviceUiAction.REFRESH, DeviceUiAction.LOGOUT, DeviceUiAction.RESET)
        }.map { presentAction(busy, it) }
        // The notice is passed on even when the screen became ERROR.
        val notice = when (view.notice) {
            null -> null
            IntegrationNotice.SIGNED_OUT -> PresentationMessage.SIGNED_OUT
            IntegrationNotice.LOCAL_SIGNOUT_UNCONFIRMED -> PresentationMessage.LOCAL_SIGNOUT_UNCONFIRMED
        }
        return DevicePresentation(
            message = message,
            fields = if (invalid) emptyList() else fields,
            actions = actions,
            loading = busy,
            pollAfterSeconds = if (screen == IntegrationScreen.PAIRING && !busy && foreground) view.retrySeconds.coerceIn(5, 30) else null,
            notice = notice,
        )
    }
}
