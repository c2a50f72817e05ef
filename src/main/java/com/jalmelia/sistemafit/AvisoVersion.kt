/*
 * Runs a periodic JobScheduler job that fetches the remote version file on a background thread. It
 * posts one notification per newer version, and tapping it opens the app's launch activity.
 * programar must be called for the job to exist. The job is persisted, and calling programar again
 * while the job is pending changes nothing. SharedPreferences remember the last version that was
 * announced.
 */
package com.jalmelia.sistemafit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Revisa en 2º plano (cada ~4 h, con red) si hay una app-version nueva
// y avisa con notificación.
class AvisoVersion : JobService() {

    override fun onStartJob(p: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network work runs on a new thread. Returning
        // true keeps the job open until jobFinished. Passing false asks for no retry; the job
        // still runs again at its next period. Errors are dropped.
        Thread { runCatching { revisar(applicationContext) }; jobFinished(p, false) }.start()
        return true
    }

    /**
     * Returning true asks the system to run the job again if it is stopped before finishing.
     */
    override fun onStopJob(p: JobParameters) = true   // repetir desde cero

    companion object {
        private const val TRABAJO = 4721
        private const val AVISO = 4722
        private const val URL_VERSION = "https://updates.example/app-version.json"

        fun programar(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Leaving an already pending job alone means repeated calls do not restart the 4-hour
            // period.
            if (js.getPendingJob(TRABAJO) != null) return
            val info = JobInfo.Builder(TRABAJO, ComponentName(ctx, AvisoVersion::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(4L * 60 * 60 * 1000)   // cada 4 h
                .setPersisted(true)                 // sobrevive a los reinicios del móvil
                .build()
            // A failed schedule call is ignored.
            runCatching { js.schedule(info) }
        }

        private fun versionActual(ctx: Context): Long {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        }

        fun revisar(ctx: Context) {
            // The timestamp query makes each request URL unique. Together with useCaches = false,
            // this helps avoid getting a stored copy of an older file.
            val conn = (URL("$URL_VERSION?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
            }
            val json = try { JSONObject(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
            val vnueva = json.optLong("version", 0)
            val prefs = ctx.getSharedPreferences("aviso_version", Context.MODE_PRIVATE)
            if (vnueva <= versionActual(ctx)) return
            // Example: if 12 was already announced and the server still reports 12, nothing is
            // posted.
            if (prefs.getLong("avisada", 0) == vnueva) return   // esta versión ya se avisó
            // The mark is saved before the notification is built. If there is no launch intent or
            // notify throws, this version is still not announced again.
            prefs.edit().putLong("avisada", vnueva).apply()

            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel with an existing id does not make a second channel, so this is
            // repeated on every run.
            nm.createNotificationChannel(NotificationChannel("version", "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT))
            val abrir = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
            val pi = PendingIntent.getActivity(ctx, AVISO, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(ctx, "version")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Sistema.fit ${json.optString("nombre", "")}")
                .setContentText("Hay una versión nueva. Toca para actualizar.")
                .setContentIntent(pi).setAutoCancel(true).build()
            // A SecurityException from notify is dropped, and the version remains marked as
            // announced.
            try { nm.notify(AVISO, n) } catch (_: SecurityException) {}
        }
    }
}
