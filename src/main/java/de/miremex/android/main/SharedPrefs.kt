/*
 * Keeps this app's stored data in one private SharedPreferences file: a Gson-serialized User under
 * one key, cached station and genre lists, and older keys that are read only while migrating.
 * getUser and saveUser turn the User into JSON and back under that key. createOrMigrateUser builds
 * and saves a User from the older keys when none is stored, and for a stored version 2 user on
 * MireMex it resolves saved station ids against a bundled fallback station list. All plain string
 * access goes through the private getString and putString helpers.
 */
package de.miremex.android.main

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory

import de.miremex.android.R
import de.miremex.android.api.model.Genrelist
import de.miremex.android.api.model.ShoutcastResponse
import de.miremex.android.api.model.Station
import de.miremex.android.main.sounds.model.MireMexSound
import de.miremex.android.main.sounds.model.Sound
import de.miremex.android.main.sounds.model.UserSound
import de.miremex.android.main.theme.isMireMex
import de.miremex.android.main.theme.isYoPress
import de.miremex.android.service.radio.model.UserStation

object SharedPrefs {
    private const val userSounds = "userSounds"
    /**
     * getCachedStationsVersion1 reads under this exact string, so changing it would stop that
     * method finding data saved under it.
     */
    private const val cachedStations = "chachedStations"
    private const val cachedGenres = "cachedGenres"
    private const val cachedStations2020 = "cachedStations2020"
    private const val userKey = "jah_user"

    /**
     * The file name matches the platform's default preferences name (package name plus
     * "_preferences"), so code using default preferences reads and writes this same store.
     */
    private fun shared(context: Context) =
        context.getSharedPreferences(getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)

    private fun getDefaultSharedPreferencesName(context: Context): String {
        return context.packageName + "_preferences"
    }

    /**
     * When no user is stored, a fresh User is returned without being saved; only
     * createOrMigrateUser saves a first user.
     */
    fun getUser(context: Context): User {
        val shared = shared(context)
        return if (shared.contains(userKey)) {
            val json = shared.getString(userKey, "")
            val type = object : TypeToken<User>() {}.type
            Gson().fromJson(json, type)
        } else {
            val user = User()
            if (isYoPress()) {
                user.scrollDirection = 0
            }
            user
        }
    }

    fun saveUser(context: Context, user: User) {
        shared(context).edit().putString(userKey, Gson().toJson(user)).apply()
    }

    /**
     * On first run a new user is built, filled from pre-2.0 keys for MireMex, and saved at once.
     * A later call then takes the migration path instead.
     */
    fun createOrMigrateUser(context: Context): User {
        if (!shared(context).contains(userKey)) {
            L.d("Migration: Start migration, no user found!")

            val user = User()

            if (isMireMex()) {
                // The logged count comes from the "userSounds" key, while the sounds actually
                // copied come from "soundMapOrder" through getListFromSharedPref.
                L.d("Check Migration for pre Version 2.0: User sounds = " + getUserSounds(context).size)
                user.userSounds = getListFromSharedPref(context).toMutableList()
                user.userStations = getUserStations(context)
                user.favoriteStationIds = getFavoriteStations(context)
            }
            if (isYoPress()) {
                user.scrollDirection = 0
            }


            // Saving at once stores userKey, so the next call skips this branch and goes to the
            // version check below.
            saveUser(context, user)
            return user
        }

        val user = getUser(context)

        // This step clears both old fields and saves, so it runs at most once per stored user. For
        // example, favorites ["123", "999"] with only 123 in the fallback list add one station and
        // log 999 as missing.
        if (user.version == 2 && isMireMex()) {
            if (user.lastPlayedStationId != null || user.favoriteStationIds.isNotEmpty()) {
                L.d("Found old user date, start migration!")

                // If this yields null, every lookup below finds nothing: the last played station
                // becomes null and each favorite id is logged as missing.
                val stations = parseJsonToString(context, R.raw.station_fallback)?.let {
                    L.d("Return stations from fallback json")
                    Gson().fromJson(it, ShoutcastResponse::class.java)
                        .response.data.stationlist?.station?.toMutableList()
                }

                user.lastPlayedStationId?.let { lastMigratedId ->
                    L.d("Migration found $lastMigratedId for last played station")
                    // Ids are compared as text, so a station whose id is 123 matches the stored
                    // "123".
                    val station = stations?.find { it.id.toString() == lastMigratedId }
                    user.lastPlayedShoutcastStation = station
                }
                // The id is cleared even when no station matched, so it is not looked up again.
                user.lastPlayedStationId = null

                user.favoriteStationIds.forEach { oldStationId ->
                    val station = stations?.find { it.id.toString() == oldStationId }
                    if (station != null) {
                        L.d("Migration found favorite station id")
                        user.favoriteShoutcastStation.add(station)
                    } else {
                        L.e("Migration could not found favorite station id $oldStationId")
                    }
                }
                user.favoriteStationIds.clear()
                
                saveUser(context, user)
            }
        }

        return user
    }

