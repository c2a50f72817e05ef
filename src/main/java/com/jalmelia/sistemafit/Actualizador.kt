/*
 * Checks a remote version file, offers the newer APK in a dialog and installs it through a
 * PackageInstaller session without leaving the current screen. The flow is revisar, then ofrecer,
 * then instalarConAviso, which starts instalar and polls its progress, and finally Instalado,
 * which receives the session status. The download thread, the main-thread poll and the receiver
 * share no objects; they talk only through the volatile progreso. revisadoEn limits checks to one
 * every 30 minutes. esperandoPermiso carries the user's trip to the unknown-sources settings over
 * to the next revisar call.
 */
package com.jalmelia.sistemafit

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Se actualiza sola EN ESTA PANTALLA (sin salir de la app): baja el APK
// y lo instala con PackageInstaller. Un solo tap en "Actualizar".
object Actualizador {

    /**
     * Start time in milliseconds of the last check. Its initial 0 lets the first call through,
     * because any current time minus 0 is far over 30 minutes.
     */
    private var revisadoEn = 0L
    /**
     * True only while the user has been sent to settings to allow installs. It lifts the 30-minute
     * limit and lets ofrecer install without asking again.
     */
    private var esperandoPermiso = false

    /**
     * Uses longVersionCode on API 28 and later and the deprecated int versionCode below that. The
     * remote "version" is compared against this value.
     */
    fun versionActual(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    // progreso: -1 libre, 0-100 descargando, 101 esperando confirmación, -2 error
    @Volatile var progreso = -1

    fun revisar(a: Activity, base: String, apk: String) {
        val ahora = System.currentTimeMillis()
        // Skips while a download or confirmation is running (0 to 101), so a second dialog or
        // session never starts.
        if (progreso >= 0) return
        // con permiso pendiente siempre revisamos (reanudar tras volver); si no, cada 30 min
        if (!esperandoPermiso && ahora - revisadoEn < 30 * 60_000L) return
        // Set before the network call, so a failed check also waits 30 minutes before the next
        // try.
        revisadoEn = ahora
        Thread {
            try {
                val c = (URL("$base/app-version.json").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
                }
                // The finally block disconnects whether the body parses or throws. Any exception
                // ends the thread silently through the outer catch.
                val j = try { JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
                // A missing "version" reads as 0, which is never above a real installed version,
                // so no offer is shown.
                if (j.optLong("version", 0) <= versionActual(a)) return@Thread
                val nombre = j.optString("nombre", "")
                // The activity may have finished during the network call, so the dialog is shown
                // only if it is still alive.
                a.runOnUiThread { if (!a.isFinishing) ofrecer(a, nombre, "$base/$apk") }
            } catch (_: Exception) {}
        }.start()
    }

    private fun ofrecer(a: Activity, nombre: String, url: String) {
        // volvió de Ajustes con el permiso concedido → instalar ya, sin preguntar otra vez
        if (esperandoPermiso && a.packageManager.canRequestPackageInstalls()) {
            esperandoPermiso = false
            instalarConAviso(a, url)
            return
        }
        // If the user came back without granting the permission, the flag is cleared and the
        // normal dialog is shown again.
        esperandoPermiso = false
        AlertDialog.Builder(a).setTitle("Nueva versión $nombre")
            .setMessage("Hay una versión nueva de la app. Se instala desde aquí, sin descargar nada aparte.")
            .setPositiveButton("Actualizar") { _, _ ->
                if (a.packageManager.canRequestPackageInstalls()) instalarConAviso(a, url)
                else {
                    esperandoPermiso = true   // al volver de Ajustes se reanuda sola
                    AlertDialog.Builder(a).setMessage("Activa «Permitir de esta fuente» y vuelve: la actualización sigue sola.")
                        .setPositiveButton("Ir") { _, _ ->
                            a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
                        }.show()
                }
            }
            .setNegativeButton("Después", null).show()
    }

    // Ventanita de "Descargando x%": un solo tap en "Actualizar" y listo,
    // el instalador de Android pide el último "Actualizar".
    private fun instalarConAviso(a: Activity, url: String) {
        // Not cancelable, so the user cannot close it while the poll still updates it.
        val dlg = AlertDialog.Builder(a).setTitle("Actualizando…")
            .setMessage("Descargando 0%").setCancelable(false).show()
        // instalar sets progreso to 0 before its thread starts, so the first poll sees 0 rather
        // than -1. Seeing -1 would close the dialog at once.
        instalar(a, url)
        val h = Handler(Looper.getMainLooper())
        // Polls every 300 ms on the main looper. Rescheduling stops once progreso is 101, -1 or
        // -2.
        h.post(object : Runnable {
            override fun run() {
                val p = progreso
                when {
                    p in 0..100 -> { dlg.setMessage("Descargando $p%"); h.postDelayed(this, 300) }
                    p == 101 -> {
                        dlg.setMessage("Toca «Actualizar» en la ventana de Android")
                        // Closes the dialog after 4 s so that only Android's confirmation window
                        // remains.
                        h.postDelayed({ if (dlg.isShowing) dlg.dismiss() }, 4_000)
                    }
                    else -> {
                        if (dlg.isShowing) dlg.dismiss()
                        // Setting -2 back to -1 allows a later revisar or instalar to start again.
                        // A plain -1 only closes the dialog.
                        if (p == -2) { progreso = -1; AlertDialog.Builder(a).setMessage("No se pudo actualizar. Revisa tu internet e inténtalo otra vez.").setPositiveButton("OK", null).show() }
                    }
                }
            }
        })
    }

    private fun instalar(a: Activity, url: String) {
        if (progreso >= 0) return
        progreso = 0
        Thread {
            var id = -1
            try {
                val installer = a.packageManager.packageInstaller
                // id is declared outside the try so the catch can abandon a session that was
                // created but not committed.
                id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(id).use { session ->
                    val c = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000; readTimeout = 30_000
                    }
                    // This is -1 when the server sends no length. The same value is given to
                    // openWrite, and progress then stays at 0 until commit.
                    val total = c.contentLengthLong
                    c.inputStream.use { input ->
                        session.openWrite("app.apk", 0, total).use { out ->
                            val buf = ByteArray(64 * 1024); var leido = 0L; var n: Int
                            while (input.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); leido += n
                                // Example: 32768 bytes read of 65536 gives 100 * 32768 / 65536 =
                                // 50. The cap keeps the value at 100 if more bytes arrive than
                                // were declared.
                                if (total > 0) progreso = (100 * leido / total).toInt().coerceAtMost(100)
                            }
                            // Flushes the written bytes to storage before the stream closes and
                            // the session is committed.
                            session.fsync(out)
                        }
                    }
                    progreso = 101
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        // FLAG_MUTABLE on API 31 and later lets the installer add its status
                        // extras to the intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    // Request code 7 and FLAG_UPDATE_CURRENT reuse a single PendingIntent aimed at
                    // Instalado.
                    val pi = PendingIntent.getBroadcast(a, 7, Intent(a, Instalado::class.java), flags)
                    session.commit(pi.intentSender)
                }
            } catch (_: Exception) {
                // A failed download or write leaves no staged session behind.
                if (id >= 0) runCatching { a.packageManager.packageInstaller.abandonSession(id) }
                progreso = -2
            }
        }.start()
    }

    class Instalado : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // A missing extra reads as -999, which is treated like any final status.
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Without a confirmation intent, progreso stays at 101 and revisar keeps skipping.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // Abre nosotros el diálogo de confirmación del instalador.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                ctx.startActivity(confirm)
                // Still in progress until that final status arrives.
                return
            }
            // Éxito o fallo: libre para reintentar si hace falta.
            progreso = -1
        }
    }
}
