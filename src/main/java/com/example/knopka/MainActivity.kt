package com.example.knopka

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.knopka.data.UpdateDeepLink
import com.example.knopka.ui.KnopkaApp
import com.example.knopka.ui.theme.KnopkaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Links that arrive later reach KnopkaApp through the activity's new-intent listeners.
        var launchDeepLinkUrl by mutableStateOf(UpdateDeepLink.linkFrom(intent))
        setContent {
            KnopkaTheme {
                KnopkaApp(
                    launchDeepLinkUrl = launchDeepLinkUrl,
                    onLaunchDeepLinkAccepted = {
                        UpdateDeepLink.consumeIntent(this, intent)
                        launchDeepLinkUrl = null
                    },
                )
            }
        }
    }
}
