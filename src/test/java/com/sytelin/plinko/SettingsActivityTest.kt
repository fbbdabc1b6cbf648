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

    private fun stored() = listOf(
        prefs.getBoolean(SettingsActivity.KEY_INCREASE_ENABLED, false), prefs.getInt(SettingsActivity.KEY_INCREASE_THRESHOLD, 0),
        prefs.getBoolean(SettingsActivity.KEY_DECREASE_ENABLED, false), prefs.getInt(SettingsActivity.KEY_DECREASE_THRESHOLD, 0)
    )

    @Test
    fun saveBackAndLeavingStoreTheChoicesThatReopeningShows() {
        var controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Switch>(R.id.increaseSwitch).isChecked = true
        controller.get().findViewById<Spinner>(R.id.increaseThreshold).setSelection(4)
        controller.get().findViewById<Button>(R.id.settingsSaveButton).performClick()
        assertEquals(listOf(true, 5, false, 3), stored())
        assertTrue(controller.get().isFinishing)

        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Switch>(R.id.decreaseSwitch).isChecked = true
        controller.get().findViewById<Spinner>(R.id.decreaseThreshold).setSelection(9)
        controller.get().findViewById<Button>(R.id.settingsBackButton).performClick()
        assertEquals(listOf(true, 5, true, 10), stored())
        assertTrue(controller.get().isFinishing)

        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().findViewById<Switch>(R.id.increaseSwitch).isChecked = false
        controller.pause()
        assertEquals(listOf(false, 5, true, 10), stored())

        val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(false, reopened.findViewById<Switch>(R.id.increaseSwitch).isChecked)
        assertEquals("5", reopened.findViewById<Spinner>(R.id.increaseThreshold).selectedItem)
        assertEquals(true, reopened.findViewById<Switch>(R.id.decreaseSwitch).isChecked)
        assertEquals("10", reopened.findViewById<Spinner>(R.id.decreaseThreshold).selectedItem)
    }
}
