/*
 * Gives the lazy list a content type for each index, returning null for every index, so all rows
 * are treated as one type.
 */
package com.zalvabex.controller.ui.screens

class LogsItemContentTypeProvider(
                                private val items: List<*>,
                            ) : (Int) -> Any? {
                                override fun invoke(p1: Int): Any? {
                                    items[p1]
                                    return null
                                }
                            }
