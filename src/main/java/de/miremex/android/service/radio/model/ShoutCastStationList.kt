/*
 * Root of a stationlist XML document. Its station elements are read inline into stationList, which
 * stays empty when there are none.
 */
package de.miremex.android.service.radio.model

import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

@Root(name="stationlist", strict = false)
class ShoutCastStationList {
    @get:ElementList(required = false, entry = "station", inline = true)
    @set:ElementList(required = false, entry = "station", inline = true)
    var stationList: List<ShoutCastStation> = ArrayList()

    fun hasStations() : Boolean = stationList.size > 0

}
