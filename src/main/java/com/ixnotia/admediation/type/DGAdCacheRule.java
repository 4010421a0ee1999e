/*
 * Names the values a placement's "cache_rule" may give.
 */
package com.ixnotia.admediation.type;

/**
 * First: the platform of highest priority first, the others in turn. All: every configured
 * platform at once.
 */
public enum DGAdCacheRule {
    First,
    All
}
