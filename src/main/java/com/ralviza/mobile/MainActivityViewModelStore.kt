/*
 * Wraps an activity so that invoking it returns the activity's ViewModelStore.
 */
package com.ralviza.mobile

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class MainActivityViewModelStore(private val activity: ComponentActivity) {
    operator fun invoke(): ViewModelStore = activity.viewModelStore
}
