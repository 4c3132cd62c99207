package app.geocoding.bridge

import com.baseflow.geocoding.ProxyApiRegistrar

/**
 * Holds the [ProxyApiRegistrar] handed in at construction and returns it on request.
 */
class ProxyApiRegistrarHolder(registrar: ProxyApiRegistrar) {

  @JvmField
  val registrar: ProxyApiRegistrar = registrar

  fun proxyApiRegistrar(): ProxyApiRegistrar {
    return registrar
  }
}
