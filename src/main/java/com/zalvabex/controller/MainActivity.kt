package com.zalvabex.controller

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.compose.material3.MaterialTheme
import com.zalvabex.controller.viewmodel.SignViewModel

class MainActivity : ComponentActivity() {
    private var appStarted = false

    // The app starts whether or not the permission is granted.
    private val localNetworkPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            startApp()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The local network permission is requested only on API 37 and above, and only if not yet
        // granted. Otherwise the UI starts at once.
        if (Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED
        ) {
            localNetworkPermissionLauncher.launch("android.permission.ACCESS_LOCAL_NETWORK")
        } else {
            startApp()
        }
    }

    private fun startApp() {
        // startApp is reached from onCreate and from the permission callback. The flag limits
        // setContent to one call per activity instance.
        if (appStarted) {
            return
        }
        appStarted = true
        // ViewModelProvider scopes the view model to this activity, so it survives configuration
        // changes.
        val viewModel = ViewModelProvider(this)[SignViewModel::class.java]
        setContent {
            MaterialTheme {
                NHLSignApp(viewModel, window)
            }
        }
    }
}
