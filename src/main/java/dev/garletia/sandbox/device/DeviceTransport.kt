package dev.garletia.sandbox.device

/** Boundary that sends device requests; replaceable by a fixture. */
interface DeviceTransport {
    /**
     * The HTTPS implementation throws on redirects and on non-JSON or oversize responses rather
     * than returning them.
     */
    fun send(request: DeviceRequest): DeviceResponse
}
