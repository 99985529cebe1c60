// Stand-in for the host IDE's rd helpers: a property mirrored onto the UI thread.
package com.intellij.openapi.rd

import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

// The mapped value starts at once; later changes reach it on the UI thread.
fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, transform: (T) -> R): IPropertyView<R> {
  val result = Property(transform(value))
  change.advise(lifetime) { value ->
    if (application.isDispatchThread) result.set(transform(value)) else application.invokeLater { result.set(transform(value)) }
  }
  return result
}
