package com.dortefen.rx.storage.log.pool;

public class StringBuilderPool extends ObjectPool<StringBuilder> {

    @Override
    public StringBuilder expensiveCreate() {
        return new StringBuilder();
    }

    @Override
    public void giveBack(StringBuilder StringBuilder) {
        StringBuilder.delete(0, StringBuilder.length());
        super.giveBack(StringBuilder);
    }

}
