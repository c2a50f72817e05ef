package com.jalmelia.sistemafit

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.Sitio

/** Base de las pruebas: lo que la app guarda en memoria vuelve a cero, como en un arranque nuevo. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun limpiar() {
        Estado.pendiente = null; Estado.tramos = emptyList(); Estado.apps = emptySet(); Estado.conSesion = false
        Actualizador.progreso = -1
        ReflectionHelpers.setStaticField(Descarga::class.java, "vista", null)   // la de una prueba anterior
    }

    /** Carpeta nueva del sitio de prueba con estos archivos, servida por el stand-in. */
    fun sitio(vararg archivos: Pair<String, String>): File {
        val dir = Files.createTempDirectory("sitio").toFile()
        for ((nombre, texto) in archivos) File(dir, nombre).writeText(texto)
        Sitio.servir(dir)
        Sitio.posts.clear()
        return dir
    }

    private fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    fun estadoJson(pendiente: String, desde: Long, hasta: Long, app: String) =
        """{"pendiente":"$pendiente","bloqueo":{"tramos":[{"desde":"${iso(desde)}","hasta":"${iso(hasta)}"}]},"apps":["$app"]}"""

    fun conSesion() = CookieManager.getInstance().setCookie(BASE, "sistemafit=prueba")

    /** Deja correr el hilo principal hasta que se cumpla la condición (como mucho 10 s). */
    fun esperar(cond: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** La vista que la actividad puso con setContentView. */
    fun contenido(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun web(a: MainActivity) = contenido(a) as WebView
}
