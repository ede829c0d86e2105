// Stand-in for the desugared library's j$.util.Spliterator (Android's backport of java.util, which R8
// adds to an app at build time and no registry serves): only what SpinedBufferLambda0 uses.
package j$.util;

public interface Spliterator {
}
