/*
 * Empty activity that gets all its behaviour from LocalizationActivity.
 */
package com.welrovan.smart.android;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;

public class WidgetAdder extends LocalizationActivity {
}
