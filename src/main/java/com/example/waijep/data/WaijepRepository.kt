package com.example.waijep.data

import com.example.waijep.model.AppNotification
import com.example.waijep.model.ChatMessage
import com.example.waijep.model.Comment
import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.DynamicQrToken
import com.example.waijep.model.FeedPost
import com.example.waijep.model.FeedStreamItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.SmsMessage
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile
import com.example.waijep.model.ViewedProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SupervisorJob keeps one failing child from cancelling the other launched jobs.
 */
class WaijepRepository(
    private val api: ApiClient? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {

    /** Errores de red/servidor (401 → sesión caducada con mensaje específico). */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors = _errors.asSharedFlow()

    /** Sesión expirada (401). */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpired = _sessionExpired.asSharedFlow()

    private val _isChatConnected = MutableStateFlow(false)
    val isChatConnected = _isChatConnected.asStateFlow()

    private val _isBootstrapping = MutableStateFlow(false)
    val isBootstrapping = _isBootstrapping.asStateFlow()

    /** ID del usuario logueado. */
    internal var myUserId: String = ""

    private val _activeQrToken = MutableStateFlow<DynamicQrToken?>(null)
    val activeQrToken = _activeQrToken.asStateFlow()
    private val _isWsConnected = MutableStateFlow(false)
    val isWsConnected = _isWsConnected.asStateFlow()
    private var ticketVaultJob: Job? = null
    private var currentActiveEventId: String? = null

    /** Abre el Vault: pide tokens de check-in y cuenta atrás su validez. */
    fun openTicketVault(event: ConfirmedEvent) {
        // Stops any previous rotation first, so only one loop writes the QR; it also clears the
        // event id, which is set again below.
        closeTicketVault()
        currentActiveEventId = event.id
        _isWsConnected.value = true
        ticketVaultJob = scope.launch {
            while (isActive) {
                val fresh = getEventCheckinToken(event.id)
                // A missing token marks the connection down and retries every 5 s until the job is
                // cancelled.
                if (fresh == null) {
                    // Sin token: reintenta en 5 s.
                    _isWsConnected.value = false
                    delay(5_000)
                    continue
                }
                _isWsConnected.value = true
                // Clamps the lifetime to at least one second, so an expiresInSec of 0 or below
                // still shows a one-second countdown.
                val total = fresh.expiresInSec.coerceAtLeast(1)
                // The hash is the first 16 characters of the sha256 output, uppercased.
                val hash = sha256(fresh.token).take(16).uppercase()
                _activeQrToken.value = DynamicQrToken(
                    ticketId = event.ticketId, token = fresh.token, hash = hash,
                    remainingSec = total, expiresInSec = total, issuedAt = System.currentTimeMillis(), 0L,
                )
                // With total = 30, the QR shows 30 first, then 29 down to 1 at one-second steps,
                // and the trailing delay adds a last second, so each token is displayed for about
                // 30 s before a new one is requested.
                var rem = total - 1
                while (rem > 0) {
                    delay(1_000)
                    _activeQrToken.value = _activeQrToken.value?.copy(remainingSec = rem)
                    rem--
                }
                // Al expirar, pide un token nuevo.
                delay(1_000)
            }
        }
    }

    /** Cancela la rotación del token y limpia el QR activo. */
    fun closeTicketVault() {
        ticketVaultJob?.cancel()
        ticketVaultJob = null
        currentActiveEventId = null
        _isWsConnected.value = false
        _activeQrToken.value = null
    }

    /** Reemisión inmediata del token del evento activo. */
    fun forceRefreshToken() {
        // Does nothing when no vault is open.
        val eventId = currentActiveEventId ?: return
        // Failures here are silent; the rotation loop keeps running either way.
        launchSafe(report = false) {
            val fresh = getEventCheckinToken(eventId) ?: return@launchSafe
            val total = fresh.expiresInSec.coerceAtLeast(1)
            // Only replaces a QR that is already shown; if the vault was closed meanwhile, the
            // value stays null.
            _activeQrToken.value = _activeQrToken.value?.let { current ->
                current.copy(
                    token = fresh.token,
                    hash = sha256(fresh.token).take(16).uppercase(),
                    remainingSec = total, expiresInSec = total,
                    issuedAt = System.currentTimeMillis(),
                )
            }
        }
    }

    // ── Feed ─────────────────────────────────────────────────────────────────

    internal val _feedStream = MutableStateFlow<List<FeedStreamItem>>(emptyList())
    val feedStream = _feedStream.asStateFlow()
    internal val _stories = MutableStateFlow<List<StoryGroup>>(emptyList())
    val stories = _stories.asStateFlow()
    internal val _postComments = MutableStateFlow<Map<String, List<Comment>>>(emptyMap())
    val postComments = _postComments.asStateFlow()
    /**
     * Same flow as postComments, not a separate store.
     */
    val boardComments = postComments

    private val _wips = MutableStateFlow<List<FeedPost>>(emptyList())
    private val wips = _wips.asStateFlow()
    private val _highlights = MutableStateFlow<List<Highlight>>(emptyList())
    private val highlights = _highlights.asStateFlow()

    internal val _viewedProfile = MutableStateFlow<ViewedProfile?>(null)
    private val viewedProfile = _viewedProfile.asStateFlow()

     internal val _confirmedEvents = MutableStateFlow<List<ConfirmedEvent>>(emptyList())
     private val confirmedEvents = _confirmedEvents.asStateFlow()
     internal val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
     private val notifications = _notifications.asStateFlow()
     internal val _sentSmsList = MutableStateFlow<List<SmsMessage>>(emptyList())
     private val sentSmsList = _sentSmsList.asStateFlow()
     private val _groups = MutableStateFlow<List<ConversationItem>>(emptyList())
     private val groups = _groups.asStateFlow()
     internal val _directs = MutableStateFlow<List<ConversationItem>>(emptyList())
     private val directs = _directs.asStateFlow()
     internal val _activeChatMessages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())
     private val activeChatMessages = _activeChatMessages.asStateFlow()
     private val _receipts = MutableStateFlow<Map<String, List<Receipt>>>(emptyMap())
     internal val _userProfile = MutableStateFlow(blankProfile())
     private val userProfile = _userProfile.asStateFlow()

     private var activeConversationId: String? = null
     private var chatSocket: RealtimeSocket? = null
     private var localCounter = 0L

    /** Notificación de sistema. */
    var onSystemNotification: ((Int, String, String, String) -> Unit)? = null

     /** Publica el error; un 401 además señala la sesión expirada. */
     internal fun reportError(e: Throwable) {
         // Only status 401 triggers the expiry signal; every other failure gets the generic
         // message.
         if (e is ApiException && e.status == 401) {
             // Sesión caducada: mensaje específico y aviso de expiración.
             _errors.tryEmit("Tu sesión expiró. Inicia sesión de nuevo.")
             _sessionExpired.tryEmit(Unit)
         } else {
             _errors.tryEmit(userMessage(e))
         }
     }

     /** Lanza el bloque en el scope; si falla, informa el error cuando `report` es verdadero. */
    private fun launchSafe(report: Boolean = true, block: suspend () -> Unit) {
        scope.launch {
            // Cancellation is rethrown so cancelling the scope or job still stops the block and is
            // never reported as an error.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (report) reportError(e)
            }
        }
    }

        private class Receipt(val userId: String, val delivered: Long, val read: Long)
    }
