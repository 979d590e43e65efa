package com.common.gmacs.core;

public interface IBusinessManager {
}
