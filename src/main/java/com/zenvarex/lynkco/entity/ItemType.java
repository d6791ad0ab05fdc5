/*
 * Integer codes for BaseItem's item type, marking header rows and data rows.
 */
package com.zenvarex.lynkco.entity;

/**
 * description : 本地文件数据源的类型
 */

public interface ItemType {
    int HEADER = 0;
    int DATA = 1;
}
