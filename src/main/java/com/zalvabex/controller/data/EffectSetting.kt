/*
 * Plain value holding an effect, duration string and unit; slot optional.
 */
package com.zalvabex.controller.data

data class EffectSetting(
    val slot: Int? = null,
    val effect: String,
    val duration: String,
    val unit: String,
)
