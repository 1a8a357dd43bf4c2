/*
 * Lists the app's navigation tabs, each with its display label.
 */
package com.example.waijep.model

enum class NavigationTab(val label: String) {
    FEED("Principal"),
    EVENTS("Eventos"),
    WIPS("wips"),
    GROUPS("Grupos"),
    DIRECTS("Chat"),
    PROFILE("Perfil"),
}
