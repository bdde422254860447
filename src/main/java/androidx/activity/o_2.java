/*
 * Produces, on each call to a(), one value bound to activity j, with i choosing which. Case 2
 * nests a kind-1 instance, so the object it builds reports the activity fully drawn when invoked.
 */
package androidx.activity;

import a1.p0_2;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.b0_2;
import androidx.lifecycle.y_2;

public final class o_2 extends w3.d_2 implements v3.a_2 {
	// Selects which value a() produces.
	public final int i;

	public final ComponentActivity j;

	@Override
	public final Object a() {
		switch (this.i) {
		case 0:
			return new b0_2(this.j.getApplication(), this.j,
					this.j.getIntent() != null ? this.j.getIntent().getExtras() : null);
		case 1:
			this.j.reportFullyDrawn();
			return k3.e_2.c;
		case 2:
			return new q_2(this.j.n, new o_2(this.j, 1));
		case 3: {
			ComponentActivity activity = this.j;
			x_2 dispatcher = new x_2(new j_2(activity, 1));
			// From API 33 the dispatcher is also registered, posted to the main looper when called
			// off it, so the returned dispatcher may not be registered yet.
			if (Build.VERSION.SDK_INT >= 33) {
				// Registration has to happen on the main thread.
				if (!w3.c_2.a(Looper.myLooper(), Looper.getMainLooper())) {
					(new Handler(Looper.getMainLooper())).post(new p0_2(activity, dispatcher, 2));
				} else {
					activity.i.a(new g_2(dispatcher, activity));
				}
			}

			return dispatcher;
		}
		default:
			return y_2.g(this.j);
		}
	}

	public o_2(ComponentActivity activity, int kind) {
		super(0);
		this.i = kind;
		this.j = activity;
	}
}
