// Stand-in for the desugared library's j$.util.function.Consumer (see j$.util.Spliterator).
package j$.util.function;

public interface Consumer {
    void accept(Object arg);

    default Consumer andThen(Consumer after) {
        return arg -> {
            accept(arg);
            after.accept(arg);
        };
    }
}
