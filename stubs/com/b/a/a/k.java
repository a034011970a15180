// Stand-in for the analytics service's content-view event (called as com.b.a.a.k), which can't be
// had here: it only holds its values for the log.
package com.b.a.a;

public class k {

    private String a;
    private String b;
    private String c;

    public k a(String value) {
        a = value;
        return this;
    }

    public k b(String value) {
        b = value;
        return this;
    }

    public k c(String value) {
        c = value;
        return this;
    }

    @Override
    public String toString() {
        return "content view: " + b + ", id " + a + ", type " + c;
    }
}
