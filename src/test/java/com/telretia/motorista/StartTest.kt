package com.telretia.motorista

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * O início do app, como o README o roda: abre a MainActivity, manda cada chamada do
 * arquivo em -Dgiro.calls (uma por linha: {"method": …, "options": {…}}; sem arquivo,
 * um getStatus) e imprime cada resposta.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val front = Front.launch()
        // Blank lines are skipped; each other line must be one JSON object.
        val calls = System.getProperty("giro.calls")?.let { f -> File(f).readLines().filter { it.isNotBlank() }.map(::JSONObject) }
            ?: listOf(JSONObject().put("method", "getStatus"))
        for (c in calls) {
            // Missing options become an empty object.
            val answer = front.call(c.getString("method"), c.optJSONObject("options") ?: JSONObject())
            println("${c.getString("method")} → $answer")
            // The key set must match exactly, so a calls file that opens a shift before getStatus
            // fails here.
            if (c.getString("method") == "getStatus") {
                // openShift só vem com um turno aberto
                assertEquals(
                    setOf("accessibility", "notifications", "location", "installedApps", "pending",
                        "lastOdo", "diagnostics", "prompt", "electric", "seen"),
                    answer.getJSONObject("data").keys().asSequence().toSet(),
                )
            }
        }
    }
}
