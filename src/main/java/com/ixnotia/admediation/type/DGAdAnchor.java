/*
 * Three horizontal anchor choices: left, centre and right.
 */
package com.ixnotia.admediation.type;

public enum DGAdAnchor {
    Left,
    Center,
    Right
}
