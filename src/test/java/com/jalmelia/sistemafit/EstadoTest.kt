/*
 * Tests Estado against the served estado.json and a session cookie: what one sync leaves in memory
 * and in the "sistema" preferences, how a 401 differs from a server error, and the half-open
 * interval arithmetic behind bloqueado, tramoActual and proximoCambio.
 */
package com.jalmelia.sistemafit

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Sitio

class EstadoTest : Prueba() {
    private val ahora = System.currentTimeMillis()
    /**
     * A single tramo that began a minute ago and ends an hour from now, so the test runs inside
     * it.
     */
    private val json = estadoJson("Correr 5 km", ahora - 60_000, ahora + 3_600_000, "com.instagram.android")

    @Test fun conSesionLlenaGuardaYAvisaElGuardianUnaVez() {
        sitio("estado.json" to json)
        conSesion()
        assertTrue(Estado.actualizar(app))
        assertEquals("Correr 5 km", Estado.pendiente)
        assertTrue(Estado.bloqueado())
        assertEquals(setOf("com.instagram.android"), Estado.apps)
        val sp = app.getSharedPreferences("sistema", 0)
        assertEquals("Correr 5 km", sp.getString("pendiente", null))
        // Each tramo is stored as its two millisecond bounds joined by "-".
        assertEquals(Estado.tramos[0].joinToString("-"), sp.getString("tramos", null))
        assertEquals(setOf("com.instagram.android"), sp.getStringSet("apps", null))
        assertTrue(Estado.actualizar(app))
        // Two successful syncs must have sent only one POST, carrying bloqueoApp false.
        assertEquals(listOf("""{"bloqueoApp":false}"""), Sitio.posts)
    }

    @Test fun un401BorraMisionYTramosYConservaLasApps() {
        val dir = sitio("estado.json" to json)
        conSesion()
        Estado.actualizar(app)
        // An empty cookie value leaves no session; this sync fails and clears mission and tramos
        // but keeps the app list.
        CookieManager.getInstance().setCookie(BASE, "sistemafit=")   // sesión cerrada
        assertFalse(Estado.actualizar(app))
        assertNull(Estado.pendiente)
        assertFalse(Estado.bloqueado())
        assertEquals(setOf("com.instagram.android"), Estado.apps)
        conSesion()
        Estado.actualizar(app)
        // With the file gone the site answers 500; unlike a 401, the last mission and block stay
        // in place.
        dir.resolve("estado.json").delete()                         // el sitio responde 500
        assertFalse(Estado.actualizar(app))
        assertEquals("Correr 5 km", Estado.pendiente)
        assertTrue(Estado.bloqueado())
    }

    @Test fun losTramosSonSemiabiertosYElProximoCambioEsElBordeMasCercano() {
        // Adjacent tramos [100,200) and [200,300): 100 is blocked, 200 belongs to the second, 300
        // is free; the next change from 50 is 100, from 100 it is 200, and from 300 there is none.
        Estado.tramos = listOf(longArrayOf(100, 200), longArrayOf(200, 300))
        assertTrue(Estado.bloqueado(100))
        assertEquals(200L, Estado.tramoActual(200)!![0])
        assertFalse(Estado.bloqueado(300))
        assertEquals(100L, Estado.proximoCambio(50))
        assertEquals(200L, Estado.proximoCambio(100))
        assertNull(Estado.proximoCambio(300))
    }
}
