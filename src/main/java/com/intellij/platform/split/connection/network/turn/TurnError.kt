package com.intellij.platform.split.connection.network.turn

/**
 * Internal error in TURN network
 */
class TurnError(message: String?, cause: Throwable? = null) : Error(message, cause)
