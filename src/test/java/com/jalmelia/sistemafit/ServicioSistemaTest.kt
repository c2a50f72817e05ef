/*
 * Tests ServicioSistema and Descarga end to end against the served site. One start syncs on the
 * service's background thread, posts the mission notification and a start-of-punishment notice,
 * sets an alarm for the end of the tramo and calls Descarga; delivering that alarm's intent syncs
 * again and posts the end notice. The second test drives Descarga's hidden WebView through its two
 * pages and checks that the day is marked so it does not run twice.
 */
package com.jalmelia.sistemafit

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.text.format.DateFormat
import android.webkit.WebView
import java.time.Duration
import java.time.LocalDate
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class ServicioSistemaTest : Prueba() {
    @Test fun muestraLaMisionAvisaDelCastigoYDespiertaAlTerminar() {
        val ahora = System.currentTimeMillis()
        val fin = ahora + 3_600_000
        val dir = sitio("estado.json" to estadoJson("Correr 5 km", ahora - 60_000, fin, "com.instagram.android"))
        conSesion()
        // The sync runs off the main thread, so esperar polls until both the mission and the
        // notice are posted.
        val servicio = Robolectric.buildService(ServicioSistema::class.java).create().startCommand(0, 1)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        esperar { nm.size() == 2 }
        val mision = nm.allNotifications.first { it.channelId == CANAL_MISION }
        val texto = mision.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The end time must appear in the device's time format, the same one the service uses.
        assertTrue(texto, "Correr 5 km" in texto && DateFormat.getTimeFormat(app).format(Date(fin)) in texto)
        fun aviso() = nm.allNotifications.first { it.channelId == CANAL_AVISOS }.extras.getString(Notification.EXTRA_TITLE)
        // "bloqueadoVisto" starts false, so the first blocked sync posts the start notice.
        assertTrue(aviso()!!.contains("Empieza"))
        shadowOf(Looper.getMainLooper()).idle()
        // After idling the main looper, the static vista set through Descarga.siToca must exist.
        assertNotNull(ReflectionHelpers.getStaticField<WebView>(Descarga::class.java, "vista"))   // Descarga.siToca

        val alarma = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm is set for the end of the tramo, the next block change.
        assertEquals(fin, alarma.triggerAtTime)
        // Llega el final: el tramo ya quedó atrás cuando suena la alarma.
        dir.resolve("estado.json").writeText(estadoJson("Correr 5 km", ahora - 60_000, System.currentTimeMillis(), "com.instagram.android"))
        // The alarm's PendingIntent must start ServicioSistema again.
        val despertar = shadowOf(alarma.operation).savedIntent
        assertEquals(ServicioSistema::class.java.name, despertar.component!!.className)
        // Starting with that intent syncs again; the rewritten tramo has already ended, so the end
        // notice replaces the start one.
        servicio.withIntent(despertar).startCommand(0, 2)
        esperar { aviso()!!.contains("Terminó") }
    }

    @Test fun laDescargaDiariaCargaLasDosPaginasYMarcaElDia() {
        Estado.conSesion = true
        Descarga.siToca(app)
        val principal = shadowOf(Looper.getMainLooper())
        principal.idle()
        val vista = ReflectionHelpers.getStaticField<WebView>(Descarga::class.java, "vista")
        // The hidden WebView first loads the home page.
        assertEquals("$BASE/", shadowOf(vista).lastLoadedUrl)
        shadowOf(vista).webViewClient.onPageFinished(vista, "$BASE/")
        principal.idleFor(Duration.ofSeconds(20))
        // About 20 s after that page finishes, it moves on to /mision/diaria.
        assertEquals("$BASE/mision/diaria", shadowOf(vista).lastLoadedUrl)
        shadowOf(vista).webViewClient.onPageFinished(vista, "$BASE/mision/diaria")
        principal.idleFor(Duration.ofSeconds(20))
        // Once the second page finishes and time passes, today's date is stored under "descargado"
        // and the WebView is destroyed.
        assertEquals(LocalDate.now().toString(), app.getSharedPreferences("sistema", 0).getString("descargado", null))
        assertTrue(shadowOf(vista).wasDestroyCalled())
        Descarga.siToca(app)
        principal.idle()
        // With today's date stored, a second call the same day creates no new view.
        assertNull(ReflectionHelpers.getStaticField<WebView>(Descarga::class.java, "vista"))
    }
}
