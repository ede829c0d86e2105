// Stand-in for the desugared library's j$.util.stream.Sink (see j$.util.Spliterator).
package j$.util.stream;

import j$.util.function.Consumer;

public interface Sink extends Consumer {
}
