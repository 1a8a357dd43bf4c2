package com.example.waijep.ui.wips

/** State of the gesture detector. */
enum class GestureKind { UNDECIDED, PASS_THROUGH, PINCH, PAN, ENDED }
