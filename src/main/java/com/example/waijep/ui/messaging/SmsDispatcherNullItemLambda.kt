package com.example.waijep.ui.messaging

import kotlin.jvm.internal.Lambda

// Default content type for list items: every item maps to null.
object SmsDispatcherNullItemLambda : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item shares the same null content type.
     */
    override fun invoke(it: Any?) = null
}
