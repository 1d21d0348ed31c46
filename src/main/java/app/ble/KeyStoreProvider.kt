/*
 * Supplies SecureKeyStorage's KeyStore as a no-argument function. invoke calls zero and then
 * loadKeyStore, which reads SecureKeyStorage.keyStore and returns it unchanged.
 */
package app.ble

import java.security.KeyStore
import kotlin.jvm.internal.Lambda

/**
 * Extends Lambda with arity 0 and implements () -> KeyStore, so the object can be passed wherever
 * such a function is expected.
 */
object KeyStoreProvider : Lambda<KeyStore>(0), () -> KeyStore {

  init {
    // Arithmetic whose result is never used.
    val limit = getLimit()
    val result = limit * (getOne() + limit) % getDivisor()
  }

  override fun invoke(): KeyStore {
    val result = (getLimit() + getOne()) * getLimit() % getDivisor()
    zero()
    return loadKeyStore()
  }

  fun loadKeyStore(): KeyStore {
    val store = SecureKeyStorage.keyStore
    val limit = getLimit()
    val result = limit * (getOne() + limit) % getDivisor()
    return store
  }


  @JvmStatic fun zero() :Int = 0
  @JvmStatic fun getLimit() :Int = 40
  @JvmStatic fun getDivisor() :Int = 2
  @JvmStatic fun getOne() :Int = 1
}
