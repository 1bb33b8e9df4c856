package com.jalnotra.ninja_duty_ep1;

/**
 * Lista dinamica di ObjectSlot.
 */
public final class ObjectPool
{
	/**
	 * Numero di slot aggiuntivi all'espansione.
	 */
	private int growSize = 10;

	/**
	 * Array contenitore degli items.
	 */
	ObjectSlot[] items = null;

	/**
	 * Numero degli items della lista. Riporta anche il valore ordinale per l'elemento da aggiungere.
	 */
	int count = 0;

	/**
	 * Costruttore.
	 * @param capacity Numero di items.
	 * @param grow Numero di slot aggiuntivi all'espansione.
	 */
	public ObjectPool(int capacity, int grow)
	{
		// A capacity of zero or less falls back to 10 slots, and a non-positive grow falls back to
		// 10.
		items = capacity > 0 ? new ObjectSlot[capacity] : new ObjectSlot[10];
		growSize = grow > 0 ? grow : 10;
		count = 0;
	}

	/**
	 * Aggiunge un nuovo item alla lista.
	 * @param slot Oggetto da aggiungere.
	 */
	public final void add(ObjectSlot slot)
	{
		// Grows only when full: capacity 40 with grow 5 becomes 45 on the 41st add. Entries are
		// never removed.
		if (items.length > count)
		{
			items[count] = slot;
			count++;
		}
		else
		{
			// Aggiungo la capacita'.
			final ObjectSlot[] temp = new ObjectSlot[items.length + growSize];

			// Copia degli elementi esistenti con System.arraycopy.
			System.arraycopy(items, 0, temp, 0, items.length);

			// Assegno al vecchio array il nuovo array.
			items = temp;

			// Aggiungo l'elemento.
			items[count] = slot;

			count++;
		}
	}
}
