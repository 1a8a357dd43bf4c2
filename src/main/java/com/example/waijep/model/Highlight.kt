package com.example.waijep.model

// Modelos para la funcionalidad de Historias Destacadas
data class Highlight(
    val id: String,
    val title: String,
    val coverUrl: String,
    val items: List<StoryItem>
)
