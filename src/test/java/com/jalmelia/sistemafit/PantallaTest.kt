/*
 * Tests MainActivity as the page's host: notification channels, WebView settings and navigation,
 * which intents and links load where, the SistemaApp bridge, camera, location and file requests
 * from the page, and the one-time welcome sequence. The activity is built lazily on first use of
 * control, a or w, so a test decides when it starts; helpers read the shadow's started activities
 * and the latest AlertDialog, and pasan advances the main looper's clock to reach delayed steps.
 */
package com.jalmelia.sistemafit

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.SaludConnect

class PantallaTest : Prueba() {
    /**
     * Lazy, so nothing is built until a test first touches control, a or w.
     */
    private val control by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val a by lazy { control.get() }
    private val w by lazy { web(a) }

    private fun cargada() = shadowOf(w).lastLoadedUrl
    /** La próxima actividad abierta, sin contar los pedidos de permisos. */
    private fun abierta() = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    /**
     * Takes the next activity started for result and returns its request code with the permission
     * names it asks for.
     */
    private fun pedidos() = shadowOf(a).nextStartedActivityForResult.let {
        it.requestCode to it.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList()
    }
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()
    private fun titulo() = shadowOf(dialogo()).title.toString()
    /**
     * Advances the main looper clock by ms, running every task that falls due.
     */
    private fun pasan(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Idling after the click lets tasks the dialog handler posted run before the next assertion.
     */
    private fun pulsar(boton: Int) { dialogo().getButton(boton).performClick(); pasan(0) }

    @Test fun arrancaConLosCanalesYLaWebConfigurada() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val mision = nm.getNotificationChannel(CANAL_MISION)
        // The fixed mission notification's channel is low importance with no badge; the avisos
        // channel is high importance and vibrates.
        assertEquals(NotificationManager.IMPORTANCE_LOW, mision.importance)
        assertFalse(mision.canShowBadge())
        val avisos = nm.getNotificationChannel(CANAL_AVISOS)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, avisos.importance)
        assertTrue(avisos.shouldVibrate())

