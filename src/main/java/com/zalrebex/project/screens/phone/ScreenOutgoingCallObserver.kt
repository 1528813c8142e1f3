/*
 * Wraps a Kotlin lambda as a LiveData Observer that passes each changed value to it; equality and
 * hash follow the wrapped function, so two wrappers around the same function count as one
 * observer.
 */
package com.zalrebex.project.screens.phone

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ScreenOutgoingCallObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        val isObserver = other is Observer<*>
        return if (!isObserver || !(other is FunctionAdapter)) false else this.functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int = this.functionDelegate.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
