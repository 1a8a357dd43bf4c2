/*
 * Builds the JSON body that shares a post, with its id under post_id.
 */
package com.example.waijep.data

import org.json.JSONObject

internal suspend fun ApiClient.sharedPostPayload(postId: String): JSONObject =
    JSONObject().put("post_id", postId)
