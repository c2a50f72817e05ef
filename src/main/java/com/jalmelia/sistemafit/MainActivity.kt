/*
 * Hosts the web app in one full-screen WebView and connects it to Android features. onCreate sets
 * up cookies and settings, a WebViewClient that keeps same-host pages inside and sends every other
 * link out, a JavaScript object exposed as SistemaApp, and a WebChromeClient for camera, location
 * and file-chooser requests. Web requests that must wait for a system dialog are parked in fields
 * until onRequestPermissionsResult or onActivityResult settles them by request code: 1 runtime
 * permissions, 2 camera, 3 location, 7 chooser, 8 Health Connect. pedirPermisos runs a one-time
 * prompt chain recorded in the "sistema" preferences, and step counts go back to the page through
 * window.alReloj.
 */
package com.jalmelia.sistemafit

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.FileProvider
import androidx.health.connect.client.PermissionController

import java.io.File
import java.util.Locale

import kotlinx.coroutines.runBlocking

/**
 * Every callback below uses web, which onCreate assigns before installing any client or listener.
 */
class MainActivity : Activity() {
    /**
     * All host checks compare against Uri.parse(base).host, so this value decides which pages stay
     * in the app, which origins may get location and which deep-link routes are built.
     */
    private val base = BASE
    private lateinit var web: WebView
    /**
     * Holds at most one web camera request while the system dialog for code 2 is open; a newer
     * request denies the older one first.
     */
    private var pedidoCamara: PermissionRequest? = null
    /**
     * Origin and callback kept while the code 3 location dialog is open; cleared before the
     * callback is invoked.
     */
    private var pedidoGps: Pair<String, GeolocationPermissions.Callback>? = null
    /**
     * Each chooser callback must be answered once, even with null, which is why a stale one is
     * answered before a new one is stored.
     */
    private var eligiendo: ValueCallback<Array<Uri>>? = null
    /**
     * Set only by camara(); a non-null value tells onActivityResult that the photo was written to
     * this file rather than returned in the result intent.
     */
    private var fotoCamara: Uri? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Programa el aviso de nueva versión.
        AvisoVersion.programar(this)
        web = WebView(this)
        setContentView(web)

