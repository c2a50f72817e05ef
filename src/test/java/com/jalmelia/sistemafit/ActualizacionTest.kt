/*
 * Tests the in-app update flow under Robolectric: a served site advertises a newer version with
 * its APK, MainActivity offers it in a dialog, and the tests follow the install through its
 * session, the detour to the unknown-sources setting, and the periodic background check.
 * abrirConVersionNueva prepares each scenario, and Actualizador.progreso, which Prueba resets to
 * -1 before every test, is the shared value the tests poll to tell whether an install is still in
 * progress.
 */
package com.jalmelia.sistemafit

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

class ActualizacionTest : Prueba() {
    /**
     * Version 2 named "1.1" is what produces the dialog title "Nueva versión 1.1" asserted below.
     */
    private val version = "app-version.json" to """{"version":2,"nombre":"1.1"}"""

    /** Sitio con una versión nueva y su APK; la app se abre y, al revisar, la ofrece. */
    private fun abrirConVersionNueva(): ActivityController<MainActivity> {
        // Writes a 300,000-byte file named sistemafit.apk into the same served folder as the
        // version file.
        File(sitio(version), "sistemafit.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        // Zeroing the static revisadoEn by reflection makes the next launch check again, whatever
        // an earlier test left there.
        ReflectionHelpers.setStaticField(Actualizador::class.java, "revisadoEn", 0L)
        val control = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() returns before the check finishes, so this runs the main looper until the offer
        // dialog exists (up to 10 s).
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        return control
    }

    @Test fun unaVersionNuevaSeOfreceSeBajaEnUnaSesionQueSeConfirma() {
        // With install permission already granted, the positive button goes straight to installing
        // instead of the settings detour.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        abrirConVersionNueva()
        val oferta = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Nueva versión 1.1", shadowOf(oferta).title)
        oferta.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // La sesión confirmada avisa a Instalado (Robolectric la da por buena), que libera progreso.
        esperar { Actualizador.progreso == -1 }

        // Android pide confirmar: el receptor abre su ventana y la instalación sigue en curso.
        Actualizador.progreso = 101
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Sends a broadcast to Actualizador.Instalado as PackageInstaller would for
        // STATUS_PENDING_USER_ACTION, carrying the confirm intent in EXTRA_INTENT; FLAG_MUTABLE
        // lets send() fill in those extras.
        PendingIntent.getBroadcast(app, 7, Intent(app, Actualizador.Instalado::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar))
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(confirmar.action, shadowOf(app).nextStartedActivity.action)
        // The 101 set above must survive: a pending user action leaves the install counted as
        // running.
        assertEquals(101, Actualizador.progreso)
    }

    @Test fun sinPermisoDeInstalarVaAAjustesYAlVolverSigueSola() {
        fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()
        val control = abrirConVersionNueva()
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()              // Actualizar
        // Without install permission, the first click leads to a second dialog explaining which
        // setting to enable.
        esperar { shadowOf(dialogo()).message.startsWith("Activa «Permitir de esta fuente»") }
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()              // Ir
        esperar { shadowOf(app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for coming back from Settings; with the permission now
        // granted, the install must start on its own, shown by the "Actualizando…" title, and
        // finish at progreso -1.
        control.pause().resume()                       // vuelve de Ajustes: sin esperar 30 min ni preguntar
        esperar { shadowOf(dialogo()).title == "Actualizando…" && Actualizador.progreso == -1 }
    }

    @Test fun programaUnTrabajoPersistenteYAvisaUnaSolaVez() {
        AvisoVersion.programar(app)
        AvisoVersion.programar(app)
        // single() fails if calling programar twice left two jobs.
        val trabajo = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertTrue(trabajo.isPersisted && trabajo.isPeriodic)
        // 4 × 3,600,000 = 14,400,000 ms, a check every four hours.
        assertEquals(4 * 3_600_000L, trabajo.intervalMillis)
        sitio(version)
        AvisoVersion.revisar(app)
        AvisoVersion.revisar(app)
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Two revisar calls for the same version must post exactly one notification, on the
        // "version" channel.
        assertEquals(listOf("version"), avisos.map { it.channelId })
    }
}
