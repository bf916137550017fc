/*
 * Defines the integer codes the pivot classes share for field areas, subtotal modes, sort
 * directions and summary types, plus two objects naming which neighbour a running summary compares
 * to.
 */
package com.jidesoft.pivot;

/**
 * Codes shared by the pivot classes.
 */
public interface PivotConstants {
    int AREA_NOT_ASSIGNED = -1;
    int AREA_ROW = 0;
    int AREA_COLUMN = 1;
    /**
     * Like row and column fields, filter fields have their value selections applied to the data
     * source by PivotDataModel.recalculate; data fields do not.
     */
    int AREA_FILTER = 2;
    int AREA_DATA = 3;

    int SUBTOTAL_NONE = 0;
    int SUBTOTAL_AUTOMATIC = 1;
    int SUBTOTAL_CUSTOM = 2;

    int SORT_NONE = 0;
    int SORT_ASCENDING = 1;
    int SORT_DESCENDING = -1;

    int SUMMARY_SUM = 0;
    int SUMMARY_COUNT = 1;
    int SUMMARY_MIN = 2;
    int SUMMARY_MAX = 3;
    int SUMMARY_MEAN = 4;
    /**
     * The summary types in menu order.
     */
    int[] SUMMARY_TYPES = {SUMMARY_SUM, SUMMARY_COUNT, SUMMARY_MIN, SUMMARY_MAX, SUMMARY_MEAN};

    Object COMPARE_TO_PREVIOUS = RunningSummary.CompareToType.FIRST;
    Object COMPARE_TO_NEXT = RunningSummary.CompareToType.SECOND;
}
