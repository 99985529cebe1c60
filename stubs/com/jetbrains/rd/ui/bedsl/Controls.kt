// Stand-in for the host's UI DSL: clickable controls that act only while their lifetime is alive.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeControl = BeButton("button", text) { if (lifetime.isAlive) action() }

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text) { if (lifetime.isAlive) action() }
