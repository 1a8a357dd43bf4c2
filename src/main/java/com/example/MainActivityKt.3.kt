package com.example

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.waijep.data.SavedAccount
import com.example.waijep.model.AppNotification
import com.example.waijep.model.AppUser
import com.example.waijep.model.ConversationItem
import com.example.waijep.model.CreateEventDraft
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.ViewedProfile
import com.example.waijep.ui.WaijepViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun dismissHighlightDelete(highlightToDelete: MutableState<Highlight?>) {
    highlightToDelete.value = null
}

@Composable
private fun HighlightDeleteText(h: Highlight) {
    Text("¿Eliminar la destacada \"${h.title}\"?")
}

@Composable
private fun ConfirmHighlightDeleteButton(
    viewModel: WaijepViewModel,
    h: Highlight,
    highlightToDelete: MutableState<Highlight?>
) {
    // Setting the value to null after the delete clears the pending deletion, so it cannot be
    // confirmed a second time.
    TextButton(onClick = {
        viewModel.deleteHighlight(h.id)
        highlightToDelete.value = null
    }) { androidx.compose.material3.Text("Eliminar") }
}

@Composable
private fun CancelHighlightDeleteButton(highlightToDelete: MutableState<Highlight?>) {
    TextButton(onClick = { highlightToDelete.value = null }) {
        androidx.compose.material3.Text("Cancelar")
    }
}

/** Cierra el panel de búsqueda de personas. */
private fun dismissUserSearch(showUserSearch: MutableState<Boolean>) {
    showUserSearch.value = false
}

/** Panel de búsqueda de personas. Tocar un resultado abre su perfil público (no el chat). */
private fun openSearchedUser(
    showUserSearch: MutableState<Boolean>,
    viewModel: WaijepViewModel,
    user: AppUser
) {
    // The search panel is hidden before the profile opens.
    showUserSearch.value = false
    viewModel.openUserProfile(user.handle)
}

/** Cierra el perfil que se está viendo. */
private fun closeViewedProfile(viewModel: WaijepViewModel) {
    viewModel.closeUserProfile()
}

fun followProfile2(_viewModel: WaijepViewModel) { _viewModel.toggleFollowViewed() }
/**
 * The viewed profile is closed before the chat opens.
 */
fun startChat2(_viewModel: WaijepViewModel, _vp: ViewedProfile) { _viewModel.closeUserProfile(); _viewModel.startDirectChat(_vp.handle) }
fun followers5(_viewModel: WaijepViewModel, _vp: ViewedProfile) { _viewModel.openFollowList(_vp.handle, true) }
fun following5(_viewModel: WaijepViewModel, _vp: ViewedProfile) { _viewModel.openFollowList(_vp.handle, false) }
fun viewEvents(_viewModel: WaijepViewModel, _vp: ViewedProfile) { _viewModel.openUserEvents(_vp.handle) }
fun viewMedia(_viewModel: WaijepViewModel, _it: GridMediaItem) { _viewModel.openMediaViewer(_it) }
fun openHighlightFromProfile(_viewModel: WaijepViewModel, _vp: ViewedProfile, _it: Highlight) { _viewModel.openHighlight(_it, _vp.avatarUrl) }
fun closeFollowList(_viewModel: WaijepViewModel) { _viewModel.closeFollowList() }
/**
 * The follow list is closed before the selected profile opens.
 */
fun openFollowListProfile(_viewModel: WaijepViewModel, _it: AppUser) { _viewModel.closeFollowList(); _viewModel.openUserProfile(_it.handle) }
fun closeSettings(_viewModel: WaijepViewModel) { _viewModel.closeSettings() }
fun loadSavedAccounts(_viewModel: WaijepViewModel) = _viewModel.savedAccounts()
fun switchAccount(_viewModel: WaijepViewModel, _it: SavedAccount) { _viewModel.switchAccount(_it) }
fun removeAccount(_viewModel: WaijepViewModel, it: String) { _viewModel.removeSavedAccount(it) }
fun addAccount(_viewModel: WaijepViewModel) { _viewModel.addAccount() }
/**
 * Settings are closed before logout, and the message is shown without checking the logout result.
 */
