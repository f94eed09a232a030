package de.dfki.inquisitor.streams;

/**
 * Counterparts of the java.util.function interfaces whose methods may throw; see
 * {@link StreamUtilz.Rethrow} to use them where the plain interfaces are expected.
 */
public interface Throwing
{
    /**
     * Each method declares throws Exception, so lambdas of these types may throw checked
     * exceptions without wrapping them.
     */
    @FunctionalInterface
    interface BiConsumer<T, U>
    {
        void accept(T t, U u) throws Exception;
    }

    @FunctionalInterface
    interface BiFunction<T, U, R>
    {
        R apply(T t, U u) throws Exception;
    }

    @FunctionalInterface
    interface BiPredicate<T, U>
    {
        boolean accept(T t, U u) throws Exception;
    }

    @FunctionalInterface
    interface Consumer<T>
    {
        void accept(T t) throws Exception;
    }

    @FunctionalInterface
    interface Function<T, R>
    {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    interface Predicate<T>
    {
        boolean test(T t) throws Exception;
    }

    /**
     * Within Throwing this name hides java.lang.Runnable; write the qualified name where the plain
     * one is meant.
     */
    @FunctionalInterface
    interface Runnable
    {
        void run() throws Exception;
    }

    @FunctionalInterface
    interface Supplier<T>
    {
        T get() throws Exception;
    }
}
