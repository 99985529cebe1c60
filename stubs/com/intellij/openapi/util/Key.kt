// Stand-in for the host IDE's typed key of user data.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}
