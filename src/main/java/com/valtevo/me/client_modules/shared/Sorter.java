package com.valtevo.me.client_modules.shared;

import java.util.Vector;

/**
 * Responsible to have some Sorting Stuff in one place.
 */
public class Sorter {

    /**
     * Not instantiable; only the static methods are meant to be used.
     */
    private Sorter() {
    }

    /**
     * Only a positive result causes a swap, so elements that compare equal keep their relative
     * order.
     */
    public interface IComparator {
        /**
         * Checks the two provided objects.
         *
         * @return If a>b then +1, if a<b then -1, if a==b then 0.
         */
        public byte aLargerB(Object a, Object b);
    }


    //---------------------------------------------------------------------------
    //- SORTING
    //---------------------------------------------------------------------------

    /**
     * Sort the provided Vector ascending.
     *
     * @param toSort     Vector with Objects in it.
     * @param comparator The IComparator to decide if one object is larger than the other.
     * @return true if any elements were swapped.
     */
    public static boolean bubbleSort(Vector toSort, IComparator comparator) {
        return bubbleSort(toSort, new IComparator[]{comparator});
    }

    /**
     * Sort the provided Vector ascending. The further comparators are used in case the previous ones consider the elements equal.
     *
     * @param toSort      Vector with Objects in it.
     * @param comparators The multiple IComparators to decide if one element is larger than the other.
     * @return true if any elements were swapped.
     */
    public static boolean bubbleSort(Vector toSort, IComparator[] comparators) {
        boolean itemsSwitched = false;
        // Without a usable first comparator the Vector is left unchanged and false is returned. An
        // empty or one-element Vector never enters the loop.
        if (comparators != null && comparators.length >= 1 && comparators[0] != null) {
            int newLowest = 0;
            int newHighest = toSort.size() - 1;
            int lowest, highest;

            //repeat passes as long as the previous pass swapped something
            while (newLowest < newHighest) {
                highest = newHighest;
                lowest = newLowest;
                //stays above newHighest unless a swap happens in this pass
                newLowest = toSort.size();

                for (int i = lowest; i < highest; i++) {
                    Object a = toSort.elementAt(i);
                    Object b = toSort.elementAt(i + 1);
                    byte checkResult = comparators[0].aLargerB(a, b);
                    int compNumb = 1;
                    // Later comparators are asked only while every earlier one reported equality,
                    // so array order is priority order.
                    while (checkResult == 0 && compNumb < comparators.length) {
                        checkResult = comparators[compNumb].aLargerB(a, b);
                        compNumb++;
                    }
                    if (checkResult > 0) {
                        itemsSwitched = true;
                        //a is larger than b, so swap them
                        Object temp = toSort.elementAt(i);
                        toSort.setElementAt(toSort.elementAt(i + 1), i);
                        toSort.setElementAt(temp, i + 1);
                        // Example: [3,1,2] swaps at i=0 and i=1, so newLowest becomes 0. The next
                        // pass swaps nothing, newLowest stays 3, which is above newHighest 2, and
                        // the loop ends.
                        if (i < newLowest) {
                            //next pass starts just before the first swap
                            newLowest = i - 1;
                            if (newLowest < 0) {
                                newLowest = 0;
                            }
                        } else if (i > newHighest) {
                            newHighest = i + 1;
                        }
                    }
                }
            }
        }
        return itemsSwitched;
    }

}
