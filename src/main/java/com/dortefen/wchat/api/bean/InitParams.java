package com.dortefen.wchat.api.bean;

public class InitParams {
}
