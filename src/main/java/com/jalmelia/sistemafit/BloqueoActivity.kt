/*
 * Shows a full-screen block screen while Estado reports an active penalty period, with a countdown
 * to that period's end refreshed once a second on the main thread. onCreate loads Estado before
 * building the views. onResume starts the countdown and refreshes Estado on a background thread,
 * and onPause stops the countdown. Both buttons and Back start another screen and then finish this
 * one.
 */
package com.jalmelia.sistemafit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class BloqueoActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate and read by reloj, which is only posted from onResume, so it is always
     * set before first use.
     */
    private lateinit var falta: TextView

    private val reloj = object : Runnable {
        override fun run() {
            val tramo = Estado.tramoActual()
            // A null tramoActual means no penalty period is active, so the screen closes itself.
            // Otherwise tramo[1] is read as the period's end time in milliseconds.
            if (tramo == null) { finish(); return }     // ya no hay tramo de castigo
            // Remaining time in whole seconds, truncated by integer division; for example
            // 3,725,000 ms left gives 3725 s, shown as 1:02:05.
            val rest = (tramo[1] - System.currentTimeMillis()) / 1000
            val h = rest / 3600; val m = (rest / 60) % 60; val s = rest % 60
            falta.text = "%d:%02d:%02d".format(h, m, s)
            // Reschedules itself, so the countdown repeats until onPause removes it or no period
            // remains.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Converts dp to pixels with the screen density, truncating the result to an Int.
     */
    private fun dpToPx(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private fun texto(t: String, tam: Float, color: Int, negrita: Boolean = false) = TextView(this).apply {
        text = t; textSize = tam; setTextColor(color); gravity = Gravity.CENTER
        if (negrita) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dpToPx(6), 0, dpToPx(6))
    }

    /**
     * Builds a full-width button 52 dp tall with a 12 dp top margin and rounded corners.
     */
    private fun boton(t: String, fondo: Int, letra: Int, accion: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 16f; setTextColor(letra)
        background = GradientDrawable().apply { cornerRadius = dpToPx(12).toFloat(); setColor(fondo) }
        setOnClickListener { accion() }
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(52)).apply { topMargin = dpToPx(12) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Estado.cargar(this)

        falta = texto("", 44f, Color.parseColor("#FF5D6C"), negrita = true)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#03060F"))
            setPadding(dpToPx(28), dpToPx(28), dpToPx(28), dpToPx(28))
            addView(texto("🔒", 64f, Color.WHITE))
            addView(texto("CASTIGO DEL SISTEMA", 22f, Color.parseColor("#FF5D6C"), negrita = true))
            addView(texto("No cumpliste tu misión. Esta app está bloqueada.", 16f, Color.WHITE))
            addView(texto("Se libera en", 14f, Color.parseColor("#A5E8FF")))
            addView(falta)
            addView(texto("Cumple la zona de castigo para liberarla antes. Llamadas y SMS siguen funcionando.",
                14f, Color.parseColor("#B0B8C8")))
            addView(boton("☠️ Ir al castigo", Color.parseColor("#E11D48"), Color.WHITE) {
                // Opens MainActivity in a new task with a "url" extra naming the penalty path.
                startActivity(Intent(this@BloqueoActivity, MainActivity::class.java)
                    .putExtra("url", "/mision/castigo").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            })
            addView(boton("Salir", Color.parseColor("#122046"), Color.WHITE) {
                // envía al escritorio y cierra esta pantalla
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            })
        }
        setContentView(col)
    }

    override fun onResume() {
        super.onResume()
        // Posting immediately fills in the countdown now instead of one second later.
        handler.post(reloj)
        // actualiza el estado: si ya no está bloqueado, cierra la pantalla
        Thread {
            // Estado.actualizar runs off the UI thread, and finish is posted back to the UI thread
            // only when it returns true and bloqueado() is false.
            if (Estado.actualizar(this) && !Estado.bloqueado()) runOnUiThread { finish() }
        }.start()
    }

    override fun onPause() {
        // Without this removal, each resume would add another self-repeating countdown chain.
        handler.removeCallbacks(reloj)
        super.onPause()
    }

    /**
     * Back is redirected to the home screen instead of the previous screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // atrás también envía al escritorio
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
