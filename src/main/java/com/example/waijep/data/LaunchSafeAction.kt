package com.example.waijep.data

import java.util.concurrent.CancellationException

/**
 * Runs a launched action with an uncaught-exception guard:
 * re-throws cancellation, and optionally routes any other failure through
 * [WaijepRepository.reportError]; otherwise the failure is swallowed.
 */
internal class LaunchSafeAction(
    private val block: suspend () -> Unit,
    private val report: Boolean,
    private val repository: WaijepRepository,
) {
    suspend operator fun invoke() {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When report is false the failure is dropped silently.
            if (report) repository.reportError(e)
        }
    }
}
