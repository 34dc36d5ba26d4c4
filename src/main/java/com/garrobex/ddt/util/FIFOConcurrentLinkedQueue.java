package com.garrobex.ddt.util;

import com.garrobex.ddt.uapi.Logger;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public class FIFOConcurrentLinkedQueue<E> extends LinkedBlockingQueue<E> {

	private int capacity;

	/**
	 * Non-positive capacities become 1. The superclass stays unbounded, so all trimming happens in
	 * offer and addAll.
	 */
	public FIFOConcurrentLinkedQueue(int capacity) {
		// capacity must be >= 1
		this.capacity = capacity <= 0 ? 1 : capacity;
	}

	@Override
	public boolean add(E e) {
		// implements FIFO using offer
		return offer(e);
	}

	/**
	 * Drops elements from the head until fewer than capacity remain, so the superclass offer
	 * always has room. With capacity 3 holding 3 elements, one is dropped before adding.
	 */
	@Override
	public boolean offer(E e) {

		// if at least one element
		if (!isEmpty()) {
			// while max has been achieved, remove oldest elements
			while (size() >= capacity) {
				Logger.d("apiDDT", "Removing head of fifo queue");
				remove();
			}
		}
		return super.offer(e);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {

		int cSize = c.size();
		// A batch as large as the capacity is rejected whole and nothing is removed. Otherwise the
		// total stays below capacity: with capacity 5, size 3 and 2 new elements, one is dropped
		// and 4 remain.
		if (cSize >= capacity) {
			Logger.i("apiDDT", "collection size exceeds capacity");
			return false;
		}
		// if at least one element
		if (!isEmpty()) {
			// while max has been achieved, remove oldest elements
			while ((size() + cSize) >= capacity) {
				Logger.d("apiDDT", "Removing head of fifo queue");
				remove();
			}
		}
		return super.addAll(c);
	}

	public int getCapacity() {
		return capacity;
	}

}
