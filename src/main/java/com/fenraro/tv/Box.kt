package com.fenraro.tv

/** Where the original text sits on the source screen, as fractions of its width and height. */
data class Box(val x: Double, val y: Double, val width: Double, val height: Double)
