/*
 * Keeps a single current observer. Adding one first tells each existing observer onPlayerChanged
 * and drops it, then registers the newcomer and calls its onPlayerReady. A shared instance is
 * created lazily and reached through observer.
 */
package com.belvodex.kktv.sharelibrary.library.player

import eventbus.EventBus

class PlayerObserverRegistry {
  interface PlayerObserver {
    fun onPlayerReady()
    fun onPlayerChanged()
  }

  private val observers: MutableSet<PlayerObserver> = mutableSetOf()

  fun addObserver(observer: PlayerObserver) {
    // The observers already there hear of the new player and leave; the new one joins after them.
    observers.toList().forEach {
      try {
        it.onPlayerChanged()
      } finally {
        observers.remove(it)
      }
    }
    observers.add(observer)

    observer.onPlayerReady()
  }

  fun removeObserver(observer: PlayerObserver) {
    // onPlayerChanged is called even for an observer that is not in the set.
    observer.onPlayerChanged()
    observers.remove(observer)
  }

  companion object {
    @Volatile
    private var instance: PlayerObserverRegistry? = null

    val observer: PlayerObserverRegistry
      get() {
        if (instance == null) {
          // Double-checked locking on the volatile field, using the EventBus class as the lock.
          synchronized(EventBus::class.java) {
            if (instance == null) {
              instance = PlayerObserverRegistry()
            }
          }
        }

        return instance!!
      }
  }
}
