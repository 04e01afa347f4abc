/*
 * Stand-in for the TV app's plugin framework package record, which no registry serves; the page
 * only passes it on in attach.
 */
package com.tencent.qqlivetv.dynamicload.internal;

public class DLPluginPackage {
}
