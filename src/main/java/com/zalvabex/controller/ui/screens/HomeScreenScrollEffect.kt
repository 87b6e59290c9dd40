/*
 * Waits 100 ms, then animates the scroll to the bottom if the schedule is expanded, or back to the
 * top otherwise.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend  fun homeScreenScrollEffect(scrollState: ScrollState, scheduleExpanded: MutableState<Boolean>)
 {
                    // scheduleExpanded is read only after this delay, so a change during the wait
                    // decides the direction, and cancelling the caller's coroutine here skips the
                    // scroll entirely.
                    kotlinx.coroutines.delay(100)
                    if (scheduleExpanded.value) {
                        scrollState.animateScrollTo(scrollState.maxValue)
                    } else {
                        scrollState.animateScrollTo(0)
                    }
                }
