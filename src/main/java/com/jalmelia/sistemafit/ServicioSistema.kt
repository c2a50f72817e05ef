package com.jalmelia.sistemafit

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateFormat
import java.util.Date
import java.util.concurrent.Executors

/**
 * Vigilante de las misiones (servicio en primer plano). Cada sincronización trae el Estado de la
 * web, muestra la misión pendiente y el castigo en curso, avisa cuando un castigo empieza o
 * termina y deja una alarma para el próximo cambio de bloqueo.
 */
class ServicioSistema : Service() {

    private val principal = Handler(Looper.getMainLooper())
    // Una sincronización a la vez y fuera del hilo principal (la red no puede ir en él).
    private val cola = Executors.newSingleThreadExecutor()

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService exige startForeground enseguida: se muestra lo último guardado.
        Estado.cargar(this)
        startForeground(MISION, notificacion())
        cola.execute {
            Estado.actualizar(this)
            principal.post { mostrar() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        cola.shutdown()
        super.onDestroy()
    }

    private fun mostrar() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(MISION, notificacion())
        // Aviso solo cuando el bloqueo cambió desde la sincronización anterior (guardado, para
        // no repetirlo si Android reinicia el servicio).
        val tramo = Estado.tramoActual()
        val bloqueado = tramo != null   // Estado.bloqueado()
        val prefs = getSharedPreferences("sistema", MODE_PRIVATE)
        if (bloqueado != prefs.getBoolean("bloqueadoVisto", false)) {
            prefs.edit().putBoolean("bloqueadoVisto", bloqueado).apply()
            nm.notify(AVISO, aviso(tramo))
        }
        despertarEnElProximoCambio()
        Descarga.siToca(this)
    }

    private fun despertarEnElProximoCambio() {
        val am = getSystemService(AlarmManager::class.java)
        val pi = PendingIntent.getForegroundService(this, 0, Intent(this, ServicioSistema::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val cuando = Estado.proximoCambio()
        if (cuando == null) am.cancel(pi) else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cuando, pi)
    }

    private fun hora(ms: Long) = DateFormat.getTimeFormat(this).format(Date(ms))

    /** Abre la app; con ruta, esa página de la web (extra «url» de MainActivity). */
    private fun abrir(codigo: Int, ruta: String? = null): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
        if (ruta != null) i.putExtra("url", ruta)
        return PendingIntent.getActivity(this, codigo, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Notificación fija: misión pendiente y, en un castigo, cuándo termina y cuánto falta. */
    private fun notificacion(): Notification {
        val tramo = Estado.tramoActual()
        val texto = listOfNotNull(
            Estado.pendiente?.let { "Misión pendiente: $it" },
            tramo?.let { "Castigo hasta las ${hora(it[1])}" },
        ).joinToString("\n").ifEmpty { "Sin misión pendiente ni castigo." }
        val b = Notification.Builder(this, CANAL_MISION)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Sistema.fit")
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setOngoing(true)
            .setContentIntent(abrir(MISION))
        // Cuenta atrás hasta el final del castigo.
        if (tramo != null) b.setWhen(tramo[1]).setUsesChronometer(true).setChronometerCountDown(true)
        return b.build()
    }

    /** Con tramo, empieza ese castigo; sin él, terminó. */
    private fun aviso(tramo: LongArray?): Notification {
        val b = Notification.Builder(this, CANAL_AVISOS)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setAutoCancel(true)
        return if (tramo != null) {
            b.setContentTitle("☠️ Empieza tu castigo")
                .setContentText("No cumpliste tu misión: tus apps quedan bloqueadas hasta las ${hora(tramo[1])}.")
                .setContentIntent(abrir(AVISO, "/mision/castigo")).build()
        } else {
            b.setContentTitle("✅ Terminó tu castigo")
                .setContentText("Tus apps vuelven a estar libres.")
                .setContentIntent(abrir(AVISO)).build()
        }
    }

    companion object {
        private const val MISION = 1
        private const val AVISO = 2

        /** Arranca el vigilante; si ya corre, sincroniza otra vez. */
        fun iniciar(ctx: Context) {
            // Android puede negar el arranque desde segundo plano; la próxima carga lo reintenta.
            runCatching { ctx.startForegroundService(Intent(ctx, ServicioSistema::class.java)) }
        }

        /** Sincroniza ya, arrancando el servicio si no corría. */
        fun refrescar(ctx: Context) = iniciar(ctx)
    }
}
