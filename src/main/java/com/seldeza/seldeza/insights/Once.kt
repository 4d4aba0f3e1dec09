package com.seldeza.seldeza.insights

/** An event to act on once (a navigation, a sheet, a message): LiveData hands it to every new observer, take() gives it only the first time. */
class Once<T>(private val value: T) {
    private var taken = false

    fun take(): T? = if (taken) null else value.also { taken = true }
}
