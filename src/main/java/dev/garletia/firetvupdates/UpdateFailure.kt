/*
 * Unchecked exception that carries an UpdateError and uses the constant's name as its message.
 */
package dev.garletia.firetvupdates

class UpdateFailure(val reason: UpdateError) : RuntimeException(reason.name)
