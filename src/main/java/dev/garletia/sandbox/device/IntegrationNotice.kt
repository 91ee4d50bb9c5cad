/*
 * Two notice kinds that IntegratedView.notice may hold, or null for none.
 */
package dev.garletia.sandbox.device

enum class IntegrationNotice { SIGNED_OUT, LOCAL_SIGNOUT_UNCONFIRMED }
