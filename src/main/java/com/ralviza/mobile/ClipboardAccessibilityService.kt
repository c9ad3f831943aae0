package com.ralviza.mobile

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** How background sync learns of the phone's clipboard changes while the app is away. */
class ClipboardAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        SyncCompanionService.instance?.phoneClipboardChanged()
    }

    override fun onInterrupt() {}
}
