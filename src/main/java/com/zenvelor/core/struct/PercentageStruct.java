package com.zenvelor.core.struct;

/**
 * "20%" 解析为 value 20、isPercentage true；"1500" 解析为 value 1500、isPercentage false。
 */
public class PercentageStruct {
    public double value;
    public boolean isPercentage;
}
