package cn.lorratra.pinkago

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start (`mvn -B test -Dtest=Launch`, see README): launches the app and plays the Dart side's
 * calls from the file -Dpinkago.calls, one a line: `<channel> <method> [JSON arguments]`, or
 * `intent <uri>` to hand the running activity a new intent.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        System.getProperty("pinkago.androidId")?.let {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, it)
        }
        val controller = launch(System.getProperty("pinkago.link"))
        val messenger = controller.messenger
        for (channel in messenger.handlers.keys) {
            messenger.dartHandlers[channel] = { println("native -> dart: $channel ${it.method} ${it.arguments}") }
        }
        for (line in File(System.getProperty("pinkago.calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 3)
            println("dart -> native: $line")
            if (words[0] == "intent") {
                controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
                continue
            }
            val arguments = words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
            println("  answer: ${messenger.call(words[0], words[1], arguments)}")
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
