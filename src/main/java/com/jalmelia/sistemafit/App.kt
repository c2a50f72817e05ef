/*
 * Creates two notification channels each time the process starts: a low-importance "mision"
 * channel without a badge and a high-importance "avisos" channel with vibration. It also defines
 * the channel ids and a base URL as top-level constants.
 */
package com.jalmelia.sistemafit

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

const val BASE = "https://updates.example"
const val CANAL_AVISOS = "avisos"
const val CANAL_MISION = "mision"

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps this channel silent.
        val mision = NotificationChannel(CANAL_MISION, "Misión del día", NotificationManager.IMPORTANCE_LOW)
        mision.description = "Tu misión pendiente y el tiempo de castigo"
        mision.setShowBadge(false)
        nm.createNotificationChannel(mision)
        val avisos = NotificationChannel(CANAL_AVISOS, "Avisos del Sistema", NotificationManager.IMPORTANCE_HIGH)
        avisos.description = "Cuando empieza o termina un castigo"
        avisos.enableVibration(true)
        nm.createNotificationChannel(avisos)
    }
}