        assertEquals("$BASE/", cargada())
        // The page relies on JavaScript and DOM storage, and the user agent must end in "
        // SistemaFitApp/1".
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled)
        assertTrue(w.settings.userAgentString.endsWith(" SistemaFitApp/1"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        shadowOf(w).setCanGoBack(true)
        a.onBackPressed()
        // With history available, back goes back inside the WebView instead of closing the
        // activity.
        assertEquals(1, shadowOf(w).goBackInvocations)
        assertFalse(a.isFinishing)

        shadowOf(w).pushEntryToHistory("$BASE/mision/diaria")
        control.recreate()
        // After recreation the WebView reloads the last history entry rather than the home page.
        assertEquals("$BASE/mision/diaria", shadowOf(web(control.get())).lastLoadedUrl)
    }

    @Test fun cadaIntencionLlevaASuPagina() {
        fun llega(i: Intent) = shadowOf(web(Robolectric.buildActivity(MainActivity::class.java, i).setup().get())).lastLoadedUrl
        assertEquals("$BASE/api/auth/app?pase=a%20b", llega(Intent(Intent.ACTION_VIEW, Uri.parse("sistemafit://login?pase=a b"))))
        assertEquals("$BASE/privacidad", llega(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")))
        // Both the Health Connect rationale action and the permission-usage action open
        // /privacidad.
        assertEquals("$BASE/privacidad", llega(Intent("android.intent.action.VIEW_PERMISSION_USAGE")))

        // Sends a new intent with the "url" extra to the running activity and returns the page
        // then loaded.
        fun nueva(url: String): String { control.newIntent(Intent().putExtra("url", url)); return cargada() }
        assertEquals("$BASE/mision/castigo", nueva("/mision/castigo"))
        assertEquals("$BASE/", nueva("@otro.example/x"))
        // Only a path starting with "/" is loaded; "@otro.example/x" and a path without the slash
        // both fall back to the home page.
        assertEquals("$BASE/", nueva("mision/castigo"))
    }

    @Test fun enlacesDeFueraYDescargasVanAlNavegador() {
        // A dynamic proxy implements WebResourceRequest, answering getUrl and returning null for
        // every other method.
        fun pedido(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest
        val cliente = shadowOf(w).webViewClient
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("$BASE/api/auth/google")))
        // The Google login link is taken out of the WebView and opened with app=1 appended.
        assertEquals("$BASE/api/auth/google?app=1", abierta()?.dataString)
        assertTrue(cliente.shouldOverrideUrlLoading(w, pedido("https://otro.example/x")))
        assertEquals("https://otro.example/x", abierta()?.dataString)
        assertFalse(cliente.shouldOverrideUrlLoading(w, pedido("$BASE/perfil")))
        // A same-site page returns false, so it stays in the WebView and nothing is started.
        assertNull(abierta())
        shadowOf(w).downloadListener.onDownloadStart("$BASE/informe.pdf", "", "", "application/pdf", 0)
        // Downloads are handed to an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, abierta()?.action)
    }

    @Test fun elPuenteContestaALaPagina() {
        val puente = shadowOf(w).getJavascriptInterface("SistemaApp")
        // Calls a no-argument bridge method by reflection, as the page's script would.
        fun llama(m: String) = puente.javaClass.getMethod(m).invoke(puente)
        assertEquals(false, llama("guardian"))
        llama("activarGuardian")
        assertEquals("🛡️ Activa el guardián", titulo())
        pulsar(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, abierta()?.action)
        // The enabled-services setting is a colon-separated list; with Guardian's component
        // listed, guardian() turns true.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.otra.app/.Servicio:com.jalmelia.sistemafit/.Guardian")
        assertEquals(true, llama("guardian"))
        llama("activarGuardian")
        assertEquals("🛡️ Guardián encendido", titulo())

        SaludConnect.instalar(app, permisos = false)
        // Health Connect present but without granted permissions makes relojEstado return 0, and
        // abrirSalud opens the Health Connect home settings.
        assertEquals(0, llama("relojEstado"))
        llama("abrirSalud")
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", abierta()?.action)
    }

    /** Pedido de permiso de la página que anota la respuesta. */
    class Pedido(private val recursos: Array<String>) : PermissionRequest() {
        /**
         * Records whether grant or deny was called, for the assertions.
         */
        var respuesta: String? = null
        override fun getOrigin(): Uri = Uri.parse(BASE)
        override fun getResources() = recursos
        override fun grant(r: Array<String>) { respuesta = "grant" }
        override fun deny() { respuesta = "deny" }
    }

    /**
     * The capture flag decides whether the app takes a photo or opens the gallery.
     */
    class Eleccion(private val captura: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = captura
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test fun camaraUbicacionYArchivosParaLaWeb() {
        val cromo = shadowOf(w).webChromeClient
        val video = Pedido(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        cromo.onPermissionRequest(video)
        // A camera request without permission asks for CAMERA under request code 2.
        assertEquals(2 to listOf(Manifest.permission.CAMERA), pedidos())
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial refuses the page's request and shows a dialog leading to the app's details in
        // Settings.
        assertEquals("deny", video.respuesta)
        assertEquals("📷 Cámara", titulo())
        pulsar(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, abierta()?.action)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val otra = Pedido(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        cromo.onPermissionRequest(otra)
        // With the permission already held, the request is granted at once, without asking.
        assertEquals("grant", otra.respuesta)

        val ubicacion = mutableMapOf<String, Boolean>()
        val cb = GeolocationPermissions.Callback { origen, si, _ -> ubicacion[origen] = si }
        cromo.onGeolocationPermissionsShowPrompt("https://otro.example", cb)
        cromo.onGeolocationPermissionsShowPrompt(BASE, cb)
        // Location is granted only for BASE; any other origin is refused.
        assertEquals(mapOf("https://otro.example" to false, BASE to true), ubicacion)

        var elegidos: Array<Uri>? = null
        assertTrue(cromo.onShowFileChooser(w, { elegidos = it }, Eleccion(captura = true)))
        val foto = shadowOf(a).nextStartedActivityForResult
        val salida = foto.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // With capture on, a camera intent is started whose EXTRA_OUTPUT is a content URI under
        // the authority packageName.fotos.
        assertEquals("${app.packageName}.fotos", salida.authority)
        shadowOf(a).receiveResult(foto.intent, Activity.RESULT_OK, null)
        // The camera returns no data, so the chooser gets the output URI it passed in.
        assertArrayEquals(arrayOf(salida), elegidos)
        cromo.onShowFileChooser(w, { elegidos = it }, Eleccion(captura = false))
        val galeria = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://fotos/1")))
        // Without capture, the gallery's result URI is passed through unchanged.
        assertArrayEquals(arrayOf(Uri.parse("content://fotos/1")), elegidos)
    }

    @Test fun laBienvenidaPidePermisosBateriaYGuardianUnaSolaVez() {
        // Touching a builds and starts the activity; the welcome dialog appears after 2.5 s.
        a
        pasan(2_500)
        assertEquals("⚔️ Bienvenido al Sistema", titulo())
        pulsar(AlertDialog.BUTTON_POSITIVE)
        val permisos = arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        // Accepting the welcome asks for camera and notifications together under request code 1.
        assertEquals(1 to permisos.toList(), pedidos())
        a.onRequestPermissionsResult(1, permisos, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        pasan(500)
        // Once both are granted, the battery optimization exemption is requested next.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierta()?.action)

        Estado.conSesion = true
        control.pause().resume()
        pasan(1_500)
        // With a session, returning to the app asks to enable the guardian after 1.5 s.
        assertEquals("🛡️ Activa el guardián", titulo())
        dialogo().dismiss()
        control.pause().resume()
        pasan(1_500)
        assertFalse(dialogo().isShowing)
        // After that dialog is dismissed, a later return shows no dialog and starts nothing, so
        // the prompt comes only once.
        assertNull(abierta())
    }
}
