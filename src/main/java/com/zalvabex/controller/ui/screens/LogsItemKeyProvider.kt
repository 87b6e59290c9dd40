/*
 * Turns a key function of index and item into a per-index key lookup by fetching the item at that
 * index from items before calling key.
 */
package com.zalvabex.controller.ui.screens

class LogsItemKeyProvider(
                                    private val key: (Int, Any?) -> Any,
                                    private val items: List<*>,
                                ) : (Int) -> Any {
                                    override fun invoke(p1: Int): Any {
                                        return key(p1, items[p1])
                                    }
                                }
