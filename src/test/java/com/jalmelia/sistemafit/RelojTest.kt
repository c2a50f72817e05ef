/*
 * Tests SistemaApp.leerReloj with Health Connect: today's records are summed into steps and
 * kilometres, a missing permission is requested under code 8 and a refusal becomes an error, and a
 * device without Health Connect gets an error. The answer reaches the page as JavaScript calling
 * window.alReloj, which respuesta reads back.
 */
package com.jalmelia.sistemafit

import android.app.Activity
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.SaludConnect
import stubs.SaludConnect.Registro

class RelojTest : Prueba() {
    private lateinit var a: MainActivity

    /** La página llama a SistemaApp.leerReloj(); devuelve lo que la app le contesta. */
    private fun leerReloj() {
        // Builds a new MainActivity each time and calls leerReloj on its bridge by reflection.
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val puente = shadowOf(web(a)).getJavascriptInterface("SistemaApp")
        puente.javaClass.getMethod("leerReloj").invoke(puente)
    }

    /**
     * Keeps what follows "window.alReloj(", so the JSON still ends with the closing parenthesis.
     */
    private fun respuesta() = shadowOf(web(a)).lastEvaluatedJavascript?.substringAfter("window.alReloj(")

    @Test fun sumaLosPasosYLaDistanciaDeHoy() {
        val t = Instant.now()
        val ayer = t.minus(1, ChronoUnit.DAYS)
        SaludConnect.registros.clear()
        // Today: 1200 + 800 = 2000 steps and 900 + 600 = 1500 m, shown as 1.50 km; yesterday's
        // 5000 steps are left out.
        SaludConnect.registros += listOf(Registro(t, t, pasos = 1200), Registro(t, t, pasos = 800),
            Registro(t, t, metros = 900.0), Registro(t, t, metros = 600.0), Registro(ayer, ayer, pasos = 5000))
        SaludConnect.instalar(app, permisos = true)
        leerReloj()
        esperar { respuesta() != null }
        assertEquals("""{"pasos":2000,"km":1.50})""", respuesta())
    }

    @Test fun sinPermisoLosPideConElCodigo8YUnRechazoDaError() {
        SaludConnect.instalar(app, permisos = false)
        leerReloj()
        esperar { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pedido = shadowOf(a).nextStartedActivityForResult
        // The permission screen is opened for result with request code 8.
        assertEquals(8, pedido.requestCode)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null)
        esperar { respuesta() != null }
        // A cancelled permission screen becomes an error reply to the page.
        assertEquals("""{"error":"Sin permiso para leer tus pasos."})""", respuesta())
    }

    @Test fun sinHealthConnectLoDice() {
        // With the healthconnect service unavailable, the error comes back at once, with no wait.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        leerReloj()
        assertEquals("""{"error":"Este celular no tiene Health Connect."})""", respuesta())
    }
}
