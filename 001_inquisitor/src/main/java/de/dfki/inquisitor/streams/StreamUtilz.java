/*
 * Turns the throwing functional interfaces of Throwing into java.util.function types by catching
 * any Throwable and rethrowing it as the cause of a new RuntimeException, and adds helpers that
 * turn a Throwable into a RuntimeException. Each Rethrow.wrap overload delegates to the matching
 * wrapX method, picked by the Throwing type of its argument. The two tail methods read an input
 * stream chunk by chunk and keep only the newest chunks. They then decode the kept bytes as UTF-8
 * and cut the text to the requested character count.
 */
package de.dfki.inquisitor.streams;

import de.dfki.inquisitor.cache.LRUCache;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stream processing helpers that wrap the throwing functional interfaces of {@link Throwing} as java.util.function ones.
 */
public class StreamUtilz {

  public static class Rethrow {

    public static <T, K> BiConsumer<T, K> wrap( final Throwing.BiConsumer<T, K> biConsumer ) {
      return wrapBiConsumer(biConsumer);
    }
  
    public static <T, U, R> BiFunction<T, U, R> wrap( final Throwing.BiFunction<T, U, R> biFunction ) {
      return wrapBiFunction(biFunction);
    }
  
    public static <T, U> BiPredicate<T, U> wrap( final Throwing.BiPredicate<T, U> biPredicate ) {
      return wrapBiPredicate(biPredicate);
    }
  
    public static <T> Consumer<T> wrap( final Throwing.Consumer<T> consumer ) {
      return wrapConsumer(consumer);
    }
  
    public static <T, R> Function<T, R> wrap( final Throwing.Function<T, R> function ) {
      return wrapFunction(function); 
    }
  
    public static <T> Predicate<T>wrap( final Throwing.Predicate<T> predicate ) {
      return wrapPredicate(predicate);
    }
  
    public static Runnable wrap( final Throwing.Runnable runnable ) {
      return wrapRunnable(runnable);
    }
  
    /**
     * Unlike the other overloads, this one calls the supplier at once and returns its value, so a
     * failure surfaces at this call rather than when a stream later runs the lambda.
     */
    public static <T> T wrap( final Throwing.Supplier<T> supplier ) {
      return wrapSupplier(supplier).get();
    }
  
   /* Throwing wrappers: */

