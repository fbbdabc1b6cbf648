/*
 * Checks that SettingsActivity stores both streak rules in the "plinko" preferences when Save or
 * Back is tapped and when it pauses, finishes on either button, and shows the stored values when
 * opened again. The loop's cases run in order on the same preferences, so each expected list
 * includes what the earlier case saved.
 */
package com.sytelin.plinko

import android.content.Context
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("plinko", Context.MODE_PRIVATE)

    /**
     * Reads the four stored values with false and 0 as fallbacks, so a key never written shows as
     * false or 0.
     */
    private fun stored() = listOf(
        prefs.getBoolean(SettingsActivity.KEY_INCREASE_ENABLED, false), prefs.getInt(SettingsActivity.KEY_INCREASE_THRESHOLD, 0),
        prefs.getBoolean(SettingsActivity.KEY_DECREASE_ENABLED, false), prefs.getInt(SettingsActivity.KEY_DECREASE_THRESHOLD, 0)
    )

    @Test
    fun saveBackAndLeavingStoreTheChoicesThatReopeningShows() {
        // Save, then Back, each after turning one rule on at another threshold.
        listOf(
            listOf(R.id.increaseSwitch, R.id.increaseThreshold, 4, R.id.settingsSaveButton) to listOf(true, 5, false, 3),
            listOf(R.id.decreaseSwitch, R.id.decreaseThreshold, 9, R.id.settingsBackButton) to listOf(true, 5, true, 10)
        ).forEach { (change, expected) ->
            val (switch, spinner, position, button) = change
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<Switch>(switch).isChecked = true
            // Spinner position p shows threshold p + 1: 4 gives 5 and 9 gives 10.
            settings.findViewById<Spinner>(spinner).setSelection(position)
            settings.findViewById<Button>(button).performClick()
            // The first case also stores the untouched decrease threshold, 3, and the second keeps
            // the increase rule saved before.
            assertEquals(expected, stored())
            assertTrue(settings.isFinishing)
        }

        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Switch>(R.id.increaseSwitch).isChecked = false
        // Pausing alone, with no button tapped, stores the switched-off increase rule.
        controller.pause()
        assertEquals(listOf(false, 5, true, 10), stored())

        // A new activity must read back exactly what the pause stored.
        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(false, reopened.findViewById<Switch>(R.id.increaseSwitch).isChecked)
        assertEquals("5", reopened.findViewById<Spinner>(R.id.increaseThreshold).selectedItem)
        assertEquals(true, reopened.findViewById<Switch>(R.id.decreaseSwitch).isChecked)
        assertEquals("10", reopened.findViewById<Spinner>(R.id.decreaseThreshold).selectedItem)
    }
}
