package com.norletor.smartregionapi;

/**
 * Stand-in for the region library: the server URLs of the device's region.
 */
public interface IRegionService {
    String getURL(String name);
}
