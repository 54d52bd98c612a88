/*
 * Holds one target and, when run, calls a second static helper on it only if the first returns
 * true.
 */
package com.flurry.android;

final class g extends bk {

    private ac n;

    g(ac target) {
        this(target, (byte) 0);
    }

    /**
     * The byte argument is ignored.
     */
    private g(ac target, byte b) {
        this.n = target;
    }

    @Override
    public final void a() {
        if (ac.access$4300(this.n)) {
            ac.access$5600(this.n);
        }
    }
}
