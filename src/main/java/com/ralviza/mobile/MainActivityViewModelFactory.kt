/*
 * Wraps an activity so that invoking it returns the activity's default view model factory.
 */
package com.ralviza.mobile

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class MainActivityViewModelFactory(
    private val activity: ComponentActivity,
) {
    operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
