package com.dortefen.wchat.logic;

public interface IView {
}
