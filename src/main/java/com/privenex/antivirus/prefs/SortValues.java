/*
 * String values stored for the sort order: by date, name or size, each ascending or descending.
 */
package com.privenex.antivirus.prefs;

public interface SortValues {
    String BY_DATE_ASC = "dateAsc";
    String BY_DATE_DESC = "dateDesc";

    String BY_NAME_ASC = "nameAsc";
    String BY_NAME_DESC = "nameDesc";

    String BY_SIZE_ASC = "sizeAsc";
    String BY_SIZE_DESC = "sizeDesc";
}
