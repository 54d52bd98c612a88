/*
 * Task object that keeps an agent, a context and a flag from construction and, when run, hands all
 * three to a static agent helper.
 */
package com.flurry.android;

import android.content.Context;

final class d extends bk {

    private FlurryAgent c;
    private Context b;
    private boolean f;

    d(FlurryAgent agent, Context context, boolean force) {
        this.c = agent;
        this.b = context;
        this.f = force;
    }

    @Override
    public final void a() {
        // The agent's b method runs first, and only while its aN field is false.
        if (!c.aN) {
            c.b(b);
        }
        FlurryAgent.access$4800(c, b, f);
    }
}
