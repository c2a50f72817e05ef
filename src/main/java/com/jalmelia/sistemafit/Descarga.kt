package com.jalmelia.sistemafit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import java.time.LocalDate

/**
 * Descarga silenciosa: una vez al día carga en un WebView oculto las páginas de la cola,
 * esperando 20 s tras cada una; la vista se destruye al acabar o, como mucho, a los 3 min.
 */
object Descarga {

    private var vista: WebView? = null
    private val principal = Handler(Looper.getMainLooper())

    /** Descarga en segundo plano si hay sesión y aún no se ha hecho hoy. */
    fun siToca(ctx: Context) {
        val prefs = ctx.getSharedPreferences("sistema", Context.MODE_PRIVATE)
        // The ISO date yyyy-MM-dd in local time, so the check allows one run per local calendar
        // day.
        val hoy = LocalDate.now().toString()
        if (!Estado.conSesion || prefs.getString("descargado", null) == hoy) return

        // WebView is created on the main thread. The application context keeps no Activity alive.
        principal.post { descargar(ctx.applicationContext, hoy) }
    }

    private fun descargar(ctx: Context, hoy: String) {
        // vista is read and written only on the main thread, so this check allows one download at
        // a time.
        if (vista != null) return                 // ya corre una descarga
        val wv = try {
            WebView(ctx)
        } catch (_: Throwable) {
            // "descargado" is not written, so the next call tries again.
            return                                // sin WebView: se reintentará la próxima vez
        }
        vista = wv
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // añade la marca de la app al user agent
        s.userAgentString = s.userAgentString + " SistemaFitApp/1"

        val cola = ArrayDeque(listOf("/", "/mision/diaria"))

        wv.webViewClient = object : WebViewClient() {
            private var esperando = false         // evita lanzar dos veces la espera

            override fun onPageFinished(view: WebView, url: String) {
                // onPageFinished can fire more than once per load. The flag keeps it to one 20 s
                // timer.
                if (esperando) return             // ya hay una espera en curso
                esperando = true
                // espera 20 s antes de pasar a la siguiente página
                principal.postDelayed({
                    esperando = false
                    val siguiente = cola.removeFirstOrNull()
                    // If cerrar already ran, for example at the 3-minute limit, vista no longer
                    // matches and the timer does nothing.
                    if (siguiente != null && vista === view) {
                        view.loadUrl("$BASE$siguiente")
                    } else if (vista === view) {
                        // cola agotada: descarga completa
                        ctx.getSharedPreferences("sistema", Context.MODE_PRIVATE)
                            .edit().putString("descargado", hoy).apply()
                        cerrar()
                    }
                }, 20_000)
            }
        }
        // Loads "/" first. "/mision/diaria" follows 20 s after it finishes, and the day is marked
        // 20 s after that.
        wv.loadUrl(BASE + cola.removeFirst())
        // a los 3 min se destruye la vista aunque no haya terminado
        principal.postDelayed({ if (vista === wv) cerrar() }, 180_000)
    }

    private fun cerrar() {
        // vista is cleared afterwards so a later siToca can start a new download.
        vista?.let { it.stopLoading(); it.destroy() }
        vista = null
    }
}
