package se.selronex.takt.ui.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import se.selronex.takt.core.strava.StravaAuth
import se.selronex.takt.core.strava.StravaCallback
import se.selronex.takt.core.strava.StravaException
import se.selronex.takt.core.strava.StravaFailure
import se.selronex.takt.core.strava.StravaReauthRequired
import se.selronex.takt.core.strava.UploadInProgress
import se.selronex.takt.data.SessionDao
import se.selronex.takt.strava.StravaTokenStore
import se.selronex.takt.strava.StravaUploader
import se.selronex.takt.strava.UploadOutcome

/**
 * Owns Strava state for one session: the connect round-trip records its CSRF
 * state in [StravaTokenStore], and uploads run on [uploadScope] rather than
 * [viewModelScope]. Upload results are mapped to [StravaEvent]s.
 *
 * The Connect/Upload/Uploaded [StravaButton] is derived from the stored tokens,
 * the observed session and the set of sessions currently uploading.
 */
class StravaViewModel(
    dao: SessionDao,
    private val tokenStore: StravaTokenStore,
    private val uploader: StravaUploader,
    private val auth: StravaAuth,
    private val sessionId: Long,
    private val uploadScope: CoroutineScope,
) : ViewModel() {

    /**
     * Buffered, so events sent while no one is collecting wait here; receiveAsFlow hands each
     * event to one collector only.
     */
    private val mutableEvents = Channel<StravaEvent>(Channel.BUFFERED)
    val events: Flow<StravaEvent> = mutableEvents.receiveAsFlow()

    /**
     * combine emits only after all three flows have emitted once; until then the state stays at
     * the default StravaUiState().
     */
    val state: StateFlow<StravaUiState> =
        combine(
            tokenStore.tokens,
            dao.observeSession(sessionId),
            uploader.uploading,
        ) { tokens, session, uploading ->
            val button = when {
                // An uploaded session shows Uploaded even when no tokens are stored, so this check
                // comes before the token check.
                session?.stravaUploaded == true -> StravaButton.Uploaded
                tokens != null -> StravaButton.Upload
                else -> StravaButton.Connect
            }
            StravaUiState(button, sessionId in uploading)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, StravaUiState())

    /** Records a new CSRF state, then passes the authorize URL to [launch]. */
    fun connect(launch: (String) -> Unit) {
        viewModelScope.launch {
            val stateNonce = StravaCallback.newState()
            // The nonce is stored before the browser opens, so the redirect's state can be checked
            // against it.
            tokenStore.setPendingState(stateNonce)
            launch(auth.authorizeUrl(stateNonce))
        }
    }

    /**
     * Runs the upload on [uploadScope]. [beforeUpload] is awaited before the
     * upload starts.
     */
    fun upload(beforeUpload: suspend () -> Unit = {}) {
        // Runs on uploadScope, not viewModelScope, so clearing this view model does not cancel it.
        uploadScope.launch {
            // If this throws, the upload never starts and no event is sent.
            beforeUpload()
            uploader.upload(sessionId)
                .onSuccess { outcome ->
                    mutableEvents.send(
                        when (outcome) {
                            is UploadOutcome.Uploaded -> StravaEvent.Uploaded
                            is UploadOutcome.AlreadyOnStrava -> StravaEvent.AlreadyOnStrava
                        },
                    )
                }
                .onFailure { e ->
                    // An upload for this session is already running; no event.
                    if (e is UploadInProgress) return@launch
                    // Failures that are not StravaException are reported as network failures.
                    mutableEvents.send(
                        when (e) {
                            is StravaReauthRequired -> StravaEvent.ReconnectNeeded
                            is StravaException -> StravaEvent.Failed(e.failure)
                            else -> StravaEvent.Failed(StravaFailure.Network)
                        },
                    )
                }
        }
    }
}
