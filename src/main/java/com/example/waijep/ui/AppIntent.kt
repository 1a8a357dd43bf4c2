/*
 * Defines the closed set of requests that the tab screens can raise. Because the interface is
 * sealed, a when over AppIntent can be exhaustive, so adding a case makes every such handler cover
 * it.
 */
package com.example.waijep.ui

import com.example.waijep.model.ConfirmedEvent
import com.example.waijep.model.FeedPost
import com.example.waijep.model.GridMediaItem
import com.example.waijep.model.Highlight
import com.example.waijep.model.SpotlightEvent
import com.example.waijep.model.StoryGroup
import com.example.waijep.model.UserProfile

/** Lo que piden las pantallas de las pestañas; [WaijepViewModel.submitEvent] lo lleva a su acción. */
sealed interface AppIntent {
    data class OpenSpotlightEvent(val event: SpotlightEvent) : AppIntent
    data class OpenStory(val group: StoryGroup) : AppIntent
    data class RsvpEvent(val event: ConfirmedEvent) : AppIntent
    /**
     * Neither creation start carries data; whether the event is public or private depends on which
     * object is sent.
     */
    data object StartPublicEventCreation : AppIntent
    data object StartPrivateEventCreation : AppIntent
    data class ShowComments(val post: FeedPost) : AppIntent
    data object StartProfileEdit : AppIntent
    data object OpenHighlightPicker : AppIntent
    /**
     * The handler gets the owning profile together with the highlight.
     */
    data class OpenHighlight(val highlight: Highlight, val profile: UserProfile) : AppIntent
    data class OpenGridMedia(val item: GridMediaItem) : AppIntent
    data class ShowSettingsSheet(val profile: UserProfile) : AppIntent
}
