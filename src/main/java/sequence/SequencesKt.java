/*
 * Static facade whose methods each pass their arguments unchanged to n_2, j_2 or v9.l_2 and return
 * the result; it adds no logic of its own.
 */
package sequence;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import o9.p_2;
import sequence.f_2;
import sequence.j_2;
import sequence.n_2;

public final class SequencesKt extends n_2 {

    public static f_2 b(p_2 function) {
        return j_2.b(function);
    }

    public static f_2 c(Iterator iterator) {
        return v9.l_2.c(iterator);
    }

    public static f_2 e(Object seed, o9.l_2 nextFunction) {
        return v9.l_2.e(seed, nextFunction);
    }

    public static Iterable f(f_2 receiver) {
        return n_2.f(receiver);
    }

    public static f_2 g(f_2 receiver, int n) {
        return n_2.g(receiver, n);
    }

    /**
     * All nine arguments, including mask and marker, go through unchanged; the method is declared
     * to throw IOException.
     */
    public static String j(f_2 sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, o9.l_2 transform, int mask, Object marker) throws IOException {
        return n_2.j(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static f_2 k(f_2 receiver, o9.l_2 transform) {
        return n_2.k(receiver, transform);
    }

    public static List m(f_2 receiver) {
        return n_2.m(receiver);
    }
}
