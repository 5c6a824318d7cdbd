package br.com.pelratro.player

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        // Prefetch is not started for an activity that is already finishing.
        if (!isFinishing) {
            TmdbPrefetch.foreground(true)
            TmdbPrefetch.start(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before any setup, so an invalid install schedules no work and draws no
        // UI.
        if (!OrbitaIntegrity.valid(this)) {
            Toast
                .makeText(
                    this,
                    "Assinatura do aplicativo inválida. Instale a versão oficial do ÓRBITA.",
                    Toast.LENGTH_LONG,
                ).show()
            finish()
            return
        }
        OrbitaOrientation.apply(this)
        DeviceIdentity.getOrCreate(applicationContext)
        OrbitaCatalogWork.retireLegacyQueue(applicationContext)
        OrbitaCatalogWork.retireStalledQueueOn169(applicationContext)
        OrbitaCatalogWork.retireStalledQueueOn1717(applicationContext)
        // Background refresh of the installed list (conditional GET), once a network is up.
        OrbitaCatalogWork.enqueue(applicationContext)
        OrbitaDeviceAnnouncement.schedule(applicationContext)
        window.statusBarColor = Color.rgb(9, 13, 22)
        window.navigationBarColor = Color.rgb(9, 13, 22)
        setContent {
            OrbitaUpdateHost(this@MainActivity) {
                PlayerScreen()
            }
        }
        // Prefetch also starts here, but only when the layout rules allow it for this device's RAM
        // class.
        if (TvLayoutRules.shouldRunBackgroundPrefetch(TvDeviceSupport.isLowRamDevice(applicationContext))
        ) {
            TmdbPrefetch.start(applicationContext)
        }
    }

    override fun onStop() {
        // Every stop marks prefetch as background, and onStart switches it back to foreground.
        TmdbPrefetch.foreground(false)
        super.onStop()
    }
}
