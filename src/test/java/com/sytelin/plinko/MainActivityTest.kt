/*
 * Drives MainActivity under Robolectric by feeding round JSON straight into its AndroidBridge, or
 * through GamePage scripts, then reads the dashboard TextViews to check bank, effectiveness,
 * history and the next bet. Tests share the app's "plinko" preferences, seeding them before launch
 * to set the bank, rules or history and reading them afterwards to check what was persisted.
 * Within a test the order of rounds matters, because pending bets and streaks carry from one round
 * to the next, even across restarts.
 */
package com.sytelin.plinko

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Same preferences file the app reads at launch, so values written here must be committed
     * before launchMain to take effect.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("plinko", Context.MODE_PRIVATE)

    /**
     * Builds the bridge's round JSON from a digit string, one array element per character, so
     * payload(8, "101") gives outcome [1,0,1]; the expected slots equal the count of 1s, e.g.
     * "10110001" lands in slot 4.
     */
    private fun payload(rows: Int, outcome: String, state: String = "closed") =
        """{"state":"$state","rows":$rows,"outcome":[${outcome.toList().joinToString(",")}]}"""

    /**
     * Fetches the object MainActivity registered on its WebView as AndroidBridge, so tests call it
     * as the page would.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(gameWebView(activity)).getJavascriptInterface("AndroidBridge") as MainActivity.Bridge

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * All eight dashboard texts in dashboardIds order, so comparing two snapshots catches a change
     * in any field.
     */
    private fun dashboard(activity: MainActivity) = dashboardIds.map { text(activity, it) }

    /**
     * Joins next rows and next stake, e.g. "16 $5", or "— —" when no bet is pending.
     */
    private fun next(activity: MainActivity) = text(activity, R.id.nextRowsValue) + " " + text(activity, R.id.nextStakeValue)

    @Test
    fun startShowsSplashThenDashboardAndOpensSettings() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val splash = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals(R.drawable.sytelin_logo, shadowOf((splash.getChildAt(0) as ImageView).drawable).createdFromResId)

        // Advances the main looper past the 2 s splash; the dashboard checks below rely on it
        // having passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Virtual Bank: $1000.00", text(activity, R.id.bankValue))
        assertEquals("+0.00%", text(activity, R.id.effectivenessValue))
        assertEquals("https://plinko-game.example/play", shadowOf(gameWebView(activity)).lastLoadedUrl)
        assertTrue(shadowOf(gameWebView(activity)).getJavascriptInterface("AndroidBridge") is MainActivity.Bridge)

        activity.findViewById<Button>(R.id.settingsButton).performClick()
        // The click only records the started intent; building SettingsActivity from it checks that
        // the intent opens the settings screen, with both rules off and threshold 3 by default.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertFalse(settings.findViewById<Switch>(R.id.increaseSwitch).isChecked)
        assertFalse(settings.findViewById<Switch>(R.id.decreaseSwitch).isChecked)
        assertEquals("3", settings.findViewById<Spinner>(R.id.increaseThreshold).selectedItem)
        assertEquals("3", settings.findViewById<Spinner>(R.id.decreaseThreshold).selectedItem)
    }

    @Test
    fun collectorForwardsOnlyClosedPlayRoundsOfTheGameApi() {
        val activity = launchMain().get()
        val page = GamePage(activity)
        assertEquals("Collector connected · waiting for a completed Plinko round", text(activity, R.id.collectorStatus))
        val round = """{"game":{"state":"closed","outcome":[1,0,1,1,0,0,0,1]},"options":{"rows":8}}"""
        // A cashout command, a non-Plinko API path and an open round must all be ignored, so the
        // last-result subtitle stays empty.
        page.run("fetch('/api/Plinko/play', { body: JSON.stringify({ command: 'cashout' }) });", round)
        page.run("fetch('/api/Other/play', { body: JSON.stringify({ command: 'play' }) });", round)
        page.run("play();", round.replace("closed", "open"))
        assertEquals("", text(activity, R.id.lastResultSub))

        page.run("play();", round)
        assertEquals("8 rows · slot 4", text(activity, R.id.lastResultSub))
        // The reply carries no options, so the row count 10 has to come from the request body sent
        // through XMLHttpRequest; ten 0s give slot 0.
        page.run(
            "var x = new XMLHttpRequest(); x.open('POST', '/api/Plinko/play');" +
                "x.send(JSON.stringify({ command: 'play', options: { rows: 10 } }));",
            """{"game":{"state":"closed","outcome":[0,0,0,0,0,0,0,0,0,0]}}"""
        )
        assertEquals("10 rows · slot 0", text(activity, R.id.lastResultSub))
    }

    @Test
    fun completedRoundUpdatesDashboardAndSettlesOnlyACoveredBetOnItsRows() {
        // A $3 bank; the expected -99.70% matches (3 − 1000) / 1000 against the $1000 starting
        // bank.
        prefs.edit().putFloat("virtual_bank", 3f).commit()
        val activity = launchMain().get()
        val bridge = bridge(activity)
        bridge.onGameResponse(payload(8, "10110001"))
        assertEquals(
            listOf("Completed round received · history updated", "Virtual Bank: $3.00", "-99.70%", "0.40x", "8 rows · slot 4", "16", "$1", "History: 1/10 · rounds 1"),
            dashboard(activity)
        )
        // The pending bet is on 16 rows, so a 12-row round leaves the bank unchanged.
        bridge.onGameResponse(payload(12, "000000111111"))
        assertEquals("Virtual Bank: $3.00", text(activity, R.id.bankValue))
        bridge.onGameResponse(payload(16, "1111111100000000"))
        assertEquals("Virtual Bank: $1.80", text(activity, R.id.bankValue))
        // The third loss in a row leaves the stake alone while the increase rule is off.
        assertEquals("16 $5", next(activity))
        // The next stake, $5, exceeds the $1.80 bank, so this round is not settled.
        bridge.onGameResponse(payload(16, "0000000011111111"))
        assertEquals("Virtual Bank: $1.80", text(activity, R.id.bankValue))
    }

    @Test
    fun invalidPayloadsAndARepeatedRoundLeaveTheDashboard() {
        val activity = launchMain().get()
        val bridge = bridge(activity)
        bridge.onGameResponse(payload(8, "10110001"))
        val before = dashboard(activity)
        // Rows 7 and 17 fall outside 8 to 16, then an outcome shorter than its rows, a digit other
        // than 0 or 1, an open round, truncated JSON and a repeat of the first round; each payload
        // is the assertion message, so a failure names its input.
        listOf(
            payload(7, "1011000"), payload(17, "1".repeat(17)), payload(8, "1011000"), payload(8, "10110002"),
            payload(8, "10110011", "open"), "{\"state\":", payload(8, "10110001")
        ).forEach {
            bridge.onGameResponse(it)
            assertEquals(it, before, dashboard(activity))
        }
    }

    @Test
    fun historyKeepsTenNewestFirstAndAnOddRowCountClearsTheNextBet() {
        val activity = launchMain().get()
        val bridge = bridge(activity)
        (0..10).forEach { bridge.onGameResponse(payload(10, "1".repeat(it) + "0".repeat(10 - it))) }
        assertEquals("History: 10/10 · rounds 11", text(activity, R.id.historyValue))
        val stored = JSONArray(prefs.getString("history", null))
        // Newest first: index 0 holds slot 10 from the last round, index 9 slot 1 from the second.
        assertEquals(listOf(10, 1), listOf(0, 9).map { stored.getJSONObject(it).getInt("slot") })

        bridge.onGameResponse(payload(9, "101100010"))
        assertEquals("— —", next(activity))
    }

    private fun configure(increase: Int, decrease: Int) {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Switch>(R.id.increaseSwitch).isChecked = true
        settings.findViewById<Switch>(R.id.decreaseSwitch).isChecked = true
        // Spinner position is threshold − 1; SettingsActivityTest shows position 4 as "5".
        settings.findViewById<Spinner>(R.id.increaseThreshold).setSelection(increase - 1)
        settings.findViewById<Spinner>(R.id.decreaseThreshold).setSelection(decrease - 1)
        settings.findViewById<Button>(R.id.settingsSaveButton).performClick()
    }

    @Test
    fun streakRulesMoveTheNextStakeOneLadderStepOncePerStreak() {
        configure(increase = 2, decrease = 2)
        val activity = launchMain().get()
        val bridge = bridge(activity)
        // Each pair is a round and the next rows and stake expected after it, so the list order is
        // the streak history.
        val rounds = listOf(
            payload(8, "10110001") to "16 $1", payload(8, "11110000") to "16 $2", payload(8, "11101000") to "16 $1",
            payload(16, "1111110000000000") to "10 $3", payload(16, "0000111111000000") to "10 $2",
            payload(16, "1111100000000000") to "12 $2", payload(16, "1111111100000000") to "16 $5",
            payload(16, "0".repeat(16)) to "12 $1", payload(8, "00000000") to "16 $1"
        )
        rounds.forEach { (round, expected) ->
            bridge.onGameResponse(round)
            assertEquals(round, expected, next(activity))
        }
    }

    @Test
    fun restartRestoresBankHistoryPendingBetAndStreaks() {
        // Only the increase rule, at threshold 2, is on; the decrease rule stays off.
        prefs.edit().putBoolean("condition_increase_enabled", true).putInt("condition_increase_threshold", 2).commit()
        // Each round runs in a new activity, so bank, pending bet and streaks must come back
        // through the preferences.
        fun restartAndPlay(round: String) = bridge(launchMain().get()).onGameResponse(round)
        restartAndPlay(payload(8, "10110001"))
        restartAndPlay(payload(16, "1111111100000000"))
        val activity = launchMain().get()
        // Dropping the first text skips the collector status; 999.40 is 1000 − $1 + 0.4 × $1 on
        // the 16-row slot 8, and -0.06% is (999.40 − 1000) / 1000.
        assertEquals(
            listOf("Virtual Bank: $999.40", "-0.06%", "0.40x", "16 rows · slot 8", "16", "$10", "History: 2/10 · rounds 2"),
            dashboard(activity).drop(1)
        )
        bridge(activity).onGameResponse(payload(16, "0000000011111111"))
        // The restored $10 bet on 16 rows settles at 0.4x: 999.40 − 10 + 4 = 993.40.
        assertEquals("Virtual Bank: $993.40", text(activity, R.id.bankValue))
        assertEquals("16 $5", next(activity))
    }

    @Test
    fun malformedStoredHistoryIsDiscardedAtStart() {
        val good = """{"rows":8,"slot":4,"multiplier":0.4,"outcome":[1,0,1,1,0,0,0,1]}"""
        // The second entry lacks slot, multiplier and outcome; a count of 1 after one new round
        // shows the whole stored list was dropped, not just that entry.
        prefs.edit().putString("history", """[$good,{"rows":8}]""").commit()
        val activity = launchMain().get()
        bridge(activity).onGameResponse(payload(10, "0000000000"))
        assertEquals("History: 1/10 · rounds 1", text(activity, R.id.historyValue))
    }

    @Test
    fun statusShowsCollectorMessagesUnder180Characters() {
        val activity = launchMain().get()
        bridge(activity).onCollectorMessage("a".repeat(179))
        // At 180 characters the message is ignored, so the 179-character one stays shown.
        bridge(activity).onCollectorMessage("b".repeat(180))
        assertEquals("a".repeat(179), text(activity, R.id.collectorStatus))
    }

    @Test
    fun destroyTakesTheWebViewOutOfItsContainer() {
        val controller = launchMain()
        // A child count of 0 confirms the WebView was taken out of webContainer on destroy.
        controller.pause().stop().destroy()
        assertEquals(0, controller.get().findViewById<FrameLayout>(R.id.webContainer).childCount)
    }
}
