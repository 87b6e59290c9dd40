/*
 * Groups sign configuration into one read-only value: delay and timezone settings, three pairs of
 * primary and secondary strings, and effect settings for countdowns, background, goals, penalties,
 * power plays and victories.
 */
package com.zalvabex.controller.data

/**
 * Every property is a val, so changing a setting means building a new instance, usually with
 * copy(); equals and hashCode compare all seventeen properties.
 */
data class SignSettings(
    val delayMode: String,
    val delaySeconds: Double,
    val timezone: String,
    val customPrimary: String,
    val customSecondary: String,
    val teamPrimary: String,
    val teamSecondary: String,
    val effectivePrimary: String,
    val effectiveSecondary: String,
    val pregameCountdown: EffectSetting,
    val postCountdown: EffectSetting,
    val backgroundEffects: List<EffectSetting>,
    val goalEffects: List<EffectSetting>,
    val penalty: EffectSetting,
    val powerPlay: EffectSetting,
    val victoryEffects: List<EffectSetting>,
)
