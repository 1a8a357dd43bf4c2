package com.example.waijep.ui.messaging

import kotlin.jvm.internal.Lambda

// Turns an item-based content type function into an index-based one over the given list.
class SmsDispatcherContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Index must lie in 0 until items.size, or items[index] throws; a null content type is
     * returned unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
