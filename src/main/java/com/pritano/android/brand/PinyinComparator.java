/*
 * Orders brands by their index field, so copies that share a letter sort next to each other.
 */
package com.pritano.android.brand;

import com.pritano.android.base.Proto;

import java.util.Comparator;

// "@" sorts first and "#" last; other indexes compare as strings
public class PinyinComparator implements Comparator<Proto.Brand> {

    @Override
    public int compare(Proto.Brand o1, Proto.Brand o2) {
        if (o1.getIndex().equals(o2.getIndex())) {
            return 0;
        } else if (o1.getIndex().equals("@")|| o2.getIndex().equals("#")) {
            return -1;
        } else if (o1.getIndex().equals("#")|| o2.getIndex().equals("@")){
            return 1;
        } else {
            // Other indexes use String.compareTo; for example, "B" against "C" gives a negative
            // result.
            return o1.getIndex().compareTo(o2.getIndex());
        }
    }

}
