package de.miremex.android.main.radio

class LazyLoader {
    /**
     * Each page is 15 stations.
     */
    private var pageIndex = 0 // first we load 15, aka 0 to 15!

    fun loadNextPage() {
        pageIndex++
    }

    /**
     * The API reads "offset,count": page 0 gives "0,15" and page 1 gives "15,15".
     */
    val limit: String
        get() = "${pageIndex * 15},15"
}
