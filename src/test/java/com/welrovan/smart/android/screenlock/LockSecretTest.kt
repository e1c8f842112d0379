/*
 * Drives the passcode and pattern activities under Robolectric to check that a secret is created
 * by entering it twice, stored in the shared lock setting, and then accepted or rejected on a
 * later start. Each test starts a fresh activity through start and feeds it digits with type or
 * strokes with drawPattern. It reads the outcome from the activity's result code, isFinishing and
 * the setting object. Order matters: a first entry and a matching confirmation come before any
 * result is set, and a verify run relies on a secret stored by an earlier step.
 */
package com.welrovan.smart.android.screenlock

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.welrovan.smart.android.R
import com.welrovan.smart.android.lock.PasscodeActivity
import com.welrovan.smart.android.lock.PatternActivity
import com.welrovan.smart.android.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.lock.pattern.LockPatternView
import com.welrovan.smart.android.screenlock.LockTestSupport.app
import com.welrovan.smart.android.screenlock.LockTestSupport.drawPattern
import com.welrovan.smart.android.screenlock.LockTestSupport.enterCode
import com.welrovan.smart.android.screenlock.LockTestSupport.idle
import com.welrovan.smart.android.screenlock.LockTestSupport.setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings' passcode and pattern screens: create a secret, check it, change it. */
@RunWith(RobolectricTestRunner::class)
class LockSecretTest {

    /**
     * Builds the intent and takes the activity through Robolectric's setup, so it is created,
     * started and resumed before the test touches its views.
     */
    private fun <T : Activity> start(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, cls)
        // Only Int and Boolean extras are supported: any other value fails the cast to Boolean
        // with a ClassCastException.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Enters the code, then waits out the slide to the next step. */
    private fun type(activity: Activity, code: String) {
        enterCode(activity.window.decorView, code)
        // idle(1000) advances the main looper clock by one second, running any tasks posted or
        // delayed within that span before the next entry.
        idle(1000)
    }

    @Test
    fun passcodeIsCreatedConfirmedAndChecked() {
        val create = start(PasscodeActivity::class.java)
        // Creating takes two equal entries; only after the second does the activity set RESULT_OK
        // and the code appear in recoveryPasscode.
        type(create, "1234")
        type(create, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals("1234", setting.recoveryPasscode)

        // A second start finds a stored code and runs in verify mode, which the verify title below
        // confirms.
        val verify = start(PasscodeActivity::class.java)
        type(verify, "4321")
        // A wrong code keeps the screen open and leaves the verify title in place.
        assertFalse(verify.isFinishing)
        assertEquals(app.getString(R.string.passcode_title_verify), verify.findViewById<TextView>(R.id.passcode_lock_title).text)
        type(verify, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
    }

    @Test
    fun confirmationMustMatch() {
        val create = start(PasscodeActivity::class.java)
        type(create, "1234")
        // A confirmation that differs from the first entry neither finishes the screen nor stores
        // a code.
        type(create, "5678")
        assertFalse(create.isFinishing)
        assertEquals("", setting.recoveryPasscode)
    }

    @Test
    fun changeAsksForTheOldPasscodeFirst() {
        // setRecoveryPasscode takes the code and its length; 4 matches the four digits.
        setting.setRecoveryPasscode("1234", 4)
        // The verify_n_create extra makes the screen check the old code before taking a new one,
        // so three entries follow: old, new and confirmation.
        val change = start(PasscodeActivity::class.java, "verify_n_create" to true)
        type(change, "1234")
        // After the right old code the screen stays open for the new code.
        assertFalse(change.isFinishing)
        type(change, "2468")
        type(change, "2468")
        assertEquals(Activity.RESULT_OK, shadowOf(change).resultCode)
        assertEquals("2468", setting.recoveryPasscode)
    }

    @Test
    fun newLengthCreatesASixDigitPasscode() {
        // A length extra of 6 asks for six digits; the result intent carries the length back and
        // the code is read with getRecoveryPasscode(6).
        val create = start(PasscodeActivity::class.java, "length" to 6)
        type(create, "123456")
        type(create, "123456")
        assertEquals(6, shadowOf(create).resultIntent.getIntExtra("length", 0))
        assertEquals("123456", setting.getRecoveryPasscode(6))
    }

    @Test
    fun patternIsDrawnTwiceStoredAsItsHashAndChecked() {
        // Cells are numbered row * 3 + column, so 0, 4, 8, 5 is the main diagonal followed by the
        // right cell of the middle row.
        val cells = listOf(0, 4, 8, 5)
        val create = start(PatternActivity::class.java)
        val view = create.findViewById<LockPatternView>(R.id.pattern_view)
        // A two-cell stroke is not taken as a first entry: the screen stays open, and the two
        // strokes that follow still form the create and confirm pair.
        drawPattern(view, listOf(0, 1))
        assertFalse(create.isFinishing)
        drawPattern(view, cells)
        drawPattern(view, cells)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        // The stored value equals patternToSha1 of the same cells, not the cell list itself;
        // Cell.of(it / 3, it % 3) turns, for example, 5 into row 1, column 2.
        assertEquals(LockPatternUtils.patternToSha1(cells.map { LockPatternView.Cell.of(it / 3, it % 3) }), setting.recoveryPattern)

        val verify = start(PatternActivity::class.java)
        val verifyView = verify.findViewById<LockPatternView>(R.id.pattern_view)
        // A wrong pattern on verify leaves the screen open.
        drawPattern(verifyView, listOf(0, 1, 2, 5))
        assertFalse(verify.isFinishing)
        // Advances the looper 2.5 seconds so that tasks delayed after the wrong stroke run before
        // the right pattern is drawn.
        idle(2500)
        drawPattern(verifyView, cells)
        // The right pattern finishes the verify run.
        assertTrue(verify.isFinishing)
    }
}
