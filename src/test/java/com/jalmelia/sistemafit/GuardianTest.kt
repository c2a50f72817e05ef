/*
 * Tests the blocking side: Guardian reacts to window-change events for listed apps only while a
 * tramo is active, sending the user home and opening BloqueoActivity at most once per 1.5 s, and
 * BloqueoActivity shows the time left in the tramo, links to the punishment page and closes itself
 * when nothing is blocked. Both read the tramos and apps set directly on Estado by each test.
 */
package com.jalmelia.sistemafit

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class GuardianTest : Prueba() {
    private val ahora = System.currentTimeMillis()

    @Test fun bloqueaLasAppsDeLaListaDentroDelCastigoCadaSegundoYMedio() {
        Estado.apps = setOf("com.instagram.android")
        val g = Robolectric.buildService(Guardian::class.java).create().get()
        // Builds a TYPE_WINDOW_STATE_CHANGED event as if the given package came to the front and
        // hands it to Guardian.
        fun abre(pkg: String) = g.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        val acciones = shadowOf(g).globalActionsPerformed
        abre("com.instagram.android")                  // fuera de un castigo
        Estado.tramos = listOf(longArrayOf(ahora - 1_000, ahora + 60_000))
        abre("com.whatsapp")                           // no está en la lista
        // Neither a listed app outside a tramo nor an unlisted app inside one may trigger any
        // global action or activity.
        assertTrue(acciones.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)

        abre("com.instagram.android")
        abre("com.instagram.android")
        // Two opens in a row yield a single HOME action: the second falls inside the 1.5 s pause.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), acciones)
        assertEquals(BloqueoActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        Thread.sleep(1_500)
        abre("com.instagram.android")
        // Once 1.5 s have passed, another open goes home again.
        assertEquals(2, acciones.size)
    }

    @Test fun laPantallaDeBloqueoCuentaHastaElFinYSusBotones() {
        // The tramo ends 3,725,999 ms from now, 1 h 2 min 5.999 s, which shows as 1:02:05; the
        // regex allows down to 1:02:00 for the time the activity takes to open.
        Estado.tramos = listOf(longArrayOf(ahora - 1_000, System.currentTimeMillis() + 3_725_999))
        val a = Robolectric.buildActivity(BloqueoActivity::class.java).setup().get()
        val col = contenido(a) as ViewGroup
        // Child 4 of the content column holds the countdown text, child 6 the punishment button
        // and child 7 the home button, so these indexes follow the layout order.
        val falta = (col.getChildAt(4) as TextView).text.toString()
        assertTrue(falta, falta.matches(Regex("1:02:0[0-5]")))   // 1 h 2 min 5 s, menos lo que tarde en abrir
        col.getChildAt(6).performClick()                // Ir al castigo
        val castigo = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, castigo.component!!.className)
        assertEquals("/mision/castigo", castigo.getStringExtra("url"))
        assertTrue(a.isFinishing)

        fun vaAlInicio(salir: (BloqueoActivity) -> Unit) {
            val b = Robolectric.buildActivity(BloqueoActivity::class.java).setup().get()
            salir(b)
            // Every way out must start a HOME-category activity and finish the screen.
            assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME) && b.isFinishing)
        }
        vaAlInicio { it.onBackPressed() }
        vaAlInicio { (contenido(it) as ViewGroup).getChildAt(7).performClick() }

        Estado.tramos = emptyList()
        // With no tramos the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(BloqueoActivity::class.java).setup().get().isFinishing)
    }
}
