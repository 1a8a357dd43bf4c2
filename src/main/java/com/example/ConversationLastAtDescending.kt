/*
 * Orders conversation items newest first: comparing b's lastAtMs to a's reverses the ascending
 * order.
 */
package com.example

import com.example.waijep.model.ConversationItem

private class ConversationLastAtDescending : Comparator<ConversationItem> {
    override fun compare(a: ConversationItem, b: ConversationItem): Int =
        compareValues(b.lastAtMs, a.lastAtMs)
}