        // Cookies de sesión, también las de terceros
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            // Appends a marker to the default agent so requests from the app can be told apart
            // from those of a plain browser.
            userAgentString = "$userAgentString SistemaFitApp/1"
        }

        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true means the app
            // took over the navigation.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url
                // El login de Google se abre en el navegador con ?app=1; la vuelta
                // llega por el deep link sistemafit:// (ver destino()).
                if (url.host == Uri.parse(base).host && url.path == "/api/auth/google") {
                    runCatching {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("$base/api/auth/google?app=1"))
                        )
                    }
                    // The page stays where it was even if no activity could open the link, because
                    // runCatching swallows the failure.
                    return true
                }
                // Only an exact host match stays inside; any other host, including another
                // subdomain of the same site, is handed to an external viewer.
                if (url.host == Uri.parse(base).host) return false
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Writes cookies to storage after each page, so a session cookie set during login
                // survives if the process is later killed.
                cm.flush()
                // Refresca el servicio tras cada carga.
                ServicioSistema.refrescar(this@MainActivity)
            }
        }

        // Descargas: se entregan al navegador.
        web.setDownloadListener { url, _, _, _, _ ->
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }

        // Puente con la web
        web.addJavascriptInterface(object {
            // Methods marked @JavascriptInterface run on a WebView background thread, not the main
            // thread, which is why the methods that show UI wrap their work in runOnUiThread.
            @JavascriptInterface
            fun guardian(): Boolean = Estado.guardianActivo(this@MainActivity)

            @JavascriptInterface
            fun activarGuardian() {
                runOnUiThread { explicarGuardian() }
            }

            // Pasos (Health Connect).
            @JavascriptInterface
            fun relojEstado(): Int = Reloj.estado(this@MainActivity)

            @JavascriptInterface
            fun leerReloj() {
                runOnUiThread { leerRelojYa() }
            }

            @JavascriptInterface
            fun abrirSalud() {
                // Android 14 and later use the platform settings action; older versions use the
                // androidx action of the separate Health Connect app.
                runOnUiThread {
                    // Ajustes de Health Connect; si no se abren, su ficha en la tienda.
                    val atajo = Intent(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            "android.health.connect.action.HEALTH_HOME_SETTINGS"
                        else "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
                    )
                    // When no activity handles the settings action, startActivity throws, and that
                    // failure is what opens the store listing instead.
                    runCatching { startActivity(atajo) }.onFailure {
                        runCatching {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.google.android.apps.healthdata")
                                )
                            )
                        }
                    }
                }
            }
        }, "SistemaApp")

        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    // Any request without video capture is denied outright; one that also asks for
                    // other resources is granted only video at the grant below.
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in request.resources) {
                        request.deny()
                        return@runOnUiThread
                    }
                    if (checkSelfPermission(Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // The previous waiting request is denied so it does not stay pending once
                        // its slot is overwritten.
                        pedidoCamara?.deny()
                        pedidoCamara = request
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), 2)
                    }
                }
            }

            // Ubicación: solo para la web propia; pide el permiso al sistema si falta.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback,
            ) {
                // Only pages of the base host may get location; the final false means WebView does
                // not remember the answer and will ask again.
                if (Uri.parse(origin).host != Uri.parse(base).host) {
                    callback.invoke(origin, false, false)
                    return
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    callback.invoke(origin, true, false)
                    return
                }
                pedidoGps = origin to callback
                // Both precisions are requested; on code 3, a grant of either one is enough to
                // allow the page.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                    3,
                )
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // Answers an unfinished chooser with null before replacing it.
                eligiendo?.onReceiveValue(null)
                eligiendo = callback
                // Inputs that ask for capture go straight to the camera; all others use the
                // chooser intent WebView builds from the input's accepted types.
                val intent = if (params.isCaptureEnabled) camara() else params.createIntent()
                return try {
                    startActivityForResult(intent, 7)
                    true
                } catch (e: Exception) {
                    // Returning false tells WebView the chooser was not shown, so the stored
                    // callback and photo file are dropped here.
                    eligiendo = null
                    fotoCamara = null
                    false
                }
            }
        }

        if (savedInstanceState != null && intent.data == null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(destino(intent))
        }

        // Arranca el vigilante de la hora de las misiones.
        ServicioSistema.iniciar(this)

        // Primero se carga la web; recién después pide permisos.
        Handler(Looper.getMainLooper()).postDelayed({ pedirPermisos() }, 2500L)
    }

    /**
     * Creates an empty-named slot under cache/camara with a millisecond timestamp, exposes it
     * through the FileProvider authority "<package>.fotos", which must match the provider declared
     * for the app, and remembers the URI. The write-grant flag lets the camera app write into that
     * URI.
     */
    private fun camara(): Intent {
        val dir = File(cacheDir, "camara").apply { mkdirs() }
        val foto = File(dir, "foto-${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.fotos", foto)
        fotoCamara = uri
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 8 comes from leerRelojYa when Health Connect permissions had to be requested.
        if (requestCode == 8) {
            // Permisos de pasos otorgados → seguir con la lectura
            val otorgados = PermissionController.createRequestPermissionResultContract()
                .parseResult(resultCode, data)
            // Every permission in Reloj.PERMISOS must be granted; a partial grant is reported to
            // the page as an error.
            if (otorgados.containsAll(Reloj.PERMISOS)) enviarReloj()
            else alReloj("""{"error":"Sin permiso para leer tus pasos."}""")
            return
        }
        if (requestCode != 7) return
        // The camera case wins even if data is present; then a multi-selection in clipData, then a
        // single URI; a cancelled or failed result gives null, which the page reads as nothing
        // chosen.
        val uris = if (resultCode == Activity.RESULT_OK) {
            when {
                fotoCamara != null -> arrayOf(fotoCamara!!)
                data?.clipData != null ->
                    Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else null
        // Cleared before answering so the next chooser starts without a stale photo.
        fotoCamara = null
        eligiendo?.onReceiveValue(uris)
        eligiendo = null
    }

    // ---------- Permisos: se piden una sola vez, después de cargar la web ----------

    private fun permisosFaltantes(): Array<String> {
        // Camera is always checked; notifications only from Android 13, where posting them needs a
        // runtime permission.
        val lista = mutableListOf(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lista += Manifest.permission.POST_NOTIFICATIONS
        return lista.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
    }

    private fun faltaBateria(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        // True while the app is still subject to battery optimization.
        return !pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Called 2500 ms after onCreate, 1500 ms after each onResume once accepted, and 500 ms after
     * the code 1 result. Each step saves its flag before prompting and returns, so the next call
     * moves on and no prompt repeats. First run: welcome dialog, «Aceptar» recurses into code 1,
     * its result calls again for battery settings, returning from settings resumes into the
     * guardian offer.
     */
    private fun pedirPermisos() {
        // Delayed calls can arrive after the activity started finishing, when showing a dialog is
        // no longer valid.
        if (isFinishing) return
        val prefs = getSharedPreferences("sistema", MODE_PRIVATE)

        // 1) Aviso en español antes de saltar los diálogos del sistema (una sola vez).
        if (!prefs.getBoolean("aceptoPermisos", false)) {
            AlertDialog.Builder(this)
                .setTitle("⚔️ Bienvenido al Sistema")
                .setMessage(
                    "Sistema.fit necesita:\n\n" +
                        "📷 Cámara: para las fotos de tu comida y de tus misiones.\n\n" +
                        "🔔 Notificaciones: para recordarte tu misión del día.\n\n" +
                        "🔋 Sin restricción de batería: para que Android no apague los recordatorios.\n\n" +
                        "Toca «Aceptar» y luego «Permitir» en cada pantalla. Solo se pide esta vez."
                )
                .setCancelable(false)
                .setPositiveButton("Aceptar") { _, _ ->
                    prefs.edit().putBoolean("aceptoPermisos", true).apply()
                    // Runs the chain again at once, now past the welcome step.
                    pedirPermisos()
                }
                .setNegativeButton("Ahora no") { _, _ ->
                    prefs.edit().putBoolean("aceptoPermisos", true)
                        .putBoolean("pidioRuntime", true)
                        .putBoolean("pidioBateria", true).apply()
                }
                .show()
            return
        }

        // 2) Permisos de Android (cámara, notificaciones) — una sola vez.
        if (!prefs.getBoolean("pidioRuntime", false)) {
            // The flag is saved before asking; when nothing is missing, the same call falls
            // through to the battery step.
            prefs.edit().putBoolean("pidioRuntime", true).apply()
            val faltan = permisosFaltantes()
            if (faltan.isNotEmpty()) {
                requestPermissions(faltan, 1)
                return
            }
        }

        // 3) Permitir actividad en segundo plano (una sola vez).
        if (faltaBateria() && !prefs.getBoolean("pidioBateria", false)) {
            // The flag is set before opening settings so the request is made once even if the user
            // backs out.
            prefs.edit().putBoolean("pidioBateria", true).apply()
            runCatching {
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            return
        }

        // 4) Guardián: una sola vez, a usuarios con sesión.
        if (Estado.conSesion && !Estado.guardianActivo(this) &&
            !prefs.getBoolean("ofrecioGuardian", false)
        ) {
            // The last step has no return; with the flag saved, later calls of the chain do
            // nothing.
            prefs.edit().putBoolean("ofrecioGuardian", true).apply()
            explicarGuardian()
        }
    }

    /**
     * Shared by the page's activarGuardian call and step 4 of the chain; shows a plain
     * confirmation when already active, otherwise instructions with links to accessibility
     * settings or the app details page.
     */
    private fun explicarGuardian() {
        if (isFinishing) return
        if (Estado.guardianActivo(this)) {
            AlertDialog.Builder(this)
                .setTitle("🛡️ Guardián encendido")
                .setMessage(
                    "Ya está activo. Si no cumples tu misión, se bloquean tus apps de " +
                        "distracción."
                )
                .setPositiveButton("Listo", null)
                .show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("🛡️ Activa el guardián")
            .setMessage(
                "Si a tu hora límite no cumpliste tu misión, el guardián bloquea " +
                    "Instagram, Facebook, TikTok, YouTube y WhatsApp: 3 horas la primera " +
                    "vez, 5 si fallas dos días seguidos y 8 desde el tercero. Solo " +
                    "mientras estás despierto, nunca de madrugada.\n\n" +
                    "Llamadas y SMS nunca se bloquean. Cumplir el castigo libera las " +
                    "apps antes.\n\n" +
                    "En la pantalla que se abre:\n" +
                    "1. Toca «Apps instaladas» (o «Servicios descargados»).\n" +
                    "2. Toca «Guardián de Sistema.fit».\n" +
                    "3. Actívalo y toca «Permitir».\n\n" +
                    "Si sale «A la app se le negó el acceso»: ciérralo, toca aquí " +
                    "«Permiso restringido», luego los 3 puntitos ⋮ arriba a la " +
                    "derecha → «Permitir ajustes restringidos», y vuelve a «Activar».\n\n" +
                    "Ojo: apagarlo durante un castigo cuenta como trampa y pierdes " +
                    "experiencia."
            )
            .setPositiveButton("Activar") { _, _ ->
                runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            }
            .setNeutralButton("Permiso restringido") { _, _ ->
                runCatching {
                    // The app details page is where restricted settings can be allowed, as the
                    // dialog text describes.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")
                        )
                    )
                }
            }
            .setNegativeButton("Ahora no", null)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3) {
            // Basta con que se otorgue una de las dos ubicaciones.
            val (origen, cb) = pedidoGps ?: return
            pedidoGps = null
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            cb.invoke(origen, granted, false)
        }
        if (requestCode == 1) {
            // Resumes the prompt chain after the runtime dialog closes.
            Handler(Looper.getMainLooper()).postDelayed({ pedirPermisos() }, 500L)
        }
        if (requestCode == 2) {
            val pedido = pedidoCamara
            pedidoCamara = null
            // An empty grantResults, as when the dialog is interrupted, counts as a denial.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                pedido?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                pedido?.deny()
                // After a denial, a false rationale flag means the system will no longer show the
                // dialog, so only the settings page can enable the camera.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    AlertDialog.Builder(this)
                        .setTitle("📷 Cámara")
                        .setMessage("Para las fotos de tus misiones, activa la cámara: Permisos → Cámara → Permitir.")
                        .setPositiveButton("Abrir ajustes") { _, _ ->
                            runCatching {
                                startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:$packageName")
                                    )
                                )
                            }
                        }
                        .setNegativeButton("Ahora no", null)
                        .show()
                }
            }
        }
    }

    // ---------- Health Connect ----------

    /** Responde a la web con un JSON armado por la app. */
    private fun alReloj(json: String) {
        runOnUiThread {
            // The guard skips pages without window.alReloj; the JSON is inserted as a JavaScript
            // object literal, so it must be valid JSON built by the app.
            web.evaluateJavascript("window.alReloj && window.alReloj($json)", null)
        }
    }

    private fun leerRelojYa() {
        // State 2 answers that the phone lacks Health Connect; state 1 opens its store listing and
        // asks the user to retry; any other value continues to the permission check.
        when (Reloj.estado(this)) {
            2 -> {
                alReloj("""{"error":"Este celular no tiene Health Connect."}""")
                return
            }
            1 -> {
                // Falta la app: llevar a instalarla donde el celular tenga tienda.
                runCatching {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "market://details?id=com.google.android.apps.healthdata" +
                                    "&url=healthconnect%3A%2F%2Fonboarding"
                            )
                        )
                    )
                }
                alReloj("""{"error":"Instala o actualiza Health Connect y vuelve a tocar el botón."}""")
                return
            }
        }
        // Runs on its own thread because runBlocking waits for the suspend call; any exception
        // from the check counts as missing permission.
        Thread {
            val listo = runCatching { runBlocking { Reloj.tienePermiso(this@MainActivity) } }
                .getOrDefault(false)
            if (!listo) {
                runOnUiThread {
                    val intent = PermissionController.createRequestPermissionResultContract()
                        .createIntent(this, Reloj.PERMISOS)
                    // The result of this launch arrives in onActivityResult with code 8.
                    if (runCatching { startActivityForResult(intent, 8) }.isFailure) {
                        alReloj("""{"error":"No se pudo abrir Health Connect."}""")
                    }
                }
                return@Thread
            }
            enviarReloj()
        }.start()
    }

    private fun enviarReloj() {
        Thread {
            // Reloj.hoy yields a pair taken apart as steps and kilometres; Locale.US forces a
            // decimal point, so 3.456 km is sent as 3.46, while a comma locale would give 3,46 and
            // break the JSON.
            runCatching { runBlocking { Reloj.hoy(this@MainActivity) } }
                .onSuccess { (pasos, km) ->
                    alReloj("""{"pasos":$pasos,"km":${"%.2f".format(Locale.US, km)}}""")
                }
                .onFailure { alReloj("""{"error":"No se pudieron leer los pasos."}""") }
        }.start()
    }

    /**
     * A dónde lleva cada intención:
     * - sistemafit:// (vuelta del login de Google) → intercambio de pase
     * - avisos de Health Connect → página de privacidad de la web
     * - extra «url» → esa ruta de la web
     * - normal → la web en sí
     */
    private fun destino(i: Intent): String {
        val data = i.data
        // The pase value is URL-encoded; a missing one becomes an empty parameter.
        if (data?.scheme == "sistemafit") {
            return "$base/api/auth/app?pase=" +
                Uri.encode(data.getQueryParameter("pase") ?: "")
        }
        if (i.action == "androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE" ||
            i.action == "android.intent.action.VIEW_PERMISSION_USAGE"
        ) return "$base/privacidad"
        // El extra «url» da la ruta dentro de la web.
        val ruta = i.getStringExtra("url") ?: "/"
        val url = base + ruta
        // Only paths that start with "/" and keep the base host are used: "/perfil" gives
        // base/perfil, while "perfil" falls back to base/.
        return if (ruta.startsWith("/") && Uri.parse(url).host == Uri.parse(base).host) url
        else "$base/"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents with neither data nor a url extra, such as a plain relaunch, keep the current
        // page.
        if (intent.data != null || intent.getStringExtra("url") != null) {
            web.loadUrl(destino(intent))
        }
    }

    /**
     * Runs after onCreate too, but pedirPermisos is only scheduled here after acceptance is saved,
     * so the first-run welcome comes only from the delayed call in onCreate.
     */
    override fun onResume() {
        super.onResume()
        // Revisa si hay versión nueva.
        Actualizador.revisar(
            this,
            BASE,
            "sistemafit.apk",
        )
        web.onResume()
        ServicioSistema.refrescar(this)   // revisa la hora de las misiones al volver
        val acepto = getSharedPreferences("sistema", MODE_PRIVATE).getBoolean("aceptoPermisos", false)
        if (acepto) Handler(Looper.getMainLooper()).postDelayed({ pedirPermisos() }, 1500L)
    }

    /**
     * Cookies are flushed before the WebView pauses, and super runs last.
     */
    override fun onPause() {
        // Persiste las cookies de sesión por si Android cierra el proceso
        CookieManager.getInstance().flush()
        web.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pairs with restoreState in onCreate, which uses this bundle only when the new intent has
        // no data.
        web.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when no earlier page
        // exists.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
