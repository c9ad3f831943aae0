/*
 * Passes each auto-copy switch value straight to the view model's setter.
 */
package com.ralviza.mobile

internal class AutoCopyToggle(
    private val viewModel: AppViewModel
) : Function1<Boolean, Unit> {
    override operator fun invoke(enabled: Boolean) {
        viewModel.setAutoCopy(enabled)
    }
}
