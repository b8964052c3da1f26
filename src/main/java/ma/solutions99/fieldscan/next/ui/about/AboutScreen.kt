/*
 * Shows the installed version, the publisher certificate's SHA-256 and the update progress
 * collected from the updater's state flow. Each state maps to a status line and optional art, and
 * an Available release adds its notes and an install button. Checks and installs are launched in
 * the view-model's scope. The daily-check switch mirrors updater.autoCheck in local state and
 * writes each change back.
 */
package ma.solutions99.fieldscan.next.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ma.solutions99.fieldscan.next.BuildConfig
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.VersionNames
import ma.solutions99.fieldscan.next.core.update.UpdatePolicy
import ma.solutions99.fieldscan.next.platform.AppUpdater
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton

/**
 * The installed version and its publisher, the update check with its status, the automatic daily
 * check setting, and the install of an available update.
 */
@Composable
fun AboutScreen(vm: AppViewModel, onBack: () -> Unit) {
    val updater = vm.updater
    val update by updater.state.collectAsState()
    // Seeded once from updater.autoCheck; the switch below reads this local state, and its handler
    // writes both this state and the updater.
    var autoCheck by remember { mutableStateOf(updater.autoCheck) }
    // Computed once per entry to the screen. Any exception from installed() yields null, which the
    // hint shows as unavailable. Only the first signer is shown.
    val publisher = remember { runCatching { updater.installed().signers.firstOrNull() }.getOrNull() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag(TestTags.ABOUT_BACK)) {
            Icon(FsIcons.back, contentDescription = "Back")
        }
        Text("About & updates", style = MaterialTheme.typography.headlineLarge)
        // The displayed version name comes from VersionNames.of applied to the build's version
        // code.
        Text("FieldScan Next ${VersionNames.of(BuildConfig.VERSION_CODE.toLong())}", style = MaterialTheme.typography.titleMedium)
        Hint(
            "Publisher certificate SHA-256: ${publisher ?: "unavailable"}",
            Modifier.testTag(TestTags.ABOUT_PUBLISHER),
        )
        Hint("Updates come only from ${UpdatePolicy.HOST} and are installed only when their checksum and publisher signature match.")

        // Runs in the view-model's scope, so leaving this screen does not cancel a check or a download.
        FsOutlineButton(
            "Check for updates",
            onClick = { vm.viewModelScope.launch { updater.check(true) } },
            modifier = Modifier.testTag(TestTags.ABOUT_CHECK_UPDATES),
            icon = FsIcons.checkUpdates,
        )
        // Available and Downloading show the download art, and Verifying and Installing show the
        // verified art. Idle, Checking, UpToDate and Failed show none.
        val art = when (update) {
            is AppUpdater.State.Available, is AppUpdater.State.Downloading -> R.drawable.art_update_download
            is AppUpdater.State.Verifying, is AppUpdater.State.Installing -> R.drawable.art_update_verified
            else -> null
        }
        art?.let { Image(painterResource(it), contentDescription = null, modifier = Modifier.size(96.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The verified icon appears only in the Installing state, next to its Verified status
            // text.
            if (update is AppUpdater.State.Installing) {
                Icon(FsIcons.verified, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
            // Tagged so that tests can read the line produced by status().
            Text(status(update), Modifier.testTag(TestTags.ABOUT_UPDATE_STATUS), style = MaterialTheme.typography.bodyLarge)
        }
        (update as? AppUpdater.State.Available)?.let { available ->
            if (available.release.notes.isNotBlank()) Hint(available.release.notes)
            // The install is launched in the view-model's scope with the release captured from the
            // Available state at composition.
            FsPrimaryButton(
                "Download and install",
                onClick = { vm.viewModelScope.launch { updater.install(available.release) } },
                icon = FsIcons.download,
            )
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Check for updates once a day", Modifier.weight(1f))
            Switch(
                checked = autoCheck,
                onCheckedChange = { autoCheck = it; updater.autoCheck = it },
                modifier = Modifier.testTag(TestTags.ABOUT_AUTO_UPDATES),
            )
        }
    }
}

/**
 * The when has no else, so every AppUpdater.State subtype needs a branch here for this to compile;
 * Failed shows the updater's own message.
 */
private fun status(state: AppUpdater.State): String = when (state) {
    AppUpdater.State.Idle -> "Not checked yet"
    AppUpdater.State.Checking -> "Checking for updates…"
    AppUpdater.State.UpToDate -> "FieldScan Next is up to date"
    is AppUpdater.State.Available -> "Version ${state.release.versionName} is available"
    is AppUpdater.State.Downloading -> "Downloading version ${state.release.versionName}…"
    is AppUpdater.State.Verifying -> "Checking the download…"
    is AppUpdater.State.Installing -> "Verified. Finish in the system installer."
    is AppUpdater.State.Failed -> state.message
}
