// Stand-in for the desugared library's j$.util.function.Supplier (see j$.util.Spliterator).
package j$.util.function;

public interface Supplier {
    Object get();
}
