/*
 * Returns the origin unchanged if it passes every check, and throws otherwise: port 56444, a
 * dotted-quad IPv4 host, then rules for the chosen connection.
 */
package dev.garletia.sandbox.device

import java.net.URI

object IntegrationEndpoint {
    fun validate(origin: String, connection: Connection): String {
        DeviceEndpoint.origin(origin)
        val u = URI(origin)
        require(u.port == 56444) { "TEST_PORT_REQUIRED" }
        val host = u.host!!
        // The regex only checks shape, so an octet like 999 passes here and fails the range check
        // below.
        require(host.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) { "EXPLICIT_IPV4_REQUIRED" }
        val p = host.split('.')
        // Each octet must be in range and written without leading zeros.
        require(p.all { it.toInt() in 0..255 && it == it.toInt().toString() })
        when (connection) {
            Connection.USB_REVERSE -> require(host == "127.0.0.1") { "EXPLICIT_USB_FORWARD_REQUIRED" }
            Connection.PRIVATE_LAN -> {
                val n = p.map(String::toInt)
                require(
                    n[0] == 10 || n[0] == 172 && n[1] in 16..31 || n[0] == 192 && n[1] == 168
                ) { "PRIVATE_LAN_REQUIRED" }
                require(n[3] !in listOf(0, 255)) { "UNICAST_REQUIRED" }
            }
        }
        return origin
    }

    enum class Connection { USB_REVERSE, PRIVATE_LAN }
}
