package com.jetbrains.rd.platform

object RdConstants {
  // Markup, quotes, slashes and control characters may not appear in user names.
  val notAllowedNameCharactersRegex = Regex("[<>&\"'/\\\\\\p{Cntrl}]")
}
