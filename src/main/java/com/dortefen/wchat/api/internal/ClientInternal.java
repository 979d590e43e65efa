package com.dortefen.wchat.api.internal;

public class ClientInternal {
}
