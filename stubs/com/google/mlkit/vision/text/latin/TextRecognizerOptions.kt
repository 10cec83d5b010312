// Stand-in do ML Kit (com.google.mlkit) fora do aparelho: só o que o GiroPlugin chama.
package com.google.mlkit.vision.text.latin

/** Opções do reconhecedor latino; aqui, o idioma que o Tesseract usa. */
class TextRecognizerOptions private constructor(val tesseractLanguage: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("por")
    }
}
