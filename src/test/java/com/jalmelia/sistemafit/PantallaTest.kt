package com.jalmelia.sistemafit

import android.app.NotificationManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    @Test fun arrancaConCanalesYCargaLaWeb() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(CANAL_MISION).importance)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = a.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("$BASE/", shadowOf(web).lastLoadedUrl)
    }
}
