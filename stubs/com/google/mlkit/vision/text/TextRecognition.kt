// Stand-in do reconhecedor de texto do ML Kit (com.google.mlkit), que só roda no aparelho:
// só os membros que o GiroPlugin chama. Passa o bitmap ao Tesseract (tesseract-ocr do Debian,
// com o idioma "por") e monta blocos e linhas, com as caixas, da saída TSV dele.
// A Task é a de verdade (play-services-tasks).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer(options)
}

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) : Closeable {
    private val worker = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val png = File.createTempFile("ocr", ".png")
        png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        worker.execute {
            try {
                source.setResult(recognize(png))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                png.delete()
            }
        }
        return source.task
    }

    override fun close() = worker.shutdown()

    /** TSV do Tesseract: nível 5 = palavra, agrupada por bloco e linha. */
    private fun recognize(png: File): Text {
        val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.tesseractLanguage, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val rows = proc.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }
        if (proc.waitFor() != 0) throw IllegalStateException("tesseract saiu com ${proc.exitValue()}")
        val words = rows.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.values.map { block ->
            Text.TextBlock(block.groupBy { it[3] to it[4] }.values.map { line ->
                val box = Rect()
                line.forEach {
                    val (l, t, w, h) = it.subList(6, 10).map(String::toInt)
                    box.union(l, t, l + w, t + h)
                }
                Text.Line(line.joinToString(" ") { it[11] }, box)
            })
        }
        return Text(blocks)
    }
}
