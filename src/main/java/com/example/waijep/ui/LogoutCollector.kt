/*
 * A flow collector that logs the view model out on every emitted value.
 */
package com.example.waijep.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LogoutCollector(private val model: WaijepViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.logout()
    }
}
