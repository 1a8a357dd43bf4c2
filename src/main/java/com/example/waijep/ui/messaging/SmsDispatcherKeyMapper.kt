package com.example.waijep.ui.messaging

import kotlin.jvm.internal.Lambda

// Turns an item-based key function into an index-based one over the given list.
class SmsDispatcherKeyMapper(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Index must lie in 0 until items.size, or items[index] throws; the key depends only on the
     * item at that index.
     */
    override fun invoke(index: Int) = key(items[index])
}
