/*
 * Keeps an append-only array of PoolHolder cells that DrawQueue indexes by depth layer: add writes
 * at index count and, when the array is full, swaps in a copy longer by growth slots.
 */
package com.jalnotra.ninja_duty_ep1;

public final class BucketList {
// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Ячейки очереди отрисовки */
	PoolHolder[] items = null;

	/** Число фактически добавленных ячеек */
	int count = 0;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Число ячеек увеличивается с указанным шагом */
	private int growth = 10;

// #############################################################################################################################################

	public BucketList() {
		// Starts with room for 200 cells, so the first 200 adds never reallocate.
		items = new PoolHolder[200];
		growth = 10;
		count = 0;
	}

// -----------------------------------------------------------------------------------

	/** Добавление ячейки в конец списка */
	public final void add(PoolHolder pool) {
		if (items.length > count) {
			// Вместить можем, просто присваиваем.
			items[count] = pool;
			count++;

			return;
		}

		// Example: with all 200 slots used, the 201st add allocates 210 slots, copies the old 200,
		// then stores the new cell at index 200.
		PoolHolder[] aCopy = new PoolHolder[items.length + growth];
		System.arraycopy(items, 0, aCopy, 0, items.length);
		items = aCopy;

		items[count] = pool;
		count++;
	}
}
