// Stand-in do ML Kit (com.google.mlkit) fora do aparelho: só o que o GiroPlugin chama.
// O reconhecimento de verdade é feito pelo Tesseract (ver TextRecognition.kt).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/**
 * Any rotation is accepted here, unlike ML Kit, which rejects values other than 0, 90, 180 and
 * 270.
 */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
