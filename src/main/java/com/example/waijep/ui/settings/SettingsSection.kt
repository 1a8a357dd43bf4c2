/*
 * Lists the settings sections, each carrying a Spanish title and a subtitle that summarizes what
 * the section contains.
 */
package com.example.waijep.ui.settings

/**
 * Declaration order sets each ordinal, so iterating entries yields the sections in this order.
 * Reordering the constants changes any listing built that way.
 */
internal enum class SettingsSection(val title: String, val subtitle: String) {
    ACCOUNT("Cuenta y perfil", "Tipo de cuenta, contraseña, verificación en dos pasos, cuentas vinculadas"),
    ACCOUNTS_SWITCH("Cuentas", "Cambia entre las cuentas de Waijep que has iniciado en este teléfono"),
    ACTIONS("Acciones", "Me gusta, favoritos, menciones y bloqueados"),
    NOTIFICATIONS("Notificaciones y comunicaciones", "Canales, preferencias de contenido, modo silencio"),
    APPEARANCE("Apariencia e interfaz", "Tema, idioma, accesibilidad"),
    PRIVACY("Privacidad y permisos", "Permisos del dispositivo, visibilidad, rastreo"),
    DATA("Uso de datos y almacenamiento", "Caché, red, calidad de medios"),
    SUPPORT("Soporte, información y legal", "Ayuda, legales, versión de la app")
}
