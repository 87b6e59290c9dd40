/*
 * Draws one row of a lazy log list by taking the element at index i as a LogEntry and passing it,
 * with the current source-visibility flag and team color, to LogEntryRow.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalvabex.controller.data.LogEntry

class LogsEntryItemContent(
                                private val items: List<*>,
                                private val teamPrimaryColor: androidx.compose.ui.graphics.Color,
                                private val showSources: MutableState<Boolean>,
                            ) {
                                @Composable
                                fun Item(scope: LazyItemScope, i: Int) {
                                    // The unchecked cast throws ClassCastException for a
                                    // non-LogEntry element, and an index outside items throws as
                                    // well.
                                    val entry = items[i] as LogEntry
                                    // Reading showSources.value here makes each row recompose when
                                    // the flag changes.
                                    LogEntryRow(entry, showSources.value, teamPrimaryColor)
                                }
                            }
