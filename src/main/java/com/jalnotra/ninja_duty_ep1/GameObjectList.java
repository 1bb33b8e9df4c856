/*
 * Holds GameObject references in an array whose first count slots are in use. add appends and
 * grows the array by a fixed step when full. removeAt fills the removed slot with the last entry,
 * so removal takes constant time but list order is not kept.
 */
package com.jalnotra.ninja_duty_ep1;

public final class GameObjectList {
// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Линейный список */
	GameObject[] items = null;

	/** Число фактически добавленных объектов в список */
	int count = 0;

// ---------------------------------------------------------------------------------------------------------------------------------------------

	/** Число ячеек увеличивается с указанным шагом */
	private int growth = 10;

// #############################################################################################################################################

	public GameObjectList(int initialSize, int growByAmount) {
		// A zero or negative initial size falls back to 10 slots, so add can always write at index
		// 0.
		if (initialSize > 0) {
			items = new GameObject[initialSize];
		}
		else {
			items = new GameObject[10];
		}
		// A non-positive step keeps the default of 10, so growing always adds at least one slot.
		if (growByAmount > 0) {
			growth = growByAmount;
		}
		count = 0;
	}

// -----------------------------------------------------------------------------------

	/** Удаление записи списка по индексу - на её место ставится последняя */
	public final void removeAt(int index) {
		// Out-of-range indexes are ignored. Example: with count 5, removeAt(1) copies item 4 into
		// slot 1 and count becomes 4.
		if (index >= 0 && index < count) {
			items[index] = items[count - 1];
			count--;
		}
	}

// -----------------------------------------------------------------------------------

	/** Добавление в конец списка. */
	public final void add(GameObject element) {
		if (items.length > count) {
			// Вместить можем, просто присваиваем.
			items[count] = element;
			count++;

			return;
		}

		GameObject[] grown = new GameObject[items.length + growth];
		System.arraycopy(items, 0, grown, 0, items.length);
		items = grown;

		items[count] = element;
		count++;
	}

// #############################################################################################################################################

}
