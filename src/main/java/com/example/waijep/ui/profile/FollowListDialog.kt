package com.example.waijep.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.OnyxCard
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.waijep.model.AppUser
import com.example.waijep.ui.components.Avatar

/**
 * Followers or following of one account; tapping a person passes them to [onOpen].
 */
@Composable
fun FollowListDialog(
    title: String,
    onLoad: suspend () -> Pair<List<AppUser>, String?>,
    onDismiss: () -> Unit,
    onOpen: (AppUser) -> Unit,
) {
    val users = remember { mutableStateOf<List<AppUser>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }

    LaunchedEffect(title) {
        val (list, err) = onLoad()
        users.value = list
        error.value = err
        loading.value = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar", color = SlateGrey) } },
        title = { Text(title, color = PureWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag("follow_list"),
            ) {
                when {
                    loading.value -> Text("Cargando...", color = SlateGrey, fontSize = 13.sp)
                    error.value != null -> Text(error.value ?: "", color = SlateGrey, fontSize = 13.sp)
                    users.value.isEmpty() -> Text("Todavía no hay nadie.", color = SlateGrey, fontSize = 13.sp)
                    else -> users.value.forEach { u ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpen(u) }
                                .padding(vertical = 8.dp)
                                .testTag("follow_list_user_${u.handle}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(u.avatarUrl, u.fullName, 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(u.fullName, color = PureWhite, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(u.handle, color = SlateGrey, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
        containerColor = OnyxCard,
    )
}
