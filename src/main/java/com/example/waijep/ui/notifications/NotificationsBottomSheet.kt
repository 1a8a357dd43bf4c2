package com.example.waijep.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.electricCyan
import com.example.ui.theme.onyxCard
import com.example.ui.theme.onyxSurface
import com.example.ui.theme.pureWhite
import com.example.ui.theme.slateGrey
import com.example.waijep.model.AppNotification
import com.example.waijep.model.NotificationTargetType

/**
 * Bandeja de notificaciones: marcar todas leídas, limpiar y abrir cada una en su destino.
 * Tocar la fila entrega la notificación entera ([onOpenItem]); la flecha, sólo su id ([onOpen]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsBottomSheet(
    notifications: List<AppNotification>,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    onMarkAll: () -> Unit,
    onClear: () -> Unit,
    onOpenItem: (AppNotification) -> Unit,
) {
    val unread = notifications.count { !it.isRead }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = onyxSurface,
        modifier = Modifier.testTag("notifications_sheet"),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("NOTIFICACIONES", color = pureWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (unread == 0) "Todo al día" else "$unread sin leer",
                        color = slateGrey,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("notifications_unread"),
                    )
                }
                IconButton(onClick = onDismiss, content = closeIconLambda)
            }
            Row {
                TextButton(onClick = onMarkAll, enabled = unread > 0, modifier = Modifier.testTag("notifications_mark_all"), content = doneAllLambda)
                TextButton(onClick = onClear, enabled = notifications.isNotEmpty(), modifier = Modifier.testTag("notifications_clear"), content = clearLambda)
            }
            if (notifications.isEmpty()) {
                Text("No tienes notificaciones.", color = slateGrey, fontSize = 13.sp, modifier = Modifier.padding(vertical = 24.dp))
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(notifications, key = { it.id }) { n ->
                        NotificationRow(n, onOpen, onOpenItem)
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: AppNotification, onOpen: (String) -> Unit, onOpenItem: (AppNotification) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(onyxCard)
            .clickable { onOpenItem(n) }
            .padding(12.dp)
            .testTag("notification_${n.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot keeps its width when read, so titles stay aligned.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (n.isRead) onyxCard else electricCyan))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(n.title, color = pureWhite, fontSize = 14.sp, fontWeight = if (n.isRead) FontWeight.Normal else FontWeight.Bold)
            Text(n.message, color = slateGrey, fontSize = 13.sp)
            Text("${n.scope.label} · ${n.timestamp}", color = slateGrey, fontSize = 11.sp)
        }
        // Security/system notifications have no destination, so they get no arrow.
        if (n.targetType != NotificationTargetType.SECURITY_SYSTEM) {
            IconButton(onClick = { onOpen(n.id) }, modifier = Modifier.testTag("notification_open_${n.id}")) {
                Icon(Icons.Default.ChevronRight, contentDescription = "Abrir", tint = electricCyan)
            }
        }
    }
}
