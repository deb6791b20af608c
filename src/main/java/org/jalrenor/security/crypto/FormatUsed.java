/*
 * Two format markers, OldFormat and DotFormat, with no behaviour attached.
 */
package org.jalrenor.security.crypto;

public enum FormatUsed {
    OldFormat,
    DotFormat;
}
