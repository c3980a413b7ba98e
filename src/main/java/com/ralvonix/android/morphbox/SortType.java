/*
 * Names three sort orders: by title, by author and by date.
 */
package com.ralvonix.android.morphbox;

public enum SortType {
    SortType_Title,
    SortType_Author,
    SortType_Date
}
