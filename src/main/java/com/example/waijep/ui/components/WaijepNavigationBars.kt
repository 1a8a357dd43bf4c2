/*
 * Draws the app's top and bottom navigation bars in Compose. Both bars are stateless: callers pass
 * in the selected tab, the counts and the click callbacks, and each bar only renders them and
 * forwards taps. The top bar shows a connection dot on the far left and search, quick-scan and
 * notification actions on the right, with a count badge capped at "9+". The bottom bar lays out
 * five tabs through the private NavTabItem, which derives its icon, colors and label weight from
 * one isSelected flag. The DIRECTS tab also stands for GROUPS: it lights up for either tab, and
 * its badge adds both unread counts.
 */
package com.example.waijep.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.ElectricCyanGlow
import com.example.ui.theme.OnAccent
import com.example.ui.theme.OnyxBlack
import com.example.ui.theme.OnyxCardBorder
import com.example.ui.theme.SlateGrey
import com.example.ui.theme.SlateGreyLight
import com.example.waijep.model.NavigationTab

/**
 * The caller owns all state, so notificationsCount and isConnected show new values only when they
 * are passed again on recomposition. Every callback defaults to a no-op, so a button the caller
 * does not wire up stays tappable but does nothing.
 */
@Composable
fun WaijepTopBar(
    selectedTab: NavigationTab,
    notificationsCount: Int = 0,
    onNotificationsClick: () -> Unit = {},
    onQuickScanClick: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    isConnected: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The background comes before the status-bar inset padding, so
    // the black also fills the area behind the status bar, while the content starts below it.
    // SpaceBetween pushes the dot and the action group to opposite edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(OnyxBlack)
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("waijep_top_bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Indicador de conexión (Izquierda absoluta)
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(if (isConnected) Color(0xFF2ECC71) else SlateGrey)
                .testTag("connection_dot")
        )

        // Acciones (Derecha absoluta)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Buscar
            IconButton(
                onClick = onSearchClick,
                modifier = Modifier.testTag("top_bar_search_button")
            ) {
                // The icon is shrunk to 22dp inside the IconButton's touch target. The scan and
                // notification icons use the same size and tint, so the three actions line up and
                // match.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "Buscar conectados",
                    modifier = Modifier.size(22.dp),
                    tint = SlateGreyLight
                )
            }

            // Escáner rápido
            IconButton(
                onClick = onQuickScanClick,
                modifier = Modifier.testTag("top_bar_scan_button")
            ) {
                Icon(
                    imageVector = Icons.Default.QrCodeScanner,
                    contentDescription = "Vincular Amigo QR",
                    modifier = Modifier.size(22.dp),
                    tint = SlateGreyLight
                )
            }

            // Notificaciones
            Box(contentAlignment = Alignment.TopEnd) {
                IconButton(
                    onClick = onNotificationsClick,
                    modifier = Modifier.testTag("top_bar_notifications_button")
                ) {
                    // The filled bell and the accent tint both depend on notificationsCount > 0. A
                    // count of zero, or any negative count, shows the outlined grey bell.
                    Icon(
                        imageVector = if (notificationsCount > 0) Icons.Default.Notifications else Icons.Outlined.Notifications,
                        contentDescription = "Notificaciones",
                        modifier = Modifier.size(22.dp),
                        tint = if (notificationsCount > 0) ElectricCyan else SlateGreyLight
                    )
                }
                // The badge is drawn after the IconButton inside a TopEnd-aligned Box. It
                // therefore overlays the button's upper-right corner, and the 6dp padding pulls it
                // inward from that corner.
                if (notificationsCount > 0) {
                    Box(
                        modifier = Modifier
                            .padding(top = 6.dp, end = 6.dp)
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(ElectricCyan),
                        contentAlignment = Alignment.Center
                    ) {
                        // The count is capped so the text fits the 16dp circle. For example, 5
                        // shows "5" and 12 shows "9+".
                        Text(
                            text = if (notificationsCount > 9) "9+" else notificationsCount.toString(),
                            color = OnAccent,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}

/**
 * If the caller passes neither unread count, the defaults of 4 and 2 still apply, and the directs
 * badge shows 6. Pass 0 for both to hide the badge. A tap always reports one fixed tab, so the
 * GROUPS tab is never emitted from this bar.
 */
@Composable
fun WaijepBottomNavBar(
    currentTab: NavigationTab,
    onTabSelected: (NavigationTab) -> Unit,
    groupsUnreadCount: Int = 4,
    directsUnreadCount: Int = 2,
    modifier: Modifier = Modifier
) {
    // The background and border come before the navigation-bar inset padding. The black fill and
    // the 1dp rectangular outline therefore cover the inset area behind the system navigation bar,
    // and the tabs sit above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(OnyxBlack)
            .border(1.dp, OnyxCardBorder)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("waijep_bottom_nav_bar")
    ) {
        // SpaceAround gives each of the five items equal space on both sides, and each item keeps
        // its own width. The fourth item is selected when currentTab is either DIRECTS or GROUPS,
        // and its badge is directsUnreadCount + groupsUnreadCount.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tab 1: Feed
            NavTabItem(
                tab = NavigationTab.FEED,
                isSelected = currentTab == NavigationTab.FEED,
                activeIcon = Icons.Filled.DynamicFeed,
                inactiveIcon = Icons.Outlined.DynamicFeed,
                onClick = { onTabSelected(NavigationTab.FEED) },
                testTag = "nav_tab_feed"
            )

            // Tab 2: Events
            NavTabItem(
                tab = NavigationTab.EVENTS,
                isSelected = currentTab == NavigationTab.EVENTS,
                activeIcon = Icons.Filled.ConfirmationNumber,
                inactiveIcon = Icons.Outlined.ConfirmationNumber,
                onClick = { onTabSelected(NavigationTab.EVENTS) },
                testTag = "nav_tab_events"
            )

            // Tab 3: WIPs
            NavTabItem(
                tab = NavigationTab.WIPS,
                isSelected = currentTab == NavigationTab.WIPS,
                activeIcon = Icons.Filled.PlayCircle,
                inactiveIcon = Icons.Outlined.PlayCircle,
                onClick = { onTabSelected(NavigationTab.WIPS) },
                testTag = "nav_tab_wips"
            )

            // Tab 4: Directs (DIRECTS/GROUPS grouped)
            NavTabItem(
                tab = NavigationTab.DIRECTS,
                isSelected = currentTab == NavigationTab.DIRECTS || currentTab == NavigationTab.GROUPS,
                activeIcon = Icons.AutoMirrored.Filled.Send,
                inactiveIcon = Icons.AutoMirrored.Outlined.Send,
                badgeCount = directsUnreadCount + groupsUnreadCount,
                onClick = { onTabSelected(NavigationTab.DIRECTS) },
                testTag = "nav_tab_directs"
            )

            // Tab 5: Profile
            NavTabItem(
                tab = NavigationTab.PROFILE,
                isSelected = currentTab == NavigationTab.PROFILE,
                activeIcon = Icons.Filled.Person,
                inactiveIcon = Icons.Outlined.Person,
                onClick = { onTabSelected(NavigationTab.PROFILE) },
                testTag = "nav_tab_profile"
            )
        }
    }
}

/**
 * Renders one tab as an icon over a label. The parent decides selection, and tab supplies only the
 * text, which serves both as the visible label and as the icon's contentDescription.
 */
@Composable
private fun NavTabItem(
    tab: NavigationTab,
    isSelected: Boolean,
    activeIcon: ImageVector,
    inactiveIcon: ImageVector,
    badgeCount: Int = 0,
    onClick: () -> Unit,
    testTag: String
) {
    // The interaction source is remembered, so the same instance survives recompositions. With
    // indication = null on the clickable, a press shows no ripple or highlight.
    val interactionSource = remember { MutableInteractionSource() }
    
    // clickable is applied before padding, so the padded area around the icon and label is part of
    // the touch target.
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 10.dp, vertical = 4.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Unread badge over the icon backdrop/glow circle shown when selected
        BadgedBox(
            badge = {
                if (badgeCount > 0) {
                    // Unlike the top bar's "9+" cap, the count is shown in full. For example, 4 +
                    // 2 shows "6" and 120 shows "120". The badge is left out entirely when the
                    // count is zero or negative.
                    Badge(
                        containerColor = ElectricCyan,
                        contentColor = OnAccent
                    ) {
                        Text(
                            text = badgeCount.toString(),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        ) {
            // The 36dp circle is always laid out and only changes its fill: the glow when
            // selected, transparent otherwise. Switching tabs therefore changes no sizes, and the
            // row does not shift.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) ElectricCyanGlow else Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                // The icon choice, its tint, and the label's color and weight all come from
                // isSelected. Flipping that one flag restyles the whole item consistently.
                Icon(
                    imageVector = if (isSelected) activeIcon else inactiveIcon,
                    contentDescription = tab.label,
                    modifier = Modifier.size(22.dp),
                    tint = if (isSelected) ElectricCyan else SlateGrey
                )
            }
        }

        // A fixed 2dp gap keeps the label close under the icon circle.
        Spacer(modifier = Modifier.height(2.dp))

        // The label uses tab.label as is. A longer label widens this item, and SpaceAround then
        // leaves less room around the other tabs.
        Text(
            text = tab.label,
            color = if (isSelected) ElectricCyan else SlateGrey,
            fontSize = 10.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
