/*
 * Exercises the stream helpers: the Rethrow adapters that let lambdas with checked exceptions run
 * inside java.util.stream operations, the turning of throwables into unchecked ones, and reading
 * the last characters of a stream or of a running process's output. Each test builds its own
 * inputs, so the tests share no state and need no order.
 */
package de.dfki.inquisitor.streams;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.streams.StreamUtilz.Rethrow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StreamUtilzTest
{
    @Test
    void rethrowWrappersPassValuesAndWrapWhatIsThrown()
    {
        final IOException io = new IOException("io");
        // The cast picks the Throwing.Function overload of wrap; values pass through unchanged, so
        // 1 and 2 map to 2 and 4.
        assertEquals(List.of(2, 4), Stream.of(1, 2).map(Rethrow.wrap((Throwing.Function<Integer, Integer>) x -> x * 2)).collect(Collectors.toList()));
        // A checked exception from the wrapped lambda comes out as a RuntimeException whose cause
        // is that very IOException object.
        assertSame(io, assertThrows(RuntimeException.class, () -> Stream.of(1).map(Rethrow.wrapFunction(x -> {
            throw io;
        })).collect(Collectors.toList())).getCause());

        assertEquals(List.of(2), Stream.of(1, 2).filter(Rethrow.wrap((Throwing.Predicate<Integer>) x -> x > 1)).collect(Collectors.toList()));
        assertThrows(RuntimeException.class, () -> Rethrow.wrapPredicate(x -> {
            throw io;
        }).test(1));

        final List<Object> lSeen = new ArrayList<>();
        Rethrow.wrap((Throwing.Consumer<String>) lSeen::add).accept("c");
        Rethrow.wrap((Throwing.BiConsumer<String, Integer>) (s, i) -> lSeen.add(s + i)).accept("b", 1);
        Rethrow.wrap((Throwing.Runnable) () -> lSeen.add("r")).run();
        assertEquals(List.of("c", "b1", "r"), lSeen);
        assertEquals(3, Rethrow.wrap((Throwing.BiFunction<Integer, Integer, Integer>) Integer::sum).apply(1, 2));
        assertTrue(Rethrow.wrap((Throwing.BiPredicate<Integer, Integer>) (a, b) -> a < b).test(1, 2));
        // The Supplier overload is expected to run the supplier at once and return its value. That
        // is why no get() follows, and why the exception in the next assertion comes from the wrap
        // call itself.
        assertEquals("s", Rethrow.wrap((Throwing.Supplier<String>) () -> "s"));
        assertSame(io, assertThrows(RuntimeException.class, () -> Rethrow.wrap((Throwing.Supplier<String>) () -> {
            throw io;
        })).getCause());
        final Error error = new AssertionError("error");
        // An Error inside wrapRunnable is wrapped as well, with the Error as cause.
        // rethrowErrorAndWrapOthersAsRuntime, tested below, instead lets an Error through
        // unwrapped.
        assertSame(error, assertThrows(RuntimeException.class, () -> Rethrow.wrapRunnable(() -> {
            throw error;
        }).run()).getCause());
    }

    @Test
    void asRuntimeAndRethrowError()
    {
        final IllegalStateException runtime = new IllegalStateException();
        // A RuntimeException comes back as the same object; only checked throwables get wrapped.
        assertSame(runtime, StreamUtilz.asRuntime(runtime));
        final IOException checked = new IOException();
        assertSame(checked, StreamUtilz.asRuntime(checked).getCause());
        assertTrue(StreamUtilz.asRuntime(checked) instanceof StreamUtilz.WrappedAsRuntimeException);

        assertSame(checked, StreamUtilz.rethrowErrorAndWrapOthersAsRuntime(checked).getCause());
        final Error error = new OutOfMemoryError();
        assertSame(error, assertThrows(OutOfMemoryError.class, () -> StreamUtilz.rethrowErrorAndWrapOthersAsRuntime(error)));
    }

    @Test
    void streamTailOfALongStream() throws Exception
    {
        final String strText = IntStream.range(0, 5000).mapToObj(i -> "line" + i + "\n").collect(Collectors.joining());
        assertEquals(strText.substring(strText.length() - 100), StreamUtilz.getStreamTail(new ByteArrayInputStream(strText.getBytes(StandardCharsets.UTF_8)), 100));
        assertEquals("short", StreamUtilz.getStreamTail(new ByteArrayInputStream("short".getBytes(StandardCharsets.UTF_8)), 100));
    }

    @Test
    void processStreamTailHoldsTheLastCharacters() throws Exception
    {
        // Needs bash on the path. line1 to line9 take 6 characters each and line10 to line40 take
        // 7 each, 271 in all, so the last 100 are the trailing "6\n" of line26 followed by line27
        // to line40.
        final Process process = new ProcessBuilder("bash", "-c", "for i in $(seq 1 40); do echo line$i; sleep 0.01; done").start();
        final String strTail = StreamUtilz.getProcessStreamTail(process, process.getInputStream(), 100);

        final String strAll = IntStream.rangeClosed(1, 40).mapToObj(i -> "line" + i + "\n").collect(Collectors.joining());
        assertEquals(strAll.substring(strAll.length() - 100), strTail);
    }
}
