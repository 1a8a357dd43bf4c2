/*
 * Builds the JSON body that sends an emoji as a sticker.
 */
package com.example.waijep.data

import org.json.JSONObject

internal suspend fun ApiClient.stickerPayload(emoji: String): JSONObject =
    JSONObject().put("sticker", emoji)
