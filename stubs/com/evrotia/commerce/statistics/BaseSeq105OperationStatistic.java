/*
 * Stand-in for the commerce SDK's seq-105 statistics (outside code): only the product id that
 * the SDK's records carry is used.
 */
package com.evrotia.commerce.statistics;

public class BaseSeq105OperationStatistic extends AbsBaseStatistic {

    /** The statistics product id; -1 until the app sets it. */
    public static int sPRODUCT_ID = -1;
}
