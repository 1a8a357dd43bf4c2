/*
 * Notification audience or source categories, each carrying a Spanish display label.
 */
package com.example.waijep.model

enum class NotificationScope(val label: String) {
    VIP_FRIENDS("Amigos y Conexiones VIP"),
    ALL_FOLLOWERS("Todos los Seguidores"),
    SYSTEM("Sistema Waijep"),
    SECURITY("Seguridad JDS")
}
