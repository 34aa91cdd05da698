/*
 * Holds one memory snapshot, sizes in megabytes, stamped with its creation time in milliseconds.
 */
package com.peldevik.stats;

public class MemStat {
    public Double nativeHeapAllocated;
    public Double nativeHeapSize;
    public Double nativeHeapFree;
    public Double maxMemory;
    public Double totalMemory;
    public Double freeMemory;
    public Long timeStamp = Long.valueOf(System.currentTimeMillis());
}
