/*
 * Declares an activity with no behaviour beyond AppCompatActivity's.
 */
package com.welrovan.smart.android.contest;

import androidx.appcompat.app.AppCompatActivity;

public class LuckySpinActivity extends AppCompatActivity {
}
