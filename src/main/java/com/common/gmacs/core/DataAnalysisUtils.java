package com.common.gmacs.core;

public class DataAnalysisUtils {
}
