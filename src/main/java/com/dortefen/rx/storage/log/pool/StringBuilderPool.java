/*
 * Pool of StringBuilder instances that are emptied when returned.
 */
package com.dortefen.rx.storage.log.pool;

public class StringBuilderPool extends ObjectPool<StringBuilder> {

    @Override
    public StringBuilder expensiveCreate() {
        return new StringBuilder();
    }

    @Override
    public void giveBack(StringBuilder builder) {
        // Clearing here gives the next borrower an empty builder, so callers must call toString()
        // before giving a builder back.
        builder.delete(0, builder.length());
        super.giveBack(builder);
    }

}
