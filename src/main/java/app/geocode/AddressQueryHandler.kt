/*
 * Answers requests about an android.location.Address. Each instance is built with a fixed integer
 * kind. On every accept call it casts the incoming message to a list whose first element is the
 * Address, reads the property chosen by that kind and passes the outcome to reply.t. A successful
 * read is wrapped as a one-element list, while a Throwable raised during the read becomes the
 * three-element list built by wrapError. Only kind 0 uses a second argument.
 */
package app.geocode

import android.location.Address
import android.util.Log
import androidx.fragment.app.c0_2
import app.geocoding.bridge.ProxyApiRegistrarHolder
import messaging.ResultCallback

/**
 * Holds no mutable state: kind is fixed at construction, so one instance always serves the same
 * property and a different property needs a separate instance.
 */
class AddressQueryHandler(
  val geocoder: ProxyApiRegistrarHolder,
  val kind: Int,
) : ResultCallback {
  // kind selects which Address property is read and sent back
  override fun accept(message: Any?, reply: c0_2) {
    // Kinds 0 through 18 each map to one property; every other value, negatives included, falls to
    // the else branch.
    when (kind) {
      0 -> {
        // These casts sit outside the try, so a message that is not a list, is too short or holds
        // the wrong types throws out of accept instead of being turned into an error list.
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        // The index arrives as a Long and toInt keeps only its low 32 bits: 2L becomes 2, and
        // 4294967298L also becomes 2.
        val value = args[1] as Long
        val address = addressArg
        // Per the platform API, an index above maxAddressLineIndex yields null, sent as [null],
        // while a negative index throws and is caught below.
        val result: List<Any?> =
          try {
            listOf(
              address.getAddressLine(
                value.toInt(),

              )
            )
          } catch (err: Throwable) {
            // Catching Throwable means errors as well as exceptions raised by the read are
            // converted rather than propagated.
            wrapError(err)
          }
        // Success and failure both go through this same call, so the receiver tells them apart by
        // the list contents: one element on success, three on failure.
        reply.t(result)
      }

      1 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            // Lets a caller check before using kind 9, since the longitude getter throws when no
            // longitude was set.
            listOf(address.hasLongitude())
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      2 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.adminArea)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      3 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.countryCode)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      4 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.countryName)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      5 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.featureName)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      6 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            // The latitude getter throws IllegalStateException when no latitude was assigned, so
            // that case arrives as an error list from wrapError.
            listOf(address.latitude)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      7 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            // The Locale object itself goes into the list, not a string form of it.
            listOf(address.locale)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      8 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.locality)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      9 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.longitude)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      10 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            // Widened to Long to match the Long index that kind 0 takes; it is -1 when the address
            // has no lines, in which case kind 0 has no valid index.
            listOf(address.maxAddressLineIndex.toLong())
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      11 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.phone)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      12 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.postalCode)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      13 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.premises)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      14 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.subAdminArea)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      15 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.subLocality)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      16 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.subThoroughfare)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      17 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.thoroughfare)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      18 -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            listOf(address.url)
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }

      else -> {
        val args = message as List<Any?>
        val addressArg = args[0] as Address
        val address = addressArg
        val result: List<Any?> =
          try {
            // Reached for any kind outside 0..18, so an unexpected kind still yields a boolean
            // reply rather than an error.
            listOf(address.hasLatitude())
          } catch (err: Throwable) {
            wrapError(err)
          }
        reply.t(result)
      }
    }
  }

  // Encodes a failure as [code, message, details] for the reply
  private fun wrapError(err: Throwable): List<Any?> =
    if (err is ChannelError) {
      // A ChannelError supplies its own code and details, so both pass through unchanged.
      listOf(err.code, err.message, err.details)
    } else {
      // For any other Throwable, the code is the class's simple name, such as
      // IllegalStateException. The details combine the cause with the full stack trace text from
      // Log.getStackTraceString.
      listOf(
        err.javaClass.simpleName,
        err.toString(),
        "Cause: ${err.cause}, Stacktrace: ${Log.getStackTraceString(err)}",
      )
    }
}
