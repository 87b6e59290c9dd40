/*
 * Removes the observer from the owner's lifecycle when the disposable effect that returned this
 * object is disposed, so the observer gets no lifecycle events once the effect has left
 * composition.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class HomeScreenLifecycleDisposable(
                        private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
                        private val observer: androidx.lifecycle.LifecycleEventObserver,
                    ) : DisposableEffectResult {
                        override fun dispose() {
                            lifecycleOwner.lifecycle.removeObserver(observer)
                        }
                    }
