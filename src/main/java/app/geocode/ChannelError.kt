package app.geocode

/**
 * A failure sent back as [code, message, details].
 */
class ChannelError(
  val code: String,
  override val message: String?,
  val details: Any?,
) : Throwable(message)
