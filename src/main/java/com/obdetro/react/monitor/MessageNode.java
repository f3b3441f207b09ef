/*
 * Builds text as a tree: each node has its own content plus children appended in order. toString
 * caches the joined result.
 */
package com.obdetro.react.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 可追加子节点的消息节点，toString时拼接并缓存文本
 */
public class MessageNode {

    /**
     * Valid only while textDirty is false. Appending to a child after this node's text is cached
     * does not mark this node dirty.
     */
    private String cachedText;
    private final Object content;
    private final Object[] formatArgs;
    private List<MessageNode> children;
    private boolean textDirty = false;

    /**
     * Content is an empty string, so the node's text is just that of its children.
     */
    public MessageNode() {
        this.content = "";
        this.formatArgs = null;
    }

    /**
     * Content is a format string, applied only when arguments are given; "%d ms" with 5 gives "5
     * ms".
     */
    public MessageNode(String content, Object... formatArgs) {
        if (content == null) {
            throw new NullPointerException("format不能为null");
        }

        this.content = content;
        this.formatArgs = formatArgs;
    }

    /**
     * Content is any object, turned into text through its toString each time the text is rebuilt;
     * a null object fails there.
     */
    public MessageNode(Object obj) {
        this.content = obj;
        this.formatArgs = null;
    }

    /**
     * Returns this node so calls can be chained; a null child is kept and shows as "null" in the
     * text.
     */
    public MessageNode append(MessageNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }

        textDirty = true;
        children.add(node);

        return this;
    }

    public MessageNode appendText(String msg) {
        return append(new MessageNode(msg));
    }

    @Override
    public String toString() {
        // Rebuilds on first use or after an append on this node.
        if (cachedText == null || textDirty) {
            if (content instanceof String) {
                if (formatArgs == null || formatArgs.length == 0) {
                    cachedText = (String) content;
                } else {
                    cachedText = String.format((String) content, formatArgs);
                }
            } else {
                cachedText = content.toString();
            }

            if (children != null) {
                StringBuilder text = new StringBuilder(cachedText);
                // StringBuilder.append(Object) calls each child's toString, so the whole subtree
                // is built or read from the children's caches.
                for (MessageNode message : children) {
                    text.append(message);
                }

                cachedText = text.toString();
            }

            textDirty = false;
        }

        return cachedText;
    }
}
