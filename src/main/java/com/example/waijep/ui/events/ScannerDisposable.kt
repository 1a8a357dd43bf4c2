/*
 * Cleans up barcode scanning when its DisposableEffect leaves composition, first shutting down the
 * analysis executor so it takes no new tasks, then closing the scanner.
 */
package com.example.waijep.ui.events

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

class ScannerDisposable(
    private val analysisExecutor: ExecutorService,
    private val barcodeScanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        analysisExecutor.shutdown()
        barcodeScanner.close()
    }
}
