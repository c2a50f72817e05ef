/*
 * Keeps one shared snapshot of the blocking windows, the pending value, the watched package set
 * and a session flag, and copies it to the "sistema" SharedPreferences so it lasts between
 * launches. actualizar drives it: it loads once through cargar, calls GET /api/estado with the
 * WebView session cookie, replaces the fields from the JSON reply, saves them and then reports
 * whether the accessibility service is enabled. tramoActual, bloqueado and proximoCambio read only
 * the in-memory list, so cargar or actualizar must run first for them to see saved data.
 */
package com.jalmelia.sistemafit

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Estado compartido entre el servicio, el guardián y la interfaz. Se persiste en SharedPreferences. */
object Estado {
    @Volatile var conSesion = false
    @Volatile var pendiente: String? = null
    @Volatile var tramos: List<LongArray> = emptyList()   // [desdeMs, hastaMs]
    @Volatile var apps: Set<String> = emptySet()

    private const val ORIGEN = BASE
    // Built on each read: SimpleDateFormat is not thread-safe and two threads may update at once.
    private val iso get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * A window counts when start <= ahora < end. With [1000, 2000], 1999 matches and 2000 does
     * not. If windows overlap, the first one in the list wins.
     */
    fun tramoActual(ahora: Long = System.currentTimeMillis()): LongArray? =
        tramos.firstOrNull { ahora >= it[0] && ahora < it[1] }

    fun bloqueado(ahora: Long = System.currentTimeMillis()): Boolean =
        tramoActual(ahora) != null

    /** Próximo instante (ms) en que cambia el estado de bloqueo, o null si no hay. */
    fun proximoCambio(ahora: Long = System.currentTimeMillis()): Long? =
        tramos.flatMap { listOf(it[0], it[1]) }.filter { it > ahora }.minOrNull()

    // --- persistencia local para funcionar entre arranques ---
    private fun aTexto(l: List<LongArray>) = l.joinToString(",") { "${it[0]}-${it[1]}" }
    /**
     * Reads the "a-b,c-d" form that aTexto writes. A piece that does not split into exactly two
     * parts is dropped, so "" gives an empty list. A non-numeric part throws, and cargar catches
     * that by falling back to an empty list.
     */
    private fun deTexto(t: String?): List<LongArray> =
        t?.split(",")?.mapNotNull { p ->
            p.split("-").takeIf { it.size == 2 }?.let { longArrayOf(it[0].toLong(), it[1].toLong()) }
        } ?: emptyList()

    /**
     * Set after the first load so that later calls do not overwrite fresher in-memory values with
     * older stored ones.
     */
    private var cargado = false

    fun cargar(ctx: Context) {
        if (cargado) return
        val sp = ctx.getSharedPreferences("sistema", Context.MODE_PRIVATE)
        pendiente = sp.getString("pendiente", null)
        tramos = runCatching { deTexto(sp.getString("tramos", null)) }.getOrElse { emptyList() }
        apps = sp.getStringSet("apps", emptySet()) ?: emptySet()
        conSesion = sp.getBoolean("conSesion", false)
        cargado = true
    }

    /**
     * All four keys are written in one edit. apply() commits asynchronously.
     */
    private fun guardar(ctx: Context) {
        ctx.getSharedPreferences("sistema", Context.MODE_PRIVATE).edit()
            .putString("pendiente", pendiente)
            .putString("tramos", aTexto(tramos))
            .putStringSet("apps", apps)
            .putBoolean("conSesion", conSesion)
            .apply()
    }

    /** ¿Está el servicio de accesibilidad (guardián) activo en el sistema? */
    fun guardianActivo(ctx: Context): Boolean {
        val habilitados = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val yo = ComponentName(ctx, Guardian::class.java)
        // The setting is a colon-separated list of flattened component names. Unflattening each
        // entry before comparing means the short ".Clase" form still matches the full class name.
        return habilitados.split(':').any { ComponentName.unflattenFromString(it) == yo }
    }

    /** Abre una conexión autenticada con la cookie de sesión de la WebView. */
    private fun conexion(ruta: String): HttpURLConnection? {
        val cookie = CookieManager.getInstance().getCookie(ORIGEN) ?: return null
        // Without a "sistemafit=" cookie for the origin there is no session, and callers get null.
        if (!cookie.contains("sistemafit=")) return null
        val con = URL(ORIGEN + ruta).openConnection() as HttpURLConnection
        con.connectTimeout = 15000; con.readTimeout = 15000
        con.setRequestProperty("Cookie", cookie)
        con.setRequestProperty("User-Agent", "SistemaFitApp/1")
        return con
    }

    /** Consulta /api/estado con la sesión. Devuelve true si se pudo y actualizó. */
    fun actualizar(ctx: Context): Boolean {
        cargar(ctx)
        // With no cookie, only conSesion is cleared. pendiente and tramos stay, unlike on a 401.
        val con = conexion("/api/estado") ?: run { conSesion = false; guardar(ctx); return false }
        try {
            // A 401 wipes the session, pendiente and the windows, then saves that.
            if (con.responseCode == 401) { conSesion = false; pendiente = null; tramos = emptyList()
                guardar(ctx); return false }
            // Any other non-200 status leaves both memory and storage unchanged.
            if (con.responseCode != 200) return false
            val j = JSONObject(con.inputStream.reader(Charsets.UTF_8).readText())
            conSesion = true
            // A JSON null maps to Kotlin null instead of the text "null".
            pendiente = if (j.isNull("pendiente")) null else j.getString("pendiente")
            val arr = j.optJSONObject("bloqueo")?.optJSONArray("tramos")
            tramos = arr?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val o = a.getJSONObject(i)
                    // Dates are read as UTC with milliseconds. A bad date throws and ends at the
                    // catch. Fields assigned above stay changed in memory but are not saved.
                    val d = iso.parse(o.getString("desde"))?.time
                    val h = iso.parse(o.getString("hasta"))?.time
                    if (d != null && h != null) longArrayOf(d, h) else null
                }
            } ?: emptyList()
            // apps is replaced only when the reply has the array. Otherwise the previous set
            // stays.
            j.optJSONArray("apps")?.let { a -> apps = (0 until a.length()).map { a.getString(it) }.toSet() }
            guardar(ctx)
            avisarGuardian(ctx)
            return true
        } catch (_: Exception) {
            return false
        } finally { con.disconnect() }
    }

    /** Informa al servidor si el guardián (Accessibility) está activo. */
    private fun avisarGuardian(ctx: Context) {
        val activo = guardianActivo(ctx)
        val sp = ctx.getSharedPreferences("sistema", Context.MODE_PRIVATE)
        // The POST is skipped when a previous successful report already holds the same value. A
        // missing key means nothing has been reported yet.
        if (sp.contains("avisado") && sp.getBoolean("avisado", false) == activo) return // sin cambios
        val con = conexion("/api/estado") ?: return
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write("""{"bloqueoApp":$activo}""".toByteArray()) }
            // The value is stored only on 200, so a failed report is sent again on the next
            // actualizar.
            if (con.responseCode == 200) sp.edit().putBoolean("avisado", activo).apply()
        } catch (_: Exception) { } finally { con.disconnect() }
    }
}
