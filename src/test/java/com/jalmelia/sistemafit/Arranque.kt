package com.jalmelia.sistemafit

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.Sitio

/**
 * Arranque de la app con Robolectric como anfitrión (no es una prueba: surefire no lo toma solo).
 *   mvn test -Dtest=Arranque [-Dsitio=carpeta]
 * Sirve la carpeta (por defecto stubs/sitio) como la web, abre la app como el lanzador, corre los
 * servicios que ella arranca y muestra lo que vería el usuario.
 */
class Arranque : Prueba() {
    @Test fun arrancar() {
        Sitio.servir(File(System.getProperty("sitio") ?: "stubs/sitio"))
        conSesion()   // el usuario ya entró con su cuenta en la web

        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val pantalla = Robolectric.buildActivity(clase, lanzador).setup().get()

        // Android crea cada servicio pedido una vez y le entrega cada arranque; pasan 3 s.
        val servicios = mutableMapOf<String, ServiceController<out Service>>()
        var arranques = 0
        repeat(30) {
            generateSequence { shadowOf(app).nextStartedService }.forEach { i ->
                @Suppress("UNCHECKED_CAST")
                servicios.getOrPut(i.component!!.className) {
                    Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
                }.withIntent(i).startCommand(0, ++arranques)
            }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        println("\n== Página: ${shadowOf(web(pantalla as MainActivity)).lastLoadedUrl}")
        for (d in ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()) {
            println("== Diálogo: ${shadowOf(d).title}\n${shadowOf(d).message}")
        }
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("== Notificación [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}\n" +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }
}
