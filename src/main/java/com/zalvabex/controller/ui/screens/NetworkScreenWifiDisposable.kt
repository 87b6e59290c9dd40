/*
 * Clears the view model's Wi-Fi network list whenever the owning disposable effect is disposed,
 * whether it leaves composition or restarts on a key change.
 */
package com.zalvabex.controller.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.zalvabex.controller.viewmodel.SignViewModel

class NetworkScreenWifiDisposable(private val viewModel: SignViewModel) : DisposableEffectResult {
                                override fun dispose() {
                                    viewModel.clearWifiNetworks()
                                }
                            }
