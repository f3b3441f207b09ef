/*
 * A MessageNode that cannot gain children: append throws, and so does appendText, which calls it.
 * This lets the shared NULL_MESSAGE and SEPARATOR constants be reused without one caller's changes
 * reaching another.
 */
package com.obdetro.react.monitor;

/**
 * 不可变的node
 */
public class ImmutableMessage extends MessageNode {

    public static final ImmutableMessage NULL_MESSAGE = new ImmutableMessage("null");
    public static final ImmutableMessage SEPARATOR = new ImmutableMessage("__");

    public ImmutableMessage() {
        super();
    }

    public ImmutableMessage(String content, Object... formatArgs) {
        super(content, formatArgs);
    }

    public ImmutableMessage(Object obj) {
        super(obj);
    }

    @Override
    public MessageNode append(MessageNode node) {
        throw new RuntimeException("此对象不可改变!");
    }

}
