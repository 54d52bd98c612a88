/*
 * When run, passes the holder's c and b fields to a static agent helper.
 */
package com.flurry.android;

final class s extends bk {

    private a O;

    s(a holder) {
        this.O = holder;
    }

    @Override
    public final void a() {
        FlurryAgent.access$6500(this.O.c, this.O.b);
    }
}
