package com.telretia.motorista.capture

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Grava linhas de captura num arquivo por dia, em "diag" dentro dos arquivos
 * externos do app.
 *
 * Só grava com o diagnóstico ligado (GiroPrefs.diagnostics).
 */
object CaptureLog {

    private const val KEEP_DAYS = 7                    // apaga arquivos com mais de 7 dias
    private const val MAX_BYTES_PER_DAY = 20L * 1024 * 1024   // teto por dia (20 MB)
    /**
     * The single thread also serializes the two SimpleDateFormat instances, which are not
     * thread-safe, and the cleaned flag.
     */
    private val io = Executors.newSingleThreadExecutor() // uma thread só → sem corrida
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Volatile private var cleaned = false              // limpeza roda uma vez por processo

    /** Anexa uma linha (hora + texto) ao arquivo do dia, sem travar a tela. */
    fun write(ctx: Context, line: String) {
        if (!GiroPrefs.diagnostics(ctx)) return        // desligado → não grava nada
        // Taken on the caller's thread, so the time and the day's file reflect the call, not when
        // the queue runs it.
        val now = Date()
        val appCtx = ctx.applicationContext            // evita segurar a Activity
        io.execute {
            try {
                val dir = File(appCtx.getExternalFilesDir(null), "diag").apply { mkdirs() }
                if (!cleaned) {                        // 1x por processo: apaga log antigo
                    // Set before deleting, so a failed cleanup is not retried in this process.
                    cleaned = true
                    val limite = System.currentTimeMillis() - KEEP_DAYS * 24L * 3600 * 1000
                    // This deletes any file in "diag" older than the limit, not only capture logs.
                    dir.listFiles()?.filter { it.lastModified() < limite }?.forEach { it.delete() }
                }
                val f = File(dir, "captura-${day.format(now)}.log")
                // The size is checked before appending, so a file can exceed 20 MB by one line.
                // After that, the rest of the day's lines are dropped.
                if (f.length() < MAX_BYTES_PER_DAY) f.appendText("${time.format(now)} $line\n")
            } catch (_: Throwable) {
                // nunca quebra o leitor por causa de log
            }
        }
    }
}
