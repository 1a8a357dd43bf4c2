package com.example.waijep.ui.wips

import androidx.compose.runtime.DisposableEffectResult
import com.example.waijep.model.FeedPost

// Turns immersive mode off for the post when the effect leaves the composition.
class ImmersiveChangeDisposable(
    private val onImmersiveChange: (String, Boolean) -> Unit,
    private val post: FeedPost
) : DisposableEffectResult {
    /**
     * Compose also calls this when the effect's keys change, not only on removal.
     */
    override fun dispose() {
        onImmersiveChange(post.id, false)
    }
}
