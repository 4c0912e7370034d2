package de.miremex.android.main.sounds

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.miremex.android.R
import de.miremex.android.main.L
import de.miremex.android.main.SharedPrefs
import de.miremex.android.main.sounds.model.MireMexSound
import de.miremex.android.main.sounds.model.JsonSound
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.sounds.model.UserSound
import de.miremex.android.service.Data
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.StringWriter

object JahSoundsManager {
    /**
     * User sounds come first, followed by the defaults, in their listed order.
     */
    private fun createInitialSoundOrder(context: Context, defaultSounds: List<Sound>) {
        val orderOfIds = ArrayList<Int>()
        for (sound in Data.user.userSounds) {
            orderOfIds.add(sound.id)
        }
        for (sound in defaultSounds) {
            orderOfIds.add(sound.id)
        }
        Data.user.orderOfSoundIds = orderOfIds
    }

    fun getFirstSoundName(context: Context): String {
        // The error is logged only when the list is empty, because `also` is attached to the
        // fallback "".
        return getAllOrderedSounds(context).firstOrNull()?.name ?: "".also {
            L.e("Cannot play sound from notification player. No sounds in list!")
        }
    }

    fun getFirstSound(context: Context): Sound? {
        return getAllOrderedSounds(context).firstOrNull().also {
            if (it == null) {
                L.e("Cannot get first sound. No sounds in list!")
            }
        }
    }

    fun getAllOrderedSounds(context: Context): List<Sound> {
        // The JSON is parsed again on every call. An empty order is rebuilt here, but it is not
        // saved.
        val defaultJahSounds = loadSoundsFromJson(context)
        if (Data.user.orderOfSoundIds.isEmpty()) {
            createInitialSoundOrder(context, defaultJahSounds)
        }
        val orderedSounds = ArrayList<Sound>()
        for (id in Data.user.orderOfSoundIds) {
            // Defaults are searched before user sounds, so a default wins if both share an id.
            // Unknown ids are skipped with a warning.
            val defaultSounds = defaultJahSounds.filter { sound -> sound.id == id }
            if (defaultSounds.isNotEmpty()) {
                orderedSounds.add(defaultSounds[0])
                continue
            }
            val userSounds = Data.user.userSounds.filter { sound -> sound.id == id }
            if (userSounds.isNotEmpty()) {
                orderedSounds.add(userSounds[0])
                continue
            }
            L.w("Cannot find sound with id $id")
        }

        /* With corn power, the unicorn sound is inserted in the middle. */
        if (Data.hasCornPower) {
            // Example: with 7 sounds it is inserted at index 3; with none, at index 0.
            orderedSounds.add(orderedSounds.size / 2, Data.uniCornSound)
        }

        return orderedSounds
    }

    private fun getSoundJsonFromAssets(context: Context, id: Int): String {
        val inputStream = context.resources.openRawResource(id)

        // The whole resource is read as UTF-8 in chunks of 1024 chars, and `use` closes the stream
        // even when reading fails.
        return inputStream.use { stream ->
            val writer = StringWriter()
            val buffer = CharArray(1024)
            val reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
            var n: Int = reader.read(buffer)
            while (n != -1) {
                writer.write(buffer, 0, n)
                n = reader.read(buffer)
            }
            writer.toString()
        }
    }

    private fun loadSoundsFromJson(context: Context): List<Sound> {

        val json = getSoundJsonFromAssets(context, R.raw.sounds)

        val listType = object : TypeToken<List<JsonSound>>() {}.type

        val sounds = Gson().fromJson<List<JsonSound>>(json, listType)

        val retSounds = ArrayList<Sound>()

        for (sound in sounds) {
            // Every ".mp3" is removed to get the raw resource name. getIdentifier returns 0 if no
            // such resource exists.
            val id = context.resources.getIdentifier(sound.source.replace(".mp3", ""), "raw", context.packageName)
            retSounds.add(MireMexSound(sound.id, sound.name, id))
        }

        return retSounds
    }

    fun addNewSound(context: Context, uri: Uri, soundName: String) {

        // Ids are seconds since the epoch, so two sounds added within the same second get the same
        // id.
        val soundId = (System.currentTimeMillis() / 1000).toInt()

        val uriString = uri.toString()

        Data.user.userSounds.add(UserSound(soundId, soundName, uriString))

        L.d("Register persistable uri -> $uri")
        val takeFlags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The persisted grant keeps the uri readable after a restart. It throws if the uri was not
        // granted as persistable.
        context.contentResolver.takePersistableUriPermission(uri, takeFlags)

        val list = Data.user.orderOfSoundIds.toMutableList()

        // The new sound goes to the front of the order.
        list.add(0, soundId)

        Data.user.orderOfSoundIds = list

        SharedPrefs.saveUser(context, Data.user)
    }

    fun getFileName(context: Context, uri: Uri): String {
        var result: String? = null
        // For content uris the display name is used. Otherwise, or if no name is found, the last
        // path segment is used.
        if (uri.scheme.equals("content")) {
            val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
            cursor.use {
                if (it?.moveToFirst() == true) {
                    result = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut: Int = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result!!
    }
}
