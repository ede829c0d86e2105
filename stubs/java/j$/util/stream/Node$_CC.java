// Stand-in for the desugared library's j$.util.stream.Node$_CC (see j$.util.Spliterator): makes the
// builder of a node, an array of the known size made by the generator, or a growing list.
package j$.util.stream;

import j$.util.function.IntFunction;

import java.util.ArrayList;

public final class Node$_CC {
    public static Object builder(long exactSizeIfKnown, IntFunction generator) {
        if (exactSizeIfKnown >= 0 && exactSizeIfKnown < Integer.MAX_VALUE) {
            return generator.apply((int) exactSizeIfKnown);
        }
        return new ArrayList<>();
    }
}
