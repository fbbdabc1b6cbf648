/*
 * Shows and stores four settings in the private "plinko" shared preferences: two on/off flags and
 * two thresholds from 1 to 10. onCreate reads the saved values into two switches and two spinners,
 * which share one adapter. A threshold is stored as its number but shown as the spinner position
 * one lower. saveSettings writes all four values back when either button is tapped, before finish,
 * and again in onPause.
 */
package com.sytelin.plinko

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Keys under which saveSettings writes each value and onCreate reads it back.
     */
    companion object {
        const val KEY_INCREASE_ENABLED = "condition_increase_enabled"
        const val KEY_INCREASE_THRESHOLD = "condition_increase_threshold"
        const val KEY_DECREASE_ENABLED = "condition_decrease_enabled"
        const val KEY_DECREASE_THRESHOLD = "condition_decrease_threshold"
    }

    /**
     * Lazy because the Activity has no usable context while it is being constructed; first use
     * comes in onCreate.
     */
    private val prefs by lazy { getSharedPreferences("plinko", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val increaseSwitch = findViewById<Switch>(R.id.increaseSwitch)
        val decreaseSwitch = findViewById<Switch>(R.id.decreaseSwitch)
        val increaseThreshold = findViewById<Spinner>(R.id.increaseThreshold)
        val decreaseThreshold = findViewById<Spinner>(R.id.decreaseThreshold)

        // Spinner position p shows the value p + 1, so position 0 is "1" and position 9 is "10".
        val thresholdValues = (1..10).map { it.toString() }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, thresholdValues)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        increaseThreshold.adapter = adapter
        decreaseThreshold.adapter = adapter

        increaseSwitch.isChecked = prefs.getBoolean(KEY_INCREASE_ENABLED, false)
        decreaseSwitch.isChecked = prefs.getBoolean(KEY_DECREASE_ENABLED, false)
        // Clamped first so a stored number outside 1..10 still selects a real position: a stored 0
        // becomes 1, which is position 0, and the default 3 selects position 2.
        increaseThreshold.setSelection(prefs.getInt(KEY_INCREASE_THRESHOLD, 3).coerceIn(1, 10) - 1)
        decreaseThreshold.setSelection(prefs.getInt(KEY_DECREASE_THRESHOLD, 3).coerceIn(1, 10) - 1)

        // Back and Save act the same, saving and then closing.
        findViewById<Button>(R.id.settingsBackButton).setOnClickListener {
            saveSettings(increaseSwitch, decreaseSwitch, increaseThreshold, decreaseThreshold)
            finish()
        }

        findViewById<Button>(R.id.settingsSaveButton).setOnClickListener {
            saveSettings(increaseSwitch, decreaseSwitch, increaseThreshold, decreaseThreshold)
            finish()
        }
    }

    private fun saveSettings(
        increaseSwitch: Switch,
        decreaseSwitch: Switch,
        increaseThreshold: Spinner,
        decreaseThreshold: Spinner
    ) {
        prefs.edit()
            .putBoolean(KEY_INCREASE_ENABLED, increaseSwitch.isChecked)
            .putBoolean(KEY_DECREASE_ENABLED, decreaseSwitch.isChecked)
            .putInt(KEY_INCREASE_THRESHOLD, increaseThreshold.selectedItemPosition + 1)
            .putInt(KEY_DECREASE_THRESHOLD, decreaseThreshold.selectedItemPosition + 1)
            .apply()
    }

    override fun onPause() {
        // Saves only when the increase switch is found, so saveSettings is not handed a missing
        // view.
        if (findViewById<Switch?>(R.id.increaseSwitch) != null) {
            val increaseSwitch = findViewById<Switch>(R.id.increaseSwitch)
            val decreaseSwitch = findViewById<Switch>(R.id.decreaseSwitch)
            val increaseThreshold = findViewById<Spinner>(R.id.increaseThreshold)
            val decreaseThreshold = findViewById<Spinner>(R.id.decreaseThreshold)
            saveSettings(increaseSwitch, decreaseSwitch, increaseThreshold, decreaseThreshold)
        }
        super.onPause()
    }
}
