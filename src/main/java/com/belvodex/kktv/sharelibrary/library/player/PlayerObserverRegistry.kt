package com.belvodex.kktv.sharelibrary.library.player

import eventbus.EventBus

class PlayerObserverRegistry {
  interface PlayerObserver {
    fun onPlayerReady()
    fun onPlayerChanged()
  }

  private val observers: MutableSet<PlayerObserver> = mutableSetOf()

  fun addObserver(observer: PlayerObserver) {
    observers.add(observer)
    observers.forEach {
      try {
        it.onPlayerChanged()
      } finally {
        observers.remove(it)
      }
    }

    observer.onPlayerReady()
  }

  fun removeObserver(observer: PlayerObserver) {
    observer.onPlayerChanged()
    observers.remove(observer)
  }

  companion object {
    @Volatile
    private var instance: PlayerObserverRegistry? = null

    val observer: PlayerObserverRegistry
      get() {
        if (instance == null) {
          // Double-checked creation; the volatile field lets the unlocked check see a fully built
          // instance.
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
