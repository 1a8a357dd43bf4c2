/*
 * Holds the fixed emoji palette for the chat as an ordered, read-only list of pairs of category
 * name and emoji; there is no behavior here.
 */
package com.example.waijep.data

/**
 * Stickers del chat: (nombre de la categoría, emojis). La primera categoría es la inicial.
 */
object Stickers {
    /**
     * Items are Strings, not Chars, because some, such as ✌️ and ❤️, are several code points long;
     * Caras has 24 entries and each other category has 12.
     */
    val categories: List<Pair<String, List<String>>> = listOf(
        "Caras" to listOf(
            "😀", "😂", "🤣", "😊", "😍", "🥰", "😘", "😎", "🤩", "🥳", "😜", "🤔",
            "😴", "😢", "😭", "😡", "🤯", "😱", "🙄", "😇", "🤗", "😏", "🥺", "😬",
        ),
        "Gestos" to listOf(
            "👍", "👎", "👏", "🙌", "🙏", "🤝", "👋", "✌️", "🤞", "👌", "💪", "🤙",
        ),
        "Amor" to listOf(
            "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "💕", "💖", "💘",
        ),
        "Animales" to listOf(
            "🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐨", "🐯", "🦁", "🐸", "🐵",
        ),
        "Comida" to listOf(
            "🍕", "🍔", "🌮", "🌯", "🍟", "🍣", "🍩", "🍪", "🍰", "🍫", "☕", "🍺",
        ),
        "Fiesta" to listOf(
            "🎉", "🎊", "🎈", "🎁", "🎂", "🎶", "🎵", "💃", "🕺", "🔥", "✨", "⭐",
        ),
    )
}
