package com.jalmelia.sistemafit

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Guardián (AccessibilityService). Si en una ventana de bloqueo se abre una app de la lista
 * de apps, manda un GLOBAL_ACTION_HOME y muestra la pantalla de bloqueo encima.
 * Necesita que el usuario lo active en Ajustes → Accesibilidad.
 */
class Guardian : AccessibilityService() {
    private var ultimo = 0L

    override fun onServiceConnected() {
        // Loads the app list and windows before the first event arrives.
        Estado.cargar(this)
        ServicioSistema.iniciar(this)
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        val pkg = e.packageName?.toString() ?: return
        if (pkg !in Estado.apps) return
        if (!Estado.bloqueado()) return
        val ahora = System.currentTimeMillis()
        // At most one block every 1.5 s, however many events the blocked app emits.
        if (ahora - ultimo < 1500) return          // anti-rebote
        ultimo = ahora
        performGlobalAction(GLOBAL_ACTION_HOME)
        // NEW_TASK is required because the activity is started from a service context.
        startActivity(
            Intent(this, BloqueoActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }

    override fun onInterrupt() {}
}
