/*
 * Supplies the CreationExtras used for view model creation: the producer's result when it gives
 * one, otherwise the activity's defaults.
 */
package com.ralviza.mobile

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class MainActivityViewModelExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) {
    operator fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
