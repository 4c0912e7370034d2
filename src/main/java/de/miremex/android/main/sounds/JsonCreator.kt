/*
 * Reads a raw text resource of sound file names line by line, turns each name into a display name,
 * and logs the result as JSON. logSoundsJson calls create with a resource id and a starting id.
 * create strips the file extension and known category tags, swaps underscores for spaces, marks
 * loops with " loop", and gives each line the next id. Nothing is returned or stored: the JSON
 * exists only in the log, written in the finally block after the stream is closed.
 */
package de.miremex.android.main.sounds

import android.content.Context

import com.google.gson.Gson

import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.sounds.model.JsonSound

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class JsonCreator(val context: Context) {


    /**
     * Tags removed from each name in this order; prefixes end and suffixes start with an
     * underscore, so the separator is removed with the tag.
     */
    private val soundTags: List<String> = listOf(
            "animal_", "comic_", "instr_", "loop_", "pad_", "sfx_", "things_", "voc_",
            "_razzz", "_crates", "_web"
    )

    fun logSoundsJson() {
        L.e("ALL PRESS SOUNDS")
        // Ids for this resource start at 300 and rise by one for each line read.
        create(R.raw.a_sounds_all_press, 300)

        L.e("DRUM PRESS PRESS SOUNDS")

        L.e("YO PRESS SOUNDS")

    }

    private fun create(resource: Int, startId: Int) {

        // Shadows the parameter so the id can be incremented once per line.
        var startId = startId

        val inputStream = context.resources.openRawResource(resource)

        val jsonSounds: MutableList<JsonSound> = mutableListOf()

        inputStream.let {
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)

            var line: String = ""
            try {
                do {
                    line = bufferedReader.readLine()


                    // Keeps only the text before the first dot, e.g. loop_drum_web.mp3 becomes
                    // loop_drum_web; a name with no dot is kept whole.
                    var cleanSoundName = line.split(".")[0]
                    var loop = false
                    for (soundTag in soundTags) {

                        // Checked on each pass before that pass's removal, so the flag is set
                        // while loop_ is still in the name; after loop_ is stripped, later passes
                        // no longer match.
                        if (cleanSoundName.contains("loop_")) {
                            loop = true
                        }

                        cleanSoundName = cleanSoundName.replace(soundTag, "")
                    }

                    L.d("Clean up ${line.split(".")[0]} to $cleanSoundName")

                    cleanSoundName = cleanSoundName.replace("_", " ")
                    // Traced: loop_drum_web loses loop_ and then _web to give drum, and the loop
                    // flag turns it into drum loop.
                    if (loop) {
                        cleanSoundName += " loop"
                    }

                    // Stores the running id, the cleaned name and the unmodified line.
                    jsonSounds.add(JsonSound(startId, cleanSoundName, line))

                    startId++
                } while (line != null)


            } catch (e: Exception) {
                // reading past the last line fails and ends the loop
            } finally {
                try {
                    inputStream.close()
                    // The JSON is logged only if close succeeds, because both calls share this
                    // try.
                    L.e("SHIZZLE DA JSON FROM DA SOUNDS\n\n\n\n${Gson().toJson(jsonSounds)}")
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }


        }

    }

}
