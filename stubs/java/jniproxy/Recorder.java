/*
 * Stand-in for the game's native side (library jniproxy, not part of this repo): the C stand-in
 * hands every native call here; the calls are kept in order and printed one line each, and a
 * test's reply, if set, calls the engine back as the game would.
 */
package jniproxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class Recorder {
	/** The low and high halves of the handle that the stand-in's onCreate returns. */
	public static final int SYS_EVENT_L = 0x00C0FFEE;
	public static final int SYS_EVENT_H = 0x12345678;

	public static final class Call {
		public final String name;
		public final int[] ints;
		public final Object payload;

		Call(String name, int[] ints, Object payload) {
			this.name = name;
			this.ints = ints;
			this.payload = payload;
		}

		@Override
		public String toString() {
			String text;
			if (payload instanceof String[]) {
				text = Arrays.toString((String[]) payload);
			} else if (payload instanceof byte[]) {
				text = ((byte[]) payload).length + " bytes";
			} else {
				text = String.valueOf(payload);
			}
			return "native " + name + " " + Arrays.toString(ints) + " " + text;
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	/** What the game does on a call, if anything: a test sets it to call back as the game would. */
	public static volatile Consumer<Call> reply;

	private Recorder() {
	}

	public static int record(String name, int[] ints, Object payload) {
		// the engine reuses its int buffers, so each call keeps its own copy
		Call call = new Call(name, ints == null ? null : ints.clone(), payload instanceof byte[] ? ((byte[]) payload).clone() : payload);
		synchronized (calls) {
			calls.add(call);
		}
		System.out.println(call);
		Consumer<Call> game = reply;
		if (game != null) {
			game.accept(call);
		}
		return 0;
	}

	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public static void clear() {
		reply = null;
		synchronized (calls) {
			calls.clear();
		}
	}
}
