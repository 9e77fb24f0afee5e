/*
 * Exposes four JVM-static functions that each forward a single call to a JDK API.
 */
package okhttp3

import java.time.Instant
import java.time.format.DateTimeParseException
import java.time.temporal.TemporalAccessor
import java.util.concurrent.CompletableFuture

/** Static wrappers around ClassValue, java.time and CompletableFuture API calls. */
object ApiModelHelper {

    @JvmStatic
    fun getCached(cache: ClassValue<*>, type: Class<*>): Any? {
        // ClassValue computes the value on the first get for a class and reuses it afterwards.
        return cache.get(type)
    }

    @JvmStatic
    fun toInstant(accessor: TemporalAccessor): Instant {
        // Throws DateTimeException if the accessor cannot yield an instant.
        return Instant.from(accessor)
    }

    @JvmStatic
    fun newDateTimeParseException(message: String, parsedData: CharSequence, errorIndex: Int): DateTimeParseException {
        return DateTimeParseException(message, parsedData, errorIndex)
    }

    @JvmStatic
    fun newFuture(): CompletableFuture<Any?> {
        // Starts incomplete; callers must complete it.
        return CompletableFuture()
    }
}
