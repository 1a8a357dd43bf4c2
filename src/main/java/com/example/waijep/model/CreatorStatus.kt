/*
 * Groups the creator, verification and eligibility flags with a list of requirement items.
 */
package com.example.waijep.model

data class CreatorStatus(
    val isCreator: Boolean,
    val isVerified: Boolean,
    val eligible: Boolean,
    val requirements: List<CreatorRequirement>,
)