    /**
     * A missing key gives "" from getString, which returns an empty list.
     */
    fun getCachedStations2020(context: Context): List<Station> {
        val data = getString(context, cachedStations2020)
        if (data.isNullOrEmpty())
            return emptyList()
        else {
            val type = object : TypeToken<List<Station>>() {}.type
            return Gson().fromJson(data, type)
        }
    }

    /**
     * Only reads the older key; setCachedStations writes to cachedStations2020, never to this one.
     */
    fun getCachedStationsVersion1(context: Context): List<Station> {
        val data = getString(context, cachedStations)
        if (data.isNullOrEmpty())
            return emptyList()
        else {
            val type = object : TypeToken<List<Station>>() {}.type
            return Gson().fromJson(data, type)
        }
    }

    fun setCachedStations(context: Context, stations: List<Station>) {
        val toSave = Gson().toJson(stations)
        putString(context, cachedStations2020, toSave)
    }

    fun setCachedGenres(context: Context, genres: Genrelist) {
        val toSave = Gson().toJson(genres)
        putString(context, cachedGenres, toSave)
    }

    fun getCachedGenres(context: Context): Genrelist? {
        // With nothing cached the input is "", for which Gson returns null, so the result is null
        // even though the success message is logged.
        val json = getString(context, cachedGenres, "")

        return try {
            val fromJson = Gson().fromJson(json, Genrelist::class.java)
            L.i("Returning cached genres")
            fromJson
        } catch (e: Exception) {
            L.e(e)
            null
        }
    }

    /**
     * Each JSON object's "type" field picks the subclass to build, "jahSound" for MireMexSound and
     * "userSound" for UserSound, so a List<Sound> holding both kinds can be read back.
     */
    private fun createGsonInstance(): Gson {
        val runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory
            .of(Sound::class.java, "type")
            .registerSubtype(MireMexSound::class.java, "jahSound")
            .registerSubtype(UserSound::class.java, "userSound")

        return GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapterFactory(runtimeTypeAdapterFactory)
            .create()
    }

    /**
     * A missing key or a parse failure gives an empty list; on success only the UserSound entries
     * are kept.
     */
    private fun getListFromSharedPref(context: Context): List<UserSound> {
        val items = shared(context).getString("soundMapOrder", null)

        if (items != null) {
            val type = object : TypeToken<List<Sound>>() {}.type
            try {
                val gson = createGsonInstance()
                val sounds: List<Sound> = gson.fromJson(items, type)

                return sounds.filterIsInstance<UserSound>()
            } catch (e: Exception) {
                L.e(e)
            }
        }

        L.e("Could not get list from shared pref! Returning default list")
        return emptyList()
    }

    /**
     * Used only for the logged count in createOrMigrateUser.
     */
    private fun getUserSounds(context: Context): List<UserSound> {
        val json = getString(context, userSounds)

        if (json.isNotEmpty()) {
            L.d("Found user sounds in shared pref")

            val type = object : TypeToken<List<UserSound>>() {}.type
            try {
                val sounds: List<UserSound> = Gson().fromJson(json, type)
                L.d("Found ${sounds.size} user sounds")
                return sounds
            } catch (ex: Exception) {
                L.e("Cannot get user sounds from prefs -> $ex")
            }
        }

        L.d("No user stations found. return empty list")
        return emptyList()
    }

    /**
     * A missing key gives the empty default set, and orEmpty also turns a null result into an
     * empty set.
     */
    private fun getFavoriteStations(context: Context): MutableList<String> =
        shared(context).getStringSet("favoriteStations", setOf()).orEmpty().toMutableList()

    private fun getUserStations(context: Context): MutableList<UserStation> {
        val items = shared(context).getString("userStationList", null)
        val type = object : TypeToken<List<UserStation>>() {}.type
        return try {
            // With no stored list, items is null and Gson returns null. Kotlin's non-null check on
            // stations then throws, so the catch returns an empty list.
            val stations: List<UserStation> = Gson().fromJson(items, type)
            L.d("Migration: Found ${stations.size} user stations")
            stations.toMutableList()
        } catch (e: Exception) {
            L.e("Migration: Cannot migrate user stations $e")
            mutableListOf()
        }
    }

    private fun getString(context: Context, key: String, default: String = ""): String {
        // A missing key gives back the supplied default, so callers get "" rather than null.
        return shared(context).getString(key, default) ?: throw NullPointerException()
    }

    private fun putString(context: Context, key: String, value: String) {
        // apply writes to disk in the background, but later reads in the same process already see
        // the new value.
        shared(context).edit()?.putString(key, value)?.apply()
    }
}
