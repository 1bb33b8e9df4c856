package com.jalnotra.ninja_duty_ep1;

/**
 * Lista dinamica di personaggi.
 */
public final class CharacterList
{
    /**
     * Numero di slot aggiuntivi all'espansione.
     */
    private int growSize = 10;

    /**
     * Array contenitore degli items.
     */
    Character[] items = null;

    /**
     * Numero degli items della lista. Riporta anche il valore ordinale per
     * l'elemento da aggiungere.
     */
    int count = 0;

    /**
     * Costruttore.
     */
    public CharacterList()
    {
        // Starts with 150 slots; later growth adds 10 at a time.
        items = new Character[150];
        growSize = 10;
        count = 0;
    }

    /**
     * Aggiunge un nuovo item alla lista.
     * @param item Oggetto da aggiungere.
     */
    public final void add(Character item)
    {
        // Appends while spare slots remain; otherwise grows by growSize (10), e.g. 150 full gives
        // 160.
        if (items.length > count)
        {
            items[count] = item;
            count++;
        }
        else
        {
            // Aggiungo la capacita'.
            Character[] temp = new Character[items.length + growSize];

            // Copia degli elementi esistenti con System.arraycopy.
            System.arraycopy(items, 0, temp, 0, items.length);

            // Assegno al vecchio array il nuovo array.
            items = temp;

            // Aggiungo l'elemento.
            items[count] = item;

            count++;
        }
    }
}
