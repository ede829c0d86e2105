// Stand-in for the desugared library's j$.util.function.IntFunction (see j$.util.Spliterator).
package j$.util.function;

public interface IntFunction {
    Object apply(int value);
}
