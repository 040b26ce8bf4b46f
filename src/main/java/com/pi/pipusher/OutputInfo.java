/*
 * Plain data holder for one output destination and its connection settings.
 */
package com.pi.pipusher;

class OutputInfo {
    String  outputType;
    String  url;
    int     timeoutMillSec;
    int     blockDuration;
}
