/*
 * The contract each registered merger implements to fill one AdItem from an entry.
 */
package com.valnolix.ads.core.modle;

/**
 * 广告数据解析器
 */
public interface Merger {
    void merge(AdItem adItem, AdItemData adItemData);
}
