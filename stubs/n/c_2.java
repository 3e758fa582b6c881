package n;

/** Stand-in for a shrunk linked map's entry: key a, value b, next c, previous d. */
public class c_2 {
    public final Object a;
    public final Object b;
    public c_2 c;
    public c_2 d;

    public c_2(Object key, Object value) {
        a = key;
        b = value;
    }
}
