/*
 * Shows a splash screen, then hosts a Plinko game page in a WebView and injects a script that
 * watches the page's fetch and XMLHttpRequest traffic for finished "play" rounds. Each closed
 * round reaches Bridge.onGameResponse as JSON. It is checked, turned into a slot and a multiplier
 * from a fixed low-risk table, and passed to acceptRound on the UI thread. acceptRound drops
 * repeats, keeps the ten newest rounds, and settles the pending recommendation against a virtual
 * bank that starts at 1000. It then builds the next recommendation from recommend and the streak
 * rules in updateBetConditions. All of this state is saved in the "plinko" SharedPreferences and
 * reloaded by initializeMainScreen, which must run before any bridge call because the TextViews
 * are lateinit.
 */
package com.sytelin.plinko

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.ArrayDeque
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val GAME_URL = "https://plinko-game.example/play"
        /**
         * The script sets a window flag on its first run, so injecting it at document start and
         * again in onPageFinished installs the hooks only once. It watches only requests whose
         * body parses as JSON with command 'play' and whose URL matches /api/Plinko/. rows is
         * taken from the response bets, then the response options, then the request options.
         * Script errors are caught so the page's own calls still return normally.
         */
        private const val COLLECTOR_JS = """(function(){
  if(window.__pgPlinkoHook) return; window.__pgPlinkoHook=true;
  function endpoint(url){return typeof url==='string' && /\/api\/Plinko\//i.test(url);}
  function parse(body){try{return typeof body==='string'?JSON.parse(body):null;}catch(e){return null;}}
  function forward(json,req){try{
    var g=json&&json.game; if(!g||g.state!=='closed'||!Array.isArray(g.outcome))return;
    var rows=(json.bets&&json.bets.rows)||(json.options&&json.options.rows)||(req.options&&req.options.rows);
    if(window.AndroidBridge&&rows) AndroidBridge.onGameResponse(JSON.stringify({state:g.state,rows:rows,outcome:g.outcome}));
  }catch(e){}}
  var f=window.fetch;
  if(f)window.fetch=function(input,init){var url=typeof input==='string'?input:(input&&input.url)||'';var req=parse(init&&init.body);
    return f.apply(this,arguments).then(function(resp){try{if(endpoint(url)&&req&&req.command==='play')resp.clone().json().then(function(j){forward(j,req);}).catch(function(){});}catch(e){}return resp;});};
  var X=window.XMLHttpRequest;
  if(X&&X.prototype){var open=X.prototype.open,send=X.prototype.send;
    X.prototype.open=function(method,url){this.__pgUrl=String(url||'');return open.apply(this,arguments);};
    X.prototype.send=function(body){var xhr=this,req=parse(body);if(endpoint(xhr.__pgUrl)&&req&&req.command==='play')xhr.addEventListener('load',function(){try{forward(JSON.parse(xhr.responseText),req);}catch(e){}});return send.apply(this,arguments);};}
  try{if(window.AndroidBridge)AndroidBridge.onCollectorMessage('Collector connected · waiting for a completed Plinko round');}catch(e){}
})();"""
    }
    /**
     * Its methods are called from JavaScript on a WebView thread, not the main thread, so every
     * view change is posted through runOnUiThread.
     */
    inner class Bridge {
        @JavascriptInterface
        fun onCollectorMessage(message: String) {
            runOnUiThread {
                // A message of 180 characters or more is ignored and leaves the current status
                // text unchanged.
                if (message.length < 180) status.text = message
            }
        }

        @JavascriptInterface
        fun onGameResponse(payload: String) {
            try {
                // Any parse failure lands in the empty catch, so a malformed payload is dropped
                // without a trace.
                val root = JSONObject(payload)
                if (root.optString("state") != "closed") return
                val rows = root.optInt("rows", -1)
                val outcomeArray = root.optJSONArray("outcome") ?: return
                // Only 8 to 16 rows are accepted, and the outcome must have exactly one entry per
                // row.
                if (rows < 8 || rows > 16 || outcomeArray.length() != rows) return
                // optInt turns a missing or non-numeric entry into -1, which the next check
                // rejects.
                val outcome = (0 until outcomeArray.length()).map { outcomeArray.optInt(it, -1) }
                if (outcome.any { it != 0 && it != 1 }) return
                // The slot is the number of 1s. For example, 16 rows with nine 1s give slot 9,
                // which maps to 1.0 in the 16-row table.
                val slot = outcome.sum()
                // The result is null only when no table exists for the row count or the slot is
                // outside it, and the round is then discarded.
                val multiplier = lowMultiplier(rows, slot) ?: return
                runOnUiThread { acceptRound(Round(rows, slot, multiplier, outcome)) }
            } catch (_: Exception) { }
        }
    }

    /**
     * The outcome is kept so the fingerprint and the saved history can rebuild the exact round.
     */
    data class Round(val rows: Int, val slot: Int, val multiplier: Double, val outcome: List<Int>)
    /**
     * The stake is one of the levels used by adjustBetLevel, shown without decimals in the UI.
     */
    data class Recommendation(val rows: Int, val stake: Double)

    private val prefs by lazy { getSharedPreferences("plinko", MODE_PRIVATE) }
    private lateinit var webView: WebView
    private lateinit var status: TextView
    private lateinit var effectivenessText: TextView
    private lateinit var bankText: TextView
    private lateinit var lastText: TextView
    private lateinit var lastSub: TextView
    private lateinit var rowsText: TextView
    private lateinit var stakeText: TextView
    private lateinit var historyText: TextView
    /**
     * 1000 is also the baseline that updateBank uses for the percentage shown.
     */
    private var virtualBank = 1000.0
    private var roundsSeen = 0
    /**
     * It is saved, so a repeated response after a restart is not counted twice.
     */
    private var lastFingerprint: String? = null
    private val history = ArrayDeque<Round>()
    /**
     * The recommendation is settled against whichever round arrives next, then replaced.
     */
    private var pending: Recommendation? = null
    /**
     * These hold the length of the current run of rounds below or above 1.0. The fired flags stop
     * a run from triggering more than once.
     */
    private var lowCount = 0
    private var highCount = 0
    private var lowFired = false
    private var highFired = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showStartupSplash()

        // The layout is inflated only after two seconds, and only if the activity is still alive.
        // If it finishes first, initializeMainScreen never runs and webView stays uninitialized.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                setContentView(R.layout.activity_main)
                initializeMainScreen()
            }
        }, 2_000L)
    }

    private fun showStartupSplash() {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(11, 11, 11))
        }
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.sytelin_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Plinko SyteLin"
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        root.addView(
            logo,
            FrameLayout.LayoutParams(dp(300), dp(300), Gravity.CENTER)
        )
        setContentView(root)
    }

    /**
     * The result is truncated, not rounded. For example, 300 at density 2.75 gives 825.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun initializeMainScreen() {
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        status = findViewById(R.id.collectorStatus)
        effectivenessText = findViewById(R.id.effectivenessValue)
        bankText = findViewById(R.id.bankValue)
        lastText = findViewById(R.id.lastResultValue)
        lastSub = findViewById(R.id.lastResultSub)
        rowsText = findViewById(R.id.nextRowsValue)
        stakeText = findViewById(R.id.nextStakeValue)
        historyText = findViewById(R.id.historyValue)
        // The bank is stored as a Float, so values lose precision when saved and read back.
        virtualBank = prefs.getFloat("virtual_bank", 1000.0f).toDouble()
        roundsSeen = prefs.getInt("rounds_seen", 0)
        lastFingerprint = prefs.getString("last_fingerprint", null)
        lowCount = prefs.getInt("condition_low_count", 0)
        highCount = prefs.getInt("condition_high_count", 0)
        lowFired = prefs.getBoolean("condition_low_fired", false)
        highFired = prefs.getBoolean("condition_high_fired", false)
        // restoreHistory writes to the TextViews and reads roundsSeen, so it must follow the
        // assignments and loads above.
        restoreHistory()
        updateBank()

        webView = WebView(this).apply {
            setBackgroundColor(Color.rgb(27, 29, 35))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // The interface is registered before the page loads, so the injected script finds
            // window.AndroidBridge on its first run.
            addJavascriptInterface(Bridge(), "AndroidBridge")
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // This runs on every page finish as a fallback for WebViews without
                    // document-start scripts. The script's own flag prevents installing the hooks
                    // twice.
                    view.evaluateJavascript(COLLECTOR_JS, null)
                    status.text = "Game loaded · waiting for a completed round"
                }
            }
        }
        findViewById<FrameLayout>(R.id.webContainer).addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The "*" origin rule runs the script in every frame before page scripts, so requests
            // made early in page load are also hooked.
            WebViewCompat.addDocumentStartJavaScript(webView, COLLECTOR_JS, setOf("*"))
        } else {
            status.text = "Update Android System WebView for early collector injection"
        }
        webView.loadUrl(GAME_URL)
    }

    private fun acceptRound(round: Round) {
        // The fingerprint joins the row count and the outcome bits, for example "8:01101001". It
        // is compared only with the previous round, so two identical rounds in a row count once.
        val fingerprint = "${round.rows}:${round.outcome.joinToString("")}"
        if (fingerprint == lastFingerprint) return
        lastFingerprint = fingerprint
        roundsSeen++
        history.addFirst(round)
        // The history is kept newest-first and capped at ten rounds.
        while (history.size > 10) history.removeLast()

        val bet = pending
        // The bet is settled only if the row count matches and the bank covers the stake. For
        // example, bank 1000, stake 5 and multiplier 0.4 give 1000 - 5 + 2 = 997.
        if (bet != null && bet.rows == round.rows && virtualBank >= bet.stake) {
            virtualBank = virtualBank - bet.stake + bet.stake * round.multiplier
        }

        val next = recommend(round.rows, round.multiplier, round.slot)
        // This runs even when next is null, so the streak counters advance on every accepted
        // round.
        val delta = updateBetConditions(round.multiplier)
        val adjustedNext = next?.copy(
            stake = adjustBetLevel(next.stake, delta)
        )
        pending = adjustedNext
        // All state is written in one batch. The -1 values below mean that no recommendation is
        // pending, and restoreHistory reads them that way.
        prefs.edit().apply {
            putFloat("virtual_bank", virtualBank.toFloat())
            putInt("rounds_seen", roundsSeen)
            putString("last_fingerprint", fingerprint)
            putString("history", serializeHistory())
            putInt("condition_low_count", lowCount)
            putInt("condition_high_count", highCount)
            putBoolean("condition_low_fired", lowFired)
            putBoolean("condition_high_fired", highFired)
            putInt("pending_rows", adjustedNext?.rows ?: -1)
            putFloat("pending_stake", (adjustedNext?.stake ?: -1.0).toFloat())
        }.apply()

        lastText.text = String.format(Locale.US, "%.2fx", round.multiplier)
        lastSub.text = "${round.rows} rows · slot ${round.slot}"
        rowsText.text = adjustedNext?.rows?.toString() ?: "—"
        stakeText.text = adjustedNext?.let { String.format(Locale.US, "$%.0f", it.stake) } ?: "—"
        historyText.text = "History: ${history.size}/10 · rounds $roundsSeen"
        status.text = "Completed round received · history updated"
        updateBank()
    }

    // ── Betting Conditions ────────────────────────────────────────────────────
    // Returns +1 (increase), -1 (decrease), or 0 (no adjustment) for the NEXT bet
    // based on how many consecutive rounds had multiplier < 1.00 or > 1.00.
    // A streak fires only once; it must be reset by the opposite result before it can fire again.
    private fun updateBetConditions(multiplier: Double): Int {
        // Both thresholds default to 3 and are clamped to 1 through 10.
        val lowThreshold = prefs.getInt(SettingsActivity.KEY_INCREASE_THRESHOLD, 3).coerceIn(1, 10)
        val highThreshold = prefs.getInt(SettingsActivity.KEY_DECREASE_THRESHOLD, 3).coerceIn(1, 10)
        // Both settings default to false, so the result stays 0 until they are enabled. The local
        // copies are cleared below to build the result.
        var lowStreakEnabled = prefs.getBoolean(SettingsActivity.KEY_INCREASE_ENABLED, false)
        var highStreakEnabled = prefs.getBoolean(SettingsActivity.KEY_DECREASE_ENABLED, false)

        when {
            multiplier < 1.0 -> {
                highCount = 0
                highFired = false
                // Because of short-circuit evaluation, lowCount stops growing once lowFired is
                // set. With threshold 3, the third round below 1.0 returns +1 and the fourth
                // returns 0.
                if (!lowFired && ++lowCount >= lowThreshold) {
                    lowFired = true
                    // When a low run fires, only the increase flag survives, so the decrease
                    // setting cannot cancel it.
                    highStreakEnabled = false
                } else {
                    lowStreakEnabled = false
                    highStreakEnabled = false
                }
            }
            multiplier > 1.0 -> {
                lowCount = 0
                lowFired = false
                if (!highFired && ++highCount >= highThreshold) {
                    highFired = true
                    lowStreakEnabled = false
                } else {
                    lowStreakEnabled = false
                    highStreakEnabled = false
                }
            }
            else -> {
                // An exact 1.0 result leaves the counts and fired flags unchanged and returns 0.
                lowStreakEnabled = false
                highStreakEnabled = false
            }
        }

        // This returns +1 only for a low run that has just fired and -1 only for a high run. Every
        // other case returns 0.
        return when {
            lowStreakEnabled && !highStreakEnabled -> 1
            highStreakEnabled && !lowStreakEnabled -> -1
            else -> 0
        }
    }

    private fun adjustBetLevel(baseBet: Double, delta: Int): Double {
        val levels = listOf(1.0, 2.0, 3.0, 5.0, 10.0)
        // A stake that is not in the list is treated as index 0. The index is then moved by delta
        // and clamped, so 3.0 with +1 gives 5.0 and 10.0 with +1 stays 10.0.
        val index = levels.indexOfFirst { abs(it - baseBet) < 0.0001 }.takeIf { it >= 0 } ?: 0
        return levels[(index + delta).coerceIn(0, levels.lastIndex)]
    }

    private fun updateBank() {
        bankText.text = String.format(Locale.US, "Virtual Bank: $%.2f", virtualBank)
        // The result is the percent change from 1000. For example, a bank of 1040 shows +4.00%.
        val perf = (virtualBank - 1000.0) / 1000.0 * 100.0
        effectivenessText.text = String.format(Locale.US, "%+.2f%%", perf)
        effectivenessText.setTextColor(if (perf >= 0.0) Color.rgb(255, 121, 0) else Color.rgb(180, 180, 180))
    }

    /**
     * Deterministic table keyed on the last completed round's rows, multiplier and slot.
     */
    private fun recommend(rows: Int, multiplier: Double, slot: Int): Recommendation? {
        // The tolerance absorbs floating-point error, since multipliers come from the table as
        // doubles.
        fun close(a: Double, b: Double) = abs(a - b) < 0.0001
        // Only 8, 10, 12, 14 and 16 rows have entries. Other row counts, and multipliers not
        // listed, give null, so no bet is pending for the next round.
        return when (rows) {
            16 -> when {
                close(multiplier, 0.4) -> Recommendation(16, 5.0)
                close(multiplier, 1.0) -> Recommendation(8, 3.0)
                close(multiplier, 1.1) -> Recommendation(10, 3.0)
                close(multiplier, 1.2) -> Recommendation(12, 2.0)
                // In the 16-row table, 1.4 appears at slots 3, 4, 12 and 13, so the slot picks
                // between the two branches.
                close(multiplier, 1.4) && (slot == 4 || slot == 12) -> Recommendation(14, 2.0)
                close(multiplier, 1.4) && (slot == 3 || slot == 13) -> Recommendation(16, 1.0)
                close(multiplier, 2.0) -> Recommendation(8, 1.0)
                close(multiplier, 9.0) -> Recommendation(10, 1.0)
                close(multiplier, 16.0) -> Recommendation(12, 1.0)
                else -> null
            }
            14 -> when {
                close(multiplier, 0.4) -> Recommendation(16, 3.0)
                close(multiplier, 1.0) -> Recommendation(16, 3.0)
                close(multiplier, 1.1) -> Recommendation(8, 2.0)
                close(multiplier, 1.3) -> Recommendation(10, 2.0)
                close(multiplier, 1.4) -> Recommendation(12, 1.0)
                close(multiplier, 2.0) -> Recommendation(14, 1.0)
                close(multiplier, 4.0) -> Recommendation(16, 1.0)
                close(multiplier, 8.0) -> Recommendation(8, 1.0)
                else -> null
            }
            12 -> when {
                close(multiplier, 0.4) -> Recommendation(16, 2.0)
                close(multiplier, 1.0) -> Recommendation(14, 2.0)
                close(multiplier, 1.1) -> Recommendation(16, 2.0)
                close(multiplier, 1.4) -> Recommendation(8, 1.0)
                close(multiplier, 1.7) -> Recommendation(10, 1.0)
                close(multiplier, 3.0) -> Recommendation(12, 1.0)
                close(multiplier, 10.0) -> Recommendation(14, 1.0)
                else -> null
            }
            10 -> when {
                close(multiplier, 0.4) -> Recommendation(16, 1.0)
                close(multiplier, 1.0) -> Recommendation(12, 1.0)
                close(multiplier, 1.1) -> Recommendation(14, 1.0)
                close(multiplier, 1.4) -> Recommendation(16, 1.0)
                close(multiplier, 3.0) -> Recommendation(8, 1.0)
                close(multiplier, 11.0) -> Recommendation(10, 1.0)
                else -> null
            }
            8 -> when {
                close(multiplier, 0.4) -> Recommendation(16, 1.0)
                close(multiplier, 1.0) -> Recommendation(10, 1.0)
                close(multiplier, 1.1) -> Recommendation(12, 1.0)
                close(multiplier, 2.2) -> Recommendation(14, 1.0)
                close(multiplier, 5.8) -> Recommendation(16, 1.0)
                else -> null
            }
            else -> null
        }
    }

    /** Low-risk multiplier table per row count, indexed by slot. */
    private fun lowMultiplier(rows: Int, slot: Int): Double? = when (rows) {
        // Each list has rows + 1 entries and is symmetric around the middle. getOrNull returns
        // null for any slot outside the list.
        8 -> listOf(5.8, 2.2, 1.1, 1.0, 0.4, 1.0, 1.1, 2.2, 5.8)
        9 -> listOf(4.2, 2.0, 1.5, 1.0, 0.7, 0.7, 1.0, 1.5, 2.0, 4.2)
        10 -> listOf(11.0, 3.0, 1.4, 1.1, 1.0, 0.4, 1.0, 1.1, 1.4, 3.0, 11.0)
        11 -> listOf(9.0, 3.0, 1.5, 1.3, 1.0, 0.7, 0.7, 1.0, 1.3, 1.5, 3.0, 9.0)
        12 -> listOf(10.0, 3.0, 1.7, 1.4, 1.1, 1.0, 0.4, 1.0, 1.1, 1.4, 1.7, 3.0, 10.0)
        13 -> listOf(10.0, 4.0, 3.0, 1.6, 1.2, 0.9, 0.7, 0.7, 0.9, 1.2, 1.6, 3.0, 4.0, 10.0)
        14 -> listOf(8.0, 4.0, 2.0, 1.4, 1.3, 1.1, 1.0, 0.4, 1.0, 1.1, 1.3, 1.4, 2.0, 4.0, 8.0)
        15 -> listOf(15.0, 5.0, 3.0, 2.0, 1.3, 1.1, 1.0, 0.7, 0.7, 1.0, 1.1, 1.3, 2.0, 3.0, 5.0, 15.0)
        16 -> listOf(16.0, 9.0, 2.0, 1.4, 1.4, 1.2, 1.1, 1.0, 0.4, 1.0, 1.1, 1.2, 1.4, 1.4, 2.0, 9.0, 16.0)
        else -> null
    }?.getOrNull(slot)


    /**
     * The rounds are written newest-first. restoreHistory uses addLast, so the same order comes
     * back.
     */
    private fun serializeHistory(): String {
        val array = JSONArray()
        history.forEach { round ->
            array.put(JSONObject().apply {
                put("rows", round.rows)
                put("slot", round.slot)
                put("multiplier", round.multiplier)
                put("outcome", JSONArray(round.outcome))
            })
        }
        return array.toString()
    }

    private fun restoreHistory() {
        try {
            // Any missing field or wrong type throws and clears the whole history, though labels
            // already set stay as they are.
            val array = JSONArray(prefs.getString("history", "[]"))
            // At most ten entries are read, matching the cap in acceptRound.
            for (i in 0 until minOf(array.length(), 10)) {
                val item = array.getJSONObject(i)
                val outcomeJson = item.getJSONArray("outcome")
                history.addLast(
                    Round(
                        item.getInt("rows"),
                        item.getInt("slot"),
                        item.getDouble("multiplier"),
                        (0 until outcomeJson.length()).map { outcomeJson.getInt(it) }
                    )
                )
            }
            if (history.isNotEmpty()) {
                val latest = history.first()
                lastText.text = String.format(Locale.US, "%.2fx", latest.multiplier)
                lastSub.text = "${latest.rows} rows · slot ${latest.slot}"
                val persistedRows = prefs.getInt("pending_rows", -1)
                val persistedStake = prefs.getFloat("pending_stake", -1.0f).toDouble()
                // The saved recommendation is used only when both values are positive. Otherwise
                // it is recomputed from recommend without the streak adjustment.
                val restored = if (persistedRows > 0 && persistedStake > 0.0) {
                    Recommendation(persistedRows, persistedStake)
                } else {
                    recommend(latest.rows, latest.multiplier, latest.slot)
                }
                if (restored != null) {
                    pending = restored
                    rowsText.text = restored.rows.toString()
                    stakeText.text = String.format(Locale.US, "$%.0f", restored.stake)
                }
                historyText.text = "History: ${history.size}/10 · rounds $roundsSeen"
            }
        } catch (_: Exception) {
            history.clear()
        }
    }

    override fun onDestroy() {
        // The check is needed because the splash delay can end the activity before the WebView is
        // created.
        if (::webView.isInitialized) {
            // The WebView is detached and its bridge removed before destroy, so the page can no
            // longer reach the activity.
            findViewById<FrameLayout>(R.id.webContainer).removeView(webView)
            webView.stopLoading()
            webView.removeJavascriptInterface("AndroidBridge")
            webView.destroy()
        }
        super.onDestroy()
    }
}
