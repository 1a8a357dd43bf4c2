/*
 * Session-start hook that simply delegates to the repository's resync.
 */
package com.example.waijep.data

internal suspend fun WaijepRepository.runResyncOnSessionStart() {
    resync()
}
