/*
 * Turns DeviceClient calls into IntegratedView states for the device UI. Each public action is
 * synchronized and runs through attempt, which converts any thrown failure into a screen and
 * stores the result in the volatile view. The usual order is requestPairing, then repeated poll
 * calls until Paired, which loads the device status and dashboard. logout reports a signed-out
 * notice on success and an unconfirmed-sign-out notice on failure.
 */
package dev.garletia.sandbox.device

import java.io.IOException
import javax.net.ssl.SSLException

/**
 * Drives the device pairing lifecycle through [DeviceClient] and maps every
 * outcome, failures included, to a view state.
 */
class IntegratedDeviceSession(private val client: DeviceClient) {
    /**
     * Writes happen only inside synchronized methods; volatile lets unsynchronized readers see the
     * latest view.
     */
    @Volatile
    var view = IntegratedView(IntegrationScreen.WELCOME)
        private set

    private fun attempt(fn: () -> IntegratedView): IntegratedView {
        val next = try {
            fn()
        } catch (e: DeviceFailure) {
            // Stable failure codes choose the lifecycle screen.
            when (e.code) {
                "rate_limited", "temporarily_unavailable", "slow_down" -> IntegratedView(IntegrationScreen.OFFLINE)
                "refresh_reuse", "invalid_grant", "invalid_token", "session_expired", "refresh_response_uncertain" ->
                    IntegratedView(IntegrationScreen.SESSION_INVALID)
                "access_denied", "device_blocked" -> IntegratedView(IntegrationScreen.BLOCKED)
                "pairing_required" -> IntegratedView(IntegrationScreen.WELCOME)
                "expired_token" -> IntegratedView(IntegrationScreen.PAIR_EXPIRED)
                else -> IntegratedView(IntegrationScreen.ERROR)
            }
        } catch (_: SSLException) {
            // SSLException extends IOException, so this catch must come before the IOException one
            // to yield TLS_ERROR.
            IntegratedView(IntegrationScreen.TLS_ERROR)
        } catch (_: IOException) {
            IntegratedView(IntegrationScreen.OFFLINE)
        } catch (_: Exception) {
            IntegratedView(IntegrationScreen.ERROR)
        }
        // A failure screen replaces the whole view, dropping earlier pairing or dashboard data.
        view = next
        return view
    }

    @Synchronized
    fun requestPairing(): IntegratedView = attempt {
        IntegratedView(
            IntegrationScreen.PAIRING,
            pairing = client.startPairing("Demo Stream TV — integração fictícia"),
        )
    }

    @Synchronized
    fun poll(): IntegratedView = attempt {
        // Waiting copies the current view, keeping the pairing data from requestPairing and
        // updating only the screen and retry delay.
        when (val progress = client.pollPairing()) {
            is PairingProgress.Waiting -> view.copy(
                screen = IntegrationScreen.PAIRING,
                retrySeconds = progress.retryAfterSeconds,
            )
            is PairingProgress.Paired -> read("pt-BR")
        }
    }

    private fun read(locale: String): IntegratedView {
        // Status is fetched first, so a blocked device never triggers the dashboard call.
        val status = client.status()
        // A blocked device status wins before the dashboard is read.
        if (status.status == "blocked") return IntegratedView(IntegrationScreen.BLOCKED, device = status)
        val dashboard = client.dashboard(locale)
        // Branches are checked in order: for example, activation state "Vencida" gives
        // PLAN_EXPIRED only if neither blocked check matched first.
        val screen = when {
            dashboard.clientStatus == "Bloqueado" -> IntegrationScreen.BLOCKED
            dashboard.activation?.state == "Bloqueada" -> IntegrationScreen.BLOCKED
            dashboard.activation == null -> IntegrationScreen.ACTIVATION_REQUIRED
            dashboard.activation.state == "Vencida" -> IntegrationScreen.PLAN_EXPIRED
            else -> IntegrationScreen.ACTIVE
        }
        return IntegratedView(screen, device = status, dashboard = dashboard)
    }

    @Synchronized
    fun refresh(locale: String): IntegratedView = attempt { read(locale) }

    @Synchronized
    fun logout(): IntegratedView {
        // A successful logout yields WELCOME with SIGNED_OUT; failures map to other screens.
        val acknowledged = attempt { client.logout(); IntegratedView(IntegrationScreen.WELCOME, notice = IntegrationNotice.SIGNED_OUT) }
        if (acknowledged.screen == IntegrationScreen.WELCOME) return acknowledged
        // Any failure keeps its screen and is marked as an unconfirmed sign-out.
        view = acknowledged.copy(notice = IntegrationNotice.LOCAL_SIGNOUT_UNCONFIRMED)
        return view
    }

    override fun toString(): String = "IntegratedDeviceSession(redacted)"
}
