/*
 * Preview data for a shared post, with thumbnail, caption and author details.
 */
package com.example.waijep.model

data class SharedPost(
    val id: String,
    val thumbUrl: String,
    val isVideo: Boolean,
    val caption: String,
    val authorName: String,
    val authorHandle: String,
)
