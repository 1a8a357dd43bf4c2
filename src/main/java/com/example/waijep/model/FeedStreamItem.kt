/*
 * Sealed type that lets one feed stream mix posts and spotlight events.
 */
package com.example.waijep.model

sealed interface FeedStreamItem {
    data class Post(val post: FeedPost) : FeedStreamItem
    data class Spotlight(val event: SpotlightEvent) : FeedStreamItem
}
