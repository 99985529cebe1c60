/*
 * Lists the three states a connection can be in.
 */
package com.intellij.platform.split.connection.core

enum class ConnectingState { Connecting, Connected, Disconnected }
