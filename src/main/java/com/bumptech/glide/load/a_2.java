/*
 * Asks a list of ImageHeaderParser objects, in list order, about one image source and returns the
 * first answer that is not the no-answer value: -1 for the int queries and ImageType.UNKNOWN for
 * the type queries. Each public method turns its source (an InputStream, a ByteBuffer or a
 * FileDescriptorSource) into an f_2 or g_2 callback, and the private loops c and g drive those
 * callbacks. Streams are marked once and reset after every parser, while descriptor sources open a
 * fresh stream for each parser.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.resource.bitmap.w_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import filedescriptor.FileDescriptorSource;

import pool.BytePool;

/**
 * A utility class for getting the orientation and image type of an image header {@link InputStream}
 * using {@link ImageHeaderParser}s.
 */
public final class a_2 {

  /**
   * A null stream returns -1 at once, so no parser is ever handed null.
   */
  public static int a(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is, @NonNull final BytePool byteArrayPool) throws IOException {
    if (is == null) {
      return -1;
    }

    // A stream that reports no mark support is wrapped in w_2 with the pool, and every mark and
    // reset call below then goes to markedStream.
    final InputStream markedStream = !is.markSupported() ? new w_2(is, byteArrayPool) : is;
    // Mark the current position
    markedStream.mark(5242880);

    // Reset sits in finally so the next parser starts at the marked position even if this one
    // throws. The readlimit 5242880 is 5 * 1024 * 1024 bytes, and by the InputStream contract
    // reset may throw IOException once more than that has been read.
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.a(markedStream, byteArrayPool);
        } finally {
          // Reset the stream back to the original position so we can perform another operation
          markedStream.reset();
        }
      }
    });
  }

  /**
   * Each parser gets its own w_2 over a new FileInputStream on the source's descriptor, closed in
   * finally. Close errors are swallowed so they never replace the parser's result or exception.
   */
  @RequiresApi(21)
  public static int b(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final FileDescriptorSource source, @NonNull final BytePool byteArrayPool) throws IOException {
    return c(parsers, new f_2() {
      @Override
      public int a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          is = new w_2(new FileInputStream(source.getParcelFileDescriptor().getFileDescriptor()),
              byteArrayPool);
          return parser.a(is, byteArrayPool);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              // Ignored.
            }
          }
          source.getParcelFileDescriptor();
        }
      }
    });
  }

  /**
   * Stops at the first result other than -1; for example, results [-1, 6, 3] give 6, and the third
   * parser is never asked. An empty list or all -1 results give -1, and an IOException ends the
   * loop and propagates.
   */
  private static int c(@NonNull List<ImageHeaderParser> parsers,
      f_2 orientationParser) throws IOException {
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser parser = parsers.get(i);
      final int orientation = orientationParser.a(parser);
      if (orientation != -1) {
        return orientation;
      }
    }

    return -1;
  }

  /**
   * Uses the same mark, try and reset cycle as a, but returns UNKNOWN for a null stream.
   */
  @NonNull
  public static ImageType d(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final InputStream is, @NonNull final BytePool byteArrayPool) throws IOException {
    if (is == null) {
      return ImageType.UNKNOWN;
    }

    final InputStream markedStream = !is.markSupported() ? new w_2(is, byteArrayPool) : is;
    // Mark the current position
    markedStream.mark(5242880);

    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        try {
          return parser.c(markedStream);
        } finally {
          // Reset the stream back to the original position so we can perform another operation
          markedStream.reset();
        }
      }
    });
  }

  /**
   * The same buffer goes to every parser with no rewind here, so each parser sees whatever
   * position the previous one left.
   */
  @NonNull
  public static ImageType e(@NonNull List<ImageHeaderParser> parsers,
      @Nullable final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageType.UNKNOWN;
    }

    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        return parser.b(byteBuffer);
      }
    });
  }

  @NonNull
  @RequiresApi(21)
  public static ImageType f(@NonNull List<ImageHeaderParser> parsers,
      @NonNull final FileDescriptorSource source, @NonNull final BytePool byteArrayPool) throws IOException {
    return g(parsers, new g_2() {
      @Override
      public ImageType a(ImageHeaderParser parser) throws IOException {
        InputStream is = null;
        try {
          is = new w_2(new FileInputStream(source.getParcelFileDescriptor().getFileDescriptor()),
              byteArrayPool);
          return parser.c(is);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              // Ignored.
            }
          }
          source.getParcelFileDescriptor();
        }
      }
    });
  }

  /**
   * The first result other than UNKNOWN wins; an empty list or all-UNKNOWN results give UNKNOWN.
   */
  @NonNull
  private static ImageType g(@NonNull List<ImageHeaderParser> parsers,
      g_2 parser) throws IOException {
    //noinspection ForLoopReplaceableByForEach
    for (int i = 0, size = parsers.size(); i < size; i++) {
      ImageHeaderParser imageHeaderParser = parsers.get(i);
      final ImageType type = parser.a(imageHeaderParser);
      if (type != ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageType.UNKNOWN;
  }


  /**
   * Keeps c independent of the source: each implementation gets one parser's int answer from its
   * own source.
   */
  private interface f_2 {
    int a(ImageHeaderParser parser) throws IOException;
  }


  private interface g_2 {
    ImageType a(ImageHeaderParser parser) throws IOException;
  }
}
