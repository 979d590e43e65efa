package com.dortefen.wchat.api;

public class Define {
}
