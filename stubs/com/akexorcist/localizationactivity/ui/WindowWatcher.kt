/* Stand-in for the localization library com.akexorcist:localization (not served by a registry here), with the members this app calls, including its own variants (LocalizationFragmentActivity, printLogTag2): the per-app language is kept in preferences and applied to each activity and service context. */
package com.akexorcist.localizationactivity.ui

import androidx.lifecycle.lifecycleScope
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlinx.coroutines.launch

/** Calls back with whether the activity's window has a fold, each time its layout changes. */
fun watchFolds(activity: LocalizationFragmentActivity, onChange: java.util.function.Consumer<Boolean>) {
    activity.lifecycleScope.launch {
        try {
            WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).collect { info ->
                onChange.accept(info.displayFeatures.any { it is FoldingFeature })
            }
        } catch (e: Exception) {
            // No window information on this device: the screen stays as first reported.
        }
    }
}
