/*
 * Passes each background-sync switch value straight to the view model's setter.
 */
package com.ralviza.mobile

internal class BackgroundSyncToggle(
    private val viewModel: AppViewModel
) : Function1<Boolean, Unit> {
    override operator fun invoke(enabled: Boolean) {
        viewModel.setBackgroundSync(enabled)
    }
}
