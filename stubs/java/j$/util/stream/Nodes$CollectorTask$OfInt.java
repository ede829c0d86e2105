// Stand-in for the desugared library's j$.util.stream.Nodes$CollectorTask$OfInt (see j$.util.Spliterator).
package j$.util.stream;

public final class Nodes$CollectorTask$OfInt {
    public static int $r8$clinit;
}
