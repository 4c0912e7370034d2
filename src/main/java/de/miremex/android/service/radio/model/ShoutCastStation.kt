/*
 * A station read from XML by the Simple XML framework, with each attribute of a station element
 * mapped onto a property through its getter and setter annotations. The BaseStation accessors read
 * these properties: id, name, logo, ct and the first entry of streamUrlList. Up to five genre
 * attributes are gathered into one label list. That list feeds both a comma-joined display string
 * and a word-level genre filter.
 */
package de.miremex.android.service.radio.model

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(name = "station")
@Deprecated("Repleaced with JSOn")
class ShoutCastStation : BaseStation()  {

    override val stationId: String get() {
        return id
    }

    override val stationName: String get() {
        return name
    }

    override fun getStreamUrl(): String {
        // Returns an empty string instead of failing when no URL is stored; when there are several
        // URLs, only the first is used.
        if(streamUrlList.isEmpty()) return ""
        return streamUrlList[0]
    }

    override fun getCurrentTitle(): String? {
        return ct
    }

    override fun setCurrentTitle(newTitle: String?) {
        ct = newTitle
    }

    override fun getStationIcon(): String? {
        return logo
    }

    /**
     * Logo
     */@get:Attribute(empty = "", name = "logo", required = false)
    @set:Attribute(empty = "", name = "logo", required = false)
    var logo : String? = null

    /**
     * Stream quality / bitrate
     */@get:Attribute(name = "br")
    @set:Attribute(name = "br")
    var bitrater : String? = null

    /**
     * stream url list
     */var streamUrlList : List<String> = listOf()

    /**
     * contains nested stream urls
     * -stations:
     * --station
     * ---streamUrls
     */var hasNestedStreamUrl : Boolean = false

    @get:Attribute(name = "name", required = true)
    @set:Attribute(name = "name", required = true)
    var name: String = ""

    @get:Attribute(name = "id")
    @set:Attribute(name = "id")
    var id: String = ""

    /**
     * current title
     */@get:Attribute(name = "ct", required = false)
    @set:Attribute(name = "ct", required = false)
    var ct: String? = ""

    /**
     * Genre 1-5
     */@get:Attribute(name = "genre")
    @set:Attribute(name = "genre")
    var genre : String? = null
    @get:Attribute(empty = "", name = "genre2", required = false)
    @set:Attribute(empty = "", name = "genre2", required = false)
    var genre2 : String? = null
    @get:Attribute(empty = "", name = "genre3", required = false)
    @set:Attribute(empty = "", name = "genre3", required = false)
    var genre3 : String? = null
    @get:Attribute(empty = "", name = "genre4", required = false)
    @set:Attribute(empty = "", name = "genre4", required = false)
    var genre4 : String? = null
    @get:Attribute(empty = "", name = "genre5", required = false)
    @set:Attribute(empty = "", name = "genre5", required = false)
    var genre5 : String? = null

    @get:Attribute(name = "mt")
    @set:Attribute(name = "mt")
    var mediaType : String? = null

    @get:Attribute(empty = "", name = "lc", required = false)
    @set:Attribute(empty = "", name = "lc", required = false)
    var lc : Int = 0

    /**
     * Keeps genre through genre5 in that order and skips any that checkIfGenreExist rejects, so
     * the list holds zero to five labels.
     */
    private fun getGenreLabels() : List<String> {
        val genres = arrayListOf<String>()
        if(checkIfGenreExist(genre)) genres.add(genre!!)
        if(checkIfGenreExist(genre2)) genres.add(genre2!!)
        if(checkIfGenreExist(genre3)) genres.add(genre3!!)
        if(checkIfGenreExist(genre4)) genres.add(genre4!!)
        if(checkIfGenreExist(genre5)) genres.add(genre5!!)

        return genres
    }

    fun getGenreFormattedString() : String {
        var formattedGenreString = ""
        // Each label gets a trailing ", ". For example, "Rock" and "Pop" build "Rock, Pop, ", and
        // the last separator is then stripped to give "Rock, Pop".
        getGenreLabels().forEach {
            formattedGenreString += "$it, "
        }
        return if(formattedGenreString.isNotEmpty()){
            formattedGenreString.removeSuffix(", ")
        }else{
            formattedGenreString
        }
    }

    private fun checkIfGenreExist(genre: String?) : Boolean {
        // Treats null, an empty string and the literal text "null" alike as a missing genre.
        return !(genre == null || genre.isEmpty() || genre == "null")
    }

    /**
     * Checks if a genre string match any of the given genre list
     * @return : true (should be included) / false (filtered)
     */
    fun matchesGenre(mireMexCleanGenres : List<String>) : Boolean {
        // Each label is split on spaces and every word is lowercased before comparison, so
        // "Classic Rock" matches an entry "rock". The list entries themselves are not lowercased,
        // so they must already be lowercase to match.
        getGenreLabels().forEach {
            it.split(" ").forEach { s ->
                mireMexCleanGenres.forEach { cleanGenre ->
                    if (s.toLowerCase() == cleanGenre) {
                        return true
                    }
                }
            }
        }
        // Reached when no word matches, including when the station has no genres or the given list
        // is empty.
        return false
    }
}