fun logoutClick(_viewModel: WaijepViewModel, _context: Context) { _viewModel.closeSettings(); _viewModel.logout(); Toast.makeText(_context, "Sesión cerrada", Toast.LENGTH_SHORT).show() }
fun dismissAddMembers(_addMembersFor: MutableState<ConversationItem?>) { _addMembersFor.value = null }
fun confirmAddMembers(_viewModel: WaijepViewModel, _group: ConversationItem, _addMembersFor: MutableState<ConversationItem?>, _context: Context, _membersVersion: MutableState<Int>, it: List<String>) {
    // The member picker is cleared before the request starts, so it is not left open while
    // waiting. A failed add closes it with no message.
    _addMembersFor.value = null
    // The version counter goes up only when the add succeeds, so readers keyed on it reload just
    // then. For example, 3 becomes 4.
    _viewModel.addGroupMembers(_group.id, it) { _ok ->
        if (_ok) { _membersVersion.value = _membersVersion.value + 1; Toast.makeText(_context, "Personas añadidas al grupo", Toast.LENGTH_SHORT).show() }
    }
}
fun closeComposerClick(_viewModel: WaijepViewModel) { _viewModel.closeComposer() }
fun publishPost(_viewModel: WaijepViewModel, _context: Context, _pendingMediaUri: Uri, _selectedMode: String, _caption: String, _withLocation: Boolean, _onResult: (String?) -> Unit) {
    // The callback runs whether or not there is an error. The success message appears only when
    // the error is null.
    _viewModel.publish(_pendingMediaUri, _selectedMode, _caption, _withLocation) { _error ->
        if (_error == null) { Toast.makeText(_context, if (_selectedMode == "STORY") "Historia publicada (dura 24 horas)" else "Publicación creada", Toast.LENGTH_SHORT).show() }
        _onResult(_error)
    }
}
fun closeStoriesViewer(_viewModel: WaijepViewModel) { _viewModel.closeStories() }
fun storyViewed(_viewModel: WaijepViewModel, it: String) { _viewModel.markStoryViewed(it) }
fun storyLiked(_viewModel: WaijepViewModel, it: String, toLiked: Boolean) { _viewModel.setStoryLiked(it, toLiked) }
fun storyDeleted(_viewModel: WaijepViewModel, it: String) { _viewModel.deleteStory(it) }
fun permissionPromptFinished(_viewModel: WaijepViewModel) { _viewModel.permissionPromptFinished() }
@OptIn(ExperimentalMaterial3Api::class)
fun finishPermissionPrompt(_coroutineScope: CoroutineScope, _sheetState: SheetState, _viewModel: WaijepViewModel) {
    // hide() suspends until the sheet is gone, so the prompt is marked finished only after the
    // sheet is closed. If this scope is cancelled first, permissionPromptFinished is never called.
    _coroutineScope.launch {
        _sheetState.hide()
        _viewModel.permissionPromptFinished()
    }
}
fun refreshToken2(_viewModel: WaijepViewModel, _context: Context) {
    _viewModel.forceRefreshToken(); Toast.makeText(_context, "Nuevo token solicitado vía Go WebSocket", Toast.LENGTH_SHORT).show()
}
fun onDismiss5(_viewModel: WaijepViewModel) { _viewModel.closeNotifications() }
fun markAllAsRead(_viewModel: WaijepViewModel) { _viewModel.markAllNotificationsAsRead() }
fun clearAllNotifications(_viewModel: WaijepViewModel) { _viewModel.clearAllNotifications() }
fun markNotifAsRead(_viewModel: WaijepViewModel, it: String) { _viewModel.markNotificationAsRead(it) }
fun onNotificationClick(_viewModel: WaijepViewModel, it: AppNotification) { _viewModel.handleNotificationClick(it) }
fun onDismiss8(_viewModel: WaijepViewModel) { _viewModel.closeComments() }
fun onPostComment(_viewModel: WaijepViewModel, it: String) { _viewModel.addComment(it) }
fun onDismiss11(_viewModel: WaijepViewModel) { _viewModel.closeCreateEventModal() }
/**
 * The message is shown right after submitting, without waiting for the event to be created.
 */
fun onCreate(_viewModel: WaijepViewModel, _context: Context, it: CreateEventDraft) { _viewModel.submitCreateEvent(it); Toast.makeText(_context, if (it.isPrivate) "Evento privado creado: avisando a tus invitados" else "Evento público creado: avisando a toda tu red en Waijep", Toast.LENGTH_LONG).show() }
fun currentScanEventId2(_scanningForEventId: State<String?>): String? { val t = _scanningForEventId.value; return t }
fun dismissScanner(_viewModel: WaijepViewModel) { _viewModel.closeQrScanner() }
/** Sin evento en escaneo solo muestra el código leído; con evento lo valida en segundo plano. */
fun onCodeScanned(_context: Context, _coroutineScope: CoroutineScope, _scanningForEventId: State<String?>, _viewModel: WaijepViewModel, _it: String) {
    // The state is read when the code arrives, not when this handler was built, so a scan follows
    // the event selected now.
    val eventId = currentScanEventId2(_scanningForEventId)
    // With no event being scanned, the raw code is only shown back and nothing is validated.
    if (eventId == null) {
        Toast.makeText(_context, "Código leído: $_it", Toast.LENGTH_SHORT).show()
    } else {
        _coroutineScope.launch {
            // The returned text is shown as it is, whether the ticket passes or not.
            val message = _viewModel.validateTicket(eventId, _it)
            Toast.makeText(_context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
fun saveProfileEdits(_viewModel: WaijepViewModel, _context: Context, _name: String, _handle: String, _bio: String, _avatar: String) {
    // The confirmation is shown right after the update call, whatever its outcome.
    _viewModel.updateProfile(_name, _handle, _bio, _avatar); Toast.makeText(_context, "Perfil profesional actualizado", Toast.LENGTH_SHORT).show()
}
fun closeEditProfile(_viewModel: WaijepViewModel) { _viewModel.closeProfileEditor() }
fun bgPhotoSettings2(onResult: (String?) -> Unit, _viewModel: WaijepViewModel, _context: Context, u: Uri) {
    // onResult gets the error or null in every case. The message is shown only on success.
    _viewModel.uploadAvatar(u) { err -> if (err == null) { Toast.makeText(_context, "Foto de perfil actualizada", Toast.LENGTH_SHORT).show() }; onResult(err) }
}
fun onDismissViewerClick(_viewModel: WaijepViewModel) { _viewModel.closeMediaViewer() }
fun onLikePost(_viewModel: WaijepViewModel, it: String) { _viewModel.toggleBoardItemLike(it) }
fun onSendTableComment(_viewModel: WaijepViewModel, it: String, c: String) { _viewModel.addBoardComment(it, c) }
/**
 * The post is deleted first, and then the viewer showing it is closed.
 */
fun onDelete13(_viewModel: WaijepViewModel, _m: GridMediaItem) { _viewModel.deletePost(_m.id); _viewModel.closeMediaViewer() }
