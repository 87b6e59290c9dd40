/*
 * Manual output settings where only type, color and brightness are required; the effect colors,
 * color mode and speed 50 have defaults.
 */
package com.zalvabex.controller.network

data class ManualOutputState(
    val type: String,
    val color: String?,
    val brightness: Int,
    val effectName: String? = null,
    val colorMode: String = "custom_colors",
    val color1: String = "#00FF00",
    val color2: String = "#FFFFFF",
    val speed: Int = 50
)
