// Replacement for the base library's pair.
package kd.isc.iscb.util.misc;

import java.util.Objects;

public class Pair<A, B> {
	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public A getKey() {
		return a;
	}

	public B getValue() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair && Objects.equals(a, ((Pair<?, ?>) o).a) && Objects.equals(b, ((Pair<?, ?>) o).b);
	}

	@Override
	public int hashCode() {
		return Objects.hash(a, b);
	}
}
