/*
 * Loads the licence text from the app's assets off the main thread and shows it on a scrolling
 * screen with a back button. produceState starts at null, so the body draws nothing until the read
 * finishes. After that, the read's Result picks between the text and the failure message.
 */
package se.selronex.takt.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import se.selronex.takt.R

/** The asset holding the app's own licence text. */
private const val LICENCE_ASSET = "LICENCE"

/**
 * The app's licence text. Shows the failure message when the text does not ship with the app or
 * cannot be read.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Null while loading.
    val text by produceState<Result<String>?>(null) {
        // The asset read is blocking I/O, so it runs on the IO dispatcher, and the result is
        // assigned back inside the produceState coroutine.
        value = withContext(Dispatchers.IO) {
            // runCatching turns a missing asset or a read error into a failed Result instead of a
            // crash, and use closes the reader on both paths.
            runCatching { context.assets.open(LICENCE_ASSET).bufferedReader().use { it.readText() } }
        }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.settings_licence_name)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                },
            )
        },
    ) { padding ->
        text?.let {
            // The Scaffold padding comes before verticalScroll so the scrolling area stays clear
            // of the top bar. The 16 dp after it pads the text inside the scrolled content.
            Text(
                it.getOrNull() ?: stringResource(R.string.settings_licence_failed),
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            )
        }
    }
}
