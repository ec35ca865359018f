package com.belvodex.kktv.sharelibrary.library.player

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine exception handler that ignores all uncaught exceptions.
 */
class CoroutineErrorHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  /**
   * Built from the passed key, so it takes the place of any handler already under that key in a
   * context.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // Do Nothing
  }
}
