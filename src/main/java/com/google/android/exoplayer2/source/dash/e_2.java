package com.google.android.exoplayer2.source.dash;

import androidx.annotation.Nullable;

import c.i.a.a.d4.v;
import c.i.a.a.e4.i0;
import c.i.a.a.e4.n0;
import c.i.a.a.i2;
import c.i.a.a.t3.t1;

import com.google.android.exoplayer2.source.dash.n.c_2;

import java.util.List;

public interface e_2 extends c.i.a.a.b4.a1.j_2 {
    interface a {
        /**
         * Creates an e_2. Later, b takes a new v, and d takes a new c_2 with an index.
         */
        e_2 a(i0 loader, c_2 manifest, d_2 exclusionList, int index, int[] indices, v selection, int type, long timeMs, boolean flag, List<i2> items, @Nullable m_2.c_2 handler, @Nullable n0 listener, t1 context);
    }

    void b(v selection);

    void d(c_2 manifest, int index);
}
