// Stand-in for the geocoding plugin's registrar, which its host hands in; no member is called.
package com.baseflow.geocoding;

public class ProxyApiRegistrar {
}
