/*
 * One test drives ApiModelHelper's static helpers and checks each against the JDK behaviour it
 * wraps: a ClassValue lookup, conversion to Instant, a DateTimeParseException factory and a new
 * future.
 */
package okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiModelHelperTest {
    @Test
    public void theWrappersHandOnToTheJavaApis() {
        AtomicInteger computed = new AtomicInteger();
        // Each computeValue call bumps the counter, so the count shows how often the cache had to
        // compute.
        ClassValue<Integer> cache = new ClassValue<>() {
            @Override
            protected Integer computeValue(Class<?> type) {
                return computed.incrementAndGet();
            }
        };
        Object first = ApiModelHelper.getCached(cache, String.class);
        assertSame(first, ApiModelHelper.getCached(cache, String.class));
        // One computation for two lookups shows the second call was served from the ClassValue
        // cache.
        assertEquals(1, computed.get());

        assertEquals(Instant.ofEpochSecond(0), ApiModelHelper.toInstant(OffsetDateTime.parse("1970-01-01T00:00:00Z")));
        // A LocalDate has no time or offset, so it cannot become an instant.
        assertThrows(DateTimeException.class, () -> ApiModelHelper.toInstant(LocalDate.of(2026, 1, 1)));

        DateTimeParseException error = ApiModelHelper.newDateTimeParseException("bad", "20x6", 2);
        assertEquals("20x6", error.getParsedString());
        // Index 2 marks the 'x' in "20x6".
        assertEquals(2, error.getErrorIndex());
        assertFalse(ApiModelHelper.newFuture().isDone());
    }
}
