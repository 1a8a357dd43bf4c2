/*
 * Renders a string as a QR code image inside a fixed-size white card with rounded corners and a
 * cyan border. The composable caches the bitmap for each tokenCode. encodeQrBitmap turns the
 * string into a square bitmap with ZXing, or returns null, in which case the card is shown empty.
 */
package com.example.waijep.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ElectricCyan
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

private val PureWhite = Color(0xFFFFFFFF)

@Composable
fun DynamicQrCodeCanvas(
    tokenCode: String,
    modifier: Modifier = Modifier
) {
    // Keyed on tokenCode, so a recomposition with the same token reuses the bitmap and encoding
    // runs again only when the token changes. The 512 px bitmap is separate from the 240 dp box,
    // and ContentScale.Fit scales it into the padded area.
    val bitmap = remember(tokenCode) {
        encodeQrBitmap(content = tokenCode, sizePx = 512)
    }
    
    // Clip comes before background so the white fill takes the rounded corners. The 16 dp padding
    // after the border keeps a white band around the code.
    Box(
        modifier = modifier
            .size(240.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(PureWhite)
            .border(2.dp, ElectricCyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(16.dp)
            .testTag("dynamic_qr_canvas_box"),
        contentAlignment = Alignment.Center
    ) {
        // A null bitmap leaves the white box empty.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Código QR del ticket",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Codifica un código QR con 0 márgenes internos y nivel de corrección de error M.
 */
private fun encodeQrBitmap(content: String, sizePx: Int): Bitmap? {
    // Blank input returns null before ZXing is called.
    if (content.isBlank()) return null
    try {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0
        )
        val writer = QRCodeWriter()
        // With MARGIN 0 ZXing adds no quiet zone of its own.
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        
        // RGB_565 carries no alpha, which is enough for pure black and white pixels.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                // A true matrix cell is a dark module; this fills 512 × 512 = 262,144 pixels one
                // call at a time.
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        return bitmap
    } catch (e: Exception) {
        // Any exception from encoding yields null instead of crashing the composable.
        return null
    }
}
