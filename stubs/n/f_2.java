package n;

/** Stand-in for a shrunk insertion-ordered linked map: head a, tail b, size d. */
public class f_2 {
    public c_2 a;
    public c_2 b;
    public int d;

    /** The entry under key, or null. */
    public c_2 a(Object key) {
        for (c_2 entry = a; entry != null; entry = entry.c) {
            if (entry.a.equals(key)) {
                return entry;
            }
        }
        return null;
    }
}
