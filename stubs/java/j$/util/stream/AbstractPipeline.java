// Stand-in for the desugared library's j$.util.stream.AbstractPipeline (see j$.util.Spliterator):
// a pipeline over a spliterator that it hands out.
package j$.util.stream;

import j$.util.Spliterator;

public abstract class AbstractPipeline {
    public static int $r8$clinit;

    private final Spliterator sourceSpliterator;

    protected AbstractPipeline(Spliterator sourceSpliterator) {
        this.sourceSpliterator = sourceSpliterator;
    }

    public final Spliterator _lambda$spliterator$0$java_util_stream_AbstractPipeline() {
        return sourceSpliterator;
    }
}
