/*
 * Plain enum of the kinds of target a notification can refer to.
 */
package com.example.waijep.model

enum class NotificationTargetType {
    EVENT,
    STORY_PROFILE,
    STORY,
    POST,
    PROFILE,
    SECURITY_SYSTEM,
}
