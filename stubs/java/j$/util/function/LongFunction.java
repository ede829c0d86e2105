// Stand-in for the desugared library's j$.util.function.LongFunction (see j$.util.Spliterator).
package j$.util.function;

public interface LongFunction {
    Object apply(long value);
}
