/*
 * Turns a text payload into a square QR code image for Compose. qrBitmap encodes the payload with
 * ZXing using a one-module margin and copies the bit matrix into ARGB pixels. QrImage caches that
 * bitmap per payload and size, and draws nothing when encoding yields null.
 */
package net.zenmelor.checkin.pass

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes [payload] as a QR code bitmap of [sizePx] by [sizePx] pixels, converted to a Compose
 * [ImageBitmap]. Returns null for an empty payload, a non-positive size, or a failed encoding.
 */
fun qrBitmap(payload: String, sizePx: Int): ImageBitmap? {
    if (payload.isEmpty() || sizePx <= 0) return null
    // Encoding errors become null instead of being thrown, so callers only need the null check.
    val matrix = try {
        QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 1),
        )
    } catch (_: WriterException) {
        return null
    } catch (_: IllegalArgumentException) {
        return null
    }
    val bits = IntArray(matrix.width * matrix.height)
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // Pixels are stored row-major at index y * width + x, the order createBitmap expects;
            // in a 200-wide matrix, module (3, 2) lands at 403.
            bits[(y * matrix.width) + x] = if (matrix[x, y]) BLACK else WHITE
        }
    }
    val bitmap = Bitmap.createBitmap(bits, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    return bitmap.asImageBitmap()
}

/**
 * toInt wraps these unsigned Long literals into the signed Int form that ARGB pixels use.
 */
private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

@Composable
fun QrImage(
    payload: String,
    sizePx: Int,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // remember re-encodes only when payload or sizePx changes, and a null result returns early so
    // no Image is emitted.
    val bitmap = remember(payload, sizePx) { qrBitmap(payload, sizePx) } ?: return
    Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        modifier = modifier,
        filterQuality = FilterQuality.None, // crisp module edges, no interpolation blur
    )
}
