// The start (a stand-in for the device): runs the app in Robolectric with the stand-in game page of
// GamePage.kt, plays each line of the rounds file as the game server's reply to a play request and
// prints the dashboard after each. Not run by a plain `mvn test`; see README.md.
package com.sytelin.plinko

import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlinkoLauncher {
    @Test
    fun play() {
        val activity = launchMain().get()
        val page = GamePage(activity)
        show(activity, "start")
        File(System.getProperty("rounds", "stubs/rounds.jsonl")).readLines().filter { it.isNotBlank() }.forEach {
            page.run("play();", it)
            show(activity, it)
        }
    }

    private fun show(activity: MainActivity, title: String) {
        println("> $title")
        dashboardIds.forEach { println("    " + activity.findViewById<TextView>(it).text) }
    }
}
