package com.example.waijep.data

import com.example.waijep.model.StoryGroup

/**
 * Applies [previous] first, then puts groups with unseen stories ahead of seen ones.
 */
class StoryUnseenThenDescending(
    private val previous: Comparator<StoryGroup>,
) : Comparator<StoryGroup> {
    override fun compare(a: StoryGroup, b: StoryGroup): Int {
        val byPrevious = previous.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // Reached only on a tie; swapped arguments put unseen (true) first.
        return b.hasUnseen.compareTo(a.hasUnseen)
    }
}
