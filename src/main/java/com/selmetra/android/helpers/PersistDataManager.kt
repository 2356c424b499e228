/*
 * Holds, for the life of the process, the in-memory Pro flag and the last slide index. One
 * instance, reached through getInstance().
 */
package com.selmetra.android.helpers

class PersistDataManager private constructor() {
    var hasPro = false
    private var lastSlideIndex = 0

    fun getLastSlideIndex() = lastSlideIndex

    fun setLastSlideIndex(index: Int) {
        lastSlideIndex = index
    }

    companion object {
        private val instance = PersistDataManager()

        fun getInstance() = instance
    }
}
