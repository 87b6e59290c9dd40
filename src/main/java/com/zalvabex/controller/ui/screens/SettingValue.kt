package com.zalvabex.controller.ui.screens

// Helper data class for settings items
internal data class SettingValue(val name: String, val duration: String? = null)
