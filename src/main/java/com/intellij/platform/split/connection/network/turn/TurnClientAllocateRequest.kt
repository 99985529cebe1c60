/*
 * Activates the TURN client's allocation from a successful allocate response, then returns that
 * message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

context(turnClient: TurnClient)
internal suspend fun handleAllocateResponse(message: Message): Message {
    turnClient.activateAllocationFromSuccessResponse(message)
    return message
}
