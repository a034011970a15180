// Stand-in for the analytics service's share event (called as com.b.a.a.ab), which can't be had
// here: it only holds its values for the log.
package com.b.a.a;

public class ab {

    private String a;
    private String b;

    public ab a(String value) {
        a = value;
        return this;
    }

    public ab b(String value) {
        b = value;
        return this;
    }

    @Override
    public String toString() {
        return "share: " + b + ", id " + a;
    }
}
