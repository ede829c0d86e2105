/*
 * Packs several small functions into one class, choosing behaviour by the classId fixed at
 * construction. As a Consumer, id 0 appends each element to the captured List, and any other id
 * forwards it to the captured Sink. As a Supplier, id 1 returns the captured Spliterator, and
 * other ids ask the captured AbstractPipeline for one. As a LongFunction it ignores classId and
 * passes the size and captured IntFunction to Node$_CC.builder.
 */
package j$.util.stream;

import j$.util.Spliterator;
import j$.util.function.Consumer;
import j$.util.function.IntFunction;
import j$.util.function.LongFunction;
import j$.util.function.Supplier;

import java.util.List;

public final class SpinedBufferLambda0 implements Supplier, LongFunction, Consumer {
    // Selects which of the merged lambda bodies this instance runs.
    public final int classId;
    /**
     * Its runtime type must fit the cast that classId selects, or a ClassCastException is thrown.
     */
    public final Object captured;

    @Override
    public final void accept(Object arg) {
        switch (this.classId) {
            case 0:
                ((List) this.captured).add(arg);
                return;
            default:
                ((Sink) this.captured).accept(arg);
                return;
        }
    }

    @Override
    public final Consumer andThen(Consumer consumer) {
        // Both branches delegate to the interface's default andThen, so classId has no effect
        // here.
        switch (this.classId) {
            case 0:
                return Consumer.super.andThen(consumer);
            default:
                return Consumer.super.andThen(consumer);
        }
    }

    @Override
    public final Object get() {
        switch (this.classId) {
            case 1:
                Spliterator spliterator = (Spliterator) this.captured;
                int i = AbstractPipeline.$r8$clinit;
                return spliterator;
            default:
                return ((AbstractPipeline) this.captured)._lambda$spliterator$0$java_util_stream_AbstractPipeline();
        }
    }

    public SpinedBufferLambda0(Object obj, int i) {
        this.classId = i;
        this.captured = obj;
    }

    @Override
    public final Object apply(long j) {
        IntFunction intFunction = (IntFunction) this.captured;
        int i = Nodes$CollectorTask$OfInt.$r8$clinit;
        return Node$_CC.builder(j, intFunction);
    }
}
