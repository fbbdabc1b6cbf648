// Stand-in for the host's part of the game page. Robolectric's WebView loads nothing and runs no
// script, and the game's server can't be had: this launches MainActivity as the launcher would,
// finishes the page load, runs the script that the app evaluated with Rhino, and gives the page a
// fetch and an XMLHttpRequest whose stand-in game server answers each request with a given reply.
package com.sytelin.plinko

import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import java.time.Duration
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity from the launcher intent and lets the 2 s splash pass. */
fun launchMain(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    return controller
}

/** The game page's WebView, which MainActivity puts into its webContainer. */
fun gameWebView(activity: MainActivity) = activity.findViewById<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView

/** The dashboard's texts: status, bank, effectiveness, last result and its rows and slot, next rows, next stake, history. */
val dashboardIds = listOf(
    R.id.collectorStatus, R.id.bankValue, R.id.effectivenessValue, R.id.lastResultValue,
    R.id.lastResultSub, R.id.nextRowsValue, R.id.nextStakeValue, R.id.historyValue
)

class GamePage(activity: MainActivity) {
    private val scope: Scriptable

    init {
        val webView = gameWebView(activity)
        val shadow = shadowOf(webView)
        shadow.webViewClient.onPageFinished(webView, shadow.lastLoadedUrl)
        scope = enter { cx ->
            cx.initStandardObjects().also {
                ScriptableObject.putProperty(it, "AndroidBridge", Context.javaToJS(shadow.getJavascriptInterface("AndroidBridge"), it))
            }
        }
        run(PAGE)
        run(shadow.lastEvaluatedJavascript)
    }

    /** Runs [js] in the page; the stand-in server answers each of its requests with [reply]. */
    fun run(js: String, reply: String = "") = enter { cx ->
        ScriptableObject.putProperty(scope, "reply", reply)
        cx.evaluateString(scope, js, "page", 1, null)
        cx.processMicrotasks()
    }

    private fun <T> enter(block: (Context) -> T): T {
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            cx.optimizationLevel = -1
            return block(cx)
        } finally {
            Context.exit()
        }
    }

    private companion object {
        const val PAGE = """var window = this;
function Response(text) { this.text = text; }
Response.prototype.clone = function () { return new Response(this.text); };
Response.prototype.json = function () { var text = this.text; return new Promise(function (done) { done(JSON.parse(text)); }); };
function fetch(url, init) { return Promise.resolve(new Response(reply)); }
function XMLHttpRequest() { this.loads = []; }
XMLHttpRequest.prototype.open = function (method, url) {};
XMLHttpRequest.prototype.addEventListener = function (type, listener) { if (type === 'load') this.loads.push(listener); };
XMLHttpRequest.prototype.send = function (body) { this.responseText = reply; this.loads.forEach(function (load) { load(); }); };
function play() { return fetch('https://plinko-game.example/api/Plinko/play', { method: 'POST', body: JSON.stringify({ command: 'play' }) }); }
"""
    }
}
