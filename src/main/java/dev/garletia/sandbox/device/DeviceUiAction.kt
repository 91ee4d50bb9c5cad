package dev.garletia.sandbox.device

/** User intents offered by the device UI. */
enum class DeviceUiAction { PAIR, REFRESH, POLL, LOGOUT, RESET }
