package com.example.waijep.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SlateGrey
import com.example.waijep.model.AppUser
import com.example.waijep.ui.components.Avatar
import com.example.waijep.ui.components.LoadedListDialog

/**
 * Followers or following of one account; tapping a person passes them to [onOpen].
 */
@Composable
fun FollowListDialog(
    title: String,
    onLoad: suspend () -> Pair<List<AppUser>, String?>,
    onDismiss: () -> Unit,
    onOpen: (AppUser) -> Unit,
) = LoadedListDialog(title, onLoad, onDismiss, listTag = "follow_list", emptyText = "Todavía no hay nadie.") { u ->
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
