package com.example.waijep.ui.wips

/** Output of the detector for each pointer event. */
data class GestureOutput(
    val claim: Boolean = false,
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val focalX: Float = 0f,
    val focalY: Float = 0f,
    /** Current state of the detector. */
    val kind: GestureKind = GestureKind.UNDECIDED,
) {
    /**
     * This compares floats exactly, so a zoom of 1.0001f counts. The focal point is ignored.
     */
    val hasTransform: Boolean get() = zoom != 1f || panX != 0f || panY != 0f

    companion object {
        val NONE = GestureOutput()
    }
}
