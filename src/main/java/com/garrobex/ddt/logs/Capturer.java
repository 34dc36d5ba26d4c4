/*
 * Base for capture tasks keyed by a schema string: constructing an instance registers it in
 * LogTaskRegistry, and callers then invoke call with arguments, an optional output file name and
 * extra data. The subclass's run reads those fields and stores its output through setResult, which
 * call returns. Both call methods lock the instance, so concurrent callers take turns over the
 * shared args and result. In async mode run executes on a new thread.
 */
package com.garrobex.ddt.logs;

import java.util.concurrent.Callable;

public abstract class Capturer<ResultType> implements Runnable, Callable<ResultType> {

	private static final String logTag = Capturer.class.getCanonicalName();

	public String name = this.getClass().getCanonicalName();
	public String schema = null;
	public boolean async = false;

	protected String args = null;
	protected Object additionalInfo = null;
	protected ResultType result = null;
	public String userDefinedFileName = null;

	public Capturer(String schema) {
		this.schema = schema;
		register();
	}

	@SuppressWarnings("unchecked")
	public void register() {
		// The registry stores Capturer<Object>, hence the unchecked cast. Registration happens
		// inside the base constructor, before any subclass constructor body has run.
		LogTaskRegistry.register(this.schema, (Capturer<Object>) this);
	}

	protected void reset() {
		this.result = null;
	}

	protected void setArgs(String args) {
		this.args = args;
	}

	protected void setAdditionalInfo(Object additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	protected void setResult(ResultType result) {
				this.result = result;
	}

	public ResultType getResult() {
		return this.result;
	}

	//multi threads might call to this capturer, need to synchronize it.
	// also should make this call return the result.
	public synchronized ResultType call(String args, String userDefineFileName, Object additionalInfo) {
		// Clearing the result first means a run that returns early yields null rather than the
		// previous call's output.
		reset();
		this.userDefinedFileName = userDefineFileName;

		this.setArgs(args);
		this.setAdditionalInfo(additionalInfo);

		// Intrinsic locks are reentrant, so this nested synchronized call does not block on the
		// lock already held.
		return this.call();
	}

	/**
	 * In async mode run executes on its own thread and the caller waits for it to finish. The
	 * result may still be null.
	 */
	public synchronized ResultType call() {
		if (this.async) {
			this.result = null;
			Thread t = new Thread(this);
			t.start();
			boolean interrupted = false;
			// Joining again after an interrupt guarantees the result is read only after the thread
			// has ended. A completed join also makes the thread's write to result visible here.
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				// Restores the interrupt status that was consumed while waiting.
				Thread.currentThread().interrupt();
			}
			return this.result;
		} else {
			this.run();
			return this.result;
		}
	}

	public abstract void run();

	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString())
			.append("[")
			.append("name=")
				.append(name).append(", ")
			.append("schema=")
				.append(schema).append(", ")
			.append("args=")
				.append(args).append(", ")
			.append("async=")
				.append(async).append(", ")
			.append("userDefinedFileName=")
				.append(userDefinedFileName).append(", ")
			.append("additionalInfo=")
				.append(additionalInfo == null ? "null" : additionalInfo.getClass().getName())
			.append("]");
		return builder.toString();
	}

	/**
	 * Prefix match on args, which must already be set: allowed {"com.a"} accepts args "com.a.b/x".
	 * An empty array returns false.
	 */
	public boolean isArgumentAllowed(String[] allowed) {
		for(String arg : allowed) {
			if(this.args.startsWith(arg))
				return true;
		}
		return false;
	}
}
