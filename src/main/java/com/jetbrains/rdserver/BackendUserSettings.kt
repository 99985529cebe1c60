package com.jetbrains.rdserver

object BackendUserSettings {
  // The name the host shows to its guests.
  var userName: String = System.getProperty("cwm.host.user.name") ?: System.getProperty("user.name")

  fun getHostUserName(): String = userName
}
