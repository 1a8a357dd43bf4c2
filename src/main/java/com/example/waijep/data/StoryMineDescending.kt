package com.example.waijep.data

import com.example.waijep.model.StoryGroup

/**
 * Orders my own story group ahead of the others (descending, so `true` comes first).
 */
class StoryMineDescending : Comparator<StoryGroup> {
    /**
     * Arguments swapped, so true (mine) sorts before false.
     */
    override fun compare(a: StoryGroup, b: StoryGroup): Int = (b.isMine).compareTo(a.isMine)
}