    public static <T, K> BiConsumer<T, K> wrapBiConsumer( final Throwing.BiConsumer<T, K> biConsumer ) {
      // Every Throwable, Errors included, is caught here and becomes the cause of a plain
      // RuntimeException, so stream code that needs no checked exceptions can still report the
      // original failure.
      return ( t, u ) -> {
        try {
          biConsumer.accept(t, u);
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static <T, U, R> BiFunction<T, U, R> wrapBiFunction( final Throwing.BiFunction<T, U, R> biFunction ) {
      return ( t, u ) -> {
        try {
          return biFunction.apply(t, u);
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      }; 
    }
    
    public static <U, T> BiPredicate<T, U> wrapBiPredicate( final Throwing.BiPredicate<T, U> biPredicate ) {
      return ( t, u ) -> {
        try {
          return biPredicate.accept(t, u);
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static <T> Consumer<T>wrapConsumer( final Throwing.Consumer<T> consumer ) {
      return arg -> { 
        try {
          consumer.accept(arg); 
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static <T, R> Function<T, R> wrapFunction( final Throwing.Function<T, R> function ) {
      return arg -> {
        try {
          return function.apply(arg);
        } catch( final Throwable ex )  {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static <T> Predicate<T> wrapPredicate( final Throwing.Predicate<T> predicate ) {
      return arg -> {
        try {
          return predicate.test(arg);
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static Runnable wrapRunnable( final Throwing.Runnable runnable ) {
      return () -> {
        try {
          runnable.run();
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  
    public static <T> Supplier<T> wrapSupplier( final Throwing.Supplier<T> supplier ) {
      return () -> {
        try {
          return supplier.get();
        } catch( final Throwable ex ) {
          throw new RuntimeException(ex);
        }
      };
    }
  }
  
  /**
   * Only asRuntime creates this type, so it marks a Throwable that was wrapped rather than one
   * thrown as a RuntimeException in the first place.
   */
  public static class WrappedAsRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -912202209702586994L;

    public WrappedAsRuntimeException( Throwable e ) {
      super(e);
    }
    
  }
    
  /**
   * Returns rather than throws, so callers write "throw asRuntime(e)"; a RuntimeException comes
   * back as the same object, while checked exceptions and Errors become the cause of a
   * WrappedAsRuntimeException.
   */
  public static RuntimeException asRuntime( Throwable e )  {
    if( e instanceof RuntimeException ) {
      return (RuntimeException) e;
    }
    else {
      return new WrappedAsRuntimeException(e);
    }
  }
  
  /** Error is thrown, everything else is returned as a RuntimeException. */
  public static RuntimeException rethrowErrorAndWrapOthersAsRuntime( Throwable e ) {
    // Errors leave through this throw unwrapped, so the method returns only for Exceptions and
    // other non-Error Throwables.
    if( e instanceof Error ) {
      throw (Error) e;
    }
    else {
      return StreamUtilz.asRuntime(e);
    }
  }

  /** Keeps the last read chunks of the stream in an LRUCache used as ring buffer. */
  public static String getStreamTail( InputStream inputStream, int iLastCharCount ) throws IOException {
    // Each chunk is stored as a key that is a fresh container object, so no two reads share a key
    // and the cache size alone bounds how many chunks are kept.
    LRUCache<ByteArrayContainer, Integer> lQueue = new LRUCache<>( 2 );
    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    int iByteReadCount = 0;
    while( iByteReadCount != -1 ) {
      ByteArrayContainer container = new ByteArrayContainer();
      // Allows 4 bytes per character, the longest UTF-8 encoding of one code point, so a full
      // chunk holds bytes for at least iLastCharCount characters; for 100 characters the buffer is
      // 400 bytes.
      container.m_byteArray = new byte[iLastCharCount * 4];
      // A read may fill only part of the buffer, so the returned count is stored with the chunk
      // and later limits how many of its bytes are written out.
      iByteReadCount = inputStream.read( container.m_byteArray );
      if( iByteReadCount != -1 ) {
        lQueue.put( container, iByteReadCount );
      }
    }
    lQueue.forEach( ( container, byteReadCount ) -> resultStream.write( container.m_byteArray, 0, byteReadCount ) );
    // Decoding all kept bytes together joins characters split across chunk boundaries; a character
    // cut at the start of the oldest kept chunk decodes as a replacement character.
    String strTail = new String(resultStream.toByteArray(), StandardCharsets.UTF_8);
    // length() counts UTF-16 code units, so a character outside the Basic Multilingual Plane
    // counts as two here.
    if( strTail.length() > iLastCharCount ) {
      return StringUtils.lastChars( strTail, iLastCharCount ).toString();
    }
    else {
      return strTail;
    }
  }

  /**
   * Defines no equals or hashCode, so instances compare by identity, which keeps every chunk a
   * distinct cache key.
   */
  public static class ByteArrayContainer {
    byte[] m_byteArray;
  }

  /** Like @link #getStreamTail above but keeps reading while the process is alive. */
  public static String getProcessStreamTail( Process process, InputStream inputStream, int iLastCharCount ) throws IOException {
    // Holds (chunk, bytes read) pairs oldest first; iByteReadCountSum tracks the total bytes in
    // the list, so trimming needs no rescan.
    LinkedList<TwoValuesBox<ByteArrayContainer,Integer>> lQueue = new LinkedList<>();
    ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
    int iByteReadCount = 0, iByteReadCountSum = 0;
    // After the stream ends, read keeps being called until the process has exited, so output
    // written late is still collected.
    while( iByteReadCount != -1 || process.isAlive() ) {
      ByteArrayContainer container = new ByteArrayContainer();
      container.m_byteArray = new byte[iLastCharCount * 4];
      iByteReadCount = inputStream.read( container.m_byteArray );
      if( iByteReadCount != -1 ) {
        lQueue.add( new TwoValuesBox<>(container, iByteReadCount) );
        iByteReadCountSum += iByteReadCount;
        int iByteReadCountOldest = lQueue.get( 0 ).getSecond(); 
        // At most one chunk is dropped per read, and only if the newer chunks still hold enough
        // bytes for iLastCharCount characters of up to 4 bytes. For example, with 100 characters
        // the threshold is 400 bytes.
        if( ( iByteReadCountSum - iByteReadCountOldest ) >= iLastCharCount * 4 ) {
          lQueue.remove( 0 );
          iByteReadCountSum -= iByteReadCountOldest;
        }
      }
    }
    // Writes the kept chunks in the order they were read, each cut to its stored byte count.
    lQueue.forEach( container2byteReadCountBox -> resultStream.write( container2byteReadCountBox.getFirst().m_byteArray, 0, container2byteReadCountBox.getSecond() ) );
    String strTail = new String(resultStream.toByteArray(), StandardCharsets.UTF_8);
    if( strTail.length() > iLastCharCount ) {
      return StringUtils.lastChars( strTail, iLastCharCount ).toString();
    }
    else {
      return strTail;
    }
  }
}
