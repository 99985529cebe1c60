package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

/**
 * Activates the allocation from the success response.
 *
 * @param message received allocate response
 * @return the very same message to be processed by the layer above
 */
context(turnClient: TurnClient)
internal suspend fun handleAllocateWithAuthResponse(message: Message): Message {
    turnClient.activateAllocationFromSuccessResponse(message)
    return message
}
