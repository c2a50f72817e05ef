// Stand-in del sitio de Sistema.fit (el servidor propio del producto, que no se reconstruye aquí):
// un servidor HTTPS mínimo en 127.0.0.1:443 que hace de BASE y sirve una carpeta. El build hace su
// clave (-Dsitio.clave), el archivo hosts que lleva el nombre de BASE a esta máquina y el almacén
// de confianza de la JVM (argLine de surefire).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Sitio {
    @Volatile private var carpeta = File(".")

    /** Cuerpos de los POST a /api/estado ({"bloqueoApp":…}), en orden de llegada. */
    val posts = CopyOnWriteArrayList<String>()

    private var servidor: HttpsServer? = null

    /**
     * Sirve la carpeta: estado.json (GET /api/estado), app-version.json y sistemafit.apk; un archivo
     * que falta da 500, como un servidor que no puede leer sus datos. El servidor arranca la
     * primera vez y sigue para toda la JVM.
     */
    @Synchronized fun servir(dir: File) {
        carpeta = dir
        if (servidor != null) return
        val pase = "sistemafit".toCharArray()
        val clave = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("sitio.clave")).use { clave.load(it, pase) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(clave, pase) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { atender(it) }
            start()
        }
    }

    private fun atender(x: HttpExchange) {
        val ruta = x.requestURI.path
        // Sesión: una cookie sistemafit con valor (vacía es una sesión cerrada).
        val sesion = Regex("(^|;\\s*)sistemafit=[^;]+").containsMatchIn(x.requestHeaders.getFirst("Cookie") ?: "")
        var tipo = "application/json"
        val (codigo, cuerpo) = try {
            when {
                ruta == "/api/estado" && !sesion -> 401 to """{"error":"sin sesión"}"""
                ruta == "/api/estado" && x.requestMethod == "POST" -> {
                    posts += x.requestBody.readBytes().decodeToString()
                    200 to "{}"
                }
                ruta == "/api/estado" -> 200 to File(carpeta, "estado.json").readText()
                ruta == "/app-version.json" -> 200 to File(carpeta, "app-version.json").readText()
                ruta == "/sistemafit.apk" -> {
                    tipo = "application/vnd.android.package-archive"
                    200 to File(carpeta, "sistemafit.apk").readBytes()
                }
                else -> {
                    tipo = "text/html; charset=utf-8"
                    200 to "<html><body><h1>Sistema.fit</h1><p>$ruta</p></body></html>"
                }
            }
        } catch (e: Exception) {
            500 to """{"error":"${e.javaClass.simpleName}"}"""
        }
        val bytes = if (cuerpo is ByteArray) cuerpo else cuerpo.toString().toByteArray()
        x.responseHeaders.add("Content-Type", tipo)
        x.sendResponseHeaders(codigo, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }
}
