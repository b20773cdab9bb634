package com.norletor.kappiq.analytics;

/**
 * Stand-in for the analytics library's formatter: a module type as readable text.
 */
public class MixPanelFormatter {

    public static String formatModuleType(int moduleType) {
        return moduleType == 0 ? "No module" : "Module " + moduleType;
    }
}
